/*
 * Stand-in for the Umpay credit-card payment screen (com.umpay.creditcard.android.UmpayActivity):
 * not part of the game. It returns at once with result code 88888 and the extras umpResultCode
 * ("0000" paid, else unpaid) and umpResultMessage. It answers unpaid unless a test's own call to
 * setAnswerPaid(true) makes it answer paid.
 */
package com.umpay.creditcard.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UmpayActivity extends Activity {

	private static boolean answerPaid;

	/** For tests only: whether the next payments are answered paid. */
	public static void setAnswerPaid(boolean paid) {
		answerPaid = paid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("umpResultCode", answerPaid ? "0000" : "1001");
		data.putExtra("umpResultMessage", answerPaid ? "支付成功" : "支付未完成");
		setResult(88888, data);
		finish();
	}
}
