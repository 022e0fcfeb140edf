package com.snail.billing;

/**
 * The parameters a BillingService start passes to the billing screens.
 */
public class ImportParams {

	/** 1 login, 2 user center, 6 top-up, 7 purchase: the first screen of the billing activity. */
	public int fragmentTag;

	public String account;
	public String aid;
	public String gameId;
	public String serverId;
	/**
	 * Not assigned by any BillingService start.
	 */
	public String sessionId;

	/** Top-up: "1" pays at once, "2" looks up the area of the server first. */
	public String imprestDestination;

	/** Purchase */
	public String orderNo;
	public String productName;
	public String price;
	public String backUrl;
	public String fontUrl;

	/**
	 * Set by login and carried over by userCenter. imprest and createOrderNo start with it null.
	 */
	public LoginCallback loginCallback;

	/** Server names; BillingService sets the sandbox ones in sandbox mode. */
	public String hostBusiness = BillingService.HOST_BUSINESS;
	public String hostImprest = BillingService.HOST_IMPREST;
	public String hostPlatform = BillingService.HOST_PLATFORM;
	public String hostSecurity = BillingService.HOST_SECURITY;
}
