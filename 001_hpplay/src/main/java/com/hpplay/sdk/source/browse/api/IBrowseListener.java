package com.hpplay.sdk.source.browse.api;

import java.util.List;

public interface IBrowseListener {

    /**
     * @param code 1 with the online receivers, -1 when browsing is refused
     */
    void onBrowse(int code, List<LelinkServiceInfo> infos);
}
