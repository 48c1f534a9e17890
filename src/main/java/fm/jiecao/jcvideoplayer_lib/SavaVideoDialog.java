package fm.jiecao.jcvideoplayer_lib;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * The dialog of a long press on the video: one action, saving the video, reported to a_2.
 * Whoever shows it dismisses it.
 */
public class SavaVideoDialog extends Dialog {
    public interface a_2 {
        void a();
    }

    public SavaVideoDialog(Context context, final a_2 callback) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Button save = new Button(context);
        save.setText(R.string.save_video);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.a();
            }
        });
        setContentView(save);
    }
}
