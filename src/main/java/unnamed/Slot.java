/*
 * Per-handle record in the heap's handleSlots; action caches the ActionRef that forTarget shares
 * for that handle.
 */
package unnamed;

public final class Slot
{
	int refs;
	public short flag;
	public byte kind;
	public ActionRef action;
}
