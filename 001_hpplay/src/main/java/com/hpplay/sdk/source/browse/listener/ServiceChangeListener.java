package com.hpplay.sdk.source.browse.listener;

import com.hpplay.sdk.source.browse.callback.BrowseResultListener;

/**
 * BrowserManager's name for BrowseResultListener, so its listener goes to the handlers as it is.
 */
public interface ServiceChangeListener extends BrowseResultListener {
}
