/*
 * Declares the manager the app drives. Browse results arrive at the IBrowseListener, and QR or
 * pin-code lookups report through IParceResultListener. getOption, setOption and performAction
 * take an int code with untyped varargs, so their argument types are checked only at run time.
 */
package com.hpplay.sdk.source.browse.api;

import java.util.List;

/**
 * The app's entry to set-up and receiver discovery.
 */
public interface ILelinkServiceManager {

    void setDebug(boolean debug);

    void setLelinkSetting(LelinkSetting lelinkSetting);

    void setOnBrowseListener(IBrowseListener listener);

    void browse(int type);

    void stopBrowse();

    void onBrowseListGone();

    void onPushButtonClick();

    void addQRServiceInfo(String QRCodeResult, IParceResultListener listener);

    void addPinCodeServiceInfo(String pinCode, IParceResultListener listener);

    void removeLocalServiceInfo(LelinkServiceInfo info);

    void deleteRemoteServiceInfo(LelinkServiceInfo... lelinkServices);

    List<LelinkServiceInfo> getLelinkServiceInfos();

    Object getOption(int type, Object... values);

    Object setOption(int type, Object... values);

    Object performAction(int action, Object... values);

    void release();
}
