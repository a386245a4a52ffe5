package com.hpplay.common.palycontrol;

/**
 * The dongle's player behind PlayControl: it carries out each command and, for queries, fills
 * device.out (and device.picData for a screenshot) with the answer.
 */
public interface ControlListener {
    void onExecuseAction(DongleDevice device);

    void onChangeServerPort(int port);
}
