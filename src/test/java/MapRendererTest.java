/*
 * Paints the map at chosen scrolls through Emulator.view and checks sampled colours. It covers the
 * floor, layers A, B and C, each map variant in settings[12], a floor overlay in settings[16], and
 * stages 4 and 5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapRendererTest {

    /** The map's top left corner: layer A at tile (0,0), layer C at (1+c,0) and layer B at (1+v,2). */
    private static int[] corner(boolean rebuild) throws InterruptedException {
        // With scroll (594, 267) the view starts at map point (0, 0).
        return Emulator.view(594, 267, rebuild);
    }

    /** Screen pixel inside the tile at a column and row of the corner view. */
    private static int tile(int[] view, int column, int row) {
        // Samples the centre of a 12-pixel cell; for example, column 1, row 2 reads pixel (18,
        // 30), which is index 30 * 128 + 18 = 3858, and the mask drops alpha.
        return view[(row * 12 + 6) * 128 + column * 12 + 6] & 0xFFFFFF;
    }

    @Test
    public void startingSettingsDrawFloorAndLayersABC() throws Exception {
        Emulator.start();
        assertTrue("floor", Emulator.shows(Emulator.view(0, 0, false), 0x1E5A3C));
        int[] corner = corner(false);
        assertEquals("layer A", 0x5A4224, tile(corner, 0, 0));
        assertEquals("layer B", 0xC82828, tile(corner, 1, 2));
        assertEquals("layer C", 0xFAFA78, tile(corner, 1, 0));
    }

    @Test
    public void variantsOverlaysAndStagesDrawTheirOwnData() throws Exception {
        Emulator.start();
        int[] first = corner(false);
        int[][] variant = {{0x364E2A, 0x28B4C8, 0x5A1E3C}, {0x42424E, 0xC828C8, 0x3C1E5A}};
        for (int v = 1; v <= 2; ++v) {
            GameCanvas.settings[12] = v;
            // The map is rebuilt after each settings change before its colours are checked, and
            // layer B's tile sits at column 1 + v.
            int[] corner = corner(true);
            assertEquals("palette block", variant[v - 1][0], tile(corner, 0, 0));
            assertEquals("tile sheet B and layer B", variant[v - 1][1], tile(corner, 1 + v, 2));
            assertFalse(java.util.Arrays.equals(first, corner));
            assertTrue("overlay palette", Emulator.shows(Emulator.view(0, 0, false), variant[v - 1][2]));
        }
        GameCanvas.settings[12] = 0;
        GameCanvas.settings[16] = 1;
        corner(true);
        assertTrue("overlay 0", Emulator.shows(Emulator.view(0, 0, false), 0x2828A0));
        GameCanvas.settings[16] = 0;
        GameCanvas.stage = 4;
        assertEquals("stage 4", 0xFA961E, tile(corner(true), 2, 0));
        GameCanvas.stage = 5;
        assertEquals("stage 5", 0x78FA78, tile(corner(true), 3, 0));
        // Sets stage 2 and rebuilds, so later tests in this JVM find a map built with variant 0
        // and overlay 0.
        GameCanvas.stage = 2;
        corner(true);
    }

    @Test
    public void releasedMapIsBuiltAgain() throws Exception {
        Emulator.start();
        int[] before = corner(false);
        assertArrayEquals(before, corner(true));
    }
}
