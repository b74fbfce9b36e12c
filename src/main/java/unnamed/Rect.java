/*
 * Axis-aligned rectangle stored as short fields and registered as an Entity, with in-place moves
 * and alignment plus static tests and set operations that write into a caller-supplied dest.
 */
package unnamed;

public final class Rect extends Entity {

	public short x;
	public short y;
	public short width;
	public short height;

	public Rect(int x, int y, int w, int h) {
		// type tag passed to the id allocator
		super((byte) 7);

		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) w;
		this.height = (short) h;
	}

	public Rect(Rect r) {
		this(r.x, r.y, r.width, r.height);
	}

	public final void translate(int cx, int cy) {
		if (cx != 0) this.x += cx;
		if (cy != 0) this.y += cy;
	}

	public final void alignCenterX(Rect rcOther, boolean zeroOffset) {
		// Centres this inside rcOther; zeroOffset gives a position relative to rcOther's origin.
		// Widths 100 and 40 give an offset of 30.
		this.x = (short)((zeroOffset? 0 : rcOther.x) + ((rcOther.width - this.width) >> 1));
	}

	public final void alignCenterY(Rect rcOther, boolean zeroOffset) {
		this.y = (short)((zeroOffset? 0 : rcOther.y) + ((rcOther.height - this.height) >> 1));
	}

	public final boolean isEmpty() {
		return (this.width <= 0 || this.height <= 0);
	}

	public final void set(int x, int y, int w, int h) {
		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) w;
		this.height = (short) h;
	}

	public final void setFrom(Rect r) {
		this.x = r.x;
		this.y = r.y;
		this.width = r.width;
		this.height = r.height;
	}

	public static boolean intersects(Rect rc1, Rect rc2) {
		// Edges that merely touch count as intersecting, e.g. x=0 width 10 against x=10.
		return (
			rc1.y + rc1.height >= rc2.y
			&& rc1.y <= rc2.y + rc2.height
			&& rc1.x + rc1.width >= rc2.x
			&& rc1.x <= rc2.x + rc2.width
		);
	}

	/**
	 * True when rc1 lies wholly inside rc2.
	 */
	public static boolean contains(Rect rc1, Rect rc2) {
		return (
			rc2.x <= rc1.x
			&& rc2.y <= rc1.y
			&&	rc2.x + rc2.width >= rc1.x + rc1.width
			&& rc2.y + rc2.height >= rc1.y + rc1.height
		);
	}

	public static boolean intersect(Rect dest, Rect rc1, Rect rc2) {
		// the internal arithmetic is done here
		// through int to ensure signed results
		int tx1 = rc1.x + rc1.width - rc2.x;
		// Overlap per axis is the smallest of the two cross distances and both sizes: rc1
		// (0,0,10,10) and rc2 (5,2,10,4) give width 5, height 4 at (5,2).
		int tx2 = rc2.x + rc2.width - rc1.x;

		tx1 = (tx1 < tx2)? tx1 : tx2;
		tx1 = (tx1 < rc1.width)? tx1 : rc1.width;
		tx1 = (tx1 < rc2.width)? tx1 : rc2.width;
		dest.width = (short)((tx1 > 0)? tx1 : 0);

		tx1 = rc1.y + rc1.height - rc2.y;
		tx2 = rc2.y + rc2.height - rc1.y;

		tx1 = (tx1 < tx2)? tx1 : tx2;
		tx1 = (tx1 < rc1.height)? tx1 : rc1.height;
		tx1 = (tx1 < rc2.height)? tx1 : rc2.height;
		dest.height = (short)((tx1 > 0)? tx1 : 0);

		// With no overlap only the size is cleared; dest keeps its old position.
		if (dest.width == 0 || dest.height == 0) {
			dest.height = dest.width = 0;
			return false;
		}
		else {
			dest.x = (rc1.x > rc2.x)? rc1.x : rc2.x;
			dest.y = (rc1.y > rc2.y)? rc1.y : rc2.y;
			return true;
		}
	}

	public static void union(Rect dest, Rect rc1, Rect rc2) {
		// Empty inputs are ignored, so two empty rectangles copy rc2.
		if (rc1.isEmpty()) {
			dest.setFrom(rc2);
			return;
		}
		else if (rc2.isEmpty()) {
			dest.setFrom(rc1);
			return;
		}

		// the sums are computed as int and
		// narrowed back to short afterwards
		int tx1 = rc1.x + rc1.width;
		int tx2 = rc2.x + rc2.width;
		int ty1 = rc1.y + rc1.height;
		int ty2 = rc2.y + rc2.height;

		// Width and height first hold the far edges, and the origin is subtracted below:
		// (0,0,10,10) with (5,20,10,5) gives (0,0,15,25).
		dest.width = (short)((tx1 >= tx2)? tx1 : tx2);
		dest.height = (short)((ty1 >= ty2)? ty1 : ty2);
		dest.x = (rc1.x <= rc2.x)? rc1.x : rc2.x;
		dest.y = (rc1.y <= rc2.y)? rc1.y : rc2.y;
		dest.width -= dest.x;
		dest.height -= dest.y;
	}

}
