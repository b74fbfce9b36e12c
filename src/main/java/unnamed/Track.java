/*
 * Decodes a packed keyframe animation and plays it back as a set of elements, each with a kind
 * from 1 to 4 and a fixed set of typed arguments. `parse` builds an `AnimationData` from bytes,
 * and `create` sizes the per-element state from it. `update(int)` walks keyframes backwards from
 * the current one, taking per-frame overrides before base data, and resolves each argument into
 * `values`. It also queues and advances linear interpolations. `evaluate` and `draw` read the
 * resolved `values` of the current frame to compute dirty bounds or emit drawing commands, so they
 * depend on a prior `update`. `readValue` and `writeValue` inspect the keyframe data or patch the
 * per-frame overrides.
 */
package unnamed;

public final class Track extends Entity {
    /**
     * Per element kind (row index), the argument type code of each argument index. Indexes 0 and 1
     * are boolean arguments held only in the mask bits; indexes 2 and up carry data words.
     */
    private static byte[][] argOffsets = {
        {},
        {0, 1, 2, 3, 6},
        {0, 1, 2, 3, 4, 7, 11, 12},
        {0, 1, 2, 3, 4, 8, 9},
        {0, 1, 2, 3, 4, 5},
    };

    /**
     * Per kind and argument index, how many data words the argument uses in a frame and in
     * `values`. The boolean arguments 0 and 1 use none.
     */
    private static byte[][] argSizes = {
        {},
        {0, 0, 2, 2, 2},
        {0, 0, 2, 2, 2, 1, 1, 1},
        {0, 0, 2, 2, 2, 1, 1},
        {0, 0, 2, 2, 2, 2},
    };

    /**
     * Words of `values` per element kind: the sum of that kind's `argSizes`. Kind 4 gets one extra
     * last slot for its `Message` handle, as in 2+2+2+2+1 = 9.
     */
    private static byte[] typeSizes = {0, 6, 9, 8, 9};

    /**
     * Presence bits (even bit positions 2*b) that must all be resolved before an element counts as
     * done in `update`. For kinds 2 to 4 the bit of argument 2 is left out, for example 1349 =
     * 0x545 for kind 4.
     */
    private static short[] typeMasks = {0, 341, 21829, 5445, 1349};

    /**
     * Shared scratch rectangles, created on the first `create` and reused by every `Track`'s
     * `evaluate`.
     */
    public static Rect workA;
    public static Rect workB;
    public static Rect workC;

    /**
     * Objects owned by this track, addressed by short handles with the sign bit set; it grows in
     * steps of 8.
     */
    private Object[] pool;
    private int poolSize;
    public short index;
    private AnimationData data;
    /**
     * One optional entry array per frame, in the same layout as a frame but with word 0 holding
     * the used length instead of a start time. A non-null entry is read before the base frame.
     */
    private short[][] overrides;
    /**
     * Keyframe that the last `update` found for its time, used by `evaluate` and `draw`.
     */
    private int frameIndex;
    /**
     * Last processed time in 16-unit ticks (time >> 4), or -1 after a reset, so the next `update`
     * re-resolves from frame 0.
     */
    private int lastTime;
    /**
     * Current resolved argument words for all elements; element k's block starts at
     * `valueOffsets[k]`, and argument b sits after the sizes of arguments 2..b-1.
     */
    private short[] values;
    private short[] valueOffsets;
    /**
     * Per element: bit 2b means argument b is resolved, bit 2b+1 holds the value of boolean
     * arguments 0 and 1. The sign bit marks an element of the current frame that is still being
     * resolved.
     */
    private short[] flags;
    /**
     * Interpolation records of 5 + 2*size words: key, argument index, start tick, end tick, one
     * word from the target frame, then the from words, then the to words.
     */
    private short[] pending;
    private int pendingCount;
    /**
     * Frame origin from the optional per-frame offsets, interpolated by `evaluate` while
     * interpolations are pending.
     */
    public short originX;
    public short originY;

    /**
     * Passes each pooled object to `Interpreter.release`; `poolSize` and the array are left as
     * they are.
     */
    protected final void update() {
        if (poolSize > 0) {
            for (int i = 0; i < poolSize; i++) {
                Interpreter.release(pool[i]);
            }
        }
    }

    protected Track() {
        super((byte) 3);
    }

    /**
     * The `AnimationData` is looked up in `Cache` by id and must already be there. Every element
     * gets a fixed block in `values`, laid out by `typeSizes`. For example, kinds {1, 4, 2} give
     * offsets 0, 6 and 15, and 24 words in all.
     */
    public static Track create(int id) {
        if (workA == null) {
            workA = new Rect(0, 0, 0, 0);
            workB = new Rect(0, 0, 0, 0);
            workC = new Rect(0, 0, 0, 0);
        }
        Track track = new Track();
        track.pool = null;
        track.poolSize = 0;
        track.index = (short) id;
        track.data = (AnimationData) Cache.getObject(id);
        // Allocated for every frame, so `writeValue` always finds a table; the entries stay null
        // until written.
        track.overrides = new short[track.data.frames.length][];
        // -1 forces the first `update` to treat every frame from 0 up as newly reached.
        track.lastTime = -1;
        byte[] pixels = track.data.pixels;
        int length = pixels.length;
        track.flags = new short[length];
        track.valueOffsets = new short[length];
        short total = 0;
        for (int k = 0; k < length; k++) {
            track.valueOffsets[k] = total;
            total += Track.typeSizes[pixels[k]];
        }
        track.values = new short[total];
        for (int k = 0; k < length; k++) {
            byte kind;
            // Each kind-4 element gets its own pooled `Message`, whose negative handle sits in the
            // element's last value slot; `readObject` and `draw` fetch it from there.
            if ((kind = pixels[k]) == 4) {
                track.values[track.valueOffsets[k] + Track.typeSizes[kind] - 1] = track.addObject(new Message(new byte[]{48, 48, 48}, (byte) 10));
            }
        }
        // Starts with room for 32 words; `update` grows it by 32 when an interpolation record
        // would not fit.
        track.pending = new short[32];
        track.pendingCount = 0;
        return track;
    }

