package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

/** Widgets, keys, timers, events, pause/resume/exit and overlays, through the MIDlet. */
public class EngineTest {
    private final ProgramBuilder p = new ProgramBuilder();
    private final int app = p.newClass(0);

    /** Prints prefix and the int in local v as one line; t and t + 1 are free locals of type 48. */
    private MethodCode say(MethodCode m, String prefix, int v, int t) {
        // Builds a string from prefix and the int in v, then prints it as one line.
        return m.cst(t, p.string(prefix)).nnew(t, 8, 3, t).nnew(t + 1, 8, 7, v).ncall(t, 9, t + 1).nstatic(9, 3, t);
    }

    private MidletRunner start(String... jad) throws Exception {
        p.entry(p.frame());
        p.main(app, 0);
        return MidletRunner.start(Collections.singletonMap("x.bin", p.build()), jad);
    }

    /** Local d = new Counter(period, repeat) with static method handler on its stream, scheduled (11/2); uses d..d+3 (48, 48, int, int). */
    private MethodCode timer(MethodCode m, int d, int period, int repeat, int handler) {
        // Repeat 0 fires once; repeat 1 keeps firing every period, as R does below.
        return m.ldi(d + 2, period).ldi(d + 3, repeat).nnew(d, 11, 10, d + 2, d + 3).nget(d + 1, d, 1).ncall(d + 1, 9, app, handler).ncall(d, 2);
    }

    /** Local d = new Rect(x, y, w, h); uses d + 1..d + 4 (ints). */
    private MethodCode rect(MethodCode m, int d, int x, int y, int w, int h) {
        return m.ldi(d + 1, x).ldi(d + 2, y).ldi(d + 3, w).ldi(d + 4, h).nnew(d, 7, 2, d + 1, d + 2, d + 3, d + 4);
    }

    /**
     * A game: one full-screen widget (keyMask 6) painted in a colour that a key turns red, redrawing the lower half;
     * 1 s after main a timer draws the first frame; with ticks, a 250 ms timer redraws the lower half; left soft key leaves.
     */
    private void game(boolean ticks) {
        int sW = p.staticField(app, 48), sColor = p.staticField(app, 1), sFull = p.staticField(app, 48), sLow = p.staticField(app, 48);
        p.method(app, 1, p.frame(48, 48, 48, 1, 1, 1, 1, 1), 1, 2, 3).getStatic(4, app, sColor).ncall(2, 11, 4)
            .ldi(5, 0).ldi(6, 0).ldi(7, 240).ldi(8, 320).ncall(2, 4, 5, 6, 7, 8).ret();
        int h = p.frame(48, 1, 1, 2, 48, 48, 1, 48, 48, 1, 1);
        say(p.method(app, 2, h, 1, 2, 3, 4), "@K", 3, 5).ldi(7, 0xFF0000).putStatic(app, sColor, 7)
            .getStatic(8, app, sLow).nget(9, 1, 5).ncall(9, 8, 1, 6, 8)   // paint.spawn(widget, 0, lower half)
            .bget(7, 10, 12).eq(7, 7, 3).jz(7, "end").nstatic(1, 1).label("end").ret();
        MethodCode k = p.method(app, 3, h, 1).getStatic(1, app, sW).getStatic(8, app, sFull).nget(9, 1, 5).ncall(9, 8, 1, 6, 8);
        (ticks ? timer(k, 8, 250, 1, 4) : k).ret();
        p.method(app, 4, h, 1).getStatic(1, app, sW).getStatic(8, app, sLow).nget(9, 1, 5).ncall(9, 8, 1, 6, 8).ret();
        MethodCode m = rect(p.method(app, 0, p.frame(48, 1, 1, 1, 1, 48, 48, 1, 1)), 1, 0, 0, 240, 320).putStatic(app, sFull, 1)
            .nstatic(1, 2, 1, 6).putStatic(app, sW, 6).ldi(8, 1).nset(6, 2, 8).ldi(8, 6).nset(6, 4, 8)
            .nget(7, 6, 5).ncall(7, 9, app, 1).nget(7, 6, 1).ncall(7, 9, app, 2).ldi(8, 0x0000FF).putStatic(app, sColor, 8);
        rect(m, 1, 0, 160, 240, 160).putStatic(app, sLow, 1);
        say(m, "@main", 9, 6);
        // The first frame comes from this 1 s timer, so keys sent before it find the game not
        // ready.
        timer(m, 6, 1000, 0, 3).nstatic(1, 5).ret();
    }

