package unnamed;

/**
 * Standard MIDI file data whose channel volume settings can be scaled.
 */
public final class Outline extends Entity
{
	protected byte[] data;
	private short[] indices;
	private byte[] weights;
	
	// creates an empty instance
	protected Outline()
	{
		super((byte)-1);
	}
	
	// creates an instance from a copy of the given byte range
	public static Outline fromBytes(byte[] buffer, int offset, int length)
	{
		Outline shape = new Outline();
		shape.data = new byte[length];
		System.arraycopy(buffer, offset, shape.data, 0, length);
		// first pass counts the volume settings, second pass records them
		int count = shape.countEntries(false);
		shape.indices = new short[count];
		shape.weights = new byte[count];
		shape.countEntries(true);
		return shape;
	}
	
	// counts the channel volume events, optionally saving their positions and values
	private int countEntries(boolean saveData)
	{
		byte status = 0;
		int count = 0;
		// track count from the file header
		int tracks = (data[10] & 0xff) << 8 | data[11] & 0xff;
		int pos = 14;
		for (int t = 0; t < tracks; t++)
		{
			int tag = ByteUtil.readInt(data, pos);
			pos += 4;
			int length = ByteUtil.readInt(data, pos);
			pos += 4;
			if (tag != 0x4D54726B) // "MTrk"
			{
				// skip other chunks
				pos += length;
			}
			else
			{
				int end = pos + length;
				while (pos < end)
				{
					// skip the delta time
					while ((data[pos++] & 0x80) != 0) {}
					// a new status byte, otherwise running status
					if ((data[pos] & ~0x7f) != 0) status = data[pos++];
					switch (status)
					{
					case -16: case -9: break; // system exclusive
					case -1: pos++; break; // meta event type
					default:
						// With the channel nibble cleared, -64 (0xC0 program change) and -48 (0xD0
						// channel pressure) carry one data byte, and the others carry two.
						if ((status &= ~0xf) != -64 && status != -48)
						{
							// control change 7: channel volume
							if (status == -80 && data[pos] == 7)
							{
								pos++;
								if (saveData)
								{
									// The offset of the volume value byte is stored so applyScale
									// can overwrite it in place.
									indices[count] = (short)pos;
									weights[count] = data[pos];
								}
								pos++;
								count++;
								continue;
							}
							// two data bytes
							pos += 2;
							continue;
						}
						// program change or channel pressure: one data byte
						pos++;
						continue;
					}
					// variable length data
					int n = 0;
					do n = n << 7 | data[pos] & 0x7f; while ((data[pos++] & 0x80) != 0);
					pos += n;
				}
			}
		}
		return count;
	}
	
	// sets every channel volume to the given percentage of its original value
	protected final void applyScale(int scale)
	{
		for (int i = 0; i < indices.length; i++)
		{
			// The scale is a percentage of the original volume. For example, scale 50 on a weight
			// of 100 writes 50.
			data[indices[i]] = (byte)(scale * weights[i] / 100);
		}
	}
}
