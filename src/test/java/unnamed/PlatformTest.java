/*
 * Builds small Level VM programs with ProgramBuilder and MethodCode, runs each one as the x.bin
 * resource of the real MIDlet through MidletRunner, and checks the lines the script prints. Each
 * check keeps only the output lines with one prefix, joined by '|' through lines, so emulator
 * noise between them does not matter. The licence tests point the JAD's AMAMRCVerifyURL either at
 * an HttpServer whose handler is this test instance, or at a separate LicenceServer process. Every
 * run ends once a marker text appears in the output, and the emulator process is then stopped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Save/load, text and rect natives, random and calendar, platform request, licence check. */
public class PlatformTest implements HttpHandler {
    /**
     * Counts the exchanges handle has answered, starting from 1, so that each request gets its own
     * scripted answer.
     */
    private int requests;

    /** The lines of out that start with prefix, joined by '|'. */
    private static String lines(String out, String prefix) {
        // For example, output "x\nlicence 0\nlicence 5\n" with prefix "licence" gives "licence
        // 0|licence 5"; if no line matches, the result is an empty string.
        return Stream.of(out.split("\n")).filter(l -> l.startsWith(prefix)).collect(Collectors.joining("|"));
    }

    private static String run(byte[] xbin, String until, String... jad) throws Exception {
        // Only x.bin is replaced in the jar, and each JAD line replaces any game.jad line that has
        // the same key.
        MidletRunner midlet = MidletRunner.start(Collections.singletonMap("x.bin", xbin), jad);
        try {
            // waitFor throws an AssertionError with the whole output if until does not appear
            // within 20 s; the finally stops the process either way.
            return midlet.waitFor(until, 20000);
        } finally {
            midlet.stop();
        }
    }

    /** Static method 1 of app: print(text prefix, int value) as "prefix value". */
    private static void printer(ProgramBuilder p, int app) {
        // Local 1 is the text prefix and local 2 the int. The chain builds a line from local 1,
        // turns local 2 into text in local 4, appends it with native method 9 and prints through
        // static native 9/3, the same pattern that add and addInt use.
        p.method(app, 1, p.frame(48, 1, 48, 48), 1, 2).nnew(3, 8, 3, 1).nnew(4, 8, 7, 2).ncall(3, 9, 4).nstatic(9, 3, 3).ret();
    }

    /** Static method 2 of app: the licence result handler, prints "licence r", then leaves or (v set) restarts v on r >= 5. */
    private static void licenceHandler(ProgramBuilder p, int app, int v) {
        // The result arrives in local 1 and is printed with the "licence " text held in local 2.
        MethodCode h = p.method(app, 2, p.frame(4, 48, 1, 1), 1).cst(2, p.string("licence ")).call(app, 1, 2, 1);
        if (v < 0) {
            // With v negative the handler leaves after the first result, so that run prints
            // exactly one licence line.
            h.nstatic(1, 1).ret();
        } else {
            // Only results of 5 or more restart the validator. In the expected sequence
            // 0,5,6,7,8,9,2, results 5 to 9 each trigger the next request, while 0 and the final 2
            // do not.
            h.ldi(3, 5).ge(3, 1, 3).jz(3, "end").getStatic(2, app, v).ncall(2, 1).label("end").ret();
        }
    }

