package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Test-side assembler for /x.bin: frame types (op 1), classes (op 5), type table (op 8), constant
 * pool (op 100), entry frame (op 90), entry code, end (op 91) with main's argument locals, and the
 * class code in code block 0.
 */
public final class ProgramBuilder {
    /**
     * Frame indexes handed out are 1-based, so 0 stays free to mean "no frame" in frameTypes and
     * as the default entry frame.
     */
    private final List<byte[]> frames = new ArrayList<>();
    private final List<int[]> types = new ArrayList<>();
    private final ByteArrayOutputStream pool = new ByteArrayOutputStream();
    private final List<ClassDef> classes = new ArrayList<>();
    private int entryFrame;
    private MethodCode entry = new MethodCode(new byte[0]);
    private int mainClass = -1;
    private int mainMethod;
    private int[] mainArgs = new int[0];

    private static final class ClassDef {
        int parent;
        List<Integer> statics = new ArrayList<>();
        List<Integer> fields = new ArrayList<>();
        List<int[]> methods = new ArrayList<>();   // {number, frame, args...}
        List<MethodCode> methodCode = new ArrayList<>();
        List<int[]> virtuals = new ArrayList<>();  // {category, frame, args...}
        List<MethodCode> virtualCode = new ArrayList<>();
    }

    /**
     * Frame type list (op 1) for locals 1..n; local 0 is always type 16 (receiver / event id).
     * Types: 1 int, 2 boolean, 3 char, 4 byte, 5 short, 16 script object, 48 native object, 64 array.
     * Returns the frame index (1-based).
     */
    public int frame(int... localTypes) {
        // Slot 0 is reserved for the receiver or event id, so n requested local types give an
        // array of n + 1.
        byte[] t = new byte[localTypes.length + 1];
        t[0] = 16;
        for (int i = 0; i < localTypes.length; i++) {
            t[i + 1] = (byte) localTypes[i];
        }
        frames.add(t);
        return frames.size();
    }

    byte[] frameTypes(int frame) {
        // Frame 0 maps to an empty type list; any other value must be an index returned by
        // frame().
        return frame == 0 ? new byte[0] : frames.get(frame - 1);
    }

    /**
     * Type table entry (op 8): red = element kind (1 int, 2 boolean, 3 char, 4 byte, 5 short,
     * 16 script object, 48 native object), green = class index (red 16) or native type (red 48),
     * blue = dimensions. Returns the type index (1-based); index 0 is fixed {8,0,0}.
     */
    public int type(int red, int green, int blue) {
        types.add(new int[] {red, green, blue});
        return types.size();
    }

    /** String constant: returns its pool offset for MethodCode.cst. */
    public int string(String s) {
        // A string constant is tag 48, type 8, a u16 length and one u16 per UTF-16 char, all
        // big-endian; "ab" takes 8 bytes.
        int off = pool.size();
        pool.write(48);
        pool.write(8);
        writeU16(pool, s.length());
        for (int i = 0; i < s.length(); i++) {
            writeU16(pool, s.charAt(i));
        }
        return off;
    }

    /**
     * One-dimensional array constant of type-table entry type (red 1: 4-byte ints, 2/4: bytes,
     * 3/5: 2-byte values, 48: pool offsets of string constants). Returns its pool offset.
     */
    public int array(int type, int... values) {
        int off = pool.size();
        pool.write(64);
        pool.write(type);
        // The element encoding follows the red value of the type-table entry, which is looked up
        // 1-based.
        writeElements(types.get(type - 1)[0], values);
        return off;
    }

    /**
     * Two-dimensional array constant: type must have blue 2, and a type with the same red/green
     * and blue 1 must exist (the VM looks it up to build the rows).
     */
    public int array2(int type, int[][] rows) {
        int off = pool.size();
        pool.write(64);
        pool.write(type);
        // A 2-D constant stores the row count, then each row with its own u16 length, so rows may
        // differ in length.
        writeU16(pool, rows.length);
        for (int[] row : rows) {
            writeElements(types.get(type - 1)[0], row);
        }
        return off;
    }

