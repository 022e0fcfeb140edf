/*
 * Lets the user redeem a card by number and password for the current account. On start it only
 * requests a captcha, whose image and input appear if the server uses one. Tapping the image
 * fetches a new captcha. The pay button checks the fields, caches them with the captcha uuid in
 * DataCache.paymentParams, and then pays directly or after an area query, as the import
 * destination says. A pay response with code "1" opens PaymentOkFragment, which shows the cached
 * card number.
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.net.HttpSession;
import com.android.net.OnHttpCallbackListener;
import com.android.net.impl.HttpApp;
import com.android.os.MyFragmentActivity;
import com.android.util.AlertUtil;
import com.android.util.ResUtil;
import com.snail.billing.DataCache;
import com.snail.billing.json.JsonArea;
import com.snail.billing.json.JsonBase;
import com.snail.billing.session.CaptchaSession;
import com.snail.billing.session.PaySnailCardSession;
import com.snail.billing.session.QueryAreaSession;

/**
 * 蜗牛卡
 */
public class PaySnailCardFragment extends Fragment implements View.OnClickListener, OnHttpCallbackListener {

	private TextView textTitle;
	private View buttonBack;

	private TextView textAccount; // 当前账号
	private EditText inputCard; // 卡号
	private EditText inputPassword; // 密码
	private EditText inputCaptcha; // 验证码
	private ImageButton imageCaptcha; // 验证码图片
	private View buttonPay; // 充值按钮

	private CaptchaSession captchaSession; // 请求验证码
	private QueryAreaSession queryAreaSession; // 查询区域
	private PaySnailCardSession paySession; // 支付

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(ResUtil.getLayoutId("snailbilling_pay_snail_card_activity"), container, false);

		// 标题
		textTitle = (TextView) root.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		textTitle.setText(DataCache.getInstance().paymentParams.platformName);

