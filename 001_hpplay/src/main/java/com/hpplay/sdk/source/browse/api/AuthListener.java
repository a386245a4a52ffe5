/*
 * Callback for the outcome of an authentication: either a tid and token, or an error code.
 */
package com.hpplay.sdk.source.browse.api;

public interface AuthListener {

    void onAuthSuccess(String tid, String token);

    void onAuthFailed(int errorCode);
}
