package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * From the MIDlet: a script evaluates and draws a Track (3/x) from a type-8 entry at given times and
 * overrides its frames; Sprite2s (type 20) in a Geometry play a looping and a holding segment of a track.
 */
public class TrackTest {
    /**
     * Colours as the runner prints them, hex without leading zeros: green is "ff00" and the blue
     * image reads "ff".
     */
    static final String RED = "ff0000", GREEN = "ff00", WHITE = "ffffff";

    /** Blank 16x16 tile animation of one colour (hex rrggbb). */
    static byte[] tile(String rgb) {
        return DrawTest.bytes("0081010010800000010010" + rgb);
    }

    /**
     * Entry 16: key 0 a red rect at (0,10) tweened to (100,10) at frame 1 (160 ms), key 1 a green rect at
     * (0,40) that jumps to (100,40) at frame 1, key 2 (frame 0 only) the blue image 13 at (200,10).
     * Track A is drawn at 0, 80 and 160 ms into bands 64 px apart; track B, with frame 1's key-0 position
     * written to (150,10) and frame 0's key-2 image to the yellow 14, is drawn at 160 and then 0 ms.
     */
    @Test
    public void trackDrawsKeyframesAndTweensAtGivenTimesAndSeesItsOverrides() throws Exception {
        ResourceBuilder r = new ResourceBuilder();
        // Image entries in the order the track data and the script use them: 13 blue, then 14
        // yellow.
        r.add(7, tile("0000ff"));
        r.add(7, tile("ffff00"));
        r.add(8, ResourceBuilder.track(new int[] {1, 1, 2}, new int[0],
                "0000 03 00 017F 01 015F 02 050F  00000A 0100 010010 FF0000  000028 010010 00FF00  0C800A 000D",
                "000A 02 00 0050 01 0010  06400A 010010  064028"));
        ProgramBuilder p = new ProgramBuilder();
        int g = DrawTest.game(p);
        // Three reference statics: track A, track B and the 240 x 64 rectangle every group is
        // appended with.
        int sA = p.staticField(g, 48), sB = p.staticField(g, 48), sBand = p.staticField(g, 48);
        MethodCode m = p.method(g, 1, p.frame(48, 48, 48, 1, 1, 1, 48, 48), 1, 2, 3).ldi(6, 0).getStatic(8, g, sBand);
        // Bands 0-2 draw A and bands 3-4 draw B; B goes from 160 back to 0 ms so its frame-0
        // override is seen after a later frame was shown.
        int[] times = {0, 80, 160, 160, 0};
        for (int b = 0; b < times.length; b++) {
            // Band b is 64 * b lower, so a point checked at y 15 in band 2 is read at y 143.
            m.getStatic(7, g, b < 3 ? sA : sB).ldi(4, times[b]).ldi(5, 64 * b)
                    .ncall(2, 9, 6, 5, 8)           // list.appendGroup(0, 64b, band)
                    .ncall(7, 12, 4, 4)             // track.update(time)
                    .ncall(7, 8, 2)                 // track.draw(list)
                    .ncall(2, 5);                   // list.endGroup()
        }
        m.ret();
        p.method(g, 2, p.frame(48, 1, 1, 2), 1, 2, 3, 4).ret();
        m = p.method(g, 3, p.frame(1, 48, 48, 1, 1, 1, 1, 48, 48, 1, 48, 48, 48, 48));
        for (int id : new int[] {13, 14, 16}) {
            m.ldi(1, id).nstatic(2, 4, 1);
        }
        // Both tracks come from entry 16, so only B carries the overrides. The position is packed
        // x << 16 | y, here 150 * 65536 + 10 = 9830410, read back and printed; the image read back
        // is compared by reference with the one written.
        m.nstatic(3, 1, 1, 2).putStatic(g, sA, 2).nstatic(3, 1, 1, 3).putStatic(g, sB, 3)
                .ldi(4, 1).ldi(5, 0).ldi(6, 2).ldi(7, 150 << 16 | 10)
                .ncall(3, 9, 4, 5, 6, 7)            // B.writeValue(frame 1, key 0, pos, (150,10))
                .ncall(3, 3, 4, 5, 6, 7).call(g, 4, 7)
                .ldi(1, 14).nstatic(2, 2, 1, 8).ldi(4, 0).ldi(5, 2).ldi(6, 7)
                .ncall(3, 6, 4, 5, 6, 8)            // B.writeObject(frame 0, key 2, image, yellow)
                .ncall(3, 7, 4, 5, 6, 9).refEq(10, 9, 8).call(g, 4, 10)
                .ldi(4, 0).ldi(5, 0).ldi(6, 240).ldi(7, 64).nnew(9, 7, 2, 4, 5, 6, 7).putStatic(g, sBand, 9);
        DrawTest.redraw(m, g, 11).ret();
        MidletRunner midlet = DrawTest.start(p, r);
        try {
            // The 14 points after (5, 15, RED) pair in order with the 14 colours expected below.
            String[] seen = DrawTest.pixels(midlet, 5, 15, RED,
                    5, 45, 205, 15,                             // 0 ms
                    55, 79, 5, 79, 5, 109,                      // 80 ms: tween halfway, green still at 0
                    105, 143, 55, 143, 105, 173, 205, 143,      // 160 ms: both at 100, no image
                    155, 207, 105, 207, 105, 237,               // B at 160 ms: written position
                    205, 271, 5, 271);                          // B at 0 ms: written image
            // At 80 ms red is halfway (x 50 of 100 at 80 of 160 ms) while the jumping green is
            // still at 0; the image at x 200 shows only at 0 ms.
            assertEquals(Arrays.asList(GREEN, "ff", RED, WHITE, GREEN, RED, WHITE, GREEN, WHITE,
                    RED, WHITE, GREEN, "ffff00", RED), Arrays.asList(seen));
            String out = midlet.output();
            // "v=1" is the printed result of that reference comparison.
            assertTrue(out, out.contains("v=" + (150 << 16 | 10)) && out.contains("v=1"));
            assertFalse(out, out.contains("Exception"));
        } finally {
            midlet.stop();
        }
    }

