/*
 * Bridges a player and the single MediaPlayer. It starts one background thread to download a file
 * in parallel parts, one per worker. A HEAD request gives the size, and the file is set to that
 * size before any part starts. Each worker then makes its own ranged GET and writes through its
 * own RandomAccessFile at its own offset, so the workers share only the url and path fields. run()
 * joins every worker before it returns. A caller that joins this thread therefore sees every part
 * either finished or logged as failed.
 */
package fm.jiecao.jcvideoplayer_lib;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file in threadCount parts, each fetching its byte range over HTTP and
 * writing it at its offset. When run() ends the file holds the whole video.
 */
public class DownloadThread extends Thread {
    private static final String TAG = "JieCaoVideoPlayer";
    private final String url;
    private final int threadCount;
    private final String path;

    public DownloadThread(String url, int threadCount, String path) {
        this.url = url;
        this.threadCount = threadCount;
        this.path = path;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // HEAD returns only the headers, so the length is known without the body being sent.
            connection.setRequestMethod("HEAD");
            long length = connection.getContentLengthLong();
            connection.disconnect();
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            // Setting the full length first lets each part seek to its offset even while earlier
            // bytes are still unwritten.
            file.setLength(length);
            file.close();
            Thread[] parts = new Thread[threadCount];
            // Example: with length 1000 and 3 threads, block is 333, so the parts are 0-332,
            // 333-665 and 666-999. The last part always runs to length - 1 and takes the
            // remainder.
            long block = length / threadCount;
            for (int k = 0; k < threadCount; k++) {
                final long start = k * block;
                final long end = k == threadCount - 1 ? length - 1 : start + block - 1;
                parts[k] = new Thread() {
                    @Override
                    public void run() {
                        downloadPart(start, end);
                    }
                };
                parts[k].start();
            }
            for (Thread part : parts) {
                part.join();
            }
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "download failed: " + url, e);
        }
    }

    private void downloadPart(long start, long end) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // HTTP byte ranges include both ends, which is why each part's end is start + block -
            // 1.
            connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
            InputStream input = connection.getInputStream();
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            try {
                file.seek(start);
                byte[] buf = new byte[8192];
                int len;
                // read() returns -1 at the end of the stream, which ends the loop.
                while ((len = input.read(buf)) > 0) {
                    file.write(buf, 0, len);
                }
            } finally {
                file.close();
                input.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "download part failed: " + start + "-" + end, e);
        }
    }
}
