/*
 * Keeps the list of casting receivers found by separate Lelink, DLNA and IM browse sessions and
 * reports it to one IBrowseListener. startBrowse creates a BrowserSessionHandler for each needed
 * protocol, each on its own HandlerThread, and sends each one a start message. The adapters report
 * back through ServiceListener, which merges every added, alive or removed device into
 * serviceInfos, rebuilds the sorted online subset and calls onBrowse. When sync is enabled, a
 * DeviceManager supplies synced devices through SyncListener, which fills them in from the
 * discovered list and hands their BrowserInfos back to the sessions. Network change handlers,
 * stopBrowse and destroy clear the lists and tear down or rebuild sessions.
 */
package com.hpplay.sdk.source.browse.impl;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.hpplay.common.utils.NetworkUtil;
import com.hpplay.sdk.source.browse.adapter.BaseBrowseAdapter;
import com.hpplay.sdk.source.browse.adapter.DLNABrowseAdapter;
import com.hpplay.sdk.source.browse.adapter.IMBrowseAdapter;
import com.hpplay.sdk.source.browse.adapter.LelinkBrowseAdapter;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.IParceResultListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.listener.ServiceChangeListener;
import com.hpplay.sdk.source.browse.sync.SyncManager.DeviceListener;
import com.hpplay.sdk.source.common.cloud.AuthSDK;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.util.ChannelOptions;
import com.hpplay.sdk.source.util.DeviceConfig;
import com.hpplay.sdk.source.util.Logger;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * BrowserManager 是Browser, dlna, im 管理类。 可以在这里进行业务逻辑处理
 */

public class BrowserManager {

    private static final String TAG = "BrowserManager";
    /**
     * Bit flags that createSessions combines to decide which sessions a browse type needs; they
     * are never used as keys in sessions, which uses the Constant link types.
     */
    private static final int TYPE_LELINK = 1;
    private static final int TYPE_DLNA = 1 << 4;
    private static final int TYPE_IM = 1 << 8;

    /**
     * When true, added services are not forwarded to sessions, and the sync discoverer is neither
     * started nor released by this manager.
     */
    private boolean passive; //是否是被动查找，即通过帮助类自身查找，发现设备信息。

    /**
     * Online, sorted subset of serviceInfos that is handed to the listener; it is rebuilt in place
     * on each change, so holders of this list see its contents change.
     */
    private List<LelinkServiceInfo> onlineInfos;
    private IBrowseListener browseListener;
    /**
     * Browse sessions keyed by Constant link type; each owns a HandlerThread started in
     * createSession.
     */
    private SparseArray<BrowserSessionHandler> sessions;
    /**
     * Every known device, online or not; the copy-on-write list lets one thread iterate while
     * another adds or removes.
     */
    private List<LelinkServiceInfo> serviceInfos;
    private boolean paused;
    private Context context;
    /**
     * Cached verification result; once true it is no longer re-read from Preference.
     */
    private boolean verified;
    private ServiceListener serviceListener;//设备列表新增/删除回调
    /**
     * Last requested browse type, kept across network changes so onWifiEnabled can restart it;
     * only stopBrowse resets it to none.
     */
    private int browseType = Constant.LINK_TYPE_NONE;

    /**
     * Null when sync is disabled at construction; syncListener is then null too, and each use of
     * discoverer checks for null.
     */
    private DeviceManager discoverer;
    private SyncListener syncListener;
    /**
     * Result codes sent by reportBrowseResult, chosen by whether onlineInfos is empty.
     */
    private static final String REPORT_EMPTY = "2";
    private static final String REPORT_NOT_EMPTY = "1";

    /* package */ BrowserManager(Context context) {
        this(context, false);
    }

    /* package */ BrowserManager(Context context, boolean passive) {
        this.context = context;
        this.passive = passive;
        sessions = new SparseArray<BrowserSessionHandler>();
        serviceInfos = new CopyOnWriteArrayList<LelinkServiceInfo>();
        onlineInfos = new CopyOnWriteArrayList<LelinkServiceInfo>();
        serviceListener = new ServiceListener(this);
        // discoverer and syncListener are created together, so SyncListener callbacks can rely on
        // manager.discoverer being non-null.
        if (!DeviceConfig.isSyncDisabled()) {
            syncListener = new SyncListener(this);
            discoverer = DeviceManager.getInstance();
            discoverer.setListener(syncListener);
        }
    }

