/*
 * Sends the Exit command and checks that the game loop then ends the MIDlet and leaves the
 * renderer's private static layerA field null.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/** Ends the MIDlet, so it runs in a test JVM of its own. */
public class ExitTest {

    @Test
    public void exitFreesTheMapAndEndsTheMidlet() throws Exception {
        Emulator.start();
        // Index 0 is the Exit command, the only command GameCanvas adds.
        CommandUI exit = (CommandUI) Emulator.display().getCurrentUI().getCommandsUI().get(0);
        Emulator.display().commandAction(exit.getCommand(), SoundMidlet.canvas);
        Thread.sleep(500);
        assertNotSame(SoundMidlet.class, MIDletBridge.getCurrentMIDlet().getClass());
        java.lang.reflect.Field layer = MapRenderer.class.getDeclaredField("layerA");
        layer.setAccessible(true);
        assertNull(layer.get(null));
    }
}
