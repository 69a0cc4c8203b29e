/*
 * Horizontal strip of subject tiles with an empty-state message. setSubjects passes the list to
 * SubjectAdapter, which inflates one tile layout per row. Binding sets the subject name, picks a
 * bundled icon by subject ID and stores the Subject on the holder. Tapping a tile opens the full
 * listing through ActivityNavigator with that Subject passed along.
 */
package com.caldario.epaper.modules.bookstore.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.Subject;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;

import java.util.ArrayList;
import java.util.List;

public class SubjectListView extends LinearLayout implements View.OnClickListener {
    private RecyclerView recyclerView;
    private SubjectAdapter adapter;
    private TextView emptyTips;

    public SubjectListView(Context context) {
        super(context);

        LayoutInflater.from(getContext()).inflate(
                AppResources.LayoutRes.item_subject_list, this);
        recyclerView = (RecyclerView) findViewById(AppResources.IdRes.item_recyclerview);
        emptyTips = (TextView)findViewById(AppResources.IdRes.tx_no_subject_tips);
        initView();
    }

    protected void initView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayout.HORIZONTAL,false));
        adapter = new SubjectAdapter();
        recyclerView.setAdapter(adapter);
    }


    /**
     * A null or empty input only hides the strip and shows the tips text. Unlike the book and
     * service views, it does not clear the adapter, so the previous subjects stay in it while
     * hidden.
     */
    public void setSubjects(List<Subject> subjects){
        if (subjects!=null&&subjects.size()>0){
            emptyTips.setVisibility(GONE);
            adapter.setSubjects(subjects);
            recyclerView.setVisibility(VISIBLE);
        }else{
            emptyTips.setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * viewType is the layout resource to inflate; attachToRoot is false because RecyclerView
     * attaches rows itself.
     */
    protected View createItemView(ViewGroup parent, int viewType){
        return LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
    }


    class SubjectViewHolder extends RecyclerView.ViewHolder{

        public final View itemView;

        public SubjectViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            nameView = (TextView)itemView.findViewById(AppResources.IdRes.tv_subject);
            iconView = (ImageView)itemView.findViewById(AppResources.IdRes.img_subject);
            // The listener reads subject when clicked, so it uses whatever the holder was last
            // bound to. The two zeros are passed unchanged, with the Subject as the final
            // argument, and the cast requires an Activity context.
            this.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.startAllServiceOrBook(AppResources.StringRes.go_back,(Activity) getContext(),0,0,subject);
                }
            });
        }

        ImageView iconView;
        TextView nameView;
        Subject subject;
    }

    private class SubjectAdapter extends RecyclerView.Adapter{

        /**
         * Starts empty so the strip shows no rows before the first setSubjects; setSubjects keeps
         * the caller's list reference instead of copying it.
         */
        private List<Subject> subjects = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((SubjectViewHolder)holder,position);
        }

        @Override
        public int getItemCount() {
            // A null list is reported as zero rows.
            return subjects ==null?0:subjects.size();
        }

        public void setSubjects(List<Subject> subjects){
            this.subjects = subjects;
            notifyDataSetChanged();
        }

        /**
         * The viewType from RecyclerView is ignored; every tile uses item_subject.
         */
        public SubjectViewHolder newViewHolder(ViewGroup parent, int viewType) {
            View view=createItemView(parent, AppResources.LayoutRes.item_subject);

            SubjectViewHolder viewHolder= new SubjectViewHolder(view);
            return viewHolder;
        }

        public void bindViewHolder(SubjectViewHolder holder, int position) {
            // Out-of-range positions are skipped rather than throwing, which leaves the row as it
            // was.
            if (subjects !=null&& position<subjects.size()) {
                Subject item= subjects.get(position);
                holder.nameView.setText(item.getSubjectName());
                // Stored on the holder for its click listener; it is the same object as item.
                holder.subject = subjects.get(position);

                // Only the listed subject IDs have an icon. Any other ID clears the image, so a
                // recycled row does not keep the icon it last showed.
                switch (item.getSubjectId()){
                    // For example, subject ID 9 shows the physics icon, while an ID such as 4
                    // falls to the default and shows no icon.
                    case 1:  holder.iconView.setImageResource(AppResources.MipmapRes.chinese); break;
                    case 2:  holder.iconView.setImageResource(AppResources.MipmapRes.math); break;
                    case 3:  holder.iconView.setImageResource(AppResources.MipmapRes.english); break;
                    case 7:  holder.iconView.setImageResource(AppResources.MipmapRes.history); break;
                    case 8:  holder.iconView.setImageResource(AppResources.MipmapRes.geography); break;
                    case 9:  holder.iconView.setImageResource(AppResources.MipmapRes.physics); break;
                    case 10: holder.iconView.setImageResource(AppResources.MipmapRes.chemistry); break;
                    case 11: holder.iconView.setImageResource(AppResources.MipmapRes.biology); break;
                    case 21: holder.iconView.setImageResource(AppResources.MipmapRes.info_tech); break;
                    case 22: holder.iconView.setImageResource(AppResources.MipmapRes.politics); break;
                    case 26: holder.iconView.setImageResource(AppResources.MipmapRes.science); break;
                    case 27: holder.iconView.setImageResource(AppResources.MipmapRes.moral_edu); break;
                    default: holder.iconView.setImageDrawable(null); break;
                }
            }
        }
    }
}
