/*
 * Each player view wires its own controls to itself and reacts to three kinds of input: clicks on
 * start and fullscreen, seek-bar releases, and drags on the video area. Playback belongs to the
 * shared JCMediaManager. A player only asks it to prepare, pause, start or seek, and learns
 * results through setUiWitStateAndScreen and the callbacks the manager forwards. A self-reposting
 * task refreshes the progress every 300 ms, but only while the state is 2. The empty show/dismiss
 * methods at the end are hooks that subclasses override to draw dialogs.
 */
package fm.jiecao.jcvideoplayer_lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Base of the players: binds the controls of getLayoutId(), drives the one JCMediaManager through
 * the states in currentState (0 normal, 1 preparing, 2 playing, 3 buffering, 5 paused, 6 completed,
 * 7 error) and opens or closes a fullscreen copy of itself. Screens in currentScreen: 0 normal,
 * 1 list, 2 fullscreen, 3 tiny.
 */
public abstract class JCVideoPlayer extends FrameLayout implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, View.OnTouchListener, TextureView.SurfaceTextureListener {
    private static final String TAG = "JieCaoVideoPlayer";
    /** Pixels a finger moves before a touch on the video area counts as a drag. */
    private static final int DRAG_THRESHOLD = 80;
    /**
     * The drag mode is reset on ACTION_DOWN, chosen once the threshold is crossed, and kept until
     * ACTION_UP.
     */
    private static final int DRAG_NONE = 0, DRAG_SEEK = 1, DRAG_VOLUME = 2, DRAG_BRIGHTNESS = 3;

    /** The not-on-wifi warning was accepted. */
    public static boolean notWifiAccepted;

    /**
     * Both stay -1 until setUp sets the screen and state 0.
     */
    public int currentState = -1;
    public int currentScreen = -1;
    public String url;
    /**
     * Extra setUp arguments. They are passed unchanged to the fullscreen copy.
     */
    public Object[] objects;

    public ImageView startButton;
    public ImageView fullscreenButton;
    public View topContainer;
    public View bottomContainer;
    public SeekBar seekBar;
    public TextView currentText;
    public TextView totalText;
    public ViewGroup videoArea;
    /**
     * Package-private so JCMediaManager can read its SurfaceTexture.
     */
    TextureView textureView;

