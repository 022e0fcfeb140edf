package com.snail.billing.net;

/**
 * The access values a billing request is signed with. The values are this project's own, one set
 * for the live servers and two for the sandbox (the account and security servers use the second,
 * the payment servers the third).
 */
public class BillingSecurity {

	/**
	 * Shared, immutable sets, so every session using one signs with the same values.
	 */
	public static final BillingSecurity security = new BillingSecurity("7001", "1", "pzlive2026", "pz-live-seed");
	public static final BillingSecurity securitySandbox2 = new BillingSecurity("7002", "2", "pzsand2026", "pz-sandbox-seed2");
	public static final BillingSecurity securitySandbox3 = new BillingSecurity("7003", "3", "pzpay2026", "pz-sandbox-seed3");

	public final String accessId;
	public final String accessType;
	public final String accessPasswd;
	/**
	 * Appended to what is hashed but never sent, so client and server must hold the same seed.
	 */
	public final String seed;

	public BillingSecurity(String accessId, String accessType, String accessPasswd, String seed) {
		this.accessId = accessId;
		this.accessType = accessType;
		this.accessPasswd = accessPasswd;
		this.seed = seed;
	}
}
