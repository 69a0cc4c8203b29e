package com.caldario.epaper.modules.msg.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.msg.bean.MessageInfo;
import com.caldario.epaper.modules.msg.navigation.MessageNavigator;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * List adapter for message rows. The list is kept by reference, so later changes to the caller's
 * list show up here after a refresh.
 */
public class MessageAdapter extends BaseAdapter {

	private List<MessageInfo> messages;
	private Context context;

	public MessageAdapter(Context context, List<MessageInfo> messages) {
		this.context = context;
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when there are no messages.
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
		// Rows are recycled. The holder is stored as the view's tag when the row is first inflated
		// and read back on reuse.
		if (convertView == null) {
			vh = new ViewHolder();

			convertView = View.inflate(context,
					AppResources.LayoutRes.item_msg,
					null);
			vh.iconView = (SimpleDraweeView) convertView
					.findViewById(AppResources.IdRes.iv_msg_icon);
			vh.titleView = (TextView) convertView
					.findViewById(AppResources.IdRes.msg_title_tv);
			vh.contentView = (TextView) convertView
					.findViewById(AppResources.IdRes.msg_content_tv);
			vh.timeView = (TextView) convertView
					.findViewById(AppResources.IdRes.msg_time_tv);
			vh.countView = (TextView) convertView
					.findViewById(AppResources.IdRes.msg_num_tv);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// Type 30 rows show a fixed title instead of the sender name.
		if(messages.get(position).getMsgType() == 30){
			vh.titleView.setText("站内信");
		}else{
			vh.titleView.setText(messages.get(position).getSenderName());
		}
		vh.contentView.setText(messages.get(position).getMsgIntr());
		// publishDate is in seconds. Multiplying by the long literal 1000L gives milliseconds in
		// long arithmetic.
		vh.timeView.setText(MessageNavigator.formatTime(messages.get(position)
				.getPublishDate()*1000L));

		// Every row gets the same bundled icon, whatever the message.
		loadIcon(vh.iconView);

		int readNum = messages.get(position).getNoReadCount();
		// Unread badge: 1 to 99 is shown as is, 100 or more is shown as "99", and 0 or less hides
		// the badge.
		if (readNum > 0 && readNum < 100) {
			vh.countView.setText((readNum+"").trim());
			vh.countView.setVisibility(View.VISIBLE);
		} else if (readNum >= 100) {
			vh.countView.setText("99");
			vh.countView.setVisibility(View.VISIBLE);
		} else {
			vh.countView.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static class ViewHolder {
		SimpleDraweeView iconView;
		TextView titleView;
		TextView contentView;
		TextView timeView;
		TextView countView;
	}

	private void loadIcon(SimpleDraweeView iv) {
		Uri uri = Uri.parse("res:///" + AppResources.MiscRes.about_icon);
		PipelineDraweeControllerBuilder up = (PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true);
		iv.setController(up.build());
	}
}
