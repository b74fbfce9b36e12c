package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * A script builds a Geometry (22/14) over a view scene and a ground scene, draws, adds, moves
 * and removes sprites through 22/x, and moves a Sprite2 along its Trajectory (24/x) sampled as PathNodes (23/x).
 */
public class WorldTest {
    /**
     * Resource ids as the script loads them: images 13 and 14, track 16, view scene 18, ground
     * scene 19.
     */
    static final int RED = 13, GREEN = 14, TRACK = 16, VIEW = 18, GROUND = 19;
    /**
     * GAME is the class program() creates; the rest are its static slots in declaration order,
     * STEP being the one int.
     */
    static final int GAME = 1, WIDGET = 0, RECT = 1, GEOM = 2, S2 = 3, STEP = 4, SPRITE = 5;
    static final String BG = "102030";

    /** Blank 16x16 tile animation of one colour. */
    static byte[] tile(int r, int g, int b) {
        // Same bytes as TrackTest.tile's hex, with the colour in the last three.
        return new byte[] {0, (byte) 0x81, 1, 0, 0x10, (byte) 0x80, 0, 0, 1, 0, 0x10, (byte) r, (byte) g, (byte) b};
    }

    /** Scene entry data: count, then per sprite {flags, id, x, y, depth}. */
    static byte[] entries(int[]... sprites) {
        // Two count bytes, then nine per sprite: a flags byte and four big-endian 16-bit values,
        // negatives in two's complement (-60 as 0xFFC4). Only the count's low byte is written, so
        // more than 255 sprites wrap.
        byte[] d = new byte[2 + 9 * sprites.length];
        d[1] = (byte) sprites.length;
        for (int i = 0; i < sprites.length; i++) {
            d[2 + 9 * i] = (byte) sprites[i][0];
            for (int k = 1; k < 5; k++) {
                d[1 + 9 * i + 2 * k] = (byte) (sprites[i][k] >> 8);
                d[2 + 9 * i + 2 * k] = (byte) sprites[i][k];
            }
        }
        return d;
    }

    /**
     * View: rows of depth 0 and 1 (8.8 scale 256/128, y offset 0/40) with a red sprite (x 40, depth 1),
     * a green one (x 28, y 32, depth 0) and a blue Sprite2 (x -60). Ground: origin 0,0, 32x32 cells,
     * flat for z <= 64 except corner (x 160, z 0) at 64, then rising 32 per row.
     */
    static Map<String, byte[]> resources(ProgramBuilder p) {
        ResourceBuilder r = new ResourceBuilder();
        r.add(7, tile(255, 0, 0));
        r.add(7, tile(0, 255, 0));
        r.add(8, new byte[] {5, 0, 0, 1, 0x10, 1, 0, 0, 0, 0x10, 2, 1, 0, 0, 1, 0, 1, 0x5F, 0, 0, 0, 1, 0, 0x10, 0, 0, (byte) 0xFF, 0, 0});
        // The third entry, flags 1, is the one init takes from index 2 of 22/17's array as the
        // Sprite2.
        r.add(11, ResourceBuilder.scene(new int[0], new int[][] {{256, 128}, {0, 40}},
                entries(new int[] {0, RED, 40, 0, 1}, new int[] {0, GREEN, 28, 32, 0}, new int[] {1, TRACK, -60, 0, 0})));
        int[] flat = new int[6], row0 = {0, 0, 0, 0, 0, 64};
        // Rows lie 32 apart in z with six 32-wide cells: row 0's last cell (x 160) is 64, rows 3-5
        // are 32, 64, 96, so from z 64 on the ground is z - 64 high.
        r.add(11, ResourceBuilder.scene(new int[] {0, 0, 32, 32}, new int[][] {row0, flat, flat, {32, 32, 32, 32, 32, 32},
                {64, 64, 64, 64, 64, 64}, {96, 96, 96, 96, 96, 96}}, new byte[0]));
        // "cfg" sizes are at least 512 and 256 and grow with the resources.
        return Map.of("x.bin", p.build(), "res", r.res(),
                "cfg", ResourceBuilder.cfg(Math.max(512, r.headerSize()), Math.max(256, r.chunkSize()), 64, 100, 1));
    }

