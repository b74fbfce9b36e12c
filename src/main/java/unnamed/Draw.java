/*
 * Draws to a shared MIDP Graphics through static helpers and replays display lists of short
 * opcodes. Callers set graphics and call initRects first. executeCommands reads each opcode with
 * its operands and keeps a running translation in originX and originY, which it adds to
 * coordinates itself. It builds each clip by intersecting the requested rect with the enclosing
 * group rect, because setClipRect replaces the clip rather than narrowing it. After releaseRects,
 * graphics and the rects must be set up again.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Draw {
    public static final byte[][] rotationTable = new byte[][]{
            {0,1,2,3,4,5,6,7},
            {1,2,3,0,7,4,5,6},
            {2,3,0,1,6,7,4,5},
            {3,0,1,2,5,6,7,4},
            {4,5,6,7,0,1,2,3},
            {5,6,7,4,3,0,1,2},
            {6,7,4,5,2,3,0,1},
            {7,4,5,6,1,2,3,0}
    };
    /**
     * Maps the flip argument of drawSpriteRegion, 0 to 7, to the transform value passed to
     * Graphics.drawRegion; any other flip throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] flipOrder = new byte[]{0, 5, 3, 6, 2, 7, 1, 4};

    /**
     * Scratch rects: executeCommands keeps the current group rect in tmpRectA and the current clip
     * in tmpRectB. All four are null until initRects and again after releaseRects.
     */
    static Rect tmpRectA;
    static Rect tmpRectB;
    static Rect tmpRectC;
    static Rect tmpRectD;
    public static Graphics graphics;
    /**
     * Running translation added to coordinates inside executeCommands. translate changes only
     * these fields, never the Graphics origin, so drawSpriteRegion, fillRectColor and drawText get
     * no offset from it.
     */
    protected static int originX;
    protected static int originY;
    private static Font font = Font.getDefaultFont();
    public static int fontHeight = font.getHeight();

    /**
     * Must run before executeCommands, which writes tmpRectA and tmpRectB; it also drops any
     * translation left from an earlier run.
     */
    public static void initRects() {
        tmpRectA = new Rect(0, 0, 0, 0);
        tmpRectB = new Rect(0, 0, 0, 0);
        tmpRectC = new Rect(0, 0, 0, 0);
        tmpRectD = new Rect(0, 0, 0, 0);
        originX = 0;
        originY = 0;
    }

    public static void setClipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static void drawSpriteRegion(PngImage sheet, int srcX, int srcY, int w, int h, int flip, int destX, int destY) {
        graphics.drawRegion(sheet.image, srcX, srcY, w, h, flipOrder[flip], destX, destY, Graphics.TOP | Graphics.LEFT);
    }

    public static void translate(int tx, int ty) {
        originX += tx;
        originY += ty;
    }

    public static void fillRectColor(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Places r inside an x by y area in one of eight orientations chosen by flags, and odd flags
     * swap width and height. For r = (10, 20, 30, 40), x 100 and y 200, flags 2 gives (60, 140,
     * 30, 40) and flags 1 gives (20, 160, 40, 30). Flags outside 0 to 7 leave cx and cy at 0.
     */
    protected static void alignRect(Rect r, int x, int y, byte flags) {
        int cx = 0;
        int cy = 0;

        switch (flags) {
            case 0 -> {
                cx = r.x;
                cy = r.y;
            }
            case 1 -> {
                cx = r.y;
                cy = y - (r.x + r.width);
            }
            case 2 -> {
                cx = x - (r.x + r.width);
                cy = y - (r.y + r.height);
            }
            case 3 -> {
                cx = x - (r.y + r.height);
                cy = r.x;
            }
            case 4 -> {
                cx = x - (r.x + r.width);
                cy = r.y;
            }
            case 5 -> {
                cx = x - (r.y + r.height);
                cy = y - (r.x + r.width);
            }
            case 6 -> {
                cx = r.x;
                cy = y - (r.y + r.height);
            }
            case 7 -> {
                cx = r.y;
                cy = r.x;
            }
        }

        if ((flags & 0x01) == 0)
            r.set(cx, cy, r.width, r.height);
        else
            r.set(cx, cy, r.height, r.width);
    }

    /**
     * Runs the first dl.size shorts as opcodes, each followed by its operands, and idx always
     * ends on the last operand consumed. Opcode 7 starts a group header at p = dl.pc. Slot p holds
     * the position of the enclosing header, p+1 and p+2 the offset, and p+3 to p+6 the group rect.
     * Slots p+7 and p+8 hold the index of the latest clip and color command in the group, or -1,
     * and are rewritten while running.
     */
    public static void executeCommands(DisplayList dl, Rect rect) {
        // Any exception, such as an unknown opcode, a bad object index or a failed cast, ends the
        // run at that command. The catch only prints the trace, so offsets applied by groups not
        // yet popped stay in originX, originY and rect.
        try {
            short[] cmdAddr = dl.data;
            Object[] drawable = dl.objects;
            int idx = -1;
            int end = dl.size - 1;

            while (idx < end) {
                idx++;
                short op = cmdAddr[idx];

                switch (op) {
                    case 6:
                        // The color is two shorts, high 16 bits then low 16 bits, so operands
                        // 0x00FF and 0x8000 give 0xFF8000. idx is recorded while it still points
                        // at the opcode, so a later pop reads the operands at +1 and +2.
                        int r = cmdAddr[idx + 1] & 65535;
                        int g = cmdAddr[idx + 2] & 65535;
                        cmdAddr[dl.pc + 8] = (short)idx;
                        graphics.setColor(r << 16 | g);
                        idx += 2;
                        break;

                    case 0:
                        // Operands are object index, x, y, flip and align. The image draws at 0, 0
                        // inside a temporary translation by x, y, which is undone at once so later
                        // commands keep the group origin.
                        DrawableImage img = (DrawableImage)drawable[cmdAddr[++idx]];
                        int x = cmdAddr[++idx];
                        int y = cmdAddr[++idx];
                        translate(x, y);
                        short w = img.width;
                        short h = img.height;
                        byte flip = (byte)cmdAddr[++idx];
                        byte align = (byte)cmdAddr[++idx];
                        img.draw(0, 0, w, h, flip, align);
                        translate(-x, -y);
                        break;

                    case 1:
                        graphics.drawLine(
                                originX + cmdAddr[++idx],
                                originY + cmdAddr[++idx],
                                originX + cmdAddr[++idx],
                                originY + cmdAddr[++idx]);
                        break;

                    case 2:
                        graphics.drawRect(
                                originX + cmdAddr[++idx],
                                originY + cmdAddr[++idx],
                                cmdAddr[++idx],
                                cmdAddr[++idx]);
                        break;

                    case 3:
                        graphics.fillRect(
                                originX + cmdAddr[++idx],
                                originY + cmdAddr[++idx],
                                cmdAddr[++idx],
                                cmdAddr[++idx]);
                        break;

                    case 4:
                        // Operands are text object index, font object index, x and y; originX and
                        // originY are not added here.
                        TextString ts = (TextString)drawable[cmdAddr[++idx]];
                        BitmapFont bf = (BitmapFont)drawable[cmdAddr[++idx]];
                        short tx = cmdAddr[++idx];
                        short ty = cmdAddr[++idx];
                        bf.drawText(ts, tx, ty);
                        break;

                    case 5:
                        // remember where this clip starts so a later pop can restore it
                        cmdAddr[dl.pc + 7] = (short)idx;
                        // The command's rect is cut to the group rect in tmpRectA, so a clip can
                        // only narrow the group, never widen it.
                        tmpRectB.set(
                                cmdAddr[++idx],
                                cmdAddr[++idx],
                                cmdAddr[++idx],
                                cmdAddr[++idx]);
                        Rect.intersect(tmpRectB, tmpRectB, tmpRectA);
                        setClipRect(originX + tmpRectB.x, originY + tmpRectB.y, tmpRectB.width, tmpRectB.height);
                        break;

                    case 7:
                        // push: enter a translated group with its own clip
                        dl.pc = ++idx;
                        short dx = cmdAddr[++idx];
                        short dy = cmdAddr[++idx];
                        translate(dx, dy);
                        // rect, the visible area, moves the opposite way so it stays in group
                        // coordinates: with dx 10 and dy 5, rect (0, 0, 240, 320) becomes (-10,
                        // -5, 240, 320).
                        rect.translate(-dx, -dy);
                        tmpRectA.set(
                                cmdAddr[++idx],
                                cmdAddr[++idx],
                                cmdAddr[++idx],
                                cmdAddr[++idx]);
                        Rect.intersect(tmpRectA, tmpRectA, rect);
                        tmpRectB.setFrom(tmpRectA);
                        setClipRect(originX + tmpRectB.x, originY + tmpRectB.y, tmpRectB.width, tmpRectB.height);
                        graphics.setColor(0);
                        cmdAddr[++idx] = -1;
                        cmdAddr[++idx] = -1;
                        break;

                    case 8:
                        // pop: leave the group and restore the enclosing clip and color
                        short undoX = cmdAddr[dl.pc + 1];
                        short undoY = cmdAddr[dl.pc + 2];
                        translate(-undoX, -undoY);
                        rect.translate(undoX, undoY);
                        // dl.pc now names the enclosing header. Its slots p+7 and p+8 still hold
                        // what it recorded before the nested group, because nested commands write
                        // only their own header.
                        dl.pc = cmdAddr[dl.pc];
                        tmpRectA.set(
                                cmdAddr[dl.pc + 3],
                                cmdAddr[dl.pc + 4],
                                cmdAddr[dl.pc + 5],
                                cmdAddr[dl.pc + 6]);
                        Rect.intersect(tmpRectA, tmpRectA, rect);
                        int clipStart = cmdAddr[dl.pc + 7];
                        // Without a recorded clip, the clip is the whole enclosing group rect.
                        // Otherwise the clip command's four operands are read again and cut to
                        // that rect.
                        if (clipStart == -1) {
                            tmpRectB.setFrom(tmpRectA);
                        } else {
                            tmpRectB.set(
                                    cmdAddr[++clipStart],
                                    cmdAddr[++clipStart],
                                    cmdAddr[++clipStart],
                                    cmdAddr[++clipStart]);
                            Rect.intersect(tmpRectB, tmpRectB, tmpRectA);
                        }
                        setClipRect(originX + tmpRectB.x, originY + tmpRectB.y, tmpRectB.width, tmpRectB.height);
                        int newColor = cmdAddr[dl.pc + 8];
                        // -1 means no color command ran in the enclosing group, so that group's
                        // starting color 0 is restored.
                        if (newColor != -1) {
                            int color = (cmdAddr[++newColor] & 65535) << 16;
                            color |= cmdAddr[++newColor] & 65535;
                            graphics.setColor(color);
                        } else {
                            graphics.setColor(0);
                        }
                        break;

                    default:
                        throw new Exception("unknown flush method!");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void releaseRects() {
        tmpRectA = null;
        tmpRectB = null;
        tmpRectC = null;
        tmpRectD = null;
        graphics = null;
    }

    /**
     * Sets the font on every call, so the text uses font whatever graphics held before; x and y
     * are used as given.
     */
    public static void drawText(String text, int x, int y, int anchor) {
        graphics.setFont(font);
        graphics.drawString(text, x, y, anchor);
    }

    public static int textWidth(String text) {
        return font.stringWidth(text);
    }
}
