package com.hpplay.common.asyncmanager;

/**
 * One file download for AsyncManager: what to fetch and where to save it (in), and how it ended
 * (out).
 */
public class AsyncFileParameter {
    public final In in = new In();
    public final Out out = new Out();

    public AsyncFileParameter(String url, String savePath) {
        in.url = url;
        in.savePath = savePath;
    }

    public static class In {
        public String url;
        public String savePath;
    }

    public static class Out {
        /**
         * 8 when the whole body was saved, 1 when the download failed.
         */
        public int resultType;
    }
}