    /**
     * Class 1: 0 main, 1 paint (background, then geometry 22/1), 2 key -> 4 step, 3 init (geometry over
     * the scenes, viewport, origin, recalc, Sprite2 from 22/17 with a trajectory 22/11, then 7), 5 print,
     * 6 redraw. The test writes 4 and 7 (locals 1-8 int, 9 geometry, 10 Sprite2, 11-16 natives, 17 array).
     */
    static ProgramBuilder program() {
        ProgramBuilder p = new ProgramBuilder();
        p.type(48, 19, 1);
        // Tests pass frame number 1 for this layout (9 geometry, 10 Sprite2, 15 trajectory, 16
        // PathNode, 17 array), so it must stay this frame.
        int g = p.frame(1, 1, 1, 1, 1, 1, 1, 1, 48, 48, 48, 48, 48, 48, 48, 48, 64);
        // Tests address this class as GAME = 1.
        int game = p.newClass(0);
        for (int k : new int[] {48, 48, 48, 48, 1, 48}) {
            p.staticField(game, k);
        }
        // A full-screen rect and widget, paint handler 1, key handler 2, then an event that runs
        // init 3, and the event loop.
        p.method(game, 0, p.frame(1, 1, 1, 1, 48, 48, 48, 48, 48, 1))
            .ldi(1, 0).ldi(2, 0).ldi(3, 240).ldi(4, 320).nnew(5, 7, 2, 1, 2, 3, 4).nstatic(1, 2, 5, 6)
            .ldi(10, 1).nset(6, 2, 10).putStatic(game, WIDGET, 6).putStatic(game, RECT, 5)
            .nget(7, 6, 5).ncall(7, 9, game, 1).nget(8, 6, 1).ncall(8, 9, game, 2)
            .nnew(9, 12, 7, 0, 10).ncall(9, 9, game, 3).ncall(9, 8).nstatic(1, 5).ret();
        // Fills with 0x102030, the BG colour expected wherever nothing is drawn.
        p.method(game, 1, p.frame(48, 48, 48, 1, 1, 1, 1, 1, 48), 1, 2, 3)
            .ldi(4, 0x102030).ncall(2, 11, 4).ldi(5, 0).ldi(6, 0).ldi(7, 240).ldi(8, 320).ncall(2, 4, 5, 6, 7, 8)
            .getStatic(9, game, GEOM).ncall(9, 1, 2, 3).ret();
        p.method(game, 2, p.frame(48, 1, 1, 2), 1, 2, 3, 4).call(game, 4).ret();
        // Loads entries 7, 8 and 11, spans the Geometry over 240 x 320 with origin (120, 200),
        // keeps the Sprite2, recalcs and prints property 1, 3 at start.
        p.method(game, 3, g)
            .ldi(1, 7).nstatic(2, 4, 1).ldi(1, 8).nstatic(2, 4, 1).ldi(1, 11).nstatic(2, 4, 1)
            .ldi(1, VIEW).nstatic(2, 2, 1, 13).unbox(11, 13, 48, 21).ldi(1, GROUND).nstatic(2, 2, 1, 13).unbox(12, 13, 48, 21)
            .nnew(9, 22, 14, 11, 12).putStatic(game, GEOM, 9)
            .ldi(1, 0).ldi(2, 0).ldi(3, 240).ldi(4, 320).ncall(9, 7, 1, 2, 3, 4).ldi(1, 120).ldi(2, 200).ncall(9, 4, 1, 2)
            .ncall(9, 17, 17).ldi(1, 2).aload(10, 17, 1).putStatic(game, S2, 10).ncall(9, 11, 10)
            .ncall(9, 12).nget(1, 9, 1).call(game, 5, 1).call(game, 7).call(game, 6).ret();
        p.method(game, 5, p.frame(1, 48), 1).nnew(2, 8, 7, 1).nstatic(9, 3, 2).ret();
        p.method(game, 6, g).getStatic(9, game, WIDGET).getStatic(10, game, RECT).nget(11, 9, 5).ncall(11, 8, 9, 16, 10).ret();
        return p;
    }

    /** Code that samples the trajectory (local 15) at tick t into local 16 and prints the given PathNode properties. */
    static MethodCode sample(MethodCode m, int tick, int... props) {
        // Ticks are passed shifted left by 4: tick 64 is 1024.
        m.ldi(8, tick << 4).ncall(15, 3, 8, 16);
        for (int prop : props) {
            m.nget(8, 16, prop).call(GAME, 5, 8);
        }
        return m;
    }

