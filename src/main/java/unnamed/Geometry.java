package unnamed;

/**
 * World over two scenes: the view scene holds the sprites it projects and draws, the ground scene
 * holds the terrain height grid that Trajectory moves bodies on.
 */
public final class Geometry extends Entity
{
	public Scene view;

	// Vertex heights [z row][x column] in world units
	public short[][] heights;
	public int originX;
	// World z (depth) of row 0
	public int originY;
	public short cellWidth;
	public short cellHeight;
	public int shiftX;
	public int shiftY;
	public int maskX;
	public int maskY;
	public int cellCountX;
	// 1 clamps x at the walls, 2 also stops horizontal motion there
	public int mode;

	public Geometry(Scene view, Scene ground)
	{
		super((byte)22);
		this.view = view;
		// The ground's projection rows are the height rows; its heights hold originX, originY and
		// the cell width and height, both powers of two.
		this.heights = ground.projTable;
		// heightAt reads up to column cellCountX - 1, so every height row needs at least
		// cellCountX entries.
		this.cellCountX = ground.tableSize + 1;
		this.originX = ground.heights[0];
		this.originY = ground.heights[1];
		this.cellWidth = ground.heights[2];
		this.cellHeight = ground.heights[3];

		// Smallest shift with 1 << shiftX >= cellWidth, so cellWidth 16 gives 4; the loop header
		// does all the work.
		for (this.shiftX = 0; 1 << this.shiftX < this.cellWidth; this.shiftX++)
		{
		}

		for (this.shiftY = 0; 1 << this.shiftY < this.cellHeight; this.shiftY++)
		{
		}

		// These masks give the offset within a cell only because the cell sizes are powers of two.
		this.maskX = this.cellWidth - 1;
		this.maskY = this.cellHeight - 1;
		this.mode = 1;
		view.loadEntries();
		// New sprites start clean, so the first update must project them all and pick the
		// Sprite2 segments for their depth.
		view.dirty = true;
		view.forceRedraw = true;
	}

	/**
	 * Bilinear ground height at world x and z, in world units. Trajectory probes positions past
	 * the x walls and along z, so outside the grid the edge cells are extended.
	 */
	public final int heightAt(int x, int z)
	{
		int dx = x - this.originX;
		int dz = z - this.originY;
		// The arithmetic shift rounds down, so positions before the origin give negative cells,
		// which are clamped to 0.
		int cellX = dx >> this.shiftX;
		int cellZ = dz >> this.shiftY;

		if (cellX < 0)
		{
			cellX = 0;
		}
		else if (cellX > this.cellCountX - 2)
		{
			cellX = this.cellCountX - 2;
		}

		if (cellZ < 0)
		{
			cellZ = 0;
		}
		else if (cellZ > this.heights.length - 2)
		{
			cellZ = this.heights.length - 2;
		}

		// After clamping, subX and subZ may fall outside 0 to the cell size, and the weights then
		// extend the edge slope: cellWidth 16 and dx -8 give weights 24 and -8.
		int subX = dx - (cellX << this.shiftX);
		int subZ = dz - (cellZ << this.shiftY);
		short[] near = this.heights[cellZ];
		short[] far = this.heights[cellZ + 1];
		int nearY = near[cellX] * (this.cellWidth - subX) + near[cellX + 1] * subX;
		int farY = far[cellX] * (this.cellWidth - subX) + far[cellX + 1] * subX;
		// The weights total cellWidth * cellHeight, which the shift divides out: 16x16 cells, near
		// corners 10 and 20, subX 8, subZ 0 give 240 * 16 >> 8 = 15.
		return nearY * (this.cellHeight - subZ) + farY * subZ >> this.shiftX + this.shiftY;
	}

	/**
	 * Integer distance between (x1, y1) and (x2, y2).
	 */
	public static int distance(int x1, int y1, int x2, int y2)
	{
		// The sum of squares must fit an int, so differences beyond about 32767 on both axes
		// overflow.
		return ByteUtil.isqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}

	/**
	 * The paint region is not needed: the list's current group already clips to it.
	 */
	public final void render(DisplayList dl, Rect region)
	{
		this.view.render(dl);
	}

