package com.caldario.epaper.modules.me.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a list the caller owns: a subclass names the row layout, builds a holder for
 * a new row and binds an item to a holder. Rows are recycled with the holder kept in the view's
 * tag. Changes to the list show after notifyDataSetChanged().
 */
public abstract class BaseDataAdapter extends BaseAdapter {

    private List datas;

    public BaseDataAdapter(List datas) {
        this.datas = datas;
    }

    /**
     * 第 position 行的布局
     */
    public abstract int getLayoutRes(int position);

    /**
     * 为新建的一行找到其中的控件
     */
    public abstract Object createHolder(View convertView, int position);

    /**
     * 把数据显示到一行
     */
    public abstract void bindHolder(Object data, Object holder, int position);

    @Override
    public int getCount() {
        return datas != null ? datas.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(position), parent, false);
            holder = createHolder(convertView, position);
            convertView.setTag(holder);
        } else {
            holder = convertView.getTag();
        }
        bindHolder(getItem(position), holder, position);
        return convertView;
    }
}
