/*
 * Reports the end of an ADDownload task, with a flag telling whether it finished.
 */
package com.hpplay.common.ad;

public interface OnDownloadListener {
    void onADDownloadFinish(ADDownload task, boolean isFinish);
}
