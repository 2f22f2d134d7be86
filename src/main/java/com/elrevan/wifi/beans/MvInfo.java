/*
 * Holds one film or music video record read from JSON and tracks its download status for display.
 * parseData fills the fields and prefixes relative icon, url and banner paths with a fixed
 * media-server base. checkDownloadType then looks up the shared DownloadTaskManager by the stored
 * url and maps that task's state onto downloadState and loadProgress. The icon, banner and url
 * getters pass the stored value through CommonUtil.getGatewayUrl, while getDownLoadIcon and
 * getDownLoadUrl return it unchanged, so the task lookup uses the raw stored url.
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
 * 影视
 *
 */

public class MvInfo implements Serializable {

    /**
     * Static and changeable through setTAG, so one value is shared by every instance and used as
     * the log tag in checkDownloadType.
     */
    private static String TAG = "MvInfo";
    /**
     * String fields start empty rather than null, so fields that parseData never reached still
     * return an empty string.
     */
    private String id ="";
    private String category ="";
    private String subCategory ="";
    private String title ="";
    private String subTitle ="";
    private String recommend ="";
    private String director ="";
    private String singer ="";
    private String icon ="";
    private String banner="";
    private String url ="";
    private String area ="";
    private String source ="";
    private String desc ="";
    private String created ="";
    private int size=0;

    // 下载状态 0-初始状态 1-可下载 2-已下载  3-下载中 5-暂停  6-下载失败
    private int downloadState = 0;
    // 下载进度
    private int loadProgress = 0;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public int getLoadProgress() {
        return loadProgress;
    }

    public void setLoadProgress(int loadProgress) {
        this.loadProgress = loadProgress;
    }

    public static String getTAG() {
        return TAG;
    }

    public static void setTAG(String TAG) {
        MvInfo.TAG = TAG;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getRecommend() {
        return recommend;
    }

    public void setRecommend(String recommend) {
        this.recommend = recommend;
    }

    public String getDirector() {
        return director;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getIcon() {
        // Returns the stored icon mapped through CommonUtil.getGatewayUrl; getDownLoadIcon gives
        // the unmapped value.
        return CommonUtil.getGatewayUrl(icon);
    }

    public String getBanner() {
        return CommonUtil.getGatewayUrl(banner);
    }

    public String getDownLoadIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUrl() {
        // Mapped through the gateway like getIcon; getDownLoadUrl below returns the raw stored
        // url, which is the key checkDownloadType uses to find the task.
        return CommonUtil.getGatewayUrl(url);
    }
    public String getDownLoadUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    /**
     * 获取根据Url md5加密形成的文件名
     * @return
     */
    public String getSaveName() {
        // Hashes the gateway-mapped url, not the raw one, and appends .mp4, so the file name
        // follows whatever getGatewayUrl returns for this url.
        return CommonUtil.MD5(getUrl())+".mp4";
    }

    /**
     * 解析影视对象
     * @param infoObj
     * @return
     */
    public static MvInfo parseData(JSONObject infoObj) {
        MvInfo mvInfo = new MvInfo();
        // Every key except banner is read with getString, which throws JSONException when the key
        // is absent. The catch then returns the object with only the fields set before the missing
        // key; for example, a missing singer leaves title, icon and id filled and area, url, desc
        // and the later fields empty.
        try {
            mvInfo.setTitle(infoObj.getString("title"));
            // A value already starting with http is kept as given; anything else is treated as a
            // relative path and prefixed with the media-server base, and the same rule is applied
            // to url and banner.
            if (infoObj.getString("icon").startsWith("http")){
                mvInfo.setIcon(infoObj.getString("icon"));
            }else{
                String iconUrl = "http://media.example:2088/" + infoObj.getString("icon");
                mvInfo.setIcon(iconUrl);
            }

            mvInfo.setId(infoObj.getString("id"));
            mvInfo.setSinger(infoObj.getString("singer"));
            mvInfo.setArea(infoObj.getString("area"));
            if (infoObj.getString("url").startsWith("http")){
                mvInfo.setUrl(infoObj.getString("url"));
            }else{
                String url = "http://media.example:2088/" + infoObj.getString("url");
                mvInfo.setUrl(url);
            }

            mvInfo.setDesc(infoObj.getString("desc"));
            mvInfo.setCategory(infoObj.getString("category"));
            mvInfo.setSubTitle(infoObj.getString("subTitle"));
            // banner is optional and has no setter, so it is written straight to the field and
            // stays empty when the key is absent.
            if (infoObj.has("banner")){
                if (infoObj.getString("banner").startsWith("http")){
                    mvInfo.banner = infoObj.getString("banner");
                }else{
                    String url = "http://media.example:2088/" + infoObj.getString("banner");
                    mvInfo.banner = url;
                }
            }
        } catch (JSONException e) {
            // A parse failure is only printed; callers always receive a non-null object, which may
            // be only partly filled.
            e.printStackTrace();
        }
        return mvInfo;
    }

    /**
     * 检查下载的类型
     * @param mInfo
     * @param isPause
     */
    public static void checkDownloadType(MvInfo mInfo,boolean isPause) {
        //默认为可下载
        mInfo.setDownloadState(AppConst.MV_TYPE_UNDOWNLOAD);
        // The lookup uses the raw url, so it must match the url the task was registered with. The
        // state was reset just above, so a record with no task reads as downloadable; loadProgress
        // is not reset in that case and keeps its previous value.
        DownloadTask downloadTask = DownloadTaskManager.getInstance().queryDownloadTask(mInfo.getDownLoadUrl());
        if (downloadTask != null) {
            CommonUtil.debug(TAG,"=checkInstallType="+downloadTask.getDownloadState());
            switch (downloadTask.getDownloadState()) {
                // A finished task always shows as finished with progress 100, whatever its show
                // type.
                case FINISHED:
                    //下载完成
                    mInfo.setDownloadState(AppConst.MV_TYPE_FINISHED);
                    mInfo.setLoadProgress(100);
                    break;
                case DOWNLOADING:
                case INITIALIZE:
                    // The displayed state changes only for tasks whose show type is 1; for any
                    // other show type the record stays at MV_TYPE_UNDOWNLOAD.
                    if (downloadTask.getShowType() == 1){
                        //下载中
                        mInfo.setDownloadState(AppConst.MV_TYPE_LOADING);
                        mInfo.setLoadProgress(downloadTask.getPercent());
                    }
                    break;
                case FAILED:
                    if (downloadTask.getShowType() == 1){
                        //下载失败
                        mInfo.setDownloadState(AppConst.MV_TYPE_FAILED);
                        mInfo.setLoadProgress(downloadTask.getPercent());
                    }
                    break;
                case PAUSE:
                    // A paused task shows as paused only when the caller passes isPause true; with
                    // false the record stays at MV_TYPE_UNDOWNLOAD.
                    if (isPause && downloadTask.getShowType() == 1){
                        //下载暂停
                        mInfo.setDownloadState(AppConst.MV_TYPE_PAUSE);
                        mInfo.setLoadProgress(downloadTask.getPercent());
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
