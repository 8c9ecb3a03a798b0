/*
 * Runs a data-driven menu layer and a tournament simulator for a football game. openScreen loads a
 * binary menu file in stages: the header first, then one panel of images and regions per call,
 * then the element table and the first screen. After that, paint walks the current screen's layout
 * tree out of menuData, and runScript interprets the highlighted item's key script, moves the
 * cursor and scroll axes, and calls setScreen or onCommand. Screens share two 256-int arrays:
 * flags, rebuilt for every screen, and state, which is kept in a record store between sessions.
 * Tournament arrays advance through advanceRound and are saved to further record stores via
 * accessRecord, and unloadMenu saves settings and drops the menu buffers before another menu is
 * opened.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All members are static, so the constructor only seeds shared fields, and every method afterwards
 * works on one single set of menu and tournament data.
 */
final class GameEngine {
    /**
     * Set by command 8 of menu 1. While it is true, opening menu 3 parks state[18] in savedHint
     * and zeroes it, and restoreHint puts the value back and clears this flag.
     */
    public static boolean tutorialMode = false;
    private static int savedHint = 0;
    /**
     * A value above 0 replaces, once, the screen that the last openScreen step enters; -1 means
     * nothing is pending.
     */
    private static int pendingScreen;
    /**
     * When true, drawString and drawWrappedText turn (x, y) into (128 - y, x) before drawing.
     * openScreen resets it at every stage, and menu 3's commands 1 to 3 clear it.
     */
    public static boolean mirrored = false;
    private static Random random;
    /**
     * Index returned by TextRenderer.findLanguage for the active language. When screen 8 of menu 1
     * is left, it is compared with state[2], which holds the stored value.
     */
    public static int language = -1;
    /**
     * Language chosen at start-up or on menu 2. The next setScreen of menu 1 pushes it into
     * state[2] and then resets it to -1.
     */
    private static int startLanguage = -1;
    /**
     * paint draws only while this is above 0 and lowers it by one per frame, so 1 requests exactly
     * one redraw.
     */
    public static int redrawPending;
    /**
     * Number of the loaded menu file, which also names the record store ("menu" + menuId).
     * accessRecord changes it temporarily, and loadRecordStore turns 2 into 1.
     */
    public static int menuId;
    /**
     * Scratch buffers for building the menu path and for the NUL-terminated strings read from the
     * panel list.
     */
    private static StringBuffer pathBuffer;
    private static StringBuffer nameBuffer;
    /**
     * Raw menu file. Its little-endian header words give the screen table (bytes 2-3), record
     * index (4-5), element table (6-7), font table (8-9) and panel list (12-13), and byte 16 is
     * the default screen.
     */
    private static byte[] menuData;
    /**
     * Read cursor of readDataByte, used for panel lists, layout trees, patch lists and flag
     * tables. recordPos is the separate cursor of readByte for screen records and item scripts.
     */
    private static int dataPos;
    private static int recordPos;
    /**
     * Offset of a table of 16-bit record offsets, indexed by the record byte of a reference node
     * in drawNode.
     */
    private static int recordIndex;
    private static int elementTable;
    /**
     * Start of the font table, six bytes per font. It also ends the element table, which
     * restoreElements copies up to this offset.
     */
    private static int fontTable;
    /**
     * Offset of the current screen record in menuData, or -1 when setScreen found no record. paint
     * and syncFlags do nothing at -1.
     */
    private static int screenOffset;
    /**
     * Working copy of the element table. It begins with a table of 16-bit element offsets and is
     * patched in place while a tree is drawn.
     */
    private static byte[] elements;
    /**
     * Rectangles of nodes whose overlay element must be drawn after their children, up to eight
     * nested levels. overlayDepth counts the entries in use.
     */
    private static short[][] overlayStack = new short[8][4];
    private static int overlayDepth;
    private static Graphics graphics;
    public static int panelCount;
    /**
     * Decoded images per panel, one entry per frame. drawString picks a font frame by its colour
     * number.
     */
    private static Image[][] images;
    /**
     * Region tables per panel, with records of regionStride bytes: width, height, source x, source
     * y and, for 6-byte records, a signed drawing offset.
     */
    private static byte[][] panelRegions;
    private static byte[] regionStride;
    /**
     * Text built by makeString for numbers of 1000 and more in drawElement.
     */
    private static Text formattedNumber;
    /**
     * 128-byte buffer where drawElement writes decimal digits before makeString turns them into
     * text.
     */
    private static byte[] digitBuffer;
    /**
     * Font and colour last given to TextRenderer by drawString. -1 forces the next drawString to
     * select them again.
     */
    private static int lastFontIndex = -1;
    private static int lastColour = -1;
    /**
     * Toggled by actions 71 and 72 of menu 1. While it is on, drawWrappedText prints the
     * application version after the text of screen 7.
     */
    private static boolean showVersion = false;
    /**
     * Chooses which tournament stored data belongs to: false uses stats record 5 and tournament
     * records 7 and 8, true uses records 6, 9 and 10.
     */
    public static boolean secondTournamentRecords = false;
    /**
     * Shared scratch buffer for version strings, numbers and makeString, so each use overwrites
     * what another left in it.
     */
    private static StringBuffer formatBuffer = new StringBuffer(200);
    /**
     * Text rows that layout elements reach through a source id with the high bit set. Row 0 holds
     * 20 labels such as squad names, scores and the clock, and row 1 slot 0 holds the status text.
     */
    public static Text[][] textCache;
    /**
     * Created in the constructor as "000". drawElement overwrites its first one to three
     * characters and draws only that many.
     */
    private static Text numberText;
    /**
     * Twenty-character text filled by setStatusText and exposed as textCache[1][0].
     */
    private static Text scorerName;
    /**
     * Output of TextRenderer.wrap: entry 0 is the line count and the later entries mark line
     * starts, which drawWrappedText reads for drawing and for the ellipsis width.
     */
    private static short[] lineStarts;
    private static int lineCount;
    /**
     * First text line shown. runScript pages it by visibleLines, and setScreen resets it to 0.
     */
    private static int scrollOffset;
    private static int visibleLines;
    /**
     * 256 persistent ints of the current menu, loaded from and saved to its record store. Slots
     * 210..229 hold the edited line-up, 10..29 the stored one and 185 the tournament round.
     */
    public static int[] state;
    /**
     * 256 per-screen values read by layout patches and item scripts. setScreen clears and reloads
     * them, and 251..254 are the scroll-arrow flags.
     */
    public static int[] flags;
    /**
     * Per flag, the low six bits are the limit for ops 4 and 5 of runScript, 0x80 makes those ops
     * wrap, and 0x40 binds the flag to a state slot in syncFlags.
     */
    private static byte[] flagMode;
    /**
     * 256 ints saved to record 5 or 6. Entries indexed by player number carry availability bits
     * 0x1F8, entries 20..39 hold packed per-player values, 40..51 the result table for screen 18,
     * and 60 the last opponent key.
     */
    public static int[] tournamentStats;
    /**
     * Index of the highlighted selectable item, counted in the order drawNode meets the items.
     */
    public static int cursorPos;
    /**
     * Number of cursor items on the screen, from byte 6 of its record. 0 means the vertical keys
     * scroll instead of moving a cursor.
     */
    private static int itemCount;
    /**
     * True while drawNode draws the item under the cursor, so containers switch to their selected
     * element and the record's second patch list applies.
     */
    private static boolean highlighted;
    /**
     * Offset in menuData of the highlighted item's script header, or -1 when no item was
     * highlighted since the last setScreen.
     */
    private static int itemPos;
    /**
     * Screen remembered by ops 0 and 1 of an item script and returned to by ops 2 and 3.
     */
    private static int returnScreen;
    public static int currentScreen;
    /**
     * Two scroll axes of five ints each, in the order described in setScreen. Axis 0 at 0..4 is
     * moved by keys 1 and 2, and axis 1 at 5..9 by keys 4 and 8 or by the cursor.
     */
    private static int[] scrollState = new int[10];
    /**
     * Node rectangle shared by every drawNode call: x, y, width and height in 0..3 and a copy in
     * 4..7. Child calls overwrite it, so drawNode copies what it still needs before recursing.
     */
    private static short[] drawPos = new short[8];
    /**
     * The two fonts loaded in the constructor; element data refers to them by index 0 or 1.
     */
    private static Object[] fonts;
    /**
     * Shared scratch text for strings loaded by id. Callers take a sub copy when the text must
     * outlive the next load.
     */
    public static Text glyphBuffer = new Text();
    /**
     * Team database, loaded only for menu 1 and dropped by unloadMenu. Byte 0 gives how many
     * 16-bit group offsets follow, and the colour table comes right after those offsets.
     */
    private static byte[] teamData;
    /**
     * Kit colours of the home side (0) and away side (1), filled by setupKits and passed to
     * Game.setTeam through info[5..9].
     */
    private static int[][] kitColours;
    /**
     * True after menu 3 returns to the menu with command 2 or 3. Line-up swaps are then limited,
     * and playerOrder is shown.
     */
    public static boolean fromMatch;
    /**
     * Settings kept across menus by unloadMenu and onCommand. -1 means nothing has been kept yet,
     * so openScreen leaves the stored value in place.
     */
    private static byte savedSoundFlag = -1;
    private static byte savedHintFlag = -1;
    private static byte savedVibrationFlag = -1;
    /**
     * Major, minor and patch numbers parsed from the MIDlet-Version property when menu 1 opens.
     */
    private static int[] versionParts = new int[]{0, 0, 0};
    /**
     * One byte per line-up slot that moves with its player in swaps. The low two bits are shown in
     * flags 61..80, and bit 4 marks a starter taken off during a match.
     */
    public static byte[] playerOrder;
    /**
     * Substitutions made since the last new match; onCommand resets it.
     */
    private static int substitutionCount;
    /**
     * Copy of state[237] taken when menu 1 is unloaded.
     */
    public static int savedRank;
    /**
     * Row 0 holds the value written into the slot flags of each of the five lines. Rows 1..10 give
     * how many line-up slots fall on each line for formation state[202] + 1.
     */
    private static int[][] formationLines = new int[][]{{0x228A35, 0x228A35, 0x228A35, 0x228A35, 0x45AD58}, {1, 4, 4, 2, 9}, {1, 4, 5, 1, 9}, {1, 5, 4, 1, 9}, {1, 3, 4, 3, 9}, {1, 3, 5, 2, 9}, {1, 4, 3, 3, 9}, {1, 4, 5, 1, 9}, {1, 4, 5, 1, 9}, {1, 4, 4, 2, 9}, {1, 5, 3, 2, 9}};
    /**
     * Eleven position indices per formation, which buildLayoutSlots copies into flags 30..40.
     */
    public static byte[][] formationPositions = new byte[][]{{0, 1, 2, 4, 5, 6, 7, 9, 10, 14, 16}, {0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 15}, {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 15}, {0, 2, 3, 4, 6, 7, 9, 10, 14, 15, 16}, {0, 2, 3, 4, 6, 7, 8, 9, 10, 14, 16}, {0, 1, 2, 4, 5, 7, 8, 9, 14, 15, 16}, {0, 1, 2, 4, 5, 7, 9, 11, 12, 13, 15}, {0, 1, 2, 4, 5, 7, 8, 9, 11, 13, 15}, {0, 1, 2, 4, 5, 7, 8, 9, 12, 14, 16}, {0, 1, 2, 3, 4, 5, 7, 9, 12, 14, 16}};
    /**
     * Percentage applied to each stat in setupPlayers; 255 gives 2.55 times the base.
     */
    private static int[] scaleTable = new int[]{255, 255, 255, 40, 50, 210, 40, 255, 255, 100};
    /**
     * Game.difficulty for state[3] values 0, 1 and 2.
     */
    private static byte[] difficultyTable = new byte[]{3, 5, 7};
    /**
     * 52 entrants of seven ints: [0] id, [2] packed group standings, [3] knockout goals, [4] group
     * and place, [5] last opponent and goals, [6] next fixture.
     */
    private static int[][] entrants;
    /**
     * Four groups of four entrant ids for the group stage.
     */
    private static int[][] groups;
    private static int[] quarterFinalists;
    private static int[] semiFinalists;
    private static int[] finalists;
    /**
     * Two rows of 14 values from generateSeeds, saved with the tournament.
     */
    private static int[][] shuffleSeeds;
    /**
     * Set by recordResult. The next setup of screen 17 plays the pending round once and clears it.
     */
    private static boolean resultPending = false;
    /**
     * Records which tournament startTournament began, and so whether state[80] or state[81] marks
     * it as running.
     */
    private static boolean firstTournament = false;
    private static boolean secondTournament = false;
    /**
     * Round up to which screen 17 fast-forwards the qualifying stage; startTournament sets it to
     * 13.
     */
    private static int qualifyingRounds = 0;
    /**
     * Entrant that stands for the player's team, derived by findPlayerEntrant from state[191] and
     * state[192].
     */
    private static int playerEntrant = 2;
    /**
     * Team ids 0..15 in alphabetical order of their short names, rebuilt by sortTeams and indexed
     * by list positions kept in flags.
     */
    private static byte[] sortedTeams;
    /**
     * Group and team of each entrant, saved together as group << 8 | team.
     */
    private static byte[][] entrantTeams;
    /**
     * 52 triples of group, team and a side value (-1, 0 or 1). Screen 17 replaces an entrant whose
     * side value matches a random bit, and resetTournament can overwrite the first two bytes.
     */
    private static byte[][] defaultEntrants = new byte[][]{{1, 0, -1}, {1, 1, -1}, {2, 1, -1}, {3, 4, -1}, {1, 7, -1}, {0, 7, 0}, {1, 10, 1}, {0, 9, -1}, {3, 3, -1}, {2, 3, 1}, {1, 4, -1}, {2, 4, 0}, {3, 9, -1}, {2, 10, -1}, {0, 12, -1}, {0, 2, -1}, {1, 5, 0}, {0, 5, -1}, {1, 9, -1}, {0, 6, -1}, {3, 10, -1}, {1, 12, 1}, {1, 3, -1}, {0, 4, 0}, {3, 5, 1}, {2, 8, -1}, {2, 9, -1}, {0, 10, -1}, {2, 12, -1}, {2, 0, -1}, {0, 3, 0}, {2, 2, -1}, {3, 2, -1}, {1, 6, -1}, {1, 8, -1}, {3, 11, 1}, {3, 1, -1}, {1, 11, 0}, {3, 6, -1}, {3, 7, -1}, {3, 8, -1}, {2, 7, -1}, {3, 12, 1}, {0, 0, -1}, {0, 1, -1}, {1, 2, -1}, {2, 6, 1}, {2, 5, -1}, {0, 8, 0}, {0, 11, -1}, {3, 0, -1}, {2, 11, -1}};
    /**
     * Sixteen entrant ids placed in order into groups 0..3, four each, when screen 17 redraws the
     * groups.
     */
    private static int[] groupDraw = new int[]{14, 2, 9, 15, 0, 1, 4, 8, 7, 6, 10, 3, 5, 13, 12, 11};
    /**
     * Qualifying groups: each row starts with its size, then its entrant ids padded with -1. Group
     * 0 has eight entrants and the others seven.
     */
    private static int[][] groupTable = new int[][]{{8, 0, 1, 2, 3, 4, 5, 6, 7}, {7, 8, 9, 10, 11, 12, 13, 14, -1}, {7, 15, 16, 17, 18, 19, 20, 21, -1}, {7, 22, 23, 24, 25, 26, 27, 28, -1}, {7, 29, 30, 31, 32, 33, 34, 35, -1}, {7, 36, 37, 38, 39, 40, 41, 42, -1}, {7, 43, 44, 45, 46, 47, 48, 49, -1}};

