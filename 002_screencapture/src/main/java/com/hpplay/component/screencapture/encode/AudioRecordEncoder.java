/*
 * Records device audio with AudioRecord on its own thread and delivers it to the listener, either
 * as raw PCM in capture mode 0 or resampled to 44100 Hz and AAC-encoded in mode 1. Call
 * setCaptureMode, then startCapture, then start: startCapture builds the recorder and reads the
 * mode, and run exits at once if no recorder exists. The recorder comes from a MediaProjection
 * playback capture, or from a submix or alternate source with a microphone fallback. stopEncode
 * ends the loop, after which run calls release.
 */
package com.hpplay.component.screencapture.encode;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;

public class AudioRecordEncoder extends Thread implements AudioEncoder {
    private static final String TAG = "AudioRecordEncoder";
    private int channelMask = AudioFormat.CHANNEL_IN_STEREO;
    private int encoding = AudioFormat.ENCODING_PCM_16BIT;
    private int sampleRate = 44100;
    private static final int ALT_SOURCE_ID = 11;
    /**
     * Bytes asked for on each read; pcmBuffer matches it, and resampledBuffer is twice as large to
     * leave room for resampler output.
     */
    private int bufferSize = 2048;
    private int minBufferSize = 0;
    private Context context;
    private AudioManager audioManager;
    private AudioModule.AACEncoder aacEncoder = null;
    private AudioModule.Resampler resampler = null;
    private AudioRecord audioRecord;
    private boolean permissionChecked = false;
    private boolean stopRequested = false;
    private boolean paused = false;
    private byte[] pcmBuffer = new byte[bufferSize];
    private byte[] resampledBuffer = new byte[bufferSize * 2];
    private byte[] encodedBuffer = new byte[4096];
    private IScreenCaptureCallbackListener callbackListener;
    /**
     * Defaults to 1, the AAC path; 0 selects raw PCM delivery.
     */
    private int captureMode = 1;
    public static final String MI_BRAND_TAG = "mi";
    private boolean preferSubmix;
    /**
     * When set, the submix path requests music audio focus, and release abandons it.
     */
    private boolean requestFocus;
    /**
     * Only the value 4 changes behaviour, selecting ALT_SOURCE_ID instead of the remote submix
     * source; the three-argument constructor leaves it 0.
     */
    private int audioOutDevice;

    /**
     * Only logs focus changes; capture carries on whatever the focus state.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            CLog.w(TAG, "onAudioFocusChange:" + focusChange);
        }
    };

    public AudioRecordEncoder(Context context, boolean preferSubmix, boolean requestFocus) {
        super();
        setName(TAG);
        this.context = context;
        this.preferSubmix = preferSubmix;
        this.requestFocus = requestFocus;
    }

    public AudioRecordEncoder(Context context, boolean preferSubmix, boolean requestFocus, int audioOutDevice) {
        super();
        setName(TAG);
        this.context = context;
        this.preferSubmix = preferSubmix;
        this.requestFocus = requestFocus;
        this.audioOutDevice = audioOutDevice;
    }

    /**
     * A projection selects playback capture; null falls back to initAudioRecord.
     */
    public void startCapture(MediaProjection mediaProjection) {
        if (mediaProjection != null) {
            initProjectionRecord(mediaProjection);
        } else {
            initAudioRecord();
        }
    }

