/*
 * Stand-in for the Alipay payment app's client (com.alipay.android.app.pay.PayTask): not part of
 * the game. It answers every order unpaid (resultStatus 6001) unless a test's own call to
 * setAnswerPaid(true) makes it answer paid (9000). It answers on the main thread, as the app does.
 */
package com.alipay.android.app.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PayTask {

	public interface OnPayListener {
		void onPaySuccess(Context context, String resultStatus, String memo, String result);

		void onPayFailed(Context context, String resultStatus, String memo, String result);
	}

	private static boolean answerPaid;
	private static String lastOrder;

	private final Activity activity;
	private final OnPayListener listener;

	public PayTask(Activity activity, OnPayListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/** For tests only: whether the next orders are answered paid. */
	public static void setAnswerPaid(boolean paid) {
		answerPaid = paid;
	}

	/** The order text of the last pay call, or null. */
	public static String getLastOrder() {
		return lastOrder;
	}

	public void pay(final String orderInfo) {
		lastOrder = orderInfo;
		final boolean paid = answerPaid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (paid)
					listener.onPaySuccess(activity, "9000", "支付成功", orderInfo);
				else
					listener.onPayFailed(activity, "6001", "支付未完成", orderInfo);
			}
		});
	}
}
