/*
 * Keeps an ordered list of pairs, an int id in ids and a Header in objects, and edits it from
 * bytecode operands read by advancing Interpreter.pc. Argument types and a form byte come from the
 * code stream at construction. spawn and callAndStore capture argument values from locals and hand
 * out copies made by cloneWithArgs. stepFrame walks the pairs from cursor, invoking one Header per
 * call with arguments placed from argCache.
 */
package unnamed;

public final class Message extends Entity {
    // fields
    public byte flags;
    /**
     * ids and objects are parallel arrays of equal length; only the first count slots are
     * meaningful.
     */
    public int[] ids;
    public Header[] objects;
    public byte count;
    /**
     * Index of the next pair stepFrame invokes; copyTo resets it to 0.
     */
    private byte cursor;

    public int[] argCache;
    private byte[] argTypes;
    /**
     * Unless form is 10, callAndStore skips one extra code byte and stepFrame rewinds one byte
     * further.
     */
    private byte form;
    public int argCount;
    public int tag;

    /**
     * Marks every stored id for the collector, then cached arguments by their type byte: type 16
     * values are marked too, and type 48 values name heap objects that get marked.
     */
    protected final void update() {
        int i = count - 1;
        while (i >= 0) {
            Interpreter.vm.heap.releaseEntity(ids[i]);
            i--;
        }
        if (argCache != null) {
            i = argCount - 1;
            while (i >= 0) {
                if (argTypes[i] == 16) {
                    Interpreter.vm.heap.releaseEntity(argCache[i]);
                } else if (argTypes[i] == 48) {
                    Interpreter.release(Interpreter.vm.objects[argCache[i]]);
                }
                i--;
            }
        }
    }

    private void reset() {
        flags = 0;
        objects = new Header[2];
        ids = new int[2];
    }

    public Message() {
        super((byte) 12);
        reset();
        // Reads an unsigned count byte, then that many argument type bytes, then the form byte,
        // leaving pc on the form byte.
        int size = Interpreter.vm.code[++Interpreter.pc] & 0xFF;
        argCount = size;
        argTypes = new byte[size];
        int i = 0;
        while (i < argCount) {
            argTypes[i] = Interpreter.vm.code[++Interpreter.pc];
            i++;
        }
        form = Interpreter.vm.code[++Interpreter.pc];
    }

    public Message(byte[] argTypes, byte form) {
        super((byte) 12);
        reset();
        argCount = argTypes.length;
        this.argTypes = argTypes;
        this.form = form;
    }

    void grow(int delta) {
        int[] newIds = new int[objects.length + delta];
        Header[] newObjects = new Header[objects.length + delta];

        int i = count - 1;
        while (i >= 0) {
            newIds[i] = ids[i];
            newObjects[i] = objects[i];
            i--;
        }

        ids = newIds;
        objects = newObjects;
    }

    public final void removeObject() {
        // The operand names a local holding an index into heap.slots. A pair matches only if both
        // that index and the Header found from the slot kind and type byte match. Only the last
        // match is removed, later pairs shift down one, and no match changes nothing.
        int actionIdx = Interpreter.vm.locals[Interpreter.vm.code[++Interpreter.pc] & 0xFF];
        byte typeId = Interpreter.vm.code[++Interpreter.pc];
        Header headerToRemove = Interpreter.vm.findMethod(Interpreter.vm.heap.slots[actionIdx].kind, typeId);
        int idx;
        int i = count - 1;

        while (i >= 0 && (actionIdx != ids[i] || headerToRemove != objects[i])) {
            i--;
        }

        if ((idx = i) >= 0) {
            int j = idx + 1;
            while (j < count) {
                ids[j - 1] = ids[j];
                objects[j - 1] = objects[j];
                j++;
            }
            count--;
            objects[count] = null;
        }
    }

    public final void removeByIndex() {
        int slot = Interpreter.vm.code[++Interpreter.pc] & 0xFF;
        int flag = Interpreter.vm.code[++Interpreter.pc] & 0xFF;
        // Only the Header is compared, so the last pair using it goes whatever its id.
        Header h = Interpreter.vm.getMethod(slot, flag);
        int rem;
        int i = count - 1;

        while (i >= 0 && (h != objects[i])) {
            i--;
        }

        if ((rem = i) >= 0) {
            int f = rem + 1;
            while (f < count) {
                ids[f - 1] = ids[f];
                objects[f - 1] = objects[f];
                f++;
            }
            count--;
            objects[count] = null;
        }
    }

