/*
 * Runs a register-based bytecode program: run() fetches one opcode byte at a time from the current
 * code block and executes it against the running method's int locals, with most operands being
 * bytes that name a local, a class, a type or a table entry. Loader opcodes first build the shared
 * tables (frame local types, class definitions, type descriptors and the constant pool), and later
 * opcodes depend on them. Calls go through invoke, which saves the caller's method, local types,
 * locals and ip in a Mesh frame, and popFrame restores them on return; dispatchEvent nests run
 * calls for event handlers. Class instances, arrays, native objects and wrappers are all int
 * handles into the EntityPool's tables, while native construction, properties and calls are handed
 * to Interpreter.
 */
package unnamed;

public final class Level {

    /**
     * Owns the handle tables; the three arrays below are taken from it once, in the constructor.
     */
    public EntityPool heap;
    /**
     * Field storage for class instances, indexed by handle: opcode 61 puts the class index in
     * element 0, and opcodes 62 and 63 read and write elements by raw index.
     */
    public int[][] intArrayRefs;
    /**
     * Array payloads indexed by handle; elements are int[], boolean[], char[], byte[] or short[],
     * and reference or multi-dimensional arrays keep handles in int[] rows.
     */
    public Object[] arrayRefs;
    /**
     * Native objects and ActionRef wrappers indexed by handle; opcodes 76 to 88 cast entries to
     * the class their handleSlots kind implies.
     */
    public Object[] objects;

    /**
     * Class definitions indexed by class id, filled by opcode 5; entry 0 is a root with type 0,
     * and layer links each class to its parent, ending at 0.
     */
    public TileSet[] classes;
    /**
     * Code blocks indexed by a Header's flags value; invoke and popFrame pick the running code
     * from here.
     */
    public byte[][] codeBlocks;
    /**
     * Type descriptors built by opcode 8: red is the element kind (1 int, 2 boolean, 3 char, 4
     * byte, 5 short, 16 checked against classes, 48 checked through Interpreter), green a class
     * index and blue the number of array dimensions.
     */
    public Color[] typeInfos;
    /**
     * Block that hosts the synthetic method of opcode 90 and is released by opcode 91; nothing in
     * this class assigns it.
     */
    public int bootBlock;

    /**
     * Local-type arrays indexed by frame index, built by opcode 1; opcodes 5 and 90 look entries
     * up here, so opcode 1 has to run before them. Element 0 of each non-empty entry is 16, the
     * receiver slot.
     */
    private byte[][] frameTypes;

    /**
     * Recorded by opcode 90 from its operand bytes.
     */
    public int mainClass;
    public int mainMethod;

    /**
     * Saved caller states; entries below frameDepth are in use, and invoke grows the array by 32
     * when it is full.
     */
    public Mesh[] frames;
    public int frameDepth;

    /**
     * Type code of each local of the running method; opcodes 39, 58, 67, 78, 88 and 102 branch on
     * it.
     */
    public byte[] localTypes;
    public int[] locals;
    /**
     * Bytes of codeBlocks[currentBlock]; run, opcode 43, invoke and popFrame keep the two in step.
     */
    public byte[] code;

    /**
     * Block and offset of the constant pool, recorded by opcode 100; opcode 103 and
     * decodeArrayConstant read pool data from poolCode, which can be a different block from the
     * one currently running.
     */
    private byte[] poolCode;
    private int poolBase;
    /**
     * Header of the running method: its size is the base of branch targets and its flags the code
     * block that popFrame restores.
     */
    private Header currentMethod;
    public int currentBlock;
    /**
     * Index of the last byte consumed, not the next one: every read pre-increments it, so jumps
     * store the target minus 1.
     */
    public int ip;

    /**
     * Scratch registers: each opcode handler assigns the ones it uses before reading them, so no
     * value carries over between instructions.
     */
    private int opcode;
    private int target;
    private int destIndex;
    private int srcIndex;
    private int elementIndex;
    private int arrayRef;
    private int value;
    private int resultIndex;
    private int leftIndex;
    private int rightIndex;
    private int refIndex;
    private byte typeCode;
    private byte typeArg;
    private byte primType;
    private byte typeIndex;

    /**
     * Prebuilds 64 empty frames so early calls allocate nothing, then publishes this instance
     * through Interpreter.vm, which opcode 80 reads code and locals from.
     */
    public Level() {
        heap = new EntityPool(this);
        // Aliases of the pool's arrays, taken once here so the opcodes can index them directly.
        intArrayRefs = heap.slotData;
        arrayRefs = heap.objectData;
        objects = heap.handleEntries;
        frames = new Mesh[64];
        int frameIdx = 63;

        while (true) {
            if (frameIdx < 0) {
                // Interpreter.vm is set only after every frame exists.
                Interpreter.vm = this;
                return;
            }

            frames[frameIdx] = new Mesh();
            --frameIdx;
        }
    }

