import javax.microedition.lcdui.Graphics;

/**
 * Statically, the tile-map layers of a level: layer 1 is the visible map drawn from a tileset,
 * layer 3 the collision map that LevelData's physics reads. As an instance, the player of one
 * sprite's animations.
 *
 * Layer data read by loadLayer: cells = cols (u16 LE), rows (u16 LE), then cols * rows bytes, row
 * by row (a tileset frame, or a collision class; 255 is empty); flags = one byte a cell (1 flip x,
 * 2 flip y), or none.
 */
final class TextRenderer
{
    /**
     * Per layer: [0] columns, [1] rows, [2] cell width, [3] cell height, [5] width and [6] height
     * in px, [13] the view's x, [14] its y, [16] and [17] the layer's screen origin.
     */
    static int[][] layers;
    static int[][] viewOffsets;
    private static byte[][] cells;
    private static byte[][] cellFlags;
    private static MenuFont[] tilesets;
    private static boolean[] drawn;
    private static int viewWidth, viewHeight;

    MenuFont owner;
    int x, y;
    /** The palette the animation is drawn with. */
    int state;
    int animIndex;
    int frame;
    private int elapsed;
    private int loops;
    private boolean finished;

    static void init(int viewW, int viewH, int cellW, int cellH)
    {
        viewWidth = viewW;
        viewHeight = viewH;
        layers = new int[4][18];
        viewOffsets = layers;
        cells = new byte[4][];
        cellFlags = new byte[4][];
        tilesets = new MenuFont[4];
        drawn = new boolean[4];
        for (int layer = 0; layer < 4; layer++)
        {
            layers[layer][2] = cellW;
            layers[layer][3] = cellH;
        }
    }

    /** Loads one layer and leaves the others' fields alone; the last four arguments are not used. */
    static void loadLayer(int layer, byte[] cellData, byte[] flagData, byte[] unused, MenuFont tileset, boolean isDrawn, int p7, int p8, int p9)
    {
        int[] fields = layers[layer];
        fields[0] = GameUtil.readShortLittleEndian(cellData, 0);
        fields[1] = GameUtil.readShortLittleEndian(cellData, 2);
        fields[5] = fields[0] * fields[2];
        fields[6] = fields[1] * fields[3];
        cells[layer] = new byte[fields[0] * fields[1]];
        System.arraycopy(cellData, 4, cells[layer], 0, cells[layer].length);
        cellFlags[layer] = flagData != null && flagData.length >= cells[layer].length ? flagData : null;
        tilesets[layer] = tileset;
        drawn[layer] = isDrawn;
    }

    static void freeLayer(int layer)
    {
        if (cells != null)
        {
            cells[layer] = null;
            cellFlags[layer] = null;
            tilesets[layer] = null;
            drawn[layer] = false;
        }
    }

    static void setLayerPosition(int layer, int x, int y)
    {
        layers[layer][13] = x;
        layers[layer][14] = y;
    }

    static int viewOffset(int layer)
    {
        return viewOffsets[layer][14];
    }

    /** The cell's byte, 0..255; outside the map or an unloaded layer reads as empty, 255. */
    static int tileAt(int layer, int col, int row)
    {
        int[] fields = layers[layer];
        if (cells[layer] == null || col < 0 || row < 0 || col >= fields[0] || row >= fields[1])
        {
            return 255;
        }
        return cells[layer][row * fields[0] + col] & 0xFF;
    }

    /** Nothing is kept off screen, so a pause has nothing to let go. */
    static void suspend()
    {
    }

    /**
     * Draws the cells of a layer that fall in the view from screen x, y: a cell lands at its
     * world position minus the view's, as the level objects do.
     */
    static void drawGauge(Graphics g, int x, int y, int layer)
    {
        int[] fields = layers[layer];
        MenuFont tileset = tilesets[layer];
        if (cells[layer] == null || tileset == null || !drawn[layer])
        {
            return;
        }
        int cellW = fields[2], cellH = fields[3];
        int firstCol = Math.max(0, (fields[13] + x) / cellW);
        int lastCol = Math.min(fields[0] - 1, (fields[13] + x + viewWidth) / cellW);
        int firstRow = Math.max(0, (fields[14] + y) / cellH);
        int lastRow = Math.min(fields[1] - 1, (fields[14] + y + viewHeight) / cellH);
        for (int row = firstRow; row <= lastRow; row++)
        {
            for (int col = firstCol; col <= lastCol; col++)
            {
                int cell = cells[layer][row * fields[0] + col] & 0xFF;
                if (cell == 255)
                {
                    continue;
                }
                int flags = cellFlags[layer] == null ? 0 : cellFlags[layer][row * fields[0] + col] & 3;
                // Flipped cells are mirrored about their origin, so they are drawn a cell further on.
                int screenX = col * cellW - fields[13] + ((flags & 1) != 0 ? cellW : 0);
                int screenY = row * cellH - fields[14] + ((flags & 2) != 0 ? cellH : 0);
                tileset.drawFrame(g, cell, screenX, screenY, flags, 0, 0);
            }
        }
    }

    TextRenderer(MenuFont owner, int x, int y)
    {
        this.owner = owner;
        this.x = x;
        this.y = y;
    }

    /** Starts animation anim from its first frame: loops -1 plays it for ever, n plays it n times. */
    void play(int anim, int loops)
    {
        animIndex = anim;
        this.loops = loops;
        frame = 0;
        elapsed = 0;
        finished = false;
    }

    /** Advances by ms through the frames' durations; a finite play ends on its last frame. */
    void update(int ms)
    {
        int[] times = owner.animTimes[animIndex];
        if (finished || times.length == 0)
        {
            return;
        }
        elapsed += ms;
        while (elapsed >= Math.max(1, times[frame]))
        {
            elapsed -= Math.max(1, times[frame]);
            if (++frame < times.length)
            {
                continue;
            }
            if (loops > 0 && --loops == 0)
            {
                frame = times.length - 1;
                finished = true;
                return;
            }
            frame = 0;
        }
    }

    boolean done()
    {
        return finished;
    }

    void apply()
    {
        owner.setPalette(state);
        owner.drawFrame(GameScreen.graphics, animIndex, frame, x, y, 0, 0, 0);
    }

    int frameId()
    {
        return owner.frameIndex(animIndex, frame);
    }
}
