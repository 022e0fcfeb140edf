/*
 * Static, stateless helpers: one checks that a network is connected, one builds a comma-joined
 * list of the device's IPv4 addresses, and three check passwords, mobile numbers and email
 * addresses entered by the user.
 */
package com.snail.billing.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.android.os.MyEngine;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingUtil {
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) MyEngine.getEngine().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo(); // 获取网络连接对象
		// A null info means there is no active network; it must also report available and
		// connected to count.
		if (info != null) {
			// 是否可用
			if (info.isAvailable()) {
				// 是否连接
				if (info.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static String getLocalIp() {
		try { 
			StringBuffer sb1 = new StringBuffer();
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) { 
				NetworkInterface intf = en.nextElement(); 
				// Loopback, virtual and down interfaces are skipped, and IPv6 addresses are
				// skipped below, so only IPv4 addresses of active non-virtual interfaces are
				// listed.
				if (intf.isLoopback())
					continue;
				
				if(intf.isVirtual()) {
					continue;
				}

				if (!intf.isUp())
					continue;
						
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) { 
					InetAddress inetAddress = enumIpAddr.nextElement(); 
					if(inetAddress instanceof Inet6Address) {
						continue;
					}
					
					sb1.append(inetAddress.getHostAddress()).append(",");
				} 
			} 
			
			// Cuts the trailing comma, e.g. "a,b," becomes "a,b". With nothing collected the
			// length is 0, substring(0, -1) throws, and the catch path returns "".
			return sb1.toString().substring(0, sb1.length() - 1);
		} catch (Exception e) { 
			e.printStackTrace();
		} 
		
		return "";
	}
	
	/**
	 * 密码必须由 0-9, A-Z, a-z 组成, 6到20位
	 * 全部为连续递增、递减字符或全部为重复字符视为简单密码
	 * @param pwd
	 * @return
	 */
	public static boolean validatePwd(String pwd) {
		if(TextUtils.isEmpty(pwd))
			return false;
		
		// Strings whose characters all step by +1 or all by -1 are rejected first, e.g. "123456"
		// or "fedcba". A single character also counts as a run, since the loop never runs.
		if(isAscOrDesc(pwd, 1) || isAscOrDesc(pwd, -1))
			return false;
		
		String rex = "^[0-9a-zA-Z]{6,20}$";
		Pattern pattern = Pattern.compile(rex);
		// Matches a string of one repeated word character such as "aaaaaa", which is rejected even
		// though it passes the length and character check.
		String rexDe = "^([\\w])\\1+$";
		Pattern patternDe = Pattern.compile(rexDe);
		Matcher matcher = pattern.matcher(pwd);
		Matcher matcherDe = patternDe.matcher(pwd);
		if(!matcherDe.matches() && matcher.matches())
			return true;
		return false;
	}
	
	private static boolean isAscOrDesc(String str, int step) {
		char[] ctemp = str.toCharArray(); 
		boolean b = true;
		// Casting back to char keeps the comparison in char range; the first pair that breaks the
		// step ends the scan with false.
		for(int i = 1; i < ctemp.length; i++) { 
			if((char)(ctemp[i-1]+step) != ctemp[i]) {
				b = false;
				break;
			}
		}
		return b;
	}
	
	/**
	 * 验证手机号是否正确
	 * @param mobile
	 * @return
	 */
	public static boolean isValidateMobile(String mobile) {
		// mobile must be non-null. Only the length of 11 and that every character is a digit are
		// checked; no prefix is tested.
		if(mobile.length() != 11) {
			return false;
		}

		
		char[] ctemp = mobile.toCharArray(); 
		boolean b = true; 
		for(int i = 0; i < ctemp.length; i++) { 
			char s = ctemp[i]; 
			if (s < '0' || s > '9') { 
				b = false; 
				break; 
			} 
		}
		
		return b;
	}
	
	/** 
	* 验证邮箱是否正确
	*/ 
	public static boolean isValidateEmail(String email) { 
		if(TextUtils.isEmpty(email)) {
			return false;
		}
		
		if(email.length() < 6 || email.length() > 32) {
			return false;
		}
		
		int len = email.length();
	    int firstat = email.indexOf('@');  
	    int secondat = email.lastIndexOf('@');
	    int firstdot = email.indexOf('.', secondat + 1);
	    int lastdot = email.lastIndexOf('.');  
	    return (firstat > 0) && (firstat == secondat) && (secondat + 1 < firstdot) && (firstdot <= lastdot) && (lastdot < len - 1);    
	} 
}
