package com.elrevan.wifi.beans;

/**
 * One navigation shortcut of the home screen: title and icon resources, the section id
 * (AppConst.FIND_NAVIGATION_*) and an optional page url.
 */
public class NavigationInfo {
    private int titleRes;
    private int imageRes;
    private String url;
    private int id;
    private boolean isJavaDoc;

    public NavigationInfo(int titleRes, int imageRes, String url, int id) {
        this.titleRes = titleRes;
        this.imageRes = imageRes;
        this.url = url;
        this.id = id;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getImageRes() {
        return imageRes;
    }

    public int getId() {
        return id;
    }

    public void setIsJavaDoc(boolean isJavaDoc) {
        this.isJavaDoc = isJavaDoc;
    }
}
