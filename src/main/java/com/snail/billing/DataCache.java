package com.snail.billing;

/**
 * What the billing screens share: the parameters the game passed in, those of the payment under
 * way, and the sandbox switch.
 */
public class DataCache {

	private static DataCache instance;

	public ImportParams importParams = new ImportParams();
	public PaymentParams paymentParams = new PaymentParams();
	public boolean isSandbox;

	/**
	 * Synchronized so that the one instance is made only once. Its fields are read and written
	 * without a lock.
	 */
	public static synchronized DataCache getInstance() {
		if (instance == null)
			instance = new DataCache();
		return instance;
	}
}
