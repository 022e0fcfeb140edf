/*
 * request copies and resets the one-shot dismiss flag, shows a progress dialog that is created
 * once and reused, and starts a worker thread. That thread calls buildSession and then send on
 * each session in array order, and send stores each reply in its session through setResponseData.
 * The first IOException ends the loop, so later sessions are not sent. In that case the main
 * thread drops the dialog and shows an alert instead of calling the listener.
 */
package com.android.net.impl;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.android.net.HttpSession;
import com.android.net.OnHttpCallbackListener;
import com.android.util.AlertUtil;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Sends sessions off the main thread behind a progress dialog, then calls the listener once on the
 * main thread. The listener is read when the replies arrive, so the one set last gets them.
 */
public class HttpApp {
	/**
	 * Milliseconds, used for both the connect and the read timeout of every connection.
	 */
	private static final int TIMEOUT = 20000;

	private Context context;
	/**
	 * Bound to the main looper, so the posted result runs on the UI thread even though the worker
	 * thread posts it.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private ProgressDialog progressDialog;
	private OnHttpCallbackListener onHttpCallbackListener;
	private boolean progressDismiss = true;

	public HttpApp(Context context) {
		this.context = context;
	}

	public void setOnHttpCallbackListener(OnHttpCallbackListener onHttpCallbackListener) {
		this.onHttpCallbackListener = onHttpCallbackListener;
	}

	/**
	 * false keeps the dialog up after the next request ends, for a request chained to it. It holds
	 * for that one request only.
	 */
	public void setProgressDismiss(boolean progressDismiss) {
		this.progressDismiss = progressDismiss;
	}

	public void dialogDismiss() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void request(final HttpSession... sessions) {
		// The flag is read and reset before the thread starts, so a false value covers only this
		// call: after setProgressDismiss(false), request(a), request(b), a leaves the dialog up
		// and b dismisses it.
		final boolean dismiss = progressDismiss;
		progressDismiss = true;
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("请稍候...");
			progressDialog.setCancelable(false);
		}
		// A chained request finds the dialog still showing and does not show it a second time.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		new Thread() {
			@Override
			public void run() {
				boolean ok = true;
				try {
					for (HttpSession session : sessions) {
						// buildSession runs on the worker thread right before each send, so the
						// signed pairs are added only when the session is sent.
						send(session.buildSession());
					}
				} catch (IOException e) {
					// Sessions after the failing one are never sent and keep the response data
					// they already had, null if none was set.
					ok = false;
				}
				final boolean success = ok;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// On failure the dialog is dismissed even when dismiss was false, and the
						// listener is skipped.
						if (!success) {
							dialogDismiss();
							AlertUtil.show(context, "网络连接失败，请稍后再试");
							return;
						}
						if (dismiss) {
							dialogDismiss();
						}
						if (onHttpCallbackListener != null) {
							onHttpCallbackListener.onHttpCallback(sessions);
						}
					}
				});
			}
		}.start();
	}

	private static void send(HttpSession session) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(session.getAddress()).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			// With no pairs the connection keeps its default method and sends a GET; otherwise the
			// pairs form a POST body.
			if (!session.getParamPairs().isEmpty()) {
				StringBuilder form = new StringBuilder();
				for (NameValuePair pair : session.getParamPairs()) {
					if (form.length() > 0) {
						form.append('&');
					}
					form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
					// A null value is sent as an empty value, giving "name=".
					form.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
				}
				byte[] body = form.toString().getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// The length is that of the encoded bytes: the form is ASCII after URL encoding,
				// so bytes and chars match.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			byte[] chunk = new byte[4096];
			// Reads until read returns -1, which signals the end of the stream.
			for (int n; (n = in.read(chunk)) > 0;) {
				buffer.write(chunk, 0, n);
			}
			in.close();
			byte[] data = buffer.toByteArray();
			String type = conn.getContentType();
			// An image reply becomes a Bitmap; BitmapFactory returns null for bytes it cannot
			// decode.
			if (type != null && type.toLowerCase(Locale.ROOT).startsWith("image/")) {
				session.setResponseData(BitmapFactory.decodeByteArray(data, 0, data.length));
			} else {
				session.setResponseData(new String(data, charset(type)));
			}
		} finally {
			// Runs on success and on an IOException alike, so each connection is released.
			conn.disconnect();
		}
	}

	/** The charset named by the Content-Type, UTF-8 when it names none. */
	private static String charset(String type) {
		if (type != null) {
			for (String part : type.split(";")) {
				part = part.trim();
				if (part.toLowerCase(Locale.ROOT).startsWith("charset=")) {
					// substring(8) drops "charset=", and then the quotes are stripped: "text/html;
					// charset=\"GBK\"" gives GBK.
					return part.substring(8).replace("\"", "").trim();
				}
			}
		}
		return "UTF-8";
	}
}
