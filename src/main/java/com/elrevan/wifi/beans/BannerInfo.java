package com.elrevan.wifi.beans;

import org.json.JSONObject;

/**
 * One banner page: its id, image url, title and the page that a tap opens.
 */
public class BannerInfo {
    private String id = "";
    private String image = "";
    private String title = "";
    private String url = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Reads one entry of the banner list; a missing key leaves that field empty.
     */
    public static BannerInfo parseData(JSONObject infoObj) {
        BannerInfo info = new BannerInfo();
        info.setId(infoObj.optString("id"));
        info.setImage(infoObj.optString("image"));
        info.setTitle(infoObj.optString("title"));
        info.setUrl(infoObj.optString("url"));
        return info;
    }
}
