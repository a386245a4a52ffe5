// UPnP replacement (stands in for the CyberLink classes): receives each state variable of a GENA event.
package com.hpplay.cybergarage.upnp.event;

public interface EventListener {
    void eventNotifyReceived(String uuid, long seq, String varName, String value);
}
