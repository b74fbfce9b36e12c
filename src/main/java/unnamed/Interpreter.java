/*
 * Connects running bytecode to native engine objects. execute runs static calls chosen by opcode
 * and variant, invoke runs instance methods chosen by type and method index, and readProperty
 * returns a native object's field as an int. Most operands are single unsigned bytes from vm.code,
 * each naming a slot in vm.locals. A local holds either a plain int or a handle that indexes
 * vm.objects or vm.arrayRefs. execute and invoke copy vm.ip into the shared pc, advance it once
 * for each operand byte they read, and write it back at the end; results go to the local named by
 * a destination byte, with null objects stored as 0.
 */
package unnamed;

import java.util.Calendar;

/**
 * Holds only static state. The operand fields are scratch values that each dispatch overwrites, so
 * they mean nothing between calls.
 */
public final class Interpreter
{
	/**
	 * Every method here reads code, locals, objects, array references and heap slots through this
	 * Level, so it has to be assigned before any dispatch runs.
	 */
	public static Level vm;
	/**
	 * Read position in vm.code while execute or invoke runs. It starts at vm.ip and finishes on
	 * the last operand byte consumed, and that value is then copied back to vm.ip.
	 */
	public static int pc;
	/**
	 * Local slot index that receives the result of the call being dispatched.
	 */
	private static int destSlot;
	/**
	 * Scratch slot indices, filled in the order B, C, D, E, F as a call reads its operand bytes.
	 */
	public static int operandB;
	public static int operandC;
	public static int operandD;
	public static int operandE;
	public static int operandF;
	public static int operandG;

	// Returns the index of the one-dimensional array type with the given element kind and class, or 0 when none matches.
	private static byte findArrayType(byte elementKind, byte classIndex, byte flags)
	{
		// Scans in table order, so when several entries match, the one with the lowest index is
		// returned.
		for (int index = 0; index < vm.typeInfos.length; index++)
		{
			// An entry matches only if red equals elementKind, green equals classIndex, and blue
			// is exactly 1.
			if (elementKind != vm.typeInfos[index].red || classIndex != vm.typeInfos[index].green || 1 != vm.typeInfos[index].blue)
			{
				continue;
			}

			return (byte) index;
		}

		return 0;
	}

