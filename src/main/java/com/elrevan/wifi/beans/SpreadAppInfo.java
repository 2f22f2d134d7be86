/*
 * Describes one promoted app in the home list, built from JSON and annotated with its download
 * status. parseData reads the fields, scales size and marks the record local. It then calls
 * checkInstallType, which resets installType and maps the DownloadTaskManager task found by the
 * apk url onto installType and loadProgress. getSaveName derives a hashed file name from the apk
 * url, and getLoadTime derives an estimated download time from the size.
 */
package com.elrevan.wifi.beans;

import com.elrevan.wifi.download.DownloadTask;
import com.elrevan.wifi.download.DownloadTaskManager;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页应用列表 APP推广信息
 * 安装状态 1-可下载 2-已下载 3-下载中 5-暂停 6-下载失败
 */

public class SpreadAppInfo implements Serializable {
    private static String TAG = "SpreadAppInfo";
    private String appName ="";
    private String appDes ="";
    private String iconUrl ="";
    private String doadApk ="";
    private String packageName ="";
    private int size =0;
    private int showSize =0;
    private int installType =0;
    private int loadProgress = 0;
    private boolean isLocal = false;
    private int loadTime = 100;
    private String bannerIcon = "";
    public String getBannerIcon() {
        return bannerIcon;
    }

    public void setBannerIcon(String bannerIcon) {
        this.bannerIcon = bannerIcon;
    }
    public String getMaxIcon() {
        return maxIcon;
    }

    public void setMaxIcon(String maxIcon) {
        this.maxIcon = maxIcon;
    }

    /**
     * Starts as null, unlike the other string fields; parseData sets it to an empty string.
     */
    private String routerPath;

    /**
     * Only parseData assigns this, from the optional integral key; there is no setter.
     */
    private int rewardGolds = 0;

    private int id = 0;

    private String maxIcon = "";

    /**
     * Stays 1 until parseData reads the category key.
     */
    private int category = 1;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppDes() {
        return appDes;
    }

    public void setAppDes(String appDes) {
        this.appDes = appDes;
    }