    /**
     * Executes from block at startIp until a return leaves the outermost frame, a return lands on
     * a negative saved ip, or opcode 91 runs; each of those returns true, and every other exit is
     * an exception. startIp is one less than the first opcode's offset, because the loop
     * increments ip before each fetch.
     */
    public final boolean run(int block, int startIp) {
        this.currentBlock = block;
        this.ip = startIp;
        this.code = this.codeBlocks[this.currentBlock];

        while (true) {
            // The opcode byte is read signed, so values 128 and up arrive negative and reach the
            // default branch.
            this.opcode = this.code[++this.ip];
            int arrayIdx;
            switch (this.opcode) {
                // Frame type table: after a leading short and a frame count come, per frame, a
                // type count byte and run-length pairs (type byte, length byte) that fill that
                // frame's type slots.
                case 1: {
                    int size = this.readShort();
                    int frameCount = this.readShort();
                    this.frameTypes = new byte[frameCount + 1][];
                    // Frame index 0 is an empty type array.
                    this.frameTypes[0] = new byte[0];

                    for (int frameIdx = 1; frameIdx <= frameCount; ++frameIdx) {
                        // typeCount is unsigned, so a frame holds at most 255 locals besides slot
                        // 0.
                        int typeCount = this.code[++this.ip] & 255;
                        this.frameTypes[frameIdx] = new byte[typeCount + 1];
                        // Slot 0 is fixed to 16 and the runs fill slots 1 to typeCount, so a frame
                        // declaring typeCount locals has typeCount + 1 entries.
                        this.frameTypes[frameIdx][0] = 16;

                        // Each run writes slots i+1 to i+size counting down, and the loop step
                        // uses the run length just read. Example: typeCount 3 with runs (1,2) then
                        // (4,1) gives [16,1,1,4].
                        for (int i = 0; i < typeCount; i += size) {
                            int fillValue = this.code[++this.ip];
                            size = this.code[++this.ip] & 255;
                            int j = i + size;

                            while (j > i) {
                                this.frameTypes[frameIdx][j] = (byte) fillValue;
                                --j;
                            }
                        }
                    }
                    break;
                }
                // Virtual call: operands are the category byte, the receiver local, then one local
                // per callee argument, in bodyB order.
                case 2: {
                    this.typeArg = this.code[++this.ip];
                    // refIndex is the receiver's handle; its slots kind is the class the lookup
                    // starts from.
                    this.refIndex = this.locals[this.code[++this.ip] & 255];
                    // The method is chosen by the receiver's runtime class (its slots kind)
                    // and the category byte typeArg. The argument array is sized to the callee's
                    // local types. Slot 0 gets the receiver, and bodyB[j] names the local for the
                    // j-th operand.
                    Header header = this.findMethod(this.heap.slots[this.refIndex].kind, this.typeArg);
                    // Locals that bodyB does not name start at 0.
                    int[] methodParams = new int[header.bodyA.length];
                    methodParams[0] = this.refIndex;

                    for (int j = 0; j < header.bodyB.length; ++j) {
                        methodParams[header.bodyB[j]] = this.locals[this.code[++this.ip] & 255];
                    }

                    // invoke saves the caller and switches to the callee; execution continues
                    // there on the next loop pass.
                    this.invoke(methodParams, header);
                    break;
                }
                // Like opcode 2, but the lookup starts at the parent (layer) of the class that
                // owns the running method, so that class's own entries are skipped; the receiver
                // local still goes to slot 0.
                case 3: {
                    this.typeArg = this.code[++this.ip];
                    this.refIndex = this.locals[this.code[++this.ip] & 255];
                    Header header2 = this.findMethod(this.classes[this.currentMethod.kind].layer, this.typeArg);
                    int[] paramArray = new int[header2.bodyA.length];
                    paramArray[0] = this.refIndex;

                    for (int k = 0; k < header2.bodyB.length; ++k) {
                        paramArray[header2.bodyB[k]] = this.locals[this.code[++this.ip] & 255];
                    }

                    this.invoke(paramArray, header2);
                    break;
                }
                // Direct call: a class byte and a method index select a Header from that class's
                // frames table, with no receiver lookup; only the locals listed in bodyB are
                // filled.
                case 4: {
                    this.typeCode = this.code[++this.ip];
                    this.typeArg = this.code[++this.ip];
                    // The method index is masked to 0..255, while typeCode is used as a signed
                    // byte.
                    Header header3 = this.classes[this.typeCode].frames[this.typeArg & 255];
                    int[] paramArray = new int[header3.bodyA.length];

                    for (int l = 0; l < header3.bodyB.length; ++l) {
                        paramArray[header3.bodyB[l]] = this.locals[this.code[++this.ip] & 255];
                    }

                    this.invoke(paramArray, header3);
                    break;
                }
                // Class table: a short, a class count byte, then one record per class holding its
                // count, a short, type, parent, ids, column pairs, direct methods, inherited and
                // own colors/extra pairs, and category methods, in that order.
                case 5: {
                    // Class definition parsing
                    int classId = this.readShort();
                    // classes is rebuilt from scratch, sized by the count byte plus the root at
                    // index 0.
                    int classCount = this.code[++this.ip] & 255;
                    this.classes = new TileSet[classCount + 1];
                    // Root entry at index 0; classes whose layer is 0 take their inherited entries
                    // from it.
                    this.classes[0] = new TileSet();
                    this.classes[0].type = 0;

                    for (arrayIdx = 1; arrayIdx <= classCount; ++arrayIdx) {
                        TileSet classDef = new TileSet();
                        // count becomes the flags of every method in this class, which invoke uses
                        // as the code block index.
                        classDef.count = (short) (this.code[++this.ip] & 255);
                        classId = this.readShort();
                        // type is the slot the class is stored at; layer is its parent class.
                        classDef.type = this.code[++this.ip];
                        classDef.layer = this.code[++this.ip];
                        classDef.rows = (short) (this.code[++this.ip] & 255);
                        classDef.ids = new byte[classDef.rows];
                        // ids are copied straight from the code, and ip is moved past them.
                        System.arraycopy(this.code, this.ip + 1, classDef.ids, 0, classDef.rows);
                        this.ip += classDef.rows;
                        classDef.columns = (short) (this.code[++this.ip] & 255);
                        classDef.pixels = new byte[classDef.columns];
                        classDef.masks = new byte[classDef.columns];
                        // offsets holds values indexed by opcodes 64 and 65 on the class itself;
                        // it starts zeroed.
                        classDef.offsets = new int[classDef.columns];

                        int k;
                        for (k = 0; k < classDef.columns; ++k) {
                            // Each column is a pixel byte then a mask byte.
                            classDef.pixels[k] = this.code[++this.ip];
                            classDef.masks[k] = this.code[++this.ip];
                        }

                        // startId counts the directly called methods; each is stored at the index
                        // byte it carries, so that byte must be at most startId.
                        classDef.startId = (short) (this.code[++this.ip] & 255);
                        classDef.frames = new Header[classDef.startId + 1];

                        Header method;
                        for (k = 0; k < classDef.startId; ++k) {
                            method = new Header();
                            method.flags = classDef.count;
                            method.kind = classDef.type;
                            // Each method record: index byte, start offset short, frame index
                            // short, then an argument count and that many local indexes (bodyB)
                            // telling where each argument goes.
                            int methodIdx = this.code[++this.ip] & 255;
                            method.size = this.readShort();
                            int frameIdx = this.readShort();
                            // bodyA is the shared frameTypes entry; callers use its length to size
                            // argument arrays and invoke makes it the callee's local types.
                            method.bodyA = this.frameTypes[frameIdx];
                            int argCount = this.code[++this.ip] & 255;
                            method.bodyB = new byte[argCount];
                            System.arraycopy(this.code, this.ip + 1, method.bodyB, 0, argCount);
                            this.ip += argCount;
                            classDef.frames[methodIdx] = method;
                        }

                        // The class inherits its parent's colors and extra entries: endId is the
                        // parent's endId plus the count byte. Example: parent endId 3 and count
                        // byte 2 give endId 5, with entries 0 to 2 copied and 3 to 4 read. The
                        // parent must already be in classes, or classes[layer] is null here.
                        k = this.classes[classDef.layer].endId;
                        classDef.endId = (short) (k + (this.code[++this.ip] & 255));
                        // colors and extra run in parallel, one pair per entry.
                        classDef.colors = new byte[classDef.endId];
                        classDef.extra = new byte[classDef.endId];
                        if (k > 0) {
                            System.arraycopy(this.classes[classDef.layer].colors, 0, classDef.colors, 0, k);
                            System.arraycopy(this.classes[classDef.layer].extra, 0, classDef.extra, 0, k);
                        }

                        for (; k < classDef.endId; ++k) {
                            classDef.colors[k] = this.code[++this.ip];
                            classDef.extra[k] = this.code[++this.ip];
                        }

                        // stride counts the methods that findMethod finds by category; each record
                        // starts with its category byte.
                        classDef.stride = (short) (this.code[++this.ip] & 255);
                        classDef.items = new Header[classDef.stride];

                        for (k = 0; k < classDef.stride; ++k) {
                            method = new Header();
                            method.flags = classDef.count;
                            method.kind = classDef.type;
                            // level holds the category byte that findMethod compares with the
                            // call's typeArg.
                            method.level = this.code[++this.ip];
                            method.size = this.readShort();
                            int frameIdx = this.readShort();
                            method.bodyA = this.frameTypes[frameIdx];
                            int argCount = this.code[++this.ip] & 255;
                            method.bodyB = new byte[argCount];
                            System.arraycopy(this.code, this.ip + 1, method.bodyB, 0, argCount);
                            this.ip += argCount;
                            classDef.items[k] = method;
                        }

                        // Stored at its own type index, not at the loop position.
                        this.classes[classDef.type] = classDef;
                    }
                    break;
                }
                case 8: {
                    // Type info parsing
                    this.readShort();
                    int typeCount = this.readShort();
                    // Entry 0 has red 8 and green 0; entries 1 to typeCount are three bytes each:
                    // red, green, blue.
                    this.typeInfos = new Color[typeCount + 1];
                    this.typeInfos[0] = new Color();
                    this.typeInfos[0].red = 8;
                    this.typeInfos[0].green = 0;

                    for (arrayIdx = 1; arrayIdx <= typeCount; ++arrayIdx) {
                        Color typeInfo = new Color();
                        typeInfo.red = this.code[++this.ip];
                        typeInfo.green = this.code[++this.ip];
                        typeInfo.blue = this.code[++this.ip];
                        this.typeInfos[arrayIdx] = typeInfo;
                    }
                    break;
                }
                // Value return: the value is read before popFrame swaps the locals, then written
                // into the caller local named by the byte after the caller's call operands, where
                // the caller's ip was saved. If the restored ip is negative, the caller is the
                // sentinel frame of dispatchEvent and the value is dropped.
                case 9:
                    this.value = this.locals[this.code[++this.ip] & 255];
                    this.popFrame();
                    if (this.ip < 0) {
                        return true;
                    } else {
                        this.locals[this.code[++this.ip] & 255] = this.value;
                    }
                    break;
                // Void return. With no saved frame this is the outermost method and run ends; no
                // destination byte is read from the caller.
                case 10:
                    if (this.frameDepth == 0) {
                        return true;
                    }

                    this.popFrame();
                    // A negative restored ip marks the dispatchEvent sentinel, so the nested run
                    // returns to it.
                    if (this.ip < 0) {
                        return true;
                    }
                    break;
                // Three-register arithmetic: result, left and right local indexes; overflow wraps
                // as Java int arithmetic does.
                case 14:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    this.locals[this.resultIndex] = this.locals[this.leftIndex] + this.locals[this.rightIndex];
                    break;
                case 15:
                    // Subtraction
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    this.locals[this.resultIndex] = this.locals[this.leftIndex] - this.locals[this.rightIndex];
                    break;
                case 16:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    this.locals[this.resultIndex] = this.locals[this.leftIndex] * this.locals[this.rightIndex];
                    break;
                // Remainder takes the sign of the left operand, e.g. -7 % 2 gives -1; a zero right
                // operand throws ArithmeticException, as it does for opcode 18.
                case 17:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    this.locals[this.resultIndex] = this.locals[this.leftIndex] % this.locals[this.rightIndex];
                    break;
                // Division truncates toward zero, e.g. -7 / 2 gives -3.
                case 18:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    this.locals[this.resultIndex] = this.locals[this.leftIndex] / this.locals[this.rightIndex];
                    break;
                // Increments in place, wrapping from 2147483647 to -2147483648; opcode 20
                // decrements the same way.
                case 19:
                    this.resultIndex = this.code[++this.ip] & 255;
                    ++this.locals[this.resultIndex];
                    break;
                case 20:
                    this.resultIndex = this.code[++this.ip] & 255;
                    --this.locals[this.resultIndex];
                    break;
                case 21:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    this.locals[this.resultIndex] = this.locals[this.leftIndex] & this.locals[this.rightIndex];
                    break;
                case 22:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    this.locals[this.resultIndex] = this.locals[this.leftIndex] | this.locals[this.rightIndex];
                    break;
                case 23:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    this.locals[this.resultIndex] = this.locals[this.leftIndex] ^ this.locals[this.rightIndex];
                    break;
                // Shift counts use only the low five bits of the right operand, so a count of 33
                // shifts by 1.
                case 24:
                    this.destIndex = this.code[++this.ip] & 255;
                    this.srcIndex = this.code[++this.ip] & 255;
                    this.locals[this.destIndex] = ~this.locals[this.srcIndex];
                    break;
                case 25:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    this.locals[this.resultIndex] = this.locals[this.leftIndex] << this.locals[this.rightIndex];
                    break;
                // >> keeps the sign bit while opcode 27's >>> fills with zeros: shifting -8 by 1
                // gives -4 here and 2147483644 there.
                case 26:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    this.locals[this.resultIndex] = this.locals[this.leftIndex] >> this.locals[this.rightIndex];
                    break;
                case 27:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    this.locals[this.resultIndex] = this.locals[this.leftIndex] >>> this.locals[this.rightIndex];
                    break;
                // Same operation as opcode 21; opcode 29 likewise matches opcode 22.
                case 28:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    this.locals[this.resultIndex] = this.locals[this.leftIndex] & this.locals[this.rightIndex];
                    break;
                case 29:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    this.locals[this.resultIndex] = this.locals[this.leftIndex] | this.locals[this.rightIndex];
                    break;
                // Logical not for 0/1 values: only bit 0 flips, so 0 becomes 1 and 1 becomes 0,
                // while 2 would become 3.
                case 31:
                    this.destIndex = this.code[++this.ip] & 255;
                    this.srcIndex = this.code[++this.ip] & 255;
                    this.locals[this.destIndex] = this.locals[this.srcIndex] ^ 1;
                    break;
                // Comparisons store 1 or 0 in the result local; opcodes 32 to 37 are <, >, ==, !=,
                // <= and >=.
                case 32:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    this.locals[this.resultIndex] = this.locals[this.leftIndex] < this.locals[this.rightIndex] ? 1 : 0;
                    break;
                case 33:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    this.locals[this.resultIndex] = this.locals[this.leftIndex] > this.locals[this.rightIndex] ? 1 : 0;
                    break;
                case 34:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    this.locals[this.resultIndex] = this.locals[this.leftIndex] == this.locals[this.rightIndex] ? 1 : 0;
                    break;
                case 35:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    this.locals[this.resultIndex] = this.locals[this.leftIndex] != this.locals[this.rightIndex] ? 1 : 0;
                    break;
                case 36:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    this.locals[this.resultIndex] = this.locals[this.leftIndex] <= this.locals[this.rightIndex] ? 1 : 0;
                    break;
                case 37:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    this.locals[this.resultIndex] = this.locals[this.leftIndex] >= this.locals[this.rightIndex] ? 1 : 0;
                    break;
                // Copies the raw int regardless of either local's type.
                case 38:
                    this.destIndex = this.code[++this.ip] & 255;
                    this.srcIndex = this.code[++this.ip] & 255;
                    this.locals[this.destIndex] = this.locals[this.srcIndex];
                    break;
                // Narrowing conversion chosen by the destination's local type: 3 keeps the low 16
                // bits unsigned, 4 sign-extends the low 8 and 5 the low 16. Example: 300 into type
                // 4 gives 44, and -1 into type 3 gives 65535. Other type codes leave the
                // destination as it was.
                case 39:
                    this.destIndex = this.code[++this.ip] & 255;
                    this.value = this.locals[this.code[++this.ip] & 255];
                    switch (this.localTypes[this.destIndex]) {
                        case 1:
                            this.locals[this.destIndex] = this.value;
                            break;
                        case 3:
                            this.locals[this.destIndex] = (char) this.value;
                            break;
                        case 4:
                            this.locals[this.destIndex] = (byte) this.value;
                            break;
                        case 5:
                            this.locals[this.destIndex] = (short) this.value;
                    }
                    break;
                // Opcode 40 maps zero to 1 and anything else to 0; opcode 41 does the opposite,
                // normalizing any int to 0 or 1.
                case 40:
                case 41:
                    this.destIndex = this.code[++this.ip] & 255;
                    this.value = this.locals[this.code[++this.ip] & 255];
                    if (this.opcode == 40) {
                        this.locals[this.destIndex] = this.value == 0 ? 1 : 0;
                    } else {
                        this.locals[this.destIndex] = this.value != 0 ? 1 : 0;
                    }
                    break;
                // Unconditional jump: the 16-bit target is relative to the method start in
                // currentMethod.size, minus 1 for the pre-increment. Example: size 100 and target
                // 10 give ip 109, so the next opcode is read at 110.
                case 42:
                    this.target = (this.code[++this.ip] & 255) << 8 | this.code[++this.ip] & 255;
                    this.ip = this.currentMethod.size + this.target - 1;
                    break;
                case 43:
                    this.currentBlock = this.code[++this.ip] & 255;
                    // The offset is absolute within another code block, not method-relative.
                    // currentBlock and code switch, while currentMethod and locals stay as they
                    // are.
                    int targetOffset = (this.code[++this.ip] & 255) << 8 | this.code[++this.ip] & 255;
                    // Minus 1 again because the fetch pre-increments.
                    this.ip = targetOffset - 1;
                    this.code = this.codeBlocks[this.currentBlock];
                    break;
                // Conditional jumps read the target first and the condition local after it, so
                // when the branch is not taken ip is already past every operand; 44 jumps on
                // nonzero, 45 on zero.
                case 44:
                    this.target = (this.code[++this.ip] & 255) << 8 | this.code[++this.ip] & 255;
                    if (this.locals[this.code[++this.ip] & 255] != 0) {
                        this.ip = this.currentMethod.size + this.target - 1;
                    }
                    break;
                case 45:
                    this.target = (this.code[++this.ip] & 255) << 8 | this.code[++this.ip] & 255;
                    if (this.locals[this.code[++this.ip] & 255] == 0) {
                        this.ip = this.currentMethod.size + this.target - 1;
                    }
                    break;
                // New array: destination, type index, then the local holding the length; a
                // negative length throws NegativeArraySizeException.
                case 51:
                    this.destIndex = this.code[++this.ip] & 255;
                    this.typeIndex = this.code[++this.ip];
                    int size = this.locals[this.code[++this.ip] & 255];
                    // One-dimensional types whose red is 0 to 15 get a primitive Java array of
                    // that kind; reference kinds and every multi-dimensional type get an int[] of
                    // handles. Example: red 3 blue 1 gives char[size], and red 1 blue 2 gives an
                    // int[] of row handles.
                    if ((typeInfos[this.typeIndex].red & ~15) == 0 && typeInfos[this.typeIndex].blue <= 1) {
                        switch (typeInfos[this.typeIndex].red) {
                            case 1:
                                // The handle returned by allocateObject becomes the local's value.
                                this.locals[this.destIndex] = heap.allocateObject(this.typeIndex, new int[size]);
                                break;
                            case 2:
                                this.locals[this.destIndex] = heap.allocateObject(this.typeIndex, new boolean[size]);
                                break;
                            case 3:
                                this.locals[this.destIndex] = heap.allocateObject(this.typeIndex, new char[size]);
                                break;
                            case 4:
                                this.locals[this.destIndex] = heap.allocateObject(this.typeIndex, new byte[size]);
                                break;
                            case 5:
                                this.locals[this.destIndex] = heap.allocateObject(this.typeIndex, new short[size]);
                        }
                    } else {
                        // The int[] starts as all 0 handles, so rows of a multi-dimensional array
                        // are not created here.
                        this.locals[this.destIndex] = heap.allocateObject(this.typeIndex, new int[size]);
                    }
                    break;
                // Typed array load: the element kind and dimension count come from the array's
                // objectSlots kind at run time, so the number of index operands equals blue, one
                // before the loop and one more per extra dimension.
                case 52:
                    this.destIndex = this.code[++this.ip] & 255;
                    this.value = this.locals[this.code[++this.ip] & 255];
                    this.elementIndex = this.locals[this.code[++this.ip] & 255];
                    this.typeIndex = this.heap.objectSlots[this.value].kind;

                    Color typeInfo = this.typeInfos[this.typeIndex];

                    // Each pass follows one dimension: the current row's int[] gives the next
                    // row's handle. Example: blue 2 reads a[i][j] as value = a[i], then index j.
                    for (arrayIdx = typeInfo.blue; arrayIdx > 1; --arrayIdx) {
                        this.value = ((int[]) this.arrayRefs[this.value])[this.elementIndex];
                        this.elementIndex = this.locals[this.code[++this.ip] & 255];
                    }

                    switch (typeInfo.red) {
                        case 1:
                            this.locals[this.destIndex] = ((int[]) this.arrayRefs[this.value])[this.elementIndex];
                            break;
                        case 2:
                            // Booleans load as 1 or 0.
                            this.locals[this.destIndex] = ((boolean[]) this.arrayRefs[this.value])[this.elementIndex] ? 1 : 0;
                            break;
                        case 3:
                            this.locals[this.destIndex] = ((char[]) this.arrayRefs[this.value])[this.elementIndex];
                            break;
                        case 4:
                            this.locals[this.destIndex] = ((byte[]) this.arrayRefs[this.value])[this.elementIndex];
                            break;
                        case 5:
                            this.locals[this.destIndex] = ((short[]) this.arrayRefs[this.value])[this.elementIndex];
                            break;
                        // Reference element kinds keep handles in int[].
                        default:
                            this.locals[this.destIndex] = ((int[]) this.arrayRefs[this.value])[this.elementIndex];
                    }
                    break;
                // Untyped load: the dimension count is an operand byte rather than the array's
                // type, and the last row is always read as int[].
                case 53:
                    this.destIndex = this.code[++this.ip] & 255;
                    this.value = this.locals[this.code[++this.ip] & 255];
                    arrayIdx = this.code[++this.ip];

                    for (this.elementIndex = this.locals[this.code[++this.ip] & 255]; arrayIdx > 1; --arrayIdx) {
                        this.value = ((int[]) this.arrayRefs[this.value])[this.elementIndex];
                        this.elementIndex = this.locals[this.code[++this.ip] & 255];
                    }

                    this.locals[this.destIndex] = ((int[]) this.arrayRefs[this.value])[this.elementIndex];
                    break;
                // Typed store: array local, index locals as for opcode 52, then the value local.
                case 54:
                    this.arrayRef = this.locals[this.code[++this.ip] & 255];
                    this.elementIndex = this.locals[this.code[++this.ip] & 255];
                    this.typeIndex = this.heap.objectSlots[this.arrayRef].kind;

                    typeInfo = this.typeInfos[this.typeIndex];

                    for (arrayIdx = typeInfo.blue; arrayIdx > 1; --arrayIdx) {
                        this.arrayRef = ((int[]) this.arrayRefs[this.arrayRef])[this.elementIndex];
                        this.elementIndex = this.locals[this.code[++this.ip] & 255];
                    }

                    // The value local follows the last index local.
                    this.value = this.locals[this.code[++this.ip] & 255];

                    boolean valid = false;
                    // Primitive stores narrow as Java casts do: booleans take any nonzero value as
                    // true, bytes keep the low 8 bits, chars and shorts the low 16.
                    switch (typeInfo.red) {
                        case 1:
                            ((int[]) this.arrayRefs[this.arrayRef])[this.elementIndex] = this.value;
                            break;
                        case 2:
                            ((boolean[]) this.arrayRefs[this.arrayRef])[this.elementIndex] = this.value != 0;
                            break;
                        case 3:
                            ((char[]) this.arrayRefs[this.arrayRef])[this.elementIndex] = (char) this.value;
                            break;
                        case 4:
                            ((byte[]) this.arrayRefs[this.arrayRef])[this.elementIndex] = (byte) this.value;
                            break;
                        case 5:
                            ((short[]) this.arrayRefs[this.arrayRef])[this.elementIndex] = (short) this.value;
                            break;
                        default:
                            // Reference elements are type-checked before the store, and handle 0
                            // is always accepted. Red 16 values are checked by their slots
                            // kind with this class's isAssignable; all others are checked by their
                            // handleSlots kind with Interpreter.isAssignable. A failure throws
                            // ClassCastException and leaves the array unchanged.
                            valid = false;
                            if (typeInfo.red == 16) {
                                valid = this.value == 0
                                        || this.isAssignable(this.heap.slots[this.value].kind, typeInfo.green);
                            } else {
                                valid = this.value == 0
                                        || Interpreter.isAssignable(this.heap.handleSlots[this.value].kind, typeInfo.green);
                            }

                            if (!valid) {
                                throw new ClassCastException();
                            }

                            ((int[]) this.arrayRefs[this.arrayRef])[this.elementIndex] = this.value;
                    }
                    break;
                // Untyped store into an int[] row: array local, dimension byte, index locals, then
                // the value local, with no type check.
                case 55:
                    this.arrayRef = this.locals[this.code[++this.ip] & 255];
                    arrayIdx = this.code[++this.ip];
                    this.elementIndex = this.locals[this.code[++this.ip] & 255];

                    while (arrayIdx > 1) {
                        this.arrayRef = ((int[]) this.arrayRefs[this.arrayRef])[this.elementIndex];
                        this.elementIndex = this.locals[this.code[++this.ip] & 255];
                        --arrayIdx;
                    }

                    ((int[]) this.arrayRefs[this.arrayRef])[this.elementIndex] = this.locals[this.code[++this.ip] & 255];
                    break;
                case 56:
                    this.destIndex = this.code[++this.ip] & 255;
                    this.value = this.locals[this.code[++this.ip] & 255];
                    this.typeIndex = this.heap.objectSlots[this.value].kind;
                    typeInfo = this.typeInfos[this.typeIndex];
                    // Same split as opcode 51. A one-dimensional array whose red is 0 or 6 to 15
                    // throws NullPointerException.
                    if ((typeInfo.red & ~15) == 0 && typeInfo.blue <= 1) {
                        switch (typeInfo.red) {
                            case 1:
                                this.locals[this.destIndex] = ((int[]) this.arrayRefs[this.value]).length;
                                break;
                            case 2:
                                this.locals[this.destIndex] = ((boolean[]) this.arrayRefs[this.value]).length;
                                break;
                            case 3:
                                this.locals[this.destIndex] = ((char[]) this.arrayRefs[this.value]).length;
                                break;
                            case 4:
                                this.locals[this.destIndex] = ((byte[]) this.arrayRefs[this.value]).length;
                                break;
                            case 5:
                                this.locals[this.destIndex] = ((short[]) this.arrayRefs[this.value]).length;
                                break;
                            default:
                                throw new NullPointerException();
                        }
                    } else {
                        this.locals[this.destIndex] = ((int[]) this.arrayRefs[this.value]).length;
                    }
                    break;
                // Array cast: passes when the array's type and the target type are compatible in
                // either direction, so casts to a wider or a narrower element class both succeed;
                // the handle is copied unchanged.
                case 57:
                    this.destIndex = this.code[++this.ip] & 255;
                    this.value = this.locals[this.code[++this.ip] & 255];
                    this.typeIndex = this.code[++this.ip];
                    // The array's type comes from the object table; the target type index is an
                    // operand byte.
                    byte srcKind = this.heap.objectSlots[this.value].kind;
                    if (this.isCompatible(this.typeIndex, srcKind) || this.isCompatible(srcKind, this.typeIndex)) {
                        this.locals[this.destIndex] = this.value;
                        break;
                    }

                    throw new ClassCastException();
                case 58:
                    this.destIndex = this.code[++this.ip] & 255;
                    this.srcIndex = this.code[++this.ip] & 255;
                    this.value = this.locals[this.srcIndex];
                    this.typeIndex = this.code[++this.ip];
                    this.locals[this.destIndex] = 0;
                    // The declared type of the source local picks the representation. A type 48
                    // local may hold a wrapper (handleSlots kind 0, an ActionRef), and then the
                    // wrapper's type and subtype are tested instead. The result stays 0 unless a
                    // check passes.
                    if (this.localTypes[this.srcIndex] == 48) {
                        // The wrapper must hold an array (type 64); its subtype is a typeInfos
                        // index compared with the target type.
                        if (this.heap.handleSlots[this.value].kind == 0 && ((ActionRef) this.objects[this.value]).type == 64) {
                            Color t1 = typeInfos[((ActionRef) this.objects[this.value]).subtype];
                            Color t2 = typeInfos[this.typeIndex];
                            if (t1.red == t2.red
                                    && ((t1.red == 16
                                    && this.isAssignable(t1.green, t2.green))
                                    || (t1.red == 48
                                    && Interpreter.isAssignable(t1.green, t2.green)))) {
                                this.locals[this.destIndex] = 1;
                            }
                        }
                    } else if (this.localTypes[this.srcIndex] == 64) {
                        // A type 64 local holds the array handle itself, so its objectSlots kind
                        // gives the type directly.
                        Color t1 = typeInfos[this.heap.objectSlots[this.value].kind];
                        Color t2 = typeInfos[this.typeIndex];
                        if (t1.red == t2.red
                                && ((t1.red == 16
                                && this.isAssignable(t1.green, t2.green))
                                || (t1.red == 48
                                && Interpreter.isAssignable(t1.green, t2.green)))) {
                            this.locals[this.destIndex] = 1;
                        }
                    }
                    break;
                // New object: destination, class index, constructor category, then argument
                // locals. The constructor is found through the new object's slots kind and called
                // the way opcode 2 calls.
                case 61: {
                    this.destIndex = this.code[++this.ip] & 255;
                    this.typeIndex = this.code[++this.ip];
                    this.typeArg = this.code[++this.ip];
                    // endId is the field count including inherited ones; the extra element at 0
                    // takes the class index.
                    this.refIndex = this.heap.allocateArray(this.typeIndex, this.classes[this.typeIndex].endId + 1);
                    this.locals[this.destIndex] = this.refIndex;
                    // Written through the alias to the pool's slotData.
                    this.intArrayRefs[this.refIndex][0] = this.typeIndex;
                    Header method = this.findMethod(this.heap.slots[this.refIndex].kind, this.typeArg);
                    int[] args = new int[method.bodyA.length];
                    args[0] = this.refIndex;

                    for (int m = 0; m < method.bodyB.length; ++m) {
                        args[method.bodyB[m]] = this.locals[this.code[++this.ip] & 255];
                    }

                    this.invoke(args, method);
                    break;
                }
                // Field read on a class instance: the operand is a raw index into the object's
                // int[], where element 0 is the class index stored by opcode 61.
                case 62:
                    this.destIndex = this.code[++this.ip] & 255;
                    this.srcIndex = this.code[++this.ip] & 255;
                    this.elementIndex = this.code[++this.ip] & 255;
                    this.locals[this.destIndex] = this.intArrayRefs[this.locals[this.srcIndex]][this.elementIndex];
                    break;
                // Field write mirroring opcode 62; operands are object local, field index, then
                // value local.
                case 63:
                    this.destIndex = this.code[++this.ip] & 255;
                    this.elementIndex = this.code[++this.ip] & 255;
                    this.srcIndex = this.code[++this.ip] & 255;
                    this.intArrayRefs[this.locals[this.destIndex]][this.elementIndex] = this.locals[this.srcIndex];
                    break;
                // Reads entry elementIndex of the class's offsets array, which opcode 65 writes;
                // these values belong to the class, not to an instance.
                case 64:
                    this.destIndex = this.code[++this.ip] & 255;
                    this.typeCode = this.code[++this.ip];
                    this.elementIndex = this.code[++this.ip] & 255;
                    this.locals[this.destIndex] = this.classes[this.typeCode].offsets[this.elementIndex];
                    break;
                case 65:
                    this.typeCode = this.code[++this.ip];
                    this.elementIndex = this.code[++this.ip] & 255;
                    this.srcIndex = this.code[++this.ip] & 255;
                    this.classes[this.typeCode].offsets[this.elementIndex] = this.locals[this.srcIndex];
                    break;
                // Class cast: handle 0 always passes; otherwise the object's slots kind must reach
                // typeIndex through the parent chain, or ClassCastException is thrown.
                case 66:
                    this.destIndex = this.code[++this.ip] & 255;
                    this.value = this.locals[this.code[++this.ip] & 255];
                    this.typeIndex = this.code[++this.ip];
                    if (this.value != 0 && !this.isAssignable(this.heap.slots[this.value].kind, this.typeIndex)) {
                        throw new ClassCastException();
                    }

                    this.locals[this.destIndex] = this.value;
                    break;
                // Class instanceof: a wrapped value in a type 48 local matches only when its
                // subtype equals typeIndex exactly, while a type 16 local is tested through the
                // parent chain; the result starts at 0.
                case 67:
                    this.destIndex = this.code[++this.ip] & 255;
                    this.srcIndex = this.code[++this.ip] & 255;
                    this.value = this.locals[this.srcIndex];
                    this.typeIndex = this.code[++this.ip];
                    this.locals[this.destIndex] = 0;
                    if (this.localTypes[this.srcIndex] == 48) {
                        if (this.heap.handleSlots[this.value].kind == 0
                                && ((ActionRef) this.objects[this.value]).type == 16
                                && ((ActionRef) this.objects[this.value]).subtype == this.typeIndex) {
                            this.locals[this.destIndex] = 1;
                        }
                    } else if (this.localTypes[this.srcIndex] == 16
                            && this.isAssignable(this.heap.slots[this.value].kind, this.typeIndex)) {
                        this.locals[this.destIndex] = 1;
                    }
                    break;
                // Reference equality decided by ActionRef.sameAs on the entries both handles name;
                // each entry is cast to ActionRef first, so both locals must hold wrapper handles.
                // Opcode 77 is the negation.
                case 76:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    if (ActionRef.sameAs((ActionRef) this.objects[this.locals[this.leftIndex]],
                            (ActionRef) this.objects[this.locals[this.rightIndex]])) {
                        this.locals[this.resultIndex] = 1;
                    } else {
                        this.locals[this.resultIndex] = 0;
                    }
                    break;
                case 77:
                    this.resultIndex = this.code[++this.ip] & 255;
                    this.leftIndex = this.code[++this.ip] & 255;
                    this.rightIndex = this.code[++this.ip] & 255;
                    if (!ActionRef.sameAs((ActionRef) this.objects[this.locals[this.leftIndex]],
                            (ActionRef) this.objects[this.locals[this.rightIndex]])) {
                        this.locals[this.resultIndex] = 1;
                    } else {
                        this.locals[this.resultIndex] = 0;
                    }
                    break;
                case 78: {
                    this.destIndex = this.code[++this.ip] & 255;
                    this.srcIndex = this.code[++this.ip] & 255;
                    this.value = this.locals[this.srcIndex];
                    // Wraps a value as an ActionRef handle, and value 0 maps to 0. The wrapper is
                    // cached in slot.action, so wrapping the same value twice yields the same
                    // handle. A type 48 value that already is a wrapper (handleSlots kind 0) yields
                    // its own handle.
                    if (this.value == 0) {
                        this.locals[this.destIndex] = 0;
                        break;
                    }

                    Slot slot = null;
                    this.primType = this.localTypes[this.srcIndex];
                    // The source local's type picks the slot table: 16 uses slots, 48 uses
                    // handleSlots, and any other code, such as 64 for arrays, uses objectSlots.
                    switch (this.primType) {
                        case 16:
                            slot = this.heap.slots[this.value];
                            break;
                        case 48:
                            if (this.heap.handleSlots[this.value].kind == 0) {
                                // The existing wrapper's own handle is returned, so wrapping never
                                // nests.
                                this.locals[this.destIndex] = ((ActionRef) this.objects[this.value]).handle;
                            } else {
                                slot = this.heap.handleSlots[this.value];
                            }
                            break;
                        default:
                            slot = this.heap.objectSlots[this.value];
                    }

                    if (slot != null) {
                        if (slot.action == null) {
                            // The wrapper records the source type, the slot's kind as subtype and
                            // the value, which opcode 79 later checks and returns.
                            slot.action = new ActionRef(this.primType, slot.kind, this.value);
                        }

                        this.locals[this.destIndex] = ((Entity) slot.action).handle;
                    }
                    break;
                }
                // Unwrap with a type check: operands are destination, source, expected type and
                // expected class. A null entry yields 0, and type 48 with class 0 returns the
                // wrapper's own handle instead of its value.
                case 79: {
                    this.destIndex = this.code[++this.ip] & 255;
                    this.srcIndex = this.code[++this.ip] & 255;
                    this.primType = this.code[++this.ip];
                    this.typeIndex = this.code[++this.ip];
                    ActionRef ref = (ActionRef) this.objects[this.locals[this.srcIndex]];
                    if (ref == null) {
                        this.locals[this.destIndex] = 0;
                        break;
                    } else if (this.primType == 48 && this.typeIndex == 0) {
                        this.locals[this.destIndex] = ref.handle;
                        break;
                    } else if (this.primType != ref.type) {
                        throw new ClassCastException();
                    } else if (this.primType == 16) {
                        if (!this.isAssignable(ref.subtype, this.typeIndex)) {
                            throw new ClassCastException();
                        }
                    } else if (this.primType == 48) {
                        if (!Interpreter.isAssignable(ref.subtype, this.typeIndex)) {
                            throw new ClassCastException();
                        }
                    } else if (this.primType == 64) {
                        if (!this.isCompatible(ref.subtype, this.typeIndex)) {
                            throw new ClassCastException();
                        }
                    }

                    // Yields the handle or primitive value stored when the wrapper was made.
                    this.locals[this.destIndex] = ref.value;
                    break;
                }
                // Native construction: destination, native kind, constructor index, then as many
                // operand bytes as that constructor takes. Operands are read through
                // Interpreter.pc starting at this ip, and ip is set from it afterwards, so each
                // branch consumes exactly its own operands; an unknown kind or index reads none
                // and stores 0.
                case 80: {
                    this.destIndex = this.code[++this.ip] & 255;
                    this.typeIndex = this.code[++this.ip];
                    this.typeArg = this.code[++this.ip];
                    byte fieldIndex = this.typeArg;
                    byte kind = this.typeIndex;
                    // The branches read code and locals through Interpreter.vm, which the
                    // constructor set to the most recently built Level.
                    Interpreter.pc = Interpreter.vm.ip;
                    Entity entity;
                    switch (kind) {
                        // Kind 7 index 2 takes four int locals; index 11 copies an existing Rect
                        // found by handle.
                        case 7:
                            switch (fieldIndex) {
                                case 2:
                                    Interpreter.operandB = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    Interpreter.operandC = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    entity = new Rect(Interpreter.vm.locals[Interpreter.operandB], Interpreter.vm.locals[Interpreter.operandC],
                                            Interpreter.vm.locals[Interpreter.operandD], Interpreter.vm.locals[Interpreter.operandE]);
                                    break;
                                case 11:
                                    Interpreter.operandB = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    entity = new Rect(((Rect) Interpreter.vm.objects[Interpreter.vm.locals[Interpreter.operandB]]));
                                    break;
                                default:
                                    entity = null;
                            }
                            break;
                        // Kind 8 variants differ in how the local is read: a TextString handle to
                        // copy (3), int (7), char (10), byte (11), short (15), char[] or byte[]
                        // array handle (19, 21) and boolean (20).
                        case 8: {
                            switch (fieldIndex) {
                                case 3: {
                                    Interpreter.operandB = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    entity = new TextString((TextString) Interpreter.vm.objects[Interpreter.vm.locals[Interpreter.operandB]]);
                                    break;
                                }
                                case 7: {
                                    Interpreter.operandB = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    entity = new TextString(Interpreter.vm.locals[Interpreter.operandB]);
                                    break;
                                }
                                case 10: {
                                    Interpreter.operandB = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    entity = new TextString((char) Interpreter.vm.locals[Interpreter.operandB]);
                                    break;
                                }
                                case 11: {
                                    Interpreter.operandB = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    entity = new TextString((byte) Interpreter.vm.locals[Interpreter.operandB]);
                                    break;
                                }
                                case 15: {
                                    Interpreter.operandB = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    entity = new TextString((short) Interpreter.vm.locals[Interpreter.operandB]);
                                    break;
                                }
                                case 19: {
                                    Interpreter.operandB = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    entity = new TextString((char[]) Interpreter.vm.arrayRefs[Interpreter.vm.locals[Interpreter.operandB]]);
                                    break;
                                }
                                case 20: {
                                    Interpreter.operandB = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    entity = new TextString(Interpreter.vm.locals[Interpreter.operandB] != 0);
                                    break;
                                }
                                case 21: {
                                    Interpreter.operandB = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    entity = new TextString((byte[]) Interpreter.vm.arrayRefs[Interpreter.vm.locals[Interpreter.operandB]]);
                                    break;
                                }
                                default:
                                    entity = null;
                            }
                            break;
                        }
                        // Kind 11 index 10 takes an int local and a flag local; index 11 takes no
                        // operands.
                        case 11: {
                            switch (fieldIndex) {
                                case 10: {
                                    Interpreter.operandB = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    Interpreter.operandC = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    entity = new Counter(Interpreter.vm.locals[Interpreter.operandB], Interpreter.vm.locals[Interpreter.operandC] != 0);
                                    break;
                                }
                                case 11: {
                                    entity = new Counter();
                                    break;
                                }
                                default:
                                    entity = null;
                            }
                            break;
                        }
                        case 12: {
                            switch (fieldIndex) {
                                case 7: {
                                    entity = new Message();
                                    break;
                                }
                                default:
                                    entity = null;
                            }
                            break;
                        }
                        // Kind 13 takes six int locals (index 4), none (index 7) or three (index
                        // 8).
                        case 13: {
                            switch (fieldIndex) {
                                case 4: {
                                    Interpreter.operandB = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    Interpreter.operandC = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    Interpreter.operandF = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    Interpreter.operandG = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    entity = new GameCalendar(Interpreter.vm.locals[Interpreter.operandB], Interpreter.vm.locals[Interpreter.operandC], Interpreter.vm.locals[Interpreter.operandD], Interpreter.vm.locals[Interpreter.operandE], Interpreter.vm.locals[Interpreter.operandF], Interpreter.vm.locals[Interpreter.operandG]);
                                    break;
                                }
                                case 7: {
                                    entity = new GameCalendar();
                                    break;
                                }
                                case 8: {
                                    Interpreter.operandB = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    Interpreter.operandC = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    entity = new GameCalendar(Interpreter.vm.locals[Interpreter.operandB], Interpreter.vm.locals[Interpreter.operandC], Interpreter.vm.locals[Interpreter.operandD]);
                                    break;
                                }
                                default:
                                    entity = null;
                            }
                            break;
                        }
                        case 14:
                            switch (fieldIndex) {
                                case 2:
                                    entity = new RandomSource();
                                    break;
                                case 4:
                                    Interpreter.operandB = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    entity = new RandomSource(Interpreter.vm.locals[Interpreter.operandB]);
                                    break;
                                default:
                                    entity = null;
                            }
                            break;
                        case 15:
                            switch (fieldIndex) {
                                case 2:
                                    Interpreter.operandB = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    entity = new RecordStoreSaver((TextString) Interpreter.vm.objects[Interpreter.vm.locals[Interpreter.operandB]]);
                                    break;
                                default:
                                    entity = null;
                            }
                            break;
                        // Kind 19 takes four int locals, kind 20 a Track handle plus three ints,
                        // and kind 22 two Scene handles.
                        case 19:
                            switch (fieldIndex) {
                                case 3:
                                    Interpreter.operandB = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    Interpreter.operandC = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    entity = new Sprite(Interpreter.vm.locals[Interpreter.operandB], Interpreter.vm.locals[Interpreter.operandC], Interpreter.vm.locals[Interpreter.operandD], Interpreter.vm.locals[Interpreter.operandE]);
                                    break;
                                default:
                                    entity = null;
                            }
                            break;
                        case 20:
                            switch (fieldIndex) {
                                case 6:
                                    Interpreter.operandB = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    Interpreter.operandC = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    entity = new Sprite2((Track) Interpreter.vm.objects[Interpreter.vm.locals[Interpreter.operandB]], Interpreter.vm.locals[Interpreter.operandC], Interpreter.vm.locals[Interpreter.operandD], Interpreter.vm.locals[Interpreter.operandE]);
                                    break;
                                default:
                                    entity = null;
                            }
                            break;
                        case 22:
                            switch (fieldIndex) {
                                case 14:
                                    Interpreter.operandB = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    Interpreter.operandC = Interpreter.vm.code[++Interpreter.pc] & 255;
                                    entity = new Geometry((Scene) Interpreter.vm.objects[Interpreter.vm.locals[Interpreter.operandB]], (Scene) Interpreter.vm.objects[Interpreter.vm.locals[Interpreter.operandC]]);
                                    break;
                                default:
                                    entity = null;
                            }
                            break;
                        default:
                            entity = null;
                    }

                    // A null entity maps to handle 0.
                    this.locals[this.destIndex] = entity == null ? 0 : entity.handle;
                    // Resynchronizes ip with the operand bytes the chosen branch consumed.
                    this.ip = Interpreter.pc;
                    EntityPool.clearEntities();
                    break;
                }
                // Native property read: destination, object local, then property id.
                case 81:
                    this.destIndex = this.code[++this.ip] & 255;
                    this.value = this.locals[this.code[++this.ip] & 255];
                    this.elementIndex = this.code[++this.ip] & 255;
                    // Native objects are found by handle in objects, and their handleSlots kind
                    // picks the property table.
                    int value = Interpreter.readProperty((Entity) this.objects[this.value], this.heap.handleSlots[this.value].kind, this.elementIndex);
                    this.locals[this.destIndex] = value;
                    break;
                // Native property write: object local (its handle is held in arrayIdx here),
                // property id, then value local; setProperty ignores ids it does not handle.
                case 82: {
                    arrayIdx = this.locals[this.code[++this.ip] & 255];
                    this.elementIndex = this.code[++this.ip] & 255;
                    this.srcIndex = this.code[++this.ip] & 255;
                    this.setProperty((Entity) this.objects[arrayIdx], this.heap.handleSlots[arrayIdx].kind, this.elementIndex, this.locals[this.srcIndex]);
                    break;
                }
                // Reads a property of a base type without an instance; getBaseProperty returns 0
                // for pairs it does not handle.
                case 83: {
                    this.destIndex = this.code[++this.ip] & 255;
                    this.typeCode = this.code[++this.ip];
                    this.elementIndex = this.code[++this.ip] & 255;
                    this.locals[this.destIndex] = this.getBaseProperty(this.typeCode, this.elementIndex);
                    break;
                }
                // Writes a base-type property; setBaseProperty ignores most pairs.
                case 84:
                    this.typeCode = this.code[++this.ip];
                    this.elementIndex = this.code[++this.ip] & 255;
                    this.srcIndex = this.code[++this.ip] & 255;
                    this.setBaseProperty(this.typeCode, this.elementIndex, this.locals[this.srcIndex]);
                    break;
                // Native instance call: method id byte, then the receiver local.
                case 85:
                    this.typeArg = this.code[++this.ip];
                    this.refIndex = this.locals[this.code[++this.ip] & 255];
                    // The native instance call picks its table by the object's handleSlots kind.
                    Interpreter.invoke((Entity) this.objects[this.refIndex], this.heap.handleSlots[this.refIndex].kind, this.typeArg);
                    EntityPool.clearEntities();
                    break;
                // Native static call selected by kind and method id bytes.
                case 86: {
                    this.typeCode = this.code[++this.ip];
                    this.typeArg = this.code[++this.ip];
                    Interpreter.execute(this.typeCode, this.typeArg);
                    EntityPool.clearEntities();
                    break;
                }
                // Native cast: passes when either kind is assignable to the other under
                // Interpreter.isAssignable, and copies the handle unchanged.
                case 87: {
                    this.destIndex = this.code[++this.ip] & 255;
                    this.value = this.locals[this.code[++this.ip] & 255];
                    this.typeIndex = this.code[++this.ip];
                    byte srcArr = this.heap.handleSlots[this.value].kind;
                    if (!Interpreter.isAssignable(this.typeIndex, srcArr)
                            && !Interpreter.isAssignable(srcArr, this.typeIndex)) {
                        throw new ClassCastException();
                    }

                    this.locals[this.destIndex] = this.value;
                    break;
                }
                // Native instanceof, defined only for type 48 locals: a wrapper matches when it
                // wraps type 48 with exactly this subtype, a direct native object when its kind is
                // assignable. Other local types give 0.
                case 88:
                    this.destIndex = this.code[++this.ip] & 255;
                    this.srcIndex = this.code[++this.ip] & 255;
                    this.value = this.locals[this.srcIndex];
                    this.typeIndex = this.code[++this.ip];
                    this.locals[this.destIndex] = 0;
                    if (this.localTypes[this.srcIndex] == 48) {
                        if (this.heap.handleSlots[this.value].kind == 0) {
                            if (((ActionRef) this.objects[this.value]).type == 48
                                    && ((ActionRef) this.objects[this.value]).subtype == this.typeIndex) {
                                this.locals[this.destIndex] = 1;
                            }
                        } else if (Interpreter.isAssignable(this.heap.handleSlots[this.value].kind, this.typeIndex)) {
                            this.locals[this.destIndex] = 1;
                        }
                    }
                    break;
                // Entry setup: a short is read past, then frame index, main class and main method
                // bytes. It builds a synthetic currentMethod on bootBlock whose size is the byte
                // after this instruction, so branch targets in the following boot code count from
                // there; it must run before any call or branch in that code, since both use
                // currentMethod.
                case 90:
                    this.readShort();
                    int frameIdx = this.readShort();
                    this.mainClass = this.code[++this.ip] & 255;
                    this.mainMethod = this.code[++this.ip] & 255;
                    this.localTypes = this.frameTypes[frameIdx];
                    // Fresh zeroed locals sized by the boot frame.
                    this.locals = new int[this.localTypes.length];
                    this.currentMethod = new Header();
                    // flags is the block the synthetic method runs in, so popFrame returns here
                    // after calls made from boot code.
                    this.currentMethod.flags = (short) this.bootBlock;
                    this.currentMethod.size = this.ip + 1;
                    this.currentMethod.bodyA = this.localTypes;
                    break;
                case 91:
                    // Ends the run and drops the code block at bootBlock.
                    this.codeBlocks[this.bootBlock] = null;
                    return true;
                case 100: {
                    int switchSize = this.readShort();
                    // Marks the constant pool: poolBase is its first byte, and ip skips past it.
                    // Opcode 103 and decodeArrayConstant address constants relative to poolBase, so this
                    // opcode must run before them.
                    this.poolCode = this.code;
                    this.poolBase = this.ip + 1;
                    this.ip += switchSize;
                    break;
                }
                case 102: {
                    // Immediate load whose width follows the destination's local type: four bytes
                    // big-endian for type 1, one signed byte for types 2 and 4, and two bytes
                    // through readShort for types 3 and 5. Example: bytes FF FF FF FE into a type
                    // 1 local give -2.
                    this.destIndex = this.code[++this.ip] & 255;
                    switch (this.localTypes[this.destIndex]) {
                        case 1:
                            this.locals[this.destIndex] = this.code[++this.ip] << 24 | (this.code[++this.ip] & 255) << 16 | (this.code[++this.ip] & 255) << 8 | this.code[++this.ip] & 255;
                            break;
                        case 2:
                        case 4:
                            this.locals[this.destIndex] = this.code[++this.ip];
                            break;
                        case 3:
                        case 5:
                            this.locals[this.destIndex] = this.readShort();
                    }
                    break;
                }
                case 103:
                    // Constant load: one byte is passed over, then a 16-bit offset from poolBase
                    // and the destination local. The tag byte at that offset chooses the decoder:
                    // 48 loads a string, 64 an array whose element type is in the next byte.
                    ++this.ip;
                    int index = this.poolBase + this.readShort();
                    this.destIndex = this.code[++this.ip] & 255;

                    switch (this.poolCode[index]) {
                        case 48:
                            Interpreter.loadStringConstant(this.locals, this.destIndex, this.poolCode, index);
                            break;
                        case 64:
                            // decodeArrayConstant receives index + 1, the element type byte, and
                            // reads the length right after it.
                            byte elementType = this.poolCode[index + 1];
                            this.decodeArrayConstant(this.locals, this.destIndex, elementType, index + 1);
                    }
                    break;
                default:
                    // Any opcode without a case dumps the call stack and aborts the run with
                    // NullPointerException.
                    System.out.println("unknown instruction!");
                    this.printCrash();
                    throw new NullPointerException();
            }
        }
    }