    // Number of extra value slots used by the arguments present in the mask
    private static int extraSize(byte kind, short mask) {
        int size = 0;
        // Only arguments from index 2 count, since 0 and 1 carry no data. For kind 1 with
        // arguments 2 and 4 present and argument 4 interpolated (mask 0x310), the size is 2 + 2 +
        // 1 = 5.
        for (int k = 2; k < argOffsets[kind].length; k++) {
            int bits;
            if (((bits = mask >> (k << 1)) & 1) != 0) {
                size += Track.argSizes[kind][k];
                // The odd bit of a data argument marks an extra word holding the interpolation
                // target.
                if ((bits & 2) != 0) {
                    size++;
                }
            }
        }
        return size;
    }

    /**
     * Reads a header, 4-bit element kinds, 5-byte segment records, keyframes, and two trailing
     * byte tables. Each read pre-increments the cursor, so the cursor always points at the last
     * byte consumed. For each frame, the key/mask header is read first; the data words are then
     * read in key order and argument order, matching what `findOffset` and `update` expect.
     */
    public static AnimationData parse(byte[] bytes, int offset) {
        AnimationData anim = new AnimationData();
        anim.format = bytes[offset];
        // Header bytes are skipped by flags in the format byte: three when bit 0 is clear and one
        // more when bit 1 is set, then two fixed bytes.
        if ((anim.format & 1) == 0) {
            offset++;
            offset++;
            offset++;
        }
        if ((anim.format & 2) != 0) {
            offset++;
        }
        offset++;
        offset++;
        // A clear bit 2 makes element counts, key counts and keys two bytes wide instead of one.
        int wide = (anim.format & 4) == 0 ? 1 : 0;
        offset++;
        int count = bytes[offset] & 0xff;
        if (wide != 0) {
            offset++;
            count = count << 8 | bytes[offset] & 0xff;
        }
        anim.pixels = new byte[count];
        // two 4-bit entries per byte, high nibble first
        for (int k = 0; k < count; k++) {
            // Odd elements reuse the byte already read for the even element before them, so
            // `offset` only advances on even k.
            if ((k & 1) != 0) {
                anim.pixels[k] = (byte) (bytes[offset] & 0xf);
                continue;
            }
            byte[] pixels = anim.pixels;
            offset++;
            pixels[k] = (byte) (bytes[offset] >> 4 & 0xf);
        }
        offset++;
        // Each segment record is 5 bytes; see `getStartTime`, `getEndTime` and `getSegmentMode`.
        int paletteSize = (bytes[offset] & 0xff) * 5;
        anim.palette = new byte[paletteSize];
        System.arraycopy(bytes, offset + 1, anim.palette, 0, paletteSize);
        // `end` lands on the last segment byte, so the pre-increment below reads the frame count.
        int end = offset + paletteSize;
        end++;
        int frameCount = bytes[end] & 0xff;
        anim.frames = new short[frameCount][];
        if ((anim.format & 8) != 0) {
            anim.offsets = new short[frameCount << 1];
        }
        for (int fi = 0; fi < frameCount; fi++) {
            end++;
            // Frame start time, big-endian and unsigned, in 16-unit ticks.
            int hi = (bytes[end] & 0xff) << 8;
            end++;
            int frameStart = hi | bytes[end] & 0xff;
            if ((anim.format & 8) != 0) {
                int slot = fi << 1;
                short[] offsX = anim.offsets;
                end++;
                // Two 12-bit origin values packed into 3 bytes. X takes its sign from the signed
                // first byte. Y is sign-extended by hand from bit 11, for example 0xFFF becoming
                // -1.
                int xBits = bytes[end] << 4;
                end++;
                offsX[slot] = (short) (xBits | (bytes[end] & 0xf0) >> 4);
                short[] offsY = anim.offsets;
                slot++;
                int yBits = (bytes[end] & 0xf) << 8;
                end++;
                offsY[slot] = (short) (yBits | bytes[end] & 0xff);
                if ((anim.offsets[slot] & 0x800) != 0) {
                    anim.offsets[slot] |= 0xf000;
                }
            }
            end++;
            int keyCount = bytes[end] & 0xff;
            if (wide != 0) {
                end++;
                keyCount = keyCount << 8 | bytes[end] & 0xff;
            }
            // The header holds the start time, the key count and key/mask pairs; `size` then grows
            // by each key's data words from `extraSize`.
            int size;
            short[] head;
            (head = new short[size = 2 + (keyCount << 1)])[0] = (short) frameStart;
            head[1] = (short) keyCount;
            for (int k2 = 0; k2 < keyCount; k2++) {
                end++;
                short key = (short) (bytes[end] & 0xff);
                if (wide != 0) {
                    end++;
                    key = (short) (key << 8 | bytes[end] & 0xff);
                }
                head[2 + (k2 << 1)] = key;
                end++;
                int hi2 = (bytes[end] & 0xff) << 8;
                end++;
                short val = (short) (hi2 | bytes[end] & 0xff);
                head[3 + (k2 << 1)] = val;
                // The key's kind decides which mask bits name data arguments, so the kinds must be
                // parsed before the frames.
                size += extraSize(anim.pixels[key], val);
            }
            short[] frame = new short[size];
            System.arraycopy(head, 0, frame, 0, head.length);
            // The data words are appended right after the header, starting at `head.length`.
            int writeIndex = head.length - 1;
            for (int k3 = 0; k3 < keyCount; k3++) {
                short key = frame[2 + (k3 << 1)];
                short val = frame[3 + (k3 << 1)];
                byte kind = anim.pixels[key];
                for (int k4 = 2; k4 < argOffsets[kind].length; k4++) {
                    int mask;
                    if (((mask = val >> (k4 << 1)) & 1) != 0) {
                        // Switches on the argument type code: 2 and 4 are two signed 12-bit values
                        // in 3 bytes, 3 and 5 two unsigned 12-bit values, 6 a byte plus a 16-bit
                        // word, 7 to 9 one 16-bit word, and 11 and 12 one byte.
                        switch (argOffsets[kind][k4]) {
                            case 2, 4:
                                writeIndex++;
                                end++;
                                int part = bytes[end] << 4;
                                end++;
                                frame[writeIndex] = (short) (part | (bytes[end] & 0xf0) >> 4);
                                writeIndex++;
                                int part2 = (bytes[end] & 0xf) << 8;
                                end++;
                                frame[writeIndex] = (short) (part2 | bytes[end] & 0xff);
                                // Sign extension from bit 11: a packed 0x800 becomes -2048.
                                if ((frame[writeIndex] & 0x800) != 0) {
                                    frame[writeIndex] = (short) (frame[writeIndex] | 0xF000);
                                }
                                break;
                            case 3, 5:
                                writeIndex++;
                                end++;
                                int part3 = (bytes[end] & 0xff) << 4;
                                end++;
                                frame[writeIndex] = (short) (part3 | (bytes[end] & 0xf0) >> 4);
                                writeIndex++;
                                int part4 = (bytes[end] & 0xf) << 8;
                                end++;
                                frame[writeIndex] = (short) (part4 | bytes[end] & 0xff);
                                break;
                            case 6:
                                writeIndex++;
                                end++;
                                frame[writeIndex] = (short) (bytes[end] & 0xff);
                                writeIndex++;
                                end++;
                                int part5 = (bytes[end] & 0xff) << 8;
                                end++;
                                frame[writeIndex] = (short) (part5 | bytes[end] & 0xff);
                                break;
                            case 7, 8, 9:
                                writeIndex++;
                                end++;
                                int part6 = (bytes[end] & 0xff) << 8;
                                end++;
                                frame[writeIndex] = (short) (part6 | bytes[end] & 0xff);
                                break;
                            case 11, 12:
                                writeIndex++;
                                end++;
                                frame[writeIndex] = (short) (bytes[end] & 0xff);
                                break;
                        }
                        // An interpolated argument is followed by one 16-bit word; `update` reads
                        // its high byte as the target frame index.
                        if ((mask & 2) != 0) {
                            writeIndex++;
                            end++;
                            frame[writeIndex] = (short) ((bytes[end] & 0xff) << 8);
                            short hiPart = frame[writeIndex];
                            end++;
                            frame[writeIndex] = (short) (hiPart | bytes[end] & 0xff);
                        }
                    }
                }
            }
            anim.frames[fi] = frame;
        }
        end++;
        // In wide format this table's length is a 16-bit count of two-byte entries, hence the
        // doubling; in narrow format the byte is the length itself.
        int keyLen = bytes[end] & 0xff;
        if (wide != 0) {
            end++;
            int combined;
            keyLen = (combined = keyLen << 8 | bytes[end] & 0xff) << 1;
        }
        if (keyLen > 0) {
            anim.keys = new byte[keyLen];
            System.arraycopy(bytes, end + 1, anim.keys, 0, keyLen);
            end += keyLen;
        }
        end++;
        int indexLen;
        // A zero length leaves `indices` null, just as `keys` stays null when its length is zero.
        if ((indexLen = bytes[end] & 0xff) > 0) {
            anim.indices = new byte[indexLen];
            System.arraycopy(bytes, end + 1, anim.indices, 0, indexLen);
        }
        return anim;
    }

