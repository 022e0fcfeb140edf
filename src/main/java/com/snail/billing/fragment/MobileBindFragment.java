/*
 * Binds a mobile number in two steps: the first button checks the number and requests a code with
 * type "1", and the second sends that number with the entered code as type "2". Both steps go
 * through requestMobileAuth, which makes this fragment the HttpApp callback. onHttpCallback
 * handles the reply to the latest session: it shows the message, stores any returned session id in
 * DataCache, and leaves the screen after a successful second step. The fields mobile and captcha
 * carry state between the two clicks and into the reply handler.
 */
package com.snail.billing.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.snail.billing.json.JsonMobileAuth;
import com.snail.billing.session.MobileAuthSession;
import com.snail.billing.util.BillingUtil;

public class MobileBindFragment extends Fragment implements OnClickListener, OnHttpCallbackListener{

	private TextView textTitle;
	private View buttonBack;
	private EditText inputMobile;
	private View button1;
	private EditText inputCaptcha;
	private View button2;
	
	/**
	 * Holds only the latest request, so replies to an earlier one are ignored by onHttpCallback.
	 */
	private MobileAuthSession mobileAuthSession;
	
	private String mobile;
	private String captcha;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResUtil.getLayoutId("snailbilling_mobile_bind_activity"), container,false);
		
		textTitle = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		textTitle.setText(ResUtil.getString("snailbilling_bind_title_mobile"));
		buttonBack = view.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);
		inputMobile = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_mobile_bind_input_mobile"));
		button1 = view.findViewById(ResUtil.getViewId("snailbilling_mobile_bind_button1"));
		button1.setOnClickListener(this);
		
		inputCaptcha = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_mobile_bind_input_captcha"));
		button2 = view.findViewById(ResUtil.getViewId("snailbilling_mobile_bind_button2"));
		button2.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		
		if(v.equals(buttonBack)){
			getActivity().onBackPressed();
		}else if(v.equals(button1)){

			if(!BillingUtil.isNetworkAvailable()) return;
			
			mobile = inputMobile.getText().toString();
			// A null captcha marks the pending request as step one, so its success reply does not
			// close the screen.
			captcha = null;
			
			if(!BillingUtil.isValidateMobile(mobile)){
				AlertUtil.show(getActivity(), "请输入正确的手机号码");
				return;
			}
			
			requestMobileAuth("1", mobile, null);
			
		}else if(v.equals(button2)){
			
			if(!BillingUtil.isNetworkAvailable()) return;
			
			captcha = inputCaptcha.getText().toString();
			
			// Checks the number captured by the first button, not the field's current text, so
			// editing the field after requesting a code does not change what is sent.
			if(!BillingUtil.isValidateMobile(mobile)){
				AlertUtil.show(getActivity(), "请输入正确的手机号码");
				return;
			}
			
			if(TextUtils.isEmpty(captcha)){
				AlertUtil.show(getActivity(), "请输入验证码");
				return;
			}
			
			requestMobileAuth("2", mobile, captcha);
		}
		
	}
	
	private void requestMobileAuth(String type, String mobile, String validateCode){
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		mobileAuthSession = new MobileAuthSession(type, mobile, validateCode);
		// The listener is set again on every request because the HttpApp instance comes from the
		// activity.
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(mobileAuthSession);
	}

	@Override
	public void onHttpCallback(HttpSession... sessions) {
		for(HttpSession httpSession : sessions){
			if(httpSession.equals(mobileAuthSession)){
				JsonMobileAuth jsonMobileAuth = new JsonMobileAuth((String) mobileAuthSession.getResponseData());
				Toast.makeText(getActivity(), jsonMobileAuth.getMessage(), Toast.LENGTH_SHORT).show();
				// Only a non-empty session id overwrites the one already cached.
				if(!TextUtils.isEmpty(jsonMobileAuth.getSessionId())){
					DataCache.getInstance().importParams.sessionId = jsonMobileAuth.getSessionId();
				}
				
				// Leaves only when code is "1" and a captcha was sent; a successful step one keeps
				// the user here to enter the code.
				if(jsonMobileAuth.getCode().equals("1") && captcha != null){
					getActivity().onBackPressed();
				}
				
			}
		}
	}
	
	

}
