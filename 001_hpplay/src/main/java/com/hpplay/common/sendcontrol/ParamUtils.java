/*
 * Builds the byte frames sent to the receiver for each control action. Each overload writes to a
 * DataOutputStream over a ByteArrayOutputStream, then returns the buffer as an array. The frame
 * starts with a big-endian 4-byte int, then the action code, then that overload's payload. In most
 * overloads the int is the frame's total size, counting its own four bytes. When an exception is
 * caught, the method logs it and returns null. The int overload returns null without logging.
 * Callers therefore get either a whole frame or null.
 */
package com.hpplay.common.sendcontrol;

import com.hpplay.common.utils.LeLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ParamUtils {
	private static String TAG = ParamUtils.class.getSimpleName();

	public ParamUtils() {
	}

	/**
	 * Frame with no payload: size 5 (four size bytes plus the action). For example, action 0x1A
	 * gives 00 00 00 05 1A.
	 */
	public static byte[] getByteStream(byte action) {
		byte[] result = null;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream das = new DataOutputStream(bao);

		try {
			das.writeInt(5);
			das.writeByte(action);

			result = bao.toByteArray();
		} catch (Exception e) {
			LeLog.w(TAG, e);
		}
		return result;
	}

	public static byte[] getByteStream(byte action, byte value) {
		byte[] result = null;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream das = new DataOutputStream(bao);

		try {
			// Six bytes: size 6, the action, then the single value byte.
			das.writeInt(6);
			das.writeByte(action);
			das.writeByte(value);

			result = bao.toByteArray();
		} catch (Exception e) {
			LeLog.w(TAG, e);
		}
		return result;
	}

	public static byte[] getByteStream(byte action, byte[] value) {
		byte[] result = null;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream das = new DataOutputStream(bao);

		try {
			das.writeInt(7);
			das.writeByte(action);
			das.write(value);

			result = bao.toByteArray();
		} catch (Exception e) {
			LeLog.w(TAG, e);
		}
		return result;
	}

	public static byte[] getByteStream(byte action, byte value1, byte value2,
			byte value3, byte value4) {
		byte[] result = null;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream das = new DataOutputStream(bao);

		try {
			// 9 = four size bytes + the action + four value bytes, written in argument order.
			das.writeInt(9);
			das.writeByte(action);
			das.writeByte(value1);
			das.writeByte(value2);
			das.writeByte(value3);
			das.writeByte(value4);

			result = bao.toByteArray();
		} catch (Exception e) {
			LeLog.w(TAG, e);
		}
		return result;
	}

	/**
	 * Wi-Fi settings: ssid, password, bid, the security and hidden flags and hotel mode.
	 */
	public static byte[] getByteStream(byte action, String ssid,
			String password, String bid, String security,
			String hidden , int hotelMode) {
		byte[] result = null;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream das = new DataOutputStream(bao);
		LeLog.i(TAG, "security = " + security + ",hindden = "
				+ hidden);
		try {
			// The length bytes carry UTF-8 byte counts, not character counts, so a non-ASCII SSID
			// is longer than its string length. A null string throws here, and the catch then
			// returns null.
			byte[] data1 = ssid.getBytes("UTF8");
			byte[] data2 = password.getBytes("UTF8");
			byte[] data3 = bid.getBytes("UTF8");
			// security and hidden must be decimal integer strings, or parseInt throws and the
			// method returns null. Only the low 8 bits survive the cast, so "300" becomes 44.
			byte data6 = (byte) Integer.parseInt(security);
			byte data7 = (byte) Integer.parseInt(hidden);
			int length1 = data1.length;
			int length2 = data2.length;
			int length3 = data3.length;

			// Adds 14 fixed bytes to the three strings. The fixed bytes are size, action, three
			// string lengths, and three one-byte fields each with its marker. For example, ssid
			// "ab", an empty password and bid "x" give 14 + 2 + 0 + 1 = 17.
			das.writeInt(10 + length1 + length2 + length3 + 1 + 1 + 2);
			das.writeByte(action);
			// Each string length goes out as a single byte, so strings must stay under 256 UTF-8
			// bytes for the length byte to match the data that follows.
			das.writeByte(length1);
			das.write(data1);
			das.writeByte(length2);
			// An empty password is sent as a single zero length byte with no data after it.
			if (length2 != 0) {
				das.write(data2);
				
			}
			das.writeByte(length3);
			das.write(data3);
			// Each one-byte field is preceded by a length marker of 1, matching the
			// length-prefixed layout of the strings.
			das.writeByte(1);
			das.writeByte(data6);
			das.writeByte(1);
			das.writeByte(data7);
			das.writeByte(1);
			// writeByte keeps only the low 8 bits of hotelMode.
			das.writeByte(hotelMode);
			result = bao.toByteArray();
		} catch (Exception e) {
			LeLog.w(TAG, e);
		}
		return result;
	}

	public static byte[] getByteStream(byte action, String name) {
		byte[] result = null;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream das = new DataOutputStream(bao);
		try {
			// Only IOException is caught in this overload, so a null name's NullPointerException
			// reaches the caller instead of producing null.
			byte[] data = name.getBytes("UTF8");
			int num = data.length;
			LeLog.i(TAG, "num =" + num);
			// Four size bytes + the action + the name bytes. The name has no length byte of its
			// own, so its size can only be recovered from the frame size.
			das.writeInt(4 + num + 1);
			das.writeByte(action);
			das.write(data);

			result = bao.toByteArray();
		} catch (IOException e) {
			LeLog.w(TAG, e);
		}
		return result;
	}

	public static byte[] getByteStream(byte action, int value) {
		byte[] result = null;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream das = new DataOutputStream(bao);

		try {
			// 9 = four size bytes + the action + a 4-byte big-endian int. For example, 256 is
			// written as 00 00 01 00.
			das.writeInt(9);
			das.writeByte(action);
			das.writeInt(value);
			das.flush();

			result = bao.toByteArray();
		} catch (Exception e) {

		}
		// This is null if writing failed, and this overload logs nothing.
		return result;
	}
}