    private void writeElements(int red, int[] values) {
        writeU16(pool, values.length);
        for (int v : values) {
            switch (red) {
                case 1:
                    // Ints are split into two big-endian halves, so 0x12345678 is written as 12 34
                    // 56 78.
                    writeU16(pool, v >>> 16);
                    writeU16(pool, v);
                    break;
                // Booleans and bytes keep only their low 8 bits.
                case 2: case 4:
                    pool.write(v);
                    break;
                // Every other kind, including string offsets for red 48, is written as a 16-bit
                // value, so values outside 0..0xFFFF lose their high bits.
                default:
                    writeU16(pool, v);
            }
        }
    }

    /** New class (type index 1..n in order of creation), parent 0 for none (must exist already). */
    public int newClass(int parent) {
        // The new class will get index size() + 1, so any parent up to size() already exists; 0
        // means no parent.
        if (parent > classes.size()) {
            throw new IllegalArgumentException("parent must be defined first");
        }
        ClassDef c = new ClassDef();
        c.parent = parent;
        classes.add(c);
        return classes.size();
    }

    /** Static field of kind (16/48/64 are GC roots; others plain). Returns its index for ops 64/65. */
    public int staticField(int cls, int kind) {
        ClassDef c = classes.get(cls - 1);
        c.statics.add(kind);
        // Static indexes are 0-based within the class.
        return c.statics.size() - 1;
    }

    /**
     * Instance field of kind. Returns its slot for ops 62/63 (slot 0 is the class index, inherited
     * fields come first). Define the parent's fields before the child's.
     */
    public int field(int cls, int kind) {
        ClassDef c = classes.get(cls - 1);
        c.fields.add(kind);
        // This is counted after the add, so it includes inherited fields; a child whose parent has
        // 2 fields gets slot 3 for its first field.
        return fieldCount(cls);
    }

    private int fieldCount(int cls) {
        // This walks the parent chain using field counts as they are at call time, so fields added
        // to a parent later do not move slots already returned.
        return cls == 0 ? 0 : fieldCount(classes.get(cls - 1).parent) + classes.get(cls - 1).fields.size();
    }

    /**
     * Static method number no (op 4 / getMethod; numbers must be 0..methodCount of the class),
     * frame from frame(), argLocals = the callee locals receiving the arguments in order.
     */
    public MethodCode method(int cls, int no, int frame, int... argLocals) {
        ClassDef c = classes.get(cls - 1);
        MethodCode m = new MethodCode(frameTypes(frame));
        // The header {no, frame, args...} and its code are kept at the same index in parallel
        // lists; writeHeader depends on that.
        c.methods.add(concat(new int[] {no, frame}, argLocals));
        c.methodCode.add(m);
        return m;
    }

    /**
     * Virtual method of category cat (ops 2, 3, 61, native 12/6), searched from the runtime class
     * up through parents; local 0 receives the receiver.
     */
    public MethodCode virtual(int cls, int cat, int frame, int... argLocals) {
        ClassDef c = classes.get(cls - 1);
        MethodCode m = new MethodCode(frameTypes(frame));
        c.virtuals.add(concat(new int[] {cat, frame}, argLocals));
        c.virtualCode.add(m);
        return m;
    }

    /** Entry code run in the boot block after op 90 with the given frame (prepares main's arguments). */
    public MethodCode entry(int frame) {
        // Each call replaces the previous entry code and frame.
        entryFrame = frame;
        entry = new MethodCode(frameTypes(frame));
        return entry;
    }

    /** main = static method no of cls; entryLocals are the entry frame's locals passed as its arguments. */
    public void main(int cls, int no, int... entryLocals) {
        mainClass = cls;
        mainMethod = no;
        mainArgs = entryLocals;
    }