    /** The colours of row y from x0 to x1, each between spaces. */
    private static String row(MidletRunner r, int y, int x0, int x1) throws Exception {
        StringBuilder b = new StringBuilder(" ");
        for (int x = x0; x <= x1; x++) {
            b.append(r.pixel(x, y)).append(' ');
        }
        return b.toString();
    }

    /** The lines starting with '@' printed so far, joined by spaces. */
    private static String trace(MidletRunner r) {
        StringBuilder b = new StringBuilder();
        for (String line : r.output().split("\n")) {
            if (line.startsWith("@")) {
                b.append(b.length() > 0 ? " " : "").append(line);
            }
        }
        return b.toString();
    }

    /** Synchronous call 12/1 + 12/11, send 12/8 and groups 1/3. */
    @Test
    public void callRunsNowSendLaterOtherGroupWaits() throws Exception {
        int h = p.frame(1, 48, 48, 1);
        MethodCode g = say(p.method(app, 1, h, 1), "@G", 1, 2).ldi(4, 5).eq(4, 1, 4).jz(4, "other");
        g.ldi(1, 1).nstatic(1, 3, 1).ret().label("other").nstatic(1, 1).ret();   // G5: setGroupId(1); G7: requestExit
        say(p.method(app, 2, h, 1), "@S", 1, 2).ret();
        say(p.method(app, 3, h, 1), "@T", 1, 2).ret();
        MethodCode m = p.method(app, 0, p.frame(1, 48, 48, 48, 48));
        m.nnew(3, 12, 7, 1, 1, 10).ncall(3, 9, app, 2).ncall(3, 9, app, 3)
            .ldi(1, 9).ncall(3, 1, 1).ncall(4, 11);                // call(9): both handlers run here
        say(m, "@after", 1, 2)
            .nnew(3, 12, 7, 1, 1, 10).ncall(3, 9, app, 1)
            .ldi(1, 1).nstatic(1, 3, 1).ldi(1, 7).ncall(3, 8, 1)  // send(7) in group 1
            .ldi(1, 0).nstatic(1, 3, 1).ldi(1, 5).ncall(3, 8, 1); // send(5) in group 0
        say(m, "@sent", 1, 2).nstatic(1, 5).ret();
        MidletRunner r = start();
        try {
            r.waitFor("MIDlet destroyed", 15000);
            // call(9) runs both handlers at once, before "@after"; the loop handles send(5) first
            // because group 0 is current, G5 then switches to group 1, letting send(7) through,
            // and G7 exits.
            assertEquals(r.output(), "@S9 @T9 @after9 @sent5 @G5 @G7", trace(r));
        } finally {
            r.stop();
        }
    }

    /** Counters (11/x): deadline order, repeat, pause (11/14) and resume (11/4) keeping the remaining time, stop (11/7). */
    @Test
    public void timersFireInDeadlineOrderRepeatPauseResumeAndStop() throws Exception {
        int sCount = p.staticField(app, 1), sP = p.staticField(app, 48), sR = p.staticField(app, 48), sE = p.staticField(app, 48);
        int h = p.frame(48, 1, 48, 48, 1, 48, 48, 1, 1);
        for (int no = 1; no <= 3; no++) {   // S, P, E print their period; E leaves
            MethodCode e = say(p.method(app, no, h, 1).ncall(1, 8, 2), new String[] {"@S", "@P", "@E"}[no - 1], 2, 3);
            (no == 3 ? e.nstatic(1, 1) : e).ret();
        }
        MethodCode r = p.method(app, 4, h, 1).getStatic(2, app, sCount).inc(2).putStatic(app, sCount, 2);
        say(r, "@R", 2, 3).getStatic(6, app, sP)
            .ldi(5, 1).eq(5, 2, 5).jz(5, "a").ncall(6, 14)           // R1 (400 ms): pause P, 600 ms left
            .label("a").ldi(5, 3).eq(5, 2, 5).jz(5, "b").ncall(6, 4) // R3 (1200 ms): resume P, due at 1800
            .label("b").ldi(5, 5).eq(5, 2, 5).jz(5, "c").ncall(1, 7); // R5 (2000 ms): stop R, E due at 2800
        // E is scheduled again at R5 (2000 ms) with 800 ms, so it is due at 2800.
        timer(r, 6, 800, 0, 3).putStatic(app, sE, 6).label("c").ret();
        MethodCode m = p.method(app, 0, p.frame(48, 48, 1, 1));
        timer(m, 1, 600, 0, 1).putStatic(app, sE, 1);   // scheduled first, due after R's first tick
        timer(m, 1, 1000, 0, 2).putStatic(app, sP, 1);
        timer(m, 1, 400, 1, 4).putStatic(app, sR, 1).nstatic(1, 5).ret();
        MidletRunner r0 = start();
        try {
            r0.waitFor("MIDlet destroyed", 15000);
            // Timeline: R at 400, 800, 1200, 1600, 2000; S at 600; P, paused at 400 with 600 left
            // and resumed at 1200, at 1800; E at 2800.
            assertEquals(r0.output(), "@R1 @S600 @R2 @R3 @R4 @P1000 @R5 @E800", trace(r0));
        } finally {
            r0.stop();
        }
    }

