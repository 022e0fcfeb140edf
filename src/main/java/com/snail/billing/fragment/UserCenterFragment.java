/*
 * Shows the user-center screen for the account named in DataCache's import params. Each time the
 * screen resumes, it logs that account in again with its saved credentials, and the menu layout
 * appears only after that login succeeds. The mobile, email and password buttons store the chosen
 * action in validateInfoState and then request validation info. The shared onHttpCallback tells
 * the two responses apart by comparing each with the last session sent. It then uses the stored
 * state either to show an alert with a masked mobile or email, or to open the binding or password
 * screen. Both responses copy any non-empty session id into DataCache.
 */
package com.snail.billing.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.net.HttpSession;
import com.android.net.OnHttpCallbackListener;
import com.android.net.impl.HttpApp;
import com.android.os.MyFragmentActivity;
import com.android.util.AlertUtil;
import com.android.util.ResUtil;
import com.snail.billing.DataCache;
import com.snail.billing.json.JsonGeneralLogin;
import com.snail.billing.json.JsonValidateInfo;
import com.snail.billing.session.GeneralLoginSession;
import com.snail.billing.session.ValidateInfoSession;
import com.snail.billing.util.AccountJson;
import com.snail.billing.util.AccountJsonArray;
import com.snail.billing.util.AccountManager;

public class UserCenterFragment extends Fragment implements View.OnClickListener, OnHttpCallbackListener {
	
	private TextView textTitle;
	private TextView textAccount;
	
	private View buttonBack;
	private View buttonMobile;
	private View buttonEmail;
	private View buttonPwd;
	private View buttonChange;
	private View buttonQuestion;
	private View buttonPhone;
	
	/**
	 * Starts hidden and is made visible only by a successful login response, so the menu actions
	 * cannot be used before login.
	 */
	private View layout;
	
	/**
	 * The last sessions sent; onHttpCallback compares incoming sessions against these to tell
	 * which request finished.
	 */
	private GeneralLoginSession generalLoginSession;
	private ValidateInfoSession validateInfoSession;
	
	/**
	 * 1 means mobile, 2 means email and 3 means password; onClick sets it before each validation
	 * request because the response handler reads it later.
	 */
	private int validateInfoState;
	
