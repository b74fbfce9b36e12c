/*
 * Plain mutable record with no behavior; callers fill and read its fields.
 */
package unnamed;

public final class Header
{
	public int size;
	public short flags;
	public byte kind;
	public byte level;
	public byte[] bodyA, bodyB;
}
