package z.veldator.lils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// A zedid whose country prefix names a language skips the Language screen.
public class ZedIdLanguageTest extends MidletTestBase {
    @Test
    public void countryPrefixPicksTheLanguage() throws Exception {
        start("zedid: 0491234ABCD");
        waitForScreen(4);
        assertEquals(2, Mid.language);
        assertArrayEquals(MainCanvas.loadTextLines("langde.dat"), MainCanvas.texts);
    }
}
