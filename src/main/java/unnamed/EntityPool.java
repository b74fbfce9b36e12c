/*
 * Runs three handle tables for the level: int arrays in slots/slotData, entities in
 * handleSlots/handleEntries, and other objects in objectSlots/objectData. In each table a Slot's
 * refs links either the free list or the live list headed by heads[0]. Index 0 is reserved as the
 * null handle, and the last slot is left null as a sentinel meaning the free list is used up. An
 * allocation pops a free index and pushes it onto the live list. When the sentinel is reached it
 * first runs collectGarbage and then grows the table by 64. collectGarbage marks reachable entries
 * with flag -1 from class statics, call frames, locals and the registered entities, then sweeps
 * each live list, freeing unmarked entries.
 */
package unnamed;

public final class EntityPool {
	/**
	 * Only ever reset to 0 here.
	 */
	private short pendingCount;
	/**
	 * Set by each allocation; lets collectGarbage skip the whole pass when nothing was allocated
	 * since the last run.
	 */
	private boolean dirty;
	private Level level;
	public  Slot[]  slots;
	        int[][] slotData;
	private int     slotCapacity;
	private int     freeSlot;
	private int[]   slotHeads;
	public  Slot[]  handleSlots;
	        Entity[] handleEntries;
	private int      handleCapacity;
	private int      freeHandle;
	private int[]    handleHeads;
	public  Slot[]   objectSlots;
	        Object[] objectData;
	private int      objectCapacity;
	private int      freeObject;
	private int[]    objectHeads;
	public static Entity[] entities;
	private static int     entityCount = 0;

	static void clearEntities() {
		while (entityCount > 0) {
			entities[--entityCount] = null;
		}
	}

	EntityPool(Level nLevel) {
		entities = new Entity[64];
		entityCount = 0;
		level = nLevel;
		pendingCount = (short)0;
		dirty = false;
		slotCapacity = 64;
		freeSlot = 1;
		slots = new Slot[slotCapacity];
		// Slots 1..capacity-2 chain to their successor; slot 0 and slot capacity-1 stay null, the
		// latter ending the free chain.
		for (int i = slotCapacity-2; i > 0; i--) {
			slots[i] = new Slot();
			slots[i].refs = i+1;
		}
		slotData   = new int[slotCapacity][];
		slotHeads  = new int[32];
		handleCapacity = 64;
		freeHandle = 1;
		handleSlots = new Slot[handleCapacity];
		for (int i = handleCapacity-2; i > 0; i--) {
			handleSlots[i] = new Slot();
			handleSlots[i].refs = i+1; // chain to next
		}
		handleEntries = new Entity[handleCapacity];
		handleHeads = new int[32];

		objectCapacity = 64;
		freeObject = 1;
		objectSlots = new Slot[objectCapacity];
		for (int i = objectCapacity-2; i > 0; i--) {
			objectSlots[i] = new Slot();
			objectSlots[i].refs = i+1; // chain to next
		}
		objectData = new Object[objectCapacity];
		objectHeads = new int[32];
	}

	public final int allocateArray(byte nType, int nSize) {
		dirty = true;
		if (slots[freeSlot] == null) {
			collectGarbage();
			if (slots[freeSlot] == null) {
				int newCap = slotCapacity + 64;
				Slot[] na = new Slot[newCap];
				// Copies all but the null sentinel, then builds slots from the old sentinel index
				// up to newCap-2. For example, 64 to 128 fills 63..126 and leaves 127 as the new
				// sentinel.
				System.arraycopy(slots, 0, na, 0, slotCapacity-1);
				for (int i = slotCapacity-1; i < newCap-1; i++) {
					na[i] = new Slot();
					na[i].refs = i + 1;
				}
				slots = na;
				int[][] fdt = new int[newCap][];
				System.arraycopy(slotData, 0, fdt, 0, slotCapacity-1);
				slotData = fdt;
				// The level holds its own reference to the data array, so it must see the replaced
				// array.
				level.intArrayRefs = slotData;
				freeSlot     = slotCapacity-1;
				slotCapacity = newCap;
			}
		}

		int index = freeSlot;
		freeSlot = slots[freeSlot].refs;
		slotData[index] = new int[nSize];
		slots[index].kind = nType;
		slots[index].flag = 0;
		slots[index].refs = slotHeads[0];
		slots[index].action = null;
		slotHeads[0] = index; // push to head
		return index;
	}