    /** The integers the script printed, in order. */
    static List<Integer> printed(String out) {
        List<Integer> v = new ArrayList<>();
        for (String line : out.split("\n")) {
            // Only lines holding a single integer, as method 5 prints them.
            if (line.matches("-?\\d+")) {
                v.add(Integer.valueOf(line));
            }
        }
        return v;
    }

    @Test
    public void sceneSpritesAreDrawnByDepthAndFollowAddMoveRemoveAndATrajectory() throws Exception {
        ProgramBuilder p = program();
        int g = 1;
        p.method(GAME, 7, g).ret();
        // STEP counts keys: 1 adds a sprite, 2 moves it, 3 removes it, 4 places the Sprite2, later
        // keys move it to its trajectory's tick-64 sample and print its y; every step prints
        // property 1 afterwards.
        p.method(GAME, 4, g).getStatic(9, GAME, GEOM).getStatic(10, GAME, S2).getStatic(14, GAME, SPRITE)
            .getStatic(1, GAME, STEP).inc(1).putStatic(GAME, STEP, 1).ldi(2, 1).eq(3, 1, 2).jnz(3, "add")
            .ldi(2, 2).eq(3, 1, 2).jnz(3, "move").ldi(2, 3).eq(3, 1, 2).jnz(3, "remove").ldi(2, 4).eq(3, 1, 2).jnz(3, "spawn")
            .nget(15, 10, 5).ldi(8, 64 << 4).ncall(15, 3, 8, 16).nget(2, 16, 7).nget(3, 16, 2).nget(4, 16, 5)
            .ncall(10, 5, 2, 3, 4).call(GAME, 5, 3).jmp("done")
            .label("add").ldi(1, GREEN).ldi(2, -100).ldi(3, 0).ldi(4, 0).nnew(14, 19, 3, 1, 2, 3, 4)
            .putStatic(GAME, SPRITE, 14).ncall(9, 5, 14).jmp("done")
            .label("move").ldi(1, 144).ldi(2, 8).ldi(3, 10).ldi(4, 0).ncall(9, 6, 14, 1, 2, 3, 4).nget(5, 14, 4).call(GAME, 5, 5).jmp("done")
            .label("remove").ncall(9, 9, 14).jmp("done")
            .label("spawn").ldi(1, 100).ldi(2, 32).ldi(3, 40).ldi(4, 0).ncall(9, 6, 10, 1, 2, 3, 4)
            .label("done").ncall(9, 12).nget(1, 9, 1).call(GAME, 5, 1).call(GAME, 6).ret();
        p.entry(p.frame());
        p.main(GAME, 0);
        MidletRunner m = MidletRunner.start(resources(p));
        try {
            // red (140,160) behind green (148,168) at depth 0; Sprite2 at (60,200)
            m.awaitPixel(142, 162, "ff0000");
            m.awaitPixel(150, 170, "ff00");
            m.awaitPixel(160, 180, "ff00");
            m.awaitPixel(65, 205, "ff");
            m.awaitPixel(100, 300, BG);
            m.send("key -5");       // add a green sprite at (20,200)
            m.awaitPixel(25, 205, "ff00");
            m.send("key -5");       // setSprite to x 144, z 8, 10 above the ground: (192,143)
            m.awaitPixel(200, 150, "ff00");
            m.awaitPixel(25, 205, BG);
            m.send("key -5");       // remove it
            m.awaitPixel(200, 150, BG);
            m.send("key -5");       // setSprite the Sprite2 40 above flat ground: (170,140)
            m.awaitPixel(178, 145, "ff");
            m.awaitPixel(65, 205, BG);
            m.send("key -5");       // move it to its trajectory's sample at tick 64: landed, (170,160)
            m.awaitPixel(178, 170, "ff");
            m.awaitPixel(178, 145, BG);
            // counts 3, 4; height of (144,8) is 24 (corners 0 0 64 0 bilinear), +10; counts 4, 3, 3; landed y 0
            assertEquals(List.of(3, 4, 34, 4, 3, 3, 0, 3), printed(m.output()));
        } finally {
            m.stop();
        }
    }

