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
    static File out;

    // Key bit indices of script entries: left, right, up, down, fire, right soft, left soft.
    static final int LEFT = 0, RIGHT = 1, UP = 2, DOWN = 3, FIRE = 4, BACK = 5, SELECT = 6;
    // Font colour frames
    static final int WHITE = 0, BLACK = 1, YELLOW = 2, GREY = 3, GREEN = 4, RED = 5, CYAN = 6;
    static final int[] COLOURS = {0xFFFFFF, 0x000000, 0xFFE040, 0xB0B0B0, 0x60E060, 0xFF5050, 0x80D0FF};
    static final String[] LANGUAGES = {"en", "de"};

    public static void main(String[] args) throws IOException {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        write("hdr", new byte[]{2, 'e', 'n', 'd', 'e'});
        font("font_bigea", new Font("DejaVu Sans", Font.BOLD, 10), 12);
        font("smallfontea", new Font("DejaVu Sans", Font.PLAIN, 9), 11);
        Texts.write();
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
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics metrics = probe.getGraphics().getFontMetrics(font);
        List<Integer> chars = new ArrayList<>();
        for (int c = 32; c < 256; ++c) {
            if ((c < 127 || c >= 160) && font.canDisplay(c)) {
                chars.add(c);
            }
        }
        int width = 128;
        int x = 0, y = 0;
        int[][] glyphs = new int[chars.size()][5];
        FontRenderContext context = new FontRenderContext(null, false, false);
        for (int i = 0; i < chars.size(); ++i) {
            // A glyph that reaches left of its origin, such as J, gets its cell widened.
            int left = Math.max(0, -font.createGlyphVector(context, String.valueOf((char) (int) chars.get(i))).getPixelBounds(null, 0, 0).x);
            int w = Math.max(1, metrics.charWidth(chars.get(i))) + left;
            if (x + w > width) {
                x = 0;
                y += lineHeight;
            }
            glyphs[i] = new int[]{chars.get(i), x, y, w, left};
            x += w;
        }
        int height = y + lineHeight;
        BufferedImage sheet = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        int ascent = Math.min(metrics.getAscent(), lineHeight - 2);
        for (int[] glyph : glyphs) {
            g.setClip(glyph[1], glyph[2], glyph[3], lineHeight);
            g.drawString(String.valueOf((char) glyph[0]), glyph[1] + glyph[4], glyph[2] + ascent);
        }
        byte[] pixels = new byte[width * height];
        for (int py = 0; py < height; ++py) {
            for (int px = 0; px < width; ++px) {
                pixels[py * width + px] = (byte) ((sheet.getRGB(px, py) & 0xFF) > 127 ? 1 : 0);
            }
        }
        write(name + ".png", png(width, height, pixels, new int[]{0, 0xFFFFFF}));
        ByteArrayOutputStream rff = new ByteArrayOutputStream();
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
        frames.write(new byte[]{'P', 'F', (byte) COLOURS.length, 0, 6, 0, 0, 0});
        for (int colour : COLOURS) {
            frames.write(new byte[]{0, 0, 0, (byte) (colour >> 16), (byte) (colour >> 8), (byte) colour});
        }
        write(name + ".pal", frames.toByteArray());
    }

    static void short16(ByteArrayOutputStream stream, int value) {
        stream.write(value >> 8);
        stream.write(value);
    }

    /**
     * An 8-bit palette PNG; palette index 0 is fully transparent.
     */
    static byte[] png(int width, int height, byte[] pixels, int[] palette) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int32(header, width);
        int32(header, height);
        header.write(new byte[]{8, 3, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; ++i) {
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
        }
        chunk(png, "PLTE", plte);
        chunk(png, "tRNS", new byte[]{0});
        byte[] raw = new byte[(width + 1) * height];
        for (int y = 0; y < height; ++y) {
            System.arraycopy(pixels, y * width, raw, y * (width + 1) + 1, width);
        }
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
        int samples = 800;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write("RIFF".getBytes("US-ASCII"));
        le32(wav, 36 + samples);
        wav.write("WAVEfmt ".getBytes("US-ASCII"));
        le32(wav, 16);
        wav.write(new byte[]{1, 0, 1, 0});
        le32(wav, 8000);
        le32(wav, 8000);
        wav.write(new byte[]{1, 0, 8, 0});
        wav.write("data".getBytes("US-ASCII"));
        le32(wav, samples);
        for (int i = 0; i < samples; ++i) {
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
        static TreeMap<Integer, String[]>[] banks = new TreeMap[4];

        static void add(int bank, int id, String... texts) {
            if (banks[bank] == null) {
                banks[bank] = new TreeMap<>();
            }
            if (texts.length == 1) {
                texts = new String[]{texts[0], texts[0]};
            }
            banks[bank].put(id, texts);
        }

        static void write() throws IOException {
            Ids.define();
            for (int bank = 1; bank < banks.length; ++bank) {
                if (banks[bank] == null) {
                    continue;
                }
                for (int language = 0; language < LANGUAGES.length; ++language) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    short16(data, banks[bank].size());
                    for (Integer id : banks[bank].keySet()) {
                        String text = banks[bank].get(id)[language];
                        short16(data, id);
                        data.write(text.length());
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
     * Text ids. Soft-key labels must stay below 256.
     */
    static class Ids {
        static final int EMPTY = 8, SELECT = 10, BACK = 11, OK = 12, YES = 13, NO = 14;
        static final int LANGUAGE = 20, ENGLISH = 21, GERMAN = 22, SOUND = 24, SOUND_QUESTION = 25;
        static final int MAIN_MENU = 30, PLAY = 31, TOURNAMENT = 32, TEAM = 33, OPTIONS = 34, ABOUT = 35, EXIT = 36;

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
        }
    }

    // ---------------------------------------------------------------- menus

    /**
     * One menu file under construction: elements, shared records and screens, laid out as the
     * engine reads them (16-bit values little-endian).
     */
    static class Menu {
        List<byte[]> elements = new ArrayList<>();
        List<byte[]> records = new ArrayList<>();
        TreeMap<Integer, byte[]> screens = new TreeMap<>();
        int defaultScreen;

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
            int screenCount = screens.lastKey() + 1;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int screenTable = 18;
            int recordIndex = screenTable + 1 + screenCount * 2;
            int dataStart = recordIndex + records.size() * 2;
            int elementBytes = elements.size() * 2;
            for (byte[] element : elements) {
                elementBytes += element.length;
            }
            int fontTable = dataStart + elementBytes;
            byte[] panels = concat(new byte[]{2}, cstring("/font_bigea.png"), cstring("/font_bigea.pal"), cstring(""),
                    cstring("/smallfontea.png"), cstring("/smallfontea.pal"), cstring(""));
            int panelList = fontTable + 12;
            int pos = panelList + panels.length;
            int[] recordOffsets = new int[records.size()];
            for (int i = 0; i < records.size(); ++i) {
                recordOffsets[i] = pos;
                pos += records.get(i).length;
            }
            TreeMap<Integer, Integer> screenOffsets = new TreeMap<>();
            for (Integer screen : screens.keySet()) {
                screenOffsets.put(screen, pos);
                pos += screens.get(screen).length;
            }
            if (pos > 0xFFFF) {
                throw new IllegalStateException("menu too large: " + pos);
            }
            byte[] header = new byte[18];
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
        return bytes(x, x >> 8, y, y >> 8, w, w >> 8, h, h >> 8);
    }

    // Elements

    static int[] box(int w, int h, int fill, int edge) {
        return new int[]{5, 1, w, h, edge >> 16, edge >> 8, edge, fill >> 16, fill >> 8, fill, 0, 0, 0, 0, 0};
    }

    static int[] text(int w, int h, int id, int font, int colour) {
        return new int[]{7, 1, w, h, id >> 8, id, 0, font, colour};
    }

    static int[] cachedText(int w, int h, int row, int index, int font, int colour) {
        return new int[]{7, 1, w, h, 0x80 | row >> 8, row, index, font, colour};
    }

    static int[] wrapped(int w, int h, int id, int font, int colour, int background) {
        return new int[]{8, 1, w, h, id >> 8, id, 0, font, colour, 0, background >> 16, background >> 8, background};
    }

    static int[] number(int digits, int font, int colour) {
        return new int[]{12, 1, digits, 0, font, colour, 0, 0, 0, 0};
    }

    // Nodes

    /**
     * A container: its element (255 none), the element shown instead while its item is
     * highlighted (255 none), then its children, placed relative to it.
     */
    static byte[] group(int x, int y, int w, int h, int element, int selected, byte[]... children) {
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
        return concat(bytes(2), xywh(x, y, w, h), bytes(element, align));
    }

    /**
     * A reference to a shared record with its own patches; an item when item is not null.
     */
    static byte[] ref(int x, int y, int w, int h, int record, byte[] patches, byte[] item) {
        return concat(bytes(item != null ? 0x83 : 3), xywh(x, y, w, h), bytes(record), patches, item != null ? item : new byte[0]);
    }

    // Patch tables

    static byte[] patches(byte[]... entries) {
        return concat(bytes(entries.length), concat(entries));
    }

    /**
     * Writes literal bytes at byte offset of element.
     */
    static byte[] patch(int element, int offset, int... values) {
        return concat(bytes(element, offset - 1, values.length), bytes(values));
    }

    static byte[] patchText(int element, int id) {
        return patch(element, 4, id >> 8, id);
    }

    /**
     * Copies count bytes of flags[flag] to byte offset of element.
     */
    static byte[] patchFlag(int element, int offset, int count, int flag) {
        return bytes(element, offset - 1, 0x80 | count, flag);
    }

    // Items and scripts

    /**
     * An item: cursor steps for up, down, left and right, the action (255 none), then its script.
     */
    static byte[] item(int up, int down, int left, int right, int action, byte[]... entries) {
        int header = (up & 0x3F) | (down & 0x3F) << 6 | (left & 0x3F) << 12 | (right & 0x3F) << 18 | action << 24;
        byte[] script = concat(entries);
        return concat(bytes(header, header >> 8, header >> 16, header >> 24, script.length), script);
    }

    static byte[] op(int key, int op, int value) {
        return bytes(key << 4 | op, value);
    }

    static byte[] goTo(int key, int screen) {
        return op(key, 1, screen);
    }

    static byte[] storeGoTo(int key, int screen) {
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
        return bytes(key << 4 | 7, value, index);
    }

    // Screens

    /**
     * A flag: mode 0x40 binds it to state[value], the low 6 bits are its limit and 0x80 wraps.
     */
    static byte[] flag(int flag, int mode, int value) {
        return bytes(flag, mode, value, value >> 8, value >> 16, value >> 24);
    }

    static byte[] screen(int font, int colour, int left, int right, int background, int itemCount, byte[] flags, byte[] root) {
        return concat(bytes(font, colour, left, right, background, 0x22, itemCount, flags.length), flags, bytes(0, 0, 0, 0), root);
    }

    /**
     * The parts every menu shares: background, title bar, buttons and the soft-key bar.
     */
    static class Style {
        Menu menu;
        int background, titleBar, titleText, softBar, button, buttonSelected, buttonText, body;
        int buttonRecord, titleRecord, bodyRecord;

        Style(Menu menu) {
            this.menu = menu;
            background = menu.element(box(128, 160, 0x1E5A28, 0x1E5A28));
            titleBar = menu.element(box(128, 16, 0x0C2E14, 0x000000));
            titleText = menu.element(text(128, 14, Ids.EMPTY, 0, YELLOW));
            softBar = menu.element(box(128, 12, 0x0C2E14, 0x0C2E14));
            button = menu.element(box(112, 14, 0x2E7A3A, 0x103818));
            buttonSelected = menu.element(box(112, 14, 0xF0D040, 0x806010));
            buttonText = menu.element(text(112, 13, Ids.EMPTY, 0, WHITE));
            body = menu.element(wrapped(120, 40, Ids.EMPTY, 1, WHITE, 0xFFFFFE));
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
            int count = ids.length;
            byte[][] nodes = new byte[count][];
            for (int i = 0; i < count; ++i) {
                int up = i == 0 ? count - 1 : -1;
                int down = i == count - 1 ? -(count - 1) : 1;
                nodes[i] = ref(8, top + i * 17, 112, 14, buttonRecord, patches(patchText(buttonText, ids[i])),
                        item(up, down, 0, 0, actions[i], scripts[i]));
            }
            return nodes;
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
            if (bodyId != 0) {
                children.add(body(22, bodyId));
                top = 70;
            }
            for (byte[] node : buttons(top, ids, actions, scripts)) {
                children.add(node);
            }
            menu.screens.put(number, screen(0, WHITE, left, right, softBar, ids.length, flags, page(children.toArray(new byte[0][]))));
        }
    }

    static class Menus {
        static void write() throws IOException {
            MakeData.write("menu02.bin", startUp().build());
            MakeData.write("menu01.bin", main().build());
        }

        /**
         * Menu 2: the sound question (default) and the language list (screen 1).
         */
        static Menu startUp() {
            Menu menu = new Menu();
            Style style = new Style(menu);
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
         * Menu 1: the main menu.
         */
        static Menu main() {
            Menu menu = new Menu();
            Style style = new Style(menu);
            menu.defaultScreen = 2;
            style.listScreen(2, Ids.MAIN_MENU, 0, Ids.SELECT, 0, new byte[0],
                    new int[]{Ids.PLAY, Ids.TOURNAMENT, Ids.TEAM, Ids.OPTIONS, Ids.ABOUT, Ids.EXIT},
                    new int[]{255, 255, 255, 255, 255, 255},
                    new byte[][][]{{}, {}, {}, {}, {}, {command(SELECT, 1)}});
            return menu;
        }
    }
}
