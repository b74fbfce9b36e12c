package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The VM runs game scripts, and the heap collection, run from the MIDlet on built x.bin files. */
public class VmTest {

    /** Static method no of cls: println("v=" + n) for its int argument n (string constant, TextString natives). */
    static void printer(ProgramBuilder p, int cls, int no) {
        // Local 2 holds the "v=" constant and local 3 the argument wrapped by 8/7; their
        // concatenation is printed, giving the lines values() reads.
        p.method(cls, no, p.frame(1, 48, 48), 1).cst(2, p.string("v=")).nnew(3, 8, 7, 1).ncall(2, 9, 3).nstatic(9, 3, 2).ret();
    }

    static MidletRunner start(ProgramBuilder p) throws Exception {
        return MidletRunner.start(Collections.singletonMap("x.bin", p.build()));
    }

    /** Waits until the MIDlet is gone; returns its output without the emulator's caller lines ("\t  Class.method(File:n)"). */
    static String output(MidletRunner midlet) throws Exception {
        try {
            // Strips the caller line the emulator adds under each stack line, so crash traces can
            // be matched exactly.
            return midlet.waitFor("MIDlet destroyed", 20000).replaceAll("\n\t  [\\w.$<>]+\\([^)\n]*\\)", "");
        } finally {
            midlet.stop();
        }
    }

    /** The values of the "v=..." lines in out. */
    static List<String> values(String out) {
        List<String> values = new ArrayList<>();
        for (String line : out.split("\n")) {
            if (line.startsWith("v=")) {
                values.add(line.substring(2));
            }
        }
        return values;
    }

    @Test
    public void scriptComputesThroughCallsObjectsArraysAndNatives() throws Exception {
        ProgramBuilder p = new ProgramBuilder();
        // b extends a, so a B passed where an A is expected runs B's get.
        int a = p.newClass(0), b = p.newClass(a), app = p.newClass(0);
        int x = p.field(a, 1);
        p.virtual(a, 1, p.frame(1), 1).putField(0, x, 1).ret();                           // A(int x)
        p.virtual(a, 2, p.frame(1)).getField(1, 0, x).ret(1);                              // int A.get() = x
        // Slot 2 overrides A.get: get(new B(5)) gives 5 * 10 = 50.
        p.virtual(b, 2, p.frame(1, 1)).getField(1, 0, x).ldi(2, 10).mul(1, 1, 2).ret(1);  // int B.get() = x * 10
        int t2 = p.type(1, 0, 2);
        p.type(1, 0, 1);
        int grid = p.array2(t2, new int[][] {{1, 2}, {3, 4, 5}});
        // Local 4 sums 1..43 with counter 9 and flag 13: 43 * 44 / 2 = 946.
        p.method(app, 0, p.frame(1, 1, 1, 1, 1, 16, 16, 64, 1, 1, 1, 64, 1))
                .ldi(1, 6).ldi(2, 7).mul(3, 1, 2).rem(4, 2, 1).add(3, 3, 4).call(app, 3, 3)    // 6*7 + 7%6 = 43
                .ldi(4, 0).ldi(9, 1)
                .label("loop").gt(13, 9, 3).jnz(13, "done").add(4, 4, 9).inc(9).jmp("loop")
                .label("done").call(app, 3, 4)                                                 // 1+..+43 = 946
                .call(app, 1, 3).op(5).call(app, 3, 5)                                         // twice(43) = 86
                .ldi(10, 5).newObj(6, a, 1, 10).newObj(7, b, 1, 10)
                .call(app, 2, 7).op(11).call(app, 3, 11)                                       // get(new B(5)) = 50
                .putField(6, x, 3).call(app, 2, 6).op(11).call(app, 3, 11)                     // get(new A(5) with x = 43)
                .cst(8, grid).ldi(9, 1).ldi(10, 2).aload(11, 8, 9, 10).call(app, 3, 11)        // grid[1][2] = 5
                .aloadN(12, 8, 1, 9).alen(11, 12).call(app, 3, 11)                             // grid[1].length = 3
                .nstatic(1, 1).ret();                                                          // requestExit
        p.method(app, 1, p.frame(1), 1).add(1, 1, 1).ret(1);                                  // static int twice(n)
        p.method(app, 2, p.frame(16, 1), 1).vcall(2, 1).op(2).ret(2);                          // static int get(A o) = o.get()
        printer(p, app, 3);
        p.entry(p.frame());
        p.main(app, 0);
        // The A whose field was set to 43 prints 43, not 430, since only B multiplies.
        assertEquals(List.of("43", "946", "86", "50", "43", "5", "3"), values(output(start(p))));
    }

