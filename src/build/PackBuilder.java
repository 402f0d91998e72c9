// PackBuilder: builds the game's resource packs RP<n>.rp from the readable sources listed by
// <sourceDir>/packs.txt (kinds strings, font, image, spriteimage, sprites, map, enemies, objects,
// midi, empty), and writes the JAD of a built jar. Single file, JDK only, runs headless.
//   java src/build/PackBuilder.java [--skip-missing] <sourceDir> <outDir>
//   java src/build/PackBuilder.java --jad <jarFile> <jadFile>
// --skip-missing builds an empty entry for each missing source file and lists them (not for releases).
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class PackBuilder {
    /**
     * Root directory of the sources, set once at the start of build and resolved against by read
     * for every relative source path.
     */
    static Path src;
    /**
     * Set by main from the flag; build then turns a Missing exception into an empty entry instead
     * of a Fail.
     */
    static boolean skipMissing;
    /**
     * Picked in build before any entry is built: the first font line that has no options, or else
     * the first font listed.
     */
    static String textFont;                                        // glyph file used by image 'text'
    /**
     * Cache keyed by glyph file name, so a file used by several font entries, by image text and by
     * the final character check is parsed and validated only once; only files that pass every
     * check in glyphs() are stored.
     */
    static final Map<String, Glyphs> glyphFiles = new HashMap<>();
    /**
     * A TreeMap, so the final check in build reports the lowest failing code first; strings()
     * fills it and build reads it only after every entry is built.
     */
    static final Map<Integer, String> usedChars = new TreeMap<>(); // char of a text -> where first used

    /**
     * Fail carries a message prefixed with a "file:line" location; main prints it and exits with
     * status 1.
     */
    static class Fail extends RuntimeException { Fail(String m) { super(m); } }
    /**
     * Missing carries the relative path of an absent source; build either rethrows it as a Fail or
     * records it when skipMissing is set.
     */
    static class Missing extends RuntimeException { Missing(String m) { super(m); } }
    /**
     * Returns the exception rather than throwing it, so callers write "throw fail(...)" and the
     * compiler sees that the branch ends there.
     */
    static Fail fail(String at, String msg) { return new Fail(at + ": " + msg); }

    /**
     * JAD mode is chosen only when there are exactly three arguments and the first is --jad; every
     * other call goes through the pack build.
     */
    public static void main(String[] args) throws IOException {
        // Set before any AWT or ImageIO class is loaded, so image encoding works on machines
        // without a display.
        System.setProperty("java.awt.headless", "true");
        try {
            if (args.length == 3 && args[0].equals("--jad")) { jad(Path.of(args[1]), Path.of(args[2])); return; }
            List<String> a = new ArrayList<>(List.of(args));
            // remove returns true only if the flag was present, and it removes just its first
            // occurrence; a second copy stays in the list and makes the size check fail.
            skipMissing = a.remove("--skip-missing");
            if (a.size() != 2) {
                System.err.println("usage: java PackBuilder.java [--skip-missing] <sourceDir> <outDir>\n"
                        + "       java PackBuilder.java --jad <jarFile> <jadFile>");
                // Status 2 marks a usage error, which keeps it apart from status 1 for build
                // errors.
                System.exit(2);
            }
            build(Path.of(a.get(0)), Path.of(a.get(1)));
        } catch (Fail e) {
            System.err.println("PackBuilder: " + e.getMessage());
            System.exit(1);
        }
    }

    // ---- the manifest and the packs ----

    static void build(Path srcDir, Path out) throws IOException {
        // Stored statically because read, cmds and glyphs all resolve paths against it.
        src = srcDir;
        // The whole manifest is parsed before anything is built, so the font scan below can see
        // every line.
        List<Cmd> man = cmds("packs.txt");
        Set<String> fonts = new LinkedHashSet<>();
        // The first pass only collects font sources, so an image whose 'text' command comes
        // earlier in the manifest than the font entry still finds textFont.
        for (Cmd c : man) {
            if (c.t.length < 3 || !c.t[1].equals("font")) continue;
            fonts.add(c.t[2]);
            // Only a font line with exactly three words, that is one without height= or bold, can
            // claim textFont, and the first such line wins.
            if (c.t.length == 3 && textFont == null) textFont = c.t[2];
        }
        // For example, when every font line carries height=12, the first font file listed becomes
        // the text font.
        if (textFont == null && !fonts.isEmpty()) textFont = fonts.iterator().next();
        // Only these two kinds accept options; for any other kind the empty set makes every extra
        // word an error.
        Map<String, Set<String>> allowed = Map.of("font", Set.of("height", "bold"), "spriteimage", Set.of("layer"));
        // Maps pack number to a map of entry index to bytes; both are TreeMaps, so packs and
        // entries come out in ascending order.
        TreeMap<Integer, TreeMap<Integer, byte[]>> packs = new TreeMap<>();
        List<String> missing = new ArrayList<>();
        for (Cmd c : man) {
            if (c.t.length < 2) throw fail(c.at, "expected: <id> <kind> <source> [options]");
            int id = num(c.t[0], c.at);
            // An id is split into pack id>>10 and index id&1023, so ids below 1024 would fall into
            // pack 0.
            if (id < 1024 || id > 65535) throw fail(c.at, "id " + id + " out of range 1024..65535 (pack 0 cannot be read)");
            String kind = c.t[1], file = c.t.length > 2 ? c.t[2] : null;
            Map<String, String> opt = new HashMap<>();
            for (int k = 3; k < c.t.length; k++) {
                // The limit of 2 keeps any further '=' inside the value, and a word without '='
                // maps to the empty string, which is how the bare "bold" flag is stored.
                String[] kv = c.t[k].split("=", 2);
                if (!allowed.getOrDefault(kind, Set.of()).contains(kv[0])) throw fail(c.at, "unknown option " + c.t[k] + " for " + kind);
                opt.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            byte[] data;
            try {
                data = entry(kind, file, opt, c.at);
            } catch (Missing m) {
                // Without --skip-missing, the first absent source stops the whole build.
                if (!skipMissing) throw fail(c.at, "missing source file " + m.getMessage());
                missing.add(id + " " + kind + " " + m.getMessage());
                data = new byte[0];
            }
            // For example, id 2050 goes to pack 2 at index 2; put returns the bytes already stored
            // under that index, and a non-null result means the id was listed twice.
            if (packs.computeIfAbsent(id >> 10, k -> new TreeMap<>()).put(id & 1023, data) != null)
                throw fail(c.at, "id " + id + " is listed twice");
        }
        // Runs only after all strings entries have filled usedChars, so every font file must carry
        // a glyph for every character used in any text; a font whose source is missing is skipped
        // here.
        for (String f : fonts) {
            Glyphs g;
            try { g = glyphs(f); } catch (Missing m) { continue; }
            for (Map.Entry<Integer, String> e : usedChars.entrySet())
                if (!g.map.containsKey(e.getKey()))
                    throw fail(e.getValue(), String.format("character '%c' (U+%04X) has no glyph in %s", e.getKey(), e.getKey(), f));
        }
        Files.createDirectories(out);
        // Old packs are deleted first, so a pack number that is no longer listed does not leave a
        // stale file behind.
        try (DirectoryStream<Path> old = Files.newDirectoryStream(out, "RP*.rp")) { for (Path p : old) Files.delete(p); }
        int count = 0;
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> pe : packs.entrySet()) {
            TreeMap<Integer, byte[]> e = pe.getValue();
            // The entry count runs up to the highest index, so gaps become zero-length entries;
            // for example, indices 0 and 3 give n = 4 with sizes [a, 0, 0, b].
            int n = e.lastKey() + 1, total = 0;
            for (byte[] d : e.values()) total += d.length;
            Buf o = new Buf();
            o.write(1);                                   // flags: sizes are 4 bytes
            // The entry count is written as 16 bits, high byte first, ahead of the size table.
            o.write(n >> 8); o.write(n);
            // One 4-byte big-endian size per slot, matching the flag byte written just above.
            for (int i = 0; i < n; i++) o.be32(e.containsKey(i) ? e.get(i).length : 0);
            for (int i = 0; i < n; i++) o.write(0);       // attributes
            // The total data length comes next, then the data itself; TreeMap.values iterates in
            // ascending index order, which matches the order of the size table.
            o.be32(total);
            for (byte[] d : e.values()) o.write(d, 0, d.length);
            Files.write(out.resolve("RP" + pe.getKey() + ".rp"), o.toByteArray());
            // Counts only the listed entries, not the zero-length gap slots.
            count += e.size();
        }
        System.out.println("PackBuilder: " + packs.size() + " packs, " + count + " entries -> " + out);
        if (!missing.isEmpty()) {
            System.out.println("PackBuilder: " + missing.size() + " missing sources built as empty entries:");
            for (String m : missing) System.out.println("  " + m);
        }
    }

    /**
     * Dispatches one manifest line to its builder; 'empty' must come without a source file and
     * every other kind must have one.
     */
    static byte[] entry(String kind, String f, Map<String, String> o, String at) throws IOException {
        if (kind.equals("empty")) {
            if (f != null) throw fail(at, "empty takes no source");
            return new byte[0];
        }
        if (f == null) throw fail(at, kind + " needs a source file");
        switch (kind) {
            case "strings": return strings(f);
            // A height of 0 tells font() to keep the glyph file's own height; bold is a flag whose
            // presence alone counts.
            case "font": return font(f, o.containsKey("height") ? range(num(o.get("height"), at), 1, 96, "height", at) : 0, o.containsKey("bold"));
            case "image": return image(f);
            // Without layer=, layer 0 is drawn.
            case "spriteimage": return spriteImage(f, o.containsKey("layer") ? num(o.get("layer"), at) : 0, at);
            case "sprites": return sprites(f);
            case "map": return map(f);
            case "enemies": return enemies(f);
            case "objects": return objects(f);
            case "midi": return midi(f);
            default: throw fail(at, "unknown kind " + kind);
        }
    }

    // ---- reading sources ----

    record Cmd(String at, String[] t, String line) {}

    static List<String> read(String rel) {
        // A path that is not a regular file, a directory included, counts as missing rather than
        // as a read error.
        Path p = src.resolve(rel);
        if (!Files.isRegularFile(p)) throw new Missing(rel);
        try {
            // A strict decoder is used, so malformed bytes raise CharacterCodingException instead
            // of being silently replaced.
            String s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Files.readAllBytes(p))).toString();
            // A leading byte-order mark is dropped, so it never shows up in the first line.
            if (s.startsWith("\uFEFF")) s = s.substring(1);
            // The limit of -1 keeps trailing empty strings; for example, "a\nb\n" splits into [a,
            // b, ""], and a lone '\r' stays inside its line.
            List<String> l = new ArrayList<>(Arrays.asList(s.replace("\r\n", "\n").split("\n", -1)));
            // Only one trailing empty string is removed, the one left by the final newline, so a
            // real blank last line survives; strings() relies on this for empty texts.
            if (l.get(l.size() - 1).isEmpty()) l.remove(l.size() - 1);
            return l;
        } catch (CharacterCodingException e) {
            throw fail(rel, "not valid UTF-8");
        } catch (IOException e) {
            throw fail(rel, e.toString());
        }
    }

    // the non-empty lines not starting with '#', split into words
    static List<Cmd> cmds(String rel) {
        // Each Cmd records its location as "file:line" with 1-based numbers, its words, and the
        // stripped line for commands that need the raw text.
        List<Cmd> r = new ArrayList<>();
        List<String> l = read(rel);
        for (int i = 0; i < l.size(); i++) {
            String s = l.get(i).strip();
            // Lines are split on runs of whitespace, so words never come out empty, and a '#' only
            // starts a comment at the start of a stripped line.
            if (!s.isEmpty() && !s.startsWith("#")) r.add(new Cmd(rel + ":" + (i + 1), s.split("\\s+"), s));
        }
        return r;
    }

    static int num(String s, String at) {
        // parseInt accepts a leading '+' or '-', so signed values in sources parse directly.
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { throw fail(at, "not a number: " + s); }
    }

    /**
     * Bounds are inclusive; v is returned so a check can wrap a value inline.
     */
    static int range(int v, int lo, int hi, String what, String at) {
        if (v < lo || v > hi) throw fail(at, what + " " + v + " out of range " + lo + ".." + hi);
        return v;
    }

    /**
     * The count includes the command word itself.
     */
    static void need(Cmd c, int n, String usage) {
        if (c.t.length != n) throw fail(c.at, "expected: " + usage);
    }

    /**
     * "none" gives 0, a fully transparent pixel; any other colour is forced opaque, for example
     * #102030 gives 0xFF102030.
     */
    static int color(String s, String at) {
        if (s.equals("none")) return 0;
        if (!s.matches("#[0-9a-fA-F]{6}")) throw fail(at, "bad colour " + s + " (#rrggbb or none)");
        return 0xFF000000 | Integer.parseInt(s.substring(1), 16);
    }

    /**
     * Byte helpers on top of ByteArrayOutputStream; write(int) keeps only the low 8 bits, so s and
     * be32 cut larger values to their width.
     */
    static class Buf extends ByteArrayOutputStream {
        void b(int v) { write(v); }
        void s(int v) { write(v); write(v >> 8); }               // little-endian short
        /**
         * Big-endian 32 bits, used for the pack header and the MIDI chunk lengths.
         */
        void be32(int v) { write(v >> 24); write(v >> 16); write(v >> 8); write(v); }
        /**
         * ISO-8859-1 gives one byte per character, so the byte count equals s.length() for the
         * texts that strings() has already limited to 0xFF.
         */
        void bytes(String s) { write(s.getBytes(StandardCharsets.ISO_8859_1), 0, s.length()); }
    }

    // ---- strings ----

    static byte[] strings(String f) {
        // Output is each text followed by a line end, closed by a "#" line, with no count in
        // front.
        Buf o = new Buf();
        List<String> l = read(f);
        for (int i = 0; i < l.size(); i++) {
            String s = l.get(i), at = f + ":" + (i + 1);
            for (char ch : s.toCharArray()) {
                if (ch == '#') throw fail(at, "'#' is not allowed in a text (it ends the list)");
                if (ch > 0xFF) throw fail(at, String.format("character '%c' (U+%04X) is not in ISO-8859-1", ch, (int) ch));
                // A text cannot contain these codes, so they stay free for the arrow glyphs that
                // glyphs() requires.
                if (ch >= 0xB1 && ch <= 0xB4) throw fail(at, String.format("character U+%04X is reserved for the arrow glyphs", (int) ch));
                // Rejects C0 controls and the range from DEL up to 0x9F.
                if (ch < 0x20 || ch >= 0x7F && ch < 0xA0) throw fail(at, String.format("control character U+%04X", (int) ch));
                // '~' is not recorded, so fonts are not checked for it; every other character is
                // recorded with the place it first appears.
                if (ch != '~') usedChars.putIfAbsent((int) ch, at);
            }
            // LoadingScreen.loadStrings skips an empty line that follows '\n'; "\r\n" reads as an empty text
            o.bytes(s.isEmpty() ? "\r\n" : s + "\n");
        }
        // The terminator that the '#' check above keeps from appearing inside any text.
        o.bytes("#\n");
        return o.toByteArray();
    }

    // ---- glyphs and fonts ----

    static class Glyphs {
        /**
         * Rows per glyph, set by a 'height' line; 0 until then, which 'chars' rejects.
         */
        int h;
        Map<Object, boolean[][]> map = new HashMap<>();          // key: Integer char code or String name
    }

    /**
     * "0x41" and "A" both give 65, a single character above 0xFF fails, and anything longer, such
     * as "box", stays a String name.
     */
    static Object key(String s, String at) {
        if (s.matches("0x[0-9a-fA-F]{1,2}")) return Integer.parseInt(s.substring(2), 16);
        if (s.codePointCount(0, s.length()) == 1) return range(s.codePointAt(0), 0, 255, "character code", at);
        return s;
    }

    /**
     * Parses a glyph file of 'height', 'chars' blocks and 'compose' lines, then checks that the
     * needed set of glyphs is there; results come from and go to the cache.
     */
    static Glyphs glyphs(String f) {
        Glyphs g = glyphFiles.get(f);
        if (g != null) return g;
        g = new Glyphs();
        List<String> l = read(f);
        for (int i = 0; i < l.size(); i++) {
            String s = l.get(i).strip(), at = f + ":" + (i + 1);
            if (s.isEmpty() || s.startsWith("#")) continue;
            String[] t = s.split("\\s+");
            if (t[0].equals("height") && t.length == 2) {
                g.h = range(num(t[1], at), 1, 64, "height", at);
            } else if (t[0].equals("chars") && t.length > 1) {
                if (g.h == 0) throw fail(at, "'height' must come first");
                // px[k][r] is row r of the k-th glyph named on the header line; the first row
                // fixes a glyph's width and later rows must match it.
                boolean[][][] px = new boolean[t.length - 1][g.h][];
                for (int r = 0; r < g.h; r++) {
                    // The header at list index i is line i+1, so row r, at index i+1+r, is line
                    // i+2+r for error messages.
                    String rat = f + ":" + (i + 2 + r);
                    if (i + 1 + r >= l.size()) throw fail(at, "a block needs " + g.h + " rows");
                    String[] a = l.get(i + 1 + r).strip().split("\\s+");
                    if (a.length != t.length - 1) throw fail(rat, "expected " + (t.length - 1) + " glyphs in the row, found " + a.length);
                    // A row holds only '#' and '.', and from the second row on it must keep the
                    // first row's width.
                    for (int k = 0; k < a.length; k++) {
                        if (!a[k].matches("[#.]+") || r > 0 && a[k].length() != px[k][0].length)
                            throw fail(rat, "bad row for glyph " + t[k + 1] + ": " + a[k]);
                        px[k][r] = new boolean[a[k].length()];
                        for (int c = 0; c < a[k].length(); c++) px[k][r][c] = a[k].charAt(c) == '#';
                    }
                }
                for (int k = 1; k < t.length; k++)
                    if (g.map.put(key(t[k], at), px[k - 1]) != null) throw fail(at, "glyph " + t[k] + " defined twice");
                // Skips the rows just used; with the loop's i++, a header at index 4 with height 8
                // moves on to index 13.
                i += g.h;
            } else if (t[0].equals("compose") && (t.length == 4 || t.length == 5 && t[4].equals("below"))) {
                // Base and mark are looked up by the same key rules, so each may be given as a
                // character, as a hex code or by name.
                boolean[][] b = g.map.get(key(t[2], at)), m = g.map.get(key(t[3], at));
                if (b == null || m == null) throw fail(at, "base or mark not defined before: " + s);
                if (g.map.put(key(t[1], at), compose(b, m, t.length == 5, at)) != null) throw fail(at, "glyph " + t[1] + " defined twice");
            } else {
                throw fail(at, "unknown line: " + s);
            }
        }
        // Every code from 0x20 to 0x7E, every code from 0xC0 to 0xFF, and each sign listed here,
        // which includes the arrow codes U+00B1..U+00B4, must have a glyph.
        String signs = "\u00A1\u00BF\u00AB\u00BB\u00AA\u00BA\u00B7\u00B1\u00B2\u00B3\u00B4";
        for (int c = 0x20; c <= 0xFF; c++)
            if ((c <= 0x7E || c >= 0xC0 || signs.indexOf(c) >= 0) && !g.map.containsKey(c))
                throw fail(f, String.format("no glyph for '%c' (U+%04X)", c, c));
        // The 'box' glyph is required because font() writes it last as the glyph for unknown
        // codes.
        if (!g.map.containsKey("box")) throw fail(f, "no 'box' glyph");
        // A file enters the cache only after every check has passed, so a failing file is never
        // reused.
        glyphFiles.put(f, g);
        return g;
    }

    // the mark, cut to its ink, centred over the base one row above its ink (or just below it)
    static boolean[][] compose(boolean[][] b, boolean[][] m, boolean below, String at) {
        // Ink bounding boxes given as top, left, bottom and right.
        int[] bb = ink(b), mb = ink(m);
        if (bb == null || mb == null) throw fail(at, "base and mark need ink");
        // The mark is centred on the base's full width, not on its ink; for example, base width 7
        // and mark ink width 3 give x = 2.
        int h = b.length, mw = mb[3] - mb[1] + 1, mh = mb[2] - mb[0] + 1, x = (b[0].length - mw) / 2;
        // Above: base ink top 4 and mark height 2 give y = 1, leaving row 3 blank; the result is
        // clamped at 0. Below: the mark starts right under the base's ink.
        int y = below ? bb[2] + 1 : Math.max(0, bb[0] - 1 - mh);
        // x is negative when the mark's ink is wider than the base.
        if (x < 0 || y + mh > h) throw fail(at, "the mark does not fit");
        boolean[][] r = new boolean[h][];
        // Rows are cloned, so the base glyph stored in the map stays unchanged.
        for (int i = 0; i < h; i++) r[i] = b[i].clone();
        for (int i = 0; i < mh; i++)
            for (int j = 0; j < mw; j++) r[y + i][x + j] |= m[mb[0] + i][mb[1] + j];
        return r;
    }

    static int[] ink(boolean[][] p) {                            // top, left, bottom, right
        // Stays null when no pixel is set, which compose reports as an error.
        int[] r = null;
        for (int i = 0; i < p.length; i++)
            for (int j = 0; j < p[i].length; j++)
                if (p[i][j]) {
                    if (r == null) r = new int[]{i, j, i, j};
                    r[0] = Math.min(r[0], i); r[1] = Math.min(r[1], j); r[2] = Math.max(r[2], i); r[3] = Math.max(r[3], j);
                }
        return r;
    }

    static byte[] font(String f, int height, boolean bold) throws IOException {
        // Builds an atlas: the character codes in ascending order and the box last, packed into
        // rows no wider than 256 pixels.
        Glyphs g = glyphs(f);
        List<Integer> codes = new ArrayList<>();
        for (Object k : g.map.keySet()) if (k instanceof Integer) codes.add((Integer) k);
        Collections.sort(codes);
        codes.add(-1);                                            // the box, last: drawn for unknown codes
        // lh is the output line height; a height option scales the glyph rows to it, and otherwise
        // the glyph file's height is kept.
        int lh = height > 0 ? height : g.h, x = 0, y = 0, w = 0;
        int[][] pos = new int[codes.size()][];
        for (int i = 0; i < codes.size(); i++) {
            // The advance is the glyph's width, plus one column in bold for the doubled pixels.
            int adv = glyph(g, codes.get(i))[0].length + (bold ? 1 : 0);
            // Wraps to a new atlas row when the glyph would pass 256; for example, x = 250 with
            // advance 8 starts a new row at x = 0.
            if (x + adv > 256) { x = 0; y += lh; }
            pos[i] = new int[]{x, y, adv};
            x += adv;
            w = Math.max(w, x);
        }
        // The image height is the top of the last atlas row plus one line height.
        int h = y + lh;
        int[] px = new int[w * h];
        Buf o = new Buf();
        // Header: magic, line height and glyph count as little-endian shorts, then one record per
        // glyph, then the atlas as PNG.
        o.bytes("JFNT");
        o.s(lh);
        o.s(codes.size());
        for (int i = 0; i < codes.size(); i++) {
            boolean[][] p = glyph(g, codes.get(i));
            // Glyph row r fills output rows r*lh/h up to (r+1)*lh/h-1; with h = 8 and lh = 12, row
            // 0 gives row 0 and row 1 gives rows 1..2, while with lh below h some source rows get
            // no output row.
            for (int r = 0; r < p.length; r++)
                for (int c = 0; c < p[r].length; c++)
                    for (int s = r * lh / g.h; p[r][c] && s < (r + 1) * lh / g.h; s++)
                        for (int d = 0; d <= (bold ? 1 : 0); d++) px[(pos[i][1] + s) * w + pos[i][0] + c + d] = 0xFFFFFFFF;
            // Each record is a code byte, with the box written as 0x7F, then x, y and advance as
            // shorts.
            o.b(codes.get(i) < 0 ? 0x7F : codes.get(i));
            o.s(pos[i][0]);
            o.s(pos[i][1]);
            o.s(pos[i][2]);
        }
        byte[] png = png(px, w, h, f);
        o.write(png, 0, png.length);
        return o.toByteArray();
    }

    /**
     * The key must match the map's key types: an Integer for a code, the String "box" for -1.
     */
    static boolean[][] glyph(Glyphs g, int code) { return g.map.get(code < 0 ? "box" : (Object) code); }

    // ---- images ----

    static byte[] png(int[] argb, int w, int h, String at) throws IOException {
        // Builds an 8-bit palette in first-seen order, and index 0 is always the transparent
        // entry.
        Map<Integer, Integer> pal = new LinkedHashMap<>();
        pal.put(0x00FF00FF, 0);                    // transparent; not grey, so the writer keeps a palette
        byte[] idx = new byte[w * h];
        for (int i = 0; i < idx.length; i++) {
            // Any pixel with alpha 0 maps to the transparent entry; every other pixel is made
            // fully opaque, so partial alpha does not survive.
            int c = argb[i] >>> 24 == 0 ? 0x00FF00FF : argb[i] | 0xFF000000;
            Integer k = pal.get(c);
            if (k == null) {
                // 256 entries including the transparent one, hence 255 real colours.
                if (pal.size() == 256) throw fail(at, "more than 255 colours");
                pal.put(c, k = pal.size());
            }
            // Indexes up to 255 land in a signed byte, but the raster reads the raw 8 bits.
            idx[i] = (byte) (int) k;
        }
        int n = pal.size(), j = 0;
        byte[] r = new byte[n], gr = new byte[n], b = new byte[n], a = new byte[n];
        // Splits each palette colour into channel arrays; alpha is 0 for the first entry and 0xFF
        // for the others.
        for (int c : pal.keySet()) { r[j] = (byte) (c >> 16); gr[j] = (byte) (c >> 8); b[j] = (byte) c; a[j++] = (byte) (c >>> 24); }
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, n, r, gr, b, a));
        bi.getRaster().setDataElements(0, 0, w, h, idx);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", o);
        byte[] d = o.toByteArray();
        // The output must stay palette-based, so a PNG without a PLTE chunk is rejected.
        if (!hasChunk(d, "PLTE")) throw fail(at, "the PNG writer wrote no PLTE chunk");
        return d;
    }

    static boolean hasChunk(byte[] d, String type) {
        // Skips the 8-byte signature; each chunk is length, type, data and CRC, so the next chunk
        // starts 12 + length bytes later, for example at 8 + 25 = 33 after a 13-byte IHDR.
        for (int p = 8; p + 8 <= d.length; p += 12 + ByteBuffer.wrap(d, p, 4).getInt())
            if (new String(d, p + 4, 4, StandardCharsets.ISO_8859_1).equals(type)) return true;
        return false;
    }

    /**
     * v holds x, y, width and height and must lie fully inside the image; outline paints only the
     * border pixels, and spr() calls this with a throwaway buffer just for the bounds check.
     */
    static void rect(int[] px, int w, int h, int[] v, int col, boolean outline, String at) {
        int x = v[0], y = v[1], rw = v[2], rh = v[3];
        if (rw <= 0 || rh <= 0 || x < 0 || y < 0 || x + rw > w || y + rh > h)
            throw fail(at, "rectangle " + x + " " + y + " " + rw + " " + rh + " is not inside the image " + w + "x" + h);
        for (int i = y; i < y + rh; i++)
            for (int j = x; j < x + rw; j++)
                if (!outline || i == y || j == x || i == y + rh - 1 || j == x + rw - 1) px[i * w + j] = col;
    }

    /**
     * Parses n words starting at index from, each with the same location for errors.
     */
    static int[] ints(String[] t, int from, int n, String at) {
        int[] v = new int[n];
        for (int i = 0; i < n; i++) v[i] = num(t[from + i], at);
        return v;
    }

    /**
     * Commands run in order on an ARGB buffer that starts fully transparent; a later 'size'
     * allocates a new buffer and drops all earlier drawing.
     */
    static byte[] image(String f) throws IOException {
        int w = 0, h = 0;
        int[] px = null;
        for (Cmd c : cmds(f)) {
            String[] t = c.t;
            if (t[0].equals("size")) {
                need(c, 3, "size <w> <h>");
                w = range(num(t[1], c.at), 1, 4096, "width", c.at);
                h = range(num(t[2], c.at), 1, 4096, "height", c.at);
                px = new int[w * h];
                continue;
            }
            if (px == null) throw fail(c.at, "'size' must come first");
            switch (t[0]) {
                // fill with none clears the image to transparent.
                case "fill" -> { need(c, 2, "fill <#rrggbb|none>"); Arrays.fill(px, color(t[1], c.at)); }
                case "rect", "box" -> {
                    need(c, 6, t[0] + " <x> <y> <w> <h> <#rrggbb>");
                    rect(px, w, h, ints(t, 1, 4, c.at), color(t[5], c.at), t[0].equals("box"), c.at);
                }
                case "text" -> {
                    if (t.length < 5) throw fail(c.at, "expected: text <x> <y> <#rrggbb> <text...>");
                    // The text is the fifth piece of the original line, so its inner spacing is
                    // kept; "text 1 2 #ffffff Hi  there" draws "Hi  there".
                    text(px, w, h, num(t[1], c.at), num(t[2], c.at), color(t[3], c.at), c.line.split("\\s+", 5)[4], c.at);
                }
                default -> throw fail(c.at, "unknown command " + t[0]);
            }
        }
        if (px == null) throw fail(f, "no 'size' line");
        return png(px, w, h, f);
    }

    /**
     * Draws glyphs at their unscaled pixel size with one blank column between characters.
     */
    static void text(int[] px, int w, int h, int x, int y, int col, String s, String at) {
        if (textFont == null) throw fail(at, "'text' needs a font in packs.txt");
        Glyphs g = glyphs(textFont);
        for (char ch : s.toCharArray()) {
            boolean[][] p = g.map.get((int) ch);
            if (p == null) throw fail(at, "no glyph for '" + ch + "'");
            for (int r = 0; r < p.length; r++)
                for (int c = 0; c < p[r].length; c++) {
                    if (!p[r][c]) continue;
                    // Only ink pixels are checked, so blank glyph columns may extend past the
                    // edge.
                    if (x + c < 0 || y + r < 0 || x + c >= w || y + r >= h) throw fail(at, "the text goes outside the image");
                    px[(y + r) * w + x + c] = col;
                }
            x += p[0].length + 1;
        }
    }

    // ---- sprites ----

    record Frame(int[] v, List<int[]> spans) {}               // v: w h dx dy rx ry x1 y1 x2 y2 repeat

    /**
     * Layers, cells and animations are numbered from 0 in the order they are listed; each list's
     * size doubles as the next expected index.
     */
    static class Spr {
        List<int[]> img = new ArrayList<>();                    // per layer w, h
        List<List<int[]>> cells = new ArrayList<>();            // per layer: x, y, w, h, colour
        List<List<Frame>> anims = new ArrayList<>();
    }

    /**
     * Parses a sprite source in which an index that does not match the current count is an error,
     * which keeps numbering gap-free.
     */
    static Spr spr(String f) {
        Spr s = new Spr();
        for (Cmd c : cmds(f)) {
            String[] t = c.t;
            switch (t[0]) {
                case "image" -> {
                    need(c, 4, "image <layer> <w> <h>");
                    if (num(t[1], c.at) != s.img.size()) throw fail(c.at, "layers must come in order: expected layer " + s.img.size());
                    s.img.add(new int[]{range(num(t[2], c.at), 1, 4096, "width", c.at), range(num(t[3], c.at), 1, 4096, "height", c.at)});
                    s.cells.add(new ArrayList<>());
                }
                case "cell" -> {
                    need(c, 8, "cell <layer> <index> <x> <y> <w> <h> <#rrggbb|none>");
                    int l = num(t[1], c.at);
                    if (l < 0 || l >= s.img.size()) throw fail(c.at, "layer " + l + " has no 'image' line before");
                    List<int[]> cl = s.cells.get(l);
                    if (num(t[2], c.at) != cl.size()) throw fail(c.at, "cells must come in order: expected index " + cl.size());
                    int[] v = ints(t, 3, 4, c.at), im = s.img.get(l);
                    // Checks the cell rectangle against its layer's image size using a throwaway
                    // buffer.
                    rect(new int[im[0] * im[1]], im[0], im[1], v, 0, false, c.at);
                    // The colour is stored as a fifth value; none stores 0.
                    cl.add(new int[]{v[0], v[1], v[2], v[3], color(t[7], c.at)});
                }
                case "anim" -> {
                    need(c, 2, "anim <index>");
                    if (num(t[1], c.at) != s.anims.size()) throw fail(c.at, "animations must come in order: expected " + s.anims.size());
                    s.anims.add(new ArrayList<>());
                }
                case "frame" -> {
                    if (s.anims.isEmpty()) throw fail(c.at, "frame before the first 'anim'");
                    // The keywords 'ref' and 'box' must sit at word 5 and word 8, and an optional
                    // xN repeat is the fourteenth word.
                    if (t.length < 13 || t.length > 14 || !t[5].equals("ref") || !t[8].equals("box") || t.length == 14 && !t[13].matches("x\\d+"))
                        throw fail(c.at, "expected: frame <w> <h> <dx> <dy> ref <rx> <ry> box <x1> <y1> <x2> <y2> [x<n>]");
                    int[] v = new int[11];
                    // Word positions of the ten numbers, skipping the keywords; "frame 16 16 0 0
                    // ref 8 15 box 0 0 15 15 x3" gives v = 16,16,0,0,8,15,0,0,15,15,3.
                    int[] src = {1, 2, 3, 4, 6, 7, 9, 10, 11, 12};
                    for (int k = 0; k < 10; k++) v[k] = range(num(t[src[k]], c.at), -128, 127, "value", c.at);
                    // Without xN a frame is written once.
                    v[10] = t.length == 14 ? range(num(t[13].substring(1), c.at), 1, 127, "repeat", c.at) : 1;
                    s.anims.get(s.anims.size() - 1).add(new Frame(v, new ArrayList<>()));
                }
                case "span" -> {
                    // Spans attach to the last frame of the latest animation, so a new 'anim' with
                    // no frame yet rejects spans.
                    List<Frame> a = s.anims.isEmpty() ? List.of() : s.anims.get(s.anims.size() - 1);
                    if (a.isEmpty()) throw fail(c.at, "span before the first 'frame'");
                    if (t.length < 4 || t.length > 6) throw fail(c.at, "expected: span <x> <y> <cell> [layer=<k>] [m]");
                    int x = range(num(t[1], c.at), -128, 127, "x", c.at), y = range(num(t[2], c.at), -128, 127, "y", c.at);
                    int cell = num(t[3], c.at), layer = 0, m = 0;
                    for (int k = 4; k < t.length; k++) {
                        if (t[k].equals("m")) m = 1;
                        else if (t[k].startsWith("layer=")) layer = num(t[k].substring(6), c.at);
                        else throw fail(c.at, "unknown span option " + t[k]);
                    }
                    // A cell must already be defined, so cells come before the spans that use
                    // them.
                    if (layer < 0 || layer >= s.cells.size() || cell < 0 || cell >= s.cells.get(layer).size())
                        throw fail(c.at, "cell " + cell + " of layer " + layer + " is not defined (cells come before the animations)");
                    List<int[]> sp = a.get(a.size() - 1).spans;
                    sp.add(new int[]{x, y, cell, m, layer});
                    // sprites() adds three fixed records per frame for the ref point and the two
                    // box corners, and the record count must stay within 127, leaving room for 124
                    // spans.
                    if (sp.size() + 3 > 127) throw fail(c.at, "more than 124 spans in a frame");
                }
                default -> throw fail(c.at, "unknown command " + t[0]);
            }
        }
        // Cell 0 of layer 0 must be a 1x1 cell whose colour is none.
        if (s.cells.isEmpty() || s.cells.get(0).isEmpty() || s.cells.get(0).get(0)[2] != 1 || s.cells.get(0).get(0)[3] != 1 || s.cells.get(0).get(0)[4] != 0)
            throw fail(f, "cell 0 of layer 0 must be the empty cell (1x1, none)");
        for (int i = 0; i < s.anims.size(); i++) {
            int n = 0;
            // Repeats count as frames; frames x3 and x2 give 5.
            for (Frame fr : s.anims.get(i)) n += fr.v[10];
            if (n < 1 || n > 127) throw fail(f, "animation " + i + " has " + n + " frames (1..127)");
        }
        return s;
    }

    static byte[] sprites(String f) {
        // Layout: a layer count byte, each layer's cell table with its byte length and 8 bytes per
        // cell (the colour is left out), then the animation count and each animation.
        Spr s = spr(f);
        Buf o = new Buf();
        o.b(s.img.size());
        for (List<int[]> cl : s.cells) {
            o.s(cl.size() * 8);
            for (int[] c : cl) for (int k = 0; k < 4; k++) o.s(c[k]);
        }
        o.s(s.anims.size());
        for (List<Frame> a : s.anims) {
            int n = 0;
            for (Frame fr : a) n += fr.v[10];
            // Each animation's total frame count, followed by two zero shorts.
            o.s(n); o.s(0); o.s(0);
            for (Frame fr : a)
                for (int r = 0; r < fr.v[10]; r++) {
                    // Every repeat writes the full frame again, headed by its record count.
                    o.s(fr.spans.size() + 3);
                    for (int k = 0; k < 4; k++) o.s(fr.v[k]);
                    // A span takes 8 bytes: x, y and cell as shorts, then the m flag and the layer
                    // as bytes.
                    for (int[] sp : fr.spans) { o.s(sp[0]); o.s(sp[1]); o.s(sp[2]); o.b(sp[3]); o.b(sp[4]); }
                    // k = 4, 6 and 8 write (rx, ry), (x1, y1) and (x2, y2) in the same 8-byte
                    // shape as a span, with cell 0 and zero flags.
                    for (int k = 4; k < 10; k += 2) { o.s(fr.v[k]); o.s(fr.v[k + 1]); o.s(0); o.b(0); o.b(0); }
                }
        }
        return o.toByteArray();
    }

    /**
     * Draws each coloured cell of one layer filled, then outlined in a darker shade; cells whose
     * colour is none are skipped.
     */
    static byte[] spriteImage(String f, int layer, String at) throws IOException {
        Spr s = spr(f);
        if (layer < 0 || layer >= s.img.size()) throw fail(at, f + " has no layer " + layer);
        int w = s.img.get(layer)[0], h = s.img.get(layer)[1];
        int[] px = new int[w * h];
        for (int[] c : s.cells.get(layer)) {
            if (c[4] == 0) continue;
            // Each channel is scaled to 3/5; #FF8040 gives #994C26.
            int dark = 0xFF000000 | ((c[4] >> 16 & 255) * 3 / 5) << 16 | ((c[4] >> 8 & 255) * 3 / 5) << 8 | (c[4] & 255) * 3 / 5;
            // rect reads only the first four values of the cell, not its colour.
            rect(px, w, h, c, c[4], false, at);
            rect(px, w, h, c, dark, true, at);
        }
        return png(px, w, h, f);
    }

    // ---- levels ----

    static byte[] map(String f) {
        // state is 0 before 'legend', 1 inside the legend and 2 once 'map' is reached, which ends
        // the loop; the map rows start at first.
        List<String> l = read(f);
        Map<Character, int[]> legend = new HashMap<>();
        int state = 0, first = 0;
        for (int i = 0; i < l.size() && state < 2; i++) {
            String s = l.get(i).strip(), at = f + ":" + (i + 1);
            if (s.equals("legend")) { state = 1; continue; }
            if (s.equals("map")) {
                if (state != 1) throw fail(at, "'map' before 'legend'");
                state = 2;
                first = i + 1;
                continue;
            }
            if (state == 0 || s.isEmpty()) continue;                 // text before 'legend' is free
            String[] t = s.split("\\s+");
            // Only a line that fails the entry format counts as a comment, so "# 5 F" still
            // defines the character '#'.
            if (t.length < 3 || t.length > 4 || t[0].length() != 1 || !t[1].matches("-?\\d+")) {
                if (s.startsWith("#")) continue;                     // a comment
                throw fail(at, "expected: <char> <tile> <flags> [region]");
            }
            int tile = range(num(t[1], at), 0, 127, "tile", at), flags = 0;
            if (!t[2].equals("-"))
                for (char ch : t[2].toCharArray()) {
                    // F, R, C and L are bits 0 to 3 and "-" means no flags; "FC" gives 1|4 = 5.
                    int bit = "FRCL".indexOf(ch);
                    if (bit < 0) throw fail(at, "bad flag " + ch + " (F R C L or -)");
                    flags |= 1 << bit;
                }
            // The region is stored in bits 8 and 9; flags 5 with region 2 give 0x205.
            int region = t.length == 4 ? range(num(t[3], at), 0, 3, "region", at) : 0;
            if (legend.put(t[0].charAt(0), new int[]{tile, flags | region << 8}) != null) throw fail(at, "'" + t[0] + "' defined twice");
        }
        if (state != 2) throw fail(f, "no 'map' section");
        List<String> rows = new ArrayList<>();
        // Only trailing whitespace is removed, so leading characters keep their columns.
        for (int i = first; i < l.size(); i++) rows.add(l.get(i).stripTrailing());
        while (!rows.isEmpty() && rows.get(rows.size() - 1).isEmpty()) rows.remove(rows.size() - 1);
        // Trailing empty rows have been dropped, so a map section with only blank lines has no
        // rows.
        if (rows.isEmpty()) throw fail(f, "the map has no rows");
        int cols = rows.get(0).length();
        for (int r = 0; r < rows.size(); r++) {
            String at = f + ":" + (first + r + 1);
            // Every row must be as wide as the first one.
            if (rows.get(r).length() != cols) throw fail(at, "row has " + rows.get(r).length() + " chars, the first row " + cols);
            for (int c = 0; c < cols; c++)
                if (!legend.containsKey(rows.get(r).charAt(c))) throw fail(at + ":" + (c + 1), "'" + rows.get(r).charAt(c) + "' is not in the legend");
        }
        Buf o = new Buf();
        // Header: column count, row count, then two zero shorts.
        o.s(cols); o.s(rows.size()); o.s(0); o.s(0);
        // Two planes follow: first every tile row by row, then every flag word in the same order.
        for (int k = 0; k < 2; k++)
            for (String row : rows) for (char ch : row.toCharArray()) o.s(legend.get(ch)[k]);
        return o.toByteArray();
    }

    static byte[] enemies(String f) {
        // Each non-comment line is one enemy, and the count is written first as a short.
        List<Cmd> cs = cmds(f);
        Buf o = new Buf();
        o.s(cs.size());
        for (Cmd c : cs) {
            need(c, 12, "<x> <y> <w> <h> <group> <mode> <anim> <facingLeft 0/1> <frame> <dead 0/1> <health> <active 0/1>");
            for (int k = 0; k < 12; k++) {
                int v = num(c.t[k], c.at);
                // The first four values are shorts; of the rest, words 7, 9 and 11 must be 0 or 1
                // and the others fit a byte, whether read signed or unsigned.
                if (k < 4) o.s(range(v, -32768, 32767, "value", c.at));
                else o.b(range(v, k == 7 || k == 9 || k == 11 ? 0 : -128, k == 7 || k == 9 || k == 11 ? 1 : 255, "value", c.at));
            }
        }
        return o.toByteArray();
    }

    static byte[] objects(String f) {
        // Each 'layer' line starts a new list that the following objects join.
        List<List<int[]>> layers = new ArrayList<>();
        for (Cmd c : cmds(f)) {
            if (c.t[0].equals("layer")) { need(c, 1, "layer"); layers.add(new ArrayList<>()); continue; }
            if (layers.isEmpty()) throw fail(c.at, "object before the first 'layer'");
            need(c, 4, "<x> <y> <type> <target>");
            int[] v = ints(c.t, 0, 4, c.at);
            // Checks only; x and y must fit a short, type and target a byte.
            for (int k = 0; k < 4; k++) range(v[k], k < 2 ? -32768 : -128, k < 2 ? 32767 : 255, "value", c.at);
            layers.get(layers.size() - 1).add(v);
        }
        Buf o = new Buf();
        // The layer count goes in one byte and is limited to 127.
        o.b(range(layers.size(), 0, 127, "layer count", f));
        for (List<int[]> l : layers) {
            o.s(l.size());
            // An object takes 6 bytes: x and y as shorts, then type and target as bytes.
            for (int[] v : l) { o.s(v[0]); o.s(v[1]); o.b(v[2]); o.b(v[3]); }
        }
        return o.toByteArray();
    }

    // ---- sound ----

    static final Pattern NOTES = Pattern.compile("(R|[A-G][#b]?\\d(?:\\+[A-G][#b]?\\d)*)(?::(\\d+))?");

    /**
     * Builds a single-track MIDI file at 96 ticks per beat; each voice line sets the channel and
     * program and restarts time at 0, so voices play together and end is the longest of them.
     */
    static byte[] midi(String f) {
        // With the default unit of 8, a note without a length lasts 48 ticks.
        int tempo = 120, unit = 8, t = 0, end = 0, ch = -1, vel = 100;
        List<int[]> ev = new ArrayList<>();                    // time, order, status, data1, data2 (-1: none)
        for (Cmd c : cmds(f)) {
            switch (c.t[0]) {
                case "tempo" -> { need(c, 2, "tempo <bpm>"); tempo = range(num(c.t[1], c.at), 20, 400, "tempo", c.at); }
                case "unit" -> {
                    need(c, 2, "unit <1|2|4|8|16|32>");
                    unit = num(c.t[1], c.at);
                    if (Integer.bitCount(unit) != 1 || unit > 32) throw fail(c.at, "unit must be 1, 2, 4, 8, 16 or 32");
                }
                case "voice" -> {
                    if (c.t.length != 3 && c.t.length != 4) throw fail(c.at, "expected: voice <channel> <program> [velocity]");
                    ch = range(num(c.t[1], c.at), 0, 15, "channel", c.at);
                    // A program change at tick 0, with only one data byte, marked by -1.
                    ev.add(new int[]{0, 0, 0xC0 | ch, range(num(c.t[2], c.at), 0, 127, "program", c.at), -1});
                    vel = c.t.length == 4 ? range(num(c.t[3], c.at), 1, 127, "velocity", c.at) : 100;
                    t = 0;
                }
                default -> {
                    if (ch < 0) throw fail(c.at, "notes before the first 'voice' line");
                    for (String tok : c.t) {
                        if (tok.equals("|")) continue;
                        Matcher m = NOTES.matcher(tok);
                        if (!m.matches()) throw fail(c.at, "bad note " + tok);
                        // 384 ticks is four beats, so a length of 1 at unit 4 is 96 ticks; C4:3 at
                        // unit 8 gives 3*384/8 = 144.
                        int dur = (m.group(2) == null ? 1 : range(num(m.group(2), c.at), 1, 256, "length", c.at)) * 384 / unit;
                        if (!m.group(1).equals("R"))
                            for (String n : m.group(1).split("\\+")) {
                                // The index in this string is the semitone, then 12*(octave+1) is
                                // added and one for a '#' or minus one for a 'b'; C4 gives 60, F#3
                                // gives 54 and Bb2 gives 46.
                                int key = "C D EF G A B".indexOf(n.charAt(0)) + 12 * (n.charAt(n.length() - 1) - '0' + 1)
                                        + (n.length() == 3 ? (n.charAt(1) == '#' ? 1 : -1) : 0);
                                range(key, 0, 127, "note", c.at);
                                // Note-on has order 2 and note-off order 1, so at the same tick an
                                // ending note is switched off before the same key starts again.
                                ev.add(new int[]{t, 2, 0x90 | ch, key, vel});
                                ev.add(new int[]{t + dur, 1, 0x80 | ch, key, 0});
                            }
                        // Every note of a chord starts at the same t, and a rest 'R' only moves
                        // time forward.
                        t += dur;
                        end = Math.max(end, t);
                    }
                }
            }
        }
        if (end == 0) throw fail(f, "no notes");
        // List.sort is stable, so program changes (order 0) come first at tick 0 and equal events
        // keep their input order.
        ev.sort((a, b) -> a[0] != b[0] ? a[0] - b[0] : a[1] - b[1]);
        Buf tr = new Buf();
        // Microseconds per beat; 120 bpm gives 500000.
        int us = 60000000 / tempo, last = 0;
        // Delta 0, then the tempo meta event FF 51 with three data bytes.
        tr.write(new byte[]{0, (byte) 0xFF, 0x51, 3, (byte) (us >> 16), (byte) (us >> 8), (byte) us}, 0, 7);
        for (int[] e : ev) {
            // Delta times are measured from the previous event.
            vlq(tr, e[0] - last);
            last = e[0];
            tr.b(e[2]); tr.b(e[3]);
            if (e[4] >= 0) tr.b(e[4]);
        }
        // End of track sits at the end time, after the last note-off.
        vlq(tr, end - last);
        tr.b(0xFF); tr.b(0x2F); tr.b(0);
        Buf o = new Buf();
        // The header chunk length is 6, then format 0, one track, and a division of 96 ticks per
        // beat.
        o.bytes("MThd"); o.be32(6); o.s(0); o.write(0); o.write(1); o.write(0); o.write(96);   // format 0, 1 track, 96 per beat
        o.bytes("MTrk"); o.be32(tr.size());
        o.write(tr.toByteArray(), 0, tr.size());
        return o.toByteArray();
    }

    static void vlq(Buf o, int v) {
        // A variable-length quantity of 7 bits per byte, where every byte but the last has its
        // high bit set, for values up to 28 bits; 200 gives 0x81 0x48.
        for (int s = 21; s > 0; s -= 7) if (v >> s != 0) o.b(0x80 | (v >> s) & 0x7F);
        o.b(v & 0x7F);
    }

    // ---- JAD ----

    // the jar manifest's MIDlet-* and MicroEdition-* properties, plus the jar's URL (its name) and size
    static void jad(Path jar, Path jadFile) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The jar is closed before its size is read below.
        try (JarFile jf = new JarFile(jar.toFile())) {
            Manifest m = jf.getManifest();
            if (m == null) throw fail(jar.toString(), "no manifest");
            // Only main attributes whose names start with MIDlet- or MicroEdition- are copied.
            for (Map.Entry<Object, Object> e : m.getMainAttributes().entrySet())
                if (e.getKey().toString().matches("(MIDlet|MicroEdition)-.*")) sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        // The URL is just the jar's file name, so the JAD expects the jar beside it.
        sb.append("MIDlet-Jar-URL: ").append(jar.getFileName()).append('\n');
        sb.append("MIDlet-Jar-Size: ").append(Files.size(jar)).append('\n');
        // Written as UTF-8 and replacing any existing file.
        Files.writeString(jadFile, sb.toString());
        System.out.println("PackBuilder: wrote " + jadFile);
    }
}
