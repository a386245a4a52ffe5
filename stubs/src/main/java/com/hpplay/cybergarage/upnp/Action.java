// UPnP replacement (stands in for the CyberLink classes): one SOAP action, its input arguments and the output arguments of the answer.
package com.hpplay.cybergarage.upnp;

import com.hpplay.cybergarage.http.HTTP;
import com.hpplay.cybergarage.xml.Node;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Action {
    private final Service service;
    private final String name;
    private final Map<String, String> inputs = new LinkedHashMap<String, String>();
    private final Map<String, String> outputs = new HashMap<String, String>();

    Action(Service service, String name) {
        this.service = service;
        this.name = name;
    }

    public void setArgumentValue(String arg, String value) {
        inputs.put(arg, value);
    }

    public void setArgumentValue(String arg, int value) {
        inputs.put(arg, Integer.toString(value));
    }

    /** An output argument of the last answer, or null. */
    public String getArgumentValue(String arg) {
        return outputs.get(arg);
    }

    /** Sends the action; true when the device answered 200 (its output arguments are then read). */
    public boolean postControlAction() {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
        body.append("<u:").append(name).append(" xmlns:u=\"").append(service.getServiceType()).append("\">");
        for (Map.Entry<String, String> e : inputs.entrySet()) {
            body.append('<').append(e.getKey()).append('>').append(escape(e.getValue()))
                    .append("</").append(e.getKey()).append('>');
        }
        body.append("</u:").append(name).append("></s:Body></s:Envelope>");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
        headers.put("SOAPACTION", "\"" + service.getServiceType() + "#" + name + "\"");
        outputs.clear();
        try {
            HTTP.Message res = HTTP.request("POST", service.getControlURL(), headers, body.toString());
            if (res.getStatusCode() != 200) {
                return false;
            }
            Node soapBody = UPnP.getXMLParser().parse(res.body).getNode("Body");
            Node response = soapBody == null || soapBody.getNodes().isEmpty() ? null : soapBody.getNodes().get(0);
            if (response != null) {
                for (Node arg : response.getNodes()) {
                    outputs.put(arg.getName(), arg.getValue());
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
