/*
 * Recolours a PNG without decoding its pixels. buildFrame edits a copy of the file in place, and
 * because PNG readers check each chunk's CRC-32, it recomputes the CRC of the palette chunk it
 * changes. The CRC table is built on first use and kept for later calls. createImage turns the
 * edited bytes into an Image, and nextBits gives non-negative random ints.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Builds the colour frames of palette images: each frame is the same PNG with the data of its
 * PLTE chunk taken from the frame-info file. Also hands out random bits.
 */
final class ImageDecoder {
    private static int[] crcTable;
    private static Random random = new Random();

    private ImageDecoder() {
    }

    public static Image createImage(byte[] data) {
        return Image.createImage(data, 0, data.length);
    }

    /**
     * frameInfo holds an 8-byte header, the frame size at bytes 4-5, then one frame-size block a
     * frame: the palette data of that frame. The PNG's own palette is used where the block does
     * not fit it.
     */
    public static byte[] buildFrame(byte[] pixels, byte[] frameInfo, int length, int frame) {
        byte[] png = new byte[length];
        // The copy leaves pixels untouched, so the same pixels can serve every frame.
        System.arraycopy(pixels, 0, png, 0, length);
        // Little-endian, unlike the big-endian chunk fields read with readInt.
        int frameSize = frameInfo[4] & 0xFF | (frameInfo[5] & 0xFF) << 8;
        // Chunks follow the 8-byte signature: length, type, data, CRC.
        int pos = 8;
        while (pos + 8 <= length) {
            int size = readInt(png, pos);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                if (size == frameSize) {
                    // Frame n's block starts at 8 + n * frameSize. Example: frameSize 48 puts
                    // frame 2 at byte 104.
                    System.arraycopy(frameInfo, 8 + frame * frameSize, png, pos + 8, size);
                    // As PNG requires, the CRC covers the type and data but not the length, and is
                    // stored big-endian after the data.
                    int crc = crc(png, pos + 4, size + 4);
                    png[pos + 8 + size] = (byte) (crc >> 24);
                    png[pos + 9 + size] = (byte) (crc >> 16);
                    png[pos + 10 + size] = (byte) (crc >> 8);
                    png[pos + 11 + size] = (byte) crc;
                }
                // Only the first PLTE chunk is looked at; without one, the copy is returned
                // unchanged.
                break;
            }
            pos += size + 12;
        }
        return png;
    }

    public static int nextBits() {
        // >>> 1 clears the sign bit, giving 0 to 2^31 - 1.
        return random.nextInt() >>> 1;
    }

    private static int readInt(byte[] data, int pos) {
        return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
    }

    private static int crc(byte[] data, int start, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; ++n) {
                int c = n;
                for (int k = 0; k < 8; ++k) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int c = -1;
        for (int i = start; i < start + length; ++i) {
            c = crcTable[(c ^ data[i]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }
}
