/*
 * A title-less dialog whose only content is a save button. The button reports clicks to the
 * callback given at construction.
 */
package fm.jiecao.jcvideoplayer_lib;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * The dialog of a long press on the video: one action, saving the video, reported to SaveCallback.
 * Whoever shows it dismisses it.
 */
public class SavaVideoDialog extends Dialog {
    public interface SaveCallback {
        void onSave();
    }

    public SavaVideoDialog(Context context, final SaveCallback callback) {
        super(context);
        // The feature must be requested before setContentView, or requestWindowFeature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Button save = new Button(context);
        save.setText(R.string.save_video);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog stays open after the callback; dismissing it is left to the caller.
                callback.onSave();
            }
        });
        setContentView(save);
    }
}
