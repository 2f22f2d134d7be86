/*
 * Holds a user's profile, phone number and password as plain fields. parseData copies whichever
 * profile keys are present in the JSON into a fresh object and leaves defaults for the rest. Phone
 * number and password are never filled by parseData and must be set through their setters.
 * getUserName falls back to the phone number when no name is set.
 */
package com.elrevan.wifi.beans;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息
 *
 */

public class UserInfo{
    private String phoneNumStr ="";
    private String passwordStr ="";
    private String userId ="";
    private String userName ="";
    private String pic ="";
    private String signature ="";
    private int gender=0;
    private int golds=0;
    private int duration=0;
    /**
     * Has no setter; only parseData assigns it, from the wifi key.
     */
    private int wifiGolds=0;

    public String getPhoneNumStr() {
        return phoneNumStr;
    }

    public void setPhoneNumStr(String phoneNumStr) {
        this.phoneNumStr = phoneNumStr;
    }

    public String getPasswordStr() {
        return passwordStr;
    }

    public void setPasswordStr(String passwordStr) {
        this.passwordStr = passwordStr;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        // When the name is empty, the phone number is copied into the field, so later calls keep
        // that value even if setPhoneNumStr later changes the phone number.
        if (TextUtils.isEmpty(userName)){
            userName = getPhoneNumStr();
        }
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getGolds() {
        return golds;
    }

    public void setGolds(int golds) {
        this.golds = golds;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getWifiGolds() {
        return wifiGolds;
    }

    /**
     * 解析用户信息
     */
    public static UserInfo parseData(JSONObject infoObj) {
        UserInfo user = new UserInfo();
        try {
            // A null object returns an all-default user rather than throwing.
            if (infoObj!=null){
                // Each key is optional. A present key of the wrong type, such as a non-numeric
                // gender, throws JSONException; that field and every later one keep their
                // defaults, while earlier fields keep the values already read.
                if (infoObj.has("userId")){
                    user.userId = infoObj.getString("userId");
                }
                if (infoObj.has("pic")){
                    user.pic = infoObj.getString("pic");
                }
                if (infoObj.has("name")){
                    user.userName  = infoObj.getString("name");
                }
                if (infoObj.has("signature")){
                    user.signature  = infoObj.getString("signature");
                }
                if (infoObj.has("gender")){
                    user.gender  = infoObj.getInt("gender");
                }
                if (infoObj.has("golds")){
                    user.golds  = infoObj.getInt("golds");
                }
                // JSON names differ from the field names here: freetime goes to duration and wifi
                // goes to wifiGolds, just as name went to userName.
                if (infoObj.has("freetime")){
                    user.duration  = infoObj.getInt("freetime");
                }
                if (infoObj.has("wifi")){
                    user.wifiGolds  = infoObj.getInt("wifi");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }
}
