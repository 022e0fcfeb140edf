/*
 * Shows a payment-method selection screen and starts the payment for the method the user picks.
 * When the activity is created, it requests the list of platforms with a StatePaymentSession,
 * fills the ListView from the parsed JsonState and reveals the layout. Tapping a row records its
 * position, and the pay button stores that platform in a new PaymentParams in DataCache and sends
 * a PaymentSession. Both responses come back through onHttpCallback, which tells them apart by
 * comparing each one with the stored session fields, and on code "1" it hands the order data to a
 * handler chosen by platform id. Payment results arrive through PayTask listeners,
 * WxPayResultReceiver or upompHandler, and a success opens PaymentOkFragment.
 */
package com.snail.billing.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.pay.PayTask;
import com.android.net.HttpSession;
import com.android.net.OnHttpCallbackListener;
import com.android.net.impl.HttpApp;
import com.android.os.MyFragmentActivity;
import com.android.util.AlertUtil;
import com.android.util.ResUtil;
import com.snail.billing.DataCache;
import com.snail.billing.PaymentConst;
import com.snail.billing.PaymentParams;
import com.snail.billing.json.JsonBase;
import com.snail.billing.json.JsonState;
import com.snail.billing.session.PaymentSession;
import com.snail.billing.session.StatePaymentSession;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.upomp.lthj.util.PluginHelper;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Acts as its own click, row-click and HTTP callback listener, so both network requests report
 * back to the same onHttpCallback.
 */
public class StatePaymentFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, OnHttpCallbackListener {

	private View layout;
	private TextView textTitle;
	private View buttonBack;
	private TextView textAccount;
	private TextView textProduct;
	private TextView textPrice;
	private ListView listView;
	private SimpleAdapter adapter;
	private WxPayResultReceiver wxPayResultReceiver;
	private TextView textPrice2;
	private View buttonPay;
	
	private StatePaymentSession stateSession;
	/**
	 * Rows built by createAdapter; MyAdapter.getView reads this outer field rather than the
	 * adapter's own copy, so the two must stay the same list.
	 */
	private List<Map<String, Object>> data;
	private PaymentSession paymentSession;
	
