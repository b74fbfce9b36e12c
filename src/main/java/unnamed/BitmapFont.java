/*
 * Draws and measures text either through a platform Font, when one is set, or through a glyph
 * table parsed by readFontData whose glyphs are sprite regions cut from a PngImage. indexOf is the
 * shared lookup for charWidth, stringWidth and drawText, and all three fall back to defaultWidth
 * for characters missing from the table. Bearing arrays exist only when flag bit 1 is set, and the
 * measuring and drawing code switches its spacing rules on that same bit.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
	TileData Format:
	- byte flags (bit 0: wide chars, bit 1: bearings)
	- byte glyphCountLo, glyphCountHi (little-endian)
	- per glyph:
	  - byte charIndexLo, charIndexHi (if wide chars)
	  - byte charIndex (if narrow chars)
	  - byte advance
	  - byte leftBearing (if bearings flag)
	  - byte rightBearing (if bearings flag)
	  - byte spriteCount
	  - per sprite: 6 bytes (srcX, srcY, w, h, destX, destY)
*/
public final class BitmapFont extends Entity {

	public Font font;
	public byte height;
	public byte baseline;
	public byte letterSpacing;
	public byte defaultWidth;
	public int color;
	public PngImage graphics;
	public TileData fontData;

	public BitmapFont() {
		super((byte) 4);
	}

	/**
	 * Parses the layout in the block comment above, starting at pos; pos is a local copy, so the
	 * caller is not told how many bytes were consumed. leftBearing and rightBearing stay null
	 * unless flag bit 1 is set.
	 */
	public static TileData readFontData(byte[] data, int pos) {
		TileData fd = new TileData();
		fd.flags = data[pos++];
		// Little-endian: bytes 0x2C then 0x01 give 0x2C | 0x100 = 300 glyphs.
		int glyphCount = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
		fd.chars = new char[glyphCount];
		fd.advances = new byte[glyphCount];
		if ((fd.flags & 2) != 0) {
			fd.leftBearing = new byte[glyphCount];
			fd.rightBearing = new byte[glyphCount];
		}
		fd.glyphData = new byte[glyphCount][];
		for (int i = 0; i < glyphCount; i++) {
			int ch = data[pos++] & 0xFF;
			if ((fd.flags & 1) != 0) {
				// With flag bit 0 the high byte follows the low byte, so characters above 255 can
				// be stored.
				ch |= (data[pos++] & 0xFF) << 8;
			}
			fd.chars[i] = (char) ch;
			fd.advances[i] = data[pos++];
			if ((fd.flags & 2) != 0) {
				fd.leftBearing[i] = data[pos++];
				fd.rightBearing[i] = data[pos++];
			}
			// The count is read unsigned and each sprite takes six bytes, so three sprites copy 18
			// bytes and move pos past them.
			int spriteCount = data[pos++] & 0xFF;
			int dataLen = spriteCount * 6;
			fd.glyphData[i] = new byte[dataLen];
			System.arraycopy(data, pos, fd.glyphData[i], 0, dataLen);
			pos += dataLen;
		}
		return fd;
	}

	/**
	 * Binary search over fontData.chars, so the table must be sorted ascending or lookups miss. An
	 * empty table gives hi = -1, and the method returns -1 at once. U+0153 is looked up as U+009C.
	 */
	private int indexOf(char ch) {
		if (ch == '\u0153') {
			ch = '\u009c';
		}
		int lo = 0;
		int hi = fontData.chars.length - 1;
		int mid = (lo + hi) >> 1;
		while (lo <= hi) {
			char pivot = fontData.chars[mid];
			if (pivot == ch) {
				return mid;
			}
			if (pivot < ch) {
				lo = mid + 1;
			} else if (pivot > ch) {
				hi = mid - 1;
			}
			mid = (lo + hi) >> 1;
		}
		return -1;
	}

	public final int charWidth(char ch) {
		if (font != null) return font.charWidth(ch);
		int idx = indexOf(ch);
		if (idx < 0) {
			return defaultWidth;
		}
		return fontData.advances[idx];
	}

	/**
	 * A single character is measured by charWidth, which ignores bearings. Without bearings the
	 * width is the sum of advances plus letterSpacing between characters: "ab" with advances 5 and
	 * 6 and spacing 1 gives 5 + 6 + 1 = 12.
	 */
	public final int stringWidth(TextString ts) {
		String str = ts.getText();
		if (font != null) {
			return font.stringWidth(str);
		}
		int len = str.length();
		if (len == 0) return 0;
		if (len == 1) return charWidth(str.charAt(0));
		if ((fontData.flags & 2) == 0) {
			int width = 0;
			for (int i = 0; i < len; i++) {
				int idx = indexOf(str.charAt(i));
				width += (idx < 0 ? defaultWidth : fontData.advances[idx]);
			}
			return width + letterSpacing * (len - 1);
		}
		// With bearings, the first character counts left plus right bearing, middle characters
		// their right bearing, and the last character its advance minus its left bearing.
		int idx = indexOf(str.charAt(0));
		int width = (idx < 0 ? defaultWidth : (fontData.leftBearing[idx] + fontData.rightBearing[idx]));
		for (int i = 1; i < len - 1; i++) {
			idx = indexOf(str.charAt(i));
			width += (idx < 0 ? defaultWidth : fontData.rightBearing[idx]);
		}
		idx = indexOf(str.charAt(len - 1));
		width += (idx < 0 ? defaultWidth : (fontData.advances[idx] - fontData.leftBearing[idx]));
		return width + letterSpacing * (len - 1);
	}

	public final void drawText(TextString ts, int x, int y) {
		String str = ts.getText();
		// Coordinates are relative to Draw's current origin, which render shifts for each widget.
		x += Draw.originX;
		y += Draw.originY;
		if (font != null) {
			Draw.graphics.setColor(this.color);
			Draw.graphics.setFont(font);
			Draw.graphics.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int len = str.length();
		boolean hasBearings = (fontData.flags & 2) != 0;
		// The pen starts after the first glyph's left bearing so that stringWidth and the drawn
		// glyphs line up.
		if (hasBearings && len > 0) {
			int idx = indexOf(str.charAt(0));
			x += (idx < 0 ? 0 : (int) fontData.leftBearing[idx]);
		}
		// Sprite destination offsets are relative to the baseline, not to the top.
		y += baseline;
		for (int i = 0; i < len; i++) {
			int idx = indexOf(str.charAt(i));
			if (idx < 0) {
				// A missing glyph is drawn as a red box from the top down to the baseline,
				// defaultWidth wide.
				Draw.fillRectColor(x, y - baseline, defaultWidth, baseline, 0xFF0000);
				x += defaultWidth + letterSpacing;
			} else {
				byte[] sprites = fontData.glyphData[idx];
				int j = 0;
				while (j < sprites.length) {
					int sx = sprites[j] & 0xFF;
					int sy = sprites[j + 1] & 0xFF;
					// Width and height are read as signed bytes, while the source coordinates are
					// masked to the range 0 to 255.
					int sw = sprites[j + 2];
					int sh = sprites[j + 3];
					int dx = x + sprites[j + 4];
					int dy = y + sprites[j + 5];
					Draw.drawSpriteRegion(graphics, sx, sy, sw, sh, 0, dx, dy);
					j += 6;
				}
				// The pen advances by the right bearing when bearings exist, otherwise by the
				// advance, plus letterSpacing in both cases.
				x += (hasBearings ? fontData.rightBearing[idx] : fontData.advances[idx]) + letterSpacing;
			}
		}
	}

}
