/*
 * Runs a conference-style mirror connection on the main looper: it turns a target device into a
 * passthrough-channel address, connects to it, then sends a list of remote devices over that
 * channel and reports the outcome to the connect listener. A target with a pin code goes through
 * MSG_PIN_CODE and the PinCodeParser, whose result arrives in parceResultListener and leads to
 * connectChannel. A multi-service target with a master entry skips parsing and connects to the
 * master directly. Once the channel connects, MSG_CONNECTED sends the device list with mode 1, and
 * relevantInfoListener turns a successful send into onConnect. The fields serviceInfo,
 * remoteServiceInfos, browserInfo and mode are shared by these steps, and release clears the
 * channel and listeners.
 */
package com.hpplay.sdk.source.mirror;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.browse.api.IParceResultListener;
import com.hpplay.sdk.source.browse.api.LelinkMultiServiceInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.pincode.PinCodeParser;
import com.hpplay.sdk.source.browse.pincode.PinCodeRequest;
import com.hpplay.sdk.source.protocol.PassthroughChannel;
import com.hpplay.sdk.source.util.ChannelOptions;
import com.hpplay.sdk.source.util.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConferenceHandler extends Handler {
    private static final String TAG = "ConferenceHandler";
    private PassthroughChannel passthroughChannel;
    private static final int MSG_PIN_CODE = 100;
    private static final int MSG_CONNECTED = 101;
    private static final int MSG_SEND_DEVICES_MODE2 = 103;
    private static final int MSG_SEND_DEVICES_MODE3 = 105;
    private ILelinkPlayerListener playerListener;
    private IConnectListener connectListener;
    private PinCodeParser pinCodeParser;
    private LelinkMirrorPlayer mirrorPlayer;
    private String pinCode;
    private List<LelinkServiceInfo> remoteServiceInfos;
    private BrowserInfo browserInfo;
    private LelinkServiceInfo serviceInfo;
    private int mode;// sent along with the device list: 1, 2 or 3

    public ConferenceHandler(Context context, PassthroughChannel passthroughChannel, LelinkMirrorPlayer mirrorPlayer) {
        // Binding to the application's main looper makes handleMessage and every posted Runnable
        // run on the UI thread, whichever thread calls connect or fires the channel callbacks.
        super(context.getApplicationContext().getMainLooper());
        this.passthroughChannel = passthroughChannel;
        this.mirrorPlayer = mirrorPlayer;
        pinCodeParser = new PinCodeParser(context);
        // Instance field initializers run before the constructor body, so parceResultListener is
        // already assigned when it is handed to the parser here.
        pinCodeParser.setParceResultListener(parceResultListener);
    }

    private IParceResultListener parceResultListener = new IParceResultListener() {
        @Override
        public void onParceResult(int code, LelinkServiceInfo info) {
            // Only code 1 continues to a connection. Other codes report onDisconnect with 212010
            // and a distinct extra: 0 gives 212019, 2 gives 212018, and any other code gives
            // 212011.
            if (code == 1) {
                Map<Integer, BrowserInfo> browserInfos = info.getBrowserInfos();
                if (null != browserInfos && !browserInfos.isEmpty()) {
                    // Only the entry keyed 1 is used. A map that has entries but none under key 1
                    // still ends in a 212011 disconnect.
                    BrowserInfo browserInfo = browserInfos.get(1);
                    if (browserInfo != null) {
                        ConferenceHandler.this.browserInfo = browserInfo;
                        // This checks the target passed to connect, not the parsed info. For a
                        // plain LelinkServiceInfo, remoteServiceInfos keeps whatever it already
                        // held, such as a list from setDevices.
                        if (serviceInfo instanceof LelinkMultiServiceInfo) {
                            remoteServiceInfos = ((LelinkMultiServiceInfo) ConferenceHandler.this.serviceInfo).getRemoteLelinkServiceInfos();
                        }
                        connectChannel(info.getIp(), info.getPort());
                    } else {
                        Logger.warn(TAG, "onParceResult error：browserInfo is null");
                        if (connectListener != null) {
                            connectListener.onDisconnect(serviceInfo, 212010, 212011);
                        }
                    }
                } else {
                    Logger.warn(TAG, "onParceResult error：browserInfos is empty");
                    if (connectListener != null) {
                        connectListener.onDisconnect(serviceInfo, 212010, 212011);
                    }
                }
            } else if (code == 0) {
                if (connectListener != null) {
                    connectListener.onDisconnect(serviceInfo, 212010, 212019);
                }
            } else if (code == 2) {
                if (connectListener != null) {
                    connectListener.onDisconnect(serviceInfo, 212010, 212018);
                }
            } else {
                Logger.info(TAG, "onParceResult error：resultCode is error");
                if (connectListener != null) {
                    connectListener.onDisconnect(serviceInfo, 212010, 212011);
                }
            }
        }
    };

    public BrowserInfo getBrowserInfo() {
        return browserInfo;
    }

    @Override
    public void handleMessage(final Message msg) {
        // Each case sets mode before sending, because sendDeviceList sends mode with the list and
        // relevantInfoListener reads it later to decide whether to report onConnect.
        switch (msg.what) {
            case MSG_PIN_CODE:
                // msg.obj is the pin code string that connect queued.
                pinCode = msg.obj.toString();
                mode = 1;
                convertPinCode();
                break;
            case MSG_CONNECTED:
                mode = 1;
                sendDeviceList();
                break;
            case MSG_SEND_DEVICES_MODE2:
                mode = 2;
                sendDeviceList();
                break;
            case MSG_SEND_DEVICES_MODE3:
                mode = 3;
                sendDeviceList();
                break;
        }
        super.handleMessage(msg);
    }


    public void setPlayerListener(ILelinkPlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    public void setConnectListener(IConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void connect(LelinkServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
        if (!TextUtils.isEmpty(serviceInfo.getPinCode())) {
            // Dropping pending messages and posted Runnables keeps a queued send, onConnect or
            // onDisconnect from an earlier attempt from running against the new serviceInfo.
            removeCallbacksAndMessages(null);
            sendMessage(Message.obtain(null, MSG_PIN_CODE, serviceInfo.getPinCode()));
        } else if (serviceInfo instanceof LelinkMultiServiceInfo
                && ((LelinkMultiServiceInfo) this.serviceInfo).getMasterLelinkServiceInfo() != null) {
            // Here browserInfo is built locally instead of parsed. For a master on port 52244 the
            // extras become vv="2" and lelinkport="52244", and the channel connects straight to
            // the master's ip and port.
            mode = 1;
            LelinkServiceInfo masterInfo = ((LelinkMultiServiceInfo) this.serviceInfo).getMasterLelinkServiceInfo();
            browserInfo = new BrowserInfo(1, 6);
            Map<String, String> info = new HashMap<>();
            info.put("vv", "2");
            info.put("lelinkport", masterInfo.getPort() + "");
            browserInfo.setExtras(info);
            browserInfo.setIp(masterInfo.getIp());
            browserInfo.setPort(masterInfo.getPort());
            remoteServiceInfos = ((LelinkMultiServiceInfo) ConferenceHandler.this.serviceInfo).getRemoteLelinkServiceInfos();
            connectChannel(masterInfo.getIp(), masterInfo.getPort());
        } else {
            Logger.info(TAG, "startGetDevices pinCode is empty");
        }
    }

    /**
     * The list is replaced at once on the caller's thread, while the send is queued. Another
     * setDevices call before the message is handled changes what gets sent.
     */
    public void sendDevicesMode2(Object... serviceInfo) {
        setDevices(serviceInfo);
        sendEmptyMessage(MSG_SEND_DEVICES_MODE2);
    }

    public void sendDevicesMode3(Object... serviceInfo) {
        setDevices(serviceInfo);
        sendEmptyMessage(MSG_SEND_DEVICES_MODE3);
    }

    /**
     * Arguments that are not LelinkServiceInfo are skipped, and calling with no arguments leaves
     * the list empty.
     */
    public void setDevices(Object... serviceInfo) {
        if (remoteServiceInfos == null) {
            remoteServiceInfos = new LinkedList<>();
        }
        remoteServiceInfos.clear();
        for (Object object : serviceInfo) {
            if (object instanceof LelinkServiceInfo) {
                remoteServiceInfos.add((LelinkServiceInfo) object);
            }
        }
    }

    /**
     * Each device goes out as ip, port and pinCode in request type 8, with mode as a string, so
     * mode 3 is sent as "3". With an empty list, mode 1 reports onConnect at once because there is
     * nothing to confirm, while modes 2 and 3 send nothing and report nothing.
     */
    private void sendDeviceList() {
        if (passthroughChannel != null) {
            try {
                if (remoteServiceInfos != null && remoteServiceInfos.size() > 0) {
                    JSONArray devs = new JSONArray();
                    for (LelinkServiceInfo info : remoteServiceInfos) {
                        JSONObject dev = new JSONObject();
                        dev.put("ip", info.getIp());
                        dev.put("port", info.getPort());
                        dev.put("pinCode", info.getPinCode());
                        devs.put(dev);
                    }
                    passthroughChannel.sendRelevantInfo(relevantInfoListener, 8, new Object[]{devs, mode + ""});
                } else {
                    if (mode == 1 && connectListener != null) {
                        connectListener.onConnect(serviceInfo, 1);
                    }
                }
            } catch (Exception e) {
                // A JSON or channel failure is only logged, so no listener hears that the send did
                // not happen.
                Logger.error(TAG, e);
            }
        } else {
            Logger.info(TAG, "passthrough channel connect failed");
        }
    }

    private IRelevantInfoListener relevantInfoListener = new IRelevantInfoListener() {
        @Override
        public void onSendRelevantInfoResult(int requestType, String result) {
            // Success means the result text contains "200" anywhere. On success only mode 1
            // reports onConnect, posted onto the main looper; modes 2 and 3 stop here. A failed
            // send in any mode reports playerListener.onError(211000, 211016).
            if (requestType == 8) {// result of sending the device list
                if (result.contains("200")) {
                    Logger.info(TAG, "devs send success");
                    if (mode == 1) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (connectListener != null) {
                                    connectListener.onConnect(serviceInfo, 1);
                                }
                            }
                        });
                    } else if (mode == 2) {
                    }
                } else {
                    if (playerListener != null) {
                        playerListener.onError(211000, 211016);
                    }
                }
            }
        }
    };

    private void convertPinCode() {
        Logger.info(TAG, "pinCodeCovertToDevice");
        // The parse result comes back asynchronously through parceResultListener, which goes on to
        // connectChannel or reports a disconnect.
        pinCodeParser.parse(new PinCodeRequest(pinCode));
    }

    /**
     * Each call uses a fresh session id. The channel's onConnect is routed through MSG_CONNECTED
     * so the first device-list send runs on the handler thread with mode 1. If the channel was
     * cleared by release, nothing happens and no listener is told.
     */
    private void connectChannel(String ip, int port) {
        if (passthroughChannel != null) {
            passthroughChannel.connect(ip, port, ChannelOptions.createSessionId(), new IConnectListener() {
                @Override
                public void onConnect(LelinkServiceInfo info, int what) {
                    sendEmptyMessage(MSG_CONNECTED);
                }

                @Override
                public void onDisconnect(final LelinkServiceInfo info, int type, final int extra) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (connectListener != null) {
                                connectListener.onDisconnect(serviceInfo, 212010, 212017);
                            }
                        }
                    });
                }
            });
        }
    }

    public String devicesToJson(final List<LelinkServiceInfo> services) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < services.size(); i++) {
            String ip = services.get(i).getIp();
            int port = services.get(i).getPort();
            JSONObject data = new JSONObject();
            try {
                data.put("ip", ip);
                data.put("port", port);
                array.put(data);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        Logger.debug(TAG, array.toString());
        return array.toString();
    }

    /**
     * Queued messages are not removed. Handlers that run later find a null channel and null
     * listeners: sendDeviceList only logs, and the guarded listener calls are skipped.
     */
    public void release() {
        passthroughChannel = null;
        playerListener = null;
        connectListener = null;
        mirrorPlayer = null;
    }
}
