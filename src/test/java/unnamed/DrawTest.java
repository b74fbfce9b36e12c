package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

/** From the MIDlet: display lists drawn by a paint handler, the resource cache, and the MIDI player. */
public class DrawTest {
    /** One track: CC7 volume 100 (byte 25), end of track. */
    static final byte[] MIDI = bytes("4D546864000000060000000100604D54726B0000000800B0076400FF2F00");

    /**
     * HexFormat rejects odd lengths and non-hex characters, so a bad byte string throws instead of
     * giving wrong bytes.
     */
    static byte[] bytes(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    /**
     * Class 1 with statics 0 widget, 1 rect; main makes a full-screen enabled widget whose paint and key messages
     * go to static methods 1 paint(widget, list, rect) and 2 key(widget, mask, action, repeated) (written by the
     * caller), spawns 3 init() (caller) and runs the loop; 4 prints "v=" + int.
     */
    static int game(ProgramBuilder p) {
        int g = p.newClass(0);
        p.staticField(g, 48);
        p.staticField(g, 48);
        // The widget rect is 0, 0, 240, 320, the screen size every pixel check here assumes.
        p.method(g, 0, p.frame(1, 1, 1, 1, 48, 48, 48, 48, 48, 1))
                .ldi(1, 0).ldi(2, 0).ldi(3, 240).ldi(4, 320).nnew(5, 7, 2, 1, 2, 3, 4).nstatic(1, 2, 5, 6)
                .ldi(10, 1).nset(6, 2, 10).putStatic(g, 0, 6).putStatic(g, 1, 5)
                .nget(7, 6, 5).ncall(7, 9, g, 1).nget(8, 6, 1).ncall(8, 9, g, 2)
                .nnew(9, 12, 7, 0, 10).ncall(9, 9, g, 3).ncall(9, 8).nstatic(1, 5).ret();
        // Static method 4 prints the "v=" lines that ask waits for and VmTest.values reads back.
        VmTest.printer(p, g, 4);
        p.entry(p.frame());
        p.main(g, 0);
        return g;
    }

    /** Spawns the widget's paint message for the whole widget, using locals a..a+3 (typed 48). */
    static MethodCode redraw(MethodCode m, int g, int a) {
        // Reads statics 0 and 1, so it works only after main has stored the widget and its rect.
        return m.getStatic(a, g, 0).getStatic(a + 1, g, 1).nget(a + 2, a, 5).ncall(a + 2, 8, a, a + 3, a + 1);
    }

    static MidletRunner start(ProgramBuilder p, ResourceBuilder r) throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        files.put("x.bin", p.build());
        files.put("res", r.res());
        files.put("data0", r.data0());
        // The chunk size is never below 256, even for a ResourceBuilder with nothing added.
        files.put("cfg", ResourceBuilder.cfg(r.headerSize(), Math.max(256, r.chunkSize()), 64, 100, 1));
        return MidletRunner.start(files);
    }

    /** Waits for the first paint (pixel x y = rgb), then returns the colours at the other points. */
    static String[] pixels(MidletRunner m, int x, int y, String rgb, int... points) throws Exception {
        // Waiting for a known pixel first keeps the samples from catching the screen before the
        // first paint.
        m.awaitPixel(x, y, rgb);
        // Points come as x, y pairs; an odd trailing number is ignored.
        String[] seen = new String[points.length / 2];
        for (int i = 0; i < seen.length; i++) {
            seen[i] = m.pixel(points[2 * i], points[2 * i + 1]);
        }
        return seen;
    }

    /** No exception in the output but MicroEmulator's own note that this host has no audio line for its MIDI player. */
    static void assertGameRaisedNothing(MidletRunner m) {
        // The pattern's dot does not cross line ends, so only the audio note's own line is removed
        // before searching for "Exception".
        assertFalse(m.output(), m.output().replaceAll(".*(MidiUnavailableException: Can not open line|No line matching).*", "").contains("Exception"));
    }

