/*
 * Lists classes for the user to browse or join, one row per Clazz with its name, an admin teacher,
 * its school and its avatar. The mode passed in decides the row action: modes 1, 2 and 3 show a
 * join button, and any other mode shows a right arrow. Joining asks for confirmation in a
 * CustomDialog, then calls MeDao.joinClassById. On success it saves the class as the default in
 * SharedPrefCache and EApplication, broadcasts a class change, and finishes the hosting Activity
 * with RESULT_OK, so context must be an Activity.
 */
package com.caldario.epaper.modules.me.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.bean.SelectObject;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.bean.Member;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.mobilelib.utils.ViewFinder;
import com.caldario.mobilelib.widget.CustomDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ClassListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, so clearClasses and addClasses change the caller's list.
     */
    private List<Clazz> classes;
    /**
     * Read and replaced only through getSelectedClazz and setSelectedClazz; row binding does not
     * use it.
     */
    private Clazz selectedClazz;
    /**
     * Its class id goes to joinClassById ahead of the chosen class's id, with 0 sent when it is
     * null.
     */
    private Clazz currentClazz;
    /**
     * Set by the caller; the values 1, 2 and 3 turn on the join button.
     */
    private int mode;

    public ClassListAdapter(Context context, List<Clazz> classes, int mode, Clazz selectedClazz,
                            Clazz currentClazz) {
        super();
        this.context = context;
        this.classes = classes;
        this.selectedClazz = selectedClazz;
        this.mode = mode;
        this.currentClazz = currentClazz;
    }

    @Override
    public int getCount() {
        return classes != null ? classes.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null or empty list.
        return classes != null && !classes.isEmpty() ? classes.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every branch below sets visibility explicitly; otherwise a reused
        // row could keep another class's teacher, school or button state.
        if (convertView == null) {
            convertView = View.inflate(context, AppResources.LayoutRes.item_class, null);
        }

        TextView mTVClassName = (TextView) ViewFinder.find(convertView,
                AppResources.IdRes.tv_item_class);
        TextView mTVTeacherName = (TextView) ViewFinder.find(convertView,
                AppResources.IdRes.tv_teacher_name);
        TextView mTVSchoolName = (TextView) ViewFinder.find(convertView,
                AppResources.IdRes.tv_school_name);
        ImageView mIvClassAvatar = (ImageView) ViewFinder.find(convertView,
                AppResources.IdRes.iv_class_avatar);
        ImageView mIvArrow = (ImageView) ViewFinder.find(convertView,
                AppResources.IdRes.iv_arrow_right);
        Button mBtnJoinClass = (Button) ViewFinder.find(convertView,
                AppResources.IdRes.btn_join_class);

        // The cast relies on Clazz being a SelectObject, just as getSelectedClazz returns the
        // Clazz field as one.
        SelectObject selectObject = (SelectObject)getItem(position);
        mTVClassName.setText(selectObject.getName());

        Member teacherMem = null;
        if (classes.get(position).getMembers() != null
                && classes.get(position).getMembers().size() > 0) {

            // Takes the first member with getRote() equal to 2 and getIsAdmin() equal to 1. When
            // none matches, or the class has no members, the teacher line is hidden.
            for (Member mem : classes.get(position).getMembers()) {
                if (mem.getRote() == 2 && mem.getIsAdmin() == 1) {
                    teacherMem = mem;
                    break;
                }
            }

            if (teacherMem != null) {
                mTVTeacherName.setVisibility(View.VISIBLE);
                mTVTeacherName.setText(teacherMem.getUserName());
            } else {
                mTVTeacherName.setVisibility(View.GONE);
            }

        } else {
            mTVTeacherName.setVisibility(View.GONE);
        }

        // Only a null school name hides the line; an empty string still shows it, blank.
        if (classes.get(position).getSchoolName() != null) {
            mTVSchoolName.setVisibility(View.VISIBLE);
            mTVSchoolName.setText(classes.get(position).getSchoolName());
        } else {
            mTVSchoolName.setVisibility(View.GONE);
        }

        String iconUrl = classes.get(position).getClassAvatar();
        // Classes without an avatar URL use the same bundled drawable fallback as the other lists.
        iconUrl = TextUtils.isEmpty(iconUrl) ? "drawable://"
                + AppResources.DrawableRes.about_icon : iconUrl;
        ImageLoader.getInstance().displayImage(iconUrl, mIvClassAvatar,
                AppConfig.getImageOptions());

        // Join rows hide the arrow, and all other rows show the arrow and hide the button.
        if (mode == 2
                || mode == 3
                || mode == 1) {
            mBtnJoinClass.setVisibility(View.VISIBLE);
            mBtnJoinClass.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The class is read from the list at click time by the position captured when
                    // the row was bound.
                    final Clazz clazz = classes.get(position);
                    if (clazz != null) {
                        final CustomDialog dialog = new CustomDialog(context);// 加入群组指示框
                        dialog.setTitle("提示");
                        // The message wraps the class name between two string resources.
                        dialog.setMessage(context
                                .getString(AppResources.StringRes.str_jion_class_confrim_hint_head)
                                + clazz.getClassName()
                                + ","
                                + context
                                .getString(AppResources.StringRes.str_jion_class_confrim_hint_tail));
                        dialog.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The dialog is dismissed before the request starts; the
                                        // cancel button has no listener and only closes the
                                        // dialog.
                                        joinClass(clazz);
                                    }
                                });
                        dialog.setNegativeButton(android.R.string.cancel, null);
                        dialog.setCancelable(false);
                        dialog.show();

                    }

                }
            });
            mIvArrow.setVisibility(View.GONE);
        } else {
            mBtnJoinClass.setVisibility(View.GONE);
            mIvArrow.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    public void clearClasses() {
        // An already empty list triggers no refresh.
        if (this.classes != null && !classes.isEmpty()) {
            classes.clear();
            this.notifyDataSetChanged();
        }
    }

    public void addClasses(List<Clazz> classes) {
        // A null argument or a null backing list is ignored.
        if (this.classes != null && classes != null) {
            this.classes.addAll(classes);
            this.notifyDataSetChanged();
        }
    }

    public SelectObject getSelectedClazz() {
        return selectedClazz;
    }

    public void setSelectedClazz(Clazz clazz) {
        selectedClazz = clazz;
        // Refreshes the list after the selection changes.
        notifyDataSetChanged();
    }

    private void joinClass(final Clazz selectedClazz) {
        // Zero is sent when there is no current class.
        long jionClassId = 0;
        if (currentClazz != null) {
            jionClassId = currentClazz.getClassId();
        }
        // EApplication.appId and the constant 1 are passed as given, and the error handler is
        // built with the current user id as text.
        MeDao.getInstance().joinClassById(EApplication.appId, 1, jionClassId,
                selectedClazz.getClassId(),
                new ServerErrorHandler(context, "" + EApplication.getInstance().getUserInfoBase()
                        .getUserId()) {

                    @Override
                    public void failed(Object error) {
                    }

                    @Override
                    public void failed(int errorType, Object error) {
                        // An exact match on the server's already-a-member text gives a fixed
                        // duplicate-join toast. Any other non-null error is shown as is, and a
                        // null error shows nothing.
                        if (null != error && error.toString().equals("已经是该班级成员")) {
                            DialogUtils.showTopToastAt(context, "你已经是该班成员，请勿重复添加！", -1);
                        } else if (null != error) {
                            DialogUtils.showTopToastAt(context, error.toString(), -1);
                        }
                    }

                    @Override
                    public void success(Object data) {
                        Toast.makeText(context,
                                context.getString(AppResources.StringRes.str_join_class_success),
                                Toast.LENGTH_LONG)
                                .show();
                        // Throws ClassCastException if the adapter was built with a context that
                        // is not an Activity.
                        Activity activity = (Activity)context;

                        // The class is persisted first, then set in the application, then
                        // announced, and only then is the screen closed.
                        SharedPrefCache.getInstance().saveSerializable(
                                "SHARE_KEY_CLASS_DEFAULT", selectedClazz);

                        ((EApplication)activity.getApplication())
                                .setDefaultClazz(selectedClazz);

                        activity.sendBroadcast(new Intent("BROADCAST_CLASS_CHANGE"));// 通知改变班级

                        // The screen that started this one for a result receives RESULT_OK.
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }

                });
    }

}
