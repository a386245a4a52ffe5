package com.hpplay.sdk.source.browse.api;

public interface IAPICallbackListener {
}