    /**
     * Entry 13: one group key (kind 4) over the whole screen. The paint handler draws the track (3/8), whose group
     * callback (static 5, set through readObject 10) prints "v=9", then prints "v=5" itself: the script must resume
     * after the draw call.
     */
    @Test
    public void groupCallbackReturnsToTheScriptThatDrewTheTrack() throws Exception {
        ResourceBuilder r = new ResourceBuilder();
        r.add(8, ResourceBuilder.track(new int[] {4}, new int[0], "0000 01 00 054F 000000 000000 0F0140"));
        ProgramBuilder p = new ProgramBuilder();
        int g = DrawTest.game(p);
        int sT = p.staticField(g, 48);
        // Paint updates to 0 ms, draws, then prints 5 through method 4; this print must come after
        // the callback's.
        p.method(g, 1, p.frame(48, 48, 48, 1, 48, 1), 1, 2, 3).getStatic(5, g, sT).ldi(4, 0).ncall(5, 12, 4, 4)
                .ncall(5, 8, 2).ldi(6, 5).call(g, 4, 6).ret();
        p.method(g, 2, p.frame(48, 1, 1, 2), 1, 2, 3, 4).ret();
        // Method 5 is the group callback and prints 9.
        p.method(g, 5, p.frame(48, 48, 48, 1), 1, 2, 3).ldi(4, 9).call(g, 4, 4).ret();
        // Object 10 of frame 0, key 0 is read, unboxed and given method 5 as its callback before
        // the first redraw.
        MethodCode m = p.method(g, 3, p.frame(1, 48, 1, 1, 1, 48, 48, 48, 48, 48, 48)).ldi(1, 13).nstatic(2, 4, 1)
                .nstatic(3, 1, 1, 2).putStatic(g, sT, 2).ldi(3, 0).ldi(4, 0).ldi(5, 10).ncall(2, 7, 3, 4, 5, 6)
                .unbox(7, 6, 48, 12).ncall(7, 9, g, 5);
        DrawTest.redraw(m, g, 8).ret();
        MidletRunner midlet = DrawTest.start(p, r);
        try {
            midlet.waitFor("v=9", 20000);
            String out = midlet.waitFor("v=5", 5000);
            // Searching from v=9 makes sure v=5 follows it, so control came back from the draw.
            assertTrue(out, out.indexOf("v=5", out.indexOf("v=9")) > 0);
            assertFalse(out, out.contains("Exception"));
        } finally {
            midlet.stop();
        }
    }

