package com.aldavan.finance.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the child views of a row (or of any view) found by id; the holder lives in the view's tag.
 */
public class ViewHolder {
	private final View view;
	private final SparseArray<View> views = new SparseArray<View>();

	private ViewHolder(View view) {
		this.view = view;
		view.setTag(this);
	}

	public static ViewHolder getViewHolder(View view) {
		Object tag = view.getTag();
		return tag instanceof ViewHolder ? (ViewHolder) tag : new ViewHolder(view);
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T get(int id) {
		View v = views.get(id);
		if (v == null) {
			v = view.findViewById(id);
			views.put(id, v);
		}
		return (T) v;
	}

	public TextView text(int id) {
		return get(id);
	}

	public TextView text(int id, String s) {
		TextView t = get(id);
		t.setText(s);
		return t;
	}

	public ImageView image(int id) {
		return get(id);
	}
}