    /**
     * 获取查找到的设备,主动查找模块方法
     */
    protected List<LelinkServiceInfo> getOnlineInfos() {
        // Returns the live field rather than a copy, so its contents change as devices come and
        // go.
        return onlineInfos;
    }

    /**
     * Maps a browse type to protocol flags and creates only sessions not yet in the map. Example:
     * LINK_TYPE_DLNA gives TYPE_DLNA | TYPE_IM, so DLNA and IM sessions are added; a type not in
     * the switch gets all three; LINK_TYPE_NONE creates none.
     */
    private void createSessions(int type) {
        int sessionTypes;
        switch (type) {
            case Constant.LINK_TYPE_NONE:
                sessionTypes = 0;
                break;
            case Constant.LINK_TYPE_LELINK:
                sessionTypes = TYPE_LELINK | TYPE_IM;
                break;
            case Constant.LINK_TYPE_DLNA:
                sessionTypes = TYPE_DLNA | TYPE_IM;
                break;
            case Constant.LINK_TYPE_PUBLIC:
                sessionTypes = TYPE_IM;
                break;
            default:
                sessionTypes = TYPE_LELINK | TYPE_DLNA | TYPE_IM;
                break;

        }
        // sessions are keyed by the browser info type (1 lelink, 3 dlna, 4 im)
        if ((sessionTypes & TYPE_LELINK) != 0) {
            // The null check makes repeated calls keep an existing session and its thread instead
            // of replacing them.
            if (null == sessions.get(Constant.LINK_TYPE_LELINK)) {
                sessions.put(Constant.LINK_TYPE_LELINK, createSession("LelinkBrowserSession",
                        new LelinkBrowseAdapter(
                                context, serviceListener, passive)));
            }
        }
        if ((sessionTypes & TYPE_DLNA) != 0) {
            if (null == sessions.get(Constant.LINK_TYPE_DLNA)) {
                sessions.put(Constant.LINK_TYPE_DLNA, createSession("DLNABrowserSession",
                        new DLNABrowseAdapter(
                                context, serviceListener, passive)));
            }
        }
        if ((sessionTypes & TYPE_IM) != 0) {
            if (null == sessions.get(Constant.LINK_TYPE_PUBLIC)) {
                sessions.put(Constant.LINK_TYPE_PUBLIC, createSession("IMBrowserSession",
                        new IMBrowseAdapter(
                                context, serviceListener, passive)));
            }
        }
    }


    private BrowserSessionHandler createSession(String name, BaseBrowseAdapter adapter) {
        // Each session runs its adapter on a dedicated thread named after the session; the thread
        // must be started first because HandlerThread.getLooper returns null for a thread that is
        // not alive.
        HandlerThread handlerThread = new HandlerThread(name);
        handlerThread.start();
        return new BrowserSessionHandler(context, handlerThread.getLooper(), adapter);
    }

    /**
     * 启动查找
     *
     * @param type 查找类型
     */
    protected synchronized void startBrowse(int type) {
        // Read from Preference only while not yet verified, so a later success is picked up on the
        // next call.
        if (!verified) {
            verified = Preference.getInstance().get("sdk_verify_successful", false);//持久化存储判断
        }
        // Because && binds tighter than ||, an auth status of 402 blocks browsing even when
        // verified; otherwise it is blocked only when unverified and verification is not skipped.
        // When blocked, both lists are emptied and the listener gets code -1 with the empty list.
        if (!verified && !DeviceConfig.isVerifySkipped() || AuthSDK.mAuthStatusCode == 402) {//鉴权失败时不执行查找
            onlineInfos.clear();
            serviceInfos.clear();
            if (null != browseListener) {
                browseListener.onBrowse(-1, onlineInfos);
            }
            return;
        }
        // Stored before sessions are built so the network handlers can restart the same type
        // later.
        this.browseType = type;
        createSessions(type);
        // Every session in the map gets the start message, including ones kept from an earlier
        // call.
        for (int i = 0, size = sessions.size(); i < size; i++) {
            BrowserSessionHandler session = sessions.valueAt(i);
            Message msg = Message.obtain();
            msg.what = 1;
            session.sendMessage(msg);
        }
        // Synced devices are requested only for active browsing; the listener is set again here so
        // sync callbacks reach this manager.
        if (null != discoverer && !passive && !DeviceConfig.isSyncDisabled()) {
            discoverer.loadManager(context);//帮助类设备发现
            discoverer.setListener(syncListener);
            discoverer.syncDevices();
        }
    }

