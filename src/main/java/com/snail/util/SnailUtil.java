/*
 * Gathers device facts for statistics. infoInit reads the phone ids, operator, Wi-Fi MAC and app
 * version once into static fields; the getters just return these, giving "" before infoInit has
 * run. The remaining helpers compute fresh values on each call: cores, free RAM, free storage and
 * the app package. showBattery keeps Const.Prefs updated through a receiver, and postMobile2 reads
 * those values with the other facts and sends them through HttpUtil.post.
 */
package com.snail.util;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.snail.SnailApp;
import com.snail.receiver.BatteryBroadcastReceiver;

/**
 * 设备信息工具：设备信息由 infoInit 读取一次
 */
public class SnailUtil {

	/** getAvailableMemory 的类型：1 SD卡（外部存储），其他 手机内部存储 */
	private static final int TYPE_SDCARD = 1;

	/**
	 * Start as "" so getters never return null before infoInit; afterwards they can hold null,
	 * since the telephony and Wi-Fi calls may return null.
	 */
	private static String simSerial = "";
	private static String imei = "";
	private static String phoneNumber = "";
	private static String macAddress = "";
	private static String providerName = "";
	private static String appVersion = "";

	/** 监听电池信息：电量和温度写入 Const.Prefs */
	public static void showBattery() {
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state at
		// once. Each call registers another receiver.
		SnailApp.getContext().registerReceiver(new BatteryBroadcastReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	/**
	 * Reads the device facts the getters return. A fact the app may not read (phone ids need
	 * READ_PHONE_STATE, newer Android refuses them to apps) stays empty.
	 */
	@SuppressWarnings("deprecation")
	public static void infoInit() {
		Context context = SnailApp.getContext();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Each id is read in its own try, so a refused permission blanks only that value.
		try {
			simSerial = tm.getSimSerialNumber();
		} catch (SecurityException e) {
			simSerial = "";
		}
		try {
			imei = tm.getDeviceId();
		} catch (SecurityException e) {
			imei = "";
		}
		try {
			phoneNumber = tm.getLine1Number();
		} catch (SecurityException e) {
			phoneNumber = "";
		}
		providerName = tm.getNetworkOperatorName();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		macAddress = info != null ? info.getMacAddress() : "";
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			appVersion = "";
		}
	}

	public static String getSimSerial() {
		return simSerial;
	}

	public static String getIMEICode() {
		return imei;
	}

	public static String getPhoneNumber() {
		return phoneNumber;
	}

	public static String getMacAddress() {
		return macAddress;
	}

	/** 网络运营商名称 */
	public static String getProviderName() {
		return providerName;
	}

	public static String getAppVersion() {
		return appVersion;
	}

	/** 应用包名（可在 Application.onCreate 之前调用） */
	public static String getAppPackage() {
		return SnailApp.getContext().getPackageName();
	}

	/** CPU 核数 */
	public static int getNumCores() {
		return Runtime.getRuntime().availableProcessors();
	}

	/** 可用内存，MB */
	public static long getFreeMemorySize(ActivityManager am) {
		MemoryInfo info = new MemoryInfo();
		am.getMemoryInfo(info);
		// Bytes to MB by integer division, truncating: 1,610,612,736 bytes gives 1536.
		return info.availMem / 1024 / 1024;
	}

	/** 可用存储空间（如 "1.20 GB"）：type 1 SD卡，其他 手机内部存储 */
	@SuppressWarnings("deprecation")
	public static String getAvailableMemory(int type) {
		StatFs stat = new StatFs((type == TYPE_SDCARD ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory()).getPath());
		// The cast comes before the multiply so large volumes do not overflow int: 1,000,000
		// blocks of 4096 bytes is 4,096,000,000.
		long bytes = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		return Formatter.formatFileSize(SnailApp.getContext(), bytes);
	}

	/** 上传设备性能信息：项目名、帧率、机型、系统、CPU 核数、可用内存、电池温度和电量、设备 id */
	public static void postMobile2(ActivityManager am, String url, String projectName, String fps, HttpUtil.HttpCallbackListener listener) {
		// battery and power are whatever the receiver last wrote, 0.0 and 0 if showBattery never
		// ran or no broadcast has arrived; the space in the model value is encoded by HttpUtil.
		String params = "project=" + projectName + "&fps=" + fps + "&model=" + Build.BRAND + " " + Build.MODEL + "&os=Android " + Build.VERSION.RELEASE + "&cores=" + getNumCores() + "&free_memory=" + getFreeMemorySize(am) + "&battery=" + Const.Prefs.battery + "&power=" + Const.Prefs.curPower + "&uuid=" + PhoneUtil.getDeviceUUID();
		HttpUtil.post(url, params, listener);
	}
}
