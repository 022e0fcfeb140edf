package com.snail.util;

/**
 * 常量
 */
public class Const {

	/** Device facts kept while the game runs; BatteryBroadcastReceiver writes the battery ones. */
	public static class Prefs {
		/** 电池温度，摄氏度 */
		public static double battery;
		/** 电量百分比 */
		public static int curPower;
	}
}
