/*
 * Drives mirroring of one encoded screen to several MirrorPlayer devices at once. A video
 * distributor encodes for all registered devices: a ScreenDistributor when a MediaProjection was
 * given, or a MultiMirrorVideoDistributor otherwise. An optional MultiMirrorAudioDistributor sends
 * audio to each device's audio host and port. Adding, removing and clearing devices run under this
 * object's lock, while the run thread polls each device's feedback and drops those that fail.
 * release closes the protocol connection, notifies the player listener, shuts down both
 * distributors and closes every device.
 */
package com.hpplay.sdk.source.mirror.distribute;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.text.TextUtils;

import com.hpplay.common.utils.ScreenUtil;
import com.hpplay.sdk.source.api.IConferenceMirrorListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.mirror.control.MirrorPlayer;
import com.hpplay.sdk.source.protocol.MirrorDevice;
import com.hpplay.sdk.source.protocol.ProtocolConnection;
import com.hpplay.sdk.source.util.Logger;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultiMirrorCast extends Thread implements Pausable {
    private static final String TAG = "MultiMirrorCast";
    /**
     * Set while run is looping; cleared by release and when run exits.
     */
    public boolean running;
    private Context context;
    protected ProtocolConnection connection;
    private List<MirrorPlayer> devices;
    private ILelinkPlayerListener playerListener;
    /**
     * Once release sets this, the run loop exits after its current pass.
     */
    private AtomicBoolean released = new AtomicBoolean(false);
    private MultiMirrorVideoDistributor distributor;
    private MultiMirrorAudioDistributor audioDistributor;
    private boolean useAudio;
    /**
     * These defaults hold until setResolutionLevel, setBitrateLevel or setFrameRate change them,
     * and they only reach a distributor built afterwards in createDistributor.
     */
    private int screenWidth = 1920;
    private int screenHeight = 1080;
    private int bitrate = 7 * 1024 * 1024;
    private int frameRate = 17;
    private int port;

    private MediaProjection projection;

    /**
     * Builds the distributor immediately with the default size, bitrate and frame rate; context
     * stays null with this constructor.
     */
    MultiMirrorCast(ILelinkPlayerListener playerListener, boolean audio) {
        this.setName("MultiMirrorCast");
        devices = new LinkedList<MirrorPlayer>();
        running = false;
        this.useAudio = audio;
        this.playerListener = playerListener;
        createDistributor();
    }

    /**
     * No distributor is built here, so resolution, bitrate and frame rate set afterwards are used
     * when addDevices creates one.
     */
    MultiMirrorCast(ILelinkPlayerListener playerListener, boolean audio, MediaProjection projection, Context context) {
        this.context = context;
        this.setName("MultiMirrorCast");
        devices = new LinkedList<MirrorPlayer>();
        running = false;
        this.projection = projection;
        this.useAudio = audio;
        this.playerListener = playerListener;
    }

    /**
     * Reads the current screen size and then applies the level: 1 and 3 keep the size, 2 divides
     * both sides by 1.5, and any other level also keeps the size. Levels 2 and 3 fall back to
     * 1280x720 when either side reads 0.
     */
    public void setResolutionLevel(int level) {
        this.screenWidth = ScreenUtil.getScreenWidth(context);
        this.screenHeight = ScreenUtil.getScreenHeight(context);
        if (1 == level) {
            // fall back to a default size when the screen size is unknown
            if (screenWidth == 0 || screenHeight == 0) {
                this.screenWidth = 1920;
                this.screenHeight = 1080;
            }
        } else if (2 == level) {
            if (screenWidth == 0 || screenHeight == 0) {
                this.screenWidth = 1280;
                this.screenHeight = 720;
            } else {
                // For example, a 1080x2340 screen becomes 720x1560.
                this.screenWidth = (int) (screenWidth / 1.5f);
                this.screenHeight = (int) (screenHeight / 1.5f);
            }
        } else if (3 == level) {
            if (screenWidth == 0 || screenHeight == 0) {
                this.screenWidth = 1280;
                this.screenHeight = 720;
            }
        }
    }

    public void setBitrateLevel(int level) {
        // Levels 4, 5 and 6 give 7340032, 4194304 and 1048576; any other level leaves the bitrate
        // unchanged.
        if (4 == level) {
            this.bitrate = 7 * 1024 * 1024;
        } else if (5 == level) {
            this.bitrate = 4 * 1024 * 1024;
        } else if (6 == level) {
            this.bitrate = 1 * 1024 * 1024;
        }
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    void createDistributor() {
        if (projection != null) {
            distributor = new ScreenDistributor(screenWidth, screenHeight, bitrate, frameRate, projection, context);
        } else {
            distributor = new MultiMirrorVideoDistributor(screenWidth, screenHeight, bitrate, frameRate);
        }
        // The encoder starts paused. An audio distributor is created, started and registered as
        // the video distributor's listener only when the encoder is ready and audio was requested.
        // The distributor thread is started either way.
        if (distributor.isEncoderReady()) {
            distributor.setEncoderPaused(true);
            if (useAudio) {
                audioDistributor = new MultiMirrorAudioDistributor();
                audioDistributor.start();
                distributor.setListener(audioDistributor);
            }
        }
        distributor.start();
    }


    public void startConnection(int port) {
        // The port is stored for updateDevice, which reopens the connection on the same port;
        // without this call that port is 0.
        this.port = port;
        connection = new ProtocolConnection(playerListener, HapplayUtils.getIpStr(0), port, false);
        connection.open();
    }

    /**
     * The phone's address changed: the phone-side connection is opened again on ip.
     */
    public synchronized void updateDevice(String ip) {
        if (connection != null) {
            connection.close();
        }
        connection = new ProtocolConnection(playerListener, ip, port, false);
        connection.open();
    }

    public boolean isDistributorReady() {
        return distributor != null && distributor.isEncoderReady();
    }

    public synchronized void addDevices(List<MirrorPlayer> devs) {
        if (devs != null && devs.size() > 0) {
            // A missing or not-ready distributor is torn down and rebuilt with the current
            // settings before any device is added.
            if (distributor == null || !distributor.isEncoderReady()) {
                Logger.e(TAG, "start create a new Distributor");
                releaseDistributor();
                createDistributor();
            }
            Logger.e(TAG, "stopTask---> restartEncoder ");
            // The encoder is released before the devices are registered and restarted once after
            // the whole batch, so every new device is in place when encoding resumes.
            distributor.releaseEncoder();
            for (int i = 0; i < devs.size(); i++) {
                devices.add(devs.get(i));
                distributor.addDevices(new MirrorDevice[]{devs.get(i).getProtocolInfo()});
                if (useAudio) {
                    try {
                        // A one-byte placeholder packet only carries the device's audio address
                        // and port; a lookup failure skips audio for that device but not its
                        // video.
                        DatagramPacket packet = new DatagramPacket(new byte[]{0}, 0);
                        packet.setAddress(InetAddress.getByName(devs.get(i).getAudioHost()));
                        packet.setPort(devs.get(i).getAudioPort());
                        audioDistributor.addReceivers(packet);
                    } catch (Exception e) {
                        Logger.w(TAG, e);
                    }
                }
            }
            Logger.e(TAG, "mcast---> restartEncoder ");
            distributor.restartEncoder();
        }
    }


    public MultiMirrorVideoDistributor getDistributor() {
        return distributor;
    }

    public MultiMirrorAudioDistributor getAudioDistributor() {
        return audioDistributor;
    }

    public synchronized void removeDevice(String host) {
        Logger.e(TAG, "deleteDevice");
        if (distributor == null || TextUtils.isEmpty(host)) {
            return;
        }
        // The audio receiver and the distributor entry are removed before the list is searched,
        // even when the host is not in devices.
        if (useAudio && audioDistributor != null)
            audioDistributor.removeReceiver(host);
        distributor.markDeviceRemoved(host);
        boolean selfRemove = false;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getHost().equals(host)) {
                selfRemove = true;
                MirrorPlayer dev = devices.remove(i);
                dev.close();
                break;
            }
        }
        // The listener hears 211005 with 211034 when the host was found and closed, and with
        // 211035 when it was not found.
        if (selfRemove && playerListener instanceof IConferenceMirrorListener)
            ((IConferenceMirrorListener) playerListener).onError(211005, 211034, host);
        else if (playerListener instanceof IConferenceMirrorListener) {
            ((IConferenceMirrorListener) playerListener).onError(211005, 211035, host);
        }


    }

    public List<MirrorPlayer> getDevices() {
        return devices;
    }

    public synchronized void clearDevices() {
        Logger.e(TAG, "---- clearAllForRestart  ---");
        // Unlike releaseDistributor, this keeps the shut-down instances in the distributor fields,
        // so isDistributorReady still calls into them afterwards.
        if (distributor != null) {
            distributor.shutdown();
        }
        if (audioDistributor != null) {
            audioDistributor.release();
        }
        try {
            for (MirrorPlayer device : devices) {
                try {
                    // Each device is closed after a 50 ms pause.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Logger.w(TAG, e);
                }
                device.close();

            }
        } catch (Exception e) {
            Logger.w(TAG, e);
        }
        devices.clear();
    }

    /**
     * Each pass checks the devices 100 ms apart and removes any that are not buffering, then
     * sleeps 5 s. An exception from sendFeedback ends the pass early.
     */
    @Override
    public void run() {
        running = true;
        Logger.e(TAG, "start audio recorder");
        while (!released.get()) {
            try {
                for (int i = 0; i < devices.size(); i++) {
                    boolean res;
                    MirrorPlayer device;
                    try {
                        device = devices.get(i);
                        res = device.sendFeedback();
                    } catch (Exception e) {
                        break;
                    }
                    if (!res) {
                        Logger.i(TAG, " sever disconnect dev ip --> " + device.getHost());
                        // Under the lock that addDevices, removeDevice and clearDevices hold; the
                        // next device has moved to index i.
                        synchronized (this) {
                            if (devices.remove(device)) {
                                i--;
                            }
                        }
                    }
                    Thread.sleep(100);
                }
                // After each pass the thread sleeps 5 s, so release can take that long to end the
                // loop; an interrupt here is only logged and the loop goes on.
                Thread.sleep(5000);
            } catch (Exception e) {
                Logger.w(TAG, e);
            }
        }
        running = false;
    }


    public List<String> getDeviceIps() {
        // Returns a new list of the device hosts in list order, or an empty list when there are no
        // devices.
        List<String> ips = new ArrayList<>();
        if (devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                ips.add(devices.get(i).getHost());
            }
        }
        return ips;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public synchronized void release() {
        Logger.e(TAG, "release");
        // The listener gets onStop once and is then cleared, so a second release does not notify
        // it again; setting released ends the run loop.
        running = false;
        if (connection != null)
            connection.close();
        if (playerListener != null) {
            playerListener.onStop();
            playerListener = null;
        }
        released.set(true);
        // Distributors are shut down before the devices are closed, with 50 ms between device
        // closes.
        releaseDistributor();
        if (devices != null) {
            for (MirrorPlayer device : devices) {
                boolean feedback = device.close();
                Logger.i(TAG, "feedback--->dev ip --> " + device.getHost() + "   " + feedback);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Logger.w(TAG, e);
                }
            }
            devices.clear();
        }
    }

    public synchronized void disconnectAll() {
        // Closes every device as release does but keeps the connection and listener, reporting
        // each device as 211005 with 211033 through the listener cast to
        // IConferenceMirrorListener. If a close or report throws, the remaining devices are
        // skipped and finally still empties the list.
        releaseDistributor();
        if (devices != null) {
            try {
                for (MirrorPlayer device : devices) {
                    boolean feedback = device.close();
                    if (playerListener != null)
                        ((IConferenceMirrorListener) playerListener).onError(211005, 211033, device.getHost());
                    Logger.i(TAG, "feedback--->dev ip --> " + device.getHost() + "   " + feedback);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Logger.w(TAG, e);
                    }
                }
            } catch (Exception e) {
                Logger.w(TAG, e);
            } finally {
                devices.clear();
            }
        }
    }

    public void releaseDistributor() {
        // Audio is released before video and both fields are nulled, so the next addDevices builds
        // new distributors.
        Logger.e(TAG, "----------------- > releaseDistributor");
        if (audioDistributor != null) {
            audioDistributor.release();
            audioDistributor = null;
        }
        if (distributor != null) {
            distributor.shutdown();
            distributor = null;
        }
    }

    @Override
    public void pause() {
        // Pausing also releases the video encoder, and resumeWork restarts it after resuming both
        // distributors.
        if (audioDistributor != null)
            audioDistributor.pause();
        if (distributor != null) {
            distributor.pause();
            distributor.releaseEncoder();
        }
    }

    @Override
    public void resumeWork() {
        if (audioDistributor != null)
            audioDistributor.resumeWork();
        if (distributor != null) {
            distributor.resumeWork();
            distributor.restartEncoder();
        }
    }
}
