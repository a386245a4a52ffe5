/*
 * Configures a screen mirror session and hands it to ScreenCastService, which does the capture.
 * setResolutionLevel and setBitrateLevel only change fields, so they must run before startMirror,
 * which copies width, height and bitrate into the MirrorInfoBean. startMirror checks its inputs,
 * then either passes everything straight to an already bound service or starts and binds it. In
 * the second case the inner connection class takes over once binding completes. serviceBound,
 * screenCastService and connection are shared by the connection callbacks, stopMirror, pauseMirror
 * and resumeMirror.
 */
package com.hpplay.sdk.source.mirror;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.hpplay.common.utils.ScreenUtil;
import com.hpplay.sdk.source.api.ILelinkMirrorManager;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.bean.MirrorInfoBean;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.util.Logger;

/**
 * 手机投屏Manager实现类
 */
public class MirrorManagerImpl implements ILelinkMirrorManager {
    private static final String TAG = "MirrorManagerImpl";
    private Context context;
    private ILelinkPlayerListener playerListener;
    private BrowserInfo browserInfo;
    /**
     * 4 * 1024 * 1024 = 4194304, the same value as bitrate level 5; used when setBitrateLevel is
     * not called.
     */
    private int bitrate = 4 * 1024 * 1024;
    /**
     * Together with height, the size used when setResolutionLevel is not called; also the level 3
     * fallback.
     */
    private int width = 720;
    private int height = 1280;
    private ScreenCastService screenCastService;
    private boolean serviceBound;
    private MirrorInfoBean mirrorInfo;
    /**
     * The binding in use; it is unbound before a new binding is made and in stopMirror.
     */
    private ScreenServiceConnection connection;

    public MirrorManagerImpl(Context context) {
        this.context = context;
    }

    @Override
    public void setPlayerListener(ILelinkPlayerListener lelinkPlayerListener) {
        this.playerListener = lelinkPlayerListener;
    }

    @Override
    public void setResolutionLevel(int resolutionLevel) {
        // Starts from the measured screen size; a level's fixed size applies only when a dimension
        // reads 0. A level outside 1 to 3 keeps the measured size, even if it is 0.
        int[] screenSize = ScreenUtil.getRelScreenSize(context);
        width = screenSize[0];
        height = screenSize[1];
        if (1 == resolutionLevel) {
            if (width == 0 || height == 0) {
                width = 1080;
                height = 1920;
            }
        } else if (2 == resolutionLevel) {
            if (width == 0 || height == 0) {
                width = 540;
                height = 960;
            } else {
                // The cast truncates: 1080x1920 gives 720x1280, and a width of 1366 gives 910.
                width = (int) (width / 1.5f);
                height = (int) (height / 1.5f);
            }
        } else if (3 == resolutionLevel) {
            if (width == 0 || height == 0) {
                width = 720;
                height = 1280;
            }
        }
    }

    @Override
    public void setBitrateLevel(int bitrateLevel) {
        // Level 4 is 7340032 and level 6 is 1048576; any other level leaves the current bitrate
        // unchanged.
        if (4 == bitrateLevel) {
            bitrate = 7 * 1024 * 1024;
        } else if (5 == bitrateLevel) {
            bitrate = 4 * 1024 * 1024;
        } else if (6 == bitrateLevel) {
            bitrate = 1 * 1024 * 1024;
        }
    }