    /** A widget's label gets (widget, DisplayList, dirty rect); its list is drawn; widgets stack by value; 0xFF00FF shows through. */
    @Test
    public void widgetsPaintTheirListsStackedByValue() throws Exception {
        int fill = p.frame(48, 48, 48, 1, 1, 1, 1, 1, 48, 48);
        for (int no = 1; no <= 2; no++) {   // 1: full screen blue; 2: prints its dirty rect, red 60x60 at its corner
            MethodCode h = p.method(app, no, fill, 1, 2, 3);
            if (no == 2) {
                h.cst(9, p.string("@M")).nnew(9, 8, 3, 9).ncall(3, 10, 10).ncall(9, 9, 10).nstatic(9, 3, 9);
            }
            h.ldi(4, no == 1 ? 0x0000FF : 0xFF0000).ncall(2, 11, 4).ldi(5, 0).ldi(6, 0).ldi(7, no == 1 ? 240 : 60).ldi(8, no == 1 ? 320 : 60)
                .ncall(2, 4, 5, 6, 7, 8).ret();
        }
        MethodCode m = p.method(app, 0, p.frame(48, 1, 1, 1, 1, 48, 48, 1, 48));
        int sFloor = p.staticField(app, 48), sTop = p.staticField(app, 48), sMid = p.staticField(app, 48);
        // The top widget is made first yet still covers the middle one, since stacking goes by
        // value, not creation order.
        rect(m, 1, 100, 100, 100, 100).nstatic(1, 2, 1, 6).putStatic(app, sTop, 6).ldi(8, 1).nset(6, 2, 8)   // top: made first, value 2, green
            .ldi(8, 0x00FF00).nset(6, 3, 8).ldi(8, 2).ncall(6, 2, 8);
        rect(m, 1, 60, 60, 100, 100).nstatic(1, 2, 1, 6).putStatic(app, sMid, 6).ldi(8, 1).nset(6, 2, 8)      // middle: value 1, see-through
            .ldi(8, 0xFF00FF).nset(6, 3, 8).ldi(8, 1).ncall(6, 2, 8).nget(7, 6, 5).ncall(7, 9, app, 2);
        rect(m, 1, 0, 0, 240, 320).nstatic(1, 2, 1, 6).putStatic(app, sFloor, 6).ldi(8, 1).nset(6, 2, 8)      // floor: value 0
            .nget(7, 6, 5).ncall(7, 9, app, 1).ncall(7, 8, 6, 9, 1).nstatic(1, 5).ret();
        MidletRunner r = start();
        try {
            r.awaitPixel(10, 300, "ff");
            // Middle's red 60x60 sits at its own corner 60,60; both green points lie inside top;
            // 65,140 is inside middle but shows the floor's blue through 0xFF00FF; 200,60 is floor
            // only.
            assertEquals("ff0000 ff00 ff00 ff ff", r.pixel(70, 70) + " " + r.pixel(110, 110) + " " + r.pixel(150, 150) + " "
                + r.pixel(65, 140) + " " + r.pixel(200, 60));
            // The dirty rect a widget receives is its own bounds.
            assertEquals(r.output(), "@M[60,60,100,100]", trace(r));
        } finally {
            r.stop();
        }
    }

    /** Keys reach the game's handler with the keyMask action only once the game is ready; the handler's repaint shows; a soft key leaves. */
    @Test
    public void keysReachTheGameWhenReadyRepaintItAndLeave() throws Exception {
        game(false);
        MidletRunner r = start();
        try {
            r.waitFor("@main", 15000);
            r.send("key 50");                       // before the first frame: dropped
            r.awaitPixel(120, 300, "ff");
            r.send("key 49");                       // digit: keyMask bit 8 is off
            Thread.sleep(300);                      // the engine holds one pending key, as a phone's keypad gives
            r.send("key 50");                       // '2' is up (-1) with bit 4
            r.awaitPixel(120, 300, "ff0000");
            assertEquals("ff", r.pixel(120, 100));  // only the lower half was redrawn
            r.send("key -6");
            r.waitFor("MIDlet destroyed", 10000);
            // "@main0" is local 9, still 0; '1' never reaches the handler, and -6 is printed
            // before the exit.
            assertEquals(r.output(), "@main0 @K-1 @K-6", trace(r));
        } finally {
            r.stop();
        }
    }

