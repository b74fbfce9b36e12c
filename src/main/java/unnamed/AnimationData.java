/*
 * Holds animation pixel, palette and frame arrays under Entity type code -1.
 */
package unnamed;

final class AnimationData extends Entity {
   byte format;
   byte[] pixels;
   byte[] palette;
   short[][] frames;
   byte[] keys;
   byte[] indices;
   short[] offsets;

   protected AnimationData() {
      super((byte)-1);
   }
}
