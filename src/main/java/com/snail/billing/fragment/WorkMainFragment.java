/*
 * Shows the "my questions" screen as three pages (all, unresolved and resolved) over the data
 * shared in WorkDataManager. When the manager is empty, it sends the three first-page queries in
 * one request. Only if all three succeed does it store them, attach the pager adapter and reveal
 * the layout; otherwise the first failure's message is shown. When data is already present, the
 * adapter is attached at once. Each page is a WorkMainOneFragment whose delete callback refreshes
 * the tab titles so their counts stay current.
 */
package com.snail.billing.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Html;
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
import com.android.view.HorizontalPageIndicator;
import com.snail.billing.data.WorkDataManager;
import com.snail.billing.json.JsonWorkQuery;
import com.snail.billing.session.WorkQuerySession;

public class WorkMainFragment extends Fragment implements View.OnClickListener, OnHttpCallbackListener {
	
	private TextView textTitle;
	
	private View buttonBack;
	private View button;
	
	private View layout;
	
	private HorizontalPageIndicator horizontalPageIndicator;
	
	/**
	 * One query per page type; the array below is kept so the callback can recognise this batch.
	 */
	private WorkQuerySession workQuerySession1;
	private WorkQuerySession workQuerySession2;
	private WorkQuerySession workQuerySession3;
	
	private WorkQuerySession[] querySessions;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResUtil.getLayoutId("snailbilling_work_main_activity"), container, false);
		textTitle = (TextView)view.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		textTitle.setText("我的提问");
		buttonBack = view.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);
		
		layout = view.findViewById(ResUtil.getViewId("snailbilling_work_main_layout"));
		// Stays hidden until an adapter has been attached.
		layout.setVisibility(View.GONE);
		
		horizontalPageIndicator = (HorizontalPageIndicator)view.findViewById(ResUtil.getViewId("snailbilling_work_main_indicator"));
		horizontalPageIndicator.setIndicatorLayoutId(ResUtil.getLayoutId("snailbilling_work_main_indication_layout"));
		
		// Despite its id, this view opens WorkTypeFragment.
		button = view.findViewById(ResUtil.getViewId("snailbilling_payment_state_button_pay"));
		button.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// WorkDataManager is a singleton, so its data outlives this fragment and a later visit
		// skips the network.
		if (WorkDataManager.getInstance().isEmpty()) {
			requestWorkQuery();
		}
		else {
			MyAdapter adapter = new MyAdapter(getChildFragmentManager());
			horizontalPageIndicator.setAdapter(adapter);
			layout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(buttonBack)) {
			getActivity().onBackPressed();
		}
		else if (v.equals(button)) {
			((MyFragmentActivity)getActivity()).startFragment(new WorkTypeFragment());
		}
	}

	/**
	 * 问题列表
	 */
	private void requestWorkQuery() {
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		// Each query uses the page type (0, 1 or 2) as its first argument and 0 as its second, the
		// position WorkMainOneFragment fills with its current list size.
		workQuerySession1 = new WorkQuerySession(0, 0);
		workQuerySession2 = new WorkQuerySession(1, 0);
		workQuerySession3 = new WorkQuerySession(2, 0);
		querySessions = new WorkQuerySession[]{workQuerySession1, workQuerySession2, workQuerySession3};
		httpApp.setOnHttpCallbackListener(this);
		// All three sessions are sent in a single request call.
		httpApp.request(querySessions);
	}
	
	@Override
	public void onHttpCallback(HttpSession... params) {
		// Arrays compare by reference, so this branch runs only when the callback receives the
		// same array instance passed to request.
		if (params.equals(querySessions)) {
			JsonWorkQuery jsonWorkQuery1 = new JsonWorkQuery((String)workQuerySession1.getResponseData());
			JsonWorkQuery jsonWorkQuery2 = new JsonWorkQuery((String)workQuerySession2.getResponseData());
			JsonWorkQuery jsonWorkQuery3 = new JsonWorkQuery((String)workQuerySession3.getResponseData());
			// Checks the three results in order and reports only the first failure; nothing is
			// stored unless all three succeed.
			if (!jsonWorkQuery1.getCode().equals("1")) {
				Toast.makeText(getActivity(), jsonWorkQuery1.getMessage(), Toast.LENGTH_SHORT).show();
			}
			else if (!jsonWorkQuery2.getCode().equals("1")) {
				Toast.makeText(getActivity(), jsonWorkQuery2.getMessage(), Toast.LENGTH_SHORT).show();
			}
			else if (!jsonWorkQuery3.getCode().equals("1")) {
				Toast.makeText(getActivity(), jsonWorkQuery3.getMessage(), Toast.LENGTH_SHORT).show();
			}
			else {
				// The index given to add matches the page position and query type.
				WorkDataManager.getInstance().add(0, jsonWorkQuery1);
				WorkDataManager.getInstance().add(1, jsonWorkQuery2);
				WorkDataManager.getInstance().add(2, jsonWorkQuery3);
				MyAdapter adapter = new MyAdapter(getChildFragmentManager());
				horizontalPageIndicator.setAdapter(adapter);
				layout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Three fixed pages; titles are rebuilt from the manager's counts each time they are
	 * requested, so refreshTitleView shows current numbers.
	 */
	public class MyAdapter extends FragmentPagerAdapter {

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0) {
				// Html.fromHtml renders the count in red; the deprecation suppression covers this
				// one-argument form.
				return Html.fromHtml("<span>全部(<font color=\"#ff363f\">" + WorkDataManager.getInstance().getCountAll() + "</font>)</span>");
			}
			else if (position == 1) {
				return Html.fromHtml("<span>待解决(<font color=\"#ff363f\">" + WorkDataManager.getInstance().getCountNo() + "</font>)</span>");
			}
			else if (position == 2) {
				return Html.fromHtml("<span>已解决(<font color=\"#ff363f\">" + WorkDataManager.getInstance().getCountYes() + "</font>)</span>");
			}
			// Positions outside 0 to 2 have no title.
			return null;
		}

		@Override
		public Fragment getItem(int position) {
			// The page's type equals its position, so page 1 lists type 1 data.
			WorkMainOneFragment workMainOneFragment = new WorkMainOneFragment();
			workMainOneFragment.setType(position);
			workMainOneFragment.setOnRefresh(new WorkMainOneFragment.OnRefresh() {
				
				@Override
				public void onRefresh() {
					// Called after a delete so the counts in the titles update.
					horizontalPageIndicator.refreshTitleView();
				}
			});
			return workMainOneFragment;
		}

		@Override
		public int getCount() {
			// Matches the three titles and the three query types.
			return 3;
		}
		
	}
}
