/**
 * One-time game setup, run from the MIDlet's constructor.
 */
public final class Setup {

    /**
     * Sets the starting settings and stage and preloads the sound effects.
     *
     * @param stage Stage the game starts on.
     */
    public static final void init(int stage){
        // sound on; map variant and floor overlay 0
        GameCanvas.settings[6] = 1;
        GameCanvas.stage = stage;
        // Stage and settings are set before this, so a failed preload still leaves them in place.
        try{
            GameCanvas.openResource("/0");
            SoundMidlet.preloadPlayers();
            GameCanvas.closeResource();
        }catch (Exception e){}
    }
}
