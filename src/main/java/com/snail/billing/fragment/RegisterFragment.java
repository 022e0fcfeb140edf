/*
 * Runs the account-registration screen: it collects an account and two password entries, checks
 * them on the device, and sends a registration request through the hosting activity's HttpApp. The
 * reply is XML. A SAX handler pulls the msgcode and message attributes from its RESULT element.
 * The code "1" counts as success, which stores the account, closes the activity and calls the
 * login callback from DataCache. requestSdoRegister saves the account, password and session in
 * fields, and onHttpCallback depends on them when the reply arrives.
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
import com.snail.billing.session.SdoRegisterSession;
import com.snail.billing.util.AccountManager;
import com.snail.billing.util.BillingUtil;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 注册
 */
public class RegisterFragment extends Fragment implements View.OnClickListener, OnHttpCallbackListener {
	/**
	 * The back button and the register button both use this fragment as their click listener, and
	 * onClick tells them apart by comparing the view objects.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResUtil.getLayoutId("snailbilling_register_activity"), container, false);
		textTitle = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		textTitle.setText(ResUtil.getString("snailbilling_register_title"));
		buttonBack = view.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);
		inputAccount = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_register_input_account"));
		inputPwd1 = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_register_input_pwd1"));
		inputPwd2 = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_register_input_pwd2"));
		button = view.findViewById(ResUtil.getViewId("snailbilling_register_button"));
		button.setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(buttonBack)) {
			getActivity().onBackPressed();
		} else if(v.equals(button)) {
			// If the network check fails, the click sends no request, and this method shows no
			// alert.
			if(BillingUtil.isNetworkAvailable()) {
				String account = inputAccount.getText().toString();
				if(TextUtils.isEmpty(account)) {
					AlertUtil.show(getActivity(), "请输入通行证账号");
				} else {
					// The checks run in a fixed order: empty account, empty password, empty
					// confirmation, mismatch, then validatePwd. Only the first failure is
					// reported, and validatePwd runs only after both entries match.
					String pwd = inputPwd1.getText().toString();
					if(TextUtils.isEmpty(pwd)) {
						AlertUtil.show(getActivity(), "请输入密码");
					} else {
						String pwd2 = inputPwd2.getText().toString();
						if(TextUtils.isEmpty(pwd2)) {
							AlertUtil.show(getActivity(), "请输入确认密码");
						} else if(!TextUtils.equals(pwd, pwd2)) {
							AlertUtil.show(getActivity(), "两次输入密码不一致");
						} else if(!BillingUtil.validatePwd(pwd)) {
							AlertUtil.show(getActivity(), "密码不符合规范");
						} else {
							requestSdoRegister(account, pwd);
						}
					}
				}
			}
		}
	}
	
	private void requestSdoRegister(String account, String pwd) {
		// The callback needs these values after the reply arrives, so they must be stored before
		// the request is sent.
		this.account = account;
		this.pwd = pwd;
		HttpApp httpApp = ((MyFragmentActivity) getActivity()).getHttpApp();
		sdoRegisterSession = new SdoRegisterSession(account, pwd);
		// The listener is set before the request so the reply comes back to this fragment.
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(sdoRegisterSession);
	}
	
	@Override
	public void onHttpCallback(HttpSession... httpSessions) {
		for(HttpSession httpSession : httpSessions) {
			// One callback can deliver several sessions, and only the one that is the stored
			// register session is handled.
			if(httpSession.equals(sdoRegisterSession)) {
				String response = (String) sdoRegisterSession.getResponseData();
				try {
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true);
					SAXParser parser = factory.newSAXParser();
					RegisterXmlHandler xmlHandler = new RegisterXmlHandler();
					parser.parse(new InputSource(new StringReader(response)), xmlHandler);
					// Only msgcode "1" is success. If the reply has no RESULT element or no
					// msgcode, getCode returns null and the else branch shows the server message
					// instead.
					if ("1".equals(xmlHandler.getCode())) {
						Toast.makeText(getActivity(), xmlHandler.getMessage(), Toast.LENGTH_SHORT).show();
						// The account is stored before the activity finishes and before the login
						// callback runs, so the callback receives the same account and password
						// that were just saved.
						AccountManager.putAccount(account, pwd, "0");
						getActivity().finish();
						if(DataCache.getInstance().importParams.loginCallback != null) {
							DataCache.getInstance().importParams.loginCallback.onLoginCallback(account, pwd);
						}
					} else {
						Toast.makeText(getActivity(), xmlHandler.getMessage(), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "注册失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * The handler keeps only the last value it sees: if the reply has several RESULT elements,
	 * later attributes overwrite earlier ones.
	 */
	private class RegisterXmlHandler extends DefaultHandler {
		private String code;
		private String message;
		
		public String getCode() {
			return code;
		}
		public String getMessage() {
			return message;
		}

		// External entities are never loaded; they resolve to empty content.
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// localName is only filled in by namespace-aware parsers, so the factory is made one.
			if (localName.equals("RESULT")) {
				// Attributes are matched by local name, and every attribute other than msgcode and
				// message is ignored.
				for (int i = 0; i < attributes.getLength(); i++) {
					String name = attributes.getLocalName(i);
					String value = attributes.getValue(i);
					if (name.equals("msgcode")) {
						this.code = value;
					} else if (name.equals("message")) {
						this.message = value;
					}
				}
			}
		}
	}
	
	private TextView textTitle;
	private View buttonBack;
	private EditText inputAccount, inputPwd1, inputPwd2;
	private View button;
	private SdoRegisterSession sdoRegisterSession;
	private String account, pwd;
}
