/*
 * Plays a new game through chapter 0 and chapter 1 to an ending, with the tests run in name order
 * on one running game and one scores server for the class. The ending's score goes to the server
 * under the nickname LILI, which this fresh server accepts without a suggestion, and is also kept
 * locally. Test d restarts the game and finds that local score again, and test e feeds scores
 * straight to updateHighScores to check which ones the local list keeps.
 */
package z.veldator.lils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A new game played through its story and the score at an ending: the score sent
// online, and the local scores kept after a restart.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayStoryTest extends MidletTestBase {
    @ClassRule
    public static ScoreServerRule server = new ScoreServerRule();

    @BeforeClass
    public static void toMenu() throws Exception {
        start(server.pgServer());
        toMainMenu();
    }

    @Test
    public void a_playStartsANewGame() throws Exception {
        select(8);
        chapter(0);
        assertCell(0, 6, 21);
        assertEquals(1, state(-1));
    }

    @Test
    public void b_talkTakeLookAndTheDoors() throws Exception {
        walk(UP, 2);
        walk(RIGHT, 3);
        assertCell(0, 5, 17);
        // Index 2 is what the player faces after the walk, and talking to it takes the towel: its
        // tile becomes 0 and the state reaches 3.
        assertEquals(2, Mid.canvas.game.selectedIndex);
        talk();
        assertEquals(3, state(-1));
        assertEquals(0, Mid.canvas.game.tileData[1][0][6]);

        walk(UP, 2);
        walk(LEFT, 1);
        assertEquals(3, Mid.canvas.game.selectedIndex);
        talk();
        assertEquals(5, state(-1));
        assertEquals(50, MapScreen.score);

        // Pairs of direction and step count, walked in order.
        int[] route = {RIGHT, 1, UP, 3, RIGHT, 1, UP, 1, RIGHT, 2, UP, 1, RIGHT, 2, UP, 1, RIGHT, 2};
        for (int i = 0; i < route.length; i += 2) {
            walk(route[i], route[i + 1]);
        }
        assertEquals(1, Mid.canvas.game.selectedIndex);
        throughTheDoorTo(1);
        assertCell(1, 3, 5);
        throughTheDoorTo(0);
        assertCell(0, 3, 5);

        walk(DOWN, 2);
        assertEquals(6, Mid.canvas.game.selectedIndex);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        waitForUi(1);
        // Marco's long line shows from its first row, and a fire shows its next three rows
        String line = MainCanvas.loadTextLines("01en.dat")[2];
        assertEquals(line, shown("currentLine"));
        assertEquals(0, shown("textScroll"));
        key(FIRE);
        assertEquals(line, shown("currentLine"));
        assertEquals(3, shown("textScroll"));
        talk();
        assertEquals(1, state(1));
    }

    // What MapScreen draws in the dialogue box: the line, and the first of its rows shown.
    private static Object shown(String field) throws Exception {
        // The fields are private statics of MapScreen, so reflection opens them and get takes null
        // for the instance.
        Field f = MapScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    // A door takes the player only a second after the last one.
    private static void throughTheDoorTo(final int map) throws Exception {
        // 1100 ms is a little more than the second a door needs after the last one.
        Thread.sleep(1100L);
        key(FIRE);
        waitFor("map " + map, new Condition() {
            public boolean holds() {
                return MapScreen.ready && MapScreen.currentMap == map;
            }
        });
    }

    @Test
    public void c_chapterOneLeadsToAnEndingAndTheScoreGoesOnline() throws Exception {
        chapter(1);
        assertCell(1, 6, 21);
        assertEquals(6, state(-1));
        assertEquals(2, state(1));
        int[] route = {UP, 3, RIGHT, 4, UP, 2, RIGHT, 2, UP, 1};
        for (int i = 0; i < route.length; i += 2) {
            walk(route[i], route[i + 1]);
        }
        assertEquals(6, Mid.canvas.game.selectedIndex);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        waitForDialog();
        assertEquals(3, MainCanvas.dialog.style);
        assertTrue(text(MainCanvas.dialog).startsWith(MainCanvas.texts[63] + "\n\n" + MainCanvas.texts[62]));
        assertEquals(1, MapScreen.ending);
        int score = MapScreen.score;
        key(FIRE);
        waitForDialogText(MainCanvas.highScoreLines[0]);
        key(FIRE);
        waitForDialogText(MainCanvas.highScoreLines[2]);
        key(FIRE);
        waitForDialogText(MainCanvas.highScoreLines[5]);
        // Types LILI by multi-tap and sends it; this class has its own server, so the name is free
        // and is registered at once.
        keys('5', '5', '5', '4', '4', '4', '5', '5', '5', '4', '4', '4', LEFT_SOFT);
        waitForTable(9);
        // The player is the only one with a score on this server, so it heads the table.
        assertEquals("LILI", MainCanvas.scoreEntries[0].name);
        assertEquals(score, MainCanvas.scoreEntries[0].score);
        key(RIGHT_SOFT);
        waitForScreen(0);
        assertEquals(new Integer(score), Mid.localScores.lastElement());
    }

    @Test
    public void d_localScoresAreKeptAfterARestart() throws Exception {
        int score = ((Integer) Mid.localScores.lastElement()).intValue();
        stop();
        // Clearing the list in memory makes the checks below see only what the restart read back.
        Mid.localScores = null;
        start(server.pgServer());
        waitForScreen(4);
        select(21);
        waitForScreen(-1);
        key(FIRE);
        waitForScreen(0);
        // The list read back starts and ends with that score.
        assertEquals(new Integer(score), Mid.localScores.firstElement());
        assertEquals(new Integer(score), Mid.localScores.lastElement());
        select(10);
        waitForScreen(6);
        select(24);
        waitForTable(10);
    }

    @Test
    public void e_theLocalTableKeepsTheThreeBestAndTheLatestScore() {
        Mid.localScores = new java.util.Vector();
        int[] scores = {10, 50, 30, 40, 20, 60};
        for (int i = 0; i < scores.length; i++) {
            MapScreen.score = scores[i];
            MainCanvas.updateHighScores();
        }
        // Worked through: 10, 50, 30, 40, 20, 60 leaves the three best, 60, 50 and 40, then the
        // latest, 60, so one score can appear twice.
        assertEquals("[60, 50, 40, 60]", Mid.localScores.toString());
    }
}
