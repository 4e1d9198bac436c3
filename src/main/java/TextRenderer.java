/*
 * Loads bitmap fonts and a table of encoded texts, then measures, wraps and draws those texts.
 * loadFont fills per-style glyph tables and the font text, whose line numbers are the glyph codes
 * encodeText produces; tryLoad reads the text entries and replaces two placeholder codes with
 * encoded application strings. Drawing runs through drawAligned, which walks the codes, draws
 * glyphs from the style's image and inserts embedded value texts. layoutLines computes line breaks
 * and stores the style that drawLines reuses, so it must run first. Negative codes carry meanings:
 * -1 space, -2 line feed, -5 to -11 embedded values, and -12 and below glyphs 128 upward.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
    /**
     * All font characters in file order, with each line ending in a line feed; the line a
     * character sits on is its glyph code.
     */
    public static String text;
    /**
     * Entry i is where text i starts in textData, read as unsigned; the last entry closes the last
     * text, so there is one more offset than texts.
     */
    public static short[] textOffsets;
    public static byte[] textData;
    /**
     * Indexed by alignment mode: 0 shifts by 31, giving 0 for any non-negative size; 1 halves the
     * size; 2 keeps the full size. alignOffset negates the result.
     */
    public static final int[] alignShifts = new int[] {31, 1, 0};
    /**
     * Indexed [style][glyph]: where each glyph sits in the style's image, read as unsigned bytes.
     */
    private static short[][] glyphOffsetX;
    private static short[][] glyphOffsetY;
    private static byte[][] glyphWidths;
    /**
     * Per style; serves both as glyph height for clipping and as line height.
     */
    private static byte[] baselines;
    private static byte[] spaceWidths;
    private static byte[] letterSpacings;
    public static byte[] panelText = null;
    public static short[] panelLines = null;
    public static int scrollStep;
    /**
     * Style of the last wrapped text; drawLinesAt draws every line with it, so layoutLines must
     * run before drawLines.
     */
    public static int styleIndex;
    
    /**
     * The first byte is the style count. Each style then gives its glyph count, the three glyph
     * tables, its baseline, space width and letter spacing. After two skipped bytes, as many
     * UTF-16 lines are read as style 0 has glyphs, so line k holds the character for glyph k.
     */
    public static final void loadFont(final String url) throws Exception {
        final DataInputStream inputStream = MathUtils.openResource(url);
        glyphOffsetX = new short[inputStream.readByte()][];
        glyphOffsetY = new short[glyphOffsetX.length][];
        glyphWidths = new byte[glyphOffsetX.length][];
        baselines = new byte[glyphOffsetX.length];
        spaceWidths = new byte[glyphOffsetX.length];
        letterSpacings = new byte[glyphOffsetX.length];
        for (int i = 0; i < glyphOffsetX.length; ++i) {
            final int length = inputStream.readUnsignedByte();
            glyphOffsetX[i] = MathUtils.readUnsignedBytes(inputStream, length);
            glyphOffsetY[i] = MathUtils.readUnsignedBytes(inputStream, length);
            glyphWidths[i] = MathUtils.readBytes(inputStream, length);
            baselines[i] = inputStream.readByte();
            spaceWidths[i] = inputStream.readByte();
            letterSpacings[i] = inputStream.readByte();
        }
        inputStream.skip(2L);
        final StringBuffer text = new StringBuffer();
        for (int j = 0; j < glyphOffsetX[0].length; ++j) {
            text.append(readLine(inputStream));
        }
        TextRenderer.text = text.toString();
        inputStream.close();
    }
    
    /**
     * Any exception, including a missing resource, yields false. A failure after textOffsets is
     * read leaves that table replaced while textData keeps its earlier value.
     */
    public static boolean tryLoad(final String path) {
        try {
            final DataInputStream inputStream = MathUtils.openResource(path);
            TextRenderer.textOffsets = MathUtils.readShorts(inputStream, inputStream.readUnsignedShort());
            TextRenderer.textData = MathUtils.readBytes(inputStream, inputStream.readUnsignedShort());
            inputStream.close();
            expandSpecialChars();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * One less than the offset count, because the last offset only closes the last text.
     */
    public static int getTextCount() {
        return TextRenderer.textOffsets.length - 1;
    }
    
    public static byte[] getTextBytes(final int index) {
        return MathUtils.copyRange(TextRenderer.textData, getTextOffset(index), getTextOffset(index + 1) - getTextOffset(index));
    }
    
    private static int getTextOffset(final int index) {
        return MathUtils.toUnsignedShort(TextRenderer.textOffsets[index]);
    }
    
    private static int getTextLength(final int index) {
        return getTextOffset(index + 1) - getTextOffset(index);
    }
    
    public static void drawTextById(final Graphics graphics, final int textId, final int x, final int y, final int anchor, final int[] clip, final int style) {
        final byte[] glyphBytes = getGlyphBytes(textId);
        if (glyphBytes != null) {
            drawAligned(graphics, glyphBytes, 0, glyphBytes.length, x, y, anchor, clip, style);
        }
    }
    
    public static int measureTextById(final int textId, final int style) {
        final byte[] glyphBytes = getGlyphBytes(textId);
        if (glyphBytes == null) {
            return 0;
        }
        return measureBytes(glyphBytes, 0, glyphBytes.length, style);
    }
    
    // Negative ids build composite texts from two stored entries joined by a space.
    private static byte[] getGlyphBytes(final int textId) {
        // Non-negative ids read their byte range straight out of textData using the unsigned
        // offsets.
        if (textId >= 0) {
            return MathUtils.copyRange(TextRenderer.textData, getTextOffset(textId), getTextLength(textId));
        }
        switch (textId) {
            case -1: {
                // -1 joins text 23 and the difficulty entry counted from 26, separated by -1, the
                // space code.
                return appendBytes(getGlyphBytes(23), getGlyphBytes(26 + GameScreen.difficulty), (byte)(-1));
            }
            case -2: {
                // -2 picks entry 16 or 17 depending on whether sound is enabled.
                return appendBytes(getGlyphBytes(24), getGlyphBytes(SoundPlayer.isEnabled() ? 16 : 17), (byte)(-1));
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Grows first by one slot for a nonzero separator, then inserts second at its end by replacing
     * zero bytes there. Separator 0 means none, so code 0 cannot be used as a separator.
     */
    private static byte[] appendBytes(byte[] first, final byte[] second, final byte separator) {
        if (separator != 0) {
            first = MathUtils.resizeArray(first, first.length + 1);
            first[first.length - 1] = separator;
        }
        return MathUtils.replaceRange(first, second, first.length, 0);
    }
    
    public static void drawText(final Graphics graphics, final byte[] bytes, final int x, final int y, final int anchor, final int[] clip, final int style) {
        drawAligned(graphics, bytes, 0, bytes.length, x, y, anchor, clip, style);
    }
    
    private static void drawAligned(final Graphics graphics, final byte[] bytes, final int start, final int end, int x, int y, final int anchor, final int[] clip, final int style) {
        // Horizontal mode comes from anchor bits 0-1 and vertical mode from the bits above, each
        // indexing alignShifts, with the baseline as reference height. Anchor 1 with text 40 wide
        // moves x by -20; anchor 4 with baseline 10 moves y by -5. Embedded calls pass anchor 0
        // because x and y are already aligned.
        if ((anchor & 0x3) != 0x0) {
            x += alignOffset(anchor & 0x3, measureBytes(bytes, start, end, style));
        }
        if (anchor >>> 2 != 0) {
            y += alignOffset(anchor >>> 2, getBaseline(style));
        }
        for (int i = start; i < end; ++i) {
            final byte code;
            // codes -11..-5 embed another text block
            if ((code = bytes[i]) > -12 && code < -4) {
                // code + 3 maps codes -5..-11 onto getValueText arguments -2..-8.
                final byte[] embedded = GameScreen.instance.getValueText(code + 3);
                drawAligned(graphics, embedded, 0, embedded.length, x, y, 0, clip, style);
                // Advances by the embedded text's own measured width plus one letter spacing, as
                // for a glyph.
                x += TextRenderer.letterSpacings[style] + measureBytes(embedded, 0, embedded.length, style);
            }
            else {
                x += TextRenderer.letterSpacings[style] + drawGlyph(graphics, bytes[i], x, y, 0, clip, style);
            }
        }
    }
    
    /**
     * Codes -12 and below map to glyphs 128 and up (-12 → 128, -13 → 129), matching encodeText.
     * Other negative codes become -1, draw nothing and still advance by the space width. A glyph
     * is drawn only if its box, baseline tall, meets the clip.
     */
    private static int drawGlyph(final Graphics graphics, int glyph, final int x, final int y, final int anchor, final int[] clip, final int style) {
        if (glyph <= -12) {
            glyph = 128 - (glyph - -12);
        }
        else if (glyph < 0) {
            glyph = -1;
        }
        final int glyphWidth = getGlyphWidth(glyph, style);
        if (glyph >= 0) {
            final byte height = baselines[style];
            final int left = x + alignOffset(anchor & 0x3, glyphWidth);
            final int top = y + alignOffset(anchor >>> 2, height);
            if (clipTo(graphics, clip, left, top, glyphWidth, height)) {
                // The style number doubles as image index; the image is shifted by the glyph's
                // position so only the glyph shows through the clip set by clipTo.
                graphics.drawImage(GameScreen.getImage(style), left - TextRenderer.glyphOffsetX[style][glyph], top - TextRenderer.glyphOffsetY[style][glyph], 20);
            }
        }
        else if (glyph < -2) {
            SpriteSheet.drawSprite(graphics, -glyph, x, y + TextRenderer.baselines[style], 1, clip);
        }
        return glyphWidth;
    }
    
    /**
     * Uses the same code mapping as drawGlyph, so every negative code above -12 measures as a
     * space.
     */
    private static int getGlyphWidth(int glyph, final int style) {
        if (glyph <= -12) {
            glyph = 128 - (glyph - -12);
        }
        else if (glyph < 0) {
            glyph = -1;
        }
        if (glyph < 0) {
            return TextRenderer.spaceWidths[style];
        }
        return TextRenderer.glyphWidths[style][glyph];
    }
    
    /**
     * Sums glyph widths with one letter spacing between neighbours but none after the last: widths
     * 5, 6 and 4 with spacing 1 give 17. An empty or reversed range gives 0, and codes -5..-11
     * count as spaces here.
     */
    public static int measureBytes(final byte[] bytes, final int start, final int end, final int style) {
        int width = 0;
        if (start < end) {
            final byte spacing = TextRenderer.letterSpacings[style];
            for (int i = start; i < end; ++i) {
                width += getGlyphWidth(bytes[i], style) + spacing;
            }
            width -= spacing;
        }
        return width;
    }
    
    public static int getBaseline(final int style) {
        return TextRenderer.baselines[style];
    }
    
    /**
     * One line height per line, since lines holds one more offset than there are lines; bytes is
     * not read.
     */
    private static int measureHeight(final byte[] bytes, final short[] lines, final int style) {
        int height = 0;
        for (int i = 0; i < lines.length - 1; ++i) {
            height += getLineHeight(style);
        }
        return height;
    }
    
    private static int getLineHeight(final int style) {
        return getBaseline(style);
    }
    
    /**
     * clip must be a non-null {left, top, right, bottom}. Returns false without touching the
     * Graphics clip when the box lies wholly outside; otherwise the clip becomes the intersection,
     * so a box from x 10 to 30 against a clip ending at 20 gets width 10.
     */
    private static boolean clipTo(final Graphics graphics, final int[] clip, final int x, final int y, final int width, final int height) {
        if (isClipped(clip, x, y, width, height)) {
            return false;
        }
        final int left = MathUtils.max(x, clip[0]);
        final int top = MathUtils.max(y, clip[1]);
        graphics.setClip(left, top, MathUtils.min(x + width, clip[2]) - left, MathUtils.min(y + height, clip[3]) - top);
        return true;
    }
    
    private static boolean isClipped(final int[] clip, final int x, final int y, final int width, final int height) {
        // A box that only touches a clip edge counts as outside, since the tests use >= and <=.
        return clip[0] >= x + width || clip[1] >= y + height || clip[2] <= x || clip[3] <= y;
    }
    
    private static int alignOffset(final int mode, final int size) {
        // Mode 1 with size 15 gives -7, mode 2 gives -15, mode 0 gives 0; modes above 2 are
        // outside alignShifts.
        return -(size >>> TextRenderer.alignShifts[mode]);
    }
    
    // Reads little-endian UTF-16 characters up to and including a line feed.
    private static String readLine(final DataInputStream stream) throws Exception {
        final StringBuffer sb = new StringBuffer();
        boolean done = false;
        while (!done) {
            final int low = stream.read();
            final int high = stream.read();
            if (low == -1 || high == -1) {
                done = true;
            }
            else {
                final int ch;
                sb.append((char)(ch = ((high & 0xFF) << 8 | (low & 0xFF))));
                // A carriage return is kept and reading goes on; only a line feed or end of stream
                // stops, so each line except possibly the last ends with its line feed, which
                // encodeText relies on to count lines.
                if (ch != 13) {
                    if (ch != 10) {
                        continue;
                    }
                    done = true;
                }
            }
        }
        return sb.toString();
    }
    
    public static final byte[] encodeText(final String s) {
        final byte[] codes = new byte[s.length()];
        try {
            for (int i = 0; i < s.length(); ++i) {
                int line = 0;
                if (s.charAt(i) == ' ') {
                    codes[i] = -1;
                }
                else if (s.charAt(i) == '\n') {
                    codes[i] = -2;
                }
                else {
                    if (s.charAt(i) == '\r') {
                        codes[i] = -1;
                        continue;
                    }
                    // the glyph code is the line of the font text holding the character
                    for (int j = 0; j < TextRenderer.text.length(); ++j) {
                        // The counter rises on each line feed before the comparison, so characters
                        // on the first line get 0; when a character repeats, the first match wins.
                        if (TextRenderer.text.charAt(j) == '\n') {
                            ++line;
                        }
                        if (TextRenderer.text.charAt(j) == s.charAt(i)) {
                            codes[i] = (byte)((line < 128) ? line : (-12 - (line - 128)));
                            break;
                        }
                        codes[i] = -1;
                    }
                }
            }
        }
        catch (Exception ex) {}
        return codes;
    }
    
    /**
     * Replaces code -3 with encoded M.appVersion and -4 with encoded M.appName. Every offset
     * beyond the replaced byte moves by the size change, so inserting 5 codes shifts later offsets
     * by 4; an offset equal to the position already starts at the inserted codes and stays.
     * encodeText never yields -3 or -4, so the scan passes through inserted codes without
     * replacing them again.
     */
    private static void expandSpecialChars() {
        for (int i = 0; i < TextRenderer.textData.length; ++i) {
            byte[] inserted = new byte[0];
            boolean replaced = false;
            if (TextRenderer.textData[i] == -3) {
                final byte[] versionCodes;
                inserted = (versionCodes = encodeText(M.appVersion));
                TextRenderer.textData = MathUtils.replaceRange(TextRenderer.textData, versionCodes, i, 1);
                replaced = true;
            }
            else if (TextRenderer.textData[i] == -4) {
                final byte[] nameCodes;
                inserted = (nameCodes = encodeText(M.appName));
                TextRenderer.textData = MathUtils.replaceRange(TextRenderer.textData, nameCodes, i, 1);
                replaced = true;
            }
            if (replaced) {
                for (int j = 0; j < TextRenderer.textOffsets.length; ++j) {
                    if (getTextOffset(j) > i) {
                        final short[] offsets = TextRenderer.textOffsets;
                        final int index = j;
                        offsets[index] += (short)(inserted.length - 1);
                    }
                }
            }
        }
    }
    
    /**
     * -1 gives null; otherwise text textId is wrapped and the result holds offsets into textData.
     */
    public static short[] layoutLines(final int textId, final int maxWidth, final int style) {
        if (textId == -1) {
            return null;
        }
        return wrapLines(TextRenderer.textData, getTextOffset(textId), getTextOffset(textId + 1), maxWidth, style);
    }
    
    /**
     * Returns each line's start offset plus end as a final entry, so line k spans lines[k] to
     * lines[k + 1]. A line feed or the end of text always closes a line; a space closes one when
     * the text from the line start to it reaches maxWidth, restarting after the previous space.
     * Null bytes or zero maxWidth give null; otherwise scrollStep is reset and the style stored.
     */
    private static short[] wrapLines(final byte[] bytes, final int start, final int end, final int maxWidth, final int styleIndex) {
        if (bytes != null && maxWidth != 0) {
            // Each position records at most two breaks and the end at most two more, so this size
            // bounds count.
            final int[] breaks = new int[2 * (end - start) + 2];
            int lineStart = start;
            int lastSpace = start;
            int count = 0;
            int i = start;
            while (i < end) {
                if (bytes[i] == -2) {
                    // When the text before a line feed is too wide, it is split once at the last
                    // space, giving two lines before the new line start.
                    if (measureBytes(bytes, lineStart, i, styleIndex) >= maxWidth) {
                        breaks[count++] = lineStart;
                        breaks[count++] = lastSpace + 1;
                    }
                    else {
                        breaks[count++] = lineStart;
                    }
                    lineStart = i + 1;
                    lastSpace = i + 1;
                }
                else if (bytes[i] == -1) {
                    if (measureBytes(bytes, lineStart, i, styleIndex) >= maxWidth) {
                        breaks[count++] = lineStart;
                        lineStart = lastSpace + 1;
                    }
                    lastSpace = i;
                }
                ++i;
            }
            // With glyphs and spaces 3 wide, spacing 1 and maxWidth 20, 'aa bb cc' stays under 20
            // at both spaces (7, then 19) but reaches 31 at the end, so the lines become {0, 6,
            // 8}.
            if (measureBytes(bytes, lineStart, i, styleIndex) >= maxWidth) {
                breaks[count++] = lineStart;
                breaks[count++] = lastSpace + 1;
            }
            else {
                breaks[count++] = lineStart;
            }
            final short[] lines = new short[count + 1];
            for (int index = 0; index < count; ++index) {
                lines[index] = (short)breaks[index];
            }
            lines[count] = (short)end;
            scrollStep = 0;
            TextRenderer.styleIndex = styleIndex;
            return lines;
        }
        return null;
    }
    
    /**
     * Draws with no highlighted line and returns the new first line for the caller to keep for its
     * next call.
     */
    public static int drawLines(final Graphics graphics, final byte[] bytes, final short[] lines, final int first, final int[] clip, final int anchor, final int scroll) {
        return drawLinesAt(graphics, bytes, lines, first, clip, anchor, -1, scroll);
    }
    
    /**
     * Fits as many lines from first as the clip height allows and applies one scroll step: 0 moves
     * up, 1 moves down, other values do not move. Background, scroll bar and lines are repainted
     * only if the first line moved or GameScreen.needsRedraw is set. Returns the possibly changed
     * first line.
     */
    private static int drawLinesAt(final Graphics graphics, final byte[] bytes, final short[] lines, int first, final int[] clip, final int anchor, final int highlighted, final int scroll) {
        if (lines == null || bytes == null) {
            return first;
        }
        int visible = 0;
        int usedHeight = 0;
        for (int i = first; i < lines.length - 1; ++i) {
            final int lineHeight = getLineHeight(TextRenderer.styleIndex);
            // A line is kept only while its bottom stays strictly above clip[3]; a clip 50 tall
            // with line height 10 fits 4 lines, since the fifth would end exactly at the edge.
            if (clip[3] <= clip[1] + usedHeight + lineHeight) {
                break;
            }
            usedHeight += lineHeight;
            ++visible;
        }
        // freeHeight is the unused part of the clip height, counting the lines that fit, or all
        // lines if fewer.
        final int freeHeight = clip[3] - clip[1] - MathUtils.min(usedHeight, measureHeight(bytes, lines, TextRenderer.styleIndex));
        final int hAlign = anchor & 0x3;
        final int vAlign = anchor >>> 2;
        // Mode 1 adds half the free space and mode 2 all of it. The added half or full baseline
        // cancels what drawAligned subtracts for the same vertical mode, so lines start at the
        // computed top, one pixel below the clip top.
        final int top = 1 + clip[1] + ((vAlign == 0) ? 0 : ((vAlign == 1) ? (freeHeight / 2 + getBaseline(TextRenderer.styleIndex) / 2) : (freeHeight + getBaseline(TextRenderer.styleIndex))));
        final int previous = first;
        if (scroll == 0) {
            if (first > 0) {
                --first;
            }
            if (first < 0) {
                first = 0;
            }
        }
        else if (scroll == 1 && lines.length > visible) {
            // Scrolling down stops once the last line is in view: with 10 lines and 4 visible,
            // first goes at most to 6.
            if (first < lines.length - 1 - visible) {
                ++first;
            }
            if (visible > lines.length) {
                first = 0;
                visible = lines.length - 1 - visible;
            }
        }
        if (first < 0) {
            first = 0;
        }
        // An unchanged position with no pending redraw skips all drawing.
        if (previous != first || GameScreen.needsRedraw) {
            GameScreen.drawBackground(graphics, true);
            GameScreen.drawScrollBar(graphics, lines.length - 1, visible, first, clip);
            int y = top;
            for (int j = first; j < first + visible; ++j) {
                if (j + 1 < lines.length) {
                    // The horizontal mode picks the x reference: 2 pixels inside the left edge,
                    // the clip centre, or 3 pixels inside the right edge; drawAligned then aligns
                    // each line to it. The highlighted line swaps between styles 0 and 1.
                    drawAligned(graphics, bytes, MathUtils.toUnsignedShort(lines[j]), MathUtils.toUnsignedShort(lines[j + 1]), (hAlign == 0) ? (clip[0] + 2) : ((hAlign == 1) ? ((clip[2] + clip[0]) / 2) : (clip[2] - 3)), y, anchor, clip, (highlighted != -1 && highlighted == j) ? ((TextRenderer.styleIndex + 1) % 2) : TextRenderer.styleIndex);
                    y += getLineHeight(TextRenderer.styleIndex);
                }
            }
        }
        return first;
    }
}
