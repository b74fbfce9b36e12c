package unnamed;

import java.io.InputStream;

// configuration data constant pool implementation
public final class ConfigLoader
{
	public static Object[] constants;
	
	// loads the configuration data (binary file)
	public static void load()
	{
		try
		{
			constants = new Object[7];
			InputStream in;
			if ((in = "".getClass().getResourceAsStream("/cfg")) == null) return;
			// The first two bytes give the data length, low byte first. For example, 0x34 0x12
			// gives 0x1234 bytes.
			byte[] buffer = new byte[(in.read() & 0xff) | ((in.read() & 0xff) << 8)];
			// read file data; read may return fewer bytes, so it loops until the buffer is full
			for (int offset = 0; offset < buffer.length; offset += in.read(buffer, offset, buffer.length - offset)) {
			}
			in.close();
			int index = 0, i, j, k;
			// get the record count
			index++;
			// Data byte 0 is the record count. Each record has an index byte and a type byte, and
			// the index must be below 7.
			i = buffer[0] & 0xff;
			while (i-- > 0)
			{
				// get the index
				j = buffer[index++] & 0xff;
				switch (buffer[index++])
				{
				case 0:
					k = buffer[index++];
					constants[j] = new Byte((byte)k);
					break;
				case 2:
					// Type 2 is a 4-byte little-endian int. Type 3 is a 2-byte little-endian
					// length followed by that many string bytes.
					k = (buffer[index++] & 0xff) | ((buffer[index++] & 0xff) << 8) | ((buffer[index++] & 0xff) << 16) | (buffer[index++] << 24);
					constants[j] = new Integer(k);
					break;
				case 1:
				case 4:
					k = (short)((buffer[index++] & 0xff) | ((buffer[index++] & 0xff) << 8));
					constants[j] = new Short((short)k);
					break;
				case 3:
					k = (buffer[index++] & 0xff) | ((buffer[index++] & 0xff) << 8);
					constants[j] = new String(buffer, index, k);
					index += k;
					break;
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
}
