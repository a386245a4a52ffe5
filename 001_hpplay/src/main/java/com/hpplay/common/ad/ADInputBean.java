package com.hpplay.common.ad;

/**
 * One ad video that the app asks ADFileManager for; times are epoch seconds, an endTime of 0 or
 * less never expires.
 */
public class ADInputBean {
    public String fileMd5;
    public String sourceUrl;
    public long startTime;
    public long endTime;
}
