/*
 * Holds one cached ad's config. toJson writes the four fields under the keys removeInvalidVideo
 * reads back, and compareTo orders by lastReadTime ascending, so sorting puts the least recently
 * read first.
 */
package com.hpplay.common.ad;

import com.hpplay.common.utils.LeLog;

import org.json.JSONObject;

public class FileBean implements Comparable<FileBean> {
    public static final String TAG = "FileBean";
    public String md5;
    public long startTime;
    public long endTime;
    /**
     * Defaults to -1, so a bean without a read time sorts before any bean stamped with a current
     * time.
     */
    public long lastReadTime = -1;

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("md5", md5);
            obj.put("startTime", startTime);
            obj.put("endTime", endTime);
            obj.put("lastReadTime", lastReadTime);
        } catch (Exception e) {
            LeLog.w(TAG, e.getMessage());
        }

        return obj;
    }

    @Override
    public int compareTo(FileBean another) {
        long result = this.lastReadTime - another.lastReadTime;
        if (result > 0) {
            return 1;
        } else if (result < 0) {
            return -1;
        }
        return 0;
    }
}
