/*
 * Binds each record map to a cash_item row. Values become text through String.valueOf or
 * concatenation, so a missing key shows as "null" rather than failing.
 */
package com.aldavan.finance;

import android.content.Context;

import com.aldavan.finance.adapter.BeanAdapter;
import com.aldavan.finance.adapter.ViewHolder;

import java.util.List;
import java.util.Map;

/**
 * Rows of the cash and points records: title, amount, balance after it, time.
 */
public class CashAdapter extends BeanAdapter<Map<String, Object>> {
	public CashAdapter(Context context, List<Map<String, Object>> data) {
		super(context, R.layout.cash_item);
		// The caller's list is kept by reference, so later changes to it show after
		// notifyDataSetChanged.
		list = data;
	}

	@Override
	public void getView(int position, ViewHolder holder, Map<String, Object> bean) {
		holder.text(R.id.cash_item_title, String.valueOf(bean.get("title")));
		holder.text(R.id.cash_item_addmoney, String.valueOf(bean.get("addmoney")));
		holder.text(R.id.cash_item_timemoney, "余额 " + bean.get("timemoney"));
		holder.text(R.id.cash_item_time, String.valueOf(bean.get("time")));
	}
}
