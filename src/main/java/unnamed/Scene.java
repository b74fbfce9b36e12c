/*
 * Keeps a scene's sprites ordered by offsetZ, largest first, projects their offsets to screen
 * positions through projTable and the camera fields, and picks which sprites to draw. loadEntries
 * parses data into sprites. Sprites with segments also live in visibleEntries, which is re-sorted
 * when update(int) sees their depth change. Each update(int) advances sprites, re-projects dirty
 * ones, refreshes visibility and merges both arrays into drawList, which render turns into
 * DisplayList commands. tmpRect is static, shared by all scenes, and must be set before update or
 * render runs.
 */
package unnamed;

public final class Scene extends Entity {
    public static Rect tmpRect;

    /**
     * projTable[1] holds the vertical offset that projectY subtracts and inverseY adds back.
     */
    public short[][] projTable;
    public short tableSize;
    public byte layer;
    public int sortKey;
    public int extent;
    public short[] heights;
    public byte[] data;
    /**
     * Ordered by offsetZ, largest first, only at insertion; sprites with segments keep their
     * current order in visibleEntries instead.
     */
    Sprite[] entries;
    short entryCount;
    /**
     * Holds only sprites with segments, kept in descending offsetZ order by insertVisible.
     */
    Sprite[] visibleEntries;
    private short visibleCount;
    /**
     * Rebuilt by each update(int) and read by render.
     */
    Sprite[] drawList;
    private short drawCount;
    public Rect viewRect;

    int originX;
    int originY;
    /**
     * Camera position subtracted before projection; cameraZ is also the smallest depth that can be
     * visible.
     */
    int cameraX;
    int cameraY;
    int cameraZ;

    /**
     * Scene-wide requests cleared at the end of update(int): dirty re-projects every sprite, and
     * forceRedraw calls handleEvent on each.
     */
    boolean dirty;
    boolean sorted;
    boolean needsRelayout;
    boolean forceRedraw;

    protected final void update() {
        if (entries != null) {
            for (int i = 0; i < entries.length; i++)
                Interpreter.release(entries[i]);
        }
    }
    public Scene() {
        super((byte) 21);
    }

    protected final void loadEntries() {
        int idx = -1;
        byte flags;
        // data starts with an unsigned 16-bit count. Each record is a flags byte and an unsigned
        // id, then x, y and depth, which are signed because their high byte is not masked.
        int count = (data[++idx] & 0xFF) << 8 | data[++idx] & 0xFF;
        entries = new Sprite[count];
        entryCount = 0;
        visibleEntries = new Sprite[8];
        visibleCount = 0;
        for (int i = 0; i < count; ++i) {
            flags = data[++idx];
            int id = (data[++idx] & 0xFF) << 8 | data[++idx] & 0xFF;
            int x = data[++idx] << 8 | data[++idx] & 0xFF;
            int y = data[++idx] << 8 | data[++idx] & 0xFF;
            int depth = data[++idx] << 8 | data[++idx] & 0xFF;

            Sprite sprite;
            // Flag bit 0 picks a Sprite2 built on Track.create(id) instead of a plain Sprite.
            if ((flags & 0x01) == 0)
                sprite = new Sprite(id, x, y, depth);
            else
                sprite = new Sprite2(Track.create(id), x, y, depth);

            // Flag bit 1 adds keyframes: a first record of 0 and the sprite's current offsets,
            // then num records of a 16-bit value, x, y and depth. num 2 gives a 12-short array.
            if ((flags & 0x02) != 0) {
                sprite.hasSegments = true;
                byte num = data[++idx];
                int j = 0;
                sprite.keyframes = new short[(num + 1) << 2];
                sprite.keyframes[j++] = 0;
                sprite.keyframes[j++] = sprite.offsetX;
                sprite.keyframes[j++] = sprite.offsetY;
                sprite.keyframes[j++] = sprite.offsetZ;
                for (int k = 0; k < num; k++) {
                    sprite.keyframes[j++] = (short) (((data[++idx] & 0xFF) << 8) |
                            (data[++idx] & 0xFF));
                    x = ((data[++idx] & 0xFF) << 8) | (data[++idx] & 0xFF);
                    y = ((data[++idx] & 0xFF) << 8) | (data[++idx] & 0xFF);
                    depth = ((data[++idx] & 0xFF) << 8) | (data[++idx] & 0xFF);
                    sprite.keyframes[j++] = (short) x;
                    sprite.keyframes[j++] = (short) y;
                    sprite.keyframes[j++] = (short) depth;
                }
            }
            addEntry(sprite);
        }
        drawList = new Sprite[16];
        drawCount = 0;
        cameraZ = 0;
        cameraY = 0;
        cameraX = 0;
        forceRedraw = false;
        needsRelayout = false;
        sorted = false;
        dirty = false;
    }

