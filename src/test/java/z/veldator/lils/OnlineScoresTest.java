/*
 * Drives the game's High scores against one scores server process kept for the whole class, so
 * names registered by an earlier test stay taken in a later one. Name order runs test a, which
 * accepts a suggested name and visits each table, before test b, which declines a suggestion and
 * types its own name; test c checks the nickname panel's layout on its own.
 */
package z.veldator.lils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// High scores, the first Ranking registers a nickname typed with multi-tap keys; a taken
// one gets the server's suggestion, taken or declined for another name; the tables, Back to the
// High scores menu, local scores.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineScoresTest extends MidletTestBase {
    @ClassRule
    public static ScoreServerRule server = new ScoreServerRule();

    @Test
    public void a_rankingRegistersThenShowsTheTable() throws Exception {
        // Status 0 means the server took LILI for this other zedId, so the game's own LILI is now
        // taken and gets LILI1, the smallest free number.
        assertEquals(0, server.register("0449999", "LILI"));
        start(server.pgServer());
        toMainMenu();
        MapScreen.score = 120;
        select(10);
        waitForScreen(6);
        registerLili("LILI1");
        key(FIRE);
        waitForTable(8);
        // The other player has a nickname but no score, so the table holds only this row.
        assertEquals("LILI1", Mid.savedUserId);
        assertEquals(1, MainCanvas.scoreEntries.length);
        assertEquals("LILI1", MainCanvas.scoreEntries[0].name);
        assertEquals(120L, MainCanvas.scoreEntries[0].score);
        assertEquals(1, MainCanvas.scoreEntries[0].rank);

        key(RIGHT_SOFT);
        waitForScreen(6);
        select(23);
        waitForTable(9);
        assertEquals("LILI1", MainCanvas.scoreEntries[0].name);
        key(RIGHT_SOFT);
        waitForScreen(6);

        select(24);
        waitForTable(10);
        key(RIGHT_SOFT);
        waitForScreen(6);
    }

    @Test
    public void b_aDeclinedSuggestionRegistersAnotherName() throws Exception {
        // With no saved nickname and another zedId, the game acts as a new player; LILI and LILI1
        // are both taken, so the suggestion becomes LILI2.
        Mid.savedUserId = "";
        Mid.zedId = "0447777";
        registerLili("LILI2");
        key(RIGHT_SOFT);
        waitForDialogText(MainCanvas.highScoreLines[5]);
        // One press each of 2, 3 and 4 types ADG, and the left soft key sends it.
        keys('2', '3', '4', LEFT_SOFT);
        waitForTable(8);
        assertEquals("ADG", Mid.savedUserId);
        assertEquals("ADG", MainCanvas.scoreEntries[1].name);
        key(RIGHT_SOFT);
        waitForScreen(6);
        key(RIGHT_SOFT);
        waitForScreen(0);
    }

    /**
     * Forty copies of the prompt overflow the panel, so it scrolls; the checks then go top to
     * bottom: text above the down arrow, the arrow above the input box, a 16-pixel box inside the
     * panel, and the panel above the footer.
     */
    @Test
    public void c_aLongPromptKeepsTheNicknameBoxAndArrowsInItsPanel() {
        StringBuffer prompt = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            prompt.append(MainCanvas.highScoreLines[4]).append('\n');
        }
        ScrollTextPanel panel = new ScrollTextPanel(3, 2, prompt.toString().toCharArray(), null, MainCanvas.font, Mid.canvas, 4);
        assertTrue(panel.scrollable);
        assertTrue(panel.top + panel.height <= 320 - MainCanvas.footerHeight);
        assertTrue(panel.textY + panel.textHeight <= panel.downArrowY);
        assertTrue(panel.downArrowY + panel.arrowSize <= panel.inputY);
        assertTrue(panel.inputY + 16 <= panel.top + panel.height);
    }

    // Ranking, yes to registering, LILI typed: the server offers a free name in its place.
    private static void registerLili(String suggestion) throws Exception {
        select(22);
        waitForDialogText(MainCanvas.highScoreLines[2]);
        key(FIRE);
        waitForDialogText(MainCanvas.highScoreLines[5]);
        // L I L I on the keypad: 5 5 5, 4 4 4, 5 5 5, 4 4 4
        keys('5', '5', '5', '4', '4', '4', '5', '5', '5', '4', '4', '4');
        assertEquals("LILI", MainCanvas.keys.text.toString());
        key(LEFT_SOFT);
        waitForDialogText(MainCanvas.highScoreLines[11] + " " + suggestion);
    }
}