    @Test
    public void paintListDrawsFillLineRectColourClipAndGroup() throws Exception {
        ProgramBuilder p = new ProgramBuilder();
        int g = game(p);
        p.method(g, 1, p.frame(48, 48, 48, 1, 1, 1, 1, 1, 48), 1, 2, 3)
                .ldi(4, 0xFF0000).ncall(2, 11, 4).ldi(5, 10).ldi(6, 10).ldi(7, 50).ldi(8, 50).ncall(2, 4, 5, 6, 7, 8)
                .ldi(4, 0x00FF00).ncall(2, 11, 4).ldi(5, 0).ldi(6, 100).ldi(7, 239).ldi(8, 100).ncall(2, 7, 5, 6, 7, 8)
                .ldi(4, 0x0000FF).ncall(2, 11, 4).ldi(5, 100).ldi(6, 10).ldi(7, 40).ldi(8, 40).ncall(2, 8, 5, 6, 7, 8)
                .ldi(5, 150).ldi(6, 150).ldi(7, 20).ldi(8, 20).ncall(2, 10, 5, 6, 7, 8)      // clip
                .ldi(4, 0xFFFF00).ncall(2, 11, 4)
                .ldi(5, 0).ldi(6, 0).ldi(7, 30).ldi(8, 30).nnew(9, 7, 2, 5, 6, 7, 8)
                .ldi(5, 50).ldi(6, 200).ncall(2, 9, 5, 6, 9)                                  // group at (50,200), 30x30
                .ldi(5, 0).ldi(6, 0).ldi(7, 100).ldi(8, 100).ncall(2, 4, 5, 6, 7, 8)          // black: a group starts black
                .ldi(4, 0x00FFFF).ncall(2, 11, 4).ldi(5, 10).ldi(6, 10).ncall(2, 4, 5, 6, 7, 8)
                .ncall(2, 5)                                                                  // pop: clip and yellow again
                .ldi(5, 140).ldi(6, 140).ldi(7, 50).ldi(8, 50).ncall(2, 4, 5, 6, 7, 8).ret();
        p.method(g, 2, p.frame(48, 1, 1, 2), 1, 2, 3, 4).ret();
        redraw(p.method(g, 3, p.frame(48, 48, 48, 48)), g, 1).ret();
        MidletRunner m = start(p, new ResourceBuilder());
        try {
            // Colours are hex with leading zeros dropped, so "ff00" is green and "0" black; white
            // under the line shows it is one pixel thick, and white inside the blue rectangle
            // shows that call only outlines.
            String[] seen = pixels(m, 20, 20, "ff0000", 50, 100, 50, 101, 100, 30, 120, 30,
                    55, 205, 70, 220, 90, 215, 160, 160, 145, 145);
            // Group pixels are offset by 50, 200 and clipped to 30x30: black at local 5,5, cyan at
            // 20,20, white at x 90; after the pop, yellow shows only inside the 150,150 clip.
            assertEquals(Arrays.asList("ff00", "ffffff", "ff", "ffffff", "0", "ffff", "ffffff", "ffff00", "ffffff"),
                    Arrays.asList(seen));
            assertGameRaisedNothing(m);
        } finally {
            m.stop();
        }
    }

