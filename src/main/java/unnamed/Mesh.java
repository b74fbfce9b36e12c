/*
 * Behaviorless holder tying a Header and numeric id to raw data.
 */
package unnamed;

public final class Mesh
{
    public Header info;
    
    public int id;
    
    byte[] data;
    
    int[] palette;
}
