/*
 * Predicts a body's motion over a Geometry's terrain as a ring buffer of PathNode segments, each
 * keeping one velocity and acceleration for duration ticks from its startTime. Caller times become
 * ticks by a right shift of 4. spawn must run first to build the buffer. advance extends the
 * prediction by summing the active forces and bending motion along the ground. addForce adds a
 * timed acceleration and pulls currentTime back so the next advance recomputes from there. timeAt
 * finds the first grounded segment from a time onward.
 */
package unnamed;

public final class Trajectory extends Entity
{
	private Geometry world;

	public int maxSpeed = 1800;
	public PathNode[] nodes;
	/**
	 * Ring index of the next slot to fill; the newest segment sits just before it.
	 */
	private int head;
	/**
	 * Earliest tick still held: set by spawn and moved to the end of each overwritten segment.
	 */
	public int startTime;
	public int currentTime;
	/**
	 * Each entry holds state (1 finished and reusable, 2 constant, 3 ramped), start tick, end
	 * tick, acceleration x/y/z and, for state 3, the end acceleration it ramps toward.
	 */
	private int[][] forces;
	private int forceCount;
	public int speedScale;
	/**
	 * Segments ending after ceiling - 62 are kept, so the buffer grows rather than overwriting
	 * them.
	 */
	public int ceiling = 0;
	public int tail = 0;

	protected Trajectory(Geometry world)
	{
		super((byte)24);
		this.world = world;
		this.forces = new int[4][];
		// Entry 0 never expires: state 2 from tick 0 to Integer.MAX_VALUE with a pull of -20 on y,
		// matching the ay of the first segment spawn builds.
		this.forces[0] = new int[9];
		this.forces[0][0] = 2;
		this.forces[0][1] = 0;
		this.forces[0][2] = Integer.MAX_VALUE;
		this.forces[0][4] = -20;
		this.forceCount = 1;
		this.speedScale = 1;
	}

	public final void spawn(int x, int y, int heightOffset, int time)
	{
		this.startTime = time >> 4;
		this.currentTime = this.startTime + 1;
		this.head = 1;

		// Positions are fixed-point with 8 fractional bits
		PathNode node;
		(node = new PathNode()).startTime = this.startTime;
		node.duration = 1;
		node.x = x << 8;
		node.z = y << 8;
		node.y = this.world.heightAt(x, y) + heightOffset << 8;
		node.az = 0;
		node.ax = 0;
		node.ay = -20;
		node.vz = 0;
		node.vy = 0;
		node.vx = 0;
		node.flying = false;
		this.nodes = new PathNode[32];
		this.nodes[0] = node;
		this.tail = 0;
	}