    // Linear interpolation with t in 1/1024 steps, rounded
    public static short lerp(int from, int to, int t) {
        // Shifting by 9 instead of 10 keeps one extra bit, so that halving and adding the low bit
        // rounds half up. From 0 to 10 at t=307: 3070 >> 9 = 5, and 2 + 1 = 3.
        int delta = (to - from) * t >> 9;
        return (short)(from + (delta >> 1) + (delta & 1));
    }

    // Stores an object in the local pool; the returned handle has the sign bit set
    private short addObject(Object o) {
        // The array is also replaced when `poolSize` is 0, so the first object always gets a fresh
        // array of 8.
        if (poolSize == 0 || poolSize == pool.length) {
            Object[] grown = new Object[poolSize + 8];
            if (poolSize > 0) {
                System.arraycopy(pool, 0, grown, 0, poolSize);
            }
            pool = grown;
        }
        pool[poolSize++] = o;
        // Index 3 becomes (short) 0x8003; `getObject` masks off the sign bit to find the slot
        // again.
        return (short) (poolSize - 1 | 0xFFFF8000);
    }

    private Object getObject(short ref) {
        // Non-negative references are ids resolved through `Cache`.
        if (ref < 0) {
            return pool[ref & 0x7fff];
        }
        return Cache.getObject(ref);
    }

