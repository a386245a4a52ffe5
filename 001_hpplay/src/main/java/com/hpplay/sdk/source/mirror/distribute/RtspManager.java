/*
 * Manages the connection handshake for a batch of mirror players on its own thread and adds the
 * players that pass it to a shared MultiMirrorCast. addClients drops players whose host the
 * distributor already holds and queues the rest in clients. Each pass of run connects the queued
 * batch and hands the players that succeed to the distributor, starting it on a local port the
 * first time. The pass then clears the batch and waits on lock, so a caller must notify the object
 * from getLock to start the next pass. stopTask ends the loop and releases the distributor under
 * that same lock.
 */
package com.hpplay.sdk.source.mirror.distribute;

import android.content.Context;
import android.media.projection.MediaProjection;

import com.hpplay.sdk.source.api.IConferenceMirrorListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.mirror.control.MirrorPlayer;
import com.hpplay.sdk.source.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class RtspManager extends Thread {

    private final String tag = "MultiMirrorRtspManager";

    /**
     * The distributor listens on this port, and the same value is passed to setupVideo; if it is
     * taken, run adds 0 to 9 once without checking again, so 52123 can become any value from 52123
     * to 52132.
     */
    public int port = 52123;
    private ILelinkPlayerListener listener;
    /**
     * Holds the pending batch: addClients fills it, and run connects and clears it.
     * clearForRestart and stopDistributor act only while it is empty.
     */
    private Vector<MirrorPlayer> clients = new Vector<>();

    private AtomicBoolean stopped = new AtomicBoolean(false);
    private MultiMirrorCast distributor;
    private Object lock = new Object();
    public boolean running = false;
    private boolean audioEnabled;//是否开启了播放音频
    /**
     * Keeps the last audio or record result across clients, so the log after video setup shows the
     * previous client's value.
     */
    private boolean ready;
    /**
     * Set once per manager to the time down to the second (14 digits); every client of this
     * manager gets the same value through setSource.
     */
    public String sessionId;

    public RtspManager(ILelinkPlayerListener listener, boolean audioEnable) {
        setName("MultiMirrorRtspManager");
        this.audioEnabled = audioEnable;
        this.listener = listener;
        this.useProjection = false;
        distributor = new MultiMirrorCast(this.listener, audioEnable);
        generateSessionId();
    }

    public RtspManager(ILelinkPlayerListener listener, boolean audioEnable, MediaProjection
            projection, Context context) {
        setName("MultiMirrorRtspManager");
        this.audioEnabled = audioEnable;
        this.useProjection = true;
        this.listener = listener;
        distributor = new MultiMirrorCast(this.listener, audioEnable, projection, context);
        generateSessionId();
    }

    private void generateSessionId() {
        sessionId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    public Object getLock() {
        return lock;
    }

    //添加设备到创建
    public void addClients(List<MirrorPlayer> rtsps) {
        // Duplicates are checked only against hosts the distributor already holds, not against
        // each other or the queued batch, so two entries with one host in a new batch are both
        // queued; rejected entries are removed from the caller's own list.
        Logger.e(tag, " start add rtsp client ");
        for (int i = 0; i < rtsps.size(); i++) {
            // With no devices in the distributor yet, every entry is queued unchecked.
            if (distributor.getDevices().size() > 0) {
                boolean isDup = false;
                for (int j = 0; j < distributor.getDevices().size(); j++) {
                    String host = distributor.getDevices().get(j).getHost();
                    if (host.equals(rtsps.get(i).getHost())) {
                        // Removing shifts later entries down, so the scan goes on at the same index.
                        rtsps.remove(i);
                        isDup = true;
                        Logger.e(tag, " devs of duplication");
                        i--;
                        notifyDuplicate(host);//通知上层重复
                        break;
                    }
                }
                if (!isDup) {
                    clients.add(rtsps.get(i));
                }
            } else {
                clients.add(rtsps.get(i));
            }
        }
    }


    public MultiMirrorCast getDistributor() {
        return distributor;
    }

    //清除上次的设备
    public void clearForRestart() {
        Logger.e(tag, " clearAllForRestart ");
        // Devices are cleared only when no batch is waiting, so a restart does not drop players
        // that were just queued.
        if (clients.size() == 0) {
            distributor.clearDevices();
        }
    }

    @Override
    public void run() {
        super.run();
        // The loop holds lock for the whole pass; only lock.wait releases it, which is when
        // stopTask or a notifier can enter.
        synchronized (lock) {
            // Checking stopped before touching distributor keeps the loop from using the null
            // distributor that stopTask leaves behind after its notify.
            while (!stopped.get()) {
                running = true;
                List<MirrorPlayer> list;
                // First pass: probe the port, open the connection, connect, add, then start the
                // distributor. Later passes only connect and add to the running distributor.
                if (!distributor.running) {
                    // A successful local connect counts as in use, and so does an error while
                    // probing.
                    if (isLocalPortInUse(port)) {
                        port = port + new Random().nextInt(10);
                        Logger.i(tag, "port is use ,new port is :" + port);
                    }
                    distributor.startConnection(port);
                    list = connectAll(clients);
                    distributor.addDevices(list);
                    distributor.start();
                } else {
                    Logger.e(tag + "add", "-----------start exe rtsp---------");
                    list = connectAll(clients);
                    distributor.addDevices(list);
                }

                try {
                    // Clearing the batch means a later notify connects only newly added players.
                    clients.clear();
                    lock.wait();
                } catch (InterruptedException e) {
                    Logger.error(tag, e);
                    break;
                }
            }
        }
    }

    /**
     * Reset by every connectAll, so getValidDevs returns the live list for the latest batch only.
     */
    private List<String> validDevs = new ArrayList<>();
    /**
     * Only the projection constructor turns this on, so only those managers report successful
     * hosts.
     */
    private boolean useProjection = false;

    private List<MirrorPlayer> connectAll(List<MirrorPlayer> clients) {
        if (null == clients || clients.size() <= 0) {
            // An empty batch gives null, not an empty list, and no callbacks are made.
            return null;
        }
        validDevs.clear();
        List<MirrorPlayer> validList = new LinkedList<>();
        List<String> failedDevs = new ArrayList<>();

        for (int i = 0; i < clients.size(); i++) {
            if (startClient(clients.get(i))) {
                validList.add(clients.get(i));
                validDevs.add(clients.get(i).getHost());//有效的设备集合
            } else {
                Logger.w(tag, "rtsp init error");
                failedDevs.add(clients.get(i).getHost());
            }
            Logger.w(tag, " valid list size is :  " + validList.size());
        }

        // Success is reported once per batch and only for projection managers; failures are always
        // reported.
        if (useProjection && validDevs.size() > 0) {
            notifyConnected(validDevs);
        }
        if (failedDevs.size() > 0) {
            notifyConnectFailed(failedDevs);
        }

        return validList;
    }

    //通知上层连接失败
    private void notifyConnectFailed(List<String> failedDevs) {
        Logger.e(tag, "start callback connect failed devs");
        if (listener != null && listener instanceof IConferenceMirrorListener) {
            ((IConferenceMirrorListener) listener).onConnectFailedDevs(failedDevs);
        }
    }

    //通知上层开始连接成功
    private void notifyConnected(List<String> connectedDevs) {
        Logger.e(tag, "start callback connect success devs");
        if (listener != null && listener instanceof IConferenceMirrorListener) {
            ((IConferenceMirrorListener) listener).onConnectedDevs(connectedDevs);
        }
    }

    //通知上层连接重复
    private void notifyDuplicate(String host) {
        Logger.e(tag, "start callback duplication of devs");
        if (listener != null && listener instanceof IConferenceMirrorListener) {
            ((IConferenceMirrorListener) listener).onError(101, 201, host);
        }
    }

    public List<String> getValidDevs() {
        return validDevs;
    }

    /**
     * Handshake order is session id, mirror info, video setup, optional audio setup, then record.
     * The first failing step reports its own code pair and stops with false.
     */
    private boolean startClient(MirrorPlayer rtsp) {
        //判断rtsp 设备检测
        try {
            Logger.i(tag, "start runing");

            rtsp.setSource(sessionId);//给个固定值，同一session 内连接用固定值
            // Only states 0, 10 and 12 reject the client; any other value goes on to video setup.
            int state = rtsp.requestMirrorInfo();
            if (state == 0) {
                notifyError(211010, 211011, rtsp.getHost());
                return false;
            } else if (state == 10) {
                notifyError(211010, 211026, rtsp.getHost());
                return false;
            } else if (state == 12) {
                notifyError(211010, 211027, rtsp.getHost());
                return false;
            }
            Logger.i(tag, "start get mirror info");

            //步骤：1 判断投屏 2.判断音频 3.判断声音
            int videoState = rtsp.setupVideo(port);
            Logger.e(tag, "VedioSetup" + ready);
            if (videoState == 12) {
                notifyError(211000, 211015, rtsp.getHost());
                return false;
            } else if (videoState == 0) {
                notifyError(211000, 211022, rtsp.getHost());
                return false;
            }
            //开启镜像后是否获取到音频
            if (audioEnabled) {//开启了播放音频
                ready = rtsp.setupAudio();
                Logger.e(tag, "AudioSetup" + ready);
                if (!ready) {
                    notifyError(211020, 211022, rtsp.getHost());
                    return false;
                }
                Logger.e(tag, "start audio recoder");
            }
            //开启镜像后是否获取到声音
            ready = rtsp.record();
            Logger.e(tag, "tRecord" + ready);
            if (!ready) {
                notifyError(211020, 211023, rtsp.getHost());
                return false;
            }

            return true;
        } catch (Exception e) {
            Logger.error(tag, e);
            return false;
        }
    }

    private void notifyError(int what, int extra, String host) {
        if (listener != null && listener instanceof IConferenceMirrorListener) {
            ((IConferenceMirrorListener) listener).onError(what, extra, host);
        }
    }

    public boolean isLocalPortInUse(int port) {
        // Starts as true, so a failed address lookup counts the port as taken.
        boolean inUse = true;
        try {
            String localhost = "127.0.0.1";
            inUse = isPortOpen(localhost, port);
        } catch (Exception e) {
            Logger.error(tag, e);
        }
        return inUse;
    }

    public boolean isPortOpen(String host, int port) throws UnknownHostException {
        InetAddress theAddress = InetAddress.getByName(host);
        Socket socket = null;
        try {
            // A connect that succeeds means something is listening; a refused or failed connect
            // throws IOException and gives false. The finally block closes the socket in either
            // case.
            socket = new Socket(theAddress, port);
            return true;
        } catch (IOException e) {
            Logger.error(tag, e);
            return false;
        } finally {
            if (null != socket) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Logger.error(tag, e);
                }
            }
        }
    }

    public void stopDistributor() {
        // Does nothing after stopTask, because distributor is then null.
        if (null != distributor && clients.size() == 0) {
            Logger.e(tag + "stop", ">>>>stopMirrorDistributor");
            distributor.disconnectAll();
        }
    }

    public void stopTask() {
        // The flag is set first so the loop exits on wakeup; the interrupt then breaks a wait that
        // is already in progress.
        stopped.set(true);
        this.interrupt();
        Logger.e(tag, "multiMirror rtspclient manager stopTask");
        // Taken once a running pass is done with distributor; the notify ends a wait whose
        // interrupt was used up by a connection.
        synchronized (lock) {
            if (null != distributor) {
                distributor.release();
                distributor = null;
            }
            lock.notify();
        }
        running = false;
    }
}
