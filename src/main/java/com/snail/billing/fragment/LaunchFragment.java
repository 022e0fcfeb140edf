/*
 * Offers three ways in. button1 logs in quickly: if saved accounts exist, it takes the first,
 * finishes the activity and passes the account and password to the login callback. With no saved
 * account it requests a random registration instead. On success that response is saved through
 * AccountManager before the same finish-and-callback step. button2 and button3 open LoginFragment
 * and RegisterFragment.
 */
package com.snail.billing.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.net.HttpSession;
import com.android.net.OnHttpCallbackListener;
import com.android.net.impl.HttpApp;
import com.android.os.MyFragmentActivity;
import com.android.util.ResUtil;
import com.snail.billing.DataCache;
import com.snail.billing.json.JsonRandomRegister;
import com.snail.billing.session.RandomRegisterSession;
import com.snail.billing.util.AccountJsonArray;
import com.snail.billing.util.AccountManager;
import com.snail.billing.util.BillingUtil;

public class LaunchFragment extends Fragment implements View.OnClickListener, OnHttpCallbackListener {

	private TextView textTitle;
	private View buttonBack;
	private View button1;
	private View button2;
	private View button3;

	private RandomRegisterSession randomRegisterSession;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ResUtil.getLayoutId("snailbilling_launch_activity"), container, false);
		
		textTitle = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		textTitle.setText("登录");
		
		buttonBack = view.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);
		
		button1 = view.findViewById(ResUtil.getViewId("snailbilling_launch_button1"));
		button2 = view.findViewById(ResUtil.getViewId("snailbilling_launch_button2"));
		button3 = view.findViewById(ResUtil.getViewId("snailbilling_launch_button3"));
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(buttonBack)) {
			getActivity().onBackPressed();
		} else if (v.equals(button1)){
			if (BillingUtil.isNetworkAvailable()) {
				// The stored account string is parsed into a list, and a length of 0 means nothing
				// is saved.
				AccountJsonArray accounts = new AccountJsonArray(AccountManager.getAccount());
				if (accounts.length() == 0) {
					requestRandomRegister();
				} else {
					String account = accounts.getList().get(0).getAccount();
					String pwd = accounts.getList().get(0).getPwd();
					// The activity is finished before the callback runs, and the callback is
					// optional because it is checked for null.
					getActivity().finish();
					if (DataCache.getInstance().importParams.loginCallback != null) {
						DataCache.getInstance().importParams.loginCallback.onLoginCallback(account, pwd);
					}
				}
			}
		} else if (v.equals(button2)){
			((MyFragmentActivity)getActivity()).startFragment(new LoginFragment());
		} else if (v.equals(button3)) {
			((MyFragmentActivity)getActivity()).startFragment(new RegisterFragment());
		}
	}

	/**
	 * Replacing the session lets the callback match only the latest registration request.
	 */
	private void requestRandomRegister() {
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		
		randomRegisterSession = new RandomRegisterSession();
		
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(randomRegisterSession);
	}
	
	@Override
	public void onHttpCallback(HttpSession... sessions) {
		for (HttpSession session : sessions) {
			if (session.equals(randomRegisterSession)) {
				JsonRandomRegister result = new JsonRandomRegister((String) randomRegisterSession.getResponseData());
				
				if (result.getCode().equals("1")) {
					Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
					
					String account = result.getPassport();
					String pwd = result.getPasswd();
					
					// The returned passport and password are stored before the activity closes.
					AccountManager.putAccount(account, pwd, "1");
					
					getActivity().finish();
					
					if (DataCache.getInstance().importParams.loginCallback != null) {
						DataCache.getInstance().importParams.loginCallback.onLoginCallback(account, pwd);
					}
					
				} else {
					// On failure the screen stays open and only the server message is shown.
					Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
}