    /**
     * Walks from classIdx up the parent chain until class 0 and returns the first method whose
     * category matches, so a subclass entry hides its parents'. Within one class the items are
     * scanned from the end, so a later entry wins. Returns null when nothing matches, and the call
     * opcodes in run then fail with NullPointerException on bodyA.
     */
    public final Header findMethod(byte classIdx, byte methodCategory) {
        while (classIdx != 0) {
            TileSet ts = this.classes[classIdx];

            for (int i = ts.stride - 1; i >= 0; --i) {
                if (ts.items[i].level == methodCategory) {
                    return ts.items[i];
                }
            }

            classIdx = ts.layer;
        }

        return null;
    }

    /**
     * Direct index into a class's frames table, the same lookup opcode 4 does inline.
     */
    public final Header getMethod(int classIdx, int methodIdx) {
        return this.classes[classIdx].frames[methodIdx];
    }

    /**
     * Pushes the caller's method, local types, locals and ip into the next frame and switches to
     * h. args becomes the callee's locals array itself. The block is not saved, because popFrame
     * recomputes it from the restored method's flags. ip is set to h.size - 1 so the next fetch
     * reads the method's first byte.
     */
    public final void invoke(int[] args, Header h) {
        if (this.frameDepth == this.frames.length) {
            // Grows the stack by 32 and fills the new tail with fresh frames. Example: depth 64 of
            // 64 gives 96 frames, 32 of them new.
            Mesh[] newFrames = new Mesh[this.frameDepth + 32];
            System.arraycopy(this.frames, 0, newFrames, 0, this.frameDepth);
            int i = newFrames.length - 1;

            while (i >= this.frameDepth) {
                newFrames[i] = new Mesh();
                --i;
            }

            this.frames = newFrames;
        }

        // Frame objects are reused; only their fields are overwritten.
        Mesh f = this.frames[this.frameDepth];
        f.info = this.currentMethod;
        f.data = this.localTypes;
        f.palette = this.locals;
        f.id = this.ip;
        ++this.frameDepth;
        this.currentMethod = h;
        this.localTypes = h.bodyA;
        this.locals = args;
        this.ip = h.size - 1;
        // The callee's block is its class's count byte, stored as flags by opcode 5.
        this.currentBlock = h.flags;
        this.code = this.codeBlocks[this.currentBlock];
    }

