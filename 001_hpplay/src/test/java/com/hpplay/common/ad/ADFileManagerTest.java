/*
 * Runs ADFileManager under Robolectric against a loopback HttpServer and a prepared cache
 * directory. The first test checks several things in turn: an uncached ad first looks up as an
 * empty path; the downloaded file and its .json sidecar later appear; a body whose hash misses the
 * announced md5 leaves no file; and deleteAD removes both files. The second test fills the AD
 * cache with eight videos and sidecars and checks which ones removeInvalidVideo keeps.
 */
package com.hpplay.common.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.hpplay.common.utils.ContextPath;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ADFileManagerTest {

    @Test
    public void downloadsOnceThenFindsByMd5AndDropsAMismatch() throws Exception {
        final byte[] video = new byte[20000];
        Arrays.fill(video, (byte) 7);
        // Port 0 lets the system choose a free port. The handler answers every path with the same
        // 20000-byte body of sevens, so the md5 computed here matches whatever is downloaded.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, video.length);
            ex.getResponseBody().write(video);
            ex.close();
        });
        server.start();
        try {
            ADFileManager manager = ADFileManager.getInstance(RuntimeEnvironment.getApplication());
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ad.mp4";
            ADInputBean ad = bean(md5(video), url, 0);
            // The first lookup finds nothing cached and must return an empty string at once, which
            // is why the test then polls for the path.
            assertEquals("", manager.getADPath(ad, 0, false));
            String path = waitForPath(manager, ad);
            assertArrayEquals(video, Files.readAllBytes(new File(path).toPath()));
            // Each lookup rewrites the config off the caller's thread: wait for the rewrite.
            File config = new File(path + ".json");
            for (long end = System.currentTimeMillis() + 5000; !config.exists() && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
            assertTrue(config.exists());

            // A body that does not hash to the announced md5 is deleted once downloaded.
            ADInputBean wrong = bean("0123456789abcdef0123456789abcdef", url, 0);
            assertEquals("", manager.getADPath(wrong, 1, false));
            // The mismatched body would be stored, named by its md5, in an APP directory that sits
            // beside the good file's parent directory.
            File bad = new File(new File(path).getParentFile().getParentFile(), "APP/" + wrong.fileMd5);
            // mDownloadList is private, so it is read through reflection. Once it is empty the
            // mismatched download has finished, and the missing file can be checked.
            java.lang.reflect.Field downloads = ADFileManager.class.getDeclaredField("mDownloadList");
            downloads.setAccessible(true);
            long end = System.currentTimeMillis() + 10000;
            while (!((java.util.List<?>) downloads.get(manager)).isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertFalse(bad.exists());
            manager.deleteAD(path);
            // deleteAD must remove the video and its .json sidecar together.
            assertFalse(new File(path).exists() || new File(path + ".json").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void removeInvalidVideoDropsExpiredThenLeastRecentlyRead() throws Exception {
        ADFileManager manager = ADFileManager.getInstance(RuntimeEnvironment.getApplication());
        File dir = new File(ContextPath.getInstance(RuntimeEnvironment.getApplication(), 0)
                .getPath("cache_data_av"), "AD");
        dir.mkdirs();
        for (File old : dir.listFiles()) {
            old.delete();
        }
        // The sidecar times are in seconds, so the current millisecond clock is divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 8; i++) {
            // v0 has expired; v1..v7 were read at now-7 .. now-1 and never expire.
            write(new File(dir, "v" + i), "video");
            write(new File(dir, "v" + i + ".json"), "{\"md5\":\"v" + i + "\",\"startTime\":0,\"endTime\":"
                    + (i == 0 ? now - 10 : 0) + ",\"lastReadTime\":" + (now - 8 + i) + "}");
        }
        // Only v3 to v7 must survive: v0 goes because it has expired, and v1 and v2 go as the two
        // least recently read, which leaves five videos.
        manager.removeInvalidVideo(0);
        for (int i = 0; i < 8; i++) {
            assertEquals("v" + i, i >= 3, new File(dir, "v" + i).exists());
            assertEquals("v" + i + ".json", i >= 3, new File(dir, "v" + i + ".json").exists());
        }
    }

    private static ADInputBean bean(String md5, String url, long endTime) {
        ADInputBean ad = new ADInputBean();
        ad.fileMd5 = md5;
        ad.sourceUrl = url;
        ad.endTime = endTime;
        return ad;
    }

    /**
     * Polls every 100 ms for up to 10 s, passing true as the third argument. It returns an empty
     * string if the file never shows up.
     */
    private static String waitForPath(ADFileManager manager, ADInputBean ad) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        String path = "";
        while (path.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            path = manager.getADPath(ad, 0, true);
        }
        return path;
    }

    /**
     * Formats the MD5 digest as hex, left-padded with zeros to 32 characters; the positive
     * BigInteger keeps a leading high bit from producing a minus sign.
     */
    private static String md5(byte[] data) throws Exception {
        return String.format("%032x", new java.math.BigInteger(1,
                java.security.MessageDigest.getInstance("MD5").digest(data)));
    }

    /**
     * Writes the text in the platform's default charset and closes the stream even if the write
     * fails.
     */
    private static void write(File f, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes());
        }
    }
}
