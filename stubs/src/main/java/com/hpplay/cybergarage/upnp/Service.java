// UPnP replacement (stands in for the CyberLink classes): one service of a device, its URLs and its GENA subscription id.
package com.hpplay.cybergarage.upnp;

import com.hpplay.cybergarage.xml.Node;

public class Service {
    private final Device device;
    private final Node serviceNode;
    private String sid = "";

    Service(Device device, Node serviceNode) {
        this.device = device;
        this.serviceNode = serviceNode;
    }

    public String getServiceType() {
        return serviceNode.getNodeValue("serviceType");
    }

    public String getControlURL() {
        return device.absoluteURL(serviceNode.getNodeValue("controlURL"));
    }

    public String getEventSubURL() {
        return device.absoluteURL(serviceNode.getNodeValue("eventSubURL"));
    }

    public String getSCPDURL() {
        return device.absoluteURL(serviceNode.getNodeValue("SCPDURL"));
    }

    public Action getAction(String name) {
        return new Action(this, name);
    }

    public String getSID() {
        return sid;
    }

    void setSID(String sid) {
        this.sid = sid;
    }
}