    /**
     * Undoes invoke: restores the saved state, takes the block from the restored method's flags
     * and clears the frame's references so it keeps no finished arrays alive. With frameDepth 0 it
     * throws ArrayIndexOutOfBoundsException, which opcode 10 checks for first.
     */
    private void popFrame() {
        --this.frameDepth;
        this.currentMethod = this.frames[this.frameDepth].info;
        this.localTypes = this.frames[this.frameDepth].data;
        this.locals = this.frames[this.frameDepth].palette;
        this.ip = this.frames[this.frameDepth].id;
        this.currentBlock = this.currentMethod.flags;
        this.code = this.codeBlocks[this.currentBlock];
        Mesh f = this.frames[this.frameDepth];
        f.info = null;
        f.data = null;
        f.palette = null;
    }

    /**
     * Runs each handler in m in turn, with receiver m.ids[i] in slot 0 and the cached arguments in
     * their bodyB slots. A blank Header is pushed first as a sentinel; its size 0 leaves ip at -1,
     * so when a handler returns, popFrame restores -1 and the nested run returns. The final
     * popFrame restores whatever was running before the event, and handler return values are
     * dropped.
     */
    public final void dispatchEvent(Message m) {
        Header requestMethod = new Header();
        // The sentinel frame has null locals; printCrash shows it as an event invocation because
        // its size is 0.
        this.invoke(null, requestMethod);

        for (int i = 0; i < m.count; ++i) {
            Header method = m.objects[i];
            // params is sized by the handler's local types; slots that no argument names start at
            // 0.
            int[] params = new int[method.bodyA.length];
            params[0] = m.ids[i];

            // Arguments are copied from the last down; m.argCount bounds the loop, so it must not
            // exceed bodyB's length or the copy throws.
            for (int j = m.argCount - 1; j >= 0; --j) {
                params[method.bodyB[j]] = m.argCache[j];
            }

            this.invoke(params, method);
            // invoke has set currentBlock and ip for the handler, and run starts from them.
            this.run(this.currentMethod.flags, this.ip);
        }

        this.popFrame();
    }

