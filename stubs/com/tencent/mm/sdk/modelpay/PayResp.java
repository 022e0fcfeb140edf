/*
 * Stand-in for the WeChat SDK's pay response (com.tencent.mm.sdk.modelpay.PayResp): not part of
 * the game.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * No fields of its own here, unlike the WeChat SDK's PayResp, which also carries prepayId and
 * extData.
 */
public class PayResp extends BaseResp {
}
