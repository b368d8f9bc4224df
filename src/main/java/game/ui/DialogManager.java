/*
 * Holds one lazily created ReviveDialog, sized to the screen and its mirroring setting when the
 * manager is first requested. It forwards opening, per-frame updates and painting to that dialog.
 */
package game.ui;

import engine.core.Resources;

import game.Flow;

import javax.microedition.lcdui.Graphics;

public class DialogManager {
    private Dialog dialog;
    private static DialogManager instance;

    private DialogManager() {
        this.initDialog();
    }

    public static DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }

        return instance;
    }

    public Dialog getDialog() {
        return this.dialog;
    }

    /**
     * setBounds() runs here, before any openDialog(), because showing a message needs the layout
     * it builds.
     */
    private void initDialog() {
        try {
            this.dialog = new ReviveDialog();
            this.dialog.setBounds(Resources.screenWidth,
                    Resources.screenHeight, Resources.mirrored);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openDialog() {
        Flow.clearKeys();
        this.dialog.show();
    }

    public void updateDialog() {
        this.dialog.update();
    }

    public void paint(Graphics g) {
        this.dialog.paint(g);
    }
}
