package com.hpplay.sdk.source.protocol;

/**
 * A text/parameters body: one "name: value" line per parameter.
 */
public class ParamsBuilder {
    private final StringBuilder body = new StringBuilder();

    public ParamsBuilder add(String name, Object value) {
        body.append(name).append(": ").append(value).append("\r\n");
        return this;
    }

    public String build() {
        return body.toString();
    }
}
