/*
 * Holds the text state shared by all screens and the fonts that draw it. The strings of every
 * loaded bank sit in one table indexed by id; setLanguage and loadBank overwrite entries in place,
 * and loadString copies one into a Text. A font comes from createFont, becomes current through
 * select and gets its glyph sheet through setImage. measure, drawString, wrap and drawLines all
 * work through that current font and the Graphics given to setGraphics, so all three must be set
 * before drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Languages, text banks and bitmap fonts. A font is an instance of this class: its glyph table
 * comes from a ".rff" file and its glyph sheet, one image a colour, from the menu's panels.
 *
 * "/hdr" is a count byte and then two ASCII letters a language. Bank n of language "xx" is the
 * resource "/xx.tn": a 16-bit count, then entries of a 16-bit id, a 16-bit length and that
 * many 16-bit characters, all big-endian. Ids form one space across the banks.
 *
 * A ".rff" file is the line height, the ascent, a 16-bit glyph count, then per glyph, sorted by
 * character: the 16-bit character, 16-bit x and y in the sheet, and the width.
 */
final class TextRenderer {
    private static String[] languages = new String[0];
    private static int language;
    private static boolean[] banksLoaded = new boolean[8];
    /**
     * One table for all banks, indexed by id; an id past its end grows it to id + 64 entries.
     */
    private static char[][] strings = new char[512][];
    /**
     * Null until select is given a font; setImage, setPalette, getLineHeight and drawLines need it
     * set.
     */
    private static TextRenderer current;
    private static Graphics graphics;

    /**
     * Parallel arrays, one entry per glyph, sorted by character for the binary search in find.
     */
    private char[] codes;
    private short[] glyphX;
    private short[] glyphY;
    private byte[] widths;
    private int lineHeight;
    private int ascent;
    private Image image;

    private TextRenderer() {
    }

    public static void loadHeader(byte[] header) {
        int count = header[0] & 0xFF;
        languages = new String[count];
        for (int i = 0; i < count; ++i) {
            languages[i] = new String(new char[]{(char) header[1 + i * 2], (char) header[2 + i * 2]});
        }
    }

    /**
     * The stored index when it names a language, else -1 - fallback: the phone's language when it
     * is listed, else 0.
     */
    public static int findLanguage(int stored) {
        // A negative result means stored was not a valid index, and -1 - result then gives the
        // suggested one. Example: locale "de-DE" with "de" second in the list gives -2. If a code
        // is listed twice, the last match wins.
        if (stored >= 0 && stored < languages.length) {
            return stored;
        }
        int fallback = 0;
        String locale = System.getProperty("microedition.locale");
        if (locale != null && locale.length() >= 2) {
            String code = locale.substring(0, 2).toLowerCase();
            for (int i = 0; i < languages.length; ++i) {
                if (languages[i].equals(code)) {
                    fallback = i;
                }
            }
        }
        return -1 - fallback;
    }

    /**
     * Switches the language and reloads every bank already loaded.
     */
    public static void setLanguage(int index) {
        // Reloading overwrites ids in place, so an id missing from the new language's file keeps
        // its old text.
        language = index;
        for (int bank = 0; bank < banksLoaded.length; ++bank) {
            if (banksLoaded[bank]) {
                loadBank(bank);
            }
        }
    }