    /**
     * Only builds a recorder on API 29 and above; otherwise audioRecord is left unchanged. Mode 0
     * forces 48000 Hz, and the buffer is 2048 bytes or the recorder's minimum if that is larger.
     */
    private void initProjectionRecord(MediaProjection mediaProjection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AudioFormat.Builder builder = new AudioFormat.Builder();
            builder.setEncoding(AudioFormat.ENCODING_PCM_16BIT);
            // Any other mode keeps the configured rate; in mode 1, run resamples it if it is not
            // 44100.
            sampleRate = captureMode == 0 ? 48000 : sampleRate;
            builder.setSampleRate(sampleRate);
            builder.setChannelMask(channelMask);
            AudioRecord.Builder recordBuilder = new AudioRecord.Builder();
            recordBuilder.setAudioFormat(builder.build());
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, encoding);
            recordBuilder.setBufferSizeInBytes(Math.max(bufferSize, minBufferSize));
            AudioPlaybackCaptureConfiguration.Builder config = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
            // Playback with any usage not added here is left out of the capture.
            config.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
            config.addMatchingUsage(AudioAttributes.USAGE_GAME);
            config.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);
            recordBuilder.setAudioPlaybackCaptureConfig(config.build());
            audioRecord = recordBuilder.build();
        }
    }

    /**
     * Tries the remote submix or alternate source at 48000 Hz first, and uses the microphone at
     * the current rate when that recorder cannot be built or fails to initialize.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void initAudioRecord() {
        if (context != null) {
            String permission = "android.permission.CAPTURE_AUDIO_OUTPUT";
            int result = context.checkCallingOrSelfPermission(permission);
            // Set whenever a context exists, whatever the result, so with a context the submix
            // path below is tried.
            permissionChecked = true;
            CLog.i(TAG, "checkPermission result : " + result);
            if (result != PackageManager.PERMISSION_GRANTED) {
                if (Build.FINGERPRINT.toLowerCase().contains(MI_BRAND_TAG)) {
                    // on MIUI, ask the security app to grant the permission
                    try {
                        Uri uri = Uri.parse("content://com.miui.security.permission");
                        context.getContentResolver().call(uri, "grant_permission", "lecast", null);
                    } catch (Exception e) {
                        CLog.w(TAG, e);
                    }
                }
            }
        }
        if (permissionChecked || preferSubmix) {
            // Overrides any setSampleRate value; in mode 1, run then resamples 48000 to 44100.
            sampleRate = 48000;
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, encoding);
            CLog.i(TAG, "minBufferSize= " + minBufferSize + ", audioOutDevice:" + audioOutDevice);

            try {
                // With no context this call throws; the catch leaves audioRecord unset and the
                // microphone fallback below runs if it is still null.
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (requestFocus) {
                    audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }
                int source = audioOutDevice == 4 ? ALT_SOURCE_ID :
                        MediaRecorder.AudioSource.REMOTE_SUBMIX;
                // The internal buffer is ten times the reported minimum.
                audioRecord = new AudioRecord(source,
                        sampleRate,
                        channelMask,
                        encoding,
                        minBufferSize * 10);
            } catch (Exception e) {
                CLog.w(TAG, e);
            }
            if (audioRecord != null) {
                int state = audioRecord.getState();
                CLog.i(TAG, "getAudioSessionId=" + audioRecord.getAudioSessionId() +
                        ",size=" + minBufferSize + " state: " + state + ",sample: " +
                        audioRecord.getSampleRate());
                // A recorder that failed to initialize is stopped and released, each step guarded
                // on its own, then replaced by a microphone recorder.
                if (state == AudioRecord.STATE_UNINITIALIZED) {
                    try {
                        audioRecord.stop();
                    } catch (Exception e) {
                        CLog.i(TAG, "init remote submix channel failed");
                    }
                    try {
                        audioRecord.release();
                    } catch (Exception e) {
                    }
                    initMicRecord();
                }
                CLog.d(TAG, " use submix channel ... ");
            } else {
                initMicRecord();
            }
        } else {
            initMicRecord();
        }
    }

    @Override
    public void setCallbackListener(IScreenCaptureCallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    /**
     * Uses the current sampleRate, channelMask and encoding; if construction throws, the exception
     * is logged and audioRecord is not replaced.
     */
    private void initMicRecord() {
        try {
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, encoding);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    channelMask,
                    encoding,
                    minBufferSize * 10);
            CLog.d(TAG, "init setAudioSourceMic-----");
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    @Override
    public void setSampleRate(int rate) {
        sampleRate = rate;
    }

    @Override
    public void setChannelMask(int mask) {
        channelMask = mask;
    }

    @Override
    public void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resumeEncode() {
        paused = false;
    }

    @Override
    public void setCaptureMode(int mode) {
        captureMode = mode;
    }

    @Override
    public int getCaptureMode() {
        return captureMode;
    }

    @Override
    public void run() {
        CLog.i(TAG, " AudioRecorder run");
        // No recorder exists if startCapture was not called, or if it got a projection below API
        // 29; the thread then ends without setting anything up.
        if (audioRecord == null) {
            return;
        }
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
        int channelCount = channelMask == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
        // Created in both modes, though only the mode 1 loop feeds it; release frees it in either
        // case.
        aacEncoder = AudioModule.getInstance().createAACEncoder(44100, encoding, channelCount, 192 * 1000);
        // Only mode 1 resamples, and only when the recorder rate is not 44100, such as the 48000
        // Hz submix rate; output is 2 channels of encoding 2.
        if (sampleRate != 44100 &&
                captureMode == 1) {
            resampler = AudioModule.getInstance().createResampler(sampleRate, 44100, channelCount, 2, 2, 2);
        }

        // An uninitialized recorder is released and the thread ends without recording.
        if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            CLog.w(TAG, "use mic Audio Record Failed");
            release();
            return;
        }
        try {
            audioRecord.startRecording();
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
        CLog.i(TAG, " start record");
        if (captureMode == 0) {
            captureRawLoop();
        } else {
            captureEncodedLoop();
        }
        // Reached on every exit from either loop, so the recorder and native objects are freed
        // here.
        release();
        CLog.i(TAG, "audio thread exit...");
    }

    /**
     * Mode 0 passes each read to the listener with flag 0. pcmBuffer is reused by the next read,
     * so the listener must consume or copy the bytes before it returns.
     */
    private void captureRawLoop() {
        try {
            while (!stopRequested) {
                if (paused) {
                    Thread.sleep(10L);
                    continue;
                }
                int len = audioRecord.read(pcmBuffer, 0, bufferSize);
                // Zero or a negative error code means nothing usable was read; it waits 10 ms and
                // retries rather than ending capture.
                if (len <= 0) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        CLog.w(TAG, e);
                    }
                    continue;
                }
                if (callbackListener != null) {
                    callbackListener.onAudioDataCallback(pcmBuffer, 0, len, 0);
                }
            }

        } catch (InterruptedException e) {
            // Reached when an interrupt hits the pause sleep, which ends the loop.
            CLog.w(TAG, e);
        }
    }

    /**
     * Mode 1 sends each read through the resampler if one exists, then into the AAC encoder. Every
     * finished AAC frame is copied into a new array and passed to the listener with flag 1 before
     * the next read.
     */
    private void captureEncodedLoop() {
        try {
            while (!stopRequested) {
                if (paused) {
                    Thread.sleep(10L);
                    continue;
                }
                byte[] pcm = pcmBuffer;
                int pcmLen = audioRecord.read(pcm, 0, bufferSize);
                if (pcmLen <= 0) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        CLog.w(TAG, e);
                    }
                    continue;
                }
                if (resampler != null) {
                    // Example with 16-bit stereo at 48000 Hz: a 2048-byte read is 512 frames,
                    // about 470 frames at 44100, roughly 1880 bytes, which fits the 4096-byte
                    // resampledBuffer.
                    pcmLen = resampler.resample(pcm, pcmLen, resampledBuffer, resampledBuffer.length);
                    pcm = resampledBuffer;
                }
                aacEncoder.pushData(pcm, pcmLen);

                int encoded = aacEncoder.pullData(encodedBuffer);
                // One push can yield none, one or several AAC frames, so it keeps pulling until
                // pull returns 0.
                while (encoded > 0) {
                    if (callbackListener != null) {
                        byte[] aacFrame = new byte[encoded];
                        System.arraycopy(encodedBuffer, 0, aacFrame, 0, encoded);

                        callbackListener.onAudioDataCallback(aacFrame, 0, encoded, 1);
                    }
                    encoded = aacEncoder.pullData(encodedBuffer);
                }
            }

        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    /**
     * Sets the flag tested at the top of each loop pass, and interrupts the thread so a pause
     * sleep ends early.
     */
    public void requestStop() {
        CLog.i(TAG, " set audio thread stop status");
        stopRequested = true;
        interrupt();
    }

    /**
     * Each step is guarded on its own, so one failure does not skip the rest; the native objects
     * are nulled, so a repeated call skips them.
     */
    @Override
    public synchronized void release() {
        try {
            // stop is only called on an initialized recorder; any other recorder goes straight to
            // release.
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.stop();
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }

        try {
            audioRecord.release();
        } catch (Exception e) {
            CLog.w(TAG, e);
        }

        try {
            if (audioManager != null) {
                audioManager.abandonAudioFocus(focusListener);
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }

        try {
            if (aacEncoder != null) {
                aacEncoder.release();
                aacEncoder = null;
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }

        try {
            if (resampler != null) {
                resampler.release();
                resampler = null;
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }

        CLog.i(TAG, "releaseAudioEncoder ...");
    }

    @Override
    public void stopEncode() {
        requestStop();
    }

    /**
     * Ignored, since this encoder reads from its own recorder.
     */
    @Override
    public void pushAudioData(int sampleRate, int channelMask, int encoding, byte[] buffer, int offset, int len) {
    }
}
