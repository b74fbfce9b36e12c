/*
 * Decodes a packed, big-endian image description into Tile pieces and draws them into a target
 * rectangle under one of eight orientations. The low six bits of the flags word give the frame
 * count, and 63 means one frame tiled over the whole area. Higher flag bits select an optional
 * fill color, a shared image id, a pivot and a trailing list of signed coordinate pairs. draw
 * fills the background unless color holds the no-fill value, then clips each piece to the area and
 * shifts Draw's origin to place it.
 */
package unnamed;

public final class Animation extends DrawableImage
{
	private short flags;
	private int color;
	private Tile[] frames;
	public short pivotX;
	public short pivotY;
	public short[] tiles;

	/**
	 * offset always indexes the last byte consumed, so every read pre-increments it; 12-bit fields
	 * share a byte, e.g. width takes one byte plus the high nibble of the next, and height takes
	 * that byte's low nibble plus one more.
	 */
	public static Animation parse(byte[] bytes, int offset)
	{
		Animation animation = new Animation();
		int flagsHigh = (bytes[offset] & 255) << 8;
		++offset;
		animation.flags = (short)(flagsHigh | bytes[offset] & 255);
		++offset;
		int widthHigh = (bytes[offset] & 255) << 4;
		++offset;
		animation.width = (short)(widthHigh | (bytes[offset] & 240) >> 4);
		int heightHigh = (bytes[offset] & 15) << 8;
		++offset;
		animation.height = (short)(heightHigh | bytes[offset] & 255);
		// Flag 128 means no background color; the value stored is the one draw checks to skip its
		// fill.
		if ((animation.flags & 128) != 0)
		{
			animation.color = 16711935;
		}
		else
		{
			++offset;
			int colorHigh = (bytes[offset] & 255) << 16;
			++offset;
			int colorMid = colorHigh | (bytes[offset] & 255) << 8;
			++offset;
			animation.color = colorMid | bytes[offset] & 255;
		}

		int imageId = 0;
		// With flag 64 one image id serves every frame, and the per-frame records below leave out
		// their own id.
		if ((animation.flags & 64) != 0)
		{
			++offset;
			int imageHigh = (bytes[offset] & 255) << 8;
			++offset;
			imageId = imageHigh | bytes[offset] & 255;
		}

		if ((animation.flags & 256) != 0)
		{
			++offset;
			// This high byte is not masked, so its sign carries into pivotX; pivotY needs the
			// explicit extension below.
			int pivotXHigh = bytes[offset] << 4;
			++offset;
			animation.pivotX = (short)(pivotXHigh | (bytes[offset] & 240) >> 4);
			int pivotYHigh = (bytes[offset] & 15) << 8;
			++offset;
			animation.pivotY = (short)(pivotYHigh | bytes[offset] & 255);
			// Sign-extend the 12-bit value
			if ((animation.pivotY & 2048) != 0)
			{
				animation.pivotY |= 61440;
			}
		}

		int frameCount;
		if ((frameCount = animation.flags & 63) == 63)
		{
			frameCount = 1;
		}

		if (frameCount > 0)
		{
			animation.frames = new Tile[frameCount];
		}

		for (int frameIndex = 0; frameIndex < frameCount; ++frameIndex)
		{
			++offset;
			int useLongId;
			int x;
			// The top bit of a record's first byte picks a blank tile from a 24-bit palette index
			// (1) or an image piece with u, v and a shade (0); only a 0 record without flag 64
			// carries a 15-bit image id, otherwise the remaining 7 bits start an 11-bit x.
			if ((useLongId = bytes[offset] >> 7 & 1) == 0 && (animation.flags & '@') == 0)
			{
				int imageHigh = (bytes[offset] & 127) << 8;
				++offset;
				imageId = imageHigh | bytes[offset] & 255;
				++offset;
				int xHigh = (bytes[offset] & 255) << 4;
				++offset;
				x = xHigh | (bytes[offset] & 240) >> 4;
			}
			else
			{
				int xHigh = (bytes[offset] & 127) << 4;
				++offset;
				x = xHigh | (bytes[offset] & 240) >> 4;
			}

			int yHigh = (bytes[offset] & 15) << 8;
			++offset;
			int y = yHigh | bytes[offset] & 255;
			++offset;
			int tileWidthHigh = (bytes[offset] & 255) << 4;
			++offset;
			int tileWidth = tileWidthHigh | (bytes[offset] & 240) >> 4;
			int tileHeightHigh = (bytes[offset] & 15) << 8;
			++offset;
			int tileHeight = tileHeightHigh | bytes[offset] & 255;
			if (useLongId == 1)
			{
				++offset;
				int paletteHigh = (bytes[offset] & 255) << 16;
				++offset;
				int paletteMid = paletteHigh | (bytes[offset] & 255) << 8;
				++offset;
				int paletteIndex = paletteMid | bytes[offset] & 255;
				animation.frames[frameIndex] = Tile.createBlank(x, y, tileWidth, tileHeight, paletteIndex);
			}
			else
			{
				++offset;
				int uHigh = (bytes[offset] & 255) << 4;
				++offset;
				int u = uHigh | (bytes[offset] & 240) >> 4;
				int vHigh = (bytes[offset] & 15) << 8;
				++offset;
				int v = vHigh | bytes[offset] & 255;
				++offset;
				byte shade = bytes[offset];
				animation.frames[frameIndex] = Tile.create((DrawableImage)Cache.getObject(imageId), x, y, tileWidth, tileHeight, u, v, shade);
			}
		}

		int tileCount;
		// Bits 9 to 15 give up to 127 pairs, stored flat as two shorts each; the first value gets
		// its sign from the unmasked byte, the second from the 12-bit extension.
		if ((tileCount = (animation.flags & '\ufe00') >> 9) > 0)
		{
			int index = -1;
			animation.tiles = new short[tileCount << 1];

			for (int tileIndex = 0; tileIndex < tileCount; ++tileIndex)
			{
				short[] tiles = animation.tiles;
				++index;
				++offset;
				int high = bytes[offset] << 4;
				++offset;
				tiles[index] = (short)(high | (bytes[offset] & 240) >> 4);
				++index;
				int low = (bytes[offset] & 15) << 8;
				++offset;
				tiles[index] = (short)(low | bytes[offset] & 255);
				if ((tiles[index] & 2048) != 0)
				{
					tiles[index] |= 61440;
				}
			}
		}

		return animation;
	}

