/*
 * Runs DLNA renderer control commands one at a time on the thread that owns the Looper passed in.
 * Callers post MSG_* messages, and handleMessage routes each one to a method that calls the
 * DlnaController for the current mDevice. That method then reports the outcome to mListener as an
 * integer event code plus a value. The device, title and listener come from setters and are read
 * when a message is handled, not when it is posted. Player info stored by a play message is later
 * used by position queries to queue a seek to the requested start position. Static helpers convert
 * between "HH:MM:SS" strings and whole seconds.
 */
package com.hpplay.sdk.source.player.dlna;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.cybergarage.upnp.Device;
import com.hpplay.cybergarage.upnp.event.EventListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.protocol.ConnectRequestBuilder;
import com.hpplay.sdk.source.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Random;

public class DlnaControlHandler extends Handler {
    private static final String NOT_IMPLEMENTED_VALUE = "NOT_IMPLEMENTED";
    private static final String TAG = "DLNAControlHandler";
    /**
     * These are Message.what codes for this handler. They are not the event codes passed to the
     * listener: for example MSG_PLAY is 2, but play reports event 1 or 13.
     */
    public static final int MSG_GET_MUTE = 9;
    public static final int MSG_GET_POSITION = 8;
    public static final int MSG_GET_TRANSPORT_STATE = 11;
    public static final int MSG_INIT = 1;
    public static final int MSG_PAUSE = 3;
    public static final int MSG_PLAY = 2;
    public static final int MSG_RESUME = 5;
    public static final int MSG_SEEK = 7;
    public static final int MSG_SET_VOLUME = 10;
    public static final int MSG_STOP = 6;
    private DlnaController mController;
    private Device mDevice;
    private DlnaEventListener mListener;
    /**
     * Holds seconds parsed by queryDuration. fastGoOrBack uses it as the forward upper bound.
     */
    private int mMediaDuration;
    /**
     * Set by every play message, including failed ones. queryPosition clears it once it has queued
     * the start-position seek, so that seek is not queued again on later position polls.
     */
    private LelinkPlayerInfo mPlayerInfo;
    /**
     * Reset by play and counts the duration retries. Because it is not reset between queryDuration
     * calls, retries are shared until the next play.
     */
    private int mRetryCount;
    private String mTitle;