    public final void addEntry(Sprite sprite) {
        // Full arrays grow by 32 slots. The insertion shifts only past neighbours with a strictly
        // smaller offsetZ, so among equal depths the newest sprite goes last.
        if (entryCount == entries.length) {
            Sprite[] newArr = entries;
            entries = new Sprite[entryCount + 32];
            System.arraycopy(newArr, 0, entries, 0, entryCount);
        }
        int j = entryCount++;
        while (j > 0 && entries[j - 1].offsetZ < sprite.offsetZ) {
            entries[j] = entries[--j];
        }
        entries[j] = sprite;
        if ((sprite.hasSegments)) {
            if (visibleCount == visibleEntries.length) {
                Sprite[] vis = visibleEntries;
                visibleEntries = new Sprite[visibleCount + 8];
                System.arraycopy(vis, 0, visibleEntries, 0, visibleCount);
            }
            visibleEntries[visibleCount++] = sprite;
            insertVisible(sprite);
        }
    }
    /**
     * Removes the last occurrence; a sprite not present changes nothing. drawList may still hold
     * the sprite until the next update(int).
     */
    public final void removeEntry(Sprite sprite) {
        int i;
        if ((i = entryCount - 1) < 0) {
            return;
        }
        do {
            if (entries[i] == sprite) {
                System.arraycopy(entries, i + 1, entries, i, entryCount - i - 1);
                entries[--entryCount] = null;
                // update draws sprites with segments from visibleEntries, so they leave it too
                if (sprite.hasSegments) {
                    i = visibleCount - 1;
                    // This search has no lower bound and relies on the sprite being in
                    // visibleEntries, which addEntry ensures for sprites with segments.
                    while (visibleEntries[i] != sprite) {
                        i--;
                    }
                    System.arraycopy(visibleEntries, i + 1, visibleEntries, i, visibleCount - i - 1);
                    visibleEntries[--visibleCount] = null;
                }
                return;
            }
        } while (--i >= 0);
    }
    /**
     * Moves a sprite already in visibleEntries to its place after its offsetZ changed: first left
     * past smaller depths, then right past larger ones.
     */
    private void insertVisible(Sprite sprite) {
        int i = visibleCount - 1;
        do {
            if (sprite == visibleEntries[i]) break;
        } while (--i >= 0);
        while (i > 0 && (visibleEntries[i - 1]).offsetZ < sprite.offsetZ) {
            visibleEntries[i] = visibleEntries[--i];
        }
        while (i < visibleCount - 1 && (visibleEntries[i + 1]).offsetZ > sprite.offsetZ) {
            visibleEntries[i] = visibleEntries[++i];
        }
        visibleEntries[i] = sprite;
    }
    /**
     * A clip for viewRect is appended first, and each sprite renders only its part inside
     * viewRect, held in the shared tmpRect.
     */
    public final void render(DisplayList dl) {
        dl.appendClip(viewRect);
        int i = 0;
        do {
            if (i >= drawCount) {
                return;
            }
            Sprite sprite;
            if ((sprite = drawList[i]).visible) {
                Rect.intersect(tmpRect, viewRect, sprite.bounds);
                sprite.render(dl, tmpRect);
            }
        } while (++i >= 0);

    }
    /**
     * The row is depth - cameraZ clamped to 0..tableSize, so projTable rows need tableSize + 1
     * values. projTable[0] is an 8.8 factor: originX 120, cameraX 0, x 100 and factor 128 give 120 +
     * 50 = 170.
     */
    protected final int projectX(int x, int depth) {
        int rowIdx;
        int v2;
        if ((rowIdx = depth - cameraZ) < 0) {
            rowIdx = 0;
        } else if (rowIdx > tableSize) {
            rowIdx = tableSize;
        }
        v2 = projTable[0][rowIdx];
        return originX + (v2 * (x - cameraX) >> 8);
    }

    /**
     * With originY 160, projTable[1] 20, factor 256 and cameraY 0, y 30 maps to 160 - 20 - 30 =
     * 110.
     */
    protected final int projectY(int y, int depth) {
        int rowIdx;
        int v2;
        if ((rowIdx = depth - cameraZ) < 0) {
            rowIdx = 0;
        } else if (rowIdx > tableSize) {
            rowIdx = tableSize;
        }
        v2 = projTable[0][rowIdx];
        return originY - projTable[1][rowIdx] + (v2 * (cameraY - y) >> 8);
    }

