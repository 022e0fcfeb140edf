/*
 * Shows the result screen after a successful top-up or payment, picking the title and message from
 * the cached import and payment parameters. Both buttons close the activity rather than returning
 * to the earlier screens.
 */
package com.snail.billing.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.util.ResUtil;
import com.snail.billing.DataCache;

/**
 * 充值成功
 */
public class PaymentOkFragment extends Fragment implements View.OnClickListener {

	private TextView textTitle;
	private View buttonBack;
	
	private TextView textMessage;
	private View buttonOk;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(ResUtil.getLayoutId("snailbilling_pay_payment_ok_activity"), container, false);
		
		// 标题
		textTitle = (TextView) root.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		DataCache dataCache = DataCache.getInstance();
		// Tag 6 is top-up and tag 7 is payment; any other tag leaves the title and the message as
		// inflated.
		if (dataCache.importParams.fragmentTag == 6) { // 充值
			textTitle.setText("充值结果");
		} else if (dataCache.importParams.fragmentTag == 7) { // 支付
			textTitle.setText("支付结果");
		}

		// 返回按钮
		buttonBack = root.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);
		
		// 信息
		textMessage = (TextView) root.findViewById(ResUtil.getViewId("snailbilling_pay_payment_ok_text_message"));
		
		// 完成按钮
		buttonOk = root.findViewById(ResUtil.getViewId("snailbilling_pay_payment_ok_button_ok"));
		buttonOk.setOnClickListener(this);
		
		if (dataCache.importParams.fragmentTag == 6) { // 充值
			// Platform 100 shows the card number cached by the card-and-password screen; every
			// other platform reads the selected face-value card instead.
			if (dataCache.paymentParams.platformId == 100) {
				textMessage.setText("已经成功充值\n卡号: " + dataCache.paymentParams.cardNo);
			} else {
				// Total is the card's unit money times the cached amount; for example 10 times 3
				// gives "已经成功充值30" followed by the currency name.
				int money = dataCache.paymentParams.card.getMoney() * dataCache.paymentParams.amount;
				textMessage.setText("已经成功充值" + money + dataCache.paymentParams.card.getCurrencyName());
			}
		} else if (dataCache.importParams.fragmentTag == 7) { // 支付
			textMessage.setText("已经成功支付\n商品: " + dataCache.importParams.productName);
		}
		
		return root;
	};
	
	@Override
	public void onClick(View v) {
		if (v.equals(buttonBack)) {
			getActivity().finish();
		} else if (v.equals(buttonOk)) {
			getActivity().finish();
		}
	}
	
}
