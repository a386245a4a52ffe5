/*
 * Defines the one-byte message codes of the control protocol, written as binary literals. Send
 * codes run from 1 to 41 and reply codes from 64 to 87. Bit 6 (0x40) is set only on reply codes,
 * so the two ranges never overlap. A send code is passed as the action byte that ParamUtils writes
 * after the 4-byte frame size. ScreenshotsControl checks byte 4 of an incoming frame against
 * te_receive_gettting_piccut.
 */
package com.hpplay.common.sendcontrol;

public class SendType {
	/**
	 * There are 41 send codes, each one greater than the last, from 0b00000001 (1) to 0b00101001
	 * (41). All fit in a signed byte without a cast.
	 */
	public static final byte te_send_notify_dongle_start = 0b00000001;
	public static final byte te_send_notify_dongle_stop = 0b00000010;
	public static final byte te_send_url_settting   	 = 0b00000011;
	public static final byte te_send_start 				 = 0b00000100;
	public static final byte te_send_pause 				 = 0b00000101;
	public static final byte te_send_resume 			 = 0b00000110;
	public static final byte te_send_stop 			 	 = 0b00000111;
	public static final byte te_send_speeder			 = 0b00001000;
	public static final byte te_send_slower				 = 0b00001001;
	public static final byte te_send_drag				 = 0b00001010;
	public static final byte te_send_mode_setting		 = 0b00001011;
	public static final byte te_send_mode_gettting		 = 0b00001100;
	public static final byte te_send_volume_setting		 = 0b00001101;
	public static final byte te_send_volume_getting		 = 0b00001110;
	public static final byte te_send_mute_setting		 = 0b00001111;
	public static final byte te_send_mute_getting		 = 0b00010000;
	public static final byte te_send_getting_film_name		 = 0b00010001;
	public static final byte te_send_setting_play_rate		 = 0b00010010;
	public static final byte te_send_getting_play_rate        = 0b00010011;
	public static final byte te_send_getting_play_mode        = 0b00010100;
	public static final byte te_send_gettting_mirror_mode        = 0b00010101;
	public static final byte te_send_settting_mirror_mode        = 0b00010110;
	public static final byte te_send_gettting_drag_state        = 0b00010111;
	public static final byte te_send_gettting_progress        = 0b00011000;
	public static final byte te_send_gettting_play_state      = 0b00011001;
	/**
	 * 26 (0x1A), sent by ScreenshotsControl.screenshots() as a 5-byte frame with no payload.
	 */
	public static final byte te_send_pic_cut						= 0b00011010;
	public static final byte te_send_name_setting			= 0b00011011;
	public static final byte te_send_name_gettting			= 0b00011100;
	public static final byte te_send_resolution_setting			= 0b00011101;
	public static final byte te_send_resolution_gettting			= 0b00011110;
	public static final byte te_send_trim_setting			= 0b00011111;
	public static final byte te_send_trim_gettting			= 0b00100000;
	public static final byte te_send_info_gettting			= 0b00100001;
	public static final byte te_send_ver_gettting			= 0b00100010;
	public static final byte te_send_ver_upgrade			= 0b00100011;
	public static final byte te_send_reboot_setting			= 0b00100100;
	public static final byte te_send_resume_setting			= 0b00100101;
	public static final byte te_send_wifi_setting			= 0b00100110;
	public static final byte te_send_wifi_getting			= 0b00100111;
	public static final byte te_send_language_setting			= 0b00101000;
	public static final byte te_send_language_getting			= 0b00101001;

	
	
	/**
	 * There are 24 reply codes, each one greater than the last, from 0b01000000 (64) to 0b01010111
	 * (87). The two groups differ in size, so the codes do not pair off one to one.
	 */
	public static final byte te_receive_start 			 = 0b01000000;
	public static final byte te_receive_pause 			 = 0b01000001;
	public static final byte te_receive_resume 			 = 0b01000010;
	public static final byte te_receive_stop 			     = 0b01000011;
	public static final byte te_receive_mode_setting		 = 0b01000100;
	public static final byte te_receive_volume_setting		 = 0b01000101;
	public static final byte te_receive_mute_getting		 = 0b01000110;
	public static final byte te_receive_getting_film_name		     = 0b01000111;
	public static final byte te_receive_getting_play_rate            = 0b01001000;
	public static final byte te_receive_getting_play_mode            = 0b01001001;
	public static final byte te_receive_settting_mirror_mode         = 0b01001010;
	public static final byte te_receive_gettting_drag_state          = 0b01001011;
	public static final byte te_receive_gettting_progress            = 0b01001100;
	public static final byte te_receive_gettting_play_state          = 0b01001101;
	/**
	 * 78 (0x4E), the only type ScreenshotsControl accepts in a frame header. Frames with any other
	 * type are discarded.
	 */
	public static final byte te_receive_gettting_piccut          = 0b01001110;
	public static final byte te_receive_getting_name        	 = 0b01001111;
	public static final byte te_receive_getting_resolution     	 = 0b01010000;
	public static final byte te_receive_getting_trim     	 = 0b01010001;
	public static final byte te_receive_getting_info     	 = 0b01010010;
	public static final byte te_receive_getting_ver     	 = 0b01010011;
	public static final byte te_receive_getting_update_pro        = 0b01010100;
	public static final byte te_receive_getting_wifi     	 = 0b01010101;
	public static final byte te_receive_getting_language         = 0b01010110;
	/**
	 * 87 is the highest code here, still below the signed-byte limit of 127.
	 */
	public static final byte te_receive_getting_resolution_new         = 0b01010111;

}
