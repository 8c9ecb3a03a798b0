/**
 * A string of 16-bit characters that can be rewritten in place, so labels such as the score and
 * the clock change without allocating. Any text draws in any font, so the font that the engine
 * names on creation is not kept.
 */
final class Text {
    /**
     * Only the first count characters are the text; chars may be longer, since it grows but never
     * shrinks.
     */
    private char[] chars;
    private int count;

    public Text() {
        chars = new char[16];
    }

    public static Text allocate(int capacity, int font) {
        Text text = new Text();
        // A capacity of 0 still gets one slot; count starts at 0, so the text is empty.
        text.chars = new char[capacity > 0 ? capacity : 1];
        return text;
    }

    public static Text fromString(String s, int font) {
        Text text = allocate(s.length(), font);
        s.getChars(0, s.length(), text.chars, 0);
        text.count = s.length();
        return text;
    }

    public static Text fromChars(char[] source, int start, int length) {
        Text text = allocate(length, 0);
        System.arraycopy(source, start, text.chars, 0, length);
        text.count = length;
        return text;
    }

    /**
     * Copies the characters of other into this text.
     */
    public void set(Text other) {
        // A copy: later changes to other do not reach this text.
        setChars(other.chars, 0, other.count);
    }

    public void setChars(char[] source, int start, int length) {
        // Grows only when too short, and never shrinks.
        if (chars.length < length) {
            chars = new char[length];
        }
        System.arraycopy(source, start, chars, 0, length);
        count = length;
    }

    public Text sub(int start, int length) {
        return fromChars(chars, start, length);
    }

    public int length() {
        return count;
    }

    public short charAt(int i) {
        return (short) chars[i];
    }

    /**
     * Writing past the end lengthens the text, the gap filled with spaces.
     */
    public void setChar(int i, char c) {
        // Example: a text with count 2 and capacity 3 given setChar(4, 'x') grows to 5 slots, gets
        // spaces at 2 and 3, then 'x', and count 5. Writing below count leaves count alone.
        if (i >= chars.length) {
            char[] grown = new char[i + 1];
            System.arraycopy(chars, 0, grown, 0, count);
            chars = grown;
        }
        while (count <= i) {
            chars[count++] = ' ';
        }
        chars[i] = c;
    }

    /**
     * Replaces each placeholder {n} with the text cache[n]. A text without placeholders is
     * returned as it is.
     */
    public Text resolve(Text[] cache) {
        StringBuffer out = null;
        int i = 0;
        while (i < count) {
            char c = chars[i];
            int close = -1;
            if (c == '{') {
                // A placeholder has one or two digits. The scan looks at most three characters
                // past the brace and stops at the first non-digit, so "{12}" counts, but "{123}",
                // "{}" and "{x}" stay as plain text.
                for (int j = i + 1; j < count && j < i + 4; ++j) {
                    if (chars[j] == '}') {
                        close = j;
                        break;
                    }
                    if (chars[j] < '0' || chars[j] > '9') {
                        break;
                    }
                }
            }
            if (close > i + 1) {
                if (out == null) {
                    // The buffer is made at the first placeholder and given everything before it,
                    // so a text with no placeholder allocates nothing.
                    out = new StringBuffer(count + 16);
                    out.append(chars, 0, i);
                }
                int index = Integer.parseInt(new String(chars, i + 1, close - i - 1));
                // An out-of-range index or an empty slot just drops the placeholder. Example: "{1}
                // goals" with cache[1] "Two" gives "Two goals".
                if (index < cache.length && cache[index] != null) {
                    out.append(cache[index].chars, 0, cache[index].count);
                }
                i = close + 1;
            } else {
                if (out != null) {
                    out.append(c);
                }
                ++i;
            }
        }
        if (out == null) {
            return this;
        }
        return fromString(out.toString(), 0);
    }

    public String toString() {
        return new String(chars, 0, count);
    }
}