    public static void loadBank(int bank) {
        byte[] data = Resources.loadBytes("/" + languages[language] + ".t" + bank);
        // A missing file leaves the bank unmarked and the table unchanged.
        if (data == null) {
            return;
        }
        banksLoaded[bank] = true;
        // Example: the bytes 00 01, 00 07, 00 02, 00 48, 00 69 make one entry: id 7, the
        // characters 'H' and 'i'.
        int count = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
        int pos = 2;
        for (int i = 0; i < count; ++i) {
            int id = (data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF;
            int length = (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
            pos += 4;
            char[] text = new char[length];
            for (int c = 0; c < length; ++c) {
                text[c] = (char) ((data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF);
                pos += 2;
            }
            if (id >= strings.length) {
                char[][] grown = new char[id + 64][];
                System.arraycopy(strings, 0, grown, 0, strings.length);
                strings = grown;
            }
            strings[id] = text;
        }
    }

    /**
     * Writes text id into text; an unknown id gives an empty text.
     */
    public static void loadString(int id, Text text) {
        char[] chars = id >= 0 && id < strings.length ? strings[id] : null;
        if (chars == null) {
            text.setChars(new char[0], 0, 0);
        } else {
            // The table's array is copied into text, so changing text never changes the table.
            text.setChars(chars, 0, chars.length);
        }
    }

    public static Object createFont(Object unused, byte[] data) {
        TextRenderer font = new TextRenderer();
        font.lineHeight = data[0] & 0xFF;
        font.ascent = data[1] & 0xFF;
        int count = (data[2] & 0xFF) << 8 | data[3] & 0xFF;
        font.codes = new char[count];
        font.glyphX = new short[count];
        font.glyphY = new short[count];
        font.widths = new byte[count];
        int pos = 4;
        for (int i = 0; i < count; ++i) {
            font.codes[i] = (char) ((data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF);
            font.glyphX[i] = (short) ((data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF);
            font.glyphY[i] = (short) ((data[pos + 4] & 0xFF) << 8 | data[pos + 5] & 0xFF);
            font.widths[i] = data[pos + 6];
            pos += 7;
        }
        return font;
    }

    /**
     * Makes font the current one. Anything that is not a font (the MIDlet, at start-up) leaves no
     * font selected.
     */
    public static void select(Object font) {
        if (font instanceof TextRenderer) {
            current = (TextRenderer) font;
        } else {
            current = null;
        }
    }

    /**
     * The glyph sheet of the current font, in the colour it is to be drawn in.
     */
    public static void setImage(Image image) {
        current.image = image;
    }

    /**
     * Colours are the frames of the glyph sheet, chosen through setImage, so a reset to palette 0
     * drops the sheet until the next setImage.
     */
    public static void setPalette(int palette) {
        if (palette == 0) {
            current.image = null;
        }
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public static int getLineHeight() {
        return current.lineHeight;
    }

    /**
     * Returns the index of character c, or -1. Example: with codes {32, 65, 66} and c 66, middle 1
     * holds 65, so low becomes 2, and middle 2 matches.
     */
    private int find(int c) {
        int low = 0;
        int high = codes.length - 1;
        while (low <= high) {
            int middle = (low + high) >> 1;
            if (codes[middle] < c) {
                low = middle + 1;
            } else if (codes[middle] > c) {
                high = middle - 1;
            } else {
                return middle;
            }
        }
        return -1;
    }

    public static int measure(Text text, int start, int length) {
        int width = 0;
        for (int i = start; i < start + length && i < text.length(); ++i) {
            // & 0xFFFF undoes the sign that charAt's short gives to characters above 0x7FFF.
            int glyph = current.find(text.charAt(i) & 0xFFFF);
            if (glyph >= 0) {
                width += current.widths[glyph];
            }
        }
        return width;
    }

    /**
     * Draws with the MIDP anchors: LEFT, HCENTER or RIGHT, and TOP, BASELINE or BOTTOM.
     */
    public static void drawString(Text text, int start, int length, int x, int y, int anchor) {
        TextRenderer font = current;
        // setPalette(0) also stops drawing until the next setImage.
        if (font == null || font.image == null || graphics == null) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // Example: a 40-pixel text anchored HCENTER at x 64 starts at 44.
            x -= measure(text, start, length) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measure(text, start, length);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.lineHeight;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.ascent;
        }
        for (int i = start; i < start + length && i < text.length(); ++i) {
            int glyph = font.find(text.charAt(i) & 0xFFFF);
            if (glyph >= 0) {
                int width = font.widths[glyph];
                // Zero-width glyphs are skipped; the pen moves by each width, so glyphs sit edge
                // to edge.
                if (width > 0) {
                    graphics.drawRegion(font.image, font.glyphX[glyph], font.glyphY[glyph], width, font.lineHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
                }
                x += width;
            }
        }
    }

    /**
     * Breaks text into lines of at most width pixels at spaces; the character breakChar forces a
     * break. lines[0] gets the line count and lines[k] the start of line k (from 1), with one entry
     * past the last line, so that line k is lines[k + 1] - lines[k] - 1 characters long.
     */
    public static void wrap(Text text, int start, int length, short[] lines, int width, int breakChar) {
        // Example: for "ab cd" where "ab c" is too wide, the scan overflows at 'c', backs up to
        // the space at 2, and gives lines {2, 0, 3, 6}, that is "ab" and "cd".
        int end = start + length;
        int count = 0;
        int lineStart = start;
        // count stays below lines.length - 2 so that the closing entry at count + 1 still fits.
        while (lineStart <= end && count < lines.length - 2) {
            int lineEnd = lineStart;
            int lastSpace = -1;
            while (lineEnd < end) {
                int c = text.charAt(lineEnd);
                if (c == breakChar) {
                    break;
                }
                if (c == ' ') {
                    lastSpace = lineEnd;
                }
                // A line breaks only at a space after its first character; a word wider than width
                // is kept whole and runs past width.
                if (measure(text, lineStart, lineEnd + 1 - lineStart) > width && lastSpace > lineStart) {
                    lineEnd = lastSpace;
                    break;
                }
                ++lineEnd;
            }
            lines[++count] = (short) lineStart;
            // Skipping lineEnd drops the space or breakChar that ended the line.
            lineStart = lineEnd + 1;
            // Empty text still yields one line of length 0, and a breakChar at the very end adds
            // an empty last line.
            if (lineEnd >= end) {
                break;
            }
        }
        lines[0] = (short) count;
        // end + 1 lets the same formula give the last line its full length up to end.
        lines[count + 1] = (short) (end + 1);
    }

    /**
     * Draws count lines from line first (from 1), one line height apart.
     */
    public static void drawLines(Text text, short[] lines, int first, int count, int x, int y, int anchor) {
        int height = current.lineHeight;
        // Stops at the last wrapped line even if count asks for more.
        for (int i = 0; i < count && first + i <= lines[0]; ++i) {
            int line = first + i;
            drawString(text, lines[line], lines[line + 1] - lines[line] - 1, x, y + i * height, anchor);
        }
    }
}
