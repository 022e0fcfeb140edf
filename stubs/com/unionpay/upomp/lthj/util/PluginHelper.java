/*
 * Stand-in for the UnionPay mobile payment plug-in (com.unionpay.upomp.lthj.util.PluginHelper):
 * not part of the game. Each launch (the order XML rides in the Bundle) is answered through the
 * Handler with its XML reply (msg.obj, UTF-8 bytes): respCode 0000 paid, else unpaid. It answers
 * unpaid unless a test's own call to setAnswerPaid(true) makes it answer paid.
 */
package com.unionpay.upomp.lthj.util;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;

public class PluginHelper {

	private static boolean answerPaid;

	/** For tests only: whether the next orders are answered paid. */
	public static void setAnswerPaid(boolean paid) {
		answerPaid = paid;
	}

	public static void LaunchPlugin(Activity activity, Handler handler, Bundle bundle) {
		try {
			String code = answerPaid ? "0000" : "9001";
			String desc = answerPaid ? "支付成功" : "支付未完成";
			String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><upomp application=\"LanchPay.Rsp\" version=\"1.0.0\">"
					+ "<respCode>" + code + "</respCode><respDesc>" + desc + "</respDesc></upomp>";
			Message msg = handler.obtainMessage();
			msg.obj = reply.getBytes("UTF-8");
			handler.sendMessage(msg);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