    /**
     * 停止查找
     */
    protected void stopBrowse() {
        // Reset first so a later onWifiEnabled does not restart browsing after a stop.
        browseType = Constant.LINK_TYPE_NONE;
        // Reported before clearServices empties onlineInfos, so the status reflects the devices
        // found during this browse.
        reportBrowseResult();
        if (null != sessions) {
            for (int i = 0, size = sessions.size(); i < size; i++) {
                BrowserSessionHandler session = sessions.valueAt(i);
                if (null != session) {
                    // stop is used here, while destroy and the network handlers call release
                    // instead.
                    session.stop();
                    session = null;
                }
            }
            sessions.clear();
        }
        clearServices();
        if (null != discoverer && !passive) {
            discoverer.release();
        }
    }

    protected void setBrowseListener(IBrowseListener browseListener) {
        this.browseListener = browseListener;
    }

    /**
     * Forwards setAuthSuccess to the discoverer; the sessions are left running.
     */
    protected void pause() {
        paused = true;
        if (null != discoverer) {
            discoverer.setAuthSuccess();
        }
    }

    /**
     * Releases every session and empties the lists, but unlike stopBrowse it keeps browseType and
     * does not touch the discoverer.
     */
    protected synchronized void destroy() {
        if (null != sessions) {
            for (int i = 0, size = sessions.size(); i < size; i++) {
                BrowserSessionHandler session = sessions.valueAt(i);
                if (null != session) {
                    session.release();
                    session = null;
                }
            }
            sessions.clear();
        }
        clearServices();
    }

    /**
     * Two services match when both uids are non-null and equal, or else when name and IP are both
     * equal; SyncListener uses this to pair synced devices with discovered ones.
     */
    private synchronized boolean isSameService(LelinkServiceInfo info, LelinkServiceInfo other) {
        if (info.getUid() != null && other.getUid() != null && TextUtils.equals(info.getUid(), other.getUid())) {
            return true;
        }
        if (TextUtils.equals(info.getName(), other.getName()) && TextUtils.equals(info.getIp(), other.getIp())) {
            return true;
        }
        return false;
    }

    /**
     * Receives adapter callbacks and folds them into the manager's lists; holding the manager
     * weakly means callbacks arriving after it is collected are dropped.
     */
    private static class ServiceListener implements ServiceChangeListener {
        private WeakReference<BrowserManager> managerRef;//弱引用  防止内存泄露

        ServiceListener(BrowserManager manager) {
            managerRef = new WeakReference<BrowserManager>(manager);
        }


        @Override
        public void serviceAdded(BrowserInfo info) {
            if (null == managerRef) {
                Logger.i(TAG, "serviceAdded imple reference is null");
                return;
            }
            if (null == info) {
                Logger.i(TAG, "serviceAdded BrowserInfo is null");
                return;
            }
            Logger.trace(TAG, "LelinkServiceManagerImpl serviceAdded");
            Logger.trace(TAG, "serviceAdded name:" + info.getName() + " type:" + info.getType());
            BrowserManager manager = managerRef.get();
            if (null == manager) {
                return;
            }
            // The lists are updated first; only an active manager then routes the info to the
            // session for its type.
            resolveInfo(false, info);
            if (!manager.passive) {
                manager.dispatchInfoToSession(info);
            }
        }

        @Override
        public void serviceRemoved(BrowserInfo browserInfo) {
            if (null == managerRef) {
                Logger.i(TAG, "serviceAdded imple reference is null");
                return;
            }
            if (null == browserInfo) {
                Logger.i(TAG, "serviceAdded BrowserInfo is null");
                return;
            }
            BrowserManager manager = managerRef.get();
            if (null == manager) {
                return;
            }

            List<LelinkServiceInfo> infos = manager.serviceInfos;

            //设备移除的逻辑判断：信息完整则根据uid判断，不完整通过info的名称和ip做判断
            Iterator<LelinkServiceInfo> iterator = infos.iterator();
            // The copy-on-write iterator walks a snapshot, so removing through the list inside the
            // loop does not throw, and every matching entry, duplicates included, is removed.
            while (iterator.hasNext()) {
                LelinkServiceInfo info = iterator.next();
                if (TextUtils.isEmpty(info.getUid()) || TextUtils.isEmpty(browserInfo.getUid())) {
                    //名称和IP都一致的才删除
                    if (TextUtils.equals(info.getName(), browserInfo.getName())
                            && TextUtils.equals(info.getIp(), browserInfo.getIp())) {
                        infos.remove(info);
                    }
                } else {
                    //uid一致的才删除
                    if (TextUtils.equals(info.getUid(), String.valueOf(browserInfo.getUid()))) {
                        infos.remove(info);
                    }
                }
            }
            // The online list is rebuilt and re-sorted only when a listener is set; without one,
            // onlineInfos keeps its old entries until the next update.
            if (null != manager.browseListener) {
                updateOnlineList(infos, manager.onlineInfos);
                sortServices(manager.onlineInfos);
                manager.browseListener.onBrowse(1, manager.onlineInfos);
            }

        }

