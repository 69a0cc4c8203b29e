package com.caldario.epaper.modules.msg.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.msg.bean.MessageInfo;
import com.caldario.epaper.modules.msg.navigation.MessageNavigator;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for work messages. The row layout follows messageType, which is fixed at
 * construction. Only types 12, 13 and 14 are checked per item.
 */
public class WorkMessageAdapter extends BaseAdapter {

	private List<MessageInfo> messages;
	private Context context;
	private int messageType;

	public WorkMessageAdapter(Context context, List<MessageInfo> messages,
			int messageType) {
		this.context = context;
		this.messages = messages;
		this.messageType = messageType;
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		if (messages != null && !messages.isEmpty()) {
			return messages.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vh;
		// The holder is stored as the row's tag so recycled rows skip the view lookups.
		if (convertView == null) {
			vh = new ViewHolder();

			convertView = View.inflate(context,
					AppResources.LayoutRes.item_work_msg, null);
			vh.timeView = (TextView) convertView
					.findViewById(AppResources.IdRes.work_msg_time_tv);
			vh.titleView = (TextView) convertView
					.findViewById(AppResources.IdRes.work_msg_title_tv);
			vh.contentView = (TextView) convertView
					.findViewById(AppResources.IdRes.work_msg_content_tv);
			vh.timeRangeView = (TextView) convertView
					.findViewById(AppResources.IdRes.work_msg_time2_tv);
			vh.detailView = (TextView) convertView
					.findViewById(AppResources.IdRes.work_msg_detail_tv);
			vh.imageView = (ImageView) convertView
					.findViewById(AppResources.IdRes.work_msg_iv);
			vh.itemView = convertView
					.findViewById(AppResources.IdRes.work_item_view);
			vh.workNameView = (TextView) convertView
					.findViewById(AppResources.IdRes.work_msg_name_tv);
			vh.divider = convertView
					.findViewById(AppResources.IdRes.work_msg_v);
			vh.viewDetailView = (TextView) convertView
					.findViewById(AppResources.IdRes.work_msg_see_tv);
			vh.detailLayout = convertView
					.findViewById(AppResources.IdRes.work_item_rlview);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// Type 30 is an in-site letter: only time, text and an optional image are shown
		if (messageType == 30) {
			vh.timeView.setText(MessageNavigator.formatTime(messages.get(
					position).getPublishDate()*1000L));
			String content = messages.get(position).getContent().getContent();
			String imageUrl = messages.get(position).getContent().getImgUrl();
			if (content != null && !content.isEmpty()) {
				vh.detailView.setText(content);
				vh.detailView.setVisibility(View.VISIBLE);
			} else {
				vh.detailView.setVisibility(View.GONE);
			}
			// With no image the view is disabled as well as hidden, so a recycled row cannot react
			// to a stale image.
			if (imageUrl != null && !imageUrl.equals("")) {
				vh.imageView.setEnabled(true);
				ImageLoader.getInstance().displayImage(imageUrl,
						vh.imageView);
				vh.imageView.setVisibility(View.VISIBLE);
			} else {
				vh.imageView.setEnabled(false);
				vh.imageView.setVisibility(View.GONE);
			}
			vh.titleView.setVisibility(View.GONE);
			vh.contentView.setVisibility(View.GONE);
			vh.timeRangeView.setVisibility(View.GONE);
			vh.divider.setVisibility(View.GONE);
			vh.viewDetailView.setVisibility(View.GONE);
			vh.detailLayout.setVisibility(View.GONE);
			vh.workNameView.setVisibility(View.GONE);
		} else {
			// This branch never restores the views hidden above and never sets detailView or
			// imageView. That is safe only because messageType is fixed per adapter, so a recycled
			// row always comes back to the same branch.
			vh.titleView.setText(messages.get(position).getTitle());
			vh.contentView.setText(messages.get(position).getMsgIntr());
			vh.timeView.setText(MessageNavigator.formatTime(messages.get(
					position).getPublishDate()*1000L));
			String workName = messages.get(position).getContent().getWorkName();
			// Both content dates are in seconds and are scaled to milliseconds before formatting.
			String publish = MessageNavigator.formatTime(messages.get(position)
					.getContent().getPublishDate()*1000L);
			String end = MessageNavigator.formatTime(messages.get(position)
					.getContent().getEffectiveDate()*1000L);
			// The range "作业时间：publish~end" appears only when both formatted dates are non-empty
			// and the type is neither 12 nor 14.
			if (publish != null && !publish.isEmpty() && end != null
					&& !end.isEmpty() && messages.get(position).getMsgType()!=12 && messages.get(position).getMsgType()!=14) {
				String PublishTime = "作业时间：" + publish + "~" + end;
				vh.timeRangeView.setText(PublishTime);
				vh.timeRangeView.setVisibility(View.VISIBLE);
			} else {
				vh.timeRangeView.setVisibility(View.GONE);
			}

			if (workName != null && !workName.isEmpty()) {
				String workNameString = "作业名称：" + workName;
				vh.workNameView.setText(workNameString);
				vh.workNameView.setVisibility(View.VISIBLE);
			} else {
				vh.workNameView.setVisibility(View.GONE);
			}

			// Type 13 shows a red notice in place of the view prompt and hides the divider and
			// detail area. Every other type sets them visible again, since the row may be a
			// recycled type 13 row.
			if (messages.get(position).getMsgType() == 13) {
				vh.viewDetailView.setText("被取消的作业不会在作业列表显示");
				vh.viewDetailView.setTextColor(context.getResources().getColor(
						AppResources.ColorRes.red));
				vh.divider.setVisibility(View.GONE);
				vh.detailLayout.setVisibility(View.GONE);
			} else {
				vh.viewDetailView.setText("点击查看");
				vh.viewDetailView.setTextColor(context.getResources().getColor(
						AppResources.ColorRes.color_light_green));
				vh.divider.setVisibility(View.VISIBLE);
				vh.detailLayout.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	private static class ViewHolder {
		TextView timeView;
		TextView titleView;
		TextView contentView;
		TextView timeRangeView;
		TextView detailView;
		TextView workNameView;
		ImageView imageView;
		TextView viewDetailView;
		View itemView;
		View detailLayout;
		View divider;
	}

	/**
	 * Appends in order, creating the list if none was given. The adapter refreshes only for
	 * non-null input. If a list was passed in at construction, it is that same list that grows.
	 */
	public void addMessages(List<MessageInfo> messages) {
		if (this.messages == null) {
			this.messages = new ArrayList<MessageInfo>();
		}

		if (messages != null) {
			for (MessageInfo msg : messages) {
				this.messages.add(msg);
			}
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Empties the shared list in place. Does nothing, not even a refresh, if no list exists.
	 */
	public void clear() {
		if (this.messages != null) {
			this.messages.clear();
			notifyDataSetChanged();
		}
	}
}
