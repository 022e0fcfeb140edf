/*
 * Reports game lifecycle events to a collection endpoint by HTTP POST: login, role creation,
 * activation, resource load, re-login, start, going offline, logout and caller-defined events.
 * dataCollectionInit must run first, because it fills the static fields that every collect method
 * reads: game, server, account, role, channel, URL and resolution. Each collect method builds a
 * parameter string from those fields, the current Wi-Fi IP and MAC, a verification key from
 * buildKey and a pipe-separated device description from getExtendData. It then passes that string
 * to HttpUtil.post, whose callback only logs. All state is static and shared, so a later init call
 * changes what every later event reports.
 */
package com.snail.statistic.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.snail.util.HttpUtil;
import com.snail.util.PhoneUtil;
import com.snail.util.SnailUtil;

import java.io.File;

/**
 * 数据收集接口，提供SDK数据收集和中转功能
 * 
 */
public class SnailLog {
    
    public static final String TAG                = "SnailLog";
    
    // 数据记录条目间的分隔符
    public static final String LINE_SEPARATOR     = "|";
    
    // 完整数据的记录模式
    public static final int    FULL_DATA          = 0;
    
    // 简要数据的记录模式，extend_data末尾额外追加时长字段
    public static final int    SHORT_DATA         = 1;
    
    /** 游戏id */
    public static int          sGameId            = 0;
    
    /** 区服id */
    private static int         sServerId          = 0;
    
    /** 服务器ip */
    private static String      sServerIp;
    
    /** 用户账户名 */
    private static String      sAccount;
    
    /** 角色名称 */
    private static String      sRoleName;
    
    /** 客户端类型，默认为19 */
    public static int          clientType         = 19;
    
    /**
     * Channel identifier, written into extend_data right after the app version. It is null until
     * dataCollectionInit sets it, and StringBuilder then appends the text null.
     */
    private static String      sChannelId;
    
    /** 行为收集adapi的接口地址 */
    private static String      cjUrl;
    
    /** 分辨率 */
    private static String      fenBianLv;
    
    // 初始化
    public static void dataCollectionInit(int gameId, int serverId, String serverIp, String playerId, String playerName, String channelId, String dataCollectionAdapiUrl, String lv) {
        // Only copies arguments into static fields and validates nothing. Collect methods called
        // before this use the defaults: ids of 0 and null strings, which concatenation renders as
        // null.
        sGameId = gameId;
        sServerId = serverId;
        sServerIp = serverIp;
        sAccount = playerId;
        sRoleName = playerName;
        sChannelId = channelId;
        cjUrl = dataCollectionAdapiUrl;
        fenBianLv = lv;
    }
    
    /***
     * 用户登录 act_id 2
     */
    
