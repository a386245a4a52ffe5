/*
 * Callback interface for device setting values: device and Wi-Fi names, resolution list with
 * index, dongle info, upgrade need, language index and trim bounds.
 */
package com.hpplay.common.sendcontrol;

public interface SettingListener {
	void deviceName(String name);
	void wifiName(String name);
	void resolutions(int index, String[] parms);
	void dongleInfo(DongleInfo info);
	void isNeedUpgrade(boolean isNeeded);
	void language(int index);
	void bounds(int trimLeft, int trimTop, int trimRight, int trimBottom);
}
