/*
 * Builds the game's binary resources in memory and writes each to a file in the folder given on
 * the command line. main calls the writers in an order that matters: Teams.write adds the team
 * names to text bank 2 before Texts.write writes the banks out. The fonts, the formations image
 * and the menus refer to one another only by file path. Fonts, texts and PNG data use big-endian
 * numbers (short16, int32), while the team database, the menus and the WAV file use little-endian
 * ones (le16, le32). Menus are put together with the Menu builder and the element, node, patch,
 * item and script helpers, and Style supplies the parts every menu shares.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Makes the binary resources of the game: the language header, the text banks, the two bitmap
 * fonts with their glyph sheets and colour frames, the menu files, the team database and the
 * silent music placeholder. Run from the project folder:
 *
 *   java -Djava.awt.headless=true tools/MakeData.java src/main/resources
 *
 * Its output is committed; run it again after changing it.
 */
public class MakeData {
    /**
     * The output folder. main sets it before any write, since write() resolves every file name
     * against it.
     */
    static File out;

    // Key bit indices of script entries: left, right, up, down, fire, right soft, left soft.
    static final int LEFT = 0, RIGHT = 1, UP = 2, DOWN = 3, FIRE = 4, BACK = 5, SELECT = 6;
    // Font colour frames
    // Font colour frames; the line-up draws its names in frame 4, a picked slot in frame 3.
    static final int WHITE = 0, BLACK = 1, YELLOW = 2, PICKED = 3, NAME = 4, RED = 5, CYAN = 6;
    /**
     * RGB of each font colour frame, in the order of the constants above. font() writes one
     * palette frame per entry, so frame 2 is yellow and frame 4 is the line-up's off-white.
     */
    static final int[] COLOURS = {0xFFFFFF, 0x000000, 0xFFE040, 0xFFB030, 0xF0F0F0, 0xFF5050, 0x80D0FF};
    /**
     * Language codes, used as file-name prefixes of the text banks. A language's number is its
     * index here, which is also its position in every Texts entry.
     */
    static final String[] LANGUAGES = {"en", "de"};

