/*
 * Screen-mirroring player that casts the device screen either to one receiver through
 * MirrorManagerImpl or to many receivers at once through an RtspManager distributor. For one
 * receiver, start() runs either at once or, in conference mode, after staff info sent over the
 * passthrough channel is answered; either way it leads through postStartMirror and
 * checkPermissionAndStart into prepareMirror. For many receivers, setOption codes feed device
 * lists, raw frames and audio into the distributor, and start() switches to startDistribute once
 * distributeStarted is set. The flags conferenceStarted and distributeStarted are shared by both
 * routes and decide which one start, stop, pause and release act on. setDataSource (and, in
 * conference mode, connect) must come before start.
 */
package com.hpplay.sdk.source.mirror;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.hpplay.sdk.source.api.IConferenceMirrorListener;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkPlayer;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.api.InteractiveAdListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.bean.DanmakuPropertyBean;
import com.hpplay.sdk.source.bean.MirrorInfoBean;
import com.hpplay.sdk.source.bean.StaffBean;
import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.mirror.control.MirrorConnectionTask;
import com.hpplay.sdk.source.mirror.control.MirrorPlayer;
import com.hpplay.sdk.source.mirror.distribute.MirrorFrame;
import com.hpplay.sdk.source.mirror.distribute.RtspManager;
import com.hpplay.sdk.source.protocol.MirrorDevice;
import com.hpplay.sdk.source.protocol.PassthroughChannel;
import com.hpplay.sdk.source.protocol.RequestBuilder;
import com.hpplay.sdk.source.protocol.ResponseCallback;
import com.hpplay.sdk.source.util.ChannelOptions;
import com.hpplay.sdk.source.util.DeviceConfig;
import com.hpplay.sdk.source.util.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LelinkMirrorPlayer implements ILelinkPlayer {

    private static final int DEFAULT_PORT = 1234;
    /**
     * Drives the single-receiver mirror; its events arrive through conferenceListener, installed
     * in setPlayerListener, and not at the caller's listener directly.
     */
    public MirrorManagerImpl mirrorManager;
    private BrowserInfo browseInfo;
    private LelinkPlayerInfo playerInfo;
    private String mirrorUri;
    private IConnectListener connectListener;
    private ILelinkPlayerListener playerListener;
    private static final String TAG = "LelinkMirrorPlayer";
    /**
     * True from conferenceListener.onStart until onStop or stop(); while set, connect,
     * setDataSource and start() return without doing anything, unless distribution is on.
     */
    private boolean conferenceStarted = false;
    /**
     * Closed on every connect, on conference stop and in stop(); in conference mode start() sends
     * the staff info over it.
     */
    private PassthroughChannel protocolClient;
    /**
     * Used only by sendRelevantRequest and resultCallback; it reconnects for each request and
     * disconnects once the answer arrives.
     */
    private MirrorDevice requestSender = new MirrorDevice();
    /**
     * Replaced with a fresh id each time postStartMirror's runnable runs, and null until then; it
     * is carried into the mirror info, every connection task, the request header and error
     * reports.
     */
    private String sessionId;
    private Context context;
    /**
     * Created lazily by the first startDistribute and then reused, so later distribution starts
     * only restart it.
     */
    private RtspManager mirrorController;
    /**
     * Serves as the message queue for start steps: postStartMirror, resultCallback and
     * startDistribute all post work to it.
     */
    private ConferenceHandler mirrorHandler;
    /**
     * Connection tasks built by updateDevices; startDistribute and TYPE_START updates pass this
     * list to mirrorController.addClients.
     */
    private List<MirrorPlayer> mirrorDevices = new ArrayList<>();
    /**
     * Set by option 1048597 or a TYPE_START update and never cleared here; once set, start() goes
     * to distribution, stop() and release() stop the distributor, and onMirrorError skips its data
     * report.
     */
    private boolean distributeStarted;
    /**
     * When true, a new distributor is built on mediaProjection and startDistribute does nothing
     * until option 1048613 has supplied one.
     */
    private boolean useMediaProjection;
    private MediaProjection mediaProjection;
    /**
     * Read from preferences under KEY_HAS_WINDOW_PERMISSION on Android M and above; prepareMirror
     * only runs when the stored value is true.
     */
    private boolean hasWindowPermission;
    private SharedPreferences preferences;
    public static final String KEY_HAS_WINDOW_PERMISSION = "key_has_window_permiss";

    public LelinkMirrorPlayer(Context context) {
        this.context = context;
        mirrorManager = new MirrorManagerImpl(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Logger.i(TAG, "LelinkMirrorPlayer");
        // The channel must exist before the handler is built, because the handler gets it along
        // with this player.
        protocolClient = new PassthroughChannel();
        mirrorHandler = new ConferenceHandler(context, protocolClient, this);
    }

    @Override
    public void connect(LelinkServiceInfo info) {
        if (conferenceStarted) {
            return;
        }
        // A null info is ignored; otherwise the previous passthrough connection is closed before
        // the new target is set.
        if (info != null) {
            if (protocolClient != null) {
                protocolClient.close();
            }
            if (DeviceConfig.isConferenceMode()) {
                // In conference mode the handler keeps the target and start() later reads it from
                // mirrorHandler.getBrowserInfo().
                mirrorHandler.connect(info);
            } else {
                // Outside conference mode the target is taken straight from the service info,
                // looked up with the key 1.
                browseInfo = info.getBrowserInfos().get(1);
            }
        }
    }

    @Override
    public boolean disConnect(LelinkServiceInfo info) {
        return false;
    }

    @Override
    public List<LelinkServiceInfo> getConnectLelinkServiceInfos() {
        return null;
    }

    @Override
    public void setConnectListener(IConnectListener listener) {
        // The handler gets the same listener so conference connection events reach the caller too.
        connectListener = listener;
        if (mirrorHandler != null) {
            mirrorHandler.setConnectListener(connectListener);
        }
    }

    @Override
    public void setPlayerListener(ILelinkPlayerListener listener) {
        playerListener = listener;
        // The manager gets the internal relay and not the caller's listener, so conferenceStarted
        // is updated before each event is passed on.
        mirrorManager.setPlayerListener(conferenceListener);
        if (mirrorHandler != null) {
            mirrorHandler.setPlayerListener(playerListener);
        }
    }

    /**
     * Relays mirror events from mirrorManager to playerListener and keeps conferenceStarted in
     * step with the mirror's state.
     */
    IConferenceMirrorListener conferenceListener = new IConferenceMirrorListener() {
        @Override
        public void onStart() {
            super.onStart();
            conferenceStarted = true;
            if (playerListener != null) {
                playerListener.onStart();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            // Clearing the flag lets connect, setDataSource and start() work again, and the
            // passthrough channel is closed with the mirror.
            conferenceStarted = false;
            if (playerListener != null) {
                playerListener.onStop();
            }
            if (protocolClient != null) {
                protocolClient.close();
            }
        }

        @Override
        public void onError(int what, int extra, String resultString) {
            super.onError(what, extra, resultString);
            // The three-argument form only reaches listeners that implement the conference
            // interface; other listeners get nothing for this call.
            if (playerListener != null && playerListener instanceof IConferenceMirrorListener) {
                ((IConferenceMirrorListener) playerListener).onError(what, extra, resultString);
            }
        }

        @Override
        public void onError(int what, int extra) {
            super.onError(what, extra);
            if (playerListener != null) {
                playerListener.onError(what, extra);
            }
        }

        @Override
        public void onAction(int type, int extra, String msg) {
        }
    };

    @Override
    public void setDataSource(LelinkPlayerInfo info) {
        // A running conference keeps the data source it started with.
        if (conferenceStarted) {
            return;
        }
        playerInfo = info;
    }

    @Override
    public void setOption(int optionType, Object... value) {
        // Each code expects its own arguments in value; codes that are not listed are ignored.
        switch (optionType) {
            case 1048597:
                distributeStarted = true;
                break;
            case 1048595:
                // value[0] must be a byte array; it goes only to an existing audio distributor.
                if (mirrorController != null && mirrorController.getDistributor().getAudioDistributor() != null) {
                    mirrorController.getDistributor().getAudioDistributor().sendAudio((byte[]) value[0]);
                }
                break;
            case 1048596:
                // Needs at least one argument; the arguments are passed to the handler as they
                // are.
                if (mirrorHandler != null && value != null && value.length > 0) {
                    mirrorHandler.sendDevicesMode2(value);
                }
                break;
            case 1048598:
                Logger.i(TAG, " EXE IAPI.OPTION_16 ");
                // 群控镜像接收设备列表
                updateDevices(value);
                break;
            // value[0] is a ByteBuffer of frame data and value[1] a Long timestamp; frames are
            // dropped until the distributor reports ready.
            case 1048599:
                //传递镜像数据
                if (mirrorController != null && mirrorController.getDistributor().isDistributorReady()) {
                    MirrorFrame frame = new MirrorFrame();
                    ByteBuffer bf = (ByteBuffer) value[0];
                    // Copying the remaining bytes gives the frame its own array; bf.get moves the
                    // caller's buffer position to its limit.
                    byte[] b = new byte[bf.remaining()];
                    bf.get(b);
                    frame.buffer = ByteBuffer.wrap(b);
                    // The timestamp is scaled by 1000, so 40 becomes 40000.
                    frame.timestamp =  ((Long)value[1]) * 1000;
                    mirrorController.getDistributor().getDistributor().offerFrame(frame);
                    // Devices that became valid are reported once, on the next frame, and the list
                    // is then cleared so the same devices are not reported again.
                    if (mirrorController.getValidDevs().size() > 0) {
                        Logger.i(TAG, "start callback connect success devs");
                        List<String> connectedDevs = new ArrayList<>();
                        connectedDevs.addAll(mirrorController.getValidDevs());
                        if (playerListener != null && playerListener instanceof IConferenceMirrorListener) {
                            ((IConferenceMirrorListener) playerListener).onConnectedDevs(connectedDevs);
                        }
                        mirrorController.getValidDevs().clear();
                    }
                }
                break;
            case 1048608:
                // Same checks as the 1048596 case, but the arguments go to the third mode sender.
                if (mirrorHandler != null && value != null && value.length > 0) {
                    mirrorHandler.sendDevicesMode3(value);
                }
                break;
            case 1048609:
                //群控分发设备列表
                if (mirrorController != null && mirrorController.getDistributor() != null) {
                    // Reports the distributor's current receivers; nothing is sent before a
                    // distributor exists.
                    List<MirrorPlayer> devs = mirrorController.getDistributor().getDevices();
                    if (playerListener != null && playerListener instanceof IConferenceMirrorListener) {
                        ((IConferenceMirrorListener) playerListener).onDistributeDevs(devs);
                    }
                }
                break;
            case 1048613:
                //传递MediaProjection
                if (value != null && value.length > 0 && value[0] instanceof MediaProjection) {
                    mediaProjection = (MediaProjection) value[0];
                }
                break;
            case 1048614:
                //传递useMediaProjection
                if (value != null && value.length > 0 && value[0] instanceof Boolean) {
                    useMediaProjection = (boolean) value[0];
                }
                break;
        }
    }

    /**
     * Each argument must be a LelinkServiceInfo, otherwise the cast throws; the handler turns them
     * into the JSON array that updateDevices parses.
     */
    private void sendDeviceList(int type, Object... value) {
        List<LelinkServiceInfo> infos = new ArrayList<>();
        for (int i = 0; i < value.length; i++) {
            infos.add((LelinkServiceInfo) value[i]);
        }
        String devicesJson = mirrorHandler.devicesToJson(infos);
        updateDevices(devicesJson, type);
    }

    /**
     * Values for the second argument of updateDevices: TYPE_START also launches distribution,
     * TYPE_IP only changes addresses, and TYPE_UPDATE just rebuilds the list.
     */
    public static final int TYPE_UPDATE = 1;
    public static final int TYPE_START = 2;
    public static final int TYPE_IP = 3;


    private void updateDevices(Object... value) {
        // Malformed input leaves no devices. The expected input is a JSON array string followed
        // by an Integer type.
        if (value == null || !(value[0] instanceof String) || !(value[1] instanceof Integer)) {
            mirrorDevices.clear();
            return;
        }
        String deviceList = (String) value[0];
        int type = (int) value[1];
        // TYPE_IP keeps the list, so a later start hands the same devices over again.
        if (type != TYPE_IP) {
            mirrorDevices.clear();
        }
        Logger.d(TAG, "start update dev " + deviceList + " msgType " + type);
        try {
            MirrorConnectionTask connectionTask;
            // Each element must be an object with "ip", and for all types except TYPE_IP also
            // "port"; any parse error ends the loop, leaving the devices added so far.
            JSONArray jsonArray = new JSONArray(deviceList);
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    String ip = jsonObject.getString("ip");
                    if (type == TYPE_IP) {
                        // Address updates only reach a running distributor and add no task to the
                        // list.
                        if (mirrorController != null && mirrorController.running) {
                            mirrorController.getDistributor().updateDevice(ip);
                        }

                    } else {
                        String port = jsonObject.getString("port");
                        // The same port is stored under both "raop" and "lelinkport", and "vv" is
                        // fixed at "2".
                        BrowserInfo browserInfo = new BrowserInfo(1, 6);
                        browserInfo.setIp(ip);
                        Map<String, String> map = new HashMap<>();
                        map.put("raop", port);
                        map.put("lelinkport", port);
                        map.put("vv", "2");
                        browserInfo.setExtras(map);
                        // Every task gets a fixed 1920x1080 size, a new timestamp uri and the
                        // current sessionId.
                        connectionTask = new MirrorConnectionTask(context, browserInfo, 1920, 1080,
                                ChannelOptions.newTimestamp(), true, false, sessionId);
                        mirrorDevices.add(connectionTask);
                    }
                }
            }
            if (type == TYPE_START && mirrorController != null && mirrorController.running) {
                mirrorController.addClients(mirrorDevices);
                synchronized (mirrorController.getLock()) {
                    mirrorController.getLock().notify();
                }
            } else if (type == TYPE_START) {
                distributeStarted = true;
                startDistribute();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void start() {
        // Distribution is checked first, so it restarts even while a conference is marked as
        // running.
        if (distributeStarted) {
            startDistribute();
            return;
        }
        if (conferenceStarted) {
            return;
        }
        if (DeviceConfig.isConferenceMode()) {
            if (protocolClient != null) {
                // A new mirror uri is made on every conference start, before the target check,
                // even when that check then stops the start.
                mirrorUri = ChannelOptions.newTimestamp();
                Logger.i(TAG, "CreateUtil createMirrorUri " + mirrorUri);
                if (mirrorHandler.getBrowserInfo() == null) {
                    return;
                }
                browseInfo = mirrorHandler.getBrowserInfo();
                StaffBean bean = new StaffBean();
                // playerInfo must already be set here; options 65544 and 65545 are turned into
                // strings only when present.
                if (playerInfo.getOption(65544) != null) {
                    bean.setJobNumber(playerInfo.getOption(65544) + "");
                }
                if (playerInfo.getOption(65545) != null) {
                    bean.setDepartment(playerInfo.getOption(65545) + "");
                }
                bean.mirrorUri = mirrorUri;
                protocolClient.setRelevantInfoListener(relevantInfoListener);
                // Sends the staff info as type 7; the mirror starts only when relevantInfoListener
                // receives the type 7 result.
                protocolClient.sendRelevantInfo(relevantInfoListener, 7, new Object[]{bean});
            }
            return;
        }
        postStartMirror();
    }

    /**
     * Handles passthrough answers: type 7 continues the conference start, and type 9 carries a
     * "data" array whose entries are passed one by one to onAction.
     */
    IRelevantInfoListener relevantInfoListener = new IRelevantInfoListener() {
        @Override
        public void onSendRelevantInfoResult(int type, String info) {
            Logger.d(TAG, " passthrough result : " + info);
            if (type == 7) {
                postStartMirror();
            } else if (type == 9) {
                Logger.d(TAG, " RELEVANCE_LEBO_DATA : " + info);
                try {
                    JSONObject jsonObject = new JSONObject(info);
                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                    if (null == jsonArray || jsonArray.length() <= 0) {
                        Logger.i(TAG, "onSendRelevantInfoResult jsonArray is emtpy");
                        return;
                    }
                    if (!(playerListener instanceof IConferenceMirrorListener)) {
                        Logger.i(TAG, "onSendRelevantInfoResult mLelinkPlayerListener not instanceof IConferenceMirrorListener");
                        return;
                    } else {
                        int length = jsonArray.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject object = jsonArray.optJSONObject(i);
                            // Missing fields fall back to 0 for status and extra and to an empty
                            // string for ip.
                            int status = object.optInt("status");
                            int extra = object.optInt("extra");
                            String ip = object.optString("ip");
                            ((IConferenceMirrorListener) playerListener).onAction(status, extra, ip);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        }

    };

    private void startDistribute() {
        // An existing distributor is restarted on the handler; otherwise a new one is built and
        // started at once.
        if (mirrorDevices == null) {
            return;
        }
        Logger.i(TAG, ">>>>>>>>  startDistribute");
        if (mirrorController != null) {
            applyBitrateAndResolution();
            // Clearing the queue first means repeated calls within 500 ms leave only the last
            // restart; it also drops any other pending posts such as postStartMirror's runnable.
            mirrorHandler.removeCallbacksAndMessages(null);
            mirrorHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After the delay the distributor is reset, gets the current device list and
                    // its waiting thread is woken.
                    mirrorController.clearForRestart();
                    mirrorController.addClients(mirrorDevices);
                    synchronized (mirrorController.getLock()) {
                        mirrorController.getLock().notify();
                    }
                }
            }, 500);

        } else {
            if (useMediaProjection) {
                if (mediaProjection == null) {
                    return;
                }
                // Without mediaProjection the distributor is not created, so a later start() tries
                // again.
                mirrorController = new RtspManager(playerListener, true, mediaProjection, context);
                applyBitrateAndResolution();
            } else {
                mirrorController = new RtspManager(playerListener, true);
            }
            mirrorController.addClients(mirrorDevices);
            mirrorController.start();
        }
    }

    private void applyBitrateAndResolution() {
        // Skipped quietly when no data source or distributor exists yet.
        if (playerInfo == null || mirrorController == null || mirrorController.getDistributor() == null) {
            return;
        }
        mirrorController.getDistributor().setBitrateLevel(playerInfo.getBitRateLevel());
        mirrorController.getDistributor().setResolutionLevel(playerInfo.getResolutionLevel());
    }

    public void prepareMirror() {
        if (mirrorManager != null) {
            // Needs playerInfo; resolution and bitrate are applied before startMirror so the
            // encoder opens with them.
            mirrorManager.setResolutionLevel(playerInfo.getResolutionLevel());
            mirrorManager.setBitrateLevel(playerInfo.getBitRateLevel());
            MirrorInfoBean info = new MirrorInfoBean();
            info.setAudioEnable(playerInfo.isMirrorAudioEnable());
            info.setSessionId(sessionId);
            info.setmUri(mirrorUri);
            mirrorManager.startMirror(playerInfo.getIntent(), browseInfo, info);
        } else {
            Logger.w(TAG, "prepareMirror error,LelinkMirrorManager is null");
            // Reached only when the manager is missing; the error goes through onMirrorError so it
            // is reported and passed on.
            onMirrorError(211000, 211001);
        }
    }

    private void postStartMirror() {
        mirrorHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "start mirror");
                // The session id is renewed before the checks, so an aborted start still replaces
                // it.
                sessionId = ChannelOptions.createSessionId();
                // A start without a data source, capture intent or target ends here with no
                // callback.
                if (playerInfo == null || playerInfo.getIntent() == null || browseInfo == null) {
                    return;
                }
                checkPermissionAndStart();
            }
        });
    }

    private void checkPermissionAndStart() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            onMirrorError(211000,
                    211001);
            return;
        }
        // From Android M on, the mirror starts only if the stored permission flag is true;
        // otherwise nothing happens and no error is raised.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            prepareMirror();
        } else {
            hasWindowPermission = preferences.getBoolean(KEY_HAS_WINDOW_PERMISSION, false);
            if (hasWindowPermission) {
                prepareMirror();
            }
        }
    }

    private void sendRelevantRequest() {
        requestSender.disconnect();
        // Connects to the target's ip and port and sends the info request only when the connection
        // result is "success".
        requestSender.connect(browseInfo.getIp(), browseInfo.getPort(), new MirrorDevice.ProtocolResultCallback() {
            @Override
            public void onResult(String result) {
                if (TextUtils.equals(result, "success")) {
                    String req = buildHappyCastRequest(new RequestBuilder().createInfoRequest(), 0);
                    Logger.d(TAG, "--->" + req);
                    requestSender.send(resultCallback, new byte[][]{req.getBytes()});
                }
            }
        });
    }

    /**
     * Handles the info answer: a response containing "200" has its "vv" value stored in the
     * target's extras, and either way the permission check and start are posted.
     */
    ResponseCallback resultCallback = new ResponseCallback() {
        @Override
        public void onResult(String data) {
            try {
                requestSender.disconnect();
                Logger.i(TAG, "--->" + data);
                if (!TextUtils.isEmpty(data)) {
                    if (data.contains("200")) {
                        String vv = parseVvFromPlist(data.getBytes());
                        Logger.i(TAG, "vv =================--->" + vv);
                        browseInfo.getExtras().put("vv", vv);
                    }
                }
                if (mirrorHandler != null) {
                    mirrorHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkPermissionAndStart();
                        }
                    });
                }

            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    };

    public String parseVvFromPlist(byte[] data) {
        try {
            String content = new String(data);
            Logger.i(TAG, content);
            NSDictionary nsDict;
            // The bytes pass through HapplayUtils.removeHeader before parsing; the parsed root
            // must be a dictionary.
            nsDict = (NSDictionary) PropertyListParser.parse(HapplayUtils.removeHeader(content.getBytes()));
            // A missing key, or any exception such as a failed parse or a root that is not a
            // dictionary, gives an empty string.
            if (null == nsDict || !nsDict.containsKey("vv")) {
                return "";
            } else {
                return nsDict.get("vv").toString();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            return "";
        }
    }

    private void onMirrorError(final int what, final int extra) {
        // The data report is sent only for single-receiver mirroring; the listener is told in both
        // cases.
        if (!distributeStarted) {
            SourceDataReport.getInstance().onMirrorSend(sessionId, mirrorUri, 1, 0, String.valueOf(extra), null);
        }
        if (playerListener != null) {
            playerListener.onError(what, extra);
        }
    }

    @Override
    public void pause() {
        // The choice depends on whether a distributor exists, not on distributeStarted.
        if (mirrorController != null && mirrorController.getDistributor() != null) {
            // The distribution, which resume() resumes.
            mirrorController.getDistributor().pause();
        } else {
            pauseMirror();
        }
    }

    @Override
    public void resume() {
        if (mirrorController != null && mirrorController.getDistributor() != null) {
            mirrorController.getDistributor().resumeWork();
        } else {
            // The single-receiver mirror that pause() paused.
            restartEncoder();
        }
    }

    @Override
    public void seekTo(int msec) {
    }

    @Override
    public void addVolume() {
    }

    @Override
    public void subVolume() {
    }

    @Override
    public void setVolume(int percent) {
    }

    @Override
    public void stop() {
        conferenceStarted = false;
        Logger.i(TAG, "  mirror player stop ");
        // The distributor is stopped only when distribution was started; distributeStarted stays
        // set, so the next start() returns to distribution.
        if (distributeStarted && mirrorController != null) {
            mirrorController.stopDistributor();
        }
        if (playerListener != null) {
            // The caller gets onStop here directly, before the single-receiver mirror is stopped.
            playerListener.onStop();
        }
        if (mirrorManager != null) {
            mirrorManager.stopMirror();
        }
        if (protocolClient != null) {
            protocolClient.close();
        }
    }

    @Override
    public boolean canPlayLocalPhoto(LelinkServiceInfo info) {
        return false;
    }

    @Override
    public boolean canPlayLocalVideo(LelinkServiceInfo info) {
        return false;
    }

    @Override
    public boolean canPlayLocalAudio(LelinkServiceInfo info) {
        return false;
    }

    @Override
    public boolean canPlayOnliePhoto(LelinkServiceInfo info) {
        return false;
    }

    @Override
    public boolean canPlayOnlieVideo(LelinkServiceInfo info) {
        return false;
    }

    @Override
    public boolean canPlayOnlieAudio(LelinkServiceInfo info) {
        return false;
    }

    @Override
    public boolean canPlayScreen(LelinkServiceInfo info) {
        return false;
    }

    @Override
    public void sendDanmaku(Object msgDanmu) {

    }

    @Override
    public void sendDanmakuProperty(DanmakuPropertyBean danmakuProperty) {

    }

    @Override
    public boolean isSupportDanmuku() {
        return false;
    }

    @Override
    public void setInteractiveAdListener(InteractiveAdListener listener) {

    }

    @Override
    public void onAdShow(AdInfo info, int adId) {

    }

    @Override
    public void onAdClosed(AdInfo info, int adId, int action) {

    }

    @Override
    public void release() {
        // The distributor's task is stopped only when distribution was started; pending handler
        // work is dropped before the handler is released.
        if (distributeStarted && mirrorController != null) {
            mirrorController.stopTask();
        }

        if (mirrorHandler != null) {
            mirrorHandler.removeCallbacksAndMessages(null);
            mirrorHandler.release();
        }
    }
 
    @Override
    public void sendRelevantInfo(int type, Object... values) {
    }

    @Override
    public void setRelevantInfoListener(IRelevantInfoListener listener) {

    }


    /**
     * 暂停投屏
     *
     */
    public void pauseMirror() {
        // Called by pause() when no distributor exists.
        if (mirrorManager != null) {
            Logger.i(TAG, "mirrorPause");
            mirrorManager.pauseMirror();
        }
    }

    /**
     * 继续投屏
     */
    public void restartEncoder() {
        // Called by resume() when no distributor exists.
        if (mirrorManager != null) {
            Logger.i(TAG, "restartEncoder");
            mirrorManager.resumeMirror();
        }
    }


    /**
     * Builds the request header from a fixed user agent, "0x" followed by the session MAC as
     * device id, the current sessionId, an octet-stream content type and the channel number as
     * text.
     */
    String buildHappyCastRequest(RequestBuilder builder, int channel) {
        return builder.begin().userAgent("HappyCast5,0/500.0").
                deviceId("0x" + Session.getInstance().getMac()).
                sessionId(sessionId).contentType("application/octet-stream").channel(channel + "").build(true);
    }
}
