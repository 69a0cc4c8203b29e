/*
 * Base for list adapters. It keeps the item list and the activity that subclasses use to inflate
 * rows, and it answers count, item and id from the list, leaving getView to subclasses. Neither
 * constructor nor setData leaves dataList null, since both substitute an empty list.
 */
package com.caldario.epaper.modules.scan.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类：持有数据列表，子类只需实现 getView。
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected Activity mActivity;
	protected List<T> dataList;

	public BaseListAdapter(List<T> dataList) {
		// This form leaves mActivity null, so subclasses that inflate rows with it need the
		// two-argument constructor.
		this(null, dataList);
	}

	public BaseListAdapter(Activity activity, List<T> dataList) {
		this.mActivity = activity;
		// The caller's list is kept rather than copied, so changing it from outside changes the
		// rows, and notifyDataSetChanged must be called afterwards.
		this.dataList = dataList != null ? dataList : new ArrayList<T>();
	}

	/**
	 * 替换数据并刷新，null 视为空列表
	 */
	public void setData(List<T> dataList) {
		this.dataList = dataList != null ? dataList : new ArrayList<T>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when items before it are added or removed.
		return position;
	}
}