    public DlnaControlHandler(Context context, Looper looper) {
        super(looper);
        if (null == this.mController) {
            this.mController = new DlnaControllerImpl(Session.getInstance().getUID());
        }
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setDevice(Device dev) {
        this.mDevice = dev;
    }

    public void setListener(DlnaEventListener listener) {
        this.mListener = listener;
    }

    public void addEventListener(EventListener listener) {
        if (this.mController != null) {
            this.mController.addListener(listener);
        }
    }

    public void removeEventListener(EventListener listener) {
        if (this.mController != null) {
            this.mController.removeListener(listener);
        }
    }

    public boolean checkDevice(Device device) {
        if (this.mController != null) {
            return this.mController.isDeviceAvailable(device);
        }
        return false;
    }

    public void destroy() {
        if (this.mController != null) {
            this.mController.release();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Each case passes the mDevice current at handling time, so a device swapped after posting
        // changes the target of messages still queued.
        switch (msg.what) {
            case MSG_INIT:
                initState(this.mDevice);
                break;
            case MSG_PLAY:
                play(this.mDevice, (LelinkPlayerInfo) msg.obj);
                break;
            case MSG_PAUSE:
                pause(this.mDevice);
                break;
            case MSG_RESUME:
                resume(this.mDevice);
                break;
            case MSG_STOP:
                stop(this.mDevice);
                break;
            case MSG_SEEK:
                seekTo(this.mDevice, msg.arg1);
                break;
            case MSG_GET_MUTE:
                queryMute(this.mDevice);
                break;
            case MSG_GET_POSITION:
                Logger.debug(TAG, "---- start get positionn ---");
                queryPosition(this.mDevice);
                break;
            case MSG_SET_VOLUME:
                try {
                    // The volume is read from the string form of msg.obj, so both Integer 30 and
                    // "30" give 30. A null or non-numeric obj is logged, and no event reaches the
                    // listener.
                    setVoice(this.mDevice, Integer.valueOf(msg.obj.toString()).intValue());
                    break;
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    break;
                }
            case MSG_GET_TRANSPORT_STATE:
                getTransportState(this.mDevice);
                break;
        }
        super.handleMessage(msg);
    }

    /**
     * This only has an effect between a play message and the moment queryPosition clears
     * mPlayerInfo. The value is in seconds and is multiplied by 1000 when the seek is queued.
     */
    public void setStartPosition(int position) {
        if (this.mPlayerInfo != null) {
            this.mPlayerInfo.setStartPosition(position);
        }
    }

    /**
     * Each query reports its own event in this order: 10 for max volume, 8 for current volume, 9
     * for mute.
     */
    private void initState(Device device) {
        getMaxVolume(device);
        queryVolume(device);
        queryMute(device);
    }

    private void queryMute(Device device) {
        if (null == device) {
            Logger.warn(TAG, "getMute device is null");
            return;
        }
        String mute = this.mController.getMute(device);
        if (mute == null) {
            Logger.info(TAG, "get mute failed...");
        } else {
            Logger.info(TAG, "get mute success");
        }
        if (null != this.mListener) {
            // The listener receives null as the value when the controller could not read the mute
            // state.
            this.mListener.onEvent(9, mute);
        }
    }

    public int getPlayType() {
        if (this.mPlayerInfo != null) {
            return this.mPlayerInfo.getType();
        }
        return 0;
    }

    /**
     * Returns -1 without calling the controller when device is null. A controller answer of zero
     * or below is replaced by 100. Event 10 is sent in both cases.
     */
    public int getMaxVolume(Device device) {
        int max = -1;
        if (null != device) {
            max = this.mController.getMaxVolume(device);
            if (max <= 0) {
                max = 100;
                Logger.debug(TAG, "get Max Volumn Value failed..");
            }
        } else {
            Logger.warn(TAG, "getMaxVolumn Device is null");
        }
        if (null != this.mListener) {
            this.mListener.onEvent(10, max);
        }
        return max;
    }

    /**
     * Stores info and resets the retry count before the null checks, so a failed call still
     * replaces the previous player info.
     */
    private synchronized boolean play(Device device, LelinkPlayerInfo info) {
        String metadataUrl;
        boolean ret;
        this.mPlayerInfo = info;
        this.mRetryCount = 0;
        if (null == device) {
            Logger.warn(TAG, "play device is null");
            ret = false;
        } else if (info == null) {
            ret = false;
        } else {
            // "0" remains the metadata for any type other than 101, 102 and 103.
            String metadata = "0";
            if (info.getUrl().contains("&")) {
                metadataUrl = "";
                if (info.getUrl().endsWith("&")) {
                    info.setUrl(info.getUrl().substring(0, info.getUrl().length() - 1));
                }
            } else {
                metadataUrl = info.getUrl();
            }
            if (info.getType() == 102) {
                // For type 102 the metadata id is a random number from 0 to 99.
                metadata = new ConnectRequestBuilder().setPushUri(Session.getInstance().getPushUri()).setId(new Random().nextInt(100) + "").setName("DLNA-Video").setTitle(this.mTitle).setParentId("1").setRestricted("0").setUpnpClass("object.item.videoItem").setProtocolInfo("\"http-get:*:video/quicktime:*\" ").setUrl(metadataUrl).videoItem().build(false);
            } else if (info.getType() == 103) {
                int streamSize = 0;
                try {
                    // A local path is used only when no content URI is set; a URI takes
                    // precedence. Any error while sizing leaves streamSize at 0, and play still
                    // proceeds.
                    if (!TextUtils.isEmpty(info.getLocalPath()) && info.getLoaclUri() == null) {
                        streamSize = (int) new File(info.getLocalPath()).length();
                    } else if (info.getLoaclUri() != null) {
                        // The stream is opened only to read available() and is closed by
                        // try-with-resources.
                        try (InputStream input = HapplayUtils.getApplication().getContentResolver().openInputStream(info.getLoaclUri())) {
                            streamSize = input.available();
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                metadata = new ConnectRequestBuilder().setPushUri(Session.getInstance().getPushUri()).setTitle(this.mTitle).setUrl(metadataUrl).setSize(streamSize).localItem().build(false);
            } else if (info.getType() == 101) {
                metadata = new ConnectRequestBuilder().setPushUri(Session.getInstance().getPushUri()).setName("DLNA-Music").setTitle(this.mTitle).setUrl(metadataUrl).audioItem().build(false);
            }
            Logger.debug(TAG, "metaData---> " + metadata);
            boolean isSucess = this.mController.playWithMetadata(device, info.getUrl(), metadata);
            if (isSucess) {
                Logger.debug(TAG, "play success");
            } else {
                Logger.debug(TAG, "play failed");
            }
            if (null != this.mListener) {
                // Local items (type 103) report event 13, and every other type reports event 1,
                // both carrying the success flag.
                if (info.getType() != 103) {
                    this.mListener.onEvent(1, isSucess);
                } else if (info.getType() == 103) {
                    this.mListener.onEvent(13, isSucess);
                }
            }
            ret = isSucess;
        }
        return ret;
    }

    /**
     * pause, resume and stop share one shape: no event when device is null; otherwise the
     * controller result is sent as event 2, 3 or 4 and returned.
     */
    private synchronized boolean pause(Device device) {
        boolean ret;
        if (null == device) {
            Logger.warn(TAG, "pause device is null");
            ret = false;
        } else {
            boolean isSucess = this.mController.pause(device);
            Logger.debug(TAG, "pause isSucess-->" + isSucess);
            if (null != this.mListener) {
                this.mListener.onEvent(2, isSucess);
            }
            ret = isSucess;
        }
        return ret;
    }

    private synchronized boolean resume(Device device) {
        boolean ret;
        if (null == device) {
            Logger.warn(TAG, "resume device is null");
            ret = false;
        } else {
            boolean isSucess = this.mController.resume(device);
            if (null != this.mListener) {
                this.mListener.onEvent(3, isSucess);
            }
            ret = isSucess;
        }
        return ret;
    }

    private synchronized boolean stop(Device device) {
        boolean ret;
        if (null == device) {
            Logger.warn(TAG, "stop device is null");
            ret = false;
        } else {
            boolean isSucess = this.mController.stop(device);
            if (null != this.mListener) {
                this.mListener.onEvent(4, isSucess);
            }
            ret = isSucess;
        }
        return ret;
    }

    /**
     * Event 8 carries the raw controller value even when it is -1. Only the return value marks -1
     * as failure.
     */
    public boolean queryVolume(Device device) {
        boolean ret;
        if (null == device) {
            Logger.warn(TAG, "updateVoice device is null");
            ret = false;
        } else {
            int currVoice = this.mController.getCurrentVolume(device);
            Logger.debug(TAG, "currentVoice-->" + currVoice);
            if (null != this.mListener) {
                this.mListener.onEvent(8, currVoice);
            }
            if (currVoice != -1) {
                Logger.info(TAG, "get current voice success");
                ret = true;
            } else {
                Logger.info(TAG, "get current voice failed");
                ret = false;
            }
        }
        return ret;
    }

    /**
     * When map is null and a start position is pending, the seek is queued but mPlayerInfo is
     * kept, so each later failed poll queues another. When map is present and a listener exists,
     * the seek is queued only once duration is positive, and then mPlayerInfo is cleared. With a
     * map but no listener, nothing is sent.
     */
    private synchronized void queryPosition(Device device) {
        if (null == device) {
            Logger.debug(TAG, "getPositionInfo device is null");
        } else {
            try {
                HashMap<String, Long> map = this.mController.getPositionInfo(device);
                if (null == this.mListener || map == null) {
                    if (map == null && this.mPlayerInfo != null && this.mPlayerInfo.getStartPosition() > 0) {
                        Logger.debug(TAG, "-- send seek to startPosition msg --");
                        Message msg = Message.obtain();
                        msg.what = MSG_SEEK;
                        // Converts seconds to milliseconds for arg1, e.g. 90 becomes 90000. seekTo
                        // divides back to seconds.
                        msg.arg1 = this.mPlayerInfo.getStartPosition() * 1000;
                        // sendMessage queues to this same handler, so the seek runs after the
                        // current message finishes rather than inside it.
                        sendMessage(msg);
                    } else {
                        Logger.debug(TAG, "start seek to startPosition : " + (map == null) + "  " + (this.mListener == null));
                    }
                } else {
                    Logger.debug(TAG, "Get position info and the value is " + map.size());
                    // A map without a "duration" key throws on unboxing. The catch below logs it,
                    // and no event 6 is sent for that poll.
                    if (this.mPlayerInfo != null && this.mPlayerInfo.getStartPosition() > 0 && map.get("duration").longValue() > 0) {
                        Message message = Message.obtain();
                        message.what = MSG_SEEK;
                        message.arg1 = this.mPlayerInfo.getStartPosition() * 1000;
                        sendMessage(message);
                        Logger.debug(TAG, "start seek to startPosition : " + this.mPlayerInfo.getStartPosition());
                        this.mPlayerInfo = null;
                    }
                    this.mListener.onEvent(6, map);
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }

    /**
     * Each retry sleeps 1 s on the handler thread and recurses, up to 3 retries. Every nested call
     * also sends event 7, so a fully failing query notifies the listener 4 times, innermost
     * attempt first.
     */
    private synchronized void queryDuration(Device device) {
        if (null == device) {
            Logger.warn(TAG, "getMediaDuration device is null");
        } else {
            String duration = this.mController.getMediaDuration(device);
            this.mMediaDuration = parseDuration(duration);
            Logger.info(TAG, "Get media duration and the value is " + this.mMediaDuration);
            // A positive parse result is still retried if the raw string is empty or
            // "NOT_IMPLEMENTED".
            if (TextUtils.isEmpty(duration) || "NOT_IMPLEMENTED".equals(duration) || this.mMediaDuration <= 0) {
                try {
                    Thread.sleep(1000);
                    Logger.warn(TAG, "Get media duration failed, retry later." + "Duration:" + duration + "intLength:" + this.mMediaDuration);
                    if (this.mRetryCount < 3) {
                        this.mRetryCount++;
                        queryDuration(device);
                    }
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                }
            }
            if (null != this.mListener) {
                this.mListener.onEvent(7, this.mMediaDuration);
            }
        }
    }

    /**
     * Event 12 carries the requested value on success and -1 on failure. No event is sent when
     * device is null.
     */
    private synchronized void setVoice(Device device, int persents) {
        if (null == device) {
            Logger.warn(TAG, "setVoice device is null");
        } else {
            boolean isSucess = this.mController.setVoice(device, persents);
            if (null != this.mListener) {
                this.mListener.onEvent(12, isSucess ? persents : -1);
            }
        }
    }

    /**
     * "01:02:03" gives 3600+120+3 = 3723, and "02:03" gives 123. Any other part count gives 0. A
     * parse failure returns what was summed before it, e.g. "01:02:05.5" gives 3720.
     */
    public static int parseDuration(String duration) {
        if (TextUtils.isEmpty(duration)) {
            return 0;
        }
        String[] temp = duration.split(":");
        int seconds = 0;
        try {
            if (temp.length == 3) {
                seconds = Integer.parseInt(temp[0]) * 60 * 60;
                seconds += Integer.parseInt(temp[1]) * 60;
                seconds += Integer.parseInt(temp[2]);
            } else if (temp.length == 2) {
                seconds = Integer.parseInt(temp[0]) * 60;
                seconds += Integer.parseInt(temp[1]);
            }
        } catch (NumberFormatException e) {
            Logger.error(TAG, e);
        }
        return seconds;
    }

    /**
     * 7 becomes "07" and 45 becomes "45". Negative values or values above 99 become "00".
     */
    public static String formatTimeUnit(int value) {
        Logger.debug(TAG, "unitFormat");
        String retStr;
        if (value >= 0 && value < 10) {
            retStr = "0" + Integer.toString(value);
        } else if (value >= 10 && value <= 99) {
            retStr = "" + value;
        } else {
            retStr = "00";
        }
        return retStr;
    }

    /**
     * Returns "" without an event when device is null. Otherwise it sends event 11 with the
     * controller's value, which may itself be null.
     */
    private synchronized String getTransportState(Device device) {
        String state;
        if (null == device) {
            Logger.warn(TAG, "getTransportState device is null");
            state = "";
        } else {
            String state2 = this.mController.getTransportState(device);
            Logger.info(TAG, "Get transportState :" + state2);
            if (null != this.mListener) {
                this.mListener.onEvent(11, state2);
            }
            state = state2;
        }
        return state;
    }

    // Only computes the target position; no seek is sent.
    private synchronized void fastGoOrBack(Device device, String msg, boolean forward) {
        Logger.debug(TAG, "fastGoOrBack");
        int pos = 0;
        // Forward adds 10 s and clamps to mMediaDuration, e.g. "00:01:55" with a 120 s duration
        // gives 125, clamped to 120. Backward sets 0 only when the result would be negative.
        if (forward) {
            int nextPosition = parseDuration(msg) + 10;
            if (nextPosition > this.mMediaDuration) {
                nextPosition = this.mMediaDuration;
            }
            pos = nextPosition;
        } else if (parseDuration(msg) - 10 < 0) {
            pos = 0;
        }
    }

    private synchronized void seekTo(Device device, long positionMs) {
        if (null == device) {
            Logger.warn(TAG, "seek device is null");
        } else {
            // Milliseconds are truncated to whole seconds, e.g. 90500 becomes 90 and then
            // "00:01:30". The result is reported as event 5.
            String target = secondsToTime((int) (positionMs / 1000));
            Logger.info("seek", "seek target p " + target);
            boolean isSucess = this.mController.seekToTime(device, target);
            if (isSucess) {
                Logger.info(TAG, "seek success");
            } else {
                Logger.info(TAG, "seek failed..");
            }
            if (null != this.mListener) {
                this.mListener.onEvent(5, isSucess);
            }
        }
    }

    /**
     * 0 or less gives "00:00:00". Under one hour gives "00:MM:SS". 3725 gives minute 62, hour 1,
     * minuteOfHour 2, seconds 3725-3600-120 = 5, so "01:02:05". 360000 s or more (hour above 99)
     * is capped at "99:59:59".
     */
    public static String secondsToTime(int pos) {
        Logger.debug(TAG, "secToTime");
        if (pos <= 0) {
            return "00:00:00";
        }
        int minute = pos / 60;
        if (minute < 60) {
            return "00:" + formatTimeUnit(minute) + ":" + formatTimeUnit(pos % 60);
        }
        int hour = minute / 60;
        if (hour > 99) {
            return "99:59:59";
        }
        int minuteOfHour = minute % 60;
        return formatTimeUnit(hour) + ":" + formatTimeUnit(minuteOfHour) + ":" + formatTimeUnit((pos - (hour * 3600)) - (minuteOfHour * 60));
    }
}
