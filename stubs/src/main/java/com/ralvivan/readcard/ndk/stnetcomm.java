package com.ralvivan.readcard.ndk;

/**
 * Stand-in of the ID-card photo decoder, a binding to a native library that cannot be had here.
 * The real decoder turns the card's compressed photo into a 102 x 126 24-bit BMP image; this
 * stand-in does not decode: it fills the caller's buffer with a placeholder portrait of that size
 * (54-byte header, 126 rows of 308 bytes: a grey head and shoulders on white).
 */
public class stnetcomm {

    private static final int WIDTH = 102;
    private static final int HEIGHT = 126;
    private static final int HEADER = 54;
    private static final int ROW = (WIDTH * 3 + 3) / 4 * 4;

    /**
     * Writes the placeholder portrait into {@code bmp}.
     *
     * @param photo the card's compressed photo (not read)
     * @param bmp   at least 38862 bytes
     * @return 1 when written, 0 when {@code bmp} is too small
     */
    public int getXXX(byte[] photo, byte[] bmp) {
        int size = HEADER + ROW * HEIGHT;
        if (bmp == null || bmp.length < size) {
            return 0;
        }
        put(bmp, 0, 'B' | 'M' << 8, 2);
        put(bmp, 2, size, 4);
        put(bmp, 10, HEADER, 4);
        put(bmp, 14, 40, 4);
        put(bmp, 18, WIDTH, 4);
        put(bmp, 22, HEIGHT, 4);
        put(bmp, 26, 1, 2);
        put(bmp, 28, 24, 2);
        put(bmp, 34, ROW * HEIGHT, 4);
        for (int y = 0; y < HEIGHT; y++) {
            // rows are stored bottom-up
            int top = HEIGHT - 1 - y;
            for (int x = 0; x < WIDTH; x++) {
                double dx = (x - WIDTH / 2.0) / 24;
                double dy = (top - 48) / 30.0;
                boolean head = dx * dx + dy * dy <= 1;
                boolean shoulders = top > 88 && Math.abs(x - WIDTH / 2.0) < 10 + (top - 88) * 1.2;
                int grey = head || shoulders ? 0x80 : 0xFF;
                int at = HEADER + y * ROW + x * 3;
                bmp[at] = (byte) grey;
                bmp[at + 1] = (byte) grey;
                bmp[at + 2] = (byte) grey;
            }
        }
        return 1;
    }

    /** Little-endian {@code count} bytes of {@code value} at {@code at}. */
    private static void put(byte[] bytes, int at, int value, int count) {
        for (int i = 0; i < count; i++) {
            bytes[at + i] = (byte) (value >> (8 * i));
        }
    }
}
