package com.hpplay.sdk.source.browse.callback;

import com.hpplay.sdk.source.browse.data.BrowserInfo;

/**
 * What the browse handlers report: a receiver found, gone, or checked by the alive check.
 */
public interface BrowseResultListener {

    void serviceAdded(BrowserInfo info);

    void serviceRemoved(BrowserInfo info);

    void serviceAlive(BrowserInfo info);
}
