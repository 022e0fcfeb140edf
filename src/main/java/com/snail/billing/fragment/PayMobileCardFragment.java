/*
 * Runs a phone-card payment screen: it loads the card denominations together with a captcha and
 * shows them as a list. A press on a list button stores the card details in DataCache and starts
 * the payment. Requests go through the activity's shared HttpApp with this fragment as listener,
 * and onHttpCallback routes each reply by comparing it with the stored session fields. When
 * importParams.imprestDestination is "2", an area query runs first and its result fills
 * paymentParams.areaId and areaName before requestPay; for "1" the payment is sent directly. A
 * successful payment with msgcode "200" opens PaymentOkFragment.
 */
package com.snail.billing.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.net.HttpSession;
import com.android.net.OnHttpCallbackListener;
import com.android.net.impl.HttpApp;
import com.android.os.MyFragmentActivity;
import com.android.util.AlertUtil;
import com.android.util.ResUtil;
import com.snail.billing.DataCache;
import com.snail.billing.fragment.view.CardsAdapter;
import com.snail.billing.json.JsonArea;
import com.snail.billing.json.JsonBase;
import com.snail.billing.json.JsonCards;
import com.snail.billing.session.CaptchaSession;
import com.snail.billing.session.CardsSession;
import com.snail.billing.session.PayMobileCardSession;
import com.snail.billing.session.QueryAreaSession;
import com.snail.billing.util.MobileCardConst;

import org.json.JSONObject;

public class PayMobileCardFragment extends Fragment implements View.OnClickListener, CardsAdapter.OnClickButtonListener, OnHttpCallbackListener {
	private View buttonBack;
	private TextView textTitle;
	/**
	 * Hidden in onCreateView and only made visible after a successful denominations reply with a
	 * non-null card list.
	 */
	private View layout;
	private TextView textAccount;
	private EditText inputCard;
	private EditText inputPassword;
	/**
	 * The captcha box and its image stay hidden unless the captcha reply reports that a captcha is
	 * in use.
	 */
	private EditText inputCaptcha;
	private ImageButton imageCaptcha;
	private ListView listView;
	
	/**
	 * Set from the denominations reply; onClickButton indexes its card list by the pressed row, so
	 * a button press depends on this reply having arrived.
	 */
	private JsonCards jsonCards;
	/**
	 * Row of the last pressed list button, used to pick the card from jsonCards.
	 */
	private int cardsPosition;
	
