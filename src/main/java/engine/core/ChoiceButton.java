package engine.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An animated sprite: plays one animation of its frames, a step per nextFrame. */
public class ChoiceButton {
    /** The sprite, with this button's image bound to its image parts. */
    public Frame frames;
    private int animation;
    private int step;
    private boolean done;
    private int transform;

    public ChoiceButton(Image img, Frame frame) {
        frames = frame;
        frame.bind(img);
    }

    /** Restarts animation a at its first frame. */
    public void setAnimation(int a) {
        animation = a;
        step = 0;
        done = false;
    }

    /** Next step: a looping animation wraps, one that plays once stays on its last frame. */
    public void nextFrame() {
        if (step < frames.animations[animation].length - 1) {
            step++;
        } else if (frames.loops[animation]) {
            step = 0;
        } else {
            done = true;
        }
    }

    /** The sprite frame shown now. */
    public int getFrame() {
        return frames.animations[animation][step];
    }

    /** True once an animation that plays once has shown its last frame. */
    public boolean isSequenceDone() {
        return done;
    }

    /** Draws every part of the current frame at the anchor x, y. */
    public void paint(Graphics g, int x, int y) {
        Drawable[] parts = frames.parts[getFrame()];
        for (int i = 0; i < parts.length; i++) {
            parts[i].paint(g, x, y, transform);
        }
    }

    /** Draws part p of sprite frame f at the anchor x, y. */
    public void paintFrame(Graphics g, int f, int p, int x, int y) {
        frames.parts[f][p].paint(g, x, y, transform);
    }

    /** 0 draws as stored, 2 (Sprite.TRANS_MIRROR) mirrors it about the anchor x. */
    public void setTransform(int t) {
        transform = t;
    }
}
