/*
 * Shows the payment methods fetched from the server and opens the matching payment screen when one
 * is tapped. When the activity is created, a StateImprestSession is requested. The reply is parsed
 * into a JsonState, and the list section stays hidden until that reply has platforms. Rows are
 * built in the order given by getIndexes. A tap maps the row position back through that same
 * array, then stores the chosen platform's id and name in a new PaymentParams in DataCache before
 * opening the next fragment.
 */
package com.snail.billing.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.net.HttpSession;
import com.android.net.OnHttpCallbackListener;
import com.android.net.impl.HttpApp;
import com.android.os.MyFragmentActivity;
import com.android.util.AlertUtil;
import com.android.util.ResUtil;
import com.snail.billing.DataCache;
import com.snail.billing.PaymentConst;
import com.snail.billing.PaymentParams;
import com.snail.billing.json.JsonState;
import com.snail.billing.session.StateImprestSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StateImprestFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, OnHttpCallbackListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResUtil.getLayoutId("snailbilling_state_activity"), container, false);
		textTitle = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		textTitle.setText("选择充值方式");
		buttonBack = view.findViewById(ResUtil.getViewId("snailbilling_title_button_back"));
		buttonBack.setOnClickListener(this);
		layout = view.findViewById(ResUtil.getViewId("snailbilling_state_layout"));
		// The list section starts hidden and only becomes visible in onHttpCallback, once a reply
		// with platforms has filled the list.
		layout.setVisibility(View.GONE);
		textAccount = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_state_text_account"));
		textAccount.setText("账号：" + DataCache.getInstance().importParams.account);
		listView = (ListView) view.findViewById(ResUtil.getViewId("snailbilling_state_list_view"));
		listView.setOnItemClickListener(this);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// By this point the fragment is attached and its views exist, so the callback can safely
		// fill listView and show the layout.
		requestPayState();
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(buttonBack)) {
			getActivity().onBackPressed();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes getIndexes() because the adapter rows were built in that same order;
		// changing the order in createAdapter breaks this mapping.
		String index = jsonState.getIndexes()[position];
		// The platform id arrives as a string, and parseInt throws NumberFormatException if it is
		// not numeric; nothing here catches that.
		int platformId = Integer.parseInt(jsonState.getPlatforms().get(index).getPlatformId());
		String platformName = jsonState.getPlatforms().get(index).getName();
		// Each tap replaces paymentParams with a fresh object, so no value from an earlier choice
		// carries over.
		DataCache.getInstance().paymentParams = new PaymentParams();
		DataCache.getInstance().paymentParams.platformId = platformId;
		DataCache.getInstance().paymentParams.platformName = platformName;
		// Platforms paid through PayOneFragment
		if(platformId == 171 || platformId == 188 || platformId == 220
				|| platformId == 200 || platformId == 196) {
			((MyFragmentActivity) getActivity()).startFragment(new PayOneFragment());
		} else if(platformId == 181) {
			((MyFragmentActivity) getActivity()).startFragment(new PayMobileCardFragment());
		} else if(platformId == 100) {
			((MyFragmentActivity) getActivity()).startFragment(new PaySnailCardFragment());
		} else {
			// An id that matches none of the branches only shows this alert, but paymentParams has
			// already been replaced above.
			AlertUtil.show(getActivity(), "暂不支持该充值方式");
		}
	}
	
	private void requestPayState() {
		HttpApp httpApp = ((MyFragmentActivity) getActivity()).getHttpApp();
		stateSession = new StateImprestSession();
		// As on the register screen, the listener is set before the request so the reply reaches
		// this fragment.
		httpApp.setOnHttpCallbackListener(this);
		httpApp.request(stateSession);
	}

	@Override
	public void onHttpCallback(HttpSession... httpSessions) {
		for(HttpSession httpSession : httpSessions) {
			if(httpSession.equals(stateSession)) {
				jsonState = new JsonState((String) stateSession.getResponseData());
				// If getPlatforms is null, no adapter is set and the layout stays hidden, so the
				// screen shows only the title and the account.
				if(jsonState != null && jsonState.getPlatforms() != null) {
					listView.setAdapter(createAdapter());
					layout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Builds one row per entry of getIndexes, in that order. The icon name comes from
	 * PaymentConst.IMAGE by platform id, and ResUtil returns 0 when no drawable matches. For
	 * example, an id with no matching drawable gets the snailpay_icon_empty icon.
	 */
	private SimpleAdapter createAdapter() {
		data = new ArrayList<Map<String, Object>>();
		for(String index : jsonState.getIndexes()) {
			JsonState.Platform platform = jsonState.getPlatforms().get(index);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(MyAdapter.TEXT, platform.getName());
			map.put(MyAdapter.TEXT2, "");
			int imageId = ResUtil.getDrawableId(PaymentConst.IMAGE.get(platform.getPlatformId()));
			if(imageId == 0) {
				imageId = ResUtil.getDrawableId("snailpay_icon_empty");
			}
			map.put(MyAdapter.IMAGE, imageId);
			data.add(map);
		}
		int layoutId = ResUtil.getLayoutId("snailbilling_state_item");
		// The image is left out of from/to on purpose: SimpleAdapter binds only the two text
		// fields, and getView sets the icon itself.
		String[] from = new String[]{MyAdapter.TEXT, MyAdapter.TEXT2};
		int[] to = new int[]{ResUtil.getViewId("snailbilling_state_text"), ResUtil.getViewId("snailbilling_state_text2")};
		adapter = new MyAdapter(getActivity(), data, layoutId, from, to);
		return adapter;
	}
	
	/**
	 * getView reads the outer fragment's data field, the same list handed to the constructor, so
	 * positions line up with the rows.
	 */
	private class MyAdapter extends SimpleAdapter {
		private static final String TEXT = "text";
		private static final String TEXT2 = "text2";
		private static final String IMAGE = "image";
		
		public MyAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			
			ImageView imageView = (ImageView) view.findViewById(ResUtil.getViewId("snailbilling_state_image"));
			// The image can be an Integer resource id or a String file path, but createAdapter
			// only ever stores Integer ids.
			Object image = data.get(position).get(IMAGE);
			if(image != null) {
				if(image instanceof Integer) {
					int resId = (Integer) image;
					imageView.setImageResource(resId);
				} else if(image instanceof String) {
					String filePath = (String) image;
					Bitmap bitmap = BitmapFactory.decodeFile(filePath);
					imageView.setImageBitmap(bitmap);
				}
			}
			
			Object text2 = data.get(position).get(TEXT2);
			// createAdapter always stores an empty TEXT2, so this hides the second text view on
			// every row.
			if(TextUtils.isEmpty((String) text2)) {
				view.findViewById(ResUtil.getViewId("snailbilling_state_text2")).setVisibility(View.GONE);
			}
			return view;
		}
	}
	
	private TextView textTitle;
	private View buttonBack;
	private View layout;
	private TextView textAccount;
	private ListView listView;
	private JsonState jsonState;
	private List<Map<String, Object>> data;
	private SimpleAdapter adapter;
	private StateImprestSession stateSession;
}
