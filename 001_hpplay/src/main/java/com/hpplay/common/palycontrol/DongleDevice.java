package com.hpplay.common.palycontrol;

/**
 * One command received by PlayControl: its type and parameters in, the listener's answer out
 * (sendType is the reply's type, set by PlayControl for queries).
 */
public class DongleDevice {
    public int msgType;
    public String[] params;
    public int sendType;
    public String[] out;
    public byte[] picData;

    public DongleDevice(int msgType) {
        this.msgType = msgType;
    }

    public DongleDevice(int msgType, String[] params) {
        this.msgType = msgType;
        this.params = params;
    }
}
