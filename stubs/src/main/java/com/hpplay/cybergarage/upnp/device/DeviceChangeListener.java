// UPnP replacement (stands in for the CyberLink classes): told when the control point finds or loses a device.
package com.hpplay.cybergarage.upnp.device;

import com.hpplay.cybergarage.upnp.Device;

public interface DeviceChangeListener {
    void deviceAdded(Device device);

    void deviceRemoved(Device device);
}
