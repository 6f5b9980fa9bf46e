/*
 * Checks the sound controller through keys and direct calls: effect keys, the stop key, the cases
 * where queuePlay refuses an effect, and the # key's turn through the music tracks. It also checks
 * that music stops and resumes on hide and show. Each step sleeps 300 ms so the sound thread polls
 * first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class SoundMidletTest {

    /** A player of the MIDlet's sound thread. */
    private static Player player(int index) throws Exception {
        // Reads the private static players array by reflection, indexed by track number.
        java.lang.reflect.Field players = SoundMidlet.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((Player[]) players.get(null))[index];
    }

    /** Queues effect 2 and lets the sound thread poll; true when it became the current track. */
    private static boolean effectPlays() throws Exception {
        SoundMidlet.queuePlay(2, false);
        Thread.sleep(300);
        return SoundMidlet.getCurrentTrack() == 2;
    }

    /** Each test starts with the sound stopped. */
    @Before
    public void stopSound() throws Exception {
        Emulator.start();
        SoundMidlet.requestStop();
        Thread.sleep(300);
    }

    @Test
    public void numberKeyPlaysItsEffectAndStarStopsIt() throws Exception {
        Emulator.press(Canvas.KEY_NUM3);
        assertEquals(3, SoundMidlet.getCurrentTrack());
        assertEquals(Player.STARTED, player(3).getState());
        Emulator.press(Canvas.KEY_STAR);
        // After the stop key, the player is only stopped and left PREFETCHED, not closed.
        assertEquals(Player.PREFETCHED, player(3).getState());
    }

    @Test
    public void queuePlayRefusesWhileSoundIsOffASceneRunsOrMusicOrEffect9Plays() throws Exception {
        GameCanvas.settings[6] = 0;
        assertFalse("sound off", effectPlays());
        GameCanvas.settings[6] = 1;
        GameState.sceneId = 1;
        GameState.sceneActive = true;
        assertFalse("scene", effectPlays());
        // Only sceneId is reset and sceneActive stays true, yet the final check expects effect 2
        // to play.
        GameState.sceneId = -1;
        SoundMidlet.playTrack(10);
        assertFalse("music 10", effectPlays());
        SoundMidlet.requestStop();
        Thread.sleep(300);
        // Effect 9 is started first, and while it plays, effect 2 is refused.
        SoundMidlet.queuePlay(9, false);
        Thread.sleep(300);
        assertFalse("effect 9", effectPlays());
        SoundMidlet.requestStop();
        Thread.sleep(300);
        assertTrue(effectPlays());
    }

    @Test
    public void poundPlaysTheMusicTracksInTurnAndTheyResumeAfterAStop() throws Exception {
        Emulator.press(Canvas.KEY_POUND);
        assertEquals(10, SoundMidlet.getCurrentTrack());
        Player first = player(10);
        assertEquals(Player.STARTED, first.getState());
        Emulator.press(Canvas.KEY_POUND);
        assertEquals(11, SoundMidlet.getCurrentTrack());
        // The test expects slot 10 to hold the playing music: the second # closes the first player
        // and puts a new, started one there for track 11.
        assertNotSame(first, player(10));
        assertEquals(Player.CLOSED, first.getState());
        assertEquals(Player.STARTED, player(10).getState());
        // hidden: the music stops; shown again: it comes back
        SoundMidlet.display.setCurrent(new Form(""));
        Thread.sleep(300);
        assertEquals(Player.PREFETCHED, player(10).getState());
        SoundMidlet.display.setCurrent(SoundMidlet.canvas);
        Thread.sleep(300);
        assertEquals(Player.STARTED, player(10).getState());
        assertEquals(11, SoundMidlet.getCurrentTrack());
    }
}
