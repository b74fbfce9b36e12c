/*
 * Tags an index with a type and subtype. resolve looks type 48 up in Interpreter.vm.objects and
 * type 64 in vm.arrayRefs, and any other type resolves to null. forTarget stores one reference per
 * heap handle in that handle's Slot, so repeated calls for the same target return the same
 * instance.
 */
package unnamed;

public final class ActionRef extends Entity
{
	public byte type;
	public byte subtype;
	public int value;

	/**
	 * Marks what the reference holds for the collector: type 48 an object, 16 an instance and 64
	 * an array; other types mark nothing.
	 */
	protected final void update()
	{
		if (this.type == 48)
		{
			Interpreter.release(Interpreter.vm.objects[this.value]);
		}
		else if (this.type == 16)
		{
			Interpreter.vm.heap.releaseEntity(this.value);
		}
		else if (this.type == 64)
		{
			Interpreter.vm.heap.releaseObject(this.value);
		}
	}

	public ActionRef(byte type, byte subtype, int value)
	{
		super((byte)0);
		this.type = type;
		this.value = value;
		this.subtype = subtype;
	}

	public static boolean sameAs(ActionRef first, ActionRef second)
	{
		// Equal when both arguments are the same reference, or when value, type and subtype all
		// match; a null first argument with a non-null second gives false.
		if (first != second && (first == null || first.value != second.value || first.type != second.type || first.subtype != second.subtype))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	public static Object resolve(ActionRef ref)
	{
		if (ref != null && ref.type == 48)
		{
			return Interpreter.vm.objects[ref.value];
		}
		else
		{
			return ref != null && ref.type == 64 ? Interpreter.vm.arrayRefs[ref.value] : null;
		}
	}

	public static ActionRef forTarget(byte type, byte subtype, Entity target)
	{
		if (target != null)
		{
			// One shared reference per target slot
			Slot slot = Interpreter.vm.heap.handleSlots[target.handle];
			if (slot.action == null)
			{
				// The cached reference is always type 48 and keeps the subtype given on the first
				// call for that handle.
				slot.action = new ActionRef((byte)48, subtype, target.handle);
			}

			return slot.action;
		}
		else
		{
			return new ActionRef((byte)48, subtype, 0);
		}
	}
}
