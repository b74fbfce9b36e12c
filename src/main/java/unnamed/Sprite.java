/*
 * Places a cached Animation as an entity of type 19 at an offset that updateFrame can drive along
 * a looping keyframe track. setPosition moves the anchor, updateBounds derives the drawn rect from
 * the animation's pivot, and render emits a clip and the image into a DisplayList. Subclasses use
 * the protected constructor and override handleTick, handleEvent, updateBounds and render.
 */
package unnamed;

public class Sprite extends Entity
{
    private short      id;
    public short[]     frames;
    public short       offsetX;
    public short       offsetY;
    public short       offsetZ;
    public boolean     visible;
    protected short[]  keyframes;
    protected Rect     bounds;
    protected short    posX;
    protected short    posY;
    protected boolean  changed;
    protected boolean  dirty;
    protected boolean  hasSegments;
    protected boolean  paused;
    
    public short getId() {
        return id;
    }
    
    protected short[] getFrames() {
        return frames;
    }
    
    /**
     * Uses bounds width without frames, otherwise the second-to-last frames entry, e.g. offsetX 10
     * with frames ending 32, 16 gives 42.
     */
    public final int getRight() {
        if (frames == null) {
            return offsetX + bounds.width;
        }
        return offsetX + frames[frames.length - 2];
    }
    
    public Sprite(final int animId, final int x, final int y, final int z) {
        super((byte) 19);
        id = (short)animId;
        // Cache.getObject must yield an Animation for animId, or the cast throws
        // ClassCastException.
        frames = ((Animation)Cache.getObject(animId)).tiles;
        offsetX = (short)x;
        offsetY = (short)y;
        offsetZ = (short)z;
        visible = true;
        bounds = new Rect(0, 0, 0, 0);
    }
    
    protected Sprite(final byte type) {
        super(type);
    }
    
    protected final boolean updateFrame(final int time) {
        if (keyframes == null) {
            return false;
        }
        // keyframes hold groups of (time / 16, x, y, z)
        final int localTime = time % ((keyframes[keyframes.length - 4] & 0xffff) << 4);
        int x = 0;
        int y = 0;
        int z = 0;
        int index = 4;
        // Finds the first group after the first whose start exceeds localTime.
        while (index < keyframes.length && (keyframes[index] & 0xffff) << 4 <= localTime) {
            index += 4;
        }
        int newX;
        int newY;
        int newZ;
        // Reached when no later group exists, as with a single group; its position is used without
        // interpolation.
        if (index == keyframes.length) {
            newX = keyframes[index - 3];
            newY = keyframes[index - 2];
            newZ = keyframes[index - 1];
        }
        else {
            index -= 4;
            final int startTime = (keyframes[index] & 0xffff) << 4;
            // Fraction is in 1/1024 units: start 0, next start 256 and localTime 64 give
            // (64<<10)/256 = 256, a quarter.
            final int fraction = (localTime - startTime << 10) / (((keyframes[index + 4] & 0xffff) << 4) - startTime);
            newX = Track.lerp(keyframes[index + 1], keyframes[index + 5], fraction);
            newY = Track.lerp(keyframes[index + 2], keyframes[index + 6], fraction);
            newZ = Track.lerp(keyframes[index + 3], keyframes[index + 7], fraction);
        }
        // Returning false when nothing moved lets callers skip work.
        if (newX == offsetX && newY == offsetY && newZ == offsetZ) {
            return false;
        }
        offsetX = (short)newX;
        offsetY = (short)newY;
        offsetZ = (short)newZ;
        return true;
    }
    
    protected boolean handleTick(final int time) {
        return false;
    }
    
    protected boolean handleEvent(final int event, final int value) {
        return false;
    }
    
    protected final boolean setPosition(final int x, final int y) {
        if (x == posX && y == posY) {
            return false;
        }
        posX = (short)x;
        posY = (short)y;
        return true;
    }
    
    protected void updateBounds() {
        final Animation animation = (Animation)Cache.getObject(id);
        // The top-left is the position minus the pivot, e.g. position (50,40) with pivot (8,16)
        // gives (42,24).
        bounds.set(posX - animation.pivotX, posY - animation.pivotY, animation.width, animation.height);
    }
    
    protected void render(final DisplayList list, final Rect rect) {
        // The clip comes first so the image is limited to rect within the current group.
        list.appendClip(rect);
        list.appendImage((Animation)Cache.getObject(id), bounds.x, bounds.y, (byte)(-1), (byte)0);
    }
}
