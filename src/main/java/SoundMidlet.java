import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point and audio controller.
 * 
 * Runs a sound thread that polls a pending command
 * bitfield for play/stop requests. Players 0-9 hold the
 * preloaded sound effects; player 10 holds the current
 * music track, which is loaded on demand.
 * 
 * Sound data is packed in a single resource. A 30-entry
 * offset/length table gives the byte range of each of the
 * 15 tracks.
 */
public final class SoundMidlet extends MIDlet implements Runnable{

    /** Single shared Display instance. */
    public static Display display;
    /** The one-and-only game canvas. */
    public static GameCanvas canvas;

    /**
     * @return Index of the currently playing or queued sound/music track.
     */
	public static final int getCurrentTrack(){ return currentIndex; }

    /**
     * Creates the Display, Canvas, and launches the
     * sound thread.
     */
	public SoundMidlet(){
        // set display
		display = Display.getDisplay(this); 
        // create canvas
		canvas = new GameCanvas(this);
        // start sound thread
		new Thread(this).start();
		// Runs after the sound thread has started, so the thread may already be polling before
		// setup is done.
		Setup.init(2);
	}

    /** Switches to gameplay screen and starts the game loop thread. */
	public final void startApp(){
		// The null check keeps a second startApp call, such as one after a pause, from starting
		// another game loop thread.
		if (gameThread == null) {
			display.setCurrent(canvas);
			gameThread = new Thread(canvas);
			gameThread.start();
		}
	}

    /** No-op. */
	public final void pauseApp(){}

    /** Clears the game loop thread reference. */
	public final void destroyApp(boolean unconditional){
		// Clearing the reference lets a later startApp start a new game loop thread.
		gameThread = null;
	}
	
	/**
	 * Offset/length table for the sound resource.
	 * 10 sound effects (tracks 0-9) + 5 music tracks (tracks 10-14).
	 */
	private static final int[] soundTracks = {
		5186, 455, 5641, 429, 6070, 476, 6546, 280,
		6826, 175, 7001, 193, 7194, 416, 7610, 128,
		7738, 102, 7840, 5173, 13013, 4437, 17450, 3148,
		20598, 1427, 22025, 916, 22941, 3023
	};

	private static volatile int currentIndex = -1; // index of currently playing/loaded track
	private static final Player[] players = new Player[15]; // Players array
	private static Thread gameThread;
	private static int pendingCommand; // read and written only under the SoundMidlet.class lock
	
	/**
	 * Creates a Player from a byte array range.
	 * Picks MIDI or AMR by inspecting the first byte.
	 * 
	 * @param tableIndex Index into soundTracks offset table.
	 * @param data       Resource byte array (first byte = format marker).
	 * @return The new Player, or null on error.
	 */
	private static final Player createPlayer(int tableIndex, byte[] data){
		
		// A first byte of 0 marks MIDI and any other value marks AMR. That marker byte is skipped
		// when the stream is built.
		String mime = (data[0] == 0 ? "audio/midi" : "audio/amr");
		
		// Reads soundTracks[tableIndex + 1] bytes starting at offset 1, so tableIndex must be the
		// even table position (track number times 2), not the track number. Any failure returns
		// null.
		try{return Manager.createPlayer(new ByteArrayInputStream(data, 1, soundTracks[tableIndex + 1]), mime);}
		catch (Throwable e){return null;}
	}

    /**
     * Pre-creates all sound effect Players (indices 0-9)
     * for instant playback.
     */
	public static final void preloadPlayers(){
		// A null player from createPlayer throws on prefetch. The outer catch then stops the loop,
		// and the later effects stay unloaded.
		try {
            // extract effects from resource
			for (int i = 0; i != 10; ++i){
				// Table entries come in pairs, so effect i's offset is at 2i and its length at
				// 2i+1. For example, effect 3 uses 6546 and 280.
				int offset = i << 1;
				GameCanvas.loadChunk(soundTracks[offset], soundTracks[offset + 1]);
				players[i] = createPlayer(offset, GameCanvas.chunk);
                // prefetch for instant start
				players[i].prefetch();
			}
		}catch (Throwable e){}
	}
	
	/**
	 * Queues a sound for playback by the sound thread.
	 * The request is ignored while music track 10 or 11
	 * or sound 9 is playing.
	 * 
	 * @param index    Track index.
	 * @param loop     If true, the sound loops until stopped;
	 *                 otherwise it plays a single time.
	 */
	public static final synchronized void queuePlay(int index, boolean loop){
		// Returns without queuing when setting 6 is not 1, or while a scene is active.
		if (GameCanvas.settings[6] != 1 || GameState.sceneId != -1 && GameState.sceneActive)return;
		
		// if track 10 or 11 is the current one
		if(currentIndex == 10 || currentIndex == 11){
			// if music player created and playing - return
			if(players[10] != null){
				if (players[10].getState() == Player.STARTED)return;
			}
		}
		
		// Sound 9 is never interrupted while it is playing. This assumes players[9] was preloaded,
		// or it throws.
		if (currentIndex == 9 && players[9].getState() == Player.STARTED)
			return;
		
		// queue for new sound to start
		pendingCommand = (index | 0x600);
		// Layout is bits 0-7 for the index, 0x100 for endless loop, 0x200 for play and 0x400 for
		// stop. Assigning the value replaces any earlier unprocessed play request.
		if (loop)pendingCommand |= 0x100;
	}
	
