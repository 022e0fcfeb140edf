/*
 * Builds the rows of a card list for an Android ListView: each card from JsonCards becomes a row
 * map with a gold icon id and a styled price text. SimpleAdapter binds the icon, getView sets the
 * text and wires a button per row, and clicks reach the listener with the row position.
 */
package com.snail.billing.fragment.view;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.util.ResUtil;
import com.snail.billing.json.JsonCards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardsAdapter extends SimpleAdapter {

	private static final String IMAGE = "image";
	private static final String TEXT = "text";

	private static final int resource = ResUtil.getLayoutId("snailbilling_pay_one_item");
	private static final String[] from = new String[] { IMAGE };
	private static final int[] to = new int[] { ResUtil.getViewId("snailbilling_pay_one_image") };

	/**
	 * Static, so every adapter instance shares this list and a new adapter clears rows an earlier
	 * one showed.
	 */
	private static List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	private OnClickButtonListener onClickButtonListener;

	public interface OnClickButtonListener {
		public void onClickButton(int position, View view);
	}

	public void setOnClickButtonListener(OnClickButtonListener onClickButtonListener) {
		this.onClickButtonListener = onClickButtonListener;
	}

	/**
	 * jsonCards must hold a card list, which JsonCards only builds when the response code was "1".
	 */
	public CardsAdapter(Context context, JsonCards jsonCards) {
		super(context, data, resource, from, to);
		data.clear();

		for (JsonCards.Card card : jsonCards.getCards()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(IMAGE, ResUtil.getDrawableId("snailbilling_icon_gold"));
			// With money 60 and price 6 the text reads the money and currency name, a tab, "￥",
			// then 6.0 in red and 元; the price shows 6.0 because it is built from a double.
			Spanned spanned = Html.fromHtml("<span>" + card.getMoney() + card.getCurrencyName() + "\t￥"
					+ "<font color=\"#ff363f\">" + card.getPrice() + "</font>元</span>");
			map.put(TEXT, spanned);
			data.add(map);
		}

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// TEXT is kept out of from and to because SimpleAdapter would bind it through toString and
		// drop the styling.
		View view = super.getView(position, convertView, parent);
		TextView textView = (TextView) view.findViewById(ResUtil.getViewId("snailbilling_pay_one_text"));
		Object obj = data.get(position).get(TEXT);
		if (obj != null && obj instanceof Spanned) {
			Spanned spanned = (Spanned) obj;
			textView.setText(spanned);
		}

		View button = view.findViewById( ResUtil.getViewId("snailbilling_pay_one_button"));
		// Set again on each call since convertView may be a recycled row and must report the
		// position bound now.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClickButtonListener != null) {
					onClickButtonListener.onClickButton(position, v);
				}
			}
		});
		return view;
	}

	@Override
	public void setViewImage(ImageView v, int value) {
		v.setImageResource(value);

	}

}
