package unnamed;

/**
 * One segment of a Trajectory, or a sample taken from one: fixed-point position, velocity and
 * constant acceleration from startTime for duration ticks.
 */
public final class PathNode extends Entity
{
	public int startTime;
	public int duration;
	public int x;
	public int y;
	public int z;
	public int vx;
	public int vy;
	public int vz;
	public int ax;
	public int ay;
	public int az;
	public boolean flying;

	public PathNode()
	{
		// Every other field starts at zero, so a new node is at rest at the origin and not flying.
		super((byte)23);
	}
}