	public final int advance(int time)
	{
		int index;
		// Walks back from the newest segment, invalidating every segment that starts at or after
		// currentTime, so a lowered currentTime (from addForce) discards predictions that are
		// no longer valid.
		for (index = this.head == 0 ? this.nodes.length - 1 : this.head - 1;
				index != this.head && this.nodes[index].startTime >= this.currentTime;
				index = (index == 0) ? this.nodes.length - 1 : index - 1)
		{
			this.nodes[index].startTime = -1;
		}
		// Trims the surviving segment so it ends exactly at currentTime, where the new segments
		// will start.
		this.nodes[index].duration = this.currentTime - this.nodes[index].startTime;
		// A sampled segment that was just discarded hands the scan start back to the survivor.
		if (this.nodes[this.tail].startTime < 0)
		{
			this.tail = index;
		}
		this.head = (index + 1) % this.nodes.length;
		int targetTick = time >> 4;

		while (this.currentTime <= targetTick)
		{
			if (this.nodes[this.head] == null)
			{
				this.nodes[this.head] = new PathNode();
			}
			else if (this.nodes[this.head].startTime >= 0)
			{
				// Grow the ring buffer when the slot to overwrite is still needed
				if (this.ceiling - this.nodes[this.head].startTime - this.nodes[this.head].duration < 62)
				{
					PathNode[] grown = new PathNode[this.nodes.length + 32];
					System.arraycopy(this.nodes, this.head, grown, 0, this.nodes.length - this.head);
					// Rotates the ring so the oldest slot lands at index 0 and a fresh slot
					// follows the newest; e.g. length 32, head 5, tail 7 moves tail to 2 and head
					// to 32.
					System.arraycopy(this.nodes, 0, grown, this.nodes.length - this.head, this.head);
					this.tail -= this.head;

					if (this.tail < 0)
					{
						this.tail += this.nodes.length;
					}

					this.head = this.nodes.length;
					this.nodes = grown;
					this.nodes[this.head] = new PathNode();
				}
				else
				{
					this.startTime = this.nodes[this.head].startTime + this.nodes[this.head].duration;
				}
			}

			int slotIndex = this.head;
			this.head = (this.head + 1) % this.nodes.length;
			int prevIndex = slotIndex == 0 ? this.nodes.length - 1 : slotIndex - 1;
			PathNode prev = this.nodes[prevIndex];
			PathNode cur = this.nodes[slotIndex];
			int now = this.currentTime;
			// Velocity and position at now come from prev's start state under its constant
			// acceleration over dt ticks.
			int dt = now - prev.startTime;
			int vx = prev.vx + prev.ax * dt;
			int vy = prev.vy + prev.ay * dt;
			int vz;

			if ((vz = prev.vz + prev.az * dt) > 150)
			{
				vz = 130;
			}

			int speedSq = vx * vx + vy * vy + vz * vz;
			int limit = this.maxSpeed + 200;

			// Above maxSpeed + 200 the velocity is scaled by maxSpeed / limit: with maxSpeed 1800,
			// vx 2100 alone gives 4410000 > 4000000 and becomes 2100 * 1800 / 2000 = 1890.
			if (speedSq > limit * limit)
			{
				vx = vx * this.maxSpeed / limit;
				vy = vy * this.maxSpeed / limit;
				vz = vz * this.maxSpeed / limit;
			}

			int x = prev.x + prev.vx * dt + (prev.ax * dt * dt) / 2;
			int y = prev.y + prev.vy * dt + (prev.ay * dt * dt) / 2;
			int z = prev.z + prev.vz * dt + (prev.az * dt * dt) / 2;
			int accX = 0;
			int accY = 0;
			int accZ = 0;
			// horizon is the longest the new segment may last, at most 32 ticks, shortened so no
			// force starts or ends inside it.
			int horizon = 32;

			// Finished (state-1) entries are scanned too, so later entries still count; the time
			// checks below leave out an entry whose end has passed.
			for (int forceIndex = 0; forceIndex < this.forceCount; forceIndex++)
			{
				// A force not yet started shortens horizon to its start, an expired one is marked
				// state 1 for reuse by addForce, and an active one adds its acceleration and
				// shortens horizon to its end.
				int sinceStart = now - this.forces[forceIndex][1];
				int untilEnd = this.forces[forceIndex][2] - now;

				if (sinceStart < 0)
				{
					if (horizon > -sinceStart)
					{
						horizon = -sinceStart;
					}
				}
				else if (untilEnd <= 0)
				{
					this.forces[forceIndex][0] = 1;
				}
				else
				{
					if (horizon > untilEnd)
					{
						horizon = untilEnd;
					}

					accX += this.forces[forceIndex][3];
					accY += this.forces[forceIndex][4];
					accZ += this.forces[forceIndex][5];
					int span = this.forces[forceIndex][2] - this.forces[forceIndex][1];

					// A ramped force adds the part of its start-to-end change reached so far, in
					// 8-bit fixed point, and limits the segment to one tick because that
					// acceleration changes every tick.
					if (this.forces[forceIndex][0] == 3 && span > 1)
					{
						int frac = (sinceStart << 8) / span;
						accX += (this.forces[forceIndex][6] - this.forces[forceIndex][3]) * frac >> 8;
						accY += (this.forces[forceIndex][7] - this.forces[forceIndex][4]) * frac >> 8;
						accZ += (this.forces[forceIndex][8] - this.forces[forceIndex][5]) * frac >> 8;

						if (1 < horizon)
						{
							horizon = 1;
						}
					}
				}
			}

			// x is confined between originX + 1 + cellWidth and originX - 1 + ((cellCountX - 2) <<
			// shiftX), both in fixed point; mode 2 also stops x motion outside them, and every
			// mode clamps x.
			int minBound = this.world.originX + 1 + this.world.cellWidth << 8;
			int maxBound = this.world.originX - 1 + (this.world.cellCountX - 2 << this.world.shiftX) << 8;

			if (this.world.mode == 2 && (x < minBound || x > maxBound))
			{
				accX = 0;
				vx = 0;
			}

			if (x < minBound)
			{
				x = minBound;
			}
			else if (x > maxBound)
			{
				x = maxBound;
			}

			int groundY = this.world.heightAt(x >> 8, z >> 8) << 8;
			int slopeX = 0;
			int slopeZ = 0;
			boolean flying;

			// More than 64 above the ground, or with accY not negative, the body is in flight;
			// otherwise it is snapped up onto the ground and moved along the local slope.
			if (y - groundY > 64 || vy + accY >= vy)
			{
				flying = true;
			}
			else
			{
				if (y < groundY)
				{
					y = groundY;
				}

				int cellX = (x >> 8) - this.world.originX >> this.world.shiftX;
				int cellZ = (z >> 8) - this.world.originY >> this.world.shiftY;
				int subX = x >> 8 & this.world.maskX;
				int subZ = z >> 8 & this.world.maskY;
				// Slopes are bilinear blends of the height differences across the cell, weighted
				// by the position inside it and divided back by the cell size.
				slopeX = ((this.world.heights[cellZ + 1][cellX] - this.world.heights[cellZ][cellX]) * (this.world.cellWidth - subX) + (this.world.heights[cellZ + 1][cellX + 1] - this.world.heights[cellZ][cellX + 1]) * subX) >> this.world.shiftX;
				short cellHeight = this.world.cellHeight;
				short cellWidth = this.world.cellWidth;
				slopeZ = ((this.world.heights[cellZ][cellX + 1] - this.world.heights[cellZ][cellX]) * (cellHeight - subZ) + (this.world.heights[cellZ + 1][cellX + 1] - this.world.heights[cellZ + 1][cellX]) * subZ) >> this.world.shiftY;
				// Surface normal of the ground cell
				int nx = -slopeZ * cellHeight;
				int ny = cellHeight * cellWidth;
				int nz = -slopeX * cellWidth;
				int dot = vx * nx + vy * ny + vz * nz;

				// Moving away from the surface faster than ny * 100 lifts the body off; moving
				// into it that fast removes the velocity's normal component.
				if ((ny > 0 && dot > ny * 100) || (ny < 0 && dot < ny * 100))
				{
					flying = true;
				}
				else
				{
					flying = false;
					int normalSq = nx * nx + ny * ny + nz * nz;

					if ((ny > 0 && dot < ny * -100) || (ny < 0 && dot > ny * -100))
					{
						int dotV = nx * vx + ny * vy + nz * vz;
						int projX = nx * dotV / normalSq;
						int projY = ny * dotV / normalSq;
						int projZ = nz * dotV / normalSq;
						vx -= projX;
						vy -= projY;
						vz -= projZ;
					}

					// On the ground the acceleration loses its normal component, so it only pushes
					// along the surface.
					int dotAccel = nx * accX + ny * accY + nz * accZ;
					int projX = nx * dotAccel / normalSq;
					int projY = ny * dotAccel / normalSq;
					int projZ = nz * dotAccel / normalSq;
					accX -= projX;
					accY -= projY;
					accZ -= projZ;

					int velSq;
					int velSqShifted;
					if ((velSqShifted = (velSq = vx * vx + vy * vy + vz * vz) >> 8) > 400)
					{
						int dotSq;
						// Damping grows with the normal part of the acceleration over speed, times
						// speedScale, and acts against velocity in 12-bit fixed point; a negative
						// square means the product overflowed, and 11 is used instead.
						int damping = (dotSq = dotAccel * dotAccel) < 0 ? 11 : this.speedScale * ByteUtil.isqrt(((dotSq / normalSq) << 10) / velSqShifted);
						accX -= (damping * vx) >> 12;
						accY -= (damping * vy) >> 12;
						accZ -= (damping * vz) >> 12;
					}
					else if (accX * accX + accY * accY + accZ * accZ < 1)
					{
						vz = 0;
						vy = 0;
						vx = 0;
					}
				}
			}

			// Find how long the motion stays valid, with an adaptive step size
			int step = 0;
			int stride = 1;
			int prevX = x;
			int prevY = y;
			int prevZ = z;

			// Samples forward, doubling stride while each accepted move is under 65536 (one unit,
			// squared) and backing off with half the stride after one over 1048576; a sample that
			// breaks the speed cap or, in mode 2, the x bounds ends the segment.
			while (step < horizon)
			{
				step += stride;
				int velX = vx + accX * step;
				int velY = vy + accY * step;
				int velZ = vz + accZ * step;

				if (velZ > 150 || velX * velX + velY * velY + velZ * velZ > limit * limit)
				{
					break;
				}

				int stepX = x + vx * step + (accX * step * step) / 2;
				int stepY = y + vy * step + (accY * step * step) / 2;
				int stepZ = z + vz * step + (accZ * step * step) / 2;

				if (this.world.mode == 2 && (stepX < minBound || stepX > maxBound))
				{
					break;
				}

				int distSq;
				if ((distSq = (stepX - prevX) * (stepX - prevX) + (stepY - prevY) * (stepY - prevY) + (stepZ - prevZ) * (stepZ - prevZ)) > 1048576 && stride > 1)
				{
					step -= stride;
					stride >>= 1;
				}
				else
				{
					if (distSq < 65536)
					{
						stride <<= 1;
					}

					int heightDiff;
					// A grounded body stops when it would rise more than 64 above the ground or
					// reach a different slope; a flying one stops on coming within 64 of the
					// ground, and either stops on sinking more than 64 below.
					if ((heightDiff = stepY - (this.world.heightAt(stepX >> 8, stepZ >> 8) << 8)) > 64)
					{
						if (!flying)
						{
							break;
						}
					}
					else if (!flying && heightDiff >= -64)
					{
						int cellX = (stepX >> 8) - this.world.originX >> this.world.shiftX;
						int cellZ = (stepZ >> 8) - this.world.originY >> this.world.shiftY;
						int subX = stepX >> 8 & this.world.maskX;
						int subZ = stepZ >> 8 & this.world.maskY;
						int slopeX2 = ((this.world.heights[cellZ + 1][cellX] - this.world.heights[cellZ][cellX]) * (this.world.cellWidth - subX) + (this.world.heights[cellZ + 1][cellX + 1] - this.world.heights[cellZ][cellX + 1]) * subX) >> this.world.shiftX;
						int slopeZ2 = ((this.world.heights[cellZ][cellX + 1] - this.world.heights[cellZ][cellX]) * (this.world.cellHeight - subZ) + (this.world.heights[cellZ + 1][cellX + 1] - this.world.heights[cellZ + 1][cellX]) * subZ) >> this.world.shiftY;

						if (slopeX2 != slopeX || slopeZ2 != slopeZ)
						{
							break;
						}
					}
					else
					{
						break;
					}

					prevX = stepX;
					prevY = stepY;
					prevZ = stepZ;
				}
			}

			// horizon and step are both at least 1, so each segment lasts at least a tick and the
			// outer loop always moves currentTime forward.
			if (step < horizon)
			{
				horizon = step;
			}

			cur.startTime = now;
			cur.duration = horizon;
			cur.x = x;
			cur.y = y;
			cur.z = z;
			cur.vx = vx;
			cur.vy = vy;
			cur.vz = vz;
			cur.ax = accX;
			cur.ay = accY;
			cur.az = accZ;
			cur.flying = flying;
			this.currentTime = cur.startTime + cur.duration;
		}

		return this.currentTime << 4;
	}