	/**
	 * Plays a music track on the music player.
	 * 
	 * @param index Music index (10-14).
	 */
	public static final void playTrack(int index){
		// sound must be enabled
		if(GameCanvas.settings[6] != 1)return;

		try{
			// A new music player is needed when none exists or when a different track is
			// requested.
			boolean createNewTrack = false;

			if (null == players[10])createNewTrack = true;
			else if (index != currentIndex){
				// deallocate track resources
				players[10].close();
				// The old player is closed before a new one is built, so only one music player
				// holds resources at a time.
				createNewTrack = true;
			}

			if (createNewTrack){
                // extract requested track
				GameCanvas.openResource("/0");
				int offset = index << 1;
				GameCanvas.loadChunk(soundTracks[offset], soundTracks[offset + 1]);
				// Closed before the player is built, so a failed build can't leave it open.
				GameCanvas.closeResource();
				players[10] = createPlayer(offset, GameCanvas.chunk);
                // start prefetch
				players[10].prefetch();
			}

			// start playing new track
			if(Player.STARTED != players[10].getState()){
				// Stopping the current track first keeps a sound effect and music from playing
				// together.
				stopCurrent();
				
				// currentIndex is set before start so stopCurrent and queuePlay see the music as
				// current.
				currentIndex = index;
				players[10].start();
			}
		}catch (Throwable e){}
	}

    /**
     * Resumes the last track selected with playTrack.
     * Does nothing if sound is disabled or no music
     * track has been chosen.
     */
	public static final void resumeTrack(){
		// if sound is disabled,
		// 	or SFX in progress, 
		// 	or no track yet chosen
		if(GameCanvas.settings[6] != 1 || currentIndex < 10) return;

		// if no track loaded
		if (null == players[10]){
			// playTrack reloads the track from the resource.
			playTrack(currentIndex);
			return;
		}
		
		// start throws if the player was closed or failed. The catch ignores that.
		try{
			// start only if not already playing
			if(Player.STARTED != players[10].getState()) players[10].start();
		}
		// catch players illegal state
		catch (Throwable e){}
	}
	
	/**
	 * Requests the player thread to stop whatever is
	 * currently playing. The actual STOP is performed
	 * asynchronously on the next 111 ms poll cycle.
	 */
	public static final synchronized void requestStop(){
		// The OR keeps any queued play bit, so a stop and a play requested together are both
		// handled, with the stop first.
		pendingCommand |= 0x400;
	}
	
	/**
	 * Stops the currently playing track (sound or music)
	 * and resets its position to the beginning.
	 */
	private static final void stopCurrent(){
        // if no track loaded yet - return
        if (currentIndex < 0) return;
		// Sound effects use their own slot, while all music shares slot 10.
		try{
            // if sound effect
            if(currentIndex < 10){
                // For an effect index this assumes the player was preloaded. A null player throws,
                // and the catch swallows it.
                players[currentIndex].stop();
                players[currentIndex].setMediaTime(0L);
            }
            // else if music
            else{
                if (players[10] != null){
                    // currentIndex is reset only when the music was not playing. A playing track
                    // keeps its index so resumeTrack can restart it.
                    if (Player.STARTED != players[10].getState()) currentIndex = -1;
                    players[10].stop();
                    players[10].setMediaTime(0L);
                }
            }
		}catch (Throwable e){}
	}

    /**
     * Background thread that polls {@code pendingCommand} every
     * 111 ms for pending commands (STOP, LOOP, PLAY).
     */
    public final void run(){
        // The loop runs until the process ends, because the thread has no exit condition.
        for(;;){
            try{
                // Takes and clears the whole request at once, so one queued meanwhile waits for
                // the next poll instead of being cleared unprocessed.
                int command;
                synchronized (SoundMidlet.class){ command = pendingCommand; pendingCommand = 0; }
                // if bit 10 set - need to stop playback
                if ((command & 0x400) != 0){
                    // The stop is handled before play, so a stop and a play queued together end
                    // with the new sound playing.
                    stopCurrent();
                }

                // if bit 9 set - start play
                if ((command & 0x200) != 0){
                    // The index comes from the low 8 bits. A music index here would use an
                    // unpreloaded slot, and the catch swallows the failure.
                    try {
                        // get id of sound to be played from bit-block 0-7
                        int index = (command & 0xFF);
                        // bit 8 selects endless looping
                        if ((command & 0x100) == 0)
                            players[index].setLoopCount(1);
                        else
                            players[index].setLoopCount(-1);

                        // set current playing index to id
                        currentIndex = index;
                        // start playback
                        players[index].start();
                    } catch (Throwable e) {}
                }
                
                // sleep until next check
                Thread.sleep(111);
            }
            catch(Throwable e){}
        }
    }
}
