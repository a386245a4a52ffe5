package com.hpplay.sdk.source.browse.api;

import java.util.List;

/**
 * Receivers whose conference pin codes begin with the digits asked for, when more than one does.
 */
public interface IConferenceFuzzyMatchingPinCodeListener {
    void onFuzzyMatching(List<LelinkServiceInfo> infos);
}
