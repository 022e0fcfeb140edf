/*
 * Bridges a Unity game to Android registration, statistics and device-info helpers. Unity calls
 * these static methods, and results go back through UnityPlayer.UnitySendMessage to the object and
 * method named in callbackGameObject and callbackFuncName. All methods share static state. ctx
 * stays null until prepare() stores UnityPlayer.currentActivity, so prepare() must run before any
 * method that uses ctx. Most methods post a Runnable to the main looper and return at once, so
 * their work runs later on the UI thread and reads the static fields as they are then; the getters
 * run synchronously on the caller's thread.
 */
package com.pelverel.puzzleheroes.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.snail.statistic.log.SnailLog;
import com.snail.statistic.register.RegWebServiceNewClient;
import com.snail.statistic.register.RegisterCallback;
import com.snail.statistic.register.UserDefHttpUtil;
import com.snail.statistic.update.CheckUpdateListener;
import com.snail.statistic.update.VersionUtil;
import com.snail.util.HttpUtil;
import com.snail.util.SnailUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class PandaUtils {
    /**
     * Set only by prepare(). Every call to ctx.getSystemService below throws a
     * NullPointerException while this is still null.
     */
    static Context ctx = null;
    /**
     * These four player fields are written only by setPlayerInfo and read by the OnResume, OnPause
     * and adCustomEvent runnables; before setPlayerInfo they keep these initial values.
     */
    static String mChannelId = "";
    static String mAccount = "";
    static String mGameId = "";
    static String mFenBianLv = "";
    /**
     * Handed to each new RegWebServiceNewClient when a registration runnable runs, not when the
     * register method is called.
     */
    static boolean mDebug = false;

    /**
     * Every message sent back to Unity goes to this object and method, so the Unity scene must
     * contain a matching object and handler.
     */
    static String callbackGameObject = "InteractiveObject";
    static String callbackFuncName = "ToolsCallback";

    /**
     * Read inside the posted registration runnables, so a setRegisterService call made after
     * commonRegister or oneKeyRegister but before their runnable runs still changes the server
     * they use.
     */
    public static String registerUrl = "http://10.104.200.10:8888/SnailStatisticTool/";

    public static void prepare(){
        // Holds the activity itself, which is why checkUpdateForUrl can cast ctx back to Activity.
        ctx = UnityPlayer.currentActivity;
        //监听电池信息
        SnailUtil.showBattery();
        SnailUtil.infoInit();
        Log.d("Panda", "performence init");
    }

    public static void setDebugModel(boolean d) {
        mDebug = d;
    }

    /**
     * Runs synchronously on the caller's thread and needs prepare() first; it returns whatever
     * WifiInfo reports, without checking it.
     */
    public static String getAndroidMacAddress(){
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
            }

    public static void setRegisterService(String url) {
        registerUrl = url;
        Log.d("setRegisterService", "setRegisterService " + url);
    }

    /**
     * Registers an account on the main thread with a fresh client per call. The success message is
     * built from the arguments, and the server's msg is only logged.
     */
    public static void commonRegister(final String gameAccount, final String password, final String accessID, final String accessPassword, final String accessType, final String accessSeed, final String gameId, final String channelId) {


        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            public void run() {
                RegWebServiceNewClient reg = new RegWebServiceNewClient();
                reg.initRegisterServerAddress(registerUrl);
                reg.setDebugModel(mDebug);
                reg.commonRegister(ctx,gameAccount, password, accessID, accessPassword, accessType, accessSeed, gameId, channelId, new RegisterCallback(){

                    @Override
                    public void onFinish(String msg) {
                        Log.d("Commond Register onFinish msg", msg);
                        // For gameAccount "a" and password "p" this gives
                        // "CommondRegister_Success_a_a_p": the account is joined twice, and no
                        // part is escaped, so an underscore inside a value adds fields for a
                        // receiver that splits on "_".
                        String unityMsg = "CommondRegister_Success_"  + gameAccount + "_" + gameAccount + "_" + password;
                        UnityPlayer.UnitySendMessage(callbackGameObject, callbackFuncName, unityMsg);
                    }

                    @Override
                    public void onError(String msg) {
                        Log.d("Commond Register onError msg", msg);
                        UnityPlayer.UnitySendMessage(callbackGameObject, callbackFuncName, "CommondRegister_Failed");
                    }
                });
            }});


    }

    /**
     * Parameters are reordered for the library call: channelId goes first after ctx, and accessKey
     * is passed in the position after accessType.
     */
    public static void oneKeyRegister(final String accessId, final String accessPasswd, final String accessType, final String accessKey, final String gameId, final String channelId) {
        (new Handler(Looper.getMainLooper())).post(new Runnable(){

            public void run() {
                RegWebServiceNewClient reg = new RegWebServiceNewClient();
                reg.initRegisterServerAddress(registerUrl);
                reg.setDebugModel(mDebug);
                reg.OneKeyRegisterServlet(ctx, channelId, accessId, accessPasswd, accessType, accessKey, gameId, new RegisterCallback(){
                    @Override
                    public void onFinish(String msg) {
                        try {
                            // The reply must be a JSON object with string keys aid, passport and
                            // passwd. Non-JSON text or a missing key raises JSONException, which
                            // is reported to Unity as a failure just like onError.
                            JSONObject jsonObj=new JSONObject(msg);
                            Log.d("OneKey Register onFinish msg", "received");
                            String gameAccount = jsonObj.getString("aid");
                            String passport = jsonObj.getString("passport");
                            String gamePassword = jsonObj.getString("passwd");
                            // For aid "123", passport "p1" and passwd "x" this sends
                            // "OneKeyRegister_Success_123_p1_x".
                            String unityMsg = "OneKeyRegister_Success_"  + gameAccount + "_" + passport + "_" + gamePassword;
                            UnityPlayer.UnitySendMessage(callbackGameObject, callbackFuncName, unityMsg);
                            // This log line leaves out the password that was sent to Unity.
                            Log.d("UnitySendMessage", "OneKeyRegister_Success_" + gameAccount + "_" + passport);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            UnityPlayer.UnitySendMessage(callbackGameObject, callbackFuncName, "OneKeyRegister_Failed");
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        Log.d("OneKey Register onError msg", msg);
                        UnityPlayer.UnitySendMessage(callbackGameObject, callbackFuncName, "OneKeyRegister_Failed");
                    }
                });
            }});

    }


    /**
     * Only stores the values and posts nothing, so it must run before the OnResume, OnPause or
     * adCustomEvent runnables execute for them to see these values.
     */
    public static void setPlayerInfo(String account, String channelId, String gameId, String fenBianLv) {
        mAccount = account;
        mChannelId = channelId;
        mGameId = gameId;
        mFenBianLv = fenBianLv;

        Log.d("setPlayerInfo", "account : " + mAccount + " channelId : " + mChannelId + " gameId : " + mGameId + " fenBianLv : " + mFenBianLv);
    }

    public static void OnResume(){
        (new Handler(Looper.getMainLooper())).post(new Runnable(){

            public void run() {
                // The fields are read here, when the runnable runs, not when OnResume was called.
                UserDefHttpUtil.resume(ctx,mChannelId, mAccount, mGameId, mFenBianLv);
                Log.d("AD", "OnResume");
                Log.d("AD", "channelId = " + mChannelId);
                Log.d("AD", "account = " + mAccount);
                Log.d("AD", "gameId = " + mGameId);
                Log.d("AD", "fenBianLv = " + mFenBianLv);
            }
        });

    }

    public static void OnPause(){
        (new Handler(Looper.getMainLooper())).post(new Runnable(){
            public void run() {
                // Mirrors OnResume, passing the same stored fields to the pause call.
                UserDefHttpUtil.pause(ctx,mChannelId, mAccount, mGameId, mFenBianLv);
                Log.d("AD", "OnPause");
                Log.d("AD", "channelId = " + mChannelId);
                Log.d("AD", "account = " + mAccount);
                Log.d("AD", "gameId = " + mGameId);
                Log.d("AD", "fenBianLv = " + mFenBianLv);
            }
        });

    }

    public static void adCustomEvent(final String eventId){
        (new Handler(Looper.getMainLooper())).post(new Runnable(){

            public void run() {
                // Unlike resume and pause, this event call takes no mFenBianLv.
                UserDefHttpUtil.event(ctx,eventId, mChannelId, mAccount, mGameId);
                Log.d("AD", "adCustomEvent = " + eventId);
                Log.d("AD", "channelId = " + mChannelId);
                Log.d("AD", "account = " + mAccount);
                Log.d("AD", "gameId = " + mGameId);
            }
        });

    }

    public static void checkUpdateForUrl(final String url) {
        (new Handler(Looper.getMainLooper())).post(new Runnable(){

            public void run() {
                Log.d("PandaUtils", "checkUpdateForUrl : " +  url);
                // Only onCheckFinished is handled, so Unity gets "CheckUpdate_Success" whenever
                // the check finishes. The listener gives no failure path.
                VersionUtil.checkUpdate((Activity)ctx,url, new CheckUpdateListener(){

                    @Override
                    public void onCheckFinished() {
                        UnityPlayer.UnitySendMessage(callbackGameObject, callbackFuncName, "CheckUpdate_Success");
                    }
                });
            }});

    }

    public static void postMobile2(final String url, final String projectName, final String fps) {
        (new Handler(Looper.getMainLooper())).post(new Runnable(){

            public void run() {
                // Success and failure are only logged; nothing is sent back to Unity, so the game
                // cannot tell how the post ended.
                SnailUtil.postMobile2((ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE),url, projectName, fps, new HttpUtil.HttpCallbackListener() {

                    @Override
                    public void onSuccess(String msg) {
                        Log.d("postMobile2", "postMobile2 Success msg : " + msg);
                    }

                    @Override
                    public void onFailure(String msg, Throwable e) {
                        Log.d("postMobile2", "postMobile2 Failure msg : " + msg);
                    }
                });

            }});

    }

    /**
     * These three getters return the library value directly on the caller's thread; the IP and
     * network getters need prepare() to have set ctx.
     */
    public static String getDeviceIPAddress() {
        return SnailLog.getIPAddress(ctx);
    }

    public static String getProviderName() {
        return SnailUtil.getProviderName();
    }

    public static String getDeviceNetworkInfo(){
        return SnailLog.getNetworkConnection(ctx);
    }

    /**
     * Takes its own channelId and fenBianLv arguments instead of the fields stored by
     * setPlayerInfo, so the two sets can differ.
     */
    public static void dataCollectInit(
            final int gameId, final int serverId, final String serverIp,
            final String account, final String roleName, final String channelId,
            final String url, final String myFenBianLv){
        (new Handler(Looper.getMainLooper())).post(new Runnable(){

            public void run() {
                Log.d("dataCollect", "dataCollectInit");
                Log.d("dataCollect", "gameId = " + gameId);
                Log.d("dataCollect", "serverId = " + serverId);
                Log.d("dataCollect", "serverIp = " + serverIp);
                Log.d("dataCollect", "account = " + account);
                Log.d("dataCollect", "roleName = " + roleName);
                Log.d("dataCollect", "channelId = " + channelId);
                Log.d("dataCollect", "url = " + url);
                Log.d("dataCollect", "myFenBianLv = " + myFenBianLv);


                // The arguments are captured as finals when dataCollectInit is called, so later
                // calls do not change a runnable that is already queued.
                SnailLog.dataCollectionInit(gameId,  serverId, serverIp, account, roleName, channelId, url, myFenBianLv);
            }
        });

    }

    public static void gameStart(){
        (new Handler(Looper.getMainLooper())).post(new Runnable(){

            public void run() {
                Log.d("dataCollect", "gameStart");
                // Each collect* call below, like this one, is queued on the main looper, so calls
                // from one thread run in the order they were made.
                SnailLog.collectStart(ctx);
            }
        });
    }

    public static void firstLoginGame(final boolean isSuccess, final int actTime){
        (new Handler(Looper.getMainLooper())).post(new Runnable(){

            public void run() {
                Log.d("dataCollect", "firstLoginGame");
                Log.d("dataCollect", "isSuccess = " + isSuccess);
                Log.d("dataCollect", "actTime = " + actTime);
                // actTime is passed through unchanged; no unit or range is checked here.
                SnailLog.collectLogin(ctx, isSuccess, actTime);
            }
        });

    }

    public static void createRole(final int actTime){
        (new Handler(Looper.getMainLooper())).post(new Runnable(){

            public void run() {
                Log.d("dataCollect", "createRole");
                Log.d("dataCollect", "actTime = " + actTime);
                SnailLog.collectCreateRole(ctx, actTime);
            }
        });

    }

    public static void loginGame(final boolean isSuccess){
        (new Handler(Looper.getMainLooper())).post(new Runnable(){

            public void run() {
                Log.d("dataCollect", "loginGame");
                Log.d("dataCollect", "isSuccess = " + isSuccess);
                // Unlike firstLoginGame, this passes only the success flag and no time.
                SnailLog.collectLoginAgain(ctx, isSuccess);
            }
        });

    }

    public static void gameActivation(){
        (new Handler(Looper.getMainLooper())).post(new Runnable(){

            public void run() {
                Log.d("dataCollect", "gameActivation");
                SnailLog.collectActivation(ctx);
            }
        });

    }

    public static void gameLoadResource(final boolean isSuccess){
        (new Handler(Looper.getMainLooper())).post(new Runnable(){

            public void run() {
                Log.d("dataCollect", "gameActivation");
                Log.d("dataCollect", "isSuccess = " + isSuccess);
                // The flag is forwarded as given; no failure handling happens on this side.
                SnailLog.collectLoadResource(ctx, isSuccess);
            }
        });

    }


    public static void logout(final int actTime, final int putTime){
        (new Handler(Looper.getMainLooper())).post(new Runnable(){

            public void run() {
                // The log tag text differs from the method name, but the call made is
                // collectLogout.
                Log.d("dataCollect", "gameEnd");
                Log.d("dataCollect", "actTime = " + actTime);
                Log.d("dataCollect", "putTime = " + putTime);
                SnailLog.collectLogout(ctx, actTime, putTime);
            }
        });

    }

    public static void offLine(final int actTime, final int putTime){
        (new Handler(Looper.getMainLooper())).post(new Runnable(){

            public void run() {
                // The only collect wrapper here that logs nothing before calling the library.
                SnailLog.collectOffLine(ctx, actTime, putTime);
            }
        });

    }

    /**
     * Numeric-ID events go through SnailLog, while adCustomEvent sends string IDs through
     * UserDefHttpUtil. These are separate paths.
     */
    public static void customEvent(final int eventID, final int actTime, final String content){
        (new Handler(Looper.getMainLooper())).post(new Runnable(){

            public void run() {
                Log.d("dataCollect", "customEvent");
                Log.d("dataCollect", "eventID = " + eventID);
                Log.d("dataCollect", "actTime = " + actTime);
                Log.d("dataCollect", "content = " + content);
                // content is forwarded as given, with no null or length check on this side.
                SnailLog.collectCustomEvent(ctx, eventID, actTime, content);
            }
        });

    }



    public static int getDeviceProcessOfNum() {
        // Does not use ctx, so it works even before prepare().
        return SnailUtil.getNumCores();
    }
    public static long getDeviceFreeMemory() {
        // Needs ctx, so it throws a NullPointerException if prepare() has not run.
        return SnailUtil.getFreeMemorySize((ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE));
    }
    public static String getDeviceSDCardSpace(int type) {
        // type is passed to the library unchanged; its accepted values are not checked here.
        return SnailUtil.getAvailableMemory(type);
    }


}
