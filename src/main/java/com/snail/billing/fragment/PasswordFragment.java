/*
 * Drives one password form that either changes a password or finishes a password reset, with the
 * mode chosen by the "state" fragment argument. onCreateView reads the mode and the account from
 * the arguments, plus the old password or the captcha where the mode needs one, and shapes the
 * form to match. onClick validates the typed passwords and sends at most one of three requests
 * through the activity's shared HttpApp. onHttpCallback matches each reply against the stored
 * session fields, updates the saved account and leaves the screen on success. The fields account,
 * oldPwd, pwd and captcha carry data from the form step to the request and reply steps.
 */
package com.snail.billing.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.net.HttpSession;
import com.android.net.OnHttpCallbackListener;
import com.android.net.impl.HttpApp;
import com.android.os.MyFragmentActivity;
import com.android.util.AlertUtil;
import com.android.util.ResUtil;
import com.snail.billing.DataCache;
import com.snail.billing.json.JsonBase;
import com.snail.billing.json.JsonUpdatePwd;
import com.snail.billing.session.ResetPasswordEmailSession;
import com.snail.billing.session.ResetPasswordSession;
import com.snail.billing.session.UpdatePwdSession;
import com.snail.billing.util.AccountManager;
import com.snail.billing.util.BillingUtil;

public class PasswordFragment extends Fragment implements View.OnClickListener, OnHttpCallbackListener {
	/** 修改密码 */
	public static final byte MODIFY_PWD = 0;
	/** 修改密码, 旧密码由参数传入 */
	public static final byte MODIFY_PWD_RANDOM = 1;
	/** 用手机找回密码 */
	public static final byte FORGET_PWD_MOBILE = 2;
	/** 用邮箱验证码找回密码 */
	public static final byte FORGET_PWD_EMAIL = 3;
	
	private TextView textTitle;
	private View buttonBack;
	/**
	 * Container of the old-password row; it is hidden in every mode except MODIFY_PWD, so
	 * inputOldPwd is only read in that mode.
	 */
	private View oldPwdLayout;
	private View button;
	private EditText inputAccount;
	private EditText inputOldPwd;
	private EditText inputPwd1;
	private EditText inputPwd2;
	
	/** 状态 */
	private int state;
	
	// 数据
	/** 当前账号名 */
	private String account;
	/** 旧密码 */
	private String oldPwd;
	/** 新密码 */
	private String pwd;
	/** 用于验证找回密码是否有效的验证码 */
	private String captcha;
	
	/** 修改密码的请求 */
	private UpdatePwdSession updatePwdSession;
	/**
	 * Like updatePwdSession, these are kept so onHttpCallback can tell which request a reply
	 * belongs to.
	 */
	private ResetPasswordEmailSession resetPasswordEmailSession;
	private ResetPasswordSession resetPasswordSession;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments() must be set before the view is built; a missing "state" reads as 0 from
		// the Bundle, which is MODIFY_PWD.
		state = getArguments().getInt("state");
		account = getArguments().getString("account");
		
		View view = inflater.inflate(ResUtil.getLayoutId("snailbilling_password_activity"), container, false);
		
		textTitle = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		if (state == MODIFY_PWD) {
			textTitle.setText(ResUtil.getString("snailbilling_password_title"));
		} else if (state == MODIFY_PWD_RANDOM) {
			// In MODIFY_PWD_RANDOM the old password comes from the "pwd" argument instead of the
			// form, which is why its row is hidden below.
			oldPwd = getArguments().getString("pwd");
			
			textTitle.setText(ResUtil.getString("snailbilling_password_title"));
		} else if (state == FORGET_PWD_MOBILE || state == FORGET_PWD_EMAIL) {
			// Both reset modes send this captcha along with the new password, so it must be
			// present in the arguments for those modes.
			captcha = getArguments().getString("captcha");
			
			textTitle.setText(ResUtil.getString("snailbilling_forget_title"));
		}
		
