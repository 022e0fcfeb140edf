package com.snail.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP 工具
 */
public class HttpUtil {

	/** Told the result of a request on the request's own thread (not the main thread). */
	public interface HttpCallbackListener {
		void onSuccess(String response);

		void onFailure(String errorMsg, Throwable e);
	}

	/**
	 * Sends params ("name=value&name=value", values not yet encoded) to url as a UTF-8 form POST on
	 * a new thread; a GET when params is empty. Replies other than 200 are failures.
	 */
	public static void post(final String url, final String params, final HttpCallbackListener listener) {
		// One thread per call, and both callbacks run on it.
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					// A timeout surfaces as an exception and reaches onFailure.
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					// Null or empty params leave the default GET and send no body.
					if (params != null && params.length() > 0) {
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = connection.getOutputStream();
						out.write(encode(params).getBytes("UTF-8"));
						out.close();
					}
					int code = connection.getResponseCode();
					// Any other status, other 2xx included, fails without reading the body.
					if (code != HttpURLConnection.HTTP_OK) {
						listener.onFailure("HTTP " + code, new Exception("HTTP " + code + " from " + url));
						return;
					}
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] chunk = new byte[4096];
					for (int n; (n = in.read(chunk)) > 0;)
						buffer.write(chunk, 0, n);
					in.close();
					// Decoded as UTF-8 whatever charset the reply declares.
					listener.onSuccess(buffer.toString("UTF-8"));
				} catch (Exception e) {
					// A null message becomes the string "null".
					listener.onFailure(String.valueOf(e.getMessage()), e);
				} finally {
					if (connection != null)
						connection.disconnect();
				}
			}
		}).start();
	}

	/** Encodes the value of each pair; a value keeps any '=' after the first. */
	private static String encode(String params) throws Exception {
		StringBuilder sb = new StringBuilder();
		// For example, "a=x y&b=1=2" becomes "a=x+y&b=1%3D2". split drops trailing empty pairs.
		for (String pair : params.split("&")) {
			if (sb.length() > 0)
				sb.append('&');
			int eq = pair.indexOf('=');
			if (eq < 0) {
				sb.append(URLEncoder.encode(pair, "UTF-8"));
			} else {
				sb.append(URLEncoder.encode(pair.substring(0, eq), "UTF-8")).append('=');
				sb.append(URLEncoder.encode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return sb.toString();
	}
}
