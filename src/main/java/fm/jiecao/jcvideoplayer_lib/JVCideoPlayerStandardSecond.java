/*
 * Extends JCVideoPlayer with a standard control layout, mapping each player state number
 * (currentState) and screen number (currentScreen) to a visibility set for the top bar, bottom
 * bar, start button, loading bar, thumbnail and thin bottom progress bar. Controls are hidden
 * again 2500 ms later by a Timer held in a static field shared by all instances. Seek, volume and
 * brightness gestures reported by the base class show reusable centered dialogs, and each of those
 * also collapses the controls through updateControlsVisibility. A long press on the gotoanother
 * view opens a save dialog whose callback copies or downloads the current url into the DCIM video
 * collection through MediaStore and then dismisses that dialog. The views that init looks up are
 * used by setUp and the state callbacks, so init has to run first.
 */
package fm.jiecao.jcvideoplayer_lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class JVCideoPlayerStandardSecond extends JCVideoPlayer {
    public JVCideoPlayerStandardSecond(Context context) {
        super(context);
        this.appContext = context;
    }

    public JVCideoPlayerStandardSecond(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.appContext = context;
    }
    /**
     * Context given to the constructor. downloadVideo uses it for the content resolver, the app
     * files directories and its toasts.
     */
    private Context appContext;
    public ImageView thumbImage;
    public ImageView backTinyImage;
    public ImageView backImage;
    public TextView titleText;
    public ProgressBar loadingBar;
    /**
     * Thin bar shown while the other controls are hidden. Its primary progress is a 0 to 100
     * percentage from setProgressAndText, and its secondary progress is the buffer value from
     * setBufferProgress.
     */
    public ProgressBar bottomProgressBar;

    protected ProgressBar durationProgressBar;
    protected TextView currentTimeText;
    protected TextView durationText;
    protected ImageView durationTipImage;
    protected ImageView volumeTipImage;
    /**
     * The three gesture dialogs stay null until the matching show method first builds them. The
     * dismiss methods check for null for that reason.
     */
    protected Dialog brightnessDialog;
    protected Dialog progressDialog;
    protected Dialog volumeDialog;
    protected ProgressBar volumeProgressBar;
    protected TextView volumeText;
    protected ProgressBar brightnessProgressBar;
    protected TextView brightnessText;

    /**
     * Static, so every player instance shares one hide timer. Scheduling or cancelling in one
     * instance replaces or stops the timer that another instance scheduled.
     */
    protected static Timer hideTimer;
    /**
     * Task owned by this instance. cancelHideControls cancels it separately from the shared timer.
     */
    protected HideControlsTask hideTask;
    /**
     * Set by each long press on gotoanother. downloadVideo dismisses it on every path it takes, so
     * it must already be assigned when the save callback fires.
     */
    private SavaVideoDialog saveVideoDialog;
    @Override
    public int getLayoutId() {
        return R.layout.jc_layout_standard;
    }
    /**
     * Runs the save with url when the dialog reports its action.
     */
    SavaVideoDialog.SaveCallback saveCallback = new SavaVideoDialog.SaveCallback() {
        @Override
        public void onSave() {
            // url is read when the save is confirmed, so it holds whatever the base player is set
            // up with at that moment.
            downloadVideo(url);
            Log.e("zx", "tv1Click: "+url );
        }
    };
    @Override
    public void init(final Context context) {
        super.init(context);

        thumbImage = findViewById(R.id.thumb);
        backTinyImage = findViewById(R.id.back_tiny);
        backImage = findViewById(R.id.back);
        titleText = findViewById(R.id.title);

        loadingBar = findViewById(R.id.loading);
        bottomProgressBar = findViewById(R.id.bottom_progress);
        // Each long press builds a new save dialog and overwrites saveVideoDialog, so
        // downloadVideo dismisses the dialog from the most recent press.
        findViewById(R.id.gotoanother).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.e("zx", "onLongClick: ");
                saveVideoDialog = new SavaVideoDialog(context,saveCallback);
                saveVideoDialog.show();
                // Returning false leaves the long press unconsumed for the view.
                return false;
            }
        });
        thumbImage.setOnClickListener(this);
        backTinyImage.setOnClickListener(this);
        backImage.setOnClickListener(this);


    }
    /**
     * Runs on whichever thread calls onSave. For an http url, downloadThread.join blocks that
     * thread until the download ends. A url with no http prefix goes through the copy branch and
     * an http url through the download branch, and both branches end by dismissing
     * saveVideoDialog.
     */
    private void downloadVideo(String downloadUrl) {
        // Drops the first seven characters of the url, so any url shorter than seven characters
        // throws here, even on the http path, which does not use this File afterwards.
        File file = new File(downloadUrl.substring(7, downloadUrl.length()));
        Log.e("JieCaoVideoPlayer", "downloadUrl: " + "原始本地路径" + file.toString());
        String path;
        // Copy branch. Below R the target stays equal to the source path, so the copy below is
        // skipped and the MediaStore row only records that existing path through DATA.
        if (!downloadUrl.startsWith("http")) {
            // From R on, the target is a new file in the public DCIM directory, named from the
            // current time in milliseconds, so it differs from the source and the copy runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
                file = new File(path, System.currentTimeMillis() + ".mp4");
            }
            ContentResolver resolver = appContext.getContentResolver();
            ContentValues values = buildVideoValues(file, System.currentTimeMillis());
            // The row is inserted before any bytes are written, so a failed copy can delete it
            // again through item.
            Uri item = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            try {
                File source = new File(downloadUrl.substring(7, downloadUrl.length()));
                // copying a file onto itself would truncate it
                if (!source.getAbsolutePath().equals(file.getAbsolutePath())) {
                    copyFile(source, file);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // On a copy failure the inserted row is removed and the dialog closed. The method
                // returns before the pending flag is cleared and before the success toast.
                resolver.delete(item, null, null);
                saveVideoDialog.dismiss();
                return;
            }
            // From R on, buildVideoValues marks the row IS_PENDING = 1. Clearing it to 0 here,
            // after the copy, makes the finished item visible to other apps.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                values.clear();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                resolver.update(item, values, null, null);
            }
            try {
                // Both the legacy scan broadcast and MediaScannerConnection are used. A failure in
                // either is only logged and does not stop the success toast.
                getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file)));
                MediaScannerConnection.scanFile(getContext(), new String[]{file.getPath()}, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("JieCaoVideoPlayer", "uri: " + item.toString());
            Toast.makeText(appContext, getContext().getString(R.string.video_saved_jv), Toast.LENGTH_SHORT).show();
        }
        // Download branch. The target name comes from the url, or from the current time from R on.
        // A target that already exists only shows the already-exists toast.
        if (downloadUrl.startsWith("http")) {
            // Fallback directory inside internal app storage, used only when getExternalFilesDir
            // returns null.
            File root = new File(appContext.getFilesDir(), "external");
            File primary = appContext.getExternalFilesDir(Environment.DIRECTORY_DCIM);
            if (primary != null && !primary.exists()) {
                primary.mkdirs();
            }
            String pathNew = (primary != null ? primary : new File(root, Environment.DIRECTORY_DCIM)).getAbsolutePath() + "/" + downloadUrl.substring(downloadUrl.length() - 6, downloadUrl.length() - 4) + ".mp4";
            // From R on, the url-derived path is replaced by a millisecond-named file in the
            // public DCIM directory, so the exists check below compares against a freshly
            // generated name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
                File fileNew = new File(path, System.currentTimeMillis() + ".mp4");
                pathNew = fileNew.toString();
                Log.e("JieCaoVideoPlayer", "downloadUrl: " + pathNew);
            }
            File fileNew = new File(pathNew);
            if (!fileNew.exists()) {
                // The download runs on its own thread while the MediaStore row is inserted on this
                // one. The copy into the row waits for the thread to finish.
                DownloadThread downloadThread = new DownloadThread(downloadUrl, 2, pathNew);
                downloadThread.start();
                ContentResolver resolverIn = appContext.getContentResolver();
                ContentValues valuesIn = buildVideoValues(fileNew, System.currentTimeMillis());
                // The row is inserted before the bytes are copied, so on failure the catch can
                // delete it by uriNew.
                Uri uriNew = resolverIn.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, valuesIn);
                Log.e("JieCaoVideoPlayer", "uriNew: " + uriNew.toString());
                try {
                    // join must come before copyFileToUri, because the copy reads the file the
                    // download thread writes. An interrupt or an IO error deletes the row, closes
                    // the dialog and returns.
                    downloadThread.join();
                    copyFileToUri(fileNew, uriNew);
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                    resolverIn.delete(uriNew, null, null);
                    saveVideoDialog.dismiss();
                    return;
                }
                // Same pending release as the copy branch. It is needed only because
                // buildVideoValues set IS_PENDING on R and later.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    valuesIn.clear();
                    valuesIn.put(MediaStore.Video.Media.IS_PENDING, 0);
                    resolverIn.update(uriNew, valuesIn, null, null);
                }
                try {
                    getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileNew)));
                    MediaScannerConnection.scanFile(getContext(), new String[]{fileNew.getPath()}, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(appContext, getContext().getString(R.string.video_saved_jv), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(appContext, getContext().getString(R.string.video_already_exists), Toast.LENGTH_SHORT).show();
            }
        }
        // Reached after the success toast, after the already-exists toast, and also when neither
        // branch wrote anything. The error paths above dismiss the dialog and return before this
        // point.
        saveVideoDialog.dismiss();
    }

    /**
     * 该方法的作用是，把一个Uri的对象转化成一个文件
     */
    private void copyUriToFile(Uri uri, File file) throws IOException {
        // Streams the content behind uri into file in 1024-byte chunks until read returns -1. The
        // nested finally blocks close the output before the input, even when a write throws.
        final InputStream input = getContext().getContentResolver().openInputStream(uri);
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                // Transfer bytes from in to out
                final byte[] buf = new byte[1024];
                int len;
                while ((len = input.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            input.close();
        }
    }

    /**
     * file转uri
     */
    private void copyFileToUri(File pathOld, Uri uriNew) throws IOException {
        // Copies a plain file into a content uri opened through the content resolver, using the
        // same 1024-byte loop and closing order as the other copy helpers. downloadVideo uses it
        // to fill the MediaStore row after the download thread finishes.
        final InputStream inputNew = new FileInputStream(pathOld);
        try {
            final OutputStream out = getContext().getContentResolver().openOutputStream(uriNew);
            try {
                // Transfer bytes from in to out
                final byte[] buf = new byte[1024];
                int len;
                while ((len = inputNew.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            inputNew.close();
        }
    }

    private void copyFile(File pathOld, File localPathNew) throws IOException {
        // Rebuilds a path that arrives with a leading "torage". For example
        // "torage/emulated/0/a.mp4" becomes "/storage/emulated/0/a.mp4" before it is opened. Other
        // paths are used unchanged.
        if (pathOld.toString().startsWith("torage")) {
            pathOld = new File(pathOld.toString().replace("torage/", "/storage/"));
        }
        Log.e("JieCaoVideoPlayer", "copy: " + pathOld.toString() + "   " + localPathNew.toString());
        final InputStream input = new FileInputStream(pathOld);
        try {
            // FileOutputStream creates or truncates the target. The caller in downloadVideo skips
            // the call when source and target resolve to the same absolute path.
            final OutputStream out = new FileOutputStream(localPathNew);
            try {
                // Transfer bytes from in to out
                final byte[] buf = new byte[1024];
                int len;
                while ((len = input.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            input.close();
        }
    }

    /**
     * Builds the MediaStore row for a saved video. The title and display name are both the file
     * name, and the MIME type is video/mp4.
     */
    public ContentValues buildVideoValues(File path, long timestamp) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.VideoColumns.TITLE, path.getName());
        values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, path.getName());
        values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
        // MediaStore date columns hold seconds, so milliseconds are divided by 1000. For example
        // 5,500 ms becomes 5.
        values.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        // From R on, the row is placed by RELATIVE_PATH under DCIM and starts pending, which
        // downloadVideo clears after writing. Below that, the absolute file path goes into DATA
        // instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Video.VideoColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            values.put(MediaStore.Video.VideoColumns.IS_PENDING, 1);
        } else {
            values.put(MediaStore.Video.VideoColumns.DATA, path.getAbsolutePath());
        }
        return values;
    }

    @Override
    public void setUp(String url, int screen, Object... objects) {
        super.setUp(url, screen, objects);
        // With no extra objects the title and every screen-specific layout change are skipped,
        // leaving only what the base setUp did.
        if (objects.length == 0) return;
        titleText.setText(objects[0].toString());
        // currentScreen 2 uses the shrink icon and the fullscreen start-button dimension. Screens
        // 0 and 1 use the enlarge icon and the normal dimension. Screen 3 hides the controls and
        // shows only the tiny back button.
        if (currentScreen == 2) {
            fullscreenButton.setImageResource(R.drawable.jc_shrink);
            backImage.setVisibility(VISIBLE);
            backTinyImage.setVisibility(INVISIBLE);
            setStartButtonSize((int) getResources().getDimension(R.dimen.jc_start_button_w_h_fullscreen));
        } else if (currentScreen == 0 || currentScreen == 1) {
            fullscreenButton.setImageResource(R.drawable.jc_enlarge);
            backImage.setVisibility(GONE);
            backTinyImage.setVisibility(INVISIBLE);
            setStartButtonSize((int) getResources().getDimension(R.dimen.jc_start_button_w_h_normal));
        } else if (currentScreen == 3) {
            backTinyImage.setVisibility(VISIBLE);
            setAllControlsVisible(INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE);
        }
    }

    /**
     * Edits the existing layout params in place, making startButton and loadingBar squares with
     * sides of size pixels.
     */
    public void setStartButtonSize(int size) {
        // Both views get the same size, so the loading bar stays centered over the start button.
        ViewGroup.LayoutParams layoutParams = startButton.getLayoutParams();
        layoutParams.height = size;
        layoutParams.width = size;
        layoutParams = loadingBar.getLayoutParams();
        layoutParams.height = size;
        layoutParams.width = size;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // A tap on gotoanother is ignored in states 0, 1 and 6. In any other state it toggles
        // fullscreen.
        if (v.getId() == R.id.gotoanother) {
            if (currentState == 0 || currentState == 1 || currentState == 6) {
                return;
            }
            // On screen 2 it tries closeFullscreen first. If that returns false it opens
            // fullscreen instead, and if it returns true it restores the media display. On other
            // screens it tries openFullscreen and falls back to closeFullscreen when that returns
            // false.
            if (currentScreen == 2) {
                if (!closeFullscreen()) {
                    openFullscreen();
                } else {
                    JCMediaManager.instance().restoreDisplay();
                }
            } else if (!openFullscreen()) {
                closeFullscreen();
            }
        }
    }

    @Override
    public void showNotWifiDialog() {
        super.showNotWifiDialog();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getResources().getString(R.string.tips_not_wifi));
        builder.setPositiveButton(getResources().getString(R.string.tips_not_wifi_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The positive button continues playback and then sets notWifiAccepted;
                        // the negative one only closes the dialog.
                        continueWithoutWifi();
                        notWifiAccepted = true;
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.tips_not_wifi_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onPlayComplete() {
        // While PlayerRegistry reports a fullscreen player, completion restarts the shared media
        // player instead, so that playback loops and neither the base completion handling nor the
        // hide-timer cancel runs.
        if (PlayerRegistry.getFullscreen() != null) {
            JCMediaManager.instance().mediaPlayer.start();
        } else {
            super.onPlayComplete();
            cancelHideControls();
        }
    }

    @Override
    public void onMediaTaken() {
        super.onMediaTaken();
        // Cancels the pending hide after the base class handles the media being taken, so a queued
        // task cannot hide this view's controls afterwards.
        cancelHideControls();
    }

    @Override
    public void setUiWitStateAndScreen(int state) {
        super.setUiWitStateAndScreen(state);
        // Each state picks a control layout. States 1 and 2 also start the 2500 ms auto-hide, and
        // 5 and 6 cancel it. States not listed, such as 4, add nothing to the base behaviour.
        switch (currentState) {
            case 0:
                showStartControls();
                break;
            case 1:
                showBottomControls();
                scheduleHideControls();
                break;
            case 2:
                showTopAndPlayControls();
                scheduleHideControls();
                break;
            case 3:
                showProgressControls();
                break;
            case 5:
                showPlayingControls();
                cancelHideControls();
                break;
            case 6:
                showTopAndBottomControls();
                cancelHideControls();
                // Forces the thin bar to full in state 6. setProgressAndText never overwrites it
                // with 0, because it skips zero results.
                bottomProgressBar.setProgress(100);
                break;
            case 7:
                showLoadingControls();
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        super.onStartTrackingTouch(seekBar);
        // Stops the auto-hide while the seek bar is being dragged, so the controls cannot vanish
        // under the finger.
        cancelHideControls();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        super.onStopTrackingTouch(seekBar);
        // Restarts the 2500 ms hide countdown once the drag ends.
        scheduleHideControls();
    }

    public void continueWithoutWifi() {
        // Starts playback and then reports action 101 through reportAction.
        startVideo();
        reportAction(101);
    }

    /**
     * For each currentState, flips between two control layouts depending on whether
     * bottomContainer is visible. Other states change nothing.
     */
    public void toggleControls() {
        // bottomContainer visibility decides the direction of each toggle. For example, in state 5
        // with the bottom bar shown, hideAllControls runs, and the next toggle finds it hidden and
        // calls showPlayingControls. In state 1 both branches apply the same layout.
        if (currentState == 1) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                showBottomControlsAgain();
            } else {
                showBottomControls();
            }
        } else if (currentState == 2) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                showBottomProgressOnly();
            } else {
                showTopAndPlayControls();
            }
        } else if (currentState == 5) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                hideAllControls();
            } else {
                showPlayingControls();
            }
        } else if (currentState == 6) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                showCenterControls();
            } else {
                showTopAndBottomControls();
            }
        } else if (currentState == 3) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                showBottomControlsWithPlay();
            } else {
                showProgressControls();
            }
        }
    }

    /**
     * Takes the same transitions as toggleControls, but only when bottomContainer is visible.
     */
    public void updateControlsVisibility() {
        // Called by the three gesture dialogs, so a seek, volume or brightness gesture collapses
        // the controls only when the bottom bar is currently shown.
        if (currentState == 1) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                showBottomControlsAgain();
            }
        } else if (currentState == 2) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                showBottomProgressOnly();
            }
        } else if (currentState == 5) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                hideAllControls();
            }
        } else if (currentState == 6) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                showCenterControls();
            }
        } else if (currentState == 3) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                showBottomControlsWithPlay();
            }
        }
    }

    @Override
    public void setProgressAndText() {
        super.setProgressAndText();
        int position = getCurrentPositionWhenPlaying();
        int duration = getDuration();
        // The position is turned into a percentage of the duration. For example 30000 ms of 120000
        // ms gives 3000000 / 120000 = 25. A duration of 0 divides by 1, so the division cannot
        // throw.
        int progress = position * 100 / (duration == 0 ? 1 : duration);
        // A zero result is skipped, so the bar keeps its last value, such as the 100 set in state
        // 6. clearProgressAndTime() is the path that resets it to zero.
        if (progress != 0) bottomProgressBar.setProgress(progress);
    }

    @Override
    public void setBufferProgress(int bufferProgress) {
        super.setBufferProgress(bufferProgress);
        // Zero buffer updates are ignored for the same reason; clearProgressAndTime() clears the
        // secondary progress.
        if (bufferProgress != 0) bottomProgressBar.setSecondaryProgress(bufferProgress);
    }

    @Override
    public void clearProgressAndTime() {
        super.clearProgressAndTime();
        bottomProgressBar.setProgress(0);
        bottomProgressBar.setSecondaryProgress(0);
    }

    /**
     * The branches for currentScreen 0 or 1 and for currentScreen 2 are the same. Any other
     * currentScreen, including 3, leaves visibility unchanged, and the same holds for the show and
     * hide methods below.
     */
    public void showStartControls() {
        // Shows the top bar, start button and thumbnail, and hides the bottom bar, loading bar and
        // thin progress bar.
        if (currentScreen == 0 || currentScreen == 1) {
            setAllControlsVisible(VISIBLE, INVISIBLE, VISIBLE, INVISIBLE, VISIBLE,
                    VISIBLE, INVISIBLE);
            updatePlayIcon();
        } else if (currentScreen == 2) {
            setAllControlsVisible(VISIBLE, INVISIBLE, VISIBLE, INVISIBLE, VISIBLE,
                   VISIBLE, INVISIBLE);
            updatePlayIcon();
        }
    }

    public void showBottomControls() {
        // Shows the top bar, loading bar and thumbnail, and hides the bottom bar, start button and
        // thin progress bar.
        if (currentScreen == 0 || currentScreen == 1) {
            setAllControlsVisible(VISIBLE, INVISIBLE, INVISIBLE, VISIBLE, VISIBLE,
                    VISIBLE, INVISIBLE);
        } else if (currentScreen == 2) {
            setAllControlsVisible(VISIBLE, INVISIBLE, INVISIBLE, VISIBLE, VISIBLE,
                    VISIBLE, INVISIBLE);
        }
    }

    public void showBottomControlsAgain() {
        // Applies the same layout as showBottomControls. toggleControls and
        // updateControlsVisibility call it for state 1.
        if (currentScreen == 0 || currentScreen == 1) {
            setAllControlsVisible(VISIBLE, INVISIBLE, INVISIBLE, VISIBLE, VISIBLE,
                    VISIBLE, INVISIBLE);
        } else if (currentScreen == 2) {
            setAllControlsVisible(VISIBLE, INVISIBLE, INVISIBLE, VISIBLE, VISIBLE,
                    VISIBLE, INVISIBLE);
        }
    }

    @Override
    public void onSeekComplete() {
        super.onSeekComplete();
        // Unlike the show methods, this ignores currentScreen. Every screen gets only the top bar
        // and thin progress bar, and then the 2500 ms hide is scheduled.
        setAllControlsVisible(VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE,
                INVISIBLE, INVISIBLE, VISIBLE);
        scheduleHideControls();
    }

    public void showTopAndPlayControls() {
        // Shows the top bar, bottom bar and start button, and hides the loading bar, thumbnail and
        // thin progress bar.
        if (currentScreen == 0 || currentScreen == 1) {
            setAllControlsVisible(VISIBLE, VISIBLE, VISIBLE, INVISIBLE, INVISIBLE,
                    INVISIBLE, INVISIBLE);
            updatePlayIcon();
        } else if (currentScreen == 2) {
            setAllControlsVisible(VISIBLE, VISIBLE, VISIBLE, INVISIBLE, INVISIBLE,
                    INVISIBLE, INVISIBLE);
            updatePlayIcon();
        }
    }

    public void showBottomProgressOnly() {
        // Hides everything except the thin bottom progress bar.
        if (currentScreen == 0 || currentScreen == 1) {
            setAllControlsVisible(INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE,
                    INVISIBLE, INVISIBLE, VISIBLE);
        } else if (currentScreen == 2) {
            setAllControlsVisible(INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE,
                    INVISIBLE, INVISIBLE, VISIBLE);
        }
    }

    public void showPlayingControls() {
        // Applies the same layout as showTopAndPlayControls. It is the state 5 layout.
        if (currentScreen == 0 || currentScreen == 1) {
            setAllControlsVisible(VISIBLE, VISIBLE, VISIBLE, INVISIBLE, INVISIBLE,
                    INVISIBLE, INVISIBLE);
            updatePlayIcon();
        } else if (currentScreen == 2) {
            setAllControlsVisible(VISIBLE, VISIBLE, VISIBLE, INVISIBLE, INVISIBLE,
                    INVISIBLE, INVISIBLE);
            updatePlayIcon();
        }
    }

    public void hideAllControls() {
        // Hides the thin bottom progress bar as well, so nothing of the controls is visible.
        if (currentScreen == 0 || currentScreen == 1) {
            setAllControlsVisible(INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE,
                    INVISIBLE, INVISIBLE, INVISIBLE);
        } else if (currentScreen == 2) {
            setAllControlsVisible(INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE,
                    INVISIBLE, INVISIBLE, INVISIBLE);
        }
    }

    public void showProgressControls() {
        // Shows the top bar, bottom bar and loading bar. The start button stays hidden, so no play
        // icon update is needed.
        if (currentScreen == 0 || currentScreen == 1) {
            setAllControlsVisible(VISIBLE, VISIBLE, INVISIBLE, VISIBLE, INVISIBLE,
                    INVISIBLE, INVISIBLE);
        } else if (currentScreen == 2) {
            setAllControlsVisible(VISIBLE, VISIBLE, INVISIBLE, VISIBLE, INVISIBLE,
                    INVISIBLE, INVISIBLE);
        }
    }

    public void showBottomControlsWithPlay() {
        // Leaves only the loading bar and thin progress bar visible, then refreshes the
        // start-button icon even though the button is hidden.
        if (currentScreen == 0 || currentScreen == 1) {
            setAllControlsVisible(INVISIBLE, INVISIBLE, INVISIBLE, VISIBLE, INVISIBLE,
                    INVISIBLE, VISIBLE);
            updatePlayIcon();
        } else if (currentScreen == 2) {
            setAllControlsVisible(INVISIBLE, INVISIBLE, INVISIBLE, VISIBLE, INVISIBLE,
                    INVISIBLE, VISIBLE);
            updatePlayIcon();
        }
    }

    public void showTopAndBottomControls() {
        // Shows the top bar, bottom bar, start button and thumbnail. It is the state 6 layout.
        if (currentScreen == 0 || currentScreen == 1) {
            setAllControlsVisible(VISIBLE, VISIBLE, VISIBLE, INVISIBLE, VISIBLE,
                    INVISIBLE, INVISIBLE);
            updatePlayIcon();
        } else if (currentScreen == 2) {
            setAllControlsVisible(VISIBLE, VISIBLE, VISIBLE, INVISIBLE, VISIBLE,
                    INVISIBLE, INVISIBLE);
            updatePlayIcon();
        }
    }

    public void showCenterControls() {
        // Shows the start button, thumbnail and thin progress bar, and hides the top bar, bottom
        // bar and loading bar.
        if (currentScreen == 0 || currentScreen == 1) {
            setAllControlsVisible(INVISIBLE, INVISIBLE, VISIBLE, INVISIBLE, VISIBLE,
                    INVISIBLE, VISIBLE);
            updatePlayIcon();
        } else if (currentScreen == 2) {
            setAllControlsVisible(INVISIBLE, INVISIBLE, VISIBLE, INVISIBLE, VISIBLE,
                    INVISIBLE, VISIBLE);
            updatePlayIcon();
        }
    }

    public void showLoadingControls() {
        // Leaves only the start button visible among the views setAllControlsVisible sets.
        // updatePlayIcon then shows the error icon in state 7.
        if (currentScreen == 0 || currentScreen == 1) {
            setAllControlsVisible(INVISIBLE, INVISIBLE, VISIBLE, INVISIBLE, INVISIBLE,
                    VISIBLE, INVISIBLE);
            updatePlayIcon();
        } else if (currentScreen == 2) {
            setAllControlsVisible(INVISIBLE, INVISIBLE, VISIBLE, INVISIBLE, INVISIBLE,
                 VISIBLE, INVISIBLE);
            updatePlayIcon();
        }
    }

    public void setAllControlsVisible(int topCon, int bottomCon, int startBut,
                                      int loadingPro, int thumbImg, int coverImg,
                                      int bottomPro) {
        // The arguments map in order to the top container, bottom container, start button, loading
        // bar, thumbnail and thin bottom progress bar.
        topContainer.setVisibility(topCon);
        bottomContainer.setVisibility(bottomCon);
        startButton.setVisibility(startBut);
        loadingBar.setVisibility(loadingPro);
        thumbImage.setVisibility(thumbImg);
        bottomProgressBar.setVisibility(bottomPro);
    }

    public void updatePlayIcon() {
        // State 2 shows the pause icon and state 7 the error icon. Every other state, including 0,
        // 5 and 6, shows the play icon.
        if (currentState == 2) {
            startButton.setImageResource(R.drawable.jc_click_pause_selector);
        } else if (currentState == 7) {
            startButton.setImageResource(R.drawable.jc_click_error_selector);
        } else {
            startButton.setImageResource(R.drawable.jc_click_play_selector);
        }
    }

    @Override
    public void showProgressDialog(float deltaX, String seekTime, int seekTimePosition, String totalTime, int totalTimeDuration) {
        super.showProgressDialog(deltaX, seekTime, seekTimePosition, totalTime, totalTimeDuration);
        // The dialog is built on first use and reused afterwards. Its window flags keep touches
        // reaching the player while the gesture continues.
        if (progressDialog == null) {
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.jc_dialog_progress, null);
            durationProgressBar = dialogView.findViewById(R.id.duration_progressbar);
            currentTimeText = dialogView.findViewById(R.id.tv_current);
            durationText = dialogView.findViewById(R.id.tv_duration);
            durationTipImage = dialogView.findViewById(R.id.duration_image_tip);
            progressDialog = new Dialog(getContext(), R.style.jc_style_dialog_progress);
            progressDialog.setContentView(dialogView);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams layoutParams = progressDialog.getWindow().getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            progressDialog.getWindow().setAttributes(layoutParams);
        }
        // The dialog is shown once and then stays up across repeated calls during a gesture, and
        // only its contents change.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        currentTimeText.setText(seekTime);
        durationText.setText(" / " + totalTime);
        // For example seeking to 45000 ms of 180000 ms sets 45000 * 100 / 180000 = 25. A total of
        // 0 or less shows 0 instead of dividing.
        durationProgressBar.setProgress(totalTimeDuration <= 0 ? 0 : seekTimePosition * 100 / totalTimeDuration);
        // Only a positive deltaX shows the forward icon. Zero and negative deltas show the
        // backward icon.
        if (deltaX > 0) {
            durationTipImage.setBackgroundResource(R.drawable.jc_forward_icon);
        } else {
            durationTipImage.setBackgroundResource(R.drawable.jc_backward_icon);
        }
        updateControlsVisibility();
    }

    @Override
    public void dismissProgressDialog() {
        super.dismissProgressDialog();
        // Does nothing when the dialog was never built.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showVolumeDialog(float percent, int volume) {
        super.showVolumeDialog(percent, volume);
        if (volumeDialog == null) {
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.jc_dialog_volume, null);
            volumeTipImage = dialogView.findViewById(R.id.volume_image_tip);
            volumeText = dialogView.findViewById(R.id.tv_volume);
            volumeProgressBar = dialogView.findViewById(R.id.volume_progressbar);
            volumeDialog = new Dialog(getContext(), R.style.jc_style_dialog_progress);
            volumeDialog.setContentView(dialogView);
            volumeDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            volumeDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            volumeDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            volumeDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams layoutParams = volumeDialog.getWindow().getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            volumeDialog.getWindow().setAttributes(layoutParams);
        }
        if (!volumeDialog.isShowing()) {
            volumeDialog.show();
        }
        // The icon is chosen before clamping, so any value of 0 or below shows the muted icon.
        if (volume <= 0) {
            volumeTipImage.setBackgroundResource(R.drawable.jc_close_volume);
        } else {
            volumeTipImage.setBackgroundResource(R.drawable.jc_add_volume);
        }
        // The text and bar are clamped to 0 to 100. For example 130 shows "100%" and -5 shows
        // "0%".
        if (volume > 100) {
            volume = 100;
        } else if (volume < 0) {
            volume = 0;
        }
        volumeText.setText(volume + "%");
        volumeProgressBar.setProgress(volume);
        updateControlsVisibility();
    }

    @Override
    public void dismissVolumeDialog() {
        super.dismissVolumeDialog();
        if (volumeDialog != null) {
            volumeDialog.dismiss();
        }
    }

    @Override
    public void showBrightnessDialog(int brightness) {
        super.showBrightnessDialog(brightness);
        if (brightnessDialog == null) {
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.jc_dialog_brightness, null);
            brightnessText = dialogView.findViewById(R.id.tv_brightness);
            brightnessProgressBar = dialogView.findViewById(R.id.brightness_progressbar);
            brightnessDialog = new Dialog(getContext(), R.style.jc_style_dialog_progress);
            brightnessDialog.setContentView(dialogView);
            brightnessDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            brightnessDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            brightnessDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            brightnessDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams layoutParams = brightnessDialog.getWindow().getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            brightnessDialog.getWindow().setAttributes(layoutParams);
        }
        if (!brightnessDialog.isShowing()) {
            brightnessDialog.show();
        }
        // Clamped the same way as volume. For example 120 shows "100%", and there is no icon to
        // change.
        if (brightness > 100) {
            brightness = 100;
        } else if (brightness < 0) {
            brightness = 0;
        }
        brightnessText.setText(brightness + "%");
        brightnessProgressBar.setProgress(brightness);
        updateControlsVisibility();
    }


    @Override
    public void dismissBrightnessDialog() {
        super.dismissBrightnessDialog();
        // Does nothing when the dialog was never built.
        if (brightnessDialog != null) {
            brightnessDialog.dismiss();
        }
    }

    public void scheduleHideControls() {
        // Any earlier countdown is cancelled first, so only the latest schedule can fire.
        cancelHideControls();
        // A new Timer is needed each time, because a java.util.Timer cannot schedule again once it
        // has been cancelled.
        hideTimer = new Timer();
        hideTask = new HideControlsTask();
        // The controls hide 2500 ms after the latest schedule call.
        hideTimer.schedule(hideTask, 2500);
    }

    public void cancelHideControls() {
        // Cancels the shared static timer, which may belong to another player instance, and then
        // this instance's own task.
        if (hideTimer != null) {
            hideTimer.cancel();
        }
        if (hideTask != null) {
            hideTask.cancel();
        }
    }

    /**
     * Runs on the Timer thread. It reads currentState there, and any view change is posted to the
     * UI thread of the hosting Activity.
     */
    public class HideControlsTask extends TimerTask {
        @Override
        public void run() {
            // States 0, 7 and 6 keep their controls, so the task returns without touching any
            // view.
            if (currentState == 0
                    || currentState == 7
                    || currentState == 6) {
                return;
            }
            // Views must be changed on the UI thread. When the context is not an Activity, nothing
            // is posted and the controls stay as they are.
            if (getContext() != null && getContext() instanceof Activity) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bottomContainer.setVisibility(INVISIBLE);
                        topContainer.setVisibility(INVISIBLE);
                        startButton.setVisibility(INVISIBLE);
                        // When currentScreen is 3, the bottom bar is not shown again as the controls hide.
                        if (currentScreen != 3) {
                            bottomProgressBar.setVisibility(VISIBLE);
                        }
                    }
                });
            }
        }
    }
}
