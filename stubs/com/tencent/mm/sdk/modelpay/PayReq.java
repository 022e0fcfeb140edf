/*
 * Stand-in for the WeChat SDK's pay request (com.tencent.mm.sdk.modelpay.PayReq): not part of the
 * game. Only the fields the game fills.
 */
package com.tencent.mm.sdk.modelpay;

/**
 * This does not extend BaseReq here, unlike the WeChat SDK, whose PayReq is a BaseReq.
 */
public class PayReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
}
