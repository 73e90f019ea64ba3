/*
 * Starts one MIDlet against a local scores server and takes the High scores ranking request into
 * each server answer, in name order, so the tests share the MIDlet and its static fields. Most
 * cases provoke their answer by changing one of Mid's fields first; d, e and f put theirs back at
 * the end.
 */
package z.veldator.lils;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The answers of the scores server that MainCanvas handles, and the nickname entry's rules.
// Each case starts from the High scores menu and ends back there.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineErrorsTest extends MidletTestBase {
    @ClassRule
    public static ScoreServerRule server = new ScoreServerRule();

    @BeforeClass
    public static void toHighScores() throws Exception {
        start(server.pgServer());
        toMainMenu();
        select(10);
        waitForScreen(6);
    }

    /**
     * Entry 22 on the High scores screen sends the request, and the wait covers the first dialog
     * that follows.
     */
    private static void ranking() throws Exception {
        select(22);
        waitForDialog();
    }

    /**
     * Waits until the open dialog shows exactly this text, then presses the key.
     */
    private static void answer(String text, int key) throws Exception {
        waitForDialogText(text);
        key(key);
    }

    @Test
    public void a_nicknameNeedsThreeToFourteenAllowedLetters() throws Exception {
        ranking();
        answer(MainCanvas.highScoreLines[2], FIRE);
        waitForDialogText(MainCanvas.highScoreLines[5]);
        ScrollTextPanel input = MainCanvas.dialog;
        // Two different keys type two letters, which is too few, so LEFT_SOFT leaves the entry
        // dialog open; '*' then makes a third letter.
        keys('2', '3');
        key(LEFT_SOFT);
        assertEquals(input, MainCanvas.dialog);
        keys('*', LEFT_SOFT);
        // status 2: refused, and asked again
        answer(MainCanvas.highScoreLines[10], FIRE);
        waitForDialogText(MainCanvas.highScoreLines[5]);
        // Alternating keys make each tap a new letter, and of the 16 taps only 14 fit.
        for (int i = 0; i < 16; i++) {
            key(i % 2 == 0 ? '2' : '3');
        }
        assertEquals("ADADADADADADAD", MainCanvas.keys.text.toString());
        // Fourteen CLEARs empty the name and one more leaves the entry, with no name saved.
        for (int i = 0; i <= 14; i++) {
            key(CLEAR);
        }
        waitForScreen(6);
        assertEquals("", Mid.savedUserId);
    }

    @Test
    public void b_unknownPlayer() throws Exception {
        Mid.savedUserId = "GHOST";
        ranking();
        // status 1
        answer(MainCanvas.highScoreLines[9], FIRE);
        waitForScreen(6);
    }

    @Test
    public void c_alreadyRegistered() throws Exception {
        Mid.savedUserId = "";
        // The server already holds this device's zedId under ZED1, so its answer gives the name
        // back and the client keeps it.
        assertEquals(0, server.register(Mid.zedId, "ZED1"));
        ranking();
        answer(MainCanvas.highScoreLines[2], FIRE);
        // status 4
        answer(MainCanvas.highScoreLines[13] + " ZED1", FIRE);
        waitForTable(8);
        assertEquals("ZED1", Mid.savedUserId);
        key(RIGHT_SOFT);
        waitForScreen(6);
    }

    @Test
    public void d_versionRefused() throws Exception {
        String version = Mid.version;
        Mid.version = "beta";
        ranking();
        // status 5
        answer(MainCanvas.highScoreLines[12], FIRE);
        waitForScreen(6);
        Mid.version = version;
    }

    @Test
    public void e_malformedRequestOffersARetry() throws Exception {
        String zedId = Mid.zedId;
        Mid.savedUserId = "";
        // An empty zedId makes the request malformed; RIGHT_SOFT then declines the retry.
        Mid.zedId = "";
        ranking();
        answer(MainCanvas.highScoreLines[2], FIRE);
        // status 6, code 2: no zedId
        answer("2: " + MainCanvas.highScoreLines[7] + ". " + MainCanvas.highScoreLines[14], RIGHT_SOFT);
        waitForScreen(6);
        Mid.zedId = zedId;
    }

    @Test
    public void f_unreachableServerOffersARetry() throws Exception {
        // The port was just freed, so nothing listens on it and the request fails.
        ServerSocket socket = new ServerSocket(0);
        String url = Mid.urlMain;
        Mid.urlMain = "http://127.0.0.1:" + socket.getLocalPort() + "/pg/miv3";
        socket.close();
        ranking();
        answer(MainCanvas.highScoreLines[2], FIRE);
        final String question = MainCanvas.highScoreLines[7] + ". " + MainCanvas.highScoreLines[14];
        waitForDialogText(question);
        final ScrollTextPanel first = MainCanvas.dialog;
        key(FIRE);
        // A new dialog object with the same question shows that FIRE ran the request again.
        waitFor("the question again, after the retry", new Condition() {
            public boolean holds() {
                ScrollTextPanel dialog = MainCanvas.dialog;
                return dialog != null && dialog != first && question.equals(new String(dialog.text));
            }
        });
        key(RIGHT_SOFT);
        waitForScreen(6);
        Mid.urlMain = url;
    }
}