    /**
     * True when dstType is 0, or when it is srcType itself or one of its ancestors through layer.
     * Example with class 3 under 2 under 1: (3,1) walks 3, 2, 1 and is true; (1,3) walks 1, then
     * reaches 0 and is false.
     */
    private boolean isAssignable(byte srcType, byte dstType) {
        if (dstType == 0) {
            return true;
        }

        while (srcType != 0) {
            if (srcType == dstType) {
                return true;
            }

            srcType = this.classes[srcType].layer;
        }

        return false;
    }

    /**
     * True when a and b have the same dimension count and element kind and a's class is assignable
     * to b's; kind 16 uses this class's chain, others use Interpreter.isAssignable. Order matters:
     * a is the source and b the target.
     */
    private boolean isCompatible(byte a, byte b) {
        return this.typeInfos[a].blue == this.typeInfos[b].blue && this.typeInfos[a].red == this.typeInfos[b].red
                ? (this.typeInfos[a].red == 16 ? this.isAssignable(this.typeInfos[a].green, this.typeInfos[b].green)
                : Interpreter.isAssignable(this.typeInfos[a].green, this.typeInfos[b].green))
                : false;
    }

    /**
     * Recursively decode serialized arrays from bytecode.
     *
     * @return updated index position
     */
    private int decodeArrayConstant(int[] locals, int localIdx, byte typeIdx, int pos) {
        // pos points at the byte before the 16-bit length, so nested rows need no type byte of
        // their own: each starts right after the previous row's last byte.
        int length = (this.poolCode[++pos] & 255) << 8 | this.poolCode[++pos] & 255;
        if (this.typeInfos[typeIdx].blue > 1) {
            // Multi-dimensional: the outer int[] holds row handles, and each row is decoded by
            // recursion with the outer array as the target instead of locals.
            locals[localIdx] = this.heap.allocateObject(typeIdx, new int[length]);

            // Find subtype
            byte subType;
            // The row type is the first typeInfos entry with the same red and green and one
            // dimension fewer.
            for (subType = 0; subType < this.typeInfos.length; ++subType) {
                if (this.typeInfos[subType].red == this.typeInfos[typeIdx].red
                        && this.typeInfos[subType].green == this.typeInfos[typeIdx].green
                        && this.typeInfos[subType].blue == this.typeInfos[typeIdx].blue - 1) {
                    break;
                }
            }

            // Rows are decoded in order, each returning the position the next one starts after.
            for (int i = 0; i < length; ++i) {
                pos = this.decodeArrayConstant((int[]) this.arrayRefs[locals[localIdx]], i, subType, pos);
            }
        } else {
            int[] intArr;
            byte[] byteArr;
            switch (this.typeInfos[typeIdx].red) {
                case 1:
                    intArr = new int[length];
                    locals[localIdx] = this.heap.allocateObject(typeIdx, intArr);

                    for (int i = 0; i < length; i++) {
                        // Ints are four bytes big-endian. Example: 00 00 01 00 gives 256.
                        intArr[i] = (this.poolCode[++pos] & 255) << 24
                                | (this.poolCode[++pos] & 255) << 16
                                | (this.poolCode[++pos] & 255) << 8
                                | this.poolCode[++pos] & 255;
                    }
                    break;
                case 2:
                    boolean[] boolArr = new boolean[length];
                    locals[localIdx] = this.heap.allocateObject(typeIdx, boolArr);

                    for (int i = 0; i < length; i++) {
                        // Any nonzero byte is true.
                        boolArr[i] = this.poolCode[++pos] != 0;
                    }
                    break;
                case 3:
                    char[] charArr = new char[length];
                    locals[localIdx] = this.heap.allocateObject(typeIdx, charArr);

                    for (int i = 0; i < length; i++) {
                        // Chars are two bytes big-endian, read unsigned.
                        charArr[i] = (char) ((this.poolCode[++pos] & 255) << 8
                                | this.poolCode[++pos] & 255);
                    }
                    break;
                case 4:
                    byteArr = new byte[length];
                    locals[localIdx] = this.heap.allocateObject(typeIdx, byteArr);
                    // Bytes are copied as one block and pos jumps past them.
                    System.arraycopy(this.poolCode, pos + 1, byteArr, 0, length);
                    pos += length;
                    break;
                case 5:
                    short[] shortArr = new short[length];
                    locals[localIdx] = this.heap.allocateObject(typeIdx, shortArr);

                    for (int i = 0; i < length; i++) {
                        // Shorts are two bytes big-endian, and the cast makes FF FE read as -2.
                        shortArr[i] = (short) ((this.poolCode[++pos] & 255) << 8
                                | this.poolCode[++pos] & 255);
                    }
                    break;
                case 48:
                    // String arrays keep one handle per element, each written by
                    // loadStringConstant.
                    int[] strArr = new int[length];
                    locals[localIdx] = this.heap.allocateObject(typeIdx, strArr);

                    for (int i = 0; i < length; i++) {
                        int strOffset = (this.poolCode[++pos] & 255) << 8 | this.poolCode[++pos] & 255;
                        // This 2-byte value is a pool offset relative to poolBase, not a length.
                        // The string data lives elsewhere in the pool, so pos moves only past the
                        // offsets.
                        strOffset = this.poolBase + strOffset;
                        Interpreter.loadStringConstant(strArr, i, this.poolCode, strOffset);
                    }
            }
        }

        // The last byte consumed, so the caller or the outer recursion continues right after it.
        return pos;
    }

