/*
 * Constants shared across the app: a debug switch, photo choice and result codes, server, test and
 * page URLs, status codes for downloads, promotions, WiFi and navigation, local storage keys,
 * login error codes and cache durations in milliseconds. Each field is static final, so code reads
 * the values through the class name. MarketModel uses the FIND_NAVIGATION values as array indexes
 * and the SPREAD_TYPE values as install states. URL_CATE, URL_MV and URL_IMAGECAPTCH append
 * System.currentTimeMillis() when the class is initialized, so each keeps that one value while the
 * class stays loaded.
 */
package com.elrevan.wifi.mconst;

/**
 * Holds only static fields; there is no instance state.
 */
public class AppConst {

    /**
     * A compile-time constant, so the compiler copies its value into every class that reads it.
     * Changing it only takes effect in classes that are compiled again, and branches guarded by it
     * can be left out of the compiled code.
     */
    public static final boolean isDebug = false;
    // 分享参数名称
    public final static String SHARE_NAME = "ShanDian";
    // 选择照片的参数列表
    public static final int SELECT_CAMERA = 1;
    /**
     * The three photo choices take the values 1, 2 and 3.
     */
    public static final int SELECT_PICTURE = 2;
    public static final int SELECT_CANCLE = 3;
    // 用户中心页面跳转返回时传递的返回码
    public static final int RESULTCODE_MINE = 100;
    /**
     * The result codes run from 100 to 105 in steps of one, so a new code needs a value outside
     * that range.
     */
    public static final int RESULTCODE_CLEAR = 101;
    public static final int RESULTCODE_NICKNAME = 102;
    public static final int RESULTCODE_BACK = 103;
    public static final int RESULTCODE_REGISTER_FINISH = 104;
    public static final int RESULTCODE_LOADING_CLOSE = 105;
    /*
     * 网络请求相关常量
     */
    public static final int DOWNLOAD_TYPE_UNSHOW = 0;
    /**
     * DOWNLOAD_TYPE_UNSHOW is 0 and DOWNLOAD_TYPE_SHOW is 1, so the pair works like a false/true
     * flag.
     */
    public static final int DOWNLOAD_TYPE_SHOW = 1;
    /**
     * 网络请求 地址
     */
    public static final String REQUEST_BASE_URL = "http://wifi-app.example/";

    /**
     * 获取文件 网络地址
     */
    public static final String REQUEST_BASE_ROUTER_URL = "http://data.wifi-app.example:2088/";
    //验证网络是否认证的地址
    public static final String REQUEST_ROUTER_URL = "http://gw.wifi-app.example:2060/wifidog/auth?f=f";
    //普通情况验证网络是否可用的地址，网络断开时检测百度
    public static final String REQUEST_VERIFY_URL = "http://www.baidu.com/";

    /**
     * 电影 列表 网络地址
     */
    public static final String MV_BASEURL = "http://data.wifi-app.example:2088/json/mv_run_";
    /**
     * MVList 数据类型的 下载状态
     */

    public static final int MV_TYPE_UNDOWNLOAD = 1; // 未下载
    /**
     * Values 3 to 6 have the same meanings as SPREAD_TYPE 3 to 6 below, so the two groups line up
     * only in that range.
     */
    public static final int MV_TYPE_FINISHED = 2; // 已下载
    public static final int MV_TYPE_LOADING = 3; // 下载中
    public static final int MV_TYPE_INIT = 4; // 初始状态。例如刚从缓存中获取的状态
    public static final int MV_TYPE_PAUSE = 5; // 暂停
    public static final int MV_TYPE_FAILED = 6; // 下载失败

    //推广类型
    public static final int SPREAD_CATEGORY_GAME = 1;
    public static final int SPREAD_CATEGORY_APP = 2;
    public static final int SPREAD_CATEGORY_MOVIE = 3;

