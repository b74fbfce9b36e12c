/*
 * Wraps a Java String as an Entity of type 8 and forwards most queries to that String. Methods
 * that change text return a new TextString, except append, which replaces this object's text.
 * fromBytes decodes stored text in two formats, and replace does its own non-overlapping,
 * left-to-right substitution.
 */
package unnamed;

public final class TextString extends Entity {
   private String text;
   /**
    * Scratch space shared by all fromBytes calls; it grows when a string needs more room and is
    * reused afterwards.
    */
   private static char[] buffer = new char[32];

   public final String getText() {
      return this.text;
   }

   private TextString() {
      super((byte)8);
   }

   public static TextString fromBytes(byte[] data, int offset, int length) {
      TextString result = new TextString();
      // Takes the format byte off the count.
      --length;
      // First byte selects plain bytes (0) or little-endian UTF-16 characters
      if (data[offset] == 0) {
         // Plain bytes decode with the platform's default encoding.
         result.text = new String(data, ++offset, length);
      } else {
         int count;
         // count is the number of whole byte pairs, and an odd last byte is ignored. For example,
         // length 6 becomes 5, giving 2 chars.
         if ((count = length >> 1) > buffer.length) {
            buffer = new char[count];
         }

         for(int i = 0; i < count; ++i) {
            // Only the low byte is masked, because sign bits from the high byte fall outside the
            // 16 bits the char cast keeps. For example, 0x41 0x00 gives 'A'.
            buffer[i] = (char)(data[++offset] & 255 | data[++offset] << 8);
         }

         // Only the first count chars are used, so leftovers from an earlier, longer call do not
         // matter.
         result.text = new String(buffer, 0, count);
      }

      return result;
   }

   public TextString(String text) {
      super((byte)8);
      this.text = text;
   }

   public TextString(TextString other) {
      super((byte)8);
      // Builds a separate String with the same characters.
      this.text = new String(other.text);
   }

   public TextString(byte[] bytes) {
      super((byte)8);
      // Uses the platform's default encoding.
      this.text = new String(bytes);
   }

   public TextString(char[] chars) {
      super((byte)8);
      this.text = new String(chars);
   }

   public TextString(int value) {
      super((byte)8);
      this.text = "" + value;
   }

   public TextString(boolean value) {
      super((byte)8);
      this.text = "" + value;
   }

   public TextString(byte value) {
      super((byte)8);
      this.text = "" + value;
   }

   public TextString(short value) {
      super((byte)8);
      this.text = "" + value;
   }

   public TextString(char value) {
      super((byte)8);
      this.text = "" + value;
   }

   public final int length() {
      return this.text.length();
   }

   /**
    * Follows String.compareTo: negative, zero or positive.
    */
   public final int compareTo(TextString other) {
      return this.text.compareTo(other.text);
   }

   public final int indexOf(char ch) {
      return this.text.indexOf(ch);
   }

   public final int indexOf(char ch, int from) {
      return this.text.indexOf(ch, from);
   }

   public final int indexOf(TextString other, int from) {
      return this.text.indexOf(other.text, from);
   }

   public final TextString substring(int begin) {
      return new TextString(this.text.substring(begin));
   }

   public final TextString substring(int begin, int end) {
      return new TextString(this.text.substring(begin, end));
   }

   public final void append(TextString other) {
      // Unlike the other text methods, this changes the object in place.
      this.text = this.text + other.text;
   }

   public final byte[] getBytes() {
      return this.text.getBytes();
   }

   public final char[] toCharArray() {
      return this.text.toCharArray();
   }

   public final TextString toLowerCase() {
      return new TextString(this.text.toLowerCase());
   }

   public final TextString toUpperCase() {
      return new TextString(this.text.toUpperCase());
   }

   public final TextString trim() {
      return new TextString(this.text.trim());
   }

   public final char charAt(int index) {
      return this.text.charAt(index);
   }

   public final TextString replace(TextString target, TextString replacement) {
      int pos = 0;
      int count = 0;
      int length = this.text.length();
      int targetLength = target.text.length();
      int replacementLength = replacement.text.length();
      // length / targetLength bounds how many non-overlapping matches can fit. For example, 10
      // chars and a 3-char target allow 3.
      int[] positions = new int[length / targetLength];

      while (pos < length) {
         int found;
         if ((found = this.text.indexOf(target.text, pos)) == -1) {
            pos = length;
         } else {
            positions[count++] = found;
            // The search resumes after each match, so matches never overlap. For example, aaaa
            // with target aa matches at 0 and 2.
            pos = found + targetLength;
         }
      }

      if (count == 0) {
         // With no match, the result is a copy, not this object.
         return new TextString(this);
      } else {
         char[] source = this.text.toCharArray();
         char[] insert = replacement.text.toCharArray();
         // Each match changes the length by replacementLength - targetLength. For example, aaaa
         // with aa replaced by b gives 4 + (1 - 2) * 2 = 2, which is bb.
         char[] result = new char[length + (replacementLength - targetLength) * count];
         int writePos = 0;
         int readPos = 0;

         for(int k = 0; k < count; ++k) {
            // Copies the text between the previous match's end and this match, then the
            // replacement.
            System.arraycopy(source, readPos, result, writePos, positions[k] - readPos);
            writePos += positions[k] - readPos;
            System.arraycopy(insert, 0, result, writePos, replacementLength);
            writePos += replacementLength;
            readPos = positions[k] + targetLength;
         }

         // Copies whatever follows the last match.
         if (readPos < length) {
            System.arraycopy(source, readPos, result, writePos, length - readPos);
         }

         return new TextString(new String(result, 0, result.length));
      }
   }
}
