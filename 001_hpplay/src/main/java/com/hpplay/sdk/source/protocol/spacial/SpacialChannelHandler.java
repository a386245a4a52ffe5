/*
 * Reads length-prefixed frames from one connected socket, answers a two-step handshake through
 * Ed25519Handshake, then hands the socket's output stream to an audio task that streams to the
 * peer. run() alternates between reading a 5-byte header and filling a body buffer, then
 * dispatches on the header's type byte: type 1 gets a reply, type 2 gets a switch reply and starts
 * the encoder, and any other type closes the channel. close() is the shared teardown, reached from
 * the loop's finally block, an unknown type or the encoder's exit callback, and it deregisters the
 * handler from its manager. Encoder start and exit events pass through encoderListener to the
 * listener given at construction.
 */
package com.hpplay.sdk.source.protocol.spacial;

import com.hpplay.sdk.source.api.AudioStateListener;
import com.hpplay.sdk.source.api.ISpacailChannelInteractive;
import com.hpplay.sdk.source.mirror.AudioFactory;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.protocol.encrypt.Ed25519Handshake;
import com.hpplay.sdk.source.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Meant to run on its own thread; the constructor keeps the socket but does not start reading.
 */
public class SpacialChannelHandler implements SpacialChannel, Runnable {
    private static final String TAG = "SpacialChannelHandler";
    private InputStream inputStream;
    private SpacialChannelManager manager;
    private OutputStream outputStream;
    private Socket socket;
    private String remoteAddress;
    /**
     * Set only once a type-2 frame has been answered; close() stops it if present.
     */
    private ISpacailChannelInteractive audioInteractive;
    /**
     * Outer listener; close() clears it so its exit callback fires at most once.
     */
    private AudioStateListener audioStateListener;


    public SpacialChannelHandler(SpacialChannelManager manager, InputStream inputStream, Socket socket, AudioStateListener audioStateListener) {
        this.inputStream = inputStream;
        this.socket = socket;
        this.manager = manager;
        this.remoteAddress = this.socket.getInetAddress().getHostAddress();
        Logger.info(TAG, "---> " + this.socket.getInetAddress().getHostAddress());
        this.audioStateListener = audioStateListener;
    }


    @Override
    public void run() {
        // len is 0 while a header is awaited and otherwise is the fill position in frame.
        int len = 0;
        byte[] frame = null;
        byte msgType = 0;
        int dataLength = 0;
        Ed25519Handshake handShakeHandler = new Ed25519Handshake("");
        try {
            outputStream = socket.getOutputStream();
            // frame header: 4-byte body length followed by 1-byte message type
            byte[] head = new byte[5];
            while (!socket.isClosed()) {
                if (len == 0) {
                    Logger.info(TAG, "--- start listen ---");
                    dataLength = inputStream.read(head, 0, 5);
                    if (dataLength <= 0) {
                        return;
                    }
                    // A header split across segments is read on until its 5 bytes are in.
                    int read;
                    while (dataLength < 5 && (read = inputStream.read(head, dataLength, 5 - dataLength)) > 0) {
                        dataLength += read;
                    }
                }
                // A header cut short by the end of the stream leaves dataLength below 5, so this
                // branch is skipped and the loop reads again.
                if (len == 0 && dataLength == 5) {
                    byte[] bodylen = new byte[4];
                    System.arraycopy(head, 0, bodylen, 0, 4);
                    dataLength = HapplayUtils.bytesToInt(bodylen);
                    Logger.info(TAG, "spacial msg length " + dataLength);
                    // Zero and anything above 2 MiB (2,097,152 bytes) end the thread, which bounds
                    // the buffer allocated below.
                    if (dataLength == 0 || dataLength > 1024 * 1024 * 2) {
                        return;
                    }
                    msgType = head[4];
                    // Filling starts at offset 5, so only dataLength minus 5 body bytes are read;
                    // a length of 300 reads 295 bytes into frame[5..299], and the first five bytes
                    // stay zero.
                    len = 5;
                    frame = new byte[dataLength];
                    Logger.debug(TAG, "header: " + frame.length + "  len " + len);
                    continue;
                }
                if (len > 0) {
                    // At least one byte is asked for, so the read waits for data or the end of
                    // the stream.
                    int available = Math.max(inputStream.available(), 1);
                    byte[] tmp = new byte[available];
                    // The read is capped to the room left in frame so bytes of the next frame stay
                    // in the stream; with 295 bytes left and 500 available, only 295 are asked
                    // for.
                    if (available > frame.length - len) {
                        available = frame.length - len;
                        tmp = new byte[available];
                    }
                    available = inputStream.read(tmp, 0, tmp.length);
                    // The stream ending inside a body ends the thread, as at a header.
                    if (available < 0) {
                        return;
                    }
                    System.arraycopy(tmp, 0, frame, len, available);
                    len += available;
                    if (frame != null) {
                        Logger.debug(TAG, "body: " + frame.length + "  len " + len);
                        if (len == frame.length) {
                            // Resetting before dispatch makes the next pass read a fresh header
                            // whatever the handler does.
                            len = 0;
                            try {
                                if (msgType == 1) {
                                    // A null reply is taken as a failed handshake step and ends
                                    // the thread, whose finally block closes the channel.
                                    byte[] message = handShakeHandler.createReply(frame, msgType);
                                    if (message != null) {
                                        outputStream.write(message);
                                        outputStream.flush();
                                    } else {
                                        return;
                                    }
                                } else if (msgType == 2) {
                                    byte[] message = handShakeHandler.createSwitchProtocol(frame, msgType);
                                    if (message != null) {
                                        outputStream.write(message);
                                        outputStream.flush();
                                        // Runs after the reply is flushed, so the peer gets the
                                        // switch reply before any audio on the same stream; a
                                        // failure here is caught below and ends the thread.
                                        startAudioEncoder();
                                    } else {
                                        return;
                                    }
                                } else {
                                    // Closing the socket makes the loop condition fail, so the
                                    // thread leaves through finally, which calls close() again.
                                    close();
                                }
                            } catch (Exception e) {
                                Logger.error(TAG, e);
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        } finally {
            close();
        }
    }


    @Override
    public synchronized void close() {
        Logger.info(TAG, "space channel close");
        try {
            if (audioStateListener != null) {
                audioStateListener.onAudioEncoderExit();
                audioStateListener = null;
            }
            if (audioInteractive != null) {
                audioInteractive.stopTask();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.error(TAG, e);
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Logger.error(TAG, e);
                }
            }
            if (manager != null) {
                // Runs last, after every resource is released, even if an earlier step logged an
                // error.
                manager.remove(this);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }


    /**
     * Must follow a successful handshake, since the task writes straight to outputStream; throws
     * if the factory returns nothing.
     */
    public void startAudioEncoder() throws Exception {
        audioInteractive = AudioFactory.createAudioInteractive();
        if (audioInteractive != null) {
            audioInteractive.setChannel(outputStream);
            audioInteractive.setStateListener(encoderListener);
            audioInteractive.startTask();
        } else {
            throw new Exception("load audio failed");
        }
    }

    /**
     * Bridges the audio task to this channel: start is forwarded outward, and exit tears down the
     * whole connection through close(), which also notifies the outer listener.
     */
    AudioStateListener encoderListener = new AudioStateListener() {
        @Override
        public void onStartEncoder() {
            Logger.info(TAG, "onStartEncoder");
            if (audioStateListener != null)
                audioStateListener.onStartEncoder();
        }

        @Override
        public void onAudioEncoderExit() {
            Logger.info(TAG, "onAudioEncoderExit ");
            close();
        }
    };


}
