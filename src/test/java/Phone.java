/*
 * Runs the game in MicroEmulator inside the test's own JVM and drives it through key presses and
 * the game's static fields. start, stop and fresh manage the MIDlet's life. The emulator is
 * launched only once per process, tracked by the emulator field, and later starts go through
 * MIDletBridge, so record stores persist between starts unless fresh deletes them. press and
 * action send keys to the Game canvas that is currently shown, while screen and waitFor poll
 * GameEngine's menu and screen numbers and fail after 15 seconds. A test must call start, fresh or
 * mainMenu before any key, because game() reads the display of Game.midlet.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator, in this process, and presses its keys as a player does.
 */
final class Phone {
    /**
     * Raw key codes passed to keyPressed unchanged; the menus answer -6 as select and -7 as back.
     */
    static final int SELECT = -6;
    static final int BACK = -7;
    /**
     * Set once Headless.main has run, so that later starts reuse the running emulator instead of
     * launching another.
     */
    private static boolean emulator;

    private Phone() {
    }

    /**
     * Starts the game, or starts it again as a player reopens it: the record stores are kept.
     */
    static void start() throws Exception {
        // The old MIDlet is kept so that the wait below can tell the new instance from it.
        MIDlet previous = (MIDlet) Game.midlet;
        stop();
        // A new process would start with no menu; screen() must not see the last run's.
        GameEngine.menuId = 0;
        GameEngine.currentScreen = -1;
        // The first start launches the emulator with the game's MIDlet class on the system class
        // loader; later starts ask the running emulator to start the MIDlet again.
        if (!emulator) {
            emulator = true;
            Headless.main(new String[]{"--appclassloader", "system", "FootballMIDlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // The game counts as ready once a new MIDlet is set and its display shows a Game canvas;
        // keys sent before that would have no canvas to reach.
        waitFor(() -> Game.midlet != null && Game.midlet != previous && Display.getDisplay((MIDlet) Game.midlet).getCurrent() instanceof Game);
    }

    /**
     * Closes the game if it still runs.
     */
    static void stop() throws Exception {
        MIDlet previous = (MIDlet) Game.midlet;
        // Only a MIDlet that still has a context is destroyed, and the pause gives it time to stop
        // before the next start.
        if (previous != null && MIDletBridge.getMIDletContext(previous) != null) {
            MIDletBridge.getMIDletAccess(previous).destroyApp(true);
            pause(300);
        }
    }

    /**
     * A phone on which the game never ran.
     */
    static void fresh() throws Exception {
        stop();
        // The record store manager is only reached once the emulator runs, so the first call of
        // the process deletes nothing.
        if (emulator) {
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        start();
    }

    /**
     * A first start through the start-up menu (English, sound on) to the main menu.
     */
    static void mainMenu() throws Exception {
        fresh();
        // A phone without stores opens on the language list (menu 2, screen 1). Select takes the
        // first entry, English, and Select on the sound question then answers Yes.
        screen(2, 1);
        press(SELECT);
        screen(2, 0);
        press(SELECT);
        screen(1, 2);
    }

    /**
     * Presses a key count times.
     */
    static void repeat(int gameAction, int count) {
        for (int i = 0; i < count; ++i) {
            action(gameAction);
        }
    }

    /**
     * Moves the cursor of the screen to item target.
     */
    static void cursor(int target) {
        // Moves one step at a time, down while below the target and up while above it, and keeps
        // going as long as the position differs from the target.
        while (GameEngine.cursorPos != target) {
            action(GameEngine.cursorPos < target ? javax.microedition.lcdui.Canvas.DOWN : javax.microedition.lcdui.Canvas.UP);
        }
    }

    /**
     * Selects item of the screen and waits for menu 1's screen that it leads to.
     */
    static void choose(int item, int screen) {
        cursor(item);
        // Always waits on menu 1, so a selection that leads to another menu times out in screen().
        press(SELECT);
        screen(1, screen);
    }

    /**
     * Waits until the match clock runs.
     */
    static void playing() {
        int start = Match.frames;
        // The clock counts as running once menu 3 shows and the frame count has passed the value
        // taken on entry.
        waitFor(() -> GameEngine.menuId == 3 && Match.frames > start);
    }

    /**
     * Ends the match with the given score: pauses it, so that no goal falls meanwhile, moves its
     * clock to full time and resumes it.
     */
    static void finish(int goals, int against) {
        // The score is set while the match is paused, so no goal can fall in between; cursor 0 is
        // the pause screen's Resume item.
        press(BACK);
        screen(3, 0);
        cursor(0);
        Match.score[0] = goals;
        Match.score[1] = against;
        // Match.frames jumps to Game.difficulty * 900, for example 2700 when difficulty is 3;
        // pressing Resume then runs the match into full time.
        Match.frames = Game.difficulty * 900;
        press(SELECT);
    }

    static Game game() {
        // Throws a ClassCastException if the current displayable is not the Game canvas.
        return (Game) Display.getDisplay((MIDlet) Game.midlet).getCurrent();
    }

    /**
     * Presses a key once the screen is shown, and gives the game a few frames to take it.
     */
    static void press(int keyCode) {
        // The first pause gives the screen time to be shown, and the second gives the game a few
        // frames to handle the key before the caller reads its state.
        pause(250);
        game().keyPressed(keyCode);
        pause(250);
    }

    static void action(int gameAction) {
        // The canvas maps the game action to its own key code, so the tests don't depend on the
        // emulator's key layout.
        press(game().getKeyCode(gameAction));
    }

    /**
     * Waits until the menu shows the screen.
     */
    static void screen(int menu, int screen) {
        // Besides the menu and screen numbers, the state array must be set; a menu whose state is
        // still null does not count as shown.
        waitFor(() -> GameEngine.menuId == menu && GameEngine.currentScreen == screen && GameEngine.state != null);
        // The screen number is set before the screen's own handler has run.
        pause(150);
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 15 seconds, then fails with a message naming the menu and
        // screen that are shown.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in menu " + GameEngine.menuId + " screen " + GameEngine.currentScreen);
            }
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            // Sleeps the given milliseconds; an interrupt ends the sleep early and is ignored.
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * The 256 ints of a record store, as GameEngine saves them.
     */
    static int[] stored(String name) throws Exception {
        // Opens an existing store only, so a missing store throws rather than being created; the
        // record read is the first one the enumeration returns.
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        int[] values = new int[256];
        for (int i = 0; i < 256; ++i) {
            // Four bytes a value, most significant first: bytes 0, 0, 1, 2 give 258. A record
            // shorter than 1024 bytes throws.
            values[i] = (data[i * 4] & 0xFF) << 24 | (data[i * 4 + 1] & 0xFF) << 16 | (data[i * 4 + 2] & 0xFF) << 8 | data[i * 4 + 3] & 0xFF;
        }
        return values;
    }

    static String text(int id) {
        Text text = new Text();
        // Loads the text in whatever language is currently set.
        TextRenderer.loadString(id, text);
        return text.toString();
    }
}