    /**
     * Entry 13: one red rect at x 0 from frames 0 and 50, at x 32 from frames 25 and 75; segment 0 = frames
     * 0-50 looping, segment 1 = frames 50-100 holding. Sprite2 A (depth 100) and B (depth 900, with a
     * listener printing its events) pick segments 0 and 1 by depth; a 40 ms Counter recalcs the Geometry.
     * After a few collections a key spawns B's listener read back through 20/6 (only B holds it).
     */
    @Test
    public void sprite2WrapsALoopingSegmentAndHoldsTheLastFrameOfAHoldingOne() throws Exception {
        ResourceBuilder r = new ResourceBuilder();
        // Segments as {start, end, mode}; keys at frames 0x19 = 25, 0x32 = 50 and 0x4B = 75 switch
        // the rect between x 0 and x 32.
        r.add(8, ResourceBuilder.track(new int[] {1}, new int[] {0, 50, 2, 50, 100, 1},
                "0000 01 00 015F 000000 010010 FF0000", "0019 01 00 0010 020000",
                "0032 01 00 0010 000000", "004B 01 00 0010 020000"));
        r.add(11, ResourceBuilder.scene(new int[] {0, 0, 16, 16}, new int[][] {{256}, {0}}, new byte[2]));
        ProgramBuilder p = new ProgramBuilder();
        int g = DrawTest.game(p);
        int sGeom = p.staticField(g, 48), sB = p.staticField(g, 48);
        p.method(g, 1, p.frame(48, 48, 48, 48), 1, 2, 3).getStatic(4, g, sGeom).ncall(4, 1, 2, 3).ret();
        p.method(g, 2, p.frame(48, 1, 1, 2, 48, 48, 1), 1, 2, 3, 4)     // key: B's listener (20/6) spawned with 7
                .getStatic(5, g, sB).nget(6, 5, 6).ldi(7, 7).ncall(6, 8, 7).ret();
        MethodCode m = p.method(g, 3, p.frame(1, 48, 48, 1, 1, 1, 1, 48, 48, 48, 48, 48, 48, 2, 48, 48, 48, 48));
        // The 40 ms Counter's handler is method 5, which recalcs the Geometry and redraws, so the
        // pixels sampled below change over time.
        m.ldi(1, 15).nstatic(2, 4, 1).nstatic(2, 2, 1, 2).unbox(3, 2, 48, 21)
                .nnew(8, 22, 14, 3, 3).putStatic(g, sGeom, 8)                  // Geometry(scene, scene)
                .ldi(4, 0).ldi(5, 0).ldi(6, 240).ldi(7, 320).ncall(8, 7, 4, 5, 6, 7)
                .ldi(1, 13).nstatic(2, 4, 1).nstatic(3, 1, 1, 9).nstatic(3, 1, 1, 10)
                .ldi(4, 20).ldi(5, -60).ldi(6, 100).nnew(11, 20, 6, 9, 4, 5, 6)     // A at screen (20,60)
                .ldi(5, -160).ldi(6, 900).nnew(12, 20, 6, 10, 4, 5, 6)             // B at screen (20,160)
                .nnew(13, 12, 7, 1, 1, 10).ncall(13, 9, g, 4).nset(12, 6, 13).putStatic(g, sB, 12)   // B.listener prints "v=" + event
                .ncall(8, 5, 11).ncall(8, 5, 12)
                .ldi(4, 40).ldi(14, 1).nnew(13, 11, 10, 4, 14).nget(2, 13, 1).ncall(2, 9, g, 5).ncall(13, 2);
        DrawTest.redraw(m, g, 15).ret();
        m = p.method(g, 5, p.frame(48, 48, 48, 48, 48, 48), 1).getStatic(2, g, sGeom).ncall(2, 12);
        DrawTest.redraw(m, g, 3).ret();
        MidletRunner midlet = DrawTest.start(p, r);
        try {
            midlet.waitFor("v=0", 20000);
            StringBuilder a = new StringBuilder();
            for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; ) {
                String left = midlet.pixel(25, 65), right = midlet.pixel(57, 65);
                // The 16-wide rect sits at screen x 20 plus its own x: at x 0 it covers 25 but not
                // 57, at x 32 the reverse; anything else adds nothing.
                a.append(left.equals(RED) && right.equals(WHITE) ? "L" : left.equals(WHITE) && right.equals(RED) ? "R" : "");
            }
            // Collapsing repeats keeps only the order of states; both "LR" and "RL" show A going
            // to x 32 and back, so its segment wrapped.
            String states = a.toString().replaceAll("(.)\\1+", "$1");
            assertTrue(states, states.contains("LR") && states.contains("RL"));
            // After its second event B must stay at x 32 for a full second.
            midlet.waitFor("v=1", 5000);
            for (int i = 0; i < 10; i++, Thread.sleep(100)) {
                assertEquals(WHITE + RED, midlet.pixel(25, 165) + midlet.pixel(57, 165));
            }
            midlet.send("key -5");                          // the listener outlived the collections (every 2 s) so far
            String out = midlet.waitFor("v=7", 5000);
            // Each event arrives exactly once, and v=1 after v=0.
            assertEquals(out, out.indexOf("v=0"), out.lastIndexOf("v=0"));
            assertTrue(out, out.indexOf("v=0") < out.indexOf("v=1") && out.indexOf("v=1") == out.lastIndexOf("v=1"));
            assertFalse(out, out.contains("Exception"));
        } finally {
            midlet.stop();
        }
    }
}
