import javax.microedition.lcdui.Graphics;

/**
 * A plain stand-in for the football match engine, which this project does not hold.
 */
final class Match {
    private Match() {
    }

    public static void reset() {
    }

    public static void start(boolean resume) {
    }

    public static void resume() {
    }

    public static void update(int keys) {
        Game.resumeState = -1;
        Game.setState(Game.BACK_TO_MENU);
    }

    public static void paint(Graphics g) {
    }
}
