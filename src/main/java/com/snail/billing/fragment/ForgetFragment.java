/*
 * Walks a user through password recovery. button1 looks up whether the account has a bound mobile
 * and a bound email with one batched request. The callback then shows the step-two layout with the
 * bound options and preselects one through showType, which records the choice in type. The user
 * asks for an SMS code or an email token for the stored account, and button2 passes the account,
 * the entered code and a recovery state to PasswordFragment.
 */
package com.snail.billing.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.net.HttpSession;
import com.android.net.OnHttpCallbackListener;
import com.android.net.impl.HttpApp;
import com.android.os.MyFragmentActivity;
import com.android.util.AlertUtil;
import com.android.util.ResUtil;
import com.snail.billing.json.JsonBase;
import com.snail.billing.json.JsonPassportEmail;
import com.snail.billing.json.JsonPassportMobile;
import com.snail.billing.session.PassportEmailSession;
import com.snail.billing.session.PassportMobileSession;
import com.snail.billing.session.SendEmailTokenSession;
import com.snail.billing.session.SendSmsCodeSession;
import com.snail.billing.util.BillingUtil;

public class ForgetFragment extends Fragment implements View.OnClickListener, OnHttpCallbackListener {

	private TextView textTitle;
	private View buttonBack;
	private EditText inputAccount;
	private View button1;
	/**
	 * Stays hidden until a lookup shows the account is bound to a mobile number or an email.
	 */
	private View layout;
	private View layoutMobile;
	private View layoutMobile2;
	private View layoutMobile3;
	private ImageView imageMobile;
	private TextView textMobile;
	private View buttonMobile;
	private EditText inputMobile;
	private View layoutEmail;
	private View layoutEmail2;
	private View layoutEmail3;
	private ImageView imageEmail;
	private TextView textEmail;
	private View buttonEmail;
	private EditText inputEmail;
	private View button2;

	private PassportMobileSession passportMobileSession;
	private PassportEmailSession passportEmailSession;
	private SendSmsCodeSession sendSmsCodeSession;
	private SendEmailTokenSession sendEmailTokenSession;
	
	/**
	 * A Java array's equals compares identity, so the callback only recognises the lookup if it
	 * receives this same array object.
	 */
	private HttpSession[] passportSessions; 
	
