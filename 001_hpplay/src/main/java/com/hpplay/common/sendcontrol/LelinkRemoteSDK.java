/*
 * Drives a remote device over a TCP connection: requests are built as byte frames by ParamUtils
 * and queued through the inherited mDataQueues, while a background reader decodes incoming frames
 * and reports them to two optional listeners. start() first tears down any earlier connection with
 * stop() and then launches a SocketThread; receiveData() spawns one ReceiveRunnable per
 * connection. Each incoming frame goes to parseData(), which turns its body into a String array,
 * and settingResponse() and remoteControllerResponse() convert those strings back into typed
 * listener calls. The socket, streams, queue and isReceive flag are inherited fields shared by the
 * caller's thread and the reader thread.
 */
package com.hpplay.common.sendcontrol;

import android.text.TextUtils;

import com.hpplay.common.utils.LeLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

public class LelinkRemoteSDK extends BaseControl {
    private final String TAG = LelinkRemoteSDK.class
            .getSimpleName();
    /**
     * Process-wide singleton; volatile so a reader thread sees the instance published by
     * getInstance().
     */
    public volatile static LelinkRemoteSDK instance = null;

    /**
     * Takes the class lock on every call, so at most one instance is ever created even when
     * several threads call at once.
     */
    public static LelinkRemoteSDK getInstance() {
        synchronized (LelinkRemoteSDK.class) {
            if (instance == null) {
                instance = new LelinkRemoteSDK();
            }
        }
        return instance;
    }

    /**
     * Receives system-setting replies; null means those replies are decoded but dropped.
     */
    private SettingListener settingListener;
    /**
     * Receives playback and remote-control replies; null means they are decoded but dropped.
     */
    private RemoteControllerListener remoteControllerListener;

    /**
     * 注册系统设置回调返回
     */
    public void registerSettingListener(SettingListener settingListener) {
        this.settingListener = settingListener;
    }

    /**
     * 注册远控回调返回
     */
    public void registerRemoteControllerListener(RemoteControllerListener remoteControllerListener) {
        this.remoteControllerListener = remoteControllerListener;
    }


    /**
     * Because stop() runs first and nulls both listeners, any listener registered before start()
     * is lost; register listeners after calling start().
     */
    public void start(String ip, int port) {
        // Closes any previous connection so at most one SocketThread and reader feed the shared
        // fields.
        stop();
        mSocketThread = new SocketThread(ip, port);
        mSocketThread.start();
    }