    @Test
    public void narrowingStoresKeepTheDestinationsType() throws Exception {
        ProgramBuilder p = new ProgramBuilder();
        int app = p.newClass(0);
        // Frame kinds 4, 3, 5, 2 make locals 2-5 byte, char, short and boolean; narrow stores in
        // the destination's kind: 200 - 256 = -56, 40000 - 65536 = -25536, and the boolean keeps
        // its 1 for 300.
        p.method(app, 0, p.frame(1, 4, 3, 5, 2))
                .ldi(1, 200).narrow(2, 1).call(app, 1, 2)         // (byte) 200 = -56
                .ldi(1, -1).narrow(3, 1).call(app, 1, 3)          // (char) -1 = 65535
                .ldi(1, 40000).narrow(4, 1).call(app, 1, 4)       // (short) 40000 = -25536
                .ldi(5, 1).ldi(1, 300).narrow(5, 1).call(app, 1, 5) // boolean local: left as it was
                .nstatic(1, 1).ret();
        printer(p, app, 1);
        p.entry(p.frame());
        p.main(app, 0);
        assertEquals(List.of("-56", "65535", "-25536", "1"), values(output(start(p))));
    }

    /**
     * Passing casts first (66 up, 57 down, 79 to the wrapped class), then one failing cast of the given opcode, which
     * must end the run with ClassCastException and a crash trace at its last operand byte (crashIp[0]).
     */
    static ProgramBuilder castProgram(int failing, int[] crashIp) {
        ProgramBuilder p = new ProgramBuilder();
        int app = p.newClass(0), a = p.newClass(0), b = p.newClass(a);
        int ta = p.type(16, a, 1), tb = p.type(16, b, 1), ti = p.type(1, 0, 1);
        MethodCode m = p.method(app, 0, p.frame(16, 16, 16, 64, 64, 48, 1))
                .newObj(1, a, 1).newObj(2, b, 1)
                .cast(3, 2, a).instanceOf(7, 3, b).call(app, 1, 7)             // (A) b: still a B -> 1
                .ldi(7, 2).newArray(4, ta, 7).arrCast(5, 4, tb).alen(7, 5).call(app, 1, 7)   // (B[]) new A[2] -> length 2
                .box(6, 1).unbox(3, 6, 16, a).instanceOf(7, 3, a).call(app, 1, 7)            // unbox(box(a)) as A -> 1
                .ldi(7, 9).call(app, 1, 7);
        // 57 casts an array, 66 a reference, any other value unboxes as the subclass.
        if (failing == 57) {
            m.arrCast(5, 4, ti);                                                  // (int[]) A[]
        } else if (failing == 66) {
            m.cast(3, 1, b);                                                      // (B) an A
        } else {
            m.unbox(3, 6, 16, b);                                                 // a wrapped A unboxed as B
        }
        // pos() is past the failing instruction, so one less is its last operand byte, where the
        // crash trace must point.
        crashIp[0] = m.pos() - 1;
        // Never reached: a print here would add a value after "9".
        m.call(app, 1, 7).nstatic(1, 1).ret();
        p.virtual(a, 1, p.frame()).ret();
        printer(p, app, 1);
        p.entry(p.frame());
        p.main(app, 0);
        return p;
    }

    @Test
    public void failedCastsThrowClassCastExceptionAndEndTheRun() throws Exception {
        int[] ops = {57, 66, 79};
        int[][] ips = new int[3][1];
        // All three MIDlets run at once and are awaited afterwards.
        MidletRunner[] runs = new MidletRunner[3];
        for (int i = 0; i < 3; i++) {
            runs[i] = start(castProgram(ops[i], ips[i]));
        }
        for (int i = 0; i < 3; i++) {
            String out = output(runs[i]);
            assertEquals("op " + ops[i] + ":\n" + out, List.of("1", "2", "1", "9"), values(out));
            assertTrue("op " + ops[i] + ":\n" + out, out.contains("java.lang.ClassCastException")
                    && out.contains("VM Crash:\n\tmethod: 0 # 0; ip = " + ips[i][0] + "\n"));
        }
    }