	// Executes a static call by type and function IDs, reading operand slots from the bytecode.
	public static void execute(int opcode, int variant)
	{
		// The method works on the copy in pc. An unknown opcode or variant reads no bytes, so
		// vm.ip is written back unchanged.
		pc = vm.ip;

// Each handled variant leaves through break l0, which jumps to the single write-back of pc below.
l0:
		switch (opcode)
		{
		case 1:
			switch (variant)
			{
			case 1:
				Engine.requestExit();
				break l0;

			case 2:
				// Masking with 0xff keeps slot indices in 0..255; without it, bytes above 127
				// would become negative indices.
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				// The local holds a handle, and vm.objects maps that handle to the Rect. If the
				// object there has another type, the cast throws ClassCastException.
				Entity created = Engine.createWidget((Rect) (vm.objects[vm.locals[operandB]]));
				// Only the new entity's handle goes into the local, never the object itself.
				vm.locals[destSlot] = created.handle;
				break l0;

			case 3:
				operandB = vm.code[++pc] & 0xff;
				Engine.setGroupId(vm.locals[operandB]);
				break l0;

			case 4:
				operandB = vm.code[++pc] & 0xff;
				Engine.removeEventsByGroup(vm.locals[operandB]);
				break l0;

			case 5:
				Engine.runLoop();
				break l0;

			case 6:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				Counter[] counters = Engine.findTimers(vm.locals[operandB]);
				// Stays 0 when findTimers returns null, so the script receives a null array
				// handle.
				int arrayHandle = 0;

				if (counters != null)
				{
					// Allocates an int array as long as the Counter array and registers it as a
					// heap object, typed by the index findArrayType returns.
					arrayHandle = vm.heap.allocateObject(findArrayType((byte) 48, (byte) 11, (byte) 1), new int[counters.length]);
					// Gets the new int[] back through vm.arrayRefs so each Counter can be written
					// into it as its handle.
					int[] handles = (int[]) (vm.arrayRefs[arrayHandle]);

					for (int index = 0; index < handles.length; index++)
					{
						Counter counter = counters[index];
						// Null entries become handle 0. For example, counters with handles 5, null
						// and 9 give {5, 0, 9}.
						handles[index] = counter == null ? 0 : (int) counter.handle;
					}
				}

				vm.locals[destSlot] = arrayHandle;
				break l0;

			case 7:
				operandB = vm.code[++pc] & 0xff;
				Engine.removeWidget((KeyHandler) (vm.objects[vm.locals[operandB]]));
				break l0;
			}

			break;

		case 2:
			switch (variant)
			{
			case 1:
				operandB = vm.code[++pc] & 0xff;
				Cache.setFrameIndex(vm.locals[operandB]);
				break l0;

			case 2:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				// Looks up the cached object by the id held in the local. When the lookup returns
				// null, 0 is stored and nothing is wrapped.
				Entity sound = (Entity) (Cache.getObject(vm.locals[operandB]));
				// A non-null result is wrapped by ActionRef.forTarget, using the kind recorded in
				// the object's own handle slot. The local receives the wrapper's handle, not the
				// object's handle.
				vm.locals[destSlot] = sound == null ? 0 : (int) ((Entity) ActionRef.forTarget((byte) 48, vm.heap.handleSlots[sound.handle].kind, sound)).handle;
				break l0;

			case 3:
				operandB = vm.code[++pc] & 0xff;
				// The local holds an array handle, and vm.arrayRefs turns it into the int[] that
				// is passed on.
				Cache.acquireAll((int[]) (vm.arrayRefs[vm.locals[operandB]]));
				break l0;

			case 4:
				operandB = vm.code[++pc] & 0xff;
				Cache.acquireEntry(vm.locals[operandB]);
				break l0;

			case 5:
				operandB = vm.code[++pc] & 0xff;
				Cache.release(vm.locals[operandB]);
				break l0;

			case 6:
				operandB = vm.code[++pc] & 0xff;
				Cache.releaseAll((int[]) (vm.arrayRefs[vm.locals[operandB]]));
				break l0;
			}

			break;

		case 3:
			switch (variant)
			{
			case 1:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				Entity track = Track.create(vm.locals[operandB]);
				// Stores the handle of the Track that create returns.
				vm.locals[destSlot] = track.handle;
				break l0;
			}

			break;

		case 7:
			switch (variant)
			{
			case 1:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				// Booleans reach scripts as 1 or 0, and this holds for every boolean result in
				// this class.
				vm.locals[destSlot] = Rect.contains((Rect) (vm.objects[vm.locals[operandB]]), (Rect) (vm.objects[vm.locals[operandC]])) ? 1 : 0;
				break l0;

			case 2:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = Rect.intersects((Rect) (vm.objects[vm.locals[operandB]]), (Rect) (vm.objects[vm.locals[operandC]])) ? 1 : 0;
				break l0;
			}

			break;

		case 9:
			switch (variant)
			{
			case 1:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				Entity found = ByteUtil.getAppProperty((TextString) (vm.objects[vm.locals[operandB]]));
				// A null property result is stored as handle 0.
				vm.locals[destSlot] = found == null ? 0 : (int) found.handle;
				break l0;

			case 2:
				operandB = vm.code[++pc] & 0xff;
				ByteUtil.print((TextString) (vm.objects[vm.locals[operandB]]));
				break l0;

			case 3:
				operandB = vm.code[++pc] & 0xff;
				ByteUtil.println((TextString) (vm.objects[vm.locals[operandB]]));
				break l0;

			case 4:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				// The launch result is stored as a plain int, not as a handle.
				vm.locals[destSlot] = PlatformRequestThread.launch((TextString) (vm.objects[vm.locals[operandB]]));
				break l0;

			case 5:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				operandE = vm.code[++pc] & 0xff;
				// Reads four operands: two ints, a byte-array handle and a fourth int.
				// writeBigEndian receives them in that order.
				ByteUtil.writeBigEndian(vm.locals[operandB], vm.locals[operandC], (byte[]) (vm.arrayRefs[vm.locals[operandD]]), vm.locals[operandE]);
				break l0;

			case 6:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				operandE = vm.code[++pc] & 0xff;
				operandF = vm.code[++pc] & 0xff;
				// Both array operands are ActionRef handles and are resolved to their targets
				// before the call. Locals C, E and F are passed in operand order after their
				// arrays.
				ByteUtil.arraycopy(ActionRef.resolve((ActionRef) (vm.objects[vm.locals[operandB]])), vm.locals[operandC], ActionRef.resolve((ActionRef) (vm.objects[vm.locals[operandD]])), vm.locals[operandE], vm.locals[operandF]);
				break l0;

			case 7:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				// The integer square root is computed on the raw local value.
				vm.locals[destSlot] = ByteUtil.isqrt((vm.locals[operandB]));
				break l0;

			case 8:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				// Reads three operands: a byte-array handle and two ints passed alongside it. The
				// int result goes to the destination slot.
				vm.locals[destSlot] = ByteUtil.readBigEndian((byte[]) (vm.arrayRefs[vm.locals[operandB]]), vm.locals[operandC], vm.locals[operandD]);
				break l0;

			case 9:
				// Takes only a destination byte, and the value stored there is always 0.
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = 0;
				break l0;
			}

			break;

		case 17:
			switch (variant)
			{
			case 1:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				// Both locals are passed unchanged to MidiPlayer.play.
				MidiPlayer.play(vm.locals[operandB], vm.locals[operandC]);
				break l0;

			case 2:
				MidiPlayer.stop();
				break l0;

			case 3:
				operandB = vm.code[++pc] & 0xff;
				MidiPlayer.setVolume(vm.locals[operandB]);
				break l0;

			case 4:
				MidiPlayer.pause();
				break l0;

			case 5:
				MidiPlayer.resume();
				break l0;
			}

			break;

		case 18:
			switch (variant)
			{
			case 1:
				destSlot = vm.code[++pc] & 0xff;
				Entity validator = MrcValidator.getInstance();
				// Stores the validator's handle, or 0 when getInstance returns null.
				vm.locals[destSlot] = validator == null ? 0 : (int) validator.handle;
				break l0;
			}
		}

		// vm.ip now rests on the last operand byte read, or is unchanged if no byte was read.
		vm.ip = pc;
	}

