package com.hpplay.sdk.source.service;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connect tasks of this app, one per receiver, in the order they were made.
 */
public class LelinkServicePool {
    private static LelinkServicePool sInstance;
    private final List<BaseConnectTask> tasks = new CopyOnWriteArrayList<BaseConnectTask>();
    private Context context;

    public static synchronized void init(Context context) {
        getInstance().context = context.getApplicationContext();
    }

    public static synchronized LelinkServicePool getInstance() {
        if (sInstance == null) {
            sInstance = new LelinkServicePool();
        }
        return sInstance;
    }

    /**
     * The same receiver by LelinkServiceInfo.equals (uid, else name and ip); strict also asks for
     * the same ip.
     */
    public boolean isSameDevice(LelinkServiceInfo a, LelinkServiceInfo b, boolean strict) {
        if (a == null || b == null || !a.equals(b)) {
            return false;
        }
        return !strict || TextUtils.equals(a.getIp(), b.getIp());
    }

    public BaseConnectTask findConnectTask(LelinkServiceInfo info) {
        for (BaseConnectTask task : tasks) {
            if (isSameDevice(task.getServiceInfo(), info, false)) {
                return task;
            }
        }
        return null;
    }

    public List<BaseConnectTask> getConnectTasks() {
        return tasks;
    }

    void add(BaseConnectTask task) {
        tasks.add(task);
    }

    void remove(BaseConnectTask task) {
        tasks.remove(task);
    }
}