    //推广类型结果
    public static final int SPREAD_TYPE_INSTALLED = 0; //已安装
    /**
     * MarketModel.setSpreadAppInfo sets INSTALLED (0) when the package is found on the device. It
     * turns SAVELOCAL (2) into UNINSTALL (1) when no readable APK is saved, and leaves other
     * values as parsed.
     */
    public static final int SPREAD_TYPE_UNINSTALL = 1; //未安装未下载
    public static final int SPREAD_TYPE_SAVELOCAL = 2; //下载完成未安装
    public static final int SPREAD_TYPE_LOADING = 3; // 下载中
    public static final int SPREAD_TYPE_INIT = 4; // 初始状态。例如刚从缓存中获取的状态
    public static final int SPREAD_TYPE_PAUSE = 5; // 暂停
    public static final int SPREAD_TYPE_FAILED = 6; // 下载失败



    /**
     * 本地保存参数key
     */

    public static final String SAVE_TOKEN = "token";
    /**
     * These strings name stored entries. A value saved under one key is not found under a changed
     * key, so renaming a key loses what was saved before.
     */
    public static final String SAVE_WELCOME_VERSION = "welcomeVersion"; //引导页版本号
    public static final String SAVE_USERINFO = "userinfo";
    public static final String SAVE_LOGIN_AWARD = "loginAward";
    public static final String SAVE_GOLDS_AWARD = "loginsaveGolds";
    public static final String SAVE_USER_PHONENUM = "userphoneNum";
    public static final String SAVE_USER_PASSWORD = "userPassword";
    public static final String SAVE_SPREAD_LOAD = "spreadTime";

    //缓存设置
    public static final long CACHE_TIME_NO = 0L;
    /**
     * 120 * 1000 = 120,000 ms, which is two minutes. CACHE_TIME_NO, 0, is what MarketModel passes
     * for a refresh.
     */
    public static final long CACHE_TIME_2MINUTES = 120 * 1000l;
    /**
     * 3 * 10 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
     */
    public static final long CACHE_TIME_MINUTE_30 = 3 * 10 * 60 * 1000l;
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms, which is two hours. The l suffix on the last factor makes
     * only that final multiplication long. The int products before it, at most 24 * 60 * 60 =
     * 86,400, stay far below the int limit.
     */
    public static final long CACHE_TIME_HOUR_2 = 2 * 60 * 60 * 1000l;
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms, which is 12 hours.
     */
    public static final long CACHE_TIME_HALF = 12 * 60 * 60 * 1000l;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
     */
    public static final long CACHE_TIME_DAY = 24 * 60 * 60 * 1000l;

    //登陆请求接口错误码
    public static final int ERROR_TOKEN = 1002; // token过期
    public static final int ERROR_NOTPHONE = 4010; // 手机号不存在
    public static final int ERROR_PASSWORD = 4012; // 密码错误

    //外网权限
    public static final int EXTERNAL_NET_USE = 1; //可以使用
    /**
     * The three states take 1 to 3 and none is 0, so a zero value matches none of them.
     */
    public static final int EXTERNAL_NET_VERIFY = 2;//需要验证
    public static final int EXTERNAL_NET_NOUSE = 3; //不可使用

    //发现页面列表类型
    public static final int FIND_NAVIGATION_JOKE = 1;
    /**
     * The values 0 to 5 are not declared in order: NEWS is 0 and IQIYI is 5. MarketModel lists
     * them in navigation_ids and uses each value itself as an index into the navigation_titles and
     * navigation_images arrays, so changing a value changes which title and image that entry gets.
     */
    public static final int FIND_NAVIGATION_MUSIC = 2;
    public static final int FIND_NAVIGATION_NEWS = 0;
    public static final int FIND_NAVIGATION_GAME = 3;
    public static final int FIND_NAVIGATION_APP = 4;
    public static final int FIND_NAVIGATION_IQIYI = 5;

    //WIFI页面扫描wifi列表类型
    public static final int MYSCANRESULT_TYPE_NOPASS = 1; //显示连接WiFi
    public static final int MYSCANRESULT_TYPE_PASSWORD = 2;//显示输入密码
    public static final int MYSCANRESULT_TYPE_CONNECT = 3;//显示连接中
    public static final int MYSCANRESULT_TYPE_SCANRESULT = 4;//扫描结果
    public static final int MYSCANRESULT_TYPE_SPREAD = 5;//WiFi推广

