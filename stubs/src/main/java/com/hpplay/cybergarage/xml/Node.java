// UPnP replacement (stands in for the CyberLink classes): one XML element, its text and its child elements.
package com.hpplay.cybergarage.xml;

import java.util.ArrayList;
import java.util.List;

public class Node {
    private final String name;
    private String value = "";
    private final List<Node> nodes = new ArrayList<Node>();

    public Node(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void addNode(Node node) {
        nodes.add(node);
    }

    public List<Node> getNodes() {
        return nodes;
    }

    /**
     * First child whose name, or whose name without a namespace prefix, equals the given one.
     */
    public Node getNode(String name) {
        for (Node node : nodes) {
            if (name.equals(node.name) || node.name.endsWith(":" + name)) {
                return node;
            }
        }
        return null;
    }

    public String getNodeValue(String name) {
        Node node = getNode(name);
        return node == null ? "" : node.value;
    }
}
