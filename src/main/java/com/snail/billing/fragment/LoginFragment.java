/*
 * Shows a login form prefilled from the accounts AccountManager has stored, and lets the user pick
 * another stored account from a drop-down popup. On login it saves the entered account, finishes
 * the activity and passes the account and password to the login callback held in DataCache.
 * onResume reloads the stored list and fills the fields from its first entry. The popup is built
 * on the first tap of its button from that same list, so a row position maps straight back to an
 * entry of accountJsonArray.
 */
package com.snail.billing.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.os.MyFragmentActivity;
import com.android.util.AlertUtil;
import com.android.util.ResUtil;
import com.snail.billing.DataCache;
import com.snail.billing.util.AccountJson;
import com.snail.billing.util.AccountJsonArray;
import com.snail.billing.util.AccountManager;
import com.snail.billing.util.BillingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginFragment extends Fragment implements OnClickListener, OnItemClickListener{

	private TextView textTitle;
	private View buttonBack;
	/**
	 * The popup drops down under this view and takes its width at the moment it is first built.
	 */
	private View inputLayout;
	/**popup弹出按钮*/
	private View popupButton;
	/**账号输入框*/
	private EditText inputAccount;
	/**密码输入框*/
	private EditText inputPwd;
	/**登陆按钮*/
	private View button;
	/**忘记按钮*/
	private View forgetButton;
	/**已保存的账号列表*/
	private AccountJsonArray accountJsonArray;
	/**popup中的列表*/
	private ListView listView;
	/**popup的总集合*/
	private List<Map<String, String>> data;
	/**简单的适配器*/
	private SimpleAdapter adapter;
	/**popup视图*/
	private PopupWindow popupWindow;
	/**popup视图的宽度*/
	private int pwidth;
	
	/**账号信息对象*/
	private AccountJson accountJson;
	
	/**标识是否已经实例化PopupWindow*/
	private boolean isCreate;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(ResUtil.getLayoutId("snailbilling_login_activity"), container, false);
		
		textTitle = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		textTitle.setText(ResUtil.getString("snailbilling_login_title"));
		buttonBack = view.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);
		inputLayout = view.findViewById(ResUtil.getViewId("snailbilling_login_input_layout"));
		popupButton = view.findViewById(ResUtil.getViewId("snailbilling_login_account_button"));
		popupButton.setOnClickListener(this);
		inputAccount = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_login_input_account"));
		inputPwd = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_login_input_pwd"));
		button = view.findViewById(ResUtil.getViewId("snailbilling_login_button"));
		button.setOnClickListener(this);
		forgetButton = view.findViewById(ResUtil.getViewId("snailbilling_login_forget_button"));
		forgetButton.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloaded on every resume so the list reflects the stored accounts; with none stored the
		// fields keep whatever they already show.
		accountJsonArray = new AccountJsonArray(AccountManager.getAccount());
		if(accountJsonArray.length() != 0){
			selectAccount(0);
		}
	}
	

	/**
	 * position must be a valid index into accountJsonArray's list; onResume passes 0 only when the
	 * list is non-empty, and popup rows are built from the same list in the same order.
	 */
	private void selectAccount(int position){
		accountJson = accountJsonArray.getList().get(position);
		inputAccount.setText(accountJson.getAccount());
		inputPwd.setText(accountJson.getPwd());
	}

	
	@Override
	public void onClick(View v) {
		
		if(v.equals(buttonBack)){
			getActivity().onBackPressed();
		}else if(v.equals(popupButton)){
			initPopupWindow();
			showPopup();
		}else if(v.equals(forgetButton)){
			((MyFragmentActivity)getActivity()).startFragment(new ForgetFragment());
		}else if(v.equals(button)){
			
			// With no network the click is ignored without any message to the user.
			if(!BillingUtil.isNetworkAvailable()) return;
			
			String account = inputAccount.getText().toString();
			if(TextUtils.isEmpty(account)){
				AlertUtil.show(getActivity(), "请输入通行证账号");
				return;
			}
			
			String pwd = inputPwd.getText().toString();
			if(TextUtils.isEmpty(pwd)){
				AlertUtil.show(getActivity(), "请输入密码");
				return;
			}
			
			// Looks for the typed account by exact string match, and the first match wins. For a
			// stored entry of type "1" the saved password is kept and the typed one is not stored,
			// e.g. stored ("a","x","1") with "y" typed saves "x". Other types save the typed
			// password, and an account not found is saved with type "0".
			boolean isSave = false;
			for(AccountJson accountJson : accountJsonArray.getList()){
				if(accountJson.getAccount().equals(account)){
					if(accountJson.getType().equals("1")){
						AccountManager.putAccount(account, accountJson.getPwd(), accountJson.getType());
					}else{
						AccountManager.putAccount(account, pwd, accountJson.getType());
					}
					isSave = true;
					break;
				}
			}
			
			if(!isSave){
				AccountManager.putAccount(account, pwd, "0");
			}
			
			// The activity is finished before the callback runs, and the callback always receives
			// the typed password, even when a type "1" entry kept its saved one.
			getActivity().finish();
			
			// 通知登录回调
			if(DataCache.getInstance().importParams.loginCallback != null){
				DataCache.getInstance().importParams.loginCallback.onLoginCallback(account, pwd);
			}
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The popup is dismissed first, then the chosen row's index selects the matching stored
		// entry.
		dismissPopup();
		selectAccount(position);
	}

	
	/**
	 * 显示PopupWindow
	 */
	private void showPopup(){
		// With no stored accounts initPopupWindow builds nothing, so this check also keeps
		// popupWindow from being used while still null.
		if(accountJsonArray.length() != 0){
			popupWindow.showAsDropDown(inputLayout);
		}
	}
	
	/**
	 * 取消显示PopupWindow
	 */
	private void dismissPopup(){
		popupWindow.dismiss();
	}
	
	
	/**
	 * 初始化Adapter中所需要的数据集合
	 */
	private void initDatas(){
		
		 // Each row holds only the "account" key, in list order, so row position equals the index
		 // in accountJsonArray.
		 data = new ArrayList<Map<String,String>>();
		 for(AccountJson accountJson : accountJsonArray.getList()){
			 Map<String, String> map = new HashMap<String, String>();
			 map.put("account", accountJson.getAccount());
			 data.add(map);
		 }
		
	}
	
	/**
	 * 初始化PopupWindow
	 */
	private void initPopupWindow(){
		
		// Built only when accounts exist and only once, so the width read from inputLayout on the
		// first tap is kept for later shows.
		if(accountJsonArray.length() != 0 && !isCreate){
			
			isCreate = true;
			
			initDatas();
			
			// 1.弹出菜单的视图
			View view = getActivity().getLayoutInflater().inflate(ResUtil.getLayoutId("snailbilling_login_popup_activity"),null);
			// 2.视图当中的ListView
			listView = (ListView) view.findViewById(ResUtil.getViewId("snailbilling_login_popup_listview"));
			// 3.ListView设置Item点击事件
			listView.setOnItemClickListener(this);
			// 4.PopupWindow的宽度
			pwidth = inputLayout.getWidth();
			// 5.popup实例化
			popupWindow = new PopupWindow(view, pwidth, WindowManager.LayoutParams.WRAP_CONTENT, true);
			// 6.点击空白处时，隐藏掉popup窗口
			popupWindow.setOutsideTouchable(true);
			// 7.设置popup的背景
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// 8.adapter
			int resource = ResUtil.getLayoutId("snailbilling_login_popup_item");
			// Binds each row's "account" value to the text view in the item layout.
			String[] from = {"account"};
			int[] to = {ResUtil.getViewId("snailbilling_login_popup_text")};
			adapter =  new SimpleAdapter(getActivity(), data, resource, from, to);
			// 9.ListView设置adapter
			listView.setAdapter(adapter);
			
		}
		
	}

}
