/*
 * Behaviorless container; classes in this package reach every field, other packages only the
 * public arrays.
 */
package unnamed;

public final class TileSet
{
    short stride;
    byte type;
    byte[] ids;
    byte layer;
    short startId;
    short endId;
    short columns;
    short count;
    short rows;
    Header[] items;
    public int[] offsets;
    public Header[] frames;
    public byte[] colors;
    public byte[] pixels;
    byte[] masks;
    byte[] extra;
}