	/**
	 * The saved entry matched in requestGeneralLogin; the password branch of onHttpCallback later
	 * reads its account, type and pwd.
	 */
	private AccountJson accountJson;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because a fragment returns its view for the framework to attach.
		View view = inflater.inflate(ResUtil.getLayoutId("snailbilling_user_center_activity"), container, false);
		textTitle = (TextView)view.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		textTitle.setText(ResUtil.getString("snailbilling_user_center_title"));
		buttonBack = view.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);
		layout = view.findViewById(ResUtil.getViewId("snailbilling_user_center_layout"));
		layout.setVisibility(View.GONE);
		textAccount = (TextView)view.findViewById(ResUtil.getViewId("snailbilling_user_center_text_account"));
		// Written once at creation, so the label does not change while this view exists.
		textAccount.setText("当前账号：" + DataCache.getInstance().importParams.account);
		
		buttonMobile = view.findViewById(ResUtil.getViewId("snailbilling_user_center_mobile"));
		buttonEmail = view.findViewById(ResUtil.getViewId("snailbilling_user_center_email"));
		buttonPwd = view.findViewById(ResUtil.getViewId("snailbilling_user_center_password"));
		buttonChange = view.findViewById(ResUtil.getViewId("snailbilling_user_center_change"));
		buttonQuestion = view.findViewById(ResUtil.getViewId("snailbilling_user_center_question"));
		buttonPhone = view.findViewById(ResUtil.getViewId("snailbilling_user_center_phone"));
		
		buttonMobile.setOnClickListener(this);
		buttonEmail.setOnClickListener(this);
		buttonPwd.setOnClickListener(this);
		buttonChange.setOnClickListener(this);
		buttonQuestion.setOnClickListener(this);
		buttonPhone.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume runs on first display and again on return from each screen opened here, so the
		// login is repeated and the credentials are re-read every time.
		requestGeneralLogin();
	}

	@Override
	public void onClick(View v) {
		// View does not override equals, so each branch is an identity test against the stored
		// button.
		if (v.equals(buttonBack)) {
			getActivity().onBackPressed();
		}
		else if (v.equals(buttonMobile)) {
			// The state must be set before the request, because the callback reads it only when
			// the response arrives.
			validateInfoState = 1;
			requestValidateInfo();
		}
		else if (v.equals(buttonEmail)) {
			validateInfoState = 2;
			requestValidateInfo();
		}
		else if (v.equals(buttonPwd)) {
			validateInfoState = 3;
			requestValidateInfo();
		}
		else if (v.equals(buttonChange)) {
			((MyFragmentActivity)getActivity()).startFragment(new LoginFragment());
		}
		else if (v.equals(buttonQuestion)) {
			((MyFragmentActivity)getActivity()).startFragment(new WorkMainFragment());
		}
		else if (v.equals(buttonPhone)) {
			((MyFragmentActivity)getActivity()).startFragment(new PhoneFragment());
		}
	}
	
	/**
	 * 自动登录
	 */
	private void requestGeneralLogin() {
		// The host activity must be a MyFragmentActivity, because the shared HttpApp is taken from
		// it.
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		// The saved entry of the signed-in account (importParams.account), read again on each
		// login so a changed password is used.
		for (AccountJson saved : new AccountJsonArray(AccountManager.getAccount()).getList())
			if (saved.getAccount().equals(DataCache.getInstance().importParams.account))
				accountJson = saved;
		// When several saved entries share the account name, the last match in the list is used.
		generalLoginSession = new GeneralLoginSession(accountJson.getAccount(), accountJson.getPwd());
		// The listener is set again before every request, so the shared HttpApp reports back here
		// even if another screen registered itself in between.
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(generalLoginSession);
	}
	
	/**
	 * 用户信息及安全校验
	 */
	private void requestValidateInfo() {
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		validateInfoSession = new ValidateInfoSession();
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(validateInfoSession);
	}

	@Override
	public void onHttpCallback(HttpSession... params) {
		for (HttpSession httpSession : params) {
			if (httpSession.equals(generalLoginSession)) { // 自动登录 *****************************
				JsonGeneralLogin jsonGeneralLogin = new JsonGeneralLogin((String)generalLoginSession.getResponseData());
				// The session id is stored whenever it is non-empty, even when the code shows
				// failure.
				if (!TextUtils.isEmpty(jsonGeneralLogin.getSessionId())) {
					DataCache.getInstance().importParams.sessionId = jsonGeneralLogin.getSessionId();
				}
				// Code "1" means success, but success without a session id is still reported to
				// the user as a login failure.
				if (jsonGeneralLogin.getCode().equals("1")) {
					if (!TextUtils.isEmpty(jsonGeneralLogin.getSessionId())) {
						layout.setVisibility(View.VISIBLE);
						DataCache.getInstance().importParams.aid = jsonGeneralLogin.getAid();
					}
					else {
						Toast.makeText(getActivity(), "登录失败", Toast.LENGTH_SHORT).show();
					}
				}
				else {
					// Any code other than "1" shows the server's own message.
					Toast.makeText(getActivity(), jsonGeneralLogin.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
			else if (httpSession.equals(validateInfoSession)) {
				JsonValidateInfo jsonValidateInfo = new JsonValidateInfo((String)validateInfoSession.getResponseData());
				if (!TextUtils.isEmpty(jsonValidateInfo.getSessionId())) {
					DataCache.getInstance().importParams.sessionId = jsonValidateInfo.getSessionId();
				}
				if (jsonValidateInfo.getCode().equals("1")) {
					if (validateInfoState == 1) {
						// When isMobileAuthed is "1", an alert with the masked number replaces the
						// bind screen.
						if (jsonValidateInfo.getIsMobileAuthed().equals("1")) {
							AlertUtil.show(getActivity(), "账号已绑定过" + showMobile(jsonValidateInfo.getMobile()) + "手机");
						}
						else {
							((MyFragmentActivity)getActivity()).startFragment(new MobileBindFragment());
						}
					}
					else if (validateInfoState == 2) {
						if (jsonValidateInfo.getIsEmailAuthed().equals("1")) {
							AlertUtil.show(getActivity(), "账号已绑定过" + showEmail(jsonValidateInfo.getEmail()) + "邮箱");
						}
						else {
							((MyFragmentActivity)getActivity()).startFragment(new EmailBindFragment());
						}
					}
					else if (validateInfoState == 3) {
						// A password change needs at least one of mobile or email to be bound.
						if (!jsonValidateInfo.getIsMobileAuthed().equals("1") && !jsonValidateInfo.getIsEmailAuthed().equals("1")) {
							AlertUtil.show(getActivity(), "请先绑定手机或邮箱再修改密码");
						}
						else {
							PasswordFragment passwordFragment = new PasswordFragment();
							Bundle bundle = new Bundle();
							bundle.putString("account", accountJson.getAccount());
							// Type "1" accounts get MODIFY_PWD_RANDOM along with the stored pwd;
							// every other type gets MODIFY_PWD without a pwd.
							if (accountJson.getType().equals("1")) {
								bundle.putInt("state", PasswordFragment.MODIFY_PWD_RANDOM);
								bundle.putString("pwd", accountJson.getPwd());
							}
							else {
								bundle.putInt("state", PasswordFragment.MODIFY_PWD);
							}
							passwordFragment.setArguments(bundle);
							((MyFragmentActivity)getActivity()).startFragment(passwordFragment);
						}
					}
				}
				else {
					Toast.makeText(getActivity(), jsonValidateInfo.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Keeps the first three and last three characters and stars the rest; "13812345678" (length
	 * 11) stars indices 3 to 7, giving "138*****678". A value of six characters or fewer is
	 * returned unmasked, and an empty or null value gives "".
	 */
	private String showMobile(String mobile) {
		if (!TextUtils.isEmpty(mobile)) {
			StringBuilder builder = new StringBuilder();
			char[] chars = mobile.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				if (i >= 3 && i <= chars.length - 4) {
					builder.append("*");
				}
				else {
					builder.append(chars[i]);
				}
			}
			return builder.toString();
		}
		return "";
	}
	
	private String showEmail(String email) {
		if (!TextUtils.isEmpty(email)) {
			String []strs = email.split("@");
			StringBuilder builder = new StringBuilder();
			char[] chars = strs[0].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				if (i < 3) {
					builder.append(chars[i]);
				}
				else {
					builder.append("*");
				}
			}
			builder.append("@");
			builder.append(strs[1]);
			return builder.toString();
		}
		return "";
	}
}
