package com.hpplay.sdk.source.browse.api;

import java.util.List;

/**
 * A conference group an app hands to connect(): the master receiver the pass-through channel
 * opens to, and the remote receivers whose list is sent to it.
 */
public class LelinkMultiServiceInfo extends LelinkServiceInfo {
    private final LelinkServiceInfo master;
    private final List<LelinkServiceInfo> remotes;

    public LelinkMultiServiceInfo(LelinkServiceInfo master, List<LelinkServiceInfo> remotes) {
        super(master.getCreateType(), master.getBrowserInfos().isEmpty() ? null
                : master.getBrowserInfos().values().iterator().next());
        this.master = master;
        this.remotes = remotes;
    }

    public LelinkServiceInfo getMasterLelinkServiceInfo() {
        return master;
    }

    public List<LelinkServiceInfo> getRemoteLelinkServiceInfos() {
        return remotes;
    }
}