	/** Reads a property value from an object by type and property IDs. */
	public static int readProperty(Entity instance, int typeIndex, int propertyIndex)
	{
		// Reads no bytecode. An unknown type or property index returns 0, the same value as a
		// false flag or a null reference, so a caller cannot tell these cases apart.
		l1:
		switch (typeIndex)
		{
		case 4:
			switch (propertyIndex)
			{
			case 1:
				return ((BitmapFont) (instance)).height;

			case 2:
				return ((BitmapFont) (instance)).letterSpacing;

			case 3:
				return ((BitmapFont) (instance)).baseline;
			}

			break;

		case 5:
			switch (propertyIndex)
			{
			case 1:
				return ((DrawableImage) (instance)).width;

			case 2:
				return ((DrawableImage) (instance)).height;
			}

			break;

		case 7:
			switch (propertyIndex)
			{
			case 1:
				// Rect's property order is width, y, x, height. Each case number is the index the
				// caller passes, so reordering these cases changes which field an index reads.
				return ((Rect) (instance)).width;

			case 2:
				return ((Rect) (instance)).y;

			case 3:
				return ((Rect) (instance)).x;

			case 4:
				return ((Rect) (instance)).height;
			}

			break;

		case 10:
			switch (propertyIndex)
			{
			case 1:
				// Fields that hold references come back as the referenced entity's handle, or 0
				// when the field is null.
				return ((KeyHandler) (instance)).keyMessage == null ? 0 : (int) ((Entity) ((KeyHandler) (instance)).keyMessage).handle;

			case 2:
				// The boolean enabled is returned as 1 or 0.
				return ((KeyHandler) (instance)).enabled ? 1 : 0;

			case 3:
				// color and keyMask are returned as they are stored.
				return ((KeyHandler) (instance)).color;

			case 4:
				return ((KeyHandler) (instance)).keyMask;

			case 5:
				return ((KeyHandler) (instance)).paintMessage == null ? 0 : (int) ((Entity) ((KeyHandler) (instance)).paintMessage).handle;
			}

			break;

		case 11:
			switch (propertyIndex)
			{
			case 1:
				// Returns the stream's handle, or 0 when there is no stream.
				return ((Counter) (instance)).stream == null ? 0 : (int) ((Entity) ((Counter) (instance)).stream).handle;
			}

			break;

		case 18:
			switch (propertyIndex)
			{
			case 1:
				return ((MrcValidator) (instance)).sender == null ? 0 : (int) ((Entity) ((MrcValidator) (instance)).sender).handle;
			}

			break;

		// Types 19 and 20 share properties 1 to 4 through Sprite. Type 20 adds properties 5 and 6
		// through Sprite2, read in the nested switch.
		case 19:
		case 20:
			switch (propertyIndex)
			{
			case 1:
				return ((Sprite) (instance)).offsetX;

			case 2:
				return ((Sprite) (instance)).offsetZ;

			case 3:
				return ((Sprite) (instance)).visible ? 1 : 0;

			case 4:
				return ((Sprite) (instance)).offsetY;

			// Any other index for type 19, and any index for type 20 other than 5 and 6, leaves
			// through break l1 and returns 0. Control never falls through into case 22.
			default:
				switch (typeIndex)
				{
				case 20:
					switch (propertyIndex)
					{
					case 5:
						return ((Sprite2) (instance)).trajectory == null ? 0 : (int) ((Entity) ((Sprite2) (instance)).trajectory).handle;

					case 6:
						return ((Sprite2) (instance)).listener == null ? 0 : (int) ((Entity) ((Sprite2) (instance)).listener).handle;
					}

					break l1;
				}

				break l1;
			}

		case 22:
			switch (propertyIndex)
			{
			case 1:
				// Property 1 reads entryCount from the Geometry's view, not from the Geometry
				// itself.
				return ((Geometry) (instance)).view.entryCount;

			case 2:
				return ((Geometry) (instance)).mode;
			}

			break;

		case 23:
			switch (propertyIndex)
			{
			case 1:
				// PathNode's order is vy, y, flying, vz, z, vx, x. Keep this order because callers
				// pass these indices.
				return ((PathNode) (instance)).vy;

			case 2:
				return ((PathNode) (instance)).y;

			case 3:
				return ((PathNode) (instance)).flying ? 1 : 0;

			case 4:
				return ((PathNode) (instance)).vz;

			case 5:
				return ((PathNode) (instance)).z;

			case 6:
				return ((PathNode) (instance)).vx;

			case 7:
				return ((PathNode) (instance)).x;
			}

			break;

		case 24:
			switch (propertyIndex)
			{
			case 1:
				// Returns maxSpeed as stored.
				return ((Trajectory) (instance)).maxSpeed;
			}

			break;
		}

		return 0;
	}

