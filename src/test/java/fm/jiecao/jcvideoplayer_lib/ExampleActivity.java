/*
 * Hosts one player filling the Activity and lets the back key close its fullscreen copy before
 * leaving.
 */
package fm.jiecao.jcvideoplayer_lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * The example: an Activity that shows one player for the URL it is started with.
 */
public class ExampleActivity extends Activity {
    JVCideoPlayerStandardSecond player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = new JVCideoPlayerStandardSecond(this);
        setContentView(player);
        // Screen 0 is the normal screen. The title string becomes the player's objects.
        player.setUp(getIntent().getStringExtra("url"), 0, "Example video");
    }

    @Override
    public void onBackPressed() {
        // back closes the fullscreen copy first
        if (player.closeFullscreen()) {
            // After the copy is removed, the picture returns to the player that started the media,
            // and back does not finish the Activity.
            JCMediaManager.instance().restoreDisplay();
            return;
        }
        super.onBackPressed();
    }
}
