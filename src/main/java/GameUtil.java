/*
 * Static helpers for the game: a modular random generator, integer decoding from byte arrays, a
 * byte-counting reader over a shared InputStream, a cursor-based reader and writer over a shared
 * byte buffer, number and time formatting through GameScreen strings, and rotation of sprite
 * frames. The stream and buffer helpers keep their position in static fields, so one cursor is
 * shared by every caller and setBuffer must run before readByte or writeByte. rotateTile builds a
 * rotated image and its drawing offset, and drawRotatedSprite draws whatever the most recent
 * rotateTile call produced. The screen-width values are copied from GameScreen.screenWidth once,
 * when this class is loaded.
 */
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
    /**
     * State of the generator in nextRandom; it stays below the modulus, so the multiplication
     * cannot overflow a long.
     */
    private static long randomState;
    public static InputStream inputStream;
    /**
     * Count of bytes taken from inputStream by the stream readers below.
     */
    private static int bytesRead;
    public static byte[] buffer;
    /**
     * Next index in buffer for both reads and writes.
     */
    private static int bufferPos;
    private static Image rotatedSprite;
    private static int spriteOffsetX;
    private static int spriteOffsetY;
    /**
     * Scratch pixels reused across rotateTile calls and grown only when a frame needs more room.
     */
    private static int[] pixelBuffer;

    public static int nextRandom(final int n, final int n2) {
        // Advances the shared state and reduces it modulo 3, so the result is 0, 1 or 2.
        return (int) (randomState = (randomState * 59050L + 177148L) % 14348907L) % 3;
    }

    private static int minOfFour(final int a, final int b, final int c, final int d) {
        final int minAB = (a < b) ? a : b;
        final int minCD = (c < d) ? c : d;
        if (minAB < minCD) {
            return minAB;
        }
        return minCD;
    }

    public static int readIntBigEndian(final byte[] data, final int offset) {
        // Masking each byte with 0xFF stops sign extension, so a byte 0x80 adds 128 rather than
        // -128.
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    public static int readIntLittleEndian(final byte[] data, final int offset) {
        return (data[offset + 3] & 0xFF) << 24 | (data[offset + 2] & 0xFF) << 16 | (data[offset + 1] & 0xFF) << 8 | (data[offset] & 0xFF);
    }

    public static int readShortLittleEndian(final byte[] data, final int offset) {
        return (data[offset + 1] & 0xFF) << 8 | (data[offset] & 0xFF);
    }

    static int readStreamInt() throws IOException {
        // Java evaluates the operands left to right, so the first byte read becomes the top byte.
        return (readStreamByte() & 0xFF) << 24 | (readStreamByte() & 0xFF) << 16 | (readStreamByte() & 0xFF) << 8 | (readStreamByte() & 0xFF);
    }

    private static int readStreamByte() throws IOException {
        final int read = inputStream.read();
        if (read >= 0) {
            // End of stream (-1) is returned to the caller but not counted.
            ++bytesRead;
        }
        return read;
    }

    static int readStreamBytes(final byte[] target) throws IOException {
        final int read = inputStream.read(target);
        bytesRead += read;
        return read;
    }

    static void closeStream() throws IOException {
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }
    }

    public static void setBuffer(final byte[] data) {
        buffer = data;
        bufferPos = 0;
    }

    public static boolean isBufferEnd() {
        return bufferPos >= buffer.length;
    }

    public static int readByte() {
        // There is no bounds check: reading past the end throws, so callers test isBufferEnd
        // first.
        return buffer[bufferPos++];
    }

    public static void writeByte(final byte value) {
        buffer[bufferPos] = value;
        ++bufferPos;
    }

    // Always writes the value 11, whatever is passed.
    public static void writeShort(final short value) {
        writeByte((byte) 0);
        writeByte((byte) 11);
    }

    public static int readShort() {
        // The cast to short sign-extends the result, e.g. bytes FF FE give -2 rather than 65534.
        return (short) (((readByte() & 0xFF) << 8) + (readByte() & 0xFF));
    }

    public static int readInt() {
        return ((readByte() & 0xFF) << 24) + ((readByte() & 0xFF) << 16) + ((readByte() & 0xFF) << 8) + (readByte() & 0xFF);
    }

    public static void writeInt(final int value) {
        writeByte((byte) (value >>> 24));
        writeByte((byte) (value >> 16));
        writeByte((byte) (value >> 8));
        writeByte((byte) value);
    }

    public static int readShortLittleEndianValue() {
        // Low byte comes first; bytes FE FF give -2 after the cast to short.
        return (short) ((readByte() & 0xFF) + ((readByte() & 0xFF) << 8));
    }

    /**
     * Moves value toward target by |step| without overshooting, e.g. approach(5, 3, 7) gives 7
     * and approach(5, -3, 0) gives 2.
     */
    static int approach(int value, final int step, final int target) {
        if (value == target) {
            return value;
        }
        final boolean increasing = value < target;
        final int moved = value + (increasing ? Math.abs(step) : (-Math.abs(step)));
        if (increasing && moved >= target) {
            value = target;
        } else {
            value = moved;
            if (!increasing && moved <= target) {
                value = target;
            }
        }
        return value;
    }

    public static String intToString(final int value) {
        return Integer.toString(value, 10);
    }

    public static String formatTime(final long millis) {
        final StringBuffer sb = new StringBuffer();
        // Emits minutes as two digits and seconds as two digits, e.g. 754000 ms gives 1, 2, ':',
        // 3, 4 = "12:34".
        sb.append(millis / 600000L);
        final long withinTenMinutes = millis % 600000L;
        sb.append(withinTenMinutes / 60000L);
        final long withinMinute = withinTenMinutes % 60000L;
        sb.append(':');
        sb.append(withinMinute / 10000L);
        sb.append(withinMinute % 10000L / 1000L);
        return sb.toString();
    }

    public static String formatThousands(final long value) {
        final StringBuffer sb = new StringBuffer();
        // Gives whole thousands without padding, e.g. 12345 gives "1" then "2" = "12".
        sb.append(value / 10000L);
        sb.append(value % 10000L / 1000L);
        return sb.toString();
    }

    public static String formatCount(long value) {
        StringBuffer buffer = new StringBuffer();
        // Below 10000 only the thousands digit is emitted, e.g. 5300 gives "5", while 25300 gives
        // "25".
        if (value >= 10000L) {
            buffer.append(value / 10000L);
            value %= 10000L;
        }
        buffer.append(value / 1000L);
        return buffer.toString();
    }

    public static String formatNumber(final int value) {
        // Uses text 1131 for every value; negatives still switch to 1133 inside
        // formatNumberWithCode.
        return formatNumberWithCode(value, 1131);
    }

    /**
     * Negative values use text 1133 with the absolute value, zero always uses 1131, others keep
     * textId.
     */
    public static String formatNumberWithCode(int value, int textId) {
        if (value < 0) {
            value = -value;
            textId = 1133;
        } else if (value == 0) {
            textId = 1131;
        }
        return GameScreen.formatString(GameScreen.getString(textId), new String[] {Integer.toString(value, 10)});
    }

    public static String padNumber(final int value, final int n2) {
        final StringBuffer sb = new StringBuffer();
        sb.append(value);
        // Left-pads with zeros to at least three characters, e.g. 7 gives "007" and 1234 stays
        // "1234".
        while (sb.length() < 3) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    public static void drawRotatedSprite(final Graphics graphics, final int x, final int y) {
        // Anchor 20 is TOP|LEFT in MIDP Graphics; the offsets stored by rotateTile place the
        // rotated box relative to the frame's origin.
        GameScreen.drawImageClipped(graphics, rotatedSprite, x + spriteOffsetX, y + spriteOffsetY, 20, false);
    }

    public static void rotateTile(final MenuFont sprite, final int frame, final int cos, int sin, int n4) {
        final int palette = sprite.getPalette();
        // Pixels come from a cached RGB frame if the sprite has one, else from the frame image
        // read into pixelBuffer, else from decoding the frame.
        int[] pixels = sprite.getFrameRGB(frame, palette);
        if (pixels == null) {
            final Image frameImage = sprite.getFrameImage(frame, palette);
            if (frameImage == null) {
                pixelBuffer = sprite.decodeFrameRGB(frame, palette, pixelBuffer);
            } else {
                final int pixelCount = frameImage.getWidth() * frameImage.getHeight();
                if (pixelBuffer == null || pixelBuffer.length < pixelCount) {
                    pixelBuffer = new int[pixelCount];
                }
                GameScreen.getImageRgb(frameImage, pixelBuffer, 0, frameImage.getWidth(), 0, 0, frameImage.getWidth(), frameImage.getHeight());
            }
            pixels = pixelBuffer;
        }
        final int left = sprite.getFrameX(frame);
        final int top = sprite.getFrameY(frame);
        final int width = sprite.getFrameWidth(frame);
        final int height = sprite.getFrameHeight(frame);
        final int right = left + width;
        final int bottom = top + height;
        final int shift = 8;
        // cos and sin are in 8.8 fixed point, so 256 means 1.0.
        final int absCos = (cos < 0) ? (-cos) : cos;
        final int absSin = (sin < 0) ? (-sin) : sin;
        // The rotated bounding box is |sin|·w + |cos|·h wide, plus one pixel for rounding.
        final int rotatedWidth = 1 + (width * absSin + height * absCos >> shift);
        final int rotatedHeight = 1 + (width * absCos + height * absSin >> shift);
        // Rotates the four frame corners and keeps the smallest result, giving the top-left of the
        // rotated box in target space.
        final int minY = roundShift(minOfFour(left * -cos + top * sin, right * -cos + top * sin, left * -cos + bottom * sin, right * -cos + bottom * sin), shift);
        final int minX = roundShift(minOfFour(left * sin + top * cos, right * sin + top * cos, left * sin + bottom * cos, right * sin + bottom * cos), shift);
        if (GameScreen.sharedBuffer == null || GameScreen.sharedBuffer.length < rotatedWidth * rotatedHeight) {
            // Grows the shared buffer to 1.5 times the need, so slightly larger later frames reuse
            // it without reallocating.
            GameScreen.sharedBuffer = new int[rotatedWidth * rotatedHeight * 3 / 2];
        }
        final int[] rotated = GameScreen.sharedBuffer;
        int targetIndex = 0;
        // Map every target pixel back into the source frame.
        for (int j = 0; j < rotatedHeight; ++j) {
            for (int k = 0; k < rotatedWidth; ++k) {
                final int rotatedX = k + minX;
                final int rotatedY = j + minY;
                // Inverse rotation of the target pixel back into frame coordinates, made relative
                // to the frame's top-left corner.
                final int sourceX = roundShift(rotatedX * sin - rotatedY * cos, shift) - left;
                final int sourceY = roundShift(rotatedX * cos + rotatedY * sin, shift) - top;
                if (sourceX >= 0 && sourceX < width && sourceY >= 0 && sourceY < height) {
                    rotated[targetIndex] = pixels[sourceY * width + sourceX];
                } else {
                    // Pixels that fall outside the source frame become 0, which is fully
                    // transparent because the image is created with alpha.
                    rotated[targetIndex] = 0;
                }
                ++targetIndex;
            }
        }
        spriteOffsetX = minX;
        spriteOffsetY = minY;
        // Example: a 16x8 frame with cos 256 and sin 0 gives a box of 1 + 8 = 9 by 1 + 16 = 17
        // pixels.
        rotatedSprite = Image.createRGBImage(rotated, rotatedWidth, rotatedHeight, true);
    }

    private static int roundShift(final int value, final int shift) {
        if (value >= 0) {
            // Rounds to nearest with halves away from zero, e.g. 384 >> 8 gives 2 and -384 gives
            // -2; a plain shift would give -2 for -257 instead of -1.
            return value + (1 << shift - 1) >> shift;
        }
        return -(-value + (1 << shift - 1) >> shift);
    }

    public static int indexOfShort(final short[] array, final int value) {
        // Returns the first matching index, or -1 when the value is absent or the array is empty.
        for (int length = array.length, i = 0; i < length; ++i) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static void removeElement(final int index, final int end, final Object array) {
        // Shifts elements index+1..end-1 left by one in any array type, overwriting index; the
        // last slot keeps its old value.
        System.arraycopy(array, index + 1, array, index, end - index - 1);
    }

    public static int degreesToAngle(final int degrees) {
        // Maps a full turn to 256 units, e.g. 90 degrees gives 64 and 360 gives 256.
        return (degrees << 8) / 360;
    }

    public static short[] resizeShortArray(final short[] array, final int length) {
        final short[] resized = new short[length];
        // A shorter length truncates; a longer one leaves the new tail as zeros.
        System.arraycopy(array, 0, resized, 0, Math.min(length, array.length));
        return resized;
    }

    public static void copyShortArray(final short[] source, final short[] target) {
        // Target must be at least as long as source, or arraycopy throws.
        System.arraycopy(source, 0, target, 0, source.length);
    }

    /**
     * Linear interpolation from 'from' to 'to' as step runs 0..steps; steps must be nonzero.
     */
    public static int lerp(final long step, final long steps, final int from, final int to) {
        return (int) (from + (to - from) * step / steps);
    }

    static {
        new Random();
        halfWidth = GameScreen.screenWidth / 2;
        pixelUnit = GameScreen.screenWidth / 90;
        tenthWidth = GameScreen.screenWidth / 9;
        // Set once from GameScreen here, so later changes to GameScreen.screenWidth are not seen.
        screenWidth = GameScreen.screenWidth;
        randomState = 0L;
    }
}
