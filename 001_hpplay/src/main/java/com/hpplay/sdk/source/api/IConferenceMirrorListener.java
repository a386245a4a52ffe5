package com.hpplay.sdk.source.api;

import java.util.List;

/**
 * A player listener that also hears about conference and distribution receivers: errors with
 * the receiver's address, which receivers connected (their addresses) or failed, the devices a
 * distribution sends to, and actions a conference receiver reports. Every method does nothing
 * here; a listener overrides the ones it wants.
 */
public abstract class IConferenceMirrorListener implements ILelinkPlayerListener {

    public void onError(int what, int extra, String host) {
    }

    public void onConnectedDevs(List<?> devices) {
    }

    public void onConnectFailedDevs(List<String> hosts) {
    }

    public void onDistributeDevs(List<?> devices) {
    }

    public void onAction(int status, int extra, String ip) {
    }

    @Override
    public void onLoading() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onCompletion() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onError(int what, int extra) {
    }

    @Override
    public void onInfo(int what, int extra) {
    }

    @Override
    public void onPositionUpdate(long duration, long position) {
    }
}