    /** hide/show send game commands 1 and 2 (base 1/3) and the clock leaves the pause out; exit sends command 3 and stops. */
    @Test
    public void hideShowAndExitReachTheGame() throws Exception {
        int sK = p.staticField(app, 48), sM = p.staticField(app, 48);
        int f = p.frame(1, 48, 48, 1, 48, 1);
        MethodCode c = say(p.method(app, 1, f, 1), "@C", 1, 2).ldi(4, 2).eq(4, 1, 4).jz(4, "now")
            .getStatic(5, app, sM).ncall(5, 8).ret().label("now");    // command 2: read the clock in a later event
        for (MethodCode t : new MethodCode[] {c, p.method(app, 2, f, 1)}) {
            // Both print the elapsed time of the 100 s timer from main, which never fires during
            // the test.
            say(t.getStatic(5, app, sK).ncall(5, 5, 4), "@T", 4, 2).ret();   // clock = elapsed time of a long timer
        }
        MethodCode m = timer(p.method(app, 0, p.frame(48, 48, 1, 1, 48, 48, 1)), 1, 100000, 0, 2).putStatic(app, sK, 1)
            .nnew(5, 12, 7, 0, 10).ncall(5, 9, app, 2).putStatic(app, sM, 5).bget(5, 1, 3).ncall(5, 9, app, 1);
        say(m, "@main", 7, 5).nstatic(1, 5).ret();
        MidletRunner r = start();
        try {
            r.waitFor("@main", 15000);
            Thread.sleep(500);
            r.send("hide");
            r.waitFor("@C1", 5000);
            Thread.sleep(1500);
            r.send("show");
            r.waitFor("@C2", 5000);
            Thread.sleep(500);
            r.send("exit");
            r.waitFor("MIDlet destroyed", 10000);
            String[] t = trace(r).split(" ");
            assertEquals(r.output(), "@main0 @C1 @C2 @C3", t[0] + " " + t[1] + " " + t[3] + " " + t[5]);
            // t[2] and t[4] are the "@T" readings after hide and after show; substring(2) drops
            // "@T".
            int hidden = Integer.parseInt(t[2].substring(2)), shown = Integer.parseInt(t[4].substring(2));
            // About 500 ms pass before hide and 1500 ms while hidden; a gap under 500 ms after
            // show means the hidden time is left out.
            assertTrue(hidden + " " + shown, hidden >= 400 && shown - hidden < 500);
        } finally {
            r.stop();
        }
    }

    /** A main that returns without entering the loop still ends the MIDlet. */
    @Test
    public void mainReturningWithoutTheLoopEndsTheMidlet() throws Exception {
        say(p.method(app, 0, p.frame(48, 48, 1)), "@main", 2, 0).ret();
        MidletRunner r = start();
        try {
            r.waitFor("@main0", 15000);
            r.waitFor("MIDlet destroyed", 10000);
        } finally {
            r.stop();
        }
    }

    /** The version key sequence 8 3 7 7 4 6 6 draws the version box; SHOW-FPS and SHOW-MEM draw their text in the top band. */
    @Test
    public void versionKeysAndShowFpsMemDrawTheirText() throws Exception {
        game(true);
        // With both overlays off, pixel 0,0 keeps the game's blue until the version box appears.
        MidletRunner r = start("SHOW-FPS: off", "SHOW-MEM: off");
        try {
            r.awaitPixel(120, 300, "ff");
            assertEquals("ff", r.pixel(0, 0));
            // Codes 56 51 55 55 52 54 54 are the digits 8 3 7 7 4 6 6.
            for (int k : new int[] {56, 51, 55, 55, 52, 54, 54}) {
                r.send("key " + k);
            }
            r.awaitPixel(0, 0, "aaaaaa");
            // Red "dd0000" somewhere on row 7 between x 0 and 60 shows the version text.
            assertTrue(r.output(), row(r, 7, 0, 60).contains(" dd0000 "));   // version text in red
        } finally {
            r.stop();
        }
        r = start();
        try {
            r.awaitPixel(120, 300, "ff");
            Thread.sleep(2000);
            // 0xdddddd is the band; black "0" pixels at the left are the memory text.
            assertTrue(r.output(), r.pixel(120, 7).equals("dddddd") && row(r, 7, 0, 59).contains(" 0 "));   // band, memory text at the left
            assertTrue(r.output(), row(r, 7, 180, 239).contains(" 0 "));   // "FPS: n" at the right
        } finally {
            r.stop();
        }
    }
}
