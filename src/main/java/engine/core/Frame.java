package engine.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Sprite data read from a .sprite file (DataInputStream, big-endian):
 * short frameCount; per frame: byte partCount; per part: byte kind (0 rect in the current colour,
 * 1 image region), short x, short y (top-left offset from the anchor), short w, short h, and for
 * kind 1 short srcX, short srcY (region in the image);
 * short animCount; per animation: byte loop (1 loops, 0 plays once), byte length, length bytes of
 * frame indices.
 */
public class Frame {
    Drawable[][] parts;
    byte[][] animations;
    boolean[] loops;

    public Frame(ResourceFile f) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(f.getBytes()));
            parts = new Drawable[in.readShort()][];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = new Drawable[in.readByte()];
                for (int j = 0; j < parts[i].length; j++) {
                    boolean region = in.readByte() == 1;
                    Drawable d = new Drawable(in.readShort(), in.readShort(), in.readShort(), in.readShort());
                    if (region) {
                        d.region = true;
                        d.srcX = in.readShort();
                        d.srcY = in.readShort();
                    }
                    parts[i][j] = d;
                }
            }
            animations = new byte[in.readShort()][];
            loops = new boolean[animations.length];
            for (int i = 0; i < animations.length; i++) {
                loops[i] = in.readByte() == 1;
                animations[i] = new byte[in.readByte()];
                in.readFully(animations[i]);
            }
        } catch (IOException e) {
            Layout.report(e);
        }
    }

    /** Part p of sprite frame f. */
    public Drawable part(int f, int p) {
        return parts[f][p];
    }

    /** Sets the image of every image part. */
    void bind(Image image) {
        for (int i = 0; i < parts.length; i++) {
            for (int j = 0; j < parts[i].length; j++) {
                if (parts[i][j].region) {
                    parts[i][j].image = image;
                }
            }
        }
    }
}