        //serviceAlive处理为设备心跳消息。此处只处理更新信息的逻辑
        @Override
        public void serviceAlive(BrowserInfo info) {
            Logger.trace(TAG, "serviceAlive uid:" + info.getUid() + " name:" + info.getName()
                    + " type:" + info.getType());
            // Heartbeats share the add path, so a heartbeat from an unknown device adds it to
            // serviceInfos as a new entry.
            resolveInfo(true, info);
        }

        /**
         * 心跳消息 和 新增处理的消息 都会到此处，
         * 此处对消息进行解析：如果是新增进入列表，更新信息存在列表，更新在线列表，并进行回调
         */
        private synchronized void resolveInfo(boolean alive, BrowserInfo browserInfo) {
            // Synchronized on the ServiceListener rather than the manager, so it is serialised
            // only with this listener's other synchronized methods.
            if (null == managerRef) {
                Logger.e(TAG, "resolveInfo reference is null");
                return;
            }
            if (null == browserInfo) {
                Logger.e(TAG, "resolveInfo BrowserInfo is null");
                return;
            }
            BrowserManager manager = managerRef.get();
            if (null == manager) {
                Logger.e(TAG, "resolveInfo manager is null");
                return;
            }
            List<LelinkServiceInfo> infos = manager.serviceInfos;
            // The loop does not stop at the first match: each matching entry is updated, and a new
            // entry is added only when none matched. Example: a stored uid u1 and a heartbeat with
            // uid u1 call updateByAliveBroserInfo; if either uid is empty, the name-and-IP rule
            // applies and updateByBroserInfo is used even for a heartbeat.
            boolean notFound = true;
            //遍历查找
            for (LelinkServiceInfo info : infos) {
                if (TextUtils.isEmpty(info.getUid()) || TextUtils.isEmpty(browserInfo.getUid())) {
                    //如果没有Uid 根据IP 和 名称来判断。
                    if (TextUtils.equals(info.getName(), browserInfo.getName())
                            && TextUtils.equals(info.getIp(), browserInfo.getIp())) {
                        notFound = false;
                        info.updateByBroserInfo(browserInfo.getServiceType(), browserInfo);
                    }
                } else {
                    //如果有Uid 根据Uid来判断。
                    if (TextUtils.equals(info.getUid(), browserInfo.getUid())) {
                        notFound = false;
                        if (alive) {
                            //如果该LelinkServiceInfo是存在设备心跳消息
                            info.updateByAliveBroserInfo(browserInfo);
                        } else {
                            info.updateByBroserInfo(browserInfo.getServiceType(), browserInfo);
                        }
                    }
                }
            }
            if (notFound) {
                //确定是新的设备登录（在已登录的设备不存在），构建一个新的LelinkServiceInfo
                infos.add(new LelinkServiceInfo(browserInfo.getServiceType(), browserInfo));
            }
            if (null != manager.browseListener) {
                updateOnlineList(infos, manager.onlineInfos);
                sortServices(manager.onlineInfos);
                manager.browseListener.onBrowse(1, manager.onlineInfos);
            }
        }

        /**
         * Rebuilds onlineInfos from scratch, keeping entries whose isOnLine is true and skipping
         * any already added by equals. When the manufacturer map has entries, each kept device is
         * stamped with the value for its package name, or unknow when there is none.
         */
        private synchronized void updateOnlineList(
                List<LelinkServiceInfo> infos, List<LelinkServiceInfo> onlineInfos) {
            onlineInfos.clear();
            for (LelinkServiceInfo info : infos) {
                if (info.isOnLine()) {//满足上线条件的设备（超时/刷新时间）
                    if (!onlineInfos.contains(info)) {
                        if (HapplayUtils.mfMap.size() > 0) {
                            String mf = HapplayUtils.mfMap.get(info.getPackageName());
                            if (TextUtils.isEmpty(mf)) {
                                mf = "unknow";
                            }
                            Logger.e(TAG, "get mf is " + mf);
                            info.setManufacturer(mf);
                        }
                        onlineInfos.add(info);
                    }
                }
            }
        }

