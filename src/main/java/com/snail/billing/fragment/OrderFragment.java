/*
 * Shows a summary of the order held in DataCache.paymentParams, and on the pay button hands it to
 * one of several payment SDKs chosen by platformId. Each SDK's arguments are read from the
 * "paymentParams" object of the order response JSON. Results return by four routes: PayTask
 * listener callbacks, onActivityResult for UmpayActivity, upompHandler receiving an XML reply from
 * PluginHelper, and a broadcast caught by WxPayResultReceiver for the IWXAPI path. Each success
 * starts PaymentOkFragment and each failure shows a toast, while ids 171 and 188 open
 * PayWebViewFragment instead. The receiver is registered in onStart at most once per instance and
 * unregistered in onDestroy.
 */
package com.snail.billing.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.pay.PayTask;
import com.android.os.MyFragmentActivity;
import com.android.util.ResUtil;
import com.snail.billing.DataCache;
import com.snail.billing.json.JsonCards;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umpay.creditcard.android.UmpayActivity;
import com.unionpay.upomp.lthj.util.PluginHelper;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OrderFragment extends Fragment implements OnClickListener {

	private TextView textTitle;
	private View buttonBack;

	private TextView textOrderId;
	private TextView textProductName;
	private TextView textAccount;
	private TextView textAreaName;
	private TextView textMoney;
	private TextView textPrice;

	private WxPayResultReceiver wxPayResultReceiver;

	public View buttonPay;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(ResUtil.getLayoutId("snailbilling_pay_order_activity"), container, false);

		textTitle = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		textTitle.setText(DataCache.getInstance().paymentParams.platformName);
		buttonBack = view.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);
		textOrderId = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_pay_order_text_order_id"));
		textProductName = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_pay_order_text_product_name"));
		textAccount = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_pay_order_text_account"));
		textAreaName = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_pay_order_text_areaname"));
		textMoney = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_pay_order_text_money"));
		textPrice = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_pay_order_text_price"));
		buttonPay = view.findViewById(ResUtil.getViewId("snailbilling_pay_order_button_pay"));

		DataCache cache = DataCache.getInstance();
		try {
			// A missing key or bad JSON jumps to the catch, so this and every later text view in
			// the block keep their layout defaults.
			String orderNo = new JSONObject(cache.paymentParams.orderResponse).getJSONObject("imprestOrder").getString("orderNo");

			textOrderId.setText("订单号为: " + orderNo);
			textProductName.setText("充值产品: " + formatName(cache.paymentParams.card.getCardName()));
			textAccount.setText("充值账号: " + cache.importParams.account);

			// The area row is shown only when areaId is non-empty, though the text shown is
			// areaName.
			if (!TextUtils.isEmpty(cache.paymentParams.areaId)) {
				textAreaName.setText("充值区服:" + cache.paymentParams.areaName);
			} else {
				textAreaName.setVisibility(View.GONE);
			}

			JsonCards.Card card = cache.paymentParams.card;
			textMoney.setText("充值金额: " + card.getMoney() + card.getCurrencyName());
			textPrice.setText("应付金额: " + card.getPrice() + "元");

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Set after the try so the pay button still works when the summary failed to fill.
		buttonPay.setOnClickListener(this);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// 接收器只注册一次，在onDestroy中注销
		if (wxPayResultReceiver == null) {
			wxPayResultReceiver = new WxPayResultReceiver();
			IntentFilter intentFilter = new IntentFilter("com.snail.billing.wxpay_result_receiver");
			getActivity().registerReceiver(wxPayResultReceiver, intentFilter);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (wxPayResultReceiver != null) {
			getActivity().unregisterReceiver(wxPayResultReceiver);
		}
	}

	class WxPayResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as -2, so only an explicit 0 counts as success.
			int wxcode = intent.getIntExtra("wxcode", -2);
			if (wxcode == 0) {
				((MyFragmentActivity) getActivity()).startFragment(new PaymentOkFragment());
			} else {
				Toast.makeText(getActivity(), "支付失败", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * 截取产品名中第一个数字之前的部分
	 */
	private String formatName(String productName) {
		// Cuts at the first ASCII digit: "Gold100" gives "Gold", a name without digits is returned
		// whole, and a leading digit gives "".
		char[] cs = productName.toCharArray();
		int start = cs.length;
		for (int i = 0; i < cs.length; i++) {
			char c = cs[i];
			if ('0' <= c && c <= '9') {
				start = i;
				break;
			}
		}
		return productName.substring(0, start);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(buttonBack)) {
			getActivity().onBackPressed();
		} else if (v.equals(buttonPay)) {

			DataCache cache = DataCache.getInstance();
			int platformId = cache.paymentParams.platformId;
			String orderResponse = cache.paymentParams.orderResponse;

			try {
				// An id matching no branch does nothing, and any JSON error in a branch is only
				// printed.
				if (platformId == 200) {
					JSONObject json = new JSONObject(orderResponse);
					JSONObject paymentParams = json.getJSONObject("paymentParams");
					String payInfo = paymentParams.getString("source");

					PayTask payTask = new PayTask(getActivity(), new PayTask.OnPayListener() {
						@Override
						public void onPaySuccess(Context context,
								String resultStatus, String resultInfo,
								String tradeInfo) {
							((MyFragmentActivity) getActivity()).startFragment(new PaymentOkFragment());
						}

						@Override
						public void onPayFailed(Context context,
								String resultStatus, String resultInfo,
								String tradeInfo) {
							Toast.makeText(getActivity(), resultInfo, Toast.LENGTH_SHORT).show();
						}
					});
					payTask.pay(payInfo);

				} else if (platformId == 220) {

					JSONObject json = new JSONObject(orderResponse);
					JSONObject paymentParams = json.getJSONObject("paymentParams");
					String unionMobilePayImprestSubmit = paymentParams.getString("unionMobilePayImprestSubmit");

					// getBytes uses the platform default charset.
					byte[] to_upomp = unionMobilePayImprestSubmit.getBytes();
					Bundle bundle = new Bundle();
					bundle.putByteArray("xml", to_upomp);
					bundle.putString("action_cmd", "cmd_pay_plugin");
					bundle.putBoolean("test", false);
					PluginHelper.LaunchPlugin(getActivity(), upompHandler, bundle);

				} else if (platformId == 197) {

					JSONObject json = new JSONObject(orderResponse);
					JSONObject paymentParams = json.getJSONObject("paymentParams");
					String tradeNo = paymentParams.getString("trade_no");

					Intent intent = new Intent();
					intent.putExtra("tradeNo", tradeNo);
					intent.putExtra("payType", 9);
					intent.setClass(getActivity(), UmpayActivity.class);
					// Request code 197 must match the check in onActivityResult.
					startActivityForResult(intent, 197);
				} else if (platformId == 171) {
					((MyFragmentActivity) getActivity()).startFragment(new PayWebViewFragment());
				} else if (platformId == 188) {
					((MyFragmentActivity) getActivity()).startFragment(new PayWebViewFragment());
				} else if (platformId == 196) {

					JSONObject json = new JSONObject(orderResponse);
					JSONObject paymentParams = json.getJSONObject("paymentParams");

					PayReq req = new PayReq();
					req.appId = paymentParams.getString("appid");
					req.partnerId = paymentParams.getString("partnerid");
					req.prepayId = paymentParams.getString("prepayid");
					req.nonceStr = paymentParams.getString("noncestr");
					req.timeStamp = paymentParams.getString("timestamp");
					// Fixed value, unlike the other fields, which all come from the server
					// response.
					req.packageValue = "Sign=WXPay";
					req.sign = paymentParams.getString("sign");

					IWXAPI wxApi = WXAPIFactory.createWXAPI(getActivity(), paymentParams.getString("appid"));
					wxApi.registerApp(req.appId);
					// The request is sent only when the app is installed and supports the API, and
					// its result arrives later through WxPayResultReceiver.
					if (!wxApi.isWXAppInstalled()) {
						Toast.makeText(getActivity(), "您尚未安装微信，请安装后再试", Toast.LENGTH_SHORT).show();
					} else if (!wxApi.isWXAppSupportAPI()) {
						Toast.makeText(getActivity(), "您的微信版本过低，请升级微信后再试", Toast.LENGTH_SHORT).show();
					} else {
						wxApi.sendReq(req);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 197 with result code 88888 is handled; any other result, and a null data
		// intent, never reach the lookup.
		if (requestCode == 197 && resultCode == 88888) {
			String umpResultCode = data.getStringExtra("umpResultCode");
			if ("0000".equals(umpResultCode)) {
				((MyFragmentActivity) getActivity()).startFragment(new PaymentOkFragment());
			} else {
				String umpResultMessage = data.getStringExtra("umpResultMessage");
				Toast.makeText(getActivity(), umpResultMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * 接受银联客户端返回的参数
	 */
	private Handler upompHandler = new Handler() {
		// Messages with a null obj are ignored, and any decoding or parsing error is only printed.
		public void handleMessage(Message msg) {
			try {
				// 处理client的返回结果
				if (msg.obj != null) {
					byte[] xml = (byte[]) msg.obj;
					// The reply bytes are decoded as UTF-8 before parsing.
					String xmlStr = new String(xml, "utf-8");

					// 解析XML
					SAXParserFactory factory = SAXParserFactory.newInstance();
					// 需识别命名空间，处理器才能取得元素的 localName
					factory.setNamespaceAware(true);
					try {
						// Turns off external general and parameter entities; a parser that rejects
						// either feature keeps its defaults and parsing still goes ahead.
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (Exception ignored) {
						// 解析器不支持这些特性时沿用默认设置
					}
					SAXParser parser = factory.newSAXParser();
					UpompXmlHandler handler = new UpompXmlHandler();
					InputSource inputSource = new InputSource(new StringReader(xmlStr));
					parser.parse(inputSource, handler);

					// 响应码
					String respCode = handler.respCode;

					if ("0000".equals(respCode)) {
						((MyFragmentActivity) getActivity()).startFragment(new PaymentOkFragment());
					} else {
						Toast.makeText(getActivity(), handler.respDesc, Toast.LENGTH_SHORT).show();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * Remembers the name of the element currently open and stores its text when it is respCode or
	 * respDesc, leaving each field null if that element never appears.
	 */
	private class UpompXmlHandler extends DefaultHandler {

		private String localName;
		public String respCode;
		public String respDesc;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			this.localName = localName;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			String valueString = String.valueOf(ch, start, length);
			if ("respCode".equals(localName)) {
				respCode = valueString;
			} else if ("respDesc".equals(localName)) {
				respDesc = valueString;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Clearing the name keeps text between elements, such as whitespace after a closing
			// respCode tag, from overwriting the stored values.
			this.localName = null;
		}

	}

}
