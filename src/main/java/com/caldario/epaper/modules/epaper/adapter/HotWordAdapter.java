/*
 * Lists search hot words. Each SearchBookKeyNameBean becomes one item_hot_word row, whose single
 * text view shows the bean's keyName. BaseDataAdapter calls the three hooks for layout, holder
 * creation and binding.
 */
package com.caldario.epaper.modules.epaper.adapter;

import android.view.View;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.SearchBookKeyNameBean;
import com.caldario.epaper.modules.me.adapter.BaseDataAdapter;

import java.util.List;

public class HotWordAdapter extends BaseDataAdapter {


    public HotWordAdapter(List<SearchBookKeyNameBean> datas) {
        super(datas);
    }

    @Override
    public int getLayoutRes(int position) {
        return AppResources.LayoutRes.item_hot_word;
    }

    @Override
    public Object createHolder(View convertView, int position) {
        HotWordHolder holer = new HotWordHolder();
        holer.keyword = (TextView) convertView.findViewById(AppResources.IdRes.tv_hot_word);

        return holer;
    }

    @Override
    public void bindHolder(Object data, Object holder, int position) {
        HotWordHolder hotHolder = (HotWordHolder) holder;
        SearchBookKeyNameBean itemBean = (SearchBookKeyNameBean) data;
        hotHolder.keyword.setText(itemBean.keyName);

    }

    /**
     * Keeps the one text view found in createHolder, so bindHolder does not look it up again.
     */
    private class HotWordHolder {
        public TextView keyword;
    }
}
