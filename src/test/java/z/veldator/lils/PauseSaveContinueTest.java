/*
 * Pauses a game that is set up once for the class, with the tests run in name order, each leaving
 * the game on the map for the next. The pause menu comes from the right soft key or from the phone
 * suspending the app. After Save and quit, Continue brings back the saved cell, score, state and
 * taken towel, while a confirmed New game puts all of them back to their start.
 */
package z.veldator.lils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Pausing, Save and quit, then Continue where it was saved, or a new game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseSaveContinueTest extends MidletTestBase {
    @BeforeClass
    public static void playABit() throws Exception {
        start();
        toMainMenu();
        select(8);
        chapter(0);
        walk(UP, 2);
        walk(RIGHT, 3);
        talk();
        assertEquals(3, state(-1));
    }

    /**
     * The pause menu counts only when no dialog is open over it.
     */
    private static void waitForPause() throws Exception {
        waitFor("the pause menu", new Condition() {
            public boolean holds() {
                return MainCanvas.state == 4 && MainCanvas.screenId == 7 && MainCanvas.dialog == null;
            }
        });
    }

    @Test
    public void a_pauseOffersResumeOptionsAndSaveAndQuit() throws Exception {
        key(RIGHT_SOFT);
        waitForPause();
        assertArrayEquals(new short[] {32, 9, 33}, Mid.canvas.itemIds);
        select(9);
        waitFor("the options", new Condition() {
            public boolean holds() {
                return MainCanvas.screenId == 2;
            }
        });
        key(RIGHT_SOFT);
        waitForPause();
        select(32);
        waitForUi(0);
        assertCell(0, 5, 17);

        // the phone suspends the game
        Mid.app.pauseApp();
        waitForPause();
        select(32);
        waitForUi(0);
    }

    @Test
    public void b_saveAndQuitThenContinue() throws Exception {
        key(RIGHT_SOFT);
        waitForPause();
        select(33);
        waitForScreen(0);
        // Overwrites the map, score and progress in memory, so the values checked after Continue
        // can only come from the save.
        MapScreen.currentMap = 1;
        MapScreen.score = 0;
        MapScreen.progressEntries = null;

        select(8);
        waitForScreen(1);
        // With a save, item 8, which started chapter 0 at once during setup, now opens screen 1
        // with items 16 and 15.
        assertArrayEquals(new short[] {16, 15}, Mid.canvas.itemIds);
        select(16);
        waitForDialogText(MainCanvas.texts[55]);
        key(FIRE);
        waitForUi(0);
        assertCell(0, 5, 17);
        assertEquals(30, MapScreen.score);
        assertEquals(3, state(-1));
        // the towel stays taken
        assertEquals(0, Mid.canvas.game.tileData[1][0][6]);
    }

    @Test
    public void c_newGameAsksThenStartsOver() throws Exception {
        key(RIGHT_SOFT);
        waitForPause();
        select(33);
        waitForScreen(0);
        select(8);
        waitForScreen(1);
        select(15);
        waitForDialogText(MainCanvas.texts[17]);
        // Declining the confirmation returns to the main menu and leaves the save in place, as the
        // second try below shows.
        key(RIGHT_SOFT);
        waitForScreen(0);

        select(8);
        waitForScreen(1);
        select(15);
        waitForDialogText(MainCanvas.texts[17]);
        key(FIRE);
        chapter(0);
        assertCell(0, 6, 21);
        assertEquals(1, state(-1));
        assertEquals(10, MapScreen.score);
        assertEquals(1, Mid.canvas.game.tileData[1][0][6]);
    }
}
