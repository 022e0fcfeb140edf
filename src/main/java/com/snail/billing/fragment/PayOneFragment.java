/*
 * Shows the face-value cards that can be bought for the current account and starts the order for
 * the one the user picks. onActivityCreated sends the cards and captcha requests together, and
 * onHttpCallback fills the list and reveals the captcha when the server asks for it. A tap on a
 * row's button calls onClickButton, which writes the choice into DataCache.paymentParams. It then
 * either pays at once or first queries the area and pays from that callback. A successful pay
 * response is stored as orderResponse, which PayWebViewFragment later parses, and OrderFragment is
 * opened.
 */
package com.snail.billing.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.android.util.ResUtil;
import com.snail.billing.DataCache;
import com.snail.billing.fragment.view.CardsAdapter;
import com.snail.billing.json.JsonArea;
import com.snail.billing.json.JsonBase;
import com.snail.billing.json.JsonCards;
import com.snail.billing.session.CaptchaSession;
import com.snail.billing.session.CardsSession;
import com.snail.billing.session.PayOneSession;
import com.snail.billing.session.QueryAreaSession;

/**
 * 单个卡以及区域
 */
public class PayOneFragment extends Fragment implements View.OnClickListener, CardsAdapter.OnClickButtonListener, OnHttpCallbackListener {

	private TextView textTitle;
	private View buttonBack;

	private View layout; // 面板
	private TextView textAccount; // 账号
	private EditText inputCaptcha; // 验证码
	private ImageButton imageCaptcha; // 图片验证码

	private ListView listView;

	private CardsSession cardsSession; // 请求面值卡信息
	private CaptchaSession captchaSession; // 请求验证码
	private QueryAreaSession queryAreaSession; // 查询区域
	private PayOneSession paySession; // 支付

	/**
	 * Parsed cards response; onClickButton indexes into its card list, so it has to be set before
	 * any row button can be pressed.
	 */
	private JsonCards jsonCards;
	/**
	 * Row index of the last pressed card button, used to pick the card that gets cached for
	 * payment.
	 */
	private int cardsPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(ResUtil.getLayoutId("snailbilling_pay_one_activity"), container, false);

		// 标题
		textTitle = (TextView) root.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		textTitle.setText(DataCache.getInstance().paymentParams.platformName);

