package z.veldator.lils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import z.veldator.j2me.graphics.PackedSprite;

// The palettes a stage's tile set preloads, from a pack of either format.
public class PackedSpriteTest {
    @Test
    public void aPackWithWideEntriesGivesTheSamePalette() {
        // one 2x2 frame, one palette of two colours, one pixel a byte
        byte[] plain = {0, 0, 1, 2, 2, 1, 2, 0, (byte) 0xFF, 0x00, (byte) 0xF0, (byte) 0xF0};
        byte[] wide = {1, 1, 0, 1, 0, 2, 0, 2, 1, 2, 0, (byte) 0xFF, 0x00, (byte) 0xF0, (byte) 0xF0};
        int[][] expected = PackedSprite.preload(plain);
        int[][] palettes = PackedSprite.preload(wide);
        assertArrayEquals(expected[0], palettes[0]);
    }
}
