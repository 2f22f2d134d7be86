/*
 * Holds the signed-in user's profile, token and login-award state in one lazily created instance,
 * and mirrors that state in shared preferences. saveUserInfo writes the user, token and loginAward
 * objects of a login response to preferences, then parses them into memory through initUserInfo.
 * On first access, getInstance rebuilds the same state from those preferences. refreshUserInfo and
 * refreshLoginAward update the fields after later requests, and a separate loginsaveGolds
 * preference keeps the gold count from dropping below the last award total. clearUserInfo wipes
 * both copies and broadcasts CHANGE_USERINFO, and a successful sendGetUserInfo sends the same
 * broadcast.
 */
package com.elrevan.wifi.beans;

import android.content.Intent;
import android.text.TextUtils;

import com.elrevan.wifi.UILApplication;
import com.elrevan.wifi.http.HttpCallBack;
import com.elrevan.wifi.mconst.BroadCastConst;
import com.elrevan.wifi.utils.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoManager {
    private static UserInfoManager instance = null;
    private String TAG = "UserInfoManager";
    private UserInfo mUserInfo;
    private String userToken = "";
    private int awardStatus = 0;
    private int loginAwardDays = 0;
    private String awardGolds = "";
    /**
     * A value of -1 marks free time as unset; setFreeTime accepts any new value while this is zero
     * or below, and countDownFreeTime only ticks while it is zero or above.
     */
    private int freeTime = -1;

    public int getFreeTime() {
        return freeTime;
    }

    // Take the new value only when none is set yet or it is more than 120 above the current one
    public void setFreeTime(int newFreeTime) {
        if (freeTime <= 0) {
            freeTime = newFreeTime;
        } else {
            // For example, with freeTime at 300 a new value of 400 is ignored because the
            // difference is only 100, while 421 is taken; while freeTime is positive, a lower
            // value is never taken.
            if (newFreeTime - freeTime > 120) {
                freeTime = newFreeTime;
            }
        }
    }

    public String getUserToken() {
        return userToken;
    }

    public int getAwardStatus() {
        return awardStatus;
    }

    public void setAwardStatus(int status) {
        awardStatus = status;
    }

    public int getLoginAwardDays() {
        return loginAwardDays;
    }

    public void setLoginAwardDays(int days) {
        loginAwardDays = days;
    }

    public String getAwardGolds() {
        return awardGolds;
    }

    public void setAwardGolds(String golds) {
        awardGolds = golds;
    }


    public static UserInfoManager getInstance() {
        if (instance == null) {
            instance = new UserInfoManager();
            // The instance is filled from preferences before it is first returned, so callers see
            // the last saved login without a network call.
            instance.initUserInfoBySave();
        }
        return instance;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    /**
     * Every field is read inside one try, so a missing key stops the remaining assignments: fields
     * set before it keep their new values and those after it keep their old ones.
     */
    private void initUserInfo(JSONObject userInfoObj, JSONObject tokenObj, String phoneStr, String pwdStr, JSONObject awardObj) {
        CommonUtil.debug(TAG, "==init=userInfoObj== " + userInfoObj);
        CommonUtil.debug(TAG, "==init=tokenObj== " + tokenObj);
        CommonUtil.debug(TAG, "==init=phoneStr== " + phoneStr);
        CommonUtil.debug(TAG, "==init=pwdStr== " + TextUtils.isEmpty(pwdStr));
        CommonUtil.debug(TAG, "==init=awardObj== " + awardObj);
        try {
            mUserInfo = UserInfo.parseData(userInfoObj);
            userToken = tokenObj.getString("token");
            awardStatus = awardObj.getInt("status");
            awardGolds = awardObj.getString("awardGolds");
            loginAwardDays = awardObj.getInt("loginAwardDays");
            // The saved award gold total acts as a floor; with a saved value of "150" and parsed
            // golds of 120, golds become 150, while parsed golds of 200 are kept.
            String loginAwardSaveGolds = CommonUtil.getSharedPrefrences("loginsaveGolds");
            if (loginAwardSaveGolds.length() > 0) {
                if (mUserInfo.getGolds() < Integer.parseInt(loginAwardSaveGolds))
                    mUserInfo.setGolds(Integer.parseInt(loginAwardSaveGolds));
            }
            this.setFreeTime(userInfoObj.getInt("freetime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // These run after the catch, so phone and password are applied even when a later JSON
        // field was missing; an empty argument leaves the previous value in place.
        if (!TextUtils.isEmpty(phoneStr))
            mUserInfo.setPhoneNumStr(phoneStr);
        if (!TextUtils.isEmpty(pwdStr))
            mUserInfo.setPasswordStr(pwdStr);
    }

    public void initUserInfoBySave() {
        String userinfoStr = CommonUtil.getSharedPrefrences("userinfo");
        String token = CommonUtil.getSharedPrefrences("token");
        String awardStr = CommonUtil.getSharedPrefrences("loginAward");
        String phoneStr = CommonUtil.getSharedPrefrences("userphoneNum");
        String pwdStr = CommonUtil.getSharedPrefrences("userPassword");
        // The token and award strings are parsed only when saved user info exists, and a parse
        // failure in any of the three skips initUserInfo entirely, leaving the fields at their
        // defaults.
        if (userinfoStr != null && userinfoStr.length() > 0) {
            try {
                JSONObject userInfoObj = new JSONObject(userinfoStr);
                JSONObject tokenObj = new JSONObject(token);
                JSONObject loginAwardObj = new JSONObject(awardStr);

                initUserInfo(userInfoObj, tokenObj, phoneStr, pwdStr, loginAwardObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the stored phone number and the stored password to Login.run; saveUserInfo stores that
     * password in its MD5 form. On a response, saveUserInfo is called with an empty password, so
     * the stored value is not replaced.
     */
    public void loginBySave() {
        String phoneStr = CommonUtil.getSharedPrefrences("userphoneNum");
        String pwdStr = CommonUtil.getSharedPrefrences("userPassword");
        if (!TextUtils.isEmpty(phoneStr)) {
            CommonUtil.makeThreadRequest(new HttpCallBack() {
                @Override
                public void back(JSONObject data, String method) {
                    if (data != null) {
                        UserInfoManager.getInstance().saveUserInfo(data, phoneStr, "");
                    }
                }
            }, false, 0L, "Login.run", new String[]{"platformUserId=" + phoneStr, "password=" + pwdStr});
        }
    }

    /**
     * Returns true only when a token is held and the request was started; the result arrives later
     * in the callback, which refreshes the fields and then broadcasts so listeners can re-read
     * them.
     */
    public boolean sendGetUserInfo() {
        if (!TextUtils.isEmpty(userToken)) {
            CommonUtil.makeThreadRequest(new HttpCallBack() {
                @Override
                public void back(JSONObject data, String method) {
                    if (data != null) {
                        UserInfoManager.getInstance().refreshUserInfo(data);
                        Intent mIntent = new Intent(
                                BroadCastConst.CHANGE_USERINFO);
                        UILApplication.getInstance().sendBroadcast(mIntent);
                    }
                }
            }, false, 0L, "User.getUser", new String[0]);
            return true;
        }
        return false;
    }

    public void clearRequestUserInfo() {
        CommonUtil.clearRequestShared("User.getUser");
    }

    /**
     * Resets every field to the value it is declared with, so the instance looks as if no saved
     * login existed.
     */
    public void clearUserInfo() {
        CommonUtil.removeSharedPrefrences("userPassword");
        CommonUtil.removeSharedPrefrences("userphoneNum");
        CommonUtil.removeSharedPrefrences("userinfo");
        CommonUtil.removeSharedPrefrences("token");
        CommonUtil.removeSharedPrefrences("loginAward");
        CommonUtil.removeSharedPrefrences("loginsaveGolds");
        CommonUtil.debug(TAG, "=========clearUserInfo===========");
        mUserInfo = null;
        loginAwardDays = 0;
        awardStatus = 0;
        awardGolds = "";
        userToken = "";
        freeTime = -1;
        Intent mIntent = new Intent(
                BroadCastConst.CHANGE_USERINFO);
        UILApplication.getInstance().sendBroadcast(mIntent);
    }

    /**
     * Expects a response that contains user, token and loginAward objects; all three are fetched
     * before anything is written, so if one is missing nothing is saved or loaded.
     */
    public void saveUserInfo(JSONObject userInfoObj, String phoneStr,
                             String pwdStr) {
        CommonUtil.debug(TAG, "==save=infoObj== " + userInfoObj.toString());
        CommonUtil.debug(TAG, "==save=phoneStr== " + phoneStr);
        CommonUtil.debug(TAG, "==save=phoneStr== " + TextUtils.isEmpty(phoneStr));
        CommonUtil.debug(TAG, "==save=pwdStr== " + TextUtils.isEmpty(pwdStr));
        try {
            JSONObject userInfo = userInfoObj.getJSONObject("user");
            JSONObject tokenObj = userInfoObj.getJSONObject("token");
            JSONObject loginAward = userInfoObj.getJSONObject("loginAward");
            // Preferences are written before the in-memory state is built, so a later
            // initUserInfoBySave produces the same fields; initUserInfo receives the plain pwdStr,
            // not the MD5 form stored here.
            CommonUtil.saveSharedPrefrences("userinfo", userInfo.toString());
            CommonUtil.saveSharedPrefrences("token", tokenObj.toString());
            if (!TextUtils.isEmpty(phoneStr)) {
                CommonUtil.saveSharedPrefrences("userphoneNum", phoneStr);
            }
            if (!TextUtils.isEmpty(pwdStr))
                CommonUtil.saveSharedPrefrences("userPassword", CommonUtil.getMD5Password(pwdStr));

            CommonUtil.saveSharedPrefrences("loginAward",
                    loginAward.toString());
            // Dropping the saved award total means golds from a fresh login are not raised to an
            // older award value.
            CommonUtil.removeSharedPrefrences("loginsaveGolds");
            initUserInfo(userInfo, tokenObj, phoneStr, pwdStr, loginAward);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts either a wrapper that holds a "user" object or the user object itself, and does
     * nothing until a user has been loaded.
     */
    public void refreshUserInfo(JSONObject userInfoObj) {
        if (mUserInfo != null) {
            try {
                JSONObject userInfoJsonObj = userInfoObj;
                if (userInfoObj.has("user")) {
                    userInfoJsonObj = userInfoObj.getJSONObject("user");
                }
                // The update applies only when the userId matches the loaded user, so a response
                // for another account changes nothing.
                if (userInfoJsonObj != null && mUserInfo.getUserId().equals(userInfoJsonObj.getString("userId"))) {
                    CommonUtil.saveSharedPrefrences("userinfo",
                            userInfoJsonObj.toString());
                    mUserInfo.setGender(userInfoJsonObj.getInt("gender"));
                    mUserInfo.setUserName(userInfoJsonObj.getString("name"));
                    mUserInfo.setGolds(userInfoJsonObj.getInt("golds"));
                    mUserInfo.setPic(userInfoJsonObj.getString("pic"));
                    this.setFreeTime(userInfoJsonObj.getInt("freetime"));

                    String loginAwardSaveGolds = CommonUtil.getSharedPrefrences("loginsaveGolds");
                    if (loginAwardSaveGolds.length() > 0) {
                        if (mUserInfo.getGolds() < Integer.parseInt(loginAwardSaveGolds))
                            mUserInfo.setGolds(Integer.parseInt(loginAwardSaveGolds));
                    }

                    // Award fields change only when the wrapper carries loginAward; a bare user
                    // object leaves them as they were.
                    if (userInfoObj.has("loginAward")) {
                        JSONObject loginAwardObj = userInfoObj.getJSONObject("loginAward");
                        awardStatus = loginAwardObj.getInt("status");
                        awardGolds = loginAwardObj.getString("awardGolds");
                        loginAwardDays = loginAwardObj.getInt("loginAwardDays");
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Stores both the award object and the resulting gold total, so later calls to refreshUserInfo
     * or initUserInfo keep golds at no less than this total.
     */
    public void refreshLoginAward(JSONObject response) {
        try {

            JSONObject loginaward = response.getJSONObject("loginAward");
            int userGolds = response.getInt("golds");
            awardStatus = loginaward.getInt("status");
            awardGolds = loginaward.getString("awardGolds");
            loginAwardDays = loginaward.getInt("loginAwardDays");
            CommonUtil.saveSharedPrefrences("loginAward", loginaward.toString());
            CommonUtil.saveSharedPrefrences("loginsaveGolds", userGolds + "");
            mUserInfo.setGolds(userGolds);
            // Runs only after every award field and the golds were read without error.
            this.clearRequestUserInfo();


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, a freeTime of 1 becomes 0 and the duration is set to 0; once freeTime is 0,
     * each further call sets the duration to -1 and then clamps freeTime back to 0.
     */
    public void countDownFreeTime() {
        if (freeTime >= 0) {
            freeTime--;
            mUserInfo.setDuration(freeTime);
            if (freeTime < 0) {
                freeTime = 0;
            }
        }

    }
}
