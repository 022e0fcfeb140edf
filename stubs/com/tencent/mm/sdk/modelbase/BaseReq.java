/*
 * Stand-in for the WeChat SDK's request base (com.tencent.mm.sdk.modelbase.BaseReq): not part of
 * the game.
 */
package com.tencent.mm.sdk.modelbase;

/**
 * Empty here, unlike the WeChat SDK's BaseReq, which carries fields such as transaction and
 * openId.
 */
public abstract class BaseReq {
}
