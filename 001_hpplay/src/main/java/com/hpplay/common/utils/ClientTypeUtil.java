/*
 * Reads the device model string from a content provider's devicetoken table. It returns an empty
 * string when the provider cannot be resolved or has no rows.
 */
package com.hpplay.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class ClientTypeUtil {
    private static final String TAG = "ClientTypeUtil";
    private static final Uri CONTENT_URI= Uri
            .parse("content://com.tcl.xian.StartandroidService.MyContentProvider/devicetoken");
    /**
     * 获取登录设备类型
     *
     * @param context
     * @return
     */
    public static String getClientType(Context context) {
        LeLog.i(TAG, "getClientType CONTENT_URI:" + CONTENT_URI);
        String clientType = "";
        String columns[] = {"activeflag","deviceid","dum","devicemodel","activekey","didtoken","token","huanid","license_type","license_data"};
        ContentResolver contentResolver = context.getContentResolver();
        // Ten columns are requested, but only "devicemodel" is read below.
        Cursor cursor = contentResolver.query(CONTENT_URI, columns, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Each row overwrites clientType, so when the provider returns several rows
                    // the devicemodel of the last row is what gets returned.
                    clientType = cursor.getString(cursor.getColumnIndex("devicemodel"));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        LeLog.i(TAG, "getClientType clientType = " + clientType);
        return clientType;
    }
}