    /**
     * The down* fields hold values captured when a drag starts. Each move applies the total delta
     * to them, not to the last move, so a drag is measured from its start point.
     */
    private int drag;
    private float downX;
    private float downY;
    private int downPosition;
    private int seekPosition;
    private int downVolume;
    private float downBrightness;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            setProgressAndText();
            // The task reposts itself; only removeCallbacks stops it.
            postDelayed(this, 300);
        }
    };

    public JCVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public JCVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public abstract int getLayoutId();

    public void init(Context context) {
        // Inflates the subclass layout into this view. Every id looked up below must exist in that
        // layout, or the listener calls below throw.
        View.inflate(context, getLayoutId(), this);
        startButton = findViewById(R.id.start);
        fullscreenButton = findViewById(R.id.fullscreen);
        topContainer = findViewById(R.id.layout_top);
        bottomContainer = findViewById(R.id.layout_bottom);
        seekBar = findViewById(R.id.progress);
        currentText = findViewById(R.id.current);
        totalText = findViewById(R.id.total);
        videoArea = findViewById(R.id.gotoanother);
        // The TextureView is created here and added to videoArea, so layouts need only a container
        // with that id.
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        videoArea.addView(textureView);
        startButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        // videoArea gets both a click and a touch listener. onTouch returns false for plain taps,
        // so the click still fires.
        videoArea.setOnClickListener(this);
        videoArea.setOnTouchListener(this);
    }

    public void setUp(String url, int screen, Object... objects) {
        this.url = url;
        currentScreen = screen;
        this.objects = objects;
        // State 0 also clears the seek bar and times.
        setUiWitStateAndScreen(0);
    }

    public void setUiWitStateAndScreen(int state) {
        currentState = state;
        updateProgressTimer();
        if (currentState == 0) {
            clearProgressAndTime();
        }
    }

    private void updateProgressTimer() {
        // Removing the task first keeps at most one copy of it queued.
        removeCallbacks(progressTask);
        if (currentState == 2) {
            post(progressTask);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.start || id == R.id.thumb) {
            // States 0, 6 and 7 start fresh. States 1 and 3 fall through, and a click then does
            // nothing.
            if (currentState == 0 || currentState == 6 || currentState == 7) {
                // The "http" prefix also covers https, and other urls never ask. notWifiAccepted
                // is static, so one acceptance applies to every player.
                if (url.startsWith("http") && !onWifi() && !notWifiAccepted) {
                    showNotWifiDialog();
                    return;
                }
                startVideo();
            } else if (currentState == 2) {
                JCMediaManager.instance().mediaPlayer.pause();
                setUiWitStateAndScreen(5);
            } else if (currentState == 5) {
                JCMediaManager.instance().mediaPlayer.start();
                setUiWitStateAndScreen(2);
            }
        } else if (id == R.id.fullscreen && (currentScreen == 0 || currentScreen == 1)) {
            openFullscreen();
        } else if ((id == R.id.fullscreen && currentScreen == 2) || id == R.id.back || id == R.id.back_tiny) {
            if (closeFullscreen()) {
                JCMediaManager.instance().restoreDisplay();
            }
        }
    }

    private boolean onWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // False when there is no active network.
        return network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Starts the media for url. */
    public void startVideo() {
        // State 1 is set before prepare, so an IOException's state 7 overrides it.
        setUiWitStateAndScreen(1);
        JCMediaManager.instance().prepare(this);
    }

    /** Reports a user action. */
    public void reportAction(int code) {
        Log.i(TAG, "user action " + code + " on " + url);
    }

    /** Opens a fullscreen copy of this player over the Activity's content. */
    public boolean openFullscreen() {
        // Only one copy can be open at a time. A non-Activity context has no content view to
        // cover.
        if (!(getContext() instanceof Activity) || PlayerRegistry.getFullscreen() != null) {
            return false;
        }
        Activity activity = (Activity) getContext();
        JCVideoPlayer copy;
        try {
            // The concrete subclass needs a public constructor taking a Context, or no copy is
            // made.
            copy = getClass().getConstructor(Context.class).newInstance(activity);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "no fullscreen copy", e);
            return false;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(copy, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The registry is set before the copy is laid out. current() is then the copy when its
        // texture becomes available, so the manager draws into it and sends it the events.
        PlayerRegistry.fullscreen = copy;
        copy.setUp(url, 2, objects);
        // The state is copied after setUp's reset to 0. A playing copy thus starts its own
        // progress timer.
        copy.setUiWitStateAndScreen(currentState);
        return true;
    }

    /** Closes the open fullscreen copy and hands its state back to the player of the media. */
    public boolean closeFullscreen() {
        // Any player can close the copy, since this reads the registry, not this instance.
        JCVideoPlayer copy = PlayerRegistry.getFullscreen();
        if (copy == null) {
            return false;
        }
        // Cleared first so current() falls back to first for later events.
        PlayerRegistry.fullscreen = null;
        // The copy's timer is stopped so nothing keeps updating the detached view.
        copy.removeCallbacks(copy.progressTask);
        ((ViewGroup) copy.getParent()).removeView(copy);
        if (PlayerRegistry.first != null && PlayerRegistry.first != copy) {
            // first takes the copy's state, so a video paused in fullscreen stays paused.
            PlayerRegistry.first.setUiWitStateAndScreen(copy.currentState);
        }
        return true;
    }

    public int getCurrentPositionWhenPlaying() {
        // Asks the MediaPlayer only in states where media is prepared. Otherwise it returns 0.
        return currentState == 2 || currentState == 3 || currentState == 5 ? JCMediaManager.instance().mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        // State 6 is included so a completed video still shows its total time.
        return currentState == 2 || currentState == 3 || currentState == 5 || currentState == 6 ? JCMediaManager.instance().mediaPlayer.getDuration() : 0;
    }

    public void setProgressAndText() {
        int position = getCurrentPositionWhenPlaying();
        int duration = getDuration();
        // Example: position 30000 of 60000 gives 50. A zero duration divides by 1 instead, giving
        // 0.
        seekBar.setProgress(position * 100 / (duration == 0 ? 1 : duration));
        currentText.setText(stringForTime(position));
        totalText.setText(stringForTime(duration));
    }

    public void setBufferProgress(int bufferProgress) {
        seekBar.setSecondaryProgress(bufferProgress);
    }

    /** Clears the seek bar and the times. */
    public void clearProgressAndTime() {
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        currentText.setText(stringForTime(0));
        totalText.setText(stringForTime(0));
    }

    static String stringForTime(int milliseconds) {
        // Example: 61500 ms gives 61 s and "01:01". Minutes are not capped, so one hour shows
        // "60:00".
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the timer while the thumb is held, so the timer does not move it back.
        removeCallbacks(progressTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Example: progress 25 of a 60000 ms video seeks to 15000. The timer then restarts only if
        // the state is 2.
        JCMediaManager.instance().mediaPlayer.seekTo(seekBar.getProgress() * getDuration() / 100);
        updateProgressTimer();
    }

    /** Drags on the video area: sideways seeks, up and down sets the volume (right half) or brightness (left half). */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Deltas are measured from the down point. On ACTION_DOWN they come from the previous
        // touch and are not used.
        float deltaX = event.getX() - downX;
        float deltaY = event.getY() - downY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                drag = DRAG_NONE;
                // False lets the view still receive the press for click and long press.
                return false;
            case MotionEvent.ACTION_MOVE:
                // Nothing happens until a finger moves past 80 px on either axis. The larger axis
                // picks the drag, and a tie counts as sideways, so a seek.
                if (drag == DRAG_NONE && (Math.abs(deltaX) > DRAG_THRESHOLD || Math.abs(deltaY) > DRAG_THRESHOLD)) {
                    startDrag(Math.abs(deltaX) >= Math.abs(deltaY));
                    // the view drops its press and long press: a drag is no click
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    view.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (drag != DRAG_NONE) {
                    // percent is the share of the view height moved upward. Example: moving up
                    // half the height gives 0.5.
                    moveDrag(deltaX, -deltaY / getHeight());
                }
                // Once a drag starts, every further event is consumed.
                return drag != DRAG_NONE;
            case MotionEvent.ACTION_UP:
                if (drag == DRAG_SEEK) {
                    // A seek drag only previews while moving. The MediaPlayer seeks once, on
                    // release.
                    JCMediaManager.instance().mediaPlayer.seekTo(seekPosition);
                    dismissProgressDialog();
                } else if (drag == DRAG_VOLUME) {
                    dismissVolumeDialog();
                } else if (drag == DRAG_BRIGHTNESS) {
                    dismissBrightnessDialog();
                }
                boolean dragged = drag != DRAG_NONE;
                drag = DRAG_NONE;
                return dragged;
            default:
                return false;
        }
    }

    private void startDrag(boolean sideways) {
        if (sideways) {
            drag = DRAG_SEEK;
            // Stays 0 when not playing, so the seek then starts from the beginning.
            downPosition = getCurrentPositionWhenPlaying();
        } else if (downX > getWidth() / 2) {
            drag = DRAG_VOLUME;
            downVolume = audio().getStreamVolume(AudioManager.STREAM_MUSIC);
        } else {
            drag = DRAG_BRIGHTNESS;
            WindowManager.LayoutParams attributes = window();
            float brightness = attributes == null ? -1 : attributes.screenBrightness;
            // A negative window brightness means no override. The system setting (0-255, or 255 if
            // unset) is then scaled to 0-1.
            downBrightness = brightness >= 0 ? brightness
                    : Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255f;
        }
    }

    /** Values that run past their range go to the dialogs as they are; the dialogs clamp what they show. */
    private void moveDrag(float deltaX, float percent) {
        if (drag == DRAG_SEEK) {
            int total = getDuration();
            // Example: on a 60000 ms video, a drag across half the width adds 30000. The result is
            // clamped to 0..total.
            seekPosition = Math.max(0, Math.min(total, downPosition + (int) (deltaX * total / getWidth())));
            showProgressDialog(deltaX, stringForTime(seekPosition), seekPosition, stringForTime(total), total);
        } else if (drag == DRAG_VOLUME) {
            int max = audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Example: with a maximum of 15 and percent 0.5 from volume 0, 7.5 rounds to 8, and
            // the dialog gets 8 * 100 / 15 = 53.
            int volume = Math.round(downVolume + percent * max);
            audio().setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(max, volume)), 0);
            showVolumeDialog(percent, volume * 100 / max);
        } else {
            WindowManager.LayoutParams attributes = window();
            if (attributes != null) {
                // Clamped to 0.01..1 before being applied to the window.
                attributes.screenBrightness = Math.max(0.01f, Math.min(1f, downBrightness + percent));
                ((Activity) getContext()).getWindow().setAttributes(attributes);
            }
            showBrightnessDialog((int) ((downBrightness + percent) * 100));
        }
    }

    private AudioManager audio() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private WindowManager.LayoutParams window() {
        return getContext() instanceof Activity ? ((Activity) getContext()).getWindow().getAttributes() : null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Only the current player attaches its surface. The original's texture thus cannot take
        // the picture from an open fullscreen copy.
        if (PlayerRegistry.current() == this) {
            JCMediaManager.instance().display(this);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /** The media played to its end. */
    public void onPlayComplete() {
        setUiWitStateAndScreen(6);
    }

    /** Another player took the media. */
    public void onMediaTaken() {
        setUiWitStateAndScreen(0);
    }

    /** Not on wifi: the subclass asks before playing. */
    public void showNotWifiDialog() {
    }

    /** Seek complete. */
    public void onSeekComplete() {
    }

    /** The seek drag ended. */
    public void dismissProgressDialog() {
    }

    /** The volume drag ended. */
    public void dismissVolumeDialog() {
    }

    /** The brightness drag ended. */
    public void dismissBrightnessDialog() {
    }

    /** The seek drag moved. */
    public void showProgressDialog(float deltaX, String seekTime, int seekTimePosition, String totalTime, int totalTimeDuration) {
    }

    /** The volume drag moved; volume in percent. */
    public void showVolumeDialog(float percent, int volume) {
    }

    /** The brightness drag moved; brightness in percent. */
    public void showBrightnessDialog(int brightness) {
    }
}