    /**
     * Handles base type 1 property 5 and base type 9 properties 5 and 9; the case 1 switch falls
     * into the shared break, so every other pair has no effect.
     */
    private void setBaseProperty(int baseType, int propId, int value) {
        switch (baseType) {
            case 1:
                switch (propId) {
                    case 5:
                        // The value is a handle, resolved through Interpreter.vm's objects table.
                        Engine.activeWidget = (KeyHandler) Interpreter.vm.objects[value];
                        break;
                }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            default:
                break;
            case 9:
                switch (propId) {
                    case 5:
                        ByteUtil.flagA = value != 0;
                        break;
                    case 9:
                        ByteUtil.flagB = value != 0;
                }
        }
    }

    /**
     * Returns a constant or engine state for a base type and property id; any pair without a case,
     * including base type 1 ids above 5 after falling through, yields 0.
     */
    private int getBaseProperty(int baseType, int propId) {
        switch (baseType) {
            case 1:
                switch (propId) {
                    case 0:
                        // Engine objects are returned as their handles, or 0 when unset.
                        return Engine.drawEvent == null ? 0 : ((Entity) Engine.drawEvent).handle;
                    case 1:
                        return 3;
                    case 2:
                        return 2;
                    case 3:
                        return Engine.eventTemplate == null ? 0 : ((Entity) Engine.eventTemplate).handle;
                    case 4:
                        return 1;
                    case 5:
                        return Engine.activeWidget == null ? 0 : ((Entity) Engine.activeWidget).handle;
                }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 21:
            case 23:
            default:
                break;
            case 9:
                switch (propId) {
                    case 0:
                        return 0;
                    case 1:
                        return 1;
                    case 2:
                        return 2;
                    case 3:
                        return 240;
                    case 4:
                        return 320;
                    case 5:
                        // Properties 5 and 9 read back what setBaseProperty stored.
                        return ByteUtil.flagA ? 1 : 0;
                    case 6:
                        return 2;
                    case 7:
                        return 1;
                    case 8:
                        return 0;
                    case 9:
                        return ByteUtil.flagB ? 1 : 0;
                }
                break;
            case 10:
                switch (propId) {
                    case 0:
                        return -8;
                    case 1:
                        return -3;
                    case 2:
                        return 27;
                    case 3:
                        return -1;
                    case 4:
                        return -5;
                    case 5:
                        return -7;
                    case 6:
                        return 23;
                    case 7:
                        return -1;
                    case 8:
                        return -2;
                    case 9:
                        return -4;
                    case 10:
                        return 59;
                    case 11:
                        return 16711935;
                    case 12:
                        return -6;
                }
                break;
            case 18:
                switch (propId) {
                    case 0:
                        return 4;
                    case 1:
                        return 5;
                    case 2:
                        return 3;
                    case 3:
                        return 6;
                    case 4:
                        return 1;
                    case 5:
                        return 9;
                    case 6:
                        return 8;
                    case 7:
                        return 7;
                    case 8:
                        return 2;
                }
                break;
            case 20:
                switch (propId) {
                    case 0:
                        return 1;
                    case 1:
                        return 0;
                }
                break;
            case 22:
                switch (propId) {
                    case 0:
                        return 1;
                    case 1:
                        return 2;
                }
        }

        return 0;
    }

