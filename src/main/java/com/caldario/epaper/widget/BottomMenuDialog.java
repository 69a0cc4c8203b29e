/*
 * Shows a list of icon-and-text menu options in a dialog placed at the bottom of the screen. The
 * constructor inflates the layout once, wires the close button and binds the adapter to the shared
 * menuOptions list. Callers then add options one at a time and register an item-click listener on
 * the list. Each addition refreshes the list, and show() always goes through the base class's
 * bottom placement.
 */
package com.caldario.epaper.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.me.bean.MenuOptionBean;
import com.caldario.mobilelib.widget.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class BottomMenuDialog extends CustomDialog{

	private Context context2;
	private ListView optionList;	
	private TextView titleView;
	private LinearLayout secondPanel;
	private LinearLayout firstPanel;
	
	/**
	 * Backing list read by OptionAdapter. List positions index straight into it, so insertion
	 * order is display order.
	 */
	private List<MenuOptionBean> menuOptions = new ArrayList<MenuOptionBean>();
	private OptionAdapter adapter;
	private View contentView;
	
	public BottomMenuDialog(Context context) {
		super(context);
		context2 = context;
		showTitleContainer();
	}
	
	private void showTitleContainer(){
		// The layout is inflated with no parent and handed to setCustomContentView below, so the
		// view lookups here work before the dialog is ever shown.
		contentView = LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.new_bottom_menu_dialog,null);
		optionList = (ListView)contentView.findViewById(AppResources.IdRes.list_view);
		titleView = (TextView)contentView.findViewById(AppResources.IdRes.tx_dialog_title);
		firstPanel = (LinearLayout) contentView.findViewById(AppResources.IdRes.ll_first);
		secondPanel = (LinearLayout) contentView.findViewById(AppResources.IdRes.ll_second);
		contentView.findViewById(AppResources.IdRes.btn_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BottomMenuDialog.this.dismiss();
			}
		});
		adapter = new OptionAdapter();
		optionList.setAdapter(adapter);
		setCustomContentView(contentView,true);
		setCanceledOnTouchOutside(true);
	}
	
	/**
	 * Only the true case acts: it shows the first panel and hides the second.
	 */
	public void setFirstPanelVisible(boolean visible){
		if(visible){
			firstPanel.setVisibility(View.VISIBLE);
			secondPanel.setVisibility(View.GONE);
		}
	}
	
	public void addMenuOption(MenuOptionBean bean){
		menuOptions.add(bean);
		// Tells the ListView that the backing list has grown, so the new row is drawn.
		adapter.notifyDataSetChanged();
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
		optionList.setOnItemClickListener(onItemClickListener);
	}
	
	@Override
	public void show(){
		super.showAtBottom();
	}
	
	
	
	public class OptionAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return menuOptions.size();
		}

		@Override
		public Object getItem(int position) {
			return menuOptions.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View tempView = convertView;
			// Reuses convertView when the ListView supplies one, so a new row is inflated only
			// when none is offered, using the constructor's context.
			if(tempView==null){
				tempView = View.inflate(context2, AppResources.LayoutRes.item_bottom_menu_option, null);
			}
			ImageView optionTip = (ImageView)tempView.findViewById(AppResources.IdRes.img_option_tip);
			TextView optionText = (TextView)tempView.findViewById(AppResources.IdRes.tx_option_text);
			// Guards against a position past the end of the list; in that case the row keeps
			// whatever content it already had.
			if(position<menuOptions.size()){
				optionTip.setImageResource(menuOptions.get(position).getResId());
				optionText.setText(menuOptions.get(position).getOptionText());
			}
			return tempView;
		}
		
	}
}
