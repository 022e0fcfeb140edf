package com.android.net;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * One request to one address: sent as a GET when it has no pairs, else as a form POST. HttpApp
 * sends it and keeps the reply: a String, or a Bitmap when the reply is an image.
 */
public class HttpSession {
	/**
	 * Host and path of the request, including the scheme, since HttpApp passes it to new URL as
	 * given.
	 */
	private String address;
	private List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
	/**
	 * Stays null until a send succeeds, and stays null when the request fails.
	 */
	private Object responseData;

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void addParamPair(String name, String value) {
		paramPairs.add(new BasicNameValuePair(name, value));
	}

	/**
	 * HttpApp reads this live list, and every buildSession override appends to it. A session built
	 * twice therefore sends its signed pairs twice.
	 */
	public List<NameValuePair> getParamPairs() {
		return paramPairs;
	}

	/**
	 * Called once by HttpApp before the session is sent; subclasses add their signed pairs here.
	 */
	public HttpSession buildSession() {
		return this;
	}

	public Object getResponseData() {
		return responseData;
	}

	public void setResponseData(Object responseData) {
		this.responseData = responseData;
	}
}
