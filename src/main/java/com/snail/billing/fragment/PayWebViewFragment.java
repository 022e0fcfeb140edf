/*
 * Loads the payment page in a WebView and tells when the flow has reached a finish page.
 * onCreateView turns the cached orderResponse into payUrl plus a query string built from its
 * paymentParams object. The WebViewClient follows links inside the view and records the last one.
 * Once isOkUrl accepts a URL, it shows the finish button. Both back and finish close the activity
 * once a finish page is reached, and before that back steps back normally.
 */
package com.snail.billing.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.util.ResUtil;
import com.snail.billing.DataCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页支付
 */
public class PayWebViewFragment extends Fragment implements View.OnClickListener {

	private TextView textTitle;
	private View buttonBack;

	private WebView webView;
	private View buttonFinish;

	private String url;

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(ResUtil.getLayoutId("snailbilling_pay_webview_activity"), container, false);

		// 标题
		textTitle = (TextView) root.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		textTitle.setText(DataCache.getInstance().paymentParams.platformName);

		// 返回按钮
		buttonBack = root.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);

		// WebView
		webView = (WebView) root.findViewById(ResUtil.getViewId("snailbilling_pay_webview"));

		// WebView 完成
		buttonFinish = root.findViewById(ResUtil.getViewId("snailbilling_pay_webview_button_back"));
		buttonFinish.setOnClickListener(this);
		buttonFinish.setVisibility(View.GONE);

		// WebView 参数
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		// 0x800000 bytes is 8 MiB of app cache.
		webSettings.setAppCacheMaxSize(0x800000L);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webView.setHorizontalScrollBarEnabled(true);

		// WebView 代理
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is recorded, so the back button can test the latest URL with
				// isOkUrl.
				PayWebViewFragment.this.url = url;
				// Once the finish button is visible, later links are not loaded, and the page
				// freezes at the finish page.
				if (buttonFinish.getVisibility() == View.GONE) {
					view.loadUrl(url);
				}
				if (isOkUrl(url)) {
					buttonFinish.setVisibility(View.VISIBLE);
				}
				// Returning true means the WebView never loads the URL by itself; loading happens
				// only through the loadUrl call above.
				return true;
			}
		});

		// 加载URL
		DataCache dataCache = DataCache.getInstance();
		try {
			// If orderResponse is not valid JSON or lacks either key, nothing is loaded and the
			// view stays blank.
			JSONObject jsonObject = new JSONObject(dataCache.paymentParams.orderResponse);
			String payUrl = jsonObject.getString("payUrl");
			String paymentParams = jsonObject.getString("paymentParams");
			String post = buildPostString(paymentParams);
			webView.loadUrl(payUrl + "?" + post);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return root;
	};

	/**
	 * 判断是否为支付结束页面的URL
	 */
	private boolean isOkUrl(String url) {
		boolean isOk = false;
		Log.i("WebView", "URL=" + url);
		// A null url, as before any navigation, is never a finish page.
		if (url != null) {
			try {
				DataCache dataCache = DataCache.getInstance();
				if (dataCache.importParams.fragmentTag == 6) { // 充值
					if (url.startsWith("http://")) {
						String uri = url.substring(7);
						String suffix = uri.substring(uri.indexOf("/"));
						if (suffix.startsWith("/m/alipay")) { // 支付宝充值
							isOk = true;
						} else if (suffix.startsWith("/m/tenpay")) {
							isOk = true;
						}
					}
				} else if (dataCache.importParams.fragmentTag == 7) { // 支付
					// For payments, any URL starting with the configured fontUrl counts as the
					// finish page.
					if (url.startsWith(dataCache.importParams.fontUrl)) {
						isOk = true;
					}
				}
			} catch (Exception e) {
			}
		}
		return isOk;
	}

	/**
	 * 构建POST需要的String
	 */
	private String buildPostString(String jsonString) {
		// Builds a query string, not a request body: "key=value" pairs joined by "&", in the order
		// JSONObject yields its keys.
		StringBuilder sb = new StringBuilder();
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			Iterator<?> iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String value = jsonObject.getString(key);
				sb.append(key);
				sb.append("=");
				// Only values are URL-encoded, keys are appended as is; for example {"a":"x y"}
				// becomes "a=x+y".
				sb.append(URLEncoder.encode(value, "utf-8"));
				sb.append("&");
			}
			// Drops the trailing "&"; an empty object gives "" and so a URL ending in "?".
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1); // 删除最后的&
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(buttonBack)) {
			// Before any finish page, back returns to the previous screen; after it, back closes
			// the whole activity like the finish button.
			if (isOkUrl(url)) { // 判断是否OK的URL
				getActivity().finish();
			} else {
				getActivity().onBackPressed();
			}
		} else if (v.equals(buttonFinish)) { // 完成
			getActivity().finish();
		}
	}

}
