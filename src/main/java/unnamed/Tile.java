package unnamed;

final class Tile
{
	// bitmap image
	protected DrawableImage surface;
	// source rectangle
	protected short x, y, width, height;
	// fill color halves for blank tiles
	protected short u, v;
	protected byte paletteIndex;

	protected static Tile create(DrawableImage surface, int x, int y, int width, int height, int u, int v, byte paletteIndex)
	{
		Tile t = new Tile();
		t.surface = surface;
		t.x = (short)x;
		t.y = (short)y;
		t.width = (short)width;
		t.height = (short)height;
		t.u = (short)u;
		t.v = (short)v;
		t.paletteIndex = paletteIndex;
		return t;
	}

	protected static Tile createBlank(int x, int y, int width, int height, int color)
	{
		Tile t = new Tile();
		// a null surface means a blank tile
		t.surface = null;
		t.x = (short)x;
		t.y = (short)y;
		t.width = (short)width;
		t.height = (short)height;
		// The color is split into its high 16 bits in u and its low 16 bits in v. For example,
		// 0x00FF8040 gives u=0x00FF and v=0x8040.
		t.u = (short)(color >> 16);
		t.v = (short)color;
		return t;
	}

	// draws this tile on the canvas
	protected final void draw(int x, int y, int angle, int frame, byte color, byte mirror)
	{
		if (surface == null)
		{
			// check if swapping is needed
			if ((mirror & 1) != 0)
			{
				// For blank tiles, angle and frame act as width and height, and bit 0 of mirror
				// swaps them.
				int t = angle;
				angle = frame; frame = t;
			}
			// fill with the stored color
			Draw.fillRectColor(Draw.originX, Draw.originY, angle, frame, (u & 0xffff) << 16 | (v & 0xffff));
			return;
		}
		// draw with the existing resources and using canvas parameters
		Rect r = Draw.tmpRectC;
		r.set(x, y, angle, frame);
		// Draw.alignRect rewrites the scratch rect relative to this tile's source rectangle.
		Draw.alignRect(r, width, height, paletteIndex);
		surface.draw(this.x + r.x, this.y + r.y, r.width, r.height, color, Draw.rotationTable[paletteIndex][mirror]);
	}
}
