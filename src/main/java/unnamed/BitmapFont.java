/*
 * Lays out and draws text from a bitmap font whose glyphs are cells in one atlas image. loadFont
 * reads a little-endian glyph table and sorts it by character code so findGlyphIndex can
 * binary-search it. layoutText and layoutSingleLine write lines and glyph indices into static
 * buffers that every font shares. The draw methods and buildLayout read those buffers right after
 * a layout call. Drawing clips to one glyph cell at a time and draws the whole atlas shifted under
 * it. A registry of static Vectors keeps texts by id, with scroll state that drawRegistered
 * advances on each call.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

    // number of glyphs in the font
    public int glyphCount;
    /**
     * findGlyphIndex's binary search depends on this ascending order, which sortGlyphs sets up
     * after loading.
     */
    public short[] charCodes;// sorted
    public short[] glyphX;// left edge in the atlas image
    public short[] glyphY;// top edge in the atlas image
    /**
     * Read with & 0xFF, so stored values cover 0..255 pixels.
     */
    public byte[] advances;// actual pixel width of each glyph, use for cursor advance
    public byte[] heights;// actual pixel height of each glyph
    public Image atlas;
    /**
     * Stays -1 until loadFont finds a space glyph; layoutText uses that glyph's height to give
     * empty lines a height.
     */
    public int spaceIndex = -1;

    // word/line wrapping
    public static short[] lineWidths;
    /**
     * Filled per line by addLine; index i holds line i, up to lineCount entries.
     */
    public static short[] lineHeights;
    /**
     * Cumulative: each entry is the glyphBuffer size after that line, so line i's glyphs run from
     * lineEnds[i-1] (or 0) to lineEnds[i].
     */
    public static short[] lineEnds;
    /**
     * Number of lines written by the most recent layout call on any font, since these buffers are
     * static and shared.
     */
    public static int lineCount;

    /**
     * Glyph indices of all laid-out lines in order; only indices >= 0 are ever added.
     */
    public static short[] glyphBuffer;
    public static int glyphBufferSize;

    // maps text position to glyph index; -1 = unknown char
    public static short[] charIndexMap;
    /**
     * Number of leading text positions already mapped; mapCharIndex only maps positions at or past
     * this.
     */
    public static int charIndexSize;

    // layout cache lookup --> Hashtable<Text, short[][]>
    public Hashtable cache = new Hashtable();

    // for text in legacy text rendering
    public static Vector layouts = new Vector();
    public static Vector texts = new Vector();
    public static Vector fonts = new Vector();// font for text to use

    // indices into a registered layout header
    private static final int LAYOUT_CX = 0;
    private static final int LAYOUT_CY = 1;
    private static final int LAYOUT_CW = 2;
    private static final int LAYOUT_CH = 3;
    private static final int LAYOUT_X = 4;
    private static final int LAYOUT_Y = 5;
    private static final int LAYOUT_FLAGS = 6;
    private static final int LAYOUT_SPEED = 7;
    private static final int LAYOUT_SCROLL_MODE = 8;
    private static final int LAYOUT_SCROLL_OFFSET = 9;
    private static final int LAYOUT_START_DELAY = 10;
    private static final int LAYOUT_PAUSED = 11;
    private static final int LAYOUT_CURRENT_LINE = 12;
    private static final int LAYOUT_LINE_WIDTH = 13;
    private static final int LAYOUT_TOTAL_HEIGHT = 14;
    private static final int LAYOUT_LINE_COUNT = 15;

    
    static {
    	// Fixed capacity of 256 lines and 2048 glyphs or characters; a layout that needs more runs
    	// past the array ends and throws ArrayIndexOutOfBoundsException.
    	lineWidths = new short[256];
        lineHeights = new short[256];
        lineEnds = new short[256];
        glyphBuffer = new short[2048];
        charIndexMap = new short[2048];
    }

    // loads the glyph table of a '.wbl' font
    // @param fontPath font path without extension
    public final void loadFont(String fontPath) {
        // The resource is the base path plus ".wbl", read fully into memory first.
        ByteArrayInputStream is = new ByteArrayInputStream(GameInput.loadResource(fontPath + ".wbl"));
        DataInputStream dis = new DataInputStream(is);

        // Format: a 4-byte glyph count, then per glyph 8 bytes: code, atlas x and atlas y as
        // 2-byte values, then advance and height as 1 byte each.
        glyphCount = readIntValue(dis);
        charCodes = new short[glyphCount];
        glyphX = new short[glyphCount];
        glyphY = new short[glyphCount];
        advances = new byte[glyphCount];
        heights = new byte[glyphCount];

        for (int i = 0; i < glyphCount; i++) {
            charCodes[i] = readShortValue(dis);
            glyphX[i] = readShortValue(dis);
            glyphY[i] = readShortValue(dis);
            advances[i] = readByteValue(dis);
            heights[i] = readByteValue(dis);
        }

        // sort all glyphs by the charCode;
        sortGlyphs(charCodes, glyphX, glyphY, advances, heights, glyphCount);

        // Must run after the sort, because findGlyphIndex binary-searches charCodes.
        spaceIndex = findGlyphIndex(' ');
    }

    // sort all glyphs by the charCode;
    public final void sortGlyphs(short[] codes, short[] xs, short[] ys, byte[] widths, byte[] hts, int count) {
        // Selection sort on codes; each swap moves the same two slots in all five arrays, so a
        // glyph's position, advance and height stay with its code.
        int i, j, m;
        short w;
        byte x;

        for (i = 0; i < count - 1; i++) {
            m = i;
            for (j = i + 1; j < count; j++) {
                if (codes[j] < codes[m])
                    m = j;
            }
            if (m != i) {
                w = codes[i];
                codes[i] = codes[m];
                codes[m] = w;
                w = xs[i];
                xs[i] = xs[m];
                xs[m] = w;
                w = ys[i];
                ys[i] = ys[m];
                ys[m] = w;
                x = widths[i];
                widths[i] = widths[m];
                widths[m] = x;
                x = hts[i];
                hts[i] = hts[m];
                hts[m] = x;
            }
        }
    }

    public final byte readByteValue(DataInputStream dis) {
        // Returns -1 if the read throws.
        byte value = -1;

        try {
            value = dis.readByte();
            value &= 0xFF;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return value;
    }

    public final short readShortValue(DataInputStream dis) {
        short value = -1;

        try {
            // Little-endian: the first byte is the low byte, so bytes 0x34 0x12 give 0x1234; -1 if
            // a read throws.
            value = (short) (dis.readByte() & 0xFF | (dis.readByte() & 0xFF) << 8);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return value;
    }

    public final int readIntValue(DataInputStream dis) {
        int value = -1;

        try {
            // Little-endian like readShortValue, lowest byte first.
            value = dis.readByte() & 0xFF | (dis.readByte() & 0xFF) << 8 | (dis.readByte() & 0xFF) << 16
                    | (dis.readByte() & 0xFF) << 24;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return value;
    }

    public final void loadImage(String imagePath, int paletteMode) {
        // Any exception, including one from the getHeight call, is printed and swallowed, so the
        // constructor still returns.
        try {
            atlas = ImageLoader.loadImage(imagePath, (byte) paletteMode);
            atlas.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BitmapFont(String fontPath, String imagePath, int paletteMode) {
        // The glyph table is loaded before the atlas; neither step throws to the caller.
        loadFont(fontPath);
        loadImage(imagePath, paletteMode);
    }

    /**
     * Leaves the glyph arrays null, so loadFont must run before any lookup, layout or draw.
     */
    public BitmapFont() {
    }

    // binary search over charCodes[] — O(log n)
    // returns the index of c, or -1 if not found
    public final int findGlyphIndex(char c) {
        // Needs charCodes loaded and sorted; a character with no glyph gives -1.
        int low = 0;
        int high = charCodes.length - 1;
        while (low <= high) {
            int mid = (low + high) / 2;
            if (c < charCodes[mid])
                high = mid - 1;
            else if (c > charCodes[mid])
                low = mid + 1;
            else
                return mid;
        }
        return -1;
    }

    // TEXT MEASUREMENT
    public int measureWidth(String str) {
        // Sums the advances of characters that have glyphs and skips the rest; there is no
        // wrapping, and no overlap is added.
        int width = 0;

        for (int pos = 0, i, end = str.length(); pos < end; pos++) {
            if ((i = findGlyphIndex(str.charAt(pos))) >= 0)
                width += advances[i] & 0xFF;
        }

        return width;
    }

    // TEXT MEASUREMENT
    public int measureHeight(String str) {
        // Height of the tallest known glyph; 0 for an empty string or one with no known glyphs.
        int height = 0;

        for (int pos = 0, i, end = str.length(); pos < end; pos++) {
            if ((i = findGlyphIndex(str.charAt(pos))) >= 0) {
                int h = heights[i] & 0xFF;

                height = Math.max(height, h);
            }
        }

        return height;
    }

    // reset layout data for a new call
    public void reset() {
        // Only the counters are cleared; old contents stay in the arrays and are overwritten.
        lineCount = 0;
        glyphBufferSize = 0;
        charIndexSize = 0;
    }

    public void addLine(int w, int h, int endOffset) {

        // drop the glyphs laid out after the line's end
        glyphBufferSize -= endOffset;
        // Subtracting endOffset first drops the glyphs of a word that layoutText will lay out
        // again on the next line, so the stored end excludes them.
        lineEnds[lineCount] = (short) glyphBufferSize;
        lineWidths[lineCount] = (short) w;
        lineHeights[lineCount] = (short) h;
        lineCount++;
    }

    public void addGlyph(int glyphIndex) {
        glyphBuffer[glyphBufferSize++] = (short) glyphIndex;
    }

    public final void mapCharIndex(int pos, char c) {
        // Positions below charIndexSize are already mapped, so when layoutText rewinds pos to a
        // break the stored lookups are reused instead of searched again.
        if (pos >= charIndexSize) {
            charIndexMap[pos] = (short) findGlyphIndex(c);
            charIndexSize = pos + 1;
        }
    }

    public void layoutText(String str, int maxWidth) {
        // Example with maxWidth 20 and every glyph 4 wide, "aaa bbb ccc": at the second space the
        // width is 28, so addLine(12, h, 4) ends line one after "aaa" and drops the space plus
        // "bbb". The same happens at the end for "ccc", and the lines end at glyphs 3, 6 and 9.
        reset();

        int lastBreakPos = 0;
        int lastBreakWidth = 0;
        int lastBreakHeight = 0;
        int lastBreakGlyphCount = 0;

        int lineWidth = 0;
        int lineHeight = 0;

        int textLength = str.length();
        int pos = 0;
        while (true) {
            for (; pos < textLength; pos++) {
                char c = str.charAt(pos);
                mapCharIndex(pos, c);
                boolean isSpace = c == ' ';
                boolean isHardBreak = c == '\n' || c == '~';

                if (isSpace || isHardBreak) {
                    // Width is only checked at a space or hard break, so a line can exceed
                    // maxWidth by the word before that break.
                    if (lineWidth >= maxWidth) {
                        if (lastBreakWidth != 0) {
                            addLine(lastBreakWidth, lastBreakHeight, lastBreakGlyphCount);
                            // The for loop's pos++ then resumes just after the break character, so
                            // the dropped word is laid out again on the new line.
                            pos = lastBreakPos;
                        } else {
                            addLine(lineWidth, lineHeight, 0);
                            lastBreakPos = pos;
                        }

                        lineWidth = 0;
                        lineHeight = 0;
                        lastBreakWidth = 0;
                        lastBreakHeight = 0;
                        lastBreakGlyphCount = 0;
                        continue;
                    }

                    // Width and height are those before this character. The count is reset here
                    // and then counts the space glyph too, so a later overflow drops the space
                    // along with the word.
                    lastBreakPos = pos;
                    lastBreakWidth = lineWidth;
                    lastBreakHeight = lineHeight;
                    lastBreakGlyphCount = 0;
                }

                if (isHardBreak) {
                    // A blank line between two hard breaks gets the space glyph's height, so it
                    // still takes vertical room.
                    if (lineHeight == 0 && spaceIndex >= 0)
                        lineHeight = heights[spaceIndex] & 0xFF;
                    addLine(lineWidth, lineHeight, 0);
                    lastBreakPos = pos;
                    lastBreakWidth = 0;
                    lastBreakHeight = 0;
                    lastBreakGlyphCount = 0;
                    lineWidth = 0;
                    lineHeight = 0;
                    continue;
                }

                short i;
                if ((i = charIndexMap[pos]) >= 0) {
                    int gw = advances[i] & 0xFF;
                    int gh = heights[i] & 0xFF;
                    lineWidth += gw;
                    lineHeight = Math.max(lineHeight, gh);
                    addGlyph(i);
                    lastBreakGlyphCount++;
                }
            }

            // Text that ends with no pending glyphs adds no trailing empty line.
            if (lineWidth <= 0)
                return;

            if (lineWidth < maxWidth)
                break;

            // A single word wider than maxWidth with no earlier break is kept whole on its own
            // line.
            if (lastBreakWidth == 0) {
                addLine(lineWidth, lineHeight, 0);
                return;
            }

            // last line is too wide: end it at the last break and lay out the rest again
            addLine(lastBreakWidth, lastBreakHeight, lastBreakGlyphCount);
            // Skips the break character itself; the dropped glyphs are rebuilt from the cached
            // charIndexMap.
            pos = lastBreakPos + 1;
            lastBreakWidth = 0;
            lastBreakHeight = 0;
            lastBreakGlyphCount = 0;
            lineWidth = 0;
            lineHeight = 0;
        }

        addLine(lineWidth, lineHeight, 0);
    }

    public final void layoutSingleLine(String text) {
        // Always adds exactly one line, even for empty text, so lineWidths[0] and lineHeights[0]
        // are always set afterwards.
        reset();

        int width = 0;
        int height = 0;

        for (int pos = 0, textLength = text.length(); pos < textLength; pos++) {
            char c = text.charAt(pos);
            mapCharIndex(pos, c);

            short i;
            if ((i = charIndexMap[pos]) >= 0) {
                int gw = advances[i] & 0xFF;
                int gh = heights[i] & 0xFF;
                width += gw;
                height = Math.max(height, gh);
                addGlyph(i);
            }
        }

        addLine(width, height, 0);
    }

    // RENDERING
    // flags: 1 = centered, 2 = from start, 4 = right-aligned
    public int alignX(int x, int start, int width, int flags) {
        // Bits are tested in the order 1, 2, 4, so only the first set one counts; for example x
        // 10, start 0, width 40 and flags 1 give -10.
        if ((flags & 1) != 0)
            return start + x - (width / 2);
        else if ((flags & 2) != 0)
            return start + x;
        else if ((flags & 4) != 0)
            return start + x - width;
        else
            return x;
    }

    // RENDERING
    // flags: 0x400 = centered, 0x800 = from start, 0x1000 = bottom-aligned
    public int alignY(int y, int start, int height, int flags) {
        // Same priority scheme as alignX, using bits 0x400, 0x800 and 0x1000.
        if ((flags & 0x400) != 0)
            return start + y - (height / 2);
        else if ((flags & 0x800) != 0)
            return start + y;
        else if ((flags & 0x1000) != 0)
            return start + y - height;
        else
            return y;
    }

    // basic utility
    public final void drawText(Graphics g, int x, int y, String text) {
        // Draws at x, y with no alignment and no extra spacing.
        drawGlyphRun(g, x, y, text, 0);
    }

    public final void drawGlyphRun(Graphics g, int x, int y, String text, int overlap) {
        // The clip is saved before drawing because each glyph narrows it to its own cell.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        layoutSingleLine(text);

        int ox = x;
        for (int gi = 0; gi < glyphBufferSize; gi++) {
            short glyphIdx;
            if ((glyphIdx = glyphBuffer[gi]) >= 0) {
                int sx = glyphX[glyphIdx] & 0xFFFF;
                int sy = glyphY[glyphIdx] & 0xFFFF;
                int gw = advances[glyphIdx] & 0xFF;
                int gh = heights[glyphIdx] & 0xFF;
                // Intersection of the glyph cell and the saved clip; a glyph fully outside gives a
                // non-positive size and is skipped.
                int drawX = Math.max(ox, cx);
                int drawY = Math.max(y, cy);
                int drawWidth = Math.min(ox + gw, cx + cw) - drawX;
                int drawHeight = Math.min(y + gh, cy + ch) - drawY;
                if (drawWidth > 0 && drawHeight > 0) {
                    g.setClip(drawX, drawY, drawWidth, drawHeight);
                    // Shifting the whole atlas by the glyph's atlas position puts that glyph's
                    // cell at (ox, y), and the clip hides the rest of the image.
                    g.drawImage(atlas, ox - sx, y - sy, 0);
                }
                // overlap is added to every advance; a negative value packs glyphs closer.
                ox += (gw + overlap);
            }
        }

        // Restores the clip that was current before the call.
        g.setClip(cx, cy, cw, ch);
    }

    public void drawTextAligned(Graphics g, int x, int y, String text, int flags) {
        // Uses the current clip both as the alignment box and as the drawing bounds.
        drawTextInClip(g, x, y, text, flags, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 0);
    }

    public final void drawTextInClip(Graphics g, int x, int y, String text, int flags, int cx, int cy, int cw,
            int ch, int overlap) {
        if (text == null)
            return;
        // Overwrites the shared layout buffers.
        layoutSingleLine(text);

        // Only the single line from layoutSingleLine is used, so newlines are not treated as line
        // breaks here.
        short width = lineWidths[0];
        int ty = alignY(y, cy, lineHeights[0], flags);
        int ox = alignX(x, cx, width, flags);
        for (int gi = 0; gi < glyphBufferSize; gi++) {
            short glyphIdx;
            if ((glyphIdx = glyphBuffer[gi]) >= 0) {
                int sx = glyphX[glyphIdx] & 0xFFFF;
                int sy = glyphY[glyphIdx] & 0xFFFF;
                int gw = advances[glyphIdx] & 0xFF;
                int gh = heights[glyphIdx] & 0xFF;
                int rx = Math.max(ox, cx);
                int ry = Math.max(ty, cy);
                int rw = Math.min(ox + gw, cx + cw) - rx;
                int rh = Math.min(ty + gh, cy + ch) - ry;
                if (rw > 0 && rh > 0) {
                    g.setClip(rx, ry, rw, rh);
                    g.drawImage(atlas, ox - sx, ty - sy, 0);
                }
                ox += (gw + overlap);
            }
        }

        // Leaves the clip set to the passed rectangle rather than to whatever clip the Graphics
        // had before.
        g.setClip(cx, cy, cw, ch);
    }

    public short[][] drawCachedText(Graphics g, int x, int y, String text, int flags) {
        // Same as drawCachedClip with the current clip and no overlap.
        return drawCachedClip(g, x, y, text, flags, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 0);
    }

    public short[][] drawCachedClip(Graphics g, int x, int y, String text, int flags, int cx, int cy, int cw, int ch,
            int overlap) {
        // Draws from the first line.
        return drawCachedLayout(g, x, y, text, flags, cx, cy, cw, ch, overlap, 0);
    }

    // dry fetch: returns short[][] with cached layout or null — no rendering
    public short[][] findCachedLayout(String text) {
        // Keyed by string equality in this font's own cache; no layout is built.
        return (short[][]) cache.get(text);
    }

    // does the layouting and rendering
    // startLine: first visible line (0 = start of text)
    // flags: alignment bits, see alignX and alignY
    public short[][] drawCachedLayout(Graphics g, int x, int y, String text, int flags, int cx, int cy, int cw, int ch,
            int overlap, int startLine) {
        if (text == null)
            return null;

        short[][] layout = findCachedLayout(text);

        // double-check the layout's max width if we have one
        if (layout != null) {
            // Header entry 3 is the wrap width used when the layout was built; a different clip
            // width triggers a rebuild, while a different clip height does not.
            int testLW = layout[0][3] & 0xFFFF;
            if (testLW != cw)
                layout = null;
        }

        if (layout == null) {
            // The new layout replaces any cached one for this text, so the cache keeps one layout
            // per string.
            layout = buildLayout(text, cw, ch);
            cache.put(text, layout);
        }

        // Vertical alignment uses the total height of all lines, even when startLine skips some.
        int ty = alignY(y, cy, layout[0][1] & 0xFFFF, flags);
        int lineCount = layout.length;
        // Row 0 is the header, so line n is at row n + 1; drawing begins at startLine's row.
        for (int i = startLine + 1; i < lineCount; i++) {
            int lineWidth = layout[i][0] & 0xFFFF;
            int lineHeight = layout[i][1] & 0xFFFF;

            // Stops at the first line whose bottom reaches the clip bottom, so a partly visible
            // last line is not drawn.
            if (ty + lineHeight >= cy + ch)
                break;
            // Lines above the clip top are skipped but still move ty down.
            if (ty < cy) {
                ty += lineHeight;
                continue;
            }

            // Each line is aligned on its own width, so centred text centres line by line.
            int ox = alignX(x, cx, lineWidth, flags);
            int oy = ty;

            // glyph indices stored starting at offset 2
            for (int j = 2, len = layout[i].length; j < len; j++) {
                int glyphIdx;
                if ((glyphIdx = layout[i][j] & 0xFFFF) >= 0) {
                    int sx = glyphX[glyphIdx] & 0xFFFF;
                    int sy = glyphY[glyphIdx] & 0xFFFF;
                    int gw = advances[glyphIdx] & 0xFF;
                    int gh = heights[glyphIdx] & 0xFF;
                    int drawX = Math.max(ox, cx);
                    int drawY = Math.max(oy, cy);
                    int drawWidth = Math.min(ox + gw, cx + cw) - drawX;
                    int drawHeight = Math.min(oy + gh, cy + ch) - drawY;
                    if (drawWidth > 0 && drawHeight > 0) {
                        g.setClip(drawX, drawY, drawWidth, drawHeight);
                        g.drawImage(atlas, ox - sx, oy - sy, 0);
                    }
                    ox += (gw + overlap);
                }
            }
            ty += lineHeight;
        }

        g.setClip(cx, cy, cw, ch);
        return layout;
    }

    public short[][] buildLayout(String str, int maxWidth, int maxHeight) {
        // Copies out of the shared static buffers so the result stays valid after later layout
        // calls.
        layoutText(str, maxWidth);

        int textWidth = 0;
        int textHeight = 0;
        short[][] bakeLayout = new short[lineCount + 1][];
        int start = 0;

        for (int i = 0; i < lineCount; i++) {
            int lineEnd = lineEnds[i] & 0xFFFF;
            // Glyph count is the difference between consecutive cumulative ends; ends 3, 6, 9 give
            // 3 glyphs per line.
            int glyphCount = i > 0 ? (lineEnd - (lineEnds[i - 1] & 0xFFFF)) : lineEnd;

            int lineWidth = lineWidths[i] & 0xFFFF;
            int lineHeight = lineHeights[i] & 0xFFFF;
            textWidth = Math.max(textWidth, lineWidth);
            textHeight += lineHeight;

            bakeLayout[i + 1] = new short[glyphCount + 2];
            bakeLayout[i + 1][0] = (short) lineWidth;
            bakeLayout[i + 1][1] = (short) lineHeight;
            for (int j = 0; j < glyphCount; j++)
                bakeLayout[i + 1][j + 2] = glyphBuffer[start++];
        }
        // header: maxW, totalH, lineCount, maxWidth, maxHeight
        bakeLayout[0] = new short[] { (short) textWidth, (short) textHeight, (short) lineCount, (short) maxWidth,
                (short) maxHeight };
        // Row 0 is the header, rows 1..lineCount are [width, height, glyph indices...].
        return bakeLayout;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // LEGACY TEXT FUNCTIONS
    // ///////////////////////////////////////////////////////////////////////////

    // LEGACY: drops all registered texts
    public static final void clearAll() {
        // Ids returned by registerText are positions in these Vectors, so all earlier ids become
        // invalid.
        layouts.removeAllElements();
        texts.removeAllElements();
        fonts.removeAllElements();
        System.gc();
    }

    public static final short[] getLayout(int id) {
        // Out-of-range ids give null rather than throwing.
        if (id < 0 || id >= layouts.size())
            return null;
        return (short[]) layouts.elementAt(id);

    }

    public static final int layoutCount() {
        return layouts.size();
    }

    // /////////////////////////////////////////////////////////////////////////
    // register a layouted text, ret id
    public static final int registerText(String s, int cX, int cY, int cW, int cH, int x, int y, int flags,
            int scrollMode, int speed, int startDelay, BitmapFont font, boolean paused) {
        // Wraps text to the box width by default.
        return registerText(s, cX, cY, cW, cH, x, y, flags, scrollMode, speed, startDelay, font, paused, true);
    }

    public static final int registerText(String s, int cX, int cY, int cW, int cH, int x, int y, int flags,
            int scrollMode, int speed, int startDelay, BitmapFont font, boolean paused, boolean wrap) {
        // Nothing is registered for null text or font; -1 is returned.
        if (s == null || font == null)
            return -1;
        // The three Vectors grow together, so one index selects a text's string, font and header.
        texts.addElement(s);
        fonts.addElement(font);

        int lh = 0;
        int lw = 0;
        int lc = 0;

        // Wrapped: width of the widest line, sum of line heights, and the real line count.
        if (wrap) {
            font.layoutText(s, cW);
            for (int i = 0; i < BitmapFont.lineCount; i++) {
                lw = Math.max(lw, BitmapFont.lineWidths[i]);
                lh += BitmapFont.lineHeights[i];
            }
            lc = BitmapFont.lineCount;
        } else {
            // Unwrapped: a line count of 0 is what drawRegistered uses to pick the single-line
            // path.
            font.layoutSingleLine(s);
            lw = BitmapFont.lineWidths[0];
            lh = BitmapFont.lineHeights[0];
            lc = 0;
        }

        // layout header, indexed by the LAYOUT_* constants
        short[] lay = new short[] {
                (short) cX, (short) cY, (short) cW, (short) cH,
                (short) x, (short) y,
                (short) flags, (short) speed, (short) scrollMode,
                0, (short) startDelay, paused ? (short) 1 : (short) 0,
                0, (short) lw, (short) lh, (short) lc, wrap ? (short) 1 : (short) 0
        };

        // The header has 17 entries; the last holds the wrap flag and has no LAYOUT_ constant.
        // Every value is cast to short and read back with & 0xFFFF, so stored values come back in
        // 0..65535.
        layouts.addElement(lay);
        // The id is the new element's index.
        return layouts.size() - 1;
    }

    public void drawRegistered(Graphics g, int id) {
        // Out-of-range ids draw nothing.
        final int layoutCount = layouts.size();
        if (id < 0 || id >= layoutCount)
            return;

        // Draws with the font stored for this id, not with the instance the method is called on.
        short[] lay = (short[]) layouts.elementAt(id);
        String s = (String) texts.elementAt(id);
        BitmapFont font = (BitmapFont) fonts.elementAt(id);
        int cX, cY, cW, cH, x, y, flags, speed, scrollMode, paused, currentLine, lineWidth, totalHeight, lineCount;
        cX = lay[LAYOUT_CX] & 0xFFFF;
        cY = lay[LAYOUT_CY] & 0xFFFF;
        cW = lay[LAYOUT_CW] & 0xFFFF;
        cH = lay[LAYOUT_CH] & 0xFFFF;
        x = lay[LAYOUT_X] & 0xFFFF;
        y = lay[LAYOUT_Y] & 0xFFFF;
        flags = lay[LAYOUT_FLAGS] & 0xFFFF;
        speed = lay[LAYOUT_SPEED] & 0xFFFF;
        scrollMode = lay[LAYOUT_SCROLL_MODE] & 0xFFFF;
        paused = lay[LAYOUT_PAUSED] & 0xFFFF;
        currentLine = lay[LAYOUT_CURRENT_LINE] & 0xFFFF;
        lineWidth = lay[LAYOUT_LINE_WIDTH] & 0xFFFF;
        totalHeight = lay[LAYOUT_TOTAL_HEIGHT] & 0xFFFF;
        lineCount = lay[LAYOUT_LINE_COUNT] & 0xFFFF;

        // The scroll offset is added to the anchor only, so the clip box stays fixed.
        int anchorX = x, anchorY = y;

        if (scrollMode == 1) {
            // Scrolling waits only while paused is 0; the && order means the delay is not counted
            // down otherwise. The post-decrement tests the old value and the count stops at -1, so
            // with startDelay 3 the text starts moving on the fifth draw, and only when it is wider
            // than the box.
            if (paused == 0 && (lay[LAYOUT_START_DELAY] < 0 || lay[LAYOUT_START_DELAY]-- < 0) && lineWidth > cW) {
                // The offset lives in the header, so every call moves it by speed once more. With
                // lineWidth 100 and speed 2 it steps 0, -2, ... and after -90 it jumps from -92 to
                // 90, so the text re-enters from the right.
                lay[LAYOUT_SCROLL_OFFSET] -= speed;
                if (lay[LAYOUT_SCROLL_OFFSET] < -(lineWidth - 10))
                    lay[LAYOUT_SCROLL_OFFSET] = (short) (lineWidth - 10);
            }
            // Applied even when the text does not scroll, so a paused text keeps its last offset.
            anchorX += lay[LAYOUT_SCROLL_OFFSET];
        } else if (scrollMode == 2) {
            // Same delay and pause rules as mode 1, using total height against the box height.
            if (paused == 0 && (lay[LAYOUT_START_DELAY] < 0 || lay[LAYOUT_START_DELAY]-- < 0) && totalHeight > cH) {
                lay[LAYOUT_SCROLL_OFFSET] -= speed;
                // With totalHeight 60 and cH 40 the offset wraps once it drops below -80,
                // restarting at 30 below the anchor.
                if (lay[LAYOUT_SCROLL_OFFSET] < -(totalHeight + (cH / 2)))
                    lay[LAYOUT_SCROLL_OFFSET] = (short) (cH - 10);
            }
            anchorY += lay[LAYOUT_SCROLL_OFFSET];
        }

        // cached layout, drawn from the current line
        if (lineCount != 0) {
            // The header's current line is passed as startLine, which is how scrollPage's paging
            // shows up.
            font.drawCachedLayout(g, anchorX, anchorY, s, flags, cX, cY, cW, cH, 0, currentLine);
        }
        // single line
        else {
            // Unwrapped text ignores the current line and draws its one line.
            font.drawTextInClip(g, anchorX, anchorY, s, flags, cX, cY, cW, cH, 0);
        }
    }

    public static int computeFlags(int id) {
        // Unknown ids give 0.
        short[] lay = getLayout(id);
        if (lay == null)
            return 0;

        String s = (String) texts.elementAt(id);
        BitmapFont font = (BitmapFont) fonts.elementAt(id);
        short[][] layout;
        // The layout is only cached after drawCachedLayout has run for this string on this font.
        if ((layout = font.findCachedLayout(s)) == null)
            return 0;

        int scrollMode, currentLine;
        int viewHeight;
        scrollMode = lay[LAYOUT_SCROLL_MODE] & 0xFFFF;
        currentLine = lay[LAYOUT_CURRENT_LINE] & 0xFFFF;
        viewHeight = lay[LAYOUT_CH] & 0xFFFF;

        // Only for scrollMode 2: bit 1 = lines above currentLine, bit 2 = more lines below. Returns
        // 0 until the text has a cached layout, i.e. has been drawn once.
        int scrollFlags = 0;
        if (scrollMode == 2) {
            if (currentLine > 0)
                scrollFlags |= 1;
            int heightSum = 0;
            // SCROLLUP
            int midStart = layout.length - 1 - 1; // last line is real line index
            int lines = midStart;
            for (int i = midStart; i >= 0; i--) {
                heightSum += layout[i + 1][1]; // layout child: [i+1]
                if (heightSum >= viewHeight)
                    break;
                lines = i;
            }

            // Lines below remain while the current line is above the last page's first line.
            if (currentLine < lines)
                scrollFlags |= 2;
        }

        return scrollFlags;
    }

    public static void scrollPage(int id, boolean scrollDown) {
        // Unknown ids or texts with no cached layout leave the state unchanged.
        short[] lay = getLayout(id);
        if (lay == null)
            return;

        String s = (String) texts.elementAt(id);
        BitmapFont font = (BitmapFont) fonts.elementAt(id);
        short[][] layout;
        if ((layout = font.findCachedLayout(s)) == null)
            return;

        int scrollMode, currentLine;
        int viewHeight, lastFirst, lastFirstFwd;
        scrollMode = lay[LAYOUT_SCROLL_MODE] & 0xFFFF;
        currentLine = lay[LAYOUT_CURRENT_LINE] & 0xFFFF;
        viewHeight = lay[LAYOUT_CH] & 0xFFFF;

        // Other scroll modes never change the current line.
        if (scrollMode == 2) {
            if (scrollDown) {
                lastFirst = currentLine;
                int heightSum = 0;
                // SCROLLDOWN
                for (int i = currentLine; i < layout.length - 1; i++) {
                    heightSum += layout[i + 1][1]; // layout child: [i+1]
                    if (heightSum >= viewHeight)
                        break;
                    lastFirst = i;
                }
                lastFirstFwd = lastFirst;

                heightSum = 0;
                // SCROLLUP
                int midStart = layout.length - 1 - 1; // last line is real line index
                // Same backward search as computeFlags: the first line of the last page, 3 in the
                // example above.
                lastFirst = midStart;
                for (int i = midStart; i >= 0; i--) {
                    heightSum += layout[i + 1][1]; // layout child: [i+1]
                    if (heightSum >= viewHeight)
                        break;
                    lastFirst = i;
                }

                // The smaller of the two, so scrolling down never passes the last page; in the
                // example the new current line is 1.
                currentLine = Math.min(lastFirstFwd, lastFirst);
            } else {
                // SCROLLUP
                int heightSum = 0;
                for (int i = currentLine; i >= 0; i--) {
                    heightSum += layout[i + 1][1]; // layout child: [i+1]
                    if (heightSum >= viewHeight)
                        break;
                    currentLine = i;
                }

            }

            // Stored back in the header, where drawRegistered and computeFlags read it.
            lay[LAYOUT_CURRENT_LINE] = (short) currentLine;
        }
    }
}