	/**
	 * Scans forward from tail to the first segment ending at or after time, in ticks; some segment
	 * must reach that far, which timeAt ensures by advancing first.
	 */
	public int indexAt(int time)
	{
		int index;

		for (index = this.tail;
				this.nodes[index].startTime + this.nodes[index].duration < time;
				index = (index + 1) % this.nodes.length)
		{
		}

		return index;
	}

	/**
	 * Returns, in caller units, the start of the first grounded segment at or after time,
	 * advancing again whenever the scan reaches the newest segment while still in flight.
	 */
	public final int timeAt(int time)
	{
		int tick;
		if ((tick = time >> 4) >= this.currentTime)
		{
			advance(tick << 4);
		}

		int index;
		for (index = indexAt(tick); this.nodes[index].flying; index = (index + 1) % this.nodes.length)
		{
			if (this.nodes[index].startTime + this.nodes[index].duration == this.currentTime)
			{
				advance(this.currentTime << 4);
			}
		}

		return this.nodes[index].startTime << 4;
	}

	public final void addForce(int accelX, int accelY, int accelZ, int startTime, int duration)
	{
		int startTick = startTime >> 4;
		// duration is in caller units too; the force ends at startTick + (duration >> 4).
		int endTick = duration >> 4;
		int slot;

		// Reuse a finished entry (state 1) or append a new one
		for (slot = 0; slot < this.forces.length && this.forces[slot] != null && this.forces[slot][0] != 1; slot++)
		{
		}

		// Without a free entry the table grows by 4; forceCount counts only the entry arrays ever
		// allocated.
		if (slot == this.forces.length)
		{
			int[][] grown = new int[this.forces.length + 4][];
			System.arraycopy(this.forces, 0, grown, 0, this.forces.length);
			this.forces = grown;
		}

		if (this.forces[slot] == null)
		{
			this.forces[slot] = new int[9];
			this.forceCount++;
		}

		this.forces[slot][0] = 2;
		this.forces[slot][1] = startTick;
		this.forces[slot][2] = startTick + endTick;
		this.forces[slot][3] = accelX;
		this.forces[slot][4] = accelY;
		this.forces[slot][5] = accelZ;

		// An earlier start pulls currentTime back, so the next advance discards segments from that
		// tick on and recomputes them with this force.
		if (this.currentTime > startTick)
		{
			this.currentTime = startTick;
		}
	}
}
