/*
 * Callback interface for playback reports: progress, pause, resume, play state, volume, multiple
 * and model.
 */
package com.hpplay.common.sendcontrol;

public interface RemoteControllerListener {
	void playProgress(int total, int position);

	void playPause();

	void playResume();

	void playState(boolean state);

	void volume(int volume);

	void playMultiple(int multiple);

	void playModel(int model);
}