    @Test
    public void trajectoriesFallSlideAndTakeObstacleForces() throws Exception {
        ProgramBuilder p = program();
        p.method(GAME, 4, 1).ret();
        // The Sprite2 goes to x 100, z 32, 40 above flat ground, so it falls.
        MethodCode m7 = p.method(GAME, 7, 1).getStatic(9, GAME, GEOM).getStatic(10, GAME, S2).nget(15, 10, 5)
            .ldi(1, 100).ldi(2, 32).ldi(3, 40).ldi(4, 0).ncall(9, 6, 10, 1, 2, 3, 4);
        // y and airborne at ticks 0 and 16, then the landing tick from 15/5: 40 - 10 * 16^2 / 256
        // = 30 at 16; 10 t^2 / 256 = 40 gives t = 32, printed as 32 << 4 = 512.
        sample(sample(m7, 0, 2, 3), 16, 2, 3).ldi(8, 16 << 4).ncall(15, 5, 8, 8).call(GAME, 5, 8);
        // Rests at tick 100 (0, 0); then it is put on the ground at z 128, where the slope is 64
        // high.
        sample(m7, 100, 2, 3).ldi(2, 128).ldi(3, 0).ncall(9, 6, 10, 1, 2, 3, 4);
        // Each tick prints z, y and airborne: the 12 values checked from index 8.
        for (int tick : new int[] {0, 8, 16, 80}) {
            sample(m7, tick, 5, 2, 3);
        }
        // Back on flat ground at z 32 and at rest; property 7 is x, 100 at tick 40.
        sample(m7.ldi(2, 32).ncall(9, 6, 10, 1, 2, 3, 4), 40, 7);
        // Arguments: ax, two zeros, start tick and length, both shifted by 4; here -10 for ticks
        // 16 to 32.
        m7.ldi(1, -10).ldi(2, 0).ldi(3, 0).ldi(4, 16 << 4).ldi(5, 16 << 4).ncall(15, 6, 1, 2, 3, 4, 5);
        m7.ldi(1, 10).ldi(4, 40 << 4).ldi(5, 32 << 4).ncall(15, 6, 1, 2, 3, 4, 5);
        sample(sample(sample(sample(m7, 16, 7), 24, 7), 40, 7), 56, 7).ldi(1, 0).ldi(4, 16 << 4).ldi(5, 1 << 4).ncall(15, 6, 1, 2, 3, 4, 5);
        sample(m7, 24, 7).ret();
        p.entry(p.frame());
        p.main(GAME, 0);
        MidletRunner m = MidletRunner.start(resources(p));
        try {
            List<Integer> v = printed(m.output());
            // Polls for up to 15 s until all 26 numbers are printed.
            for (long end = System.currentTimeMillis() + 15000; v.size() < 26 && System.currentTimeMillis() < end; v = printed(m.output())) {
                Thread.sleep(100);
            }
            // fall from 40 over flat ground: y 40 - 10 t^2 / 256 (ay -20 in 8.8), airborne, lands at tick 32, rests at 0
            assertEquals(m.output(), List.of(3, 40, 0, 30, 1, 32 << 4, 0, 0), v.subList(0, 8));
            // force ax -10 from tick 16 to 32 on a body at rest at x 100: unchanged up to 16, then -5 t^2 / 256
            assertEquals(List.of(100, 100, 98, 95), v.subList(20, 24));
            // a second force ax +10 from tick 40, added before the first ended, still acts after it: 95 + 5 * 16^2 / 256 at 56
            assertEquals(v.toString(), 100, (int) v.get(24));
            // a zero force at tick 16 takes the ended first force's slot and discards the segments sampled since:
            // tick 24 is rebuilt without any x force
            assertEquals(v.toString(), 100, (int) v.get(25));
            // on the slope (ground y = z - 64): slides to smaller z, stays on (just under) the ground, ends on the flat
            for (int i = 8; i < 20; i += 3) {
                int z = v.get(i), y = v.get(i + 1);
                assertTrue(v.toString(), v.get(i + 2) == 0 && y <= Math.max(0, z - 64) && y >= Math.max(0, z - 64) - 3);
                // The first slope sample is where it was placed, z 128; each later one has a
                // smaller z.
                assertTrue(v.toString(), i == 8 ? z == 128 : z < v.get(i - 3));
            }
            // v[17] is z at tick 80, already on the flat part below 64.
            assertTrue(v.toString(), v.get(17) < 64);
        } finally {
            m.stop();
        }
    }
}