	/** Invokes a method on an object by type and method IDs. */
	public static void invoke(Entity instance, int typeIndex, int propertyIndex)
	{
		// Uses the same operand protocol as execute: pc starts at vm.ip and moves on one byte per
		// operand. The receiver arrives already resolved as instance.
		pc = vm.ip;

l1:
		switch (typeIndex)
		{
		case 3:
			switch (propertyIndex)
			{
			case 1:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				// Each Track query reads its int arguments from locals and writes the int result
				// to the destination slot.
				vm.locals[destSlot] = ((Track) (instance)).getStartTime(vm.locals[operandB]);
				break l1;

			case 2:
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((Track) (instance)).getFrameCount();
				break l1;

			case 3:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((Track) (instance)).readValue(vm.locals[operandB], vm.locals[operandC], vm.locals[operandD]);
				break l1;

			case 4:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((Track) (instance)).getEndTime(vm.locals[operandB]);
				break l1;

			case 5:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((Track) (instance)).getSegmentMode(vm.locals[operandB]);
				break l1;

			case 6:
				// writeObject receives three ints and then the target resolved from the ActionRef
				// in the fourth local. Case 7 does the reverse and wraps whatever readObject
				// returns.
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				operandE = vm.code[++pc] & 0xff;
				((Track) (instance)).writeObject(vm.locals[operandB], vm.locals[operandC], vm.locals[operandD], ActionRef.resolve((ActionRef) (vm.objects[vm.locals[operandE]])));
				break l1;

			case 7:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				Entity event = (Entity) (((Track) (instance)).readObject(vm.locals[operandB], vm.locals[operandC], vm.locals[operandD]));
				// A non-null event is wrapped in an ActionRef using the kind from its handle slot,
				// and the wrapper's handle is stored. A null event is stored as 0.
				vm.locals[destSlot] = event == null ? 0 : (int) ((Entity) ActionRef.forTarget((byte) 48, vm.heap.handleSlots[event.handle].kind, event)).handle;
				break l1;

			case 8:
				operandB = vm.code[++pc] & 0xff;
				((Track) (instance)).draw((DisplayList) (vm.objects[vm.locals[operandB]]));
				break l1;

			case 9:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				operandE = vm.code[++pc] & 0xff;
				((Track) (instance)).writeValue(vm.locals[operandB], vm.locals[operandC], vm.locals[operandD], vm.locals[operandE]);
				break l1;

			case 10:
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((Track) (instance)).getFrameIndex();
				break l1;

			case 11:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((Track) (instance)).getFrameStart(vm.locals[operandB]);
				break l1;

			case 12:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				// The boolean result of update is stored as 1 or 0.
				vm.locals[destSlot] = ((Track) (instance)).update(vm.locals[operandB]) ? 1 : 0;
				break l1;
			}

			break;

		case 4:
			switch (propertyIndex)
			{
			case 1:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((BitmapFont) (instance)).stringWidth((TextString) (vm.objects[vm.locals[operandB]]));
				break l1;

			case 2:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				// The cast to char keeps only the low 16 bits. For example, 65601 (0x10041)
				// becomes 0x0041.
				vm.locals[destSlot] = ((BitmapFont) (instance)).charWidth((char) (vm.locals[operandB]));
				break l1;
			}

			break;

		case 6:
			switch (propertyIndex)
			{
			case 1:
				operandB = vm.code[++pc] & 0xff;
				// Cases 1 and 8 both call appendRect, case 1 taking the four values from a Rect
				// and case 8 from four locals. Cases 6 and 4 are the same pair for appendFill.
				Rect lineRect = (Rect) (vm.objects[vm.locals[operandB]]);
				((DisplayList) (instance)).appendRect(lineRect.x, lineRect.y, lineRect.width, lineRect.height);
				break l1;

			case 2:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				operandE = vm.code[++pc] & 0xff;
				((DisplayList) (instance)).appendText((TextString) (vm.objects[vm.locals[operandB]]), (BitmapFont) (vm.objects[vm.locals[operandC]]), vm.locals[operandD], vm.locals[operandE]);
				break l1;

			case 3:
				operandB = vm.code[++pc] & 0xff;
				((DisplayList) (instance)).appendClip((Rect) (vm.objects[vm.locals[operandB]]));
				break l1;

			case 4:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				operandE = vm.code[++pc] & 0xff;
				((DisplayList) (instance)).appendFill(vm.locals[operandB], vm.locals[operandC], vm.locals[operandD], vm.locals[operandE]);
				break l1;

			case 5:
				((DisplayList) (instance)).endGroup();
				break l1;

			case 6:
				operandB = vm.code[++pc] & 0xff;
				Rect rectArea = (Rect) (vm.objects[vm.locals[operandB]]);
				((DisplayList) (instance)).appendFill(rectArea.x, rectArea.y, rectArea.width, rectArea.height);
				break l1;

			case 7:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				operandE = vm.code[++pc] & 0xff;
				((DisplayList) (instance)).appendLine(vm.locals[operandB], vm.locals[operandC], vm.locals[operandD], vm.locals[operandE]);
				break l1;

			case 8:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				operandE = vm.code[++pc] & 0xff;
				((DisplayList) (instance)).appendRect(vm.locals[operandB], vm.locals[operandC], vm.locals[operandD], vm.locals[operandE]);
				break l1;

			case 9:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				((DisplayList) (instance)).appendGroup(vm.locals[operandB], vm.locals[operandC], (Rect) (vm.objects[vm.locals[operandD]]));
				break l1;

			case 10:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				operandE = vm.code[++pc] & 0xff;
				((DisplayList) (instance)).appendClip(vm.locals[operandB], vm.locals[operandC], vm.locals[operandD], vm.locals[operandE]);
				break l1;

			case 11:
				operandB = vm.code[++pc] & 0xff;
				((DisplayList) (instance)).appendColor(vm.locals[operandB]);
				break l1;

			case 12:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				operandE = vm.code[++pc] & 0xff;
				// The last two locals are narrowed to byte, so only their low 8 bits reach
				// appendImage. For example, 300 becomes 44.
				operandF = vm.code[++pc] & 0xff;
				((DisplayList) (instance)).appendImage((DrawableImage) (vm.objects[vm.locals[operandB]]), vm.locals[operandC], vm.locals[operandD], (byte) (vm.locals[operandE]), (byte) (vm.locals[operandF]));
				break l1;
			}

			break;

		case 7:
			switch (propertyIndex)
			{
			case 1:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				((Rect) (instance)).alignCenterY((Rect) (vm.objects[vm.locals[operandB]]), vm.locals[operandC] != 0);
				break l1;

			case 3:
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((Rect) (instance)).isEmpty() ? 1 : 0;
				break l1;

			case 4:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				// Narrowing to short wraps values above 32767. For example, 40000 becomes -25536.
				Rect resized = (Rect) (instance);
				int newWidth = vm.locals[operandB];
				int newHeight = vm.locals[operandC];

				// Negative sizes leave the current dimension unchanged.
				if (newWidth >= 0)
				{
					resized.width = (short) newWidth;
				}

				if (newHeight >= 0)
				{
					resized.height = (short) newHeight;
				}

				break l1;

			case 5:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				Rect self = (Rect) (instance);
				Rect other = (Rect) (vm.objects[vm.locals[operandB]]);
				// Compares the four fields rather than identity, so two distinct Rects with the
				// same bounds give 1.
				vm.locals[destSlot] = self.x == other.x && self.y == other.y && self.width == other.width && self.height == other.height ? 1 : 0;
				break l1;

			case 6:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				Rect grown = (Rect) (instance);
				int widthDelta = vm.locals[operandB];
				int heightDelta = vm.locals[operandC];
				// The compound assignment narrows the result to the short field without a cast. A
				// negative delta shrinks the Rect, for example height 20 with delta -5 gives 15.
				grown.height += heightDelta;
				grown.width += widthDelta;
				break l1;

			case 7:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				Rect aligned = ((Rect) (instance));
				// Centres along both axes against the same reference Rect, using the same flag for
				// each. Cases 16 and 1 each centre along one axis only.
				aligned.alignCenterX((Rect) (vm.objects[vm.locals[operandB]]), vm.locals[operandC] != 0);
				aligned.alignCenterY((Rect) (vm.objects[vm.locals[operandB]]), vm.locals[operandC] != 0);
				break l1;

			case 8:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				Rect bounds = (Rect) (instance);
				int pointX = vm.locals[operandB];
				int pointY = vm.locals[operandC];
				// Both edges count as inside. With x 10 and width 5, pointX 10 and pointX 15 give
				// 1, and pointX 16 gives 0.
				vm.locals[destSlot] = pointX >= bounds.x && pointX <= bounds.x + bounds.width && pointY >= bounds.y && pointY <= bounds.y + bounds.height ? 1 : 0;
				break l1;

			case 9:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				Rect moved = (Rect) (instance);
				int newX = vm.locals[operandB];
				int newY = vm.locals[operandC];
				// Both coordinates are narrowed to short, so they wrap the same way as in case 4.
				moved.x = (short) newX;
				moved.y = (short) newY;
				break l1;

			case 10:
				destSlot = vm.code[++pc] & 0xff;
				// Builds a new TextString and stores its handle. For example, x 10, y 20, width 30
				// and height 40 give "[10,20,30,40]".
				TextString description = new TextString("[" + ((Rect) (instance)).x + "," + ((Rect) (instance)).y + "," + ((Rect) (instance)).width + "," + ((Rect) (instance)).height + "]");
				vm.locals[destSlot] = description.handle;
				break l1;

			case 12:
				operandB = vm.code[++pc] & 0xff;
				((Rect) (instance)).setFrom((Rect) (vm.objects[vm.locals[operandB]]));
				break l1;

			case 13:
				operandB = vm.code[++pc] & 0xff;
				// The instance is both the destination and the first source, so the union
				// overwrites its own bounds. Case 17 does the same with intersect.
				Rect.union((Rect) (instance), (Rect) (instance), (Rect) (vm.objects[vm.locals[operandB]]));
				break l1;

			case 14:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				((Rect) (instance)).translate(vm.locals[operandB], vm.locals[operandC]);
				break l1;

			case 15:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				operandE = vm.code[++pc] & 0xff;
				((Rect) (instance)).set(vm.locals[operandB], vm.locals[operandC], vm.locals[operandD], vm.locals[operandE]);
				break l1;

			case 16:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				((Rect) (instance)).alignCenterX((Rect) (vm.objects[vm.locals[operandB]]), vm.locals[operandC] != 0);
				break l1;

			case 17:
				operandB = vm.code[++pc] & 0xff;
				Rect.intersect((Rect) (instance), (Rect) (instance), (Rect) (vm.objects[vm.locals[operandB]]));
				break l1;
			}

			break;

		case 8:
			switch (propertyIndex)
			{
			case 1:
				destSlot = vm.code[++pc] & 0xff;
				byte[] bytes = ((TextString) (instance)).getBytes();
				// Copies of the text's bytes become a heap array object, typed by the index
				// findArrayType returns, and the local receives that array's handle. Case 2 does
				// the same for chars.
				vm.locals[destSlot] = vm.heap.allocateObject(findArrayType((byte) 4, (byte) 0, (byte) 1), bytes);
				break l1;

			case 2:
				destSlot = vm.code[++pc] & 0xff;
				char[] chars = ((TextString) (instance)).toCharArray();
				vm.locals[destSlot] = vm.heap.allocateObject(findArrayType((byte) 3, (byte) 0, (byte) 1), chars);
				break l1;

			case 4:
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((TextString) (instance)).length();
				break l1;

			case 5:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				Entity part = ((TextString) (instance)).substring(vm.locals[operandB], vm.locals[operandC]);
				// Each string operation that yields a new TextString stores that string's handle,
				// not the string itself.
				vm.locals[destSlot] = part.handle;
				break l1;

			case 6:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				Entity tail = ((TextString) (instance)).substring(vm.locals[operandB]);
				vm.locals[destSlot] = tail.handle;
				break l1;

			case 8:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				// The comparison's int result is stored as it is, so its sign carries the
				// ordering.
				vm.locals[destSlot] = ((TextString) (instance)).compareTo((TextString) (vm.objects[vm.locals[operandB]]));
				break l1;

			case 9:
				operandB = vm.code[++pc] & 0xff;
				((TextString) (instance)).append((TextString) (vm.objects[vm.locals[operandB]]));
				break l1;

			case 12:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((TextString) (instance)).indexOf((TextString) (vm.objects[vm.locals[operandB]]), vm.locals[operandC]);
				break l1;

			case 13:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				// The local is cast to char and the first index found is stored. Case 23 adds a
				// starting index as its second operand.
				vm.locals[destSlot] = ((TextString) (instance)).indexOf((char) (vm.locals[operandB]));
				break l1;

			case 14:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				Entity replaced = ((TextString) (instance)).replace((TextString) (vm.objects[vm.locals[operandB]]), (TextString) (vm.objects[vm.locals[operandC]]));
				vm.locals[destSlot] = replaced.handle;
				break l1;

			case 16:
				destSlot = vm.code[++pc] & 0xff;
				Entity trimmed = ((TextString) (instance)).trim();
				vm.locals[destSlot] = trimmed.handle;
				break l1;

			case 17:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				// The character is stored as its int code.
				vm.locals[destSlot] = ((TextString) (instance)).charAt(vm.locals[operandB]);
				break l1;

			case 18:
				destSlot = vm.code[++pc] & 0xff;
				Entity upper = ((TextString) (instance)).toUpperCase();
				vm.locals[destSlot] = upper.handle;
				break l1;

			case 22:
				destSlot = vm.code[++pc] & 0xff;
				Entity lower = ((TextString) (instance)).toLowerCase();
				vm.locals[destSlot] = lower.handle;
				break l1;

			case 23:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((TextString) (instance)).indexOf((char) (vm.locals[operandB]), vm.locals[operandC]);
				break l1;
			}

			break;

		case 10:
			switch (propertyIndex)
			{
			case 1:
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((KeyHandler) (instance)).getValue();
				break l1;

			case 2:
				operandB = vm.code[++pc] & 0xff;
				((KeyHandler) (instance)).setValue(vm.locals[operandB]);
				break l1;
			}

			break;

		case 11:
			switch (propertyIndex)
			{
			case 1:
				operandB = vm.code[++pc] & 0xff;
				((Counter) (instance)).advance(vm.locals[operandB]);
				break l1;

			case 2:
				((Counter) (instance)).schedule();
				break l1;

			case 3:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				((Counter) (instance)).reschedule(vm.locals[operandB], vm.locals[operandC] != 0);
				break l1;

			case 4:
				((Counter) (instance)).resume();
				break l1;

			case 5:
				destSlot = vm.code[++pc] & 0xff;
				Counter elapsedCounter = ((Counter) (instance));
				// For a counter that is not queued, elapsed time is period minus remaining; for
				// example, period 1000 with remaining 250 gives 750. For a queued counter it is
				// Engine.elapsedTime minus lastTime.
				vm.locals[destSlot] = !elapsedCounter.queued ? elapsedCounter.period - elapsedCounter.remaining : Engine.elapsedTime - elapsedCounter.lastTime;
				break l1;

			case 6:
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((Counter) (instance)).active ? 1 : 0;
				break l1;

			case 7:
				((Counter) (instance)).stop();
				break l1;

			case 8:
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((Counter) (instance)).period;
				break l1;

			case 9:
				((Counter) (instance)).unschedule();
				break l1;

			case 12:
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((Counter) (instance)).queued ? 1 : 0;
				break l1;

			case 13:
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((Counter) (instance)).remaining;
				break l1;

			case 14:
				((Counter) (instance)).pause();
				break l1;
			}

			break;

		case 12:
			switch (propertyIndex)
			{
			case 1:
				((Message) (instance)).callAndStore();
				break l1;

			case 3:
				((Message) (instance)).appendAll();
				break l1;

			case 4:
				((Message) (instance)).subtractAll();
				break l1;

			case 5:
				((Message) (instance)).removeObject();
				break l1;

			case 6:
				Message message = ((Message) (instance));
				// The first byte names a local that holds a receiver handle. The kind in that
				// handle's heap slot, together with the next byte, selects the Header.
				int key = vm.locals[vm.code[++pc] & 0xff];
				// This byte is not masked with 0xff, so it is passed as a signed value. For
				// example, 0xC8 arrives as -56.
				byte headerId = vm.code[++pc];
				Header header = vm.findMethod(vm.heap.slots[key].kind, headerId);

				// ids and objects are parallel arrays. grow(2) is called when they are absent or
				// full, before the entry is written at index count.
				if (message.ids == null || message.ids.length == message.count)
				{
					message.grow(2);
				}

				message.ids[message.count] = key;
				message.objects[message.count] = header;
				// Incrementing count last makes the new id and header pair visible as one entry.
				message.count++;
				break l1;

			case 8:
				((Message) (instance)).spawn();
				break l1;

			case 9:
				Message plainMessage = ((Message) (instance));
				// These two bytes are a header group and an index, not local slot numbers.
				int headerGroup = vm.code[++pc] & 0xff;
				int headerIndex = vm.code[++pc] & 0xff;
				Header plainHeader = vm.getMethod(headerGroup, headerIndex);

				if (plainMessage.ids == null || plainMessage.ids.length == plainMessage.count)
				{
					plainMessage.grow(2);
				}

				// 0 takes the place of the receiver handle that case 6 stores.
				plainMessage.ids[plainMessage.count] = 0;
				plainMessage.objects[plainMessage.count] = plainHeader;
				plainMessage.count++;
				break l1;

			case 10:
				((Message) (instance)).removeByIndex();
				break l1;

			case 11:
				((Message) (instance)).stepFrame();
				break l1;
			}

			break;

		case 13:
			switch (propertyIndex)
			{
			case 1:
				destSlot = vm.code[++pc] & 0xff;
				// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12. For example, March
				// reads as 2 and is stored as 3.
				vm.locals[destSlot] = ((GameCalendar) (instance)).calendar.get(Calendar.MONTH) + 1;
				break l1;

			case 2:
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((GameCalendar) (instance)).calendar.get(Calendar.SECOND);
				break l1;

			case 3:
				destSlot = vm.code[++pc] & 0xff;
				// Calendar.DATE is the day of the month, starting at 1.
				vm.locals[destSlot] = ((GameCalendar) (instance)).calendar.get(Calendar.DATE);
				break l1;

			case 5:
				destSlot = vm.code[++pc] & 0xff;
				// Calendar.HOUR_OF_DAY is the 24-hour field in 0..23, as the constructor sets it.
				vm.locals[destSlot] = ((GameCalendar) (instance)).calendar.get(Calendar.HOUR_OF_DAY);
				break l1;

			case 6:
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((GameCalendar) (instance)).calendar.get(Calendar.YEAR);
				break l1;

			case 9:
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((GameCalendar) (instance)).calendar.get(Calendar.MINUTE);
				break l1;
			}

			break;

		case 14:
			switch (propertyIndex)
			{
			case 1:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				// Masking with 0x7fffffff clears the sign bit, so the dividend is never negative
				// and the result lies in 0 to bound minus 1. For example, nextInt -5 gives
				// 2147483643, and 2147483643 % 10 is 3. A bound of 0 throws ArithmeticException.
				vm.locals[destSlot] = (((RandomSource) (instance)).random.nextInt() & 0x7fffffff) % vm.locals[operandB];
				break l1;

			case 3:
				destSlot = vm.code[++pc] & 0xff;
				// Returns the full signed 32-bit value, with no bound applied.
				vm.locals[destSlot] = ((RandomSource) (instance)).random.nextInt();
				break l1;
			}

			break;

		case 15:
			switch (propertyIndex)
			{
			case 1:
				destSlot = vm.code[++pc] & 0xff;
				// The loaded bytes are wrapped as a heap byte-array object in the same way as
				// TextString case 1.
				byte[] data = ((RecordStoreSaver) (instance)).load();
				vm.locals[destSlot] = vm.heap.allocateObject(findArrayType((byte) 4, (byte) 0, (byte) 1), data);
				break l1;

			case 3:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				// The local holds a byte-array handle, and whether the save succeeded is stored as
				// 1 or 0.
				vm.locals[destSlot] = ((RecordStoreSaver) (instance)).save((byte[]) (vm.arrayRefs[vm.locals[operandB]])) ? 1 : 0;
				break l1;
			}

			break;

		case 18:
			switch (propertyIndex)
			{
			case 1:
				((MrcValidator) (instance)).start();
				break l1;

			case 2:
				((MrcValidator) (instance)).destroy();
				break l1;
			}

			break;

		// Types 19 and 20 share methods 1, 2, 4 and 5. Type 20 alone adds methods 7 and 8 in the
		// nested switch, and any other index reads no operands.
		case 19:
		case 20:
			switch (propertyIndex)
			{
			case 1:
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((Sprite) (instance)).getRight();
				break l1;

			case 2:
				destSlot = vm.code[++pc] & 0xff;
				Sprite sprite = ((Sprite) (instance));
				// When frames exist, their first entry is added to offsetX.
				vm.locals[destSlot] = sprite.frames == null ? sprite.offsetX : sprite.offsetX + sprite.frames[0];
				break l1;

			case 4:
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((Sprite) (instance)).getId();
				break l1;

			case 5:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				Sprite placed = ((Sprite) (instance));
				// All three offsets are narrowed to short, so they wrap above 32767.
				placed.offsetX = (short) (vm.locals[operandB]);
				placed.offsetY = (short) (vm.locals[operandC]);
				placed.offsetZ = (short) (vm.locals[operandD]);
				break l1;

			default:
				switch (typeIndex)
				{
				case 20:
					switch (propertyIndex)
					{
					case 7:
						operandB = vm.code[++pc] & 0xff;
						Sprite2 segmented = ((Sprite2) (instance));
						int segmentLength = vm.locals[operandB];

						// segmentLength only ever grows. For example, a current value of 5 with a
						// request of 3 stays 5, and a request of 8 sets it to 8.
						if (segmentLength > segmented.segmentLength)
						{
							segmented.segmentLength = segmentLength;
						}

						break l1;

					case 8:
						operandB = vm.code[++pc] & 0xff;
						operandC = vm.code[++pc] & 0xff;
						operandD = vm.code[++pc] & 0xff;
						operandE = vm.code[++pc] & 0xff;
						operandF = vm.code[++pc] & 0xff;
						((Sprite2) (instance)).setTrack((Track) (vm.objects[vm.locals[operandB]]), vm.locals[operandC], vm.locals[operandD], vm.locals[operandE], vm.locals[operandF]);
						break l1;
					}

					break;
				}

				break;
			}

			break;

		case 22:
			switch (propertyIndex)
			{
			case 1:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				((Geometry) (instance)).render((DisplayList) (vm.objects[vm.locals[operandB]]), (Rect) (vm.objects[vm.locals[operandC]]));
				break l1;

			case 2:
				((Geometry) (instance)).reloadSprites();
				break l1;

			case 3:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				// Takes the two ints as arguments and stores the world coordinate result. Case 8
				// does the same for Y.
				vm.locals[destSlot] = ((Geometry) (instance)).screenToWorldX(vm.locals[operandB], vm.locals[operandC]);
				break l1;

			case 4:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				((Geometry) (instance)).moveTo(vm.locals[operandB], vm.locals[operandC]);
				break l1;

			case 5:
				operandB = vm.code[++pc] & 0xff;
				((Geometry) (instance)).addSprite((Sprite) (vm.objects[vm.locals[operandB]]));
				break l1;

			case 6:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				operandE = vm.code[++pc] & 0xff;
				operandF = vm.code[++pc] & 0xff;
				((Geometry) (instance)).setSprite((Sprite) (vm.objects[vm.locals[operandB]]), vm.locals[operandC], vm.locals[operandD], vm.locals[operandE], vm.locals[operandF]);
				break l1;

			case 7:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				operandE = vm.code[++pc] & 0xff;
				((Geometry) (instance)).setBounds(vm.locals[operandB], vm.locals[operandC], vm.locals[operandD], vm.locals[operandE]);
				break l1;

			case 8:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((Geometry) (instance)).screenToWorldY(vm.locals[operandB], vm.locals[operandC]);
				break l1;

			case 9:
				operandB = vm.code[++pc] & 0xff;
				((Geometry) (instance)).removeSprite((Sprite) (vm.objects[vm.locals[operandB]]));
				break l1;

			case 10:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				((Geometry) (instance)).setCamera(vm.locals[operandB], vm.locals[operandC], vm.locals[operandD]);
				break l1;

			case 11:
				operandB = vm.code[++pc] & 0xff;
				((Geometry) (instance)).attachTrajectory((Sprite) (vm.objects[vm.locals[operandB]]));
				break l1;

			case 12:
				((Geometry) (instance)).recalc();
				break l1;

			case 13:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				((Geometry) (instance)).moveCamera(vm.locals[operandB], vm.locals[operandC]);
				break l1;

			case 15:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				// Calls the static overlaps method on the two Sprites given as operands; the
				// instance itself plays no part.
				vm.locals[destSlot] = Geometry.overlaps((Sprite) (vm.objects[vm.locals[operandB]]), (Sprite) (vm.objects[vm.locals[operandC]])) ? 1 : 0;
				break l1;

			case 16:
				operandB = vm.code[++pc] & 0xff;
				((Geometry) (instance)).setMode(vm.locals[operandB]);
				break l1;

			case 17:
				destSlot = vm.code[++pc] & 0xff;
				// Converts the Sprite array into an int array of handles, in the same way as
				// execute opcode 1 variant 6. A null array gives handle 0, and null entries give
				// 0.
				Sprite[] sprites = ((Geometry) (instance)).getSprites();
				int arrayHandle = 0;

				if (sprites != null)
				{
					arrayHandle = vm.heap.allocateObject(findArrayType((byte) 48, (byte) 19, (byte) 1), new int[sprites.length]);
					int[] handles = (int[]) (vm.arrayRefs[arrayHandle]);

					for (int index = 0; index < handles.length; index++)
					{
						Sprite item = sprites[index];
						handles[index] = item == null ? 0 : (int) item.handle;
					}
				}

				vm.locals[destSlot] = arrayHandle;
				break l1;
			}

			break;

		case 24:
			switch (propertyIndex)
			{
			case 1:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				operandE = vm.code[++pc] & 0xff;
				((Trajectory) (instance)).spawn(vm.locals[operandB], vm.locals[operandC], vm.locals[operandD], vm.locals[operandE]);
				break l1;

			case 2:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				vm.locals[destSlot] = ((Trajectory) (instance)).advance(vm.locals[operandB]);
				break l1;

			case 3:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				Trajectory trajectory = ((Trajectory) (instance));
				Entity sampled;
				// >> 4 drops the low four bits, so 100 becomes 6. Because the shift is arithmetic,
				// it rounds toward negative infinity, so -1 stays -1.
				int time = vm.locals[operandB] >> 4;

				// A time before startTime produces no sample, and the local receives 0.
				if (time < trajectory.startTime)
				{
					sampled = null;
				}

				else
				{
					// When the sample time reaches currentTime, the trajectory advances first.
					// Passing time << 4 returns to the caller's scale with the low bits cleared:
					// for example, 100 becomes 6 and then 96.
					if (time >= trajectory.currentTime)
					{
						trajectory.advance(time << 4);
					}

					// Sampling also changes state: ceiling takes the sample time and tail takes
					// the index of the node found.
					trajectory.ceiling = time;
					trajectory.tail = trajectory.indexAt(time);
					PathNode baseNode = trajectory.nodes[trajectory.tail];
					// From here on, time is measured from the base node's start.
					time -= baseNode.startTime;
					// Extrapolates position and velocity from the base node with constant acceleration (8.8 fixed point).
					PathNode position = new PathNode();
					// For example, x 256, vx 128, ax 0 and time 4 give (256 + 512) >> 8 = 3. The
					// division by 2 truncates toward zero before the shift.
					position.x = (baseNode.x + baseNode.vx * time + baseNode.ax * time * time / 2) >> 8;
					position.y = (baseNode.y + baseNode.vy * time + baseNode.ay * time * time / 2) >> 8;
					position.z = (baseNode.z + baseNode.vz * time + baseNode.az * time * time / 2) >> 8;
					// Velocities are not shifted. For example, vx 128, ax 2 and time 4 give 136.
					position.vx = baseNode.vx + baseNode.ax * time;
					position.vy = baseNode.vy + baseNode.ay * time;
					position.vz = baseNode.vz + baseNode.az * time;
					position.flying = baseNode.flying;
					sampled = position;
				}

				// Stores the handle of the freshly created PathNode, or 0 when there was no
				// sample.
				vm.locals[destSlot] = sampled == null ? 0 : (int) sampled.handle;
				break l1;

			case 4:
				operandB = vm.code[++pc] & 0xff;
				((Trajectory) (instance)).speedScale = 1 + (vm.locals[operandB] * 9 / 100);
				break l1;

			case 5:
				operandB = vm.code[++pc] & 0xff;
				destSlot = vm.code[++pc] & 0xff;
				// Passes the int to timeAt and stores the result.
				vm.locals[destSlot] = ((Trajectory) (instance)).timeAt(vm.locals[operandB]);
				break l1;

			case 6:
				operandB = vm.code[++pc] & 0xff;
				operandC = vm.code[++pc] & 0xff;
				operandD = vm.code[++pc] & 0xff;
				operandE = vm.code[++pc] & 0xff;
				operandF = vm.code[++pc] & 0xff;
				((Trajectory) (instance)).addForce(vm.locals[operandB], vm.locals[operandC], vm.locals[operandD], vm.locals[operandE], vm.locals[operandF]);
				break l1;
			}

			break;
		}

		vm.ip = pc;
	}

