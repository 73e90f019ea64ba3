/*
 * With sflags 100 the main menu no longer lists entry 11, and the other entries stay as they were.
 */
package z.veldator.lils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

// The second sflags digit shows More games.
public class MenuFlagsTest extends MidletTestBase {
    @Test
    public void moreGamesNeedsTheSecondFlag() throws Exception {
        start("sflags: 100");
        toMainMenu();
        assertArrayEquals(new short[] {8, 9, 10, 12, 13}, Mid.canvas.itemIds);
    }
}
