/*
 * Tests the rules of the game's physics, tile layers, sprites, animation, font, scoring and string
 * classes by calling into a running emulator through reflection helpers on Emulator. The class
 * setup starts the emulator once, so every test works on one running game and its shared static
 * state. Tests that rely on GameScreen or LevelData statics set those values first, and the medal
 * test puts levelParams and gameMode back afterwards. Particles come from one helper with fixed
 * trailing constructor arguments, and a hand-built byte blob supplies the sprite for two tests.
 * Positions are in 1/256 px, so 100 * 256 is 100 px.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run on the game's classes as MicroEmulator loaded them. */
public class RulesTest {
    /**
     * Constructor signature of Particle: x, y, pinned, then three ints; the fourth is the mass, as
     * the heavy case in the spring test shows.
     */
    static final Class<?>[] PARTICLE = {int.class, int.class, boolean.class, int.class, int.class, int.class};

    @BeforeClass
    public static void startEmulator() throws Exception {
        // The wait below polls at most 300 times, 50 ms apart, so about 15 s; it never fails on
        // its own, and a test needing sines would fail later instead.
        Emulator.start();
        // The font and the string tables are loaded at the splash, the trig table after it.
        for (int i = 0; i < 300 && Emulator.get("GameScreen", "sines") == null; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Every test particle gets the same mass 10 and the same last two arguments, so only position
     * and pinning vary.
     */
    static Object particle(int x, int y, boolean pinned) throws Exception {
        return Emulator.make("Particle", PARTICLE, x, y, pinned, 10, 140, 0);
    }

    static int field(Object o, String name) throws Exception {
        // getField sees only public fields, so this reads public ints such as x and y and throws
        // NoSuchFieldException for any other.
        return o.getClass().getField(name).getInt(o);
    }

    @Test
    public void particlesFallUnderGravityUpToTheSpeedCap() throws Exception {
        Object p = particle(0, 0, false);
        int maxSpeed = Emulator.getInt("Config", "maxSpeed");
        // 400 steps give the particle time to reach its cap; the check after each step allows one
        // unit over maxSpeed for rounding.
        for (int i = 0; i < 400; i++) {
            Emulator.invoke(p, "addGravity", 0, 102400);
            Emulator.invoke(p, "step", 3);
            assertTrue("capped", (Integer) Emulator.invoke(p, "getVelocityY") <= maxSpeed + 1);
        }
        assertTrue("fell", field(p, "y") > 100 * 256);
        // Two units of slack below the cap, since fixed-point steps need not land on it exactly.
        assertTrue("at the cap", (Integer) Emulator.invoke(p, "getVelocityY") >= maxSpeed - 2);
        Object side = particle(0, 0, false);
        Emulator.invoke(side, "addGravity", 102400, 0);
        Emulator.invoke(side, "step", 3);
        assertTrue("sideways gravity moves it sideways", field(side, "x") > 0);
        // With the same gravity and step, a pinned particle's y must stay at 0.
        Object pinned = particle(0, 0, true);
        Emulator.invoke(pinned, "addGravity", 0, 102400);
        Emulator.invoke(pinned, "step", 3);
        assertEquals("a pinned particle stays", 0, field(pinned, "y"));
    }

    @Test
    public void aCollisionPushesOutOnlyAnApproachingParticle() throws Exception {
        Object ground = particle(0, 0, true);
        Object falling = particle(0, 1000, false);
        Emulator.invoke(falling, "setVelocity", 0, 300);
        // The normal (0, -256) points up, so falling at +300 moves against it and must be pushed
        // back out.
        Emulator.invoke(falling, "collide", ground, 0, -256, 512);
        assertTrue("pushed up", field(falling, "y") < 1000);
        assertTrue("no longer falling", (Integer) Emulator.invoke(falling, "getVelocityY") <= 0);
        Object rising = particle(0, 1000, false);
        Emulator.invoke(rising, "setVelocity", 0, -300);
        // Rising at -300 moves along the normal, away from the ground, so collide must leave both
        // position and velocity alone.
        Emulator.invoke(rising, "collide", ground, 0, -256, 512);
        assertEquals("moving away: untouched", 1000, field(rising, "y"));
        assertEquals(-300, (int) (Integer) Emulator.invoke(rising, "getVelocityY"));
    }

    @Test
    public void aSpringPullsItsEndsBackToTheirRestLength() throws Exception {
        Object a = particle(0, 0, false);
        Object b = particle(100 * 256, 0, false);
        // The spring starts with its ends 100 px apart; since the test later expects a return to
        // 100 px, the rest length is the distance at construction, not the third argument.
        Object spring = Emulator.make("Spring", new Class<?>[] {Emulator.type("Particle"), Emulator.type("Particle"), int.class}, a, b, 60);
        // Stretching b to 150 px after construction leaves a 50 px error for relax to remove.
        b.getClass().getField("x").setInt(b, 150 * 256);
        for (int i = 0; i < 20; i++) {
            Emulator.invoke(spring, "relax");
        }
        int length = field(b, "x") - field(a, "x");
        // Twenty relax calls must bring the length within 3 px of 100 px.
        assertEquals("back near 100 px", 100 * 256, length, 3 * 256);
        Object c = particle(0, 0, true);
        Object d = particle(100 * 256, 0, true);
        Object fixed = Emulator.make("Spring", new Class<?>[] {Emulator.type("Particle"), Emulator.type("Particle"), int.class}, c, d, 60);
        d.getClass().getField("x").setInt(d, 150 * 256);
        // One relax call on two pinned ends must move neither, so d stays at 150 px.
        Emulator.invoke(fixed, "relax");
        assertEquals("two pinned ends stay", 150 * 256, field(d, "x"));
        // A mass above 256 has inverse mass 0, as a pinned end has.
        Object heavy = Emulator.make("Particle", PARTICLE, 0, 0, false, 300, 140, 0);
        Object held = Emulator.make("Spring", new Class<?>[] {Emulator.type("Particle"), Emulator.type("Particle"), int.class}, heavy, c, 60);
        // Moving heavy to -50 px sets an error against the pinned c that relax must not correct.
        heavy.getClass().getField("x").setInt(heavy, -50 * 256);
        Emulator.invoke(held, "relax");
        assertEquals("a heavy end on a pinned one stays", -50 * 256, field(heavy, "x"));
    }

    /** A cells entry for TextRenderer.loadLayer: cols, rows, then the cells row by row. */
    static byte[] cells(int cols, int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Integer division drops any trailing values that do not fill a whole row: cells(4, ...)
        // with 8 values gives 2 rows.
        int rows = values.length / cols;
        // Each count goes out as its low byte and then a zero byte, so counts above 255 cannot be
        // expressed; write keeps only the low 8 bits.
        out.write(cols);
        out.write(0);
        out.write(rows);
        out.write(0);
        for (int v : values) {
            out.write(v);
        }
        return out.toByteArray();
    }

    @Test
    public void tileLayersKeepTheirSizesAndCellsApart() throws Exception {
        Emulator.call("TextRenderer", "init", null, new Class<?>[] {int.class, int.class, int.class, int.class}, 128, 108, 10, 10);
        Class<?>[] load = {int.class, byte[].class, byte[].class, byte[].class, Emulator.type("MenuFont"), boolean.class, int.class, int.class, int.class};
        // Layer 1 is a 4 x 2 grid: a row of 0s over a row of 1s.
        Emulator.call("TextRenderer", "loadLayer", null, load, 1, cells(4, 0, 0, 0, 0, 1, 1, 1, 1), new byte[0], null, null, true, 16, 1, 1);
        int[][] layers = (int[][]) Emulator.get("TextRenderer", "layers");
        // Marks entry 17 of layer 1 so the next load can be checked for leaving another layer's
        // state alone.
        layers[1][17] = 20;
        // Layer 3 is 3 x 3: row 0 is all 255, row 1 is 255, 255, 66, row 2 is all 24.
        Emulator.call("TextRenderer", "loadLayer", null, load, 3, cells(3, 255, 255, 255, 255, 255, 66, 24, 24, 24), new byte[0], null, null, false, 16, 1, 1);
        // Entries 5 and 6 come out as ten times the column and row counts here: 4 x 2 gives 40 and
        // 20, 3 x 3 gives 30 and 30.
        assertEquals(40, layers[1][5]);
        assertEquals(20, layers[1][6]);
        assertEquals("layer 1 keeps its screen origin", 20, layers[1][17]);
        assertEquals(30, layers[3][5]);
        assertEquals(30, layers[3][6]);
        Class<?>[] at = {int.class, int.class, int.class};
        // tileAt takes layer, column, row: column 2 of row 1 is 66, and column 0 of row 2 is 24.
        assertEquals(66, Emulator.call("TextRenderer", "tileAt", null, at, 3, 2, 1));
        assertEquals(24, Emulator.call("TextRenderer", "tileAt", null, at, 3, 0, 2));
        // Column 5 lies past the 3 columns, and reads as 255, the same value the grid uses for
        // empty cells.
        assertEquals("outside reads empty", 255, Emulator.call("TextRenderer", "tileAt", null, at, 3, 5, 0));
        // After setLayerPosition with 7 and -4, viewOffset must return the second value, -4.
        Emulator.call("TextRenderer", "setLayerPosition", null, at, 1, 7, -4);
        assertEquals(-4, Emulator.call("TextRenderer", "viewOffset", null, new Class<?>[] {int.class}, 1));

        // A particle falling into flat ground (class 24, surface at the cell top) is pushed up
        // along the surface's normal.
        Emulator.set("LevelData", "fixedParticle", particle(0, 0, true));
        // A pinned particle is placed in LevelData.fixedParticle before the tile collision runs;
        // the falling particle then starts at (5, 23) px moving down at 200.
        Object p = particle(5 * 256, 23 * 256, false);
        Emulator.invoke(p, "setVelocity", 0, 200);
        assertTrue((Boolean) Emulator.call("LevelData", "collideTile", null, new Class<?>[] {Emulator.type("Particle")}, p));
        // The reported normal is straight up, (0, -256) in the same units collide takes.
        assertEquals(-256, Emulator.getInt("LevelData", "normalY"));
        assertTrue("pushed up", field(p, "y") < 23 * 256);
        // At (5, 5) px the particle is expected in the top row of 255s, so no push is reported.
        Object air = particle(5 * 256, 5 * 256, false);
        assertFalse("an empty cell does not push", (Boolean) Emulator.call("LevelData", "collideTile", null, new Class<?>[] {Emulator.type("Particle")}, air));
    }

    /**
     * A sprite blob: module 0 is 2 x 3 of colour 1; palettes {red}, {blue}; frame 0 places it at
     * -1, -1; frame 1 turns it a quarter at 0, 0; animation 0 shows frames 0, 1 for one and two
     * ticks.
     */
    static Object sprite() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Module block: per the doc comment, one 2 x 3 module.
        b.write(1); b.write(2); b.write(3);
        b.write(2); b.write(2);
        // Two palettes of two colours, written lowest byte first: {transparent, red} and
        // {transparent, blue}.
        for (int argb : new int[] {0, 0xFFFF0000, 0, 0xFF0000FF}) {
            for (int i = 0; i < 4; i++) {
                b.write(argb >>> 8 * i);
            }
        }
        // The module's six pixel indices: five of colour 1, then index 0, transparent.
        b.write(new byte[] {1, 1, 1, 1, 1, 0}, 0, 6);
        b.write(2);
        b.write(new byte[] {1, 0, -1, -1, 0, 1, 0, 0, 0, 4}, 0, 10);
        b.write(new byte[] {1, 2, 0, 1, 1, 2}, 0, 6);
        Object s = Emulator.make("MenuFont", new Class<?>[0]);
        Emulator.invoke(s, "load", b.toByteArray(), 0);
        return s;
    }

    @Test
    public void spriteFramesBoxesAndPalettes() throws Exception {
        // Each call builds a fresh sprite, so palette caching here does not carry over to other
        // tests.
        Object s = sprite();
        // getDeclaredField with setAccessible reaches a field that getField, which sees only
        // public fields, would not.
        java.lang.reflect.Field palettes = s.getClass().getDeclaredField("paletteCount");
        palettes.setAccessible(true);
        assertEquals(2, palettes.getInt(s));
        assertEquals(2, Emulator.invoke(s, "getFrameWidth", 0));
        assertEquals(-1, Emulator.invoke(s, "getFrameX", 0));
        assertEquals("a quarter turn swaps width and height", 3, Emulator.invoke(s, "getFrameWidth", 1));
        assertEquals(2, Emulator.invoke(s, "getFrameHeight", 1));
        // Step 1 of animation 0 is frame 1.
        assertEquals(1, Emulator.invoke(s, "frameIndex", 0, 1));
        int[] box = new int[4];
        Emulator.invoke(s, "drawRotatedFrame", box, 0, 0, 50, 60, 0);
        // Frame 0 drawn at (50, 60) with its (-1, -1) offset spans 49 to 51 across and 59 to 62
        // down, the 2 x 3 module.
        assertArrayEquals(new int[] {49, 59, 51, 62}, box);

        // Only palette 1 is built, so the null for palette 0 below follows.
        Emulator.invoke(s, "buildPaletteCache", 1, 0, -1, -1);
        Emulator.invoke(s, "setCached", true);
        int[] blue = (int[]) Emulator.invoke(s, "getFrameRGB", 0, 1);
        assertEquals(0xFF0000FF, blue[0]);
        // Pixels are in row order, 2 wide: index 5 is row 2, column 1, the transparent index 0.
        assertEquals("the last pixel is transparent", 0, blue[5]);
        assertNull("palette 0 was not prepared", Emulator.invoke(s, "getFrameRGB", 0, 0));
        int[] turned = (int[]) Emulator.invoke(s, "getFrameRGB", 1, 1);
        // Turned, the frame is 3 wide and 2 tall, so index 5 is row 1, column 2 and index 2 is row
        // 0, column 2.
        assertEquals("turned: the transparent pixel moves to row 1, column 2", 0, turned[5]);
        assertEquals(0xFF0000FF, turned[2]);
    }

    @Test
    public void theAnimationPlayerStepsByDurationAndEndsAFinitePlay() throws Exception {
        Object s = sprite();
        Object player = Emulator.make("TextRenderer", new Class<?>[] {Emulator.type("MenuFont"), int.class, int.class}, s, 0, 0);
        Emulator.invoke(player, "play", 0, 1);
        // 39 units stay on frame 0 and the 40th moves on, so one tick is 40 units here; the 80
        // units after it cover frame 1's two ticks.
        Emulator.invoke(player, "update", 39);
        assertEquals(0, Emulator.invoke(player, "frameId"));
        Emulator.invoke(player, "update", 1);
        assertEquals(1, Emulator.invoke(player, "frameId"));
        assertFalse((Boolean) Emulator.invoke(player, "done"));
        Emulator.invoke(player, "update", 80);
        assertTrue((Boolean) Emulator.invoke(player, "done"));
        assertEquals("holds its last frame", 1, Emulator.invoke(player, "frameId"));
        // A count of -1 makes the play loop, so even 1000 units never finish it.
        Emulator.invoke(player, "play", 0, -1);
        Emulator.invoke(player, "update", 1000);
        assertFalse("a looped play never ends", (Boolean) Emulator.invoke(player, "done"));
    }

    @Test
    public void theFontMeasuresAndWrapsText() throws Exception {
        // The font is entry 17 of the game's loaded sprite table, which was loaded at the splash.
        Object font = ((Object[]) Emulator.get("GameScreen", "sprites"))[17];
        int height = (Integer) Emulator.invoke(font, "getFontHeight");
        int spacing = (Integer) Emulator.invoke(font, "getLineSpacing");
        Emulator.invoke(font, "measureString", "AB\nA", null);
        // Two lines give two glyph heights and one line spacing between them.
        assertEquals(2 * height + spacing, Emulator.getInt("MenuFont", "lastTextHeight"));
        assertEquals("two 5 px glyphs and a gap", 11, Emulator.getInt("MenuFont", "lastTextWidth"));
        short[] layout = (short[]) Emulator.invoke(font, "wrapText", "ONE TWO THREE", 40, false);
        // Entry 0 of the layout holds the line count: 2 for this text at 40 px.
        assertEquals(2, layout[0]);
        assertEquals("ONE TWO\nTHREE", Emulator.invoke(font, "wrapToWidth", "ONE TWO THREE", 40));
        assertEquals("a new line always breaks", "A\nB", Emulator.invoke(font, "wrapToWidth", "A\nB", 100));
    }

    @Test
    public void aScoreLevelsHudMedalRisesAtEachMedalsScore() throws Exception {
        // A score level: gold 200, silver 100, bronze 0; the race starts at bronze.
        short[] params = new short[20];
        // Entries 1 and 2 set the gold and silver scores; the doc comment of medalAfter gives the
        // bronze start.
        params[1] = 200;
        params[2] = 100;
        Object oldParams = Emulator.get("GameScreen", "levelParams");
        int oldMode = Emulator.getInt("GameScreen", "gameMode");
        Emulator.set("GameScreen", "levelParams", params);
        Emulator.set("GameScreen", "gameMode", 3);
        // With crashed left true, the award might not count, so it is cleared first.
        Emulator.set("LevelData", "crashed", false);
        assertEquals("90 points keep bronze", 1, medalAfter(0, 90));
        assertEquals("reaching 100 gives silver", 2, medalAfter(90, 10));
        assertEquals("one award past 200 gives gold", 3, medalAfter(0, 250));
        // Restores the shared statics so later tests see the game's own level and mode.
        Emulator.set("GameScreen", "levelParams", oldParams);
        Emulator.set("GameScreen", "gameMode", oldMode);
    }

    @Test
    public void anExpiredScoreFloaterMovesTheOnesBelowItUpOneRow() throws Exception {
        Class<?>[] index = {int.class};
        for (int i = 0; i < 5; i++) {
            // Clears all five floater slots and the count, so the two awards below take fresh
            // slots in a known order.
            Emulator.call("GameScreen", "clearFloater", null, index, i);
        }
        Emulator.set("GameScreen", "floaterCount", 0);
        Emulator.set("LevelData", "crashed", false);
        Class<?>[] award = {int.class, int.class, int.class};
        Emulator.call("GameScreen", "addScore", null, award, 2049, 1000, 0);
        Emulator.call("GameScreen", "addScore", null, award, 2049, 2000, 0);
        int[][] floaters = (int[][]) Emulator.get("GameScreen", "floaters");
        int top = -1;
        int below = -1;
        for (int i = 0; i < 5; i++) {
            // A slot in use has a non-negative first entry; a cleared one reads -1, as checked
            // below. Entry 2 is the row.
            if (floaters[i][0] >= 0) {
                if (floaters[i][2] == 0) {
                    top = i;
                } else {
                    below = i;
                }
            }
        }
        assertEquals("the second floater is a row below", 1, floaters[below][2]);
        // Setting entry 4 of the top floater to 0 and running one update with a frameDelta of 40
        // expires it.
        floaters[top][4] = 0;
        Emulator.set("GameScreen", "frameDelta", 40);
        Emulator.call("GameScreen", "updateFloaters", null, new Class<?>[0]);
        assertEquals("the expired one is cleared", -1, floaters[top][0]);
        assertEquals("the one below moves up a row", 0, floaters[below][2]);
    }

    /** The HUD medal after one air-time award of points on top of score, from bronze. */
    static int medalAfter(int score, int points) throws Exception {
        Emulator.set("GameScreen", "score", score);
        // Every call starts from bronze, level 1, so the result shows only what this one award
        // did.
        Emulator.set("GameScreen", "medalLevel", 1);
        // The first two arguments are the same as in the floater test; only points changes.
        Emulator.call("GameScreen", "addScore", null, new Class<?>[] {int.class, int.class, int.class}, 2049, 1000, points);
        return Emulator.getInt("GameScreen", "medalLevel");
    }

    @Test
    public void stringTablesTemplatesAndTheTrigTable() throws Exception {
        Class<?>[] id = {int.class};
        assertEquals("Play", Emulator.call("GameScreen", "getString", null, id, 9));
        assertEquals("Select", Emulator.call("GameScreen", "getString", null, id, 1024));
        assertEquals("Checkpoint!", Emulator.call("GameScreen", "getString", null, id, 2066));
        // Id 1000 reads past the table and returns null rather than throwing.
        assertNull("past the table", Emulator.call("GameScreen", "getString", null, id, 1000));
        Class<?>[] format = {String.class, String[].class};
        assertEquals("Buy this vehicle for $5,000?", Emulator.call("GameScreen", "formatString", null, format, "Buy this vehicle for $0?", new String[] {"$5,000"}));
        // $0 is replaced by the first argument, and $$ becomes a single $.
        assertEquals("$$ is a dollar", "1$", Emulator.call("GameScreen", "formatString", null, format, "1$$", new String[0]));
        assertEquals("5,000", Emulator.call("GameScreen", "formatNumber", null, new Class<?>[] {int.class, int.class}, 5000, 0));
        // Index 0 gives 256 and index 64 gives 0, so the table is scaled by 256.
        assertEquals(256, Emulator.call("GameScreen", "sinTable", null, id, 0));
        assertEquals(0, Emulator.call("GameScreen", "sinTable", null, id, 64));
        int length = (Integer) Emulator.call("GameScreen", "vectorLength", null, new Class<?>[] {int.class, int.class}, 3 * 256, 4 * 256);
        // A 3-4 vector must measure 5 px within 2%, since 5 * 256 / 50 is 25 units.
        assertEquals("the vector length", 5 * 256, length, 5 * 256 / 50);
    }
}
