/*
 * Binds ChooseGradeBean items into item_choose_grade rows following the BaseDataAdapter hooks.
 * getLayoutRes picks the layout, createHolder caches the icon and title text views, and bindHolder
 * fills them for each position.
 */
package com.caldario.epaper.modules.epaper.adapter;

import android.view.View;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.ChooseGradeBean;
import com.caldario.epaper.modules.me.adapter.BaseDataAdapter;

import java.util.List;

/**
 * 里面显示的学段
 */
public class GradeAdapter extends BaseDataAdapter {

    public GradeAdapter(List<ChooseGradeBean> datas) {
        super(datas);
    }

    @Override
    public int getLayoutRes(int position) {
        return AppResources.LayoutRes.item_choose_grade;
    }

    @Override
    public Object createHolder(View convertView, int position) {
        GradeHolder holder = new GradeHolder();
        holder.icon = (TextView) convertView.findViewById(AppResources.IdRes.tv_icon);
        holder.title = (TextView) convertView.findViewById(AppResources.IdRes.tv_title);
        return holder;
    }

    @Override
    public void bindHolder(Object data, Object holder, int position) {
        GradeHolder gradeHolder = (GradeHolder) holder;
        ChooseGradeBean itemBean = (ChooseGradeBean) data;
        gradeHolder.icon.setText(itemBean.icon);
        gradeHolder.title.setText(itemBean.title);
        // The row titled 其他 gets its own background, and every other title gets the normal one.
        // The title must not be null, since equals is called on it directly.
        if (itemBean.title.equals("其他")) {
            gradeHolder.icon.setBackgroundResource(AppResources.DrawableRes.icon_choose_grade_other);
        } else {
            gradeHolder.icon.setBackgroundResource(AppResources.DrawableRes.icon_choose_grade);
        }
    }

    class GradeHolder {
        public TextView icon;
        public TextView title;
    }


}
