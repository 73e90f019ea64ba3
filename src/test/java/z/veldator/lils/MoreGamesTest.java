package z.veldator.lils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// More games asks, then opens the link built from the .jad, and the game closes.
public class MoreGamesTest extends MidletTestBase {
    @Test
    public void opensTheLinkAndCloses() throws Exception {
        start("optextendeddata: x1");
        toMainMenu();
        assertEquals("http://localhost:8765/pg/dg?5&119&99981560C928B1CC35A&&&&2&x1", Mid.urlAlt);
        select(11);
        waitForDialog();
        assertEquals(MainCanvas.texts[38], text(MainCanvas.dialog));
        key(FIRE);
        waitForEnd();
    }
}