    public static void collectLogin(final Context context, boolean result, int playTime) {
        // act_result is 1 on success and 0 on failure. playTime goes into act_time, and
        // extend_data uses FULL_DATA, so no duration is appended.
        int actId = 2;
        int gameId = sGameId;
        int serverId = sServerId;
        // IP and MAC are read from the Wi-Fi connection info on every call, so each event reports
        // the addresses current at send time.
        String clientIP = getIPAddress(context);
        String macAddress = getMacAddress(context);
        String serverIP = sServerIp;
        int actResult = (result == true) ? 1 : 0;
        String account = sAccount;
        String roleName = sRoleName;
        // The key hashes the sum of the ids, not the ids themselves: game 5, server 3 and act 2
        // give the prefix 10, followed by the account.
        String encodeKey = buildKey(gameId, serverId, actId, account);
        
        // The same parameter layout is repeated in every collect method, so renaming or reordering
        // a field means changing each of them.
        String params = "game_id=" + gameId + "&server_id=" + serverId + "&act_id=" + actId + "&act_result=" + actResult + "&act_time=" + playTime + "&acount=" + account + "&role_name=" + roleName + "&c_ip=" + clientIP + "&c_type=" + clientType + "&server_ip=" + serverIP + "&mac_addr=" + macAddress + "&v_key=" + encodeKey + "&extend_data=" + getExtendData(context, FULL_DATA, 0);
        // The outcome only reaches the log: success logs the response and failure prints the stack
        // trace, so the caller learns nothing of it.
        HttpUtil.post(cjUrl, params, new HttpUtil.HttpCallbackListener() {
            
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "collectLogin result is " + response);
            }
            
            @Override
            public void onFailure(String errorMsg, Throwable e) {
                e.printStackTrace();
            }
        });
    }
    
    /***
     * 用户创建角色 act_id 3
     */
    public static void collectCreateRole(final Context context, int playTime) {
        // Role creation always reports act_result 1. Like login, it sends act_time and the full
        // extend_data.
        int actId = 3;
        int gameId = sGameId;
        int serverId = sServerId;
        String clientIP = getIPAddress(context);
        String macAddress = getMacAddress(context);
        String serverIP = sServerIp;
        int actResult = 1;
        String account = sAccount;
        String roleName = sRoleName;
        String encodeKey = buildKey(gameId, serverId, actId, account);
        
        String params = "game_id=" + gameId + "&server_id=" + serverId + "&act_id=" + actId + "&act_result=" + actResult + "&act_time=" + playTime + "&acount=" + account + "&role_name=" + roleName + "&c_ip=" + clientIP + "&c_type=" + clientType + "&server_ip=" + serverIP + "&mac_addr=" + macAddress + "&v_key=" + encodeKey + "&extend_data=" + getExtendData(context, FULL_DATA, 0);
        
        HttpUtil.post(cjUrl, params, new HttpUtil.HttpCallbackListener() {
            
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "collectCreateRole result is " + response);
            }
            
            @Override
            public void onFailure(String errorMsg, Throwable e) {
                e.printStackTrace();
            }
        });
    }
    
    /***
     * 激活 act_id 30
     */
    public static void collectActivation(final Context context) {
        // Activation fixes act_result at 1 and, unlike login, sends no act_time parameter at all.
        int actId = 30;
        int gameId = sGameId;
        int serverId = sServerId;
        String clientIP = getIPAddress(context);
        String macAddress = getMacAddress(context);
        String serverIP = sServerIp;
        int actResult = 1;
        String account = sAccount;
        String roleName = sRoleName;
        String encodeKey = buildKey(gameId, serverId, actId, account);
        
        String params = "game_id=" + gameId + "&server_id=" + serverId + "&act_id=" + actId + "&act_result=" + actResult + "&acount=" + account + "&role_name=" + roleName + "&c_ip=" + clientIP + "&c_type=" + clientType + "&server_ip=" + serverIP + "&mac_addr=" + macAddress + "&v_key=" + encodeKey + "&extend_data=" + getExtendData(context, FULL_DATA, 0);
        
        HttpUtil.post(cjUrl, params, new HttpUtil.HttpCallbackListener() {
            
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "collectActivation result is " + response);
            }
            
            @Override
            public void onFailure(String errorMsg, Throwable e) {
                e.printStackTrace();
            }
        });
    }
    
    /***
     * 版本加载 act_id 31
     */
    public static void collectLoadResource(final Context context, boolean loadResult) {
        // act_result mirrors loadResult, with 1 for a successful load and 0 otherwise; no act_time
        // is sent.
        int gameId = sGameId;
        int serverId = sServerId;
        int actId = 31;
        String clientIP = getIPAddress(context);
        String macAddress = getMacAddress(context);
        String serverIP = sServerIp;
        int actResult = (loadResult == true) ? 1 : 0;
        String account = sAccount;
        String roleName = sRoleName;
        String encodeKey = buildKey(gameId, serverId, actId, account);
        
        String params = "game_id=" + gameId + "&server_id=" + serverId + "&act_id=" + actId + "&act_result=" + actResult + "&acount=" + account + "&role_name=" + roleName + "&c_ip=" + clientIP + "&c_type=" + clientType + "&server_ip=" + serverIP + "&mac_addr=" + macAddress + "&v_key=" + encodeKey + "&extend_data=" + getExtendData(context, FULL_DATA, 0);
        
        HttpUtil.post(cjUrl, params, new HttpUtil.HttpCallbackListener() {
            
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "collectLoadResource result is " + response);
            }
            
            @Override
            public void onFailure(String errorMsg, Throwable e) {
                e.printStackTrace();
            }
        });
    }
    
    /**
     * ACT_ID :10 再次登陆
     **/
    public static void collectLoginAgain(final Context context, boolean result) {
        // Re-login carries a result flag like collectLogin but omits act_time, so its layout
        // matches collectLoadResource apart from act_id 10.
        int actId = 10;
        int gameId = sGameId;
        int serverId = sServerId;
        String clientIP = getIPAddress(context);
        String macAddress = getMacAddress(context);
        String serverIP = sServerIp;
        int actResult = (result == true) ? 1 : 0;
        String account = sAccount;
        String roleName = sRoleName;
        String encodeKey = buildKey(gameId, serverId, actId, account);
        
        String params = "game_id=" + gameId + "&server_id=" + serverId + "&act_id=" + actId + "&act_result=" + actResult + "&acount=" + account + "&role_name=" + roleName + "&c_ip=" + clientIP + "&c_type=" + clientType + "&server_ip=" + serverIP + "&mac_addr=" + macAddress + "&v_key=" + encodeKey + "&extend_data=" + getExtendData(context, FULL_DATA, 0);
        
        HttpUtil.post(cjUrl, params, new HttpUtil.HttpCallbackListener() {
            
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "collectLoginAgain result is " + response);
            }
            
            @Override
            public void onFailure(String errorMsg, Throwable e) {
                e.printStackTrace();
            }
        });
    }
    
    /***
     * 游戏开始 act_id 32
     */
    public static void collectStart(final Context context) {
        // Game start uses act_id 32 with a fixed result of 1 and no act_time.
        int actId = 32;
        int gameId = sGameId;
        int serverId = sServerId;
        String clientIP = getIPAddress(context);
        String macAddress = getMacAddress(context);
        String serverIP = sServerIp;
        int actResult = 1;
        String account = sAccount;
        String roleName = sRoleName;
        String encodeKey = buildKey(gameId, serverId, actId, account);
        
        String params = "game_id=" + gameId + "&server_id=" + serverId + "&act_id=" + actId + "&act_result=" + actResult + "&acount=" + account + "&role_name=" + roleName + "&c_ip=" + clientIP + "&c_type=" + clientType + "&server_ip=" + serverIP + "&mac_addr=" + macAddress + "&v_key=" + encodeKey + "&extend_data=" + getExtendData(context, FULL_DATA, 0);
        
        HttpUtil.post(cjUrl, params, new HttpUtil.HttpCallbackListener() {
            
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "collectStart result is " + response);
            }
            
            @Override
            public void onFailure(String errorMsg, Throwable e) {
                e.printStackTrace();
            }
        });
    }
    
    /**
     * ACT_ID :20 离线
     **/
    public static void collectOffLine(final Context context, int playTime, int putTime) {
        // playTime goes into act_time, while putTime is appended to extend_data because SHORT_DATA
        // is used. For example, putTime 45 makes extend_data end in |45|.
        int actResult = 1;
        int actId = 20;
        int gameId = sGameId;
        int serverId = sServerId;
        String clientIP = getIPAddress(context);
        String macAddress = getMacAddress(context);
        String serverIP = sServerIp;
        String account = sAccount;
        String roleName = sRoleName;
        String encodeKey = buildKey(gameId, serverId, actId, account);
        
        String params = "game_id=" + gameId + "&server_id=" + serverId + "&act_id=" + actId + "&act_result=" + actResult + "&act_time=" + playTime + "&acount=" + account + "&role_name=" + roleName + "&c_ip=" + clientIP + "&c_type=" + clientType + "&server_ip=" + serverIP + "&mac_addr=" + macAddress + "&v_key=" + encodeKey + "&extend_data=" + getExtendData(context, SHORT_DATA, putTime);
        
        HttpUtil.post(cjUrl, params, new HttpUtil.HttpCallbackListener() {
            
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "collectOffLine result is " + response);
            }
            
            @Override
            public void onFailure(String errorMsg, Throwable e) {
                e.printStackTrace();
            }
        });
    }
    
    /**
     * ACT_ID :33 退出
     **/
    public static void collectLogout(final Context context, int playTime, int putTime) {
        // Identical to collectOffLine except for act_id 33; both the act_time and the trailing
        // duration in extend_data are sent.
        int actResult = 1;
        int actId = 33;
        int gameId = sGameId;
        int serverId = sServerId;
        String clientIP = getIPAddress(context);
        String macAddress = getMacAddress(context);
        String serverIP = sServerIp;
        String account = sAccount;
        String roleName = sRoleName;
        String encodeKey = buildKey(gameId, serverId, actId, account);
        
        String params = "game_id=" + gameId + "&server_id=" + serverId + "&act_id=" + actId + "&act_result=" + actResult + "&act_time=" + playTime + "&acount=" + account + "&role_name=" + roleName + "&c_ip=" + clientIP + "&c_type=" + clientType + "&server_ip=" + serverIP + "&mac_addr=" + macAddress + "&v_key=" + encodeKey + "&extend_data=" + getExtendData(context, SHORT_DATA, putTime);
        
        HttpUtil.post(cjUrl, params, new HttpUtil.HttpCallbackListener() {
            
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "collectLogout result is " + response);
            }
            
            @Override
            public void onFailure(String errorMsg, Throwable e) {
                e.printStackTrace();
            }
        });
    }
    
    /**
     * 自定义事件，act_id 由调用方指定
     **/
    public static void collectCustomEvent(final Context context, int eventId, int playTime, String eventDetail) {
        // The caller's eventId becomes act_id and is also added into the key sum. eventDetail
        // replaces the device description entirely, so getExtendData is never called and no device
        // fields are sent.
        int actResult = 1;
        int actId = eventId;
        int gameId = sGameId;
        int serverId = sServerId;
        String clientIP = getIPAddress(context);
        String macAddress = getMacAddress(context);
        String serverIP = sServerIp;
        String account = sAccount;
        String roleName = sRoleName;
        String encodeKey = buildKey(gameId, serverId, actId, account);
        String params = "game_id=" + gameId + "&server_id=" + serverId + "&act_id=" + actId + "&act_result=" + actResult + "&act_time=" + playTime + "&acount=" + account + "&role_name=" + roleName + "&c_ip=" + clientIP + "&c_type=" + clientType + "&server_ip=" + serverIP + "&mac_addr=" + macAddress + "&v_key=" + encodeKey + "&extend_data=" + eventDetail;
        
        HttpUtil.post(cjUrl, params, new HttpUtil.HttpCallbackListener() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "collectCustomEvent result is " + response);
            }
            
            @Override
            public void onFailure(String errorMsg, Throwable e) {
                e.printStackTrace();
            }
        });
    }
    
    /*
     * 数据接口参数说明v_key 验证key：游戏ID、区服id、行为ID三者之和拼接玩家账号，经过md5加密后转大写
     */
    public static String buildKey(int gameId, int serverId, int actId, String account) {
        // Sum first, then concatenate: ids 100, 2 and 33 with account abc give the string 135abc.
        // The sum is int arithmetic and wraps on overflow, and a null account appends the text
        // null.
        String preString = String.valueOf(gameId + serverId + actId) + account;
        String verifyKey = MD5.encrypt(preString);
        Log.d(TAG, "encoded key is " + verifyKey);
        // Upper-casing is the final step, so the value logged above is the digest before
        // conversion.
        return verifyKey.toUpperCase();
    }
    
    /*
     * 数据接口参数说明mac_addr 玩家客户端MAC
     */
    public static String getMacAddress(Context context) {
        // Starts from an empty string, which is returned when there is no connection info;
        // otherwise whatever WifiInfo reports is passed through unchanged.
        String macAdd = "";
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        if (info != null) {
            macAdd = info.getMacAddress();
            Log.d(TAG, "mac address is " + macAdd);
        }
        return macAdd;
    }
    
    /*
     * 数据接口参数说明ip 玩家客户端ip
     */
    public static String getIPAddress(Context context) {
        // Empty string when there is no Wi-Fi connection info. An address integer of 0 comes back
        // from intToIP as 0.0.0.0.
        String ip = "";
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        if (info != null) {
            // 得到IP
            ip = intToIP(info.getIpAddress());
            Log.d(TAG, "ip address is " + ip);
        }
        return ip;
    }
    
    /**
     * 将int转化为IP地址，低位字节在前（WifiInfo.getIpAddress() 的第一段在最低字节）
     */
    public static String intToIP(int i) {
        // Takes bytes from least to most significant, so 0x0101A8C0 gives 192.168.1.1. The mask on
        // the top byte removes sign extension: for 0xC0A80101, i >> 24 alone is -64, and masking
        // gives 192.
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }
    
    /***
     * 返回网络类型：
     * "2" 移动网络为2G（GPRS、EDGE、CDMA）
     * "3" 其他移动网络
     * "1" 移动网络未连接时，wifi已连接
     * "0" 其他情况
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkConnection(Context context) {
        // Mobile is checked first, so when mobile and Wi-Fi are both connected the result is 2 or
        // 3, never 1.
        String networktype = "0";
        
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.isConnected()) {
            int subtype = networkInfo.getSubtype();
            // Only EDGE, GPRS and CDMA count as 2G. Every other subtype, including unknown, maps
            // to 3.
            if (subtype == TelephonyManager.NETWORK_TYPE_EDGE || subtype == TelephonyManager.NETWORK_TYPE_GPRS || subtype == TelephonyManager.NETWORK_TYPE_CDMA) {
                networktype = "2"; // 2G
            } else {
                networktype = "3"; // 其他移动网络
            }
        } else {
            // Wi-Fi counts only in the CONNECTED state; connecting, disconnected or an absent
            // network info all leave the result at 0.
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                State state = networkInfo.getState();
                if (state == State.CONNECTED) {
                    networktype = "1"; // Wifi
                }
            }
        }
        return networktype;
    }
    
    /*
     * 判断是否root了
     */
    public static boolean isRoot() {
        // True when an su binary exists in /system/bin or /system/xbin; the ternary simply
        // restates that OR. Any exception thrown while checking leaves the result false.
        boolean bool = false;
        try {
            bool = (!new File("/system/bin/su").exists())
                    && (!new File("/system/xbin/su").exists()) ? false : true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return bool;
    }
    
    /**
     * 客户端信息，在收集数据接口的extend_data字段上传，用来区分版本，机型，操作系统等
     * mode为SHORT_DATA时在末尾追加playTime
     **/
    public static String getExtendData(Context context, int mode, int playTime) {
        // Fields are positional and framed by separators: the 14 fields produce 15 pipes in
        // FULL_DATA and 16 in SHORT_DATA. Inserting a field shifts every later position.
        StringBuilder sb = new StringBuilder();
        sb.append(LINE_SEPARATOR);
        sb.append(Build.CPU_ABI); // 1.CPU类型
        sb.append(LINE_SEPARATOR);
        // Slots 2, 4 and 5 are written empty, so they appear as adjacent pipes that keep the later
        // positions fixed.
        sb.append(""); // 2.CPU 频率
        sb.append(LINE_SEPARATOR);
        sb.append(Build.DISPLAY); // 3、ROM 版本
        sb.append(LINE_SEPARATOR);
        sb.append(""); // 4、闪存大小
        sb.append(LINE_SEPARATOR);
        sb.append(""); // 5、RAM 大小
        sb.append(LINE_SEPARATOR);
        sb.append(Build.BRAND).append(" ").append(Build.MODEL); // 6、机型
        sb.append(LINE_SEPARATOR);
        sb.append("Android ").append(android.os.Build.VERSION.RELEASE);// 7、操作系统：
        sb.append(LINE_SEPARATOR);
        // Appends the boolean as the text true or false.
        sb.append(isRoot());// 8、操作系统：是否root
        sb.append(LINE_SEPARATOR);
        // Device UUID and provider name come from PhoneUtil and SnailUtil and are appended exactly
        // as those calls return them.
        sb.append(PhoneUtil.getDeviceUUID());// 9、设备UUID
        sb.append(LINE_SEPARATOR);
        sb.append(SnailUtil.getProviderName());// 10.服务商
        sb.append(LINE_SEPARATOR);
        sb.append(getNetworkConnection(context)); // 11、网络状况
        sb.append(LINE_SEPARATOR);
        // Resolution string as stored by dataCollectionInit, or null before it runs.
        sb.append(fenBianLv); // 分辨率
        sb.append(LINE_SEPARATOR);
        sb.append(SnailUtil.getAppVersion()); // 12:版本号
        sb.append(LINE_SEPARATOR);
        sb.append(sChannelId); // 客户端渠道标志
        sb.append(LINE_SEPARATOR);
        // Only SHORT_DATA appends the duration; collectOffLine and collectLogout pass their
        // putTime in here, and FULL_DATA callers pass 0, which is ignored.
        if (mode == SHORT_DATA) {
            sb.append(playTime);
            sb.append(LINE_SEPARATOR);
        }
        return sb.toString();
    }
    
}
