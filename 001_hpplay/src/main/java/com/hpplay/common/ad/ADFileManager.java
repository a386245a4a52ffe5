/*
 * Keeps a local cache of ad videos in two folders, SDK and APP. Each video is named by its MD5 and
 * has a sidecar .json config holding MD5, start, end and last-read times. getADPath finds a cached
 * video by hashing files and refreshes its config on a hit, or starts an ADDownload on a miss;
 * this class listens to each download it starts and checks the MD5 when it ends.
 * removeInvalidVideo prunes a folder by expiry, count and free space, least recently read first,
 * using FileBean ordering. Config writes run asynchronously through AsyncManager.
 */
package com.hpplay.common.ad;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.common.utils.ContextPath;
import com.hpplay.common.utils.EncryptUtil;
import com.hpplay.common.utils.FileUtil;
import com.hpplay.common.utils.LeLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class ADFileManager implements OnDownloadListener {
    private final String TAG = "AD_ADFileManager";
    /**
     * Lazily created singleton; the Context given on the first call fixes both video folders for
     * every later caller.
     */
    private static ADFileManager mInstance = null;

    private boolean isDebug = false;

    /**
     * Downloads in flight: an entry is added before its download starts and removed in
     * onADDownloadFinish, which lets trigADDownload refuse a second request for the same MD5.
     */
    private List<ADDownload> mDownloadList;

    private String VIDEODIR_APP = null;
    private String VIDEODIR_SDK = null;

    private final String FORMAT_CONFIG = ".json";
    /**
     * Limits for removeInvalidVideo: above 5 kept entries the list is cut to 5, and when free
     * space is below MIN_MEMORY_SIZE (30 * 1024 * 1024 = 31,457,280) it is cut to 3.
     */
    private final int MIN_VIDEO_NUMBER = 3;
    private final int MAX_VIDEO_NUMBER = 5;

    private final long MIN_MEMORY_SIZE = 30 * 1024 * 1024;

    public static ADFileManager getInstance(Context cx) {
        if (mInstance == null) {
            mInstance = new ADFileManager(cx);
        }
        return mInstance;
    }

    private ADFileManager(Context cx) {
        mDownloadList = new ArrayList<ADDownload>();
        ContextPath path =ContextPath.getInstance(cx, 0);
        // dirType 1 selects the APP folder and any other value selects AD, as getVideoDir shows.
        VIDEODIR_SDK = ContextPath.jointPath(path.getPath("cache_data_av"), "AD");
        VIDEODIR_APP = ContextPath.jointPath(path.getPath("cache_data_av"), "APP");

    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * Returns a path only on a cache hit; bad input and every miss give an empty string. A hit
     * searches both folders whatever dirType is. On a miss with noDown false, a download starts
     * into the dirType folder and its config is written at once, so a later call finds the video
     * once it is complete.
     */
    public String getADPath(ADInputBean adBean, int dirType, boolean noDown) {
        if (adBean == null) {
            return "";
        }
        String fileMd5 = adBean.fileMd5;
        String adUrl = adBean.sourceUrl;
        LeLog.i(TAG, "getADPath md5: " + fileMd5 + "  adUrl: " + adUrl);
        if (TextUtils.isEmpty(fileMd5) || TextUtils.isEmpty(adUrl)) {
            LeLog.w(TAG, "getADPath invalid input");
            return "";
        }

        String filePath = findFile(fileMd5);
        if (!TextUtils.isEmpty(filePath)) {
            updateADConfig(adBean, filePath + FORMAT_CONFIG);
            return filePath;
        }
        if (!noDown) {
            String fDir = getVideoDir(dirType);
            String newPath = ContextPath.jointPath(fDir, fileMd5 + FORMAT_CONFIG);
            // The MD5 becomes a file name, so both the video path and the config path must resolve
            // inside the folder; a value such as "../x" is rejected before anything is written.
            if (!isInsideDir(fDir, ContextPath.jointPath(fDir, fileMd5)) || !isInsideDir(fDir, newPath)) {
                LeLog.w(TAG, "getADPath invalid md5");
                return "";
            }
            trigADDownload(fileMd5, adUrl, dirType);
            updateADConfig(adBean, newPath);
        }

        return "";
    }

    /**
     * The SDK folder is searched before APP, so a file present in both is reported from SDK.
     */
    private String findFile(String fileMd5) {
        if (isDebug) {
            printDir(0);
            printDir(1);
        }

        String filePathSDK = findFile(fileMd5, 0);
        if (!TextUtils.isEmpty(filePathSDK)) {
            return filePathSDK;
        }

        String filePathApp = findFile(fileMd5, 1);
        if (!TextUtils.isEmpty(filePathApp)) {
            return filePathApp;
        }
        return "";
    }

    /**
     * Matches by content, not by name: each file, configs included, is hashed until one equals
     * fileMd5 ignoring case. Creating a missing folder here also prepares it for later downloads.
     */
    private String findFile(String fileMd5, int dirType) {
        String fDir = getVideoDir(dirType);
        File dir = new File(fDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File[] mFiles = dir.listFiles();
        if (null == mFiles || mFiles.length <= 0) {
            return "";
        }
        for (File f : mFiles) {
            String filePath = f.getAbsolutePath();
            String md5 = EncryptUtil.getMd5ByFile(filePath);
            if (fileMd5.equalsIgnoreCase(md5)) {
                return filePath;
            }
        }
        return "";
    }

    private void printDir(int dirType) {
        String fDir = getVideoDir(dirType);
        File dir = new File(fDir);
        if (!dir.exists()) {
            LeLog.i(TAG, "printDir dir invalid");
            return;
        }
        File[] mFiles = dir.listFiles();
        if (null == mFiles || mFiles.length <= 0) {
            return;
        }
        for (File f : mFiles) {
            String filePath = f.getAbsolutePath();
            LeLog.i(TAG, "printDir filePath: " + filePath);
        }
    }

    /**
     * Returns false without starting anything when the same MD5, in any case, is already
     * downloading or its path leaves the folder; the video is saved under the bare MD5 name.
     */
    private boolean trigADDownload(String fileMd5, String adUrl, int dirType) {
        LeLog.i(TAG, "trigADDownload");
        if (mDownloadList.size() > 0) {
            for (ADDownload file : mDownloadList) {
                String md5 = file.getFileMd5();
                if (fileMd5.equalsIgnoreCase(md5)) {
                    LeLog.i(TAG, "trigADDownload, file is downloading");
                    return false;
                }
            }
        }

        String dir = getVideoDir(dirType);
        String downPath = ContextPath.jointPath(dir, fileMd5);
        if (!isInsideDir(dir, downPath)) {
            LeLog.w(TAG, "trigADDownload invalid md5");
            return false;
        }
        ADDownload task = new ADDownload();
        // The listener and the list entry come first: a download may finish before download() returns.
        task.setDownloadListener(this);
        mDownloadList.add(task);
        task.download(fileMd5, adUrl, downPath);

        return true;
    }

    /**
     * 删除过期的视频，并在视频数量过多或存储空间不足时删除最久未读的视频。
     */
    public void removeInvalidVideo(int dirType) {
        String fDir = getVideoDir(dirType);
        File dir = new File(fDir);

        List<FileBean> fileList = new ArrayList<FileBean>();

        File[] fList = dir.listFiles();
        if (null != fList && fList.length > 0) {
            LeLog.i(TAG, "removeInvalidVideo fList.length: " + fList.length);
            // Only .json configs drive cleanup; a video with no readable config is neither counted
            // nor deleted here.
            for (File f : fList) {
                String fileName = f.getName();
                if (!fileName.endsWith(FORMAT_CONFIG)) {
                    continue;
                }
                String filePath = f.getAbsolutePath();
                String content = FileUtil.file2String(filePath);
                if (TextUtils.isEmpty(content)) {
                    continue;
                }
                FileBean fileReadBean = null;
                try {
                    JSONObject obj = new JSONObject(content);
                    fileReadBean = new FileBean();
                    fileReadBean.startTime = obj.optLong("startTime");
                    fileReadBean.md5 = obj.optString("md5");
                    fileReadBean.lastReadTime = obj.optLong("lastReadTime");
                    fileReadBean.endTime = obj.optLong("endTime");
                } catch (Exception e) {
                    LeLog.i(TAG, e.getMessage());
                }
                if (null == fileReadBean) {
                    continue;
                }

                // An endTime of zero or less means no expiry, so the entry is kept for the count
                // and space limits.
                if (fileReadBean.endTime <= 0) {
                    fileList.add(fileReadBean);
                    continue;
                }
                // Times are compared in seconds; e.g. endTime 1000 with current time 1001 deletes
                // the video and its config.
                long crTime = System.currentTimeMillis() / 1000;
                LeLog.i(TAG, "removeInvalidVideo end time:" + fileReadBean.endTime + "  current: " + crTime);
                if (crTime > fileReadBean.endTime) {
                    LeLog.i(TAG, "removeInvalidVideo ad out of date");
                    String delFilePath = ContextPath.jointPath(fDir, fileReadBean.md5);
                    if (isInsideDir(fDir, delFilePath)) {
                        deleteAD(delFilePath);
                    }
                } else {
                    fileList.add(fileReadBean);
                }
            }
        }

        // E.g. 7 kept entries give delNumber 2, removing the two with the smallest lastReadTime.
        if (fileList.size() > MAX_VIDEO_NUMBER) {
            int delNumber = fileList.size() - MAX_VIDEO_NUMBER;
            LeLog.i(TAG, "removeInvalidVideo file size more than MAX_VIDEO_NUMBER");
            rmFileFromList(fileList, delNumber, dirType);
        }

        long size = FileUtil.getAvailSize(Environment.getDataDirectory().getPath());
        LeLog.i(TAG, "removeInvalidVideo size: " + size + " list size: " + fileList.size());
        if (fileList.size() > MIN_VIDEO_NUMBER && size > 0 && size < MIN_MEMORY_SIZE) {
            int delNumber = fileList.size() - MIN_VIDEO_NUMBER;
            LeLog.i(TAG, "removeInvalidVideo available memory less than MIN_MEMORY_SIZE");
            rmFileFromList(fileList, delNumber, dirType);
        }
    }

    /**
     * Sorting ascending by lastReadTime puts the least recently read first, so the first delNumber
     * entries are deleted; delNumber must not exceed the list size.
     */
    private void rmFileFromList(List<FileBean> files, int delNumber, int dirType) {
        Collections.sort(files);
        String fDir = getVideoDir(dirType);

        for (int i = 0; i < delNumber; i++) {
            FileBean fileBean = files.get(i);
            String filePath = ContextPath.jointPath(fDir, fileBean.md5);
            if (isInsideDir(fDir, filePath)) {
                deleteAD(filePath);
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments are resolved first. The added separator makes the
     * folder itself and a sibling fail, e.g. base /x/AD with target /x/AD2/f gives false. An
     * IOException counts as outside.
     */
    private boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Removes the video and its config at path plus .json; a missing file is skipped and a failed
     * delete is not reported.
     */
    public void deleteAD(String adPath) {
        LeLog.i(TAG, "deleteAD adPath:" + adPath);
        File adFile = new File(adPath);
        if (adFile.exists()) {
            adFile.delete();
        }
        File configFile = new File(adPath + FORMAT_CONFIG);
        if (configFile.exists()) {
            configFile.delete();
        }
    }

    /**
     * Runs on AsyncManager, so the config may not exist yet when getADPath returns. The file is
     * recreated with lastReadTime set to now in seconds, which keeps a recently used ad from being
     * pruned first.
     */
    private void updateADConfig(ADInputBean adBean, final String configPath) {
        LeLog.i(TAG, "updateADConfig");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FileBean configBean = new FileBean();
                configBean.md5 = adBean.fileMd5;
                configBean.startTime = adBean.startTime;
                configBean.endTime = adBean.endTime;
                long crTime = System.currentTimeMillis() / 1000;
                configBean.lastReadTime = crTime;

                LeLog.i(TAG, "updateADConfig configPath: " + configPath);
                File upConfigFile = new File(configPath);
                if (upConfigFile.exists()) {
                    upConfigFile.delete();
                }
                try {
                    upConfigFile.createNewFile();
                } catch (Exception e) {
                    LeLog.w(TAG, "updateADConfig create config failed");
                }
                String config = configBean.toJson().toString();
                LeLog.i(TAG, "updateADConfig config: " + config);

                try (FileOutputStream outputStream = new FileOutputStream(upConfigFile)) {
                    outputStream.write(config.getBytes());
                    outputStream.flush();
                } catch (Exception e) {
                    LeLog.w(TAG, "updateADConfig write config failed");
                }
            }
        };
        AsyncManager.getInstance().exeRunnable(runnable, null);
    }

    @Override
    public void onADDownloadFinish(ADDownload task, boolean isFinish) {
        if (null == task) {
            return;
        }
        String fileMd5 = task.getFileMd5();
        String filePath = task.getFilePath();
        if (isFinish && !TextUtils.isEmpty(fileMd5) && !TextUtils.isEmpty(filePath)) {
            String md5 = EncryptUtil.getMd5ByFile(filePath);
            if (!fileMd5.equalsIgnoreCase(md5)) {
                deleteAD(filePath);
                LeLog.w(TAG, "onADDownloadFinish invalid video, not equal md5");
            }
        }
        mDownloadList.remove(task);
    }

    private String getVideoDir(int dirType) {
        return dirType == 1 ? VIDEODIR_APP : VIDEODIR_SDK;
    }

}