	/**
	 * Replaced by each state response; onClick and createAdapter both read getIndexes() from it,
	 * so row i always means the platform keyed by getIndexes()[i].
	 */
	private JsonState jsonState;
	/**
	 * -1 means no row is chosen yet; onClick refuses to pay until onItemClick overwrites it.
	 */
	private int position = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResUtil.getLayoutId("snailbilling_payment_state_activity"), container, false);
		
		textTitle = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		textTitle.setText("选择支付方式");
		buttonBack = view.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);
		
		layout = view.findViewById(ResUtil.getViewId("snailbilling_payment_state_layout"));
		// Stays hidden until a state response with a non-null platform map arrives.
		layout.setVisibility(View.GONE);
		
		textAccount = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_payment_state_text_account"));
		textAccount.setText("账号：" + DataCache.getInstance().importParams.account);
		textProduct = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_payment_state_text_produce"));
		textProduct.setText("购买：" + DataCache.getInstance().importParams.productName);
		textPrice = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_payment_state_text_price"));
		textPrice.setText(Html.fromHtml("<span>金额：<font color=\"#ff363f\">￥" + new BigDecimal(DataCache.getInstance().importParams.price) + "</font>元</span>"));
		
		listView = (ListView) view.findViewById(ResUtil.getViewId("snailbilling_payment_state_list_view"));
		listView.setOnItemClickListener(this);
		
		textPrice2 = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_payment_state_text_price2"));
		textPrice2.setText(Html.fromHtml("<span>你需支付的RMB金额：\t<font color=\"#ff363f\">￥" + new BigDecimal(DataCache.getInstance().importParams.price) + "\t</font>元</span>"));
		buttonPay = view.findViewById(ResUtil.getViewId("snailbilling_payment_state_button_pay"));
		buttonPay.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs once the activity is attached, because requestPayState casts getActivity() to
		// MyFragmentActivity to get its HttpApp.
		requestPayState();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// register once; the receiver stays until onDestroy
		if (wxPayResultReceiver == null) {
			wxPayResultReceiver = new WxPayResultReceiver();
			IntentFilter intentFilter = new IntentFilter("com.snail.billing.wxpay_result_receiver");
			getActivity().registerReceiver(wxPayResultReceiver, intentFilter);
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		// Unregisters from the activity that onStart registered with.
		if (wxPayResultReceiver != null) {
			getActivity().unregisterReceiver(wxPayResultReceiver);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(buttonBack)) {
			getActivity().onBackPressed();
		} else if (v.equals(buttonPay)) {
			if (position == -1) {
				AlertUtil.show(getActivity(), "请选择支付方式");
			} else {
				// Maps the row position back to a platform key through the same getIndexes() order
				// that createAdapter used; parseInt throws if the platform id is not numeric.
				String index = jsonState.getIndexes()[position];
				int platformId = Integer.parseInt(jsonState.getPlatforms().get(index).getPlatformId());
				String platformName = jsonState.getPlatforms().get(index).getName();
				// A fresh PaymentParams replaces any left from an earlier attempt; onHttpCallback
				// later reads platformId from it to pick a branch.
				DataCache.getInstance().paymentParams = new PaymentParams();
				DataCache.getInstance().paymentParams.platformId = platformId;
				DataCache.getInstance().paymentParams.platformName = platformName;
				requestPayment();
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		this.position = position;
		// Sets check_on on the child whose index equals position and check_off on every other
		// laid-out child.
		for (int i = 0; i < parent.getChildCount(); i++) {
			ViewGroup child = (ViewGroup) parent.getChildAt(i);
			ImageView imageView = (ImageView) child.findViewById(ResUtil.getViewId("snailbilling_state_image_check"));
			if (position == i) {
				imageView.setImageResource(ResUtil.getDrawableId("snailbilling_check_on"));
			} else {
				imageView.setImageResource(ResUtil.getDrawableId("snailbilling_check_off"));
			}
		}
	}
	
	private void requestPayState() {
		HttpApp httpApp = ((MyFragmentActivity) getActivity()).getHttpApp();
		stateSession = new StatePaymentSession();
		// Points the activity's HttpApp callback at this fragment before each request;
		// requestPayment does the same.
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(stateSession);
	}
	
	private void requestPayment() {
		HttpApp httpApp = ((MyFragmentActivity) getActivity()).getHttpApp();
		paymentSession = new PaymentSession();
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(paymentSession);
	}
	
	@Override
	public void onHttpCallback(HttpSession... session) {
		for (HttpSession httpSession : session) {
			// Routes by identity with the stored session fields, so a session that matches neither
			// is ignored.
			if (httpSession.equals(stateSession)) {
				String json = (String) stateSession.getResponseData();
				jsonState = new JsonState(json);
				// jsonState is never null right after construction; the real guard is the platform
				// map, and without it the list stays empty and the layout stays hidden.
				if (jsonState != null && jsonState.getPlatforms() != null) {
					listView.setAdapter(createAdapter());
					layout.setVisibility(View.VISIBLE);
				}
			} else if (httpSession.equals(paymentSession)) {
				String json = (String) paymentSession.getResponseData();
				JsonBase jsonBase = new JsonBase(json);
				// Only code "1" continues; any other code just shows the server message as a
				// toast.
				if (jsonBase.getCode().equals("1")) {
					try {
						JSONObject jo = new JSONObject(json);
						// Defaults to "" when there is no "data" key; the 600, 602 and 603
						// branches then fail in new JSONObject("") and end in the catch below.
						String orderResponse = "";
						if (jo.has("data")) {
							orderResponse = jo.getString("data");
						}
						DataCache.getInstance().paymentParams.orderResponse = orderResponse;
						int platformId = DataCache.getInstance().paymentParams.platformId;
						// This branch passes paymentParams.source to PayTask; success opens
						// PaymentOkFragment and failure shows the memo text.
						if (platformId == 600) { // 支付宝
							jo = new JSONObject(orderResponse);
							JSONObject paymentParams = jo.getJSONObject("paymentParams");
							String source = paymentParams.getString("source");
							new PayTask(getActivity(), new PayTask.OnPayListener() {
								@Override
								public void onPaySuccess(Context context, String resultStatus, String memo, String result) {
									((MyFragmentActivity) getActivity()).startFragment(new PaymentOkFragment());
								}
								@Override
								public void onPayFailed(Context context, String resultStatus, String memo, String result) {
									Toast.makeText(getActivity(), memo, Toast.LENGTH_SHORT).show();
								}
							}).pay(source);
						} else if (platformId == 601) {
							((MyFragmentActivity) getActivity()).startFragment(new PayWebViewFragment());
						} else if (platformId == 603) {
							// This branch passes the unionMobilePayImprestSubmit string to the
							// plugin as default-charset bytes under "xml", with cmd_pay_plugin and
							// test=false; the plugin's reply reaches upompHandler.
							jo = new JSONObject(orderResponse);
							JSONObject paymentParams = jo.getJSONObject("paymentParams");
							byte[] to_upomp = paymentParams.getString("unionMobilePayImprestSubmit").getBytes();
							Bundle data = new Bundle();
							data.putByteArray("xml", to_upomp);
							data.putString("action_cmd", "cmd_pay_plugin");
							data.putBoolean("test", false);
							PluginHelper.LaunchPlugin(getActivity(), upompHandler, data);
						} else if (platformId == 602) {
							// Builds a PayReq from the response fields; only packageValue is a
							// fixed literal rather than read from the response.
							jo = new JSONObject(orderResponse);
							JSONObject paymentParams = jo.getJSONObject("paymentParams");
							
							PayReq request = new PayReq();
							request.appId = paymentParams.getString("appid");
							request.partnerId = paymentParams.getString("partnerid");
							request.prepayId = paymentParams.getString("prepayid");
							request.nonceStr = paymentParams.getString("noncestr");
							request.timeStamp = paymentParams.getString("timestamp");
							request.packageValue = "Sign=WXPay";
							request.sign = paymentParams.getString("sign");
							
							// The API is created and registered before the checks; if the app is
							// missing or its API is unsupported, a toast is shown and no request
							// is sent.
							IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), paymentParams.getString("appid"));
							api.registerApp(request.appId);
							
							if (!api.isWXAppInstalled()) {
								Toast.makeText(getActivity(), "您尚未安装微信，请安装后再试", Toast.LENGTH_SHORT).show();
							} else if (!api.isWXAppSupportAPI()) {
								Toast.makeText(getActivity(), "您的微信版本过低，请升级微信后再试", Toast.LENGTH_SHORT).show();
							} else {
								api.sendReq(request);
							}
						}
					} catch (Exception e) {
						// Any JSON parse error or missing key in any branch ends here, with only a
						// stack trace and no message to the user.
						e.printStackTrace();
					}
				} else {
					Toast.makeText(getActivity(), jsonBase.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	private SimpleAdapter createAdapter() {
		// Rebuilds the rows on every state response, in getIndexes() order, which is the order
		// onClick relies on.
		data = new ArrayList<Map<String, Object>>();
		for (String index : jsonState.getIndexes()) {
			JsonState.Platform platform = jsonState.getPlatforms().get(index);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(MyAdapter.TEXT, platform.getName());
			// Left empty, so getView hides the second text line for every row.
			map.put(MyAdapter.TEXT2, "");
			// Looks up the drawable named by PaymentConst.IMAGE for this platform id; a result of
			// 0 falls back to snailpay_icon_empty.
			int imageId = ResUtil.getDrawableId(PaymentConst.IMAGE.get(platform.getPlatformId()));
			if (imageId == 0) {
				imageId = ResUtil.getDrawableId("snailpay_icon_empty");
			}
			map.put(MyAdapter.IMAGE, imageId);
			data.add(map);
		}
		int resource = ResUtil.getLayoutId("snailbilling_payment_state_item");
		// IMAGE is not in from, so SimpleAdapter does not bind it and getView sets the icon
		// itself.
		String[] from = new String[] { MyAdapter.TEXT, MyAdapter.TEXT2 };
		int[] to = new int[] { ResUtil.getViewId("snailbilling_state_text"), ResUtil.getViewId("snailbilling_state_text2") };
		adapter = new MyAdapter(getActivity(), data, resource, from, to);
		return adapter;
	}
	
	// 微信支付结果广播
	class WxPayResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra defaults to -2 and counts as failure; only 0 opens
			// PaymentOkFragment.
			int result = intent.getIntExtra("wxcode", -2);
			if (result == 0) {
				((MyFragmentActivity) getActivity()).startFragment(new PaymentOkFragment());
			} else {
				Toast.makeText(getActivity(), "支付失败", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Extends SimpleAdapter to set the row icon from either a resource id or a file path, and to
	 * hide an empty second line.
	 */
	private class MyAdapter extends SimpleAdapter {
		public MyAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		private static final String TEXT = "text";
		private static final String TEXT2 = "text2";
		private static final String IMAGE = "image";
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			ImageView imageView = (ImageView) view.findViewById(ResUtil.getViewId("snailbilling_state_image"));
			// An Integer is used as a resource id and a String as a file path; decodeFile returns
			// null for an unreadable file, which leaves the image empty.
			Object object = data.get(position).get(MyAdapter.IMAGE);
			if (object != null) {
				if (object instanceof Integer) {
					int imageId = (Integer) object;
					imageView.setImageResource(imageId);
				} else if (object instanceof String) {
					String imagePath = (String) object;
					Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
					imageView.setImageBitmap(bitmap);
				}
			}
			String text2 = (String) data.get(position).get(MyAdapter.TEXT2);
			// Only hides the view and never shows it again here, so a recycled row keeps text2
			// hidden.
			if (TextUtils.isEmpty(text2)) {
				view.findViewById(ResUtil.getViewId("snailbilling_state_text2")).setVisibility(View.GONE);
			}
			return view;
		}
		
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment; a
	 * message with a null obj is ignored.
	 */
	private Handler upompHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.obj != null) {
					byte[] resp_xml = (byte[]) msg.obj;
					// The plugin reply is treated as UTF-8 XML and parsed with UpompXmlHandler to
					// pull out respCode and respDesc.
					String xml = new String(resp_xml, "utf-8");
					// namespace-aware, so that the handler is given each element's localName
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true);
					SAXParser saxParser = factory.newSAXParser();
					UpompXmlHandler handler = new UpompXmlHandler();
					saxParser.parse(new InputSource(new StringReader(xml)), handler);
					// Only respCode "0000" opens PaymentOkFragment; otherwise respDesc is shown,
					// and it is null if the element was absent.
					if ("0000".equals(handler.respCode)) {
						((MyFragmentActivity) getActivity()).startFragment(new PaymentOkFragment());
					} else {
						Toast.makeText(getActivity(), handler.respDesc, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Records the text of the respCode and respDesc elements by tracking which element the parser
	 * is currently inside.
	 */
	private class UpompXmlHandler extends DefaultHandler {
		
		private String localName;
		
		public String respCode;
		public String respDesc;

		// external entities are never loaded
		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			this.localName = localName;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// SAX may deliver one element's text in several chunks; each call overwrites the
			// field, so only the last chunk is kept.
			String value = String.valueOf(ch, start, length);
			if ("respCode".equals(localName)) {
				respCode = value;
			} else if ("respDesc".equals(localName)) {
				respDesc = value;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Clearing the name keeps text that follows a closing tag from being assigned to
			// respCode or respDesc.
			this.localName = null;
		}
		
	}

}