    /**
     * Writes a native object's property by kind: Rect values are truncated to short, flags become
     * booleans and a listener handle is resolved through objects; kind and id pairs without a case
     * are ignored.
     */
    private void setProperty(Entity obj, int objType, int propId, int value) {
        switch (objType) {
            case 7:
                switch (propId) {
                    case 1:
                        ((Rect) obj).width = (short) value;
                        break;
                    case 2:
                        ((Rect) obj).y = (short) value;
                        break;
                    case 3:
                        ((Rect) obj).x = (short) value;
                        break;
                    case 4:
                        ((Rect) obj).height = (short) value;
                }
                break;
            case 10:
                switch (propId) {
                    case 2:
                        ((KeyHandler) obj).enabled = value != 0;
                        break;
                    case 3:
                        ((KeyHandler) obj).color = value;
                        break;
                    case 4:
                        ((KeyHandler) obj).keyMask = value;
                }
                break;
            // Kinds 19 and 20 share this switch, so property 3 casts to Sprite and property 6 to
            // Sprite2 for either kind.
            case 19:
            case 20:
                switch (propId) {
                    case 3:
                        ((Sprite) obj).visible = value != 0;
                        break;
                    case 6:
                        ((Sprite2) obj).listener = (Message) this.objects[value];
                }
                break;
            case 24:
                switch (propId) {
                    case 1:
                        ((Trajectory) obj).maxSpeed = value;
                }
                break;
            default:
        }
    }

    /**
     * Reads an unsigned 16-bit big-endian value from 0 to 65535 and advances ip by 2. Example: 01
     * 2C gives 300.
     */
    private int readShort() {
        return (this.code[++this.ip] & 255) << 8 | this.code[++this.ip] & 255;
    }

    /**
     * Prints the running method's block, start offset and ip, then every saved frame from the top
     * down; frames whose method size is 0, as the dispatchEvent sentinel's is, print as an event
     * invocation.
     */
    public final void printCrash() {
        System.out.println("VM Crash:");
        System.out.println(new StringBuffer().append("\tmethod: ").append(this.currentMethod.flags).append(" # ").append(this.currentMethod.size).append("; ip = ").append(this.ip).toString());

        for (int i = this.frameDepth - 1; i >= 0; --i) {
            if (this.frames[i].info.size == 0) {
                System.out.println("\tevent invocation");
            } else {
                System.out.println(new StringBuffer().append("\tmethod: ").append(this.frames[i].info.flags).append(" # ").append(this.frames[i].info.size).append("; ip = ").append(this.frames[i].id).toString());
            }
        }
    }
}
