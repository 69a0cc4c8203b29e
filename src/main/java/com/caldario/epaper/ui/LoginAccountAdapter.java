/*
 * ArrayAdapter that lists saved login accounts by user id. The delete icon passes the same list
 * and the row position to LoginActivity.deleteAccount, which then decides what to remove.
 */
package com.caldario.epaper.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.bean.LoginAccountInfo;

import java.util.List;

/**
 * 旧版登录页的历史账号列表，删除按钮交给 LoginActivity.deleteAccount
 */
public class LoginAccountAdapter extends ArrayAdapter<LoginAccountInfo> {

	private List<LoginAccountInfo> accounts;

	public LoginAccountAdapter(Context context, List<LoginAccountInfo> accounts) {
		super(context, 0, accounts);
		// The reference is kept so deleteAccount gets the same list the adapter shows.
		this.accounts = accounts;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, and only a missing row is inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					AppResources.LayoutRes.adapter_login_account, parent, false);
		}
		TextView accountText = (TextView) convertView.findViewById(AppResources.IdRes.login_account);
		ImageView deleteView = (ImageView) convertView.findViewById(AppResources.IdRes.login_delete);
		accountText.setText(String.valueOf(getItem(position).getUserId()));
		// The listener is set again on each getView so that it captures this row's position.
		deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In any other context the tap does nothing.
				if (getContext() instanceof LoginActivity) {
					((LoginActivity) getContext()).deleteAccount(accounts, position);
				}
			}
		});
		return convertView;
	}
}
