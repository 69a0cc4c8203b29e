/*
 * Shows the user's book desk as a three-column grid. On view creation it first fills the grid from
 * a list cached under "SHARE_KEY_AUTONOMIC_STUDY_LIST", then fetches the list from the server
 * through refreshBooks, which rewrites that cache. Pull-to-refresh and two broadcast actions also
 * lead to refreshBooks; the broadcasts go through the handler with a one-second delay. Both
 * loading paths replace epaperInfos and hand it to the adapter, and item clicks and the tip banner
 * read it. When the list is empty, an inflated footer with a button for adding books appears below
 * the grid.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.adapter.NewBookDeskAdapter;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.ui.BaseFragment;
import com.caldario.libs.utils.CWSys;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.callback.RequestCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookDeskFragment extends BaseFragment implements View.OnClickListener, OnRefreshListener {

    private SwipeToLoadLayout swipeLayout;
    private TextView goToBooksView;
    private RelativeLayout closeTipsLayout;
    private LinearLayout tipsLayout;

    /**
     * Item clicks index this list by adapter position, so each loader reassigns it to the same
     * list it passes to setNewData.
     */
    private List<EpaperInfo> epaperInfos = new ArrayList<>();
    private NewBookDeskAdapter bookAdapter;


    private RecyclerView recyclerView;



    public static BookDeskFragment newInstance() {
        return new BookDeskFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The order matters: the views must be bound before listeners and the grid are set up, and
        // bookAdapter must exist before loadCachedBooks, whose callback uses it.
        View rootView = inflater.inflate(AppResources.LayoutRes.fragment_book_desk, container, false);
        bindViews(rootView);
        setListeners();
        setupRecyclerView();
        loadCachedBooks();
        registerStatusReceiver();
        return rootView;
    }

    /**
     * Registers the receiver on the hosting activity, so it stays active until onDestroy
     * unregisters it there.
     */
    private void registerStatusReceiver() {
        IntentFilter inf = new IntentFilter();
        inf.addAction("BROADCAST_AUTONOMIC_STUDY_STATUS_CHANGE_MSG");
        inf.addAction("BROADCAST_SETBOOKS_HEAD");
        getActivity().registerReceiver(statusReceiver, inf);
    }

    private void unregisterStatusReceiver() {
        if (statusReceiver != null) {
            getActivity().unregisterReceiver(statusReceiver);
        }
    }

    private void bindViews(View view) {
        goToBooksView = (TextView) view.findViewById(AppResources.IdRes.tv_go_to_my_books);
        closeTipsLayout = (RelativeLayout) view.findViewById(AppResources.IdRes.rl_close_tips);
        tipsLayout = (LinearLayout) view.findViewById(AppResources.IdRes.ll_tips);
        recyclerView = (RecyclerView) view.findViewById(AppResources.IdRes.swipe_target);
        swipeLayout = (SwipeToLoadLayout) view.findViewById(AppResources.IdRes.swipe_toLoad_layout);
    }

    private void setListeners() {
        swipeLayout.setOnRefreshListener(this);
        goToBooksView.setOnClickListener(this);
        closeTipsLayout.setOnClickListener(this);
    }


    private void setupRecyclerView() {
        // The grid has three columns; SpaceItemDecoration adds only the bottom gap under each
        // cell.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.addItemDecoration(new SpaceItemDecoration(getActivity()));
        bookAdapter = new NewBookDeskAdapter(AppResources.LayoutRes.item_autonomic_book_case, epaperInfos);
        recyclerView.setAdapter(bookAdapter);


        bookAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The clicked position is used directly as an index into epaperInfos, and null
                // entries do nothing.
                EpaperInfo epaperInfo = epaperInfos.get(position);
                if (epaperInfo != null) {
                    ActivityNavigator.startCatalogWithService(AppResources.StringRes.go_back, activity, epaperInfo,
                            5, -1, epaperInfo.getServerId());
                }
            }
        });
    }

    /**
     * 先显示本地缓存的书桌列表，再从服务器刷新
     */
    private void loadCachedBooks() {
        // Each outcome leads to refreshBooks: failed(int, Object) delegates to failed(Object),
        // which refreshes, and success refreshes after showing the cached list.
        SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_AUTONOMIC_STUDY_LIST", new RequestCallback() {
            @Override
            public void failed(int resultId, Object data) {
                failed(data);
            }

            @Override
            public void failed(Object data) {
                refreshBooks();
            }

            @Override
            public void success(Object data) {
                if (data != null) {
                    try {
                        // The cached object is cast unchecked; any exception while casting or
                        // displaying is swallowed, and the server refresh below still runs.
                        epaperInfos = (List<EpaperInfo>) data;
                        EApplication.getInstance().setEpaperInfoList(epaperInfos);
                        if (epaperInfos != null && epaperInfos.size() > 0) {
                            // Any empty-desk footer from an earlier load is removed, so it does
                            // not stay under a grid that now has books.
                            if (bookAdapter.getFooterLayoutCount() > 0) {
                                bookAdapter.removeAllFooterView();
                            }
                            bookAdapter.setNewData(epaperInfos);
                        } else {
                            // An empty cached list shows the add-book placeholder as a footer
                            // instead of an empty grid.
                            View emptyView = createEmptyView();
                            bookAdapter.addFooterView(emptyView);
                            bookAdapter.notifyDataSetChanged();
                        }
                        updateTipsVisibility();
                    } catch (Exception e) {
                    }
                }
                refreshBooks();
            }
        });
    }

    /**
     * The tip shows only when the list has at least one book and the per-user hide flag is unset.
     * For example, user 42 with BOOK_DESK_TIPS_HIDE_42 set to true keeps it gone. Without user
     * info the visibility is left unchanged.
     */
    private void updateTipsVisibility() {
        UserInfoBase userInfoBase = EApplication.getInstance().getUserInfoBase();
        if (userInfoBase != null) {
            boolean isTipsHide = CWSys
                    .getSharedBoolean("BOOK_DESK_TIPS_HIDE_" + userInfoBase.getUserId(), false);
            if (!isTipsHide && epaperInfos != null && epaperInfos.size() > 0) {
                tipsLayout.setVisibility(View.VISIBLE);
            } else {
                tipsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the delayed refreshes posted by statusReceiver use this handler; onDestroy clears its
     * pending callbacks.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };


    /**
     * Fetches the desk list through fetchByCode and stops the refresh indicator on every outcome.
     * On success the list replaces epaperInfos, is displayed, and is written to the cache key that
     * loadCachedBooks reads.
     */
    public void refreshBooks() {
        AnswerManager.getInstance().fetchByCode(EApplication.appId, new ServerErrorHandler(activity) {

            @Override
            public void failed(int resultId, Object data) {
                super.failed(resultId, data);
                swipeLayout.setRefreshing(false);
            }

            @Override
            public void failed(Object data) {
                super.failed(data);
                swipeLayout.setRefreshing(false);
            }

            @Override
            public void success(Object data) {
                // The indicator is stopped before parsing, so a swallowed exception below cannot
                // leave it spinning.
                swipeLayout.setRefreshing(false);
                try {
                    // This local name hides the field; the field is updated below so that item
                    // clicks match the new data.
                    List<EpaperInfo> epaperInfos = (List<EpaperInfo>) data;
                    EApplication.getInstance().setEpaperInfoList(epaperInfos);
                    if (epaperInfos != null && epaperInfos.size() >= 0) {
                        if (bookAdapter.getFooterLayoutCount() > 0) {
                            bookAdapter.removeAllFooterView();
                        }
                        BookDeskFragment.this.epaperInfos = epaperInfos;
                        bookAdapter.setNewData(epaperInfos);
                        SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_AUTONOMIC_STUDY_LIST",
                                (Serializable) epaperInfos);
                        // After an empty server list is shown, the placeholder footer is added,
                        // and the footer-count check keeps it from being added twice.
                        if (BookDeskFragment.this.epaperInfos != null
                                && BookDeskFragment.this.epaperInfos.size() == 0) {
                            if (bookAdapter.getFooterLayoutCount() == 0) {
                                View emptyView = createEmptyView();
                                bookAdapter.addFooterView(emptyView);
                                bookAdapter.notifyDataSetChanged();
                            }
                        }
                        updateTipsVisibility();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("BROADCAST_AUTONOMIC_STUDY_STATUS_CHANGE_MSG".equals(action)
                        || "BROADCAST_SETBOOKS_HEAD".equals(action)) {
                    // The refresh runs 1000 ms after either broadcast arrives, not immediately.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshBooks();
                        }
                    }, 1000);
                }
            }
        }
    };

    @Override
    public void onRefresh() {
        refreshBooks();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // This link and the empty-desk button both open the add-book screen with request code
        // 1000.
        if (id == AppResources.IdRes.tv_go_to_my_books) {
            ActivityNavigator.startAddBookFromFragment(AppResources.StringRes.go_back,
                    activity, this, 1000);
        } else if (id == AppResources.IdRes.rl_close_tips) {
            // The tip is hidden at once. The flag is saved per user id, so updateTipsVisibility
            // keeps it hidden on later loads; without user info nothing is saved.
            tipsLayout.setVisibility(View.GONE);
            UserInfoBase userInfoBase = EApplication.getInstance().getUserInfoBase();
            if (userInfoBase != null) {
                EpaperPathUtils.setSharedBoolean("BOOK_DESK_TIPS_HIDE_" + userInfoBase.getUserId(), true);
            }
        }
    }

    private View createEmptyView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The parent is passed only for layout parameters, and false leaves attaching to the
        // adapter's footer handling.
        View view = inflater.inflate(AppResources.LayoutRes.layout_empty_book_desk,
                (ViewGroup) recyclerView.getParent(), false);
        Button jumpToJiaofuView = (Button) view.findViewById(AppResources.IdRes.btn_jump_to_jiaofu);
        jumpToJiaofuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.startAddBookFromFragment(AppResources.StringRes.go_back,
                        activity, BookDeskFragment.this, 1000);
            }
        });
        return view;
    }

    /**
     * Gives each grid cell a bottom offset of 15dp converted to pixels; at density 2.0 that is 30
     * px, and the other sides get 0.
     */
    class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private int spacingPx;

        public SpaceItemDecoration(Context context) {
            spacingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                    getResources().getDisplayMetrics());
        }


        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, 0, spacingPx);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterStatusReceiver();
        // Clearing the handler drops any refresh still waiting from a broadcast once the fragment
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
