/*
 * Shows two support hotlines and opens the phone dialer when either row is tapped. The labels are
 * styled with Html.fromHtml, and back returns to the previous screen.
 */
package com.snail.billing.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.util.ResUtil;

/**
 * 拨打电话
 */
public class PhoneFragment extends Fragment implements View.OnClickListener{

	private TextView textTitle;
	private View buttonBack;
	
	private View button1;
	private TextView text1;
	
	private View button2;
	private TextView text2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(ResUtil.getLayoutId("snailbilling_phone_activity"), container, false);
		
		// 标题
		textTitle = (TextView) root.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		textTitle.setText("联系客服");
		
		// 返回按钮
		buttonBack = root.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);
		
		// 按钮
		button1 = root.findViewById(ResUtil.getViewId("snailbilling_phone_layout1"));
		button2 = root.findViewById(ResUtil.getViewId("snailbilling_phone_layout2"));
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		
		// TextView
		text1 = (TextView) root.findViewById(ResUtil.getViewId("snailbilling_phone_text1"));
		// Html.fromHtml applies the font colour, so the number shows in a different colour from
		// its label.
		text1.setText(Html.fromHtml("<span>客服热线：\n<font color=\"#ffa04c\">000-5550100</font></span>"));
		text2 = (TextView) root.findViewById(ResUtil.getViewId("snailbilling_phone_text2"));
		text2.setText(Html.fromHtml("<span>投诉热线：\n<font color=\"#27a5fe\">000-5550100-4</font></span>"));
		
		return root;
	};
	
	@Override
	public void onClick(View v) {
		if (v.equals(buttonBack)) {
			getActivity().onBackPressed();
		} else if (v.equals(button1)) {
			Uri uri = Uri.parse("tel:000-5550100");
			// ACTION_DIAL only opens the dialer with the number filled in, so the user still
			// places the call.
			Intent it = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(it);
		} else if (v.equals(button2)) {
			Uri uri = Uri.parse("tel:000-5550100");
			Intent it = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(it);
		}
	}

}
