/*
 * A data-only entity of type -1 whose package-visible arrays hold chars, advances, bearings and
 * per-entry byte data.
 */
package unnamed;

public final class TileData extends Entity
{
    byte   flags;
    char[] chars;
    byte[] advances;
    byte[] leftBearing;
    byte[] rightBearing;
    byte[][] glyphData;
    
    protected TileData() {
        super((byte) -1);
    }
}
