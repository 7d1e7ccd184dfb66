/*
 * Compiles the text sources in a source directory into numbered binary resource files for the
 * game. main sets the shared source directory and then runs each generator, which parses its own
 * text file and files its byte payloads under a file number and an entry index in the shared files
 * map. Once every generator has run, each file is written under its bare number in ascending
 * order, wrapped by container. Out provides the little-endian writers used throughout and the
 * big-endian ones MIDI needs. Sprite gathers modules, palettes, frames and animations and then
 * serialises them into one blob.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Build step: turns the readable sources in src/res into the game's resource files /1 ... /18,
 * written at the root of the MIDlet jar. Run as: java ResourceBuilder.java SOURCE_DIR OUTPUT_DIR.
 */
public class ResourceBuilder {
    /**
     * Read by lines, so main must set it before any generator runs.
     */
    static File source;
    /**
     * File number to its entries by index; a TreeMap, so files come out in ascending number order
     * whatever order the generators ran in.
     */
    static Map<Integer, List<byte[]>> files = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        source = new File(args[0]);
        File output = new File(args[1]);
        output.mkdirs();
        strings();
        font();
        sprites();
        sounds();
        trigTable();
        levels();
        badge();
        // Each file name is only its number, for example output/4 for the string tables.
        for (Map.Entry<Integer, List<byte[]>> file : files.entrySet()) {
            Files.write(new File(output, String.valueOf(file.getKey())).toPath(), container(file.getValue()));
        }
    }

    /**
     * Reads UTF-8 lines and drops blank ones and comments starting with "# ". The space after '#'
     * matters: font rows such as "#.#" begin with '#' and must be kept.
     */
    static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(new File(source, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("# ")) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Null-pads the entry list up to the index, so entries may arrive in any order. A later put to
     * the same file and entry replaces the earlier payload.
     */
    static void put(int file, int entry, byte[] payload) {
        List<byte[]> entries = files.computeIfAbsent(file, k -> new ArrayList<>());
        while (entries.size() <= entry) {
            entries.add(null);
        }
        entries.set(entry, payload);
    }

    /** u16 LE offset count, u32 LE absolute offsets, then each entry behind one skipped byte. */
    static byte[] container(List<byte[]> entries) {
        Out out = new Out();
        // One offset more than there are entries; the last offset marks the end of the data. With
        // two entries of 3 and 5 bytes, count is 3 and the header is 2 + 12 = 14 bytes. The
        // offsets are then 14, 18 and 24, each entry adding its pad byte.
        int count = entries.size() + 1;
        out.u16(count);
        int offset = 2 + 4 * count;
        for (int i = 0; i <= entries.size(); i++) {
            out.u32(offset);
            if (i < entries.size()) {
                offset += 1 + entries.get(i).length;
            }
        }
        for (byte[] entry : entries) {
            // The pad byte that each offset points at; it is counted in the offset arithmetic
            // above.
            out.u8(0);
            out.bytes(entry);
        }
        return out.toByteArray();
    }

    /** strings.txt: "id text"; ids pick table id >> 10 and index id & 1023. */
    static void strings() throws IOException {
        List<List<String>> tables = new ArrayList<>();
        for (int t = 0; t < 3; t++) {
            tables.add(new ArrayList<>());
        }
        for (String line : lines("strings.txt")) {
            int space = line.indexOf(' ');
            int id = Integer.parseInt(line.substring(0, space));
            // Id 1027 gives table 1 and index 3. Only ids below 3072 fit the three tables; a
            // higher id stops the build with an exception.
            List<String> table = tables.get(id >> 10);
            while (table.size() <= (id & 1023)) {
                // Ids left unused inside a table still get the string "-", so every index up to
                // the highest one is filled.
                table.add("-");
            }
            // The two characters backslash and n in the source become a real line break.
            table.set(id & 1023, line.substring(space + 1).replace("\\n", "\n"));
        }
        for (int t = 0; t < 3; t++) {
            Out out = new Out();
            out.u8(t);
            out.u32(tables.get(t).size());
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            for (String s : tables.get(t)) {
                text.writeBytes(s.getBytes(StandardCharsets.UTF_8));
                // Each u32 is the end offset of its string in the concatenated UTF-8 text. For
                // "ab" and then "c" the offsets are 2 and 3.
                out.u32(text.size());
            }
            out.bytes(text.toByteArray());
            put(4, t, out.toByteArray());
        }
    }

    /**
     * font.txt: a glyph is a line "char C" (or "char space") followed by rows of '#' and '.';
     * lower case letters use the capitals' glyphs.
     */
    static void font() throws IOException {
        List<String> rows = lines("font.txt");
        List<char[]> glyphChars = new ArrayList<>();
        List<List<String>> glyphs = new ArrayList<>();
        for (String row : rows) {
            if (row.startsWith("char ")) {
                String name = row.substring(5);
                glyphChars.add(name.equals("space") ? new char[] {' '} : name.toCharArray());
                glyphs.add(new ArrayList<>());
            } else {
                glyphs.get(glyphs.size() - 1).add(row.trim());
            }
        }
        // Three palettes of one colour each; index 0 is the transparent entry the constructor
        // adds, so '#' pixels take index 1.
        Sprite font = new Sprite(new String[] {"ffffe070", "ffffffff", "ffff6060"});
        short[] charMap = new short[128];
        java.util.Arrays.fill(charMap, (short) -1);
        for (int g = 0; g < glyphs.size(); g++) {
            List<String> bitmap = glyphs.get(g);
            // The width comes from the glyph's first row, so every row of a glyph is expected to
            // be at least that long.
            int w = bitmap.get(0).length(), h = bitmap.size();
            byte[] pixels = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = (byte) (bitmap.get(y).charAt(x) == '#' ? 1 : 0);
                }
            }
            font.frame(font.module(w, h, pixels), 0, 0);
            for (char c : glyphChars.get(g)) {
                // Each character of a "char" line maps to this glyph. The map only has room for
                // the 128 ASCII codes.
                charMap[c] = (short) g;
                if (c >= 'A' && c <= 'Z') {
                    charMap[Character.toLowerCase(c)] = (short) g;
                }
            }
        }
        Out map = new Out();
        map.u8(0x19);
        map.u16(charMap.length);
        for (short s : charMap) {
            // Unmapped entries of -1 are written as 0xFFFF.
            map.u16(s & 0xFFFF);
        }
        put(2, 0, map.toByteArray());
        put(2, 1, font.toBytes());
    }

    /**
     * sprites.txt: "sprite FILE ENTRY PALETTES" (palettes split by ',', each its ARGB colours
     * split by '/') then lines "frames COUNT W H X Y [COLOUR]" (COUNT frames of one W x H part
     * in colour COLOUR, 1 by default, placed at X, Y from the origin), "part W H X Y [COLOUR]"
     * (one more part of the last frame, drawn over the ones before), "rotset W H" (one frame of
     * 20 centred parts), "tiles A,B,.." (10 x 10 frames, one colour each) and
     * "anims COUNT STEPS FIRST" (COUNT animations whose entry i shows frame
     * FIRST + i % (frames - FIRST)).
     */
    static void sprites() throws IOException {
        Sprite sprite = null;
        int file = 0, entry = 0;
        for (String line : lines("sprites.txt")) {
            String[] f = line.trim().split("\\s+");
            switch (f[0]) {
                case "sprite":
                    // A sprite is only serialised when the next "sprite" line starts or the input
                    // ends, so all the lines in between add to it.
                    if (sprite != null) {
                        put(file, entry, sprite.toBytes());
                    }
                    file = Integer.parseInt(f[1]);
                    entry = Integer.parseInt(f[2]);
                    sprite = new Sprite(f[3].split(","));
                    break;
                case "frames":
                    for (int i = 0; i < Integer.parseInt(f[1]); i++) {
                        // solid reuses an existing module of the same size and colour, so COUNT
                        // identical frames share one module.
                        sprite.frame(sprite.solid(num(f[2]), num(f[3]), f.length > 6 ? num(f[6]) : 1), num(f[4]), num(f[5]));
                    }
                    break;
                case "part":
                    sprite.frames.get(sprite.frames.size() - 1).add(new int[] {sprite.solid(num(f[1]), num(f[2]), f.length > 5 ? num(f[5]) : 1), num(f[3]), num(f[4]), 0});
                    break;
                case "rotset":
                    int w = num(f[1]), h = num(f[2]);
                    int module = sprite.solid(w, h, 1);
                    List<int[]> parts = new ArrayList<>();
                    for (int i = 0; i < 20; i++) {
                        // All 20 parts use the same module, offset by half its size so that the
                        // part is centred on the frame origin.
                        parts.add(new int[] {module, -w / 2, -h / 2, 0});
                    }
                    sprite.frames.add(parts);
                    break;
                case "tiles":
                    String[] tileColours = f[1].split(",");
                    for (String colour : tileColours) {
                        // Tile colours are only appended to palette 0. toBytes sizes every palette
                        // by palette 0 and pads the others with 0.
                        sprite.palettes.get(0).add((int) Long.parseLong(colour, 16));
                        byte[] pixels = new byte[100];
                        java.util.Arrays.fill(pixels, (byte) (sprite.palettes.get(0).size() - 1));
                        sprite.frame(sprite.module(10, 10, pixels), 0, 0);
                    }
                    break;
                case "anims":
                    int first = num(f[3]);
                    for (int a = 0; a < num(f[1]); a++) {
                        List<Integer> frames = new ArrayList<>();
                        for (int i = 0; i < num(f[2]); i++) {
                            // The steps cycle over the frames from FIRST to the last one. With 10
                            // frames, FIRST 6 and 5 steps, this gives 6, 7, 8, 9, 6.
                            frames.add(first + i % (sprite.frames.size() - first));
                        }
                        sprite.anims.add(frames);
                    }
                    break;
                default:
                    throw new IOException("sprites.txt: " + line);
            }
        }
        put(file, entry, sprite.toBytes());
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    /** sounds.txt: one track a line, "NOTE TICKS", each a minimal MIDI file of that one note. */
    static void sounds() throws IOException {
        int entry = 0;
        for (String line : lines("sounds.txt")) {
            String[] f = line.trim().split("\\s+");
            Out track = new Out();
            // Delta time 0, then note-on for the key at velocity 100.
            track.bytes(new byte[] {0, (byte) 0x90, (byte) num(f[0]), 100});
            int ticks = num(f[1]);
            // The note length as a two-byte variable-length delta, so ticks up to 16383 fit. For
            // 200 ticks this writes 0x81 and 0x48.
            track.u8(0x80 | ticks >> 7);
            track.u8(ticks & 0x7F);
            // Note-off for the same key, then delta 0 and the end-of-track meta event.
            track.bytes(new byte[] {(byte) 0x80, (byte) num(f[0]), 0, 0, (byte) 0xFF, 0x2F, 0});
            Out midi = new Out();
            midi.bytes("MThd".getBytes(StandardCharsets.US_ASCII));
            midi.be32(6);
            // Format 0 with one track at 96 ticks per quarter note.
            midi.be16(0);
            midi.be16(1);
            midi.be16(96);
            midi.bytes("MTrk".getBytes(StandardCharsets.US_ASCII));
            midi.be32(track.size());
            midi.bytes(track.toByteArray());
            // Entries are numbered in line order, starting at 0.
            put(3, entry++, midi.toByteArray());
        }
    }

    /** A quarter-wave cosine, 256 * cos(i * 2 pi / 256) for i = 0..64, as an s16 array object. */
    static void trigTable() {
        Out table = new Out();
        table.u8(0x12);
        table.u8(65);
        for (int i = 0; i <= 64; i++) {
            // Runs from 256 at i = 0 down to 0 at i = 64, so no value is negative.
            table.u16((int) Math.round(256 * Math.cos(i * Math.PI / 128)));
        }
        put(5, 0, table.toByteArray());
        // A second entry of two zero bytes.
        put(5, 1, new byte[] {0, 0});
    }

    /** Field widths of each level record's body: 'b' a byte, 's' an s16 LE. */
    static final Map<Integer, String> RECORD_FIELDS = Map.ofEntries(
            Map.entry(203, "bb"), Map.entry(204, "bb"), Map.entry(205, "bbbsssssss"), Map.entry(207, "bssssb"),
            Map.entry(209, "ss"), Map.entry(228, "sssssssssssssssss"), Map.entry(230, "bbb"), Map.entry(232, "bbb"),
            Map.entry(233, "bbbbbssbssss"), Map.entry(240, "bbbssssssbb"), Map.entry(241, "bbbs"));

    /**
     * levels.txt: "layout N" starts a layout; "map" is followed by rows of map characters (legend
     * in the file) up to "end"; every other line is a record "TYPE ID X Y FIELDS...".
     */
    static void levels() throws IOException {
        Map<Character, int[]> legend = new TreeMap<>();
        int layout = -1;
        Out records = null;
        List<String> map = null;
        for (String line : lines("levels.txt")) {
            String[] f = line.trim().split("\\s+");
            // Checked first, so that every line inside a map, even one that looks like a keyword,
            // is taken as a row until "end". Blank lines and "# " lines were already dropped by
            // lines.
            if (map != null && !line.equals("end")) {
                map.add(line);
            } else if (f[0].equals("legend")) {
                // Each map character gets two values, one for each layer.
                legend.put(f[1].charAt(0), new int[] {num(f[2]), num(f[3])});
            } else if (f[0].equals("layout")) {
                if (records != null) {
                    // The previous layout's records are flushed into file 18 before a new layout
                    // starts. The last layout's records are flushed after the loop.
                    put(18, layout, records.toByteArray());
                }
                layout = num(f[1]);
                records = new Out();
            } else if (f[0].equals("map")) {
                map = new ArrayList<>();
            } else if (f[0].equals("end")) {
                for (int layer = 0; layer < 2; layer++) {
                    Out cells = new Out();
                    // Width comes from the first row; each character of every row emits one cell
                    // byte taken from the legend for this layer.
                    cells.u16(map.get(0).length());
                    cells.u16(map.size());
                    for (String row : map) {
                        for (char c : row.toCharArray()) {
                            cells.u8(legend.get(c)[layer]);
                        }
                    }
                    // Layout N fills file 9 + N. Layer 0 goes to entries 0 and 1 and layer 1 to
                    // entries 2 and 3. Each odd entry is a zeroed array with one byte per cell.
                    put(9 + layout, 2 * layer, cells.toByteArray());
                    put(9 + layout, 2 * layer + 1, new byte[map.size() * map.get(0).length()]);
                }
                map = null;
            } else {
                int type = num(f[0]);
                String fields = RECORD_FIELDS.get(type);
                // Record header: the type byte, then ID, X and Y each as u16.
                records.u8(type);
                for (int i = 1; i < 4; i++) {
                    records.u16(num(f[i]));
                }
                for (int i = 0; i < fields.length(); i++) {
                    if (fields.charAt(i) == 'b') {
                        records.u8(num(f[4 + i]));
                    } else {
                        records.u16(num(f[4 + i]));
                    }
                }
            }
        }
        put(18, layout, records.toByteArray());
    }

    /** The "new" badge: a small PNG. */
    static void badge() throws IOException {
        BufferedImage image = new BufferedImage(7, 7, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                // Every pixel is the same opaque colour, so the badge is a solid square.
                image.setRGB(x, y, 0xFFFF3030);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Entry 2 of file 1; no other generator here writes entries 0 or 1 of that file.
        put(1, 2, png.toByteArray());
    }

    /** The sprite blob MenuFont reads. */
    static class Sprite {
        /**
         * Width and height of each module, indexed like modulePixels; module returns the shared
         * index.
         */
        List<int[]> moduleSizes = new ArrayList<>();
        List<byte[]> modulePixels = new ArrayList<>();
        List<List<Integer>> palettes = new ArrayList<>();
        /**
         * Each part is {module, x, y, flags}. toBytes writes every value as one byte, so a
         * negative x or y keeps its low byte and reads back as s8.
         */
        List<List<int[]>> frames = new ArrayList<>();
        List<List<Integer>> anims = new ArrayList<>();

        /** Each palette is its colours as ARGB hex split by '/'; colour 0 is transparent. */
        Sprite(String[] palettes) {
            for (String colours : palettes) {
                List<Integer> palette = new ArrayList<>();
                // Index 0 of every palette is transparent, so the first listed colour is index 1.
                palette.add(0);
                for (String colour : colours.split("/")) {
                    palette.add((int) Long.parseLong(colour, 16));
                }
                this.palettes.add(palette);
            }
        }

        int module(int w, int h, byte[] pixels) {
            moduleSizes.add(new int[] {w, h});
            modulePixels.add(pixels);
            return moduleSizes.size() - 1;
        }

        /** A module filled with one colour, shared by every frame of that size and colour. */
        int solid(int w, int h, int colour) {
            for (int m = 0; m < moduleSizes.size(); m++) {
                byte[] pixels = modulePixels.get(m);
                // A module matches on its size and its first pixel only.
                if (moduleSizes.get(m)[0] == w && moduleSizes.get(m)[1] == h && pixels.length > 0 && pixels[0] == colour) {
                    return m;
                }
            }
            byte[] pixels = new byte[w * h];
            java.util.Arrays.fill(pixels, (byte) colour);
            return module(w, h, pixels);
        }

        void frame(int module, int x, int y) {
            List<int[]> parts = new ArrayList<>();
            parts.add(new int[] {module, x, y, 0});
            frames.add(parts);
        }

        byte[] toBytes() {
            Out out = new Out();
            // Counts and sizes are written as single bytes, so at most 255 of each are
            // representable.
            out.u8(moduleSizes.size());
            for (int[] size : moduleSizes) {
                out.u8(size[0]);
                out.u8(size[1]);
            }
            // Palette 0 sets the colour count; any shorter palette is padded with transparent 0.
            int colours = palettes.get(0).size();
            out.u8(palettes.size());
            out.u8(colours);
            for (List<Integer> palette : palettes) {
                for (int i = 0; i < colours; i++) {
                    out.u32(i < palette.size() ? palette.get(i) : 0);
                }
            }
            for (byte[] pixels : modulePixels) {
                out.bytes(pixels);
            }
            out.u8(frames.size());
            for (List<int[]> parts : frames) {
                out.u8(parts.size());
                for (int[] part : parts) {
                    for (int value : part) {
                        out.u8(value);
                    }
                }
            }
            out.u8(anims.size());
            for (List<Integer> anim : anims) {
                out.u8(anim.size());
                for (int frame : anim) {
                    out.u8(frame);
                    // Every animation step gets a duration of 3.
                    out.u8(3);
                }
            }
            return out.toByteArray();
        }
    }

    static class Out extends ByteArrayOutputStream {
        void u8(int v) {
            // write keeps only the low 8 bits, which is what lets every writer here shift without
            // masking.
            write(v);
        }

        /**
         * Little-endian, low byte first; u32 is two of these, low half first.
         */
        void u16(int v) {
            write(v);
            write(v >> 8);
        }

        void u32(int v) {
            u16(v);
            u16(v >> 16);
        }

        /**
         * Big-endian, as the MIDI header and chunk lengths need.
         */
        void be16(int v) {
            write(v >> 8);
            write(v);
        }

        void be32(int v) {
            be16(v >> 16);
            be16(v);
        }

        void bytes(byte[] b) {
            writeBytes(b);
        }
    }
}
