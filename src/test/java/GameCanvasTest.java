/*
 * Starts the MIDlet in the emulator and checks three things: its canvas is current, the game loop
 * paints the floor colour onto the device screen, and arrow keys change the scroll in steps of 8
 * within clamped limits.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.impl.DeviceImpl;

public class GameCanvasTest {

    @Test
    public void startShowsTheCanvasAndTheLoopDrawsTheMap() throws Exception {
        Emulator.start();
        assertSame(SoundMidlet.canvas, SoundMidlet.display.getCurrent());
        Image screen = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        assertTrue("floor on the device screen", Emulator.shows(pixels, 0x1E5A3C));
    }

    @Test
    public void arrowKeysScrollInsideTheEnvelopeAndRedrawAsAFreshDraw() throws Exception {
        Emulator.start();
        Emulator.view(0, 0, false);
        // up and left: the view moves towards the map's top left
        Emulator.press(SoundMidlet.canvas.getKeyCode(Canvas.UP));
        Emulator.press(SoundMidlet.canvas.getKeyCode(Canvas.LEFT));
        assertEquals(8, GameState.scrollX);
        assertEquals(8, GameState.scrollY);
        int[] scrolled = Emulator.view(8, 8, false);
        // A map rebuilt from scratch must paint the same pixels at scroll (8, 8) as the scrolled
        // one.
        assertArrayEquals(Emulator.view(8, 8, true), scrolled);

        Emulator.view(-460, -115, false);
        Emulator.press(SoundMidlet.canvas.getKeyCode(Canvas.DOWN));
        Emulator.press(SoundMidlet.canvas.getKeyCode(Canvas.RIGHT));
        // Each press subtracts 8 and clampScroll then limits the result: -460 - 8 = -468 becomes
        // -466, and -115 - 8 = -123 becomes -121.
        assertEquals(-466, GameState.scrollX);
        assertEquals(-121, GameState.scrollY);
    }
}