		buttonBack = view.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);
		
		inputAccount = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_password_input_account"));
		inputAccount.setText(account);
		// Requests use the account field, not this text, so the box is only shown and kept
		// read-only.
		inputAccount.setEnabled(false);
		
		oldPwdLayout = view.findViewById(ResUtil.getViewId("snailbilling_password_layout_old_pwd"));
		// Each mode other than MODIFY_PWD gets its proof, the old password or a captcha, from the
		// arguments rather than from the form.
		if (state == MODIFY_PWD_RANDOM || state == FORGET_PWD_MOBILE || state == FORGET_PWD_EMAIL) {
			oldPwdLayout.setVisibility(View.GONE);
		}
		
		inputOldPwd = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_password_input_old_pwd"));
		inputPwd1 = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_password_input_pwd1"));
		inputPwd2 = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_password_input_pwd2"));
		
		button = view.findViewById(ResUtil.getViewId("snailbilling_password_button"));
		button.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.equals(buttonBack)) {
			getActivity().onBackPressed();
		} else if (v.equals(button)) {
			// 旧密码
			if (state == MODIFY_PWD) {
				// Only MODIFY_PWD reads the old password from the form; in MODIFY_PWD_RANDOM
				// oldPwd keeps the value read in onCreateView.
				oldPwd = inputOldPwd.getText().toString();
				if (TextUtils.isEmpty(oldPwd)) {
					AlertUtil.show(getActivity(), "输入旧密码");
					return;
				}
			}
			// 新密码
			pwd = inputPwd1.getText().toString();
			if (TextUtils.isEmpty(pwd)) {
				AlertUtil.show(getActivity(), "请输入新密码");
			} else {
				String pwd2 = inputPwd2.getText().toString();
				if (TextUtils.isEmpty(pwd2)) {
					AlertUtil.show(getActivity(), "请确认新密码");
				} else if (!TextUtils.equals(pwd, pwd2)) {
					AlertUtil.show(getActivity(), "两次输入密码不一致");
				} else if (pwd.length() < 6) {
					AlertUtil.show(getActivity(), "密码必须6位以上");
				} else if (!BillingUtil.validatePwd(pwd)) {
					AlertUtil.show(getActivity(), "密码不符合规范");
				} else {
					// 改密码
					if (this.state == MODIFY_PWD || this.state == MODIFY_PWD_RANDOM) {
						requestUpdatePwd();
					} else if (this.state == FORGET_PWD_MOBILE) {
						requestResetPassword();
					} else if (this.state == FORGET_PWD_EMAIL) {
						requestResetPasswordEmail();
					}
				}
			}
		}
	}
	
	private void requestUpdatePwd() {
		// Casts the host, so this fragment must live in a MyFragmentActivity; the listener is set
		// before each request so that the shared HttpApp reports back to this fragment.
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		updatePwdSession = new UpdatePwdSession(oldPwd, pwd);
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(updatePwdSession);
	}
	
	private void requestResetPassword() {
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		resetPasswordSession = new ResetPasswordSession(account, captcha, pwd);
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(resetPasswordSession);
	}
	
	private void requestResetPasswordEmail() {
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		resetPasswordEmailSession = new ResetPasswordEmailSession(account, captcha, pwd);
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(resetPasswordEmailSession);
	}

	@Override
	public void onHttpCallback(HttpSession... httpSessions) {
		// Replies are told apart by comparing them with the stored session fields, so a field only
		// matches after its request method has created it.
		for (HttpSession session : httpSessions) {
			// 修改密码
			if (session.equals(updatePwdSession)) {
				JsonUpdatePwd jsonUpdatePwd = new JsonUpdatePwd((String) updatePwdSession.getResponseData());
				// 更新数据
				if (!TextUtils.isEmpty(jsonUpdatePwd.getSessionId())) {
					DataCache.getInstance().importParams.sessionId = jsonUpdatePwd.getSessionId();
				}
				// Code "1" means success: the saved entry for the account gets the new password,
				// and the OK button of the dialog leaves the screen.
				if (jsonUpdatePwd.getCode().equals("1")) {
					// 更新记录的密码
					AccountManager.putAccount(account, pwd, "0");
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("密码已经修改");
					builder.setPositiveButton(ResUtil.getString("android_net_ok"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getActivity().onBackPressed();
						}
					});
					builder.show();
				} else {
					// Failure text prefers the error message and falls back to the general
					// message.
					if (!TextUtils.isEmpty(jsonUpdatePwd.getErrorMsg())) {
						Toast.makeText(getActivity(), jsonUpdatePwd.getErrorMsg(), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), jsonUpdatePwd.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
			// 用手机找回密码
			else if (session.equals(resetPasswordSession)) {
				JsonBase jsonBase = new JsonBase((String) resetPasswordSession.getResponseData());
				// Reset replies show the server message in every case; only code "1" goes further.
				Toast.makeText(getActivity(), jsonBase.getMessage(), Toast.LENGTH_SHORT).show();
				// On success the saved password for the account is set to an empty string. One
				// back-stack entry is then popped and onBackPressed leaves the current screen too,
				// so two screens close.
				if (jsonBase.getCode().equals("1")) {
					// 更新记录的密码
					AccountManager.putAccount(account, "", "0");
					
					// 弹出二次根Fragment
					getActivity().getSupportFragmentManager().popBackStack();
					// 退出修改密码页面
					getActivity().onBackPressed();
				}
			}
			// 用邮箱找回密码
			else if (session.equals(resetPasswordEmailSession)) {
				// Handled the same way as the mobile reset reply, for the email request.
				JsonBase jsonBase = new JsonBase((String) resetPasswordEmailSession.getResponseData());
				Toast.makeText(getActivity(), jsonBase.getMessage(), Toast.LENGTH_SHORT).show();
				if (jsonBase.getCode().equals("1")) {
					// 更新记录的密码
					AccountManager.putAccount(account, "", "0");
					
					// 弹出二次根Fragment
					getActivity().getSupportFragmentManager().popBackStack();
					// 退出修改密码页面
					getActivity().onBackPressed();
				}
			}
		}
	}
	
}
