import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator, once per test JVM, and drives it. */
final class Emulator {

    static {
        // Runs once per JVM. The system class loader makes the test and the MIDlet share the same
        // static fields.
        Headless.main(new String[]{"--usesystemclassloader", "SoundMidlet"});
    }

    /** Waits until the game loop has shown its first frames. */
    static void start() throws InterruptedException {
        // screen is set only by a paint while the map exists, so non-null means the loop has drawn
        // at least once.
        while (GameCanvas.screen == null)
            Thread.sleep(20);
        Thread.sleep(200);
    }

    /** The emulator's side of the display, which delivers keys and commands. */
    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses a key and waits for the sound thread's next poll. */
    static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        // The release comes right after, so the press never turns into a held, repeating key.
        display().keyReleased(keyCode);
        Thread.sleep(300);
    }

    /** Runs code on the event thread, between the game loop's frames. */
    static void onEventThread(final Runnable code) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // Runs between frames, so the scroll and map changes never race the game loop. The timeout
        // fails the test instead of hanging it.
        SoundMidlet.display.callSerially(new Runnable() {
            public void run() {
                code.run();
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS))
            throw new IllegalStateException("event thread stopped");
    }

    /** Paints the canvas at a scroll position into a new image; rebuilds the map first if asked. */
    static int[] view(final int scrollX, final int scrollY, final boolean rebuild) throws InterruptedException {
        final Image image = Image.createImage(128, 128);
        onEventThread(new Runnable() {
            public void run() {
                try {
                    if (rebuild) {
                        MapRenderer.releaseResources(true);
                        new MapRenderer();
                    }
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
                GameState.scrollX = scrollX;
                GameState.scrollY = scrollY;
                // Paints into an off-screen image at exactly the given scroll, since paint itself
                // never clamps.
                SoundMidlet.canvas.paint(image.getGraphics());
            }
        });
        int[] pixels = new int[128 * 128];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        return pixels;
    }

    /** Whether a picture holds a colour. */
    static boolean shows(int[] pixels, int rgb) {
        for (int p : pixels)
            if ((p & 0xFFFFFF) == rgb)
                return true;
        return false;
    }
}
