package com.caldario.epaper.modules.epaper.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items of type T, each shown in a view of type V held by a
 * VH. Every position has the view type given by getViewType. setData replaces the items, addData
 * appends a page; both refresh the list.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder, V, T> extends RecyclerView.Adapter<VH> {

    private List<T> items = new ArrayList<T>();

    protected abstract int getViewType();

    @Override
    public int getItemViewType(int position) {
        return getViewType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<T> getItems() {
        return items;
    }

    public List<T> getData() {
        return items;
    }

    /**
     * A null list empties the adapter.
     */
    public void setData(List<T> data) {
        items = new ArrayList<T>();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void addData(List<T> data) {
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }
}
