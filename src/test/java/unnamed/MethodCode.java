package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test-side emitter for one method body (or the boot block's entry code) of the Level VM.
 * All operands are local indices unless named otherwise.
 */
public final class MethodCode {
    /**
     * Holds only this body; pos() and every label offset count from its first byte.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final byte[] localTypes;
    private final Map<String, Integer> labels = new HashMap<>();
    /**
     * fixNames and fixPos are parallel lists: entry i of each describes one two-byte branch
     * operand, so a jump may name a label that is defined later.
     */
    private final List<String> fixNames = new ArrayList<>();
    private final List<Integer> fixPos = new ArrayList<>();

    /**
     * localTypes is indexed by local number and decides the operand width in ldi; the array is
     * kept as given.
     */
    MethodCode(byte[] localTypes) {
        this.localTypes = localTypes;
    }

    /** Raw bytes (each int is truncated to a byte). */
    public MethodCode op(int... bytes) {
        for (int b : bytes) {
            // write(int) keeps only the low 8 bits, so 256 emits 0 and -1 emits 0xFF.
            out.write(b);
        }
        return this;
    }

    public MethodCode u16(int v) {
        // High byte first: 0x1234 emits 12 34; bits above the low 16 are dropped.
        return op(v >> 8, v);
    }

    public MethodCode i32(int v) {
        // High byte first: 123456789 (0x075BCD15) emits 07 5B CD 15.
        return op(v >> 24, v >> 16, v >> 8, v);
    }

    /** Offset of the next byte from the start of this body (what branch targets count from). */
    public int pos() {
        return out.size();
    }

    public MethodCode label(String name) {
        // A name defined twice keeps the later offset, and every jump to it, earlier or later,
        // resolves there.
        labels.put(name, pos());
        return this;
    }

    private MethodCode target(String name) {
        fixNames.add(name);
        // Recorded before u16 writes the zero placeholder, so this is the offset of the operand's
        // high byte.
        fixPos.add(pos());
        return u16(0);
    }

    /** 42: goto label. */
    public MethodCode jmp(String label) {
        op(42);
        return target(label);
    }

    /** 44: if (locals[cond] != 0) goto label. */
    public MethodCode jnz(int cond, String label) {
        op(44);
        // The two-byte target comes before the condition local: 44, hi, lo, cond. The same order
        // applies to 45.
        target(label);
        return op(cond);
    }

    /** 45: if (locals[cond] == 0) goto label. */
    public MethodCode jz(int cond, String label) {
        op(45);
        target(label);
        return op(cond);
    }

    // ---- arithmetic, logic, compare (d = a OP b); comparisons store 1 or 0
    public MethodCode add(int d, int a, int b) { return op(14, d, a, b); }
    public MethodCode sub(int d, int a, int b) { return op(15, d, a, b); }
    public MethodCode mul(int d, int a, int b) { return op(16, d, a, b); }
    public MethodCode rem(int d, int a, int b) { return op(17, d, a, b); }
    public MethodCode div(int d, int a, int b) { return op(18, d, a, b); }
    public MethodCode inc(int d) { return op(19, d); }
    public MethodCode dec(int d) { return op(20, d); }
    public MethodCode and(int d, int a, int b) { return op(21, d, a, b); }
    public MethodCode or(int d, int a, int b) { return op(22, d, a, b); }
    public MethodCode xor(int d, int a, int b) { return op(23, d, a, b); }
    /** 24: d = ~s. */
    public MethodCode not(int d, int s) { return op(24, d, s); }
    public MethodCode shl(int d, int a, int b) { return op(25, d, a, b); }
    public MethodCode shr(int d, int a, int b) { return op(26, d, a, b); }
    public MethodCode ushr(int d, int a, int b) { return op(27, d, a, b); }
    /** 31: d = s ^ 1 (boolean not). */
    public MethodCode bnot(int d, int s) { return op(31, d, s); }
    public MethodCode lt(int d, int a, int b) { return op(32, d, a, b); }
    public MethodCode gt(int d, int a, int b) { return op(33, d, a, b); }
    public MethodCode eq(int d, int a, int b) { return op(34, d, a, b); }
    public MethodCode ne(int d, int a, int b) { return op(35, d, a, b); }
    public MethodCode le(int d, int a, int b) { return op(36, d, a, b); }
    public MethodCode ge(int d, int a, int b) { return op(37, d, a, b); }
    /** 38: d = s. */
    public MethodCode mov(int d, int s) { return op(38, d, s); }
    /** 39: d = s narrowed to d's declared type (1 int, 3 char, 4 byte, 5 short; others: no store). */
    public MethodCode narrow(int d, int s) { return op(39, d, s); }
    /** 40: d = s == 0 ? 1 : 0. */
    public MethodCode isZero(int d, int s) { return op(40, d, s); }
    /** 41: d = s != 0 ? 1 : 0. */
    public MethodCode notZero(int d, int s) { return op(41, d, s); }

    /**
     * 102: load an immediate into local d. The operand width follows d's declared type
     * (1: 4 bytes; 2,4: 1 signed byte; 3,5: 2 bytes read UNSIGNED); other types cannot be loaded.
     */
    public MethodCode ldi(int d, int v) {
        op(102, d);
        // The 102 and d bytes are already written when this runs; a d outside the frame throws
        // ArrayIndexOutOfBoundsException after them.
        switch (localTypes[d]) {
            case 1: return i32(v);
            // Only the low byte is written: 250 into a type-4 local emits 0xFA, which the VM reads
            // as signed, -6.
            case 2: case 4: return op(v);
            // Only the low 16 bits are kept: 0x12345 becomes 23 45, and -1 arrives as 65535
            // because the VM reads these unsigned.
            case 3: case 5: return u16(v);
            default: throw new IllegalArgumentException("op 102 cannot load local " + d + " of type " + localTypes[d]);
        }
    }

    /** 103: d = constant at pool offset (a string -> TextString handle, or an array constant -> array handle). */
    public MethodCode cst(int d, int poolOffset) { return op(103, 0).u16(poolOffset).op(d); }

    // ---- arrays (heap kind 64)
    /** 51: d = new array of type-table entry type with locals[size] elements. */
    public MethodCode newArray(int d, int type, int size) { return op(51, d, type, size); }
    /** 52: d = arr[i][j]... (one index local per dimension of arr's type). */
    public MethodCode aload(int d, int arr, int... idx) { op(52, d, arr); return op(idx); }
    /** 53: d = arr[i].. with the dimension count inline, all levels int[]. */
    public MethodCode aloadN(int d, int arr, int dims, int... idx) { op(53, d, arr, dims); return op(idx); }
    /** 54: arr[i][j].. = val (emits 54 arr idx.. val). Reference elements are type-checked. */
    public MethodCode astore(int arr, int val, int... idx) { op(54, arr); op(idx); return op(val); }
    /** 55: arr[i].. = val with inline dimension count, no checks (emits 55 arr dims idx.. val). */
    public MethodCode astoreN(int arr, int dims, int val, int... idx) { op(55, arr, dims); op(idx); return op(val); }
    /** 56: d = arr.length. */
    public MethodCode alen(int d, int arr) { return op(56, d, arr); }
    /** 57: d = (type) arr, array checkcast (up or down). */
    public MethodCode arrCast(int d, int s, int type) { return op(57, d, s, type); }
    /** 58: d = s instanceof array type (s declared 48 or 64). */
    public MethodCode arrInstanceOf(int d, int s, int type) { return op(58, d, s, type); }

    // ---- script objects (heap kind 16)
    /** 61: d = new cls, then runs the virtual method of category ctor (must exist, return void) with args. */
    public MethodCode newObj(int d, int cls, int ctor, int... args) { op(61, d, cls, ctor); return op(args); }
    /** 62: d = obj.field[slot] (slot from ProgramBuilder.field). */
    public MethodCode getField(int d, int obj, int slot) { return op(62, d, obj, slot); }
    /** 63: obj.field[slot] = s. */
    public MethodCode putField(int obj, int slot, int s) { return op(63, obj, slot, s); }
    /** 64: d = cls.static[idx]. */
    public MethodCode getStatic(int d, int cls, int idx) { return op(64, d, cls, idx); }
    /** 65: cls.static[idx] = s. */
    public MethodCode putStatic(int cls, int idx, int s) { return op(65, cls, idx, s); }
    /** 66: d = (cls) s, ClassCastException unless 0 or assignable. */
    public MethodCode cast(int d, int s, int cls) { return op(66, d, s, cls); }
    /** 67: d = s instanceof cls (s declared 16 or 48). */
    public MethodCode instanceOf(int d, int s, int cls) { return op(67, d, s, cls); }

    // ---- calls; if the callee returns with ret(local) (op 9), append the destination: .op(dest)
    /** 4: static call of method number m of class cls; args go to the callee's argument locals in order. */
    public MethodCode call(int cls, int m, int... args) { op(4, cls, m); return op(args); }
    /** 2: virtual call: method of category cat found from recv's runtime class upward. */
    public MethodCode vcall(int cat, int recv, int... args) { op(2, cat, recv); return op(args); }
    /** 3: super call: category cat looked up from the current method's class's parent upward. */
    public MethodCode superCall(int cat, int recv, int... args) { op(3, cat, recv); return op(args); }
    /** 9: return locals[s] (the caller's next code byte names its destination). */
    public MethodCode ret(int s) { return op(9, s); }
    /** 10: return (void). */
    public MethodCode ret() { return op(10); }

    // ---- wrappers (ActionRef, native kind 0)
    public MethodCode refEq(int d, int a, int b) { return op(76, d, a, b); }
    public MethodCode refNe(int d, int a, int b) { return op(77, d, a, b); }
    /** 78: d = wrapper of s (by s's declared type 16/48/other=64); 0 stays 0. */
    public MethodCode box(int d, int s) { return op(78, d, s); }
    /** 79: d = value inside wrapper s, checked: kind 16/48/64 and class/native/array type (48,0 = the wrapper itself). */
    public MethodCode unbox(int d, int s, int kind, int type) { return op(79, d, s, kind, type); }

    // ---- natives (heap kind 48); operands are what the Interpreter/Level case reads
    /** 80: d = new native type/ctor (e.g. 7,2 Rect(x,y,w,h); 12,7 Message: count, types.., form as literal bytes). */
    public MethodCode nnew(int d, int type, int ctor, int... operands) { op(80, d, type, ctor); return op(operands); }
    /** 81: d = native property prop of obj. */
    public MethodCode nget(int d, int obj, int prop) { return op(81, d, obj, prop); }
    /** 82: native property prop of obj = s. */
    public MethodCode nset(int obj, int prop, int s) { return op(82, obj, prop, s); }
    /** 83: d = base property (type, prop). */
    public MethodCode bget(int d, int type, int prop) { return op(83, d, type, prop); }
    /** 84: base property (type, prop) = s. */
    public MethodCode bset(int type, int prop, int s) { return op(84, type, prop, s); }
    /** 85: native instance method m on obj (emits 85 m obj operands..); results: dest is the last operand. */
    public MethodCode ncall(int obj, int m, int... operands) { op(85, m, obj); return op(operands); }
    /** 86: native static method type/m (emits 86 type m operands..). */
    public MethodCode nstatic(int type, int m, int... operands) { op(86, type, m); return op(operands); }
    /** 87: d = (native type) s, checkcast in both directions. */
    public MethodCode ncast(int d, int s, int type) { return op(87, d, s, type); }
    /** 88: d = s instanceof native type (s declared 48). */
    public MethodCode ninstanceOf(int d, int s, int type) { return op(88, d, s, type); }

    /**
     * Patches each recorded branch operand with its label's offset, high byte first, in a copy.
     * The buffer keeps its zero placeholders, so this can be called again after more code is
     * appended. Offsets above 0xFFFF keep only their low 16 bits.
     */
    byte[] bytes() {
        byte[] b = out.toByteArray();
        for (int i = 0; i < fixNames.size(); i++) {
            Integer t = labels.get(fixNames.get(i));
            if (t == null) {
                // An undefined label fails here when the bytes are built, not at the jump that
                // names it.
                throw new IllegalStateException("undefined label " + fixNames.get(i));
            }
            int p = fixPos.get(i);
            b[p] = (byte) (t >> 8);
            // The Integer must be unboxed to int before it can be narrowed to byte.
            b[p + 1] = (byte) (int) t;
        }
        return b;
    }
}