    /** The whole /x.bin: boot block as chunk 1 (read first), class code as chunk 0. */
    public byte[] build() {
        if (mainClass < 0) {
            throw new IllegalStateException("main not set");
        }
        ByteArrayOutputStream code = new ByteArrayOutputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // op 1: frame types
        b.write(1);
        writeU16(b, 0);
        writeU16(b, frames.size());
        for (byte[] t : frames) {
            // Local 0 is not written because its type is always 16; the local count is one byte.
            int n = t.length - 1;
            b.write(n);
            // Local types are run-length encoded as (type, run) byte pairs, with runs capped at
            // 255 so they fit in a byte; types 1,1,1,1,48 become 1 4 48 1.
            for (int i = 1; i <= n; ) {
                int j = i;
                while (j <= n && j - i < 255 && t[j] == t[i]) {
                    j++;
                }
                b.write(t[i]);
                b.write(j - i);
                i = j;
            }
        }
        // op 5: classes
        b.write(5);
        writeU16(b, 0);
        // The class count is a single byte, as are the parent and type indexes written below.
        b.write(classes.size());
        for (int ci = 0; ci < classes.size(); ci++) {
            ClassDef c = classes.get(ci);
            b.write(0);                 // code block
            writeU16(b, 0);
            b.write(ci + 1);            // type
            b.write(c.parent);
            b.write(0);                 // no interface ids
            b.write(c.statics.size());
            for (int k : c.statics) {
                b.write(k);
                b.write(0);
            }
            b.write(c.methods.size());
            for (int i = 0; i < c.methods.size(); i++) {
                int[] m = c.methods.get(i);
                // Method numbers may go up to the method count itself, inclusive.
                if (m[0] > c.methods.size()) {
                    throw new IllegalStateException("class " + (ci + 1) + ": method number " + m[0] + " > method count");
                }
                b.write(m[0]);
                writeHeader(b, code, c.methodCode.get(i), m);
            }
            b.write(c.fields.size());
            for (int k : c.fields) {
                b.write(k);
                b.write(0);
            }
            b.write(c.virtuals.size());
            for (int i = 0; i < c.virtuals.size(); i++) {
                int[] m = c.virtuals.get(i);
                b.write(m[0]);
                writeHeader(b, code, c.virtualCode.get(i), m);
            }
        }
        // op 8: type table
        b.write(8);
        writeU16(b, 0);
        writeU16(b, types.size());
        for (int[] t : types) {
            b.write(t[0]);
            b.write(t[1]);
            b.write(t[2]);
        }
        // op 100: constant pool
        b.write(100);
        // The pool length is a u16, so the pool must stay within 64 KB.
        writeU16(b, pool.size());
        b.writeBytes(pool.toByteArray());
        // op 90: entry frame and main's class/method, entry code, op 91 + main's argument locals
        b.write(90);
        writeU16(b, 0);
        // If entry() was never called, this writes frame 0 and the entry code is empty.
        writeU16(b, entryFrame);
        b.write(mainClass);
        b.write(mainMethod);
        b.writeBytes(entry.bytes());
        b.write(91);
        for (int a : mainArgs) {
            b.write(a);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The boot block is emitted first as chunk 1, and the shared class code follows as chunk
        // 0.
        chunk(out, 1, b.toByteArray());
        chunk(out, 0, code.toByteArray());
        return out.toByteArray();
    }

    private static void writeHeader(ByteArrayOutputStream b, ByteArrayOutputStream code, MethodCode mc, int[] m) {
        // The offset is taken before this method's code is appended, so it points at the method's
        // first byte in code block 0.
        writeU16(b, code.size());
        writeU16(b, m[1]);
        // The argument-local count is the header length minus the number and frame slots.
        b.write(m.length - 2);
        for (int i = 2; i < m.length; i++) {
            b.write(m[i]);
        }
        code.writeBytes(mc.bytes());
        // Checking after each append keeps every recorded offset within u16 range.
        if (code.size() > 0xFFFF) {
            throw new IllegalStateException("code block 0 over 64 KB");
        }
    }

    private static void chunk(ByteArrayOutputStream out, int index, byte[] data) {
        if (data.length > 0xFFFF) {
            throw new IllegalStateException("chunk " + index + " over 64 KB");
        }
        // Each chunk is a 0x65 byte, the chunk index, a big-endian u16 length and then the data.
        out.write(0x65);
        out.write(index);
        writeU16(out, data.length);
        out.writeBytes(data);
    }

    public void write(Path file) throws IOException {
        Files.write(file, build());
    }

    static void writeU16(ByteArrayOutputStream o, int v) {
        // Big-endian; bits above 16 are dropped, because write() keeps only the low 8 bits of each
        // call.
        o.write(v >> 8);
        o.write(v);
    }

    private static int[] concat(int[] a, int[] b) {
        int[] r = new int[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
