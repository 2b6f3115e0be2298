/*
 * Lays out and paints a block of text inside a rectangle. The constructor reads the line height
 * from a TextRenderer and, through layout, derives page and scroll figures. paint and
 * paintScrolling split the text into lines on first use, caching them in the static lines vector,
 * and draw each line as a one-pixel outline in colour 0 followed by a fill pass. Both painters
 * shift rows by GameCanvas.levelLimit and store the total text height in GameCanvas.minLevel. Flag
 * bit 1 lets the page counter be drawn; init sets it and show clears it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageBox {

    /**
     * Shared by all instances; the painters rebuild it only while it is empty, so the first text
     * painted fills it for every box.
     */
    public static Vector lines = new Vector();

    private int x;
    private int lineCount;
    private int y;
    private int lineHeight;
    /**
     * Pixel offset of the last page's top edge, derived in layout.
     */
    private int pageOffset;
    private String text;
    private int linesPerPage;
    private String header;
    private int totalPages;
    private TextRenderer font;
    private int currentPage;
    private int pageSpan;

    /**
     * Filled by drawLines from lines; drawWrappedLines reads lines directly instead.
     */
    public String[] lineArray;

    private int scrollStep;
    /**
     * Bit set: 1 enables drawPageNumber, and 2 is set by both show and init.
     */
    private int flags;
    public int headerY;
    private int width;
    private int height;

    /**
     * Takes the line height from the font, then lays out a 213 by 160 box at the origin; init runs
     * layout again with those same bounds.
     */
    public MessageBox(String t, TextRenderer f) {
        text = null;
        header = null;
        font = null;
        x = 0;
        y = 0;
        width = 320;
        height = 240;
        lineHeight = 15;
        headerY = 0;
        text = t;
        font = f;
        lineHeight = font.lineHeight + font.lineSpacing;
        layout(0, 0, 213, 160);
        init();
    }

    /**
     * Clears bit 1 so the page counter is hidden, keeps bit 2, and recomputes layout with the
     * current bounds.
     */
    public final void show() {
        int f;
        f = x;
        clearFlags();
        setFlag(2);
        layout(f, y, width, height);
    }

    private void init() {
        clearFlags();
        setFlag(1);
        setFlag(2);
        layout(x, y, width, height);
    }

    private void setFlag(int f) {
        if ((flags & f) == 0) {
            flags |= f;
        }
    }

    private void clearFlags() {
        flags = 0;
    }

    /**
     * Example: height 160 and lineHeight 16 give 10 lines and 160 pixels per page. With 24 wrapped
     * lines, lineCount is 25 and pageOffset 400. 400 % 160 = 80 is not zero, so pageOffset rounds
     * down to 320 and totalPages is 2 + 1 = 3. scrollStep is 10 * 160 / 25 = 64.
     */
    public final void layout(int sx, int sy, int sw, int sh) {
        x = sx;
        y = sy;
        width = sw;
        height = sh;
        lineCount = font.wrapLines(text, width).length + 1;
        linesPerPage = height / lineHeight;
        pageOffset = lineCount * lineHeight;
        boolean isPagingEven = false;
        // On an exact fit, pageOffset is rewound below to the start of the last page. Otherwise,
        // rounding down already lands on the last page's start, and the partial page is counted as
        // one extra.
        if (pageOffset % (linesPerPage * lineHeight) == 0) {
            isPagingEven = true;
        } else {
            pageOffset -= pageOffset % (linesPerPage * lineHeight);
        }
        totalPages = pageOffset / (linesPerPage * lineHeight);
        if (!isPagingEven) {
            totalPages += 1;
        }
        if (totalPages == 0) {
            totalPages = 1;
        }
        if (isPagingEven) {
            pageOffset = (totalPages - 1) * (linesPerPage * lineHeight);
        }
        pageSpan = linesPerPage * lineHeight;
        // If everything fits on one page, the step is a full page; otherwise it is visible lines
        // times page span over total lines, capped at a page.
        if (pageOffset == 0) {
            scrollStep = pageSpan;
        } else {
            scrollStep = (linesPerPage * pageSpan) / lineCount;
        }
        if (scrollStep > pageSpan) {
            scrollStep = pageSpan;
        }
        currentPage = 1;
    }

    /**
     * Clips from the box origin, then resets both the renderer clip and the Graphics clip to a
     * wide area so later drawing is not cut off.
     */
    public final void paint(Graphics g, int anchor) {
        drawHeader(g);
        if (headerY != 0) {
            drawPageNumber(g);
        }
        g.setClip(x, y, 320, GameCanvas.spriteSheetSize);
        drawLines(g, anchor);
        font.setClip(false, 0, 0, 0, 0);
        g.setClip(0, 0, 800, 800);
    }

    /**
     * Same as paint, but the Graphics clip starts at x 0 and each line is centred horizontally.
     */
    public final void paintScrolling(Graphics g, int anchor) {
        drawHeader(g);
        if (headerY != 0) {
            drawPageNumber(g);
        }
        g.setClip(0, y, 320, GameCanvas.spriteSheetSize);
        font.setClip(true, x, y, width, height);
        drawWrappedLines(g, anchor);
        font.setClip(false, 0, 0, 0, 0);
        g.setClip(0, 0, 800, 800);
    }

    /**
     * Breaks whenever the accumulated width reaches 320 - 2x - 10, or right after '。'. The
     * character that triggered the break stays at the end of its line. The text after the last
     * break becomes the final line, even when empty. Rows are spaced by font height plus 3 pixels.
     */
    private void drawLines(Graphics g, int anchor) {
        char[] chars = text.toCharArray();
        int lineWidth = 0;
        int startIndex = 0;
        if (lines.size() <= 0) {
            int c = 0;
            while (c < chars.length) {
                lineWidth += GameCanvas.font.charWidth(chars[c]);
                if (lineWidth >= 320 - (x * 2) - 10 || chars[c] == '。') {
                    lineWidth = 0;
                    lines.addElement(text.substring(startIndex, c + 1));
                    startIndex = c + 1;
                }
                c++;
            }
            lines.addElement(text.substring(startIndex, chars.length));
            lineArray = new String[lines.size()];
            c = 0;
            while (c < lineArray.length) {
                lineArray[c] = (String) lines.elementAt(c);
                c++;
            }
        }
        GameCanvas.minLevel = lines.size() * (GameCanvas.font.getHeight() + 3);
        int i = 0;
        while (i < lineArray.length) {
            g.setFont(GameCanvas.font);
            // Four copies offset one pixel up, down, left and right form the outline beneath the
            // final fill pass.
            g.setColor(0);
            g.drawString(lineArray[i], x, (y - 1) + (i * (GameCanvas.font.getHeight() + 3)) + GameCanvas.levelLimit, anchor);
            g.drawString(lineArray[i], x, y + 1 + (i * (GameCanvas.font.getHeight() + 3)) + GameCanvas.levelLimit, anchor);
            g.drawString(lineArray[i], x - 1, y + (i * (GameCanvas.font.getHeight() + 3)) + GameCanvas.levelLimit, anchor);
            g.drawString(lineArray[i], x + 1, y + (i * (GameCanvas.font.getHeight() + 3)) + GameCanvas.levelLimit, anchor);
            g.setColor(13355979);
            g.drawString(lineArray[i], x, y + (i * (GameCanvas.font.getHeight() + 3)) + GameCanvas.levelLimit, anchor);
            i++;
        }
    }

    /**
     * Wraps at a fixed width of 280 or at '。', which becomes a space before being copied. Each
     * line is copied character by character from lineStart. Leftover text is added only when some
     * remains, so no empty final line appears.
     */
    private void drawWrappedLines(Graphics g, int anchor) {
        char[] chars = text.toCharArray();
        int lineWidth = 0;
        int lineStart = 0;
        int wrapStart = 0;
        char[] lineChars = null;
        int lineLength = 0;
        if (lines.size() <= 0) {
            int c = 0;
            while (c < chars.length) {
                lineLength++;
                lineWidth += GameCanvas.font.charWidth(chars[c]);
                if (lineWidth >= 280 || chars[c] == '。') {
                    if (chars[c] == '。') {
                        chars[c] = ' ';
                    }
                    lineChars = new char[lineLength];
                    int i = 0;
                    while (i < lineLength) {
                        lineChars[i] = chars[i + lineStart];
                        i++;
                    }
                    lineLength = 0;
                    lineWidth = 0;
                    lines.addElement(new String(lineChars));
                    lineStart = c + 1;
                }
                c++;
            }
            if (lineStart != chars.length) {
                lineChars = new char[lineLength];
                int i = lineStart;
                while (i < chars.length) {
                    lineChars[i - lineStart] = chars[i];
                    i++;
                }
                lines.addElement(new String(lineChars));
            }
        }
        String[] lineArray = null;
        GameCanvas.minLevel = lines.size() * (GameCanvas.font.getHeight() + 3);
        int i = 0;
        while (i < lines.size()) {
            String line = (String) lines.elementAt(i);
            g.setFont(GameCanvas.font);
            g.setColor(0);
            // Centres within a 300-pixel span starting at x 10: a 100-pixel line starts at 10 +
            // 100 = 110.
            int lx = 10 + ((300 - GameCanvas.font.stringWidth(line)) / 2);
            g.drawString(line, lx, (y - 1) + (i * (GameCanvas.font.getHeight() + 3)) + GameCanvas.levelLimit, anchor);
            g.drawString(line, lx, y + 1 + (i * (GameCanvas.font.getHeight() + 3)) + GameCanvas.levelLimit, anchor);
            g.drawString(line, lx - 1, y + (i * (GameCanvas.font.getHeight() + 3)) + GameCanvas.levelLimit, anchor);
            g.drawString(line, lx + 1, y + (i * (GameCanvas.font.getHeight() + 3)) + GameCanvas.levelLimit, anchor);
            g.setColor(13355979);
            g.drawString(line, lx, y + (i * (GameCanvas.font.getHeight() + 3)) + GameCanvas.levelLimit, anchor);
            i++;
        }
    }

    /**
     * Places the header two line heights above the box, centred in 320 pixels; the shift binds
     * after the subtraction, so it halves the difference.
     */
    private void drawHeader(Graphics g) {
        if (header != null) {
            font.drawWrappedText(g, header, 320 - font.measure(header.toCharArray()) >> 1, y - (2 * font.lineHeight), font.measure(header.toCharArray()), font.lineHeight, 20);
        }
    }

    /**
     * Runs only when bit 1 is set; it resets the clip to 320 by 240 and draws text such as "1/3"
     * centred at headerY.
     */
    private void drawPageNumber(Graphics g) {
        if ((flags & 1) == 0) {
            return;
        }
        g.setClip(0, 0, 320, 240);
        String page = (new StringBuffer()).append(currentPage).append("/").append(totalPages).toString();
        font.drawWrappedText(g, page, (320 - font.measure(page.toCharArray())) / 2, headerY, 800, 800, 20);
    }
}
