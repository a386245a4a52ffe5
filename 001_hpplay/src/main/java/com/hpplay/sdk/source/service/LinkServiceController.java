package com.hpplay.sdk.source.service;

import android.content.Context;

import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.protocol.PassthroughChannel;
import com.hpplay.sdk.source.util.Logger;

/**
 * Connects to one receiver: a task is made for each link type the receiver was found by, in the
 * order of LINK_TYPES, until one connects; the task is kept in LelinkServicePool while it lives.
 * Each task gets a pass-through channel that tells relevantInfoListener the receiver's answers.
 * The listener gets onConnect(info, type), onDisconnect(info, 212000, 212001) when a connected
 * receiver goes away, and onDisconnect(info, 212010, 212011) when no link type connected.
 */
public class LinkServiceController {
    private static final String TAG = "LinkServiceController";
    /**
     * The browser-info keys tried, in order.
     */
    private static final int[] LINK_TYPES = {Constant.LINK_TYPE_LELINK, Constant.LINK_TYPE_DLNA, Constant.LINK_TYPE_PUBLIC};
    private final Context context;
    private LelinkServiceInfo serviceInfo;
    private IConnectListener connectListener;
    private IRelevantInfoListener relevantInfoListener;

    public LinkServiceController(Context context) {
        this.context = context;
    }

    public void setServiceInfo(LelinkServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public void setConnectListener(IConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setRelevantInfoListener(IRelevantInfoListener relevantInfoListener) {
        this.relevantInfoListener = relevantInfoListener;
    }

    public void connect() {
        BaseConnectTask old = LelinkServicePool.getInstance().findConnectTask(serviceInfo);
        if (old != null) {
            old.release();
        }
        connectFrom(0);
    }

    private void connectFrom(int index) {
        for (int i = index; i < LINK_TYPES.length; i++) {
            if (serviceInfo.getBrowserInfos().get(LINK_TYPES[i]) == null) {
                continue;
            }
            BaseConnectTask task = createTask(LINK_TYPES[i]);
            if (task == null) {
                continue;
            }
            start(task, i);
            return;
        }
        Logger.info(TAG, "no link type connects to " + serviceInfo);
        serviceInfo.setConnect(false);
        if (connectListener != null) {
            connectListener.onDisconnect(serviceInfo, 212010, 212011);
        }
    }

    /**
     * The task for a link type, or null where this SDK has none.
     */
    private BaseConnectTask createTask(int linkType) {
        switch (linkType) {
            case Constant.LINK_TYPE_LELINK:
                // A new Lelink receiver (vv "2" with an "htv" connection kind) has its own path.
                java.util.Map<String, String> extras = serviceInfo.getBrowserInfos().get(Constant.LINK_TYPE_LELINK).getExtras();
                if ("2".equals(extras.get("vv")) && extras.get("htv") != null) {
                    return new ReceiverConnectTask(Constant.LINK_TYPE_NEW_LELINK);
                }
                return new LelinkConnectTask();
            case Constant.LINK_TYPE_DLNA:
            case Constant.LINK_TYPE_PUBLIC:
                return new ReceiverConnectTask(linkType);
            default:
                return null;
        }
    }

    private void start(final BaseConnectTask task, final int index) {
        task.context = context;
        task.serviceInfo = serviceInfo;
        task.infoSender = new PassthroughChannel();
        task.infoSender.setRelevantInfoListener(relevantInfoListener);
        task.deviceListener = new IConnectListener() {
            @Override
            public void onConnect(LelinkServiceInfo info, int type) {
                if (connectListener != null) {
                    connectListener.onConnect(info, type);
                }
            }

            @Override
            public void onDisconnect(LelinkServiceInfo info, int what, int extra) {
                LelinkServicePool.getInstance().remove(task);
                if (connectListener != null) {
                    connectListener.onDisconnect(info, what, extra);
                }
            }
        };
        task.setListener(new ConnectListener() {
            @Override
            public void onConnectFailed(int code) {
                Logger.info(TAG, "link type " + task.getType() + " failed: " + code);
                task.release();
                connectFrom(index + 1);
            }
        });
        LelinkServicePool.getInstance().add(task);
        task.connect();
    }
}
