/*
 * Holds the drawing tables read by load and renders cells from them. A cell packs an index in its
 * low 13 bits and a kind above it: kind 0 is a single sprite cut from an image, kind 1 is a group
 * of parts placed at offsets, and kind 2 is an animation whose frames are themselves cells.
 * drawCell dispatches on the kind, and groups and animations recurse into each other through
 * drawParts, drawFrame and drawFrameAt, so nesting can go several levels deep. The bounds and size
 * helpers walk the same tables to measure a cell without drawing it. load must run before any
 * other table-reading method, since every table is static and starts null.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet
{
    /**
     * Per-sprite image number; getImageId keeps only the low 13 bits and GameScreen.getImage turns
     * them into the image to draw.
     */
    private static short[] imageIds;
    /**
     * originXs and originYs give each sprite's top-left corner inside its image; drawSprite
     * subtracts them so that region, not the image corner, lands at the target point.
     */
    private static byte[] originXs;
    private static byte[] originYs;
    /**
     * widths and heights are sized spriteCount + extraCount, so they cover more indices than the
     * image and origin tables; getWidth and getHeight read them through MathUtils.toUnsignedByte.
     */
    private static short[] widths;
    private static short[] heights;
    /**
     * Group g owns entries partStart[g] up to but not including partStart[g + 1] in partData,
     * partOffsetX and partOffsetY, so this table needs one more entry than there are groups.
     */
    public static short[] partStart;
    /**
     * Each entry is a packed cell for one part; the matching partOffsetX and partOffsetY entries
     * place it relative to the group origin.
     */
    public static short[] partData;
    public static short[] partOffsetX;
    public static short[] partOffsetY;
    /**
     * Same layout as partStart, indexing frameData: animation a owns frameStart[a] up to
     * frameStart[a + 1].
     */
    public static short[] frameStart;
    public static short[] frameData;
    
    // A cell keeps its index in the low 13 bits and its kind in the bits above.
    public static short groupCell(final int index) {
        return (short)(index | 0x2000);
    }
    
    /**
     * Sets kind 2, an animation; index 5 gives 0x4005 (16389).
     */
    public static short animationCell(final int index) {
        return (short)(index | 0x4000);
    }
    
    public static int getIndex(final int cell) {
        return cell & 0x1FFF;
    }
    
    /**
     * Arithmetic shift, so -1, the empty-cell value, would give -1; the cell helpers test for -1
     * before calling this.
     */
    public static int getFlag(final int cell) {
        return cell >> 13;
    }
    
    /**
     * Reads the tables in a fixed order: the two counts, the per-sprite tables, then each
     * variable-length table after its own short length. The order must match the resource exactly,
     * because each length is read inline between tables.
     */
    public static void load(final String url) throws Exception {
        final DataInputStream inputStream = MathUtils.openResource(url);
        final short spriteCount = inputStream.readShort();
        final short extraCount = inputStream.readShort();
        imageIds = MathUtils.readShorts(inputStream, spriteCount);
        originXs = MathUtils.readBytes(inputStream, spriteCount);
        originYs = MathUtils.readBytes(inputStream, spriteCount);
        widths = MathUtils.readShorts(inputStream, spriteCount + extraCount);
        heights = MathUtils.readShorts(inputStream, spriteCount + extraCount);
        // One part count is shared by partData and both offset tables, so the three stay
        // index-aligned.
        partStart = MathUtils.readShorts(inputStream, inputStream.readShort());
        final short partCount = inputStream.readShort();
        partData = MathUtils.readShorts(inputStream, partCount);
        partOffsetX = MathUtils.readShorts(inputStream, partCount);
        partOffsetY = MathUtils.readShorts(inputStream, partCount);
        frameStart = MathUtils.readShorts(inputStream, inputStream.readShort());
        frameData = MathUtils.readShorts(inputStream, inputStream.readShort());
        inputStream.close();
    }
    
    /**
     * clip is {left, top, right, bottom}, turned into the width and height Graphics.setClip
     * expects; null leaves the current clip as it is.
     */
    public static void setClipBounds(final Graphics graphics, final int[] clip) {
        if (clip != null) {
            graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        }
    }
    
    /**
     * Turns a MIDP anchor into an offset. HCENTER (1) moves left by half the size and RIGHT (8) by
     * the full size; anything else keeps the left edge. Width 30 with HCENTER gives -15, and
     * HCENTER wins when both bits are set.
     */
    private static int getFlipOffsetX(final int size, final int anchor) {
        if ((anchor & 0x1) == 0x1) {
            return -(size >>> 1);
        }
        if ((anchor & 0x8) == 0x8) {
            return -size;
        }
        return 0;
    }
    
    /**
     * Vertical counterpart using VCENTER (2) and BOTTOM (32); height 11 with VCENTER gives -5.
     */
    private static int getFlipOffsetY(final int size, final int anchor) {
        if ((anchor & 0x2) == 0x2) {
            return -(size >>> 1);
        }
        if ((anchor & 0x20) == 0x20) {
            return -size;
        }
        return 0;
    }
    
    /**
     * -1 means no sprite and yields 0, so empty slots measure as zero-sized.
     */
    private static short getOriginX(final int sprite) {
        if (sprite == -1) {
            return 0;
        }
        return MathUtils.toUnsignedByte(originXs[sprite]);
    }
    
    private static short getOriginY(final int sprite) {
        if (sprite == -1) {
            return 0;
        }
        return MathUtils.toUnsignedByte(originYs[sprite]);
    }
    
    public static short getWidth(final int sprite) {
        if (sprite == -1) {
            return 0;
        }
        return MathUtils.toUnsignedByte(SpriteSheet.widths[sprite]);
    }
    
    public static short getHeight(final int sprite) {
        if (sprite == -1) {
            return 0;
        }
        return MathUtils.toUnsignedByte(heights[sprite]);
    }
    
    private static int getImageId(final int sprite) {
        if (sprite == -1) {
            return -1;
        }
        return imageIds[sprite] & 0x1FFF;
    }
    
    /**
     * Places the sprite's rectangle by the anchor and narrows the clip to it. It then draws the
     * whole image shifted by the sprite origin, so only the sprite's region shows through the
     * clip.
     */
    public static void drawSprite(final Graphics graphics, final int sprite, final int x, final int y, final int anchor, final int[] clip) {
        if (sprite == -1) {
            return;
        }
        final short originX = getOriginX(sprite);
        final short originY = getOriginY(sprite);
        final short width = getWidth(sprite);
        final short height = getHeight(sprite);
        final int left = x + getFlipOffsetX(width, anchor);
        final int top = y + getFlipOffsetY(height, anchor);
        // Without a caller clip, the sprite rectangle becomes the clip outright. With one, the
        // caller's rectangle is restored first and then intersected, so the sprite never paints
        // outside either.
        if (clip == null) {
            graphics.setClip(left, top, width, height);
        }
        else {
            setClipBounds(graphics, clip);
            graphics.clipRect(left, top, width, height);
        }
        final int imageId = getImageId(sprite);
        // An empty intersection means the sprite lies wholly outside the clip, so the image draw
        // is skipped.
        if (graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0) {
            graphics.drawImage(GameScreen.getImage(imageId), left - originX, top - originY, 0);
        }
    }
    
    /**
     * Returns {left, top, right, bottom} relative to the group origin as the union of its parts.
     * Sprites contribute their size at their offset, nested groups their own bounds shifted by the
     * offset, and other kinds a zero-size point. A group with no parts gives all zeros, and -1
     * gives null.
     */
    private static int[] getBounds(final int group) {
        if (group == -1) {
            return null;
        }
        final int[] bounds = new int[4];
        for (int i = partStart[group]; i < partStart[group + 1]; ++i) {
            final int index = partData[i] & 0x1FFF;
            final int kind = partData[i] >> 13;
            int left = partOffsetX[i];
            int top = partOffsetY[i];
            int width = 0;
            int height = 0;
            if (kind == 0) {
                width = getWidth(index);
                height = getHeight(index);
            }
            else if (kind == 1) {
                final int[] inner = getBounds(index);
                left += inner[0];
                top += inner[1];
                width = inner[2] - inner[0];
                height = inner[3] - inner[1];
            }
            // The first part seeds the box, so the origin is not included unless a part covers it.
            // Parts at (4,4) sized 10x10 and at (20,0) sized 5x5 give {4, 0, 25, 14}.
            if (i == partStart[group]) {
                bounds[0] = left;
                bounds[1] = top;
                bounds[2] = left + width;
                bounds[3] = top + height;
            }
            else {
                if (bounds[0] > left) {
                    bounds[0] = left;
                }
                if (bounds[1] > top) {
                    bounds[1] = top;
                }
                if (bounds[2] < left + width) {
                    bounds[2] = left + width;
                }
                if (bounds[3] < top + height) {
                    bounds[3] = top + height;
                }
            }
        }
        return bounds;
    }
    
    /**
     * Gives -1 only for group -1; a group with no parts gives 0.
     */
    public static int getBoundsWidth(final int group) {
        final int[] bounds;
        if ((bounds = getBounds(group)) == null) {
            return -1;
        }
        return bounds[2] - bounds[0];
    }
    
    private static int getBoundsHeight(final int group) {
        final int[] bounds;
        if ((bounds = getBounds(group)) == null) {
            return -1;
        }
        return bounds[3] - bounds[1];
    }
    
    /**
     * Places the group at (x, y) and returns the position, counted from the group's first part, of
     * the first part whose rectangle MathUtils.intersects reports as meeting area, or -1. Kinds 0
     * and 3 use sprite sizes, nested groups their bounds, and animations a zero-size point.
     */
    public static int findPartAt(final int group, final int x, final int y, final int[] area) {
        if (group == -1) {
            return -1;
        }
        for (int i = partStart[group]; i < partStart[group + 1]; ++i) {
            final int index = partData[i] & 0x1FFF;
            final int kind = partData[i] >> 13;
            int left = x + partOffsetX[i];
            int top = y + partOffsetY[i];
            int width = 0;
            int height = 0;
            if (kind == 0 || kind == 3) {
                width = getWidth(index);
                height = getHeight(index);
            }
            else if (kind == 1) {
                final int[] inner = getBounds(index);
                left += inner[0];
                top += inner[1];
                width = inner[2] - inner[0];
                height = inner[3] - inner[1];
            }
            if (MathUtils.intersects(new int[] { left, top, left + width, top + height }, area)) {
                return i - partStart[group];
            }
        }
        return -1;
    }
    
    /**
     * Parts are drawn in table order, so later parts paint over earlier ones.
     */
    private static void drawParts(final Graphics graphics, final int group, final int x, final int y, final boolean mirrored, final int[] clip) {
        if (group == -1) {
            return;
        }
        for (int i = partStart[group]; i < partStart[group + 1]; ++i) {
            // Restored before every part because drawSprite narrows the clip to the previous
            // sprite.
            setClipBounds(graphics, clip);
            final int left = x + partOffsetX[i];
            final int top = y + partOffsetY[i];
            final int index = partData[i] & 0x1FFF;
            final int kind;
            if ((kind = partData[i] >> 13) == 0) {
                final short width = getWidth(index);
                int partX = left;
                // Mirroring reflects a sprite part about the group's x: offset 10 with width 6
                // draws at x - 16 instead of x + 10. Nested groups and animations keep the
                // unmirrored offset and receive the flag to mirror their own contents.
                if (mirrored) {
                    partX = x - partOffsetX[i] - width;
                }
                // 20 is TOP | LEFT, so the computed point is the sprite's top-left corner.
                drawSprite(graphics, index, partX, top, 20, clip);
            }
            else if (kind == 1) {
                drawParts(graphics, index, left, top, mirrored, clip);
            }
            else if (kind == 2) {
                // Animations inside a group count frames from tick 0, not from the caller's start
                // tick.
                drawFrame(graphics, index, left, top, 0, mirrored, clip);
            }
        }
    }
    
    /**
     * Reads frameStart at animation + 1, so that entry must exist.
     */
    private static int getFrameCount(final int animation) {
        return getFrameStart(animation + 1) - getFrameStart(animation);
    }
    
    private static int getFrameStart(final int animation) {
        return frameStart[animation];
    }
    
    public static int getFrameImage(final int animation) {
        return frameData[getFrameStart(animation)] & 0x1FFF;
    }
    
    /**
     * True once one full cycle has passed at the fixed 3 ticks per frame; 4 frames take 12 ticks.
     * abs makes the test hold whichever of the two ticks is larger.
     */
    public static boolean hasElapsed(final int animation, final int startTick) {
        if (MathUtils.abs(GameScreen.frameTick - startTick) >= getFrameCount(animation) * 3) {
            return true;
        }
        return false;
    }
    
    private static void drawFrame(final Graphics graphics, final int animation, final int x, final int y, final int startTick, final boolean mirrored, final int[] clip) {
        drawFrameAt(graphics, animation, x, y, startTick, 3, mirrored, clip);
    }
    
    /**
     * Shows frame ((frameTick - startTick) / delay) mod frameCount; with delay 3 and 4 frames,
     * tick 10 from start 0 gives 10 / 3 = 3, so frame 3. A frame entry of kind 1 draws a group and
     * kind 2 another animation with the same start tick; kind 0 draws nothing here.
     */
    private static void drawFrameAt(final Graphics graphics, final int animation, final int x, final int y, final int startTick, final int delay, final boolean mirrored, final int[] clip) {
        final int start = getFrameStart(animation);
        final int frameCount = getFrameCount(animation);
        final short frame;
        final int index = (frame = frameData[start + (GameScreen.frameTick - startTick) / delay % frameCount]) & 0x1FFF;
        final int kind;
        if ((kind = frame >> 13) == 1) {
            drawParts(graphics, index, x, y, mirrored, clip);
        }
        else if (kind == 2) {
            drawFrame(graphics, index, x, y, startTick, mirrored, clip);
        }
    }
    
    /**
     * anchor is used only for sprites, mirrored only for groups and animations, and startTick only
     * for animations.
     */
    public static void drawCell(final Graphics graphics, int cell, final int x, final int y, final int anchor, final int startTick, final int[] clip, final boolean mirrored) {
        final int index = cell & 0x1FFF;
        if ((cell >>= 13) == 0) {
            drawSprite(graphics, index, x, y, anchor, clip);
        }
        else if (cell == 1) {
            drawParts(graphics, index, x, y, mirrored, clip);
        }
        else if (cell == 2) {
            drawFrame(graphics, index, x, y, startTick, mirrored, clip);
        }
    }
    
    /**
     * Sprites report their size at the origin, ignoring anchor and sprite origin. An animation is
     * measured by its first frame's index taken as a group, whatever that frame's kind.
     */
    public static int[] getCellBounds(final int cell) {
        if (cell == -1) {
            return null;
        }
        final int index = cell & 0x1FFF;
        final int kind;
        if ((kind = cell >> 13) == 0) {
            return new int[] { 0, 0, getWidth(index), getHeight(index) };
        }
        if (kind == 1) {
            return getBounds(index);
        }
        if (kind == 2) {
            return getBounds(getFrameImage(index));
        }
        return null;
    }
    
    /**
     * Any kind other than 1 or 2 falls back to the sprite width of the index.
     */
    public static int getCellWidth(final int cell) {
        if (cell == -1) {
            return 0;
        }
        final int flag = getFlag(cell);
        final int index = getIndex(cell);
        if (flag == 1) {
            return getBoundsWidth(index);
        }
        if (flag == 2) {
            return getBoundsWidth(getFrameImage(index));
        }
        return getWidth(index);
    }
    
    public static int getCellHeight(final int cell) {
        if (cell == -1) {
            return 0;
        }
        final int flag = getFlag(cell);
        final int index = getIndex(cell);
        if (flag == 1) {
            return getBoundsHeight(index);
        }
        if (flag == 2) {
            return getBoundsHeight(getFrameImage(index));
        }
        return getHeight(index);
    }
}