		// 返回按钮
		buttonBack = root.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);

		// 主体
		layout = root.findViewById(ResUtil.getViewId("snailbilling_pay_one_layout"));
		// Kept hidden until a cards response with code "1" and a non-null card list arrives, so an
		// empty or failed screen shows no panel.
		layout.setVisibility(View.GONE);

		// 当前账号
		textAccount = (TextView) root.findViewById(ResUtil.getViewId("snailbilling_pay_one_text_account"));

		// 验证码
		inputCaptcha = (EditText) root.findViewById(ResUtil.getViewId("snailbilling_pay_one_input_captcha"));
		// Both captcha views stay hidden unless the captcha session reports that a captcha is in
		// use; while hidden, the input text stays "" and that is what gets cached.
		inputCaptcha.setVisibility(View.GONE);
		imageCaptcha = (ImageButton) root.findViewById(ResUtil.getViewId("snailbilling_pay_one_image_captcha"));
		imageCaptcha.setVisibility(View.GONE);
		imageCaptcha.setOnClickListener(this);

		// 列表
		listView = (ListView) root.findViewById(ResUtil.getViewId("snailbilling_pay_one_list_view"));

		return root;
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Starts the screen's first round trip; everything visible after this depends on
		// onHttpCallback.
		requestCards();
	};

	@Override
	public void onClick(View v) {
		if (v.equals(buttonBack)) {
			getActivity().onBackPressed();
		} else if (v.equals(imageCaptcha)) {
			requestCaptcha();
		}
	}

	/**
	 * 请求卡
	 */
	private void requestCards() {
		HttpApp httpApp = ((MyFragmentActivity) getActivity()).getHttpApp();
		cardsSession = new CardsSession();
		captchaSession = new CaptchaSession(0);
		// Registers this fragment on the activity's HttpApp before each request, so the responses
		// come back to onHttpCallback here.
		httpApp.setOnHttpCallbackListener(this);
		// Both sessions go out in one call, and the callback can receive them together in its
		// varargs array.
		httpApp.request(cardsSession, captchaSession);
	}

	/**
	 * 请求验证码
	 */
	private void requestCaptcha() {
		HttpApp httpApp = ((MyFragmentActivity) getActivity()).getHttpApp();
		// Replacing the field means only the newest captcha session matches in onHttpCallback, and
		// its uuid is the one cached as random at payment time.
		captchaSession = new CaptchaSession(0);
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
		// The area query passes false, and its failure branch calls dialogDismiss itself;
		// requestPay passes true for the request that ends the chain.
		httpApp.setProgressDismiss(false);
		httpApp.request(queryAreaSession);
	}

	/**
	 * 请求支付
	 */
	private void requestPay() {
		HttpApp httpApp = ((MyFragmentActivity) getActivity()).getHttpApp();
		paySession = new PayOneSession();
		httpApp.setOnHttpCallbackListener(this);
		httpApp.setProgressDismiss(true);
		httpApp.request(paySession);
	}

	@Override
	public void onHttpCallback(HttpSession... httpSessions) {
		// Each session is matched by equals against the field holding the latest request of that
		// kind, and sessions that match none of them are ignored.
		for (HttpSession httpSession : httpSessions) {
			if (httpSession.equals(cardsSession)) {
				jsonCards = new JsonCards((String) cardsSession.getResponseData());
				if (!jsonCards.getCode().equals("1")) {
					Toast.makeText(getActivity(), jsonCards.getMessage(), Toast.LENGTH_SHORT).show();
					// This return leaves the whole callback, so a session after the cards session
					// in the same batch (such as the captcha session) is not handled.
					return;
				}
				if (jsonCards.getCards() == null) {
					Toast.makeText(getActivity(), "没有面值卡信息", Toast.LENGTH_SHORT).show();
					return;
				}
				textAccount.setText("账号: " + DataCache.getInstance().importParams.account);
				CardsAdapter adapter = new CardsAdapter(getActivity(), jsonCards);
				adapter.setOnClickButtonListener(this);
				listView.setAdapter(adapter);

				layout.setVisibility(View.VISIBLE);
			} else if (httpSession.equals(captchaSession)) {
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
					// On area success the area id and name are cached first, so they are in
					// DataCache when the chained pay request is built.
					requestPay();
				} else { // 失败
					((MyFragmentActivity) getActivity()).getHttpApp().dialogDismiss();
					Toast.makeText(getActivity(), jsonArea.getMessage(), Toast.LENGTH_SHORT).show();
				}
			} else if (httpSession.equals(paySession)) {
				JsonBase jsonBase = new JsonBase((String) paySession.getResponseData());
				if (jsonBase.getCode().equals("1")) { // 成功
					// The raw JSON is kept whole, because PayWebViewFragment reads payUrl and
					// paymentParams out of it.
					DataCache.getInstance().paymentParams.orderResponse = (String) paySession.getResponseData();
					((MyFragmentActivity) getActivity()).startFragment(new OrderFragment());
				} else { // 失败
					Toast.makeText(getActivity(), jsonBase.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onClickButton(int position, View v) {
		cardsPosition = position;
		// Read at click time, so it is "" whenever the captcha was never shown.
		String strCaptcha = inputCaptcha.getText().toString(); // 验证码
		JsonCards.Card card = jsonCards.getCards().get(cardsPosition);
		DataCache dataCache = DataCache.getInstance();
		dataCache.paymentParams.card = card; // 缓存面值卡信息
		dataCache.paymentParams.captchaValue = strCaptcha; // 缓存验证码
		dataCache.paymentParams.random = captchaSession.getUuid(); // 缓存数据
		// "1" pays directly and "2" queries the area first; any other value does nothing on the
		// click.
		if (dataCache.importParams.imprestDestination.equals("1")) {
			requestPay();
		} else if (dataCache.importParams.imprestDestination.equals("2")) { // 先查询区域再支付
			requestArea();
		}
	}

}
