/*
 * Robolectric tests that drive ExampleActivity's player through the shadowed MediaPlayer, main
 * looper, connectivity and audio services. Each test opens the Activity with a url and clicks or
 * touches the player's views. It then advances the paused main looper with idle(), so the shadow
 * player's preparation and playback time pass. Finally it checks state numbers, drawables,
 * visibility and MediaPlayer position. Static fields in JCVideoPlayer and PlayerRegistry survive
 * between tests, so setUp resets them.
 */
package fm.jiecao.jcvideoplayer_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class JCVideoPlayerTest {
    private static final String VIDEO = "file:///sdcard/clip07.mp4";
    private static final String NETWORK_VIDEO = "http://localhost/clip08.mp4";

    private ExampleActivity activity;
    private JVCideoPlayerStandardSecond player;

    @Before
    public void setUp() {
        // Each url gets a 60000 ms duration and a 500 ms preparation delay in the shadow
        // MediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(60000, 500));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NETWORK_VIDEO), new ShadowMediaPlayer.MediaInfo(60000, 500));
        // These statics outlive a test. A leftover acceptance or copy would change the wifi and
        // fullscreen tests.
        JCVideoPlayer.notWifiAccepted = false;
        PlayerRegistry.fullscreen = null;
    }

    private JVCideoPlayerStandardSecond open(String url) {
        // setup() runs the Activity through create, start and resume, so the player is set up with
        // the url.
        activity = Robolectric.buildActivity(ExampleActivity.class, new Intent().putExtra("url", url)).setup().get();
        return player = activity.player;
    }

    private void play() {
        open(VIDEO).startButton.performClick();
        // 500 ms covers the preparation delay, after which onPrepared sets state 2.
        idle(500);
        assertEquals(2, player.currentState);
    }

    private static void idle(long millis) {
        // Runs every main-looper task due within the given time, including the shadow player's
        // events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The controls hide 2.5 s (real time) after playing starts. */
    private void waitForControlsToHide() throws InterruptedException {
        // Real time must pass for the hiding, so this polls up to 50 times at 100 ms, about 5 s.
        for (int k = 0; k < 50 && player.topContainer.getVisibility() == View.VISIBLE; k++) {
            Thread.sleep(100);
            idle(0);
        }
        assertEquals(View.INVISIBLE, player.bottomContainer.getVisibility());
    }

    private static int image(ImageView view) {
        // The drawable resource id the image was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private int pixels(int dimen) {
        return (int) activity.getResources().getDimension(dimen);
    }

    @Test
    public void setUpLaysOutEachScreen() {
        open(VIDEO);
        assertEquals("Example video", player.titleText.getText().toString());
        assertEquals(R.drawable.jc_enlarge, image(player.fullscreenButton));
        assertEquals(View.GONE, player.backImage.getVisibility());
        assertEquals(pixels(R.dimen.jc_start_button_w_h_normal), player.startButton.getLayoutParams().width);

        player.setUp(VIDEO, 2, "Fullscreen");
        assertEquals(R.drawable.jc_shrink, image(player.fullscreenButton));
        assertEquals(View.VISIBLE, player.backImage.getVisibility());
        assertEquals(pixels(R.dimen.jc_start_button_w_h_fullscreen), player.startButton.getLayoutParams().height);

        player.setUp(VIDEO, 3, "Tiny");
        assertEquals(View.VISIBLE, player.backTinyImage.getVisibility());
        assertEquals(View.INVISIBLE, player.startButton.getVisibility());
    }

    @Test
    public void playsToCompletion() throws Exception {
        open(VIDEO).startButton.performClick();
        // State 1 holds until the 500 ms preparation delay passes.
        assertEquals(1, player.currentState);
        assertEquals(View.VISIBLE, player.loadingBar.getVisibility());
        idle(500);
        assertEquals(2, player.currentState);
        assertEquals(R.drawable.jc_click_pause_selector, image(player.startButton));

        // Playback starts at 500 ms, so after 30500 ms the position is 30000 of 60000, which is
        // 50%.
        idle(30500);
        assertEquals(50, player.seekBar.getProgress());
        assertEquals(50, player.bottomProgressBar.getProgress());
        assertEquals("00:30", player.currentText.getText().toString());
        assertEquals("01:00", player.totalText.getText().toString());

        waitForControlsToHide();
        assertEquals(View.INVISIBLE, player.startButton.getVisibility());
        assertEquals(View.VISIBLE, player.bottomProgressBar.getVisibility());

        // Another 30000 ms reaches the 60000 ms end. onCompletion then gives state 6.
        idle(30000);
        assertEquals(6, player.currentState);
        assertEquals(100, player.bottomProgressBar.getProgress());
    }

    @Test
    public void errorShowsErrorIcon() {
        play();
        // The error listener moves the current player to state 7.
        shadowOf(JCMediaManager.instance().mediaPlayer).invokeErrorListener(1, 0);
        assertEquals(7, player.currentState);
        assertEquals(R.drawable.jc_click_error_selector, image(player.startButton));
    }

    @Test
    public void bufferingShowsLoading() {
        play();
        shadowOf(JCMediaManager.instance().mediaPlayer).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        // Buffering start gives state 3, and buffering end gives state 2 again.
        assertEquals(3, player.currentState);
        assertEquals(View.VISIBLE, player.loadingBar.getVisibility());
        shadowOf(JCMediaManager.instance().mediaPlayer).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(2, player.currentState);
        assertEquals(View.INVISIBLE, player.loadingBar.getVisibility());
    }

    @Test
    public void anotherPlayerTakesTheMedia() {
        play();
        JVCideoPlayerStandardSecond other = new JVCideoPlayerStandardSecond(activity);
        other.setUp(VIDEO, 1, "Other");
        other.startButton.performClick();
        // prepare() puts the first player back to state 0 at once. The other player reaches state
        // 2 only after its preparation delay.
        assertEquals(0, player.currentState);
        idle(500);
        assertEquals(2, other.currentState);
    }

    @Test
    public void startButtonPausesAndResumes() {
        play();
        player.startButton.performClick();
        assertEquals(5, player.currentState);
        assertFalse(JCMediaManager.instance().mediaPlayer.isPlaying());
        assertEquals(R.drawable.jc_click_play_selector, image(player.startButton));
        player.startButton.performClick();
        assertEquals(2, player.currentState);
        assertTrue(JCMediaManager.instance().mediaPlayer.isPlaying());
    }

    @Test
    public void networkVideoOffWifiAsksFirst() {
        open(NETWORK_VIDEO).startButton.performClick();
        // Off wifi with an http url, the click shows the dialog and does not start.
        assertEquals(0, player.currentState);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(0, player.currentState);
        assertFalse(JCVideoPlayer.notWifiAccepted);

        player.startButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting sets the static flag and starts the video, so the state becomes 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertEquals(1, player.currentState);
        assertTrue(JCVideoPlayer.notWifiAccepted);
    }

    @Test
    public void networkVideoOnWifiPlaysAtOnce() {
        ConnectivityManager connectivity = (ConnectivityManager) open(NETWORK_VIDEO).getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With an active wifi network, onWifi() is true and no dialog is shown.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        player.startButton.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, player.currentState);
    }

    @Test
    public void videoAreaAndBackToggleFullscreen() {
        play();
        View area = player.findViewById(R.id.gotoanother);
        // The click on the video area opens the copy in the Activity's content view, with the
        // original's state.
        area.performClick();
        JVCideoPlayerStandardSecond copy = (JVCideoPlayerStandardSecond) PlayerRegistry.getFullscreen();
        assertSame(activity.findViewById(android.R.id.content), copy.getParent());
        assertEquals(2, copy.currentScreen);
        assertEquals(2, copy.currentState);
        assertEquals(R.drawable.jc_shrink, image(copy.fullscreenButton));
        assertEquals(View.VISIBLE, copy.backImage.getVisibility());

        // The same click on the copy closes it and removes it from its parent.
        copy.findViewById(R.id.gotoanother).performClick();
        assertNull(PlayerRegistry.getFullscreen());
        assertNull(copy.getParent());

        area.performClick();
        ((JVCideoPlayerStandardSecond) PlayerRegistry.getFullscreen()).backImage.performClick();
        assertNull(PlayerRegistry.getFullscreen());

        area.performClick();
        // Back closes the copy and returns, so the Activity is not finishing.
        activity.onBackPressed();
        assertNull(PlayerRegistry.getFullscreen());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void seekBarReleaseSeeks() {
        play();
        player.onStartTrackingTouch(player.seekBar);
        // 25% of 60000 ms is 15000. The seek happens only in onStopTrackingTouch.
        player.seekBar.setProgress(25);
        player.onStopTrackingTouch(player.seekBar);
        idle(0);
        assertEquals(15000, JCMediaManager.instance().mediaPlayer.getCurrentPosition(), 100);
    }

    private void touch(View area, int action, float x, float y) {
        // Arguments are down time, event time, action, x, y and meta state.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        area.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragsShowSeekVolumeAndBrightness() {
        play();
        View area = player.findViewById(R.id.gotoanother);
        float width = player.getWidth();
        float height = player.getHeight();

        touch(area, MotionEvent.ACTION_DOWN, width / 4, height / 2);
        // A move of half the width picks a seek drag. Starting near 0 on a 60000 ms video, it
        // previews 30000.
        touch(area, MotionEvent.ACTION_MOVE, width * 3 / 4, height / 2);
        assertTrue(player.progressDialog.isShowing());
        assertEquals("00:30", player.currentTimeText.getText().toString());
        assertEquals(" / 01:00", player.durationText.getText().toString());
        touch(area, MotionEvent.ACTION_UP, width * 3 / 4, height / 2);
        idle(0);
        assertFalse(player.progressDialog.isShowing());
        // The seek is applied only on ACTION_UP.
        assertEquals(30000, JCMediaManager.instance().mediaPlayer.getCurrentPosition(), 100);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // The down point is in the right half and moves up half the height, so percent is 0.5.
        // From volume 0 that gives 8 and "53%".
        touch(area, MotionEvent.ACTION_DOWN, width * 3 / 4, height * 3 / 4);
        touch(area, MotionEvent.ACTION_MOVE, width * 3 / 4, height / 4);
        assertTrue(player.volumeDialog.isShowing());
        assertEquals("53%", player.volumeText.getText().toString());
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        touch(area, MotionEvent.ACTION_UP, width * 3 / 4, height / 4);
        assertFalse(player.volumeDialog.isShowing());

        // The down point is in the left half and moves down half the height, so percent is -0.5.
        // From brightness 1 that gives 0.5 and "50%".
        touch(area, MotionEvent.ACTION_DOWN, width / 4, height / 4);
        touch(area, MotionEvent.ACTION_MOVE, width / 4, height * 3 / 4);
        assertTrue(player.brightnessDialog.isShowing());
        assertEquals("50%", player.brightnessText.getText().toString());
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        touch(area, MotionEvent.ACTION_UP, width / 4, height * 3 / 4);
        assertFalse(player.brightnessDialog.isShowing());
        // No drag opened fullscreen, because a drag cancels the area's click.
        assertNull(PlayerRegistry.getFullscreen());
    }

    @Test
    public void toggleControlsBringsTheBottomBarBack() throws Exception {
        play();
        waitForControlsToHide();
        player.toggleControls();
        assertEquals(View.VISIBLE, player.bottomContainer.getVisibility());
        player.toggleControls();
        assertEquals(View.INVISIBLE, player.bottomContainer.getVisibility());
    }
}
