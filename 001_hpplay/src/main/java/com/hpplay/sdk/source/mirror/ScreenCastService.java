/*
 * Holds the mirror state in order: the receiver and settings from the start or bind intent, the
 * capture consent from setMediaProjectionData, then the listener. startScreenCast needs all three.
 * The public methods are synchronized on the service. At most one worker runs at a time. The
 * projection is kept across restarts until stopScreenCast drops it.
 */
package com.hpplay.sdk.source.mirror;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.bean.MirrorInfoBean;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.mirror.control.MirrorConnectionTask;
import com.hpplay.sdk.source.util.Logger;

/**
 * The mirror's foreground service (type mediaProjection): MirrorManagerImpl starts and binds it
 * with the receiver ("key_browserinfo") and the mirror settings ("key_mirrorinfo"); startScreenCast
 * turns the app's MediaProjection result into a projection, opens a MirrorConnectionTask to the
 * receiver and runs a ScreenCastWorker on it. stopScreenCast ends both and the service.
 */
public class ScreenCastService extends Service {
    private static final String TAG = "ScreenCastService";
    private static final String CHANNEL = "hpplay_mirror";
    private final IBinder binder = new LocalBinder();
    private BrowserInfo browserInfo;
    private MirrorInfoBean mirrorInfo;
    /**
     * The result Intent of the screen-capture consent. Each start that finds no projection builds
     * one from it.
     */
    private Intent projectionData;
    private ILelinkPlayerListener playerListener;
    private MediaProjection projection;
    private ScreenCastWorker worker;

    public class LocalBinder extends Binder {
        public ScreenCastService getService() {
            return ScreenCastService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From API 29 the service goes foreground with the media-projection type before any
        // capture. Creating a channel that already exists is harmless, and older versions show no
        // notification.
        if (Build.VERSION.SDK_INT > 28) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Mirror", NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_menu_upload).setContentTitle("Mirroring").build();
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
        if (intent != null) {
            // The extras replace any earlier receiver and settings.
            setMirrorInfo((BrowserInfo) intent.getSerializableExtra("key_browserinfo"),
                    (MirrorInfoBean) intent.getSerializableExtra("key_mirrorinfo"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding without mirror info keeps the values set earlier.
        if (intent != null && intent.hasExtra("key_mirrorinfo")) {
            setMirrorInfo((BrowserInfo) intent.getSerializableExtra("key_browserinfo"),
                    (MirrorInfoBean) intent.getSerializableExtra("key_mirrorinfo"));
        }
        return binder;
    }

    public void setMirrorInfo(BrowserInfo browserInfo, MirrorInfoBean mirrorInfo) {
        this.browserInfo = browserInfo;
        this.mirrorInfo = mirrorInfo;
    }

    public void setMediaProjectionData(Intent data) {
        this.projectionData = data;
    }

    public void setPlayerListener(ILelinkPlayerListener listener) {
        this.playerListener = listener;
    }

    /**
     * Runs on the main thread (the worker's handler takes its looper).
     */
    public synchronized void startScreenCast() {
        // When a part is missing, the method only logs and returns, and the listener is not told.
        if (browserInfo == null || mirrorInfo == null || projectionData == null) {
            Logger.w(TAG, "nothing to mirror");
            return;
        }
        // The old worker is released first, so a second start replaces the session instead of
        // adding one.
        stopWorker();
        if (projection == null) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            projection = manager.getMediaProjection(Activity.RESULT_OK, projectionData);
        }
        if (projection == null) {
            if (playerListener != null) {
                // A failed projection reaches the listener as error 211000 / 211003, and no worker
                // is made.
                playerListener.onError(211000, 211003);
            }
            return;
        }
        MirrorConnectionTask session = new MirrorConnectionTask(this, browserInfo, mirrorInfo.getWidth(),
                mirrorInfo.getHeight(), mirrorInfo.getmUri(), false, mirrorInfo.isFullScreen(), mirrorInfo.getSessionId());
        worker = new ScreenCastWorker(session, projection, playerListener, mirrorInfo.getBitRate(),
                mirrorInfo.isAudioEnable(), mirrorInfo.getSessionId());
        worker.start();
    }

    public synchronized void pauseMirror() {
        if (worker != null) {
            worker.pause();
        }
    }

    /**
     * Resuming restarts the worker's encoder rather than undoing pause().
     */
    public synchronized void resumeMirror() {
        if (worker != null) {
            worker.restartEncoder();
        }
    }

    private void stopWorker() {
        if (worker != null) {
            worker.releaseAll();
            worker = null;
        }
    }

    /**
     * Dropping the projection makes the next start build a new one from projectionData. The
     * notification is removed and the service stops itself.
     */
    public synchronized void stopScreenCast() {
        stopWorker();
        projection = null;
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Releases the worker when the service is destroyed without stopScreenCast.
        stopWorker();
        super.onDestroy();
    }
}
