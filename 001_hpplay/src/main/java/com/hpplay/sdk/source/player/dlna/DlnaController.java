/*
 * Declares the renderer operations DlnaControlHandler calls, each taking the target Device, plus
 * listener registration and release. The nested constants hold the standard UPnP AV action names
 * and service-type URNs.
 */
package com.hpplay.sdk.source.player.dlna;

import com.hpplay.cybergarage.upnp.Device;
import com.hpplay.cybergarage.upnp.event.EventListener;

import java.util.HashMap;

public interface DlnaController {

    /**
     * Action names as defined for the UPnP AVTransport and RenderingControl services.
     */
    public static interface Action {
        public static final String GET_MEDIA_INFO = "GetMediaInfo";
        public static final String GET_MUTE = "GetMute";
        public static final String GET_POSITION_INFO = "GetPositionInfo";
        public static final String GET_TRANSPORT_INFO = "GetTransportInfo";
        public static final String GET_VOLUME = "GetVolume";
        public static final String GET_VOLUME_DB_RANGE = "GetVolumeDBRange";
        public static final String PAUSE = "Pause";
        public static final String PLAY = "Play";
        public static final String SEEK = "Seek";
        public static final String SET_AV_TRANSPORT_URI = "SetAVTransportURI";
        public static final String SET_MUTE = "SetMute";
        public static final String SET_VOLUME = "SetVolume";
        public static final String STOP = "Stop";
    }

    public static interface ServiceType {
        public static final String AV_TRANSPORT_1 = "urn:schemas-upnp-org:service:AVTransport:1";
        public static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    }

    void addListener(EventListener eventListener);

    int getCurrentVolume(Device device);

    String getMediaDuration(Device device);

    /**
     * The handler treats zero or below as failure and substitutes 100.
     */
    int getMaxVolume(Device device);

    String getMute(Device device);

    /**
     * The handler reads the "duration" key and treats a positive value as media being loaded.
     */
    HashMap<String, Long> getPositionInfo(Device device);

    String getTransportState(Device device);

    int getVolumeDBRange(Device device);

    boolean isDeviceAvailable(Device device);

    boolean pause(Device device);

    boolean playWithMetadata(Device device, String url, String metadata);

    void release();

    void removeListener(EventListener eventListener);

    boolean resume(Device device);

    /**
     * The handler passes the target as "HH:MM:SS", built by secondsToTime.
     */
    boolean seekToTime(Device device, String target);

    boolean setTransportUri(Device device, String url);

    boolean setVoice(Device device, int volume);

    boolean stop(Device device);
}
