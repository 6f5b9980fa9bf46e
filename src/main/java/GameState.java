/**
 * Game state shared by the renderer and the sound controller.
 */
public final class GameState {

    /** Horizontal map scroll; the view shows map x from 594 - scrollX. */
    public static int scrollX;
    /** Vertical map scroll; the view shows map y from 267 - scrollY. */
    public static int scrollY;
    /** Current scene, or -1 when no scene. */
    public static int sceneId = -1;
    /** True while the current scene runs. */
    public static boolean sceneActive;
}
