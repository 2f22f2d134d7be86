/*
 * Queues, starts, pauses and deletes file downloads so that only one DownloadOperator runs at a
 * time, keeping each task's record in a database and its listeners in a per-task set. Start and
 * continue requests validate a task, persist it as INITIALIZE and put it in the wait list.
 * startNextLoadTask then hands the head of that list to a new operator only when none is running.
 * The running task is released by checkNextDownTask, which clears mCurOperator and starts the next
 * queued task. Tasks of show type go ahead of unshow tasks in the queue and can pause a running
 * unshow task.
 */
package com.elrevan.wifi.download;

import android.webkit.URLUtil;

import com.elrevan.wifi.UILApplication;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class DownloadTaskManager {
    /**
     * Evaluated once when the class loads; checkDownloadTask uses it for any task whose file path
     * is null or blank.
     */
    private static final String DEFAULT_FILE_PATH = CommonUtil.getStorageApkDIR();

    private DownloadDBHelper mDownloadDBHelper;
    /**
     * The one running operator, or null when idle; startNextLoadTask creates a new operator only
     * while this is null.
     */
    private DownloadOperator mCurOperator;
    /**
     * Keyed by DownloadTask, so lookups and removals depend on DownloadTask's equals and hashCode;
     * CopyOnWriteArraySet lets listeners be iterated while the set is being changed.
     */
    private HashMap<DownloadTask, CopyOnWriteArraySet<DownloadListener>> mDownloadListenerMap;
    /**
     * Pending tasks in start order, with show-type tasks placed ahead of unshow tasks by
     * checkWaitList; the head is removed only once its operator has started.
     */
    private ArrayList<DownloadTask> mWaitList;
    private static DownloadTaskManager sMe;
    private static final String TAG= "DownloadTaskManager";

    private DownloadTaskManager() {
        // Opens the database helper with the application context, the file name "ShanDian.db" and
        // version 3.
        mDownloadDBHelper = new DownloadDBHelper(UILApplication.getInstance(), "ShanDian.db", 3);
        mDownloadListenerMap = new HashMap<DownloadTask, CopyOnWriteArraySet<DownloadListener>>();
        mWaitList = new ArrayList<DownloadTask>();
    }

    /**
     * Lazily creates the single shared manager; synchronized so concurrent first calls cannot
     * build two instances.
     */
    public static synchronized DownloadTaskManager getInstance() {
        if (sMe == null) {
            sMe = new DownloadTaskManager();
        }
        return sMe;
    }

    /**
     * 启动默认状态为进行中和排队中的任务 这里自动启动WIFI和广告列表
     * 
     * DownloadTask 下载的任务
     */
    public void startAllDownload() {
        // Takes the not-yet-downloaded records from the database and resumes only those whose
        // state is DOWNLOADING or INITIALIZE; paused records are left alone.
        List<DownloadTask> list= getDownloadingTask();
        for(int i= 0; i< list.size(); i++) {
            DownloadTask downloadTask= list.get(i);
            if (downloadTask.getDownloadState() == DownloadState.DOWNLOADING ||
                   downloadTask.getDownloadState() == DownloadState.INITIALIZE) {
                if (downloadTask.getShowType() == AppConst.DOWNLOAD_TYPE_SHOW) {//只有广告列表对通知的处理进行监听,WIFI这种任务由外部处理监听事件,防止重复
                    // Only show-type tasks get a notification listener here; other tasks are
                    // expected to have listeners registered by their callers.
                    getInstance().registerListener(downloadTask, new DownloadNotificationListener(downloadTask));
                }
                CommonUtil.debug(TAG,"====startAllDownload====="+downloadTask.getTitle());
                // A new no-op listener is added on each call; because every anonymous instance is
                // a distinct object, the set does not collapse repeated registrations.
                getInstance().registerListener(downloadTask, new DownloadListener() {
                    @Override
                    public void onDownloadProgress(int finishSize, int totalSize, int progress, int speed) {

                    }

                    @Override
                    public void onDownloadFinish(String path) {

                    }

                    @Override
                    public void onDownloadPause() {

                    }

                    @Override
                    public void onDownloadStart() {

                    }

                    @Override
                    public void onDownloadStop() {

                    }

                    @Override
                    public void onDownloadFail() {

                    }
                });
                continueDownload(downloadTask);
            }
        }
    }

    /**
     * 开始一个新的下载任务， 需要判断此任务是否已经存在
     *
     * @param downloadTask
     */
    public void startDownload(DownloadTask downloadTask) {
        CommonUtil.debug("DownloadTaskManager","===========startDownload==============");
        // Throws IllegalArgumentException before any state changes if the file name is blank or
        // the URL is not a network URL.
        checkDownloadTask(downloadTask);
        if (mDownloadListenerMap.get(downloadTask) == null) {
            CopyOnWriteArraySet<DownloadListener> set= new CopyOnWriteArraySet<DownloadListener>();
            mDownloadListenerMap.put(downloadTask, set);
        }
        downloadTask.setDownloadState(DownloadState.INITIALIZE);
        // A database insert happens only when the record stored under this URL does not equal the
        // task; the update after it runs in either case and writes the INITIALIZE state.
        if (!downloadTask.equals(queryDownloadTask(downloadTask.getUrl()))) {
            insertDownloadTask(downloadTask);
        }
        updateDownloadTask(downloadTask);
        // Takes the task out of the queue and puts it back at its priority position, so calling
        // this again for an already queued task does not duplicate it.
        checkWaitList(downloadTask);
        boolean isStart= true;
        if (mCurOperator!= null) {
            DownloadTask curTask= mCurOperator.getDownloadTask();
            if (downloadTask!= null && curTask!= null) {
                // 广告任务(1)优先于正在进行的WIFI任务(0)
                if (curTask.getShowType()== AppConst.DOWNLOAD_TYPE_UNSHOW &&
                        downloadTask.getShowType()== AppConst.DOWNLOAD_TYPE_SHOW) {
                    // The next task is not started here; pausing the operator does not clear
                    // mCurOperator, so the queue moves only when checkNextDownTask runs.
                    isStart= false;
                    mCurOperator.pauseDownload();
                    if (!curTask.equals(downloadTask)) {
                        // The paused unshow task is queued again behind the show tasks. Example:
                        // queue [S1, U2] with U1 running and new S2 gives [S1, S2, U2], then U1 is
                        // inserted before U2, giving [S1, S2, U1, U2].
                        checkWaitList(curTask);
                    }
                }else if (curTask.equals(downloadTask)) {
                    // The task is already running, so it is taken back out of the queue to avoid a
                    // second download of it later.
                    removeWaitList(downloadTask);
                    isStart= false;
                }
            }
        }
        CommonUtil.debug("DownloadTaskManager", "===========startDownload========isStart===="+isStart);
        if (isStart) {
            // Does nothing while another operator is still running; the newly queued task then
            // waits its turn.
            startNextLoadTask();
        }
    }

    /**
     * 继续一个下载任务， 需要判断此任务是否已经存在
     *
     * @param downloadTask
     */
    public void continueDownload(DownloadTask downloadTask) {
        CommonUtil.debug("DownloadTaskManager","===========continueDownload==============");
        // Follows the same steps and priority rules as startDownload; startAllDownload uses this
        // one when it resumes tasks.
        checkDownloadTask(downloadTask);
        if (mDownloadListenerMap.get(downloadTask) == null) {
            CopyOnWriteArraySet<DownloadListener> set= new CopyOnWriteArraySet<DownloadListener>();
            mDownloadListenerMap.put(downloadTask, set);
        }
        downloadTask.setDownloadState(DownloadState.INITIALIZE);
        if (!downloadTask.equals(queryDownloadTask(downloadTask.getUrl()))) {
            insertDownloadTask(downloadTask);
        }
        updateDownloadTask(downloadTask);
        checkWaitList(downloadTask);
        boolean isStart= true;
        if (mCurOperator!= null) {
            DownloadTask curTask= mCurOperator.getDownloadTask();
            if (downloadTask!= null && curTask!= null) {
                if (curTask.getShowType()== AppConst.DOWNLOAD_TYPE_UNSHOW &&
                        downloadTask.getShowType()== AppConst.DOWNLOAD_TYPE_SHOW) {
                    isStart= false;
                    mCurOperator.pauseDownload();
                    if (!curTask.equals(downloadTask)) {
                        checkWaitList(curTask);
                    }
                }else if (curTask.equals(downloadTask)) {
                    removeWaitList(downloadTask);
                    isStart= false;
                }
            }
        }
        CommonUtil.debug("DownloadTaskManager", "===========continueDownload========isStart===="+isStart);
        if (isStart) {
            startNextLoadTask();
        }
    }

    /**
     * 暂停任务
     *
     * @param downloadTask
     */
    public void pauseDownload(DownloadTask downloadTask) {
        CommonUtil.debug("DownloadTaskManager","===========pauseDownload==============");
        // The PAUSE state is written to the database first, and the task is dequeued so it is not
        // picked up again automatically.
        downloadTask.setDownloadState(DownloadState.PAUSE);
        updateDownloadTask(downloadTask);
        removeWaitList(downloadTask);
        if (mCurOperator!= null && mCurOperator.getDownloadTask()!= null
                && mCurOperator.getDownloadTask().equals(downloadTask)) {
            mCurOperator.pauseDownload();
        }else {
            // The task was only queued or idle, so removing it may leave a chance to start the
            // next one; this is a no-op if an operator is running.
            startNextLoadTask();
        }
    }

    /**
     * 删除任务
     * 
     * @param downloadTask
     */
    public void deleteDownloadTask(DownloadTask downloadTask) {
        CommonUtil.debug("DownloadTaskManager","===deleteDownloadTask=======");
        // Finished tasks get no stop callback; listeners of any other task are told onDownloadStop
        // and then dropped.
        if (downloadTask.getDownloadState() != DownloadState.FINISHED) {
            for (DownloadListener l : getListeners(downloadTask)) {
                l.onDownloadStop();
            }
            getListeners(downloadTask).clear();
        }
        removeWaitList(downloadTask);
        mDownloadListenerMap.remove(downloadTask);
        // The database record is removed, but the downloaded file is not; deleteDownloadTaskFile
        // does that.
        mDownloadDBHelper.delete(downloadTask);
        if (mCurOperator!= null && mCurOperator.getDownloadTask()!= null
                && mCurOperator.getDownloadTask().equals(downloadTask)) {
            mCurOperator.stopDownload();
        }else {
            startNextLoadTask();
        }
    }

    /**
     * 继续下一个下载任务
     */
    public void startNextLoadTask() {
        CommonUtil.debug(TAG, "==============startNextLoadTask===============0=======");
        // Returns early on an empty queue or when CommonUtil.isContinueLoad reports false, leaving
        // the queue untouched for a later call.
        if (mWaitList.size()== 0) {
            return;
        }
        CommonUtil.debug(TAG, "==============startNextLoadTask===============1=======");
        if (!CommonUtil.isContinueLoad()) {
            return;
        }
        CommonUtil.debug(TAG, "==========startNextLoadTask=====2==========");
        if (mCurOperator== null) {
            DownloadTask downloadTask= mWaitList.get(0);
            if (downloadTask!= null) {
                CommonUtil.debug(TAG, "==========startNextLoadTask========="+ downloadTask.getTitle());
                try {
                    mCurOperator= new DownloadOperator(this, downloadTask);
                    mCurOperator.startDownload();
                    // Dequeues the head only after startDownload returns normally; if the
                    // constructor or start throws, the exception is ignored and the task stays at
                    // the head.
                    mWaitList.remove(0);
                } catch (Exception e) {
                }
            }
         }
        CommonUtil.debug(TAG, "============startNextLoadTask==========="+ mWaitList.size());
    }

    /**
     * 检查下一个下载任务
     */
    public void checkNextDownTask() {
        CommonUtil.debug(TAG,"=============checkNextDownTask===============");
        // Clears the running operator so startNextLoadTask can hand the queue head to a new
        // operator.
        mCurOperator = null;
        startNextLoadTask();
    }

    /**
     * 刷新等待列表，广告任务排在第一个WIFI任务之前
     */
    private void checkWaitList(DownloadTask downloadTask) {
        if (downloadTask != null) {
            removeWaitList(downloadTask);
            // Show-type tasks are inserted before the first unshow task, which keeps them in
            // arrival order among themselves. Example: [S1, U1] plus S2 gives [S1, S2, U1]. Unshow
            // tasks, and any task added to an empty queue, go to the end.
            if (mWaitList.size()> 0 && downloadTask.getShowType()== AppConst.DOWNLOAD_TYPE_SHOW) {
                boolean isAdd= false;
                for (int i= 0; i< mWaitList.size(); i++) {
                    DownloadTask waitTask= mWaitList.get(i);
                    if (waitTask!= null && waitTask.getShowType()== AppConst.DOWNLOAD_TYPE_UNSHOW) {
                        mWaitList.add(i, downloadTask);
                        isAdd= true;
                        break;
                    }
                }
                // No unshow task was queued, so the show task simply goes last.
                if (!isAdd) {
                    mWaitList.add(downloadTask);
                }
            }else {
                mWaitList.add(downloadTask);
            }
        }
    }

    private void removeWaitList(DownloadTask downloadTask) {
        if (mWaitList.size() > 0) {
            for (DownloadTask waitTask : mWaitList) {
                if (downloadTask.equals(waitTask)) {
                    // Removes the first equal entry only; the break is needed because removing
                    // from an ArrayList while the for-each loop continues would throw
                    // ConcurrentModificationException.
                    mWaitList.remove(waitTask);
                    break;
                }
            }
        }
    }

    /**
     * 检查下载任务的参数
     * @param downloadTask
     */
    private void checkDownloadTask(DownloadTask downloadTask) {
        // A blank path is replaced with the default directory, but a blank file name or a URL that
        // URLUtil.isNetworkUrl rejects is an error, since there is no fallback for either.
        if (downloadTask.getFilePath() == null || downloadTask.getFilePath().trim().length() == 0) {
            downloadTask.setFilePath(DEFAULT_FILE_PATH);
        }
        if (downloadTask.getFileName() == null || downloadTask.getFileName().trim().length() == 0) {
            CommonUtil.debug("DownloadTaskManager", "file name is invalid. file name : "+downloadTask.getFileName());
            throw new IllegalArgumentException("file name is invalid");
        }
        if (downloadTask.getUrl() == null || !URLUtil.isNetworkUrl(downloadTask.getUrl())) {
            CommonUtil.debug("DownloadTaskManager", "invalid http url: " + downloadTask.getUrl());
            throw new IllegalArgumentException("invalid http url");
        }
    }

    /**
     * 停止下载
     * 
     * @param downloadTask
     */
    @Deprecated
    public void stopDownload(DownloadTask downloadTask) {
    }

    /**
     * 从下载索引中获取需要展示的下载任务集合 如果某个下载任务被废弃，则不需要展示此任务 下载被暂停的任务需要被展示
     * 
     * @return
     */
    public List<DownloadTask> getAllShowDownloadTask() {
        // Which tasks count as shown, for this query and the category query below, is decided by
        // the database helper's queries.
        return mDownloadDBHelper.queryShowAll();
    }

    public List<DownloadTask> getShowDownloadTaskByCategory(int category) {
        return mDownloadDBHelper.queryShowByCategory(category);
    }

    /**
     * 从下载索引中获取所有下载任务
     * 
     * @return
     */
    public List<DownloadTask> getAllDownloadTask() {
        return mDownloadDBHelper.queryAll();
    }

    /**
     * 获取所有正在下载的任务
     *
     * @return
     */
    public List<DownloadTask> getDownloadingTask() {
        return mDownloadDBHelper.queryUnDownloaded();
    }

    /**
     * 获取所有完成的任务
     *
     * @return
     */
    public List<DownloadTask> getFinishedDownloadTask() {
        return mDownloadDBHelper.queryDownloaded();
    }

    /**
     * 添加一个下载任务
     * 
     * @param downloadTask
     */
    void insertDownloadTask(DownloadTask downloadTask) {
        mDownloadDBHelper.insert(downloadTask);
    }

    /**
     * 更新一个下载任务
     *
     * @param downloadTask
     */
    void updateDownloadTask(DownloadTask downloadTask) {
        mDownloadDBHelper.update(downloadTask);
    }

    /**
     * 为一个下载任务实例删除其对应的物理文件
     * 
     * @param downloadTask
     * @return
     */
    public boolean deleteDownloadTaskFile(DownloadTask downloadTask) {
        // Builds the path as directory plus "/" plus file name, the same layout isUrlDownloaded
        // checks.
        return deleteFile(downloadTask.getFilePath() + "/" + downloadTask.getFileName());
    }

    /**
     * 为一个下载任务实例删除其对应的物理文件
     *
     * @param packageName
     * @return
     */
    public boolean deleteDownloadTaskFile(String packageName) {
        // Returns false when no record exists for the package, without touching any file.
        DownloadTask downloadTask= mDownloadDBHelper.queryDownLoadTaskByPackageName(packageName);
        if (downloadTask!= null) {
            return deleteFile(downloadTask.getFilePath() + "/" + downloadTask.getFileName());
        }
        return false;
    }

    /**
     * 根据URL地址查询 保存在索引中的~ 也就是说，查询在数据库中查询下载任务
     * 
     * @param url
     * @return
     */
    public DownloadTask queryDownloadTask(String url) {
        return mDownloadDBHelper.query(url);
    }

    /**
     * 根据packageName查询 保存在索引中的~ 也就是说，查询在数据库中查询下载任务
     *
     * @param packageName
     * @return
     */
    public DownloadTask queryDownloadTaskByPackage(String packageName) {
        return mDownloadDBHelper.queryDownLoadTaskByPackageName(packageName);
    }

    /**
     * When no set is registered, returns a new empty set that is not stored, so adding listeners
     * to it has no effect; use registerListener instead.
     */
    CopyOnWriteArraySet<DownloadListener> getListeners(DownloadTask downloadTask) {
        if (mDownloadListenerMap.get(downloadTask) != null) {
            return mDownloadListenerMap.get(downloadTask);
        }
        return new CopyOnWriteArraySet<DownloadListener>();
    }

    /**
     * Creates the task's set on first registration; the set ignores a listener that is already
     * present under equals.
     */
    public void registerListener(DownloadTask downloadTask, DownloadListener listener) {
        if (mDownloadListenerMap.get(downloadTask) != null) {
            mDownloadListenerMap.get(downloadTask).add(listener);
            CommonUtil.debug("DownloadTaskManager", downloadTask.getFileName()+" addListener ");
        }else {
            CopyOnWriteArraySet<DownloadListener> set= new CopyOnWriteArraySet<DownloadListener>();
            mDownloadListenerMap.put(downloadTask, set);
            mDownloadListenerMap.get(downloadTask).add(listener);
        }
    }

    public void removeListener(DownloadTask downloadTask) {
        // Drops every listener of the task at once and leaves its queue entry and database record
        // untouched.
        mDownloadListenerMap.remove(downloadTask);
    }

    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        // Returns false for a missing file, otherwise whatever File.delete reports.
        if (file.exists()) {
            return file.delete();
        } else {
            return false;
        }

    }

    public boolean isUrlDownloaded(String url) {
        boolean downloaded = false;
        DownloadTask task = mDownloadDBHelper.query(url);
        // True only when the stored record is FINISHED and its file still exists at path plus "/"
        // plus name; a finished record whose file was removed counts as not downloaded.
        if (task != null && task.getDownloadState() == DownloadState.FINISHED) {
            File file = new File(task.getFilePath() + "/" + task.getFileName());
            if (file.exists()) {
                downloaded = true;
            }
        }
        return downloaded;
    }

}
