package com.hpplay.common.asyncmanager;

/**
 * One HTTP request for AsyncManager: url, url-encoded parameters and method (in), and the answer
 * (out).
 */
public class AsyncHttpParameter {
    public final In in = new In();
    public final Out out = new Out();

    public AsyncHttpParameter(String url, String params) {
        in.url = url;
        in.params = params;
    }

    public static class In {
        public String url;
        public String params;
        /**
         * 0 sends the parameters in a GET query, 1 as a POST form body.
         */
        public int requestMethod;
    }

    public static class Out {
        /**
         * 0 when the server answered 2xx, 1 on any other answer or error, 2 when cancelled.
         */
        public int resultType;
        public String result;
    }
}
