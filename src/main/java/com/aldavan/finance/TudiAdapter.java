/*
 * Binds each invitee map to a tudi_item row, prefixing the uid with "ID:". Values become text
 * through String.valueOf or concatenation, so a missing key shows as "null".
 */
package com.aldavan.finance;

import android.content.Context;

import com.aldavan.finance.adapter.BeanAdapter;
import com.aldavan.finance.adapter.ViewHolder;

import java.util.List;
import java.util.Map;

/**
 * Rows of the invitee list: name, ID, money earned, time.
 */
public class TudiAdapter extends BeanAdapter<Map<String, Object>> {
	public TudiAdapter(Context context, List<Map<String, Object>> data) {
		super(context, R.layout.tudi_item);
		// The caller's list is kept by reference.
		list = data;
	}

	@Override
	public void getView(int position, ViewHolder holder, Map<String, Object> bean) {
		holder.text(R.id.tudi_item_title, String.valueOf(bean.get("title")));
		holder.text(R.id.tudi_item_uid, "ID:" + bean.get("uid"));
		holder.text(R.id.tudi_item_addmoney, String.valueOf(bean.get("addmoney")));
		holder.text(R.id.tudi_item_time, String.valueOf(bean.get("time")));
	}
}
