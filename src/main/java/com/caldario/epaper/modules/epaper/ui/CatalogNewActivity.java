/*
 * Shows the detail page of one e-paper package: a header with cover, title, grade and watch count,
 * a single-page ViewPager whose page holds the chapter tree in a LayersView, and a label that adds
 * the package to or removes it from the user's desk. preCreate reads the EpaperInfo, action and
 * service extras from the Intent, and loadData relies on the epaperInfo and packageId it sets.
 * loadData shows the cached catalogue and KaoShi list from SharedPrefCache on a TaskExecutor task,
 * then refreshes both through AnswerManager and writes changed results back under the same keys.
 * Each catalogue load is merged with DownloadDao rows into the DownLoadInfo list the page adapter
 * hands to the LayersView. A chapter tap looks up its stored row off the main thread, then starts,
 * pauses, resumes or retries a DownloadManager task or opens the content, and progress returns as
 * EventBus DownloadEvents while the activity is registered.
 */
package com.caldario.epaper.modules.epaper.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.caldario.epaper.R;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.event.download.DownloadEvent;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.CatalogueInfo;
import com.caldario.epaper.modules.epaper.bean.CatelogBean;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.epaper.bean.Node;
import com.caldario.epaper.modules.epaper.bean.PackageInfo;
import com.caldario.epaper.modules.epaper.bean.Video;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.epaper.util.LayersView;
import com.caldario.epaper.modules.epaper.util.ScrollViewExtend;
import com.caldario.epaper.modules.epaper.util.ViewPageTitle;
import com.caldario.epaper.modules.viedoexplantion.video.VideoExplanationLauncher;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.ClickGuard;
import com.caldario.epaper.util.CornerTransform;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.ShareImageUtil;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.util.download.DownloadDao;
import com.caldario.epaper.util.download.DownloadManager;
import com.caldario.epaper.util.download.VideoDownloadChecker;
import com.caldario.eventbus.EventBusManager;
import com.caldario.libs.utils.FileUtils;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.TaskExecutor;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.widget.TitleBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the scroll and page-select callbacks with empty bodies; view clicks go through
 * onClick, which branches on the view id.
 */
