package com.hpplay.sdk.source.mirror.control;

import android.content.Context;

import com.hpplay.sdk.source.mirror.sender.CodecListener;
import com.hpplay.sdk.source.protocol.MirrorDevice;

import java.nio.ByteBuffer;

public interface MirrorPlayer {

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_RUNNING = 1;
    /**
     * The status codes have a gap: no state takes the values 2 to 9, so they are not a dense
     * sequence from 0 and cannot be used as array indexes.
     */
    public static final int STATUS_ERROR = 10;
    public static final int STATUS_PAUSED = 11;
    public static final int STATUS_COMPLETED = 12;

    boolean isIdle();

    int getState();

    boolean isPlaying();

    boolean isPaused();

    int getLevel(int metric);

    boolean isMuted();

    boolean isSeekable();

    boolean isLooping();

    boolean isBuffering();

    boolean isEnded();

    boolean isMirroring();

    double getRate();

    boolean isStopped();

    int getWidth();

    int getHeight();

    void setMuted(int muted);

    void setSpeed(int speed);

    void seekTo(int position);

    void setRotation(int rotation);

    int getDuration();

    int getCurrentPosition();

    String getUrl();

    int getBitrate();

    int getFrameRate();

    String getName();

    MirrorDevice getProtocolInfo();

    int getPort();

    String getHost();

    Context getContext();

    boolean isConnected();

    String getToken();

    void setSource(String sessionId);

    void setListener(CodecListener listener);

    /**
     * Being varargs, this can be called with several buffers at once or with none.
     */
    void pushFrames(ByteBuffer... data);

    void release();

    /*
     * The mirror session's steps as ScreenCastWorker and the distribution run them.
     */

    String getDeviceId();

    /**
     * Opens the control connection (the standard session's first step).
     */
    boolean connect();

    /**
     * The receiver's mirror settings: STATUS_RUNNING, or STATUS_IDLE (unreachable),
     * STATUS_ERROR (a screen code is needed or wrong), STATUS_COMPLETED (refused).
     */
    int requestMirrorInfo();

    String getDevModel();

    boolean announce();

    /**
     * Sets up the video stream (the phone's port given); 1 on success, else a status as above.
     */
    int setupVideo(int port);

    boolean setupAudio();

    boolean record();

    boolean getParameter();

    boolean setParameter();

    /**
     * The liveness check sent every 5 s; false once the receiver is gone.
     */
    boolean sendFeedback();

    /**
     * Ends the session with the receiver; true when the receiver took the teardown.
     */
    boolean close();

    String getAudioHost();

    int getAudioPort();

    int getSinkWidth();

    int getSinkHeight();

    void setSinkWidth(int width);

    void setSinkHeight(int height);

    int getFallbackWidth();

    int getFallbackHeight();

    boolean isFixedSize();
}