    public final void appendAll() {
        // The local holds an index into vm.objects that must be a Message. Capacity becomes both
        // counts plus one: length 2, count 2 and 3 incoming give grow(4), so length 6.
        Message eng = (Message) Interpreter.vm.objects[Interpreter.vm.locals[Interpreter.vm.code[++Interpreter.pc] & 0xFF]];
        int maxItems = eng.count;
        int i;

        if (maxItems + count > objects.length) {
            grow(maxItems + count - objects.length + 1);
        }

        i = 0;
        while (i < maxItems) {
            objects[count + i] = eng.objects[i];
            ids[count + i] = eng.ids[i];
            i++;
        }
        count += maxItems;
    }

    /**
     * Each pair in src cancels at most one equal pair here, the last one not yet marked, so two
     * copies here and one in src leave one.
     */
    public final void subtractAll() {
        Message src = (Message) Interpreter.vm.objects[Interpreter.vm.locals[Interpreter.vm.code[++Interpreter.pc] & 0xFF]];
        int wIdx, rIdx;
        boolean[] removed = new boolean[count];
        int i = count - 1;
        while (i >= 0) {
            removed[i] = false;
            i--;
        }

        int j = src.count - 1;
        while (j >= 0) {
            i = count - 1;
            while (i >= 0 && (removed[i] || src.objects[j] != objects[i] || src.ids[j] != ids[i])) {
                i--;
            }
            if (i >= 0) {
                removed[i] = true;
            }
            j--;
        }

        // wIdx counts removed pairs seen so far; a removed pair is written and then overwritten by
        // the next one. With [a, b, c] and b removed, c lands in slot 1 and count becomes 2.
        wIdx = 0;
        rIdx = 0;
        while (rIdx < count) {
            ids[rIdx - wIdx] = ids[rIdx];
            objects[rIdx - wIdx] = objects[rIdx];
            if (removed[rIdx]) wIdx++;
            rIdx++;
        }

        count -= wIdx;
    }

    public final void spawn() {
        // Each operand byte names a local whose value is captured; the clone shares this array and
        // goes to Engine.postEvent.
        argCache = new int[argCount];
        int i = 0;
        while (i < argCount) {
            argCache[i] = Interpreter.vm.locals[Interpreter.vm.code[++Interpreter.pc] & 0xFF];
            i++;
        }
        Message ent = cloneWithArgs(argCache);
        Engine.postEvent(ent);
    }

    public final void callAndStore() {
        argCache = new int[argCount];
        int i = 0;
        while (i < argCount) {
            argCache[i] = Interpreter.vm.locals[Interpreter.vm.code[++Interpreter.pc] & 0xFF];
            i++;
        }
        // The destination local's index is read three bytes past pc without advancing pc, and the
        // new copy's handle is stored there.
        if (form != 10) {
            Interpreter.pc++;
        }
        Entity result = cloneWithArgs(argCache);
        Interpreter.vm.locals[Interpreter.vm.code[Interpreter.pc + 3] & 0xFF] = result.handle;
    }

    public final void stepFrame() {
        if (cursor < count) {
            Header eh = objects[cursor];
            int evtId = ids[cursor];
            // A nonzero id goes in slot 0, then cached argument j goes to slot bodyB[j]. argCache
            // must be set, and a bodyB longer than argCache throws.
            int[] argSnapshot = new int[eh.bodyA.length];

            int j;
            if (evtId != 0) {
                argSnapshot[0] = evtId;
                j = eh.bodyB.length - 1;
                while (j >= 0) {
                    argSnapshot[eh.bodyB[j]] = argCache[j];
                    j--;
                }
            } else {
                j = eh.bodyB.length - 1;
                while (j >= 0) {
                    argSnapshot[eh.bodyB[j]] = argCache[j];
                    j--;
                }
            }

            // Advanced before invoke, so the next call moves on to the following entry.
            cursor++;

            // pc takes whatever vm.ip holds after invoke returns.
            if (form != 10) {
                Interpreter.vm.ip = Interpreter.pc - 4;
            } else {
                Interpreter.vm.ip = Interpreter.pc - 3;
            }

            Interpreter.vm.invoke(argSnapshot, eh);
            Interpreter.pc = Interpreter.vm.ip;
        }
    }

    public final Message cloneWithArgs(int[] snapshot) {
        Message msg = new Message(argTypes, form);
        copyTo(msg, snapshot);
        return msg;
    }

    /**
     * dest gets new arrays sized exactly count, so its pairs can change without touching this
     * message; args is stored by reference.
     */
    public final void copyTo(Message dest, int[] args) {
        dest.flags = flags;
        dest.argCache = args;
        dest.count = count;
        dest.cursor = 0;
        dest.objects = new Header[count];
        dest.ids = new int[count];

        int i = count - 1;
        while (i >= 0) {
            dest.objects[i] = objects[i];
            dest.ids[i] = ids[i];
            i--;
        }
    }
}
