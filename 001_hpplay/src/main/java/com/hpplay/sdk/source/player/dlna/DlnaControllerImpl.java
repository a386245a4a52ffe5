/*
 * Controls DLNA renderers through UPnP SOAP actions sent by invoke(). invoke() finds the service
 * on the given device, sets InstanceID 0 and the name/value argument pairs, and posts the action
 * synchronously. query() reads one output argument from the answered action. Failures come back as
 * null, -1, 0 or false depending on the method. Event subscriptions use this object's own
 * ControlPoint, and each accepted AVTransport subscription is recorded so release() can
 * unsubscribe them all before stopping it.
 */
package com.hpplay.sdk.source.player.dlna;

import com.hpplay.cybergarage.upnp.ControlPoint;
import com.hpplay.cybergarage.upnp.Device;
import com.hpplay.cybergarage.upnp.Service;
import com.hpplay.cybergarage.upnp.UPnP;
import com.hpplay.cybergarage.upnp.event.EventListener;
import com.hpplay.cybergarage.xml.Node;
import com.hpplay.sdk.source.util.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * DlnaController over UPnP: SOAP actions of AVTransport:1 and RenderingControl:1 on instance 0,
 * and GENA subscription to AVTransport events through its own control point.
 */
public class DlnaControllerImpl implements DlnaController {
    private static final String TAG = "DlnaControllerImpl";
    private final String uid;
    /**
     * Each instance has its own control point. Listeners added through addListener receive the
     * events of the services subscribed through it.
     */
    private final ControlPoint controlPoint = new ControlPoint();
    /**
     * Every access synchronizes on the list itself.
     */
    private final List<Service> subscriptions = new ArrayList<Service>();

    public DlnaControllerImpl(String uid) {
        this.uid = uid;
    }

    @Override
    public void addListener(EventListener eventListener) {
        controlPoint.addEventListener(eventListener);
    }

    @Override
    public void removeListener(EventListener eventListener) {
        controlPoint.removeEventListener(eventListener);
    }

    /**
     * Sends one action on instance 0 with the given name/value pairs; the answered action, or
     * null when the device lacks the service or the action failed.
     */
    private com.hpplay.cybergarage.upnp.Action invoke(Device device, String serviceType, String name, String... args) {
        // A null device is handled like a device without the service.
        Service service = device == null ? null : device.getService(serviceType);
        if (service == null) {
            Logger.warn(TAG, name + ": no service " + serviceType);
            return null;
        }
        com.hpplay.cybergarage.upnp.Action action = service.getAction(name);
        action.setArgumentValue("InstanceID", "0");
        // Arguments are read in pairs, so a trailing odd element is ignored. For example,
        // ("Channel", "Master", "DesiredVolume", "30") sets two arguments besides InstanceID.
        for (int i = 0; i + 1 < args.length; i += 2) {
            action.setArgumentValue(args[i], args[i + 1]);
        }
        boolean ok = action.postControlAction();
        Logger.debug(TAG, name + " " + ok + " uid " + uid);
        // A failed post returns null, so callers test the result against null.
        return ok ? action : null;
    }

    private String query(Device device, String serviceType, String name, String out, String... args) {
        com.hpplay.cybergarage.upnp.Action action = invoke(device, serviceType, name, args);
        return action == null ? null : action.getArgumentValue(out);
    }

