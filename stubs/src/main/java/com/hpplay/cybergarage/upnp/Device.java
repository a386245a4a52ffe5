// UPnP replacement (stands in for the CyberLink classes): a device from its description XML, located by URLBase or its SSDP packet.
package com.hpplay.cybergarage.upnp;

import com.hpplay.cybergarage.upnp.ssdp.SSDPPacket;
import com.hpplay.cybergarage.xml.Node;

import java.net.URL;

public class Device {
    private final Node rootNode;
    private final Node deviceNode;
    private SSDPPacket ssdpPacket;

    public Device(Node root, Node device) {
        this.rootNode = root;
        this.deviceNode = device;
    }

    public String getFriendlyName() {
        return deviceNode.getNodeValue("friendlyName");
    }

    public String getManufacture() {
        return deviceNode.getNodeValue("manufacturer");
    }

    public String getManufactureURL() {
        return deviceNode.getNodeValue("manufacturerURL");
    }

    public String getModelName() {
        return deviceNode.getNodeValue("modelName");
    }

    public String getDeviceType() {
        return deviceNode.getNodeValue("deviceType");
    }

    public String getUDN() {
        return deviceNode.getNodeValue("UDN");
    }

    public void setSSDPPacket(SSDPPacket packet) {
        this.ssdpPacket = packet;
    }

    public SSDPPacket getSSDPPacket() {
        return ssdpPacket;
    }

    /** The description's URLBase, else the LOCATION of the SSDP packet. */
    public String getLocation() {
        String base = rootNode == null ? "" : rootNode.getNodeValue("URLBase");
        if (base.isEmpty() && ssdpPacket != null) {
            base = ssdpPacket.getLocation();
        }
        return base;
    }

    public Service getService(String serviceType) {
        Node list = deviceNode.getNode("serviceList");
        if (list != null) {
            for (Node node : list.getNodes()) {
                if (serviceType.equals(node.getNodeValue("serviceType"))) {
                    // Each call builds a new Service with an empty SID, so the SID set by
                    // subscribe lives only in the object passed to it, whereas CyberLink keeps it
                    // on the shared description node.
                    return new Service(this, node);
                }
            }
        }
        return null;
    }

    String absoluteURL(String url) {
        try {
            return new URL(new URL(getLocation()), url).toString();
        } catch (Exception e) {
            return url;
        }
    }

    @Override
    public String toString() {
        return getFriendlyName() + " " + getUDN();
    }
}
