/*
 * Binds an email address in two steps. button1 sends the typed email with phase "1" and no code,
 * and button2 sends the email saved in the first step with phase "2" and the typed captcha. Both
 * requests go through requestEmailAuth, which makes this fragment the HttpApp callback listener.
 * onHttpCallback shows the server message, stores any returned session id in DataCache, and leaves
 * the screen only after a successful second step.
 */
package com.snail.billing.fragment;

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
import com.snail.billing.json.JsonEmailAuth;
import com.snail.billing.session.EmailAuthSession;
import com.snail.billing.util.BillingUtil;

public class EmailBindFragment extends Fragment implements View.OnClickListener, OnHttpCallbackListener {

	private TextView textTitle;
	private View buttonBack;
	private EditText inputEmail;
	private View button1;
	private EditText inputCaptcha;
	private View button2;
	
	private EmailAuthSession emailAuthSession;
	
	/**
	 * Only button1 sets email, so editing the field after step one does not change the address
	 * sent in step two. A null captcha marks that the last request was step one.
	 */
	private String email;
	private String captcha;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ResUtil.getLayoutId("snailbilling_email_bind_activity"), container, false);
		
		textTitle = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		textTitle.setText(ResUtil.getString("snailbilling_bind_title_email"));
		
		buttonBack = view.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);
		
		inputEmail = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_email_bind_input_email"));
		
		button1 = view.findViewById(ResUtil.getViewId("snailbilling_email_bind_button1"));
		button1.setOnClickListener(this);
		
		inputCaptcha = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_email_bind_input_captcha"));
		
		button2 = view.findViewById(ResUtil.getViewId("snailbilling_email_bind_button2"));
		button2.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.equals(buttonBack)) {
			getActivity().onBackPressed();
		} else if (v.equals(button1)) {
			if (BillingUtil.isNetworkAvailable()) {
				email = inputEmail.getText().toString();
				// Clearing captcha stops a successful step-one response from closing the screen.
				captcha = null;
				
				if (!BillingUtil.isValidateEmail(email)) {
					AlertUtil.show(getActivity(), "请输入正确的邮箱地址");
					return;
				}

				requestEmailAuth("1", email, null);
			}
		} else if (v.equals(button2)) {
			if (BillingUtil.isNetworkAvailable()) {
				captcha = inputCaptcha.getText().toString();
				
				// This checks the saved email, not the input field, so step two keeps showing this
				// prompt until step one has stored a valid address.
				if (!BillingUtil.isValidateEmail(email)) {
					AlertUtil.show(getActivity(), "请输入正确的邮箱地址");
					return;
				}
				
				if (TextUtils.isEmpty(captcha)) {
					AlertUtil.show(getActivity(), "请输入验证码");
					return;
				}
				
				requestEmailAuth("2", email, captcha);
			}
		} 
	}
	
	/**
	 * The session is replaced on every request, so the callback only reacts to the latest one.
	 */
	private void requestEmailAuth(String bindPhase, String email, String validateCode) {
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		
		emailAuthSession = new EmailAuthSession(bindPhase, email, validateCode);
		
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(emailAuthSession);
	}

	@Override
	public void onHttpCallback(HttpSession... sessions) {
		for (HttpSession session : sessions) {
			// Any session other than the latest email request is ignored.
			if (session.equals(emailAuthSession)) {
				JsonEmailAuth result = new JsonEmailAuth((String) emailAuthSession.getResponseData());
				
				Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
				
				if (!TextUtils.isEmpty(result.getSessionId())) {
					DataCache.getInstance().importParams.sessionId = result.getSessionId();
				}
				
				// Step two has checked that captcha is not empty, so a non-null captcha here means
				// the response belongs to step two.
				if (result.getCode().equals("1") 
						&& captcha != null) {
					getActivity().onBackPressed();
				}
				
			}
		}
	}


}
