/*
 * Horizontal strip of book cards with an empty-state message and a check-all button. setBooks
 * hands the list to the inner adapter and switches visibility between the strip and the tips text.
 * The adapter inflates one card layout per row. Binding fills in the name, loads the cover through
 * loadImage and stores the book on the holder, so the holder's click listener can open the
 * purchase screen for that book's service ID. The check-all button opens the full listing through
 * ActivityNavigator.
 */
package com.caldario.epaper.modules.bookstore.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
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
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.ScreenUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.List;

public class GoodBookListView extends LinearLayout {
    private RecyclerView recyclerView;
    private BookAdapter adapter;
    private TextView emptyTips;

    public GoodBookListView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(
                AppResources.LayoutRes.item_good_book_list, this);
        recyclerView = (RecyclerView) findViewById(AppResources.IdRes.item_recyclerview);
        emptyTips = (TextView)findViewById(AppResources.IdRes.tx_no_book_tips);

        initView();
    }

    protected void initView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayout.HORIZONTAL,false));
        adapter = new BookAdapter();
        recyclerView.setAdapter(adapter);

        // The Context is cast to Activity, so this view must be created with an Activity context
        // or the click throws ClassCastException.
        findViewById(AppResources.IdRes.btn_check_all).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.startAllServiceOrBook(AppResources.StringRes.go_back,(Activity) getContext(), 4,0,null);
            }
        });
    }

    public void setBooks(List<NewBook> books){
        if (books!=null&&books.size()>0){
            adapter.setBooks(books);
            emptyTips.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
        }else{
            // A null or empty input replaces the adapter's list with a new empty one, so
            // getItemCount drops to 0 and no stale cards are left behind the visible tips text.
            List<NewBook> subaux=new ArrayList<>();
            adapter.setBooks(subaux);
            emptyTips.setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
        }

    }

    /**
     * Here viewType is a layout resource ID, not a RecyclerView view type; attachToRoot is false
     * because RecyclerView attaches the row itself.
     */
    protected View createItemView(ViewGroup parent, int viewType){
        return LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
    }


    class BookViewHolder extends RecyclerView.ViewHolder{

        public final View itemView;

        public BookViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            nameView = (TextView)itemView.findViewById(AppResources.IdRes.tx_book_name);
            coverView = (SimpleDraweeView)itemView.findViewById(AppResources.IdRes.sv_good_book);
            // The listener reads book at click time, so it targets the item the holder was last
            // bound to, not the one it was created for.
            this.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.startBuyService((Activity)getContext(), AppResources.StringRes.go_back,book.getServiceId(),-1, 22,null);
                }
            });
        }

        SimpleDraweeView coverView;
        TextView nameView;
        NewBook book;
    }

    /**
     * Asks the pipeline to downsample the cover to about 300 by 420 dp converted to pixels. It
     * rounds the corners by 10 pixels, drawn as an opaque white overlay, and shows a placeholder
     * until the image arrives. Passing the old controller lets Fresco reuse it when the row is
     * recycled. Any Exception or OutOfMemoryError is caught and ignored, so one bad cover does not
     * stop the row from being bound.
     */
    private void loadImage(SimpleDraweeView imageView, Uri uri) {
        if (uri != null) {
            try {
                ImageRequest rq = ImageRequestBuilder.newBuilderWithSource(uri)
                        .setResizeOptions(new ResizeOptions(ScreenUtils.dpToPx(getContext(),300),ScreenUtils.dpToPx(getContext(),420)))
                        .build();
                RoundingParams rp = RoundingParams.fromCornersRadius(10f)
                        .setRoundingMethod(RoundingParams.RoundingMethod.OVERLAY_COLOR)
                        .setOverlayColor(0xffffffff);
                GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(getResources());
                hierarchyBuilder.setRoundingParams(rp);
                GenericDraweeHierarchy hierarchy=hierarchyBuilder.build();
                hierarchy.setPlaceholderImage(AppResources.MipmapRes.item_load_icon);
                imageView.setHierarchy(hierarchy);
                PipelineDraweeControllerBuilder draweeController = (PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder().setUri(uri).setImageRequest(rq)).setOldController(imageView.getController());

                imageView.setController(draweeController.build());
            } catch (Exception exception) {

            } catch (OutOfMemoryError e){

            }
        }
    }

    private class BookAdapter extends RecyclerView.Adapter{

        /**
         * Starts empty so getItemCount is 0 before setBooks is called; setBooks replaces this
         * reference with the caller's list rather than copying it.
         */
        private List<NewBook> books = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((BookViewHolder)holder, position);
        }

        @Override
        public int getItemCount() {
            return books==null?0:books.size();
        }

        public void setBooks(List<NewBook> books){
            this.books = books;
            notifyDataSetChanged();
        }

        /**
         * The viewType passed by RecyclerView is ignored; every row uses the same card layout.
         */
        public BookViewHolder newViewHolder(ViewGroup parent, int viewType) {
            View view=createItemView(parent, AppResources.LayoutRes.item_good_book);

            BookViewHolder viewHolder= new BookViewHolder(view);
            return viewHolder;
        }

        public void bindViewHolder(BookViewHolder holder, int position) {
            // The bounds check turns a position past the end of the current list into a no-op
            // instead of an IndexOutOfBoundsException.
            if (books!=null&&position<books.size()) {
                NewBook item= books.get(position);
                holder.nameView.setText(item.getServiceName());
                Uri uri = Uri.parse(item.getLogo());
                loadImage(holder.coverView,uri);
                holder.book = item;
            }
        }
    }
}