	final void draw(int x, int y, int width, int height, byte shade, byte transform)
	{
		// Odd transform values exchange the axes, as the switch below shows, so the fill swaps
		// width and height.
		if (this.color != 16711935)
		{
			if ((transform & 1) != 0)
			{
				Draw.fillRectColor(Draw.originX, Draw.originY, height, width, this.color);
			}
			else
			{
				Draw.fillRectColor(Draw.originX, Draw.originY, width, height, this.color);
			}
		}

		Rect clip = Draw.tmpRectC;
		Rect tile = Draw.tmpRectD;
		Tile piece = null;
		int repeating = 0;
		int tileX = 0;
		int tileY = 0;
		short stepX = 0;
		short stepY = 0;

		int count;
		if ((count = this.flags & 63) == 63)
		{
			// A single frame repeated to cover the whole area
			repeating = 1;
			stepX = ((piece = this.frames[0]).paletteIndex & 1) != 0 ? piece.height : piece.width;
			stepY = (piece.paletteIndex & 1) != 0 ? piece.width : piece.height;
			short baseX;
			// Aligns the grid so tileX is the last step from the frame's position not right of x:
			// base 10, x 3, step 4 gives 10 - 2*4 = 2. count is columns times rows rounded up, so
			// x 3, width 10 needs 3 columns.
			tileX = (baseX = piece.surface != null ? piece.u : piece.x) - ((baseX - x) / stepX + ((baseX - x) % stepX > 0 ? 1 : 0)) * stepX;
			short baseY;
			tileY = (baseY = piece.surface != null ? piece.v : piece.y) - ((baseY - y) / stepY + ((baseY - y) % stepY > 0 ? 1 : 0)) * stepY;
			count = ((x + width - tileX) / stepX + ((x + width - tileX) % stepX > 0 ? 1 : 0)) * ((y + height - tileY) / stepY + ((y + height - tileY) % stepY > 0 ? 1 : 0));
		}

		for (int index = 0; index < count; ++index)
		{
			if (repeating == 0)
			{
				tileX = (piece = this.frames[index]).surface != null ? piece.u : piece.x;
				tileY = piece.surface != null ? piece.v : piece.y;
				// Bit 0 of paletteIndex swaps a piece's width and height when measuring its
				// footprint.
				stepX = (piece.paletteIndex & 1) != 0 ? piece.height : piece.width;
				stepY = (piece.paletteIndex & 1) != 0 ? piece.width : piece.height;
			}

			// A non-repeating piece is drawn only when its rectangle overlaps the target; repeated
			// ones cover it by construction.
			if (repeating != 0 || (x < tileX + stepX && y < tileY + stepY && x + width > tileX && y + height > tileY))
			{
				clip.set(x, y, width, height);
				tile.set(tileX, tileY, stepX, stepY);
				Rect.intersect(tile, clip, tile);
				int dx = 0;
				int dy = 0;

				// dx and dy place the clipped piece relative to the target's corner in output
				// space: target x 0, width 16 and a piece spanning 4 to 8 give dx 4 for transform
				// 0 and 16 - 8 = 8 for transform 4, which mirrors across x.
				switch (transform)
				{
					case 0:
						dx = tile.x - x;
						dy = tile.y - y;
						break;
					case 1:
						dx = y + height - (tile.y + tile.height);
						dy = tile.x - x;
						break;
					case 2:
						dx = x + width - (tile.x + tile.width);
						dy = y + height - (tile.y + tile.height);
						break;
					case 3:
						dx = tile.y - y;
						dy = x + width - (tile.x + tile.width);
						break;
					case 4:
						dx = x + width - (tile.x + tile.width);
						dy = tile.y - y;
						break;
					case 5:
						dx = y + height - (tile.y + tile.height);
						dy = x + width - (tile.x + tile.width);
						break;
					case 6:
						dx = tile.x - x;
						dy = y + height - (tile.y + tile.height);
						break;
					case 7:
						dx = tile.y - y;
						dy = tile.x - x;
				}

				Draw.translate(dx, dy);
				piece.draw(tile.x - tileX, tile.y - tileY, tile.width, tile.height, shade, transform);
				Draw.translate(-dx, -dy);
			}

			// Past the right edge, the column restarts at the aligned left position and the row
			// moves down one step.
			if (repeating != 0 && (tileX += stepX) >= x + width)
			{
				short baseX;
				tileX = (baseX = piece.surface != null ? piece.u : piece.x) - ((baseX - x) / stepX + ((baseX - x) % stepX > 0 ? 1 : 0)) * stepX;
				tileY += stepY;
			}
		}
	}
}
