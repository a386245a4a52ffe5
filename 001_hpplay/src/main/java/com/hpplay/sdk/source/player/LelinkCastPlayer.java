/*
 * Routes playback commands from the app to remote devices held in a shared connection pool. A
 * command goes to one chosen player when currentPlayer is set, and otherwise to every connected
 * pooled player. setDataSource stores the item and turns a local file path or URI into an HTTP URL
 * served by the local media server. It then reuses a connected player for the target device, or
 * disconnects the pooled devices and opens a new connection whose callback applies the item and
 * calls start. start decides which players receive the item and which one reports to the app
 * listener, and sends push and monitor reports; the capability queries look up a pooled task by
 * device and test its player's class.
 */
package com.hpplay.sdk.source.player;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkPlayer;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.api.InteractiveAdListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.bean.DanmakuPropertyBean;
import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.push.PublicCastClient;
import com.hpplay.sdk.source.server.LocalMediaServer;
import com.hpplay.sdk.source.service.BaseConnectTask;
import com.hpplay.sdk.source.service.LelinkServicePool;
import com.hpplay.sdk.source.service.LinkServiceController;
import com.hpplay.sdk.source.util.ChannelOptions;
import com.hpplay.sdk.source.util.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Works as a facade over the pooled players: it holds references to other BaseLelinkPlayer
 * instances and delegates each call to them instead of playing anything itself.
 */
public class LelinkCastPlayer extends BaseLelinkPlayer implements ILelinkPlayer {
    private static final String TAG = "LelinkCastPlayer";
    /**
     * The pooled connect task whose player is currentPlayer. It is set by setDataSource or by the
     * deferred connect callback and cleared by connect(), and start reads its connect type and
     * service uid for the reports.
     */
    private BaseConnectTask currentDevice;
    /**
     * The item from the last setDataSource call. start throws while it is null, and the deferred
     * connect callback reads it at callback time rather than when the connection was requested.
     */
    private LelinkPlayerInfo currentDataSource = null;
    /**
     * When non-null, control calls such as pause, seekTo, volume and stop go only to this player.
     * When null they fan out to every connected pooled player, and both connect() and the
     * no-device branch of start reset it to null.
     */
    private BaseLelinkPlayer currentPlayer;
    private ILelinkPlayerListener appPlayerListener;
    private IConnectListener connectListener;
    private IRelevantInfoListener relevantInfoListener;
    private Context appContext;
    private InteractiveAdListener interactiveAdListener;
    /**
     * Set by connect(). The next setDataSource that carries a local path or URI sees it, restarts
     * the local media server and clears it.
     */
    private boolean pendingConnect;
    private LelinkServicePool servicePool;

    public LelinkCastPlayer(Context context) {

        // Only the application context is kept, so the singletons initialised below do not hold on
        // to a shorter-lived component context.
        if (context instanceof Application) {
            appContext = context;
        } else {
            appContext = context.getApplicationContext();
        }
        // The pool must be initialised before getInstance is called, and all later methods rely on
        // the pool, cast client and media server set up here.
        LelinkServicePool.init(appContext);
        servicePool = LelinkServicePool.getInstance();
        PublicCastClient.init(appContext);
        LocalMediaServer.getInstance().init(appContext);
    }

    @Override
    public void setInteractiveAdListener(InteractiveAdListener l) {
        // The listener is also kept here because start sends an extra interactive-ad start report
        // only while it is non-null.
        interactiveAdListener = l;
        PublicCastClient.getInstance().setInteractiveAdListener(l);
    }

    @Override
    public void onAdShow(AdInfo adInfo, int type) {
        if (null != adInfo) {
            // The sub-creative id stays 0 when the ad has no sub-creative.
            int subcreativeId = 0;
            if (null != adInfo.getSubCreative()) {
                subcreativeId = adInfo.getSubCreative().getCreativeId();
            }
            // Show events pass a zero policy and use type as the reason argument, while onAdClosed
            // passes its own policy and reason under a different event code.
            SourceDataReport.getInstance().onInteractiveAdEvent(100, adInfo.getCreativeId(),
                    subcreativeId, adInfo.getAdSessionId(), 0, type, "10");
        } else {
            Logger.warn(TAG, "onAdShow adinfo is null");
        }
    }

