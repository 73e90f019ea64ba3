package z.veldator.lils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Walking: the edges of the map and solid things stop the player; a taken thing no longer does.
public class WalkingTest extends MidletTestBase {
    @Test
    public void edgesAndSolidThingsStopThePlayer() throws Exception {
        start();
        toMainMenu();
        select(8);
        chapter(0);
        int x = MapScreen.playerX;
        int y = MapScreen.playerY;
        walk(DOWN, 3);
        assertCell(0, 6, 21);
        assertEquals(x + "," + y, MapScreen.playerX + "," + MapScreen.playerY);

        walk(UP, 2);
        walk(RIGHT, 3);
        assertCell(0, 5, 17);
        walk(RIGHT, 6);
        // the towel, on cell 6,15, blocks the way
        assertCell(0, 6, 17);
        walk(RIGHT, 3);
        assertCell(0, 6, 17);

        talk();
        assertEquals(3, state(-1));
        walk(RIGHT, 3);
        assertTrue(MapScreen.cellY + " < 17", MapScreen.cellY < 17);
    }
}