    private static int toInt(String value) {
        try {
            // A null, blank or non-numeric value is caught and gives -1. For example, " 25 " gives
            // 25.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * "H+:MM:SS" with optional fractions to milliseconds; 0 for anything else (NOT_IMPLEMENTED).
     */
    private static long toMillis(String time) {
        if (time == null) {
            return 0;
        }
        try {
            long seconds = 0;
            // Any fraction after "." is dropped, then each field is folded in base 60. For
            // example, "01:02:03.500" becomes 1*3600 + 2*60 + 3 = 3723 seconds, which is 3723000
            // ms.
            for (String part : time.trim().split("\\.")[0].split(":")) {
                seconds = seconds * 60 + Long.parseLong(part);
            }
            return seconds * 1000;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int getCurrentVolume(Device device) {
        // Reads the Master channel, giving -1 when the action fails or the value is not an
        // integer.
        return toInt(query(device, ServiceType.RENDERING_CONTROL, Action.GET_VOLUME, "CurrentVolume", "Channel", "Master"));
    }

    @Override
    public String getMediaDuration(Device device) {
        return query(device, ServiceType.AV_TRANSPORT_1, Action.GET_MEDIA_INFO, "MediaDuration");
    }

    /**
     * The maximum of the Volume state variable in the RenderingControl service description.
     */
    @Override
    public int getMaxVolume(Device device) {
        Service service = device == null ? null : device.getService(ServiceType.RENDERING_CONTROL);
        if (service == null) {
            return -1;
        }
        try {
            // Downloads and parses the service description from its SCPD URL on the calling
            // thread. It looks for the Volume variable that has an allowedValueRange, and any
            // fetch or parse error gives -1.
            Node table = UPnP.getXMLParser().parse(new URL(service.getSCPDURL())).getNode("serviceStateTable");
            for (Node variable : table.getNodes()) {
                Node range = variable.getNode("allowedValueRange");
                if ("Volume".equals(variable.getNodeValue("name")) && range != null) {
                    return toInt(range.getNodeValue("maximum"));
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return -1;
    }

    @Override
    public String getMute(Device device) {
        return query(device, ServiceType.RENDERING_CONTROL, Action.GET_MUTE, "CurrentMute", "Channel", "Master");
    }

    @Override
    public HashMap<String, Long> getPositionInfo(Device device) {
        com.hpplay.cybergarage.upnp.Action action = invoke(device, ServiceType.AV_TRANSPORT_1, Action.GET_POSITION_INFO);
        if (action == null) {
            return null;
        }
        // Both values are in milliseconds, under the keys "position" and "duration". An unreadable
        // time gives 0 rather than leaving the entry out.
        HashMap<String, Long> map = new HashMap<String, Long>();
        map.put("position", toMillis(action.getArgumentValue("RelTime")));
        map.put("duration", toMillis(action.getArgumentValue("TrackDuration")));
        return map;
    }

    @Override
    public String getTransportState(Device device) {
        return query(device, ServiceType.AV_TRANSPORT_1, Action.GET_TRANSPORT_INFO, "CurrentTransportState");
    }

    @Override
    public int getVolumeDBRange(Device device) {
        // Reads the "MaxValue" output for the Master channel, giving -1 on failure.
        return toInt(query(device, ServiceType.RENDERING_CONTROL, Action.GET_VOLUME_DB_RANGE, "MaxValue", "Channel", "Master"));
    }

    /**
     * Subscribes to the device's AVTransport events; true when the device accepted.
     */
    @Override
    public boolean isDeviceAvailable(Device device) {
        Service service = device == null ? null : device.getService(ServiceType.AV_TRANSPORT_1);
        // A refused subscription is not recorded, so release() will not unsubscribe it.
        if (service == null || !controlPoint.subscribe(service)) {
            return false;
        }
        synchronized (subscriptions) {
            subscriptions.add(service);
        }
        return true;
    }

    @Override
    public boolean pause(Device device) {
        return invoke(device, ServiceType.AV_TRANSPORT_1, Action.PAUSE) != null;
    }

    /**
     * SetAVTransportURI with the metadata ("0" means none), then Play.
     */
    @Override
    public boolean playWithMetadata(Device device, String url, String metadata) {
        String didl = "0".equals(metadata) ? "" : metadata;
        // Play is sent only after SetAVTransportURI succeeds, and true needs both actions to
        // succeed.
        return invoke(device, ServiceType.AV_TRANSPORT_1, Action.SET_AV_TRANSPORT_URI,
                "CurrentURI", url, "CurrentURIMetaData", didl) != null && resume(device);
    }

    @Override
    public void release() {
        synchronized (subscriptions) {
            // Unsubscribes every recorded service and then clears the list, so a second release
            // sends no unsubscribe before stopping the control point again.
            for (Service service : subscriptions) {
                controlPoint.unsubscribe(service);
            }
            subscriptions.clear();
        }
        controlPoint.stop();
    }

    @Override
    public boolean resume(Device device) {
        // Play always asks for normal speed, "1".
        return invoke(device, ServiceType.AV_TRANSPORT_1, Action.PLAY, "Speed", "1") != null;
    }

    @Override
    public boolean seekToTime(Device device, String target) {
        // The target is passed as given, such as "00:01:30", with REL_TIME units and no
        // conversion.
        return invoke(device, ServiceType.AV_TRANSPORT_1, Action.SEEK, "Unit", "REL_TIME", "Target", target) != null;
    }

    @Override
    public boolean setTransportUri(Device device, String url) {
        return invoke(device, ServiceType.AV_TRANSPORT_1, Action.SET_AV_TRANSPORT_URI,
                "CurrentURI", url, "CurrentURIMetaData", "") != null;
    }

    @Override
    public boolean setVoice(Device device, int volume) {
        return invoke(device, ServiceType.RENDERING_CONTROL, Action.SET_VOLUME,
                "Channel", "Master", "DesiredVolume", String.valueOf(volume)) != null;
    }

    @Override
    public boolean stop(Device device) {
        return invoke(device, ServiceType.AV_TRANSPORT_1, Action.STOP) != null;
    }
}
