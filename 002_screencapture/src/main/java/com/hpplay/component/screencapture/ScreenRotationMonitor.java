/*
 * Watches for display rotation changes while screen capture runs. When the display's rotation
 * disagrees with the device's landscape state, it asks the capture to resize. initRotationSensor
 * must run first to obtain the window and sensor services; startMonitor then records the current
 * rotation and registers an accelerometer listener, and stopMonitor unregisters it. The
 * accelerometer readings themselves are never read: each event only triggers handleRotation, which
 * polls the display rotation and compares it with lastRotation.
 */
package com.hpplay.component.screencapture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.hpplay.component.common.screencupture.IScreenCapture;
import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.encode.EncodeSizeUtils;

public class ScreenRotationMonitor {
    private static final String TAG = "ScreenRotationMonitor";
    /**
     * -1 matches no Surface rotation constant (0 to 3), so it means no rotation has been recorded
     * yet.
     */
    private int lastRotation = -1;

    //获取当前设备布局
    private boolean isTablet = false;

    /**
     * True for large and extra-large layouts, since the masked size bucket is compared against
     * LARGE, which sorts below XLARGE.
     */
    public boolean isTabletLayout(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    // 传感器相关
    private SensorManager sensorManager;
    private int sensorType;
    private Context context;

    public void initRotationSensor(Context context) {
        this.context = context;
        CLog.i(TAG, "============initRotationSensor");
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        isTablet = isTabletLayout(context);

        // sensorManager is obtained only when the window service exists, so startMonitor and
        // stopMonitor do nothing if this branch is skipped, and handleRotation never runs with a
        // null windowManager.
        if (windowManager != null) {
            //初始化传感器
            sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
            // 使用SENSOR_TYPE_ACCELEROMETER类型的传感器
            sensorType = Sensor.TYPE_ACCELEROMETER;
        }
    }

    SensorEventListener sensorListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // 传感器的精度变化函数
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // 如果sensor类型不对
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                return;
            }
            handleRotation();
        }
    };
    // 窗口管理器（用于读取屏幕旋转）
    private WindowManager windowManager;

    private void handleRotation() {
        try {
            int rotation = windowManager.getDefaultDisplay().getRotation();
            // lastRotation advances only when resize is called. Example: turning from 0 to 90
            // while isDeviceLandscape() is still false resizes and stores 90; turning on from 90
            // to 270 finds isDeviceLandscape() true, so nothing happens and lastRotation stays 90.
            // If a change is seen but no resize happens, lastRotation is kept and every later
            // sensor event repeats the check.
            if (rotation != lastRotation) {
                switch (rotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180: {
                        if (null != screenCapture) {
                            CLog.i(TAG, "============ROTATION_180");
                            if (EncodeSizeUtils.isDeviceLandscape()) {
                                screenCapture.resize();
                                lastRotation = rotation;
                            }
                        }
                    }
                    break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270: {
                        if (null != screenCapture) {
                            CLog.i(TAG, "============ROTATION_270");
                            if (!EncodeSizeUtils.isDeviceLandscape()) {
                                screenCapture.resize();
                                lastRotation = rotation;
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }
            }

        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    private IScreenCapture screenCapture;

    @SuppressLint("WrongConstant")
    public void startMonitor(IScreenCapture screenCapture) {
        CLog.i(TAG, "startMonitor...");
        this.screenCapture = screenCapture;
        if (sensorManager != null) {
            // Seeding with the current rotation means sensor events trigger nothing until the
            // rotation actually changes.
            lastRotation = windowManager.getDefaultDisplay().getRotation();
            // 为加速度传感器注册一个监听器，在触发传感器变化时，会回调onSensorChanged()函数
            //低频释放数据，转圈会有延迟
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(sensorType), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stopMonitor() {
        CLog.i(TAG, "stopMonitor...");
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }
}
