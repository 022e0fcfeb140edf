/*
 * Shows one page of the question list for a given type, backed by WorkDataManager's data for that
 * type. Tapping an item opens the detail screen through WorkMoreFragment's static workParams, and
 * a long press asks before deleting. Scrolling to the end while fewer items are loaded than the
 * type's total fetches more, starting at the current list size. Responses update the manager and
 * then notify the adapter, and a delete also fires OnRefresh. setType must be called before the
 * view is created, because onCreateView binds the adapter to that type.
 */
package com.snail.billing.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.net.HttpSession;
import com.android.net.OnHttpCallbackListener;
import com.android.net.impl.HttpApp;
import com.android.os.MyFragmentActivity;
import com.android.util.ResUtil;
import com.snail.billing.data.WorkDataManager;
import com.snail.billing.json.JsonBase;
import com.snail.billing.json.JsonWorkQuery;
import com.snail.billing.session.WorkDeleteSession;
import com.snail.billing.session.WorkQuerySession;

public class WorkMainOneFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener, OnHttpCallbackListener {
	
	private ListView listView;
	
	private SimpleAdapter adapter;
	
	private WorkDeleteSession workDeleteSession;
	private WorkQuerySession workQuerySession;
	
	/**
	 * The item from the most recent long press; the delete response removes whatever this holds
	 * when the response arrives.
	 */
	private JsonWorkQuery.Problem problem;
	
	private int type;
	
	private OnRefresh onRefresh;
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setOnRefresh(OnRefresh onRefresh) {
		this.onRefresh = onRefresh;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResUtil.getLayoutId("snailbilling_work_main_fragment"), container, false);
		listView = (ListView)view.findViewById(ResUtil.getViewId("snailbilling_work_main_list_view"));
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnScrollListener(this);
		int resId = ResUtil.getLayoutId("snailbilling_work_main_item");
		String[] from = {WorkDataManager.TEXT, WorkDataManager.TEXT2};
		int[] to = {ResUtil.getViewId("snailbilling_work_main_text"), ResUtil.getViewId("snailbilling_work_main_text2")};
		// The adapter is bound to the data returned by getData(type); the callbacks below change
		// manager data and then call notifyDataSetChanged.
		adapter = new SimpleAdapter(getActivity(), WorkDataManager.getInstance().getData(type), resId, from, to);
		listView.setAdapter(adapter);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JsonWorkQuery.Problem problem = WorkDataManager.getInstance().getList(type).get(position);
		// A new WorkParams for each tap, so values from an earlier item do not carry over.
		WorkMoreFragment.workParams = new WorkMoreFragment.WorkParams();
		WorkMoreFragment.workParams.id = problem.getId();
		WorkMoreFragment.workParams.content = problem.getContent();
		// Only state "6" or "7" sets isFinish; any other state leaves the new object's default.
		if (problem.getState().equals("6") || problem.getState().equals("7")) {
			WorkMoreFragment.workParams.isFinish = true;
		}
		((MyFragmentActivity)getActivity()).startFragment(new WorkMoreFragment());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		problem = WorkDataManager.getInstance().getList(type).get(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("是否删除这条提问？");
		builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestWorkDelete(problem.getId());
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fetches more when the list is non-empty, fewer items are loaded than the type's total,
		// and the last loaded row is visible. For example, with 25 in total, 10 loaded, first
		// visible 4 and 6 visible, 4 + 6 = 10 triggers a request. This can fire repeatedly at the
		// bottom, and only the newest session's response is matched.
		if (totalItemCount > 0 && totalItemCount < WorkDataManager.getInstance().getCount(type) && firstVisibleItem + visibleItemCount == totalItemCount) {
			requestWorkQuery();
		}
	}
	
	/**
	 * 问题列表
	 */
	private void requestWorkQuery() {
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		// The current list size serves as the second argument, so the next query continues after
		// the loaded items.
		workQuerySession = new WorkQuerySession(type, WorkDataManager.getInstance().getList(type).size());
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(workQuerySession);
	}
	
	/**
	 * 删除问题
	 */
	private void requestWorkDelete(String workformId) {
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		workDeleteSession = new WorkDeleteSession(workformId);
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(workDeleteSession);
	}

	@Override
	public void onHttpCallback(HttpSession... params) {
		for (HttpSession httpSession : params) {
			if (httpSession.equals(workQuerySession)) {
				JsonWorkQuery jsonWorkQuery = new JsonWorkQuery((String)workQuerySession.getResponseData());
				if (jsonWorkQuery.getCode().equals("1")) {
					// Stores the new page under this type before refreshing the list.
					WorkDataManager.getInstance().add(type, jsonWorkQuery);
					adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(getActivity(), jsonWorkQuery.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
			else if (httpSession.equals(workDeleteSession)) {
				JsonBase jsonBase = new JsonBase((String)workDeleteSession.getResponseData());
				if (jsonBase.getCode().equals("1")) {
					// Removes the long-pressed item, refreshes the list and lets the host update
					// its tab counts.
					WorkDataManager.getInstance().delete(problem);
					adapter.notifyDataSetChanged();
					if (onRefresh != null) {
						onRefresh.onRefresh();
					}
				}
				else {
					Toast.makeText(getActivity(), jsonBase.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Implemented by the host so it can react after a successful delete.
	 */
	public interface OnRefresh {
		void onRefresh();
	}
}