    /** The local validation server: request n answers code 900, 901, 902, 910, 920 (by header, body, ...), then hangs. */
    public void handle(HttpExchange ex) throws java.io.IOException {
        int n = ++requests;
        // Odd requests put the code in the response header and even ones in the body; the fifth
        // code carries surrounding spaces.
        String[] codes = {"900", "901", "902", "910", " 920 "};
        try {
            // The first request is held 500 ms, request 2 to 5 answer at once, and later ones wait
            // 6 s, which is longer than the 3000 ms AMAMRCTimeOut the test sets.
            Thread.sleep(n == 1 ? 500 : n > 5 ? 6000 : 0);
        } catch (InterruptedException e) {
        }
        // Past the fifth request the exchange closes with no response, so the watchdog's cancel
        // gives the result 2.
        if (n > 5) {
            ex.close();
            return;
        }
        String body = n % 2 == 0 ? "<p>X-MRC-ValidationResponse: " + codes[n - 1] + "\"</p>" : "ok";
        if (n % 2 == 1) {
            ex.getResponseHeaders().add("X-MRC-ValidationResponse", codes[n - 1]);
        }
        // body.length() equals the byte count here because the body is written as US-ASCII.
        ex.sendResponseHeaders(200, body.length());
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body.getBytes("US-ASCII"));
        }
    }

    /**
     * Each validation code posts its result; a start while running posts 0; the watchdog's cancel posts 2, with heap
     * collections run before and during the checks.
     */
    @Test
    public void licenceCheckPostsEachResult() throws Exception {
        // Port 0 picks a free port, which is read back for the JAD URL; the cached pool lets a
        // held request run alongside a later one.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        ProgramBuilder p = new ProgramBuilder();
        int app = p.newClass(0);
        int v = p.staticField(app, 48);
        printer(p, app);
        licenceHandler(p, app, v);
        int c = p.staticField(app, 48);
        p.method(app, 3, p.frame(48, 48), 1).getStatic(2, app, v).ncall(2, 1).ret();
        // The validator goes in static v with method 2 as its result handler. A 250 ms timer in
        // static c calls method 3, which starts v again. startInLoop starts v after 2.5 s and then
        // starts c, so the second start lands during the first request's 500 ms hold and posts
        // "licence 0".
        startInLoop(p, app, p.method(app, 0, p.frame(48, 48, 48, 1, 1)).nstatic(18, 1, 1).putStatic(app, v, 1).nget(2, 1, 1)
                .ncall(2, 9, app, 2).ldi(4, 250).ldi(5, 0).nnew(3, 11, 10, 4, 5).putStatic(app, c, 3).nget(2, 3, 1).ncall(2, 9, app, 3), 1, 4, v, c);
        p.entry(p.frame());
        p.main(app, 0);
        try {
            String out = run(p.build(), "licence 2", "AMAMRCVerifyURL: http://127.0.0.1:" + server.getAddress().getPort() + "/verify",
                    "AMAMRCTimeOut: 3000");
            assertEquals(out, "licence 0|licence 5|licence 6|licence 7|licence 8|licence 9|licence 2", lines(out, "licence"));
        } finally {
            server.stop(0);
        }
    }

    /** 9/4 returns the code held when called, the earlier request's (or, if its own thread was quicker, its own). */
    @Test
    public void platformRequestReturnsTheCodeHeld() throws Exception {
        ProgramBuilder p = new ProgramBuilder();
        int app = p.newClass(0);
        int step = p.staticField(app, 1);
        printer(p, app);
        // Each timer tick bumps step, asks native 9/4 with the value from native 9/9 in local 4
        // and prints the code in local 5; once step reaches 2 the program leaves, so only two
        // ticks print.
        p.method(app, 2, p.frame(48, 1, 48, 48, 1), 1).getStatic(2, app, step).inc(2).putStatic(app, step, 2).cst(3, p.string("request "))
                .nstatic(9, 9, 4).nstatic(9, 4, 4, 5).call(app, 1, 3, 5).ldi(5, 2).eq(5, 2, 5).jz(5, "end").nstatic(1, 1).label("end").ret();
        // The url request's code goes into local 3 and is printed before the 300 ms timer, with
        // method 2 as its handler, is started.
        p.method(app, 0, p.frame(48, 48, 1, 1, 48)).cst(1, p.string("request ")).cst(5, p.string("http://127.0.0.1/")).nstatic(9, 4, 5, 3)
                .call(app, 1, 1, 3).ldi(3, 300).ldi(4, 1).nnew(2, 11, 10, 3, 4).nget(5, 2, 1).ncall(5, 9, app, 2).ncall(2, 2).nstatic(1, 5).ret();
        p.entry(p.frame());
        p.main(app, 0);
        String out = run(p.build(), "MIDlet destroyed");
        // Calls 300 ms apart: a url (none yet, -1, or handled, 0), then two null requests (the url's 0 or failed, 2; 2).
        assertTrue(out, lines(out, "request").matches("request (-1|0)\\|request [02]\\|request 2"));
    }

    /**
     * Ends main (local l free, typed 48; i and i + 1 free ints): schedules a 2.5 s timer whose handler, static method
     * 4, starts the validator held in static v (and schedules the timer in static c, if c >= 0), then runs the loop,
     * whose clock the watchdog reads. The idle heap collection (every 2 s) has run before the validator starts.
     */
    private static void startInLoop(ProgramBuilder p, int app, MethodCode main, int l, int i, int v, int c) {
        MethodCode h = p.method(app, 4, p.frame(48, 48), 1).getStatic(1, app, v).ncall(1, 1);
        (c < 0 ? h : h.getStatic(2, app, c).ncall(2, 2)).ret();
        main.ldi(i, 2500).ldi(i + 1, 0).nnew(l, 11, 10, i, i + 1).ncall(l, 2).nget(l, l, 1).ncall(l, 9, app, 4).nstatic(1, 5).ret();
    }

    /** Appends text local t and the separator (local 2) to the line in local 1. */
    private static MethodCode add(MethodCode m, int t) {
        // Local 2 must already hold the "|" separator, which each test sets before appending.
        return m.ncall(1, 9, t).ncall(1, 9, 2);
    }

    /** Appends int local i (through local 12) and the separator to the line in local 1. */
    private static MethodCode addInt(MethodCode m, int i) {
        // Overwrites local 12, so callers keep local 12 free for it.
        return add(m.nnew(12, 8, 7, i), 12);
    }

    @Test
    public void textRectRandomAndCalendarNatives() throws Exception {
        ProgramBuilder p = new ProgramBuilder();
        int app = p.newClass(0);
        // Locals 1 to 12 are typed 48 and locals 13 to 20 are ints. As the assertion shows, local
        // 4 holds "Hello World" with the spaces trimmed, and local 5 the substring from 6 to 11,
        // "World".
        MethodCode m = p.method(app, 0, p.frame(48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 1, 1, 1, 1, 1, 1, 1, 1))
                .cst(2, p.string("|")).cst(3, p.string("  Hello World  ")).ncall(3, 16, 4).nnew(1, 8, 3, 4).ncall(1, 9, 2)
                .ldi(13, 6).ldi(14, 11).ncall(4, 5, 13, 14, 5);
        // Searches for "o" from index 5 and finds it at 7; the next call finds 'W' at 6.
        add(m, 5).cst(6, p.string("o")).ldi(13, 5).ncall(4, 12, 6, 13, 15);
        addInt(m, 15).ldi(13, 'W').ncall(4, 13, 13, 15);
        addInt(m, 15).cst(8, p.string("0")).ncall(4, 14, 6, 8, 9);
        add(m, 9).ncall(4, 18, 10);
        add(m, 10).ncall(4, 22, 10);
        // Compares with "Help"; the first difference is 'l' - 'p' = -4.
        add(m, 10).cst(10, p.string("Help")).ncall(4, 8, 10, 15);
        addInt(m, 15).ncall(4, 9, 8);
        add(m, 4).nstatic(9, 3, 1);
        // The rects are (0,0,10,10) in local 3, (5,5,10,10) in local 4 and (2,2,3,3) in local 5.
        // The asserted union of 3 and 4 is [0,0,15,15] and their intersection [5,5,5,5].
        m.cst(1, p.string("rect ")).ldi(13, 0).ldi(14, 10).nnew(3, 7, 2, 13, 13, 14, 14).ldi(15, 5).nnew(4, 7, 2, 15, 15, 14, 14)
                .ldi(16, 2).ldi(17, 3).nnew(5, 7, 2, 16, 16, 17, 17).nstatic(7, 1, 5, 3, 18);
        addInt(m, 18).nstatic(7, 1, 3, 5, 18);
        addInt(m, 18).nstatic(7, 2, 3, 4, 18);
        addInt(m, 18).ldi(19, 20).nnew(6, 7, 2, 19, 19, 17, 17).nstatic(7, 2, 3, 6, 18);
        addInt(m, 18).ncall(3, 8, 14, 14, 18);
        addInt(m, 18).ldi(19, 11).ncall(3, 8, 19, 15, 18);
        addInt(m, 18).nnew(6, 7, 11, 3).ncall(6, 13, 4).ncall(6, 10, 7);
        add(m, 7).nnew(6, 7, 11, 3).ncall(6, 17, 4).ncall(6, 10, 7);
        add(m, 7).nnew(6, 7, 11, 5).ldi(18, 0).ncall(6, 7, 4, 18).ncall(6, 10, 7);
        add(m, 7).nstatic(9, 3, 1);
        // Seed 42 and bound 6; local 16 counts eight draws, and the loop exits when 16 < 17 turns
        // 0.
        m.cst(1, p.string("rnd ")).ldi(13, 42).nnew(3, 14, 4, 13).ldi(14, 6).ldi(16, 0).ldi(17, 8)
                .label("rnd").lt(18, 16, 17).jz(18, "cal").ncall(3, 1, 14, 15);
        addInt(m, 15).inc(16).jmp("rnd").label("cal").nstatic(9, 3, 1).cst(1, p.string("cal "))
                .ldi(13, 2024).ldi(14, 2).ldi(15, 29).ldi(16, 13).ldi(17, 45).ldi(18, 30).nnew(3, 13, 4, 13, 14, 15, 16, 17, 18);
        // The six fields come back in the order year, month, day, hour, minute, second of the
        // built date, 29 February 2024 at 13:45:30.
        for (int field : new int[] {6, 1, 3, 5, 9, 2}) {
            addInt(m.ncall(3, field, 19), 19);
        }
        m.nstatic(9, 3, 1).nstatic(1, 1).ret();
        p.entry(p.frame());
        p.main(app, 0);
        String out = run(p.build(), "MIDlet destroyed");
        // The expected draws use the same formula, so the native must match java.util.Random
        // seeded with 42.
        java.util.Random r = new java.util.Random(42);
        String rnd = "rnd ";
        for (int i = 0; i < 8; i++) {
            rnd += ((r.nextInt() & 0x7fffffff) % 6) + "|";
        }
        assertEquals(out, "Hello World|World|7|6|Hell0 W0rld|HELLO WORLD|hello world|-4|Hello World0|", lines(out, "Hello"));
        assertEquals(out, "rect 1|0|1|0|1|0|[0,0,15,15]|[5,5,5,5]|[8,8,3,3]|", lines(out, "rect"));
        assertEquals(out, rnd, lines(out, "rnd"));
        assertEquals(out, "cal 2024|2|29|13|45|30|", lines(out, "cal"));
    }

    /** Saved bytes come back after a restart (missing first), the stand-in's refusal reaches the script. */
    @Test
    public void savedDataSurvivesRestartAndLicenceCheckIsRefused() throws Exception {
        ProgramBuilder p = new ProgramBuilder();
        int app = p.newClass(0);
        int bytes = p.type(4, 0, 1);
        printer(p, app);
        licenceHandler(p, app, -1);
        int v = p.staticField(app, 48);
        // If the record named "slot" is empty the script prints "missing". Otherwise it reads 4
        // bytes at offset 0 and 2 bytes at offset 4. The save writes 123456789 into 4 bytes and
        // 0x12345 into 2, which keeps 0x2345 = 9029, as the second run asserts.
        MethodCode m = p.method(app, 0, p.frame(48, 48, 64, 64, 48, 1, 1, 1, 48, 48))
                .cst(1, p.string("slot")).nnew(2, 15, 2, 1).ncall(2, 1, 4).isZero(6, 4).jz(6, "have")
                .cst(5, p.string("missing")).nstatic(9, 3, 5).jmp("save")
                .label("have").ldi(7, 0).ldi(8, 4).nstatic(9, 8, 4, 7, 8, 6).cst(5, p.string("int ")).call(app, 1, 5, 6)
                .ldi(7, 4).ldi(8, 2).nstatic(9, 8, 4, 7, 8, 6).call(app, 1, 5, 6)
                .label("save").ldi(6, 6).newArray(3, bytes, 6)
                .ldi(6, 123456789).ldi(7, 4).ldi(8, 0).nstatic(9, 5, 6, 7, 3, 8)
                .ldi(6, 0x12345).ldi(7, 2).ldi(8, 4).nstatic(9, 5, 6, 7, 3, 8)
                .ncall(2, 3, 3, 6).cst(5, p.string("saved ")).call(app, 1, 5, 6)
                .nstatic(18, 1, 9).putStatic(app, v, 9).nget(10, 9, 1).ncall(10, 9, app, 2);
        startInLoop(p, app, m, 5, 6, v, -1);
        p.entry(p.frame());
        p.main(app, 0);
        byte[] xbin = p.build();
        int port;
        // Binds to a free port and releases it so the LicenceServer process can listen on that
        // port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/LicenceServer.java", "" + port).redirectErrorStream(true).start();
        Path home = Files.createTempDirectory("home");
        String url = "AMAMRCVerifyURL: http://127.0.0.1:" + port + "/verify";
        try {
            BufferedReader said = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
            // Consumes the server's first output line before any run, so the later readLine gets
            // the request line.
            said.readLine();
            String[] out = new String[2];
            for (int i = 0; i < 2; i++) {
                // Both runs share home with file record stores, so the second run reads what the
                // first one saved.
                MidletRunner midlet = MidletRunner.start(home, Collections.singletonMap("x.bin", xbin), url);
                try {
                    out[i] = midlet.waitFor("MIDlet destroyed", 20000);
                } finally {
                    midlet.stop();
                }
            }
            assertEquals(out[0], "missing|saved 1|licence 1", lines(out[0], "missing") + "|" + lines(out[0], "saved") + "|" + lines(out[0], "licence"));
            assertEquals(out[1], "int 123456789|int 9029|saved 1|licence 1", lines(out[1], "int") + "|" + lines(out[1], "saved") + "|" + lines(out[1], "licence"));
            // Only one request line is read, the one from the first run.
            assertEquals("refused /verify?subno=0000000000&appid=1&apiver=1.3&ct=game", said.readLine());
        } finally {
            standIn.destroyForcibly();
        }
    }
}
