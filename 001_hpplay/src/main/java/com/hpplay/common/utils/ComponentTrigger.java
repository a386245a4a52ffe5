/*
 * Wraps broadcast and activity launches so that failures are logged instead of thrown to the
 * caller. If a plain broadcast fails, it is retried once with a new intent whose action is the
 * app's package name followed by the original action.
 */
package com.hpplay.common.utils;

import android.content.Context;
import android.content.Intent;

/**
 * [发送广播]
 */
public class ComponentTrigger {
    private final static String TAG = "ComponentTrigger";

    /**
     * 先发送intent的action，如果有异常再用packageName发送
     */
    public static void sendBroadcast(Context context, Intent intent) {
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            LeLog.w(TAG, "cf 1 1");
            sendBroadCastWithPackageName(context, intent);
        } catch (Throwable e) {
            LeLog.w(TAG, "cf 1 2");
            sendBroadCastWithPackageName(context, intent);
        }
    }

    private static void sendBroadCastWithPackageName(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Only the action is carried over to the new intent; extras, data and flags of the
            // original are not copied. For example, package "com.example.app" with action "PLAY"
            // gives "com.example.app.PLAY".
            Intent newIntent = new Intent(context.getPackageName() + "." + action);
            context.sendBroadcast(newIntent);
        } catch (Exception e) {
            LeLog.w(TAG, "cf 2 1");
        } catch (Throwable e) {
            LeLog.w(TAG, "cf 2 2");
        }
    }

    /**
     * The caller gets no signal when the launch fails; the failure is only logged.
     */
    public static void startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LeLog.w(TAG, "cf 3 1");
        } catch (Throwable e) {
            LeLog.w(TAG, "cf 3 2");
        }
    }
}
