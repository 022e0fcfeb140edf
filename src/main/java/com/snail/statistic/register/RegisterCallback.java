package com.snail.statistic.register;

/**
 * 注册结果回调
 */
public interface RegisterCallback {

	/** The register server's reply (JSON; the one-key reply holds aid, passport, passwd). */
	void onFinish(String msg);

	/** Why the registration failed. */
	void onError(String msg);
}
