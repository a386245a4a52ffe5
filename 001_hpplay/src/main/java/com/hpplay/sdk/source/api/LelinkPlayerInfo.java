package com.hpplay.sdk.source.api;

import android.content.Intent;
import android.net.Uri;

import com.hpplay.sdk.source.bean.MediaAssetBean;
import com.hpplay.sdk.source.bean.PlayerInfoBean;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One push: its type (101 audio, 102 video, 103 photo, 2 mirror), a URL, a local file or a content
 * Uri, the receiver it goes to (none: every connected one) and options by key (65542 receiver
 * password, 1048600 scale photos to the screen, 1048601 screenshot path, 1048610 reuse the
 * connection for the next photo, ...).
 */
public class LelinkPlayerInfo {
    private int type;
    private String url;
    private String localPath;
    private Uri localUri;
    private LelinkServiceInfo lelinkServiceInfo;
    private int startPosition;
    private String header;
    private int loopMode = -1;
    private MediaAssetBean mediaAsset;
    private PlayerInfoBean playInfoBean = new PlayerInfoBean();
    private List<String> monitors;
    private Intent intent;
    private int resolutionLevel;
    private int bitRateLevel;
    private boolean mirrorAudioEnable;
    private final Map<Integer, Object> options = new HashMap<Integer, Object>();

    public LelinkPlayerInfo() {
        options.put(1048600, false);
        options.put(1048610, false);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Uri getLoaclUri() {
        return localUri;
    }

    public void setLoaclUri(Uri localUri) {
        this.localUri = localUri;
    }

    public LelinkServiceInfo getLelinkServiceInfo() {
        return lelinkServiceInfo;
    }

    public void setLelinkServiceInfo(LelinkServiceInfo lelinkServiceInfo) {
        this.lelinkServiceInfo = lelinkServiceInfo;
    }

    /**
     * Seconds into the media where the receiver starts.
     */
    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public String getHeader() {
        return header;
    }

    public int getLoopMode() {
        return loopMode;
    }

    public MediaAssetBean getMediaAsset() {
        return mediaAsset;
    }

    /**
     * What the receiver is told about the media besides its URL (a cloud cast sends it XOR'ed).
     */
    public void setMediaAsset(MediaAssetBean mediaAsset) {
        this.mediaAsset = mediaAsset;
    }

    public PlayerInfoBean getPlayInfoBean() {
        return playInfoBean;
    }

    /**
     * Third-party monitor URLs requested when the push starts.
     */
    public List<String> getMonitors() {
        return monitors;
    }

    public Intent getIntent() {
        return intent;
    }

    public int getResolutionLevel() {
        return resolutionLevel;
    }

    public int getBitRateLevel() {
        return bitRateLevel;
    }

    public boolean isMirrorAudioEnable() {
        return mirrorAudioEnable;
    }

    /**
     * The mirror's source: the result Intent of the system's screen-capture consent, the
     * resolution and bitrate levels and whether the phone's audio goes too (type 2).
     */
    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public void setResolutionLevel(int resolutionLevel) {
        this.resolutionLevel = resolutionLevel;
    }

    public void setBitRateLevel(int bitRateLevel) {
        this.bitRateLevel = bitRateLevel;
    }

    public void setMirrorAudioEnable(boolean mirrorAudioEnable) {
        this.mirrorAudioEnable = mirrorAudioEnable;
    }

    public void setOption(int key, Object... values) {
        options.put(key, values == null || values.length == 0 ? null : values[0]);
    }

    /**
     * The option's value, else the first of defaultValue when given, else null.
     */
    public Object getOption(int key, Object... defaultValue) {
        Object value = options.get(key);
        if (value == null && defaultValue != null && defaultValue.length > 0) {
            return defaultValue[0];
        }
        return value;
    }
}
