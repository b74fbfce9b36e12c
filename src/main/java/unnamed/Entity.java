/*
 * Base object that registers itself on the interpreter heap at construction, keeping its handle.
 */
package unnamed;


public class Entity {
	
	/* ********* Fields ********* */
	
	public short handle;
	
	/* ********* Methods ********* */

	protected void update() {}
	
	public Entity(byte type) {
		this.handle = (short) Interpreter.vm.heap.allocateEntity(type, this);
	}

}