    @Override
    public void startMirror(Intent mediaProjectionData, BrowserInfo browserInfo, MirrorInfoBean mirrorInfoBean) {
        this.browserInfo = browserInfo;
        // The caller's bean receives these values even when a check below stops the start.
        mirrorInfoBean.setWidth(width);
        mirrorInfoBean.setHeight(height);
        mirrorInfoBean.setBitRate(bitrate);
        this.mirrorInfo = mirrorInfoBean;
        // Without a target device, the failure is reported through SourceDataReport and the
        // listener before returning.
        if (this.browserInfo == null) {
            SourceDataReport.getInstance().onMirrorSend(mirrorInfoBean.getSessionId(), mirrorInfoBean.getmUri(), 1, 0
                    , String.valueOf(211001), null);
            if (playerListener != null) {
                playerListener.onError(211000, 211017);
            }
            return;
        }
        // 在Android 5.0及以上，截屏信息必须不为空
        if (Build.VERSION.SDK_INT >= 21) {
            if (mediaProjectionData == null) {
                if (playerListener != null) {
                    playerListener.onError(211000, 211017);
                }
                Logger.e(TAG, "startMirror must not null or finishing");
                return;
            }
        }
        startScreenCast(mediaProjectionData);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScreenCast(Intent mediaProjectionData) {
        Logger.i(TAG, "startMirror context:" + context);
        if (null != context) {
            // Reuses the bound service directly, so no new start or bind happens.
            if (serviceBound && screenCastService != null) {
                screenCastService.setMirrorInfo(browserInfo, mirrorInfo);
                screenCastService.setMediaProjectionData(mediaProjectionData);
                screenCastService.setPlayerListener(playerListener);
                screenCastService.startScreenCast();
            } else {
                // Browser and mirror info travel as extras; the projection data is held by the
                // connection and handed over once binding completes.
                Intent intent = new Intent(context, ScreenCastService.class);
                intent.putExtra("mirrorSwtich", 0);
                intent.putExtra("key_browserinfo", browserInfo);
                intent.putExtra("key_mirrorinfo", mirrorInfo);
                // A binding still waiting for its connection is given up for the new one.
                if (connection != null) {
                    context.unbindService(connection);
                }
                connection = new ScreenServiceConnection(playerListener, mediaProjectionData);
                // Above API level 28 the service is started as a foreground service.
                if (Build.VERSION.SDK_INT > 28) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
                // Binding completes asynchronously in onServiceConnected.
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private class ScreenServiceConnection implements ServiceConnection {

        private ILelinkPlayerListener playerListener;
        private Intent intent;

        public ScreenServiceConnection(ILelinkPlayerListener playerListener, Intent intent) {
            this.playerListener = playerListener;
            this.intent = intent;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.i(TAG, "ScreenServiceConn onServiceConnected");
            // The cast assumes the service returns its in-process LocalBinder.
            screenCastService = ((ScreenCastService.LocalBinder) service).getService();
            serviceBound = true;
            if (null != screenCastService) {
                // Mirror info is not set here; the service receives it through the start intent's
                // extras.
                screenCastService.setMediaProjectionData(intent);
                screenCastService.setPlayerListener(playerListener);
                screenCastService.startScreenCast();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.i(TAG, "--------- ScreenServiceConn onServiceDisconnected");
            // Clearing these makes pauseMirror, resumeMirror and the bound branch of
            // startScreenCast skip the service.
            serviceBound = false;
            playerListener = null;
            screenCastService = null;
        }
    }

    @Override
    public void stopMirror() {
        if (null != context) {
            try {
                Logger.i(TAG, "----------------------> stop mirror");
                // unbindService runs even when the service was never bound. If it throws, the
                // resets below are skipped and the exception is only logged.
                if (serviceBound && screenCastService != null) {
                    screenCastService.stopScreenCast();
                }
                context.unbindService(connection);
                connection = null;
                // The unbound service is not used again; the next start starts and binds it anew.
                serviceBound = false;
                screenCastService = null;
            } catch (Exception e) {
                Logger.w(TAG, e);
            }
        }
    }

    /**
     * pauseMirror and resumeMirror do nothing unless a bound service exists.
     */
    public void pauseMirror() {
        if (serviceBound && screenCastService != null) {
            screenCastService.pauseMirror();
        }
    }

    public void resumeMirror() {
        if (serviceBound && screenCastService != null) {
            screenCastService.resumeMirror();
        }
    }

    @Override
    public void release() {
        // Only the manager's listener is dropped; a connection or service already given the
        // listener keeps its own reference.
        playerListener = null;
    }

}