	// 请求
	private CardsSession cardsSession;
	/**
	 * Replaced on each captcha refresh; its uuid is sent as paymentParams.random.
	 */
	private CaptchaSession captchaSession;
	private QueryAreaSession queryAreaSession;
	private PayMobileCardSession paySession;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResUtil.getLayoutId("snailbilling_pay_mobile_card_activity"), container, false);
		
		textTitle = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		textTitle.setText(DataCache.getInstance().paymentParams.platformName);
		buttonBack = view.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);
		
		layout = view.findViewById(ResUtil.getViewId("snailbilling_pay_mobile_card_layout"));
		layout.setVisibility(View.GONE);
		textAccount = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_pay_mobile_card_text_account"));
		
		inputCard = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_pay_mobile_card_input_card"));
		inputPassword = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_pay_mobile_card_input_password"));
		inputCaptcha = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_pay_mobile_card_input_captcha"));
		inputCaptcha.setVisibility(View.GONE);
		imageCaptcha = (ImageButton) view.findViewById(ResUtil.getViewId("snailbilling_pay_mobile_card_image_captcha"));
		imageCaptcha.setVisibility(View.GONE);
		imageCaptcha.setOnClickListener(this);
		listView = (ListView) view.findViewById(ResUtil.getViewId("snailbilling_pay_mobile_card_list_view"));
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Loading starts here, once the host activity exists, because requestCards needs
		// getActivity() to reach the shared HttpApp.
		requestCards();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(buttonBack)) {
			getActivity().onBackPressed();
		} else if (v.equals(imageCaptcha)) {
			requestCaptcha();
		}
	}
	
	/**
	 * 请求面值卡
	 */
	private void requestCards() {
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		cardsSession = new CardsSession();
		captchaSession = new CaptchaSession(0);
		httpApp.setOnHttpCallbackListener(this);
		// Both sessions are sent in one call; onHttpCallback takes a varargs list and handles each
		// entry it is given.
		httpApp.request(cardsSession, captchaSession);
	}
	
	/**
	 * 请求验证码
	 */
	private void requestCaptcha() {
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		// The new CaptchaSession replaces the old one, so replies from the previous captcha
		// session no longer match captchaSession.
		captchaSession = new CaptchaSession(0);
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(captchaSession);
	}
	
	/**
	 * 请求地区
	 */
	private void requestArea() {
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		queryAreaSession = new QueryAreaSession();
		httpApp.setOnHttpCallbackListener(this);
		// Turns off progress dismissal for this request; the area reply handler then either chains
		// into requestPay or calls dialogDismiss itself on failure.
		httpApp.setProgressDismiss(false);
		httpApp.request(queryAreaSession);
	}
	
	/**
	 * 请求支付 
	 */
	private void requestPay() {
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		paySession = new PayMobileCardSession();
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(paySession);
	}
	
	@Override
	public void onHttpCallback(HttpSession... httpSessions) {
		for (HttpSession session : httpSessions) {
			// 面值卡
			if (session.equals(cardsSession)) {
				jsonCards = new JsonCards((String) cardsSession.getResponseData());
				// A return here ends the whole loop, so when the code is not "1" or the card list
				// is null, any later reply in the same callback is skipped.
				if (!jsonCards.getCode().equals("1")) {
					Toast.makeText(getActivity(), jsonCards.getMessage(), Toast.LENGTH_SHORT).show();
					return;
				} else {
					if (jsonCards.getCards() == null) {
						Toast.makeText(getActivity(), "没有面值卡信息", Toast.LENGTH_SHORT).show();
						return;
					}
					
					textAccount.setText("账号: " + DataCache.getInstance().importParams.account);
					
					CardsAdapter adapter = new CardsAdapter(getActivity(), jsonCards);
					adapter.setOnClickButtonListener(this);
					listView.setAdapter(adapter);
					
					layout.setVisibility(View.VISIBLE);
				}
			}
			// 验证码
			else if (session.equals(captchaSession)) {
				// The image is only shown when isUseCaptcha is true; otherwise both captcha views
				// stay hidden and strCaptcha stays empty.
				if (captchaSession.isUseCaptcha()) {
					Bitmap bitmap = (Bitmap) captchaSession.getResponseData();
					imageCaptcha.setImageBitmap(bitmap);
					inputCaptcha.setVisibility(View.VISIBLE);
					imageCaptcha.setVisibility(View.VISIBLE);
				}
			} else if (session.equals(queryAreaSession)) {
				JsonArea jsonArea = new JsonArea((String) queryAreaSession.getResponseData());
				// On code "1" the area fields are stored in DataCache before requestPay, which
				// builds the payment session without arguments.
				if (jsonArea.getCode().equals("1")) {
					DataCache.getInstance().paymentParams.areaId = jsonArea.getAreaId();
					DataCache.getInstance().paymentParams.areaName = jsonArea.getAreaName();
					
					// 发起卡支付
					requestPay();
				} else {
					// 隐藏Dialog
					((MyFragmentActivity)getActivity()).getHttpApp().dialogDismiss();
					Toast.makeText(getActivity(), jsonArea.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
			// 支付
			else if (session.equals(paySession)) {
				JsonBase result = new JsonBase((String) paySession.getResponseData());
				// Code "1" leads to a second check, on paymentParams.msgcode in the same response:
				// "200" opens PaymentOkFragment, a code found in MobileCardConst.ErrorMap shows
				// its mapped text, and any other code shows a generic failure toast.
				if (result.getCode().equals("1")) {
					try {
						JSONObject paymentParams = new JSONObject((String) paySession.getResponseData()).getJSONObject("paymentParams");
						String msgcode = paymentParams.getString("msgcode");
						
						// 支付成功
						if ("200".equals(msgcode)) {
							((MyFragmentActivity)getActivity()).startFragment(new PaymentOkFragment());
						} else {
							// 支付不成功
							if (MobileCardConst.ErrorMap.containsKey(msgcode)) {
								Toast.makeText(getActivity(), MobileCardConst.ErrorMap.get(msgcode), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getActivity(), "支付失败", Toast.LENGTH_SHORT).show();
							}
						}
					} catch (Exception e) {}
				} else {
					Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onClickButton(int position, View v) {
		cardsPosition = position;
		
		String strCard = inputCard.getText().toString();
		String strPassword = inputPassword.getText().toString();
		String strCaptcha = inputCaptcha.getText().toString();
		
		// Card number and password are required; the captcha is not checked and may be empty.
		if (TextUtils.isEmpty(strCard)) {
			AlertUtil.show(getActivity(), "请输入卡号");
			return;
		} else if (TextUtils.isEmpty(strPassword)) {
			AlertUtil.show(getActivity(), "请输入密码");
			return;
		} else {
			// The row position indexes jsonCards directly, so the adapter rows must follow the
			// order of getCards().
			JsonCards.Card card = jsonCards.getCards().get(cardsPosition);
			
			DataCache cache = DataCache.getInstance();
			cache.paymentParams.card = card;
			cache.paymentParams.captchaValue = strCaptcha;
			cache.paymentParams.cardNo = strCard;
			cache.paymentParams.cardPassword = strPassword;
			// Uses the uuid of the most recent captcha request.
			cache.paymentParams.random = captchaSession.getUuid();
			
			// 充值
			if (cache.importParams.imprestDestination.equals("1")) {
				requestPay();
			}
			// 充点
			else if (cache.importParams.imprestDestination.equals("2")) {
				requestArea();
			}
		}
	}

}
