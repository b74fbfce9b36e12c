package unnamed;

import com.garsazo.dotama.bootstrap.AEEMidlet;

/** Static helpers behind the type-9 natives and base properties: runtime flags, byte packing, debug output. */
public final class ByteUtil {

	/** Set by Engine when the splash ends; keys and key events are passed on only while it is set. */
	public static boolean ready;
	public static boolean showSplash;
	public static boolean flagA;
	public static boolean flagB;

	/**
	 * Returns the application property with the given name, or null when it is not set.
	 */
	public static Entity getAppProperty(TextString name) {
		String value = AEEMidlet.instance.getAppProperty(name.getText());
		return value == null ? null : new TextString(value);
	}

	public static void print(TextString text) {
		System.out.print(text.getText());
	}

	public static void println(TextString text) {
		System.out.println(text.getText());
	}

	/**
	 * Writes the low n bytes of value into b at off, big-endian.
	 */
	public static void writeBigEndian(int value, int n, byte[] b, int off) {
		// Fills from the last byte backwards, so 0x1234 with n 2 gives 0x12 then 0x34; higher
		// bytes are dropped and n 0 writes nothing.
		while (--n >= 0) {
			b[off + n] = (byte) value;
			value >>= 8;
		}
	}

	/**
	 * Reads n bytes from b at off as a big-endian int.
	 */
	public static int readBigEndian(byte[] b, int off, int n) {
		int value = 0;
		for (int i = 0; i < n; i++) {
			// Masking stops a negative byte from sign-extending; with n above 4 the first bytes
			// shift out.
			value = (value << 8) | (b[off + i] & 0xff);
		}
		return value;
	}

	public static void arraycopy(Object src, int srcPos, Object dst, int dstPos, int length) {
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	/**
	 * Reads 4 bytes from b at off as a big-endian int.
	 */
	public static int readInt(byte[] b, int off) {
		return readBigEndian(b, off, 4);
	}

	/**
	 * Integer square root: the largest r with r * r <= n, and 0 for n below 1.
	 */
	public static int isqrt(int n) {
		int r = 0;
		for (int bit = 1 << 15; bit != 0; bit >>= 1) {
			// Comparing with n / (r + bit) avoids squaring, so nothing overflows; for n 10, 3 is
			// kept and 4 fails since 10 / 4 is 2.
			if (r + bit <= n / (r + bit)) r += bit;
		}
		return r;
	}
}