    /** An 8x8 two-colour paletted PNG: left half red (index 0), right half blue (index 1). */
    static byte[] png() throws Exception {
        IndexColorModel cm = new IndexColorModel(1, 2, new byte[] {-1, 0}, new byte[] {0, 0}, new byte[] {0, -1});
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_BINARY, cm);
        // Sets x 4 to 7 on all eight rows, 32 samples, to index 1.
        for (int i = 0; i < 32; i++) {
            img.getRaster().setSample(4 + i % 4, i / 4, 0, 1);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /**
     * The cache's decoders: from /res and /data0 (raw PNG and MIDI) the script loads a
     * text, two images of one PNG (one with a swapped palette), a system and a bitmap font, an animation with a
     * blank tile and an image tile cut at its edge, a MIDI clip and a scene; it draws them, plays the clip, and on a
     * key releases the bitmap font, which frees it and its glyphs at the next load but not the image still held.
     */
    @Test
    public void cacheBuildsEveryPayloadTheScriptDrawsAndReleaseFreesIt() throws Exception {
        ResourceBuilder r = new ResourceBuilder();
        int text = r.add(2, ResourceBuilder.text("AB"));
        byte[] png = png();
        int raw = r.add(3, png);
        r.typeFlags(3, 0x20);
        r.inFile(3);
        int image = r.add(4, new byte[1], raw);
        int swapped = r.add(4, ResourceBuilder.palette(png, 0xFFFF00, 0x00FFFF), raw);
        int glyphs = r.add(5, bytes("000200" + "4108010000040800F8" + "4206010400040800F8"));
        int system = r.add(6, ResourceBuilder.systemFont(0, 0, 0, 0));
        int font = r.add(6, bytes("010A0801"), image, glyphs);
        // %04X pads the image id to two bytes, so ids must stay below 0x10000.
        String tile = String.format("%04X000000008008", swapped);
        int anim = r.add(7, bytes("0082010008" + "800000008008808080" + tile + "00C00000"), swapped);
        r.inFile(9);
        int midi = r.add(9, MIDI);
        int scene = r.add(11, ResourceBuilder.scene(new int[] {1}, new int[][] {{256}, {0}}, new byte[2]));

        ProgramBuilder p = new ProgramBuilder();
        int g = game(p);
        // Slots 2 to 6 follow game's 0 and 1, in the order the comment lists.
        p.staticField(g, 48);                                                  // 2 text, 3 font, 4 image, 5 swapped, 6 anim
        p.staticField(g, 48);
        p.staticField(g, 48);
        p.staticField(g, 48);
        p.staticField(g, 48);
        p.method(g, 1, p.frame(48, 48, 48, 1, 1, 1, 1, 48, 48), 1, 2, 3)
                .getStatic(8, g, 6).ldi(4, 80).ldi(5, 40).ldi(6, 1).ldi(7, 0).ncall(2, 12, 8, 4, 5, 6, 7)
                .getStatic(8, g, 2).getStatic(9, g, 3).ldi(4, 10).ncall(2, 2, 8, 9, 4, 5)
                .getStatic(8, g, 4).ldi(4, 40).ncall(2, 12, 8, 4, 5, 6, 7)
                .getStatic(8, g, 5).ldi(4, 60).ncall(2, 12, 8, 4, 5, 6, 7).ret();
        MethodCode key = p.method(g, 2, p.frame(48, 1, 1, 2, 1, 48, 1), 1, 2, 3, 4)
                .ldi(5, font).nstatic(2, 5, 5).ldi(5, text).nstatic(2, 4, 5);   // release the font; the next load frees
        // Prints 1 for each id the cache still holds; the test expects 0, 0, 1.
        for (int id : new int[] {font, glyphs, image}) {
            key.ldi(5, id).nstatic(2, 2, 5, 6).notZero(7, 6).call(g, 4, 7);
        }
        key.ret();
        MethodCode init = p.method(g, 3, p.frame(1, 48, 48, 1, 48, 48, 48, 48, 64));
        init.cst(9, p.array(p.type(1, 0, 1), text, font, system, image, swapped, anim, midi, scene)).nstatic(2, 3, 9);
        // Each triple is resource id, the type passed to unbox, and the static slot it lands in.
        int[][] stored = {{text, 8, 2}, {font, 4, 3}, {image, 5, 4}, {swapped, 5, 5}, {anim, 5, 6}};
        for (int[] s : stored) {
            init.ldi(1, s[0]).nstatic(2, 2, 1, 2).unbox(3, 2, 48, s[1]).putStatic(g, s[2], 3);
        }
        // Expected values are 10 and 15.
        init.getStatic(3, g, 3).nget(4, 3, 1).call(g, 4, 4).getStatic(2, g, 2).ncall(3, 1, 2, 4).call(g, 4, 4)   // font height, width("AB")
                .ldi(1, system).nstatic(2, 2, 1, 2).unbox(3, 2, 48, 4).nget(4, 3, 1).call(g, 4, 4)
                .ldi(1, scene).nstatic(2, 2, 1, 2).notZero(4, 2).call(g, 4, 4)
                .ldi(1, midi).nstatic(2, 2, 1, 2).notZero(4, 2).call(g, 4, 4)
                .ldi(4, 1).nstatic(17, 1, 1, 4);                                                 // play(midi, once)
        redraw(init, g, 5).ret();
        MidletRunner m = start(p, r);
        try {
            // The swapped image at x 60 shows yellow and cyan where the same PNG at x 40 shows red
            // and blue.
            String[] seen = pixels(m, 11, 42, "ff0000", 15, 42, 20, 42, 41, 42, 45, 42, 61, 42, 65, 42, 81, 42, 89, 42, 93, 42, 97, 42);
            assertEquals(Arrays.asList("ffffff", "ff", "ff0000", "ff", "ffff00", "ffff", "808080", "ffffff", "ffff00", "ffffff"),
                    Arrays.asList(seen));
            m.ask("key -5", "v=1");                                  // after: font 0, glyphs 0, image 1
            List<String> v = VmTest.values(m.output());
            // The system font's height depends on the host, so it is only checked positive and
            // removed; the rest are font height, width of "AB", scene and clip loaded, then font,
            // glyphs and image after the key.
            assertTrue(Integer.parseInt(v.remove(2)) > 0);            // system font height
            assertEquals(Arrays.asList("10", "15", "1", "1", "0", "0", "1"), v);
            assertGameRaisedNothing(m);
        } finally {
            m.stop();
        }
    }

    /**
     * MidiPlayer through natives 17/x on keys 1-6 (1 volume 50 + play looping, 2 play it again, 3 volume 88,
     * 4 pause, 5 resume, 6 play once) and the engine's pause/resume commands (each plays the looping clip).
     */
    @Test
    public void volumeStepsRescaleTheClipAndPlayKeepsItsRules() throws Exception {
        ResourceBuilder r = new ResourceBuilder();
        int midi = r.add(9, MIDI);
        ProgramBuilder p = new ProgramBuilder();
        int g = game(p);
        p.method(g, 1, p.frame(48, 48, 48, 1, 1, 1, 1), 1, 2, 3).ldi(4, 0).ldi(5, 320).ldi(6, 0x123456).ncall(2, 11, 6)
                .ncall(2, 4, 4, 4, 5, 5).ret();                                                        // game screen
        MethodCode key = p.method(g, 2, p.frame(48, 1, 1, 2, 1, 1, 1, 1, 1), 1, 2, 3, 4).ldi(5, midi).ldi(6, -1).ldi(9, 1);
        // Locals hold the clip id (5), -1 for looping (6) and 1 for once (9); each row runs after
        // local 7 is set.
        int[][] steps = {{17, 3, 7, 86, 17, 1, 5, 6}, {17, 1, 5, 6}, {17, 3, 7}, {17, 4}, {17, 5}, {17, 1, 5, 9}};
        for (int i = 0; i < steps.length; i++) {
            // Key codes 49 to 54 are '1' to '6'; local 7 gets 50 for key '1' and 88 otherwise.
            key.ldi(7, 49 + i).eq(8, 3, 7).jz(8, "not" + i).ldi(7, i == 0 ? 50 : 88).op(86).op(steps[i]).label("not" + i);
        }
        key.call(g, 4, 3).ret();
        MethodCode init = p.method(g, 3, p.frame(1, 48, 48, 48, 48, 48));
        init.ldi(1, midi).nstatic(2, 4, 1).bget(2, 1, 3).ncall(2, 9, g, 5);                  // engine commands -> 5
        redraw(init, g, 2).ret();
        p.method(g, 5, p.frame(1, 1, 1), 1).ldi(2, midi).ldi(3, -1).nstatic(17, 1, 2, 3).call(g, 4, 1).ret();
        MidletRunner m = start(p, r);
        String player = "get unnamed.MidiPlayer player";
        // Byte 25 of the clip holds the CC7 volume, which starts at 100.
        String volume = "get unnamed.Cache objects " + midi + " data 25";
        try {
            pixels(m, 5, 300, "123456");
            assertEquals("49", m.ask("key 49", "v="));
            assertEquals("50", m.ask(volume, null));
            String first = m.ask(player, null);
            m.ask("key 50", "v=");
            assertEquals(first, m.ask(player, null));                                       // same looping track: kept
            m.ask("key 51", "v=");
            assertEquals("100", m.ask(volume, null));                                       // 88 -> step 100, restarted
            assertNotEquals(first, m.ask(player, null));
            String state = player + " state";
            // 400 and 300 are the MIDP Player states STARTED and PREFETCHED.
            assertEquals("400", m.ask(state, null));                                        // started
            m.ask("key 52", "v=");
            assertEquals("300", m.ask(state, null));                                        // paused
            m.ask("key 53", "v=");
            assertEquals("400", m.ask(state, null));                                        // looping: resumed
            m.ask("key 54", "v=");
            m.ask("key 52", "v=");
            m.ask("key 53", "v=");
            assertEquals("300", m.ask(state, null));                                        // once: stays paused
            String once = m.ask(player, null);
            // The hide command's looping play does not start while paused: the player and the once
            // clip's loop count 1 stay.
            assertEquals("1", m.ask("hide", "v="));                                         // engine paused: no start
            assertEquals(once, m.ask(player, null));
            assertEquals("1", m.ask("get unnamed.MidiPlayer loopCount", null));
            assertEquals("2", m.ask("show", "v="));                                         // resumed: starts
            assertEquals("-1", m.ask("get unnamed.MidiPlayer loopCount", null));
            assertEquals("400", m.ask(state, null));
            assertGameRaisedNothing(m);
        } finally {
            m.stop();
        }
    }
}
