/*
 * The phone's entry point: the first startApp gives Game the MIDlet, shows a new Game and starts
 * its frame thread; later startApp calls do nothing, and destroyApp ends the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * What the phone starts: it shows the Game canvas and runs its loop.
 */
public class FootballMIDlet extends MIDlet {
    private Game game;

    protected void startApp() {
        if (game == null) {
            Game.midlet = this;
            game = new Game();
            Display.getDisplay(this).setCurrent(game);
            game.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stop();
        }
    }
}
