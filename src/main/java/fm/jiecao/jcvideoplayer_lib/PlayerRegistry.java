/*
 * Static, shared references to the player that started the media and to the open fullscreen copy.
 * JCMediaManager and JCVideoPlayer read and update them to route events and surfaces.
 */
package fm.jiecao.jcvideoplayer_lib;

/**
 * The registry of players: the one that started the media and the open fullscreen copy.
 */
public class PlayerRegistry {
    /**
     * Set by JCMediaManager.prepare; a fullscreen copy is never stored here.
     */
    static JCVideoPlayer first;
    /**
     * Set by openFullscreen and cleared by closeFullscreen.
     */
    static JCVideoPlayer fullscreen;

    /** The open fullscreen copy, or null. */
    public static JCVideoPlayer getFullscreen() {
        return fullscreen;
    }

    /** The player that shows the video: the fullscreen copy while one is open. */
    static JCVideoPlayer current() {
        return fullscreen != null ? fullscreen : first;
    }
}
