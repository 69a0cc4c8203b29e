/*
 * Vertical list of services with an empty-state message and a check-all button. setBooks pushes
 * the list into ServiceAdapter and switches visibility between the list and the tips text. Each
 * row is a BookOrServiceView built in code rather than inflated from a layout, and binding hands
 * it the whole NewBook to display.
 */
package com.caldario.epaper.modules.bookstore.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.NewBook;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.epaper.util.BookOrServiceView;
import com.caldario.epaper.util.ScreenUtils;
import com.caldario.epaper.widget.ListDividerDecoration;

import java.util.ArrayList;
import java.util.List;

public class GoodServiceListView extends LinearLayout {

    private RecyclerView recyclerView;
    private ServiceAdapter adapter;
    private TextView emptyTips;

    public GoodServiceListView(Context context) {
        super(context);

        LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.item_good_service_list,this);

        recyclerView = (RecyclerView)findViewById(AppResources.IdRes.item_recyclerview);
        emptyTips = (TextView)findViewById(AppResources.IdRes.tx_no_book_tips);

        initView();
    }

    protected void initView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayout.VERTICAL,false));
        adapter = new ServiceAdapter();
        // Draws a 1 dp divider in the light_gray6 color between rows; the thickness is converted
        // to pixels with the application context.
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), 0,
                ScreenUtils.dpToPx(getContext().getApplicationContext(),1),
                getResources().getColor(AppResources.ColorRes.light_gray6)));
        recyclerView.setAdapter(adapter);

        findViewById(AppResources.IdRes.btn_service_check_all).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               // Same navigation call as the book strip's check-all button but with 5 in place of
               // 4, and it likewise needs an Activity context.
               ActivityNavigator.startAllServiceOrBook(AppResources.StringRes.go_back,(Activity) getContext(),5,0,null);
            }
        });
    }


    public void setBooks(List<NewBook> books){
        if (books!=null&&books.size()>0){
            adapter.setServices(books);
            recyclerView.setVisibility(VISIBLE);
            emptyTips.setVisibility(GONE);
        }else{
            // A null or empty input installs a new empty list, so the adapter reports zero rows
            // and the old rows disappear along with the hidden list.
            List<NewBook> subaux=new ArrayList<>();
            adapter.setServices(subaux);
            emptyTips.setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
        }
    }

    /**
     * Keeps the row view already typed as BookOrServiceView, so binding needs no findViewById
     * lookup.
     */
    class ServiceViewHolder extends RecyclerView.ViewHolder{
        public ServiceViewHolder( BookOrServiceView itemView ) {
            super( itemView );
            serviceView = itemView;
        }

        BookOrServiceView serviceView;
    }

    private class ServiceAdapter extends RecyclerView.Adapter{

        private List<NewBook> services = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder( RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((ServiceViewHolder)holder,position);
        }

        @Override
        public int getItemCount() {
            return services ==null?0:services.size();
        }

        public void setServices(List<NewBook> services){
            this.services = services;
            notifyDataSetChanged();
        }

        public ServiceViewHolder newViewHolder(ViewGroup parent, int viewType) {
            // The row view is constructed directly with the parent's context; its layout and
            // content come from BookOrServiceView itself.
            return new ServiceViewHolder(new BookOrServiceView(parent.getContext()));
        }

        public void bindViewHolder( com.caldario.epaper.modules.bookstore.ui.GoodServiceListView.ServiceViewHolder holder, int position) {
            // The guard only checks that the list is non-empty; position comes from RecyclerView,
            // which requests only positions below getItemCount.
            if(services != null && services.size() > 0) {
                NewBook aBook = services.get(position);
                holder.serviceView.bind(aBook);
            }
        }
    }
}
