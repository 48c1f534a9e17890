/*
 * Owns the one MediaPlayer and registers itself for every player event. Each event is forwarded to
 * PlayerRegistry.current(): the fullscreen copy while one is open, otherwise the player that last
 * started media. prepare() is the entry point. It records which player owns the media, resets and
 * loads the MediaPlayer, attaches a surface and starts asynchronous preparation, and onPrepared
 * then starts playback. display() and restoreDisplay() only move the output surface between
 * players, so the same media keeps playing across the normal and fullscreen views.
 */
package fm.jiecao.jcvideoplayer_lib;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

/**
 * The one MediaPlayer of the app. It hands the player's events to the player that shows the
 * video, which PlayerRegistry tells.
 */
public class JCMediaManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    /**
     * Created on the first instance() call and kept for the life of the process.
     */
    private static JCMediaManager manager;

    public final MediaPlayer mediaPlayer = new MediaPlayer();

    private JCMediaManager() {
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
    }

    public static JCMediaManager instance() {
        if (manager == null) {
            manager = new JCMediaManager();
        }
        return manager;
    }

    /**
     * Prepares the player's url; the player that played before, unless it is the copy's, goes back
     * to normal.
     */
    void prepare(JCVideoPlayer player) {
        // A fullscreen copy never becomes first. This lets closeFullscreen hand the copy's state
        // back to the player that started the media.
        if (player != PlayerRegistry.getFullscreen()) {
            if (PlayerRegistry.first != null && PlayerRegistry.first != player) {
                // The previous owner is reset to state 0 before the new one is recorded. A repeat
                // start by the same player skips this.
                PlayerRegistry.first.onMediaTaken();
            }
            PlayerRegistry.first = player;
        }
        try {
            // reset() returns the MediaPlayer to its idle state, the only state in which
            // setDataSource is allowed. Without it a second prepare would throw.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(player.url);
            // The surface is attached before preparing. If the texture is not ready yet,
            // onSurfaceTextureAvailable attaches it later.
            display(player);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // Only an IOException from setDataSource is turned into state 7 here.
            player.setUiWitStateAndScreen(7);
        }
    }

    /** Draws into the player's picture, once it has one. */
    void display(JCVideoPlayer player) {
        if (player.textureView.isAvailable()) {
            // A new Surface wraps the texture on every call. Nothing is attached while the texture
            // is unavailable.
            mediaPlayer.setSurface(new Surface(player.textureView.getSurfaceTexture()));
        }
    }

    /** Gives the picture back to the player that started the media, after the copy is closed. */
    public void restoreDisplay() {
        if (PlayerRegistry.first != null) {
            display(PlayerRegistry.first);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // State 2 goes to current(), so a fullscreen copy opened during preparation is the one
        // that shows playing.
        PlayerRegistry.current().setUiWitStateAndScreen(2);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        PlayerRegistry.current().onPlayComplete();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        PlayerRegistry.current().setBufferProgress(percent);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        PlayerRegistry.current().onSeekComplete();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        PlayerRegistry.current().setUiWitStateAndScreen(7);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            // State 3 stops the progress timer, because the timer runs only in state 2. State 2 at
            // buffering end restarts it.
            PlayerRegistry.current().setUiWitStateAndScreen(3);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            PlayerRegistry.current().setUiWitStateAndScreen(2);
        }
        // False leaves every info event marked as not handled.
        return false;
    }
}
