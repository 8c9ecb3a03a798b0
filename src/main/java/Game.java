/*
 * Key presses reach the loop only as bits in keys, which keyPressed collects on the event thread.
 * State changes go one way: GameEngine and Match call setState, and the loop applies the request
 * through switchState once any blank transition frames are over. Menu changes unload the old menu
 * and load the new one via startLoading, and loading ends in the state kept in afterLoading. Match
 * and menu data travel through public static fields that GameEngine and Match read and write
 * directly.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The screen, the key input and the state machine. A thread runs about 15 frames a second: it
 * switches to a state asked for with setState at the start of a frame, loads menus one step a
 * frame, runs the loaded menu and draws it into an off-screen buffer.
 */
final class Game extends Canvas implements Runnable {
    // States GameEngine asks for
    public static final int MENU_DONE = 2;
    public static final int BACK_TO_MENU = 3;
    public static final int PLAY = 5;
    public static final int PLAY_ON = 6;
    public static final int PAUSE = 8;
    public static final int QUIT = 9;
    // Game's own states
    private static final int STARTUP = 0;
    private static final int LOADING = 1;
    private static final int MENU = 4;
    private static final int MATCH = 7;

    public static Object midlet;
    /**
     * -1 means nothing to resume. Every load step passes it to GameEngine.openScreen; starting a
     * match clears it, and after a tournament match Match.finish sets it from
     * GameEngine.recordResult.
     */
    public static int resumeState = -1;
    public static boolean resumable;
    /**
     * startLoading resets both to 0. panelCount is read after every load step and decides how many
     * steps run; together with loadingPanel it sizes the progress bar.
     */
    public static int panelCount;
    public static int loadingPanel;
    /**
     * Blank frames still to show before a pending state change is made; frame counts it down only
     * while a request waits.
     */
    public static int transition;
    public static byte[] lineup = new byte[20];
    public static int gameMode;
    public static int matchStage;
    public static int matchType;
    /**
     * Must not be 0, since Match divides by difficulty * 900.
     */
    public static int difficulty = 3;
    /**
     * Match moves side 0's edge by (skill - 3) * 5 rating points and side 1's by the opposite
     * amount, so 3 favours neither side.
     */
    public static int skill;
    public static int soundLevel;
    public static byte[][] formation = new byte[2][11];
    /**
     * prepareMatch zeroes all 52 entries, so setPlayer must run after it for the ratings to stay.
     */
    public static int[][][] playerStats = new int[2][11][52];
    public static int[][] teamInfo = new int[2][12];
    public static boolean homeSwapped;
    public static Text[] teamNames = new Text[2];
    public static Text[] teamTags = new Text[2];
    public static char[][][] playerNames = new char[2][60][17];
    public static byte[] settings = new byte[3];
    public static Text[] scoreLabels = new Text[2];
    public static Text timeLabel;
    public static int[][] teamScores = new int[2][9];
    /**
     * -1 gives each match a new unseeded Random; any other value makes Match's random draws
     * repeat.
     */
    public static int seed = -1;

    private static int state;
    /**
     * -1 while no change is pending; a second setState before the next frame replaces the first.
     */
    private static int requested;
    private static int loadMenu;
    private static int loadStep;
    private static int afterLoading;
    /**
     * keyPressed ORs key bits in on the event thread, and frame takes and clears them under the
     * same lock. Each press therefore reaches exactly one frame, and repeats of a key within one
     * frame merge.
     */
    private static int keys;
    /**
     * Volatile so that the loop sees stop when destroyApp calls it from another thread.
     */
    private volatile boolean running;
    private Image buffer;
    private Graphics bufferGraphics;

    public Game() {
        setFullScreenMode(true);
        buffer = Image.createImage(128, 160);
        bufferGraphics = buffer.getGraphics();
        for (int i = 0; i < 20; ++i) {
            lineup[i] = (byte) i;
        }
        resumeState = -1;
        state = STARTUP;
        requested = -1;
        transition = 0;
    }

