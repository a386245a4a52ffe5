package com.hpplay.sdk.source.mirror.distribute;

/**
 * A part of the distribution that can stop sending for a while (its implementors are threads, so
 * the second half is not Thread's resume()).
 */
public interface Pausable {
    void pause();

    void resumeWork();
}
