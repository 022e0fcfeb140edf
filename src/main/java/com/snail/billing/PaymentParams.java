package com.snail.billing;

import com.snail.billing.json.JsonCards;

/**
 * The payment under way: the platform picked and what its screens gathered.
 */
public class PaymentParams {

	/**
	 * CardsSession sends this as platformid. It is 0 until a platform is picked.
	 */
	public int platformId;
	public String platformName;

	/** Number of cards bought; PaymentOkFragment multiplies the card's value by it. */
	public int amount = 1;
	public JsonCards.Card card;

	public String cardNo;
	public String cardPassword;
	public String captchaValue;
	/** The uuid of the captcha the typed value answers. */
	public String random;

	public String areaId;
	public String areaName;

	/** The server's reply to the pay request, read by the screen that completes the payment. */
	public String orderResponse;
}
