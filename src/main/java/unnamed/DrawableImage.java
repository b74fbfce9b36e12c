/*
 * Base of drawable images: a width and height plus a draw call, under Entity type 5.
 */
package unnamed;

public abstract class DrawableImage extends Entity {
   public short width;
   public short height;

   abstract void draw(int x, int y, int w, int h, byte alpha, byte mode);

   protected DrawableImage() {
      super((byte)5);
   }
}
