/*
 * Shows a class's members in one of two layouts chosen at construction. Mode 1 lists every member
 * with name, avatar and a left divider, while any other mode shows at most five avatars. The
 * adapter owns its member list, which starts empty, is filled by addMembers and emptied by
 * clearMembers, and each of these refreshes the view.
 */
package com.caldario.epaper.modules.me.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.me.bean.ClassMember;
import com.caldario.epaper.util.AppConfig;
import com.caldario.mobilelib.utils.ViewFinder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ClassMemberAdapter extends BaseAdapter {

    /**
     * Created here and never reassigned, so it is never null.
     */
    private List<ClassMember> members = new ArrayList<ClassMember>();
    private Context context;

    /**
     * 1 gives the full member list, and any other value gives the compact avatar preview. Only the
     * constructor sets it, so recycled rows always come from the layout of the same mode.
     */
    private int displayMode = 1;

    public ClassMemberAdapter(Context context, int displayMode) {
        this.context = context;
        this.displayMode = displayMode;
    }

    @Override
    public int getCount() {
        // With 8 members, mode 1 gives 8 rows and any other mode gives 5. With 3 members, both
        // give 3.
        int size = 5;
        if (displayMode == 1) {
            size = members.size();
        } else if (members.size() <= 5) {
            size = members.size();
        }
        return size;
    }

    @Override
    public Object getItem(int position) {
        // position must be in range, or the list throws IndexOutOfBoundsException.
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            if (displayMode == 1) {
                convertView = View.inflate(context, AppResources.LayoutRes.item_class_member, null);
            } else {
                convertView = View.inflate(context, AppResources.LayoutRes.item_class_detail_member,
                        null);
            }
        }

        if (displayMode == 1) {
            View splitLineLeft = ViewFinder.find(convertView,
                    AppResources.IdRes.item_class_member_left_split_line);
            ImageView mIvUserHeadIcon = (ImageView) ViewFinder.find(convertView,
                    AppResources.IdRes.iv_user_avatar);
            TextView mTvUserName = (TextView) ViewFinder.find(convertView,
                    AppResources.IdRes.tv_user_name);
            // Positions 0, 3, 6 and so on hide the left divider, so each group of three starts
            // without one.
            if (position % 3 == 0) {
                splitLineLeft.setVisibility(View.INVISIBLE);
            } else {
                splitLineLeft.setVisibility(View.VISIBLE);
            }

            // getCount never exceeds the member count, so this holds for every row the list asks
            // for.
            if (position < members.size()) {
                ClassMember member = members.get(position);
                String headIcon = member.getAvatar();
                mTvUserName.setText(member.getUserName());

                // A missing avatar falls back to the bundled drawable, as in the other lists.
                headIcon = TextUtils.isEmpty(headIcon) ? "drawable://"
                        + AppResources.DrawableRes.about_icon : headIcon;
                ImageLoader.getInstance().displayImage(headIcon, mIvUserHeadIcon,
                        AppConfig.getImageOptions());
            }
        } else {
            ImageView mIvUserHeadIcon = (ImageView) ViewFinder.find(convertView,
                    AppResources.IdRes.iv_user_avatar);
            // The compact layout binds only the avatar, with no name.
            if (position < members.size()) {
                String headIcon = members.get(position).getAvatar();

                headIcon = TextUtils.isEmpty(headIcon) ? "drawable://"
                        + AppResources.DrawableRes.about_icon : headIcon;
                ImageLoader.getInstance().displayImage(headIcon, mIvUserHeadIcon,
                        AppConfig.getImageOptions());
            }
        }
        return convertView;
    }

    public void clearMembers() {
        if (this.members != null || !members.isEmpty()) {
            members.clear();
            this.notifyDataSetChanged();
        }
    }

    public void addMembers(List<ClassMember> members) {
        if (this.members != null) {
            // Appends without checking for duplicates, so adding the same members twice shows them
            // twice.
            this.members.addAll(members);
            this.notifyDataSetChanged();
        }
    }

}
