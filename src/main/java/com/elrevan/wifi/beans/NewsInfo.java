package com.elrevan.wifi.beans;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One news item: its title, the page it opens and its image urls.
 */
public class NewsInfo {
    private String title = "";
    private String url;
    private List<String> images = new ArrayList<String>();

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public List<String> getImages() {
        return images;
    }

    /**
     * Reads one news item with the image urls already taken from its "images" array; without a
     * "url" the item opens nothing.
     */
    public static NewsInfo parseData(JSONObject infoObj, ArrayList<String> images) {
        NewsInfo news = new NewsInfo();
        news.title = infoObj.optString("title");
        news.url = infoObj.isNull("url") ? null : infoObj.optString("url");
        news.images = images;
        return news;
    }
}