        /**
         * Sorts an array-backed copy by the natural order of LelinkServiceInfo, then replaces the
         * contents; the list object itself stays the same.
         */
        private synchronized void sortServices(List<LelinkServiceInfo> infos) {
            LelinkServiceInfo[] infosArray = new LelinkServiceInfo[infos.size()];
            List<LelinkServiceInfo> dest = Arrays.asList(infos.toArray(infosArray));
            Collections.sort(dest);
            infos.clear();
            infos.addAll(dest);

        }


    }


    /**
     * Forwards every BrowserInfo held by each service to the session for that info's type; a null
     * list is ignored.
     */
    private void dispatchServicesToSessions(List<LelinkServiceInfo> infos) {
        Logger.e(TAG, "aliveDispatchLelinkServiceInfoToSession");
        if (null == infos) {
            return;
        }
        for (LelinkServiceInfo info : infos) {
            Map<Integer, BrowserInfo> browserInfoMap = info.getBrowserInfos();
            if (null != browserInfoMap && browserInfoMap.size() > 0) {
                for (Integer key : browserInfoMap.keySet()) {
                    dispatchInfoToSession(browserInfoMap.get(key));
                }
            }
        }

    }

    private void dispatchInfoToSession(BrowserInfo info) {
        Logger.e(TAG, "aliveDispatchBrowserInfoToSession info:" + info);
        if (info == null) {
            return;
        }
        if (null != sessions) {
            // Sessions are looked up by the info's type; an info whose type has no session, such
            // as a DLNA info during a LINK_TYPE_LELINK browse, is dropped.
            BrowserSessionHandler handler = sessions.get(info.getType());
            if (null != handler) {

                handler.handleServiceInfo(info);
            }
        }

    }

    /**
     * Tears down all sessions, then restarts with the remembered type so startBrowse builds them
     * again on fresh threads; after stopBrowse nothing restarts, and startBrowse may still refuse
     * if verification fails.
     */
    protected void onWifiEnabled() {
        Logger.e(TAG, "enableWifi");
        this.clearServices();
        if (null != sessions && sessions.size() > 0) {
            for (int i = 0, size = sessions.size(); i < size; i++) {
                BrowserSessionHandler session = sessions.valueAt(i);
                session.release();
                session = null;
            }
            sessions.clear();
        }
        if (browseType != Constant.LINK_TYPE_NONE) {
            startBrowse(browseType);
        }
    }

    /**
     * Releases sessions but keeps browseType, so a later onWifiEnabled restarts the same browse.
     */
    protected void onWifiDisabled() {
        Logger.e(TAG, "disabledWifi");
        this.clearServices();
        if (null != sessions && sessions.size() > 0) {
            for (int i = 0, size = sessions.size(); i < size; i++) {
                BrowserSessionHandler session = sessions.valueAt(i);
                session.release();
                session = null;
            }
            sessions.clear();
        }
    }

    /**
     * Only the IM session is wanted on mobile data. startBrowse with LINK_TYPE_PUBLIC overwrites
     * browseType, so the old value is put back for a later Wi-Fi restart. Existing sessions are
     * not released here, and startBrowse sends its start message to each of them.
     */
    protected void onMobileEnabled() {
        Logger.e(TAG, "enableMobile");
        this.clearServices();
        if (this.browseType != Constant.LINK_TYPE_NONE) {
            int old = this.browseType;
            startBrowse(Constant.LINK_TYPE_PUBLIC);
            browseType = old;
        }

    }

    /**
     * Same teardown as onWifiDisabled; browseType is kept.
     */
    protected void onMobileDisabled() {
        Logger.e(TAG, "disabledMobile");
        this.clearServices();
        if (null != sessions) {
            for (int i = 0, size = sessions.size(); i < size; i++) {
                BrowserSessionHandler session = sessions.valueAt(i);
                session.release();
                session = null;
            }
            sessions.clear();
        }
    }

