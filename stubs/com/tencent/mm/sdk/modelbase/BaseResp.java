/*
 * Stand-in for the WeChat SDK's response base (com.tencent.mm.sdk.modelbase.BaseResp): not part of
 * the game. Only the error code, 0 for success.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	/**
	 * Only errCode here, unlike the WeChat SDK's BaseResp, which also has errStr, transaction and
	 * openId.
	 */
	public int errCode;
}
