package com.snail.billing;

import java.util.HashMap;
import java.util.Map;

public class PaymentConst {

	/** Platform id to the name of its icon drawable. */
	public static final Map<String, String> IMAGE = new HashMap<String, String>();
	static {
		// Adding a platform needs its id here and a drawable named snailbilling_platform_ followed
		// by that id.
		String[] ids = { "600", "601", "602", "603", "100", "171", "181", "188", "196", "200", "220" };
		for (String id : ids)
			IMAGE.put(id, "snailbilling_platform_" + id);
	}
}