	// A flag of -1 marks the slot and everything it references as reachable.
	public final void releaseEntity(int index) {
		// Index 0 is the null handle, and an already marked slot returns at once, which also stops
		// cycles.
		if (index == 0 || slots[index].flag == -1) {
			return;
		}
		slots[index].flag = -1;

		if (slots[index].action != null) {
			handleSlots[slots[index].action.handle].flag = -1;
		}
		TileSet ts = level.classes[slots[index].kind];
		// Walks fields endId down to 1; colors[j-1] is the field's code, which routes the stored
		// index: 16 to releaseEntity, 64 to releaseObject, 48 to Interpreter.release on the
		// entity. Field 0 is never scanned.
		for (int j = ts.endId; j != 0; j--) {
			if (slotData[index][j] == 0) {
				continue;
			}
			if (ts.colors[j-1] == 16) {
				releaseEntity(slotData[index][j]);
			} else if (ts.colors[j-1] == 64) {
				releaseObject(slotData[index][j]);
			} else if (ts.colors[j-1] == 48) {
				Interpreter.release(handleEntries[slotData[index][j]]);
			}
		}
	}

	public final int allocateObject(byte type, Object obj) {
		if (obj == null) {
			return 0;
		}
		dirty = true;

		if (objectSlots[freeObject] == null) {
			collectGarbage();
			if (objectSlots[freeObject] == null) {
				int newCap = objectCapacity + 64;
				Slot[] na = new Slot[newCap];
				System.arraycopy(objectSlots, 0, na, 0, objectCapacity-1);
				for (int i = objectCapacity-1; i < newCap-1; i++) {
					na[i] = new Slot();
					na[i].refs = i + 1;
				}
				objectSlots = na;
				Object[] fdt = new Object[newCap];
				System.arraycopy(objectData, 0, fdt, 0, objectCapacity-1);
				objectData = fdt;
				level.arrayRefs = objectData;
				freeObject     = objectCapacity-1;
				objectCapacity = newCap;
			}
		}

		int index = freeObject;
		freeObject = objectSlots[freeObject].refs;
		objectData[index] = obj;
		objectSlots[index].kind = type;
		objectSlots[index].flag = 0;
		objectSlots[index].refs = objectHeads[0];
		objectSlots[index].action = null;
		objectHeads[0] = index; // push to head
		return index;
	}

	public final void releaseObject(int index) {
		if (index == 0 || objectSlots[index].flag == -1) {
			return;
		}
		objectSlots[index].flag = -1;

		if (objectSlots[index].action != null) {
			handleSlots[objectSlots[index].action.handle].flag = -1;
		}

		Color clr = level.typeInfos[objectSlots[index].kind];
		// The object's type info picks how its int[] contents are followed: blue above 1 means
		// object indices, red 16 means array slots, red 48 means entity handles; other types hold
		// no references.
		if (clr.blue > 1) {
			int[] idx = (int[])objectData[index];
			for (int j = idx.length-1; j >= 0; j--) {
				releaseObject(idx[j]);
			}
		} else if (clr.red == 16) {
			int[] idx = (int[])objectData[index];
			for (int j = idx.length-1; j >= 0; j--) {
				releaseEntity(idx[j]);
			}
		} else if (clr.red == 48) {
			int[] idx = (int[])objectData[index];
			for (int j = idx.length-1; j >= 0; j--) {
				Interpreter.release(handleEntries[idx[j]]);
			}
		}
	}

	public final int allocateEntity(byte nScope, Entity e) {
		if (e == null) {
			return 0;
		}
		dirty = true;

		if (handleSlots[freeHandle] == null) {
			collectGarbage();
			if (handleSlots[freeHandle] == null) {
				int newCap = handleCapacity + 64;
				Slot[] na = new Slot[newCap];
				System.arraycopy(handleSlots, 0, na, 0, handleCapacity-1);
				for (int i = handleCapacity-1; i < newCap-1; i++) {
					na[i] = new Slot();
					na[i].refs = i + 1;
				}
				handleSlots = na;
				Entity[] fdt = new Entity[newCap];
				System.arraycopy(handleEntries, 0, fdt, 0, handleCapacity-1);
				handleEntries = fdt;
				level.objects = handleEntries;
				freeHandle     = handleCapacity-1;
				handleCapacity = newCap;
			}
		}

		int index = freeHandle;
		freeHandle = handleSlots[freeHandle].refs;
		handleEntries[index] = e;
		handleSlots[index].kind = nScope;
		handleSlots[index].flag = 0;
		handleSlots[index].refs = handleHeads[0];
		handleSlots[index].action = null;
		handleHeads[0] = index; // push to head
		// Registered entities are passed to Interpreter.release on every collection until
		// clearEntities empties the list.
		if (entityCount == entities.length) {
			Entity[] grown = new Entity[entityCount+64];
			System.arraycopy(entities, 0, grown, 0, entityCount);
			entities = grown;
		}
		entities[entityCount++] = e;
		return index;
	}

