/*
 * Feeds a list view with saved login accounts, one row per UserAccountInfo with an avatar, an
 * account label and a delete icon. The adapter keeps the caller's list by reference, so
 * addAccounts and clearAccounts change that same list and then refresh the view. Removal is left
 * to the AccountRemoveListener, which receives the whole list and the tapped position.
 */
package com.caldario.epaper.modules.login;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.bean.UserAccountInfo;
import com.caldario.mobilelib.utils.ImageOptions;
import com.caldario.mobilelib.utils.ViewFinder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AccountListAdapter extends BaseAdapter {

    private List<UserAccountInfo> accounts;
    private Context context;
    /**
     * Set through setOnAccountRemoveListener and called directly by the delete handler in getView,
     * so it must be set before any delete icon is tapped.
     */
    private AccountRemoveListener listener;

    public void setOnAccountRemoveListener(AccountRemoveListener listener) {
        this.listener = listener;
    }

    public AccountListAdapter(Context context, List<UserAccountInfo> accounts) {
        this.accounts = accounts;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view shows no rows.
        return accounts == null ? 0 : accounts.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null or empty list; otherwise position must lie within 0 to size-1.
        return (accounts != null && !accounts.isEmpty()) ? accounts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is given; every step below rebinds each field, so a
        // reused row shows no data from its previous account.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    AppResources.LayoutRes.adapter_login_account, parent, false);
        }
        ImageView avatarImage = (ImageView) ViewFinder.find(convertView, AppResources.IdRes.login_avatar);
        TextView accountText = (TextView) ViewFinder.find(convertView,
                AppResources.IdRes.login_account);
        ImageView deleteIV = (ImageView) ViewFinder.find(convertView, AppResources.IdRes.login_delete);
        UserAccountInfo item = (UserAccountInfo) getItem(position);
        String iconUrl = item.getAvatar();
        iconUrl = TextUtils.isEmpty(iconUrl) ? "drawable://" + AppResources.DrawableRes.about_icon
                : iconUrl;
        ImageLoader.getInstance().displayImage(iconUrl, avatarImage, ImageOptions.defaultOptions());
        // Phone logins are labelled by phone number, all others by the numeric user id.
        if (item.getPhonelogin()) {
            accountText.setText(item.getPhoneNumber());
        } else {
            accountText.setText(String.valueOf(item.getUserId()));
        }
        // A new listener is set on each bind, so a recycled row reports its current position
        // rather than the one it was first built for.
        deleteIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAccountRemove(accounts, position);
            }
        });
        return convertView;
    }

    /**
     * Does nothing when the adapter was built with a null list.
     */
    public void addAccounts(List<UserAccountInfo> accounts) {
        if (this.accounts != null) {
            this.accounts.addAll(accounts);
            this.notifyDataSetChanged();
        }
    }

    public void clearAccounts() {
        if (this.accounts != null) {
            accounts.clear();
            this.notifyDataSetChanged();
        }
    }

}
