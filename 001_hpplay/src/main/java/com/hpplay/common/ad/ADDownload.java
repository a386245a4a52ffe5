/*
 * Runs one ad file download through AsyncManager and reports the outcome to a single
 * OnDownloadListener. download stores the expected MD5 and target path, and the listener reads
 * them back through the getters once onADDownloadFinish fires. The listener must therefore be set
 * before download is called, or the result is lost.
 */
package com.hpplay.common.ad;

import com.hpplay.common.asyncmanager.AsyncFileParameter;
import com.hpplay.common.asyncmanager.AsyncFileRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.common.utils.LeLog;

public class ADDownload {
    private final String TAG = "AD_ADDownload";

    private String mFileMd5;
    private String mFilePath;

    public void download(String fileMd5, String adUrl, String filePath) {
        LeLog.i(TAG, "download md5: " + fileMd5);
        mFileMd5 = fileMd5;
        mFilePath = filePath;
        mCount = 0;
        AsyncFileParameter para = new AsyncFileParameter(adUrl, filePath);
        AsyncManager.getInstance().exeFileTask(para, mRequestListener);
    }

    public void setDownloadListener(OnDownloadListener listener) {
        mDownloadlistener = listener;
    }

    private OnDownloadListener mDownloadlistener;

    private AsyncFileRequestListener mRequestListener = new AsyncFileRequestListener() {
        @Override
        public void onDownloadFinish(AsyncFileParameter asyncParameter) {
            LeLog.i(TAG, "onDownloadFinish " + asyncParameter.out.resultType);
            // A result type of 8 is reported as success and every other value as failure; the MD5
            // of the saved file is checked later by the listener, not here.
            if (asyncParameter.out.resultType == 8) {
                if (mDownloadlistener != null) {
                    mDownloadlistener.onADDownloadFinish(ADDownload.this, true);
                }
            } else {
                if (mDownloadlistener != null) {
                    mDownloadlistener.onADDownloadFinish(ADDownload.this, false);
                }
            }
        }

        @Override
        public void onDownloadUpdate(long current, long totalLenth) {
            super.onDownloadUpdate(current, totalLenth);
            // Counts progress callbacks since the last download call so only every third is
            // logged, e.g. updates 3, 6 and 9.
            mCount++;
            if (mCount % 3 == 0) {
                LeLog.i(TAG, "onDownloadUpdate " + current + "/" + totalLenth);
            }
        }
    };
    private int mCount = 0;

    public String getFileMd5() {
        return mFileMd5;
    }

    public String getFilePath() {
        return mFilePath;
    }

}
