package game;

/**
 * Work MainCanvas runs after each painted frame, when one is set (MainCanvas.gameUpdater).
 */
public interface Updater {
    void run();
}