    /**
     * Also used by the reader thread on a read failure, so it can run on either thread; each
     * resource is nulled after closing so a second call skips it.
     */
    @Override
    public void stop() {
        if (mSocketThread != null) {
            mSocketThread.release();
        }
        // Clearing the flag makes the reader's loop exit at its next check instead of starting
        // another frame.
        isReceive = false;
        mDataQueues.release();
        // Closing the socket also unblocks a reader waiting in readFully(), which then leaves
        // through its catch block.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                LeLog.w(TAG, e);
            }
            socket = null;
        }
        if (settingListener != null) {
            settingListener = null;
        }
        if (remoteControllerListener != null) {
            remoteControllerListener = null;
        }
        if (mDis != null) {
            try {
                mDis.close();
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }
            mDis = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }
            outputStream = null;
        }
        mDataQueues.release();

    }

    /**
     * Replaced with a new wrapper on every frame the reader handles; stop() closes whichever
     * wrapper was created last.
     */
    private DataInputStream mDis;

    private class ReceiveRunnable implements Runnable {
        // The connection this reader was started for; a later start() gives its own to a new reader.
        private final Socket mSocket = socket;

        @Override
        public void run() {
            try {
                // The loop ends when isReceive is cleared or the socket is no longer connected. An
                // exception from the stream, the end of the stream included, reaches the outer catch
                // and tears the whole connection down through stop(), unless stop() closed it first.
                while (isReceive) {
                    if (mSocket == null || !mSocket.isConnected() || mSocket.isClosed()) {
                        break;
                    }
                    // Wraps the same socket input stream again on each pass, so no bytes are lost
                    // between frames.
                    mDis = new DataInputStream(mSocket.getInputStream());
                    byte[] lenBt = new byte[4];
                    // The four length bytes count the whole frame, header included: a value of 7
                    // means one type byte and a 2-byte body.
                    mDis.readFully(lenBt);
                    // byteArrayToInt is not declared here, so its byte order comes from the
                    // inherited helper.
                    int len = byteArrayToInt(lenBt);
                    LeLog.i(TAG, "===============len:" + len);
                    // Lengths below 5 (no room for the header) or above 1 MiB end the loop without
                    // calling stop(), so the socket is left open but no longer read.
                    if (len < 5) break;
                    if (len > 1024 * 1024) break;
                    // inputByte rebuilds the complete frame, header included, which is why every
                    // offset in parseData starts at 5.
                    byte[] inputByte = new byte[len];
                    System.arraycopy(lenBt, 0, inputByte, 0, lenBt.length);
                    LeLog.i(TAG, "len: " + len);
                    byte[] msgTypeBt = new byte[1];
                    // Only one byte is requested here, the message type that selects the case in
                    // parseData().
                    mDis.read(msgTypeBt);
                    System.arraycopy(msgTypeBt, 0, inputByte, 4, msgTypeBt.length);
                    byte msgType = msgTypeBt[0];
                    LeLog.i(TAG, "msgtype===========: " + msgType);
                    // len is already at least 5 here, so the body size is never negative; with len
                    // 5 the body is empty.
                    byte[] body = new byte[len - 5];
                    mDis.readFully(body);
                    System.arraycopy(body, 0, inputByte, 5, body.length);
                    // A malformed body (for example a negative field length or a short frame)
                    // throws a RuntimeException that is logged here, so one bad frame skips its
                    // listener calls without closing the connection.
                    try {
                        parseData(msgType, inputByte, len);
                    } catch (RuntimeException e) {
                        LeLog.w(TAG, e);
                    }
                }
            } catch (Exception e) {
                LeLog.w(TAG, e);
                if (!mSocket.isClosed()) {
                    stop();
                }
            }

        }
    }

    @Override
    protected void receiveData() {
        // Each call starts a separate reader thread on the socket just connected.
        new Thread(new ReceiveRunnable()).start();
    }


    /**
     * Turns the body at inputByte[5..len) into String parameters by message type; every case reads
     * from that fixed offset. Types with no case leave params empty, and both listeners are then
     * still called with that empty array.
     */
    private void parseData(int typeBe, byte[] inputByte, int len) {
        String[] params = new String[0];
        switch (typeBe) {
            // These four cases have no break and fall into the single-byte case below. With an
            // empty body, body[0] throws and is caught, so params stays empty; with a body, params
            // holds its first byte.
            case SendType.te_receive_start:
            case SendType.te_receive_pause:
            case SendType.te_receive_resume:
            case SendType.te_receive_stop:
                LeLog.i(TAG, "receiveData5 type：" + typeBe);
                params = new String[0];
            case SendType.te_receive_mode_setting:
            case SendType.te_receive_volume_setting:
            case SendType.te_receive_mute_getting:
            case SendType.te_receive_getting_play_rate:
            case SendType.te_receive_getting_play_mode:
            case SendType.te_receive_settting_mirror_mode:
            case SendType.te_receive_gettting_drag_state:
            case SendType.te_receive_gettting_play_state:
            case SendType.te_receive_getting_resolution:
            case SendType.te_receive_getting_update_pro:
                    // Single-byte replies: params[0] is the signed decimal of the first body byte,
                    // so 0x05 becomes "5" and 0xFF becomes "-1".
                    try {
                        byte[] body = new byte[len - 5];
                        System.arraycopy(inputByte, 5, body, 0, len - 5);
                        LeLog.i(TAG, "receiveData6 typeBe：" + typeBe + "body:" + body[0]);
                        params = new String[]{body[0] + ""};
                    } catch (Exception e) {
                        LeLog.w(TAG, e);
                    }
                break;
            // The whole body becomes one string, decoded with the platform default charset.
            case SendType.te_receive_getting_film_name:
            case SendType.te_receive_getting_name:
                try {
                    byte[] body = new byte[len - 5];
                    System.arraycopy(inputByte, 5, body, 0, len - 5);
                    LeLog.i(TAG, "receiveData717983 body：" + new String(body));
                    params = new String[]{new String(body)};
                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
                break;
            // Reads two 4-byte integers, total at offset 5 and position at offset 9, so the frame
            // must be at least 13 bytes; a shorter one throws inside the try and leaves params
            // empty.
            case SendType.te_receive_gettting_progress:
            try {
                byte[] totalBytes = new byte[4];
                System.arraycopy(inputByte, 5, totalBytes, 0, 4);
                LeLog.i(TAG, "receiveData13 body：" + byteArrayToInt(totalBytes));
                byte[] positionBytes = new byte[4];
                System.arraycopy(inputByte, 9, positionBytes, 0, 4);
                LeLog.i(TAG, "receiveData13 body2：" + byteArrayToInt(positionBytes));
                params = new String[]{byteArrayToInt(totalBytes) + "", byteArrayToInt(positionBytes) + ""};
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }
            break;
            // Four signed bytes at offsets 5 to 8; there is no local try, so a frame shorter than
            // 9 bytes throws out to the reader loop and no listener is called.
            case SendType.te_receive_getting_trim:
                byte trimLeft = inputByte[5];
                byte trimTop = inputByte[6];
                byte trimRight = inputByte[7];
                byte trimBottom = inputByte[8];
                params = new String[]{trimLeft + "", trimTop + "", trimRight + "", trimBottom + ""};
                break;
            // Eight length-prefixed fields in fixed order: each has one length byte followed by
            // that many bytes, and the offset moves on by 1 + length. For example, with snetLen 3
            // the bytes are 6..8 and the next length byte is at 9.
            case SendType.te_receive_getting_info: {
                int offset = 5;
                byte snetLen = inputByte[offset];
                LeLog.i(TAG, "receiveData82 ：" + " snLength=" + snetLen);
                // A length byte at 0x80 or above is negative as a Java byte and makes this
                // allocation throw, which the reader loop catches.
                byte[] snetByte = new byte[snetLen];
                System.arraycopy(inputByte, offset + 1, snetByte, 0, snetLen);
                LeLog.i(TAG, "receiveData82 ：" + new String(snetByte));
                offset = offset + 1 + snetLen;

                byte uuidLen = inputByte[offset];
                LeLog.i(TAG, "receiveData82 ：" + " uuidLength=" + uuidLen);
                byte[] uuidByte = new byte[uuidLen];
                System.arraycopy(inputByte, offset + 1, uuidByte, 0, uuidLen);
                LeLog.i(TAG, "receiveData82 ：" + new String(uuidByte));
                offset = offset + 1 + uuidLen;

                byte macLen = inputByte[offset];
                LeLog.i(TAG, "receiveData82 ：" + " macLength=" + macLen);
                byte[] macByte = new byte[macLen];
                System.arraycopy(inputByte, offset + 1, macByte, 0, macLen);
                LeLog.i(TAG, "receiveData82 ：" + new String(macByte));
                offset = offset + 1 + macLen;

                byte ipLen = inputByte[offset];
                LeLog.i(TAG, "receiveData82 ：" + " ipLength=" + ipLen);
                byte[] ipByte = new byte[ipLen];
                System.arraycopy(inputByte, offset + 1, ipByte, 0, ipLen);
                LeLog.i(TAG, "receiveData82 ：" + new String(ipByte));
                offset = offset + 1 + ipLen;

                byte modelLen = inputByte[offset];
                LeLog.i(TAG, "receiveData82 ：" + " modleLength=" + modelLen);
                byte[] modelByte = new byte[modelLen];
                System.arraycopy(inputByte, offset + 1, modelByte, 0, modelLen);
                LeLog.i(TAG, "receiveData82 ：" + new String(modelByte));
                offset = offset + 1 + modelLen;

                byte verLen = inputByte[offset];
                LeLog.i(TAG, "receiveData82 ：" + " verLength=" + verLen);
                byte[] verByte = new byte[verLen];
                System.arraycopy(inputByte, offset + 1, verByte, 0, verLen);
                LeLog.i(TAG, "receiveData82 ：" + new String(verByte));
                offset = offset + 1 + verLen;

                byte memoLen = inputByte[offset];
                LeLog.i(TAG, "receiveData82 ：" + " memoLength=" + memoLen);
                byte[] memoByte = new byte[memoLen];
                System.arraycopy(inputByte, offset + 1, memoByte, 0, memoLen);
                LeLog.i(TAG, "receiveData82 ：" + new String(memoByte));
                offset = offset + 1 + memoLen;

                byte flashLen = inputByte[offset];
                LeLog.i(TAG, "receiveData82 ：" + " flashLength=" + flashLen);
                byte[] flashByte = new byte[flashLen];
                System.arraycopy(inputByte, offset + 1, flashByte, 0, flashLen);
                LeLog.i(TAG, "receiveData82 ：" + new String(flashByte));
                // The order of this array is the order DongleInfo is built from in
                // settingResponse().
                params = new String[]{new String(snetByte), new String(uuidByte), new String(macByte), new String(ipByte), new String(modelByte), new String(verByte), new String(memoByte), new String(flashByte)};
                break;
            }
            // Layout: a length-prefixed flag field, a length-prefixed version string, then a
            // 2-byte description length read by byteToShort() and the description. Only the first
            // byte of the flag field is used; if that field is empty, indexing it throws and
            // params stays empty.
            case SendType.te_receive_getting_ver:
                try {
                    int offset = 5;
                    int bUpgradeLen = inputByte[offset];
                    LeLog.i(TAG, "receiveData83 ：" + " bUpgradeLength=" + bUpgradeLen);
                    byte[] bUpgradeByte = new byte[bUpgradeLen];
                    System.arraycopy(inputByte, offset + 1, bUpgradeByte, 0, bUpgradeLen);
                    LeLog.i(TAG, "receiveData83 ：" + bUpgradeByte[0]);
                    offset = offset + 1 + bUpgradeLen;
                    int verLen = inputByte[offset];
                    LeLog.i(TAG, "receiveData83 ：" + " versionLength=" + verLen);
                    byte[] verByte = new byte[verLen];
                    System.arraycopy(inputByte, offset + 1, verByte, 0, verLen);
                    LeLog.i(TAG, "receiveData83 ：" + new String(verByte));
                    offset = offset + 1 + verLen;
                    // Unlike the one-byte length prefixes before it, this length takes two bytes,
                    // so the description starts at offset + 2.
                    byte[] descLenByte = new byte[2];
                    System.arraycopy(inputByte, offset, descLenByte, 0, descLenByte.length);
                    int descLen = byteToShort(descLenByte);
                    LeLog.i(TAG, "receiveData83 ：" + " descLength=" + descLen);
                    byte[] descByte = new byte[descLen];
                    System.arraycopy(inputByte, offset + 2, descByte, 0, descLen);
                    LeLog.i(TAG, "receiveData83 ：" + new String(descByte));
                    params = new String[]{bUpgradeByte[0] + "", new String(verByte), new String(descByte)};

                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
                break;
            // Name and password may be empty: a zero length byte skips the copy and later gives an
            // empty string. The security and hidden fields each have a length byte, but only the
            // first byte after it is kept as the value.
            case SendType.te_receive_getting_wifi: {
                int i = 5;
                byte nameLen = inputByte[i];
                LeLog.i(TAG, "recei veData85 ：" + " nameLength=" + nameLen);
                byte[] nameByte = null;
                if (nameLen != 0) {
                    nameByte = new byte[nameLen];
                    System.arraycopy(inputByte, i + 1, nameByte, 0, nameLen);
                    LeLog.i(TAG, "receiveData85 ：" + new String(nameByte));
                }
                i = i + 1 + nameLen;

                byte[] pwdByte = null;
                byte pwdLen = inputByte[i];
                if (pwdLen != 0) {
                    LeLog.i(TAG, "receiveData85 ：" + " pwdLength=" + pwdLen);
                    pwdByte = new byte[pwdLen];
                    System.arraycopy(inputByte, i + 1, pwdByte, 0, pwdLen);
                }

                i = i + 1 + pwdLen;
                byte macsLen = inputByte[i];
                LeLog.i(TAG, "receiveData85 ：" + " macsLength=" + macsLen);
                byte[] macByte = new byte[macsLen];
                System.arraycopy(inputByte, i + 1, macByte, 0, macsLen);
                LeLog.i(TAG, "receiveData85 ：" + new String(macByte));
                i = i + 1 + macsLen;

                byte securityLen = inputByte[i];
                LeLog.i(TAG, "receiveData85 ：" + " securityLength=" + securityLen);
                byte securityByte = inputByte[i + 1];
                LeLog.i(TAG, "receiveData85 ：" + securityByte);
                // The offset moves past the whole security field by its stated length, even though
                // only one byte of it was read.
                i = i + 1 + securityLen;

                byte hiddenLen = inputByte[i];
                LeLog.i(TAG, "receiveData85 ：" + " hiddenLength=" + hiddenLen);
                byte hideByte = inputByte[i + 1];
                LeLog.i(TAG, "receiveData85 ：" + hideByte);

                try {
                    String name = "";
                    if (nameByte != null) {
                        name = new String(nameByte);
                    }
                    String pwd = "";
                    if (pwdByte != null) {
                        pwd = new String(pwdByte);
                    }

                    LeLog.i(TAG, "receiveData85 name：" + name + "," + "mac = " + new String(macByte) + "security = " + securityByte + ", hiddenByte =" + hideByte);
                    params = new String[]{name, pwd, new String(macByte), securityByte + "", hideByte + ""};
                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
                break;
            }
            // The reply value is the second body byte; the first is only logged. A body shorter
            // than 2 bytes throws out to the reader loop.
            case SendType.te_receive_getting_language:
                byte[] bodyLan = new byte[len - 5];
                System.arraycopy(inputByte, 5, bodyLan, 0, len - 5);
                LeLog.i(TAG, "receiveData86 len：" + bodyLan[0]);
                params = new String[]{bodyLan[1] + ""};
                break;
        }
        // Both listeners get the same decoded message, each dispatching only the types it handles.
        if (settingListener != null) {
            settingResponse(typeBe, params);
        }
        if (remoteControllerListener != null) {
            remoteControllerResponse(typeBe, params);
        }
    }

    /**
     * 系统设置返回
     */
    private void settingResponse(int typeBe, String[] params) {
        // Any missing or non-numeric parameter throws inside this try and is logged, so a short
        // reply silently skips the callback.
        LeLog.i(TAG, "设置返回=============" + params);
        try {
            switch (typeBe) {
                case SendType.te_receive_getting_resolution:
                    // params[0] is passed as an index together with a fixed list of seven
                    // resolution names.
                    settingListener.resolutions(Integer.parseInt(params[0]),new String[]{"1080p_60hz","1080p_50hz","1080i_60hz","1080i_50hz","720p_60hz",
                            "720p_50hz","1080p_24hz"});
                    break;
                case SendType.te_receive_getting_language:
                    settingListener.language(Integer.parseInt(params[0]));
                    break;
                case SendType.te_receive_getting_wifi:
                    // Only the network name is reported; the password, address, security and
                    // hidden values decoded in parseData are not passed on.
                    settingListener.wifiName(params[0]);
                    break;
                case SendType.te_receive_getting_name:
                    settingListener.deviceName(params[0]);
                    break;
                case SendType.te_receive_getting_ver:
                    int upgrade = Integer.parseInt(params[0]);
                    boolean isNeedUpgrade = false;
                    // Upgrade is reported as needed only when the flag is 1 and the version string
                    // is non-empty: {"1", "", ...} gives false, {"1", "2.0", ...} gives true.
                    if (upgrade == 1) {
                        if (!TextUtils.isEmpty(params[1])) {
                            isNeedUpgrade = true;
                        }
                    }
                    settingListener.isNeedUpgrade(isNeedUpgrade);
                    break;
                case SendType.te_receive_getting_info:
                    // The parameters map positionally onto the eight fields decoded in parseData,
                    // in the same order.
                    DongleInfo dongleInfo = new DongleInfo(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7]);
                    settingListener.dongleInfo(dongleInfo);
                    break;
                case SendType.te_receive_getting_trim:
                    int trimLeft = Integer.parseInt(params[0]);
                    int trimTop = Integer.parseInt(params[1]);
                    int trimRight = Integer.parseInt(params[2]);
                    int trimBottom = Integer.parseInt(params[3]);
                    settingListener.bounds(trimLeft, trimTop, trimRight, trimBottom);
                    break;
            }
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }

    }

    /**
     * 遥控器返回
     */
    private void remoteControllerResponse(int typeBe, String[] params) {
        try {
            LeLog.i(TAG, "遥控器返回=====" + typeBe);
            switch (typeBe) {
                case SendType.te_receive_pause:
                    remoteControllerListener.playPause();
                    break;
                case SendType.te_receive_resume:
                    remoteControllerListener.playResume();
                    break;
                case SendType.te_receive_gettting_play_state:
                    int state = Integer.parseInt(params[0]);
                    // A state of 0 is reported as true; any other value is reported as false.
                    remoteControllerListener.playState(state == 0);
                    break;
                case SendType.te_receive_getting_play_rate:
                    int multiple = Integer.parseInt(params[0]);
                    remoteControllerListener.playMultiple(multiple);
                    break;
                case SendType.te_receive_volume_setting:
                    remoteControllerListener.volume(Integer.parseInt(params[0]));
                    break;
                case SendType.te_receive_getting_play_mode:
                    int model = Integer.parseInt(params[0]);
                    remoteControllerListener.playModel(model);
                    break;
                case SendType.te_receive_gettting_progress://总时长和播放位置
                    remoteControllerListener.playProgress(Integer.parseInt(params[0]), Integer.parseInt(params[1]));
                    break;
            }
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }

    }

    /**
     * Queues a frame for sending instead of writing to the socket directly; if the wait is
     * interrupted, the frame is dropped after logging.
     */
    private void send(byte[] byteStat) {
        try {
            mDataQueues.enqueue(byteStat);
        } catch (InterruptedException e) {
            LeLog.w(TAG, e);
        }
    }


    // *******************************系统设置发送*****************************************//

    /**
     * 获取系统设置的基础信息
     */
    public void getSettingBaseInfo() {
        getDeviceName();
        getNetWorkName();
        getLanguage();
        getDeviceInfo();
        getResolution();
        checkUpgrade();
    }

    /**
     * 获取远控的基础信息
     */
    public void getRemoteControllerBaseInfo(RemoteControllerListener listener) {
        // Replaces any listener set before, so replies to the four requests below reach the
        // listener passed here.
        remoteControllerListener = listener;
        getPlayState();
        getMultiplePlay();
        getVolume();
        getPlayModel();
    }

    public void getDeviceName() {
        send(ParamUtils.getByteStream(SendType.te_send_name_gettting));
    }

    public void setDeviceName(String deviceName) {
        LeLog.i(TAG, "deviceName = " + deviceName);
        send(ParamUtils.getByteStream(SendType.te_send_name_setting, deviceName));
    }


    public void getNetWorkName() {
        send(ParamUtils.getByteStream(SendType.te_send_wifi_getting));
    }

    public void setNetWork(String network, String psd, String bid, String security, String hidden, int hotelMode) {
        send(ParamUtils.getByteStream(SendType.te_send_wifi_setting, network, psd, bid, security, hidden, hotelMode));
    }

    public void getResolution() {
        send(ParamUtils.getByteStream(SendType.te_send_resolution_gettting));
    }

    public void setResolution(int resolution) {
        // Negative values are rejected; others are cut to their low 8 bits, so 300 is sent as 44.
        if (resolution < 0) return;
        send(ParamUtils.getByteStream(SendType.te_send_resolution_setting, (byte) resolution));
    }

    public void getDeviceInfo() {
        send(ParamUtils.getByteStream(SendType.te_send_info_gettting));
    }

    public void reboot() {
        send(ParamUtils.getByteStream(SendType.te_send_reboot_setting));
    }

    public void resume() {
        send(ParamUtils.getByteStream(SendType.te_send_resume_setting));
    }

    public void setBounds(int trimLeft, int trimTop, int trimRight, int trimBottom) {
        // Each value is cut to a signed byte, so 200 is sent as -56.
        send(ParamUtils.getByteStream(SendType.te_send_trim_setting, (byte) trimLeft, (byte) trimTop, (byte) trimRight, (byte) trimBottom));
    }

    public void getLanguage() {
        send(ParamUtils.getByteStream(SendType.te_send_language_getting));
    }

    /**
     * Only 0 and 1 are mapped, and in reverse: 1 sends {1, 0} and 0 sends {1, 1}; any other value
     * passes null to getByteStream.
     */
    public void setLanguage(int lan) {
        byte[] language = null;
        if (lan == 1) {
            language = new byte[]{1, 0};
        } else if (lan == 0) {
            language = new byte[]{1, 1};
        }
        send(ParamUtils.getByteStream(SendType.te_send_language_setting, language));
    }

    public void checkUpgrade() {
        send(ParamUtils.getByteStream(SendType.te_send_ver_gettting));
    }

    public void upgrade() {
        send(ParamUtils.getByteStream(SendType.te_send_ver_upgrade));
    }

    // *******************************遥控器发送*****************************************//


    /**
     * 获取播放状态
     */
    public void getPlayState() {
        send(ParamUtils.getByteStream(SendType.te_send_gettting_play_state));
    }

    /**
     * 获取当前是否循环播放
     */
    public void getPlayModel() {
        send(ParamUtils.getByteStream(SendType.te_send_getting_play_mode));
    }

    /**
     * 获取播放位置总时长
     */
    public void getProgress() {
        send(ParamUtils.getByteStream(SendType.te_send_gettting_progress));
    }

    public void playResume() {
        send(ParamUtils.getByteStream(SendType.te_send_resume));
    }

    public void playPause() {
        send(ParamUtils.getByteStream(SendType.te_send_pause));
    }

    public void getVolume() {
        send(ParamUtils.getByteStream(SendType.te_send_volume_getting));
    }

    public void addVolume(int linearity) {
        // Builds the same frame as decVolume(); the direction comes only from the value, of which
        // just the first byte from intToByte() is sent.
        send(ParamUtils.getByteStream(SendType.te_send_volume_setting, intToByte(linearity)[0]));
    }

    public void decVolume(int linearity) {
        // Identical to addVolume(): same message type and same single byte taken from linearity.
        send(ParamUtils.getByteStream(SendType.te_send_volume_setting, intToByte(linearity)[0]));
    }

    public void fastForward(int time) {
        // The int is passed whole to getByteStream, unlike the volume and rate setters, which send
        // one byte.
        send(ParamUtils.getByteStream(SendType.te_send_speeder, time));
    }

    public void fastRewind(int time) {
        send(ParamUtils.getByteStream(SendType.te_send_slower, time));
    }

    public void dragProgress(int progress) {
        send(ParamUtils.getByteStream(SendType.te_send_drag, progress));
    }

    public void getMultiplePlay() {
        send(ParamUtils.getByteStream(SendType.te_send_getting_play_rate));
    }

    public void setMultiplePlay(int multiple) {
        // Only the first byte from intToByte() is sent, so the rate must fit in that byte.
        send(ParamUtils.getByteStream(SendType.te_send_setting_play_rate, intToByte(multiple)[0]));
    }

    public void endPlay() {
        send(ParamUtils.getByteStream(SendType.te_send_stop));
    }


}