    /**
     * Returns the word index of argument `argNo` of element `key` in an entry array. For arguments
     * 0 and 1 this is the index of the mask word; for data arguments it is the index of their
     * first data word. Returns -1 when the key is absent and -2 when the key is present without
     * that argument. The data offset is built by skipping the data of every key listed before this
     * one, then the present arguments before `argNo`.
     */
    private int findOffset(short[] entries, int key, int argNo) {
        short count = entries[1];
        int pos = 1;
        int end = 2 + (count << 1);
        int off = 2 + (count << 1);
        while (++pos < end) {
            short entryKey = entries[pos];
            pos++;
            short entryVal = entries[pos];
            byte kind = data.pixels[entryKey];
            if (entryKey != key) {
                if (argNo >= 2) {
                    off += extraSize(kind, entryVal);
                }
                continue;
            }
            int bits;
            if (((bits = entryVal >> (argNo << 1)) & 1) == 0) {
                return -2;
            }
            if (argNo < 2) {
                return pos;
            }
            for (int j = 2; j < argNo; j++) {
                int bit;
                if (((bit = entryVal >> (j << 1)) & 1) != 0) {
                    off += Track.argSizes[kind][j];
                    if ((bit & 2) != 0) {
                        off++;
                    }
                }
            }
            return off;
        }
        return -1;
    }