	/**
	 * Marks the given object's handle slot, and the slot of the ActionRef cached for that handle if
	 * any, as reachable, then lets the object mark what it holds. Does nothing if the slot is
	 * already marked.
	 */
	public static void release(Object variable)
	{
		// A null object has nothing to mark.
		if (variable == null)
		{
			return;
		}

		// The short handle indexes heap.handleSlots directly.
		short handle = ((Entity) variable).handle;

		// A flag of -1 means the slot is already marked. Returning here means an object reached
		// through several references is walked only once.
		if (vm.heap.handleSlots[handle].flag == -1)
		{
			return;
		}

		else
		{
			vm.heap.handleSlots[handle].flag = -1;
		}

		// The cached ActionRef is marked too, but its update is not called.
		if (vm.heap.handleSlots[handle].action != null)
		{
			// The cached ActionRef's slot is found through the ActionRef's own handle, not the
			// object's.
			vm.heap.handleSlots[((Entity) vm.heap.handleSlots[handle].action).handle].flag = -1;
		}

		((Entity) variable).update();
	}

	/**
	 * Loads a string constant into a slot from bytecode; index is the bytecode offset just before the
	 * constant's type tag.
	 */
	public static void loadStringConstant(int[] slots, int slotIndex, byte[] code, int index)
	{
		Entity text = null;
		// index is a local copy, so the caller's position does not move, and the method does not
		// report how many bytes it read.
		byte type = code[++index];

		switch (type)
		{
		case 8:
			// The length is a big-endian unsigned 16-bit count, so at most 65535 characters. For
			// example, bytes 0x00 0x03 give 3.
			char[] chars = new char[((code[++index] & 0xff) << 8) | (code[++index] & 0xff)];

			for (int charIndex = 0; charIndex < chars.length; charIndex++)
			{
				// Each character is two bytes, high byte first. For example, 0x00 0x41 gives
				// 0x0041.
				chars[charIndex] = (char) (((code[++index] & 0xff) << 8) | (code[++index] & 0xff));
			}

			text = new TextString(chars);
			break;
		}

		// For tag 8, the new TextString's handle is stored. Any other tag leaves text null, and
		// the slot receives 0.
		slots[slotIndex] = text == null ? 0 : (int) text.handle;
	}

	/**
	 * Determines whether a value of the source type index may be used where the target type index
	 * is expected.
	 */
	public static boolean isAssignable(byte source, byte target)
	{
		// Target 0 accepts any source. The rule runs one way only: (20, 19) is true but (19, 20)
		// is false.
		return source == target || target == 0 || switch (source)
		{
			// Type 20 is accepted where 19 is expected, which matches invoke and readProperty
			// serving both types through their shared Sprite cases.
			case 20 -> target == 19;
			default -> false;
		};
	}
}