	/**
	 * Set only when the lookup is sent. The SMS and email requests and PasswordFragment all use
	 * this value, not the current input text.
	 */
	private String account;
	/**
	 * 0 selects mobile and 1 selects email. It starts at 0 before showType is ever called.
	 */
	private int type;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ResUtil.getLayoutId("snailbilling_forget_activity"), container, false);
		
		// title
		textTitle = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		textTitle.setText(ResUtil.getString("snailbilling_forget_title"));
		
		buttonBack = view.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);
		
		// step1
		inputAccount = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_forget_input_account"));
		
		button1 = view.findViewById(ResUtil.getViewId("snailbilling_forget_button1"));
		button1.setOnClickListener(this);
		
		// step2
		layout = view.findViewById(ResUtil.getViewId("snailbilling_forget_layout"));
		layout.setVisibility(View.GONE);
		
		layoutMobile = view.findViewById(ResUtil.getViewId("snailbilling_forget_layout_mobile"));

		layoutMobile2 = view.findViewById(ResUtil.getViewId("snailbilling_forget_layout_mobile2"));
		layoutMobile2.setOnClickListener(this);
		
		layoutMobile3 = view.findViewById(ResUtil.getViewId("snailbilling_forget_layout_mobile3"));
		
		imageMobile = (ImageView) view.findViewById(ResUtil.getViewId("snailbilling_forget_image_mobile"));
		
		textMobile = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_forget_text_mobile"));
		
		buttonMobile = view.findViewById(ResUtil.getViewId("snailbilling_forget_button_mobile"));
		buttonMobile.setOnClickListener(this);
		
		inputMobile = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_forget_input_captcha_mobile"));
		
		layoutEmail = view.findViewById(ResUtil.getViewId("snailbilling_forget_layout_email"));
		
		layoutEmail2 = view.findViewById(ResUtil.getViewId("snailbilling_forget_layout_email2"));
		layoutEmail2.setOnClickListener(this);
		
		layoutEmail3 = view.findViewById(ResUtil.getViewId("snailbilling_forget_layout_email3"));
		
		imageEmail = (ImageView) view.findViewById(ResUtil.getViewId("snailbilling_forget_image_email"));
		
		textEmail = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_forget_text_email"));
		
		buttonEmail = view.findViewById(ResUtil.getViewId("snailbilling_forget_button_email"));
		buttonEmail.setOnClickListener(this);
		
		inputEmail = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_forget_input_captcha_email"));
		
		button2 = view.findViewById(ResUtil.getViewId("snailbilling_forget_button2"));
		button2.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(buttonBack)) {
			getActivity().onBackPressed();
		} else if (v.equals(button1)) {
			if (BillingUtil.isNetworkAvailable()) {
				// This local shadows the field, which requestPassportMobile sets afterwards.
				String account = inputAccount.getText().toString();
				if (TextUtils.isEmpty(account)) {
					AlertUtil.show(getActivity(), "请输入通行证账号");
				} else {
					requestPassportMobile(account);
				}
			}
		} else if (v.equals(layoutMobile2)) {
			showType(0);
		} else if (v.equals(layoutEmail2)) {
			showType(1);
		} else if (v.equals(buttonMobile)) {
			requestSendSmsCode();
		} else if (v.equals(buttonEmail)) {
			requestSendEmailToken();
		} else if (v.equals(button2)) {
			// Reads the code box of the option that is currently selected.
			String captcha = null;
			if (type == 0) {
				captcha = inputMobile.getText().toString();
			} else if (type == 1) {
				captcha = inputEmail.getText().toString();
			}
			
			if (TextUtils.isEmpty(captcha)) {
				AlertUtil.show(getActivity(), "请输入验证码");
			} else {
				PasswordFragment fragment = new PasswordFragment();
				
				Bundle args = new Bundle();
				
				// The recovery state follows the selected option, and the account passed along is
				// the one stored at lookup time.
				if (type == 0) {
					args.putInt("state", PasswordFragment.FORGET_PWD_MOBILE);
				} else if (type == 1) {
					args.putInt("state", PasswordFragment.FORGET_PWD_EMAIL);
				}
				args.putString("account", account);
				args.putString("captcha", captcha);
				
				fragment.setArguments(args);
				
				((MyFragmentActivity)getActivity()).startFragment(fragment);
			}
		}
	}


	/**
	 * Both lookups are sent together as one array, so a single callback carries both responses.
	 */
	private void requestPassportMobile(String account) {
		this.account = account;
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();

		passportMobileSession = new PassportMobileSession(account);
		passportEmailSession = new PassportEmailSession(account);
		passportSessions = new HttpSession[] {passportMobileSession, passportEmailSession};
		
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(passportSessions);
	}
	
	/**
	 * Uses the account stored by the lookup, so a lookup must have run first.
	 */
	private void requestSendSmsCode() {
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();

		sendSmsCodeSession = new SendSmsCodeSession(account);
		
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(sendSmsCodeSession);
	}
	
	private void requestSendEmailToken() {
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();

		sendEmailTokenSession = new SendEmailTokenSession(account);
		
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(sendEmailTokenSession);
	}
	
	@Override
	public void onHttpCallback(HttpSession... sessions) {
		if (sessions.equals(passportSessions)) {
			JsonPassportMobile jsonPassportMobile = new JsonPassportMobile((String) passportMobileSession.getResponseData());
			JsonPassportEmail jsonPassportEmail = new JsonPassportEmail((String) passportEmailSession.getResponseData());
			
			// Problems are reported in this order: a failed mobile lookup first, then a failed
			// email lookup, then neither option bound. The step-two layout is revealed only when
			// none of these applies.
			if (!jsonPassportMobile.getCode().equals("1")) {
				Toast.makeText(getActivity(), jsonPassportMobile.getMessage(), Toast.LENGTH_SHORT).show();
			} else if (!jsonPassportEmail.getCode().equals("1")) {
				Toast.makeText(getActivity(), jsonPassportEmail.getMessage(), Toast.LENGTH_SHORT).show();
			} else if (jsonPassportMobile.getBindState().equals("0") 
					&& jsonPassportEmail.getBindState().equals("0")) {
				Toast.makeText(getActivity(), "账号未绑定手机或邮箱，无法使用密码找回。", Toast.LENGTH_SHORT).show();
			} else {
				// isSelect gives mobile priority. With both bound states "1", type ends at 0. With
				// mobile "0" and email "1", the mobile block is hidden and type becomes 1.
				boolean isSelect = false;
				if (jsonPassportMobile.getBindState().equals("1")) {
					textMobile.setText("绑定的手机号码为：" + jsonPassportMobile.getMobile());
					isSelect = true;
					showType(0);
				} else {
					layoutMobile.setVisibility(View.GONE);
				}
				
				if (jsonPassportEmail.getBindState().equals("1")) {
					textEmail.setText("绑定的邮箱为：" + jsonPassportEmail.getEmail());
					if (!isSelect) {
						showType(1);
					}
				} else {
					layoutEmail.setVisibility(View.GONE);
				}
				
				// Locking the input keeps the shown account equal to the stored field that later
				// requests use.
				inputAccount.setEnabled(false);
				layout.setVisibility(View.VISIBLE);
			}
		} else {
			// SMS and email token responses only show the server message.
			for (HttpSession session : sessions) {
				if (session.equals(sendSmsCodeSession)) {
					JsonBase result = new JsonBase((String) sendSmsCodeSession.getResponseData());
					Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
				} else if (session.equals(sendEmailTokenSession)) {
					JsonBase result = new JsonBase((String) sendEmailTokenSession.getResponseData());
					Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Marks the chosen option, shows its input area, and clears and hides the other option's code
	 * box so an old code there is not sent.
	 */
	private void showType(int type) {
		this.type = type;
		
		if (type == 0) {
			imageMobile.setImageResource(ResUtil.getDrawableId("snailbilling_check_on"));
			layoutMobile3.setVisibility(View.VISIBLE);
			
			imageEmail.setImageResource(ResUtil.getDrawableId("snailbilling_check_off"));
			inputEmail.setText("");
			layoutEmail3.setVisibility(View.GONE);
		} else if (type == 1) {
			imageMobile.setImageResource(ResUtil.getDrawableId("snailbilling_check_off"));
			inputMobile.setText("");
			layoutMobile3.setVisibility(View.GONE);
			
			imageEmail.setImageResource(ResUtil.getDrawableId("snailbilling_check_on"));
			layoutEmail3.setVisibility(View.VISIBLE);
		}
	}

}
