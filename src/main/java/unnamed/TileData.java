package unnamed;

public final class TileData extends Entity
{
    byte   type;
    char[] chars;
    byte[] data;
    byte[] flags;
    byte[] extra;
    byte[][] rows;
    
    protected TileData() {
        super((byte) -1);
    }
}
