/*
 * Binds a list of NewBook items into a RecyclerView. Each cell is a newly built BookOrServiceView
 * that draws itself from the book bound to it. All cells share view type 0, and the items come
 * from the base adapter's getItems list.
 */
package com.caldario.epaper.modules.epaper.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.caldario.epaper.modules.epaper.bean.NewBook;
import com.caldario.epaper.modules.epaper.util.BookOrServiceView;

public class BookGridAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder, BookOrServiceView, NewBook> {

    @Override
    protected int getViewType() {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BookOrServiceView v = new BookOrServiceView(parent.getContext());
        return new BookGridHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A position past the end of the item list is skipped instead of throwing, so that cell is
        // left as it was.
        if (position < getItems().size()) {
            BookGridHolder bookHolder = (BookGridHolder) holder;
            bookHolder.itemView.bind(getItems().get(position));
        }
    }

    static class BookGridHolder extends RecyclerView.ViewHolder {
        BookOrServiceView itemView;

        public BookGridHolder(BookOrServiceView itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }
}
