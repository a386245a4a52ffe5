// UPnP replacement (stands in for the CyberLink classes): access to the XML parser.
package com.hpplay.cybergarage.upnp;

import com.hpplay.cybergarage.xml.Parser;

public final class UPnP {
    private static final Parser PARSER = new Parser();

    private UPnP() {
    }

    public static Parser getXMLParser() {
        return PARSER;
    }
}
