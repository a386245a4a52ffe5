package com.hpplay.sdk.source.api;

/**
 * Marks the app as one that shows interactive ads during a push; pushes are then reported for
 * them.
 */
public interface InteractiveAdListener {
}
