/*
 * Robolectric tests that drive the player's long-press save for a local file and for an HTTP URL.
 * Each test checks that one .mp4 in the public DCIM directory matches the source bytes and that
 * the provider holds one finished row. setUp registers MediaStoreStandIn under
 * MediaStore.AUTHORITY, so the save's resolver calls reach its in-memory rows.
 */
package fm.jiecao.jcvideoplayer_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveVideoTest {
    private MediaStoreStandIn media;
    private final byte[] video = new byte[100001];

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        for (int k = 0; k < video.length; k++) {
            // The pattern repeats every 256 bytes, e.g. k = 9 gives 279, which wraps to 23, so a
            // chunk shifted by anything other than a multiple of 256 changes the bytes.
            video[k] = (byte) (k * 31);
        }
    }

    /** Long press on the video area, then the dialog's action. */
    private void save(String url) {
        // setup() carries the activity through create, start and resume with the url extra in its
        // intent.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, new Intent().putExtra("url", url)).setup().get();
        activity.player.findViewById(R.id.gotoanother).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.video_saved_jv), ShadowToast.getTextOfLatestToast());
    }

    private void assertSavedInDcim() throws Exception {
        // listFiles returns null if DCIM does not exist, which fails on the length check.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".mp4"));
        assertArrayEquals(video, Files.readAllBytes(saved[0].toPath()));
    }

    private void assertRow(int id) {
        ContentValues row = media.rows.get(id - 1);
        assertEquals("video/mp4", row.getAsString(MediaStore.Video.VideoColumns.MIME_TYPE));
        assertEquals(Environment.DIRECTORY_DCIM, row.getAsString(MediaStore.Video.VideoColumns.RELATIVE_PATH));
        // Reads the row's merged values, so the pending flag must end at 0.
        assertEquals(0, (int) row.getAsInteger(MediaStore.Video.VideoColumns.IS_PENDING));
    }

    @Test
    public void savesLocalVideo() throws Exception {
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip07.mp4");
        Files.write(source.toPath(), video);
        save("file://" + source.getAbsolutePath());
        assertSavedInDcim();
        assertEquals(1, media.rows.size());
        assertRow(1);
    }

    @Test
    public void downloadsNetworkVideoInParts() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(video.length));
                // A length of -1 sends HEAD headers with no body.
                exchange.sendResponseHeaders(200, -1);
            } else {
                // Every non-HEAD request must carry a Range header; without one this line throws.
                // The end is inclusive: "bytes=0-99" gives start 0, end 100, and 100 bytes with
                // status 206.
                String[] bounds = range.substring("bytes=".length()).split("-");
                int start = Integer.parseInt(bounds[0]);
                int end = Integer.parseInt(bounds[1]) + 1;
                exchange.sendResponseHeaders(206, end - start);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(video, start, end - start);
                }
            }
            exchange.close();
        });
        server.start();
        try {
            save("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/clip08.mp4");
        } finally {
            // Stopping in finally frees the port even when save fails.
            server.stop(0);
        }
        assertSavedInDcim();
        assertEquals(1, media.rows.size());
        // Exactly one toast, so a download in parts still reports once.
        assertEquals(1, ShadowToast.shownToastCount());
        assertRow(1);
        // The resolver routes this through openFile to media-row-1, proving the bytes went to the
        // row's file.
        try (InputStream row = RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1))) {
            assertArrayEquals(video, readAll(row));
        }
    }

    private static byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Stops at -1 at end of stream.
        for (int len; (len = input.read(buf)) > 0; ) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }
}