    public String getIconUrl() {
        return  iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDoadApk() {
        return  doadApk;
    }

    public void setDoadApk(String doadApk) {
        this.doadApk = doadApk;
    }

    public String getPackageName() {
        return  packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getShowSize() {
        return showSize;
    }

    public void setShowSize(int size) {
        this.showSize = size;
    }

    public int getInstallType() {
        return installType;
    }

    public void setInstallType(int installType) {
        this.installType = installType;
    }

    /**
     * 获取根据Download的Url md5加密形成的文件名
     * @return
     */
    public String getSaveName() {
        // Hashes the raw apk url, with no gateway mapping here, and appends .apk.
        return CommonUtil.MD5(getDoadApk())+".apk";
    }

    public int getLoadProgress() {
        return loadProgress;
    }

    public void setLoadProgress(int loadProgress) {
        this.loadProgress = loadProgress;
    }



    public String getRouterPath() {
        return routerPath;
    }

    public void setRouterPath(String routerPath) {
        this.routerPath = routerPath;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public int getRewardGolds() {
        return rewardGolds;
    }

    public void setCategory(int type) {
        this.category = type;
    }

    public int getCategory() {
        return category;
    }
    /**
     * 计算下载时间 秒
     * @return int
     */
    public int getLoadTime() {
        int time;
        // A negative size yields a fixed 1000 seconds.
        if (getSize()<0){
            time = 1000;
        }else{
            // 下载的时间
            time = getSize() / (CommonUtil.getLoadSpeed()*1024);
            if (time<=0){
                //至少1秒
                time = 1;
            }
        }
        return time;
    }


    /**
     * 解析获取应用信息
     * @param infoObj
     * @return
     */
    public static SpreadAppInfo parseData(JSONObject infoObj,int categoryType) {
        SpreadAppInfo mAppInfo = new SpreadAppInfo();
        try {
            // The keys title, subTitle, apk, maxIcon, icon, package, id and category are required.
            // A missing one throws JSONException and skips the remaining steps, including
            // checkInstallType, so installType stays 0.
            mAppInfo.setAppName(infoObj.getString("title"));
            mAppInfo.setAppDes(infoObj.getString("subTitle"));
            mAppInfo.setDoadApk(infoObj.getString("apk"));
            mAppInfo.setMaxIcon(infoObj.getString("maxIcon"));
            mAppInfo.setIconUrl(infoObj.getString("icon"));
            if (infoObj.has("bannerIcon")){
                mAppInfo.setBannerIcon(infoObj.getString("bannerIcon"));
            }
            mAppInfo.setPackageName(infoObj.getString("package"));
            // A bad or missing size is swallowed here, so size and showSize stay 0 and parsing
            // continues. Otherwise size gets the JSON value times 1024 and showSize the raw value;
            // for example, 500 becomes 512,000 and 500.
            try {
                mAppInfo.setSize(infoObj.getInt("size")*1024);
                mAppInfo.setShowSize(infoObj.getInt("size"));
            } catch (Exception e) {
            }
            mAppInfo.setId(infoObj.getInt("id"));
            mAppInfo.setCategory(infoObj.getInt("category"));
            mAppInfo.setRouterPath("");
            // Every parsed record is flagged local and given an empty router path.
            mAppInfo.setLocal(true);
            if (infoObj.has("integral")){
                mAppInfo.rewardGolds = infoObj.getInt("integral");
            }
            // Runs last so the record reflects the current download task, with paused tasks shown
            // as paused.
            checkInstallType(mAppInfo, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mAppInfo;
    }

    /**
     * 检测app的安装状态
     * @param mAppInfo
     * @param isPause
     */
    public static void checkInstallType(SpreadAppInfo mAppInfo, boolean isPause) {
        // Reset first so a record with no task, or with a task whose show type is not 1, reads as
        // not installed; loadProgress is left as it was.
        mAppInfo.setInstallType(AppConst.SPREAD_TYPE_UNINSTALL);
        // Keyed by the raw apk url from getDoadApk.
        DownloadTask downloadTask = DownloadTaskManager.getInstance().queryDownloadTask(mAppInfo.getDoadApk());
        if (downloadTask != null) {
            switch (downloadTask.getDownloadState()) {
                case FINISHED:
                    mAppInfo.setInstallType(AppConst.SPREAD_TYPE_SAVELOCAL);
                    mAppInfo.setLoadProgress(100);
                    break;
                case DOWNLOADING:
                case INITIALIZE:
                    if (downloadTask.getShowType() == 1){
                        // Logs the name together with the install type just reset above, before it
                        // is replaced.
                        CommonUtil.debug(TAG,mAppInfo.getAppName()+mAppInfo.getInstallType());
                        mAppInfo.setInstallType(AppConst.SPREAD_TYPE_LOADING);
                        mAppInfo.setLoadProgress(downloadTask.getPercent());
                    }
                    break;
                case FAILED:
                    // This log runs for every failed task, whatever its show type.
                    CommonUtil.debug(TAG,mAppInfo.getAppName()+mAppInfo.getInstallType());
                    if (downloadTask.getShowType() == 1){
                        mAppInfo.setInstallType(AppConst.SPREAD_TYPE_FAILED);
                        mAppInfo.setLoadProgress(downloadTask.getPercent());
                    }
                    break;
                case PAUSE:
                    // A paused task counts only when isPause is true; parseData always passes
                    // true.
                    if (isPause && downloadTask.getShowType() == 1){
                        mAppInfo.setInstallType(AppConst.SPREAD_TYPE_PAUSE);
                        mAppInfo.setLoadProgress(downloadTask.getPercent());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public String getDesUrl() {
        // Builds the detail-page address from the Market.item route with an id=<id> query; a
        // record whose id was never parsed yields id=0.
        return CommonUtil.getWebViewURL("Market.item",false, "id="+id);
    }

}
