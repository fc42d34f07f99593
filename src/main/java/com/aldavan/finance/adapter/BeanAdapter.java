/*
 * Base list adapter over beans. Subclasses pass one or more layout ids and implement the
 * holder-based getView to fill a row. The framework getView inflates a row only when no recycled
 * view is given and calls initView once for it. It then fills the row through the ViewHolder
 * cached in the view's tag.
 */
package com.aldavan.finance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of beans; layouts[i] is the row layout of view type i.
 */
public abstract class BeanAdapter<T> extends BaseAdapter {
	public List<T> list = new ArrayList<T>();
	private final LayoutInflater inflater;
	private final int[] layouts;

	public BeanAdapter(Context context, int... layouts) {
		this.inflater = LayoutInflater.from(context);
		this.layouts = layouts;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return layouts.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T bean = list.get(position);
		if (convertView == null) {
			// With more than one layout, a subclass must override getItemViewType to return an
			// index into layouts, since BaseAdapter's default always returns 0.
			convertView = inflater.inflate(layouts[getItemViewType(position)], parent, false);
			initView(position, convertView, bean);
		}
		getView(position, ViewHolder.getViewHolder(convertView), bean);
		return convertView;
	}

	/** Runs once when a row view is made. */
	public void initView(int position, View convertView, T bean) {
	}

	public abstract void getView(int position, ViewHolder holder, T bean);
}
