/*
 * Requests screen captures from a receiver over one TCP connection and returns the picture bytes.
 * start() connects on a background thread. On success, a second thread reads the socket in a loop,
 * assembles one reply frame at a time, and passes each successful capture's body to the callback
 * from screenshots(). screenshots() sends the request frame on its own thread and reconnects to
 * the address start() stored if the socket is down. These threads share the socket, output stream
 * and isReceive flag. stop() ends the reading loop by clearing that flag and closing the socket.
 */
package com.hpplay.common.sendcontrol;

import android.util.Log;

import com.hpplay.common.utils.LeLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ScreenshotsControl extends BaseControl {
	private final String TAG = ScreenshotsControl.class.getSimpleName();
	/**
	 * Set by screenshots(). Only the most recent callback gets results, and it is called on the
	 * reader thread.
	 */
	private ControlCallBack controlCallBack;

	public static ScreenshotsControl instance;

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static ScreenshotsControl getInstance() {
		if (instance == null) {
			instance = new ScreenshotsControl();
		}
		return instance;
	}

	/**
	 * 初始化连接
	 */
	public void start(final String ip, final int port) {
		// Kept so screenshots() can reconnect to the same address later.
		mIp = ip;
		mPort = port;
		// Connecting can block for up to two seconds, so it runs off the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				initSocket(ip, port);
			}
		}).start();
	}

	/**
	 * Any failure, including the 2000 ms connect timeout, goes to stop(), which leaves socket
	 * null.
	 */
	private void initSocket(String ip, int port) {
		socket = new Socket();
		try {
			LeLog.i(TAG, "try to connect ip=" + ip + ",port = " + port);
			socket.connect(new InetSocketAddress(ip, port), 2000); // 连接到服务器
			socket.setTcpNoDelay(true);
			socket.setReuseAddress(true);
			if (socket.isConnected()) {
				LeLog.i(TAG, "isConnected");
				// isReceive must be true before receiveData() starts, or its loop would exit at
				// once.
				isReceive = true;
				receiveData();
			}

		} catch (Exception e) {
			LeLog.w(TAG, e);
			stop();
		}
	}

	@Override
	public void stop() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}

		if (outputStream != null) {
			outputStream = null;
		}
		// Clearing this makes the reader loop exit at its next check.
		isReceive = false;
	}

	/**
	 * readIndex is 0 while waiting for a header, and otherwise counts bytes taken for the current
	 * picture. tcpValue holds those bytes, and picLenth holds the length from the header.
	 */
	@Override
	protected void receiveData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (socket == null || !socket.isConnected()) {
						return;
					}
					int readIndex = 0;
					byte[] tcpValue = null;
					byte[] buffer;
					int picLenth = 0;
					while (isReceive) {
						// While the socket is unconnected or closed, the loop spins without
						// pausing until isReceive is cleared.
						if (!(socket.isConnected()) || socket.isClosed()) {
							continue;
						}
						InputStream inputStream = socket.getInputStream();
						DataInputStream dataInputStream = new DataInputStream(
								inputStream);
						// 读取接收的字节包信息
						int length = dataInputStream.available();
						// available() sizes each read, so a chunk is whatever has arrived so far.
						// A count of 0 just loops again.
						buffer = new byte[length];
						if (length == 0) {
							continue;
						}
						LeLog.i(TAG, "Tele data pack len ："
								+ buffer.length);
						// The first chunk of a frame is read as the header: byteArrayToInt gives
						// picLenth, and byte 4 gives the type. A chunk shorter than five bytes
						// throws here, the outer catch logs it, and the reader thread ends.
						if (readIndex == 0) {
							byte[] messageBuf = new byte[buffer.length];
							dataInputStream.read(messageBuf);

							picLenth = byteArrayToInt(messageBuf);
							LeLog.i(TAG, "Tele data pic len: "
									+ picLenth);
							byte msgType = messageBuf[4];
							LeLog.i(TAG, "Tele data msgType: " + msgType);
							// A header is accepted only for the capture reply type with a length
							// from 1000 to 10,000,000. Otherwise the chunk, already consumed, is
							// dropped, and the next chunk is tried as a header.
							if (msgType != SendType.te_receive_gettting_piccut
									|| picLenth > 10000000 || picLenth < 1000) {
								LeLog.i(TAG, "Tele data bad data ********");
								continue;
							}

							tcpValue = messageBuf;
							readIndex += buffer.length;
							// The whole chunk was taken as the header; nothing more to append below.
							buffer = new byte[0];
						}
						// This also runs right after a header with an empty buffer, so a frame
						// that arrived in one chunk completes in the same pass.
						if (readIndex > 0) {

							try {
								byte[] messageBuf = new byte[buffer.length];
								dataInputStream.read(messageBuf);
								tcpValue = byteMerger(tcpValue, messageBuf);
								readIndex += buffer.length;
								LeLog.i(TAG, "===========Tele data totalLength: " + picLenth
										+ " == length : " + readIndex);
								// 已读完
								if (readIndex >= picLenth) {
									LeLog.i(TAG, "Tele data pic data read done "
											+ tcpValue.length);
									// Byte 4 is the type, byte 5 the status and byte 6 the format;
									// the picture starts at byte 7.
									byte msgType = tcpValue[4];
									byte status = tcpValue[5];
									byte format = tcpValue[6];
									LeLog.i(TAG, "Tele data msgType： "
											+ msgType + " -- status：" + status
											+ " -- format：" + format);
									// The body is sized from picLenth, not from the bytes read, so
									// bytes past picLenth are lost. For example, picLenth 5000
									// gives a 4993-byte body copied from offset 7.
									byte[] body = new byte[picLenth - 7];
									System.arraycopy(tcpValue, 7, body, 0,
											body.length);
									picCut(readIndex, msgType,status, body);
									// With readIndex back at 0, the next chunk is read as a new
									// header.
									readIndex = 0;
								}

							} catch (Exception e) {
								// An error while assembling is logged, and the loop continues with
								// the current readIndex.
								LeLog.w(TAG, e);
							}
						}

					}
				} catch (Exception e) {
					LeLog.w(TAG, e);
				}
			}
		}).start();
	}

	/**
	 * 截屏操作
	 */
	private void picCut(int readLength, int type, int status, byte[] bodybyte) {
		// When called from receiveData, readLength is at least 1000 and the type has already
		// matched, so only status decides. A status of 0 delivers the body; any other value is
		// only logged.
		LeLog.i(TAG, "body2Bytelength = " + bodybyte.length);
		if (readLength > 7
				&& type == SendType.te_receive_gettting_piccut) {
			if (status == 0) {

				if (controlCallBack != null) {
					controlCallBack.onSuccess(bodybyte);
				}
			} else {
				LeLog.i(TAG, "piccut failed status = " + status);
			}
		}
	}

	/**
	 * 截屏
	 */
	public void screenshots(ControlCallBack controlCallBack) {
		// Replaces any earlier callback. The picture arrives later on the reader thread, not from
		// this call.
		this.controlCallBack = controlCallBack;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The request frame is 00 00 00 05 1A: size 5 followed by te_send_pic_cut.
				byte action = SendType.te_send_pic_cut;
				final byte[] data = ParamUtils
						.getByteStream(action);
				if (socket != null && socket.isConnected()) {
					Log.i(TAG, "sendOrder isConnected"
							+ socket.isConnected());
					try {
						Log.i(TAG, "sendOrder Thread data length = "
								+ data.length);
						if (socket != null) {
							outputStream = socket.getOutputStream();
							if (outputStream != null) {
								outputStream.write(data);
								outputStream.flush();
							}
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					Log.i(TAG, "socket连接错误,请重试");
					// This only reconnects, blocking this thread during the connect. The frame
					// built above is not sent, so screenshots() must be called again once
					// connected.
					initSocket(mIp, mPort);
				}
			}
		}).start();
	}

	/**
	 * Receives the picture bytes that follow the 7-byte reply header, on the reader thread.
	 */
	public interface ControlCallBack {
		void onSuccess(byte[] imgData);
	}
}
