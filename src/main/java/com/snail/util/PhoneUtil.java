/*
 * Reads network and telephony details from Android system services and derives a device
 * identifier. getDeviceUUID tries getCardUUID first, then the IMEI, then the MAC address from
 * SnailUtil. Each value is accepted only when it is long enough, and the method returns null when
 * all of them fail.
 */
package com.snail.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * 手机相关信息获取工具
 */
public class PhoneUtil {

	/**
	 * 获取手机IP地址
	 */
	public static String getIpAddress(Context context) {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(inetAddress
									.getHostAddress())) {
						String ip = inetAddress.getHostAddress();
						if (TextUtils.isEmpty(ip)) {
							return "0.0.0.0";
						}
						return ip;
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return "0.0.0.0";
	}

	/**
	 * 获取手机Mac地址
	 */
	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// Returns an empty string when there is no connection info.
		return (info != null ? info.getMacAddress() : "");
	}

	/**
	 * 判断网络是否连接
	 */
	public static boolean isNetWorkAvailable(Context context) {
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = conManager.getActiveNetworkInfo();
		if (network != null) {
			return network.isAvailable();
		}
		return false;
	}

	public static String getCardUUID() {
		String str = null;
		String code = SnailUtil.getSimSerial();
		// A serial of more than 10 characters is used alone. A serial of 4 to 10 characters gets
		// the IMEI appended, e.g. a 6-character serial plus a 15-character IMEI gives 21
		// characters. A shorter or empty serial leaves str null.
		if (!TextUtils.isEmpty(code)) {
			if (code.length() > 10) {
				str = code;
			} else if (code.length() > 3){
				str = code + SnailUtil.getIMEICode();	
			}
		}
		
		// Falls back to the phone number, which must have at least 5 characters; otherwise the
		// method returns null.
		if (str == null) {
			String mPhone = SnailUtil.getPhoneNumber();
			if (!TextUtils.isEmpty(mPhone) && mPhone.length() >= 5)
				str = mPhone;
		}
		return str;
	}

	public static String getDeviceUUID() {
		String str = getCardUUID();
		if (str == null) {
			str = SnailUtil.getIMEICode();
			// The IMEI, and then the MAC address, must each be longer than 6 characters to be
			// used.
			if (TextUtils.isEmpty(str) || str.length() <= 6) {
				str = SnailUtil.getMacAddress();
				if (TextUtils.isEmpty(str) || str.length() <= 6)
					str = null;
			}
		}
		return str;
	}
	
	/**
	 * 获取手机号
	 */
	public static String getSimSerial(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String str = tm.getLine1Number();
		if (TextUtils.isEmpty(str)) {
			return "";
		} else {
			// Keeps only the last 11 characters: a 14-character number starts at index 3, while a
			// shorter number clamps start to 0 and is returned whole.
			int start = str.length() - 11;
			if (start < 0) {
				start = 0;
			}
			str = str.substring(start);
		}
		return str;
	}

	/**
	 * 获取IMSI
	 */
	public static String getImsi(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String str = tm.getSubscriberId();
		if (null == str)
			str = "";
		return str;
	}

}
