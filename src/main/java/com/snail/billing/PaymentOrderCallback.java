/*
 * Gets the order number from BillingService.createOrderNo when the server's code is "1".
 */
package com.snail.billing;

public interface PaymentOrderCallback {
	void onPaymentOrderCallback(String order);
}