    /**
     * Brings `values` and `flags` up to tick `time >> 4` and returns whether any argument was
     * newly resolved or any interpolated value moved. Times at or before the last tick restart
     * resolution from scratch.
     */
    public final boolean update(int time) {
        boolean changed;
        int frame;
        changed = false;
        // The equal case resets too, so calling twice with the same time replays everything from
        // frame 0 rather than returning early.
        if ((frame = time >> 4) <= this.lastTime) {
            this.lastTime = -1;
            for (int j = 0; j < values.length; j++) {
                values[j] = 0;
            }
        }
        // Finds the last frame whose start is at or before the tick.
        int frameIdx = -1;
        do {
            frameIdx++;
        } while (frameIdx < data.frames.length && data.frames[frameIdx][0] <= frame);
        frameIdx--;
        // Resolution runs only when a keyframe newer than the last tick has been reached;
        // otherwise only the interpolations below advance.
        if (data.frames[frameIdx][0] > this.lastTime) {
            for (int j = 0; j < flags.length; j++) {
                // Clears every resolved bit but keeps bits 1 and 3, the stored values of boolean
                // arguments 0 and 1.
                flags[j] &= 0xA;
            }
            frameIndex = frameIdx;
            short[] current;
            short count = (current = data.frames[frameIdx])[1];
            for (int j = 0; j < count; j++) {
                // Marks each element listed in the current frame as unresolved; `count` of them
                // must reach `done` before the walk stops early.
                flags[current[2 + (j << 1)]] |= 0xFFFF8000;
            }
            // Frames are visited from the current one backwards. When a frame has an override,
            // `dir` = 0 makes the next pass reread the same frame's base data, so override values
            // are seen first and win.
            frameIdx++;
            int dir = 1;
            int done = 0;
            while (done < count) {
                short[] entries;
                if (dir != 0) {
                    // The walk stops at frames already covered by `lastTime`, since their values
                    // are already in `values`.
                    if (--frameIdx < 0 || data.frames[frameIdx][0] <= this.lastTime) {
                        break;
                    }
                    if (overrides != null && overrides[frameIdx] != null) {
                        entries = overrides[frameIdx];
                        dir = 0;
                    } else {
                        entries = data.frames[frameIdx];
                    }
                } else {
                    entries = data.frames[frameIdx];
                    dir = 1;
                }
                short entryCount = entries[1];
                // The data words in an entry array start after the key/mask pairs; `off` advances
                // in step with the keys.
                int off = 2 + (entryCount << 1);
                for (int j = 2; j < 2 + (entryCount << 1); j++) {
                    short key = entries[j];
                    j++;
                    short val = entries[j];
                    byte kind = data.pixels[key];
                    // Elements not pending in the current frame are skipped, but their data still
                    // has to be stepped over.
                    if ((flags[key] & ~0x7fff) == 0) {
                        off += extraSize(kind, val);
                    } else {
                        // `bitOff` is the argument's fixed slot in the element's value block and
                        // advances for every argument; `off` advances only for arguments present
                        // in this entry.
                        int bitOff = 0;
                        for (int b = 0; b < argOffsets[kind].length; b++) {
                            int bit;
                            if (((bit = val >> (b << 1)) & 1) != 0) {
                                // Only the first, most recent setting of an argument is taken;
                                // older frames reached later are ignored for it.
                                if ((flags[key] & 1 << (b << 1)) == 0) {
                                    changed = true;
                                    flags[key] |= 1 << (b << 1);
                                    if (b >= 2) {
                                        int pos = valueOffsets[key] + bitOff;
                                        values[pos] = entries[off];
                                        if (Track.argSizes[kind][b] > 1) {
                                            values[pos + 1] = entries[off + 1];
                                        }
                                        int argIndex = b;
                                        short keyCopy = key;
                                        Track self = this;
                                        int entrySize;
                                        // drop a pending interpolation for this argument
                                        for (int p = 0; p < self.pendingCount; p += entrySize) {
                                            // Each record's length depends on its own element's
                                            // kind and argument, so the scan has to step record by
                                            // record.
                                            short pk = self.pending[p];
                                            byte pkind = self.data.pixels[pk];
                                            short pa = self.pending[p + 1];
                                            entrySize = 5 + (Track.argSizes[pkind][pa] << 1);
                                            if (pk == keyCopy && pa == argIndex) {
                                                System.arraycopy(self.pending, p + entrySize, self.pending, p, self.pendingCount - p - entrySize);
                                                self.pendingCount -= entrySize;
                                                break;
                                            }
                                        }
                                        // An interpolated argument queues a record that runs from
                                        // this frame's start toward the frame named in the high
                                        // byte of the word after its data.
                                        if ((bit & 2) != 0) {
                                            int argOff = off;
                                            int frameK = frameIdx;
                                            int argK = b;
                                            short keyAdd = key;
                                            Track self2 = this;
                                            int findOff;
                                            byte argSize = Track.argSizes[self2.data.pixels[keyAdd]][argK];
                                            if (self2.pendingCount + 5 + (argSize << 1) > self2.pending.length) {
                                                short[] grownPending = new short[self2.pending.length + 32];
                                                System.arraycopy(self2.pending, 0, grownPending, 0, self2.pending.length);
                                                self2.pending = grownPending;
                                            }
                                            short[] frameData = self2.data.frames[frameK];
                                            self2.pending[self2.pendingCount++] = keyAdd;
                                            self2.pending[self2.pendingCount++] = (short) argK;
                                            self2.pending[self2.pendingCount++] = frameData[0];
                                            // For example, a link word of 0x0305 names frame 3 as
                                            // the interpolation target.
                                            int otherFrame = frameData[argOff + argSize] >> 8 & 0xff;
                                            short[] otherData = self2.data.frames[otherFrame];
                                            self2.pending[self2.pendingCount++] = otherData[0];
                                            self2.pending[self2.pendingCount++] = (short)(otherData[argOff + argSize] & 0xff);
                                            self2.pending[self2.pendingCount++] = frameData[argOff];
                                            if (argSize > 1) {
                                                self2.pending[self2.pendingCount++] = frameData[++argOff];
                                            }
                                            // The to values are looked up in the target frame's
                                            // base data by key and argument; the from values come
                                            // from this frame's data.
                                            findOff = self2.findOffset(otherData, keyAdd, argK);
                                            self2.pending[self2.pendingCount++] = otherData[findOff];
                                            if (argSize > 1) {
                                                self2.pending[self2.pendingCount++] = otherData[++findOff];
                                            }
                                        }
                                    } else {
                                        int flag;
                                        // For boolean arguments the value is the odd bit next to
                                        // the presence bit; it is copied into `flags` directly.
                                        if ((flag = (bit & 2) != 0 ? 1 : 0) != 0) {
                                            flags[key] = (short) (flags[key] | (1 << (b << 1) + 1));
                                        } else {
                                            flags[key] &= ~(1 << (b << 1) + 1);
                                        }
                                    }
                                    // Once all required presence bits are set, the sign bit is
                                    // dropped and the element counts as done.
                                    if ((flags[key] & typeMasks[kind]) == typeMasks[kind]) {
                                        flags[key] &= 0x7FFF;
                                        done++;
                                    }
                                }
                                off += Track.argSizes[kind][b];
                                // Only data arguments carry the extra link word; the odd bit of
                                // arguments 0 and 1 is their value.
                                if (b >= 2 && (bit & 2) != 0) {
                                    off++;
                                }
                            }
                            bitOff += Track.argSizes[kind][b];
                        }
                    }
                }
            }
        }
        // Set before the interpolation pass, which works at this tick rather than at the raw
        // `time`.
        this.lastTime = frame;
        if (pendingCount > 0) {
            int last = this.lastTime;
            Track track = this;
            int t = last << 4;
            boolean valueChanged = false;
            int p = -1;
            while (++p  < track.pendingCount) {
                short pk = track.pending[p];
                byte kind = track.data.pixels[pk];
                short pa = track.pending[++p];
                int start = (track.pending[++p] & 0xFFFF) << 4;
                int end = (track.pending[++p] & 0xFFFF) << 4;
                p++;
                // Fraction in 1/1024 steps, as `lerp` expects. Start tick 10 and end tick 20 at
                // tick 15 give (240-160) << 10 / 160 = 512.
                int frac = (t - start << 10) / (end - start);
                // Point arguments (types 2 to 5) interpolate both words; type 11 interpolates one.
                switch (Track.argOffsets[kind][pa]) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // Record word 4 is skipped; the from and to pairs follow it.
                        short lerpedX = Track.lerp(track.pending[p + 1], track.pending[p + 3], frac);
                        short lerpedY = Track.lerp(track.pending[p + 2], track.pending[p + 4], frac);
                        p += 4;
                        // Recomputes the argument's slot in `values` as `update` does with
                        // `bitOff`; arguments 0 and 1 add nothing.
                        int vo = track.valueOffsets[pk];
                        for (int j = 2; j < pa; j++) {
                            vo += Track.argSizes[kind][j];
                        }
                        if (!valueChanged && (track.values[vo] != lerpedX || track.values[vo + 1] != lerpedY)) {
                            valueChanged = true;
                        }
                        track.values[vo] = lerpedX;
                        track.values[vo + 1] = lerpedY;
                        break;
                    case 11:
                        short lerped = Track.lerp(track.pending[p + 1], track.pending[p + 2], frac);
                        p += 2;
                        int vo1 = track.valueOffsets[pk];
                        for (int j = 2; j < pa; j++) {
                            vo1 += Track.argSizes[kind][j];
                        }
                        if (!valueChanged && track.values[vo1] != lerped) {
                            valueChanged = true;
                        }
                        track.values[vo1] = lerped;
                        break;
                }
            }
            // The result is true if resolution or interpolation changed anything.
            boolean changedNow = valueChanged;
            if (!changed) {
                changed = changedNow;
            }
            return changed;
        }
        return changed;
    }

    /**
     * Returns null when `update` reports no change. Otherwise it returns the union of the visible
     * elements' bounds in `workA`, a shared static that the next `evaluate` call on any `Track`
     * overwrites.
     */
    public final Rect evaluate(int time, byte mode) {
        if (!update(time)) {
            return null;
        }
        // While interpolations are pending, the origin is interpolated between this frame's
        // offsets and the next frame's, using the raw `time`. This reads `frameIndex + 1`, so the
        // next frame must exist.
        if (data.offsets != null) {
            int offIdx = frameIndex << 1;
            originX = data.offsets[offIdx];
            originY = data.offsets[offIdx + 1];
            if (pendingCount > 0) {
                int startT = (data.frames[frameIndex][0] & 0xFFFF) << 4;
                int frac = (time - startT << 10) / (((data.frames[frameIndex + 1][0] & 0xFFFF) << 4) - startT);
                originX = lerp(originX, data.offsets[offIdx + 2], frac);
                originY = lerp(originY, data.offsets[offIdx + 3], frac);
            }
        }
        // An empty `workA` means nothing visible has been added yet.
        workA.set(0, 0, 0, 0);
        short[] frameData;
        int ssEnd = 2 + ((frameData = data.frames[frameIndex])[1] << 1);
        for (int ki = 2; ki < ssEnd; ki += 2) {
            short key = frameData[ki];
            short flagsVal;
            // An element counts as visible only when boolean arguments 0 and 1 both hold 1.
            if (((flagsVal = flags[key]) & 2) != 0 && (flagsVal & 8) != 0) {
                byte kind = data.pixels[key];
                short base = valueOffsets[key];
                // The first four value words form the element's clip rectangle; a zero-sized one
                // means no clip.
                workB.set(values[base], values[base + 1], values[base + 2], values[base + 3]);
                switch (kind) {
                    case 2:
                        DrawableImage sprite = (DrawableImage)getObject(values[base + 6]);
                        // In mode 4, x is shifted by twice `originX` minus the sprite width and
                        // word 8 is set to 4. Both changes are written into `values` and are seen
                        // by `draw`.
                        if (mode == 4) {
                            values[base + 4] += (originX << 1) - sprite.width;
                            values[base + 8] = (short) 4;
                        }
                        workC.set(values[base + 4], values[base + 5], sprite.width, sprite.height);
                        break;
                    case 3:
                        TextString text = (TextString)getObject(values[base + 6]);
                        BitmapFont font = (BitmapFont)getObject(values[base + 7]);
                        // Text bounds come from the font's measured width and line height.
                        workC.set(values[base + 4], values[base + 5], font.stringWidth(text), font.height);
                        break;
                    case 4:
                        workC.set(values[base + 4], values[base + 5], values[base + 6], values[base + 7]);
                        break;
                }
                // Kind 1 only has its rectangle. Other kinds use their content rectangle, cut by
                // the clip rectangle when one is set.
                if (kind != 1) {
                    if (workB.isEmpty()) {
                        workB.setFrom(workC);
                    } else {
                        Rect workB = Track.workB;
                        Rect.intersect(workB, workB, workC);
                    }
                }
                if (!workB.isEmpty()) {
                    if (workA.isEmpty()) {
                        workA.setFrom(workB);
                    } else {
                        Rect workA = Track.workA;
                        Rect.union(workA, workA, workB);
                    }
                }
            }
        }
        return workA;
    }

    /**
     * Emits drawing commands for the visible elements of the current frame, in key order. It uses
     * the `values` from the last `update` or `evaluate`.
     */
    public final void draw(DisplayList renderer) {
        short[] frameData;
        int ssEnd = 2 + ((frameData = data.frames[frameIndex])[1] << 1);
        for (int ki = 2; ki < ssEnd; ki += 2) {
            short key = frameData[ki];
            short flagsVal;
            if (((flagsVal = flags[key]) & 2) != 0 && (flagsVal & 8) != 0) {
                byte kind = data.pixels[key];
                short base = valueOffsets[key];
                switch (kind) {
                    case 1:
                        // Words 4 and 5 form one 32-bit color, high word first.
                        renderer.appendColor((values[base + 4] & 0xFFFF) << 16 | values[base + 5] & 0xFFFF);
                        renderer.appendFill(values[base], values[base + 1], values[base + 2], values[base + 3]);
                        break;
                    case 2:
                        DrawableImage sprite = (DrawableImage)getObject(values[base + 6]);
                        // A clip is emitted only when both width and height are nonzero.
                        if (values[base + 2] != 0 && values[base + 3] != 0) {
                            renderer.appendClip(values[base], values[base + 1], values[base + 2], values[base + 3]);
                        }
                        renderer.appendImage(sprite, values[base + 4], values[base + 5], (byte) values[base + 7], (byte) values[base + 8]);
                        break;
                    case 3:
                        TextString text = (TextString)getObject(values[base + 6]);
                        BitmapFont font = (BitmapFont)getObject(values[base + 7]);
                        if (values[base + 2] != 0 && values[base + 3] != 0) {
                            renderer.appendClip(values[base], values[base + 1], values[base + 2], values[base + 3]);
                        }
                        renderer.appendText(text, font, values[base + 4], values[base + 5]);
                        break;
                    case 4:
                        Rect bounds;
                        // A non-empty clip rectangle is made relative to the group position;
                        // otherwise the bounds are the width and height in words 6 and 7.
                        if ((((bounds = new Rect(values[base], values[base + 1], values[base + 2], values[base + 3])).width != 0 ? 1 : 0) & (bounds.height != 0 ? 1 : 0)) != 0) {
                            bounds.translate(-values[base + 4], -values[base + 5]);
                        } else {
                            bounds.set(0, 0, values[base + 6], values[base + 7]);
                        }
                        renderer.appendGroup(values[base + 4], values[base + 5], bounds);
                        // The callback runs nested inside this native call, so Interpreter.pc
                        // is restored after it, as Cache.sweep does.
                        int savedPc = Interpreter.pc;
                        // The renderer must also be an `Entity`, since its handle is passed with
                        // the bounds' handle to the element's pooled message.
                        Interpreter.vm.dispatchEvent(((Message)pool[values[base + 8] & 0x7fff]).cloneWithArgs(new int[]{0, ((Entity)renderer).handle, bounds.handle}));
                        Interpreter.pc = savedPc;
                        renderer.endGroup();
                        break;
                }
            }
        }
    }

    /**
     * Segment start time from bytes 0 and 1 of the record, in 16-unit ticks. Bytes 0x01 0x02 give
     * 258 << 4 = 4128.
     */
    public final int getStartTime(int i) {
        int offset = i * 5;
        return ((data.palette[offset] & 0xFF) << 8 | data.palette[offset + 1] & 0xFF) << 4;
    }

    /**
     * Segment end time from bytes 2 and 3 of the record, scaled like the start time.
     */
    public final int getEndTime(int i) {
        int offset = i * 5 + 2;
        return ((data.palette[offset] & 0xFF) << 8 | data.palette[offset + 1] & 0xFF) << 4;
    }

    /**
     * The record's fifth byte.
     */
    public final int getSegmentMode(int i) {
        return data.palette[i * 5 + 4] & 0xFF;
    }

    public final int getFrameCount() {
        return data.frames.length;
    }

    public final int getFrameIndex() {
        return frameIndex;
    }

    /**
     * Converts the stored tick to time units by the same shift of 4.
     */
    public final int getFrameStart(int i) {
        return data.frames[i][0] << 4;
    }

    /**
     * `argNo` is the element's position in the frame's key list, and `argType` is an argument type
     * code. Returns 0 when the kind lacks that type or the element is absent. For a frame where
     * the element lacks the argument, earlier frames are searched. Data types come back packed:
     * two words as high<<16|low, one word unsigned, or one byte.
     */
    public final int readValue(int frame, int argNo, int argType) {
        int frameNo = frame;
        short key = data.frames[frame][2 + (argNo << 1)];
        byte kind = data.pixels[key];
        int typeIdx = 0;
        int length = argOffsets[kind].length;
        // Maps the type code to its argument index; `typeIdx == length` means the kind has no such
        // argument.
        while (typeIdx < length && Track.argOffsets[kind][typeIdx] != argType) {
            typeIdx++;
        }
        if (typeIdx == length) {
            return 0;
        }
        int off;
        if ((off = findOffset(data.frames[frameNo], key, typeIdx)) == -1) {
            return 0;
        }
        int firstOff = off;
        short[] entries = null;
        // search backwards for the most recent frame that sets this argument
        for (; frameNo >= 0; frameNo--) {
            // An override is checked first at each frame; when the argument is in neither override
            // nor base data, the search moves to the earlier frame.
            if (overrides != null && overrides[frameNo] != null) {
                entries = overrides[frameNo];
                if ((off = findOffset(entries, key, typeIdx)) > 0) {
                    break;
                }
            }
            // `firstOff` is positive only when the starting frame sets the argument itself, which
            // ends the search at the first frame.
            if (firstOff > 0) {
                entries = data.frames[frameNo];
                off = firstOff;
                break;
            }
            entries = data.frames[frameNo];
            if ((off = findOffset(entries, key, typeIdx)) > 0) {
                break;
            }
        }
        if (off < 0) {
            return 0;
        } else {
            switch (argType) {
                case 0, 1 -> {
                    // For boolean types the offset is the mask word, and the value is the odd bit
                    // next to the presence bit.
                    return entries[off] >> (typeIdx << 1) + 1 & 1;
                }
                case 2, 3, 4, 5, 6 -> {
                    return (entries[off] & 0xFFFF) << 16 | entries[off + 1] & 0xFFFF;
                }
                case 7, 8, 9 -> {
                    return entries[off] & 0xFFFF;
                }
                case 11, 12 -> {
                    return entries[off] & 0xFF;
                }
            }
        }
        return 0;
    }

    public final Object readObject(int frame, int argNo, int argType) {
        if (argType == 10) {
            short key = data.frames[frame][2 + (argNo << 1)];
            byte kind;
            if ((kind = data.pixels[key]) != 4) {
                return null;
            }
            // Type 10 has no frame data; it returns the kind-4 element's own pooled `Message`,
            // from the last slot of its value block.
            return pool[values[valueOffsets[key] + typeSizes[4] - 1] & 0x7fff];
        }
        // The cast back to short restores the sign of pool handles that `readValue` returned
        // unsigned, for example 0x8003 to -32765.
        return getObject((short)readValue(frame, argNo, argType));
    }

    /**
     * Writes one argument into the frame's override entries, creating them on first use. It keeps
     * the frame layout: pairs first, then data in key and argument order. For an empty override,
     * key 5 of kind 1 and type 2 give [6, 1, 5, 16, hi, lo].
     */
    public final void writeValue(int frame, int argNo, int argType, int value) {
        if (overrides == null) {
            return;
        }
        int frameNo = frame;
        short key = data.frames[frame][2 + (argNo << 1)];
        byte kind = data.pixels[key];
        int typeIdx = 0;
        int length = Track.argOffsets[kind].length;
        while (typeIdx < length && Track.argOffsets[kind][typeIdx] != argType) {
            typeIdx++;
        }
        if (typeIdx == length) {
            return;
        }
        // The new table has room for 16 words; word 0 counts used words and starts after the two
        // header words.
        if (overrides[frameNo] == null) {
            overrides[frameNo] = new short[16];
            overrides[frameNo][0] = 2;
            overrides[frameNo][1] = 0;
        }
        byte size = Track.argSizes[kind][typeIdx];
        int hadBit = 0;
        short[] ov = overrides[frameNo];
        // As in `findOffset`, `pos` accumulates the data words of earlier keys and, for a data
        // argument, of this key's earlier arguments.
        int ovLen = 2 + (ov[1] << 1);
        int k = 1;
        int pos = ovLen;
        int extra;
        while (++k < ovLen) {
            short okey = ov[k];
            k++;
            short oval = ov[k];
            byte okind = data.pixels[okey];
            if (okey != key) {
                if (typeIdx >= 2) {
                    pos += extraSize(okind, oval);
                }
                continue;
            }
            if (typeIdx < 2) {
                pos = k;
            } else {
                int bitv;
                if (((bitv = oval >> (typeIdx << 1)) & 1) != 0) {
                    hadBit = 1;
                }
                for (int j = 2; j < typeIdx; j++) {
                    int bit;
                    if (((bit = oval >> (j << 1)) & 1) != 0) {
                        pos += Track.argSizes[okind][j];
                        if ((bit & 2) != 0) {
                            pos++;
                        }
                    }
                }
            }
            break;
        }
        // A new key needs a pair plus its data, and a new argument on an existing key needs only
        // its data; for boolean types `size` is 0.
        extra = 0;
        if (k == ovLen) {
            extra = size + 2;
        } else if (hadBit == 0) {
            extra = size;
        }
        // Growth is 16 words at a time, copying the used table into the new array.
        if (ov[0] + extra > ov.length) {
            ov = new short[ov.length + 16];
            System.arraycopy(overrides[frameNo], 0, ov, 0, overrides[frameNo].length);
            overrides[frameNo] = ov;
        }
        // A new key's pair goes at the end of the pair list, and all data words move up by 2. Its
        // data then starts at the shifted end of the existing data, so `pos` is advanced by 2.
        if (k == ovLen) {
            ovLen += 2;
            if (typeIdx < 2) {
                pos = k + 1;
            } else {
                pos += 2;
            }
            ov[0] += 2;
            ov[1]++;
            for (int j = ov[0] - 1; j >= ovLen; j--) {
                ov[j] = ov[j - 2];
            }
            ov[k] = (short) key;
            k++;
            ov[k] = (short) 0;
        }
        // Setting the presence bit before opening the data gap keeps the mask and data in step for
        // later `findOffset` calls.
        ov[k] |= 1 << (typeIdx << 1);
        // The data after `pos` is shifted up by `size` words to make room for the new argument.
        if (typeIdx >= 2 && hadBit == 0) {
            ov[0] += size;
            for (int j = ov[0] - 1; j >= pos + size; j--) {
                ov[j] = ov[j - size];
            }
        }
        switch (argType) {
            case 0, 1 -> {
                if (value == 0) {
                    ov[pos] &= ~(1 << (typeIdx << 1) + 1);
                } else {
                    ov[pos] |= 1 << (typeIdx << 1) + 1;
                }
            }
            case 2, 3, 4, 5, 6 -> {
                ov[pos] = (short) (value >> 16);
                pos++;
                ov[pos] = (short) value;
            }
            case 7, 8, 9 -> {
                if (hadBit != 0) {
                    pool[ov[pos] & 0x7fff] = pool[--poolSize];
                } else {
                    // A handle from `writeObject` is stored as the argument's word.
                    ov[pos] = (short) value;
                }
            }
            // Byte types keep only the low 8 bits.
            case 11, 12 -> {
                ov[pos] = (short) (value & 0xFF);
            }
        }
    }

    /**
     * The object goes into this track's pool, and its negative handle is written as the argument
     * value, which `readObject` resolves back through `getObject`.
     */
    public final void writeObject(int frame, int argNo, int argType, Object o) {
        writeValue(frame, argNo, argType, addObject(o));
    }

    /**
     * Each segment is a 5-byte palette entry: start time, end time, play mode.
     */
    public final int getSegmentCount() {
        return data.palette.length / 5;
    }

    /**
     * Returns the last frame starting at or before the segment's start, or -1 when the segment
     * starts before frame 0. Both values are compared in raw ticks, without the shift by 4 used by
     * `getStartTime`.
     */
    public final int findFrame(int paletteIndex) {
        int offset = paletteIndex * 5;
        int startTime = (data.palette[offset] & 0xFF) << 8 | data.palette[offset + 1] & 0xFF;
        int frameNo = -1;
        do {
            frameNo++;
        } while (frameNo < data.frames.length && data.frames[frameNo][0] <= startTime);
        return frameNo - 1;
    }
}
