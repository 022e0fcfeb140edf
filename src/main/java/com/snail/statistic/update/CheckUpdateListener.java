package com.snail.statistic.update;

/**
 * 版本检查结束回调
 */
public interface CheckUpdateListener {

	/** Called once the check is over: the version is current, the user has answered, or it failed. */
	void onCheckFinished();
}