    /**
     * The listener gets code 1 with the now empty list, so its view is cleared as well.
     */
    private void clearServices() {
        if (null != onlineInfos) {
            onlineInfos.clear();
        }
        if (null != serviceInfos) {
            serviceInfos.clear();
        }
        if (null != browseListener) {
            browseListener.onBrowse(1, onlineInfos);
        }
    }

    /**
     * Parses a scanned code asynchronously through QrParser; an empty code throws
     * IllegalArgumentException before parsing.
     */
    protected void addQrCodeService(final String qrCode, final IParceResultListener listener) {
        if (TextUtils.isEmpty(qrCode)) {
            throw new IllegalArgumentException("addQRLelinkServiceInfo QRCode can't empty");
        }
        QrParser.parse(qrCode, new QrParser.ParseCallback() {
            @Override
            public void onParse(LelinkServiceInfo info) {
                // A failed parse is reported as code 0 with a null info.
                if (null == info) {
                    if (null != listener) {
                        listener.onParceResult(0, info);
                    }
                } else {
                    //扫描二维码回调项
                    LelinkServiceInfo foundInfo = QrParser.findExisting(info, onlineInfos);//判断是否查找到设备信息（是否在线）
                    // An online match is returned unchanged and nothing is dispatched; only a
                    // device not yet online is sent to the sessions.
                    if (null == foundInfo) {
                        Logger.trace(TAG, "addQRLelinkServiceInfo not equals");
                        foundInfo = info;
                        // Sessions are created only when none exist, with LINK_TYPE_LELINK (Lelink
                        // plus IM), and without the start message that startBrowse sends.
                        if (sessions.size() <= 0) {
                            // 带 platform=windows 参数的二维码不创建查找会话
                            if (!TextUtils.isEmpty(qrCode)
                                    && qrCode.contains("platform=windows")) {
                                //do nothing
                            } else {
                                createSessions(Constant.LINK_TYPE_LELINK);
                            }
                        }
                        Map<Integer, BrowserInfo> infos = info.getBrowserInfos();
                        if (null != infos && infos.size() > 0) {
                            for (Integer key : infos.keySet()) {
                                dispatchInfoToSession(infos.get(key));//分发该设备到所有session
                            }
                        }
                    }
                    if (null != listener) {
                        listener.onParceResult(1, foundInfo);
                    }
                }
            }
        });
    }


    /**
     * Does nothing when sync is disabled, since discoverer is then null.
     */
    public void deleteServices(LelinkServiceInfo... infos) {
        if (discoverer != null) {
            discoverer.deleteDevices(infos);
        }
    }

    /**
     * Receives synced device lists from the discoverer, holding the manager weakly like
     * ServiceListener.
     */
    private static class SyncListener implements DeviceListener {

        private static final String TAG = "SyncListener";
        private WeakReference<BrowserManager> managerRef;

        SyncListener(BrowserManager manager) {
            managerRef = new WeakReference<BrowserManager>(manager);
        }

        @Override
        public void onSync(int type, List<LelinkServiceInfo> infos) {
            Logger.e(TAG, "SyncListener onSync:" + infos);
            if (null == infos) {
                Logger.i(TAG, "SyncListener infos is empty");
                return;
            }
            BrowserManager manager = managerRef.get();
            if (null == manager) {
                Logger.i(TAG, "onRead browserManager is empty");
                return;
            }
            boolean isChange = false;
            // Each synced device takes the name, IP and every BrowserInfo of any discovered
            // service that isSameService matches; isChange becomes true if at least one pair
            // matched.
            for (LelinkServiceInfo info : infos) {
                for (LelinkServiceInfo devicesInfo : manager.serviceInfos) {
                    if (manager.isSameService(info, devicesInfo)) {
                        info.setName(devicesInfo.getName());
                        info.setIp(devicesInfo.getIp());
                        Map<Integer, BrowserInfo> devicesBrower = devicesInfo.getBrowserInfos();
                        if (null != devicesBrower && !devicesBrower.isEmpty()) {
                            for (Integer key : devicesBrower.keySet()) {
                                BrowserInfo br = devicesBrower.get(key);
                                info.updateByBroserInfo(br.getServiceType(), br);
                            }
                        }
                        isChange = true;
                    }
                }
            }
            Logger.e(TAG, "SyncListener isChange:" + isChange);
            // When any pair matched, every synced device with a uid, matched or not, is handed
            // back to the discoverer.
            if (isChange) {//添加未查找到，已连接通信的设备
                List<LelinkServiceInfo> infoList = filterWithUid(infos);
                LelinkServiceInfo[] ps = new LelinkServiceInfo[infoList.size()];
                manager.discoverer.addDevices(infoList.toArray(ps));
            }
            // Runs even when nothing matched, so synced devices reach the sessions for their
            // types.
            manager.dispatchServicesToSessions(infos);
        }

