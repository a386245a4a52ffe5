package com.hpplay.sdk.source.bean;

/**
 * How the receiver shows bullet comments.
 */
public class DanmakuPropertyBean {
}
