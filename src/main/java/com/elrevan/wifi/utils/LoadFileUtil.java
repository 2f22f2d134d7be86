/*
 * Static helpers that download files, in two styles. downFile, secretlyDownFile and
 * testSpeedDownFile each open an HttpURLConnection on a new thread and copy the response body to a
 * file in 512-byte chunks; downFile and testSpeedDownFile also report sizes and progress to a
 * LoadFileCallBack and stop when CommonUtil.isContinueLoad turns false. downLoadMovieFile and the
 * two downLoadFile overloads instead go through the DownloadTaskManager singleton. They look up a
 * task by URL, then either create and start a new one or re-register listeners and resume the
 * existing one. All callbacks from the thread-based methods run on the worker thread.
 */
package com.elrevan.wifi.utils;

import android.webkit.URLUtil;

import com.elrevan.wifi.base.LoadFileCallBack;
import com.elrevan.wifi.beans.MvInfo;
import com.elrevan.wifi.beans.SpreadAppInfo;
import com.elrevan.wifi.download.DownloadListener;
import com.elrevan.wifi.download.DownloadNotificationListener;
import com.elrevan.wifi.download.DownloadState;
import com.elrevan.wifi.download.DownloadTask;
import com.elrevan.wifi.download.DownloadTaskManager;
import com.elrevan.wifi.mconst.AppConst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LoadFileUtil {

    /**
     * Read once when the class loads and shared by downFile and testSpeedDownFile;
     * secretlyDownFile takes its own loadPath parameter, which hides this field.
     */
    private static String loadPath = CommonUtil.getStorageApkDIR();
    protected static final String TAG = "LoadFileUtil";

    /**
     * 根据URL下载文件到本地目录，先写入临时文件，完成后重命名并回调
     */
    public static void downFile(final LoadFileCallBack callBack, final String httpUrl, final String nameStr) {
        // The body is written under this prefixed name and moved to nameStr only after the whole
        // stream was read, so an interrupted download never sits under the final name.
        final String localNameStr = "local_" + nameStr;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //1.确定请求的路径
                    URL url = new URL(httpUrl);
                    //2.通过URL获取HttpURLConnection对象
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    //3.设置请求方式为GET
                    conn.setRequestMethod("GET");
                    //4.设置连接超时以及读取超时
                    conn.setConnectTimeout(1000);
                    conn.setReadTimeout(50000);
                    // getContentLength returns -1 when the server sends no length, and that value
                    // is passed on to loadFileSize and the progress division below.
                    int totalLength = conn.getContentLength();
                    File file = new File(loadPath, localNameStr);
                    boolean isLoadAll = true;
                    if (callBack != null) {
                        // The size is reported before the response code is checked, so the
                        // callback gets it even for a failed request.
                        callBack.loadFileSize(totalLength);
                    }
                    //5.获取服务器端返回的状态码
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //获取服务器端返回的数据,得到输入流
                        InputStream is = conn.getInputStream();
                        if (is != null) {
                            FileOutputStream fos = new FileOutputStream(file);

                            byte[] b = new byte[512];
                            int len = 0;
                            int lastProgress = 0;
                            int loadSize = 0;
                            while ((len = is.read(b)) != -1) {
                                // The chunk is counted before the cancel check, so on cancel
                                // loadSize includes bytes that were never written.
                                loadSize += len;
                                //取消下载并删除文件
                                if (!CommonUtil.isContinueLoad()) {
                                    // On cancel the temp file is deleted and isLoadAll is cleared,
                                    // which skips both the rename and loadCompleted and shows the
                                    // toast instead.
                                    file.delete();
                                    isLoadAll = false;
                                    break;
                                }
                                // This is an integer percent. For example, 1536 bytes of 10240
                                // gives 0.15 * 100 = 15. With a length of -1 the result is
                                // negative.
                                int progress = (int) (((float) loadSize / totalLength) * 100);
                                // Callbacks fire only when the integer percent changes, about once
                                // per percent instead of once per 512-byte chunk. Because
                                // lastProgress starts at 0, a 0% value is never reported.
                                if (lastProgress != progress) {
                                    lastProgress = progress;
                                    if (callBack != null) {
                                        callBack.loadProgress(lastProgress);
                                        callBack.loadedFileSize(loadSize);
                                    }
                                }

                                fos.write(b, 0, len);
                            }
                            fos.close();
                            fos.flush();
                        }
                        is.close();
                    } else {
                        // Any status other than 200 counts as an incomplete load, so the user sees
                        // the toast and no completion is reported.
                        isLoadAll = false;
                    }
                    if (!isLoadAll) {
                        CommonUtil.toastDefault("请连接WIFI后再次加载");
                    }
                    // The rename sits inside this check, so when callBack is null the finished
                    // file stays under its "local_" name.
                    if (callBack != null && isLoadAll) {
                        //重命名
                        try {
                            Runtime runtime = Runtime.getRuntime();
                            // The paths join loadPath and the file name with no separator, so they
                            // match the File(loadPath, name) used elsewhere only when loadPath
                            // ends with a separator.
                            String[] command = {"mv", loadPath + localNameStr, loadPath + nameStr};
                            // waitFor blocks until mv exits, so loadCompleted sees the renamed
                            // file. If exec throws, the error is only printed and loadCompleted
                            // still runs.
                            runtime.exec(command).waitFor();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        callBack.loadCompleted(new File(loadPath, nameStr), nameStr, loadPath);
                    }
                } catch (MalformedURLException e) {
                    // Errors are only printed, and no callback is made, so a caller of downFile
                    // gets no completion or failure notice when the connection or a read fails.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * A fire-and-forget download straight to the final name under the given directory, with no
     * progress, no cancel check and no temp file. A non-200 response simply ends the thread
     * without writing anything.
     */
    public static void secretlyDownFile(final String httpUrl, final String nameStr, final String loadPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(httpUrl);
                    //2.通过URL获取HttpURLConnection对象
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    //3.设置请求方式为GET
                    conn.setRequestMethod("GET");
                    //4.设置连接超时以及读取超时
                    conn.setConnectTimeout(1000);
                    conn.setReadTimeout(50000);
                    // Here loadPath is the parameter, not the static field.
                    File file = new File(loadPath, nameStr);
                    //5.获取服务器端返回的状态码
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //获取服务器端返回的数据,得到输入流
                        InputStream is = conn.getInputStream();
                        if (is != null) {
                            FileOutputStream fos = new FileOutputStream(file);
                            byte[] b = new byte[512];
                            int len = 0;
                            while ((len = is.read(b)) != -1) {
                                // The loop runs until the stream ends, because nothing here stops
                                // it early.
                                fos.write(b, 0, len);
                            }
                            fos.close();
                            fos.flush();
                        }
                        is.close();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * 测速用下载，下载过程中回调进度，结束后回调
     */
    public static void testSpeedDownFile(final LoadFileCallBack callBack, final String httpUrl, final String nameStr) {
        // Like downFile, but it writes straight under nameStr and has no rename step.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //1.确定请求的路径
                    URL url = new URL(httpUrl);
                    //2.通过URL获取HttpURLConnection对象
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    //3.设置请求方式为GET
                    conn.setRequestMethod("GET");
                    //4.设置连接超时以及读取超时
                    conn.setConnectTimeout(2000);
                    // Shorter limits than downFile's 1000/50000: a read that stalls more than 5
                    // seconds throws SocketTimeoutException, an IOException, which is caught
                    // below, so loadCompleted is not called.
                    conn.setReadTimeout(5000);
                    int totalLength = conn.getContentLength();
                    // This is the final name, with no "local_" prefix, so a partial file can exist
                    // under it while the loop runs.
                    File file = new File(loadPath, nameStr);
                    if (callBack != null) {
                        callBack.loadFileSize(totalLength);
                    }
                    //5.获取服务器端返回的状态码
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //获取服务器端返回的数据,得到输入流
                        InputStream is = conn.getInputStream();
                        if (is != null) {
                            FileOutputStream fos = new FileOutputStream(file);
                            byte[] b = new byte[512];
                            int len = 0;
                            int loadSize = 0;
                            int lastProgress = 0;
                            while ((len = is.read(b)) != -1) {
                                loadSize += len;
                                //取消下载并删除文件
                                if (!CommonUtil.isContinueLoad()) {
                                    // After deleting, the loop stops but execution still reaches
                                    // loadCompleted below, which then receives a file that no
                                    // longer exists.
                                    file.delete();
                                    break;
                                }
                                // The same percent formula as downFile, for example 2560 of 5120
                                // bytes gives 50.
                                int progress = (int) (((float) loadSize / totalLength) * 100);
                                if (lastProgress != progress) {
                                    lastProgress = progress;
                                    if (callBack != null) {
                                        callBack.loadProgress(lastProgress);
                                        callBack.loadedFileSize(loadSize);
                                    }
                                }

                                fos.write(b, 0, len);
                            }
                            fos.close();
                            fos.flush();
                        }
                        is.close();
                    }
                    // Called after a cancel and after a non-200 response as well as after a full
                    // download, so the callback has to check whether the file exists and how large
                    // it is.
                    if (callBack != null) {
                        callBack.loadCompleted(file, nameStr, loadPath);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * A task is looked up by getDownLoadUrl, but whether to create one is decided by getUrl. When
     * no task exists and getUrl is not an http or https URL, nothing happens.
     */
    public static void downLoadMovieFile(MvInfo movieInfo, int showType, DownloadListener downloadListener) {

        DownloadTask downloadTask = DownloadTaskManager.getInstance().queryDownloadTask(movieInfo.getDownLoadUrl());
        if (downloadTask == null) {
            CommonUtil.debug(TAG, "=======downLoadFile=========null=");
            boolean isHttpUrl = URLUtil.isNetworkUrl(movieInfo.getUrl());
            if (isHttpUrl) {
                downloadTask = new DownloadTask(movieInfo.getDownLoadUrl(), movieInfo.getSaveName(),
                        movieInfo.getTitle(), null, "", movieInfo.getDownLoadIcon());
                // The thumbnail is a bundled asset path, not the movie's own icon, which goes to
                // the constructor as getDownLoadIcon.
                downloadTask.setThumbnail("file:///android_asset/download.png");
                downloadTask.setShowType(showType);
                downloadTask.setCategory(AppConst.SPREAD_CATEGORY_MOVIE);
                downloadTask.setFilePath(CommonUtil.getStorageVideoDIR());
                // The notification listener is attached only for the DOWNLOAD_TYPE_SHOW type;
                // other types download without it.
                if (downloadTask.getShowType() == AppConst.DOWNLOAD_TYPE_SHOW) {
                    DownloadTaskManager.getInstance().registerListener(downloadTask, new DownloadNotificationListener(downloadTask));
                }
                if (null != downloadListener) {
                    DownloadTaskManager.getInstance().registerListener(downloadTask, downloadListener);
                }
                DownloadTaskManager.getInstance().startDownload(downloadTask);
            }
        } else {
            CommonUtil.debug(TAG, "=======downLoadFile========");
            // A finished task returns early only if its file is still on disk. If the file was
            // deleted, the code falls through and continueDownload is called for it again.
            if (downloadTask.getDownloadState() == DownloadState.FINISHED) {
                // The path is built by direct concatenation, so getFilePath has to end with a
                // separator for this check to find the file.
                if (new File(downloadTask.getFilePath() + downloadTask.getFileName()).exists()) {
                    return;
                }
            }
            // Listeners are dropped for this task first, and then the notification and caller
            // listeners are registered again below for the new call.
            DownloadTaskManager.getInstance().removeListener(downloadTask);
            // The show type only moves toward DOWNLOAD_TYPE_SHOW. An existing hidden task given
            // SHOW becomes SHOW, but a SHOW task called with another type keeps SHOW.
            if (downloadTask.getShowType() != AppConst.DOWNLOAD_TYPE_SHOW) {
                downloadTask.setShowType(showType);
            }
            if (downloadTask.getShowType() == AppConst.DOWNLOAD_TYPE_SHOW) {
                DownloadTaskManager.getInstance().registerListener(downloadTask, new DownloadNotificationListener(downloadTask));
            }
            if (null != downloadListener) {
                DownloadTaskManager.getInstance().registerListener(downloadTask, downloadListener);
            }
            // An existing, unfinished task is resumed with continueDownload rather than started
            // with startDownload.
            DownloadTaskManager.getInstance().continueDownload(downloadTask);
        }
    }

    /**
     * Same flow as downLoadMovieFile, but getDoadApk is used both as the lookup key and for the
     * network-URL check. The new task also carries router path, id, category, total size and
     * package name.
     */
    public static void downLoadFile(SpreadAppInfo spreadAppInfo, int showType, DownloadListener downloadListener) {
        DownloadTask downloadTask = DownloadTaskManager.getInstance().queryDownloadTask(spreadAppInfo.getDoadApk());
        if (downloadTask == null) {
            CommonUtil.debug(TAG, "=======downLoadFile=========null=");
            boolean isHttpUrl = URLUtil.isNetworkUrl(spreadAppInfo.getDoadApk());
            if (isHttpUrl) {
                downloadTask = new DownloadTask(spreadAppInfo.getDoadApk(), spreadAppInfo.getSaveName(),
                        spreadAppInfo.getAppName(), null, spreadAppInfo.getPackageName(), spreadAppInfo.getIconUrl());
                downloadTask.setThumbnail("file:///android_asset/download.png");
                downloadTask.setRouterPath(spreadAppInfo.getRouterPath());
                downloadTask.setShowType(showType);
                downloadTask.setLoadId(spreadAppInfo.getId());
                downloadTask.setCategory(spreadAppInfo.getCategory());
                // App packages go to the APK directory, while movies go to the video directory.
                downloadTask.setFilePath(CommonUtil.getStorageApkDIR());
                // The expected size comes from the SpreadAppInfo record rather than from the
                // server response.
                downloadTask.setTotalSize(spreadAppInfo.getSize());
                if (downloadTask.getShowType() == AppConst.DOWNLOAD_TYPE_SHOW) {
                    DownloadTaskManager.getInstance().registerListener(downloadTask, new DownloadNotificationListener(downloadTask));
                }
                // Here the caller listener is registered as passed, with no null check like the
                // one in downLoadMovieFile.
                DownloadTaskManager.getInstance().registerListener(downloadTask, downloadListener);
                DownloadTaskManager.getInstance().startDownload(downloadTask);
            }
        } else {
            CommonUtil.debug(TAG, "=======downLoadFile========");
            CommonUtil.debug(TAG, "==downloadTask==" + downloadTask.getDownloadState());
            // The same early return as the movie variant: nothing is done for a finished task
            // whose file is still present.
            if (downloadTask.getDownloadState() == DownloadState.FINISHED) {
                if (new File(downloadTask.getFilePath() + downloadTask.getFileName()).exists()) {
                    return;
                }
            }
            DownloadTaskManager.getInstance().removeListener(downloadTask);
            // As above, a task already at DOWNLOAD_TYPE_SHOW keeps that type.
            if (downloadTask.getShowType() != AppConst.DOWNLOAD_TYPE_SHOW) {
                downloadTask.setShowType(showType);
            }
            if (downloadTask.getShowType() == AppConst.DOWNLOAD_TYPE_SHOW) {
                DownloadTaskManager.getInstance().registerListener(downloadTask, new DownloadNotificationListener(downloadTask));
            }
            DownloadTaskManager.getInstance().registerListener(downloadTask, downloadListener);
            DownloadTaskManager.getInstance().continueDownload(downloadTask);
        }
    }

    public static void downLoadFile(SpreadAppInfo spreadAppInfo, int showType, DownloadListener downloadListener, boolean isAgain) {
        DownloadTask downloadTask = DownloadTaskManager.getInstance().queryDownloadTask(spreadAppInfo.getDoadApk());
        // With isAgain true, the existing task record and its file are deleted first, so the call
        // below finds no task and starts a fresh download. With isAgain false, or when no task
        // exists, this behaves exactly like the three-argument overload.
        if (downloadTask != null && isAgain) {
            DownloadTaskManager.getInstance().deleteDownloadTask(downloadTask);
            DownloadTaskManager.getInstance().deleteDownloadTaskFile(downloadTask);
        }
        // Delegates to the three-argument overload, which repeats the lookup after any deletion
        // above.
        downLoadFile(spreadAppInfo, showType, downloadListener);
    }
}