	/**
	 * Reloads the view's sprites from its data; script-added sprites and the camera are dropped.
	 */
	public final void reloadSprites()
	{
		this.view.loadEntries();
		this.view.dirty = true;
		this.view.forceRedraw = true;
	}

	/**
	 * Screen x to world x at the given depth.
	 */
	public final int screenToWorldX(int x, int depth)
	{
		return this.view.inverseX(x, depth);
	}

	/**
	 * Screen position of the projection origin.
	 */
	public final void moveTo(int x, int y)
	{
		this.view.originX = x;
		this.view.originY = y;
		this.view.dirty = true;
	}

	public final void addSprite(Sprite sprite)
	{
		this.view.addEntry(sprite);
		// update projects only dirty sprites
		sprite.dirty = true;
	}

	/**
	 * Puts the sprite on the ground at x and z, height above it; a sprite with a trajectory
	 * restarts it there at time.
	 */
	public final void setSprite(Sprite sprite, int x, int z, int height, int time)
	{
		sprite.offsetX = (short)x;
		sprite.offsetZ = (short)z;
		// Position and height are cut to short.
		sprite.offsetY = (short)(this.heightAt(x, z) + height);
		sprite.dirty = true;

		// entries is kept in descending depth, so the sprite is inserted again at its new depth
		if (!sprite.hasSegments)
		{
			this.view.removeEntry(sprite);
			this.view.addEntry(sprite);
		}

		if (sprite instanceof Sprite2 && ((Sprite2)sprite).trajectory != null)
		{
			((Sprite2)sprite).trajectory.spawn(x, z, height, time);
		}
	}

	/**
	 * Screen rectangle the view draws into.
	 */
	public final void setBounds(int x, int y, int width, int height)
	{
		this.view.viewRect.set(x, y, width, height);
		this.view.dirty = true;
	}

	/**
	 * Screen y to world y at the given depth.
	 */
	public final int screenToWorldY(int y, int depth)
	{
		return this.view.inverseY(y, depth);
	}

	public final void removeSprite(Sprite sprite)
	{
		this.view.removeEntry(sprite);
	}

	/**
	 * Camera x, y and depth; a new depth makes each Sprite2 pick its segment again.
	 */
	public final void setCamera(int x, int y, int depth)
	{
		this.view.cameraX = x;
		this.view.cameraY = y;

		// Only a change of depth makes the segments be chosen again; x and y alone just mark the
		// view dirty.
		if (this.view.cameraZ != depth)
		{
			this.view.cameraZ = depth;
			this.view.forceRedraw = true;
		}

		this.view.dirty = true;
	}

	/**
	 * Gives a Sprite2 its trajectory over this ground; Interpreter's 24/x natives reach it
	 * through the sprite's trajectory field.
	 */
	public final void attachTrajectory(Sprite sprite)
	{
		// An existing trajectory is kept with its state; sprites that are not Sprite2 are ignored.
		if (sprite instanceof Sprite2 && ((Sprite2)sprite).trajectory == null)
		{
			((Sprite2)sprite).trajectory = new Trajectory(this);
		}
	}

	/**
	 * Advances the view to the engine clock; sprites moved by 19/5 are not marked dirty, so the
	 * whole view is projected again.
	 */
	public final void recalc()
	{
		this.view.dirty = true;
		this.view.update(Engine.elapsedTime);
	}

	/**
	 * Moves the camera by dx and by dz in depth.
	 */
	public final void moveCamera(int dx, int dz)
	{
		this.view.cameraX += dx;

		if (dz != 0)
		{
			this.view.cameraZ += dz;
			this.view.forceRedraw = true;
		}

		this.view.dirty = true;
	}

	/**
	 * Screen bounds from the last update; edges that touch count as overlapping.
	 */
	public static boolean overlaps(Sprite a, Sprite b)
	{
		return Rect.intersects(a.bounds, b.bounds);
	}

	public final void setMode(int mode)
	{
		this.mode = mode;
	}

	/**
	 * The view's sprites in depth order; entries after the view's entryCount are null.
	 */
	public final Sprite[] getSprites()
	{
		return this.view.entries;
	}
}