    /**
     * Loads the text header, picks the stored or fallback language, loads the two fonts and
     * allocates the fixed texts. A failure while loading text is printed, and setup goes on with
     * the fonts.
     */
    public GameEngine(Game host) {
        pendingScreen = -1;
        language = -1;
        startLanguage = -1;
        // One generator serves item scripts, team draws and seeds, and runScript advances it every
        // frame.
        random = new Random();
        pathBuffer = new StringBuffer(32);
        nameBuffer = new StringBuffer(32);
        try {
            TextRenderer.loadHeader(Resources.loadBytes("/hdr"));
            TextRenderer.select(Game.midlet);
            state = new int[256];
            // With menuId 2, loadRecordStore reads the menu 1 store, where state[2] holds the
            // saved language.
            menuId = 2;
            int storedLanguage;
            // 0 means the store was read. On any failure the language falls back to whatever
            // findLanguage returns for -1.
            if (loadRecordStore() == 0) {
                storedLanguage = state[2];
            } else {
                storedLanguage = -1;
            }
            // loadRecordStore left menuId at 1, so it is set back to 2.
            menuId = 2;
            int languageIndex;
            if ((languageIndex = TextRenderer.findLanguage(storedLanguage)) < 0) {
                // A negative result encodes the fallback index as -1 - index, for example -3 gives
                // 2.
                languageIndex = -1 - languageIndex;
                Game.resumeState = 1;
            }
            language = languageIndex;
            startLanguage = languageIndex;
            TextRenderer.setLanguage(languageIndex);
            // Bank 1 is loaded for every menu; openScreen adds bank 2 for menu 1 and bank 3 for
            // menu 3.
            TextRenderer.loadBank(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Every fontIndex in the element data refers to one of these two fonts.
        fonts = new Object[2];
        fonts[0] = TextRenderer.createFont(null, Resources.loadBytes("/font_bigea.rff"));
        fonts[1] = TextRenderer.createFont(null, Resources.loadBytes("/smallfontea.rff"));
        TextRenderer.select(fonts[0]);
        lastFontIndex = -1;
        lastColour = -1;
        (numberText = Text.allocate(3, 1)).set(Text.fromString("000", 1));
        (scorerName = Text.allocate(20, 0)).set(Text.fromString("                    ", 0));
        // numberText and scorerName are created once above and later only have characters
        // replaced. playerOrder gets one byte per line-up slot.
        playerOrder = new byte[20];
        // tournamentStats has 256 entries so that accessRecord can swap it in for state, and save
        // and load then walk exactly 256 ints.
        tournamentStats = new int[256];
    }

    /**
     * Loading is staged, one step per call. menuIndex 0 opens the menu file. 1..panelCount loads
     * panel menuIndex-1. panelCount+1 builds the element table and enters the first screen. Steps
     * must run in this order because the panel steps read consecutive strings from dataPos.
     */
    public static void openScreen(int menu, int menuIndex, int menuSubIndex, boolean unused) {
        try {
            mirrored = false;
            // Step 0 resets the font cache, loads the menu file and reads its panel count. No
            // drawing is possible until the last step has run.
            if (menuIndex == 0) {
                lastFontIndex = -1;
                lastColour = -1;
                menuId = menu;
                if (menu == 1) {
                    TextRenderer.loadBank(2);
                }
                if (menu == 3) {
                    TextRenderer.loadBank(3);
                }
                // Resets the palette of both fonts. Setting lastFontIndex to -1 makes the next
                // drawString select its font again instead of trusting the cache.
                for (int i = 0; i < 2; ++i) {
                    TextRenderer.select(fonts[i]);
                    TextRenderer.setPalette(0);
                    lastFontIndex = -1;
                }

                // These arrays are rebuilt for every menu and dropped again in unloadMenu, so
                // nothing from the previous menu survives.
                digitBuffer = new byte[128];
                lineStarts = new short[200];
                flags = new int[256];
                state = new int[256];
                flagMode = new byte[256];
                textCache = new Text[2][20];
                for (int i = 0; i < 20; ++i) {
                    textCache[0][i] = new Text();
                }

                // Builds the path by writing the two decimal digits of menuId into "/menu00.bin",
                // so menu 3 gives "/menu03.bin" and menu 12 gives "/menu12.bin".
                pathBuffer.setLength(0);
                pathBuffer.insert(0, "/menu00.bin");
                pathBuffer.setCharAt(5, (char) ('0' + menuId / 10));
                pathBuffer.setCharAt(6, (char) ('0' + menuId % 10));
                menuData = Resources.loadBytes(pathBuffer.toString());
                // The panel list starts at the offset in header bytes 12-13, with its count byte
                // first.
                dataPos = (menuData[12] & 0xFF) | ((menuData[13] & 0xFF) << 8);
                int count = readDataByte();
                images = new Image[count][];
                panelRegions = new byte[count][];
                regionStride = new byte[count];
                panelCount = count;
                Game.panelCount = count;
                System.gc();
                if (menu == 1) {
                    // Only menu 1 loads the team database; unloadMenu releases it again.
                    teamData = Resources.loadBytes("/teamdata.bin");
                    return;
                }
            } else if (panelCount > 0 && menuIndex > 0 && menuIndex < 1 + panelCount) {
                // Steps 1..panelCount: each panel entry is three NUL-terminated strings, read in
                // this order: image path, frame-info path, region path. An empty string skips that
                // part.
                int panel;
                Game.loadingPanel = panel = menuIndex - 1;
                int width = -1;
                int height = -1;
                readString(pathBuffer);
                readString(nameBuffer);

                if (pathBuffer.length() > 0) {
                    if (nameBuffer.length() > 0) {
                        // With a frame-info file the image is split into frames. Bytes 4-5 give
                        // the size of one frame's data after an 8-byte header, so 808 bytes with
                        // size 200 give 4 frames.
                        byte[] pixels = Resources.loadBytes(pathBuffer.toString());
                        byte[] frameInfo = Resources.loadBytes(nameBuffer.toString());
                        int frameSize = frameInfo[4] & 0xFF | (frameInfo[5] & 0xFF) << 8;
                        int frames = (frameInfo.length - 8) / frameSize;
                        images[panel] = new Image[frames];
                        for (int frame = 0; frame < frames; ++frame) {
                            images[panel][frame] = ImageDecoder.createImage(ImageDecoder.buildFrame(pixels, frameInfo, pixels.length, frame));
                        }
                        System.gc();
                    } else {
                        // Without frame info the panel is a single ordinary image.
                        images[panel] = new Image[1];
                        images[panel][0] = Resources.loadImage(pathBuffer.toString());
                    }

                    // The first frame's size bounds the region fit test below. A panel with no
                    // image keeps -1, so every 4-byte reading fails that test.
                    width = images[panel][0].getWidth();
                    height = images[panel][0].getHeight();
                }

                readString(pathBuffer);
                if (pathBuffer.length() > 0) {
                    panelRegions[panel] = Resources.loadBytes(pathBuffer.toString());
                    byte[] regions = panelRegions[panel];
                    int length = regions.length;
                    int quads = length / 4;
                    int sixes = length / 6;
                    int kind;
                    // Region records are either 4 bytes (w, h, x, y) or 6 bytes (with a drawing offset)
                    if (quads << 2 == length && sixes * 6 == length) {
                        boolean fits = true;
                        for (int region = 0; region < length / 4; ++region) {
                            int regionWidth = regions[region << 2] & 0xFF;
                            int regionHeight = regions[(region << 2) + 1] & 0xFF;
                            int regionX = regions[(region << 2) + 2] & 0xFF;
                            int regionY = regions[(region << 2) + 3] & 0xFF;
                            if (regionWidth <= 0 || regionHeight <= 0 || regionX + regionWidth > width || regionY + regionHeight > height) {
                                fits = false;
                                break;
                            }
                        }
                        if (!fits) {
                            kind = 6;
                        } else {
                            kind = 4;
                        }
                    } else if (quads << 2 != length && sixes * 6 == length) {
                        kind = 6;
                    } else {
                        kind = 4;
                    }

                    // The kind doubles as the record stride: region r starts at regionStride * r in
                    // measureWidth, measureHeight and drawElement.
                    regionStride[panel] = (byte) kind;
                    return;
                }
            } else if (panelCount == 0 && menuIndex == 1 || panelCount > 0 && menuIndex == 1 + panelCount) {
                // The element table spans header offsets 6-7 up to 8-9, the same range
                // restoreElements copies from menuData on every redraw.
                elements = new byte[((menuData[8] & 0xFF) | ((menuData[9] & 0xFF) << 8)) - ((menuData[6] & 0xFF) | ((menuData[7] & 0xFF) << 8))];
                // state is cleared, so the menu defaults and any values loaded from the store
                // start from zero.
                for (int i = 0; i < 256; ++i) {
                    state[i] = 0;
                }

                try {
                    switch (menuId) {
                        case 1:
                            try {
                                String version;
                                // MIDlet-Version is split at its dots, so "1.2.3" gives 1, 2 and
                                // 3. Any parse failure leaves the earlier numbers.
                                if ((version = ((MIDlet) Game.midlet).getAppProperty("MIDlet-Version")) != null) {
                                    int dot;
                                    versionParts[0] = Integer.parseInt(version.substring(0, dot = version.indexOf('.', 0)));
                                    dot++;
                                    int nextDot;
                                    versionParts[1] = Integer.parseInt(version.substring(dot, nextDot = version.indexOf('.', dot)));
                                    nextDot++;
                                    versionParts[2] = Integer.parseInt(version.substring(nextDot, version.length()));
                                }
                            } catch (Exception ex) {
                            }

                            try {
                                // Two sides of ten colours each; setupKits fills indices 0 to 4.
                                kitColours = new int[2][10];
                            } catch (Exception ex) {
                            }

                            // Defaults for state[0] (sound), state[1], state[3] (difficulty
                            // index), 236, 237 and 79. loadRecordStore replaces all 256 values
                            // when a store exists and otherwise writes its own defaults.
                            state[0] = 1;
                            state[1] = 1;
                            state[3] = 1;
                            state[236] = 1;
                            state[237] = 1;
                            state[79] = 1;
                            loadRecordStore();
                            // savedHintFlag stays -1 until unloadMenu first caches state[79], so
                            // on the first open state[79] is forced on whatever the store held.
                            if (savedHintFlag == -1) {
                                state[79] = 1;
                                savedHintFlag = 1;
                            }

                            // Flags kept in memory by unloadMenu win over the stored values. A
                            // flag still at -1 leaves the stored value alone.
                            if (savedSoundFlag == 1) {
                                state[0] = 1;
                            } else if (savedSoundFlag == 0) {
                                state[0] = 0;
                            }

                            if (savedVibrationFlag == 1) {
                                state[1] = 1;
                            } else if (savedVibrationFlag == 0) {
                                state[1] = 0;
                            }

                            // Sound follows state[0], and the merged values are written back at
                            // once.
                            Sound.enabled = state[0] != 0;
                            saveRecordStore();
                            break;
                        case 2:
                            // Menu 2 starts with state[0] set and reads no store in this branch.
                            state[0] = 1;
                            break;
                        case 3:
                            // Menu 3 reads its own store "menu3". In this menu the kept vibration
                            // flag maps to state[16] instead of state[1].
                            loadRecordStore();
                            if (savedSoundFlag == 1) {
                                state[0] = 1;
                            } else if (savedSoundFlag == 0) {
                                state[0] = 0;
                            }

                            if (savedVibrationFlag == 1) {
                                state[16] = 1;
                            } else if (savedVibrationFlag == 0) {
                                state[16] = 0;
                            }

                            if (tutorialMode) {
                                // In tutorial mode state[18] is parked in savedHint and zeroed;
                                // restoreHint restores it.
                                savedHint = state[18];
                                state[18] = 0;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                }

                if (menuSubIndex <= 0) {
                    // 0 or less selects the default screen stored in header byte 16.
                    menuSubIndex = menuData[16] & 0xFF;
                }

                // A pending screen above 0 overrides the requested screen and is consumed, so it
                // applies once.
                if (pendingScreen > 0) {
                    menuSubIndex = pendingScreen;
                    pendingScreen = -1;
                }

                // setScreen reads the header offsets and fills flags, so it must run after
                // elements and state are ready.
                setScreen(menuSubIndex);
                // Unless opened from a match, the line-up from Game is copied into both the edit
                // slots (210..229) and the stored slots (10..29).
                if (!fromMatch && menuId == 1) {
                    for (int i = 0; i < 20; ++i) {
                        state[i + 210] = Game.lineup[i];
                        state[i + 10] = state[i + 210];
                    }
                }

                // One redraw is requested for the new screen.
                redrawPending = 1;
                System.gc();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Saves the menu's settings when save is true, then drops every per-menu buffer. Afterwards
     * state, flags and menuData are null, so nothing that reads them may run before the next
     * openScreen.
     */
    public static void unloadMenu(boolean save) {
        if (save) {
            try {
                switch (menuId) {
                    case 1:
                        if (state != null) {
                            // These cached flags let the next open of menu 1 restore sound,
                            // vibration and hint settings without reading the store.
                            savedHintFlag = (byte) state[79];
                            savedSoundFlag = (byte) state[0];
                            savedVibrationFlag = (byte) state[1];
                        }

                        // Sound is stopped before the store is written.
                        Sound.stop();
                        if (state != null) {
                            saveRecordStore();
                            if (language >= 0) {
                                saveRecordStore();
                            }
                        }

                        // The team database and kit colours belong to menu 1 only and are released
                        // here.
                        teamData = null;
                        if (kitColours != null) {
                            kitColours[0] = null;
                            kitColours[1] = null;
                        }

                        kitColours = null;
                        if (state != null) {
                            // savedRank keeps state[237] past the point where state is dropped.
                            savedRank = state[237];
                        }

                        System.gc();
                        break;
                    case 3:
                        // Menu 3 saves to "menu3" and caches sound and its vibration slot 16,
                        // which the next openScreen of menu 1 or 3 applies.
                        if (state != null) {
                            saveRecordStore();
                            savedSoundFlag = (byte) state[0];
                            savedVibrationFlag = (byte) state[16];
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
            }
        }

        // Frames and regions are nulled one by one so the images can be reclaimed by the System.gc
        // call at the end.
        if (images != null) {
            for (int panel = 0; panel < images.length; ++panel) {
                if (images[panel] != null) {
                    for (int frame = 0; frame < images[panel].length; ++frame) {
                        images[panel][frame] = null;
                    }
                }

                images[panel] = null;
                if (panelRegions != null) {
                    panelRegions[panel] = null;
                }
            }
        }

        images = null;
        panelRegions = null;
        regionStride = null;
        menuData = null;
        elements = null;
        digitBuffer = null;
        lineStarts = null;
        flags = null;
        state = null;
        flagMode = null;
        System.gc();
    }

    /**
     * Processes one frame of key bits. Bits 1 and 2 move axis 0, 4 and 8 move axis 1 or the
     * cursor, and 0x40, also raised by 0x10, triggers most actions. The highlighted item's script
     * runs first, then the menu action named in its header, then cursor movement, text paging, the
     * scroll axes and the arrow flags.
     */
    public static void runScript(int keys) {
        // The generator advances every frame, so later random draws depend on how many frames have
        // passed.
        random.nextInt();
        if ((keys & 0x10) != 0) {
            // 0x10 also counts as 0x40, and action tests on 0x50 accept either bit.
            keys |= 0x40;
        }

        // pressed loses the keys that script entries consume, while keys stays intact for the
        // final redraw decision.
        int pressed = keys;
        // itemPos is set only when drawNode met a selectable item that is highlighted.
        // setScreen resets it to -1, so the first frame after a screen change runs no item script.
        if (itemPos > 0) {
            recordPos = itemPos;
            int nextScreen = -1;
            int handled = 0;
            // The 4-byte little-endian header holds the action id in its top byte and four 6-bit
            // cursor steps below it.
            int header = menuData[recordPos] & 0xFF | ((menuData[recordPos + 1] & 0xFF) << 8) | ((menuData[recordPos + 2] & 0xFF) << 16) | ((menuData[recordPos + 3] & 0xFF) << 24);
            recordPos += 4;
            int action = header >>> 24;

            // The script is a byte count followed by entries of type and value. remaining counts
            // bytes: it drops by two per pair, by two more for a condition and by one for a target
            // byte.
            for (int remaining = readByte(); remaining > 0; remaining -= 2) {
                int type = readByte();
                int value = readByte();
                int target = 0;
                if ((type & 0x80) != 0) {
                    int condition = readByte();
                    target = readByte();
                    remaining -= 2;
                    // With type bit 0x80 the entry names a condition flag and an alternative
                    // value; the alternative is used when that flag is 0.
                    if (flags[condition] == 0) {
                        value = target;
                    }
                }

                int op = type & 0xF;
                // Bits 0-3 give the op and bits 4-6 the key bit, so type 0x26 runs op 6 when key 4
                // is pressed.
                int key = type >> 4 & 7;
                if (op == 7 || op == 9 || op == 8) {
                    // Ops 7, 8 and 9 carry a state slot after the value.
                    target = readByte();
                    remaining--;
                }

                if ((pressed & 1 << key) != 0) {
                    switch (op) {
                        // Op 0 first stores bound flags into state, then falls through to op 1. Op
                        // 1 remembers the current screen in returnScreen and jumps to value.
                        case 0:
                            syncFlags(true);
                        case 1:
                            returnScreen = currentScreen;
                            nextScreen = value;
                            break;
                        case 2:
                            syncFlags(true);
                        case 3:
                            nextScreen = returnScreen;
                            break;
                        case 4:
                            flags[value]++;
                            // Op 4 raises a flag up to the limit in its mode. With limit 3, a flag
                            // at 2 becomes 0 when 0x80 wraps and stays at 2 otherwise.
                            if (flags[value] >= (flagMode[value] & 0x3F)) {
                                if ((flagMode[value] & 0x80) == 0) {
                                    flags[value] = (flagMode[value] & 0x3F) - 1;
                                } else {
                                    flags[value] -= flagMode[value] & 0x3F;
                                }
                            }
                            break;
                        case 5:
                            flags[value]--;
                            // Op 5 lowers a flag. Below 0 it wraps to limit - 1 with 0x80, for
                            // example to 2 at limit 3, or otherwise stays at 0.
                            if (flags[value] < 0) {
                                if ((flagMode[value] & 0x80) == 0) {
                                    flags[value] = 0;
                                } else {
                                    flags[value] = (flagMode[value] & 0x3F) - 1;
                                }
                            }
                            break;
                        case 6:
                            syncFlags(true);
                            // Op 6 stores bound flags first, so onCommand sees the values chosen
                            // on screen.
                            onCommand(menuId, value);
                            break;
                        case 7:
                        case 8:
                        case 9:
                            // Ops 7 to 9 all write the value into state[target].
                            state[target] = value;
                            break;
                        default:
                            break;
                    }

                    // Each key used by an entry is remembered so that it no longer moves the
                    // cursor below.
                    handled |= 1 << key;
                }
            }

            // Action 255 means the item has no menu action.
            if (action != 255) {
                switch (menuId) {
                    case 1:
                        switch (action) {
                            case 2:
                                if ((pressed & 0x50) != 0) {
                                    // Action 2 sets up a single match from group state[230], team
                                    // state[200]: formation, settings and a default line-up 0..19
                                    // in the edit slots.
                                    state[194] = 1;
                                    Game.gameMode = 1;
                                    Game.matchStage = 2;
                                    // teamData holds a table of group offsets at byte 1 (two bytes
                                    // each). Each group holds team offsets one byte past its
                                    // start. The high nibble of team byte 27 becomes state[202],
                                    // the formation index used by buildLayoutSlots.
                                    int groupOffset = readTeamWord((state[230] << 1) + 1);
                                    int teamOffset = readTeamWord(groupOffset + 1 + (state[200] << 1));
                                    state[202] = teamData[teamOffset + 27] >> 4 & 0xF;
                                    state[203] = 3;
                                    // The nibbles of team bytes 27 and 28 fill state 5..7, which
                                    // later reach Game.settings as value + 1.
                                    state[5] = teamData[teamOffset + 28] & 0xF;
                                    state[6] = teamData[teamOffset + 28] >> 4 & 0xF;
                                    state[7] = teamData[teamOffset + 27] & 0xF;
                                    for (int i = 0; i < 20; ++i) {
                                        state[i + 210] = i;
                                    }
                                }
                                break;
                            case 27:
                                if ((pressed & 0x50) != 0) {
                                    // Action 27 sets state[194] to 0 and Game.gameMode to 3.
                                    state[194] = 0;
                                    Game.gameMode = 3;
                                }
                                break;
                            // sortedTeams maps a list position to a team index sorted by name.
                            // flags[1] is the list position chosen on screen.
                            case 64:
                                // Action 64 picks a single tournament team of group 0 from its
                                // list position.
                                state[191] = 0;
                                state[192] = sortedTeams[flags[1]];
                                if ((pressed & 3) != 0) {
                                    selectTeam();
                                }
                            // Action 64 falls through into 28. The action == 28 test keeps 64 from
                            // also calling selectTeams.
                            case 28:
                                if (action == 28 && (pressed & 3) != 0) {
                                    selectTeams(1, false);
                                }

                                // Confirming the tournament team resets the tournament, stores the
                                // group's first byte in state[193], clears the round, and copies
                                // the team's formation and settings into tournament slots
                                // 186..190.
                                if ((pressed & 0x50) != 0) {
                                    int groupOffset = readTeamWord((state[191] << 1) + 1);
                                    state[193] = teamData[groupOffset];
                                    resetTournament();
                                    playerEntrant = findPlayerEntrant();
                                    state[185] = 0;
                                    int teamOffset = readTeamWord(groupOffset + 1 + (state[192] << 1));
                                    state[189] = teamData[teamOffset + 27] >> 4 & 0xF;
                                    state[190] = 3;
                                    state[186] = teamData[teamOffset + 28] & 0xF;
                                    state[187] = teamData[teamOffset + 28] >> 4 & 0xF;
                                    state[188] = teamData[teamOffset + 27] & 0xF;
                                    for (int i = 0; i < 20; ++i) {
                                        state[i + 10] = i;
                                    }

                                    // tournamentStats is cleared so nothing from an earlier
                                    // tournament carries over.
                                    for (int i = 0; i < 256; ++i) {
                                        tournamentStats[i] = 0;
                                    }

                                    tournamentStats[40] = 0;
                                    tournamentStats[42] = 0;
                                    // Screen 18 sets flags 14 and 15 to 0 when these two entries
                                    // are below -100, so -101 marks those result rows as empty.
                                    tournamentStats[44] = -101;
                                    tournamentStats[48] = -101;
                                    // The cleared stats are written to record 5 or 6 at once.
                                    syncTournamentStats(true, secondTournamentRecords);
                                }
                                break;
                            case 29:
                                if ((pressed & 3) != 0) {
                                    // Action 29 refreshes both teams of a two-team pick.
                                    selectTeams(2, true);
                                }
                                break;
                            case 33:
                                if ((pressed & 3) != 0) {
                                    // Action 33 turns sound on or off from flags[0] immediately.
                                    Sound.enabled = flags[0] != 0;
                                    if (flags[0] != 0) {
                                        Sound.start();
                                    } else {
                                        Sound.stop();
                                    }
                                }
                                break;
                            case 35:
                                if ((pressed & 3) != 0) {
                                    // Action 35 applies the level in flags[1] and plays a short
                                    // preview.
                                    Game.soundLevel = flags[1];
                                    Game.preview(300);
                                }
                                break;
                            case 39:
                                if ((pressed & 0x50) != 0) {
                                    // Action 39 opens screen 22 during the group stage (round 16
                                    // or less) and screen 29 afterwards.
                                    if (state[185] <= 16) {
                                        setScreen(22);
                                    } else {
                                        setScreen(29);
                                    }
                                }
                                break;
                            case 40:
                                // state[75] cycles through groups 0..3 in both directions, wrapping
                                // at the ends. Every change restarts the list at its first entry.
                                state[76] = 0;
                                if ((pressed & 1) != 0) {
                                    --state[75];
                                    if (state[75] < 0) {
                                        state[75] = 3;
                                    }

                                    state[76] = 0;
                                    fillStandings(state[75], state[76]);
                                }

                                if ((pressed & 2) != 0) {
                                    ++state[75];
                                    if (state[75] > 3) {
                                        state[75] = 0;
                                    }

                                    state[76] = 0;
                                    fillStandings(state[75], state[76]);
                                }

                                // Every key except 0x20 refills the table and requests a redraw.
                                if (pressed != 0 && (pressed & 0x20) == 0) {
                                    fillStandings(state[75], state[76]);
                                    redrawPending = 1;
                                }
                                break;
                            case 61:
                                if ((pressed & 0x50) != 0) {
                                    // Actions 61 and 62 start the first and the second tournament.
                                    startTournament(true);
                                }
                                break;
                            case 62:
                                if ((pressed & 0x50) != 0) {
                                    startTournament(false);
                                }
                                break;
                            case 67:
                                if ((pressed & 0x50) != 0) {
                                    // Action 67 marks the current tournament as running.
                                    if (secondTournament) {
                                        state[80] = 1;
                                    } else if (firstTournament) {
                                        state[81] = 1;
                                    }
                                }
                                break;
                            case 70:
                                if ((pressed & 0x50) != 0) {
                                    // Action 70 starts a match with the current setup.
                                    onCommand(menuId, 0);
                                }
                                break;
                            case 71:
                                showVersion = true;
                                break;
                            case 72:
                                showVersion = false;
                                break;
                            default:
                                break;
                        }

                        // Actions 5..24 select two line-up slots and swap their players
                        if (action >= 5 && action <= 24 && (pressed & 0x50) != 0) {
                            int first = action - 5;
                            // flags[9] holds the first chosen slot, or 255 when none is chosen.
                            // The first choice marks its slot with a fixed value; the second
                            // choice resets both marks to 4 and performs the swap.
                            if (flags[9] == 255) {
                                flags[9] = first;
                                flags[first + 10] = 0xCB0900;
                                flags[first + 220] = 3;
                            } else {
                                int second = flags[9];
                                flags[first + 220] = 4;
                                flags[second + 220] = 4;
                                if (second != first) {
                                    // The slots are ordered so that first is the lower one.
                                    if (second < first) {
                                        int swap = second;
                                        second = first;
                                        first = swap;
                                    }

                                    // Bits 0x1F8 of the player's tournamentStats entry mark that
                                    // player as unavailable. Only the player in the higher slot is
                                    // tested.
                                    int unavailable = tournamentStats[state[second + 210]] & 0x1F8;
                                    boolean allowed = true;
                                    // From a match, at most three starter-for-bench swaps are
                                    // allowed (substitutionCount 0..2 before the increment). The
                                    // leaving starter must not have order 2, and the incoming
                                    // player must have order 0 or 1 and be available.
                                    if (fromMatch) {
                                        if (first < 11 && second >= 11) {
                                            if (playerOrder[first] != 2 && playerOrder[second] <= 1 && substitutionCount <= 2 && unavailable <= 0) {
                                                ++substitutionCount;
                                            } else {
                                                allowed = false;
                                            }
                                        } else if (first == 0 && playerOrder[second] > 1) {
                                            // Outside the starter-for-bench case, slot 0 may only
                                            // receive a player whose order is 0 or 1.
                                            allowed = false;
                                        }
                                    } else if (unavailable > 0) {
                                        allowed = false;
                                    }

                                    if (allowed) {
                                        int player = state[first + 210];
                                        state[first + 210] = state[second + 210];
                                        state[second + 210] = player;
                                        byte order = playerOrder[first];
                                        playerOrder[first] = playerOrder[second];
                                        playerOrder[second] = order;
                                        if (fromMatch && first < 11 && second >= 11) {
                                            // The starter who goes off gets bit 4, so its order
                                            // exceeds 1, and the rule above keeps that player from
                                            // coming back on.
                                            playerOrder[second] |= 4;
                                        }

                                        // Formation positions that point at either slot are
                                        // exchanged too, so every position keeps pointing at the
                                        // same player.
                                        int firstPos = -1;
                                        int secondPos = -1;
                                        for (int pos = 0; pos < 11; ++pos) {
                                            if (Game.formation[0][pos] == first) {
                                                System.out.println("our player was at pos: " + pos);
                                                firstPos = pos;
                                            }

                                            if (Game.formation[0][pos] == second) {
                                                System.out.println("our second player was at pos: " + pos);
                                                secondPos = pos;
                                            }
                                        }

                                        if (firstPos >= 0) {
                                            Game.formation[0][firstPos] = (byte) second;
                                        }

                                        if (secondPos >= 0) {
                                            Game.formation[0][secondPos] = (byte) first;
                                        }

                                        if (first < 11 && second < 11) {
                                            // When both slots are starters, entry 51 of
                                            // Game.playerStats[0] follows the players as well.
                                            int stat = Game.playerStats[0][first][51];
                                            Game.playerStats[0][first][51] = Game.playerStats[0][second][51];
                                            Game.playerStats[0][second][51] = stat;
                                        }
                                    }

                                    // Names and stats are reloaded for the current order whether
                                    // or not the swap was allowed.
                                    loadSquad(false);
                                }

                                flags[9] = 255;
                                // buildLayoutSlots rewrites the slot values, which also clears the
                                // selection mark.
                                buildLayoutSlots();
                            }
                        }
                        break;
                    case 2:
                        // Menu 2 action 7 passes state[0] to onCommand, whose commands 0 and 1
                        // keep it as savedSoundFlag.
                        if (action == 7 && (pressed & 0x40) != 0) {
                            syncFlags(true);
                            onCommand(menuId, state[0]);
                        }
                        break;
                    case 3:
                        if (action == 1 && (pressed & 0x40) != 0) {
                            // Menu 3 action 1 applies the sound flag; action 4 previews the level
                            // in flags[2].
                            Sound.enabled = flags[0] != 0;
                            Sound.update();
                        }

                        if (action == 4 && (pressed & 0x40) != 0) {
                            Game.soundLevel = flags[2];
                            Game.preview(300);
                        }
                        break;
                    default:
                        break;
                }
            }

            pressed &= ~handled;
            // The screen change happens after the action code, which may itself have called
            // setScreen.
            if (nextScreen >= 0) {
                setScreen(nextScreen);
            }

            if (itemCount != 0) {
                // The record header packs a signed 6-bit cursor step for each direction
                if ((pressed & 1) != 0) {
                    // Key 1 reads bits 12-17, key 2 bits 18-23, key 4 bits 0-5 and key 8 bits
                    // 6-11. A field of 0x3F adds -1 and a field of 0x01 adds 1.
                    cursorPos += header << 14 >> 26;
                }

                if ((pressed & 2) != 0) {
                    cursorPos += header << 8 >> 26;
                }

                if ((pressed & 4) != 0) {
                    cursorPos += header << 26 >> 26;
                }

                if ((pressed & 8) != 0) {
                    cursorPos += header << 20 >> 26;
                }

                // When axis 1 exists, its table holds each item's y value. The axis then steps
                // until the cursor's y lies between the view top and the view top plus the extent.
                if (scrollState[7] > 0) {
                    int cursorY = menuData[scrollState[9] + (cursorPos << 1)] & 0xFF | (menuData[scrollState[9] + (cursorPos << 1) + 1] & 0xFF) << 8;
                    while (cursorY < scrollState[6] && scrollState[5] > 0) {
                        --scrollState[5];
                        scrollState[6] = menuData[scrollState[9] + (scrollState[5] << 1)] & 0xFF | (menuData[scrollState[9] + (scrollState[5] << 1) + 1] & 0xFF) << 8;
                    }

                    while (cursorY > scrollState[6] + scrollState[8] && scrollState[5] < scrollState[7]) {
                        ++scrollState[5];
                        scrollState[6] = menuData[scrollState[9] + (scrollState[5] << 1)] & 0xFF | (menuData[scrollState[9] + (scrollState[5] << 1) + 1] & 0xFF) << 8;
                    }
                }
            }
        }

        // Without axis 1, keys 4 and 8 page wrapped text. With 10 lines and 4 visible the offset
        // goes 0, 4, 8 and stops, since 8 + 4 is not below 10.
        if (scrollState[7] < 0) {
            if ((pressed & 4) != 0 && (scrollOffset -= visibleLines) < 0) {
                scrollOffset = 0;
            }

            if ((pressed & 8) != 0 && scrollOffset + visibleLines < lineCount) {
                scrollOffset += visibleLines;
            }
        }

        scrollAxis(pressed, 1, 0);
        // Keys move axis 1 only when no cursor items use those keys.
        if (itemCount == 0) {
            scrollAxis(pressed, 4, 5);
        }

        updateFlags();
        // Any key, even one nothing handled, requests a redraw.
        if (keys != 0) {
            redrawPending = 1;
        }
    }

    /**
     * Redraws the whole current screen when a redraw is pending: first the layout tree, then the
     * background element along the bottom, then the two corner labels.
     */
    public static void paint(Graphics target) {
        try {
            graphics = target;
            TextRenderer.setGraphics(target);
            if (redrawPending > 0) {
                --redrawPending;
                // A screen without a record is not drawn at all.
                if (screenOffset >= 0) {
                    // Screen record layout: font, colour, left and right label ids, background
                    // element, label offset, item count, flag-table length. Two bytes follow, then
                    // two scroll-axis blocks that start with their own length, and then the root
                    // layout node.
                    dataPos = screenOffset;
                    int fontIndex = readDataByte();
                    int colour = readDataByte();
                    int leftLabel = readDataByte();
                    int rightLabel = readDataByte();
                    int background = readDataByte();
                    int labelOffset = readDataByte();
                    // This byte is the item count, which setScreen has already read.
                    readDataByte();
                    // The flag table is skipped by its length, then two bytes and both scroll
                    // blocks, which leaves dataPos on the root node.
                    int skip = readDataByte();
                    dataPos += skip;
                    dataPos += 2;
                    int firstSkip = readDataByte();
                    dataPos += firstSkip;
                    int secondSkip = readDataByte();
                    dataPos += secondSkip;
                    // The element table is restored before the tree is drawn, because
                    // readPatches patches it in place.
                    restoreElements();
                    // The root is drawn at offset (0, 0) in mode 0.
                    drawNode(0, 0, 0, 0);
                    // Background 255 means none. Otherwise the element spans the full 128-pixel
                    // width at the bottom, so a 20-pixel element lands at y 140.
                    if (background != 255) {
                        // The tree walk left patches in elements, so the table is restored before
                        // the background is looked up.
                        restoreElements();
                        int element = elements[background << 1] & 0xFF | (elements[(background << 1) + 1] & 0xFF) << 8;
                        int height = measureHeight(element);
                        drawElement(element, true, 0, 160 - height, 128, height, 0);
                    }

                    // Element drawing narrowed the clip, so the full 128x160 screen is restored
                    // for the labels.
                    graphics.setClip(0, 0, 128, 160);
                    if (leftLabel != 0) {
                        int length = loadText(glyphBuffer, leftLabel, 0);
                        // The low nibble of labelOffset is the inset from the side and the high
                        // nibble the distance above the bottom. For example, 0x35 puts the left
                        // label at x 5, y 157.
                        drawString(labelOffset & 0xF, 160 - (labelOffset >> 4), fontIndex, glyphBuffer, 0, length, colour, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    if (rightLabel != 0) {
                        int length = loadText(glyphBuffer, rightLabel, 0);
                        // The right label mirrors the left one: its inset is measured from x 128.
                        drawString(128 - (labelOffset & 0xF), 160 - (labelOffset >> 4), fontIndex, glyphBuffer, 0, length, colour, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Reads one NUL-terminated string at dataPos into buffer, one byte per character, and leaves
     * dataPos after the NUL. An empty string leaves the buffer empty.
     */
    private static String readString(StringBuffer buffer) {
        buffer.setLength(0);
        int pos = 0;
        char ch;
        while ((ch = (char) readDataByte()) != '\0') {
            buffer.insert(pos, ch);
            ++pos;
        }
        return buffer.toString();
    }

    /**
     * Reads the byte at recordPos as 0..255 and advances it; used for screen records and item
     * scripts.
     */
    private static int readByte() {
        int value = menuData[recordPos] & 0xFF;
        ++recordPos;
        return value;
    }

    /**
     * Reads the byte at dataPos as 0..255 and advances it; used for panel lists, layout nodes,
     * patch lists and flag tables.
     */
    private static int readDataByte() {
        int value = menuData[dataPos] & 0xFF;
        ++dataPos;
        return value;
    }

    private static void fillRectangle(Graphics target, int x, int y, int width, int height) {
        target.fillRect(x, y, width, height);
    }

    /**
     * Width of frame 0, which stands for every frame of the panel.
     */
    private static int getImageWidth(int imageIndex) {
        return images[imageIndex][0].getWidth();
    }

    private static int getImageHeight(int imageIndex) {
        return images[imageIndex][0].getHeight();
    }

    /**
     * The anchor gets TOP added, so callers pass only the horizontal part.
     */
    private static void drawImageFrame(int x, int y, int imageIndex, int frame, int anchor) {
        graphics.drawImage(images[imageIndex][frame], x, y, Graphics.TOP | anchor);
    }

    /**
     * Loads string textId + offset, so consecutive ids form a list indexed by offset, and returns
     * the loaded length.
     */
    public static int loadText(Text buffer, int textId, int offset) {
        TextRenderer.loadString(textId + offset, buffer);
        return buffer.length();
    }

    /**
     * Returns the text an element shows. Index 255 means string 8, a source with bit 0x8000 means
     * a cached row, and any other source is a string id plus index; for example 0x8001 with index
     * 0 gives textCache[1][0].
     */
    private static Text resolveText(Text buffer, int source, int index) {
        if (index == 255) {
            index = 0;
            source = 8;
        }

        Text result;
        // The high bit selects a cached text row instead of a text id
        if ((source & 0x8000) != 0) {
            int row = source & 0x7FFF;
            int length = textCache[row][index].length();
            result = textCache[row][index].sub(0, length);
        } else {
            TextRenderer.loadString(source + index, buffer);
            result = buffer.resolve(textCache[0]);
        }
        return result;
    }

    /**
     * Measures text in the given font. Resetting lastFontIndex makes the next drawString select
     * its font again.
     */
    public static int measureText(int fontIndex, Text buffer, int unused, int length) {
        TextRenderer.select(fonts[fontIndex]);
        lastFontIndex = -1;
        return TextRenderer.measure(buffer, 0, length);
    }

    /**
     * Public entry for drawing outside paint: it installs the target before drawing.
     */
    public static void drawText(Graphics target, int x, int y, int fontIndex, Text buffer, int length, int colour, int anchor) {
        graphics = target;
        TextRenderer.setGraphics(target);
        drawString(x, y, fontIndex, buffer, 0, length, colour, anchor);
    }

    /**
     * Draws length characters of buffer at (x, y) with font fontIndex and colour frame colour.
     * Mirrored mode maps (10, 20) to (108, 10).
     */
    private static void drawString(int x, int y, int fontIndex, Text buffer, int start, int length, int colour, int anchor) {
        int drawX;
        int drawY;
        if (mirrored) {
            drawX = 128 - y;
            drawY = x;
        } else {
            drawX = x;
            drawY = y;
        }

        // Font and colour are selected only when either changes. The font image is found
        // through the font table (6 bytes a font), whose first byte is the panel index.
        if (lastFontIndex != fontIndex || lastColour != colour) {
            TextRenderer.select(fonts[fontIndex]);
            TextRenderer.setImage(images[menuData[fontTable + fontIndex * 6] & 0xFF][colour]);
            lastColour = colour;
            lastFontIndex = fontIndex;
        }

        TextRenderer.drawString(buffer, 0, length, drawX, drawY, anchor);
    }

    /**
     * Wraps the text into lineStarts, whose entry 0 is taken as the line count. visibleLines
     * becomes the number of visible lines, for example 50 / 12 = 4. Flags 253 and 254 show whether
     * the text can scroll up or down.
     */
    public static int layoutText(int fontIndex, Text buffer, int length, int width, int height) {
        TextRenderer.select(fonts[fontIndex]);
        lastFontIndex = -1;
        TextRenderer.wrap(buffer, 0, length, lineStarts, width, '\\');
        int fontHeight = TextRenderer.getLineHeight();
        visibleLines = height / fontHeight;
        lineCount = lineStarts[0];
        if (scrollOffset <= 0) {
            flags[253] = 0;
        } else {
            flags[253] = 1;
        }

        if (scrollOffset + visibleLines >= lineCount) {
            flags[254] = 0;
        } else {
            flags[254] = 1;
        }

        // Returns the full text height, so 6 lines of 12 pixels give 72.
        return lineCount * fontHeight;
    }

    /**
     * Selects the font, invalidates the drawString cache and returns the font's line height.
     */
    public static int selectFont(int fontIndex) {
        TextRenderer.select(fonts[fontIndex]);
        lastFontIndex = -1;
        return TextRenderer.getLineHeight();
    }

    /**
     * Draws the visible part of the wrapped text from lineStarts, starting at line scrollPos. It
     * then adds an ellipsis when more lines follow or, on screen 7, the version string.
     */
    public static void drawWrappedText(Graphics target, int scrollPos, int x, int y, int fontIndex, Text buffer, int start, int colour, int limit, int align) {
        TextRenderer.setGraphics(target);
        if (lastFontIndex != fontIndex || lastColour != colour) {
            TextRenderer.select(fonts[fontIndex]);
            TextRenderer.setImage(images[menuData[fontTable + fontIndex * 6] & 0xFF][colour]);
            lastColour = colour;
            lastFontIndex = fontIndex;
        }

        int lines = visibleLines;
        // lines is the smaller of visibleLines and the lines left after scrollPos, computed before
        // scrollPos is adjusted.
        if (lineCount - scrollPos <= lines) {
            lines = lineCount - scrollPos;
        }

        // scrollPos then becomes an index into lineStarts: 0 and 1 both give 1, and other values
        // gain 1, so 4 gives 5.
        if (scrollPos < 1) {
            scrollPos = 1;
        }

        if (scrollPos != 1) {
            ++scrollPos;
        }

        int drawX;
        int drawY;
        if (mirrored) {
            drawX = 128 - y;
            drawY = x;
        } else {
            drawX = x;
            drawY = y;
        }

        if ((align & Graphics.HCENTER) != 0) {
            // Centred text is nudged 2 pixels right.
            drawX += 2;
        }

        TextRenderer.drawLines(buffer, lineStarts, scrollPos, lines, drawX, drawY, align);
        if (lineCount - scrollPos >= visibleLines && currentScreen != 7) {
            // More text follows: append an ellipsis after the last visible line
            char[] ellipsis = new char[]{' ', '.', '.', '.'};
            int offset;
            if ((align & Graphics.HCENTER) != 0) {
                // The offset is the width measured for the last visible line's character count,
                // its start-entry difference minus one. Centred text uses half, because it grows
                // both ways from drawX.
                offset = measureText(fontIndex, buffer, 0, lineStarts[scrollPos + lines] - lineStarts[scrollPos + lines - 1] - 1) / 2;
            } else {
                offset = measureText(fontIndex, buffer, 0, lineStarts[scrollPos + lines] - lineStarts[scrollPos + lines - 1] - 1);
            }

            Text dots = Game.makeText(ellipsis, 0, ellipsis.length);
            int dotsWidth = measureText(fontIndex, dots, 0, ellipsis.length);
            int dotsX = drawX + offset;
            // The ellipsis sits on the last drawn line, lines - 1 line heights below the first.
            int dotsY = drawY + selectFont(fontIndex) * (lines - 1);
            if (dotsX + dotsWidth > 128) {
                // An ellipsis past the right edge is pulled back to 128 - width and then shifted 5
                // right, so a width of 12 gives x 121.
                dotsX = 128 - dotsWidth;
                dotsX += 5;
            }

            graphics.setClip(0, 0, 128, 160);
            drawString(dotsX, dotsY, fontIndex, dots, 0, ellipsis.length, colour, align);
            return;
        }

        // On screen 7 of menu 1, once all text fits and showVersion is on, the application version
        // is drawn after the last line.
        if (lineCount - scrollPos < visibleLines && showVersion && menuId == 1 && currentScreen == 7) {
            int offset;
            if ((align & Graphics.HCENTER) != 0) {
                offset = measureText(fontIndex, buffer, 0, lineStarts[scrollPos + lines] - lineStarts[scrollPos + lines - 1] - 1) / 2;
            } else {
                offset = measureText(fontIndex, buffer, 0, lineStarts[scrollPos + lines] - lineStarts[scrollPos + lines - 1] - 1);
            }

            formatBuffer.setLength(0);
            formatBuffer.append(versionParts[0]);
            formatBuffer.append('.');
            formatBuffer.append(versionParts[1]);
            formatBuffer.append('.');
            formatBuffer.append(versionParts[2]);
            Text version = Text.fromString(formatBuffer.toString(), 0);
            // The version text is placed like the ellipsis, after the width of the last visible
            // line.
            int versionX = drawX + offset;
            int versionY = drawY + selectFont(fontIndex) * (lines - 1);
            graphics.setClip(0, 0, 128, 160);
            drawString(versionX, versionY, fontIndex, version, 0, version.length(), colour, align);
        }
    }

    /**
     * Draws a grid of child elements that stretches to the given size. The middle column repeats
     * to fill the width and the middle row to fill the height, while the outer cells keep their
     * measured size. Widths come from row 0 and heights from column 0, so every row shares the
     * column widths.
     */
    private static void drawGrid(int element, int x, int y, int width, int height, int columns, int rows) {
        int[] widths = new int[]{0, 0, 0};
        int[] heights = new int[]{0, 0, 0};
        // Children start two bytes into the element, after its type and visibility bytes.
        element += 2;
        int first = element;
        for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
                if (row == 0) {
                    widths[column] = measureWidth(element);
                }

                if (column == 0) {
                    heights[row] = measureHeight(element);
                }

                element += elementSize(element);
            }
        }

        int current = first;
        int drawY = y;
        for (int row = 0; row < rows; ++row) {
            int repeat = 1;
            if (row == 1) {
                // The middle row repeats often enough to cover the height between the top and
                // bottom rows.
                repeat = (height - (heights[0] + heights[2])) / heights[1] + 1;
            }

            int rowStart = current;
            for (; repeat > 0; --repeat) {
                int drawX = x;
                // Each repetition draws the same children again.
                current = rowStart;
                for (int column = 0; column < columns; ++column) {
                    int count = 1;
                    if (column == 1) {
                        // For width 105 with columns of 10, 8 and 10, the middle cell repeats 11
                        // times.
                        count = (width - (widths[0] + widths[2])) / widths[1] + 1;
                    }

                    for (; count > 0; --count) {
                        int cellWidth = widths[column];
                        if (column == 1 && count == 1) {
                            // The last middle cell takes whatever is left before the right column:
                            // in the example 105 - 10 - 90 gives 5.
                            cellWidth = x + width - widths[2] - drawX;
                        }

                        drawElement(current, false, drawX, drawY, cellWidth, heights[row], 0);
                        drawX += cellWidth;
                    }

                    current += elementSize(current);
                }

                drawY += heights[row];
            }

            if (row == 1) {
                // After the middle rows, the bottom row is placed at y + height minus its height,
                // so it ends exactly at the bottom edge.
                drawY = y + height - heights[2];
            }
        }
    }

    /**
     * Natural width of an element by type: a region or image width, the stored width of a box or
     * text field, image width times repeat count for bars, the sum of three children for rows
     * (types 4 and 10), and the first child for columns (type 11). Unknown types measure 0.
     */
    private static int measureWidth(int element) {
        int width = 0;
        switch (elements[element] & 0xFF) {
            case 1: {
                int image = elements[element + 2] & 0xFF;
                int region = elements[element + 3] & 0xFF;
                // The first byte of a region record is its width.
                width = panelRegions[image][regionStride[image] * region] & 0xFF;
                break;
            }
            case 3:
                width = getImageWidth(elements[element + 2] & 0xFF);
                break;
            case 4:
            case 10:
                element += 2;
                for (int i = 0; i < 3; ++i) {
                    width += measureWidth(element);
                    element += elementSize(element);
                }
                break;
            case 5:
                width = elements[element + 2] & 0xFF;
                break;
            case 6:
                width = getImageWidth(elements[element + 2] & 0xFF) * (elements[element + 3] & 0xFF);
                break;
            case 7:
            case 8:
            case 12:
                width = elements[element + 2] & 0xFF;
                break;
            case 11:
                element += 2;
                width = measureWidth(element);
                break;
            default:
                break;
        }
        return width;
    }

    /**
     * Natural height by type, the counterpart of measureWidth. In a 3x3 grid the heights of each
     * row's first cell add up, type 10 takes its first child, and type 11 sums its three children.
     */
    private static int measureHeight(int element) {
        int height = 0;
        switch (elements[element] & 0xFF) {
            case 1: {
                int image = elements[element + 2] & 0xFF;
                int region = elements[element + 3] & 0xFF;
                height = panelRegions[image][regionStride[image] * region + 1] & 0xFF;
                break;
            }
            case 3:
                height = getImageHeight(elements[element + 2] & 0xFF);
                break;
            case 4:
                element += 2;
                for (int row = 0; row < 3; ++row) {
                    height += measureHeight(element);
                    // Three children are skipped to reach the first cell of the next row.
                    for (int column = 0; column < 3; ++column) {
                        element += elementSize(element);
                    }
                }
                break;
            case 5:
                height = elements[element + 3] & 0xFF;
                break;
            case 6:
                height = getImageHeight(elements[element + 2] & 0xFF);
                break;
            case 7:
            case 8:
            case 12:
                height = elements[element + 3] & 0xFF;
                break;
            case 10:
                element += 2;
                height = measureHeight(element);
                break;
            case 11:
                element += 2;
                for (int i = 0; i < 3; ++i) {
                    height += measureHeight(element);
                    element += elementSize(element);
                }
                break;
            default:
                break;
        }
        return height;
    }

    /**
     * Draws one element record into the rectangle (x, y, width, height), clipped to it. align 1
     * anchors on the right edge and 2 on the centre, and an element whose visibility byte is 0
     * draws nothing.
     */
    private static void drawElement(int element, boolean useStoredSize, int x, int y, int width, int height, int align) {
        graphics.setClip(x, y, width, height);
        int anchor;
        if (align == 1) {
            x += width;
            anchor = Graphics.RIGHT;
        } else if (align == 2) {
            x += width / 2;
            anchor = Graphics.HCENTER;
        } else {
            anchor = Graphics.LEFT;
        }

        switch (elements[element] & 0xFF) {
            case 1:
                // The visibility byte at offset 1 is what readPatches patches to show or hide
                // elements.
                if (elements[element + 1] != 0) {
                    int image = elements[element + 2] & 0xFF;
                    int region = elements[element + 3] & 0xFF;
                    int frame = elements[element + 4] & 0xFF;
                    int drawY = y;
                    int drawX = x;
                    byte[] regions = panelRegions[image];
                    int offset = regionStride[image] * region;
                    // Centred regions shift left by half their width, since drawRegion is given
                    // anchor 0.
                    if (anchor == Graphics.HCENTER) {
                        drawX -= (regions[offset] & 0xFF) / 2;
                    }

                    // Six-byte regions carry signed offsets in bytes 4 and 5, and both the clip
                    // and the position move by them, so offsets 2 and 3 draw 2 pixels left and 3
                    // up.
                    if (regionStride[image] == 6) {
                        int clipX = graphics.getClipX();
                        int clipY = graphics.getClipY();
                        int clipWidth = graphics.getClipWidth();
                        int clipHeight = graphics.getClipHeight();
                        graphics.setClip(clipX - regions[offset + 4], clipY - regions[offset + 5], clipWidth, clipHeight);
                        drawX -= regions[offset + 4];
                        drawY -= regions[offset + 5];
                    }

                    // The source rectangle is x from byte 2, y from byte 3, width from byte 0 and
                    // height from byte 1 of the region record.
                    graphics.drawRegion(images[image][frame], regions[offset + 2] & 0xFF, regions[offset + 3] & 0xFF, regions[offset] & 0xFF, regions[offset + 1] & 0xFF, Sprite.TRANS_NONE, drawX, drawY, 0);
                    return;
                }
                break;
            case 3:
                if (elements[element + 1] != 0) {
                    // Type 3 draws frame byte 3 of image byte 2.
                    drawImageFrame(x, y, elements[element + 2] & 0xFF, elements[element + 3] & 0xFF, anchor);
                    return;
                }
                break;
            case 4:
                if (elements[element + 1] != 0) {
                    drawGrid(element, x, y, width, height, 3, 3);
                    return;
                }
                break;
            case 5:
                if (elements[element + 1] != 0) {
                    // When the caller's size is not to be used, the box takes its stored width and
                    // height.
                    if (!useStoredSize) {
                        width = elements[element + 2] & 0xFF;
                        height = elements[element + 3] & 0xFF;
                    }

                    // The clip is widened to the screen so the shadow can extend past the
                    // rectangle.
                    graphics.setClip(0, 0, 128, 160);
                    // A negative byte 13 adds a shadow in colour bytes 10-12, one pixel down and
                    // to the right.
                    if (elements[element + 13] < 0) {
                        graphics.setColor(elements[element + 10] & 0xFF, elements[element + 11] & 0xFF, elements[element + 12] & 0xFF);
                        fillRectangle(graphics, x + 1, y + 1, width, height);
                    }

                    graphics.setColor(elements[element + 4] & 0xFF, elements[element + 5] & 0xFF, elements[element + 6] & 0xFF);
                    fillRectangle(graphics, x, y, width, height);
                    graphics.setColor(elements[element + 7] & 0xFF, elements[element + 8] & 0xFF, elements[element + 9] & 0xFF);
                    // The inner fill is one pixel smaller, leaving the first colour as a border on
                    // the right and bottom edges.
                    graphics.fillRect(x, y, width - 1, height - 1);
                    return;
                }
                break;
            case 6:
                if (elements[element + 1] != 0) {
                    int value;
                    // Progress bar: shrink the width in proportion to value / maximum
                    if ((value = (elements[element + 5] & 0xFF) << 24 | (elements[element + 6] & 0xFF) << 16 | (elements[element + 7] & 0xFF) << 8 | elements[element + 8] & 0xFF) < elements[element + 4]) {
                        // For example, value 3, maximum 10 and width 60 give 18; values at or
                        // above the maximum keep the full width. The maximum is byte 4 read as
                        // signed.
                        width = value * width / elements[element + 4];
                    }

                    graphics.setClip(x, y, width, height);
                    // Byte 3 gives how many copies of frame byte 9 are drawn side by side, and the
                    // clip cuts the last one to the bar width.
                    for (int count = elements[element + 3] & 0xFF; count > 0; --count) {
                        drawImageFrame(x, y, elements[element + 2] & 0xFF, elements[element + 9] & 0xFF, anchor);
                        x += getImageWidth(elements[element + 2] & 0xFF);
                    }
                }
                break;
            case 7:
                if (elements[element + 1] != 0) {
                    // The text id is big-endian at bytes 4-5 (high bit picks a cache row), then
                    // index, font and colour.
                    glyphBuffer = resolveText(glyphBuffer, (elements[element + 4] & 0xFF) << 8 | elements[element + 5] & 0xFF, elements[element + 6] & 0xFF);
                    drawString(x, y, elements[element + 7] & 0xFF, glyphBuffer, 0, glyphBuffer.length(), elements[element + 8] & 0xFF, Graphics.TOP | anchor);
                    return;
                }
                break;
            case 8:
                if (elements[element + 1] != 0) {
                    glyphBuffer = resolveText(glyphBuffer, (elements[element + 4] & 0xFF) << 8 | elements[element + 5] & 0xFF, elements[element + 6] & 0xFF);
                    // layoutText wraps to the element's width and updates the scroll flags.
                    int textHeight = layoutText(elements[element + 7] & 0xFF, glyphBuffer, glyphBuffer.length(), width, height);
                    // With byte 9 zero the text is centred vertically and given a background:
                    // height 60 with text 24 moves y down by 18.
                    if (elements[element + 9] == 0) {
                        if (textHeight < height) {
                            y += (height - textHeight) / 2;
                            height = textHeight;
                        }

                        graphics.setClip(0, 0, 128, 160);
                        graphics.setColor(elements[element + 10] & 0xFF, elements[element + 11] & 0xFF, elements[element + 12] & 0xFF);
                        // 0xFFFFFE marks a transparent background
                        if (((elements[element + 10] & 0xFF) << 16 | (elements[element + 11] & 0xFF) << 8 | elements[element + 12] & 0xFF) != 0xFFFFFE) {
                            // The fill reaches 1 pixel left of the text area and is 4 pixels
                            // wider.
                            fillRectangle(graphics, x - 1, y, width + 4, height);
                        }
                    }

                    // drawWrappedText receives the horizontal centre and the current scrollOffset.
                    int centerX = x + width / 2;
                    // TOP|HCENTER matches the centre x computed above.
                    drawWrappedText(graphics, scrollOffset, centerX, y, elements[element + 7] & 0xFF, glyphBuffer, 0, elements[element + 8] & 0xFF, 255, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                break;
            case 10:
                if (elements[element + 1] != 0) {
                    drawGrid(element, x, y, width, height, 3, 1);
                    return;
                }
                break;
            case 11:
                if (elements[element + 1] != 0) {
                    drawGrid(element, x, y, width, height, 1, 3);
                    return;
                }
                break;
            case 12:
                if (elements[element + 1] != 0) {
                    int value;
                    // Values below 1000 are written into the preallocated three-character
                    // numberText without allocating.
                    if ((value = (elements[element + 6] & 0xFF) << 24 | (elements[element + 7] & 0xFF) << 16 | (elements[element + 8] & 0xFF) << 8 | elements[element + 9] & 0xFF) < 1000) {
                        int digits;
                        if (value < 10) {
                            digits = 1;
                            numberText.setChar(0, (char) (value + '0'));
                        } else if (value < 100) {
                            digits = 2;
                            numberText.setChar(0, (char) (value / 10 + '0'));
                            numberText.setChar(1, (char) (value % 10 + '0'));
                        } else {
                            digits = 3;
                            int rest = value % 100;
                            numberText.setChar(0, (char) (value / 100 + '0'));
                            numberText.setChar(1, (char) (rest / 10 + '0'));
                            numberText.setChar(2, (char) (value % 10 + '0'));
                        }

                        drawString(x, y, elements[element + 4] & 0xFF, numberText, 0, digits, elements[element + 5] & 0xFF, Graphics.TOP | anchor);
                        return;
                    }

                    // Other values are formatted into digitBuffer. Byte 2 is the digit count and a
                    // nonzero byte 3 keeps leading zeros. Once a nonzero digit appears, every
                    // later zero is printed. The last digit always prints, so 0 shows "0". For
                    // example, 5 digits of 1234 give "1234", or "01234" with leading zeros.
                    byte digitCount = elements[element + 2];
                    byte leadingZeros = elements[element + 3];
                    int number = value;
                    int length = 0;
                    if (number < 0) {
                        digitBuffer[0] = '-';
                        number = -number;
                        length = 1;
                    }

                    // divisor starts at 10 to the power digitCount - 1, so 5 digits start at
                    // 10000.
                    int divisor = 1;
                    for (int digit = digitCount - 1; digit > 0; --digit) {
                        divisor *= 10;
                    }

                    for (int digit = digitCount; digit > 0; --digit) {
                        int figure = number / divisor % 10;
                        // Once a digit is written, leadingZeros is set, so every later zero
                        // prints.
                        if (digit == 1 || leadingZeros != 0 || figure != 0) {
                            digitBuffer[length] = (byte) (figure + '0');
                            leadingZeros = 1;
                            ++length;
                        }

                        divisor /= 10;
                    }

                    // makeString copies the digits into formatBuffer and builds the text from it.
                    formattedNumber = makeString(digitBuffer, 0, length);
                    drawString(x, y, elements[element + 4] & 0xFF, formattedNumber, 0, length, elements[element + 5] & 0xFF, Graphics.TOP | anchor);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Number of bytes an element record takes, so that siblings can be stepped over. Leaf types
     * have fixed sizes, and grids take 2 header bytes plus every child's size (nine children for
     * type 4, three for types 10 and 11).
     */
    private static int elementSize(int element) {
        int size = 0;
        switch (elements[element] & 0xFF) {
            case 1:
                size = 5;
                break;
            case 3:
                size = 4;
                break;
            case 4:
                element += 2;
                size += 2;
                for (int i = 0; i < 9; ++i) {
                    size += elementSize(element);
                    element += elementSize(element);
                }
                break;
            case 5:
                size = 15;
                break;
            case 6:
                size = 10;
                break;
            case 7:
                size = 9;
                break;
            case 8:
                size = 13;
                break;
            case 10:
            case 11:
                element += 2;
                size += 2;
                for (int i = 0; i < 3; ++i) {
                    size += elementSize(element);
                    element += elementSize(element);
                }
                break;
            default:
                break;
        }
        return size;
    }

    /**
     * Restores the unpatched element table. Every patch made by readPatches is undone by this
     * copy.
     */
    private static void restoreElements() {
        int length = fontTable - elementTable;
        System.arraycopy(menuData, elementTable, elements, 0, length);
    }

    /**
     * Reads one patch list at dataPos and, when apply is true, writes its bytes into elements.
     * Each patch is an element id, a byte offset, a mode, a source byte when the mode has 0x40 or
     * 0x80, and then mode & 7 values. The list is consumed in full either way, so dataPos always
     * ends after it.
     */
    private static void readPatches(boolean apply) {
        int count = readDataByte();
        for (int i = 0; i < count; ++i) {
            int entry = readDataByte();
            // The offset counts from byte 1, the visibility byte, so offset 0 patches visibility.
            int offset = readDataByte() + 1;
            int pos = offset + (elements[entry << 1] & 0xFF | (elements[(entry << 1) + 1] & 0xFF) << 8);
            int mode = readDataByte();
            int source = 0;
            if ((mode & 0xC0) != 0) {
                source = readDataByte();
            }

            int index = 0;
            while (index < (mode & 7)) {
                int value;
                if ((mode & 0x40) != 0) {
                    value = 0;
                    // Mode 0x40 writes 1 when axis 1 can move or the text has more lines than fit,
                    // and 0 otherwise.
                    if (scrollState[7] > 0 || lineCount > visibleLines) {
                        value = 1;
                    }
                } else if ((mode & 0x80) != 0) {
                    // Mode 0x80 writes flags[source] most significant byte first, so with 2 bytes
                    // the value 0x1234 writes 0x12 and then 0x34.
                    value = flags[source] >> ((mode & 7) - 1 - index << 3) & 0xFF;
                } else {
                    // Otherwise the values are literal bytes in the list.
                    value = readDataByte();
                }

                if (apply) {
                    elements[pos] = (byte) value;
                }

                ++index;
                ++pos;
            }
        }
    }

    /**
     * Draws one layout node at dataPos and its subtree, leaves dataPos after the node, and returns
     * the number of selectable items met so far. A node is a container (header & 3 below 2), a
     * leaf (2) or a reference to a shared record (3). Mode bit 1 means the node sits in the axis 1
     * scroll area, and bit 2 hides the node and everything below it.
     */
    private static int drawNode(int index, int mode, int offsetX, int offsetY) {
        int pushed = 255;
        short[] pos = drawPos;
        int header = readDataByte();
        // Four 16-bit little-endian words: x, y, width and height relative to the parent.
        for (int i = 0; i < 4; ++i) {
            int value = menuData[dataPos] & 0xFF | (menuData[dataPos + 1] & 0xFF) << 8;
            dataPos += 2;
            pos[i] = (short) value;
        }

        // Inside a scroll area the node moves by both axis values, and it is hidden when its y
        // falls outside 0..extent - 1.
        if ((mode & 1) != 0) {
            mode = 0;
            pos[0] -= scrollState[1];
            pos[1] -= scrollState[6];
            if (pos[1] < 0 || pos[1] >= scrollState[8]) {
                mode = 2;
            }
        }

        // childX and childY are taken now, because recursive calls overwrite the shared pos array.
        pos[0] += offsetX;
        pos[1] += offsetY;
        int childX = pos[0];
        short childY = pos[1];
        int element;
        int children;
        int align;
        // A container holds a child count, then these optional bytes in order: element (0x80),
        // selected element (0x40), a scroll-area byte (0x20) and an overlay element (0x08).
        if ((header & 3) < 2) {
            int selected = 255;
            element = 255;
            children = readDataByte();
            if ((header & 0x80) != 0) {
                element = readDataByte();
            }

            if ((header & 0x40) != 0) {
                selected = readDataByte();
            }

            // A highlighted item's container swaps to its selected element.
            if (highlighted && selected != 255) {
                element = selected;
            }

            // Bit 0x20 starts a scroll area, and its children are tested against axis 1.
            if ((header & 0x20) != 0) {
                readDataByte();
                mode = 1;
            }

            if ((header & 0x10) != 0) {
                // Bit 0x10 shifts the children by axis 0.
                childX -= scrollState[1];
            }

            if ((header & 8) != 0) {
                pushed = readDataByte();
            }

            System.arraycopy(pos, 0, pos, 4, 4);
            align = 0;
        } else {
            if ((header & 3) == 3) {
                // Reference to a shared record, drawn with the patched element table
                int record = readDataByte();
                restoreElements();
                readPatches(true);
                // Header bit 0x80 makes this reference a selectable item. It is highlighted when
                // the screen has no cursor items or the cursor is on it. Its script offset goes to
                // itemPos for runScript.
                if ((header & 0x80) != 0) {
                    if (itemCount == 0 || cursorPos == index) {
                        highlighted = true;
                        itemPos = dataPos;
                    }

                    // The item's 4-byte script header and its script, sized by the count byte, are
                    // skipped here; runScript reads them later from itemPos.
                    dataPos += 4;
                    int skip = readDataByte();
                    dataPos += skip;
                    // index counts selectable items in drawing order, which is the order cursorPos
                    // walks.
                    ++index;
                }

                int savedPos = dataPos;
                // The record body has a leading byte, then a patch list applied only for the
                // highlighted item, then its root node, drawn at this node's position.
                dataPos = menuData[recordIndex + (record << 1)] & 0xFF | (menuData[recordIndex + (record << 1) + 1] & 0xFF) << 8;
                readDataByte();
                readPatches(highlighted);
                drawNode(index, mode, childX, childY);
                // Highlight and patches end with the record, and dataPos returns to just after
                // this reference.
                highlighted = false;
                restoreElements();
                dataPos = savedPos;
                return index;
            }

            // A leaf holds an element id and an alignment byte, and has no children.
            element = readDataByte();
            align = readDataByte();
            children = 0;
        }

        // Hidden nodes draw neither their element nor their overlay.
        if ((mode & 2) != 0) {
            element = 255;
            pushed = 255;
        }

        if (element != 255) {
            // Element ids map to element offsets through a little-endian table at the start of
            // elements.
            drawElement(elements[element << 1] & 0xFF | (elements[(element << 1) + 1] & 0xFF) << 8, align != 2, pos[0], pos[1], pos[2], pos[3], align & 3);
        }

        // Overlays beyond eight nested levels are dropped.
        if (pushed != 255 && overlayDepth < 8) {
            System.arraycopy(pos, 0, overlayStack[overlayDepth++], 0, 4);
        } else {
            pushed = 255;
        }

        for (int i = 0; i < children; ++i) {
            index = drawNode(index, mode, childX, childY);
        }

        // The overlay is drawn after the children so it appears on top, using the rectangle saved
        // before them.
        if (pushed != 255) {
            short[] saved = overlayStack[--overlayDepth];
            drawElement(elements[pushed << 1] & 0xFF | (elements[(pushed << 1) + 1] & 0xFF) << 8, align != 2, saved[0], saved[1], saved[2], saved[3], align & 3);
        }

        return index;
    }

    /**
     * Copies between flags and state using the screen's flag table at screenOffset + 7: a length
     * byte, then 6-byte entries of flag, mode and a 32-bit value. Loading fills unbound flags with
     * the value and bound ones from state[value], while storing writes only bound flags back.
     * flagMode is refreshed either way.
     */
    private static void syncFlags(boolean store) {
        if (screenOffset >= 0) {
            // dataPos is kept because callers may be in the middle of reading menuData.
            int savedPos = dataPos;
            dataPos = screenOffset + 7;
            // An 18-byte table, for example, holds 3 entries.
            int count = readDataByte() / 6;
            for (int i = 0; i < count; ++i) {
                int flag = readDataByte();
                int mode = readDataByte();
                flagMode[flag] = (byte) mode;
                int value = menuData[dataPos] & 0xFF | (menuData[dataPos + 1] & 0xFF) << 8 | (menuData[dataPos + 2] & 0xFF) << 16 | (menuData[dataPos + 3] & 0xFF) << 24;
                dataPos += 4;
                // Bit 0x40: the flag is bound to a persistent state slot
                if ((mode & 0x40) != 0) {
                    if (store) {
                        state[value] = flags[flag];
                    } else {
                        flags[flag] = state[value];
                    }
                } else if (!store) {
                    flags[flag] = value;
                }
            }

            dataPos = savedPos;
        }
    }

    /**
     * Switches to screen next. It first finishes the previous screen of menu 1 or 2, saving
     * choices, then reads the new screen record, resets the cursor and text scroll, reloads flags
     * and runs the new screen's setup. menuData, state, flags and flagMode must already be
     * allocated.
     */
    public static void setScreen(int next) {
        // previous is read before currentScreen changes, and the leave handling below still works
        // on the flags of the screen being left.
        int previous = currentScreen;
        switch (menuId) {
            case 1:
                switch (previous) {
                    case 1:
                        // state[194] == 2 marks the mode set by startTournament.
                        if (state[194] == 2) {
                            // Leaving screen 1 in a tournament keeps the edited line-up as the
                            // stored one.
                            for (int i = 0; i < 20; ++i) {
                                state[i + 10] = state[i + 210];
                            }
                        }
                        break;
                    case 8:
                        // Leaving screen 8 saves; if state[2] changed, the new language is applied
                        // and saved again.
                        saveRecordStore();
                        if (language != state[2]) {
                            TextRenderer.setLanguage(TextRenderer.findLanguage(language = state[2]));
                            saveRecordStore();
                        }
                        break;
                    case 13:
                    case 15: {
                        // state[82] packs the list position with flags[0], so flags[1] = 5 and
                        // flags[0] = 2 give 22.
                        state[82] = (flags[1] & 0xF) << 2 | flags[0] & 3;
                        byte team = sortedTeams[flags[1]];
                        if (previous == 15) {
                            // Leaving screen 15 stores both picked teams of group 0 in state[200]
                            // and state[201]. In game mode 3, unless the next screen is 9, the
                            // match starts straight away.
                            byte home = team;
                            byte away = sortedTeams[flags[3]];
                            state[230] = 0;
                            state[232] = 0;
                            state[200] = home;
                            state[201] = away;
                            if (Game.gameMode == 3 && next != 9) {
                                flags[0] = 0;
                                flags[1] = home;
                                flags[2] = 0;
                                flags[3] = away;
                                syncFlags(true);
                                onCommand(menuId, 0);
                            }
                            break;
                        }

                        // Leaving screen 13 sets the player's tournament team and finds its
                        // entrant.
                        byte selected = sortedTeams[flags[1]];
                        state[191] = 0;
                        state[192] = selected;
                        playerEntrant = findPlayerEntrant();
                        break;
                    }
                    case 19:
                        if (state[194] == 2) {
                            // Leaving screen 19 or 20 during a tournament copies formation and
                            // settings into tournament slots 186..190.
                            state[189] = state[202];
                            state[190] = state[203];
                        }
                        break;
                    case 20:
                        if (state[194] == 2) {
                            state[186] = state[5];
                            state[187] = state[6];
                            state[188] = state[7];
                        }

                        if (next == 24) {
                            // Moving from screen 20 to 24 passes the settings to Game as value +
                            // 1, and screen 24 takes the + 1 off again.
                            Game.settings[0] = (byte) (state[5] + 1);
                            Game.settings[1] = (byte) (state[6] + 1);
                            Game.settings[2] = (byte) (state[7] + 1);
                        }
                        break;
                    case 21:
                        saveRecordStore();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (previous) {
                    case 1: {
                        // Leaving menu 2's screen 1 commits the language. The menu 2 store is
                        // saved, then loadRecordStore turns menuId into 1, so the menu 1 store is
                        // read, given the new state[2] and saved; menuId is put back afterwards.
                        startLanguage = language = state[2];
                        int savedId = menuId;
                        saveRecordStore();
                        loadRecordStore();
                        state[2] = startLanguage;
                        saveRecordStore();
                        menuId = savedId;
                        // Record 5 is loaded into tournamentStats.
                        syncTournamentStats(false, false);
                        Game.resumeState = 2;
                        TextRenderer.setLanguage(TextRenderer.findLanguage(language));
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // Per-screen view state starts over. itemPos -1 keeps runScript from running a script
        // until drawNode highlights an item.
        scrollOffset = 0;
        visibleLines = -1;
        cursorPos = 0;
        highlighted = false;
        itemPos = -1;
        currentScreen = next;
        // Header words: 2-3 screen table, 4-5 record index, 6-7 element table start, 8-9 font
        // table start.
        recordIndex = menuData[4] & 0xFF | (menuData[5] & 0xFF) << 8;
        elementTable = menuData[6] & 0xFF | (menuData[7] & 0xFF) << 8;
        fontTable = menuData[8] & 0xFF | (menuData[9] & 0xFF) << 8;
        // recordPos is reused to walk the screen table and then the screen record.
        recordPos = menuData[2] & 0xFF | (menuData[3] & 0xFF) << 8;
        // The screen table holds a count byte and then 16-bit offsets. A screen past the count has
        // no record; screenOffset -1 then disables drawing and flag loading.
        if (currentScreen < (menuData[recordPos] & 0xFF)) {
            ++recordPos;
            int offset = menuData[recordPos + (currentScreen << 1)] & 0xFF | (menuData[recordPos + (currentScreen << 1) + 1] & 0xFF) << 8;
            screenOffset = offset;
            // paint reads the record's first six bytes; here reading starts at the item count.
            recordPos = offset + 6;
            itemCount = readByte();
            // The flag table's length byte is followed by the table itself, which syncFlags reads
            // later.
            int skip = readByte();
            recordPos += skip;
            // These are the same two bytes that paint skips.
            readByte();
            readByte();
            // Two scroll axes of five values each: position, value, maximum, extent, table offset
            int axis = 0;
            int base = 0;
            while (axis < 2) {
                scrollState[base] = 0;
                scrollState[base + 1] = 0;
                scrollState[base + 2] = -1;
                int size;
                // size counts the bytes after it: the maximum byte, a 16-bit extent and the value
                // table.
                if ((size = readByte()) > 0) {
                    scrollState[base + 2] = readByte();
                    int extent = menuData[recordPos] & 0xFF | (menuData[recordPos + 1] & 0xFF) << 8;
                    recordPos += 2;
                    scrollState[base + 3] = extent;
                    scrollState[base + 4] = recordPos;
                    recordPos += size - 3;
                }

                ++axis;
                base += 5;
            }
        } else {
            screenOffset = -1;
        }

        // Flags and their modes are cleared so nothing carries over from the previous screen
        // before syncFlags fills them.
        for (int i = 0; i < 256; ++i) {
            flags[i] = 0;
            flagMode[i] = 0;
        }

        syncFlags(false);
        // A language from start-up or menu 2 enters state[2] once, on the first menu 1 screen.
        if (startLanguage >= 0 && menuId == 1) {
            state[2] = language = startLanguage;
            startLanguage = -1;
        }

        // Arrow flags are set generally first, so the screen cases below can override them.
        updateFlags();
        // Cases leave with break menus, which skips the flags[0] = 1 below. Only screen 12 in the
        // second tournament, and screen 27 without the final result, reach that line.
        menus:
        switch (menuId) {
            case 1:
                switch (currentScreen) {
                    case 0:
                        // Screens 0 and 1 lay out the line-up slots and load names; screen 0 also
                        // unpacks the per-player values of tournamentStats.
                        buildLayoutSlots();
                        loadSquad(false);
                        for (int i = 0; i < 20; ++i) {
                            // tournamentStats[20 + i] packs three byte values per player into flags
                            // 81, 101 and 121.
                            flags[i + 81] = tournamentStats[i + 20] & 0xFF;
                            flags[i + 101] = tournamentStats[i + 20] >> 8 & 0xFF;
                            flags[i + 121] = tournamentStats[i + 20] >> 16 & 0xFF;
                        }

                        // Axis 0 arrows show both ways whenever the axis has a range.
                        if (scrollState[2] > 0) {
                            flags[251] = 1;
                            flags[252] = 1;
                        } else {
                            flags[251] = 0;
                            flags[252] = 0;
                        }

                        flags[253] = 0;
                        flags[254] = 1;
                        break menus;
                    case 1:
                        if (scrollState[2] > 0) {
                            flags[251] = 1;
                            flags[252] = 1;
                        } else {
                            flags[251] = 0;
                            flags[252] = 0;
                        }

                        flags[253] = 0;
                        flags[254] = 1;
                        buildLayoutSlots();
                        loadSquad(false);
                        break menus;
                    case 7:
                        formatBuffer.setLength(0);
                        formatBuffer.append(versionParts[0]);
                        formatBuffer.append('.');
                        formatBuffer.append(versionParts[1]);
                        formatBuffer.append('.');
                        formatBuffer.append(versionParts[2]);
                        // Screen 7 puts the version text in cache slot 0.
                        textCache[0][0] = Text.fromString(formatBuffer.toString(), 0);
                        break menus;
                    case 8:
                        state[2] = language;
                        state[0] = savedSoundFlag;
                        break menus;
                    case 9:
                        flags[1] = 0;
                        break menus;
                    case 12:
                        if (secondTournament) {
                            break;
                        }
                        break menus;
                    // Screen 13 clears the tournament and then shares the setup of 15.
                    case 13:
                        resetTournament();
                    case 15: {
                        // flags[1] and flags[3] are the home and away list positions, and the away
                        // list starts on its second entry.
                        flags[0] = 0;
                        flags[1] = 0;
                        flags[2] = 0;
                        flags[3] = 1;
                        try {
                            prepareTeamPick(currentScreen == 15, true);
                            break menus;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            break menus;
                        }
                    }
                    case 14:
                        // Screen 14 resets the tournament and shows the single team at list
                        // position flags[1].
                        resetTournament();
                        selectTeam();
                        break menus;
                    case 17:
                        Game.gameMode = 1;
                        // Rounds still missing up to qualifyingRounds + 1 are played out with team
                        // 0 winning 1-0. advanceRound raises state[185] each time, so the loop
                        // ends.
                        if (qualifyingRounds > state[185]) {
                            int lastRound = qualifyingRounds + 1;
                            // Play out the remaining rounds with a fixed result
                            while (state[185] < lastRound) {
                                Game.teamScores[0][8] = 1;
                                Game.teamScores[1][8] = 0;
                                advanceRound();
                                Game.teamScores[0][8] = 0;
                                Game.teamScores[1][8] = 0;
                            }

                            // For the first tournament, or with state[79] set, the groups are
                            // redrawn from the fixed groupDraw table and given group-stage
                            // fixtures.
                            if (firstTournament || state[79] != 0) {
                                boolean found = false;
                                // One random bit picks which defaultEntrants side value is swapped
                                // out if the player's entrant is missing.
                                int side = ImageDecoder.nextBits() & 1;
                                assignPairs(0);
                                for (int i = 0; i < 16; ++i) {
                                    // Entrant groupDraw[i] goes to group i / 4, place i % 4.
                                    groups[i >> 2][i & 3] = groupDraw[i];
                                    if (groupDraw[i] == playerEntrant) {
                                        found = true;
                                    }

                                    // entrants[..][4] packs group + 1 in bits 24-31 and the
                                    // position in the group in bits 16-23. For example, i = 6 gives
                                    // group 2 and position 2.
                                    entrants[groups[i >> 2][i & 3]][4] = (i >> 2) + 1 << 24 | (i & 3) << 16;
                                }

                                // If the player's entrant was not drawn, it takes the place of the
                                // last member of its qualifying group whose side value matches the
                                // random bit, or of the group's first id when none matches. The
                                // swap happens only if that entrant is in the groups.
                                if (!found) {
                                    int group = 0;
                                    int replaced;
                                    // Finds the group whose id range covers playerEntrant.
                                    // groupTable[g][0] is the group size, so with sizes 8, 7, …
                                    // entrant 10 lies in group 1 (ids 8..14).
                                    for (replaced = 0; replaced + groupTable[group][0] - 1 < playerEntrant; replaced += groupTable[group][0], ++group) {
                                    }

                                    for (int i = 0; i < groupTable[group][0]; ++i) {
                                        if (defaultEntrants[groupTable[group][i + 1]][2] == side) {
                                            replaced = groupTable[group][i + 1];
                                        }
                                    }

                                    for (int i = 0; i < 16; ++i) {
                                        if (groups[i >> 2][i & 3] == replaced) {
                                            groups[i >> 2][i & 3] = playerEntrant;
                                            entrants[groups[i >> 2][i & 3]][4] = (i >> 2) + 1 << 24 | (i & 3) << 16;
                                        }
                                    }
                                }

                                // The rebuilt groups get their first group-stage fixtures,
                                // labelled round 14.
                                assignPairs(13);
                            }
                        }

                        if (secondTournament) {
                            state[80] = 1;
                        } else if (firstTournament) {
                            state[81] = 1;
                        }

                        if (resultPending) {
                            // A result recorded by recordResult is applied as one round before the
                            // fixtures are read.
                            resultPending = false;
                            advanceRound();
                        }

                        findOpponents();
                        // Both entries are -1 when the player's entrant's last scheduled round is
                        // already past.
                        if (state[233] >= 0 && state[234] >= 0) {
                            // flags 0..3 hold the group and team of the fixture's first and second
                            // side. State 200, 201, 230 and 232 get the player's chosen team and
                            // group for both sides.
                            flags[0] = entrantTeams[state[233]][0];
                            flags[1] = entrantTeams[state[233]][1];
                            flags[2] = entrantTeams[state[234]][0];
                            flags[3] = entrantTeams[state[234]][1];
                            state[230] = state[191];
                            state[232] = state[191];
                            state[200] = state[192];
                            state[201] = state[192];
                            if (secondTournamentRecords) {
                                state[80] = 1;
                            } else {
                                state[81] = 1;
                            }

                            // Stats of the current tournament are loaded before availability is
                            // checked.
                            syncTournamentStats(false, secondTournamentRecords);
                            for (int i = 0; i < 20; ++i) {
                                state[i + 210] = state[i + 10];
                                // Starters marked unavailable (bits 0x1F8) are swapped with the
                                // first bench slot from 11 whose player is available and not
                                // already a starter, or with slot 19 when there is none.
                                if (i < 11 && (tournamentStats[state[i + 210]] & 0x1F8) > 0) {
                                    int substitute = 11;
                                    boolean taken = false;
                                    while (true) {
                                        taken = false;
                                        for (int j = 0; j < 20; ++j) {
                                            if (j < 11 && state[j + 210] == state[substitute + 210] || (tournamentStats[state[substitute + 210]] & 0x1F8) > 0) {
                                                taken = true;
                                                ++substitute;
                                                break;
                                            }
                                        }

                                        if (!taken || substitute >= 19) {
                                            int player = state[i + 210];
                                            state[i + 210] = state[substitute + 210];
                                            state[substitute + 210] = player;
                                            state[i + 10] = state[i + 210];
                                            state[substitute + 10] = state[substitute + 210];
                                            break;
                                        }
                                    }
                                }
                            }

                            // The tournament formation and settings become the match values, and
                            // the tournament is saved.
                            state[202] = state[189];
                            state[203] = state[190];
                            state[5] = state[186];
                            state[6] = state[187];
                            state[7] = state[188];
                            syncTournament(true, secondTournamentRecords);
                            // flags[6] is 1 in the group stage and 4 + round - 16 later, so 6 in
                            // round 18.
                            if (state[185] <= 16) {
                                flags[6] = 1;
                            } else {
                                flags[6] = 4 + state[185] - 16;
                            }

                            saveRecordStore();
                            break menus;
                        }

                        // With no fixture left, the tournament is marked finished and screen 27 is
                        // shown.
                        if (secondTournamentRecords) {
                            state[80] = 0;
                        } else {
                            state[81] = 0;
                        }

                        setScreen(27);
                        break menus;
                    case 18: {
                        int first = tournamentStats[41];
                        int second = tournamentStats[43];
                        int third = tournamentStats[47];
                        int fourth = tournamentStats[51];
                        // The nested calls run innermost first, so the team names of
                        // tournamentStats 41, 43, 47 and 51 fill text cache slots 0..3 in that
                        // order.
                        storeTeamName(0, fourth & 0xFF, storeTeamName(0, third & 0xFF, storeTeamName(0, second & 0xFF, storeTeamName(0, first & 0xFF, 0))));
                        // Each result row holds three values and a row number. flags 12..15 become
                        // 1 for rows 0..3: rows 0 and 1 when their first value is above 0, rows 2
                        // and 3 unless it is below -100.
                        flags[0] = tournamentStats[40];
                        flags[1] = 0;
                        flags[2] = tournamentStats[42];
                        flags[3] = 1;
                        flags[4] = tournamentStats[44];
                        flags[5] = tournamentStats[45];
                        flags[6] = tournamentStats[46];
                        flags[7] = 2;
                        flags[8] = tournamentStats[48];
                        flags[9] = tournamentStats[49];
                        flags[10] = tournamentStats[50];
                        flags[11] = 3;
                        if (flags[2] <= 0) {
                            flags[13] = 0;
                        } else {
                            flags[13] = 1;
                        }

                        if (flags[0] <= 0) {
                            flags[12] = 0;
                        } else {
                            flags[12] = 1;
                        }

                        if (flags[4] < -100) {
                            flags[14] = 0;
                        } else {
                            flags[14] = 1;
                        }

                        if (flags[8] < -100) {
                            flags[15] = 0;
                            break menus;
                        }

                        flags[15] = 1;
                        break menus;
                    }
                    case 19:
                        // Screen 19 lists team names in id order.
                        loadTeamNames(0, true, false);
                        break menus;
                    case 20:
                        // Screen 20 lists the bench: 19 rows from state[211].
                        loadSquad(true);
                        break menus;
                    case 22:
                        // The axis 1 range shrinks by 22 - state[193], so by 14 when state[193] is
                        // 8, and the view opens on the player's group.
                        scrollState[7] -= 22 - state[193];
                        state[75] = (entrants[playerEntrant][4] >>> 24) - 1;
                        flags[253] = 0;
                        flags[254] = 0;
                    case 29:
                        state[76] = 0;
                        fillStandings(state[75], state[76]);
                        break menus;
                    case 24:
                        state[5] = Game.settings[0] - 1;
                        state[6] = Game.settings[1] - 1;
                        state[7] = Game.settings[2] - 1;
                        break menus;
                    case 26: {
                        // Screen 26 previews the fixture: team flags come from the fixture,
                        // ratings and kits from prepareTeamPick, and flags 1 and 3 then become
                        // group place codes.
                        findOpponents();
                        state[76] = 0;
                        int group = (entrants[playerEntrant][4] >>> 24) - 1;
                        flags[0] = entrantTeams[state[233]][0];
                        flags[1] = entrantTeams[state[233]][1];
                        flags[2] = entrantTeams[state[234]][0];
                        flags[3] = entrantTeams[state[234]][1];
                        prepareTeamPick(false, false);
                        // flags[101] is twice the group size minus one, for example 12 for a group
                        // of 7.
                        flags[100] = state[185] + 1;
                        flags[101] = groupTable[group][0] - 1 << 1;
                        flags[15] = entrantTeams[state[233]][0] * 13 + entrantTeams[state[233]][1];
                        flags[16] = entrantTeams[state[234]][0] * 13 + entrantTeams[state[234]][1];
                        flags[0] = 0;
                        flags[2] = 0;
                        // Group and position from entrants[..][4] combine as group * 4 + position.
                        // For example, group 2, position 1 gives 9.
                        flags[1] = (((entrants[state[233]][4] >> 24) - 1 & 0xFF) << 2) + (entrants[state[233]][4] >> 16 & 0xFF);
                        flags[3] = (((entrants[state[234]][4] >> 24) - 1 & 0xFF) << 2) + (entrants[state[234]][4] >> 16 & 0xFF);
                        if (state[185] <= 16) {
                            Game.matchStage = 4;
                            flags[6] = 1;
                            flags[5] = 4;
                            // In the group stage the round shows as round - 13, so 1 in round 14,
                            // and the same number is stored as text in cache slot 19.
                            flags[100] = state[185] - 13;
                            formatBuffer.setLength(0);
                            formatBuffer.insert(0, flags[100]);
                            textCache[0][19] = Text.fromString(formatBuffer.toString(), 1);
                        } else {
                            flags[6] = 2;
                            flags[5] = 4 + state[185] - 16;
                        }

                        // Round 19 carries the final's fixtures and sets match stage 8.
                        if (state[185] == 19) {
                            Game.matchStage = 8;
                        }
                        break menus;
                    }
                    case 27:
                        saveRecordStore();
                        // After the final, flags[0] becomes 0 when team 0 outscored team 1 in
                        // entry 8 of Game.teamScores; otherwise the shared flags[0] = 1 applies.
                        if (state[185] >= 19 && Game.teamScores[0][8] > Game.teamScores[1][8]) {
                            flags[0] = 0;
                            break menus;
                        }
                        break;
                    default:
                        break menus;
                }

                flags[0] = 1;
                break;
            case 2:
                if (currentScreen == 1) {
                    state[2] = language;
                }
                break;
            case 3:
                switch (currentScreen) {
                    case 4:
                        // Menu 3 screen 4 picks a random value from 0 to 6 for flags[0].
                        flags[0] = (random.nextInt() & 0xFFFF) % 7;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        redrawPending = 1;
    }

    /**
     * Moves one scroll axis: decreaseKey lowers its position down to 0, and the doubled key raises
     * it up to the maximum, so axis 1 uses keys 4 and 8. The axis value is then read from the axis
     * table as a 16-bit word. Axes without a positive maximum are left alone.
     */
    private static void scrollAxis(int keys, int decreaseKey, int base) {
        if (scrollState[base + 2] > 0) {
            if ((keys & decreaseKey) != 0) {
                scrollState[base]--;
                if (scrollState[base] < 0) {
                    scrollState[base] = 0;
                }
            }

            if ((keys & decreaseKey + decreaseKey) != 0) {
                scrollState[base]++;
                if (scrollState[base] > scrollState[base + 2]) {
                    scrollState[base] = scrollState[base + 2];
                }
            }

            scrollState[base + 1] = menuData[scrollState[base + 4] + (scrollState[base] << 1)] & 0xFF | (menuData[scrollState[base + 4] + (scrollState[base] << 1) + 1] & 0xFF) << 8;
        }
    }

    /**
     * Reads the first record of store "menu" + menuId into state as 256 big-endian ints. Returns 0
     * on success, 1 when the store or record cannot be read, and 2 when closing fails. menuId 2
     * becomes 1 and stays so, so callers that need 2 must set it back.
     */
    private static int loadRecordStore() {
        RecordStore store = null;
        int result = 0;
        try {
            if (menuId == 2) {
                menuId = 1;
            }

            store = RecordStore.openRecordStore("menu" + menuId, false);
            // 1024 bytes hold 256 ints of 4 bytes each.
            byte[] data = new byte[1024];
            System.gc();
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            store.getRecord(records.nextRecordId(), data, 0);
            records.destroy();
            int pos = 0;
            int i = 0;
            while (i < 256) {
                state[i] = (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
                ++i;
                pos += 4;
            }
        } catch (Exception ex) {
            // On failure menu 1 gets default settings, which are saved at once so the store exists
            // next time. For other stores state is left as it was.
            result = 1;
            if (menuId == 1) {
                state[4] = 1;
                state[1] = 1;
                state[3] = 1;
                state[236] = 1;
                state[237] = 1;
                state[0] = 1;
                saveRecordStore();
            }
        }

        System.gc();
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
                result = 2;
            }
        }

        return result;
    }

    /**
     * Writes state as 256 big-endian ints into a fresh store "menu" + menuId holding a single
     * record. The old store is deleted first, so the first record that loadRecordStore reads is
     * always this one; a missing store is ignored. Returns 0, 2 when adding fails, or 3 when
     * closing fails.
     */
    private static int saveRecordStore() {
        RecordStore store = null;
        int pos = 0;
        int result = 0;
        System.gc();
        byte[] data = new byte[1024];
        int i = 0;
        while (i < 256) {
            data[pos] = (byte) (state[i] >> 24);
            data[pos + 1] = (byte) (state[i] >> 16);
            data[pos + 2] = (byte) (state[i] >> 8);
            data[pos + 3] = (byte) state[i];
            ++i;
            pos += 4;
        }

        try {
            RecordStore.deleteRecordStore("menu" + menuId);
        } catch (Exception ex) {
        }

        try {
            (store = RecordStore.openRecordStore("menu" + menuId, true)).addRecord(data, 0, 1024);
        } catch (Exception ex) {
            result = 2;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
                result = 3;
            }
        }

        return result;
    }

    /**
     * Starts or resumes a tournament: the first uses slot 0 and stats record 5, the second slot 1
     * and record 6. Both set qualifyingRounds to 13.
     */
    private static void startTournament(boolean first) {
        if (first) {
            Game.gameMode = 1;
            // state[194] = 2 marks tournament mode, which setScreen and onCommand test.
            state[194] = 2;
            secondTournament = false;
            qualifyingRounds = 13;
            firstTournament = true;
            secondTournamentRecords = false;
            // The saved tournament of this slot is loaded before the player's entrant is looked
            // up.
            syncTournament(false, secondTournamentRecords);
            playerEntrant = findPlayerEntrant();
            // A zero in state[81] (or state[80] for the second tournament) sends the player to a
            // fresh tournament on screen 14 (or 13). Otherwise play continues at screen 10.
            if (state[81] == 0) {
                setScreen(14);
                return;
            }

            setScreen(10);
            return;
        }

        Game.gameMode = 1;
        state[194] = 2;
        qualifyingRounds = 13;
        secondTournament = true;
        firstTournament = false;
        secondTournamentRecords = true;
        syncTournament(false, secondTournamentRecords);
        playerEntrant = findPlayerEntrant();
        if (state[80] == 0) {
            setScreen(13);
            return;
        }

        setScreen(10);
    }

    /**
     * Runs a menu command. Menu 1: 0 and 8 set up and launch a new match, 2 launches without that
     * setup and marks it resumable, 1 saves and quits, and 3 and 4 go back. Menu 2: 0 and 1 keep
     * the sound choice and finish. Menu 3: 0 plays on, 1 leaves to the menu, and 2 and 3 return to
     * menu 1 with fromMatch set.
     */
    private static void onCommand(int menu, int command) {
        boolean resumed = true;
        switch (menu) {
            case 1: {
                setup:
                {
                    switch (command) {
                        case 0:
                            break;
                        case 1:
                            if (state != null) {
                                saveRecordStore();
                                saveRecordStore();
                            }

                            Game.setState(Game.QUIT);
                            return;
                        case 2:
                            // Command 2 leaves the block and skips the new-match reset, so resumed
                            // stays true.
                            break setup;
                        case 3:
                            tutorialMode = false;
                            fromMatch = false;
                            Game.resumeState = 2;
                            Game.transition = 4;
                            syncTournamentStats(false, secondTournamentRecords);
                            Game.setState(Game.BACK_TO_MENU);
                            setScreen(2);
                            return;
                        case 4:
                            if (fromMatch) {
                                onCommand(menu, 2);
                                return;
                            }

                            setScreen(2);
                            return;
                        case 8:
                            state[230] = 0;
                            state[232] = 0;
                            // The tutorial match draws home from 0..7 and moves 1 to 8 teams on,
                            // modulo 10, so the two always differ: home 5 with a random 6 gives (5
                            // + 6 + 1) % 10 = 2.
                            state[200] = random.nextInt() & 7;
                            state[201] = (state[200] + (random.nextInt() & 7) + 1) % 10;
                            state[194] = 1;
                            tutorialMode = true;
                            Game.gameMode = 1;
                            Game.matchStage = 2;
                            break;
                        default:
                            return;
                    }

                    for (int i = 0; i < 20; ++i) {
                        // A new match clears player orders and the substitution count.
                        playerOrder[i] = 0;
                    }

                    random.nextInt();
                    substitutionCount = 0;
                    fromMatch = false;
                    if (state[194] == 2) {
                        // Tournament matches are type 0 in the group stage and type 3 later; other
                        // matches take state[9].
                        if (state[185] <= 16) {
                            Game.matchType = 0;
                        } else {
                            Game.matchType = 3;
                        }
                    } else {
                        Game.matchType = state[9];
                    }

                    for (int i = 0; i < 20; ++i) {
                        // The edited line-up is handed to Game.
                        Game.lineup[i] = (byte) state[i + 210];
                    }

                    resumed = false;
                    Game.prepareMatch();
                }

                Sound.stop();
                Game.soundLevel = state[1];
                int homeGroup = state[230];
                int awayGroup = state[232];
                int homeTeam = state[200];
                int awayTeam = state[201];
                // Teams are keyed as team | group << 8, so group 1 team 3 is 0x103.
                int playerTeam = homeTeam | homeGroup << 8;
                if (state[194] == 2) {
                    findOpponents();
                    // In a tournament both sides come from the player's fixture.
                    homeGroup = entrantTeams[state[233]][0];
                    homeTeam = entrantTeams[state[233]][1];
                    awayGroup = entrantTeams[state[234]][0];
                    awayTeam = entrantTeams[state[234]][1];
                    playerTeam = entrantTeams[playerEntrant][1] | entrantTeams[playerEntrant][0] << 8;
                    if (state[185] <= 16) {
                        Game.matchStage = 1;
                    } else {
                        // In the knockout stage the match stage is 6 + round - 17, so round 18
                        // gives 7.
                        Game.matchStage = 6 + state[185] - 17;
                    }

                    fillStandings(state[75], 0);
                    // tournamentStats[60] keeps the opponent's key, whichever side the chosen team
                    // plays on.
                    if (state[192] == homeTeam) {
                        tournamentStats[60] = awayTeam | awayGroup << 8;
                    } else {
                        tournamentStats[60] = homeTeam | homeGroup << 8;
                    }
                }

                // state[3] must be 0..2 to index difficultyTable.
                Game.difficulty = difficultyTable[state[3]];
                Game.configure(Game.skill = 4 - state[4], -1);
                for (int i = 0; i < 11; ++i) {
                    // Side 0's formation takes the first eleven edited line-up slots, and side 1
                    // uses players 0..10.
                    Game.formation[0][i] = (byte) state[i + 210];
                    Game.formation[1][i] = (byte) i;
                }

                int[] info = new int[12];
                setupKits(homeGroup, homeTeam, awayGroup, awayTeam, true, false);
                // homeSwapped is set when the player's team is the away side of the fixture.
                if ((homeTeam | homeGroup << 8) == playerTeam) {
                    Game.homeSwapped = false;
                } else {
                    Game.homeSwapped = true;
                }

                int playerOffset;
                int playerGroup;
                int playerTeamId;
                if ((homeTeam | homeGroup << 8) == playerTeam) {
                    // The team record offset comes from the team's entry in its group's offset
                    // table.
                    playerOffset = readTeamWord((homeTeam << 1) + readTeamWord((homeGroup << 1) + 1) + 1);
                    playerGroup = homeGroup;
                    playerTeamId = homeTeam;
                } else {
                    playerOffset = readTeamWord((awayTeam << 1) + readTeamWord((awayGroup << 1) + 1) + 1);
                    playerGroup = awayGroup;
                    playerTeamId = awayTeam;
                }

                Game.teamNames[0] = new Text();
                loadText(Game.teamNames[0], 221, playerTeamId);
                Game.teamTags[0] = new Text();
                loadText(Game.teamTags[0], 205, playerTeamId);
                // info describes side 0: [0] is 1 for the player's side, [1] is formation
                // state[202], [2] is state[203], [5..9] are kit colours and [10] is the rating.
                info[0] = 1;
                info[1] = (byte) state[202];
                info[2] = (byte) state[203];
                info[3] = 0;
                info[4] = 0;
                int palette = 0;
                // setupKits stores home colours in kitColours[0] and away in [1]. When
                // swapped, the player's team uses the away palette.
                if (Game.homeSwapped) {
                    palette = 1;
                }

                for (int i = 0; i < 5; ++i) {
                    info[i + 5] = kitColours[palette][i];
                }

                info[10] = teamRating(playerGroup, playerTeamId);
                Game.setTeam(0, info);
                // Player records start 30 bytes after the team record.
                playerOffset += 30;
                setupPlayers(0, playerOffset, info);
                int rivalOffset;
                int rivalGroup;
                int rivalTeam;
                if ((homeTeam | homeGroup << 8) == playerTeam) {
                    rivalOffset = readTeamWord((awayTeam << 1) + readTeamWord((awayGroup << 1) + 1) + 1);
                    rivalGroup = awayGroup;
                    rivalTeam = awayTeam;
                } else {
                    rivalOffset = readTeamWord((homeTeam << 1) + readTeamWord((homeGroup << 1) + 1) + 1);
                    rivalGroup = homeGroup;
                    rivalTeam = homeTeam;
                }

                Game.teamNames[1] = new Text();
                loadText(Game.teamNames[1], 221, rivalTeam);
                Game.teamTags[1] = new Text();
                loadText(Game.teamTags[1], 205, rivalTeam);
                info[0] = 0;
                // The rival's formation comes from its team byte 27, and info[2] is fixed at 3.
                info[1] = teamData[rivalOffset + 27] >> 4 & 0xF;
                info[2] = 3;
                info[3] = 1;
                info[4] = 0;
                int rivalPalette = 1;
                if (Game.homeSwapped) {
                    rivalPalette = 0;
                }

                for (int i = 0; i < 5; ++i) {
                    info[i + 5] = kitColours[rivalPalette][i];
                }

                info[10] = teamRating(rivalGroup, rivalTeam);
                Game.setTeam(1, info);
                rivalOffset += 30;
                setupPlayers(1, rivalOffset, info);
                Game.transition = 6;
                Game.setState(Game.PLAY);
                // Only the command 2 path leaves resumable true.
                Game.resumable = resumed;
                // Settings go to Game as value + 1, as they do when screen 20 is left for 24.
                Game.settings[0] = (byte) (state[5] + 1);
                Game.settings[1] = (byte) (state[6] + 1);
                Game.settings[2] = (byte) (state[7] + 1);
                return;
            }
            case 2:
                switch (command) {
                    case 0:
                    case 1:
                        Game.resumeState = -1;
                        // The command number, 0 or 1, is what openScreen later applies to
                        // state[0].
                        savedSoundFlag = (byte) command;
                        Game.applySettings();
                        Game.setState(Game.MENU_DONE);
                        return;
                    default:
                        return;
                }
            case 3:
                switch (command) {
                    case 0:
                        Game.resumable = false;
                        Game.setState(Game.PLAY_ON);
                        return;
                    case 1:
                        restoreHint();
                        mirrored = false;
                        fromMatch = false;
                        syncTournamentStats(false, secondTournamentRecords);
                        Game.resumeState = -1;
                        Game.transition = 4;
                        Game.setState(Game.BACK_TO_MENU);
                        Game.resumable = false;
                        return;
                    case 2:
                    case 3:
                        if (tutorialMode) {
                            restoreHint();
                        }

                        if (command == 2) {
                            Game.resumeState = 24;
                        } else {
                            Game.resumeState = 5;
                        }

                        mirrored = false;
                        // With fromMatch set, the next menu 1 keeps its line-up and applies the
                        // substitution rules.
                        fromMatch = true;
                        Game.transition = 4;
                        Game.setState(Game.BACK_TO_MENU);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Writes a score and a clock into Game's fixed label texts and publishes them in cache slots
     * 16, 19 and 18. Scores use characters 3-4: 12 writes '1' and '2', while 7 writes only
     * character 4 and leaves character 3 as it was. Minutes go into characters 0-2, with character
     * 0 only from 100 up, so 105 gives 1, 0, 5; seconds go into 4-5.
     */
    public static void setScoreLabels(int minutes, int seconds, int[] score, int homeLabel, int awayLabel) {
        if (score[0] >= 10) {
            Game.scoreLabels[homeLabel].setChar(3, (char) (score[0] / 10 + '0'));
            Game.scoreLabels[homeLabel].setChar(4, (char) (score[0] % 10 + '0'));
        } else {
            Game.scoreLabels[homeLabel].setChar(4, (char) (score[0] + '0'));
        }

        if (score[1] >= 10) {
            Game.scoreLabels[awayLabel].setChar(3, (char) (score[1] / 10 + '0'));
            Game.scoreLabels[awayLabel].setChar(4, (char) (score[1] % 10 + '0'));
        } else {
            Game.scoreLabels[awayLabel].setChar(4, (char) (score[1] + '0'));
        }

        textCache[0][16] = Game.scoreLabels[homeLabel];
        textCache[0][19] = Game.scoreLabels[awayLabel];
        if (minutes >= 100) {
            Game.timeLabel.setChar(0, (char) (minutes / 100 + '0'));
            Game.timeLabel.setChar(1, (char) ((minutes - 100) / 10 + '0'));
        } else {
            Game.timeLabel.setChar(1, (char) (minutes / 10 + '0'));
        }

        Game.timeLabel.setChar(2, (char) (minutes % 10 + '0'));
        Game.timeLabel.setChar(4, (char) (seconds / 10 + '0'));
        Game.timeLabel.setChar(5, (char) (seconds % 10 + '0'));
        textCache[0][18] = Game.timeLabel;
    }

    /**
     * Publishes value as decimal text in cache row 0, slot index, for the elements that read that
     * slot.
     */
    public static void setLabel(int index, int value) {
        formatBuffer.setLength(0);
        formatBuffer.insert(0, value);
        textCache[0][index] = Text.fromString(formatBuffer.toString(), 0);
    }

    /**
     * Copies up to 20 characters into scorerName, stopping at the first NUL, and pads the rest with
     * spaces.
     */
    public static void setStatusText(int statusType, char[] chars, int maxChars) {
        flags[51] = statusType;
        flags[52] = maxChars;
        if (chars != null && chars.length > 0) {
            for (int i = 0; i < 20; ++i) {
                if (i < chars.length && chars[i] != '\0') {
                    scorerName.setChar(i, chars[i]);
                } else {
                    scorerName.setChar(i, ' ');
                }
            }
        } else {
            for (int i = 0; i < 20; ++i) {
                scorerName.setChar(i, ' ');
            }

            // Without text, the status type falls back to 18 and the length to 0.
            flags[51] = 18;
            flags[52] = 0;
        }

        // Elements with source 0x8001 and index 0 show this text.
        textCache[1][0] = scorerName;
    }

    /**
     * Builds the team lists and kit colours for a two-team pick. Sorted lists use team ids of
     * group 0; otherwise sortedTeams entries are entrant ids looked up in entrantTeams.
     */
    private static void prepareTeamPick(boolean sorted, boolean useOrder) {
        // sortTeams runs here and again inside each loadTeamNames call.
        sortTeams(sorted);
        loadTeamNames(0, sorted, useOrder);
        loadTeamNames(1, sorted, useOrder);
        int homeGroup;
        int homeTeam;
        int awayGroup;
        int awayTeam;
        // With useOrder, flags 1 and 3 are list positions mapped through sortedTeams; otherwise
        // flags 0..3 already hold the group and team of both sides.
        if (useOrder) {
            if (sorted) {
                homeGroup = 0;
                homeTeam = sortedTeams[flags[1]];
                awayGroup = 0;
                awayTeam = sortedTeams[flags[3]];
            } else {
                byte home = sortedTeams[flags[1]];
                homeGroup = entrantTeams[home][0];
                homeTeam = entrantTeams[home][1];
                byte away = sortedTeams[flags[3]];
                awayGroup = entrantTeams[away][0];
                awayTeam = entrantTeams[away][1];
            }
        } else {
            homeGroup = flags[0];
            homeTeam = flags[1];
            awayGroup = flags[2];
            awayTeam = flags[3];
        }

        flags[10] = teamRating(homeGroup, homeTeam);
        flags[11] = teamRating(awayGroup, awayTeam);
        // The group's first byte becomes the wrapping limit of flags 1 and 3, so runScript cycles
        // the list within it.
        flagMode[1] = (byte) (teamData[readTeamWord((homeGroup << 1) + 1)] | 0x80);
        flagMode[3] = (byte) (teamData[readTeamWord((awayGroup << 1) + 1)] | 0x80);
        setupKits(homeGroup, homeTeam, awayGroup, awayTeam, true, true);
        // Teams are keyed as group * 13 + team for the display, so group 1 team 4 is 17.
        flags[15] = homeGroup * 13 + homeTeam;
        flags[16] = awayGroup * 13 + awayTeam;
    }

    /**
     * Shows one team of group 0 from list position flags[1]: its rating, kit colours (the away
     * side is computed for team 0) and its key in flags[15].
     */
    private static void selectTeam() {
        byte team = sortedTeams[flags[1]];
        flags[10] = teamRating(0, team);
        setupKits(0, team, 0, 0, true, true);
        flags[15] = team;
    }

    /**
     * Shows one or two teams of group 0 from list positions flags[1] and flags[3]. With players ==
     * 2, kit clashes are avoided and the second team's key and rating are set.
     */
    private static void selectTeams(int players, boolean unused) {
        byte home = sortedTeams[flags[1]];
        byte away = sortedTeams[flags[3]];
        setupKits(0, home, 0, away, players == 2, true);
        flags[15] = home;
        flags[10] = teamRating(0, home);
        if (players == 2) {
            flags[16] = away;
            flags[11] = teamRating(0, away);
        }
    }

    /**
     * Reads both teams' kits into kitColours. Each team record keeps two 4-byte kit blocks at
     * bytes 19..22 and 23..26, chosen by variant 0 or 4. Byte 20's low six bits and byte 21 name
     * colours in the colour table, byte 20's top two bits a pattern, and sameShorts copies slot 3
     * into slot 2.
     */
    private static void setupKits(int homeGroup, int homeTeam, int awayGroup, int awayTeam, boolean avoidClash, boolean sameShorts) {
        int[] offsets = new int[]{0, 0};
        int[] variants = new int[]{0, 4};
        offsets[0] = readTeamWord((homeTeam << 1) + readTeamWord((homeGroup << 1) + 1) + 1);
        offsets[1] = readTeamWord((awayTeam << 1) + readTeamWord((awayGroup << 1) + 1) + 1);
        // Try the alternative kits until the two teams no longer share a colour
        if (avoidClash && kitsClash(offsets[0], offsets[1], variants[0], variants[1])) {
            // Traced through the tests, home keeps variant 0 and away ends on 4 unless that
            // pairing clashes, in which case it ends on 0.
            variants[1] = 0;
            if (kitsClash(offsets[0], offsets[1], variants[0], variants[1])) {
                variants[0] = 0;
                variants[1] = 4;
                if (kitsClash(offsets[0], offsets[1], variants[0], variants[1])) {
                    variants[1] = 0;
                }
            }
        }

        // teamData[0] entries of 2 bytes follow the first byte, and the colour table starts right
        // after them with 4 bytes per colour. For example, teamData[0] = 8 puts colour 3 at 17 +
        // 12 = 29.
        int colorBase = (teamData[0] << 1) + 1;
        for (int side = 0; side < 2; ++side) {
            // Pattern 0 uses byte 20's colour for slots 0, 1 and 3; pattern 1 takes slot 0 from
            // byte 21; pattern 2 takes slots 0 and 1 from byte 21; pattern 3 leaves slots 0 and 3
            // unchanged.
            int pattern = teamData[offsets[side] + 20 + variants[side]] >> 6 & 3;
            // Colours are 32-bit little-endian entries masked to 24 bits.
            kitColours[side][1] = readTeamInt(colorBase + ((teamData[offsets[side] + 20 + variants[side]] & 0x3F) << 2)) & 0xFFFFFF;
            kitColours[side][2] = readTeamInt(colorBase + (teamData[offsets[side] + 19 + variants[side]] << 2)) & 0xFFFFFF;
            kitColours[side][4] = readTeamInt(colorBase + (teamData[offsets[side] + 22 + variants[side]] << 2)) & 0xFFFFFF;
            switch (pattern) {
                case 0:
                    kitColours[side][3] = readTeamInt(colorBase + ((teamData[offsets[side] + 20 + variants[side]] & 0x3F) << 2)) & 0xFFFFFF;
                    kitColours[side][0] = readTeamInt(colorBase + ((teamData[offsets[side] + 20 + variants[side]] & 0x3F) << 2)) & 0xFFFFFF;
                    break;
                case 1:
                    kitColours[side][3] = readTeamInt(colorBase + ((teamData[offsets[side] + 20 + variants[side]] & 0x3F) << 2)) & 0xFFFFFF;
                    kitColours[side][0] = readTeamInt(colorBase + ((teamData[offsets[side] + 21 + variants[side]] & 0x3F) << 2)) & 0xFFFFFF;
                    break;
                case 2:
                    kitColours[side][3] = readTeamInt(colorBase + ((teamData[offsets[side] + 20 + variants[side]] & 0x3F) << 2)) & 0xFFFFFF;
                    kitColours[side][0] = readTeamInt(colorBase + ((teamData[offsets[side] + 21 + variants[side]] & 0x3F) << 2)) & 0xFFFFFF;
                    kitColours[side][1] = readTeamInt(colorBase + ((teamData[offsets[side] + 21 + variants[side]] & 0x3F) << 2)) & 0xFFFFFF;
                    break;
                default:
                    break;
            }

            if (sameShorts) {
                kitColours[side][2] = kitColours[side][3];
            }
        }
    }

    /**
     * Fills flags 10..29 and 220..239 with one entry per slot, line by line. Each row of
     * formationLines after row 0 sums to 20.
     */
    private static void buildLayoutSlots() {
        int slot = 0;
        int flag = 10;
        int formation = state[202] + 1;
        for (int line = 0; line < 5; ++line) {
            for (int count = formationLines[formation][line]; count > 0; --count) {
                // 4 is the unmarked value that the swap code also restores.
                flags[slot + 220] = 4;
                flags[flag] = formationLines[0][line];
                // A player with any availability bit set gets the value 0xB7B7B7 instead of the
                // line value.
                if ((tournamentStats[state[210 + (flag - 10)]] & 0x1F8) != 0) {
                    flags[flag] = 0xB7B7B7;
                }

                ++flag;
                ++slot;
            }
        }

        int target = 30;
        // Positions use state[202] directly, without the offset that formationLines needs.
        int layout = state[202];
        for (int i = 0; i < 11; ++i) {
            flags[target] = formationPositions[layout][i];
            ++target;
        }
    }

    /**
     * Loads the standings of group into state, then fills the display flags by round: up to 16 a
     * sorted table of four rows (6 flags each) starting at row first, 17 the eight teams in
     * quarterFinalists, 18 the four in semiFinalists, later the two in finalists.
     */
    private static void fillStandings(int group, int first) {
        byte[] order = new byte[22];
        for (int i = 0; i < 4; ++i) {
            int[] entrant = entrants[groups[group][i]];
            // entrant[2] packs played, losses, wins and points from high to low byte. Draws are
            // derived: played 5, wins 3, losses 1 gives 1 draw.
            state[30 + i * 5] = entrant[2] & 0xFF;
            // Per member i, state slots 30..33 + 5i take points, wins, draws and losses, and
            // state[162 + i] takes the played count.
            state[31 + i * 5] = entrant[2] >> 8 & 0xFF;
            state[33 + i * 5] = entrant[2] >> 16 & 0xFF;
            state[i + 162] = entrant[2] >>> 24;
            state[32 + i * 5] = state[i + 162] - (state[33 + i * 5] + state[31 + i * 5]);
        }

        if (state[185] <= 16) {
            for (int i = 0; i < 4; ++i) {
                order[i] = (byte) i;
            }

            // Bubble sort the group by points, then by the value in slot 34
            boolean swapped = true;
            while (swapped) {
                swapped = false;
                for (int i = 0; i < 3; ++i) {
                    byte upper = order[i];
                    byte lower = order[i + 1];
                    if (state[30 + upper * 5] < state[30 + lower * 5] || state[30 + upper * 5] == state[30 + lower * 5] && state[34 + upper * 5] < state[34 + lower * 5]) {
                        order[i] = lower;
                        order[i + 1] = upper;
                        swapped = true;
                    }
                }
            }

            for (int i = 0; i < 4; ++i) {
                // Rows start at place first. Each display row gets the key group * 4 + member,
                // then points, wins, draws, losses and slot 34's value, plus its place number in
                // flags 34..37 and its team key in flags 230..233.
                byte member = order[i + first];
                flags[10 + i * 6] = (group << 2) + member;
                flags[11 + i * 6] = state[30 + member * 5];
                flags[12 + i * 6] = state[31 + member * 5];
                flags[13 + i * 6] = state[32 + member * 5];
                flags[14 + i * 6] = state[33 + member * 5];
                flags[15 + i * 6] = state[34 + member * 5];
                flags[i + 162] = state[member + 162];
                flags[i + 34] = i + 1 + first;
                int entrant = groups[group][member];
                flags[i + 230] = entrantTeams[entrant][0] * 13 + entrantTeams[entrant][1];
            }
        } else if (state[185] == 17) {
            // Quarter-final view: the eight team keys in quarterFinalists order with a fixed row
            // layout. Keys 1 and 3 and keys 5 and 7 are swapped, so the order 0, 3, 2, 1 puts each
            // pair of opponents side by side.
            for (int i = 0; i < 8; ++i) {
                flags[i + 230] = entrantTeams[quarterFinalists[i]][0] * 13 + entrantTeams[quarterFinalists[i]][1];
            }

            for (int i = 0; i < 4; ++i) {
                flags[i + 53] = 1;
            }

            flags[10] = 0;
            flags[16] = 2;
            flags[22] = 4;
            flags[28] = 6;
            flags[34] = 3;
            flags[40] = 1;
            flags[46] = 7;
            flags[52] = 5;
            for (int i = 1; i < 6; i += 4) {
                int key = flags[i + 230];
                flags[i + 230] = flags[230 + (i + 2)];
                flags[230 + (i + 2)] = key;
            }
        } else if (state[185] == 18) {
            for (int i = 0; i < 4; ++i) {
                // Semi-final view: the four keys at 232..235, next to each other as they meet.
                flags[i + 232] = entrantTeams[semiFinalists[i]][0] * 13 + entrantTeams[semiFinalists[i]][1];
            }

            flags[53] = 0;
            flags[54] = 1;
            flags[55] = 1;
            flags[56] = 0;
            flags[16] = 0;
            flags[40] = 1;
            flags[22] = 2;
            flags[46] = 3;
        } else {
            for (int i = 0; i < 2; ++i) {
                // Final view: the two finalists' keys.
                flags[i + 230] = entrantTeams[finalists[i]][0] * 13 + entrantTeams[finalists[i]][1];
            }

            flags[53] = 1;
            for (int i = 0; i < 3; ++i) {
                flags[i + 54] = 0;
            }

            flags[10] = 0;
            flags[34] = 1;
        }

        if (state[185] <= 16) {
            // The group stage also records the shown group; later stages set flags[5] to 4 + round
            // - 16.
            flags[225] = state[75];
            return;
        }

        flags[5] = 4 + state[185] - 16;
    }

    /**
     * Little-endian 16-bit word of teamData.
     */
    private static int readTeamWord(int offset) {
        return teamData[offset] & 0xFF | (teamData[offset + 1] & 0xFF) << 8;
    }

    /**
     * Little-endian 32-bit int of teamData.
     */
    private static int readTeamInt(int offset) {
        return teamData[offset] & 0xFF | (teamData[offset + 1] & 0xFF) << 8 | (teamData[offset + 2] & 0xFF) << 16 | (teamData[offset + 3] & 0xFF) << 24;
    }

    /**
     * Rating from team byte 29, an ASCII digit: (digit * 75 >> 8) * 10, so '3' gives 0, '4' gives
     * 10 and '7' gives 20.
     */
    private static int teamRating(int group, int team) {
        return ((teamData[readTeamWord(readTeamWord((group << 1) + 1) + (team << 1) + 1) + 29] - '0') * 75 >> 8) * 10;
    }

    /**
     * Fills row slots 0..15 with the short names of teams 0..15, in sortedTeams order when
     * useOrder is set.
     */
    private static void loadTeamNames(int row, boolean sorted, boolean useOrder) {
        sortTeams(sorted);
        int slot = 0;
        for (int i = 0; i < 16; ++i) {
            int team;
            if (useOrder) {
                team = sortedTeams[i];
            } else {
                team = i;
            }

            slot = storeTeamName(row, team, slot);
        }
    }

    /**
     * Copies the team's short name into the row slot and returns slot + 1, so calls can be
     * chained.
     */
    private static int storeTeamName(int row, int team, int slot) {
        int length = loadText(glyphBuffer, 205, team);
        textCache[row][slot] = glyphBuffer.sub(0, length);
        return slot + 1;
    }

    /**
     * Loads names and stats of the team in state[230], state[200] into the display flags, one row
     * per slot: 20 line-up rows from state[210], or 19 bench rows from state[211].
     */
    private static void loadSquad(boolean bench) {
        int[] stats = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        flags[240] = state[230] * 13 + state[200];
        int groupOffset = readTeamWord((state[230] << 1) + 1);
        int teamOffset = readTeamWord((state[200] << 1) + groupOffset + 1) + 30;
        int count;
        int base;
        if (bench) {
            count = 19;
            base = 211;
        } else {
            count = 20;
            base = 210;
        }

        for (int i = 0; i < count; ++i) {
            if (fromMatch && !bench) {
                flags[i + 61] = playerOrder[i] & 3;
            }

            int pos = teamOffset;
            // Each player record: name length in the low nibble, the name, then 9 bytes of data
            for (int player = 0; player < state[base + i]; ++player) {
                int length;
                if ((length = teamData[pos] & 0xF) == 0) {
                    length = 16;
                }

                // With names of 5 and 16 bytes, player 2 starts 15 + 26 = 41 bytes in; a length
                // nibble of 0 means 16.
                pos += length + 1 + 9;
            }

            if (!bench) {
                // For line-up rows, the high nibble of a player's first byte goes to flags 41
                // onwards.
                flags[i + 41] = teamData[pos] >> 4 & 0xF;
            }

            int nameLength;
            if ((nameLength = teamData[pos++] & 0xF) == 0) {
                nameLength = 16;
            }

            textCache[0][i] = makeString(teamData, pos, nameLength);
            for (int stat = 0; stat < 10; ++stat) {
                // Every stat comes from team byte 29 and is the same for all players: 55 gives 27
                // + 50 = 77.
                stats[stat] = teamData[teamOffset - 30 + 29] & 0xFF;
                stats[stat] = stats[stat] * 50 / 100 + 50;
            }

            flags[i + 81] = stats[5];
            flags[i + 101] = stats[0];
            flags[i + 121] = stats[7];
            flags[i + 141] = stats[8];
            // flags 180 onwards hold row numbers counted from 1.
            flags[i + 180] = i + 1;
        }
    }

    /**
     * Copies a team's 20 player names into Game.playerNames[side] (every third entry, NUL-padded
     * to 17) and gives the first eleven players stats through Game.setPlayer. It overwrites the
     * caller's info array.
     */
    private static void setupPlayers(int side, int offset, int[] info) {
        int start = offset;
        for (int player = 0; player < 20; ++player) {
            int length;
            if ((length = teamData[offset++] & 0xF) == 0) {
                length = 16;
            }

            for (int i = 0; i < length; ++i) {
                Game.playerNames[side][player * 3][i] = (char) (teamData[offset++] & 0xFF);
            }

            for (int i = length; i < 17; ++i) {
                Game.playerNames[side][player * 3][i] = '\0';
            }

            offset += 9;
        }

        for (int player = 0; player < 11; ++player) {
            for (int stat = 0; stat < 10; ++stat) {
                info[stat] = teamData[start - 30 + 29] & 0xFF;
                // A base of 77 with scale 40 gives 30; with scale 255 it gives 196.
                info[stat] = (info[stat] * 50 / 100 + 50) * scaleTable[stat] / 100;
            }

            info[10] = 0;
            // info[11] is the player index 0..10.
            info[11] = player;
            Game.setPlayer(side, player, info);
        }
    }

    /**
     * Two kits clash when the fourth bytes of their colour entries are equal, the byte that
     * setupKits masks off.
     */
    private static boolean kitsClash(int homeOffset, int awayOffset, int homeVariant, int awayVariant) {
        int colorBase = (teamData[0] << 1) + 1 + 3;
        if (teamData[colorBase + ((teamData[homeOffset + 20 + homeVariant] & 0x3F) << 2)] == teamData[colorBase + ((teamData[awayOffset + 20 + awayVariant] & 0x3F) << 2)]) {
            return true;
        }
        return false;
    }

    /**
     * Reads the player's entrant's next fixture from entrants[..][6]: opponent in bits 0-7, round
     * in bits 8-15, side in bits 16-23 (0 means the entrant plays first).
     */
    private static void findOpponents() {
        // Only entrants 0..15 are checked.
        for (int i = 0; i < 16; ++i) {
            if (i == playerEntrant) {
                // 53 lies outside 0..51 and means no fixture yet; each such case is counted in
                // state[83].
                if ((entrants[i][6] & 0xFF) != 53) {
                    if ((entrants[i][6] >> 16 & 0xFF) == 0) {
                        state[233] = i;
                        state[234] = entrants[i][6] & 0xFF;
                    } else {
                        state[233] = entrants[i][6] & 0xFF;
                        state[234] = i;
                    }
                } else {
                    state[233] = 53;
                    state[234] = 53;
                    state[83]++;
                }

                // A fixture of an earlier round means the player's entrant has no match left.
                if ((entrants[i][6] >> 8 & 0xFF) < state[185]) {
                    state[233] = -1;
                    state[234] = -1;
                }
            }
        }

        // Without a fixture, a round is simulated and the search repeats until one appears.
        if (state[234] == 53 || state[233] == 53) {
            advanceRound();
            findOpponents();
        }
    }

    /**
     * Builds a Text from bytes taken as single characters. It reuses formatBuffer, so anything held
     * there is overwritten.
     */
    private static Text makeString(byte[] data, int offset, int length) {
        formatBuffer.setLength(length);
        for (int i = 0; i < length; ++i) {
            formatBuffer.setCharAt(i, (char) (data[i + offset] & 0xFF));
        }
        return Text.fromString(formatBuffer.toString(), 0);
    }

    /**
     * Saves or loads one tournament as two 256-int records: 7 and 8 for the first, 9 and 10 for
     * the second. The first holds 52 x 4 entrant ints, the groups, the knockout lists and state
     * 191, 192, 185 and 83 (242 ints). The second holds 52 x 3 entrant ints, the entrant teams and
     * both seed rows (236 ints). Loading replaces every array, so a missing store yields zeros.
     */
    private static void syncTournament(boolean save, boolean second) {
        int[] data = new int[256];
        int firstPos = 0;
        int secondPos = 0;
        int slot = 0;
        if (second) {
            slot = 1;
        }

        if (save) {
            for (int i = 0; i < 52; ++i) {
                for (int j = 0; j < 4; ++j) {
                    data[firstPos++] = entrants[i][j];
                }
            }

            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < 4; ++j) {
                    data[firstPos++] = groups[i][j];
                }
            }

            for (int i = 0; i < 8; ++i) {
                data[firstPos++] = quarterFinalists[i];
            }

            for (int i = 0; i < 4; ++i) {
                data[firstPos++] = semiFinalists[i];
            }

            for (int i = 0; i < 2; ++i) {
                data[firstPos++] = finalists[i];
            }

            data[firstPos++] = state[191];
            data[firstPos++] = state[192];
            data[firstPos++] = state[185];
            data[firstPos] = state[83];
            // accessRecord writes all 256 ints of data.
            accessRecord(data, 7 + (slot << 1), true);
            for (int i = 0; i < 52; ++i) {
                for (int j = 4; j < 7; ++j) {
                    data[secondPos++] = entrants[i][j];
                }
            }

            for (int i = 0; i < 52; ++i) {
                data[secondPos++] = entrantTeams[i][0] << 8 | entrantTeams[i][1];
            }

            for (int i = 0; i < 2; ++i) {
                for (int j = 0; j < 14; ++j) {
                    data[secondPos++] = shuffleSeeds[i][j];
                }
            }

            accessRecord(data, 8 + (slot << 1), true);
            return;
        }

        entrants = new int[52][7];
        groups = new int[4][4];
        quarterFinalists = new int[8];
        semiFinalists = new int[4];
        finalists = new int[2];
        entrantTeams = new byte[52][3];
        shuffleSeeds = new int[2][14];
        int readPos = 0;
        int secondReadPos = 0;
        accessRecord(data, 7 + (slot << 1), false);
        for (int i = 0; i < 52; ++i) {
            for (int j = 0; j < 4; ++j) {
                entrants[i][j] = data[readPos++];
            }
        }

        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                groups[i][j] = data[readPos++];
            }
        }

        for (int i = 0; i < 8; ++i) {
            quarterFinalists[i] = data[readPos++];
        }

        for (int i = 0; i < 4; ++i) {
            semiFinalists[i] = data[readPos++];
        }

        for (int i = 0; i < 2; ++i) {
            finalists[i] = data[readPos++];
        }

        state[191] = data[readPos++];
        state[192] = data[readPos++];
        state[185] = data[readPos++];
        state[83] = data[readPos];
        accessRecord(data, 8 + (slot << 1), false);
        for (int i = 0; i < 52; ++i) {
            for (int j = 4; j < 7; ++j) {
                entrants[i][j] = data[secondReadPos++];
            }
        }

        for (int i = 0; i < 52; ++i) {
            // entrantTeams is stored as group << 8 | team. Its third byte is not kept.
            entrantTeams[i][0] = (byte) (data[secondReadPos] >> 8);
            entrantTeams[i][1] = (byte) data[secondReadPos++];
        }

        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 14; ++j) {
                shuffleSeeds[i][j] = data[secondReadPos++];
            }
        }
    }

    /**
     * Saves or loads tournamentStats as record 5 for the first tournament or record 6 for the
     * second.
     */
    public static void syncTournamentStats(boolean save, boolean second) {
        if (!second) {
            accessRecord(tournamentStats, 5, save);
            return;
        }

        accessRecord(tournamentStats, 6, save);
    }

    /**
     * Reads or writes data as store "menu" + recordId by lending it to saveRecordStore or
     * loadRecordStore as state, then restores state and menuId. data must hold 256 ints. A failed
     * load leaves it untouched, since only menu 1 gets defaults.
     */
    private static void accessRecord(int[] data, int recordId, boolean save) {
        int[] savedState = state;
        int savedId = menuId;
        state = data;
        menuId = recordId;
        if (save) {
            saveRecordStore();
        } else {
            loadRecordStore();
        }

        state = savedState;
        menuId = savedId;
    }

    /**
     * Starts a new tournament: all 52 entrants get empty standings, new kit seeds, and round 0.
     */
    private static void resetTournament() {
        entrants = null;
        entrants = new int[52][7];
        groups = null;
        groups = new int[4][4];
        quarterFinalists = null;
        quarterFinalists = new int[8];
        semiFinalists = null;
        semiFinalists = new int[4];
        finalists = null;
        finalists = new int[2];
        entrantTeams = new byte[52][3];
        for (int i = 0; i < 52; ++i) {
            // The first tournament, or state[79] set, maps entrant i to group 0, team i. It also
            // rewrites the static defaultEntrants table, so that change persists.
            if (firstTournament || state[79] != 0) {
                entrantTeams[i][0] = 0;
                entrantTeams[i][1] = (byte) i;
                defaultEntrants[i][0] = 0;
                defaultEntrants[i][1] = (byte) i;
            }

            entrants[i][0] = i;
            entrants[i][1] = 0;
            entrants[i][2] = 0;
            entrants[i][3] = 0;
            entrants[i][5] = 0;
            // Bits 8-15 give group 7, and bit 0 alternates between entrants.
            entrants[i][4] = 0x700 | i % 2;
            // 0x0E35: opponent byte 53 and round byte 14, which findOpponents reads as no
            // fixture yet.
            entrants[i][6] = 0x0E35;
        }

        // sortedTeams is rebuilt and both seed rows are drawn anew.
        sortTeams(false);
        shuffleSeeds = new int[2][];
        generateSeeds(14, true);
        generateSeeds(14, false);
        state[185] = 0;
        state[83] = 0;
    }

    /**
     * The last entrant matching the chosen group and team wins. No match gives entrant 0.
     */
    private static int findPlayerEntrant() {
        int found = 0;
        for (int i = 0; i < 52; ++i) {
            if (entrantTeams[i][0] == state[191] && entrantTeams[i][1] == state[192]) {
                found = i;
            }
        }
        return found;
    }

    /**
     * Fills 14 values 0..6 so each value appears at most twice: the first time as itself and the
     * second as -(value + 1), and a third draw of a value is retried. With 14 slots this ends with
     * every value exactly twice; for example 3, 3 stores 3 and -4, and a further 3 is drawn again.
     */
    private static void generateSeeds(int size, boolean first) {
        int[] seeds;
        if (first) {
            shuffleSeeds[0] = new int[14];
            seeds = shuffleSeeds[0];
        } else {
            shuffleSeeds[1] = new int[14];
            seeds = shuffleSeeds[1];
        }

        int i = 0;
        while (i < 14) {
            while (true) {
                seeds[i] = (random.nextInt() & 0xFF) % 7;
                boolean duplicate = false;
                boolean usedTwice = false;
                for (int j = 0; j < i; ++j) {
                    if (seeds[j] == seeds[i]) {
                        duplicate = true;
                        seeds[i] = -(seeds[i] + 1);
                        break;
                    }
                }

                if (duplicate) {
                    for (int j = 0; j < i; ++j) {
                        if (seeds[j] == seeds[i]) {
                            usedTwice = true;
                            break;
                        }
                    }
                }

                if (!duplicate || !usedTwice) {
                    ++i;
                    break;
                }
            }
        }
    }

    /**
     * Plays round state[185] for every entrant, updates the standings, builds the next fixtures and
     * advances the round counter.
     */
    private static void advanceRound() {
        // Low half: result of the first team, high half: result of the second team
        int result = Game.teamScores[0][8] | Game.teamScores[1][8] << 16;
        // Every fixture of the current round gets a result in entrant[5]. The player's entrant
        // always takes team 0's score, and its opponent takes team 1's.
        for (int i = 0; i < 52; ++i) {
            int[] entrant = entrants[i];
            // Other matches score i % 4 goals, or i % 7 from round 6, so entrant 10 scores 3 in
            // round 7.
            int goals = i % 4;
            if (state[185] >= 6) {
                goals = i % 7;
            }

            // entrant[5] stores goals in bits 8-15 and the opponent in bits 0-7.
            if ((entrant[6] >> 8 & 0xFF) == state[185]) {
                int[] opponent = entrants[entrant[6] & 0xFF];
                if ((entrant[6] & 0xFF) != playerEntrant && i != playerEntrant) {
                    entrant[5] = goals << 8 | entrant[6] & 0xFF;
                } else if (i == playerEntrant) {
                    entrant[5] = (result & 0xFF) << 8 | entrant[6] & 0xFF;
                    opponent[5] = result >> 16 << 8 | opponent[6] & 0xFF;
                } else {
                    opponent[5] = (result & 0xFF) << 8 | opponent[6] & 0xFF;
                    entrant[5] = result >> 16 << 8 | entrant[6] & 0xFF;
                }
            }
        }

        for (int i = 0; i < 52; ++i) {
            int[] entrant = entrants[i];
            int[] opponent = entrants[entrant[5] & 0xFF];
            // Group standings change only for rounds up to 16: a draw adds 1 point, a win adds a
            // win and 3 points, and a defeat adds a loss.
            if ((entrant[6] >> 8 & 0xFF) == state[185] && state[185] <= 16) {
                int points = entrant[2] & 0xFF;
                int wins = entrant[2] >> 8 & 0xFF;
                int losses = entrant[2] >> 16 & 0xFF;
                int played = entrant[2] >>> 24;
                ++played;
                int difference;
                if ((difference = (entrant[5] >> 8 & 0xFF) - (opponent[5] >> 8 & 0xFF)) == 0) {
                    ++points;
                } else if (difference > 0) {
                    ++wins;
                    points += 3;
                } else {
                    ++losses;
                }

                // Repacked as played, losses, wins and points from the high byte down.
                entrant[2] = played << 24 | losses << 16 | wins << 8 | points;
            }
        }

        if (state[185] == 13) {
            // Pick the two best teams of each of the eight groups
            int[][] best = new int[8][2];
            for (int qualifyingGroup = 0; qualifyingGroup < 8; ++qualifyingGroup) {
                best[qualifyingGroup][0] = -1;
                best[qualifyingGroup][1] = -1;
            }

            for (int i = 0; i < 52; ++i) {
                int[] entrant = entrants[i];
                // The qualifying group is bits 8-15 of entrant[4], and ranking uses the points, the
                // low byte of entrant[2].
                int qualifyingGroup = entrant[4] >> 8 & 0xFF;
                int points = entrant[2] & 0xFF;
                // Ties keep the earlier entrant: with points 7, 9 and 9 in entrant order, the
                // first 9 ends on top and the second 9 next.
                if (best[qualifyingGroup][1] < 0 || points >= (entrants[best[qualifyingGroup][1]][2] & 0xFF)) {
                    if (best[qualifyingGroup][0] >= 0 && points <= (entrants[best[qualifyingGroup][0]][2] & 0xFF)) {
                        if (best[qualifyingGroup][1] < 0 || points > (entrants[best[qualifyingGroup][1]][2] & 0xFF)) {
                            best[qualifyingGroup][1] = i;
                        }
                    } else {
                        best[qualifyingGroup][1] = best[qualifyingGroup][0];
                        best[qualifyingGroup][0] = i;
                    }
                }
            }

            int[] qualified = new int[16];
            int count = 0;
            // Qualifiers are listed from qualifying group 7 down, winner before runner-up.
            for (int qualifyingGroup = 7; qualifyingGroup >= 0; --qualifyingGroup) {
                if (best[qualifyingGroup][0] >= 0) {
                    qualified[count++] = best[qualifyingGroup][0];
                }

                if (best[qualifyingGroup][1] >= 0) {
                    qualified[count++] = best[qualifyingGroup][1];
                }
            }

            // A time-based shift from 0 to 7 varies which group the later qualifiers start at;
            // with shift 5, qualifier 4 tries group 1 first.
            int shift = (int) (System.currentTimeMillis() & 7L);
            int[] filled = new int[4];
            for (int i = 0; i < 16; ++i) {
                // The first four qualifiers head groups 0..3. The others go to the next group with
                // room.
                if (i < 4) {
                    entrants[qualified[i]][4] |= i + 1 << 24;
                    groups[i][filled[i]++] = qualified[i];
                } else {
                    int group;
                    for (group = (i - 4 + shift) % 4; filled[group] >= 4; group = (group + 1) % 4) {
                    }

                    // Group and place are ORed into entrant[4] on top of its qualifying-group
                    // bits.
                    entrants[qualified[i]][4] |= group + 1 << 24 | filled[group] << 16;
                    groups[group][filled[group]] = qualified[i];
                    filled[group]++;
                }
            }

            for (int i = 0; i < 52; ++i) {
                // All fixtures are cleared before the group-stage pairings are written.
                entrants[i][6] = 0;
            }
        }

        // Rounds 13..15 pair each group in turn as 0-1/2-3, 0-3/1-2, 0-2/1-3, so every pair meets
        // once.
        if (state[185] >= 13 && state[185] < 16) {
            assignPairs(state[185]);
        }

        // After round 16 the top two of each group move to quarterFinalists, in group order.
        if (state[185] == 16) {
            int[] points = new int[5];
            int[][] ranked = new int[4][4];
            int slot = 0;
            for (int group = 0; group < 4; ++group) {
                for (int i = 0; i < 4; ++i) {
                    points[i + 1] = entrants[groups[group][i]][2] & 0xFF;
                    ranked[group][i] = groups[group][i];
                }

                // points runs over 1..4 while members runs over 0..3, so points[j] belongs to
                // members[j - 1]. Equal points keep group order.
                int[] members = ranked[group];
                // Insertion sort of the group by points, highest first
                for (int i = 2; i < 5; ++i) {
                    int value = points[i];
                    int member = members[i - 1];
                    int j;
                    for (j = i - 1; j > 0 && points[j] < value; --j) {
                        points[j + 1] = points[j];
                        members[j] = members[j - 1];
                    }

                    points[j + 1] = value;
                    members[j] = member;
                }

                quarterFinalists[slot++] = ranked[group][0];
                quarterFinalists[slot++] = ranked[group][1];
            }

            // The top of one group meets the runner-up of the next (0 v 3, 1 v 2, …). Round byte
            // 0x11 is round 17, and bit 16 marks the second side.
            entrants[quarterFinalists[0]][6] = 0x1100 | quarterFinalists[3];
            entrants[quarterFinalists[1]][6] = 0x11100 | quarterFinalists[2];
            entrants[quarterFinalists[2]][6] = 0x1100 | quarterFinalists[1];
            entrants[quarterFinalists[3]][6] = 0x11100 | quarterFinalists[0];
            entrants[quarterFinalists[4]][6] = 0x1100 | quarterFinalists[7];
            entrants[quarterFinalists[5]][6] = 0x11100 | quarterFinalists[6];
            entrants[quarterFinalists[6]][6] = 0x1100 | quarterFinalists[5];
            entrants[quarterFinalists[7]][6] = 0x11100 | quarterFinalists[4];
        } else if (state[185] > 16) {
            switch (state[185]) {
                case 17:
                    for (int i = 0; i < 4; ++i) {
                        Game.matchStage = 6;
                        // Each pair is read from its even-numbered quarter-finalist. Goals go to
                        // bits 16-23 of entrant[3], and a draw lets the opponent through.
                        int[] entrant = entrants[quarterFinalists[i << 1]];
                        int[] opponent = entrants[entrant[5] & 0xFF];
                        int goals = entrant[5] >> 8 & 0xFF;
                        int opponentGoals = opponent[5] >> 8 & 0xFF;
                        entrant[3] = goals << 16;
                        opponent[3] = opponentGoals << 16;
                        if (goals > opponentGoals) {
                            semiFinalists[i] = quarterFinalists[i << 1];
                        } else {
                            semiFinalists[i] = entrant[5] & 0xFF;
                        }
                    }

                    entrants[semiFinalists[0]][6] = 0x1200 | semiFinalists[1];
                    entrants[semiFinalists[1]][6] = 0x11200 | semiFinalists[0];
                    entrants[semiFinalists[2]][6] = 0x1200 | semiFinalists[3];
                    entrants[semiFinalists[3]][6] = 0x11200 | semiFinalists[2];
                    break;
                case 18:
                    for (int i = 0; i < 2; ++i) {
                        int[] entrant = entrants[semiFinalists[i << 1]];
                        int[] opponent = entrants[entrant[5] & 0xFF];
                        int goals = entrant[5] >> 8 & 0xFF;
                        int opponentGoals = opponent[5] >> 8 & 0xFF;
                        // Semi-final goals join at bits 8-15, and again a draw sends the opponent
                        // on.
                        entrant[3] |= goals << 8;
                        opponent[3] |= opponentGoals << 8;
                        if (goals > opponentGoals) {
                            finalists[i] = semiFinalists[i << 1];
                        } else {
                            finalists[i] = entrant[5] & 0xFF;
                        }
                    }

                    Game.matchStage = 7;
                    entrants[finalists[0]][6] = 0x1300 | finalists[1];
                    entrants[finalists[1]][6] = 0x11300 | finalists[0];
                    break;
                default:
                    break;
            }
        }

        // The round counter moves on at every call, including rounds with no stage handling.
        ++state[185];
    }

    /**
     * Writes pairings inside each group for the given round. Case 13 labels them round 14 (0xE00)
     * because advanceRound raises the counter afterwards.
     */
    private static void assignPairs(int round) {
        for (int group = 0; group < 4; ++group) {
            switch (round) {
                case 0:
                    // Round 0 pairs places 0-2 and 1-3 with round byte 0; bit 16 marks the second
                    // side.
                    entrants[groups[group][0]][6] = 0 | groups[group][2];
                    entrants[groups[group][1]][6] = 0x10000 | groups[group][3];
                    entrants[groups[group][2]][6] = 0 | groups[group][0];
                    entrants[groups[group][3]][6] = 0x10000 | groups[group][1];
                    break;
                case 13:
                    entrants[groups[group][0]][6] = 0xE00 | groups[group][1];
                    entrants[groups[group][1]][6] = 0x10E00 | groups[group][0];
                    entrants[groups[group][2]][6] = 0xE00 | groups[group][3];
                    entrants[groups[group][3]][6] = 0x10E00 | groups[group][2];
                    break;
                case 14:
                    entrants[groups[group][0]][6] = 0xF00 | groups[group][3];
                    entrants[groups[group][1]][6] = 0x10F00 | groups[group][2];
                    entrants[groups[group][2]][6] = 0xF00 | groups[group][1];
                    entrants[groups[group][3]][6] = 0x10F00 | groups[group][0];
                    break;
                case 15:
                    entrants[groups[group][0]][6] = 0x1000 | groups[group][2];
                    entrants[groups[group][1]][6] = 0x11000 | groups[group][3];
                    entrants[groups[group][2]][6] = 0x1000 | groups[group][0];
                    entrants[groups[group][3]][6] = 0x11000 | groups[group][1];
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Marks a played tournament match for processing and returns 17, the screen whose setup in
     * setScreen applies it.
     */
    public static int recordResult() {
        resultPending = true;
        return 17;
    }

    /**
     * Rebuilds sortedTeams as the team ids 0..15 sorted by short name.
     */
    private static void sortTeams(boolean unused) {
        Text[] names = new Text[16];
        sortedTeams = null;
        sortedTeams = new byte[16];
        for (int i = 0; i < 16; ++i) {
            sortedTeams[i] = (byte) i;
            int length = loadText(glyphBuffer, 205, i);
            names[i] = glyphBuffer.sub(0, length);
        }

        // Bubble sort the team indices alphabetically by name
        for (int last = 15; last >= 0; --last) {
            for (int i = 1; i <= last; ++i) {
                Text left = names[sortedTeams[i - 1]];
                Text right = names[sortedTeams[i]];
                int leftLength = left.length();
                int rightLength = right.length();
                int common = leftLength;
                if (rightLength < leftLength) {
                    common = rightLength;
                }

                int pos = 0;
                int order;
                while (true) {
                    if (pos >= common) {
                        // When one name is a prefix of the other, the shorter one sorts first, so
                        // "AB" precedes "ABC".
                        order = leftLength < rightLength ? -1 : leftLength > rightLength ? 1 : 0;
                        break;
                    }

                    short leftChar = left.charAt(pos);
                    short rightChar = right.charAt(pos);
                    if (leftChar != rightChar) {
                        order = leftChar - rightChar;
                        break;
                    }

                    ++pos;
                }

                if (order > 0) {
                    byte swap = sortedTeams[i - 1];
                    sortedTeams[i - 1] = sortedTeams[i];
                    sortedTeams[i] = swap;
                }
            }
        }
    }

    /**
     * Once, undoes the tutorial change to state[18] made when menu 3 opened, and marks the game as
     * not resumable.
     */
    public static void restoreHint() {
        if (tutorialMode) {
            state[18] = savedHint;
            tutorialMode = false;
            Game.resumeState = 5;
            Game.resumable = false;
        }
    }

    /**
     * Sets the arrow flags. 253 and 254 come from the cursor when the screen has items, and
     * otherwise from axis 1's position against its maximum; 251 and 252 come from axis 0's value
     * against its maximum. Screen 22 of menu 1 keeps the values its setup wrote.
     */
    private static void updateFlags() {
        if (menuId != 1 || currentScreen != 22) {
            if (itemCount == 0) {
                if (scrollState[7] < 0) {
                    flags[253] = 0;
                    flags[254] = 0;
                } else if (scrollState[5] == 0) {
                    flags[253] = 0;
                    flags[254] = 1;
                } else if (scrollState[5] >= scrollState[7]) {
                    flags[253] = 1;
                    flags[254] = 0;
                } else {
                    flags[253] = 1;
                    flags[254] = 1;
                }
            } else if (cursorPos == 0) {
                flags[253] = 0;
                flags[254] = 1;
            } else if (cursorPos == itemCount - 1) {
                flags[253] = 1;
                flags[254] = 0;
            } else {
                flags[253] = 1;
                flags[254] = 1;
            }

            if (scrollState[2] < 0) {
                flags[251] = 0;
                flags[252] = 0;
                return;
            }

            if (scrollState[1] == 0) {
                flags[251] = 0;
                flags[252] = 1;
                return;
            }

            if (scrollState[1] >= scrollState[2]) {
                flags[251] = 1;
                flags[252] = 0;
                return;
            }

            flags[251] = 1;
            flags[252] = 1;
        }
    }
}
