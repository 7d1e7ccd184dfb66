import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: modules (small rectangles of palette indices), frames (lists of modules placed from
 * the frame's origin, each with flags 1 flip x, 2 flip y, 4 turn a quarter) and animations (lists
 * of frames with durations). A sprite whose frames are glyphs is also the bitmap font.
 *
 * Blob layout read by load, all values unsigned bytes unless said:
 * modules M, M x {w, h}; palettes P, colours C, P x C x ARGB (u32 LE); M x w*h pixel indices;
 * frames F, F x {parts n, n x {module, x (s8), y (s8), flags}};
 * animations A, A x {frames k, k x {frame, duration in 40 ms ticks}}.
 */
final class MenuFont
{
    /** When set, GameScreen's drawing wrappers draw into this ARGB buffer instead of Graphics. */
    static int[] renderTarget;
    static int targetOffset, targetWidth, targetHeight;
    static int clipX, clipY, clipWidth, clipHeight;
    /** Size of the text last passed to measureString. */
    static int lastTextWidth, lastTextHeight;
    private static int[] tempBuffer;

    int paletteCount;
    private int[] moduleW, moduleH;
    private byte[][] modulePixels;
    private int[][] palettes;
    /** Module pixels in ARGB per palette, and as Images, built by buildPaletteCache. */
    private int[][][] preparedPixels;
    private Image[][] preparedImages;
    private int palette;
    /** Per frame: module, x, y, flags of each part. */
    private int[][] partModule, partX, partY, partFlags;
    /** Per animation: the frame ids and their durations in ms, read by TextRenderer. */
    int[][] animFrames, animTimes;
    private short[] charMap;
    private int fontHeight = -1;

    void load(byte[] data, int offset)
    {
        int pos = offset;
        int modules = data[pos++] & 0xFF;
        moduleW = new int[modules];
        moduleH = new int[modules];
        for (int m = 0; m < modules; m++)
        {
            moduleW[m] = data[pos++] & 0xFF;
            moduleH[m] = data[pos++] & 0xFF;
        }
        paletteCount = data[pos++] & 0xFF;
        int colours = data[pos++] & 0xFF;
        palettes = new int[paletteCount][colours];
        for (int p = 0; p < paletteCount; p++)
        {
            for (int c = 0; c < colours; c++, pos += 4)
            {
                palettes[p][c] = GameUtil.readIntLittleEndian(data, pos);
            }
        }
        preparedPixels = new int[paletteCount][][];
        preparedImages = new Image[paletteCount][];
        modulePixels = new byte[modules][];
        for (int m = 0; m < modules; m++)
        {
            modulePixels[m] = new byte[moduleW[m] * moduleH[m]];
            System.arraycopy(data, pos, modulePixels[m], 0, modulePixels[m].length);
            pos += modulePixels[m].length;
        }
        int frames = data[pos++] & 0xFF;
        partModule = new int[frames][];
        partX = new int[frames][];
        partY = new int[frames][];
        partFlags = new int[frames][];
        for (int f = 0; f < frames; f++)
        {
            int parts = data[pos++] & 0xFF;
            partModule[f] = new int[parts];
            partX[f] = new int[parts];
            partY[f] = new int[parts];
            partFlags[f] = new int[parts];
            for (int i = 0; i < parts; i++)
            {
                partModule[f][i] = data[pos++] & 0xFF;
                partX[f][i] = data[pos++];
                partY[f][i] = data[pos++];
                partFlags[f][i] = data[pos++] & 0xFF;
            }
        }
        int anims = data[pos++] & 0xFF;
        animFrames = new int[anims][];
        animTimes = new int[anims][];
        for (int a = 0; a < anims; a++)
        {
            int count = data[pos++] & 0xFF;
            animFrames[a] = new int[count];
            animTimes[a] = new int[count];
            for (int i = 0; i < count; i++)
            {
                animFrames[a][i] = data[pos++] & 0xFF;
                animTimes[a][i] = (data[pos++] & 0xFF) * 40;
            }
        }
    }

    /** Turns every module into ARGB pixels in palette p; the other arguments are not used. */
    void buildPaletteCache(int p, int first, int last, int unused)
    {
        if (modulePixels == null)
        {
            return;
        }
        preparedPixels[p] = new int[moduleW.length][];
        preparedImages[p] = new Image[moduleW.length];
        for (int m = 0; m < moduleW.length; m++)
        {
            preparedPixels[p][m] = decodeModule(m, p);
            preparedImages[p][m] = Image.createRGBImage(preparedPixels[p][m], moduleW[m], moduleH[m], true);
        }
    }