		// 返回按钮
		buttonBack = root.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);

		// 当前账号
		textAccount = (TextView) root.findViewById(ResUtil.getViewId("snailbilling_snail_card_text_account"));
		// Unlike the face-value card screen, the account is shown at once, since this form needs
		// no server data before it can be filled in.
		textAccount.setText("账号: " + DataCache.getInstance().importParams.account);
		// 卡号输入框
		inputCard = (EditText) root.findViewById(ResUtil.getViewId("snailbilling_snail_card_input_card"));
		// 密码输入框
		inputPassword = (EditText) root.findViewById(ResUtil.getViewId("snailbilling_snail_card_input_password"));
		// 验证码输入框
		inputCaptcha = (EditText) root.findViewById(ResUtil.getViewId("snailbilling_snail_card_input_captcha"));
		// The captcha views start hidden and are shown only by a captcha response that reports a
		// captcha is in use.
		inputCaptcha.setVisibility(View.GONE);
		// 验证码图片
		imageCaptcha = (ImageButton) root.findViewById(ResUtil.getViewId("snailbilling_snail_card_image_captcha"));
		imageCaptcha.setVisibility(View.GONE);
		imageCaptcha.setOnClickListener(this);
		// 充值按钮
		buttonPay = root.findViewById(ResUtil.getViewId("snailbilling_snail_card_button_pay"));
		buttonPay.setOnClickListener(this);

		return root;
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Only a captcha is requested on start; the card and password come from the user.
		requestCaptcha();
	};

	@Override
	public void onClick(View v) {
		if (v.equals(buttonBack)) {
			getActivity().onBackPressed();
		} else if (v.equals(imageCaptcha)) {
			requestCaptcha();
		} else if (v.equals(buttonPay)) {
			String strCard = inputCard.getText().toString(); // 卡号
			String strPassword = inputPassword.getText().toString(); // 密码
			String strCaptcha = inputCaptcha.getText().toString(); // 验证码
			// Only card number and password are checked for emptiness; the captcha field is not,
			// because it may be hidden and therefore legitimately "".
			if (TextUtils.isEmpty(strCard)) {
				AlertUtil.show(getActivity(), "请输入卡号");
			} else if (TextUtils.isEmpty(strPassword)) {
				AlertUtil.show(getActivity(), "请输入密码");
			} else {
				DataCache dataCache = DataCache.getInstance();
				// The values go into the shared DataCache before any request starts, since
				// requestPay and requestArea build their sessions with no arguments.
				dataCache.paymentParams.cardNo = strCard; // 缓存卡号
				dataCache.paymentParams.cardPassword = strPassword; // 缓存密码
				dataCache.paymentParams.captchaValue = strCaptcha; // 缓存验证码
				// Takes the uuid of the most recent captcha session, so tapping the image for a
				// new captcha also changes the random value sent with payment.
				dataCache.paymentParams.random = captchaSession.getUuid(); // 缓存数据
				// "1" pays directly and "2" looks up the area first; any other destination leaves
				// the click without effect.
				if (dataCache.importParams.imprestDestination.equals("1")) {
					requestPay();
				} else if (dataCache.importParams.imprestDestination.equals("2")) { // 先查询区域再支付
					requestArea();
				}
			}
		}
	}

	/**
	 * 请求验证码
	 */
	private void requestCaptcha() {
		HttpApp httpApp = ((MyFragmentActivity) getActivity()).getHttpApp();
		// Each request replaces the field, so only the newest captcha response is matched in
		// onHttpCallback.
		captchaSession = new CaptchaSession(1);
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(captchaSession);
	}

	/**
	 * 请求区域信息
	 */
	private void requestArea() {
		HttpApp httpApp = ((MyFragmentActivity) getActivity()).getHttpApp();
		queryAreaSession = new QueryAreaSession();
		httpApp.setOnHttpCallbackListener(this);
		// False here and true in requestPay; the area failure branch dismisses the dialog itself.
		httpApp.setProgressDismiss(false);
		httpApp.request(queryAreaSession);
	}

	/**
	 * 请求支付
	 */
	private void requestPay() {
		HttpApp httpApp = ((MyFragmentActivity) getActivity()).getHttpApp();
		paySession = new PaySnailCardSession();
		httpApp.setOnHttpCallbackListener(this);
		httpApp.setProgressDismiss(true);
		httpApp.request(paySession);
	}

	@Override
	public void onHttpCallback(HttpSession... httpSessions) {
		for (HttpSession httpSession : httpSessions) {
			// Sessions are matched by equals against the current fields; a response from a
			// replaced session matches none and is ignored.
			if (httpSession.equals(captchaSession)) {
				if (captchaSession.isUseCaptcha()) {
					Bitmap bitmap = (Bitmap) captchaSession.getResponseData();
					imageCaptcha.setImageBitmap(bitmap);
					inputCaptcha.setVisibility(View.VISIBLE);
					imageCaptcha.setVisibility(View.VISIBLE);
				}
			} else if (httpSession.equals(queryAreaSession)) {
				JsonArea jsonArea = new JsonArea((String) queryAreaSession.getResponseData());
				if (jsonArea.getCode().equals("1")) { // 成功
					DataCache.getInstance().paymentParams.areaId = jsonArea.getAreaId();
					DataCache.getInstance().paymentParams.areaName = jsonArea.getAreaName();
					// The area id and name are cached before this call so the pay session built
					// next can use them.
					requestPay();
				} else { // 失败
					((MyFragmentActivity) getActivity()).getHttpApp().dialogDismiss();
					Toast.makeText(getActivity(), jsonArea.getMessage(), Toast.LENGTH_SHORT).show();
				}
			} else if (httpSession.equals(paySession)) {
				JsonBase jsonBase = new JsonBase((String) paySession.getResponseData());
				if (jsonBase.getCode().equals("1")) { // 成功
					((MyFragmentActivity) getActivity()).startFragment(new PaymentOkFragment());
				} else { // 失败
					Toast.makeText(getActivity(), jsonBase.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}
