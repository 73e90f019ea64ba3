package z.veldator.j2me.graphics;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * The game's text font: the platform font drawn in a fill colour with a
 * 1-pixel outline colour all around, so that text reads on dark and light
 * backgrounds alike. The Graphics colour and font are restored after drawing.
 *
 * f1.pifont, 11 bytes:
 *   byte 0      face (Font.FACE_SYSTEM 0, FACE_MONOSPACE 32, FACE_PROPORTIONAL 64)
 *   byte 1      style (Font.STYLE_PLAIN 0, STYLE_BOLD 1, ...)
 *   byte 2      size (Font.SIZE_SMALL 8, SIZE_MEDIUM 0, SIZE_LARGE 16)
 *   bytes 3-5   fill colour, R G B
 *   bytes 6-8   outline colour, R G B
 *   byte 9      lineGap, pixels between two lines
 *   byte 10     padding, pixels the caller puts around a label
 */
public final class PixelFont {
    public int lineHeight;
    public int lineGap;
    public int padding;

    private Font font;
    private int fillColor;
    private int outlineColor;

    public static PixelFont create(byte[] data) {
        PixelFont f = new PixelFont();
        f.font = Font.getFont(data[0], data[1], data[2]);
        f.fillColor = (data[3] & 0xFF) << 16 | (data[4] & 0xFF) << 8 | data[5] & 0xFF;
        f.outlineColor = (data[6] & 0xFF) << 16 | (data[7] & 0xFF) << 8 | data[8] & 0xFF;
        f.lineGap = data[9];
        f.padding = data[10];
        // One pixel of outline above and below the platform font.
        f.lineHeight = f.font.getHeight() + 2;
        return f;
    }

    // Width of the text on one line, outline included.
    public int stringWidth(char[] text) {
        return font.charsWidth(text, 0, text.length) + 2;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        char[] text = s.toCharArray();
        int w = stringWidth(text);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1;
        }
        short[][] rows = new short[1][];
        rows[0] = new short[] {0, (short) text.length};
        drawLines(g, text, rows, x, y, w, Graphics.LEFT, 0, 1);
    }

    public void drawStringInBox(Graphics g, String s, int x, int y, int w, int h, int anchor) {
        drawText(g, s.toCharArray(), x, y, w, h, anchor);
    }

    // Wraps the text to w and places the block of lines in the box: TOP or VCENTER
    // vertically, LEFT, HCENTER or RIGHT line by line.
    public void drawText(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
        short[][] rows = wrap(text, w);
        if ((anchor & Graphics.VCENTER) != 0) {
            y += h - (rows.length * (lineHeight + lineGap) - lineGap) >> 1;
        }
        drawLines(g, text, rows, x, y, w, anchor, 0, rows.length);
    }

    // One row {start, end} per display line. A row always holds at least one
    // character, so a width narrower than a glyph still moves on.
    public short[][] wrap(char[] text, int width) {
        Vector rows = new Vector();
        int start = 0;
        while (true) {
            int end = start;
            while (end < text.length && text[end] != '\n') {
                end++;
            }
            if (start == end) {
                rows.addElement(new short[] {(short) start, (short) end});
            }
            int s = start;
            while (s < end) {
                int lineWidth = 2;
                int lastSpace = -1;
                int i = s;
                while (i < end) {
                    int cw = font.charWidth(text[i]);
                    if (lineWidth + cw > width && i > s) {
                        break;
                    }
                    lineWidth += cw;
                    if (text[i] == ' ') {
                        lastSpace = i;
                    }
                    i++;
                }
                int rowEnd;
                int next;
                if (i == end) {
                    rowEnd = end;
                    next = end;
                } else if (text[i] == ' ') {
                    rowEnd = i;
                    next = i + 1;
                } else if (lastSpace > s) {
                    rowEnd = lastSpace;
                    next = lastSpace + 1;
                } else {
                    // The word alone is wider than the line: break inside it.
                    rowEnd = i;
                    next = i;
                }
                while (rowEnd > s && text[rowEnd - 1] == ' ') {
                    rowEnd--;
                }
                rows.addElement(new short[] {(short) s, (short) rowEnd});
                s = next;
                while (s < end && text[s] == ' ') {
                    s++;
                }
            }
            if (end >= text.length) {
                break;
            }
            start = end + 1;
        }
        short[][] result = new short[rows.size()][];
        rows.copyInto(result);
        return result;
    }

    public void drawLines(Graphics g, char[] text, short[][] rows, int x, int y, int w, int anchor,
                          int first, int count) {
        int color = g.getColor();
        Font oldFont = g.getFont();
        g.setFont(font);
        int last = first + count;
        if (last > rows.length) {
            last = rows.length;
        }
        for (int r = first; r < last; r++) {
            int start = rows[r][0];
            int len = rows[r][1] - start;
            if (len > 0) {
                int rowX = x;
                int rowWidth = font.charsWidth(text, start, len) + 2;
                if ((anchor & Graphics.HCENTER) != 0) {
                    rowX += w - rowWidth >> 1;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    rowX += w - rowWidth;
                }
                g.setColor(outlineColor);
                for (int dy = 0; dy <= 2; dy++) {
                    for (int dx = 0; dx <= 2; dx++) {
                        if (dx != 1 || dy != 1) {
                            g.drawChars(text, start, len, rowX + dx, y + dy, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                g.setColor(fillColor);
                g.drawChars(text, start, len, rowX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            y += lineHeight + lineGap;
        }
        g.setColor(color);
        g.setFont(oldFont);
    }
}
