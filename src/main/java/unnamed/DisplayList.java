/*
 * Records drawing commands into a flat short array, each command an opcode followed by its
 * operands, while images, text strings and fonts sit in a side object array and are referred to by
 * index. Groups nest through a link chain: pc holds the link slot of the open group, appendGroup
 * pushes a group and endGroup pops back to the enclosing one. appendClip reads the open group's
 * rect, so a group must be open; reset therefore always opens a root group covering width by
 * height. update hands the clip rect to Interpreter.release.
 */
package unnamed;

public final class DisplayList extends Entity
{
    public short[]   data;
    public int       size;
    /**
     * Always equals data.length; grow keeps the two in step.
     */
    private int      capacity;
    protected Object[] objects;
    private short      objectCount;
    private short      objectCapacity; 
    private final int  width;
    private final int  height; 
    /**
     * Index of the open group's link slot, -1 before the root group exists; the root group's link
     * stores that -1, so ending the root sets pc back to -1.
     */
    protected int    pc;
    public   Rect    clip;
    
    protected final void update() {
        Interpreter.release(clip);
    }
    
    public DisplayList(final int width, final int height) {
        super((byte) 6);
        capacity = 128;
        data = new short[capacity];
        objectCapacity = 16;
        objects = new Object[objectCapacity];
        this.width = width;
        this.height = height;
        reset();
    }
    
    public final void reset() {
        // Only object references are dropped so they can be collected; old shorts in data stay and
        // are overwritten because size restarts at 0.
        for (int i = 0; i < objectCount; ++i) {
            objects[i] = null;
        }
        objectCount = 0;
        size = 0;
        pc = -1;
        clip = null;
        Draw.tmpRectC.set(0, 0, width, height);
        appendGroup(0, 0, Draw.tmpRectC);
    }
    
    /**
     * Adds 128 shorts whatever amount is passed; no single append needs more than 10, so one step
     * covers it.
     */
    private void grow(final int amount) {
        final short[] data = new short[capacity + 128];
        System.arraycopy(this.data, 0, data, 0, capacity);
        this.data = data;
        capacity = this.data.length;
    }
    
    /**
     * Object storage grows by 16 entries at a time; the returned index is what the command stores
     * in data.
     */
    private short addObject(final Object o) {
        if (objectCount == objectCapacity) {
            final Object[] objects = new Object[objectCapacity + 16];
            System.arraycopy(this.objects, 0, objects, 0, objectCapacity);
            this.objects = objects;
            objectCapacity += 16;
        }
        this.objects[objectCount] = o;
        return objectCount++;
    }
    
    public final void appendImage(final DrawableImage drawableImage, final int x, final int y, final byte mode, final byte variant) {
        if (size + 6 > capacity) {
            grow(128);
        }
        data[size++] = 0;
        data[size++] = addObject(drawableImage);
        // Coordinates are cast to short, so values outside -32768..32767 wrap.
        data[size++] = (short)x;
        data[size++] = (short)y;
        data[size++] = mode;
        data[size++] = variant;
    }
    
    /**
     * Fill is opcode 3, followed by x, y, width, height.
     */
    public final void appendFill(final int x, final int y, final int width, final int height) {
        if (size + 5 > capacity) {
            grow(128);
        }
        data[size++] = 3;
        data[size++] = (short)x;
        data[size++] = (short)y;
        data[size++] = (short)width;
        data[size++] = (short)height;
    }
    
    /**
     * Line is opcode 1, followed by both endpoints.
     */
    public final void appendLine(final int x1, final int y1, final int x2, final int y2) {
        if (size + 5 > capacity) {
            grow(128);
        }
        data[size++] = 1;
        data[size++] = (short)x1;
        data[size++] = (short)y1;
        data[size++] = (short)x2;
        data[size++] = (short)y2;
    }
    
    /**
     * Rect outline is opcode 2, with the same four operands as a fill.
     */
    public final void appendRect(final int x, final int y, final int width, final int height) {
        if (size + 5 > capacity) {
            grow(128);
        }
        data[size++] = 2;
        data[size++] = (short)x;
        data[size++] = (short)y;
        data[size++] = (short)width;
        data[size++] = (short)height;
    }
    
    /**
     * Text is opcode 4 and stores two object indices, the string and then the font, ahead of x and
     * y.
     */
    public final void appendText(final TextString textString, final BitmapFont bitmap, final int x, final int y) {
        if (size + 5 > capacity) {
            grow(128);
        }
        data[size++] = 4;
        data[size++] = addObject(textString);
        data[size++] = addObject(bitmap);
        data[size++] = (short)x;
        data[size++] = (short)y;
    }
    
    public final void appendClip(final int x, final int y, final int width, final int height) {
        // Clips the rectangle to the current group's rect, stored at pc+3 to pc+6.
        Draw.tmpRectC.set(data[pc + 3], data[pc + 4], data[pc + 5], data[pc + 6]);
        // The stored clip is whatever Rect.intersect leaves in tmpRectD, so a clip never reaches
        // outside the group.
        Draw.tmpRectD.set(x, y, width, height);
        Rect.intersect(Draw.tmpRectD, Draw.tmpRectD, Draw.tmpRectC);
        if (size + 5 > capacity) {
            grow(128);
        }
        data[size++] = 5;
        data[size++] = Draw.tmpRectD.x;
        data[size++] = Draw.tmpRectD.y;
        data[size++] = Draw.tmpRectD.width;
        data[size++] = Draw.tmpRectD.height;
    }
    
    public final void appendClip(final Rect rect) {
        appendClip(rect.x, rect.y, rect.width, rect.height);
    }
    
    /**
     * Splits the 32-bit value into two shorts, e.g. 0x00FF8040 becomes 0x00FF and 0x8040; a reader
     * must recombine the high and low halves.
     */
    public final void appendColor(final int value) {
        if (size + 3 > capacity) {
            grow(128);
        }
        data[size++] = 6;
        data[size++] = (short)(value >> 16);
        data[size++] = (short)value;
    }
    
    public final void appendGroup(final int x, final int y, final Rect rect) {
        if (size + 10 > capacity) {
            grow(128);
        }
        data[size++] = 7;
        // Group layout: the link to the previous pc, x, y, the rect x/y/width/height, then
        // 2 reserved shorts, making 10 with the opcode. pc points at the link.
        data[size] = (short)pc;
        pc = size++;
        data[size++] = (short)x;
        data[size++] = (short)y;
        data[size++] = rect.x;
        data[size++] = rect.y;
        data[size++] = rect.width;
        data[size++] = rect.height;
        // The two reserved shorts are skipped, not written, so after a reset they keep earlier
        // contents.
        size += 2;
    }
    
    public final void endGroup() {
        if (size + 1 > capacity) {
            grow(128);
        }
        data[size++] = 8;
        // Pops to the enclosing group by following the link; each call must pair with an earlier
        // appendGroup.
        pc = data[pc];
    }
}
