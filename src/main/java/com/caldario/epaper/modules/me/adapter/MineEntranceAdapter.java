/*
 * Shows a list of text entries, each with an icon picked by its position. Every row but the last
 * shows a right arrow; the last row shows the service number view instead.
 */
package com.caldario.epaper.modules.me.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources.DrawableRes;
import com.caldario.epaper.AppResources.IdRes;
import com.caldario.epaper.AppResources.LayoutRes;

import java.util.List;

public class MineEntranceAdapter extends BaseAdapter {
	private Context context;
	private List<String> entries;
	private LayoutInflater inflater;
	class EntranceViewHolder{
	 TextView entranceName;
	 TextView serviceNumber;
	 ImageView arrowIcon;
	 ImageView typeIcon;
	}
	public MineEntranceAdapter(Context context,List<String> entries) {
		this.context=context;
		this.entries=entries;
		inflater=LayoutInflater.from(context);
	}
	/**
	 * Icons match entries by position, so only the first five rows get an icon set here.
	 */
	private int[] entranceIcons=new int[]{DrawableRes.icn_learn_setting,DrawableRes.icon_clear_cache,DrawableRes.icon_mine_scan,
	                                      DrawableRes.icon_que_ans,DrawableRes.icon_phone3};
	@SuppressLint("NewApi") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EntranceViewHolder holder=null;
		// The holder caches view lookups in the tag, so recycled rows skip findViewById.
		if (convertView==null) {
			convertView=inflater.inflate(LayoutRes.item_listview, null);
			holder = new EntranceViewHolder();
			holder.entranceName = (TextView)convertView.findViewById(IdRes.item_entrance_name);
			holder.serviceNumber=(TextView)convertView.findViewById(IdRes.tx_service_number);//客服电话
			holder.arrowIcon=(ImageView)convertView.findViewById(IdRes.img_arrow_right);//右箭头
			holder.typeIcon=(ImageView)convertView.findViewById(IdRes.img_entrance_type);
			convertView.setTag(holder);
		}
		else {
			holder = (EntranceViewHolder) convertView.getTag();
		}
		holder.entranceName.setText(entries.get(position));
		if (position<entranceIcons.length) {
			holder.typeIcon.setImageResource(entranceIcons[position]);
		}
		
		// Both visibilities are set in each branch because a recycled view may come from the other
		// kind of row.
		if (position==getCount()-1) {
			holder.arrowIcon.setVisibility(View.GONE);
			holder.serviceNumber.setVisibility(View.VISIBLE);
		}
		else {
			holder.arrowIcon.setVisibility(View.VISIBLE);
			holder.serviceNumber.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the plain list positions.
		return position;
	}
	
}
