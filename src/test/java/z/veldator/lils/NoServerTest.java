package z.veldator.lils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Without pg_server: no High scores, and More games shows where to find the games.
public class NoServerTest extends MidletTestBase {
    @Test
    public void noHighScoresAndMoreGamesShowsTheInfoText() throws Exception {
        start("pg_server: ");
        toMainMenu();
        assertArrayEquals(new short[] {8, 9, 11, 12, 13}, Mid.canvas.itemIds);
        select(11);
        waitForDialog();
        assertEquals(MainCanvas.replaceAll(MainCanvas.texts[39], "$MGINFOURL", "games.example"), text(MainCanvas.dialog));
        key(RIGHT_SOFT);
        waitForScreen(0);
    }
}