	public final void collectGarbage() {
		if (!dirty) {
			return;
		}
		TileSet[] tst = level.classes;
		int i, j;
		// Class index 0 is skipped; for each other class, pixels[j] gives the code that decides
		// how offsets[j] is marked.
		for (i = tst.length-1; i != 0; i--) {
			for (j = tst[i].columns-1; j >= 0; j--) {
				if (tst[i].pixels[j] == 16) {
					releaseEntity(tst[i].offsets[j]);
				} else if (tst[i].pixels[j] == 48) {
					Interpreter.release(handleEntries[tst[i].offsets[j]]);
				} else if (tst[i].pixels[j] == 64) {
					releaseObject(tst[i].offsets[j]);
				}
			}
		}

		for (i = level.frameDepth - 1; i >= 0; i--) {
			// Frames lacking either array are skipped.
			if (level.frames[i].data  == null) continue;
			if (level.frames[i].palette == null) continue;
			for (j = 0; j < level.frames[i].data.length; j++) {
				if (level.frames[i].data[j] == 16) {
					releaseEntity(level.frames[i].palette[j]);
				} else if (level.frames[i].data[j] == 64) {
					releaseObject(level.frames[i].palette[j]);
				} else if (level.frames[i].data[j] == 48) {
					Interpreter.release(handleEntries[level.frames[i].palette[j]]);
				}
			}
		}

		for (i = 0; i < level.localTypes.length; i++) {
			if (level.localTypes[i] == 16) {
				releaseEntity(level.locals[i]);
			} else if (level.localTypes[i] == 64) {
				releaseObject(level.locals[i]);
			} else if (level.localTypes[i] == 48) {
				Interpreter.release(handleEntries[level.locals[i]]);
			}
		}
		for (i = 0; i < entityCount; i++) {
			Interpreter.release(entities[i]);
		}
		Engine.releaseResources();
		// free unmarked slots and rebuild the live lists
		int curr, next;
		int freeSlotHead = 0;
		int freeHandleHead = 0;
		int freeObjHead = 0;

		// Only lane 0 is used, although the head arrays hold 32 entries.
		for (int k = 0; k <= 0; k++) {
			curr = slotHeads[k];
			// The walk stops at index 0, whose data entry is never set, because the lists were
			// started from a head of 0.
			while (slotData[curr] != null) {
				next = slots[curr].refs;
				if (slots[curr].flag != -1) {
					slotData[curr] = null;
					slots[curr].refs = freeSlot;
					freeSlot         = curr;
				} else {
					slots[curr].flag = 0;
					slots[curr].refs = freeSlotHead;
					freeSlotHead     = curr;
				}
				curr = next;
			}
			slotHeads[k] = 0; // reset lane

			curr = handleHeads[k];
			while (handleEntries[curr] != null) {
				next = handleSlots[curr].refs;
				if (handleSlots[curr].flag != -1) {
					// Clearing the entity's handle keeps it from pointing at a slot that will be
					// reused.
					handleEntries[curr].handle = 0;
					handleEntries[curr] = null;
					handleSlots[curr].refs = freeHandle;
					freeHandle         = curr;
				} else {
					handleSlots[curr].flag = 0;
					handleSlots[curr].refs = freeHandleHead;
					freeHandleHead         = curr;
				}
				curr = next;
			}
			handleHeads[k] = 0; // reset lane

			curr = objectHeads[k];
			while (objectData[curr] != null) {
				next = objectSlots[curr].refs;
				if (objectSlots[curr].flag != -1) {
					objectData [curr] = null;
					objectSlots[curr].refs = freeObject;
					freeObject         = curr;
				} else {
					objectSlots[curr].flag = 0;
					objectSlots[curr].refs = freeObjHead;
					freeObjHead            = curr;
				}
				curr = next;
			}
			objectHeads[k] = 0; // reset lane
		}
		// Marked entries, now reset to flag 0, form the new live lists.
		slotHeads  [0] = freeSlotHead;
		handleHeads[0] = freeHandleHead;
		objectHeads[0] = freeObjHead;
		pendingCount = (short)0;
		dirty        = false;
	}
}
