package z.veldator.lils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.veldator.j2me.util.KeyInput;

// The key queue and the multi-tap text entry the menus and the nickname dialog rest on.
public class KeyInputTest {
    private final KeyInput keys = MainCanvas.keys;

    @Test
    public void queuesPressesAndReleasesInOrderWithTheirChars() {
        keys.onPress(-5);
        keys.onRelease(-5);
        keys.onPress('7');
        keys.onPress(-7);
        assertTrue(keys.pending);
        assertEquals('\u0002', keys.nextKey());
        assertEquals(0, keys.eventType);
        assertEquals('\u0002', keys.nextKey());
        assertEquals(1, keys.eventType);
        assertEquals('7', keys.nextKey());
        assertEquals('\u0001', keys.nextKey());
        assertFalse(keys.pending);

        keys.accepting = false;
        keys.onPress(-1);
        assertFalse(keys.pending);
        keys.accepting = true;
        keys.onPress(-1);
        keys.reset();
        assertFalse(keys.pending);
    }

    @Test
    public void multiTapCyclesWithinAKeyUntilAnotherKeyOrAPause() throws Exception {
        keys.setTextInput(true, 14);
        press('6', '6', '6', '6', '3', '3');
        assertEquals("\u00d1E", keys.text.toString());
        Thread.sleep(1100L);
        press('3');
        assertEquals("\u00d1ED", keys.text.toString());
        keys.setTextInput(false, 0);
        press('2');
        assertEquals("\u00d1ED", keys.text.toString());
    }

    private void press(char... codes) {
        for (char c : codes) {
            keys.onPress(c);
            keys.onRelease(c);
            while (keys.pending) {
                keys.nextKey();
            }
        }
    }
}
