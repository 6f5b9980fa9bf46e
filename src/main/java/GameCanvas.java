import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's one screen: runs the game loop, draws the map,
 * takes the keys and reads the packed resources.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener{

    /** Settings: 6 = sound on when 1, 12 = map variant 0-2, 16 = floor overlay choice 0-4. */
    public static final int[] settings = new int[17];
    /** Current stage; 4 and 5 pick other layer-C tiles. */
    public static int stage;
    /** Screen graphics of the frame being painted. */
    public static Graphics screen;
    /** Bytes of the last loadChunk. */
    public static byte[] chunk;
    /** Bytes of the last readPalette. */
    public static byte[] palette;

    /** The MIDlet, notified when the game ends. */
    private final MIDlet midlet;
    /** The map while the game loop draws it, else null. */
    private static MapRenderer map;
    /** Set by the Exit command to end the game loop. */
    private static boolean exit;
    /** Music track that the # key plays next, minus 10. */
    private static int nextTrack;
    /** The open resource. */
    private static DataInputStream resource;
    /** Read position in the open resource. */
    private static int position;

    /**
     * Creates the canvas with its Exit command.
     *
     * @param midlet The MIDlet that the canvas ends.
     */
    public GameCanvas(MIDlet midlet){
        this.midlet = midlet;
        addCommand(new Command("Exit", Command.EXIT, 1));
        setCommandListener(this);
    }

    /**
     * Game loop: builds the map, then keeps the scroll in bounds and repaints each
     * frame until Exit, then frees the map and ends the MIDlet.
     */
    public final void run(){
        // Any exception, including one from building the map, ends the loop and still runs the
        // cleanup below.
        try{
            map = new MapRenderer();
            while (!exit){
                MapRenderer.clampScroll();
                repaint();
                serviceRepaints();
                // About 25 frames a second, plus the time taken by painting.
                Thread.sleep(40);
            }
        }catch (Exception e){}
        // Cleared before the resources are freed, so a late paint sees null and draws nothing.
        map = null;
        MapRenderer.releaseResources(true);
        midlet.notifyDestroyed();
    }

    /** Draws the 128x128 map view at the top left while the game loop runs. */
    protected final void paint(Graphics g){
        if (map != null){
            g.setClip(0, 0, 128, 128);
            // Set before render so that MapRenderer draws through this frame's Graphics.
            screen = g;
            MapRenderer.render();
        }
    }

    /**
     * Number keys queue effects 0-9, # plays the next music track
     * and * stops the sound; the arrow keys scroll the map.
     */
    protected final void keyPressed(int keyCode){
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            SoundMidlet.queuePlay(keyCode - KEY_NUM0, false);
        else if (keyCode == KEY_POUND){
            // nextTrack cycles 0-4, so # plays 10, 11, 12, 13, 14 and then 10 again.
            SoundMidlet.playTrack(10 + nextTrack);
            nextTrack = (nextTrack + 1) % 5;
        }
        else if (keyCode == KEY_STAR)
            SoundMidlet.requestStop();
        else
            keyRepeated(keyCode);
    }

    /** Scrolls the map a step for each press or repeat of an arrow key. */
    protected final void keyRepeated(int keyCode){
        // getGameAction can map number keys to directions, so a held digit would otherwise scroll
        // as well as play.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return;
        switch (getGameAction(keyCode)){
            // a larger scroll shows more of the left and of the top
            case UP: GameState.scrollY += 8; break;
            case DOWN: GameState.scrollY -= 8; break;
            case LEFT: GameState.scrollX += 8; break;
            case RIGHT: GameState.scrollX -= 8; break;
        }
        MapRenderer.clampScroll();
    }

    /** Stops the sound while the canvas is hidden. */
    protected final void hideNotify(){
        SoundMidlet.requestStop();
    }

    /** Resumes the music when the canvas is shown again. */
    protected final void showNotify(){
        SoundMidlet.resumeTrack();
    }

    /** Exit ends the game loop, which then ends the MIDlet. */
    public final void commandAction(Command c, Displayable d){
        // Exit is the only command added, so any command ends the game.
        exit = true;
    }

    /**
     * Opens a resource of the program for reading.
     *
     * @param name Resource name.
     */
    public static final void openResource(String name){
        resource = new DataInputStream(GameCanvas.class.getResourceAsStream(name));
        // A new stream starts at byte 0, so any earlier position must not carry over.
        position = 0;
    }

    /** Closes the open resource. */
    public static final void closeResource() throws IOException{
        resource.close();
    }

    /**
     * Reads bytes of the open resource. Offsets only grow while it is open.
     *
     * @param offset Start offset.
     * @param length Byte count.
     * @return The bytes in a new array.
     */
    public static final byte[] chunkBytes(int offset, int length) throws IOException{
        byte[] bytes = new byte[length];
        // The stream only moves forward, so each offset must be at least the end of the last read.
        // A smaller offset skips nothing and reads from the current place.
        resource.skipBytes(offset - position);
        resource.readFully(bytes);
        // Tracks the stream position so that the next offset can be turned into a skip.
        position = offset + length;
        return bytes;
    }

    /** Reads bytes of the open resource into {@code chunk}. */
    public static final void loadChunk(int offset, int length) throws IOException{
        chunk = chunkBytes(offset, length);
    }

    /** Reads bytes of the open resource into {@code palette}. */
    public static final void readPalette(int offset, int length) throws IOException{
        palette = chunkBytes(offset, length);
    }

    /** Decodes the PNG stored at a range of the open resource. */
    public static final Image readImage(int offset, int length) throws IOException{
        return Image.createImage(chunkBytes(offset, length), 0, length);
    }

    /**
     * Decodes {@code chunk} as a PNG whose PLTE chunk, at byte 33, was patched:
     * its CRC-32 is written at {@code end} first.
     *
     * @param end Where the PLTE data ends and its CRC begins.
     */
    public static final Image chunkImage(int end){
        // The PNG CRC-32 covers a chunk's type and data but not its length field. The 8-byte
        // signature and the 25-byte IHDR chunk put PLTE's length at bytes 33-36, so the sum starts
        // at its type, byte 37.
        int crc = -1;
        for (int i = 37; i < end; ++i){
            crc ^= chunk[i] & 0xff;
            // Reflected CRC-32: -(crc & 1) is all ones only when the low bit is set, so the
            // polynomial is XORed in only then.
            for (int k = 0; k < 8; ++k)
                crc = crc >>> 1 ^ (-(crc & 1) & 0xEDB88320);
        }
        crc = ~crc;
        // Written big-endian: the shifts are 24, 16, 8 and 0, because the subtraction binds
        // tighter than the shift.
        for (int i = 0; i < 4; ++i)
            chunk[end + i] = (byte)(crc >> 24 - 8 * i);
        return Image.createImage(chunk, 0, chunk.length);
    }
}