    /** Once cached, only the prepared palettes are drawn and the pixel indices are dropped. */
    void setCached(boolean cached)
    {
        if (cached)
        {
            modulePixels = null;
        }
    }

    void setPalette(int p)
    {
        palette = p;
    }

    /** The car body picks its palette, the chosen car, through setFrame. */
    void setFrame(int p)
    {
        palette = p;
    }

    int getPalette()
    {
        return palette;
    }

    private int[] decodeModule(int m, int p)
    {
        byte[] pixels = modulePixels[m];
        int[] colours = palettes[p];
        int[] rgb = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++)
        {
            rgb[i] = colours[pixels[i] & 0xFF];
        }
        return rgb;
    }

    /** The module's pixels in palette p, or null when they can't be had. */
    private int[] modulePixels(int m, int p)
    {
        if (p >= 0 && p < paletteCount && preparedPixels[p] != null)
        {
            return preparedPixels[p][m];
        }
        if (modulePixels == null || p < 0 || p >= paletteCount)
        {
            return null;
        }
        return decodeModule(m, p);
    }

    int frameCount(int anim)
    {
        return animFrames[anim].length;
    }

    int frameIndex(int anim, int aframe)
    {
        int[] frames = animFrames[anim];
        return frames[aframe % frames.length];
    }

    int partCount(int frame)
    {
        return partModule[frame].length;
    }

    int partFrame(int frame, int i)
    {
        return partModule[frame][i];
    }

    int partFlags(int frame, int i, int extra)
    {
        return partFlags[frame][i] ^ extra;
    }

    int partX(int frame, int i)
    {
        return partX[frame][i];
    }

    int partY(int frame, int i)
    {
        return partY[frame][i];
    }

    int partW(int frame, int i)
    {
        return moduleW[partModule[frame][i]];
    }

    int partH(int frame, int i)
    {
        return moduleH[partModule[frame][i]];
    }

    private int partRight(int frame, int i)
    {
        return partX[frame][i] + ((partFlags[frame][i] & 4) != 0 ? partH(frame, i) : partW(frame, i));
    }

    private int partBottom(int frame, int i)
    {
        return partY[frame][i] + ((partFlags[frame][i] & 4) != 0 ? partW(frame, i) : partH(frame, i));
    }

    /** Left edge of the frame's box from its origin. */
    int getFrameX(int frame)
    {
        int left = partCount(frame) == 0 ? 0 : Integer.MAX_VALUE;
        for (int i = 0; i < partCount(frame); i++)
        {
            left = Math.min(left, partX[frame][i]);
        }
        return left;
    }

    int getFrameY(int frame)
    {
        int top = partCount(frame) == 0 ? 0 : Integer.MAX_VALUE;
        for (int i = 0; i < partCount(frame); i++)
        {
            top = Math.min(top, partY[frame][i]);
        }
        return top;
    }

    int getFrameWidth(int frame)
    {
        int right = getFrameX(frame);
        for (int i = 0; i < partCount(frame); i++)
        {
            right = Math.max(right, partRight(frame, i));
        }
        return right - getFrameX(frame);
    }

    int getFrameHeight(int frame)
    {
        int bottom = getFrameY(frame);
        for (int i = 0; i < partCount(frame); i++)
        {
            bottom = Math.max(bottom, partBottom(frame, i));
        }
        return bottom - getFrameY(frame);
    }

    /** Draws nothing: fills r with {left, top, right, bottom} of the frame placed at x, y. */
    void drawRotatedFrame(int[] r, int anim, int aframe, int x, int y, int flags)
    {
        int frame = frameIndex(anim, aframe);
        r[0] = x + getFrameX(frame);
        r[1] = y + getFrameY(frame);
        r[2] = r[0] + getFrameWidth(frame);
        r[3] = r[1] + getFrameHeight(frame);
    }

    /** The frame's pixels in a palette that is prepared, or null. */
    int[] getFrameRGB(int frame, int p)
    {
        if (p < 0 || p >= paletteCount || preparedPixels[p] == null)
        {
            return null;
        }
        return decodeFrameRGB(frame, p, null);
    }

    /** The prepared Image of a frame that is one unturned part, or null. */
    Image getFrameImage(int frame, int p)
    {
        if (p < 0 || p >= paletteCount || preparedImages[p] == null || partCount(frame) != 1 || partFlags[frame][0] != 0)
        {
            return null;
        }
        return preparedImages[p][partModule[frame][0]];
    }

    /** Composes the frame's box into buffer (grown when too small), transparent where no part is. */
    int[] decodeFrameRGB(int frame, int p, int[] buffer)
    {
        int left = getFrameX(frame);
        int top = getFrameY(frame);
        int width = getFrameWidth(frame);
        int height = getFrameHeight(frame);
        if (buffer == null || buffer.length < width * height)
        {
            buffer = new int[width * height];
        }
        for (int i = 0; i < width * height; i++)
        {
            buffer[i] = 0;
        }
        for (int i = 0; i < partCount(frame); i++)
        {
            int[] rgb = partPixels(frame, i, 0, p);
            if (rgb == null)
            {
                continue;
            }
            int w = partRight(frame, i) - partX[frame][i];
            int h = partBottom(frame, i) - partY[frame][i];
            drawRgbToBuffer(buffer, 0, width, height, partX[frame][i] - left, partY[frame][i] - top, rgb, w, h, 1, 0, -1);
        }
        return buffer;
    }

    /** A part's pixels turned and flipped by its own flags combined with extra. */
    private int[] partPixels(int frame, int i, int extra, int p)
    {
        int m = partModule[frame][i];
        int[] rgb = modulePixels(m, p);
        int flags = partFlags[frame][i] ^ extra;
        if (rgb == null || flags == 0)
        {
            return rgb;
        }
        boolean turned = (flags & 4) != 0;
        return transformRgb(rgb, turned ? moduleH[m] : moduleW[m], turned ? moduleW[m] : moduleH[m], flags, null);
    }

    /** Draws frame id frame with its origin at x, y; flags 1 mirrors it about the origin. */
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int offsetX, int offsetY)
    {
        if (frame < 0 || frame >= partModule.length)
        {
            return;
        }
        for (int i = 0; i < partCount(frame); i++)
        {
            drawPart(g, frame, i, x + offsetX, y + offsetY, flags, 0, 0);
        }
    }

    /** Draws step aframe of animation anim with its origin at x, y. */
    void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int offsetX, int offsetY)
    {
        drawFrame(g, frameIndex(anim, aframe), x, y, flags, offsetX, offsetY);
    }

    /** Draws one part of a frame in the current palette, mirrored about the origin by flags 1 and 2. */
    void drawPart(Graphics g, int frame, int part, int x, int y, int flags, int offsetX, int offsetY)
    {
        int[] rgb = partPixels(frame, part, flags & 3, palette);
        if (rgb == null)
        {
            return;
        }
        int w = partRight(frame, part) - partX[frame][part];
        int h = partBottom(frame, part) - partY[frame][part];
        int px = (flags & 1) != 0 ? -partRight(frame, part) : partX[frame][part];
        int py = (flags & 2) != 0 ? -partBottom(frame, part) : partY[frame][part];
        if (renderTarget != null)
        {
            drawRgbToBuffer(renderTarget, targetOffset, targetWidth, targetHeight, x + px + offsetX, y + py + offsetY, rgb, w, h, 1, 0, -1);
            return;
        }
        Image image;
        if ((partFlags[frame][part] ^ flags & 3) == 0 && palette < paletteCount && preparedImages[palette] != null)
        {
            image = preparedImages[palette][partModule[frame][part]];
        }
        else
        {
            image = Image.createRGBImage(rgb, w, h, true);
        }
        g.drawImage(image, x + px + offsetX, y + py + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    // ---- Text ----

    /** charMap[c] is the glyph frame of character c. */
    void setCharMap(short[] charMap)
    {
        this.charMap = charMap;
    }

    private int glyph(char c)
    {
        if (charMap == null || c >= charMap.length || charMap[c] < 0 || charMap[c] >= partModule.length)
        {
            return -1;
        }
        return charMap[c];
    }

    private int charWidth(char c)
    {
        int frame = glyph(c);
        return (frame < 0 ? getFontHeight() / 2 : getFrameWidth(frame)) + 1;
    }

    private int lineWidth(String s, int start, int end)
    {
        int width = 0;
        for (int i = start; i < end; i++)
        {
            width += charWidth(s.charAt(i));
        }
        return width > 0 ? width - 1 : 0;
    }

    /** The tallest glyph, found once: text layout asks for it for every line and space. */
    int getFontHeight()
    {
        if (fontHeight < 0)
        {
            fontHeight = 0;
            for (int f = 0; f < partModule.length; f++)
            {
                fontHeight = Math.max(fontHeight, getFrameHeight(f));
            }
        }
        return fontHeight;
    }

    int getLineSpacing()
    {
        return 2;
    }

    void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        if (s != null)
        {
            drawSubstring(g, s, x, y, anchor, 0, s.length());
        }
    }

    /** Draws s[start, end) as lines split at '\n', each aligned by the anchor, the block too. */
    void drawSubstring(Graphics g, String s, int x, int y, int anchor, int start, int end)
    {
        int lines = 1;
        for (int i = start; i < end; i++)
        {
            if (s.charAt(i) == '\n')
            {
                lines++;
            }
        }
        short[] layout = new short[1 + 2 * lines];
        layout[0] = (short) lines;
        int line = 0;
        layout[1] = (short) start;
        for (int i = start; i < end; i++)
        {
            if (s.charAt(i) == '\n')
            {
                layout[2 + 2 * line] = (short) i;
                line++;
                layout[1 + 2 * line] = (short) (i + 1);
            }
        }
        layout[2 + 2 * line] = (short) end;
        drawWrapped(g, s, layout, x, y, 0, lines, anchor, -1);
    }

    void measureString(String s, short[] unused)
    {
        lastTextWidth = 0;
        int lines = 1;
        int lineStart = 0;
        for (int i = 0; i <= s.length(); i++)
        {
            if (i == s.length() || s.charAt(i) == '\n')
            {
                lastTextWidth = Math.max(lastTextWidth, lineWidth(s, lineStart, i));
                lineStart = i + 1;
                if (i < s.length())
                {
                    lines++;
                }
            }
        }
        lastTextHeight = lines * getFontHeight() + (lines - 1) * getLineSpacing();
    }

    /**
     * Breaks s into lines no wider than width, at spaces where it can and always at '\n'; gives
     * {line count, start0, end0, start1, end1, ...}.
     */
    short[] wrapText(String s, int width, boolean unused)
    {
        short[] layout = new short[1 + 2 * (s.length() + 1)];
        int lines = 0;
        int start = 0;
        while (start <= s.length())
        {
            int end = start;
            int breakAt = -1;
            while (end < s.length() && s.charAt(end) != '\n')
            {
                if (s.charAt(end) == ' ')
                {
                    breakAt = end;
                }
                if (lineWidth(s, start, end + 1) > width && end > start)
                {
                    break;
                }
                end++;
            }
            int next = end + 1;
            if (end < s.length() && s.charAt(end) != '\n' && breakAt > start)
            {
                end = breakAt;
                next = breakAt + 1;
            }
            else if (end < s.length() && s.charAt(end) != '\n')
            {
                next = end;
            }
            layout[1 + 2 * lines] = (short) start;
            layout[2 + 2 * lines] = (short) end;
            lines++;
            start = next;
        }
        layout[0] = (short) lines;
        return layout;
    }

    String wrapToWidth(String s, int width)
    {
        short[] layout = wrapText(s, width, false);
        StringBuffer text = new StringBuffer();
        for (int line = 0; line < layout[0]; line++)
        {
            if (line > 0)
            {
                text.append('\n');
            }
            text.append(s.substring(layout[1 + 2 * line], layout[2 + 2 * line]));
        }
        return text.toString();
    }

    /** Draws lines first .. first + max - 1 of a wrapText layout as a block anchored at x, y. */
    void drawWrapped(Graphics g, String s, short[] layout, int x, int y, int first, int max, int anchor, int unused)
    {
        int last = Math.min(layout[0], first + max);
        int lines = last - first;
        if (lines <= 0)
        {
            return;
        }
        int pitch = getFontHeight() + getLineSpacing();
        int height = lines * pitch - getLineSpacing();
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= height / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= height;
        }
        for (int line = first; line < last; line++, y += pitch)
        {
            int start = layout[1 + 2 * line];
            int end = layout[2 + 2 * line];
            int lineX = x;
            if ((anchor & Graphics.HCENTER) != 0)
            {
                lineX -= lineWidth(s, start, end) / 2;
            }
            else if ((anchor & Graphics.RIGHT) != 0)
            {
                lineX -= lineWidth(s, start, end);
            }
            for (int i = start; i < end; i++)
            {
                int frame = glyph(s.charAt(i));
                if (frame >= 0)
                {
                    drawFrame(g, frame, lineX - getFrameX(frame), y - getFrameY(frame), 0, 0, 0);
                }
                lineX += charWidth(s.charAt(i));
            }
        }
    }

    // ---- Software render target ----

    static int[] getTempBuffer(int[] hint)
    {
        if (tempBuffer == null)
        {
            tempBuffer = new int[128 * 16];
        }
        return tempBuffer;
    }

    private static void plot(int[] dst, int offset, int width, int height, int x, int y, int argb, boolean blend)
    {
        if (x < clipX || y < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight || x < 0 || y < 0 || x >= width || y >= height)
        {
            return;
        }
        int alpha = argb >>> 24;
        if (blend && alpha < 255)
        {
            int old = dst[offset + y * width + x];
            int mixed = 0xff000000;
            for (int shift = 0; shift < 24; shift += 8)
            {
                int a = argb >> shift & 0xFF;
                int b = old >> shift & 0xFF;
                mixed |= (b + (a - b) * alpha / 255) << shift;
            }
            argb = mixed;
        }
        dst[offset + y * width + x] = argb;
    }

    static void drawLineToBuffer(int[] dst, int offset, int width, int height, int x1, int y1, int x2, int y2, int argb)
    {
        int dx = Math.abs(x2 - x1), dy = -Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
        int error = dx + dy;
        while (true)
        {
            plot(dst, offset, width, height, x1, y1, argb, false);
            if (x1 == x2 && y1 == y2)
            {
                return;
            }
            int e2 = 2 * error;
            if (e2 >= dy)
            {
                error += dy;
                x1 += sx;
            }
            if (e2 <= dx)
            {
                error += dx;
                y1 += sy;
            }
        }
    }

    static void fillRectToBuffer(int[] dst, int offset, int width, int height, int x, int y, int w, int h, int argb)
    {
        for (int row = y; row < y + h; row++)
        {
            for (int col = x; col < x + w; col++)
            {
                plot(dst, offset, width, height, col, row, argb, false);
            }
        }
    }

    /** An outline covering w + 1 by h + 1 pixels, as Graphics.drawRect does. */
    static void drawRectToBuffer(int[] dst, int offset, int width, int height, int x, int y, int w, int h, int argb)
    {
        drawLineToBuffer(dst, offset, width, height, x, y, x + w, y, argb);
        drawLineToBuffer(dst, offset, width, height, x, y + h, x + w, y + h, argb);
        drawLineToBuffer(dst, offset, width, height, x, y, x, y + h, argb);
        drawLineToBuffer(dst, offset, width, height, x + w, y, x + w, y + h, argb);
    }

    /**
     * Copies src (w x h after transform) to x, y: alpha 0 copies every pixel, 1 skips transparent
     * ones, 2 blends by their alpha.
     */
    static void drawRgbToBuffer(int[] dst, int offset, int width, int height, int x, int y, int[] src, int w, int h, int alpha, int transform, int unused)
    {
        if (transform != 0)
        {
            src = transformRgb(src, w, h, transform, null);
        }
        boolean target = dst == renderTarget;
        for (int row = 0; row < h; row++)
        {
            for (int col = 0; col < w; col++)
            {
                int argb = src[row * w + col];
                if (alpha != 0 && argb >>> 24 == 0)
                {
                    continue;
                }
                if (target)
                {
                    plot(dst, offset, width, height, x + col, y + row, argb, alpha == 2);
                }
                else if (x + col >= 0 && y + row >= 0 && x + col < width && y + row < height)
                {
                    dst[offset + (y + row) * width + x + col] = argb;
                }
            }
        }
    }

    /**
     * Turns src by transform (4 transpose, then 1 flip x, 2 flip y); w and h are the size of the
     * result.
     */
    static int[] transformRgb(int[] src, int w, int h, int transform, int[] dst)
    {
        if (dst == null || dst.length < w * h)
        {
            dst = new int[w * h];
        }
        boolean turned = (transform & 4) != 0;
        int srcWidth = turned ? h : w;
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int sx = (transform & 1) != 0 ? w - 1 - x : x;
                int sy = (transform & 2) != 0 ? h - 1 - y : y;
                dst[y * w + x] = turned ? src[sx * srcWidth + sy] : src[sy * srcWidth + sx];
            }
        }
        return dst;
    }
}
