package unnamed;

/**
 * Color triplet.
 */
public final class Color
{
	/** Red component. */
    public byte red;
    
    /** Green component. */
    public byte green;
    
    /** Blue component. */
    public byte blue;
}
