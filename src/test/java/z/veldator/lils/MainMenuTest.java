/*
 * Checks the main menu's entries and the Exit question, in name order because the last test ends
 * the MIDlet.
 */
package z.veldator.lils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The main menu's entries, and Exit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends MidletTestBase {
    @BeforeClass
    public static void toMenu() throws Exception {
        start();
        toMainMenu();
    }

    @Test
    public void a_mainMenuOffersEveryEntry() throws Exception {
        // Play, Options, High scores, More games, Help, About
        assertArrayEquals(new short[] {8, 9, 10, 11, 12, 13}, Mid.canvas.itemIds);
    }

    @Test
    public void b_exitAsksThenEnds() throws Exception {
        key(RIGHT_SOFT);
        waitForDialog();
        assertEquals(MainCanvas.texts[40], text(MainCanvas.dialog));
        // RIGHT_SOFT on the question cancels: the menu is back and the MIDlet still runs.
        key(RIGHT_SOFT);
        waitForScreen(0);
        assertNotNull(Mid.app);

        key(RIGHT_SOFT);
        waitForDialog();
        // LEFT_SOFT confirms, and the MIDlet ends.
        key(LEFT_SOFT);
        waitForEnd();
    }
}
