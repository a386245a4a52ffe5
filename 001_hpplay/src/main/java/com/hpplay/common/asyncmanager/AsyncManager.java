/*
 * Runs background work on one cached thread pool owned by a lazily created singleton. The work is
 * plain runnables with an optional completion callback, HTTP requests whose text body and outcome
 * go into AsyncHttpParameter.out, and file downloads written to disk with progress callbacks. Both
 * network paths open connections through open, which sets 15-second connect and read timeouts, and
 * move bytes through copy. After catching any Exception, each network task fills its parameter's
 * out fields and then calls its listener on the pool thread.
 */
package com.hpplay.common.asyncmanager;

import com.hpplay.common.utils.LeLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's background work on a shared pool: plain runnables, HTTP requests and file
 * downloads. Listeners are called on the pool's threads.
 */
public class AsyncManager {
    private static final String TAG = "AsyncManager";
    private static final int TIMEOUT = 15000;
    private static final int HTTP_OK = 0;
    private static final int HTTP_FAILED = 1;
    private static final int FILE_FAILED = 1;
    private static final int FILE_FINISHED = 8;
    /**
     * Created by getInstance on first use; the synchronized getter keeps two threads from making
     * two pools.
     */
    private static AsyncManager sInstance;
    /**
     * A cached pool reuses idle threads and starts new ones when all are busy, so tasks never wait
     * in a queue.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static synchronized AsyncManager getInstance() {
        if (sInstance == null) {
            sInstance = new AsyncManager();
        }
        return sInstance;
    }

    /**
     * Runs runnable, then onDone when it is not null.
     */
    public void exeRunnable(final Runnable runnable, final Runnable onDone) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The finally runs onDone even when runnable throws; the exception still
                // propagates afterwards and ends that task.
                try {
                    runnable.run();
                } finally {
                    if (onDone != null) {
                        onDone.run();
                    }
                }
            }
        });
    }

    /**
     * requestMethod 1 means POST and any other value means GET; the listener may be null.
     */
    public void exeHttpTask(final AsyncHttpParameter parameter, final AsyncHttpRequestListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    String params = parameter.in.params;
                    boolean post = parameter.in.requestMethod == 1;
                    String url = parameter.in.url;
                    if (!post && params != null && !params.isEmpty()) {
                        url += (url.contains("?") ? "&" : "?") + params;
                    }
                    conn = open(url);
                    if (post) {
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream os = conn.getOutputStream();
                        // A null params posts an empty body.
                        os.write((params == null ? "" : params).getBytes(StandardCharsets.UTF_8));
                        os.close();
                    }
                    int code = conn.getResponseCode();
                    // For codes of 400 and up the body is on the error stream, because
                    // getInputStream throws for them; the error stream can be null, hence the
                    // check below.
                    InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    if (is != null) {
                        copy(is, body, -1, null);
                    }
                    parameter.out.result = body.toString("UTF-8");
                    // Only 2xx counts as success: a 304 gives code/100 = 3 and so HTTP_FAILED,
                    // though its body is still stored in result.
                    parameter.out.resultType = code / 100 == 2 ? HTTP_OK : HTTP_FAILED;
                } catch (Exception e) {
                    LeLog.w(TAG, e);
                    // On an exception, result is left as it was before the task.
                    parameter.out.resultType = HTTP_FAILED;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                if (listener != null) {
                    listener.onRequestResult(parameter);
                }
            }
        });
    }

    /**
     * Saves the body of a GET on in.url to in.savePath; a failed download leaves no file.
     */
    public void exeFileTask(final AsyncFileParameter parameter, final AsyncFileRequestListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                File file = new File(parameter.in.savePath);
                // Starting as failed means any non-2xx answer or exception leaves FILE_FAILED, so
                // the file is deleted below.
                parameter.out.resultType = FILE_FAILED;
                try {
                    conn = open(parameter.in.url);
                    if (conn.getResponseCode() / 100 == 2) {
                        File dir = file.getParentFile();
                        if (dir != null) {
                            // The mkdirs result is ignored; if the folder can't be made,
                            // FileOutputStream throws and the download counts as failed.
                            dir.mkdirs();
                        }
                        // This is -1 when the server sends no Content-Length, and that value is
                        // passed on to onDownloadUpdate.
                        long total = conn.getContentLengthLong();
                        InputStream is = conn.getInputStream();
                        OutputStream os = new FileOutputStream(file);
                        try {
                            long got = copy(is, os, total, listener);
                            // Without a length, any read to end of stream counts as finished; with
                            // one, a short body such as 900 of 1000 bytes stays failed.
                            if (total < 0 || got == total) {
                                parameter.out.resultType = FILE_FINISHED;
                            }
                        } finally {
                            // Both streams are closed even when copy throws, the output stream
                            // first.
                            os.close();
                            is.close();
                        }
                    }
                } catch (Exception e) {
                    LeLog.w(TAG, e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // Deletes a partial or empty file so a failed download leaves nothing at savePath;
                // this also removes any file already there.
                if (parameter.out.resultType != FILE_FINISHED) {
                    file.delete();
                }
                if (listener != null) {
                    listener.onDownloadFinish(parameter);
                }
            }
        });
    }

    /**
     * Configures the connection without connecting; the connection is made on the first
     * getResponseCode or getOutputStream call.
     */
    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    /**
     * Copies is to os in 8 KB reads until end of stream and returns the byte count, and the
     * listener, if any, hears the running count after each read. Neither stream is closed here.
     */
    private static long copy(InputStream is, OutputStream os, long total,
                             AsyncFileRequestListener listener) throws Exception {
        byte[] buf = new byte[8192];
        long count = 0;
        int n;
        while ((n = is.read(buf)) != -1) {
            os.write(buf, 0, n);
            count += n;
            if (listener != null) {
                listener.onDownloadUpdate(count, total);
            }
        }
        return count;
    }
}
