package com.hpplay.sdk.source;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.browse.api.AuthListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.api.LelinkSetting;
import com.hpplay.sdk.source.browse.impl.LelinkServiceManagerImpl;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.player.LelinkPlayerImpl;
import com.hpplay.stubs.CloudStandIn;
import com.hpplay.stubs.ReceiverStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** What the SDK's tests share: bounded waits, the cloud stand-in, Wi-Fi on loopback, the licence check, listeners recording events. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Waits up to timeoutMs for condition, running the main looper's due tasks meanwhile. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Waits up to timeoutMs for condition, moving the main looper on 50 ms a turn; a time-out names state. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs, Supplier<?> state) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out " + state.get());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Points the auth, device and report addresses at the cloud stand-in. */
    public static void pointCloudAt(CloudStandIn cloud) {
        CloudAPI.sAuthRoot = CloudAPI.sDeviceRoot = CloudAPI.sReportRoot = cloud.root();
        CloudAPI.updateDynamicUrls();
    }

    /** The phone's Wi-Fi address, where browsing and the local media server run: loopback. */
    public static void wifiOnLoopback() {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    /** Runs the licence check (the cloud stand-in refuses it), then stores what a passed check would have. */
    public static void passLicenceCheck(LelinkServiceManagerImpl sdk) throws InterruptedException {
        List<Integer> refusals = new CopyOnWriteArrayList<>();
        sdk.setOption(65540, new AuthListener() {
            public void onAuthSuccess(String tid, String token) {
            }

            public void onAuthFailed(int errorCode) {
                refusals.add(errorCode);
            }
        });
        sdk.setLelinkSetting(new LelinkSetting("key", "secret"));
        waitFor(() -> !refusals.isEmpty(), 10000);
        Preference.getInstance().put("sdk_verify_successful", true);
    }

    /** Records "connect type" and "disconnect what extra". */
    public static IConnectListener connectEvents(List<String> events) {
        return new IConnectListener() {
            public void onConnect(LelinkServiceInfo info, int type) {
                events.add("connect " + type);
            }

            public void onDisconnect(LelinkServiceInfo info, int what, int extra) {
                events.add("disconnect " + what + " " + extra);
            }
        };
    }

    /** Records each callback: "loading", "start", ..., "error what extra", "info what extra", "position duration position". */
    public static ILelinkPlayerListener playerEvents(List<String> events) {
        return new ILelinkPlayerListener() {
            public void onLoading() {
                events.add("loading");
            }

            public void onStart() {
                events.add("start");
            }

            public void onPause() {
                events.add("pause");
            }

            public void onCompletion() {
                events.add("completion");
            }

            public void onStop() {
                events.add("stop");
            }

            public void onError(int what, int extra) {
                events.add("error " + what + " " + extra);
            }

            public void onInfo(int what, int extra) {
                events.add("info " + what + " " + extra);
            }

            public void onPositionUpdate(long duration, long position) {
                events.add("position " + duration + " " + position);
            }
        };
    }

    /** The controls of a playing push: seek to 42, volume 30 then up, up, down, the receiver's completion, stop. */
    public static void seekVolumeCompleteAndStop(LelinkPlayerImpl player, ReceiverStandIn tv, List<String> events)
            throws InterruptedException {
        Supplier<?> state = () -> events;
        player.seekTo(42);
        waitFor(() -> events.contains("position 120 42"), 20000, state);
        player.setVolume(30);
        player.addVolume();
        player.addVolume();
        player.subVolume();
        waitFor(() -> tv.getVolume() == 31, 20000, state);
        tv.complete();
        waitFor(() -> events.contains("completion"), 20000, state);
        player.stop();
        waitFor(() -> events.contains("stop"), 20000, state);
    }
}