    @Override
    public void onAdClosed(AdInfo adInfo, int policy, int reason) {
        if (null != adInfo) {
            int subcreativeId = 0;
            if (null != adInfo.getSubCreative()) {
                subcreativeId = adInfo.getSubCreative().getCreativeId();
            }
            SourceDataReport.getInstance().onInteractiveAdEvent(102, adInfo.getCreativeId(),
                    subcreativeId, adInfo.getAdSessionId(), policy, reason, "10");
        } else {
            Logger.warn(TAG, "onAdClosed adinfo is null");

        }
    }

    @Override
    public void setDataSource(LelinkPlayerInfo dataSource) {
        // The item must be non-null because start and the connect callback both read it from
        // currentDataSource.
        if (dataSource == null) {
            throw new IllegalArgumentException("LelinkPlayerInfo can't be null");
        }
        this.currentDataSource = dataSource;
        // A local path is served only when no URL is set. The server is started if needed, and the
        // URL is replaced by the server's HTTP address for that path, so the receiver fetches the
        // file over HTTP.
        if (!TextUtils.isEmpty(dataSource.getLocalPath()) && TextUtils.isEmpty(dataSource.getUrl())) {
            resetConnection();
            String httpUrl = LocalMediaServer.getInstance().getHttpUrl(dataSource.getLocalPath());
            dataSource.setUrl(httpUrl);
        } else if (dataSource.getLoaclUri() != null) {
            resetConnection();
            String realPath = dataSource.getLoaclUri().toString();
            if (!TextUtils.isEmpty(realPath)) {
                dataSource.setLocalPath(realPath);
                Logger.info(TAG, " uri convert to path :" + realPath);
                String httpUrl = LocalMediaServer.getInstance().getHttpUrl(dataSource.getLocalPath());
                dataSource.setUrl(httpUrl);
            } else {
                Logger.info(TAG, " uri convert to path failed ");
            }
        }
        Logger.info(TAG, "player url ---> " + dataSource.getUrl());
        // Only items that name a target device go through the device selection below. Items
        // without one skip straight to the broadcast at the end.
        if (dataSource.getLelinkServiceInfo() != null) {
            // Fast path: the named device is the current one, is still connected, and
            // currentPlayer accepts the item's type.
            if (currentPlayer != null && currentDevice != null && currentDevice.isConnected() &&
                    servicePool.isSameDevice(dataSource.getLelinkServiceInfo(), currentDevice.getServiceInfo(), false) &&
                    isTypeSupported(dataSource.getType())) {
                currentPlayer.setDataSource(dataSource);
            } else {//Play in the newly targeted device
                // Otherwise look for a pooled task for the named device, which may differ from the
                // current one.
                currentDevice = servicePool.findConnectTask(dataSource.getLelinkServiceInfo());
                // The assignment inside the condition replaces currentPlayer before
                // isTypeSupported runs, so the type check applies to the newly found device's
                // player.
                if (currentDevice != null && currentDevice.getPlayer() != null && currentDevice.isConnected() &&
                        (currentPlayer = currentDevice.getPlayer()) != null
                        && isTypeSupported(dataSource.getType())
                ) {
                    currentPlayer.setDataSource(dataSource);
                } else {
                    // Reached when there is no task, no player, no connection, or an unsupported
                    // type. The found task is released and currentPlayer is cleared, so control
                    // calls fan out until the callback picks a new player.
                    if (currentDevice != null) {
                        currentDevice.release();
                    }
                    currentPlayer = null;
                    //Disconnect the other devices before connecting the new one
                    try {
                        // The pool size is read again on each pass. Any failure is logged, and the
                        // new connection is still attempted.
                        if (servicePool.getConnectTasks().size() > 0) {
                            Logger.info(TAG, "disconnect other devs");
                            for (int i = 0; i < servicePool.getConnectTasks().size(); i++) {
                                disConnect(servicePool.getConnectTasks().get(i).getServiceInfo());
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }

                    LinkServiceController controller = new LinkServiceController(appContext);
                    controller.setServiceInfo(dataSource.getLelinkServiceInfo());
                    controller.setRelevantInfoListener(relevantInfoListener);
                    // This wrapper forwards to the caller's listener first and then finishes the
                    // deferred work: it picks a device, applies currentDataSource as it is at callback
                    // time and calls start(). A setDataSource made before the connection completes
                    // therefore decides what gets played.
                    controller.setConnectListener(new IConnectListener() {
                        @Override
                        public void onConnect(LelinkServiceInfo lelinkServiceInfo, int type) {
                            Logger.info(TAG, "-----> connect imm dev");
                            if (connectListener != null) {
                                connectListener.onConnect(lelinkServiceInfo, type);
                            }
                            // The last entry in the pool becomes the current device. If its player
                            // is null, nothing is played and the item stays pending in
                            // currentDataSource.
                            if (servicePool.getConnectTasks().size() > 0) {
                                currentDevice = servicePool.getConnectTasks().get(servicePool.getConnectTasks().size() - 1);
                                currentPlayer = currentDevice.getPlayer();
                                Logger.info(TAG, "connectType-->" + currentDevice.getConnectType());
                                if (currentPlayer != null) {
                                    currentPlayer.setDataSource(currentDataSource);
                                    start();
                                }
                            }

                        }

                        @Override
                        public void onDisconnect(LelinkServiceInfo lelinkServiceInfo, int what, int extra) {
                            if (connectListener != null) {
                                connectListener.onDisconnect(lelinkServiceInfo, what, extra);
                            }
                            // currentDevice here may be the task released above or one set later.
                            // The push failure is reported only when it is non-null, while the app
                            // listener is told about the error in either case.
                            if (null != currentDevice) {
                                Logger.info(TAG, "connect failed --> " + currentDevice.getConnectType());
                                int type = 1;
                                int errorType = 210013;
                                SourceDataReport.getInstance().
                                        onPushSend(currentDevice.getSessionId(), type, 0, String.valueOf(errorType), null);

                            }
                            if (null != appPlayerListener) {
                                appPlayerListener.onError(210010, 210013);
                            }
                        }

                    });
                    controller.connect();
                    // Returning here skips the broadcast below, so on this path the item reaches a
                    // player only through onConnect.
                    return;
                }
            }
        }
        //Just pass it to the prepared device
        List<BaseConnectTask> devList = servicePool.getConnectTasks();
        for (int i = 0; i < devList.size(); i++) {
            if (devList.get(i).getPlayer() != null) {
                devList.get(i).getPlayer().setDataSource(dataSource);
            }
        }
    }

    /**
     * Any type other than 2 is accepted. Type 2 needs currentPlayer to be a PlayerControl or
     * LelinkPlayerControl, and a null currentPlayer gives false because instanceof is false for
     * null.
     */
    public boolean isTypeSupported(int iType) {
        if (iType != 2) {
            return true;
        }
        return isDanmakuPlayer(currentPlayer);
    }

    private void resetConnection() {
        // The server is restarted even if it is already running whenever connect() was called
        // since the last local item, and started if it is not running.
        if (pendingConnect || !LocalMediaServer.getInstance().isRunning()) {
            pendingConnect = false;
            LocalMediaServer.getInstance().startServer();
        }
    }


    @Override
    public void setOption(int key, Object... values) {
        //Whether it is a system application
        if (key == 1048617 && values.length > 0 && values[0] instanceof Boolean) {
            Preference.getInstance().put("is_system_app", (boolean) values[0]);
        } else if (currentPlayer != null) {
            // Otherwise the option goes to currentPlayer, or to every connected pooled player when
            // none is chosen.
            currentPlayer.setOption(key, values);
        } else {
            List<BaseConnectTask> devList = servicePool.getConnectTasks();
            for (int i = 0; i < devList.size(); i++) {
                if (devList.get(i).getPlayer() != null && devList.get(i).isConnected()) {
                    devList.get(i).getPlayer().setOption(key, values);
                }
            }
        }
    }


    @Override
    public void setPlayerListener(ILelinkPlayerListener lelinkPlayerListener) {
        this.appPlayerListener = lelinkPlayerListener;
    }


    @Override
    public void start() {
        //play
        updatePushUri();
        if (currentDataSource == null) {
            throw new IllegalArgumentException("LelinkPlayerInfo can't be null");
        }
        Logger.info(TAG, "LelinkPlayerImpl start");
        // A type 2 item goes only to the pooled task matching currentDataSource's device, and one
        // timestamp is shared by the player and the report. The method returns after the first
        // match whether or not it started. Without a match it returns silently. The local
        // currentPlayer shadows the field, which stays unchanged.
        if (currentDataSource.getType() == 2) {
            String timestamp = ChannelOptions.newTimestamp();
            //The IM item only needs to be sent to the current device
            for (BaseConnectTask task : servicePool.getConnectTasks()) {
                boolean isSame = servicePool.isSameDevice(currentDataSource.getLelinkServiceInfo(), task.getServiceInfo(), false);
                if (isSame) {
                    BaseLelinkPlayer currentPlayer = task.getPlayer();
                    if (currentPlayer != null) {
                        // The timestamp is set before the player-class check, so a player that
                        // fails the check still carries it, and the failure report uses the same
                        // value.
                        currentPlayer.setUri(timestamp);
                        if (isDanmakuPlayer(currentPlayer)) {
                            currentPlayer.setPlayerListener(appPlayerListener);
                            currentPlayer.setDataSource(currentDataSource);
                            try {
                                currentPlayer.start();
                            } catch (Exception e) {
                                Logger.error(TAG, e);
                            }
                            SourceDataReport.getInstance().onMirrorStart(currentPlayer.sessionId, timestamp, 1);
                        } else {
                            // The matched player cannot take type 2 items. A send failure is
                            // reported and the app listener gets an error, and nothing is played.
                            SourceDataReport.getInstance().onMirrorSend(currentPlayer.sessionId, timestamp, 1, 0, String.valueOf(211004), null);
                            if (null != appPlayerListener) {
                                appPlayerListener.onError(211000, 211004);
                            }
                        }
                    }
                    return;
                }
            }
            return;
        }

        List<BaseConnectTask> devList = servicePool.getConnectTasks();
        if (currentDataSource != null) {
            // A named device with a chosen player: only currentPlayer plays, and it becomes the
            // only source of callbacks.
            if (currentDataSource.getLelinkServiceInfo() != null && currentPlayer != null) {
                if (devList != null) {
                    // Listeners are cleared on every player so that only the current one reports
                    // to appPlayerListener.
                    for (int i = 0; i < devList.size(); i++) {
                        if (devList.get(i).getPlayer() != null) {
                            devList.get(i).getPlayer().setPlayerListener(null);
                        }
                    }
                }
                currentPlayer.setPlayerListener(appPlayerListener);
                try {
                    currentPlayer.start();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                Logger.debug(TAG, "sessionId:" + currentPlayer.sessionId);
                //Report the push start
                try {
                    // DLNA-style players without a lelink id get their own send report instead of
                    // onPushStart. The monitor request is made in both cases.
                    if (!reportDlnaPush(currentPlayer)) {
                        SourceDataReport.getInstance().onPushStart(currentPlayer.sessionId, currentDevice.getConnectType(), currentDataSource.getType());
                    }
                    requestMonitor(currentDataSource, currentDevice.getServiceInfo().getUid(), currentDevice.getConnectType(), currentPlayer.sessionId);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                //互动广告
                if (null != interactiveAdListener) {
                    Logger.debug(TAG, "start report Interactive Ad");
                    SourceDataReport.getInstance().onPushStartForInteractiveAd(currentPlayer.sessionId);
                }
                return;
            } else if (currentDataSource.getLelinkServiceInfo() != null) {
                return;
            } else {
                // No device named: currentPlayer is cleared so that this and later control calls
                // reach every connected pooled player.
                currentPlayer = null;
            }
            //Does not specify a LelinkServiceInfo to start playing now
            if (null != devList && !devList.isEmpty()) {
                boolean getPlayerListener = false;
                for (int i = 0; i < devList.size(); i++) {
                    BaseConnectTask baseConnectTask = devList.get(i);
                    BaseLelinkPlayer controller = baseConnectTask.getPlayer();
                    // Tasks that are unconnected, have no player, or are marked excluded are
                    // skipped, and they are not reported either.
                    if (controller != null && baseConnectTask.isConnected() && !baseConnectTask.excluded) {
                        try {
                            controller.start();
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                        if (!reportDlnaPush(controller)) {
                            SourceDataReport.getInstance().onPushStart(controller.sessionId, baseConnectTask.getConnectType(), currentDataSource.getType());
                        }
                        requestMonitor(currentDataSource, baseConnectTask.getServiceInfo().getUid(), baseConnectTask.getConnectType(), controller.sessionId);
                        if (null != interactiveAdListener) {
                            Logger.debug(TAG, "start report Interactive 2");
                            SourceDataReport.getInstance().onPushStartForInteractiveAd(controller.sessionId);
                        }
                        // Each started player loses its listener. Only the last list entry gets
                        // appPlayerListener back, so callbacks come from one device.
                        controller.setPlayerListener(null);
                        // The listener is handed back only when the last list entry is itself
                        // started. For example, with three tasks where the third is disconnected,
                        // no player keeps a listener after the loop, and the fallback below gives
                        // it to the first connected one.
                        if (i == devList.size() - 1) {
                            controller.setPlayerListener(appPlayerListener);
                            getPlayerListener = true;
                        }
                    }
                }
                //Set the callback to the first device connected to the device list
                if (!getPlayerListener) {
                    for (int i = 0; i < devList.size(); i++) {
                        if (devList.get(i).getPlayer() != null && devList.get(i).isConnected()) {
                            devList.get(i).getPlayer().setPlayerListener(appPlayerListener);
                            break;
                        }
                    }
                }
            } else {
                Logger.warn(TAG, "start device list is empty");
            }
        } else {
            Logger.warn(TAG, "start mDataSource is null");
        }

    }

    void updatePushUri() {
        // The URL is preferred, and an empty one falls back to the local path. The converted value
        // is stored in the shared session for other components to read.
        if (currentDataSource != null) {
            String pushURI = currentDataSource.getUrl();
            if (TextUtils.isEmpty(pushURI)) {
                pushURI = currentDataSource.getLocalPath();
            }
            String uri = ChannelOptions.toPushUri(pushURI);
            Session.getInstance().setPushUri(uri);
        }
    }

    private boolean reportDlnaPush(BaseLelinkPlayer currentPlayer) {
        // This applies only to DLNA players whose connect params carry no lelink id. Returning
        // true tells the caller the push was already reported, so onPushStart is skipped.
        if (currentPlayer instanceof DlnaPlayerControl &&
                currentPlayer.connectParams != null && TextUtils.isEmpty(currentPlayer.connectParams.getLelinkId())) {
            int dlnaType = 0;
            if (currentDataSource != null) {
                // Types 101, 102 and 103 are reported as themselves, and any other type is
                // reported as 0; a type 2 item, for example, gives dlnaType 0.
                switch (currentDataSource.getType()) {
                    case 101:
                        dlnaType = 101;
                        break;
                    case 102:
                        dlnaType = 102;
                        break;
                    case 103:
                        dlnaType = 103;
                        break;
                }
            }
            String manufact = "";
            // The manufacturer stays an empty string when there are no extras. The cast requires
            // the stored value to be a String or null.
            if (currentPlayer.connectParams.getExtras() != null) {
                manufact = (String) currentPlayer.connectParams.getExtras().get("manufacturer");
            }
            String models = currentPlayer.connectParams.getModel();
            SourceDataReport.getInstance().onPushDlnaSend(currentPlayer.sessionId, 1, models, manufact, dlnaType);
            return true;

        }
        return false;
    }

    private void requestMonitor(LelinkPlayerInfo playerInfo, String uid, int
            connectType, String sessionId) {
        // The third-party reporter is asked only when the item carries at least one monitor. A
        // null or empty list just logs.
        if (null != playerInfo.getMonitors() && playerInfo.getMonitors().size() > 0) {
            Session.getInstance().get3rdDataReport().requestMonitor(playerInfo, uid, connectType, sessionId);
        } else {
            Logger.info(TAG, "set3rdMonitor monitors is empty");
        }
    }

    @Override

    public void pause() {
        //pause
        if (currentPlayer != null) {
            currentPlayer.pause();
        } else {
            // Fan-out reaches only tasks that are connected and have a player. With an empty pool
            // nothing happens.
            List<BaseConnectTask> devList = servicePool.getConnectTasks();
            //Sent to other devices at the same time
            for (int i = 0; i < devList.size(); i++) {
                if (devList.get(i).getPlayer() != null && devList.get(i).isConnected()) {
                    devList.get(i).getPlayer().pause();
                }
            }
        }
    }

    @Override

    public void resume() {
        //restore
        if (currentPlayer != null) {
            currentPlayer.resume();
        } else {
            //Sent to other devices at the same time
            List<BaseConnectTask> devList = servicePool.getConnectTasks();
            // Fan-out uses the same filter as pause: a player and a live connection on the task.
            for (int i = 0; i < devList.size(); i++) {
                if (devList.get(i).getPlayer() != null && devList.get(i).isConnected()) {
                    devList.get(i).getPlayer().resume();
                }
            }
        }
    }

    @Override
    public void seekTo(int seconds) {
        //Set the playback progress sec
        if (currentPlayer != null) {
            // The seconds value is passed through unchanged; no range check happens here.
            currentPlayer.seekTo(seconds);
        } else {
            //Sent to other devices at the same time
            List<BaseConnectTask> devList = servicePool.getConnectTasks();
            for (int pos = 0; pos < devList.size(); pos++) {
                if (devList.get(pos).getPlayer() != null && devList.get(pos).isConnected()) {
                    devList.get(pos).getPlayer().seekTo(seconds);
                }
            }
        }

    }


    @Override
    public void setVolume(int volume) {
        //set volume
        if (currentPlayer != null) {
            // The volume is passed as given and is not clamped at this level.
            currentPlayer.setVolume(volume);
        } else {
            //Sent to other devices at the same time
            List<BaseConnectTask> devList = servicePool.getConnectTasks();
            for (int pos = 0; pos < devList.size(); pos++) {
                if (devList.get(pos).getPlayer() != null && devList.get(pos).isConnected()) {
                    devList.get(pos).getPlayer().setVolume(volume);
                }
            }
        }
    }

    @Override
    public void addVolume() {
        if (currentPlayer != null) {
            // Each receiving player steps its own volume, so devices at different levels stay
            // different after the step.
            currentPlayer.addVolume();
        } else {
            //Sent to other devices at the same time
            List<BaseConnectTask> devList = servicePool.getConnectTasks();
            for (int pos = 0; pos < devList.size(); pos++) {
                if (devList.get(pos).getPlayer() != null && devList.get(pos).isConnected()) {
                    devList.get(pos).getPlayer().addVolume();
                }
            }
        }
    }

    @Override
    public void subVolume() {
        if (currentPlayer != null) {
            currentPlayer.subVolume();
        } else {
            //Sent to other devices at the same time
            List<BaseConnectTask> devList = servicePool.getConnectTasks();
            for (int pos = 0; pos < devList.size(); pos++) {
                if (devList.get(pos).getPlayer() != null && devList.get(pos).isConnected()) {
                    devList.get(pos).getPlayer().subVolume();
                }
            }
        }
    }


    @Override
    public void stop() {
        // stop
        if (currentPlayer != null) {
            // stop ends playback only; connections, the pool and the media server stay up until
            // release.
            currentPlayer.stop();
        } else {
            // Sent to other devices at the same time
            List<BaseConnectTask> devList = servicePool.getConnectTasks();
            for (int pos = 0; pos < devList.size(); pos++) {
                if (devList.get(pos).getPlayer() != null && devList.get(pos).isConnected()) {
                    devList.get(pos).getPlayer().stop();
                }
            }
        }
    }

    @Override
    public void release() {
        //release
        if (currentPlayer != null) {
            currentPlayer.stop();
        }
        PublicCastClient.getInstance().release();
        // The cast client and local media server are shut down before the tasks, so local items
        // can no longer be served after release.
        LocalMediaServer.getInstance().stopServer();
        // A copy: each task takes itself out of the pool as it is released.
        List<BaseConnectTask> taskList = new CopyOnWriteArrayList<>(servicePool.getConnectTasks());
        for (int i = 0; i < taskList.size(); i++) {
            if (taskList.get(i) != null) {
                taskList.get(i).release();
            }
        }
    }


    @Override
    public void sendRelevantInfo(int type, Object... arg) {
        // Info goes to every task that has a sender, whatever its connection state, with null as
        // the first argument.
        List<BaseConnectTask> devList = servicePool.getConnectTasks();
        if (devList != null) {
            for (BaseConnectTask task : devList) {
                if (task.infoSender != null) {
                    task.infoSender.sendRelevantInfo(null, type, arg);
                }
            }
        }
    }

    @Override
    public void setRelevantInfoListener(IRelevantInfoListener iRelevantInfoListener) {
        //Listening for related messages
        this.relevantInfoListener = iRelevantInfoListener;
    }

    @Override
    public boolean isSupportDanmuku() {
        // This test is narrower than isDanmakuPlayer: only LelinkPlayerControl counts, and a
        // PlayerControl alone gives false.
        if (currentPlayer instanceof LelinkPlayerControl) {
            return true;
        }
        if (servicePool.getConnectTasks() != null && servicePool.getConnectTasks().size() > 0) {
            for (int i = 0; i < servicePool.getConnectTasks().size(); i++) {
                BaseLelinkPlayer devPlayer = servicePool.getConnectTasks().get(i).getPlayer();
                if (devPlayer instanceof LelinkPlayerControl) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean disConnect(LelinkServiceInfo lelinkServiceInfo) {
        // A null device returns false without touching the pool.
        if (lelinkServiceInfo == null) {
            return false;
        }
        try {
            List<BaseConnectTask> devList = servicePool.getConnectTasks();
            if (devList != null && devList.size() > 0) {
                for (int pos = 0; pos < devList.size(); pos++) {
                    // Only the first matching task is disconnected, and the caller's info object
                    // is marked as not connected. The result is false when nothing matches or an
                    // exception is logged.
                    if (servicePool.isSameDevice(devList.get(pos).getServiceInfo(), lelinkServiceInfo, false)) {
                        devList.get(pos).disconnect();
                        lelinkServiceInfo.setConnect(false);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return false;
    }

    @Override
    public synchronized List<LelinkServiceInfo> getConnectLelinkServiceInfos() {
        // Builds a new list on each call. It includes every non-null task's service info whether
        // or not the task is connected.
        List<BaseConnectTask> devList = servicePool.getConnectTasks();
        List<LelinkServiceInfo> result = new CopyOnWriteArrayList<>();
        if (devList != null) {
            for (int i = 0; i < devList.size(); i++) {
                if (devList.get(i) != null) {
                    result.add(devList.get(i).serviceInfo);
                }
            }
        }
        return result;
    }

    @Override
    public void setConnectListener(IConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    /**
     * 连接指定的设备
     */
    @Override
    public void connect(LelinkServiceInfo lelinkServiceInfo) {
        if (lelinkServiceInfo == null) {
            throw new IllegalArgumentException("LelinkServiceInfo can't be null");
        }
        Logger.info(TAG, "connect service info:" + lelinkServiceInfo);
        // The cast client is reset, and the current player and device are cleared, so control
        // calls fan out until setDataSource chooses a device.
        PublicCastClient.getInstance().reset();
        currentPlayer = null;
        currentDevice = null;
        LinkServiceController controller = new LinkServiceController(appContext);
        controller.setServiceInfo(lelinkServiceInfo);
        controller.setRelevantInfoListener(relevantInfoListener);
        // The caller's listener is passed directly, so unlike the setDataSource path, a successful
        // connection here does not start playback by itself.
        controller.setConnectListener(connectListener);
        controller.connect();
        // The flag is set after the connect request, and it makes the next local-media
        // setDataSource restart the media server.
        pendingConnect = true;
    }

    @Override
    public void sendDanmaku(Object danmakuBean) {
        if (null == danmakuBean) {
            throw new IllegalArgumentException("DanmakuBean can't not be null");
        }
        // currentPlayer is used only if it is a LelinkPlayerControl. Otherwise the bean goes to
        // every pooled LelinkPlayerControl, connected or not.
        if (currentPlayer != null && currentPlayer instanceof LelinkPlayerControl) {
            currentPlayer.sendDanmaku(danmakuBean);
            return;
        }
        List<BaseConnectTask> devList = servicePool.getConnectTasks();
        for (BaseConnectTask task : devList) {
            if (task.getPlayer() != null && task.getPlayer() instanceof LelinkPlayerControl) {
                task.getPlayer().sendDanmaku(danmakuBean);
            }
        }
    }

    @Override
    public void sendDanmakuProperty(DanmakuPropertyBean danmakuBean) {
        if (null == danmakuBean) {
            throw new IllegalArgumentException("DanmakuBean can't not be null");
        }
        // This uses the same routing as sendDanmaku, so a PlayerControl currentPlayer does not
        // stop the fan-out.
        if (currentPlayer != null && currentPlayer instanceof LelinkPlayerControl) {
            currentPlayer.sendDanmakuProperty(danmakuBean);
            return;
        }
        List<BaseConnectTask> devList = servicePool.getConnectTasks();
        for (BaseConnectTask task : devList) {
            if (task.getPlayer() != null && task.getPlayer() instanceof LelinkPlayerControl) {
                task.getPlayer().sendDanmakuProperty(danmakuBean);
            }
        }
    }

    @Override
    public boolean canPlayLocalPhoto(LelinkServiceInfo lelinkServiceInfo) {
        return isLocalPlayable(lelinkServiceInfo);
    }

    private BaseConnectTask findDevice(LelinkServiceInfo lelinkServiceInfo) {
        // Unlike the other lookups this passes true to isSameDevice. It returns the first match,
        // skips tasks with no service info, and gives null on no match or a logged exception.
        try {
            List<BaseConnectTask> devList = servicePool.getConnectTasks();
            for (int i = 0; i < devList.size(); i++) {
                if (devList.get(i).getServiceInfo() == null) {
                    continue;
                }
                if (servicePool.isSameDevice(lelinkServiceInfo, devList.get(i).getServiceInfo(), true)) {
                    Logger.debug(TAG, lelinkServiceInfo.toString() + " devList : " + devList.get(i).getServiceInfo().toString());
                    return devList.get(i);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return null;

    }

    @Override
    public boolean canPlayLocalVideo(LelinkServiceInfo lelinkServiceInfo) {
        return isLocalPlayable(lelinkServiceInfo);
    }

    @Override
    public boolean canPlayLocalAudio(LelinkServiceInfo lelinkServiceInfo) {
        return isLocalPlayable(lelinkServiceInfo);
    }

    @Override
    public boolean canPlayOnliePhoto(LelinkServiceInfo lelinkServiceInfo) {
        // The photo flag defaults to false. Then only DLNA or danmaku-capable players pass; a true
        // flag lets any found device with a player pass.
        boolean supportPhoto = Preference.getInstance().get("key_support_pic", false);
        return isOnlinePlayable(lelinkServiceInfo, supportPhoto);
    }

    @Override
    public boolean canPlayOnlieVideo(LelinkServiceInfo lelinkServiceInfo) {
        // Video always passes true, so any found device with a player qualifies.
        return isOnlinePlayable(lelinkServiceInfo, true);
    }

    @Override
    public boolean canPlayOnlieAudio(LelinkServiceInfo info) {
        boolean supAudio = Preference.getInstance().get("key_support_audio", false);
        return isOnlinePlayable(info, supAudio);
    }

    @Override
    public boolean canPlayScreen(LelinkServiceInfo lelinkServiceInfo) {
        if (lelinkServiceInfo != null) {
            // Only devices whose player is a PlayerControl or LelinkPlayerControl can take screen
            // items.
            BaseConnectTask device = findDevice(lelinkServiceInfo);
            if (device != null && device.getPlayer() != null && isDanmakuPlayer(device.getPlayer())) {
                return true;
            }
        }
        return false;
    }

    private boolean isLocalPlayable(LelinkServiceInfo lelinkServiceInfo) {
        if (lelinkServiceInfo != null) {
            BaseConnectTask devSession = findDevice(lelinkServiceInfo);
            // Local media needs a DLNA player or a danmaku-capable player on the found device; a
            // device with no player gives false.
            if (devSession != null && devSession.getPlayer() != null &&
                    (devSession.getPlayer() instanceof DlnaPlayerControl || isDanmakuPlayer(devSession.getPlayer()))) {
                return true;
            }
        }
        return false;
    }

    private boolean isOnlinePlayable(LelinkServiceInfo lelinkServiceInfo, boolean isSupport) {
        if (lelinkServiceInfo != null) {
            BaseConnectTask devSession = findDevice(lelinkServiceInfo);
            if (devSession != null && devSession.getPlayer() != null) {
                // With support flagged, any player is enough. Otherwise the player must be DLNA or
                // danmaku-capable, and a missing device or player gives false.
                if (isSupport) {
                    return true;
                } else {
                    if (isDanmakuPlayer(devSession.getPlayer()) ||
                            devSession.getPlayer() instanceof DlnaPlayerControl) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isDanmakuPlayer(BaseLelinkPlayer lelinkPlayer) {
        // A null player gives false, because instanceof is false for null.
        if (lelinkPlayer instanceof PlayerControl || lelinkPlayer instanceof LelinkPlayerControl) {
            return true;
        } else {
            return false;
        }
    }
}