public class CatalogNewActivity extends
        BaseActivity implements View.OnClickListener,
        ScrollViewExtend.OnScrollListener, ViewPageTitle.PageSelectListener {

    private ViewPager viewPager;
    private List<String> pageTitles;
    /**
     * bookcaseState is 1 when preCreate finds the package on the desk and flips between 0 and 1
     * after each successful desk request; action comes from the Intent (default 0) and decides
     * which controls show and whether chapter taps do anything.
     */
    private int bookcaseState, action;
    /**
     * Taken from the package id, or from the product id when that is empty; used as the suffix of
     * both cache keys and as the DownloadDao query key.
     */
    private String packageId;
    private LayoutInflater inflater;
    /**
     * Rebuilt on each catalogue update: one Node per PackageInfo, plus an optional service node.
     */
    private List<Node> nodes = new ArrayList<Node>();
    /**
     * Null until the adapter builds its page, so the KaoShi callbacks check it before pushing a
     * new list into it.
     */
    private LayersView layersView;
    private CatelogBean catelogBean;

    /**
     * Stays -1 until a server catalogue response arrives; a cached catalogue does not set it.
     */
    private int subjectId = -1;
    private EpaperInfo epaperInfo;
    private Button addToBookcaseButton;

    private int serviceId;
    private Video video;
    /**
     * Intent list read in preCreate; its names label the service node when action is 3, and
     * hasRequiredServer scans it.
     */
    private List<EpaperInfo.Server> servers;

    private TitleBar titleBar;
    private ScrollViewExtend scrollView;
    private ImageView bookCover, examIcon, freeIcon;
    private TextView bookTitle, gradeText, watchesText, addToDeskText;
    private ImageView videoIntroIcon;
    private RelativeLayout videoIntroLayout;
    /**
     * Total bytes received by the device, read by TrafficStats when the activity object is
     * constructed.
     */
    private long trafficAtStart = TrafficStats.getTotalRxBytes();
    /**
     * lastDownloadInfo starts as an empty DownLoadInfo so the dialog dismiss listener can read a
     * status before any event arrives, and is then replaced by each DownloadEvent; currentDownload
     * is set by startDownload and compared in isSameChapter.
     */
    private DownLoadInfo lastDownloadInfo = new DownLoadInfo(), currentDownload;
    /**
     * Top-level catalogue tree of the latest CatelogBean, whether it came from the cache or the
     * server.
     */
    private List<CatalogueInfo> catalogues = new ArrayList<CatalogueInfo>();
    /**
     * Field that buildDownloadInfos merges against; callers first load it with the stored DAO
     * rows, then replace it with the merged result that the adapter receives.
     */
    private List<DownLoadInfo> downloadInfos = new ArrayList<DownLoadInfo>();
    /**
     * Created with the activity on the thread that constructs it; startDownload posts through it
     * to leave the TaskExecutor thread.
     */
    private Handler handler = new Handler();
    /**
     * Set by onDownloadStarted; when a download event reports status 3, handleDownloadStatus feeds
     * them back into onChapterClick to open the chapter.
     */
    private CatalogueInfo pendingCatalogue;
    private ChapterHolder pendingHolder;
    /**
     * Last server failure object, shown by showErrorIfEmpty.
     */
    private Object loadError;
    /**
     * Filled at click time; findHolder matches keys by chapter id and name, so an event carrying
     * another DownLoadInfo instance for the same chapter still finds its row.
     */
    private Map<DownLoadInfo, ChapterHolder> holdersByInfo = new HashMap<DownLoadInfo, CatalogNewActivity.ChapterHolder>();
    /**
     * String list loaded under the KaoShi cache key, refreshed by fetchKaoShi and passed to
     * LayersView.setBookchapters.
     */
    private ArrayList<String> bookChapters = new ArrayList<String>();

    @Override
    protected int setView() {
        return R.layout.catalog_new;
    }

    @Override
    protected void findViews() {
        // If any view lookup returns null and a later call on it throws, the catch prints the
        // trace and every assignment after the failing line is skipped.
        try {
            addToBookcaseButton = (Button) findViewById(R.id.tv_add_book_to_bookcase);
            addToDeskText = (TextView) findViewById(R.id.tv_add_to_bookdesk);
            titleBar = (TitleBar) findViewById(R.id.activity_base_titlebar);
            titleBar.setTitle("书籍详情");
            scrollView = (ScrollViewExtend) findViewById(R.id.scro_mian);
            bookTitle = (TextView) findViewById(R.id.book_title);

            bookCover = (ImageView) findViewById(R.id.book_cov);

            gradeText = (TextView) findViewById(R.id.tv_grade);
            watchesText = (TextView) findViewById(R.id.tv_watches);

            examIcon = (ImageView) findViewById(R.id.img_kaoshi);
            freeIcon = (ImageView) findViewById(R.id.img_free);
            videoIntroIcon = (ImageView) findViewById(R.id.iv_video_intro);
            videoIntroLayout = (RelativeLayout) findViewById(R.id.rl_video_intro);

            viewPager = (ViewPager) findViewById(R.id.viewpager_catalog);

            // Sets the desk label from the current bookcaseState; onClick calls this again after
            // every successful toggle.
            updateBookcaseButton();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the text of addToDeskText, not addToBookcaseButton; state 1 shows the remove string,
     * any other value the add string.
     */
    private void updateBookcaseButton() {
        if (bookcaseState == 1) {
            addToDeskText.setText(getResources().getString(
                    R.string.remove_bookcase));
        } else {
            addToDeskText.setText(getResources().getString(
                    R.string.add_bookcase));
        }
    }

    @Override
    protected void loadData() {
        // The catalogue is always loaded; the KaoShi list only when the package's required flag is
        // 1. epaperInfo must already be set here.
        loadCatalogueCache();
        if (epaperInfo.getRequired() == 1) {
            loadKaoShiCache();
        }
    }

    /**
     * A non-null cached list is shown first and then refreshed from the network. An empty cache or
     * a cache failure goes straight to the network.
     */
    private void loadKaoShiCache() {
        // Reads the cache on a TaskExecutor task, and each callback branch below ends by calling
        // fetchKaoShi, so the server request follows the cache read in every case.
        TaskExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                SharedPrefCache.getInstance().loadSerializable(
                        "SHARE_KEY_BOOK_KAOSHI" + packageId,
                        new RequestCallback() {

                            @SuppressWarnings("unchecked")
                            @Override
                            public void success(Object t) {
                                // A null cache value leaves bookChapters untouched; a non-null one
                                // replaces it and, if the page exists, is pushed into the
                                // LayersView and its rows rebound.
                                if (t != null) {
                                    bookChapters.clear();
                                    bookChapters = (ArrayList<String>) t;
                                    if (layersView != null) {
                                        layersView
                                                .setBookchapters(bookChapters);
                                        layersView.bindLinearLayout();
                                    }
                                }
                                fetchKaoShi();
                            }

                            @Override
                            public void failed(int errCode, Object err) {
                                fetchKaoShi();
                            }

                            @Override
                            public void failed(Object err) {
                                fetchKaoShi();
                            }
                        });
            }
        }, 10);
    }

    /**
     * Returns true when bookChapters is null, the sizes differ, or any index differs: cached [a,
     * b] against server [a, c] fails at index 1 and returns true, while two equal lists return
     * false. t must be an ArrayList of String because it is cast without a check.
     */
    @SuppressWarnings("unchecked")
    private boolean isKaoShiChanged(Object t) {
        boolean isChanged = false;
        if (bookChapters == null) {
            isChanged = true;
        } else {
            ArrayList<String> chapters = (ArrayList<String>) t;
            if (chapters.size() != bookChapters.size()) {
                isChanged = true;
            } else {
                for (int i = 0; i < chapters.size(); i++) {
                    if (!chapters.get(i).equals(bookChapters.get(i))) {
                        isChanged = true;
                        break;
                    }
                }
            }
        }
        return isChanged;
    }

    /**
     * Sends appId, serviceId and packageId; the ServerErrorHandler receives the user id as a
     * string, so user info must be present when this runs.
     */
    private void fetchKaoShi() {
        AnswerManager.getInstance().submitByTypeAndName(
                EApplication.appId,
                serviceId,
                packageId,
                new ServerErrorHandler(this, ""
                        + EApplication.getInstance().getUserInfo().getUserId()) {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void success(Object t) {
                        // A response equal to the cached list is ignored, so the view is rebound
                        // and the cache rewritten only when the list really changed.
                        if (t != null && isKaoShiChanged(t)) {
                            bookChapters.clear();
                            bookChapters = (ArrayList<String>) t;
                            if (layersView != null) {
                                layersView.setBookchapters(bookChapters);
                                layersView.bindLinearLayout();
                            }
                            SharedPrefCache
                                    .getInstance()
                                    .saveSerializable(
                                            "SHARE_KEY_BOOK_KAOSHI"
                                                    + packageId, bookChapters);
                        }
                    }

                    // Both failure overrides only delegate to ServerErrorHandler, leaving any
                    // cached list on screen.
                    @Override
                    public void failed(int errCode, Object err) {
                        super.failed(errCode, err);
                    }

                    @Override
                    public void failed(Object err) {
                        super.failed(err);
                    }
                });
    }

    private void loadCatalogueCache() {
        TaskExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                SharedPrefCache.getInstance().loadSerializable(
                        "SHARE_KEY_BOOK_CATALOGUE" + packageId,
                        new RequestCallback() {
                            // Cache read failures show the loading view before fetching; a
                            // successful read of an empty cache fetches without it.
                            @Override
                            public void failed(int errCode, Object err) {
                                showLoadingView();
                                fetchCatalogue();
                            }

                            @Override
                            public void failed(Object err) {
                                showLoadingView();
                                fetchCatalogue();
                            }

                            @Override
                            public void success(Object t) {

                                try {
                                    // Anything other than a CatelogBean is ignored, and the code
                                    // below still fetches from the server.
                                    if (t != null && t instanceof CatelogBean) {
                                        catelogBean = (CatelogBean) t;
                                        if (catelogBean != null) {
                                            if (catelogBean != null) {
                                                catalogues.clear();
                                                catalogues = catelogBean
                                                        .getCatalogues();
                                            }
                                            // Stored download rows for this package. Only when
                                            // none exist does buildDownloadInfos create and save
                                            // rows from the tree; otherwise the stored rows are
                                            // shown as they are, without merging.
                                            downloadInfos = DownloadDao
                                                    .queryByPackageId(packageId,
                                                            0);
                                            if (downloadInfos.size() == 0
                                                    || downloadInfos == null) {
                                                Log.d("DownLoadInfos",
                                                        "####mDownLoadInfos.size() == 0 || mDownLoadInfos == null#########");
                                                downloadInfos = buildDownloadInfos(catalogues);
                                            } else {
                                                Log.d("DownLoadInfos",
                                                        "####mDownLoadInfos.size()#########"
                                                                + downloadInfos
                                                                .size());
                                            }
                                            // Hands the cached data to the UI thread before the
                                            // network call, so the cached catalogue is visible
                                            // while the fresh one loads.
                                            updateCatalogueViews();
                                        }
                                    }
                                    // The server fetch runs even after a cache hit, so the page is
                                    // drawn once from the cache and again from the response.
                                    fetchCatalogue();

                                } catch (Exception mE) {
                                    // Any exception while handling the cached bean is logged, and
                                    // loading falls back to the server.
                                    Log.e("CatalogNewActivity", "cached catalogue not usable", mE);
                                    fetchCatalogue();
                                }
                            }
                        });
            }
        }, 10);
    }

    private void updateCatalogueViews() {
        // The callers run on a TaskExecutor thread or in network callbacks, so all view work is
        // moved to the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hideCricleProgress();
                // Header fields come from the packages section; a null packages object leaves
                // watches, grade and video untouched, but the node loop below still reads it.
                if (catelogBean.getPackages() != null) {
                    if (catelogBean.getPackages().getWatchs() != null
                            && !catelogBean.getPackages().getWatchs()
                            .equals("")) {
                        watchesText.setText(catelogBean.getPackages().getWatchs());
                    }
                    // The video intro row shows only when the video has a non-empty unique id;
                    // onClick plays this same video.
                    video = catelogBean.getPackages().getVideo();
                    if (video != null
                            && !TextUtils
                            .isEmpty(video.getVideo_unique()))
                        videoIntroLayout.setVisibility(View.VISIBLE);
                    else
                        videoIntroLayout.setVisibility(View.GONE);

                    // gradeId is parsed as a decimal integer and used as the key into
                    // AppConfig.gradeNames: "3" looks up gradeNames.get(3), and a missing or empty
                    // name shows the "无" (none) text.
                    if (!TextUtils.isEmpty(catelogBean.getPackages()
                            .getGradeId())) {
                        String name = AppConfig.gradeNames.get(Integer
                                .parseInt(catelogBean.getPackages().getGradeId()));
                        if (!TextUtils.isEmpty(name)) {
                            gradeText.setText("适用于:  " + name);
                        } else {
                            gradeText.setText("适用于:  无 ");
                        }
                    }

                }
                examIcon.setVisibility(epaperInfo.getRequired() == 1 ? View.VISIBLE
                        : View.INVISIBLE);
                freeIcon.setVisibility(epaperInfo.getIsFree() == 1 ? View.VISIBLE
                        : View.INVISIBLE);
                // PackageInfo at index i becomes Node id i + 1, so three entries give ids 1, 2 and
                // 3; a service node with id -1 may follow.
                if (catelogBean != null) {
                    nodes.clear();
                    for (int i = 0; i < catelogBean.getPackages()
                            .getPackageinfo().size(); i++) {
                        Node node = new Node(i + 1, 0, null,
                                catelogBean.getPackages().getPackageinfo()
                                        .get(i));
                        nodes.add(node);
                    }

                    // With action 3 all service names from the Intent list are joined: A, B, C
                    // become "A,B,C", because only non-last entries get a trailing comma. Other
                    // actions use the single server on epaperInfo.
                    if (action == 3) {
                        if (servers != null) {
                            StringBuffer serverName = new StringBuffer();
                            for (int i = 0; i < servers.size(); i++) {
                                if (i == servers.size() - 1) {
                                    serverName.append(servers.get(i).getName());
                                } else {
                                    serverName.append(servers.get(i).getName()
                                            + ",");
                                }
                            }
                            Node serverNode = new Node(-1, 0, null,
                                    new PackageInfo(0, 0, "所属服务",
                                            serverName.toString()));
                            nodes.add(serverNode);
                        }
                    } else {
                        if (epaperInfo != null && epaperInfo.getServer() != null) {
                            Node serverNode = new Node(-1, 0, null,
                                    new PackageInfo(0, 0, "所属服务", epaperInfo
                                            .getServer().getName()));
                            nodes.add(serverNode);
                        }
                    }

                }
                // Builds a new adapter on every update, so the cache-then-server sequence builds
                // the page twice and layersView ends up pointing at the newest page.
                setupViewPager();
                // If making the cover visible throws, the method returns and the cover image is
                // never requested.
                try {
                    bookCover.setVisibility(View.VISIBLE);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return;
                }
                // Loads the cover center-cropped and then passed through CornerTransform; it is
                // skipped while finishing, and any exception is swallowed.
                try {
                    if (!isFinishing() && CatalogNewActivity.this != null) {
                        Glide.with(CatalogNewActivity.this).load(epaperInfo.getCover()).transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(CatalogNewActivity.this),
                                new CornerTransform(CatalogNewActivity.this, 6)).into(bookCover);
                    }
                } catch (Exception e) {

                }
            }
        });

    }

    private void fetchCatalogue() {
        // Requests the catalogue with packageId, an empty string and null as the other arguments;
        // the handler gets the user id as a string.
        AnswerManager
                .getInstance()
                .submitWithData(
                        packageId,
                        "",
                        null,
                        new ServerErrorHandler(
                                this,
                                ""
                                        + EApplication
                                        .getInstance()
                                        .getUserInfo()
                                        .getUserId()) {

                            @Override
                            public void success(Object t) {
                                hidenLoadingView();

                                try {
                                    // A failed cast lands in the catch below, which only prints
                                    // the trace and leaves the earlier catelogBean, from the cache
                                    // or nothing, on screen.
                                    catelogBean = (CatelogBean) t;
                                    if (catelogBean != null) {
                                        catalogues.clear();
                                        catalogues = catelogBean.getCatalogues();
                                        subjectId = catelogBean.getPackages()
                                                .getSubjectId();
                                    }
                                    // The response is written under the same key
                                    // loadCatalogueCache reads, so the next visit starts from it.
                                    SharedPrefCache
                                            .getInstance()
                                            .saveSerializable(
                                                    "SHARE_KEY_BOOK_CATALOGUE"
                                                            + packageId,
                                                    catelogBean);
                                    // The stored rows go into the field first, because
                                    // buildDownloadInfos merges against that field; the merged
                                    // list then replaces it.
                                    downloadInfos = DownloadDao
                                            .queryByPackageId(packageId, 0);
                                    downloadInfos = buildDownloadInfos(catalogues);
                                    updateCatalogueViews();
                                } catch (Exception mE) {
                                    mE.printStackTrace();
                                }
                            }

                            // On failure the loading indicators are cleared and the error is kept;
                            // the error screen appears only if no catalogue was loaded, so a
                            // cached catalogue stays visible.
                            @Override
                            public void failed(int errCode, Object err) {
                                hidenLoadingView();
                                hideMiddleProgressBar();
                                super.failed(errCode, err);

                                loadError = err;
                                showErrorIfEmpty();
                            }

                            @Override
                            public void failed(Object err) {
                                hidenLoadingView();
                                hideMiddleProgressBar();
                                super.failed(err);
                                loadError = err;
                                showErrorIfEmpty();
                            }
                        });
    }

    private void showErrorIfEmpty() {
        // Null only when neither the cache nor the server produced a bean, so this check keeps an
        // already drawn catalogue on screen.
        if (catelogBean == null) {
            DialogUtils.showRequestError(this, loadError);
            showLoadError(false);
        }
    }

    private void showLoadError(boolean isKaoShi) {
        // Swaps the main content for the error layout and titles the bar with the product name;
        // isKaoShi also changes the error image.
        findViewById(R.id.load_err).setVisibility(View.VISIBLE);
        findViewById(R.id.mian_rel).setVisibility(View.GONE);
        titleBar.setVisibility(View.VISIBLE);
        titleBar.setTitle(epaperInfo.getProductName());
        if (isKaoShi) {
            ((ImageView) findViewById(R.id.error_image))
                    .setImageResource(R.mipmap.no_erweima);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void preCreate() {
        // Runs before loadData and init; a missing INTENT_FLAG_OBJ leaves epaperInfo and packageId
        // null, and both of those later dereference epaperInfo.
        epaperInfo = (EpaperInfo) getIntent().getSerializableExtra(
                "INTENT_FLAG_OBJ");
        action = getIntent().getIntExtra("INTENT_FLAG_ACTION", 0);
        if (epaperInfo != null) {
            // The chosen id is written back to epaperInfo: an empty packageId with productId "p1"
            // makes both hold "p1".
            if (!TextUtils.isEmpty(epaperInfo.getPackageId())) {
                packageId = epaperInfo.getPackageId();
                epaperInfo.setPackageId(packageId);
            } else {
                packageId = epaperInfo.getProductId();
                epaperInfo.setPackageId(packageId);
            }
        }

        // Defaults to -1 when absent, and the desk lookup below compares it with each entry's
        // server id.
        serviceId = getIntent().getIntExtra("INTENT_FLAG_SERVICE_ID",
                -1);
        servers = (List<EpaperInfo.Server>) getIntent().getSerializableExtra(
                "INTENT_FLAG_OBJ_LIST");
        // bookcaseState becomes 1 when any desk entry has the same server id and a product id
        // equal to packageId; the loop variable shadows the field.
        List<EpaperInfo> bookcases = EApplication.getInstance()
                .getEpaperInfoList();
        if (bookcases != null && bookcases.size() > 0) {
            for (int i = 0; i < bookcases.size(); i++) {
                EpaperInfo epaperInfo = bookcases.get(i);
                if (epaperInfo != null && serviceId == epaperInfo.getServerId()) {
                    if (!TextUtils.isEmpty(epaperInfo.productId)
                            && epaperInfo.productId.equals(packageId)) {
                        bookcaseState = 1;// 在书橱里
                    }
                }
            }

        }

    }

    private boolean hasRequiredServer() {
        // True as soon as one server has required == 1; a null or empty list returns false.
        if (servers == null || servers.size() == 0)
            return false;
        else {
            for (int i = 0; i < servers.size(); i++) {
                if (servers.get(i).getRequired() == 1)
                    return true;
            }
            return false;
        }
    }

    @Override
    protected void init() {
        // Uses views from findViews and epaperInfo from preCreate, so both must have run first.
        inflater = LayoutInflater.from(this);

        bookTitle.setText(epaperInfo.getProductName());

        // addToBookcaseButton ends hidden in both branches; the else branch only changes its
        // background and text.
        if (epaperInfo.isBookCase == 1
                || action == 5
                || action == 7) {
            addToBookcaseButton.setVisibility(View.GONE);
        } else {
            addToBookcaseButton
                    .setBackgroundResource(R.drawable.button_light_green_selector);
            addToBookcaseButton.setText("添加到书桌");
            addToBookcaseButton.setVisibility(View.GONE);
        }

        // The desk label shows only for actions 1, 4 and 5.
        if (action == 5
                || action == 4
                || action == 1) {
            addToDeskText.setVisibility(View.VISIBLE);
        } else {
            addToDeskText.setVisibility(View.GONE);
        }
        // Any required service replaces the page with the error layout using the no_erweima image.
        if (hasRequiredServer())
            showLoadError(true);
    }

    private void setupViewPager() {
        // One title, so the adapter holds exactly one page.
        pageTitles = new ArrayList<String>();
        pageTitles.add("内容目录");
        viewPager.setAdapter(new CatalogPagerAdapter(pageTitles, downloadInfos));
        // The setCurrentItem(0) that follows leaves the first page selected whatever the action.
        if (action == 5) {
            viewPager.setCurrentItem(1);// 设置默认的选中第二个
        }
        viewPager.setCurrentItem(0);
    }

    @Override
    protected void initEvent() {
        // Closing the progress dialog pauses the last event's download when its status is 1 or 2,
        // the same statuses onChapterClick pauses on a tap.
        setDownloadProgressOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                int status = lastDownloadInfo.getStatus();
                if (status == 1 || status == 2) {
                    DownloadManager.getInstance().pauseTask(lastDownloadInfo);
                }
            }
        });
        videoIntroIcon.setOnClickListener(this);
        addToDeskText.setOnClickListener(this);
    }

    /**
     * 在UI线程中响应基于EventBus的下载进度和状态回调
     */
    public void onEventMainThread(DownloadEvent event) {
        // The holder is looked up by chapter; it is null when no tapped row matches, and
        // handleDownloadStatus then does nothing.
        DownLoadInfo info = event.getDownLoadInfo();
        final ChapterHolder holder = findHolder(info);
        // Every event overwrites lastDownloadInfo and pendingHolder, so the status 3 branch of
        // handleDownloadStatus works with the chapter of this event.
        CatalogNewActivity.this.lastDownloadInfo = info;
        CatalogNewActivity.this.pendingHolder = holder;
        handleDownloadStatus(info, holder);
    }

    private ChapterHolder findHolder(DownLoadInfo info) {
        // Linear scan over the map's keys; the first key with the same chapter id and name wins,
        // and null means no match.
        ChapterHolder holder = null;
        Iterator<DownLoadInfo> it = holdersByInfo.keySet().iterator();
        while (it.hasNext()) {
            DownLoadInfo key = it.next();
            if (key.getChapterId().equals(info.getChapterId())
                    && key.getChapterName().equals(info.getChapterName())) {
                CatalogNewActivity.this.logDebug("----------keykey-------------"
                        + key.getChapterId() + "-----固定的info------"
                        + info.getChapterId() + "---------name--"
                        + key.getChapterName() + "----" + info.getChapterName());
                holder = holdersByInfo.get(key);
                break;
            }
        }
        return holder;
    }

    /**
     * Carries the icon view of the tapped row from setupLayersListener to the download code and
     * the holder map.
     */
    public static class ChapterHolder {
        public ImageView icon;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
    }

    public void startDownload(final CatalogueInfo catalogue,
                              final ChapterHolder holder) {
        // The DAO query runs on a TaskExecutor thread, and the click handling is posted back
        // through handler to the thread that created it.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // May be null when no stored row exists for the chapter; onChapterClick then does
                // nothing for downloadable chapters.
                final DownLoadInfo info = findDownloadInfo(catalogue);
                CatalogNewActivity.this.currentDownload = info;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onChapterClick(catalogue, info, holder, true);
                    }
                });
            }
        }, 10);
    }

    /**
     * Scans every stored row for the package; when several share the chapter id, the last one
     * wins.
     */
    private DownLoadInfo findDownloadInfo(final CatalogueInfo catalogue) {
        DownLoadInfo info = null;
        List<DownLoadInfo> infos = DownloadDao.queryByPackageId(packageId, 0);
        for (DownLoadInfo downloadInfo : infos) {
            if (downloadInfo.getChapterId().equals(catalogue.getId())) {
                info = downloadInfo;
            }
        }
        return info == null ? null : info;
    }

    /**
     * isClick is true for a user tap and false when a finished download calls back in, which
     * limits the status 3 branch to opening only the chapter that was started.
     */
    public void onChapterClick(final CatalogueInfo catalogName,
                               final DownLoadInfo info, final ChapterHolder holder,
                               boolean isClick) {
        // Actions 0, 1, 3, 4 and 5 are handled; any other action makes a tap do nothing.
        if (action == 0
                || action == 1
                || action == 3
                || action == 4
                || action == 5) {
            // Type 1 catalogues open directly through startNewContent2 and need no download row.
            if (catalogName.getType() == 1) {
                ActivityNavigator.startNewContent2(R.string.go_back, this, catalogName, serviceId,
                        epaperInfo, servers);
            } else {
                // A row with an empty URL only shows the not-published toast.
                if (info != null) {
                    if (TextUtils.isEmpty(info.getUrl())) {
                        showToastError(R.string.package_no_publish);
                    } else {
                        // The holder is registered before the status switch so later
                        // DownloadEvents for this chapter can find its row.
                        holdersByInfo.put(info, holder);
                        switch (info.getStatus()) {
                            case 0:
                            // Statuses 0 and 5 start a download: first the storage check against
                            // info's size, then the online check; the catalogue hash is copied in
                            // so a later status 3 match succeeds.
                            case 5: {
                                if (DialogUtils.isStorageInsufficientForSize(info)) {
                                    DialogUtils.showSdFullDialogWithMessage(CatalogNewActivity.this, info.getSize());
                                } else if (NetworkUtils.isOnline()) {
                                    info.setHash(catalogName.getHash());
                                    startChapterDownload(catalogName, info, holder);
                                } else {
                                    ToastUtil.INSTANCE.toastCenterNoNetError();
                                }
                                break;
                            }
                            // Statuses 1 and 2 both pause the task.
                            case 1: {
                                DownloadManager.getInstance().pauseTask(info);
                                break;
                            }
                            case 2: {
                                DownloadManager.getInstance().pauseTask(info);
                                break;
                            }
                            case 3: {
                                // Status 3 opens the content only if the stored hash is non-empty,
                                // equals the catalogue hash, and the main JSON, catalogue JSON and
                                // resource folder all exist; otherwise the chapter is retried.
                                if (info.getHash() != null
                                        && !"".equals(info.getHash())
                                        && info.getHash().equals(
                                        catalogName.getHash())) {
                                    String mainJsonPath = EpaperPathUtils
                                            .getMainJsonPath(info.getBookId(),
                                                    info.getChapterId());
                                    String catalogueJsonPath = EpaperPathUtils
                                            .getCatalogueJsonPath(
                                                    info.getBookId(),
                                                    info.getChapterId());
                                    String resDir = EpaperPathUtils
                                            .getResourceDir(info.getBookId(),
                                                    info.getChapterId());
                                    File mainJson = new File(mainJsonPath);
                                    File catalogueJson = new File(
                                            catalogueJsonPath);
                                    File rescouce = new File(resDir);
                                    if (mainJson.exists()
                                            && catalogueJson.exists()
                                            && rescouce.exists()) {
                                        // A callback from a finished download (isClick false)
                                        // opens only when it matches currentDownload.
                                        if (isClick || isSameChapter(info)) {
                                            ActivityNavigator.startNewContent(R.string.go_back, this, info, serviceId,
                                                    epaperInfo, servers);
                                        }
                                    } else {
                                        retryDownload(catalogName, info, holder,
                                                isClick);
                                    }
                                } else {
                                    retryDownload(catalogName, info, holder,
                                            isClick);
                                }
                                break;
                            }
                            case 4: {
                                // Status 4 resumes: offline shows a toast, Wi-Fi resumes at once
                                // after showing progress, and any other connection goes through
                                // the catalogue download dialog.
                                if (!NetworkUtils.isOnline()) {
                                    ToastUtil.INSTANCE.toastCenterNoNetError();
                                } else if (NetworkUtils.isWifiOnline()) {
                                    onDownloadStarted(info, catalogName, holder);
                                    DownloadManager.getInstance().resumeTask(
                                            info);
                                } else {
                                    DialogUtils
                                            .showCatalogDownloadDialog(this,
                                                    info, catalogName, holder);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 重新下载
     */
    private void retryDownload(CatalogueInfo catalogName, DownLoadInfo info,
                               ChapterHolder holder, boolean isClick) {
        // Clears the chapter folder and resets hash, status and progress, so the next attempt
        // starts from zero.
        final DownLoadInfo downInfo = info;
        FileUtils.delete(EpaperPathUtils.getCatalogueDir(info.getBookId(),
                info.getChapterId()));
        info.setHash(catalogName.getHash());
        info.setStatus(0);
        info.setProgress(0);
        // A tap restarts at once; a completion callback only saves the reset row in the background
        // and asks the user to try again.
        if (isClick) {
            info.setStatus(0);
            startChapterDownload(catalogName, info, holder);
        } else {
            TaskExecutor.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    DownloadDao.saveDownload(downInfo);
                }
            }, 10);
            ToastUtil.INSTANCE.toastCenterError(R.string.load_failed_and_retry);
        }

    }

    private void startChapterDownload(final CatalogueInfo catalogName,
                                      final DownLoadInfo info, final ChapterHolder holder) {
        // Progress is shown before addTask so pendingCatalogue and pendingHolder are set before
        // any event for the task arrives.
        if (NetworkUtils.isWifiOnline()) {
            onDownloadStarted(info, catalogName, holder);
            DownloadManager.getInstance().addTask(info);
        } else {
            DialogUtils.showCatalogDownloadDialog(this, info, catalogName,
                    holder);
        }
    }

    /**
     * Flattens the tree depth-first with each parent before its children: A with children A1, A2,
     * then B gives A, A1, A2, B. Null entries are skipped.
     */
    private void collectDownloadInfos(List<DownLoadInfo> downloadInfos,
                                      List<CatalogueInfo> catalogues) {
        for (CatalogueInfo catalog : catalogues) {
            if (catalog != null) {
                String url = catalog.getDownLoadUrl();
                DownLoadInfo info = new DownLoadInfo();
                info.setUrl(url);
                info.setChapterId(catalog.getId());
                info.setChapterName(catalog.getName());
                info.setHash(catalog.getHash());
                info.setSavePath(ShareImageUtil.toSavePath(url));
                info.setType(catalog.getType());
                String fileSize = catalog.getFileSize();
                // Keeps the text before the first space: "12.5 MB" stores "12.5", and a size with
                // no space leaves the size unset.
                if (!TextUtils.isEmpty(fileSize) && fileSize.contains(" ")) {
                    info.setSize(fileSize.split(" ")[0]);
                }
                info.setIsFree(epaperInfo.getIsFree());
                downloadInfos.add(info);
                if (catalog.getChildren() != null
                        && catalog.getChildren().size() != 0) {
                    collectDownloadInfos(downloadInfos, catalog.getChildren());
                }
            }
        }
    }

    /**
     * Merges the flattened catalogue with the rows currently in the downloadInfos field; the
     * result follows catalogue order, and each row in it is also saved to DownloadDao.
     */
    private List<DownLoadInfo> buildDownloadInfos(
            List<CatalogueInfo> catalogues) {
        List<DownLoadInfo> newDownInfos = new ArrayList<DownLoadInfo>();
        List<DownLoadInfo> result = new ArrayList<DownLoadInfo>();
        collectDownloadInfos(newDownInfos, catalogues);

        // The label lets a match skip the new-row code below and move straight to the next
        // catalogue entry.
        outer:
        for (DownLoadInfo nowInfo : newDownInfos) {
            if (nowInfo != null) {
                for (DownLoadInfo downLoadInfo : downloadInfos) {

                    if (downLoadInfo != null
                            && downLoadInfo.getChapterId() != null
                            && downLoadInfo.getChapterId().equals(
                            nowInfo.getChapterId())) {

                        // A stored type 0 row keeps its status and progress but takes the latest
                        // name, URL, path, size and flags; stored rows of other types are passed
                        // over.
                        if (downLoadInfo.getType() == 0) {
                            downLoadInfo
                                    .setChapterName(nowInfo.getChapterName());
                            downLoadInfo.setUrl(nowInfo.getUrl());
                            downLoadInfo.setSavePath(nowInfo.getSavePath());
                            downLoadInfo.setSize(nowInfo.getSize());
                            downLoadInfo.setIsFree(this.epaperInfo.getIsFree());
                            downLoadInfo.setIsKaoShi(this.epaperInfo.getRequired());
                            result.add(downLoadInfo);
                            DownloadDao.saveDownload(downLoadInfo);
                            continue outer;
                        }
                    }
                }
                // Only type 0 entries with no matching stored row get a new row with status 0;
                // entries of other types add nothing to the result.
                if (nowInfo.getType() == 0) {
                    DownLoadInfo info = new DownLoadInfo();
                    info.setBookId(packageId);
                    info.setBookName(epaperInfo.getProductName());
                    info.setIconUrl(epaperInfo.getCover());
                    info.setChapterId(nowInfo.getChapterId());
                    info.setChapterName(nowInfo.getChapterName());
                    info.setUrl(nowInfo.getUrl());
                    info.setSavePath(nowInfo.getSavePath());
                    info.setStatus(0);
                    info.setSize(nowInfo.getSize());
                    info.setIsFree(this.epaperInfo.getIsFree());
                    info.setIsKaoShi(this.epaperInfo.getRequired());
                    info.setResourceName(nowInfo.getResourceName());
                    info.setResourceType(nowInfo.getResourceType());
                    result.add(info);
                    DownloadDao.saveDownload(info);
                }
            }
        }

        return result;

    }

    /**
     * One page per title; downloads is the list reference passed in, not a copy.
     */
    private class CatalogPagerAdapter extends com.jude.rollviewpager.adapter.StaticPagerAdapter {

        private List<String> titles;
        private List<DownLoadInfo> downloads;

        public CatalogPagerAdapter(List<String> titles,
                                   List<DownLoadInfo> downloads) {
            // A null title list becomes empty, so getCount returns 0.
            this.titles = titles == null ? new ArrayList<String>() : titles;
            this.downloads = downloads;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public View getView(ViewGroup collection, int position) {
            // Each call inflates a fresh page and makes its LayersView the one the KaoShi
            // callbacks update.
            View convertView = inflater.inflate(R.layout.catalog_page, null);
            final LayersView layersView = (LayersView) convertView
                    .findViewById(R.id.layear_layout);
            final View scrollItem = convertView
                    .findViewById(R.id.scor_item);
            CatalogNewActivity.this.layersView = layersView;

            TextView updateCount = (TextView) convertView
                    .findViewById(R.id.tv_updated);
            // Needs catelogBean to be set: published 12 and periods 30 show "已更新12个章节" and
            // "/共30个章节".
            updateCount.setText("已更新" + catelogBean.getPublished() + "个章节");
            TextView chapterCount = (TextView) convertView
                    .findViewById(R.id.count_id);
            chapterCount.setText("/共" + catelogBean.getPeriods() + "个章节");

            layersView.setForm(action);
            layersView.setKaoShi(CatalogNewActivity.this.epaperInfo.getRequired());
            layersView.setmDownLoadInfoList(downloads);
            layersView.setBookchapters(bookChapters);
            layersView.setCatalogueInfos(catalogues);
            scrollItem.setVisibility(View.VISIBLE);
            final ImageView sortIcon = (ImageView) convertView
                    .findViewById(R.id.sort_iocn);
            // The server's sort flag sets both the icon and the LayersView's initial order.
            if (catelogBean.getIsdesc() == 1)// 1代表降序
            {
                logDebug("降序");
                sortIcon.setImageResource(R.mipmap.sort_rev);
                layersView.setSortState(true);
            } else {
                logDebug("升序");
                sortIcon.setImageResource(R.mipmap.sort_def);
                layersView.setSortState(false);

            }
            convertView.findViewById(R.id.sco_lin).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // reverseOrder's return value picks the icon, true giving the same
                            // sort_rev icon the descending branch uses.
                            if (layersView.reverseOrder()) {
                                sortIcon.setImageResource(R.mipmap.sort_rev);
                            } else {
                                sortIcon.setImageResource(R.mipmap.sort_def);
                            }
                        }
                    });
            setupLayersListener(layersView);
            return convertView;
        }

    }

    /**
     * Nodes with isSuo set show a wait toast unless the action is 7; action 7 makes every tap do
     * nothing.
     */
    private void setupLayersListener(LayersView layersView) {
        layersView.setOnItemClickListener(new LayersView.OnItemClickListener() {
            @Override
            public void onItemClick(Node node, View v) {
                if (node.isSuo() && action != 7) {
                    ToastUtil.INSTANCE.toastInCenter(CatalogNewActivity.this, "别着急，老师布置后才能学习哦~~");
                } else if (action != 7) {
                    ChapterHolder holder = new ChapterHolder();
                    holder.icon = (ImageView) v
                            .findViewById(R.id.item_iocn);
                    startDownload(node.getCatalogueInfo(), holder);
                }
            }

            @Override
            public boolean shouldClick(int movePosition, Node top, Node next) {
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; initEvent registers the video icon and the desk
        // label with this listener.
        int id = v.getId();
        if (id == R.id.back_img) {
            finish();
        } else if (id == R.id.iv_video_intro) {
            playVideo(video);
        } else if (id == R.id.tv_add_to_bookdesk) {
            // ClickGuard decides whether this click is let through; the progress indicator is
            // shown before the request.
            if (ClickGuard.isClickAllowed()) {
                showCricleProgress();
                UserInfoBase userInfo = EApplication.getInstance()
                        .getUserInfo();
                // Sends the current bookcaseState, and the responses below treat state 1 as a
                // removal and 0 as an add.
                AnswerManager.getInstance().submitByPathAndInts(
                        packageId,
                        serviceId,
                        (int) userInfo.getUserId(),
                        bookcaseState,
                        new ServerErrorHandler(this) {

                            @Override
                            public void success(Object t) {
                                hideCricleProgress();
                                sendBroadcast(new Intent(
                                        "BROADCAST_SETBOOKS_HEAD"));
                                // After success the state flips and the label is redrawn; the
                                // broadcast tells other parts of the app that the desk changed.
                                if (bookcaseState == 1) {
                                    ToastUtil.INSTANCE.toastCenterSuccess("已从书桌移除");
                                    bookcaseState = 0;
                                } else {
                                    ToastUtil.INSTANCE.toastCenterSuccess("已添加到书桌");
                                    bookcaseState = 1;
                                }
                                updateBookcaseButton();
                            }

                            @Override
                            public void failed(Object err) {
                                hideCricleProgress();
                                super.failed(err);
                                // On failure the state is unchanged, so the message follows the
                                // action that was tried.
                                if (bookcaseState == 1) {
                                    ToastUtil.INSTANCE.toastCenterError("移除失败，请稍后重试");
                                } else {
                                    ToastUtil.INSTANCE.toastCenterError("添加失败，请稍后重试");
                                }
                            }

                            @Override
                            public void failed(int errCode, Object err) {
                                hideCricleProgress();
                                super.failed(errCode, err);
                                if (bookcaseState == 1) {
                                    ToastUtil.INSTANCE.toastCenterErrorWithErrorCode("移除失败，请稍后重试", errCode);
                                } else {
                                    ToastUtil.INSTANCE.toastCenterErrorWithErrorCode("添加失败，请稍后重试", errCode);
                                }
                            }

                        });

            }
        }

    }

    private void playVideo(Video video) {
        // A locally downloaded video plays without a network; otherwise the device must be online
        // and the video set.
        if(VideoDownloadChecker.checkDownloaded(video.getVideo_unique(),this)) {
            VideoExplanationLauncher.launch(0, null, R.string.go_back, this,
                    "YOUR_VIDEO_USER_UNIQUE", video.getVideo_unique(), true, 0,
                    catelogBean.getPackages().getBook_name(),lastDownloadInfo);
        }else if (NetworkUtils.isOnline()) {
                if (video != null){
                    VideoExplanationLauncher.launch(0, null, R.string.go_back, this,
                            "YOUR_VIDEO_USER_UNIQUE", video.getVideo_unique(), true, 0,
                            catelogBean.getPackages().getBook_name(),lastDownloadInfo);
                }
                else
                    ToastUtil.INSTANCE.toastCenterError("服务器返回数据错误");
            } else {
                ToastUtil.INSTANCE.toastCenterNoNetError();
            }

    }

    private void logDebug(String msg) {
        Log.d(getClass().getName(), msg);
    }


    @Override
    protected void onResume() {
        // Registers before super.onResume, and the check keeps repeated resumes from registering
        // twice.
        if (!EventBusManager.getInstance().isRegistered(this)) {
            EventBusManager.getInstance().register(this);
        }
        super.onResume();

    }

    @Override
    protected void onStop() {
        // Unregisters and hides the progress dialog only when isTopActivity returns false;
        // otherwise events keep arriving after stop.
        if (EventBusManager.getInstance().isRegistered(this)
                && !isTopActivity()) {
            EventBusManager.getInstance().unregister(this);
            hideDownloadProgress();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Final cleanup in case onStop left the registration in place.
        if (EventBusManager.getInstance().isRegistered(this)) {
            EventBusManager.getInstance().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onPageSelected(int position) {
    }

    /**
     * Events whose chapter has no registered row are ignored.
     */
    private void handleDownloadStatus(DownLoadInfo info, ChapterHolder holder) {
        if (holder != null) {
            switch (info.getStatus()) {
                case 3: {
                    hideDownloadProgress();
                    // lastDownloadInfo was set to this event's info just before, so the folder
                    // checked is this chapter's.
                    String path = EpaperPathUtils.getCatalogueDir(
                            lastDownloadInfo.getBookId(),
                            lastDownloadInfo.getChapterId());
                    File file = new File(path);
                    if (file.exists()) { // 内容完整
                        // The folder exists, so the chapter is passed back through onChapterClick
                        // with isClick false; the status 3 branch there checks the hash and files
                        // again before opening.
                        if (pendingCatalogue != null && pendingHolder != null) {
                            onChapterClick(pendingCatalogue, lastDownloadInfo,
                                    pendingHolder, false);
                        }
                    } else { // 内容不完整
                        ToastUtil.INSTANCE.toastCenterError(R.string.load_failed_and_retry);
                    }

                    break;
                }
                // Status 5 hides progress and asks the user to retry; status 24 only hides the
                // cancel button.
                case 5:
                    hideDownloadProgress();
                    ToastUtil.INSTANCE.toastCenterError(R.string.load_failed_and_retry);
                    break;
                case 24:
                    hideCancelButtonOfDownloadProgress();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Remembers the catalogue and row for the completion path in handleDownloadStatus, then shows
     * progress with a cancel button.
     */
    public void onDownloadStarted(DownLoadInfo info, CatalogueInfo catalogue,
                                  ChapterHolder holder) {
        CatalogNewActivity.this.pendingCatalogue = catalogue;
        CatalogNewActivity.this.pendingHolder = holder;
        showDownloadProgress();
        showCancelButtonOfDownloadProgress();
    }

    /**
     * Matches book, chapter, module and version against currentDownload, whose module id is turned
     * into a string first; currentDownload must be set by startDownload before this runs.
     */
    private boolean isSameChapter(DownLoadInfo info) {
        return info.getBookId().equals(this.currentDownload.getBookId())
                && info.getChapterId().equals(
                this.currentDownload.getChapterId())
                && info.getModuleId().equals(
                this.currentDownload.getModuleId() + "")
                && info.getVersionId().equals(
                this.currentDownload.getVersionId());
    }

}