    //切换标签
    public static final int TAB_CHANGE_WIFI = 6;//wifi页面
    /**
     * TAB_CHANGE_CHOICE (8) and TAB_CHANGE_VIDEO (9) have the same numbers as
     * WIFI_ADMIN_CHANGE_RSSI and WIFI_ADMIN_LIST below, so the value alone does not say which
     * group a code came from.
     */
    public static final int TAB_CHANGE_MINE = 7;//我页面
    public static final int TAB_CHANGE_CHOICE = 8;//精选页面
    public static final int TAB_CHANGE_VIDEO = 9;//视频页面

    /**
     * A fixed id, so posting with it again refers to the same notification instead of adding
     * another.
     */
    public static final int NOTIFICATION_SERVICE_ID = 1000; //通知ID

    //WiFiAdmin通知
    public static final int WIFI_ADMIN_CHANGE_RSSI = 8; //信号变化
    public static final int WIFI_ADMIN_LIST = 9;//wifi列表
    public static final int WIFI_ADMIN_CONNECTING = 10;//连接中
    public static final int WIFI_ADMIN_DISCONNECT = 11;//连接断开
    public static final int WIFI_ADMIN_EXTERNALNET = 12;
    public static final int WIFI_ADMIN_OPEN_CLOSE = 13;//wifi开关
    public static final int WIFI_ADMIN_SUPPLICANT_STATE = 14;//连接状态改变

    //WiFi连接状态
    public static final int WIFI_TYPE_CONNECTED = 1; //连接WiFi
    public static final int WIFI_TYPE_NOPASSWORD = 2; //无密码
    public static final int WIFI_TYPE_OFFICIAL = 3; //官方WiFi
    public static final int WIFI_TYPE_PASSWORD = 4; //密码
    public static final int WIFI_TYPE_SHARE = 5; //分享WiFi
    public static final int WIFI_TYPE_LINKED = 6; //已保存

    //找回密码步骤
    public static final int FINDPWD_STEP_FIRST = 1;
    /**
     * The values rise by one with each step, from 1 to 4.
     */
    public static final int FINDPWD_STEP_CAPTCHA = 2;
    public static final int FINDPWD_STEP_SAVE = 3;
    public static final int FINDPWD_STEP_END = 4;

    //离线WiFi名称
    public static final String offWifiName = "闪电WiFi";
    public static final String offWifiCN = "ChinaNet";
    public static final String offWifiCU = "ChinaUnicom";
    public static final String offWifiCM = "CMCC";
    /**
     * Five spellings that differ only in the letter case of the trailing WiFi.
     */
    public static final String[] offWifiNameItems = {"闪店免费WiFi", "闪店WiFi", "闪店WIFI", "闪店WiFI", "闪店WIFi"};

    //测试网络接口
    public static final String[] NETWORK_TEST = {"http://www.baidu.com", "http://www.qq.com", "http://gw.api.taobao.com/router/rest", "http://openapi.qzone.qq.com/"};
    //测试网络速度文件
    public static final String WIFI_TEST_SPEED_FILE = "http://file.wifi-app.example/app/speedtest.txt";

    //协议
    public static final String WIFI_USE_PROTOCOL = "http://wifi-app.example/?method=Page.agreement";

    //存在更新信息
    public static final String URL_CATE = REQUEST_BASE_ROUTER_URL + "json/mv_catelist.json?" + Long.toString(System.currentTimeMillis());
    /**
     * URL_CATE and URL_MV each call System.currentTimeMillis() in their own initializer, so their
     * query values may differ slightly. Neither value changes while the class stays loaded.
     */
    public static final String URL_MV = REQUEST_BASE_ROUTER_URL + "json/mv_index.json?" + Long.toString(System.currentTimeMillis());

    //wifi 更新间隔时间
    public static final long WIFI_REFRESH_SPACE_TIME = 1500L;
    //爱奇艺页面地址
    public static final String IQIYI_URL = "http://m.iqiyi.com/wifi/dianying.html?local=data.wifi-app.example&coop=YOUR_COOP_ID";
    //取消广播
    public static final String BROADCAST_CANCEL_NO = "com.meihou.broadcast_cancel_no"; //不再提示该版本
    //获取验证码地址
    public static final String URL_IMAGECAPTCH = "http://wifi-app.example/login/captcha?" + Long.toString(System.currentTimeMillis());
}
