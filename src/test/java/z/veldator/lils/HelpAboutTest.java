/*
 * Drives Help and About from the main menu of one MIDlet that both tests share, checking each
 * page's text, whether it scrolls, and that it reaches down to the soft-key footer on a
 * 320-pixel-high screen.
 */
package z.veldator.lils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The Help pages and the About text.
public class HelpAboutTest extends MidletTestBase {
    @BeforeClass
    public static void toMenu() throws Exception {
        start();
        toMainMenu();
    }

    @Test
    public void helpShowsControlsAndAScrollingHowToPlay() throws Exception {
        select(12);
        waitForScreen(5);
        select(26);
        waitForDialog();
        // Help's first entry shows text 28 under title 26; RIGHT_SOFT closes it back to the Help
        // screen.
        assertEquals(MainCanvas.texts[28], text(MainCanvas.dialog));
        assertEquals(MainCanvas.texts[26], new String(MainCanvas.dialog.title));
        key(RIGHT_SOFT);
        waitForScreen(5);

        select(27);
        waitForDialog();
        ScrollTextPanel dialog = MainCanvas.dialog;
        assertEquals(MainCanvas.texts[29], text(dialog));
        assertTrue(dialog.scrollable);
        // the dialog fills the screen down to the soft keys
        assertEquals(320 - MainCanvas.footerHeight, dialog.top + dialog.height);
        assertEquals(0, dialog.scrollOffset);
        key(DOWN);
        assertTrue(dialog.scrollOffset > 0);
        key(RIGHT_SOFT);
        waitForScreen(5);
        // One RIGHT_SOFT closes the page, a second leaves Help for the main menu.
        key(RIGHT_SOFT);
        waitForScreen(0);
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() throws Exception {
        // The order of the tests is not fixed, so this one first waits for the main menu in either
        // case.
        waitForScreen(0);
        select(13);
        waitForDialog();
        // The version comes from the jad's properties and sits between texts 30 and 31.
        assertEquals(MainCanvas.texts[30] + "\nV.1.0.0" + MainCanvas.texts[31], text(MainCanvas.dialog));
        assertFalse(MainCanvas.dialog.scrollable);
        assertEquals(320 - MainCanvas.footerHeight, MainCanvas.dialog.top + MainCanvas.dialog.height);
        key(RIGHT_SOFT);
        waitForScreen(0);
    }
}