    /**
     * Uses the same row as projectX: with originX 120, cameraX 0 and factor 128, x 170 gives 100.
     * Integer division truncates, so a round trip can be off by one, and a zero factor throws
     * ArithmeticException.
     */
    protected final int inverseX(int x, int depth) {
        int rowIdx;
        int v2;
        if ((rowIdx = depth - cameraZ) < 0) {
            rowIdx = 0;
        } else if (rowIdx > tableSize) {
            rowIdx = tableSize;
        }
        v2 = projTable[0][rowIdx];
        return cameraX + ((x - originX) << 8) / v2;
    }

    /**
     * Undoes projectY: with originY 160, offset 20, factor 256 and cameraY 0, y 110 gives back 30.
     */
    protected final int inverseY(int y, int depth) {
        int rowIdx;
        int v2;
        if ((rowIdx = depth - cameraZ) < 0) {
            rowIdx = 0;
        } else if (rowIdx > tableSize) {
            rowIdx = tableSize;
        }
        v2 = projTable[0][rowIdx];
        return cameraY - ((y - originY + projTable[1][rowIdx]) << 8) / v2;
    }
    public final void update(int deltaTicks) {
        for (int i = 0; i < entryCount; i++) {
            Sprite sprite;
            // A sprite's dirty flag collects the results of each step that can move it: frame
            // advance, tick, event and repositioning.
            if ((sprite = entries[i]).hasSegments) {
                short oldDepth = sprite.offsetZ;
                sprite.dirty |= sprite.updateFrame(deltaTicks);
                if (oldDepth != sprite.offsetZ) {
                    insertVisible(sprite);
                }
            }

            if (sprite.changed) {
                sprite.dirty |= sprite.handleTick(deltaTicks);
            }

            if (forceRedraw) {
                sprite.dirty |= sprite.handleEvent(cameraZ, deltaTicks);
            }

            if (sprite.dirty || dirty) {
                // Projects the offsets to screen and saves the old bounds in tmpRect before
                // updateBounds, for the containment check below.
                sprite.dirty |= sprite.setPosition(
                        projectX(sprite.offsetX, sprite.offsetZ),
                        projectY(sprite.offsetY, sprite.offsetZ)
                );
                tmpRect.setFrom(sprite.bounds);
                sprite.updateBounds();
                // a visible sprite whose bounds did not change needs no new visibility test
                if (sprite.visible && sprite.dirty && Rect.contains(sprite.bounds, tmpRect)) {
                    sprite.dirty = false;
                }
            }
        }

        drawCount = 0;
        int i = 0;
        int visIdx = 0;
        // merge the depth-sorted static and segmented sprites into the draw list
        while (i < entryCount || visIdx < visibleCount) {
            Sprite sprite;
            if (i < entryCount) {
                if ((sprite = entries[i]).hasSegments) {
                    i++;
                    continue;
                }
                // Sprites with segments are skipped here and taken from visibleEntries instead.
                // The head with the larger depth goes first, and a tie goes to the entries sprite.
                // With heads at 40 and 50, the visibleEntries sprite at 50 is taken and i stays,
                // so the 40 is compared again.
                if (visIdx >= visibleCount || visibleEntries[visIdx].offsetZ <= sprite.offsetZ) {
                    i++;
                } else {
                    sprite = visibleEntries[visIdx++];
                }
            } else {
                sprite = visibleEntries[visIdx++];
            }

            // Visibility is recomputed only for dirty sprites, and the rest keep their last
            // result. A visible sprite needs depth at least cameraZ and bounds overlapping
            // viewRect.
            if (sprite.dirty) {
                if (sprite.offsetZ >= cameraZ &&
                        Rect.intersect(tmpRect, sprite.bounds, viewRect)) {
                    sprite.visible = true;
                } else {
                    sprite.visible = false;
                }

                sprite.dirty = false;
            }

            if (sprite.visible) {

                if (drawCount == drawList.length) {
                    Sprite[] oldDraw = drawList;
                    drawList = new Sprite[drawCount + 16];
                    System.arraycopy(oldDraw, 0, drawList, 0, drawCount);
                }

                drawList[drawCount++] = sprite;
            }
        }

        dirty = false;
        sorted = false;
        needsRelayout = false;
        forceRedraw = false;
    }
}
