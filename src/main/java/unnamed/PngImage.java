/*
 * Builds a drawable image from PNG bytes, optionally decoding it with a replacement palette while
 * leaving the source bytes as they were. When the first palette byte has bit 1 set, fromPng finds
 * the PLTE chunk, overwrites its data and CRC with the bytes that follow in palette, decodes, and
 * copies the original bytes back. draw hands the image to Draw unless alpha is 0.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PngImage extends DrawableImage {
   protected Image image;

   public static PngImage fromPng(byte[] data, int offset, int length, byte[] palette, int paletteOffset) {
      PngImage result = new PngImage();
      byte flags;
      if (((flags = palette[paletteOffset]) & 1) != 0) {
         // Find the PLTE chunk after the 8-byte PNG signature
         int end = offset + length;
         // Each chunk is a 4-byte length, a 4-byte type, its data and a 4-byte CRC.
         int chunk = offset + 8;
         int found;
         while (true) {
            if (chunk >= end) {
               found = -1;
               break;
            }

            // Compares the type bytes, from chunk + 4 onward, with paletteTag.
            int pos = chunk + 3;
            int matched = -1;
            while (matched < 3) {
               ++pos;
               byte value = data[pos];
               ++matched;
               if (value != paletteTag[matched]) {
                  break;
               }
            }

            if (matched == 3) {
               found = chunk;
               break;
            }

            // Skips length + 12 bytes for the length field, type, data and CRC. For example, a
            // 13-byte chunk at 8 leads to the next chunk at 33.
            chunk += ByteUtil.readInt(data, chunk) + 12;
         }

         // Swap in the replacement palette data and CRC, decode, then restore the original bytes
         int chunkStart = found;
         // This span is the data plus the CRC. The replacement must have exactly this length and
         // starts at palette[paletteOffset + 1].
         int size = ByteUtil.readInt(data, chunkStart) + 4;
         chunkStart += 8;
         byte[] saved = new byte[size];
         System.arraycopy(data, chunkStart, saved, 0, size);
         ++paletteOffset;
         System.arraycopy(palette, paletteOffset, data, chunkStart, size);
         result.image = Image.createImage(data, offset, length);
         System.arraycopy(saved, 0, data, chunkStart, size);
      } else {
         result.image = Image.createImage(data, offset, length);
      }

      result.width = (short)result.image.getWidth();
      result.height = (short)result.image.getHeight();
      return result;
   }

   final void draw(int x, int y, int w, int h, byte alpha, byte mode) {
      // Fully transparent draws are skipped.
      if (alpha == 0) {
         return;
      }

      Draw.drawSpriteRegion(this, x, y, w, h, mode, Draw.originX, Draw.originY);
   }

   private static final byte[] paletteTag = new byte[]{80, 76, 84, 69};
}
