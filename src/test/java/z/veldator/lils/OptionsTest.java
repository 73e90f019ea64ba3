/*
 * Walks from the main menu into the options, turns sound on then off, picks language 2 and checks
 * that both text tables came from the German files, then restarts to see the language kept.
 */
package z.veldator.lils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Options, Sound on and off, and a language that every text follows and a restart keeps.
public class OptionsTest extends MidletTestBase {
    @Test
    public void soundAndLanguage() throws Exception {
        start();
        toMainMenu();
        select(9);
        waitForScreen(2);
        select(18);
        waitForScreen(4);
        select(20);
        waitForScreen(2);
        assertTrue(Mid.musicEnabled);
        select(18);
        select(21);
        waitForScreen(2);
        assertFalse(Mid.musicEnabled);

        select(19);
        waitForScreen(3);
        select(2);
        waitForScreen(2);
        assertEquals(2, Mid.language);
        assertArrayEquals(MainCanvas.loadTextLines("langde.dat"), MainCanvas.texts);
        assertArrayEquals(MainCanvas.loadTextLines("highscoresde.dat"), MainCanvas.highScoreLines);

        // A restart opens on screen 4, not the Language screen 3 that a first start shows, and
        // language 2 is still set.
        stop();
        start();
        waitForScreen(4);
        assertEquals(2, Mid.language);
        assertArrayEquals(MainCanvas.loadTextLines("langde.dat"), MainCanvas.texts);
    }
}