    @Test
    public void unknownOpcodePrintsTheFrameTraceAndEndsTheRun() throws Exception {
        ProgramBuilder p = new ProgramBuilder();
        int app = p.newClass(0);
        p.method(app, 2, p.frame()).op(99).ret();                                // at 0: no frame of size 0 below
        MethodCode handler = p.method(app, 1, p.frame()).call(app, 2);           // the event calls a static method
        // Method 2's code is two bytes (op 99, ret) and the handler's follows it, so its call ends
        // at 2 + pos - 1; main starts right after the handler's ret.
        int handlerIp = 2 + handler.pos() - 1;
        handler.ret();
        int main = 2 + handler.pos();
        MethodCode m = p.method(app, 0, p.frame(48)).nnew(1, 12, 7, 0, 10).ncall(1, 9, app, 1).ncall(1, 8)
                .nstatic(1, 5);                                                   // spawn an event, run the loop
        int mainIp = main + m.pos() - 1;
        m.ret();
        p.entry(p.frame());
        p.main(app, 0);
        String out = output(start(p));
        // Innermost first: method 2 at ip 0, the handler at its call, the event boundary, then
        // main at its loop call.
        assertTrue(out, out.matches("(?s).*unknown instruction!\nVM Crash:\n\tmethod: 0 # 0; ip = 0"
                + "\n\tmethod: 0 # 2; ip = " + handlerIp + "\n\tevent invocation\n\tmethod: 0 # " + main + "; ip = "
                + mainIp + "\n\tmethod: 1 # \\d+; ip = -1\n.*java.lang.NullPointerException.*"));
    }

    @Test
    public void collectionKeepsWhatFramesStaticsAndEventsReachAndFreesTheRest() throws Exception {
        ProgramBuilder p = new ProgramBuilder();
        int app = p.newClass(0), o = p.newClass(0);
        int s = p.staticField(app, 16);
        int f = p.field(o, 1), next = p.field(o, 16);
        p.virtual(o, 1, p.frame(1), 1).putField(0, f, 1).ret();                  // O(int f)
        p.type(1, 0, 1);
        // In main each O keeps one root only: moving zero (local 7) over a reference drops that
        // frame root, O(5) hangs off O(2)'s next field, O(3) is only the pending event's argument,
        // and local 9 holds O(4)'s handle as an int, which must not keep it alive.
        int seven = p.array(1, 7);
        // 1 static's object, 2 frame's object, 3 event's object, 4 garbage, 5 field's object, 6 v, 7 zero, 8 message,
        // 9 handle of the garbage as a number, 10 int[] {7} in the frame, 11 temp
        p.method(app, 0, p.frame(16, 16, 16, 16, 16, 1, 1, 48, 1, 64, 16))
                .ldi(6, 1).newObj(1, o, 1, 6).putStatic(app, s, 1).mov(1, 7)
                .ldi(6, 2).newObj(2, o, 1, 6)
                .ldi(6, 5).newObj(5, o, 1, 6).putField(2, next, 5).mov(5, 7)
                .ldi(6, 3).newObj(3, o, 1, 6).nnew(8, 12, 7, 1, 16, 10).ncall(8, 9, app, 2).ncall(8, 8, 3).mov(3, 7).mov(8, 7)
                .ldi(6, 4).newObj(4, o, 1, 6).mov(9, 4).mov(4, 7)
                .cst(10, seven)
                .call(app, 1, 9)                                                  // churn: fills the table, collects
                .getStatic(11, app, s).getField(6, 11, f).call(app, 3, 6)
                .getField(6, 2, f).call(app, 3, 6)
                .getField(11, 2, next).getField(6, 11, f).call(app, 3, 6)
                .aload(6, 10, 7).call(app, 3, 6)
                .nstatic(1, 5).ret();                                             // the loop runs the event
        // churn(garbage): 100 new O(0) kept only in the current local; prints whether the garbage's handle came
        // back and the highest handle seen (62 = the 64-slot table never grew)
        p.method(app, 1, p.frame(1, 16, 1, 1, 1, 1, 1, 1, 16), 1)
                .ldi(4, 6).newObj(9, o, 1, 4).ldi(4, 100)                        // 9: O(6) in the running frame
                .label("loop").newObj(2, o, 1, 8).eq(5, 2, 1).or(7, 7, 5).gt(5, 2, 6).jz(5, "small").mov(6, 2)
                .label("small").inc(3).lt(5, 3, 4).jnz(5, "loop")
                .call(app, 3, 7).call(app, 3, 6).getField(4, 9, f).call(app, 3, 4).ret();
        // The event prints its object's field and then requests exit, so 3 comes last.
        p.method(app, 2, p.frame(16, 1), 1).getField(2, 1, f).call(app, 3, 2).nstatic(1, 1).ret();   // event(O e)
        printer(p, app, 3);
        p.entry(p.frame());
        p.main(app, 0);
        // 1: the garbage's handle was handed out again; then churn's O(6), static 1, frame 2,
        // field 5, array 7 and the event's 3.
        assertEquals(List.of("1", "62", "6", "1", "2", "5", "7", "3"), values(output(start(p))));
    }
}
