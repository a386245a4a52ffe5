/*
 * Callbacks a repository uses to report outcomes. result carries RESULT_SUCCESS or RESULT_FAILURE,
 * and a failed cloud sync passes a null list.
 */
package com.hpplay.sdk.source.devicemgr.repository;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

public interface DeviceRepositoryListener {
    int RESULT_FAILURE = 0;
    int RESULT_SUCCESS = 1;

    void onSync(int result, List<LelinkServiceInfo> infos);

    void onAdd(int result,LelinkServiceInfo... infos);

    void onDelete(int result,LelinkServiceInfo... infos);

    void onLocalAddToCloud(List<LelinkServiceInfo> infos);
}
