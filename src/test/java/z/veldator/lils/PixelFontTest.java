/*
 * Checks PixelFont.wrap on the font the game loads at start, reading each returned row as a start
 * and an end offset into the text. The cases are breaks at spaces within a width, forced breaks at
 * line feeds including an empty line, and a word too wide for any row.
 */
package z.veldator.lils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import z.veldator.j2me.graphics.PixelFont;

// The font's wrapping, which every dialog and the dialogue panel lay out with.
public class PixelFontTest extends MidletTestBase {
    private static PixelFont font;

    @BeforeClass
    public static void loadFont() throws Exception {
        start();
        font = MainCanvas.font;
    }

    @Test
    public void wrapsAtSpacesWithinTheWidth() {
        char[] text = "the quick brown fox jumps over the lazy dog".toCharArray();
        // Three words' width makes the sentence need at least three rows, and each break must fall
        // just after a space that no row keeps.
        int width = font.stringWidth("the quick brown".toCharArray());
        short[][] rows = font.wrap(text, width);
        assertTrue(rows.length >= 3);
        for (int i = 0; i < rows.length; i++) {
            String row = new String(text, rows[i][0], rows[i][1] - rows[i][0]);
            assertTrue(row, font.stringWidth(row.toCharArray()) <= width);
            assertTrue(row, !row.startsWith(" ") && !row.endsWith(" "));
            if (i > 0) {
                assertEquals(' ', text[rows[i][0] - 1]);
            }
        }
    }

    @Test
    public void lineBreaksForceRowsAndAnEmptyLineKeepsItsRow() {
        char[] text = "one\n\ntwo".toCharArray();
        short[][] rows = font.wrap(text, 200);
        assertEquals(3, rows.length);
        assertEquals("one", new String(text, rows[0][0], rows[0][1] - rows[0][0]));
        // The empty line between the two line feeds is a row whose start equals its end.
        assertEquals(rows[1][0], rows[1][1]);
        assertEquals("two", new String(text, rows[2][0], rows[2][1] - rows[2][0]));
    }

    @Test
    public void aWordWiderThanTheLineIsBrokenInside() {
        char[] text = "abcdefghijklmnopqrstuvwxyz".toCharArray();
        short[][] rows = font.wrap(text, font.stringWidth("abcdef".toCharArray()));
        assertTrue(rows.length > 1);
        assertEquals(0, rows[0][0]);
        assertEquals(text.length, rows[rows.length - 1][1]);
        for (int i = 1; i < rows.length; i++) {
            assertEquals(rows[i - 1][1], rows[i][0]);
        }
    }
}
