/*
 * Shows one question thread as a chat list and sends the user's text to the server. The static
 * workParams is set before the fragment starts and decides the path. With an id, the thread's log
 * loads on start. A new question first queries the area and stores it in DataCache, then saves the
 * question and records the returned id. An open question sends a follow-up, and a finished one
 * only appends a local notice. Every reply comes back through onHttpCallback, and each change
 * rebuilds the list with setListViewData before the adapter is notified.
 */
package com.snail.billing.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.net.HttpSession;
import com.android.net.OnHttpCallbackListener;
import com.android.net.impl.HttpApp;
import com.android.os.MyFragmentActivity;
import com.android.util.AlertUtil;
import com.android.util.ResUtil;
import com.snail.billing.DataCache;
import com.snail.billing.PaymentParams;
import com.snail.billing.data.WorkDataManager;
import com.snail.billing.json.JsonArea;
import com.snail.billing.json.JsonBase;
import com.snail.billing.json.JsonWorkQuery;
import com.snail.billing.json.JsonWorkRecordLog;
import com.snail.billing.session.QueryAreaSession;
import com.snail.billing.session.WorkContinueAskSession;
import com.snail.billing.session.WorkRecordLogSession;
import com.snail.billing.session.WorkSaveSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkMoreFragment extends Fragment implements View.OnClickListener, OnHttpCallbackListener {
	/**
	 * Fields this fragment reads. id selects the thread. isNew picks the save path over the
	 * continue path. isFinish blocks follow-ups. typeId and scode go into the save request.
	 * content becomes the first user entry after the greeting.
	 */
	public static class WorkParams {
		public String id;
		public boolean isNew;
		public boolean isFinish;
		public String typeId;
		public String scode;
		public String content;
	}
	/**
	 * Static, so it must be assigned before this fragment is created, because onActivityCreated
	 * and setListViewData read it with no null check. Changes made here, such as isNew and id
	 * after a save, stay for any later instance.
	 */
	public static WorkParams workParams;
	
	private TextView textTitle;
	private View buttonBack;
	
	private View layout;
	private ListView listView;
	private EditText inputProblem;
	private View button;
	
	/**
	 * The list the adapter was built with; setListViewData clears and refills this same object so
	 * the adapter keeps seeing it.
	 */
	private List<Map<String, Object>> data;
	/**
	 * Entries from the loaded log, later follow-ups and local notices, appended after the fixed
	 * head entries on every rebuild.
	 */
	private List<Map<String, Object>> data2;
	
	/**
	 * Last text sent, kept in a field because the area and continue replies arrive later and still
	 * need it.
	 */
	private String content;
	private SimpleAdapter adapter;
	
	private WorkRecordLogSession workRecordLogSession;
	private QueryAreaSession queryAreaSession;
	private WorkSaveSession workSaveSession;
	private WorkContinueAskSession workContinueAskSession;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResUtil.getLayoutId("snailbilling_work_more_activity"), container, false);
		
		textTitle = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		textTitle.setText("我的提问");
		
		buttonBack = view.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);
		
		layout = view.findViewById(ResUtil.getViewId("snailbilling_work_more_layout"));
		layout.setVisibility(View.VISIBLE);
		listView = (ListView) view.findViewById(ResUtil.getViewId("snailbilling_work_more_list_recode"));
		inputProblem = (EditText) view.findViewById(ResUtil.getViewId("snailbilling_work_more_input"));
		button = view.findViewById(ResUtil.getViewId("snailbilling_work_more_button"));
		button.setOnClickListener(this);
		
		// Fills data before the adapter is built, since the adapter keeps this list object rather
		// than a copy of its rows.
		setListViewData();
		int resource = ResUtil.getLayoutId("snailbilling_work_more_item");
		String[] from = new String[]{MessageAdapter.MESSAGE};
		int[] to = new int[]{ResUtil.getViewId("snailbilling_work_more_text")};
		adapter = new MessageAdapter(getActivity(), data, resource, from, to);
		listView.setAdapter(adapter);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only an existing thread has a log to load; a new question has no id until the save reply
		// supplies one.
		if(!TextUtils.isEmpty(workParams.id)) {
			requestWorkRecordLog();
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(buttonBack)) {
			getActivity().onBackPressed();
		} else if(v.equals(button)) {
			content = inputProblem.getText().toString();
			if(TextUtils.isEmpty(content)) {
				AlertUtil.show(getActivity(), "请输入问题");
			} else {
				// The input is cleared before any reply arrives, so from here on the text exists
				// only in content.
				inputProblem.setText("");
				if(workParams.isNew) {
					requestArea();
				} else {
					if(!workParams.isFinish) {
						requestWorkContinue(content);
					} else {
						// A finished thread sends nothing. The notice goes into data2 as a
						// non-user entry and shows after the rest of the thread.
						Map<String, Object> map = new HashMap<String, Object>();
						map.put(MessageAdapter.MESSAGE, "此次提问已结束，如未解决请返回首页重新提问。谢谢！");
						map.put(MessageAdapter.IS_MINE, false);
						if(data2 == null) {
							data2 = new ArrayList<Map<String, Object>>();
						}
						data2.add(map);
						this.setListViewData();
						adapter.notifyDataSetChanged();
						// getCount() - 1 is the last row, so the list scrolls to the newest entry.
						listView.setSelection(listView.getCount() - 1);
					}
				}
			}
		}
	}
	
	private void requestWorkRecordLog() {
		// The HttpApp belongs to the activity and holds one listener, so each request method sets
		// this fragment as listener again before sending.
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		
		workRecordLogSession = new WorkRecordLogSession(workParams.id);
		
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(workRecordLogSession);
	}
	
	private void requestArea() {
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		
		queryAreaSession = new QueryAreaSession();
		
		httpApp.setOnHttpCallbackListener(this);
		// The progress dialog stays open after the area reply because the save request follows at
		// once. The area and save error branches call dialogDismiss themselves.
		httpApp.setProgressDismiss(false);
		httpApp.request(queryAreaSession);
	}
	
	/**
	 * Sets workParams.content right after sending, before the reply. The next setListViewData then
	 * shows the question plus the waiting entry even though data2 is empty.
	 */
	private void requestWorkSave(String content) {
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		
		workSaveSession = new WorkSaveSession(workParams.typeId, workParams.scode, content);
		
		httpApp.setOnHttpCallbackListener(this);
		httpApp.setProgressDismiss(true);
		httpApp.request(workSaveSession);
		//创建workform
		workParams.content = content;
	}
	
	private void requestWorkContinue(String content) {
		HttpApp httpApp = ((MyFragmentActivity)getActivity()).getHttpApp();
		
		workContinueAskSession = new WorkContinueAskSession(workParams.id, content);
		
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(workContinueAskSession);
	}
	
	@Override
	public void onHttpCallback(HttpSession... sessions) {
		// Each session is matched against the field holding the last request of that kind, so a
		// field still null never matches.
		for(HttpSession session : sessions) {
			if(session.equals(workRecordLogSession)) {
				JsonWorkRecordLog jsonWorkRecordLog = new JsonWorkRecordLog((String)workRecordLogSession.getResponseData());
				// Code "1" is success in every branch; any other code shows the reply's message as
				// a toast.
				if(jsonWorkRecordLog.getCode().equals("1")) {
					// Replaces data2 outright, so entries added locally before the log arrived are
					// dropped.
					data2 = new ArrayList<Map<String, Object>>();
					for(int i = 0; i < jsonWorkRecordLog.getRecordLogs().size(); i++) {
						JsonWorkRecordLog.RecordLog recordLog = jsonWorkRecordLog.getRecordLogs().get(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put(MessageAdapter.MESSAGE, recordLog.getContent());
						// An entry counts as the user's when its type is "8" or "f" in either
						// case; every other type is drawn on the other side.
						map.put(MessageAdapter.IS_MINE, recordLog.getType().equals("8") || recordLog.getType().equalsIgnoreCase("f"));
						data2.add(map);
					}	
					setListViewData();
					adapter.notifyDataSetChanged();
					listView.setSelection(listView.getCount() - 1);
				} else {
					Toast.makeText(getActivity(), jsonWorkRecordLog.getMessage(), Toast.LENGTH_SHORT).show();
				}
			} else if(session.equals(queryAreaSession)) {
				JsonArea jsonArea = new JsonArea((String)queryAreaSession.getResponseData());
				if(jsonArea.getCode().equals("1")) {
					// A fresh PaymentParams replaces any held in the shared DataCache, carrying
					// only the area id and name from this reply.
					DataCache.getInstance().paymentParams = new PaymentParams();
					DataCache.getInstance().paymentParams.areaId = jsonArea.getAreaId();
					DataCache.getInstance().paymentParams.areaName = jsonArea.getAreaName();
					requestWorkSave(content);
				} else {
					((MyFragmentActivity)getActivity()).getHttpApp().dialogDismiss();				
					Toast.makeText(getActivity(), jsonArea.getMessage(), Toast.LENGTH_SHORT).show();
				}
			} else if(session.equals(workSaveSession)) {
				JsonBase jsonBase = new JsonBase((String)workSaveSession.getResponseData());
				if(jsonBase.getCode().equals("1")) {
					// Later sends from this fragment now take the continue path.
					workParams.isNew = false;
					
					try {
						// The id is read from the raw reply. If workformId is absent, or parsing
						// fails and only prints the trace, workParams.id keeps its old value.
						JSONObject json = new JSONObject((String)workSaveSession.getResponseData());
						if(json.has("workformId")) {
							workParams.id = json.getString("workformId");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					setListViewData();
					adapter.notifyDataSetChanged();
					listView.setSelection(listView.getCount() - 1);
					
					// Records the new question locally with state "1", taking title, content and
					// create date from the save session.
					JsonWorkQuery.Problem problem = new JsonWorkQuery.Problem();
					problem.setId(workParams.id);
					problem.setState("1");
					problem.setTitle(workSaveSession.getTitle());
					problem.setContent(workSaveSession.getContent());
					problem.setCreateDate(workSaveSession.getCreateDate());
					
					WorkDataManager.getInstance().create(problem);
				} else {
					((MyFragmentActivity)getActivity()).getHttpApp().dialogDismiss();					
					Toast.makeText(getActivity(), jsonBase.getMessage(), Toast.LENGTH_SHORT).show();
				}
			} else if(session.equals(workContinueAskSession)) {
				JsonBase jsonBase = new JsonBase((String)workContinueAskSession.getResponseData());
				if(jsonBase.getCode().equals("1")) {
					Map<String, Object> map = new HashMap<String, Object>();
					// A follow-up is shown as the user's only after the server accepts it; on
					// failure the text from content is not added.
					map.put(MessageAdapter.MESSAGE, content);
					map.put(MessageAdapter.IS_MINE, true);
					if(data2 == null) {
						data2 = new ArrayList<Map<String, Object>>();
					}
					data2.add(map);
					
					setListViewData();
					adapter.notifyDataSetChanged();
					listView.setSelection(listView.getCount() - 1);
				} else {
					Toast.makeText(getActivity(), jsonBase.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Rebuilds the rows in order: the greeting, then the question and the waiting entry if
	 * workParams.content is set, then all of data2. For example, a saved question with two log
	 * entries gives 1 + 2 + 2 = 5 rows.
	 */
	private void setListViewData() {
		if(data == null) {
			data = new ArrayList<Map<String, Object>>();
		}
		data.clear();
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(MessageAdapter.MESSAGE, "欢迎使用蓝鲸在线提问功能，请问有什么可以帮您吗？");
		map.put(MessageAdapter.IS_MINE, false);
		data.add(map);
		
		if(workParams.content != null) {
			Map<String, Object> map2 = new HashMap<String, Object>();
			map2.put(MessageAdapter.MESSAGE, workParams.content);
			map2.put(MessageAdapter.IS_MINE, true);
			data.add(map2);
			
			Map<String, Object> map3 = new HashMap<String, Object>();
			map3.put(MessageAdapter.MESSAGE, "请耐心等待,我们正在为您分配相关人员进行处理！");
			map3.put(MessageAdapter.IS_MINE, false);
			data.add(map3);
		}
		
		if(data2 != null) {
			for(int i = 0; i < data2.size(); i++) {
				data.add(data2.get(i));
			}
		}
	}
	
	/**
	 * SimpleAdapter binds MESSAGE into the text view; getView then lays each row out on one side
	 * by IS_MINE.
	 */
	private class MessageAdapter extends SimpleAdapter {
		private static final String MESSAGE = "message";
		private static final String IS_MINE = "is_mine";

		public MessageAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView may return a recycled row. Both branches therefore set every image,
			// colour and margin, or a reused row would keep the other side's look.
			View view = super.getView(position, convertView, parent);
			View leftImage = view.findViewById(ResUtil.getViewId("snailbilling_work_more_image_left"));
			View leftImage2 = view.findViewById(ResUtil.getViewId("snailbilling_work_more_image_left2"));
			View rightImage = view.findViewById(ResUtil.getViewId("snailbilling_work_more_image_right"));
			View rightImage2 = view.findViewById(ResUtil.getViewId("snailbilling_work_more_image_right2"));
			TextView textView = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_work_more_text"));
			// Reads the outer data by position. Every entry built in this class puts a Boolean
			// under IS_MINE, which this cast needs.
			if((Boolean)data.get(position).get(IS_MINE)) {
				leftImage.setVisibility(View.GONE);
				leftImage2.setVisibility(View.GONE);
				rightImage.setVisibility(View.VISIBLE);
				rightImage2.setVisibility(View.VISIBLE);
				
				//right
				textView.setBackgroundColor(0xff27a5fe);
				textView.setTextColor(Color.WHITE);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
				// Layout margins are in pixels. The user's text gets 100 on the left and none on
				// the right, so it sits right; the other branch mirrors this.
				layoutParams.leftMargin = 100;
				layoutParams.rightMargin = 0;
				textView.setLayoutParams(layoutParams);
			} else {
				leftImage.setVisibility(View.VISIBLE);
				leftImage2.setVisibility(View.VISIBLE);
				rightImage.setVisibility(View.GONE);
				rightImage2.setVisibility(View.GONE);
				
				//left
				textView.setBackgroundColor(0xfff1f1f1);
				textView.setTextColor(Color.BLACK);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
				layoutParams.leftMargin = 0;
				layoutParams.rightMargin = 100;
				textView.setLayoutParams(layoutParams);
			}
			return view;
		}
	}
}
