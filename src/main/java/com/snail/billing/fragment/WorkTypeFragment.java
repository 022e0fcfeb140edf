/*
 * Loads the question types, keeps those of the current game and groups them by typeId. One button
 * per group is laid out in rows of two. Tapping a group adds a white panel listing that group's
 * types, and tapping a type fills WorkMoreFragment.workParams as a new question and opens that
 * fragment. The grouped list is static, so later instances skip the request and build the buttons
 * from it.
 */
package com.snail.billing.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.net.HttpSession;
import com.android.net.OnHttpCallbackListener;
import com.android.net.impl.HttpApp;
import com.android.os.MyFragmentActivity;
import com.android.util.ResUtil;
import com.snail.billing.DataCache;
import com.snail.billing.json.JsonBase;
import com.snail.billing.json.JsonWorkType;
import com.snail.billing.json.JsonWorkType.Type;
import com.snail.billing.session.WorkTypeSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkTypeFragment extends Fragment implements View.OnClickListener, OnHttpCallbackListener {
	/**
	 * Index of the group last chosen in setSelectButton; the type-button click uses it to find the
	 * type.
	 */
	private int position;
	/**
	 * Outer list holds groups in the order their typeId first appears; each inner list holds that
	 * group's types and is never empty.
	 */
	private static List<List<Type>> data;
	
	private TextView textTitle;
	private View buttonBack;
	   
	/**
	 * Group buttons in data order, plus one invisible filler when the count is odd.
	 */
	private List<Button> buttonList;
	private List<Button> childButtonList;
	private View layout;
	private LinearLayout childLinearLayout;
	
	private List<LinearLayout> linearLayoutList;
	
	private WorkTypeSession workTypeSession;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResUtil.getLayoutId("snailbilling_work_type_activity"), container, false);
		
		textTitle = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		textTitle.setText("我的提问");
		
		buttonBack = view.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);
		
		layout = view.findViewById(ResUtil.getViewId("snailbilling_work_type_layout"));
		layout.setVisibility(View.GONE);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The request runs only while nothing is cached; after that, setLayout uses the static
		// data directly.
		if(data == null) {
			requestWorkType();
		} else {
			setLayout();
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(buttonBack)) {
			getActivity().onBackPressed();
		} else {
			// Group buttons are checked before type buttons. Only real buttons get this listener,
			// so a matched type index is always below the group's size.
			for(int i = 0; i < buttonList.size(); i++) {
				if(v.equals(buttonList.get(i))) {
					setSelectButton(i);
					return;
				}
			}
			for(int i = 0; i < childButtonList.size(); i++) {
				if(v.equals(childButtonList.get(i))) {
					Type type = data.get(position).get(i);
					// A fresh WorkParams leaves id and content null, so WorkMoreFragment skips the
					// log load and starts with only the greeting.
					WorkMoreFragment.workParams = new WorkMoreFragment.WorkParams();
					WorkMoreFragment.workParams.isNew = true;
					WorkMoreFragment.workParams.typeId = type.getTypeId();
					WorkMoreFragment.workParams.scode = type.getScode();
					
					((MyFragmentActivity)getActivity()).startFragment(new WorkMoreFragment());
					return;
				}
			}
		}
	}
	
	/**
	 * Each group button is labelled with the pvalue of the group's first type, then the buttons
	 * are placed into rows of two.
	 */
	private void setLayout() {
		//按钮
		int line = 2;
		buttonList = new ArrayList<Button>();
		
		for(int i = 0; i < data.size(); i++) {
			Button button = new Button(getActivity());
			button.setBackgroundResource(ResUtil.getDrawableId("snailbilling_click_button_blue"));
			button.setTextColor(Color.WHITE);
			button.setText(data.get(i).get(0).getPvalue());
			button.setOnClickListener(this);
			buttonList.add(button);
		}
		// With two per row, an odd count gets one invisible filler so the last row splits evenly.
		// For example, 5 groups become 6 buttons in 3 rows.
		if(buttonList.size() % line > 0) {
			for(int i = 0; i < buttonList.size() % line; i++) {
				Button button = new Button(getActivity());
				button.setBackgroundResource(ResUtil.getDrawableId("snailbilling_click_button_blue"));
				button.setTextColor(Color.WHITE);
				button.setVisibility(View.INVISIBLE);
				buttonList.add(button);
			}
		}
		
		//组装
		linearLayoutList = new ArrayList<LinearLayout>();
		for(int i = 0; i < buttonList.size() / line; i++) {
			LinearLayout linearLayout = new LinearLayout(getActivity());
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = 10;
			layoutParams.bottomMargin = 10;
			((ViewGroup)layout).addView(linearLayout, layoutParams);
			for(int j = 0; j < line; j++) {
				// Width 0 with weight 1 gives each button half the row; the second button gets a
				// 20-pixel gap on its left.
				layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
				if(j != 0) {
					layoutParams.leftMargin = 20;
				}
				linearLayout.addView(buttonList.get(i * line + j), layoutParams);
			}
			linearLayoutList.add(linearLayout);
		}
		
		layout.setVisibility(View.VISIBLE);
	}
	
	private void setSelectButton(int position) {
		// Stores the chosen index for onClick. The chosen button gets a flat colour and the rest
		// get the normal drawable back.
		this.position = position;
		//按钮背景
		for(int i = 0; i < buttonList.size(); i++) {
			if(position == i) {
				buttonList.get(i).setBackgroundColor(0xff1f6494);
			} else {
				buttonList.get(i).setBackgroundResource(ResUtil.getDrawableId("snailbilling_click_button_blue"));
			}
		}
		
		//按钮
		int line = 2;
		childButtonList = new ArrayList<Button>();
		
		for(int i = 0; i < data.get(position).size(); i++) {
			Button button = new Button(getActivity());
			button.setBackgroundColor(0x00ffffff);
			button.setPadding(0, 5, 0, 5);
			button.setTextColor(Color.BLACK);
			button.setTextSize(12);
			button.setText(data.get(position).get(i).getValue());
			button.setOnClickListener(this);
			childButtonList.add(button);
		}
		// Same padding as the group buttons: an odd number of types gets one invisible filler.
		if(childButtonList.size() % line > 0) {
			for(int i = 0; i < childButtonList.size() % line; i++) {
				Button button = new Button(getActivity());
				button.setBackgroundColor(0x00ffffff);
				button.setPadding(0, 5, 0, 5);
				button.setTextColor(Color.BLACK);
				button.setTextSize(12);
				button.setVisibility(View.INVISIBLE);
				childButtonList.add(button);
			}
		}
		
		//按钮组背景
		((ViewGroup)layout).removeView(childLinearLayout);
		childLinearLayout = new LinearLayout(getActivity());
		childLinearLayout.setOrientation(LinearLayout.VERTICAL);
		childLinearLayout.setBackgroundColor(Color.WHITE);

		//组装
		List<LinearLayout> linearLayoutList = new ArrayList<LinearLayout>();
		for(int i = 0; i < childButtonList.size() / line; i++) {
			LinearLayout linearLayout = new LinearLayout(getActivity());
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			childLinearLayout.addView(linearLayout, layoutParams);
			for(int j = 0; j < line; j++) {
				layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
				linearLayout.addView(childButtonList.get(i * line + j), layoutParams);
			}
			linearLayoutList.add(linearLayout);
		}
		
		// position / 2 is the row of the chosen button, and 3 is added to get the child index. For
		// example, group 3 is in row 1, so the panel is inserted at index 4.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = 5;
		layoutParams.bottomMargin = 5;
		((ViewGroup)layout).addView(childLinearLayout, position / 2 + 3, layoutParams);
	}
	
	//http--------------------------------------------------------------------------------------------------------------------------------------------------
	private void requestWorkType() {
		// The activity's HttpApp holds one listener, so this fragment registers itself before
		// sending.
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		
		workTypeSession = new WorkTypeSession();
		
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(workTypeSession);
	}
	
	@Override
	public void onHttpCallback(HttpSession... sessions) {
		for(HttpSession session : sessions) { 
			if(session.equals(workTypeSession)) {
				String json = (String)workTypeSession.getResponseData();
				// Only the part from the first "[" to the last "]" is kept, so any wrapper around
				// the array is dropped. A reply with no "[" is an error reply, and its message shows.
				if (json.indexOf("[") < 0) {
					Toast.makeText(getActivity(), new JsonBase(json).getMessage(), Toast.LENGTH_SHORT).show();
					return;
				}
				// lastIndexOf("]") + 1 keeps the closing bracket, since substring's end index is
				// exclusive.
				json = json.substring(json.indexOf("["), json.lastIndexOf("]") + 1);
				
				JsonWorkType jsonWorkType = new JsonWorkType(json);
				data = new ArrayList<List<Type>>();
				Map<String, Integer> map = new HashMap<String, Integer>();
				for(int i = 0; i < jsonWorkType.getTypes().size(); i++) {
					Type type = jsonWorkType.getTypes().get(i);
					// Types whose gameId differs from the cached importParams.gameId are dropped
					// before grouping.
					if(type.getGameId().equals(DataCache.getInstance().importParams.gameId)) {
						// The map turns typeId into the group's index. For example, types A1, B1,
						// A2 give [[A1, A2], [B1]].
						if(!map.containsKey(type.getTypeId())) {
							//新的type
							map.put(type.getTypeId(), data.size());
							data.add(new ArrayList<Type>());
						}
						List<Type> list = data.get(map.get(type.getTypeId()));
						list.add(type);
					}
				}
				// If no type matches the game, data is empty and the layout is shown with no
				// buttons.
				setLayout();
			}
		}
	}
}
