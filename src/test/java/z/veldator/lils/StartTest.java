package z.veldator.lils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The first start asks the language, then the sound, shows the splash, then the main menu.
public class StartTest extends MidletTestBase {
    @Test
    public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() throws Exception {
        start();
        waitForScreen(3);
        key(DOWN);
        key(FIRE);
        waitForScreen(4);
        assertEquals(1, Mid.language);
        assertArrayEquals(MainCanvas.loadTextLines("langfr.dat"), MainCanvas.texts);
        select(20);
        assertTrue(Mid.musicEnabled);
        waitForScreen(-1);
        key(FIRE);
        waitForScreen(0);
    }
}
