import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
    private static int halfWidth;
    private static int pixelUnit;
    private static int tenthWidth;
    public static final int screenWidth;
    private static long randomState;
    public static InputStream inputStream;
    private static int bytesRead;
    public static byte[] buffer;
    private static int bufferPos;
    private static Image rotatedSprite;
    private static int spriteOffsetX;
    private static int spriteOffsetY;
    private static int[] pixelBuffer;

    public static int nextRandom(final int n, final int n2) {
        // A linear congruential step on a long state; the arguments are ignored and the result is
        // always 0, 1 or 2.
        return (int) (randomState = (randomState * 59050L + 177148L) % 14348907L) % 3;
    }

    private static int minOfFour(final int n, final int n2, final int n3, final int n4) {
        final int n5 = (n < n2) ? n : n2;
        final int n6 = (n3 < n4) ? n3 : n4;
        if (n5 < n6) {
            return n5;
        }
        return n6;
    }

    public static int readIntBigEndian(final byte[] array, final int n) {
        return (array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF);
    }

    public static int readIntLittleEndian(final byte[] array, final int n) {
        return (array[n + 3] & 0xFF) << 24 | (array[n + 2] & 0xFF) << 16 | (array[n + 1] & 0xFF) << 8 | (array[n] & 0xFF);
    }

    public static int readShortLittleEndian(final byte[] array, final int n) {
        return (array[n + 1] & 0xFF) << 8 | (array[n] & 0xFF);
    }

    static int readStreamInt() throws IOException {
        return (readStreamByte() & 0xFF) << 24 | (readStreamByte() & 0xFF) << 16 | (readStreamByte() & 0xFF) << 8 | (readStreamByte() & 0xFF);
    }

    private static int readStreamByte() throws IOException {
        final int read = inputStream.read();
        if (read >= 0) {
            ++bytesRead;
        }
        return read;
    }

    static int readStreamBytes(final byte[] array) throws IOException {
        final int read = inputStream.read(array);
        // A read of -1 at end of stream lowers bytesRead by one.
        bytesRead += read;
        return read;
    }

    static void closeStream() throws IOException {
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }
    }

    public static void setBuffer(final byte[] buffer2) {
        buffer = buffer2;
        bufferPos = 0;
    }

    public static boolean isBufferEnd() {
        // True once every byte of the current buffer has been read or written.
        return bufferPos >= buffer.length;
    }

    public static int readByte() {
        // No bounds check; reading past the end throws ArrayIndexOutOfBoundsException.
        return buffer[bufferPos++];
    }

    public static void writeByte(final byte b) {
        buffer[bufferPos] = b;
        ++bufferPos;
    }

    // Always writes the value 11, whatever is passed.
    public static void writeShort(final short n) {
        writeByte((byte) 0);
        writeByte((byte) 11);
    }

    public static int readShort() {
        // Big-endian, with the cast sign-extending to the range -32768..32767.
        return (short) (((readByte() & 0xFF) << 8) + (readByte() & 0xFF));
    }

    public static int readInt() {
        return ((GameUtil.readByte() & 0xFF) << 24) + ((GameUtil.readByte() & 0xFF) << 16) + ((GameUtil.readByte() & 0xFF) << 8) + (GameUtil.readByte() & 0xFF);
    }

    public static void writeInt(final int n) {
        writeByte((byte) (n >>> 24));
        writeByte((byte) (n >> 16));
        writeByte((byte) (n >> 8));
        writeByte((byte) n);
    }

    public static int readShortLittleEndianValue() {
        // Little-endian counterpart of readShort, also sign-extended.
        return (short) ((readByte() & 0xFF) + ((readByte() & 0xFF) << 8));
    }

    /**
     * Moves n toward n3 by |n2| without overshooting, e.g. approach(5, 3, 7) gives 7 and
     * approach(5, -3, 0) gives 2.
     */
    static int approach(int n, final int n2, final int n3) {
        if (n == n3) {
            return n;
        }
        final boolean b = n < n3;
        final int n4 = n + (b ? Math.abs(n2) : (-Math.abs(n2)));
        if (b && n4 >= n3) {
            n = n3;
        } else {
            n = n4;
            if (!b) {
                n = n4;
                if (n4 <= n3) {
                    n = n3;
                }
            }
        }
        return n;
    }

    public static String intToString(final int n) {
        return Integer.toString(n, 10);
    }

    public static String formatTime(final long n) {
        final StringBuffer sb;
        (sb = new StringBuffer()).append(n / 600000L);
        final long n2 = n % 600000L;
        sb.append(n2 / 60000L);
        final long n3 = n2 % 60000L;
        sb.append(':');
        sb.append(n3 / 10000L);
        sb.append(n3 % 10000L / 1000L);
        return sb.toString();
    }

    public static String formatThousands(final long n) {
        final StringBuffer sb;
        (sb = new StringBuffer()).append(n / 10000L);
        sb.append(n % 10000L / 1000L);
        return sb.toString();
    }

    public static String formatCount(long n) {
        StringBuffer buffer = new StringBuffer();
        if (n >= 10000L) {
            buffer.append(n / 10000L);
            n %= 10000L;
        }
        buffer.append(n / 1000L);
        return buffer.toString();
    }

    public static String formatNumber(final int n) {
        return formatNumberWithCode(n, 1131);
    }

    /**
     * Negative values use text 1133 with the absolute value, zero always uses 1131, others keep
     * n2.
     */
    public static String formatNumberWithCode(int n, int n2) {
        if (n < 0) {
            n = -n;
            n2 = 1133;
        } else if (n == 0) {
            n2 = 1131;
        }
        final int abs = n;
        return GameScreen.formatString(GameScreen.getString(n2), new String[] {Integer.toString(n, 10)});
    }

    public static String padNumber(final int n, final int n2) {
        final StringBuffer sb;
        (sb = new StringBuffer()).append(n);
        // Pads with leading zeros to at least three characters; n2 is unused, e.g. 7 becomes
        // "007".
        while (sb.length() < 3) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    public static void drawRotatedSprite(final Graphics graphics, final int n, final int n2) {
        GameScreen.drawImageClipped(graphics, rotatedSprite, n + spriteOffsetX, n2 + spriteOffsetY, 20, false);
    }

    public static void rotateTile(final MenuFont sprite, final int n, final int n2, int n3, int n4) {
        final int palette = sprite.getPalette();
        int[] array;
        // Pixels come from cached RGB, else the frame image, else direct decoding into the shared
        // pixelBuffer.
        if ((array = sprite.getFrameRGB(n, palette)) == null) {
            final Image frameImage = sprite.getFrameImage(n, palette);
            if (frameImage == null) {
                pixelBuffer = sprite.decodeFrameRGB(n, palette, pixelBuffer);
            } else {
                final int n5 = frameImage.getWidth() * frameImage.getHeight();
                if (pixelBuffer == null || pixelBuffer.length < n5) {
                    pixelBuffer = new int[n5];
                }
                GameScreen.getImageRgb(frameImage, pixelBuffer, 0, frameImage.getWidth(), 0, 0, frameImage.getWidth(), frameImage.getHeight());
            }
            array = pixelBuffer;
        }
        final int left = sprite.getFrameX(n);
        final int top = sprite.getFrameY(n);
        final int width = sprite.getFrameWidth(n);
        final int height = sprite.getFrameHeight(n);
        final int n6 = left + width;
        final int n7 = top + height;
        final int n8 = 8;
        // n2 and n3 act as sine and cosine in 8.8 fixed point, so 256 means 1.0.
        final int abs = (n2 < 0) ? (-n2) : n2;
        final int abs2 = (n3 < 0) ? (-n3) : n3;
        // The rotated bounding box is |cos|·w + |sin|·h wide, plus one pixel for rounding.
        final int n10 = 1 + (width * abs2 + height * abs >> n8);
        final int n11 = 1 + (width * abs + height * abs2 >> n8);
        // The minima of the four rotated corners give the top-left of the rotated box, used as the
        // draw offset.
        final int roundShift = roundShift(minOfFour(left * -n2 + top * n3, n6 * -n2 + top * n3, left * -n2 + n7 * n3, n6 * -n2 + n7 * n3), n8);
        final int roundShift2 = roundShift(minOfFour(left * n3 + top * n2, n6 * n3 + top * n2, left * n3 + n7 * n2, n6 * n3 + n7 * n2), n8);
        final int n12 = roundShift2 + 0;
        final int n13 = roundShift + 0;
        if (GameScreen.sharedBuffer == null || GameScreen.sharedBuffer.length < n10 * n11) {
            // Allocates half again the needed size so slightly larger later rotations reuse the
            // buffer.
            GameScreen.sharedBuffer = new int[n10 * n11 * 3 / 2];
        }
        final int[] rotated = GameScreen.sharedBuffer;
        int n14 = 0;
        // Map every target pixel back into the source frame.
        for (int j = 0; j < n11; ++j) {
            for (int k = 0; k < n10; ++k) {
                final int n15 = k + roundShift2;
                final int n16 = j + roundShift;
                final int n17 = roundShift(n15 * n3 - n16 * n2, n8) - left;
                final int n18 = roundShift(n15 * n2 + n16 * n3, n8) - top;
                if (n17 >= 0 && n17 < width && n18 >= 0 && n18 < height) {
                    rotated[n14] = array[n18 * width + n17];
                } else {
                    // Pixels falling outside the source frame stay fully transparent.
                    rotated[n14] = 0;
                }
                ++n14;
            }
        }
        spriteOffsetX = n12;
        spriteOffsetY = n13;
        rotatedSprite = Image.createRGBImage(rotated, n10, n11, true);
    }

    private static int roundShift(final int n, final int n2) {
        if (n >= 0) {
            // Rounds to nearest, with halves away from zero, e.g. 384 >> 8 gives 2 and -384 gives
            // -2.
            return n + (1 << n2 - 1) >> n2;
        }
        return -(-n + (1 << n2 - 1) >> n2);
    }

    public static int indexOfShort(final short[] array, final int n) {
        for (int n2 = array.length, i = 0; i < n2; ++i) {
            if (array[i] == n) {
                return i;
            }
        }
        return -1;
    }

    public static void removeElement(final int n, final int n2, final Object o) {
        final int n3 = n2 - n;
        // Shifts elements n+1..n2-1 left by one in any array type, overwriting index n; the last
        // slot keeps its old value.
        System.arraycopy(o, n + 1, o, n, n3 - 1);
    }

    public static int degreesToAngle(final int n) {
        // Maps 0..360 degrees to 0..256 angle units, e.g. 90 gives 64.
        return (n << 8) / 360;
    }

    public static short[] resizeShortArray(final short[] array, final int n) {
        final short[] array2 = new short[n];
        System.arraycopy(array, 0, array2, 0, Math.min(n, array.length));
        return array2;
    }

    public static void copyShortArray(final short[] array, final short[] array2) {
        System.arraycopy(array, 0, array2, 0, array.length);
    }

    /**
     * Linear interpolation from n3 to n4 as n runs 0..n2; n2 must be nonzero.
     */
    public static int lerp(final long n, final long n2, final int n3, final int n4) {
        return (int) (n3 + (n4 - n3) * n / n2);
    }

    static {
        new Random();
        GameUtil.halfWidth = GameScreen.screenWidth / 2;
        GameUtil.pixelUnit = GameScreen.screenWidth / 90;
        GameUtil.tenthWidth = GameScreen.screenWidth / 9;
        screenWidth = GameScreen.screenWidth;
        GameUtil.randomState = 0L;
    }
}