    public static void main(String[] args) throws IOException {
        // Without an argument the files go to src/main/resources; mkdirs creates the folder when
        // it is missing.
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        // A count of 2, then the two two-letter codes in the order of LANGUAGES.
        write("hdr", new byte[]{2, 'e', 'n', 'd', 'e'});
        font("font_bigea", new Font("DejaVu Sans", Font.BOLD, 10), 12);
        font("smallfontea", new Font("DejaVu Sans", Font.PLAIN, 9), 11);
        // Must run before Texts.write, because it adds the team names to bank 2 and only
        // Texts.write writes the banks out.
        Teams.write();
        Texts.write();
        formations();
        Menus.write();
        music();
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(new File(out, name))) {
            stream.write(data);
        }
    }

    // ---------------------------------------------------------------- fonts

    /**
     * Renders the printable ASCII and Latin-1 characters into a sheet of rows 128 pixels wide,
     * a palette PNG whose index 0 is transparent, with one colour frame per entry of COLOURS.
     */
    static void font(String name, Font font, int lineHeight) throws IOException {
        // A one-pixel image serves only to obtain the font's metrics.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics metrics = probe.getGraphics().getFontMetrics(font);
        List<Integer> chars = new ArrayList<>();
        // Printable ASCII and Latin-1 from 32 to 255, leaving out 127 to 159 and any character the
        // font cannot display. A glyph's place in the sheet follows its position in this list, not
        // its code.
        for (int c = 32; c < 256; ++c) {
            if ((c < 127 || c >= 160) && font.canDisplay(c)) {
                chars.add(c);
            }
        }
        // The sheet is 128 pixels wide.
        int width = 128;
        int x = 0, y = 0;
        int[][] glyphs = new int[chars.size()][5];
        FontRenderContext context = new FontRenderContext(null, false, false);
        for (int i = 0; i < chars.size(); ++i) {
            // A glyph that reaches left of its origin, such as J, gets its cell widened.
            int left = Math.max(0, -font.createGlyphVector(context, String.valueOf((char) (int) chars.get(i))).getPixelBounds(null, 0, 0).x);
            // A glyph whose pixels begin one pixel left of its origin, with an advance of 5, gets
            // a cell 6 wide, and its drawing is shifted right by that one pixel. The width is at
            // least 1, so no glyph has an empty cell.
            int w = Math.max(1, metrics.charWidth(chars.get(i))) + left;
            // Glyphs fill a row left to right, and one that would pass the 128-pixel edge starts
            // the next row, lineHeight lower.
            if (x + w > width) {
                x = 0;
                y += lineHeight;
            }
            // Each glyph keeps its code, its cell's x and y, the cell width and the left overhang.
            glyphs[i] = new int[]{chars.get(i), x, y, w, left};
            x += w;
        }
        // The sheet is as tall as the rows used: three rows of 12 give 36.
        int height = y + lineHeight;
        BufferedImage sheet = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        // Without antialiasing each pixel is either lit or not, which suits the two-colour palette
        // below.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        // The baseline stays at least 2 pixels above the cell's bottom: with a line height of 12
        // the ascent is at most 10.
        int ascent = Math.min(metrics.getAscent(), lineHeight - 2);
        for (int[] glyph : glyphs) {
            // Clipping to the cell keeps a glyph from drawing into its neighbours.
            g.setClip(glyph[1], glyph[2], glyph[3], lineHeight);
            g.drawString(String.valueOf((char) glyph[0]), glyph[1] + glyph[4], glyph[2] + ascent);
        }
        byte[] pixels = new byte[width * height];
        for (int py = 0; py < height; ++py) {
            for (int px = 0; px < width; ++px) {
                // White text on black, so the blue channel decides: above 127 becomes index 1
                // (text) and anything else index 0 (transparent).
                pixels[py * width + px] = (byte) ((sheet.getRGB(px, py) & 0xFF) > 127 ? 1 : 0);
            }
        }
        // A two-entry palette, black at index 0 (made transparent by png) and white at index 1.
        write(name + ".png", png(width, height, pixels, new int[]{0, 0xFFFFFF}));
        ByteArrayOutputStream rff = new ByteArrayOutputStream();
        // The .rff file holds line height and ascent as bytes, then the glyph count, then for each
        // glyph its code, x and y as big-endian 16-bit values and its width as a byte. The
        // overhang isn't stored, because it is already part of where the glyph was drawn.
        rff.write(lineHeight);
        rff.write(ascent);
        short16(rff, glyphs.length);
        for (int[] glyph : glyphs) {
            short16(rff, glyph[0]);
            short16(rff, glyph[1]);
            short16(rff, glyph[2]);
            rff.write(glyph[3]);
        }
        write(name + ".rff", rff.toByteArray());
        // Frame info: 8-byte header with the frame size at bytes 4-5, then the palette of each
        // frame: the transparent entry, then the text colour.
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // With seven colours the frame file is 8 + 7 * 6 = 50 bytes long.
        frames.write(new byte[]{'P', 'F', (byte) COLOURS.length, 0, 6, 0, 0, 0});
        for (int colour : COLOURS) {
            // Entry 0 stays black, since index 0 of the sheet is transparent; entry 1 is the
            // frame's text colour, so one white sheet serves every colour.
            frames.write(new byte[]{0, 0, 0, (byte) (colour >> 16), (byte) (colour >> 8), (byte) colour});
        }
        write(name + ".pal", frames.toByteArray());
    }

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits of each call, so a value above 65535
     * loses its top bits.
     */
    static void short16(ByteArrayOutputStream stream, int value) {
        stream.write(value >> 8);
        stream.write(value);
    }

    /**
     * An 8-bit palette PNG; palette index 0 is fully transparent.
     */
    static byte[] png(int width, int height, byte[] pixels, int[] palette) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The eight-byte PNG signature.
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int32(header, width);
        int32(header, height);
        // Bit depth 8 and colour type 3 (palette), then compression, filter method and interlace,
        // all 0.
        header.write(new byte[]{8, 3, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        // PLTE holds each palette entry as red, green and blue.
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; ++i) {
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
        }
        chunk(png, "PLTE", plte);
        // A one-entry tRNS makes palette index 0 fully transparent and leaves every other entry
        // opaque.
        chunk(png, "tRNS", new byte[]{0});
        // Each row is prefixed by a zero filter byte (no filtering), hence width + 1 bytes a row;
        // the array starts zeroed, so only the pixels need copying.
        byte[] raw = new byte[(width + 1) * height];
        for (int y = 0; y < height; ++y) {
            System.arraycopy(pixels, y * width, raw, y * (width + 1) + 1, width);
        }
        // Deflater writes a zlib stream, the form PNG's IDAT data takes. The loop drains it 4 KB
        // at a time until the stream is finished.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            data.write(buffer, 0, deflater.deflate(buffer));
        }
        chunk(png, "IDAT", data.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void int32(ByteArrayOutputStream stream, int value) {
        stream.write(value >> 24);
        stream.write(value >> 16);
        stream.write(value >> 8);
        stream.write(value);
    }

    static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        // A chunk is its data length, type, data, then the CRC-32 of type and data, with the
        // numbers big-endian.
        int32(png, data.length);
        byte[] typeBytes = type.getBytes("US-ASCII");
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        int32(png, (int) crc.getValue());
    }

    /**
     * A tenth of a second of silence, the placeholder of the menu music.
     */
    static void music() throws IOException {
        // 800 samples at 8000 Hz last a tenth of a second.
        int samples = 800;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write("RIFF".getBytes("US-ASCII"));
        // The RIFF size counts everything after it: 4 bytes of WAVE, 24 of the fmt chunk, 8 of the
        // data chunk's header and the samples, so 36 + 800 here.
        le32(wav, 36 + samples);
        wav.write("WAVEfmt ".getBytes("US-ASCII"));
        le32(wav, 16);
        // PCM (format 1), one channel.
        wav.write(new byte[]{1, 0, 1, 0});
        // Sample rate and byte rate are both 8000, since one 8-bit mono sample takes one byte.
        le32(wav, 8000);
        le32(wav, 8000);
        // Block align 1 and 8 bits a sample.
        wav.write(new byte[]{1, 0, 8, 0});
        wav.write("data".getBytes("US-ASCII"));
        le32(wav, samples);
        for (int i = 0; i < samples; ++i) {
            // 128 is the midpoint of unsigned 8-bit PCM, so every sample is silence.
            wav.write(128);
        }
        write("music.wav", wav.toByteArray());
    }

    static void le32(ByteArrayOutputStream stream, int value) {
        stream.write(value);
        stream.write(value >> 8);
        stream.write(value >> 16);
        stream.write(value >> 24);
    }

    // ---------------------------------------------------------------- texts

    /**
     * The text banks: each entry is an id and its text in every language. A "{n}" is replaced by
     * the engine's cached text n.
     */
    static class Texts {
        /**
         * One map per bank, sorted by id. Bank 0 is never filled, and write starts at bank 1.
         */
        static TreeMap<Integer, String[]>[] banks = new TreeMap[4];

        static void add(int bank, int id, String... texts) {
            if (banks[bank] == null) {
                banks[bank] = new TreeMap<>();
            }
            // A single text serves both languages, which only works while LANGUAGES has two
            // entries. A second add with the same bank and id replaces the first.
            if (texts.length == 1) {
                texts = new String[]{texts[0], texts[0]};
            }
            banks[bank].put(id, texts);
        }

        static void write() throws IOException {
            // define fills banks 1 to 3. Teams.write has already added its names to bank 2, so
            // both sets end up in the files.
            Ids.define();
            for (int bank = 1; bank < banks.length; ++bank) {
                if (banks[bank] == null) {
                    continue;
                }
                for (int language = 0; language < LANGUAGES.length; ++language) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    // File "<lang>.t<bank>" holds the entry count, then each entry's id, its
                    // length in chars and the chars, all as big-endian 16-bit values. For example,
                    // Yes in German becomes 13, 2, 'J', 'a'.
                    short16(data, banks[bank].size());
                    // TreeMap keys come in ascending order, so the entries are written sorted by
                    // id.
                    for (Integer id : banks[bank].keySet()) {
                        String text = banks[bank].get(id)[language];
                        short16(data, id);
                        short16(data, text.length());
                        for (int i = 0; i < text.length(); ++i) {
                            short16(data, text.charAt(i));
                        }
                    }
                    MakeData.write(LANGUAGES[language] + ".t" + bank, data.toByteArray());
                }
            }
        }
    }

    /**
     * Text ids. Soft-key labels must stay below 256; 205.. are the teams' short names, 221.. their
     * long names.
     */
    static class Ids {
        /**
         * Related texts take consecutive ids from a base. The menus patch the base id and a flag
         * into the same text element, so OFF with flag 1 shows On and LENGTHS with flag 2 shows 7
         * min.
         */
        static final int EMPTY = 8, SELECT = 10, BACK = 11, OK = 12, YES = 13, NO = 14;
        static final int LANGUAGE = 20, ENGLISH = 21, GERMAN = 22, SOUND = 24, SOUND_QUESTION = 25;
        static final int MAIN_MENU = 30, PLAY = 31, TOURNAMENT = 32, TEAM = 33, OPTIONS = 34, ABOUT = 35, EXIT = 36;
        static final int QUICK = 37, FRIENDLY = 38, TRAINING = 39, OFF = 40, LENGTHS = 42, SKILLS = 45;
        static final int VIBRATION = 48, LENGTH = 49, SKILL = 50, LINEUP = 51, FORMATION = 52, TACTICS = 53;
        static final int KICK_OFF = 54, CONTINUE = 55, HOME = 56, AWAY = 57, VERSUS = 58, BENCH = 59;
        /**
         * TACTIC_VALUES takes nine ids, 63 to 71, three for each tactic. POSITIONS takes 74 to 90,
         * one for each of the 17 formation positions, and FORMATIONS takes 92 to 101, one for each
         * layout.
         */
        static final int TACTIC_NAMES = 60, TACTIC_VALUES = 63, TEAMS = 72, POSITIONS = 74, SUBSTITUTE = 91;
        static final int FORMATIONS = 92, BACK_TO_MATCH = 103, QUIT_MATCH = 104, ABOUT_TEXT = 105, SHORT_NAMES = 205, LONG_NAMES = 221;
        static final int CUPS = 130, NEXT_MATCH = 132, TABLE = 133, FIXTURE = 134, RECORDS = 135, SCORERS = 136, START = 137;
        /**
         * STAGES uses 141 and 144 to 148, GROUPS 150 to 153, COLUMNS 155 to 159, MATCH_DAY 161 and
         * 162, RECORD_NAMES 165 to 168, and ENDS 170 and 171.
         */
        static final int YOUR_TEAM = 138, DASH = 139, STAGES = 140, GROUPS = 150, COLUMNS = 155, MATCH_DAY = 160, RECORD_NAMES = 165, ENDS = 170;
        /**
         * These go to bank 3, the pause screen's bank; TIPS spans 120 to 126.
         */
        static final int PAUSED = 110, RESUME = 111, SUBSTITUTIONS = 112, TIP = 113, QUIT = 114, LAST_GOAL = 115, FULL_TIME = 119, TIPS = 120;

        static void define() {
            Texts.add(1, EMPTY, "");
            Texts.add(1, SELECT, "Select", "Wählen");
            Texts.add(1, BACK, "Back", "Zurück");
            Texts.add(1, OK, "OK");
            Texts.add(1, YES, "Yes", "Ja");
            Texts.add(1, NO, "No", "Nein");
            Texts.add(1, LANGUAGE, "Language", "Sprache");
            Texts.add(1, ENGLISH, "English");
            Texts.add(1, GERMAN, "Deutsch");
            Texts.add(1, SOUND, "Sound", "Ton");
            Texts.add(1, SOUND_QUESTION, "Enable sound?", "Ton einschalten?");
            Texts.add(2, MAIN_MENU, "Main menu", "Hauptmenü");
            Texts.add(2, PLAY, "Play", "Spielen");
            Texts.add(2, TOURNAMENT, "Tournament", "Turnier");
            Texts.add(2, TEAM, "Team", "Mannschaft");
            Texts.add(2, OPTIONS, "Options", "Optionen");
            Texts.add(2, ABOUT, "About", "Info");
            Texts.add(2, EXIT, "Exit", "Beenden");
            Texts.add(2, QUICK, "Quick match", "Schnelles Spiel");
            Texts.add(2, FRIENDLY, "Friendly", "Testspiel");
            Texts.add(2, TRAINING, "Training");
            Texts.add(2, OFF, "Off", "Aus");
            Texts.add(2, OFF + 1, "On", "An");
            for (int i = 0; i < 3; ++i) {
                // Match lengths of 3, 5 and 7 min at ids 42 to 44, with the same text in both
                // languages.
                Texts.add(2, LENGTHS + i, (3 + 2 * i) + " min");
            }
            Texts.add(2, SKILLS, "Easy", "Leicht");
            Texts.add(2, SKILLS + 1, "Normal");
            Texts.add(2, SKILLS + 2, "Hard", "Schwer");
            Texts.add(2, VIBRATION, "Vibration");
            Texts.add(2, LENGTH, "Length", "Dauer");
            Texts.add(2, SKILL, "Opponent", "Gegner");
            Texts.add(2, LINEUP, "Line-up", "Aufstellung");
            Texts.add(2, FORMATION, "Formation");
            Texts.add(2, TACTICS, "Tactics", "Taktik");
            Texts.add(2, KICK_OFF, "Kick-off", "Anstoß");
            Texts.add(2, CONTINUE, "Continue", "Weiter");
            Texts.add(2, HOME, "Home", "Heim");
            Texts.add(2, AWAY, "Away", "Gast");
            Texts.add(2, VERSUS, "vs", "gegen");
            Texts.add(2, BENCH, "Bench", "Bank");
            Texts.add(2, TACTIC_NAMES, "Style", "Stil");
            Texts.add(2, TACTIC_NAMES + 1, "Pressing");
            Texts.add(2, TACTIC_NAMES + 2, "Passing", "Pässe");
            String[][] values = {{"Defensive", "Defensiv"}, {"Balanced", "Ausgewogen"}, {"Attacking", "Offensiv"},
                {"Low", "Niedrig"}, {"Medium", "Mittel"}, {"High", "Hoch"}, {"Short", "Kurz"}, {"Mixed", "Gemischt"}, {"Long", "Lang"}};
            for (int i = 0; i < values.length; ++i) {
                Texts.add(2, TACTIC_VALUES + i, values[i]);
            }
            Texts.add(2, TEAMS, "Teams", "Mannschaften");
            // The labels follow the 17 formation positions: goalkeeper, the back line from right
            // to left, the midfield line, the three attacking midfielders and the three forwards.
            // MakeData's POSITIONS table draws the same points.
            String[] english = {"GK", "RB", "CB", "CB", "CB", "LB", "RM", "CM", "CM", "CM", "LM", "AM", "AM", "AM", "RF", "CF", "LF"};
            String[] german = {"TW", "RV", "IV", "IV", "IV", "LV", "RM", "ZM", "ZM", "ZM", "LM", "OM", "OM", "OM", "RS", "MS", "LS"};
            for (int i = 0; i < english.length; ++i) {
                Texts.add(2, POSITIONS + i, english[i], german[i]);
            }
            Texts.add(2, SUBSTITUTE, "SUB", "ERS");
            String[] formations = {"4-4-2", "4-5-1", "5-4-1", "3-4-3", "3-5-2", "4-3-3", "4-2-3-1", "4-3-2-1", "4-3-1-2", "5-2-1-2"};
            for (int i = 0; i < formations.length; ++i) {
                Texts.add(2, FORMATIONS + i, formations[i]);
            }
            Texts.add(2, BACK_TO_MATCH, "Back to match", "Zum Spiel");
            Texts.add(2, QUIT_MATCH, "Quit match", "Spiel beenden");
            Texts.add(2, CUPS, "Champions Cup", "Meisterpokal");
            Texts.add(2, CUPS + 1, "Challenge Cup", "Challenge-Pokal");
            Texts.add(2, NEXT_MATCH, "Next match", "Nächstes Spiel");
            Texts.add(2, TABLE, "Table", "Tabelle");
            Texts.add(2, FIXTURE, "Fixture", "Ansetzung");
            Texts.add(2, RECORDS, "Records", "Rekorde");
            Texts.add(2, SCORERS, "Scorers", "Torschützen");
            Texts.add(2, START, "Start");
            Texts.add(2, YOUR_TEAM, "Your team", "Dein Team");
            Texts.add(2, DASH, "-");
            String[][] stages = {{"Group stage", "Gruppenphase"}, {"Quarter-final", "Viertelfinale"}, {"Semi-final", "Halbfinale"}, {"Final", "Finale"}};
            // Gives ids 141, 144, 145, 146, 147 and 148. Clamping i - 1 to 0..3 maps the first two
            // to Group stage, then Quarter-final, Semi-final and Final, and 148 to Final again.
            int[] stageIds = {1, 4, 5, 6, 7, 8};
            for (int i = 0; i < stageIds.length; ++i) {
                Texts.add(2, STAGES + stageIds[i], stages[Math.max(0, Math.min(3, i - 1))]);
            }
            for (int i = 0; i < 4; ++i) {
                Texts.add(2, GROUPS + i, "Group " + (char) ('A' + i), "Gruppe " + (char) ('A' + i));
            }
            String[][] columns = {{"P", "Sp"}, {"W", "S"}, {"D", "U"}, {"L", "N"}, {"Pts", "Pkt"}};
            for (int i = 0; i < columns.length; ++i) {
                Texts.add(2, COLUMNS + i, columns[i]);
            }
            // "{19}" shows cached text 19. Screen 26 pairs MATCH_DAY with flags[6]: 1 picks this
            // text and 2 picks the empty one below.
            Texts.add(2, MATCH_DAY + 1, "Match day {19}", "Spieltag {19}");
            Texts.add(2, MATCH_DAY + 2, "");
            String[][] records = {{"Most goals", "Meiste Tore"}, {"Most conceded", "Meiste Gegentore"}, {"Biggest win", "Höchster Sieg"},
                {"Heaviest defeat", "Höchste Niederlage"}};
            for (int i = 0; i < records.length; ++i) {
                Texts.add(2, RECORD_NAMES + i, records[i]);
            }
            Texts.add(2, ENDS, "Champions!", "Meister!");
            Texts.add(2, ENDS + 1, "Knocked out", "Ausgeschieden");
            Texts.add(3, PAUSED, "Paused", "Pause");
            Texts.add(3, RESUME, "Resume", "Weiter");
            Texts.add(3, SUBSTITUTIONS, "Substitutes", "Wechsel");
            Texts.add(3, TIP, "Tip", "Tipp");
            Texts.add(3, QUIT, "Quit match", "Spiel beenden");
            Texts.add(3, LAST_GOAL, "Last goal:", "Letztes Tor:");
            Texts.add(3, FULL_TIME, "Full time", "Abpfiff");
            String[][] tips = {
                {"Strong teams score more often: compare the ratings when you pick.", "Starke Teams treffen öfter: vergleiche die Stärke bei der Wahl."},
                {"Up to three substitutions are allowed in a match.", "In einem Spiel sind bis zu drei Wechsel erlaubt."},
                {"A player you take off cannot come back on.", "Ein ausgewechselter Spieler darf nicht zurück."},
                {"Attacking tactics suit a team that is behind.", "Offensive Taktik hilft, wenn du zurückliegst."},
                {"The formation decides where your players stand.", "Die Formation bestimmt, wo deine Spieler stehen."},
                {"Win your group to meet a runner-up in the quarter-final.", "Als Gruppensieger triffst du im Viertelfinale einen Zweiten."},
                {"A harder opponent makes every goal count.", "Ein stärkerer Gegner macht jedes Tor wertvoll."}};
            for (int i = 0; i < tips.length; ++i) {
                Texts.add(3, TIPS + i, tips[i]);
            }
            Texts.add(2, ABOUT_TEXT,
                "Football\\\\Pick two of sixteen teams for a friendly, try a quick match or train, and lead your team"
                + " through a tournament: four groups, then quarter-finals, semi-finals and the final.\\\\"
                + "Arrows move, fire or the left soft key selects, the right soft key goes back. Up and down"
                + " page through this text.\\\\In a match the right soft key pauses the game.\\\\Version\\ ",
                "Fußball\\\\Wähle zwei von sechzehn Mannschaften für ein Testspiel, spiele ein schnelles Spiel oder"
                + " trainiere, und führe deine Mannschaft durch ein Turnier: vier Gruppen, dann Viertelfinale,"
                + " Halbfinale und Finale.\\\\Pfeile bewegen, Feuer oder die linke Softtaste wählt, die rechte"
                + " Softtaste geht zurück. Hoch und runter blättern in diesem Text.\\\\Im Spiel hält die rechte"
                + " Softtaste das Spiel an.\\\\Version\\ ");
        }
    }

    // ---------------------------------------------------------------- teams

    /**
     * "/teamdata.bin": byte 0 the group count, the groups' 16-bit offsets, the colour table (4
     * bytes a colour: blue, green, red, then a family byte that tells clashing colours), then each
     * group: its team count and the teams' offsets, then the teams: a 30-byte header (home kit at
     * 19-22: shorts, shirt with its pattern in bits 6-7, second colour, socks; away kit at 23-26;
     * formation and third tactic nibbles at 27, first and second tactic at 28, a rating digit at
     * 29) and 20 players (length nibble, 0 = 16, and role nibble; the name; 9 bytes).
     */
    static class Teams {
        /**
         * A team's number is its index here, so Riverside is 0, Northport 1 and Ashford 2; each
         * entry holds the short code, then the long name.
         */
        static final String[][] TEAMS = {
            {"RIV", "Riverside"}, {"NPT", "Northport"}, {"ASH", "Ashford"}, {"BRK", "Brookfield"},
            {"CAS", "Castleton"}, {"DUN", "Dunmore"}, {"ELM", "Elmwood"}, {"FAL", "Fallowfield"},
            {"GRN", "Greenhill"}, {"HAR", "Harbourne"}, {"IRV", "Irvington"}, {"KIN", "Kingsbridge"},
            {"LAK", "Lakeside"}, {"MIL", "Millbrook"}, {"OAK", "Oakham"}, {"WES", "Westbury"}};
        // Colour, family: white, black, red, blue, navy, yellow, green, orange, sky, claret, grey, purple
        static final int[][] COLOURS = {
            {0xFFFFFF, 0}, {0x000000, 1}, {0xD02020, 2}, {0x2040D0, 3}, {0x102060, 3}, {0xF0D020, 4},
            {0x20A040, 5}, {0xF08020, 2}, {0x60B0F0, 6}, {0x802030, 2}, {0x909090, 7}, {0x7030A0, 8}};
        // Home shirt, second colour, pattern, shorts, socks; the same for the away kit
        static final int[][] KITS = {
            {2, 0, 0, 0, 2, 0, 2, 1, 0, 0}, {3, 0, 0, 0, 3, 0, 3, 0, 3, 0}, {0, 1, 0, 1, 0, 2, 0, 0, 2, 2},
            {6, 0, 1, 0, 6, 5, 0, 0, 1, 5}, {4, 0, 0, 0, 4, 5, 0, 0, 4, 5}, {7, 1, 0, 1, 7, 8, 0, 0, 0, 8},
            {5, 6, 2, 6, 5, 6, 0, 0, 6, 6}, {9, 8, 1, 0, 9, 8, 0, 0, 9, 8}, {6, 0, 0, 6, 6, 0, 6, 1, 0, 0},
            {9, 0, 0, 0, 9, 0, 9, 1, 0, 0}, {1, 0, 1, 1, 1, 10, 0, 0, 10, 10}, {11, 0, 0, 0, 11, 5, 0, 0, 5, 5},
            {8, 0, 0, 0, 8, 4, 0, 0, 4, 4}, {10, 1, 0, 1, 10, 7, 0, 0, 7, 7}, {0, 3, 2, 3, 0, 3, 0, 0, 3, 3},
            {3, 0, 0, 3, 0, 2, 0, 0, 2, 2}};
        /**
         * Initials for the players' first names. A player's initial is letter (team * 3 + player *
         * 5) % 19 of this string.
         */
        static final String FIRST = "ABCDEFGHJKLMNOPRSTW";
        static final String[] SURNAMES = {
            "Abbott", "Barker", "Carver", "Dalton", "Ellis", "Foster", "Garrett", "Hale", "Ingram", "Jarvis",
            "Keane", "Lowe", "Mercer", "Nash", "Oakes", "Porter", "Quinn", "Reeves", "Sutton", "Tanner",
            "Upton", "Vance", "Walsh", "Yates", "Archer", "Bishop", "Cole", "Draper", "Everett", "Fletcher",
            "Gibson", "Holt", "Irwin", "Judd", "Kemp", "Lucas", "Marsh", "Norris", "Osborne", "Pike",
            "Rowe", "Shaw", "Thorne", "Vaughan", "Webb", "Young", "Becker", "Krause", "Schmidt", "Vogel",
            "Lehmann", "Hartmann", "Brandt", "Fuchs", "Moreau", "Dubois", "Rossi", "Conti", "Silva", "Costa",
            "Novak", "Kovac", "Larsen", "Berg", "Holm", "Nilsson", "Byrne", "Doyle", "Murphy", "Walker"};
        // Roles of the 20 players: goalkeeper 0, defender 1, midfielder 2, forward 3
        static final int[] ROLES = {0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 0, 1, 1, 1, 2, 2, 2, 3, 3};

        static void write() throws IOException {
            for (int team = 0; team < TEAMS.length; ++team) {
                // Short names get ids 205 + team and long names 221 + team, matching the
                // SHORT_NAMES and LONG_NAMES bases, with one text for both languages.
                Texts.add(2, 205 + team, TEAMS[team][0]);
                Texts.add(2, 221 + team, TEAMS[team][1]);
            }
            ByteArrayOutputStream teams = new ByteArrayOutputStream();
            int[] offsets = new int[TEAMS.length];
            // The colour table starts after the group count and the single 16-bit group offset,
            // and the group begins at 1 + 2 + 12 * 4 = 51.
            int groupStart = 1 + 2 + COLOURS.length * 4;
            // The group holds its team count and 16 offsets, so the first team starts at 51 + 1 +
            // 32 = 84; offsets are absolute within the file.
            int teamStart = groupStart + 1 + TEAMS.length * 2;
            for (int team = 0; team < TEAMS.length; ++team) {
                offsets[team] = teamStart + teams.size();
                int[] kit = KITS[team];
                byte[] header = new byte[30];
                byte[] code = TEAMS[team][0].getBytes("US-ASCII");
                // The three-letter code fills bytes 0 to 2, and bytes 3 to 18 stay zero.
                System.arraycopy(code, 0, header, 0, code.length);
                for (int side = 0; side < 2; ++side) {
                    // KITS gives shirt, second colour, pattern, shorts and socks, and the header
                    // wants shorts, shirt with the pattern in bits 6-7, second colour, then socks.
                    // Brookfield's home kit 6, 0, 1, 0, 6 becomes 0, 70 (6 | 1 << 6), 0, 6.
                    header[19 + side * 4] = (byte) kit[side * 5 + 3];
                    header[20 + side * 4] = (byte) (kit[side * 5] | kit[side * 5 + 2] << 6);
                    header[21 + side * 4] = (byte) kit[side * 5 + 1];
                    header[22 + side * 4] = (byte) kit[side * 5 + 4];
                }
                // The high nibble holds formation team * 3 % 10, one of the ten layouts, and the
                // low nibble holds third tactic team % 3. Ashford (2) gets formation 6 and tactic
                // 2, byte 0x62.
                header[27] = (byte) ((team * 3 % 10) << 4 | team % 3);
                // The first tactic, (team + 1) % 3, goes low and the second, (team + 2) % 3, goes
                // high. Ashford gets 0 and 1, byte 0x10.
                header[28] = (byte) ((team + 1) % 3 | ((team + 2) % 3) << 4);
                // A digit from '3' to '9': for Ashford, 2 * 5 % 7 = 3 gives '6'.
                header[29] = (byte) ('3' + team * 5 % 7);
                teams.writeBytes(header);
                for (int player = 0; player < 20; ++player) {
                    // Surnames advance 7 places at a time through the 70 names. Team 0 gives
                    // player 0 "A. Abbott" and player 1 "F. Hale".
                    int pick = (team * 20 + player) * 7 % SURNAMES.length;
                    String name = FIRST.charAt((team * 3 + player * 5) % FIRST.length()) + ". " + SURNAMES[pick];
                    // Name length in the low nibble and role in the high one. "A. Abbott" with
                    // role 0 is byte 9; names stay below 16 characters, because the longest
                    // surname has 8 letters.
                    teams.write((name.length() & 0xF) | ROLES[player] << 4);
                    // ISO-8859-1 writes each char as one byte, so the length nibble equals the
                    // byte count.
                    teams.writeBytes(name.getBytes("ISO-8859-1"));
                    // The nine bytes after the name are player + 1 (1 to 20), then eight 5s.
                    teams.writeBytes(new byte[]{(byte) (player + 1), 5, 5, 5, 5, 5, 5, 5, 5});
                }
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // One group holds all sixteen teams.
            data.write(1);
            le16(data, groupStart);
            for (int[] colour : COLOURS) {
                // Each colour goes out as blue, green and red, then the family byte; colours of
                // one family clash, such as red, orange and claret in family 2.
                data.write(colour[0]);
                data.write(colour[0] >> 8);
                data.write(colour[0] >> 16);
                data.write(colour[1]);
            }
            data.write(TEAMS.length);
            for (int offset : offsets) {
                le16(data, offset);
            }
            data.writeBytes(teams.toByteArray());
            MakeData.write("teamdata.bin", data.toByteArray());
        }
    }

    // ---------------------------------------------------------------- formations

    // The positions 0..16 of GameEngine.formationPositions on a small pitch, attacking upwards.
    static final int[][] POSITIONS = {
        {20, 46}, {34, 37}, {27, 37}, {20, 37}, {13, 37}, {6, 37}, {34, 27}, {27, 27}, {20, 27}, {13, 27}, {6, 27},
        {30, 17}, {20, 17}, {10, 17}, {30, 8}, {20, 8}, {10, 8}};
    /**
     * Ten layouts of eleven positions, in the order of the FORMATIONS texts. For example, 4-4-2 is
     * 0 (goalkeeper), 1, 2, 4, 5 (the back four), 6, 7, 9, 10 (the midfield) and 14, 16 (two
     * forwards).
     */
    static final int[][] LAYOUTS = {
        {0, 1, 2, 4, 5, 6, 7, 9, 10, 14, 16}, {0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 15}, {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 15},
        {0, 2, 3, 4, 6, 7, 9, 10, 14, 15, 16}, {0, 2, 3, 4, 6, 7, 8, 9, 10, 14, 16}, {0, 1, 2, 4, 5, 7, 8, 9, 14, 15, 16},
        {0, 1, 2, 4, 5, 7, 9, 11, 12, 13, 15}, {0, 1, 2, 4, 5, 7, 8, 9, 11, 13, 15}, {0, 1, 2, 4, 5, 7, 8, 9, 12, 14, 16},
        {0, 1, 2, 3, 4, 5, 7, 9, 12, 14, 16}};

    /**
     * "/formations.png": one small pitch a formation, its players at their positions, and
     * "/formations.reg", their regions (width, height, x, y).
     */
    static void formations() throws IOException {
        // Each formation takes a 40 by 52 cell, and the sheet is five cells wide and two high, 200
        // by 104 pixels.
        int w = 40, h = 52;
        // Index 0 becomes transparent in png, 1 is grass, 2 the white lines and 3 the yellow
        // players.
        int[] palette = {0x000000, 0x2E8A3E, 0xFFFFFF, 0xFFE040};
        byte[] pixels = new byte[w * 5 * h * 2];
        ByteArrayOutputStream regions = new ByteArrayOutputStream();
        for (int f = 0; f < LAYOUTS.length; ++f) {
            // Formation f sits in column f % 5 and row f / 5, so formation 7 starts at (80, 52).
            int ox = f % 5 * w, oy = f / 5 * h;
            // Each region is one byte each of width, height, x and y. With a 200 by 104 sheet, x
            // stays at most 160 and y at most 52.
            regions.write(new byte[]{(byte) w, (byte) h, (byte) ox, (byte) oy});
            for (int y = 0; y < h; ++y) {
                for (int x = 0; x < w; ++x) {
                    // The cell's border and a halfway line at y 26 are white, and everything else
                    // is grass.
                    boolean line = x == 0 || y == 0 || x == w - 1 || y == h - 1 || y == h / 2;
                    pixels[(oy + y) * w * 5 + ox + x] = (byte) (line ? 2 : 1);
                }
            }
            // Each player is a 3 by 3 square centred on its position. POSITIONS keeps x within 6
            // to 34 and y within 8 to 46, so the squares stay clear of the border.
            for (int position : LAYOUTS[f]) {
                for (int y = -1; y <= 1; ++y) {
                    for (int x = -1; x <= 1; ++x) {
                        pixels[(oy + POSITIONS[position][1] + y) * w * 5 + ox + POSITIONS[position][0] + x] = 3;
                    }
                }
            }
        }
        write("formations.png", png(w * 5, h * 2, pixels, palette));
        write("formations.reg", regions.toByteArray());
    }

    // ---------------------------------------------------------------- menus

    /**
     * One menu file under construction: elements, shared records and screens, laid out as the
     * engine reads them (16-bit values little-endian).
     */
    static class Menu {
        /**
         * Elements are referred to by their index, which is written as a single byte.
         */
        List<byte[]> elements = new ArrayList<>();
        /**
         * Records are shared node trees that refs reuse, each ref with its own patches.
         */
        List<byte[]> records = new ArrayList<>();
        /**
         * Screens are keyed by number; build fills any gap up to the highest number with the
         * default screen.
         */
        TreeMap<Integer, byte[]> screens = new TreeMap<>();
        List<String[]> panels = new ArrayList<>();
        /**
         * Written into the header, and used for every screen number that has no record of its own.
         */
        int defaultScreen;

        Menu() {
            // The fonts come first, so a text element's font byte, 0 or 1, names panel 0 or 1, and
            // a menu's own images start at panel 2.
            panel("/font_bigea.png", "/font_bigea.pal", "");
            panel("/smallfontea.png", "/smallfontea.pal", "");
        }

        /**
         * A panel: image, frame info (empty for a plain image) and regions; returns its index.
         */
        int panel(String image, String frames, String regions) {
            panels.add(new String[]{image, frames, regions});
            // Returns the index by which elements refer to this panel.
            return panels.size() - 1;
        }

        int element(int... bytes) {
            elements.add(bytes(bytes));
            return elements.size() - 1;
        }

        /**
         * A shared record: the patches applied while it is highlighted, then its node.
         */
        int record(byte[] patches, byte[] node) {
            records.add(concat(new byte[]{0}, patches, node));
            return records.size() - 1;
        }

        byte[] build() {
            // Every number from 0 to the highest one gets a table entry.
            int screenCount = screens.lastKey() + 1;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The file holds an 18-byte header, the screen table (count, then 16-bit offsets), the
            // record index, the element index with the element bytes, a 12-byte block, the panel
            // list, the records and the screens. Each start is computed first, so the header and
            // tables can carry absolute offsets. Three screens and four records, for example, put
            // the record index at 18 + 1 + 6 = 25 and the element data at 25 + 8 = 33.
            int screenTable = 18;
            int recordIndex = screenTable + 1 + screenCount * 2;
            int dataStart = recordIndex + records.size() * 2;
            int elementBytes = elements.size() * 2;
            for (byte[] element : elements) {
                elementBytes += element.length;
            }
            int fontTable = dataStart + elementBytes;
            // The panel list is a count byte, then each panel's image, frame and region paths as
            // zero-terminated strings.
            List<byte[]> panelParts = new ArrayList<>();
            panelParts.add(bytes(this.panels.size()));
            for (String[] panel : this.panels) {
                for (String path : panel) {
                    panelParts.add(cstring(path));
                }
            }
            byte[] panels = concat(panelParts);
            int panelList = fontTable + 12;
            int pos = panelList + panels.length;
            int[] recordOffsets = new int[records.size()];
            // Records follow the panel list, then come the screens in ascending number, so every
            // offset is known before anything is written.
            for (int i = 0; i < records.size(); ++i) {
                recordOffsets[i] = pos;
                pos += records.get(i).length;
            }
            TreeMap<Integer, Integer> screenOffsets = new TreeMap<>();
            for (Integer screen : screens.keySet()) {
                screenOffsets.put(screen, pos);
                pos += screens.get(screen).length;
            }
            // Offsets are 16-bit, so a menu can't pass 65535 bytes.
            if (pos > 0xFFFF) {
                throw new IllegalStateException("menu too large: " + pos);
            }
            byte[] header = new byte[18];
            // The header holds the screen table at 2, the record index at 4, the element data at
            // 6, the 12-byte block at 8, the panel list at 12 and the default screen at 16; its
            // other bytes stay 0.
            le16(header, 2, screenTable);
            le16(header, 4, recordIndex);
            le16(header, 6, dataStart);
            le16(header, 8, fontTable);
            le16(header, 12, panelList);
            header[16] = (byte) defaultScreen;
            data.writeBytes(header);
            data.write(screenCount);
            for (int screen = 0; screen < screenCount; ++screen) {
                Integer offset = screenOffsets.get(screen);
                // Screen numbers without a record of their own show the default screen.
                le16(data, offset != null ? offset : screenOffsets.get(defaultScreen));
            }
            for (int offset : recordOffsets) {
                le16(data, offset);
            }
            // Element offsets count from the start of the element data, which begins with this
            // index of 2 bytes per element; with 3 elements the first one starts at 6.
            int elementPos = elements.size() * 2;
            for (byte[] element : elements) {
                le16(data, elementPos);
                elementPos += element.length;
            }
            for (byte[] element : elements) {
                data.writeBytes(element);
            }
            data.writeBytes(new byte[]{0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0});
            data.writeBytes(panels);
            for (byte[] record : records) {
                data.writeBytes(record);
            }
            for (byte[] screen : screens.values()) {
                data.writeBytes(screen);
            }
            return data.toByteArray();
        }
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; ++i) {
            // Only the low 8 bits of each value are kept, which is why callers pass id >> 8 and id
            // for a 16-bit id.
            result[i] = (byte) values[i];
        }
        return result;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            stream.writeBytes(part);
        }
        return stream.toByteArray();
    }

    static byte[] concat(List<byte[]> parts) {
        return concat(parts.toArray(new byte[0][]));
    }

    static byte[] cstring(String s) {
        // Uses the platform's default charset; the paths written here are plain ASCII.
        return concat(s.getBytes(), new byte[]{0});
    }

    static void le16(byte[] data, int pos, int value) {
        data[pos] = (byte) value;
        data[pos + 1] = (byte) (value >> 8);
    }

    static void le16(ByteArrayOutputStream stream, int value) {
        stream.write(value);
        stream.write(value >> 8);
    }

    static byte[] xywh(int x, int y, int w, int h) {
        // Four little-endian 16-bit values: x, y, width and height.
        return bytes(x, x >> 8, y, y >> 8, w, w >> 8, h, h >> 8);
    }

    // Elements

    static int[] box(int w, int h, int fill, int edge) {
        // Type 5: byte 1 is 1, then width and height one byte each, edge RGB at 4-6, fill RGB at
        // 7-9 and five zeros. The line-up patches the fill at offset 7 from a flag.
        return new int[]{5, 1, w, h, edge >> 16, edge >> 8, edge, fill >> 16, fill >> 8, fill, 0, 0, 0, 0, 0};
    }

    static int[] text(int w, int h, int id, int font, int colour) {
        // Type 7: byte 1 is 1, then width and height, the id big-endian at 4-5, a 0 at 6, the font
        // panel at 7 and the colour frame at 8. Patches address these offsets: 4 the id, 6 the
        // byte after it, 8 the colour.
        return new int[]{7, 1, w, h, id >> 8, id, 0, font, colour};
    }

    static int[] cachedText(int w, int h, int row, int index, int font, int colour) {
        // The same layout with bit 7 of byte 4 set, so bytes 4-5 give a text-cache row and byte 6
        // the index within it; the line-up patches byte 6 with each slot.
        return new int[]{7, 1, w, h, 0x80 | row >> 8, row, index, font, colour};
    }

    static int[] wrapped(int w, int h, int id, int font, int colour, int background) {
        // Type 8, text wrapped into its box, with a background RGB at 10-12.
        return new int[]{8, 1, w, h, id >> 8, id, 0, font, colour, 0, background >> 16, background >> 8, background};
    }

    static int[] number(int digits, int font, int colour) {
        // Type 12: the digit count at 2, the font at 4, the colour at 5 and a 4-byte value at 6-9,
        // which the screens copy from a flag.
        return new int[]{12, 1, digits, 0, font, colour, 0, 0, 0, 0};
    }

    // Nodes

    /**
     * A container: its element (255 none), the element shown instead while its item is
     * highlighted (255 none), then its children, placed relative to it.
     */
    static byte[] group(int x, int y, int w, int h, int element, int selected, byte[]... children) {
        // Header bit 7 marks an element and bit 6 a highlight element, and each is written only
        // when present; the child count is one byte.
        int header = 0;
        List<byte[]> parts = new ArrayList<>();
        parts.add(null);
        parts.add(xywh(x, y, w, h));
        parts.add(bytes(children.length));
        if (element != 255) {
            header |= 0x80;
            parts.add(bytes(element));
        }
        if (selected != 255) {
            header |= 0x40;
            parts.add(bytes(selected));
        }
        parts.set(0, bytes(header));
        for (byte[] child : children) {
            parts.add(child);
        }
        return concat(parts);
    }

    /**
     * align: 0 left, 1 right, 2 centre.
     */
    static byte[] leaf(int x, int y, int w, int h, int element, int align) {
        // Node type 2: its box, then the element index and the alignment.
        return concat(bytes(2), xywh(x, y, w, h), bytes(element, align));
    }

    /**
     * A reference to a shared record with its own patches; an item when item is not null.
     */
    static byte[] ref(int x, int y, int w, int h, int record, byte[] patches, byte[] item) {
        // Node type 3, with bit 7 set when it carries an item; the item's bytes follow its
        // patches.
        return concat(bytes(item != null ? 0x83 : 3), xywh(x, y, w, h), bytes(record), patches, item != null ? item : new byte[0]);
    }

    // Patch tables

    static byte[] patches(byte[]... entries) {
        // A count byte, then the entries, so a table holds at most 255 entries.
        return concat(bytes(entries.length), concat(entries));
    }

    /**
     * Writes literal bytes at byte offset of element.
     */
    static byte[] patch(int element, int offset, int... values) {
        // Each entry is the element, offset - 1, a count, then the bytes. Offsets are those of the
        // element builders above, so patch(label, 8, BLACK) turns a text's colour frame black
        // while its item is highlighted.
        return concat(bytes(element, offset - 1, values.length), bytes(values));
    }

    static byte[] patchText(int element, int id) {
        // Writes a 16-bit id at offset 4, big-endian, as the element stores it.
        return patch(element, 4, id >> 8, id);
    }

    /**
     * Copies count bytes of flags[flag] to byte offset of element.
     */
    static byte[] patchFlag(int element, int offset, int count, int flag) {
        // Bit 7 of the count tells a flag copy from literal bytes, and the flag index takes one
        // byte. For example, patchFlag(row, 7, 3, 10) copies three bytes of flags[10] into a box's
        // fill colour.
        return bytes(element, offset - 1, 0x80 | count, flag);
    }

    // Items and scripts

    /**
     * An item: cursor steps for up, down, left and right, the action (255 none), then its script.
     */
    static byte[] item(int up, int down, int left, int right, int action, byte[]... entries) {
        // Packs four 6-bit steps and the action into 32 bits; -1 becomes 63, so a step can range
        // from -32 to 31. item(19, 1, 0, 0, 255) gives 19 | 1 << 6 | 255 << 24. The script length
        // takes one byte.
        int header = (up & 0x3F) | (down & 0x3F) << 6 | (left & 0x3F) << 12 | (right & 0x3F) << 18 | action << 24;
        byte[] script = concat(entries);
        return concat(bytes(header, header >> 8, header >> 16, header >> 24, script.length), script);
    }

    static byte[] op(int key, int op, int value) {
        // Key index in the high nibble and opcode in the low one, so goTo(SELECT, 9) is 0x61, 9.
        return bytes(key << 4 | op, value);
    }

    static byte[] goTo(int key, int screen) {
        return op(key, 1, screen);
    }

    static byte[] storeGoTo(int key, int screen) {
        // Opcodes 0 and 2 differ from 1 and 3 by storing the screen's flags first, which is why
        // the option, tactics and formation items leave through them.
        return op(key, 0, screen);
    }

    static byte[] goBack(int key) {
        return op(key, 3, 0);
    }

    static byte[] storeGoBack(int key) {
        return op(key, 2, 0);
    }

    static byte[] increase(int key, int flag) {
        return op(key, 4, flag);
    }

    static byte[] decrease(int key, int flag) {
        return op(key, 5, flag);
    }

    static byte[] command(int key, int command) {
        return op(key, 6, command);
    }

    static byte[] setState(int key, int index, int value) {
        // Three bytes: key and opcode 7, then the value, then the state index.
        return bytes(key << 4 | 7, value, index);
    }

    // Screens

    /**
     * A flag: mode 0x40 binds it to state[value], the low 6 bits are its limit and 0x80 wraps.
     */
    static byte[] flag(int flag, int mode, int value) {
        // Six bytes: flag index, mode, then a little-endian 32-bit value, which is the state index
        // when the flag is bound. For example, flag(0, 0x40 | 0x80 | 2, 0) binds flag 0 to
        // state[0] with limit 2 and wraps it.
        return bytes(flag, mode, value, value >> 8, value >> 16, value >> 24);
    }

    static byte[] screen(int font, int colour, int left, int right, int background, int itemCount, byte[] flags, byte[] root) {
        // A screen without vertical scrolling gets a single 0 for its axis.
        return screen(font, colour, left, right, background, itemCount, flags, bytes(0), root);
    }

    /**
     * vertical: the vertical scroll axis, made by scrolling().
     */
    static byte[] screen(int font, int colour, int left, int right, int background, int itemCount, byte[] flags, byte[] vertical, byte[] root) {
        // Font, colour, left and right soft-key labels, background element, a fixed byte, item
        // count and the flags' length in bytes (six a flag), then the flags, three zeros, the axis
        // and the root node. Each label takes one byte, which is why soft-key texts must stay
        // below 256.
        return concat(bytes(font, colour, left, right, background, 0x22, itemCount, flags.length), flags, bytes(0, 0, 0), vertical, root);
    }

    /**
     * A vertical axis over count rows of the given height, visible rows at a time: the last scroll
     * index, the visible extent and each row's y.
     */
    static byte[] scrolling(int count, int height, int visible) {
        ByteArrayOutputStream axis = new ByteArrayOutputStream();
        // The first byte is the length of what follows, 1 + 2 + count * 2. scrolling(20, 11, 11)
        // gives 43, last index 9, extent 120, then rows at 0, 11, ..., 209.
        axis.write(3 + count * 2);
        axis.write(count - visible);
        le16(axis, visible * height - 1);
        for (int i = 0; i < count; ++i) {
            le16(axis, i * height);
        }
        return axis.toByteArray();
    }

    /**
     * A container whose children scroll with the vertical axis.
     */
    static byte[] scrollGroup(int x, int y, int w, int h, byte[]... children) {
        // Node type 0x20, then its box, its child count and a 0 byte.
        return concat(bytes(0x20), xywh(x, y, w, h), bytes(children.length, 0), concat(children));
    }

    /**
     * Cursor steps of item i of a vertical list of count, wrapping at both ends: {up, down}.
     */
    static int[] steps(int i, int count) {
        // Relative steps: with count 7, item 0 gets {6, 1}, middle items {-1, 1} and item 6 {-1,
        // -6}.
        return new int[]{i == 0 ? count - 1 : -1, i == count - 1 ? -(count - 1) : 1};
    }

    /**
     * The parts every menu shares: background, title bar, buttons and the soft-key bar.
     */
    static class Style {
        /**
         * Created once per menu, so every screen of that menu draws from the same elements and
         * records.
         */
        Menu menu;
        int background, titleBar, titleText, softBar, button, buttonSelected, buttonText, body;
        int buttonRecord, titleRecord, bodyRecord;

        Style(Menu menu) {
            this.menu = menu;
            // A 128 by 160 box that covers the whole page.
            background = menu.element(box(128, 160, 0x1E5A28, 0x1E5A28));
            titleBar = menu.element(box(128, 16, 0x0C2E14, 0x000000));
            titleText = menu.element(text(128, 14, Ids.EMPTY, 0, YELLOW));
            softBar = menu.element(box(128, 12, 0x0C2E14, 0x0C2E14));
            button = menu.element(box(112, 14, 0x2E7A3A, 0x103818));
            buttonSelected = menu.element(box(112, 14, 0xF0D040, 0x806010));
            buttonText = menu.element(text(112, 13, Ids.EMPTY, 0, WHITE));
            body = menu.element(wrapped(120, 40, Ids.EMPTY, 1, WHITE, 0xFFFFFE));
            // While a button is highlighted the selected box replaces the plain one, and the
            // record's patch turns its text black against the yellow.
            buttonRecord = menu.record(patches(patch(buttonText, 8, BLACK)),
                    group(0, 0, 112, 14, button, buttonSelected, leaf(0, 1, 112, 13, buttonText, 2)));
            titleRecord = menu.record(patches(), group(0, 0, 128, 16, titleBar, 255, leaf(0, 2, 128, 14, titleText, 2)));
            bodyRecord = menu.record(patches(), leaf(0, 0, 120, 40, body, 0));
        }

        byte[] title(int id) {
            return ref(0, 0, 128, 16, titleRecord, patches(patchText(titleText, id)), null);
        }

        byte[] body(int y, int id) {
            return ref(4, y, 120, 40, bodyRecord, patches(patchText(body, id)), null);
        }

        /**
         * A vertical list of buttons, the cursor wrapping from the last to the first.
         */
        byte[][] buttons(int top, int[] ids, int[] actions, byte[][][] scripts) {
            // Buttons sit 17 pixels apart: 14 pixels tall with a 3-pixel gap.
            int count = ids.length;
            byte[][] nodes = new byte[count][];
            for (int i = 0; i < count; ++i) {
                int[] step = steps(i, count);
                nodes[i] = button(8, top + i * 17, ids[i], item(step[0], step[1], 0, 0, actions[i], scripts[i]));
            }
            return nodes;
        }

        byte[] button(int x, int y, int id, byte[] item) {
            return ref(x, y, 112, 14, buttonRecord, patches(patchText(buttonText, id)), item);
        }

        byte[] page(byte[]... children) {
            return group(0, 0, 128, 160, background, 255, children);
        }

        /**
         * A list screen: title, optional body text and buttons.
         */
        void listScreen(int number, int titleId, int bodyId, int left, int right, byte[] flags, int[] ids, int[] actions, byte[][][] scripts) {
            List<byte[]> children = new ArrayList<>();
            children.add(title(titleId));
            int top = 24;
            // With a body text the buttons start at 70, below the body's 40 pixels from y 22.
            if (bodyId != 0) {
                children.add(body(22, bodyId));
                top = 70;
            }
            for (byte[] node : buttons(top, ids, actions, scripts)) {
                children.add(node);
            }
            // put replaces any screen already stored under that number.
            menu.screens.put(number, screen(0, WHITE, left, right, softBar, ids.length, flags, page(children.toArray(new byte[0][]))));
        }
    }

    static class Menus {
        static void write() throws IOException {
            // Menu 2 is the start-up menu, menu 1 the main menu and menu 3 the menu over the
            // match.
            MakeData.write("menu02.bin", startUp().build());
            MakeData.write("menu01.bin", main().build());
            MakeData.write("menu03.bin", match().build());
        }

        /**
         * Menu 2: the sound question (default) and the language list (screen 1).
         */
        static Menu startUp() {
            Menu menu = new Menu();
            Style style = new Style(menu);
            // Screen 0, the sound question, is shown for every screen number without a record;
            // screen 1 is the only other screen.
            menu.defaultScreen = 0;
            // Yes and No step flag 0, bound to state[0], before action 7 hands it on as the answer.
            style.listScreen(0, Ids.SOUND, Ids.SOUND_QUESTION, Ids.SELECT, 0, flag(0, 0x40 | 2, 0),
                    new int[]{Ids.YES, Ids.NO}, new int[]{7, 7},
                    new byte[][][]{{increase(SELECT, 0)}, {decrease(SELECT, 0)}});
            // Each language sets state[2]; leaving the screen saves and applies it.
            style.listScreen(1, Ids.LANGUAGE, 0, Ids.SELECT, 0, new byte[0],
                    new int[]{Ids.ENGLISH, Ids.GERMAN}, new int[]{255, 255},
                    new byte[][][]{{setState(SELECT, 2, 0), goTo(SELECT, 0)}, {setState(SELECT, 2, 1), goTo(SELECT, 0)}});
            return menu;
        }

        /**
         * Menu 1: main menu, play, team set-up, options, language and about.
         */
        static Menu main() {
            Menu menu = new Menu();
            Style style = new Style(menu);
            menu.defaultScreen = 2;
            // Panel 2, after the two fonts; its regions are the ten formation cells.
            int formations = menu.panel("/formations.png", "", "/formations.reg");
            // Panel 1, the small font.
            int small = 1;
            // An option row: its label on the left, its value (a text id plus a flag) on the right.
            int label = menu.element(text(46, 12, Ids.EMPTY, small, WHITE));
            int value = menu.element(text(62, 12, Ids.EMPTY, small, WHITE));
            // Highlighting turns both the label and the value black.
            int option = menu.record(patches(patch(label, 8, BLACK), patch(value, 8, BLACK)),
                    group(0, 0, 112, 14, style.button, style.buttonSelected, leaf(3, 1, 46, 12, label, 0), leaf(47, 1, 62, 12, value, 1)));
            // A team picker: label and rating, then the long name.
            int name = menu.element(text(112, 13, Ids.EMPTY, 0, WHITE));
            // Two digits; a number keeps its colour at offset 5, not 8, so the picker patches
            // offset 5.
            int rating = menu.element(number(2, small, WHITE));
            // 27 pixels high: label and rating on the first line and the long name under them, all
            // three turning black when highlighted.
            int picker = menu.record(patches(patch(label, 8, BLACK), patch(name, 8, BLACK), patch(rating, 5, BLACK)),
                    group(0, 0, 112, 27, style.button, style.buttonSelected, leaf(3, 1, 60, 12, label, 0),
                            leaf(60, 1, 49, 12, rating, 1), leaf(0, 13, 112, 13, name, 2)));
            // A line-up row: the slot's colour, its position and the player's name.
            int row = menu.element(box(120, 11, 0x228A35, 0x103818));
            int rowSelected = menu.element(box(120, 11, 0xF0D040, 0x806010));
            // Base id POSITIONS; starters patch a flag next to it to reach their own position's
            // label.
            int position = menu.element(text(22, 11, Ids.POSITIONS, small, NAME));
            // Row 0 of the text cache. Each line-up row patches byte 6 with its slot, so row i
            // shows cache entry i.
            int player = menu.element(cachedText(96, 11, 0, 0, small, NAME));
            int lineupRow = menu.record(patches(patch(position, 8, BLACK), patch(player, 8, BLACK)),
                    group(0, 0, 120, 11, row, rowSelected, leaf(2, 0, 24, 11, position, 0), leaf(26, 0, 94, 11, player, 0)));
            // 60 pixels wide, so two bench names fit side by side.
            int plain = menu.record(patches(), leaf(0, 0, 60, 11, player, 0));
            int centred = menu.record(patches(), leaf(0, 0, 120, 13, name, 2));
            // An image from panel 2 whose byte 3 picks the region; screen 19 copies that byte from
            // its flag 0, the formation.
            int diagram = menu.element(new int[]{1, 1, formations, 0, 0});
            int pitch = menu.record(patches(), leaf(0, 0, 40, 52, diagram, 0));
            int about = menu.record(patches(), leaf(0, 0, 120, 108, style.body, 0));

            // An action of 255 means none. About runs action 72, and Exit's command 1 closes the
            // game.
            style.listScreen(2, Ids.MAIN_MENU, 0, Ids.SELECT, 0, new byte[0],
                    new int[]{Ids.PLAY, Ids.TOURNAMENT, Ids.TEAM, Ids.OPTIONS, Ids.ABOUT, Ids.EXIT},
                    new int[]{255, 255, 255, 255, 72, 255},
                    new byte[][][]{{goTo(SELECT, 9)}, {goTo(SELECT, 12)}, {goTo(SELECT, 5)}, {goTo(SELECT, 21)}, {goTo(SELECT, 7)}, {command(SELECT, 1)}});
            // Play: quick match (action 27), friendly (action 2 leaves quick-match mode), training.
            style.listScreen(9, Ids.PLAY, 0, Ids.SELECT, Ids.BACK, new byte[0],
                    new int[]{Ids.QUICK, Ids.FRIENDLY, Ids.TRAINING}, new int[]{27, 2, 255},
                    new byte[][][]{{goTo(SELECT, 15), goTo(BACK, 2)}, {goTo(SELECT, 15), goTo(BACK, 2)}, {command(SELECT, 8), goTo(BACK, 2)}});
            // 15: the two team pickers. Left and right step flags 1 and 3 through the sorted list;
            // action 29 recomputes kits and ratings. Leaving for 16 starts a quick match at once.
            byte[][] pickers = new byte[2][];
            // Home steps flag 1 and away steps flag 3. The names read flags 15 and 16, and the
            // ratings flags 10 and 11.
            for (int side = 0; side < 2; ++side) {
                int flag = 1 + side * 2;
                // Up and down both step +1 from the home picker and -1 from the away one, so
                // either key moves between the two.
                pickers[side] = ref(8, 24 + side * 34, 112, 27, picker,
                        patches(patchText(label, side == 0 ? Ids.HOME : Ids.AWAY), patchText(name, Ids.LONG_NAMES),
                                patchFlag(name, 6, 1, 15 + side), patchFlag(rating, 6, 4, 10 + side)),
                        item(side == 0 ? 1 : -1, side == 0 ? 1 : -1, 0, 0, 29, decrease(LEFT, flag), increase(RIGHT, flag),
                                goTo(SELECT, 16), goTo(BACK, 9)));
            }
            menu.screens.put(15, screen(0, WHITE, Ids.SELECT, Ids.BACK, style.softBar, 2, new byte[0],
                    style.page(style.title(Ids.TEAMS), pickers[0], pickers[1])));
            // 16: the friendly's two teams; Continue (action 2) takes the home team's formation,
            // tactics and a fresh line-up.
            menu.screens.put(16, screen(0, WHITE, Ids.SELECT, Ids.BACK, style.softBar, 1,
                    concat(flag(0, 0x40, 200), flag(1, 0x40, 201)),
                    style.page(style.title(Ids.FRIENDLY),
                            ref(4, 40, 120, 13, centred, patches(patchText(name, Ids.LONG_NAMES), patchFlag(name, 6, 1, 0)), null),
                            ref(4, 56, 120, 13, centred, patches(patchText(name, Ids.VERSUS)), null),
                            ref(4, 72, 120, 13, centred, patches(patchText(name, Ids.LONG_NAMES), patchFlag(name, 6, 1, 1)), null),
                            style.button(8, 110, Ids.CONTINUE, item(0, 0, 0, 0, 2, goTo(SELECT, 3), goTo(BACK, 15))))));
            // 3: the friendly's set-up and kick-off (action 70).
            style.listScreen(3, Ids.FRIENDLY, 0, Ids.SELECT, Ids.BACK, new byte[0],
                    new int[]{Ids.LINEUP, Ids.FORMATION, Ids.TACTICS, Ids.KICK_OFF}, new int[]{255, 255, 255, 70},
                    new byte[][][]{{goTo(SELECT, 1), goTo(BACK, 9)}, {goTo(SELECT, 19), goTo(BACK, 9)},
                        {goTo(SELECT, 20), goTo(BACK, 9)}, {goTo(BACK, 9)}});
            // 24: tactics during a match; command 2 goes back to it, command 3 ends it for the main menu.
            style.listScreen(24, Ids.TACTICS, 0, Ids.SELECT, Ids.BACK, new byte[0],
                    new int[]{Ids.TACTICS, Ids.BACK_TO_MATCH, Ids.QUIT_MATCH}, new int[]{255, 255, 255},
                    new byte[][][]{{goTo(SELECT, 20), command(BACK, 2)}, {command(SELECT, 2), command(BACK, 2)}, {command(SELECT, 3), command(BACK, 2)}});
            // 5: the team; back is command 4 (the match when opened from one, else the main menu).
            style.listScreen(5, Ids.TEAM, 0, Ids.SELECT, Ids.BACK, new byte[0],
                    new int[]{Ids.LINEUP, Ids.FORMATION, Ids.TACTICS}, new int[]{255, 255, 255},
                    new byte[][][]{{goTo(SELECT, 1), command(BACK, 4)}, {goTo(SELECT, 19), command(BACK, 4)},
                        {goTo(SELECT, 20), command(BACK, 4)}});
            // 1: the line-up. Actions 5..24 pick two slots and swap their players; flags 10.. colour
            // the slots, 30.. give the starters' positions, 220.. the name colours.
            byte[][] rows = new byte[20][];
            // 20 rows 11 pixels apart, one for each slot of the squad.
            for (int i = 0; i < 20; ++i) {
                int[] step = steps(i, 20);
                // Starters, slots 0 to 10, show POSITIONS with flags[30 + i]; the bench shows SUB.
                byte[] positionPatch = i < 11 ? patchFlag(position, 6, 1, 30 + i) : patchText(position, Ids.SUBSTITUTE);
                // Each row's fill comes from three bytes of flags[10 + i] and its name colour from
                // flags[220 + i]. The item runs action 5 + i, and Back leaves the screen.
                rows[i] = ref(0, i * 11, 120, 11, lineupRow,
                        patches(patchFlag(row, 7, 3, 10 + i), positionPatch, patch(player, 6, i), patchFlag(player, 8, 1, 220 + i)),
                        item(step[0], step[1], 0, 0, 5 + i, goBack(BACK)));
            }
            // Eleven rows of 11 pixels are visible at a time, and the axis lets the view scroll
            // down to slot 19.
            menu.screens.put(1, screen(0, WHITE, Ids.SELECT, Ids.BACK, style.softBar, 20, flag(9, 0, 255), scrolling(20, 11, 11),
                    style.page(style.title(Ids.LINEUP), scrollGroup(4, 18, 120, 128, rows))));
            // 19: the formation, state[202], with its positions on a small pitch.
            menu.screens.put(19, screen(0, WHITE, Ids.OK, Ids.BACK, style.softBar, 1, flag(0, 0x40 | 0x80 | 10, 202),
                    style.page(style.title(Ids.FORMATION),
                            ref(8, 30, 112, 14, style.buttonRecord, patches(patchText(style.buttonText, Ids.FORMATIONS), patchFlag(style.buttonText, 6, 1, 0)),
                                    item(0, 0, 0, 0, 255, decrease(LEFT, 0), increase(RIGHT, 0), storeGoBack(SELECT), storeGoBack(BACK))),
                            ref(44, 60, 40, 52, pitch, patches(patchFlag(diagram, 3, 1, 0)), null))));
            // 20: tactics, state[5..7], and the bench, slots 11..19 (text cache 10..18).
            List<byte[]> tactics = new ArrayList<>();
            tactics.add(style.title(Ids.TACTICS));
            // The value text is TACTIC_VALUES + i * 3 with flag i, so Style starts at 63, Pressing
            // at 66 and Passing at 69.
            for (int i = 0; i < 3; ++i) {
                int[] step = steps(i, 3);
                tactics.add(ref(8, 20 + i * 16, 112, 14, option,
                        patches(patchText(label, Ids.TACTIC_NAMES + i), patchText(value, Ids.TACTIC_VALUES + i * 3), patchFlag(value, 6, 1, i)),
                        item(step[0], step[1], 0, 0, 255, decrease(LEFT, i), increase(RIGHT, i), storeGoBack(SELECT), storeGoBack(BACK))));
            }
            tactics.add(ref(4, 72, 120, 13, centred, patches(patchText(name, Ids.BENCH)), null));
            // Bench names in two columns of five: i / 5 picks the column at x 4 or 66, and i % 5
            // picks the row.
            for (int i = 0; i < 9; ++i) {
                tactics.add(ref(4 + i / 5 * 62, 86 + i % 5 * 11, 60, 11, plain, patches(patch(player, 6, 10 + i)), null));
            }
            // Flags 0 to 2 are bound to state[5], [6] and [7], each with limit 3 and wrapping.
            menu.screens.put(20, screen(0, WHITE, Ids.OK, Ids.BACK, style.softBar, 3,
                    concat(flag(0, 0x40 | 0x80 | 3, 5), flag(1, 0x40 | 0x80 | 3, 6), flag(2, 0x40 | 0x80 | 3, 7)),
                    style.page(tactics.toArray(new byte[0][]))));
            // 21: options, bound to state[0], [1], [3] and [4]; leaving saves them.
            int[][] options = {{Ids.SOUND, Ids.OFF, 33}, {Ids.VIBRATION, Ids.OFF, 35}, {Ids.LENGTH, Ids.LENGTHS, 255}, {Ids.SKILL, Ids.SKILLS, 255}};
            List<byte[]> optionNodes = new ArrayList<>();
            optionNodes.add(style.title(Ids.OPTIONS));
            // Four option rows and the Language button make five items, and Back on any of them
            // stores the flags and returns to the main menu.
            for (int i = 0; i < 5; ++i) {
                int[] step = steps(i, 5);
                if (i < 4) {
                    // The row's value is its base id with flag i: sound shows Off or On, length 3,
                    // 5 or 7 min. Sound runs action 33 and vibration action 35; the other two rows
                    // run none.
                    optionNodes.add(ref(8, 24 + i * 17, 112, 14, option,
                            patches(patchText(label, options[i][0]), patchText(value, options[i][1]), patchFlag(value, 6, 1, i)),
                            item(step[0], step[1], 0, 0, options[i][2], decrease(LEFT, i), increase(RIGHT, i), storeGoTo(BACK, 2))));
                } else {
                    // The Language button stores the options before it opens screen 8.
                    optionNodes.add(style.button(8, 24 + i * 17, Ids.LANGUAGE, item(step[0], step[1], 0, 0, 255, storeGoTo(SELECT, 8), storeGoTo(BACK, 2))));
                }
            }
            // The four flags are bound to state[0], [1], [3] and [4], with limits 2, 2, 3 and 3.
            menu.screens.put(21, screen(0, WHITE, Ids.SELECT, Ids.BACK, style.softBar, 5,
                    concat(flag(0, 0x40 | 0x80 | 2, 0), flag(1, 0x40 | 0x80 | 2, 1), flag(2, 0x40 | 0x80 | 3, 3), flag(3, 0x40 | 0x80 | 3, 4)),
                    style.page(optionNodes.toArray(new byte[0][]))));
            // 8: the language, state[2]; leaving switches every text and saves it.
            menu.screens.put(8, screen(0, WHITE, Ids.OK, Ids.BACK, style.softBar, 1, flag(0, 0x40 | 0x80 | 2, 2),
                    style.page(style.title(Ids.LANGUAGE),
                            ref(8, 40, 112, 14, style.buttonRecord, patches(patchText(style.buttonText, Ids.ENGLISH), patchFlag(style.buttonText, 6, 1, 0)),
                                    item(0, 0, 0, 0, 255, decrease(LEFT, 0), increase(RIGHT, 0), storeGoTo(SELECT, 21), storeGoTo(BACK, 21))))));
            // Tournaments: 12 the choice; 14 the first one's team pick (action 64); 13 the second's,
            // then 11 where its team is already chosen (action 28); 10 the hub of a running one.
            int yourTeam = menu.element(text(112, 11, Ids.YOUR_TEAM, small, CYAN));
            // Neither cup's script names a screen, so actions 61 and 62 decide where it leads: to
            // the team pick, or to the hub of a running tournament.
            style.listScreen(12, Ids.TOURNAMENT, 0, Ids.SELECT, Ids.BACK, new byte[0], new int[]{Ids.CUPS, Ids.CUPS + 1},
                    new int[]{61, 62}, new byte[][][]{{goTo(BACK, 2)}, {goTo(BACK, 2)}});
            // Flag 1 here is not bound to state; it steps through the 16 teams and wraps.
            menu.screens.put(14, screen(0, WHITE, Ids.SELECT, Ids.BACK, style.softBar, 1, flag(1, 0x80 | 16, 0),
                    style.page(style.title(Ids.CUPS), ref(8, 30, 112, 27, picker,
                            patches(patchText(label, Ids.YOUR_TEAM), patchText(name, Ids.LONG_NAMES), patchFlag(name, 6, 1, 15), patchFlag(rating, 6, 4, 10)),
                            item(0, 0, 0, 0, 64, decrease(LEFT, 1), increase(RIGHT, 1), goTo(SELECT, 17), goTo(BACK, 12))))));
            // No flags: the team chosen here is taken through action 28 when the picker is left.
            menu.screens.put(13, screen(0, WHITE, Ids.SELECT, Ids.BACK, style.softBar, 1, new byte[0],
                    style.page(style.title(Ids.CUPS + 1), ref(8, 30, 112, 27, picker,
                            patches(patchText(label, Ids.YOUR_TEAM), patchText(name, Ids.LONG_NAMES), patchFlag(name, 6, 1, 15), patchFlag(rating, 6, 4, 10)),
                            item(0, 0, 0, 0, 28, decrease(LEFT, 1), increase(RIGHT, 1), goTo(SELECT, 11), goTo(BACK, 12))))));
            // Shows the player's team from flags[20]. Screens 11, 10 and 27 bind that flag to
            // state[192], so one node serves all three.
            byte[] team = ref(4, 20, 120, 13, centred, patches(patchText(name, Ids.LONG_NAMES), patchFlag(name, 6, 1, 20)), null);
            // Select on Start also runs action 28 before going to the next match.
            menu.screens.put(11, screen(0, WHITE, Ids.SELECT, Ids.BACK, style.softBar, 1, flag(20, 0x40, 192),
                    style.page(style.title(Ids.CUPS + 1), team,
                            style.button(8, 60, Ids.START, item(0, 0, 0, 0, 28, goTo(SELECT, 17), goTo(BACK, 12))))));
            // 10: the hub; what needs only the tournament itself (next match, table).
            menu.screens.put(10, screen(0, WHITE, Ids.SELECT, Ids.BACK, style.softBar, 2, flag(20, 0x40, 192),
                    style.page(style.title(Ids.TOURNAMENT), team,
                            style.button(8, 40, Ids.NEXT_MATCH, item(1, 1, 0, 0, 67, goTo(SELECT, 17), goTo(BACK, 12))),
                            style.button(8, 57, Ids.TABLE, item(-1, -1, 0, 0, 39, goTo(BACK, 12))))));
            // 17: the next match: its stage (flags[6]) and teams (flags[1], flags[3]); kick-off is
            // action 70. Entering it plays out the rounds the player's team is not in and loads the
            // tournament's records, scorers, line-up, formation and tactics, so those screens are
            // reached from here and go back here.
            int stage = menu.element(text(120, 11, Ids.STAGES, small, CYAN));
            int stageLine = menu.record(patches(), leaf(0, 0, 120, 11, stage, 2));
            // Shared with the knock-out pairs and the records, which patch its byte 1.
            int versus = menu.element(text(20, 11, Ids.VERSUS, small, CYAN));
            int home = menu.element(text(42, 13, Ids.SHORT_NAMES, 0, WHITE));
            int away = menu.element(text(42, 13, Ids.SHORT_NAMES, 0, WHITE));
            // Home is right-aligned, the versus text centred and away left-aligned, so the names
            // meet in the middle.
            int fixtureLine = menu.record(patches(), group(0, 0, 120, 13, 255, 255, leaf(0, 0, 42, 13, home, 1),
                    leaf(42, 1, 36, 11, versus, 2), leaf(78, 0, 42, 13, away, 0)));
            // Buttons 12 high keep all eight items inside the page.
            int compact = menu.element(box(112, 12, 0x2E7A3A, 0x103818));
            int compactSelected = menu.element(box(112, 12, 0xF0D040, 0x806010));
            int compactButton = menu.record(patches(patch(style.buttonText, 8, BLACK)),
                    group(0, 0, 112, 12, compact, compactSelected, leaf(0, 0, 112, 12, style.buttonText, 2)));
            int[] nextIds = {Ids.KICK_OFF, Ids.FIXTURE, Ids.TABLE, Ids.LINEUP, Ids.FORMATION, Ids.TACTICS, Ids.SCORERS, Ids.RECORDS};
            int[] nextActions = {70, 255, 39, 255, 255, 255, 255, 255};
            // -1 marks Kick-off and Table, which get no goTo, so their actions alone decide what
            // happens.
            int[] nextScreens = {-1, 26, -1, 1, 19, 20, 0, 18};
            List<byte[]> next = new ArrayList<>();
            next.add(style.title(Ids.NEXT_MATCH));
            // STAGES with flags[6] gives Group stage, Quarter-final, Semi-final or Final.
            next.add(ref(4, 17, 120, 11, stageLine, patches(patchFlag(stage, 6, 1, 6)), null));
            // Short names of the home and away teams from flags[1] and flags[3].
            next.add(ref(4, 28, 120, 13, fixtureLine, patches(patchFlag(home, 6, 1, 1), patchFlag(away, 6, 1, 3)), null));
            for (int i = 0; i < nextIds.length; ++i) {
                int[] step = steps(i, nextIds.length);
                // Back from every item returns to the hub.
                byte[] go = nextScreens[i] >= 0 ? goTo(SELECT, nextScreens[i]) : new byte[0];
                next.add(ref(8, 42 + i * 13, 112, 12, compactButton, patches(patchText(style.buttonText, nextIds[i])),
                        item(step[0], step[1], 0, 0, nextActions[i], go, goTo(BACK, 10))));
            }
            // Items sit 13 pixels apart from y 42, so the last one ends at 145.
            menu.screens.put(17, screen(0, WHITE, Ids.SELECT, Ids.BACK, style.softBar, nextIds.length, new byte[0],
                    style.page(next.toArray(new byte[0][]))));
            // 26: the fixture: stage (flags[5]), match day ({19}, shown while flags[6] is 1), teams
            // and ratings.
            int matchDay = menu.element(text(120, 11, Ids.MATCH_DAY, small, WHITE));
            // The two pickers carry no item here, so the Back button is the screen's only item;
            // stage and match day come from flags 5 and 6.
            menu.screens.put(26, screen(0, WHITE, Ids.OK, Ids.BACK, style.softBar, 1, new byte[0],
                    style.page(style.title(Ids.FIXTURE), ref(4, 20, 120, 11, stageLine, patches(patchFlag(stage, 6, 1, 5)), null),
                            ref(4, 32, 120, 11, menu.record(patches(), leaf(0, 0, 120, 11, matchDay, 2)), patches(patchFlag(matchDay, 6, 1, 6)), null),
                            ref(8, 48, 112, 27, picker, patches(patchText(label, Ids.HOME), patchText(name, Ids.LONG_NAMES),
                                    patchFlag(name, 6, 1, 15), patchFlag(rating, 6, 4, 10)), null),
                            ref(8, 80, 112, 27, picker, patches(patchText(label, Ids.AWAY), patchText(name, Ids.LONG_NAMES),
                                    patchFlag(name, 6, 1, 16), patchFlag(rating, 6, 4, 11)), null),
                            style.button(8, 122, Ids.BACK, item(0, 0, 0, 0, 255, goBack(SELECT), goBack(BACK))))));
            // 22: a group's table (flags[225] the group, rows from flags 10.., 34.., 162.., 230..);
            // left and right show the other groups (action 40).
            // Rank, team, played, won, drawn, lost, points
            int[] cells = new int[7];
            // Rank, team and played take one flag per row; won, drawn, lost and points sit in
            // blocks of six per row.
            int[] cellFlags = {34, 230, 162, 12, 13, 14, 11};
            int[] cellX = {0, 16, 42, 56, 70, 84, 104};
            List<byte[]> cellNodes = new ArrayList<>();
            for (int i = 0; i < 7; ++i) {
                // The team cell is a short-name text 30 pixels wide; the others are two-digit
                // numbers, with points in yellow.
                cells[i] = menu.element(i == 1 ? text(30, 11, Ids.SHORT_NAMES, small, WHITE) : number(2, small, i == 6 ? YELLOW : WHITE));
                cellNodes.add(leaf(cellX[i], 0, i == 1 ? 30 : 14, 11, cells[i], i == 1 ? 0 : 1));
            }
            int tableRow = menu.record(patches(), group(0, 0, 124, 11, 255, 255, cellNodes.toArray(new byte[0][])));
            int heading = menu.element(text(20, 11, Ids.EMPTY, small, CYAN));
            int headingRecord = menu.record(patches(), leaf(0, 0, 20, 11, heading, 1));
            List<byte[]> table = new ArrayList<>();
            // GROUPS with flags[225] gives Group A to Group D.
            table.add(ref(0, 0, 128, 16, style.titleRecord, patches(patchText(style.titleText, Ids.GROUPS), patchFlag(style.titleText, 6, 1, 225)), null));
            for (int i = 0; i < 5; ++i) {
                // Column headings over cells 2 to 6, shifted 4 pixels left to sit over the
                // numbers.
                table.add(ref(cellX[i + 2] - 4, 24, 20, 11, headingRecord, patches(patchText(heading, Ids.COLUMNS + i)), null));
            }
            for (int line = 0; line < 4; ++line) {
                byte[][] linePatches = new byte[7][];
                for (int i = 0; i < 7; ++i) {
                    // For row 1: rank 35, team 231, played 163, won 18, drawn 19, lost 20 and
                    // points 17.
                    int source = cellFlags[i] + (i >= 3 ? line * 6 : line);
                    // The team copies one byte, the numbers copy four.
                    linePatches[i] = patchFlag(cells[i], 6, i == 1 ? 1 : 4, source);
                }
                table.add(ref(2, 38 + line * 13, 124, 11, tableRow, patches(linePatches), null));
            }
            // Action 40 runs on this button; both Select and Back return to the hub.
            table.add(style.button(8, 122, Ids.BACK, item(0, 0, 0, 0, 40, goTo(SELECT, 10), goTo(BACK, 10))));
            menu.screens.put(22, screen(0, WHITE, Ids.OK, Ids.BACK, style.softBar, 1, new byte[0],
                    style.page(table.toArray(new byte[0][]))));
            // 29: the knock-out pairs, flags 230.. two a row, each row shown while flags[53 + row].
            int left = menu.element(text(50, 11, Ids.SHORT_NAMES, small, WHITE));
            int right = menu.element(text(50, 11, Ids.SHORT_NAMES, small, WHITE));
            // Left name right-aligned, the shared versus text, and the right name left-aligned.
            int pair = menu.record(patches(), group(0, 0, 120, 11, 255, 255, leaf(0, 0, 50, 11, left, 1), leaf(50, 0, 20, 11, versus, 2), leaf(70, 0, 50, 11, right, 0)));
            List<byte[]> pairs = new ArrayList<>();
            pairs.add(ref(0, 0, 128, 16, style.titleRecord, patches(patchText(style.titleText, Ids.STAGES), patchFlag(style.titleText, 6, 1, 5)), null));
            for (int line = 0; line < 4; ++line) {
                // Left shows flags[230 + 2 * line] and right flags[231 + 2 * line]; byte 1 of all
                // three elements comes from flags[53 + line].
                pairs.add(ref(4, 30 + line * 16, 120, 11, pair, patches(patchFlag(left, 6, 1, 230 + line * 2), patchFlag(right, 6, 1, 231 + line * 2),
                        patchFlag(left, 1, 1, 53 + line), patchFlag(versus, 1, 1, 53 + line), patchFlag(right, 1, 1, 53 + line)), null));
            }
            pairs.add(style.button(8, 122, Ids.BACK, item(0, 0, 0, 0, 255, goTo(SELECT, 10), goTo(BACK, 10))));
            // The title shows STAGES with flags[5].
            menu.screens.put(29, screen(0, WHITE, Ids.OK, Ids.BACK, style.softBar, 1, new byte[0], style.page(pairs.toArray(new byte[0][]))));
            // 18: the records, tournamentStats 40..51: flags 0.., opponents' names in text cache 0..3,
            // each record shown while flags[12 + record].
            int recordLabel = menu.element(text(120, 11, Ids.EMPTY, small, CYAN));
            int scored = menu.element(number(2, small, WHITE));
            int conceded = menu.element(number(2, small, WHITE));
            int dash = menu.element(text(8, 11, Ids.DASH, small, WHITE));
            int opponent = menu.element(cachedText(60, 11, 0, 0, small, WHITE));
            int recordRow = menu.record(patches(), group(0, 0, 120, 23, 255, 255, leaf(0, 0, 120, 11, recordLabel, 0),
                    leaf(0, 11, 14, 11, scored, 1), leaf(14, 11, 8, 11, dash, 2), leaf(22, 11, 14, 11, conceded, 0),
                    leaf(38, 11, 30, 11, versus, 2), leaf(70, 11, 50, 11, opponent, 0)));
            List<byte[]> records = new ArrayList<>();
            records.add(style.title(Ids.RECORDS));
            // For each record: the flag of the scored number, the flag of the conceded number (-1
            // for none) and the flag of the opponent's cache index.
            int[][] recordFlags = {{0, -1, 1}, {2, -1, 3}, {5, 6, 7}, {9, 10, 11}};
            for (int i = 0; i < 4; ++i) {
                int shown = 12 + i;
                List<byte[]> entries = new ArrayList<>();
                entries.add(patchText(recordLabel, Ids.RECORD_NAMES + i));
                entries.add(patchFlag(scored, 6, 4, recordFlags[i][0]));
                entries.add(patchFlag(scored, 1, 1, shown));
                if (recordFlags[i][1] >= 0) {
                    entries.add(patchFlag(conceded, 6, 4, recordFlags[i][1]));
                    entries.add(patchFlag(conceded, 1, 1, shown));
                    entries.add(patchFlag(dash, 1, 1, shown));
                } else {
                    // The two single-count records write a literal 0 into byte 1 of the conceded
                    // number and the dash, so neither is drawn.
                    entries.add(patch(conceded, 1, 0));
                    entries.add(patch(dash, 1, 0));
                }
                entries.add(patchFlag(versus, 1, 1, shown));
                entries.add(patchFlag(opponent, 6, 1, recordFlags[i][2]));
                entries.add(patchFlag(opponent, 1, 1, shown));
                // Each record takes two lines, 25 pixels apart from y 20.
                records.add(ref(4, 20 + i * 25, 120, 23, recordRow, patches(entries.toArray(new byte[0][])), null));
            }
            records.add(style.button(8, 124, Ids.BACK, item(0, 0, 0, 0, 255, goBack(SELECT), goBack(BACK))));
            menu.screens.put(18, screen(0, WHITE, Ids.OK, Ids.BACK, style.softBar, 1, new byte[0], style.page(records.toArray(new byte[0][]))));
            // 0: the squad with each player's tournament goals (flags 81..).
            int goals = menu.element(number(2, small, YELLOW));
            // A squad row with its goals; highlighting turns the name and the number black.
            int scorerRow = menu.record(patches(patch(player, 8, BLACK), patch(goals, 5, BLACK)),
                    group(0, 0, 120, 11, row, rowSelected, leaf(4, 0, 96, 11, player, 0), leaf(100, 0, 16, 11, goals, 1)));
            byte[][] squad = new byte[20][];
            for (int i = 0; i < 20; ++i) {
                int[] step = steps(i, 20);
                // Goals come from four bytes of flags[81 + i], the row's fill from flags[10 + i].
                squad[i] = ref(0, i * 11, 120, 11, scorerRow, patches(patchFlag(row, 7, 3, 10 + i), patch(player, 6, i), patchFlag(goals, 6, 4, 81 + i)),
                        item(step[0], step[1], 0, 0, 255, goBack(BACK)));
            }
            // No left soft-key label, since the rows carry no action; Back leaves the screen.
            menu.screens.put(0, screen(0, WHITE, 0, Ids.BACK, style.softBar, 20, new byte[0], scrolling(20, 11, 11),
                    style.page(style.title(Ids.SCORERS), scrollGroup(4, 18, 120, 128, squad))));
            // 27: the end: champions (flags[0] 0) or out.
            int end = menu.element(text(120, 13, Ids.ENDS, 0, YELLOW));
            // ENDS with flags[0]: 0 shows Champions! and 1 Knocked out. Both OK and Back lead to
            // the main menu.
            menu.screens.put(27, screen(0, WHITE, Ids.OK, 0, style.softBar, 1, flag(20, 0x40, 192),
                    style.page(style.title(Ids.TOURNAMENT), team,
                            ref(4, 50, 120, 13, menu.record(patches(), leaf(0, 0, 120, 13, end, 2)), patches(patchFlag(end, 6, 1, 0)), null),
                            style.button(8, 100, Ids.OK, item(0, 0, 0, 0, 255, goTo(SELECT, 2), goTo(BACK, 2))))));
            // 7: about; up and down page the text, and action 71 adds the version on its last page.
            menu.screens.put(7, screen(0, WHITE, Ids.OK, Ids.BACK, style.softBar, 1, new byte[0],
                    style.page(style.title(Ids.ABOUT), ref(4, 20, 120, 108, about, patches(patchText(style.body, Ids.ABOUT_TEXT)), null),
                            style.button(8, 131, Ids.BACK, item(0, 0, 0, 0, 71, goTo(SELECT, 2), goTo(BACK, 2))))));
            return menu;
        }

        /**
         * Menu 3, over the match: the pause screen (default) and a tip (screen 4).
         */
        static Menu match() {
            Menu menu = new Menu();
            Style style = new Style(menu);
            menu.defaultScreen = 0;
            int small = 1;
            // A 120 by 147 panel drawn over the match in place of a full-page background.
            int panel = menu.element(box(120, 147, 0x123C1C, 0xF0D040));
            int heading = menu.element(text(120, 13, Ids.EMPTY, 0, YELLOW));
            // One centred heading record serves both screens, each with its own text.
            int centred = menu.record(patches(), leaf(0, 0, 120, 13, heading, 2));
            int label = menu.element(text(46, 12, Ids.EMPTY, small, WHITE));
            int value = menu.element(text(62, 12, Ids.EMPTY, small, WHITE));
            int option = menu.record(patches(patch(label, 8, BLACK), patch(value, 8, BLACK)),
                    group(0, 0, 112, 14, style.button, style.buttonSelected, leaf(3, 1, 46, 12, label, 0), leaf(47, 1, 62, 12, value, 1)));
            // Cache row 0 gives home at index 16, the clock at 18 and away at 19; the scorer comes
            // from row 1.
            int home = menu.element(cachedText(44, 11, 0, 16, small, WHITE));
            int clock = menu.element(cachedText(32, 11, 0, 18, small, YELLOW));
            int away = menu.element(cachedText(44, 11, 0, 19, small, WHITE));
            int lastGoal = menu.element(text(112, 11, Ids.LAST_GOAL, small, CYAN));
            int scorer = menu.element(cachedText(112, 11, 1, 0, small, WHITE));
            // The tip's body is 112 by 90. Screen 4 shows TIPS with its flag 0, one of ids 120 to
            // 126, and its Select and Back both return to the pause screen.
            int tip = menu.record(patches(), leaf(0, 0, 112, 90, style.body, 0));
            // Sound is flag 0 (state[0], action 1), vibration flag 2 (state[16], action 4); the
            // items that leave the screen, the tip among them, store them first. The right soft key
            // resumes everywhere (command 0).
            byte[][] items = new byte[7][];
            int[] ids = {Ids.RESUME, Ids.SOUND, Ids.VIBRATION, Ids.TACTICS, Ids.SUBSTITUTIONS, Ids.TIP, Ids.QUIT};
            // Resume, Tactics, Substitutes and Quit run commands 0, 2, 3 and 1; Sound and
            // Vibration step flags 0 and 2; the tip stores the flags before it opens screen 4.
            byte[][] scripts = {command(SELECT, 0), increase(SELECT, 0), increase(SELECT, 2), command(SELECT, 2), command(SELECT, 3),
                storeGoTo(SELECT, 4), command(SELECT, 1)};
            for (int i = 0; i < 7; ++i) {
                int[] step = steps(i, 7);
                // Only the Sound and Vibration rows have actions, 1 and 4.
                int action = i == 1 ? 1 : i == 2 ? 4 : 255;
                // Back runs command 0 from every item, so the right soft key resumes the match.
                byte[] item = item(step[0], step[1], 0, 0, action, scripts[i], command(BACK, 0));
                if (i == 1 || i == 2) {
                    // Sound shows OFF with flag 0, vibration OFF with flag 2.
                    items[i] = ref(4, 54 + i * 13, 112, 14, option,
                            patches(patchText(label, ids[i]), patchText(value, Ids.OFF), patchFlag(value, 6, 1, i == 1 ? 0 : 2)), item);
                } else {
                    // Items sit 13 pixels apart from y 54, inside the panel.
                    items[i] = style.button(4, 54 + i * 13, ids[i], item);
                }
            }
            // Flags 0 and 2 are bound to state[0] and state[16], each with limit 2 and wrapping.
            menu.screens.put(0, screen(0, WHITE, Ids.SELECT, Ids.RESUME, style.softBar, 7,
                    concat(flag(0, 0x40 | 0x80 | 2, 0), flag(2, 0x40 | 0x80 | 2, 16)),
                    group(4, 1, 120, 147, panel, 255, ref(0, 2, 120, 13, centred, patches(patchText(heading, Ids.PAUSED)), null),
                            leaf(4, 17, 44, 11, home, 0), leaf(44, 17, 32, 11, clock, 2), leaf(72, 17, 44, 11, away, 1),
                            leaf(4, 29, 112, 11, lastGoal, 0), leaf(4, 40, 112, 11, scorer, 0),
                            items[0], items[1], items[2], items[3], items[4], items[5], items[6])));
            // 4: one of seven tips, chosen by flags[0].
            menu.screens.put(4, screen(0, WHITE, Ids.OK, Ids.BACK, style.softBar, 1, new byte[0],
                    group(4, 1, 120, 147, panel, 255, ref(0, 2, 120, 13, centred, patches(patchText(heading, Ids.TIP)), null),
                            ref(4, 20, 112, 90, tip, patches(patchText(style.body, Ids.TIPS), patchFlag(style.body, 6, 1, 0)), null),
                            style.button(4, 126, Ids.BACK, item(0, 0, 0, 0, 255, goTo(SELECT, 0), goTo(BACK, 0))))));
            return menu;
        }
    }
}