    /**
     * Only records the next state: the loop switches at its next frame, so the caller can go on
     * using the loaded menu.
     */
    public static void setState(int next) {
        requested = next;
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long started = System.currentTimeMillis();
            try {
                frame();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            repaint();
            // serviceRepaints returns after paint has copied the buffer, so the next frame never
            // draws into it while it is being shown.
            serviceRepaints();
            // Each frame aims at 66 ms and sleeps whatever is left, but at least 5 ms. Example: a
            // 50 ms frame sleeps 16 ms, and an 80 ms frame sleeps 5 ms.
            long rest = 66 - (System.currentTimeMillis() - started);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException ex) {
            }
        }
    }

    private void frame() {
        int pressed;
        synchronized (this) {
            pressed = keys;
            keys = 0;
        }
        // The switch is made before the state's own work, so that work already runs in the new
        // state this same frame.
        if (requested >= 0) {
            // A state change waits out its transition frames on a plain screen.
            if (transition > 0) {
                --transition;
                bufferGraphics.setClip(0, 0, 128, 160);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 128, 160);
                // Returning skips the state's work and leaves the request pending for later
                // frames.
                return;
            }
            int next = requested;
            // Cleared before switchState so that a setState made during the switch survives for
            // the next frame.
            requested = -1;
            switchState(next);
        }
        switch (state) {
            case STARTUP:
                new GameEngine(this);
                startLoading(2, MENU);
                break;
            case LOADING:
                GameEngine.openScreen(loadMenu, loadStep, resumeState, false);
                ++loadStep;
                drawProgress();
                // Steps 0 to panelCount + 1 run. Example: panelCount 3 gives steps 0 to 4, five
                // frames. A step that changes panelCount moves the end.
                if (loadStep > panelCount + 1) {
                    state = afterLoading;
                    if (loadMenu == 1) {
                        Sound.start();
                    }
                }
                break;
            case MENU:
                GameEngine.runScript(pressed);
                GameEngine.paint(bufferGraphics);
                break;
            case MATCH:
                Match.update(pressed);
                Match.paint(bufferGraphics);
                break;
            default:
                break;
        }
    }

    private void switchState(int next) {
        switch (next) {
            case MENU_DONE:
            case BACK_TO_MENU:
                GameEngine.unloadMenu(true);
                startLoading(1, MENU);
                break;
            case PLAY:
                // Must stay before unloadMenu, because Match.start still reads menu 1's state.
                Match.start(resumable);
                GameEngine.unloadMenu(true);
                // Menu 3 stays loaded while the match runs, for its fonts and its pause screen.
                resumeState = -1;
                startLoading(3, MATCH);
                break;
            case PAUSE:
                // The pause screen of menu 3 runs over the pitch.
                state = MENU;
                GameEngine.redrawPending = 1;
                break;
            case PLAY_ON:
                // Nothing is loaded here: menu 3 and the match were kept while paused.
                state = MATCH;
                break;
            case QUIT:
                // Clearing running ends the loop after this frame, and QUIT matches no case in
                // frame, so nothing more runs.
                running = false;
                state = QUIT;
                GameEngine.unloadMenu(true);
                Sound.stop();
                ((MIDlet) midlet).notifyDestroyed();
                break;
            default:
                break;
        }
    }

    /**
     * Resets the load counters and enters LOADING. When switchState calls it, the first step runs
     * in the same frame; when STARTUP calls it, the first step runs in the next frame.
     */
    private void startLoading(int menu, int then) {
        loadMenu = menu;
        loadStep = 0;
        panelCount = 0;
        loadingPanel = 0;
        afterLoading = then;
        state = LOADING;
    }

    private void drawProgress() {
        Graphics g = bufferGraphics;
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        // The bar is (loadingPanel + 1) / panelCount of 100 pixels, and full while panelCount is
        // 0. Example: loadingPanel 1 of 4 panels gives 50 pixels.
        int width = panelCount > 0 ? (loadingPanel + 1) * 100 / panelCount : 100;
        g.setColor(0x808080);
        // drawRect spans width + 1 pixels, from 13 to 114, just around the 100-pixel fill at 14 to
        // 113.
        g.drawRect(13, 76, 101, 7);
        g.setColor(0xFFFFFF);
        g.fillRect(14, 77, width, 6);
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Keys become the bits that GameEngine.runScript reads: 1 left, 2 right, 4 up, 8 down, 0x10
     * fire, 0x20 the right soft key, 0x40 the left soft key.
     */
    protected void keyPressed(int keyCode) {
        int bit = 0;
        // The raw codes -6 and -7 are tested before getGameAction, so they never map to a game
        // action.
        if (keyCode == -6) {
            bit = 0x40;
        } else if (keyCode == -7) {
            bit = 0x20;
        } else {
            switch (getGameAction(keyCode)) {
                case LEFT:
                    bit = 1;
                    break;
                case RIGHT:
                    bit = 2;
                    break;
                case UP:
                    bit = 4;
                    break;
                case DOWN:
                    bit = 8;
                    break;
                case FIRE:
                    bit = 0x10;
                    break;
                default:
                    break;
            }
        }
        synchronized (this) {
            keys |= bit;
        }
    }

    /**
     * Vibrates for ms milliseconds when vibration is on.
     */
    public static void preview(int ms) {
        if (soundLevel != 0) {
            Display.getDisplay((MIDlet) midlet).vibrate(ms);
        }
    }

    /**
     * Applies the start-up sound answer, which the sound question stored in state[0].
     */
    public static void applySettings() {
        Sound.enabled = GameEngine.state[0] != 0;
    }

    /**
     * A fresh score, clock and match statistics for the next match.
     */
    public static void prepareMatch() {
        // Also clears playerStats, so team info survives but players must be set again afterwards.
        for (int side = 0; side < 2; ++side) {
            for (int i = 0; i < 9; ++i) {
                teamScores[side][i] = 0;
            }
            for (int player = 0; player < 11; ++player) {
                for (int stat = 0; stat < 52; ++stat) {
                    playerStats[side][player][stat] = 0;
                }
            }
        }
        timeLabel = Text.fromString(" 00:00", 0);
        Match.reset();
    }

    /**
     * The computer's skill, and the seed of the match's chances (-1: a new one).
     */
    public static void configure(int level, int matchSeed) {
        skill = level;
        seed = matchSeed;
    }

    /**
     * info: 1 for the player's team, formation, 3, side, 0, five kit colours, rating.
     */
    public static void setTeam(int side, int[] info) {
        System.arraycopy(info, 0, teamInfo[side], 0, 12);
    }

    /**
     * info: ten ratings, 0, and the player's roster slot, kept as stat 51.
     */
    public static void setPlayer(int side, int player, int[] info) {
        System.arraycopy(info, 0, playerStats[side][player], 0, 10);
        // info needs at least 12 entries; entry 10 is not stored.
        playerStats[side][player][51] = info[11];
    }

    public static Text makeText(char[] chars, int start, int length) {
        return Text.fromChars(chars, start, length);
    }
}
