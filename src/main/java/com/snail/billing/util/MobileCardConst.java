/*
 * Maps card result codes "104" to "107" to fixed Chinese messages; the static block fills the map
 * once and the map is shared.
 */
package com.snail.billing.util;

import java.util.HashMap;
import java.util.Map;

public class MobileCardConst {
	public static final Map<String, String> ErrorMap = new HashMap<String, String>();
	static {
		ErrorMap.put("104", "序列号，密码简单验证失败");
		ErrorMap.put("105", "密码正在处理中");
		ErrorMap.put("106", "系统繁忙，暂停提交");
		ErrorMap.put("107", "多次支付时卡内余额不足");
	}
}