        /**
         * Returns a new list holding only devices with a non-empty uid; the input is left
         * unchanged.
         */
        private List<LelinkServiceInfo> filterWithUid(List<LelinkServiceInfo> devices) {
            List<LelinkServiceInfo> resultlist = new CopyOnWriteArrayList<LelinkServiceInfo>();
            for (LelinkServiceInfo devicesInfo : devices) {
                if (TextUtils.isEmpty(devicesInfo.getUid())) {
                    continue;
                }
                resultlist.add(devicesInfo);
            }
            return resultlist;
        }

        @Override
        public void onAddDevice(LelinkServiceInfo... infos) {

        }

        @Override
        public void onLocalAddToCloud(List<LelinkServiceInfo> infos) {
            Logger.e(TAG, "SyncListener onLocalAddToCloud:" + infos);
            if (null == infos) {
                Logger.i(TAG, "SyncListener infos is empty");
                return;
            }

            BrowserManager manager = managerRef.get();
            if (null == manager) {
                Logger.i(TAG, "onLocalAddToCloud browserManager is empty");
                return;
            }
            List<LelinkServiceInfo> infoList = filterWithUid(infos);
            LelinkServiceInfo[] ps = new LelinkServiceInfo[infoList.size()];
            manager.discoverer.addDevices(infoList.toArray(ps));
        }
    }


    /**
     * Sends REPORT_EMPTY when no device is online or the list is null, otherwise REPORT_NOT_EMPTY,
     * together with the channel and app version.
     */
    public void reportBrowseResult() {
        String resultStatus = (onlineInfos == null || onlineInfos.size() == 0) ? REPORT_EMPTY : REPORT_NOT_EMPTY;
        SourceDataReport.getInstance().onBrowseResultSend(ChannelOptions.getChannel(), resultStatus, Session.getInstance().appVersion);


    }

    /**
     * Reports nothing when no device is online.
     */
    public synchronized void reportRelation() {
        if (onlineInfos == null) {
            return;
        }
        if (onlineInfos.size() <= 0) {
            return;
        }
        StringBuilder upnpBuilder = new StringBuilder();
        StringBuilder dlnaBuilder = new StringBuilder();
        // Devices with a uid go into the first list; uid-less devices count only when they have
        // exactly one BrowserInfo and getTypes returns DLNA, adding manufacturer|name|current
        // time.
        for (LelinkServiceInfo info : onlineInfos) {
            if (!TextUtils.isEmpty(info.getUid())) {
                upnpBuilder.append(info.getUid()).append(",");
            } else {
                if (info.getBrowserInfos() == null) {
                    continue;
                }
                if (info.getBrowserInfos().size() == 1 && info.getTypes().equals("DLNA")) {
                    BrowserInfo dlnaInfo = info.getBrowserInfos().get(Constant.LINK_TYPE_DLNA);
                    if (dlnaInfo != null && dlnaInfo.getExtras() != null) {
                        dlnaBuilder.append(dlnaInfo.getExtras().get("manufacturer")).append("|")
                                .append(dlnaInfo.getName()).append("|").append(System.currentTimeMillis()).append(",");
                    }
                }
            }
        }
        // Drops the trailing comma left by the loop. Example: uids a and b build a,b, which
        // becomes a,b.
        if (!TextUtils.isEmpty(upnpBuilder)) {
            upnpBuilder.deleteCharAt(upnpBuilder.toString().length() - 1);
        }
        if (!TextUtils.isEmpty(dlnaBuilder)) {
            dlnaBuilder.deleteCharAt(dlnaBuilder.toString().length() - 1);
        }
        Logger.e(TAG, "start report relation -->  ulist " + upnpBuilder.toString() + "  dlist +" + dlnaBuilder.toString());
        //此处进行数据上报给后台
        SourceDataReport.getInstance().relation(upnpBuilder.toString(), dlnaBuilder.toString(),
                200.0, 200.0, NetworkUtil.getWifiScanResults(context));

    }
}
