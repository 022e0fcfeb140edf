package com.snail.statistic.register;

import android.content.Context;
import android.util.Log;

import com.snail.statistic.log.MD5;
import com.snail.util.HttpUtil;

import org.json.JSONObject;

/**
 * 注册服务客户端：普通注册和一键注册。
 * Requests go to the address given to initRegisterServerAddress (ending in '/') plus the servlet
 * name, signed with the access values the game passes: verify = MD5 of accessId, accessPasswd,
 * accessType, the seed (or key) and the values sent, in that order. The server answers JSON with
 * code 1 on success, else code and msg. Callbacks come on the request's own thread.
 */
public class RegWebServiceNewClient {

	private static final String TAG = "RegWebServiceNewClient";

	private String serverAddress;
	private boolean debug;

	public void initRegisterServerAddress(String url) {
		serverAddress = url;
	}

	/** 调试模式：记录请求和应答 */
	public void setDebugModel(boolean debug) {
		this.debug = debug;
	}

	/** 普通注册：注册游戏账号 gameAccount，密码 password */
	public void commonRegister(Context ctx, String gameAccount, String password, String accessID, String accessPassword, String accessType, String accessSeed, String gameId, String channelId, RegisterCallback callback) {
		// The values are joined with no separator, so "ab"+"c" and "a"+"bc" sign alike. The seed
		// is signed but never sent.
		String verify = MD5.encrypt(accessID + accessPassword + accessType + accessSeed + gameAccount + password + gameId + channelId);
		// The values go into the body as they are, in this order. The server checks verify against
		// them.
		String params = "accessId=" + accessID + "&accessType=" + accessType + "&account=" + gameAccount + "&password=" + password + "&gameId=" + gameId + "&channelId=" + channelId + "&verify=" + verify;
		send("CommonRegisterServlet", params, callback);
	}

	/** 一键注册：服务器生成账号，应答含 aid、passport、passwd */
	public void OneKeyRegisterServlet(Context ctx, String channelId, String accessId, String accessPasswd, String accessType, String accessKey, String gameId, RegisterCallback callback) {
		// accessKey is only part of verify and is not sent. The server must hold the same key to
		// check it.
		String verify = MD5.encrypt(accessId + accessPasswd + accessType + accessKey + gameId + channelId);
		String params = "accessId=" + accessId + "&accessType=" + accessType + "&gameId=" + gameId + "&channelId=" + channelId + "&verify=" + verify;
		send("OneKeyRegisterServlet", params, callback);
	}

	private void send(final String servlet, String params, final RegisterCallback callback) {
		if (debug)
			Log.d(TAG, servlet + " request " + params);
		// serverAddress must be set first. It is joined directly to the servlet name.
		HttpUtil.post(serverAddress + servlet, params, new HttpUtil.HttpCallbackListener() {

			@Override
			public void onSuccess(String response) {
				if (debug)
					Log.d(TAG, servlet + " reply " + response);
				JSONObject json;
				try {
					json = new JSONObject(response);
				} catch (Exception e) {
					// A reply that is not JSON goes to onError with the raw text.
					callback.onError("bad reply: " + response);
					return;
				}
				// A missing code reads as 0 and counts as an error. A missing msg falls back to
				// the whole reply.
				if (json.optInt("code") == 1)
					callback.onFinish(response);
				else
					callback.onError(json.optString("msg", response));
			}

			@Override
			public void onFailure(String errorMsg, Throwable e) {
				// A transport failure reaches the same onError as a server error, with only the
				// message and not the exception.
				callback.onError(errorMsg);
			}
		});
	}
}
