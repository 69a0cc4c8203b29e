/*
 * Shows one purchasable service or book, picked by the id passed in the launching intent, and
 * drives its purchase, free acquisition, free trial and chapter downloads. preCreate reads the
 * intent extras. loadData then fetches the service list, picks the matching service and sets
 * salesType. salesType selects either a paged book list (loadNewspapers/loadBookPage) or an
 * intro-plus-catalogue pager (loadCatalogue). The user's subscription records drive the status
 * label and buy-button state via updateServiceStatus. Payment, trial and free-acquire flows
 * refresh those records and end through mainHandler or finishAfterDelay with a result intent.
 * Download events from the event bus are matched to catalogue rows through holderMap.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.caldario.epaper.R;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.event.download.DownloadEvent;
import com.caldario.epaper.modules.epaper.adapter.BookListAdapter;
import com.caldario.epaper.modules.epaper.bean.BasePaging;
import com.caldario.epaper.modules.epaper.bean.CatalogueInfo;
import com.caldario.epaper.modules.epaper.bean.CatelogBean;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.epaper.bean.Node;
import com.caldario.epaper.modules.epaper.bean.PackagesBean;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.ui.CatalogNewActivity;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.epaper.util.LayersView;
import com.jude.rollviewpager.adapter.StaticPagerAdapter;
import com.caldario.epaper.modules.epaper.util.ScrollViewExtend;
import com.caldario.epaper.modules.epaper.util.ViewPageTitle;
import com.caldario.epaper.modules.me.bean.ExperimentService;
import com.caldario.epaper.modules.me.bean.Photo;
import com.caldario.epaper.modules.me.bean.Price;
import com.caldario.epaper.modules.me.bean.SchoolDetail;
import com.caldario.epaper.modules.me.bean.Service;
import com.caldario.epaper.modules.me.bean.ServiceDetail;
import com.caldario.epaper.modules.me.bean.Trial;
import com.caldario.epaper.modules.me.dao.MeAction;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.ui.mall.ItemServiceInfo;
import com.caldario.epaper.modules.wordlist.widget.ItemSpacingDecoration;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.util.download.DownloadDao;
import com.caldario.epaper.util.download.DownloadManager;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.DateUtils;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.ShareImageUtil;
import com.caldario.epaper.util.PayDetailFactory;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.DensityUtil;
import com.caldario.epaper.widget.ListViewForScrollView;
import com.caldario.epaper.widget.LoginPromptHelper;
import com.caldario.epaper.widget.MyRecycleView;
import com.caldario.epaper.widget.PullToRefreshView;
import com.caldario.eventbus.EventBusManager;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.FileUtils;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.libs.utils.volley.BaseRequest;
import com.caldario.libs.utils.volley.HttpHelper;
import com.caldario.libs.utils.volley.HttpRequest;
import com.caldario.mobilelib.application.BaseApplication;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.utils.TaskExecutor;
import com.caldario.mobilelib.widget.CustomDialog;
import com.caldario.mobilepay.bean.PayDetail;
import com.caldario.mobilepay.bean.SignParms;
import com.caldario.mobilepay.bean.SignResult;
import com.caldario.mobilepay.ui.EMainActivity;
import com.caldario.mobilepay.util.PayUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BuyServiceActivity extends BaseActivity implements ViewPageTitle.PageSelectListener,PriceAdapter.OnPriceSelectListener,ItemServiceInfo.OnPriceChangeListener,PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

    /**
     * Shows the server_no_show_3 expiry text set in updateServiceStatus; loadData also makes it
     * visible when the requested service is absent from the list.
     */
    TextView expiredView;
    TextView downloadView;
    TextView downloadDataView;
    private MyRecycleView priceList;
    private LayersView layersView;
    ScrollViewExtend scrollView;
    /**
     * Subscription record for serviceId, replaced on each updateServiceStatus call. When no stored
     * record matches, it stays as the probe built there, which has its expired flag set. The buy
     * click reads its expire time and isBuy flag to decide whether to ask for confirmation.
     */
    ServiceDetail serviceDetail;
    private ImageView logoView;
    private TextView nameView;
    private TextView periodView;
    private ViewGroup container;
    private TextView buyCountView;
    private Button buyButton;
    private TextView expireView;
    /**
     * The service matched in loadData; null until that request succeeds with a matching id, and
     * most buy-button branches check it before acting.
     */
    private Service service;
    /**
     * Subscription records taken from the application cache or from the server, searched by
     * updateServiceStatus for the current service.
     */
    List<ServiceDetail> serviceDetailList;
    /**
     * Records returned by fetchServiceDetails; mainHandler message 1 only finishes when this is
     * non-null, and sends it back in the result intent.
     */
    private List<ServiceDetail> serviceDetails;

    private EApplication app;

    /**
     * Starts as the intent extra (0 if absent) and is overwritten with the matched service's id
     * once loadData succeeds.
     */
    private int serviceId;
    /**
     * Intent value (default -1) until loadData replaces it with the service's sign; copied into
     * the probe record in updateServiceStatus so equality checks see it.
     */
    private int sign;
    /**
     * Stays -1 until a service is matched; 1 selects the book layout with intro and catalogue
     * tabs, 0 selects the paged book list, and other values build no pages.
     */
    private int salesType = -1;
    /**
     * From the intent; 1004 makes the finishing paths open the add-book screen instead of
     * returning a result to the caller.
     */
    private int requestCode;
    /**
     * When non-empty it replaces the status label: every branch of updateServiceStatus hides
     * expireView instead of writing to it.
     */
    private String tipText;
    private LinearLayout noDataView;
    private TextView netErrorView;
    private LinearLayout buyContainer;
    private ImageView downloadIcon;
    private RecyclerView bookRecycler;

    /**
     * Reads the launch extras with their defaults. pageMode is forced to 2 only when an intent
     * exists; handleCatalogueClick acts only in mode 2, and locked catalogue nodes may be opened
     * in that mode.
     */
    @Override
    protected void preCreate() {
        Intent intent = getIntent();
        if (intent != null) {
            sign = intent.getIntExtra("INTENT_FLAG_SIGN", -1);
            serviceId = intent.getIntExtra("INTENT_FLAG_ID", 0);
            requestCode = intent.getIntExtra("INTENT_FLAG_REQUESTCODE", 0);
            tipText = intent.getStringExtra("INTENT_FLAG_TIP");
            pageMode = 2;
        }
    }


    @Override
    protected int setView() {
        return R.layout.activity_buy_service;
    }

    @Override
    protected void findViews() {
        expiredView = (TextView) findViewById(R.id.tv_server_Expired);
        downloadView = (TextView) findViewById(R.id.tv_service_down);
        downloadDataView = (TextView) findViewById(R.id.tv_service_down_data);
        container = (ViewGroup) findViewById(R.id.buy_service_container);
        expireView = (TextView) findViewById(R.id.tv_buy_service_expire);
        logoView = (ImageView) findViewById(R.id.buy_service_logo);
        nameView = (TextView) findViewById(R.id.buy_service_name);
        periodView = (TextView) findViewById(R.id.buy_service_period);
        noDataView = (LinearLayout) findViewById(R.id.buy_service_no_data);
        netErrorView = (TextView) findViewById(R.id.net_work_error);
        buyButton = (Button) findViewById(R.id.btn_buy_service);

        refreshView = (PullToRefreshView) findViewById(R.id.service_refresh_view);
        tipView = (TextView) findViewById(R.id.tv_tips);
        priceList = (MyRecycleView) findViewById(R.id.nllv_price_list);
        // Price options scroll horizontally; ItemSpacingDecoration is given 30 as its spacing
        // argument.
        priceList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        priceList.addItemDecoration(new ItemSpacingDecoration(30));
        scrollView = (ScrollViewExtend) findViewById(R.id.sll_scroll);
        buyCountView = (TextView) findViewById(R.id.tv_buy_count);
        buyContainer = (LinearLayout) findViewById(R.id.ll_buy_service);
        downloadIcon = (ImageView) findViewById(R.id.iv_service_down);

        pageTitles = (ViewPageTitle) findViewById(R.id.page_titles);
        tabTextContainer = (LinearLayout) findViewById(R.id.ll_tab_text);
        titleView = (TextView) findViewById(R.id.tv_tittle);
        catalogPager = (ViewPager) findViewById(R.id.viewpager_catalog);
    }


    @Override
    protected void initEvent() {
        // Dismissing the progress dialog pauses the latest reported download when its status is 1
        // or 2. These are the same statuses that handleCatalogueClick pauses on a second tap.
        // Other statuses are left untouched, and nothing happens before any download event has
        // arrived.
        setDownloadProgressOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (currentDownload == null) {
                    return;
                }
                int downloadState = currentDownload.getStatus();
                if (downloadState == 1 || downloadState == 2) {
                    DownloadManager.getInstance().pauseTask(currentDownload);
                }
            }
        });


        // The click handler is checked in priority order. In debug mode it only shows a login
        // prompt. For a sign-3 service it requests a free order. If the button shows the trial
        // label set in loadData or onPriceSelected, it opens a trial. Otherwise it is a paid
        // purchase, which requires a service and all three price selections to differ from -1. The
        // trial branch keys on the visible label, so the label texts must match.
        try {
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppConfig.isDebugMode) {
                        LoginPromptHelper loginPromptHelper = new LoginPromptHelper(BuyServiceActivity.this);
                        loginPromptHelper.showDialog();
                    } else {
                        if (service != null && service.getSign() == 3) {
                            if (NetworkUtils.isOnline()) {
                                buyService("1", service);
                            } else {
                                ToastUtil.INSTANCE.toastCenterNoNetError();
                            }
                        } else if (buyButton.getText().toString().equals("免费体验")) {
                            if (NetworkUtils.isOnline()) {
                                openExperiment2(service);
                            } else {
                                ToastUtil.INSTANCE.toastCenterNoNetError();
                            }
                        } else if (service != null && selectedPrice != -1 && selectedAmount != -1 && selectedUnit != -1) {
                            // Whole days from now to the record's expire time, parsed with the
                            // "yyyy-MM-dd HH:mm:ss" pattern. For example, 10 days left on a bought
                            // record shows a dialog saying 10 days remain. Zero or negative days,
                            // or an unbought record, goes straight to payment.
                            int betaweenDays = serviceDetail == null ? 0 : DateUtils.daysBetween(new Date(), DateUtils.parse("yyyy-MM-dd HH:mm:ss", serviceDetail.getExpireTime()));
                            if (serviceDetail != null && betaweenDays >= 1) {
                                if (serviceDetail.isBuy()) {
                                    // Any earlier confirmation dialog is dismissed first so
                                    // repeated taps do not stack dialogs.
                                    if (confirmDialog != null && confirmDialog.isShowing()) {
                                        confirmDialog.dismiss();
                                    }
                                    confirmDialog = new CustomDialog(BuyServiceActivity.this);
                                    // salesType 1 uses the book wording in the message; any other
                                    // value uses the service wording.
                                    if (salesType == 1) {
                                        confirmDialog.setMessage("书籍还有" + betaweenDays + "天到期，是否确认购买？");
                                    } else {
                                        confirmDialog.setMessage("服务还有" + betaweenDays + "天到期，是否确认购买？");
                                    }
                                    confirmDialog.setCancelable(false);
                                    confirmDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                                    confirmDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            submitPayment(service, selectedPrice, selectedAmount, selectedUnit);
                                            dialog.dismiss();
                                        }
                                    }).show();
                                } else {
                                    submitPayment(service, selectedPrice, selectedAmount, selectedUnit);
                                }
                            } else {
                                submitPayment(service, selectedPrice, selectedAmount, selectedUnit);
                            }
                        }
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private CustomDialog confirmDialog;

    /**
     * Requests a server-side order for a free or zero-price acquisition. The SignParms come from
     * PayDetailFactory, using the current selectedAmount as price and selectedUnit as quantity,
     * and their fields are posted to MeAction's order action. The fee is formatted with two
     * decimals. The reply is parsed as SignResult. Only both status codes 0, flag true and an
     * empty bug message count as success. Then records are refreshed, a status broadcast is sent,
     * RESULT_OK is set, and message 1 is scheduled for two seconds later. Every failure shows the
     * same toast.
     */
    public void buyService(String rechargeType, final Service service) {
        try {
            SignParms singParms = PayDetailFactory.getInstance().buildPayDetail(getUserInfoBase().getUserId(), getUserInfoBase().getRealName(), service.getName(), service.getLogo(), selectedAmount, service.getDesc(), selectedUnit, 1, "", "", service.getId() + "",
                    "0", "1", "2", "", "", service.getId() + "", null).getSingParms();
            if (singParms == null) {
                CWLog.d("debug", "getSignServerOrder签名参数为空:");
            } else {
                //请求服务器签名
                HashMap<String, String> params = new HashMap<>();
                params.put("REQUEST_MODULES", MeAction.class.getName());
                params.put("REQUEST_ACTION", MeAction.ACTION_REF_PLAY_GET_ORDER);
                params.put("brandId", String.valueOf(singParms.getBrandId()));
                params.put("serviceId", singParms.getServiceId());
                params.put("userId", String.valueOf(singParms.getUserId()));
                params.put("userName", singParms.getUserName());
                params.put("total_fee", PayUtil.radixPoint(singParms.getTotal_fee(), 2));
                params.put("goods_num", String.valueOf(singParms.getGoods_num()));
                params.put("rechargeType", rechargeType);
                HttpRequest request = new HttpRequest(params, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        CWLog.d("debug", volleyError.toString() + "getSignServerOrder获取订单签名出错 onErrorResponse!");
                        ToastUtil.INSTANCE.toastCenterError("获取失败");
                    }
                }, new BaseRequest.ResponseCallback() {
                    @Override
                    public void success(Object o, int i, int i2, String s) {
                        CWLog.e("debug", String.valueOf(o));
                        if (i == 0 && i2 == 0) {
                            SignResult result = (SignResult) o;
                            if (result.isFlag()) {
                                String msg = result.getBugmsg();
                                if ("".equals(msg)) {
                                    // Refresh runs with code 0, and message 1 below only finishes
                                    // if this refresh has filled serviceDetails within the
                                    // two-second delay.
                                    fetchServiceDetails(0);
                                    CWLog.d("debug", "getSignServerOrder成功结果:msg:=0元购买 ");
                                    ToastUtil.INSTANCE.toastCenterSuccess("获取成功");
                                    sendBroadcast(new Intent("BROADCAST_AUTONOMIC_STUDY_STATUS_CHANGE_MSG"));
                                    Intent intent = new Intent();
                                    intent.putExtra("INTENT_FLAG_OBJ", service);
                                    intent.putExtra("INTENT_FLAG_PAY", 0);
                                    setResult(RESULT_OK, intent);
                                    mainHandler.sendEmptyMessageDelayed(1, 2000L);
                                }
                            } else {
                                CWLog.d("debug", "getSignServerOrder获取签名失败 ");
                                ToastUtil.INSTANCE.toastCenterError("获取失败");
                            }
                        } else {
                            CWLog.d("debug", "getSignServerOrder获取签名失败 ");
                            ToastUtil.INSTANCE.toastCenterError("获取失败");
                        }
                    }

                    @Override
                    public void error(int i, String s) {
                        CWLog.d("debug", "getSignServerOrder获取签名失败 error:" + i + "msg=" + s);
                        ToastUtil.INSTANCE.toastCenterError("获取失败");
                    }
                });
                // Data type 2 together with SignResult.class tells HttpRequest how to turn the
                // response into the object cast in success.
                request.setResponseDataType(2);
                request.setResponseClazz(SignResult.class);
                RequestQueue sschoolWork = Volley.newRequestQueue(getApplicationContext());
                sschoolWork.add(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One DownLoadInfo per downloadable chapter of bookId. The catalogue pager reads this list,
     * and buildDownloadInfos merges against whatever it holds when called.
     */
    private List<DownLoadInfo> downloadInfos = new ArrayList<>();
    /**
     * Catalogue tree of the current book, replaced wholesale whenever a CatelogBean is loaded from
     * cache or server.
     */
    private List<CatalogueInfo> catalogueInfos = new ArrayList<>();
    /**
     * Last loaded catalogue; its published and total counts and its isdesc flag feed the catalogue
     * tab.
     */
    private CatelogBean catalogBean;
    /**
     * Created on the UI thread, so posts run there; used to return from TaskExecutor work and to
     * delay refresh completion.
     */
    private Handler handler = new Handler();


    /**
     * Loads the subscription records early using the intent's sign, so a status shows before the
     * service request returns. The phone button is added only when BaseApplication.sRequestCode is
     * not 1002.
     */
    @Override
    protected void init() {
        try {
            app = (EApplication) getApplication();
            inflater = LayoutInflater.from(this);
            loadServiceDetails();

            if (1002 != BaseApplication.sRequestCode) {
                setImgRightBtn(R.drawable.nav_right_phone);
                setImgRightBtnListener(new RepeatClickListener() {
                    @Override
                    public void avertRepeatOnClick(View v) {
                        callServicePhone();
                    }
                });
            }

            // Back navigation reports payResult. It stays -1 until the payment screen returns, so
            // going back without paying gives RESULT_CANCELED, and any returned value of 0 or more
            // gives RESULT_OK.
            setGoBackListener(new GoBackListener() {
                @Override
                public void goBack() {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_FLAG_PAY", payResult);
                    if (payResult >= 0) {
                        setResult(RESULT_OK, intent);
                    } else {
                        setResult(RESULT_CANCELED, intent);
                    }
                    finish();
                }
            });
            refreshView.setOnFooterRefreshListener(this);
            refreshView.setOnHeaderRefreshListener(this);

            // The tip text and the expiry label are alternatives: a tip hides the label and vice
            // versa.
            if (TextUtils.isEmpty(tipText)) {
                expireView.setVisibility(View.VISIBLE);
                tipView.setText("");
                tipView.setVisibility(View.GONE);
            } else {
                expireView.setVisibility(View.GONE);
                tipView.setVisibility(View.VISIBLE);
                tipView.setText(tipText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offline, only the network-error view is shown, and no request is made. Online, the full
     * service list for the app is fetched and the requested service is picked from it. Errors
     * 10004, 27 and 17 skip the request-error dialog here, while the base handler still receives
     * every failure. Any exception while starting hides the progress indicators and shows a retry
     * toast.
     */
    @Override
    protected void loadData() {
        try {
            if (!NetworkUtils.isOnline()) {
                container.setVisibility(View.GONE);
                netErrorView.setVisibility(View.VISIBLE);
            } else {
                MeDao.getInstance().getServices(EApplication.appId, serviceId, new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {
                    @Override
                    public void failed(final int errorCode, Object obj) {
                        super.failed(errorCode, obj);
                        if (errorCode != 10004 && errorCode != 27 && errorCode != 17) {
                            DialogUtils.showRequestError(BuyServiceActivity.this, obj);
                        }
                        hideMiddleProgressBar();
                        hidenLoadingView();
                    }

                    @Override
                    public void failed(Object obj) {
                        super.failed(obj);
                        DialogUtils.showRequestError(BuyServiceActivity.this, obj);
                        hideMiddleProgressBar();
                        hidenLoadingView();
                    }

                    @Override
                    public void success(Object result) {
                        hidenLoadingView();
                        List<Service> serviceList = (List<Service>) result;
                        // The probe carries only the id, so indexOf finds the service only if
                        // Service equality compares ids; a null or empty list leaves service
                        // unchanged.
                        Service service1 = new Service();
                        service1.setId(serviceId);
                        int index = -1;
                        if (serviceList != null && !serviceList.isEmpty()) {
                            index = serviceList.indexOf(service1);
                            if (index >= 0) {
                                service = serviceList.get(index);
                            }
                        }
                        // Once a service is found, sign and salesType are synced from it.
                        // loadServiceDetails then runs again so the status label uses the real
                        // values before the book or list content is requested.
                        if (service != null) {
                            sign = service.getSign();
                            salesType = service.getSalesType();
                            loadServiceDetails();
                            if (salesType == 1) {
                                bookId = service.getBookId();
                                loadCatalogue();
                                // Book covers get a fixed 75dp logo width; list-type services keep
                                // the layout's width.
                                ViewGroup.LayoutParams params = logoView.getLayoutParams();
                                params.width = DensityUtil.dp2px(BuyServiceActivity.this, 75.0F);
                                logoView.setLayoutParams(params);

                            } else if (salesType == 0) {
                                loadNewspapers();
                            }
                            serviceId = service.getId();
                            if (salesType == 1) {

                                setTitleText("书籍详情");
                            } else {
                                setTitleText("服务详情");
                            }
                            buyCountView.setText("(已有" + service.getBuycount() + "人购买)");
                            String url = service.getLogo();
                            if (TextUtils.isEmpty(url)) {
                                url = "drawable://" + R.drawable.ic_launcher;
                            }
                            ImageLoader.getInstance().displayImage(url, logoView, AppConfig.getImageOptions());
                            nameView.setText(service.getName());
                            if (salesType == 1) {
                                if (service.getGradeName() != null && !"".equals(service.getGradeName())) {
                                    periodView.setText(getString(R.string.buy_service_period, service.getGradeName()));
                                    periodView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (service.getPeriod() == null || "".equals(service.getPeriod())) {

                                    periodView.setVisibility(View.GONE);
                                } else {

                                    periodView.setText(getString(R.string.buy_service_period, service.getPeriod()));
                                    periodView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Without a trial list no price adapter is set and no price is
                            // preselected, so the paid branch of the click handler still sees -1
                            // selections.
                            if (service.getTrial() != null) {
                                List<Trial> trials = service.getTrial();
                                // 试用类型为5的是免费体验
                                Trial trial = null;
                                if (trials != null) {
                                    for (Trial trial1 : trials) {
                                        if (trial1.getTrlaltypeId() == 5) {
                                            trial = trial1;
                                            break;
                                        }
                                    }
                                }
                                PriceAdapter priceAdapter = new PriceAdapter(BuyServiceActivity.this, service.getPrice(), service, trial);
                                priceAdapter.setOnPriceSelectListener(BuyServiceActivity.this);
                                priceList.setAdapter(priceAdapter);

                                // The trial button appears only when the trial was never used
                                // (count 0), offers days (sum above 0), and the service is not
                                // sign 3. For example, count 0 and sum 7 sets trialDays to 7,
                                // which the success toast later quotes. Otherwise the first price,
                                // if any, is preselected, with the same value stored as both price
                                // and amount.
                                if (trial != null && trial.getTrlalcount() == 0 && trial.getTrlalsum() > 0 && service.getSign() != 3) {
                                    trialDays = trial.getTrlalsum();
                                    buyButton.setText("免费体验");

                                } else {
                                    if (service.getSign() == 3) {
                                        buyButton.setText("免费获取");
                                        buyCountView.setText("(已有" + service.getBuycount() + "人获取)");
                                    } else {
                                        buyButton.setText("立即购买");
                                    }
                                    if (service.getPrice().size() > 0) {
                                        selectedPrice = service.getPrice().get(0).getPrice();
                                        selectedAmount = service.getPrice().get(0).getPrice();
                                        selectedUnit = service.getPrice().get(0).getUnit();
                                    }
                                }
                            }

                            // Code 0 refreshes the records and only sets RESULT_OK when they
                            // arrive.
                            fetchServiceDetails(0);
                        } else {
                            // Requested id not in the list: titles switch to the unavailable
                            // strings, the no-data view replaces the content, and the expiry note
                            // stays hidden only when the current record is already marked expired.
                            if (salesType == 1) {
                                setTitleText(R.string.server_book_out);
                                downloadView.setText(R.string.server_book_out);
                            } else {
                                setTitleText(R.string.server_out);
                            }
                            expiredView.setVisibility(View.VISIBLE);
                            if (serviceDetail != null && serviceDetail.isbExpired()) {
                                expiredView.setVisibility(View.GONE);
                            }
                            noDataView.setVisibility(View.VISIBLE);
                            container.setVisibility(View.GONE);
                            hideMiddleProgressBar();

                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            hideMiddleProgressBar();
            hidenLoadingView();
            showToastError(R.string.load_failed_and_retry);
        }
    }

    /**
     * Book id from the matched service when salesType is 1; it keys the catalogue cache and every
     * DownloadDao query.
     */
    private int bookId;

    /**
     * Request code 1 is the payment screen launched by startPayment. A missing pay_result extra
     * reads as 0 and takes the success path, which refreshes records with code 1 so mainHandler
     * finishes two seconds later. The progress bar is hidden for every result, including
     * cancellations.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case 1: {
                    payResult = data.getIntExtra("pay_result", 0);
                    if (payResult == 0) {
                        showToastSuccess(R.string.buy_server_succ_hint);
                        fetchServiceDetails(1);
                    } else {
                        showToastError(R.string.buy_server_err_hint);
                    }
                }
                break;
            }
        }


        hideMiddleProgressBar();
    }

    /**
     * One-based page number for loadBookPage; the footer increments it and each call uses the
     * current value.
     */
    private int pageIndex = 1;

    /**
     * Fetches one page of 12 books for the school and service. Page 1 clears the shared list
     * before appending, so it replaces the contents; later pages append. Every item is tagged with
     * the service name, then the pages are rebuilt. hasMore becomes true once the list holds at
     * least totalCount items. For example, with a total of 30, pages 1 and 2 leave it false (12,
     * 24), and page 3 makes it true (30).
     */
    private void loadBookPage(int schoolId) {

        AnswerManager.getInstance().submitByLong(schoolId, serviceId, pageIndex, 12, new ServerErrorHandler(BuyServiceActivity.this, EApplication.getInstance().getUserInfo().getUserId() + "") {
            @Override
            public void failed(Object obj) {
                super.failed(obj);
                finishRefreshLater();
            }

            @Override
            public void failed(int errorCode, Object obj) {
                super.failed(errorCode, obj);
                finishRefreshLater();
            }

            @Override
            public void success(Object result) {
                BasePaging paging = (BasePaging<EpaperInfo>) result;
                if (paging.getPageList().size() > 0) {
                    if (pageIndex == 1) {
                        epaperList.clear();
                    }
                    epaperList.addAll(paging.getPageList());
                    totalCount = paging.getTotalCount();
                }
                for (EpaperInfo item : epaperList) {
                    EpaperInfo.Server server = new EpaperInfo.Server();
                    server.setName(service.getName());
                    item.setServer(server);
                }
                setupPages(salesType);

                if (epaperList != null && paging != null) {
                    if (epaperList.size() >= paging.getTotalCount()) {
                        hasMore = true;
                    } else {
                        hasMore = false;
                    }
                }

                finishRefreshLater();
            }
        });
    }

    /**
     * Uses the application-wide record list when present. Otherwise, with a logged-in user, it
     * fetches the records, updates the status, and stores them both in SharedPrefCache and on the
     * application, so later screens skip the request. With no user and no cache it does nothing.
     */
    private void loadServiceDetails() {
        try {
            serviceDetailList = app.getServiceDetailList();
            if (serviceDetailList == null) {
                UserInfoBase userInfoBase = app.getUserInfo();
                if (userInfoBase != null) {
                    MeDao.getInstance().getServiceDetails(app, EApplication.appId, userInfoBase.getUserId(), 0, new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {
                        @Override
                        public void failed(Object obj) {
                            super.failed(obj);
                            hideMiddleProgressBar();
                        }

                        @Override
                        public void failed(final int errorCode, Object obj) {
                            super.failed(errorCode, obj);
                            hideMiddleProgressBar();
                        }

                        @Override
                        public void success(Object result) {
                            serviceDetailList = (List<ServiceDetail>) result;

                            updateServiceStatus();
                            SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_SERVICE_DETAIL_LIST", (Serializable) serviceDetailList);
                            app.setServiceDetailList(serviceDetailList);
                            hideMiddleProgressBar();
                        }
                    });
                }
            } else {
                updateServiceStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Trial length taken from the trial's sum in loadData and quoted in the trial success toast.
     */
    private int trialDays;

    /**
     * Builds a probe record (service type, expired, shown, sign) and looks it up with indexOf, so
     * a stored record matches only under ServiceDetail's equality. A found record replaces the
     * probe; otherwise the probe itself becomes serviceDetail. The label and buy container are
     * then chosen from four cases: not found, sign 3, expired, active-bought and active-trial.
     */
    private void updateServiceStatus() {
        try {
            int firstIndex = -1;
            serviceDetail = new ServiceDetail();
            serviceDetail.setServiceType(serviceId);
            serviceDetail.setbExpired(true);
            serviceDetail.setIsShow(1);
            serviceDetail.setSign(sign);
            if (serviceDetailList != null) {
                firstIndex = serviceDetailList.indexOf(serviceDetail);
                if (firstIndex >= 0) {
                    serviceDetail = serviceDetailList.get(firstIndex);
                }
            }
            setTitleText(serviceDetail.getServiceTypeName());
            // No stored record: sign 3 offers free acquisition, any other sign offers purchase,
            // and the buy container stays visible in both.
            if (firstIndex < 0) {
                if (serviceDetail.getSign() == 3) {

                    buyContainer.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(tipText)) {
                        expireView.setText("未获取");
                        expireView.setVisibility(View.VISIBLE);
                    } else {
                        expireView.setVisibility(View.GONE);
                    }


                    buyButton.setText("免费获取");
                } else {
                    buyContainer.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(tipText)) {
                        if (TextUtils.isEmpty(tipText)) {
                            expireView.setText("未购买");
                            expireView.setVisibility(View.VISIBLE);
                        } else {
                            expireView.setVisibility(View.GONE);
                        }
                    } else {
                        expireView.setVisibility(View.GONE);
                    }

                }
            } else {
                String expireTime = serviceDetail.getExpireTime();
                String expiredTime = "";
                // A T date-time separator is turned into a space so the value fits the parse
                // pattern before being shortened to year-month-day.
                if (expireTime != null && expireTime.indexOf("T") != -1) {
                    expireTime = expireTime.replace('T', ' ');
                }
                expiredTime = DateUtils.convert(expireTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
                if (serviceDetail.getSign() == 3) {
                    buyContainer.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(tipText)) {
                        expireView.setText("已获取");
                        expireView.setVisibility(View.VISIBLE);
                    } else {
                        expireView.setVisibility(View.GONE);
                    }
                    String expiredString = getString(R.string.server_no_show_3, expiredTime);
                    expiredView.setText(expiredString);
                } else {
                    // The buy row is hidden only for a bought sign-1 record; the sign-3 case was
                    // handled above, so that half of the condition cannot match here.
                    if ((serviceDetail.getSign() == 1 && serviceDetail.isBuy()) || serviceDetail.getSign() == 3) {
                        buyContainer.setVisibility(View.GONE);
                    } else {
                        buyContainer.setVisibility(View.VISIBLE);
                    }

                    if (firstIndex >= 0 && serviceDetail.isbExpired()) {
                        if (TextUtils.isEmpty(tipText)) {
                            if (salesType == 1) {
                                expireView.setText("书籍已于" + expiredTime + "过期");
                            } else {
                                expireView.setText("服务已于" + expiredTime + "过期");
                            }
                            expireView.setVisibility(View.VISIBLE);
                        } else {
                            expireView.setVisibility(View.GONE);
                        }
                        String expiredString = getString(R.string.server_no_show_3, expiredTime);
                        expiredView.setText(expiredString);
                    } else if (firstIndex >= 0 && !serviceDetail.isbExpired() && serviceDetail.isBuy()) {
                        // Bought and active: sign 1 with isFree 0 shows permanent use, sign 0 or
                        // isFree 1 shows the expiry date; other combinations leave the label as it
                        // was.
                        if ((serviceDetail.getSign() == 1) && (serviceDetail.getIsFree() == 0)) {

                            if (TextUtils.isEmpty(tipText)) {
                                expireView.setText("已购买(永久使用)");
                                expireView.setVisibility(View.VISIBLE);
                            } else {
                                expireView.setVisibility(View.GONE);
                            }
                        } else if (serviceDetail.getSign() == 0 || (serviceDetail.getIsFree() == 1)) {
                            if (TextUtils.isEmpty(tipText)) {
                                expireView.setText("已购买(" + expiredTime + "到期)");
                                expireView.setVisibility(View.VISIBLE);
                            } else {
                                expireView.setVisibility(View.GONE);
                            }
                        }

                        String expiredString = getString(R.string.server_no_show_3, expiredTime);
                        expiredView.setText(expiredString);
                        downloadIcon.setImageResource(R.drawable.icon_service_down_noexpire);
                    } else if (firstIndex >= 0 && !serviceDetail.isbExpired() && !serviceDetail.isBuy()) {
                        if (TextUtils.isEmpty(tipText)) {
                            expireView.setText("试用中(" + expiredTime + "到期)");
                            expireView.setVisibility(View.VISIBLE);
                        } else {
                            expireView.setVisibility(View.GONE);
                        }
                        downloadIcon.setImageResource(R.drawable.icon_service_down_noexpire);
                        String expiredString = getString(R.string.server_no_show_3, expiredTime);
                        expiredView.setText(expiredString);
                        trialActive = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 means the payment screen has not returned; otherwise it holds that screen's pay_result
     * for the back result.
     */
    private int payResult = -1;

    /**
     * Uses the chosen school's id, or 0 when none is chosen, and keeps it so footer paging
     * requests the same school.
     */
    private void loadNewspapers() {
        SchoolDetail chosenSchool = app.getChosenSchool();
        int schoolId;
        if (chosenSchool == null) {
            schoolId = 0;
        } else {
            schoolId = chosenSchool.getSchoolId();
        }
        BuyServiceActivity.this.schoolId = schoolId;

        loadBookPage(schoolId);
        String key = "SHARE_KEY_NEWSPAPER_LIST_" + serviceId;

    }

    /**
     * Reloads the user's records into serviceDetails; the parameter shadows the requestCode field
     * from the intent. Code 1, after a purchase, schedules the finishing message and broadcasts a
     * status change. Code 2, after a trial, shows the trial-days toast, broadcasts and finishes
     * after 1.5 s. Any other code only sets RESULT_OK. The status label is not recomputed here.
     */
    private void fetchServiceDetails(final int requestCode) {
        try {
            showMiddleProgressBar(getTitleText());
            MeDao.getInstance().getServiceDetails(app, EApplication.appId, getUserInfoBase().getUserId(), 0, new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {
                @Override
                public void failed(Object obj) {
                    super.failed(obj);
                    hideMiddleProgressBar();
                }

                @Override
                public void failed(final int errorCode, Object obj) {
                    super.failed(errorCode, obj);
                    hideMiddleProgressBar();
                    showToastError(errorCode, obj);
                }

                @Override
                public void success(Object result) {


                    serviceDetails = (List<ServiceDetail>) result;
                    hideMiddleProgressBar();
                    switch (requestCode) {
                        case 1:
                            mainHandler.sendEmptyMessageDelayed(1, 2000L);
                            sendBroadcast(new Intent("BROADCAST_AUTONOMIC_STUDY_STATUS_CHANGE_MSG"));
                            break;

                        case 2:
                            if (salesType == 1) {
                                ToastUtil.INSTANCE.toastCenter(BuyServiceActivity.this, "获取成功! 您可以享受" + trialDays + "天免费体验", R.drawable.ic_success);
                            } else {
                                ToastUtil.INSTANCE.toastCenter(BuyServiceActivity.this, "获取成功! 您可以享受" + trialDays + "天免费体验", R.drawable.ic_success);
                            }
                            sendBroadcast(new Intent("BROADCAST_AUTONOMIC_STUDY_STATUS_CHANGE_MSG"));
                            finishAfterDelay();
                            break;
                        default:
                            setResult(RESULT_OK);
                            break;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean trialActive = false;

    /**
     * Opens a free trial for the current user and service, using 0 for either id when missing, and
     * passes the fixed values 1 and 14. A true result refreshes records with code 2, which
     * finishes the screen; a false result only hides the progress bar.
     */
    private void openExperiment2(final Service service) {
        try {
            showMiddleProgressBar(getTitleText());
            UserInfoBase userInfoBase = app.getUserInfo();
            long userId = userInfoBase == null ? 0 : userInfoBase.getUserId();
            int serviceId = service == null ? 0 : service.getId();
            MeDao.getInstance().openExperiment(userId, serviceId, 1, 14, new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {
                @Override
                public void failed(final int errorCode, Object obj) {
                    super.failed(errorCode, obj);
                    if (errorCode != 10004 && errorCode != 27 && errorCode != 17) {
                        DialogUtils.showRequestError(BuyServiceActivity.this, obj);
                    }
                    hideMiddleProgressBar();
                }

                @Override
                public void failed(Object obj) {
                    super.failed(obj);
                    DialogUtils.showRequestError(BuyServiceActivity.this, obj);
                    hideMiddleProgressBar();
                }

                @Override
                public void success(Object result) {
                    ExperimentService experimentService = (ExperimentService) result;
                    if (experimentService.isResult()) {
                        fetchServiceDetails(2);
                    } else {
                        hideMiddleProgressBar();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs 1.5 s later so the trial toast stays visible. requestCode 1004 goes on to the add-book
     * screen; any other value returns the service with pay flag 0.
     */
    private void finishAfterDelay() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (requestCode == 1004) {
                    ActivityNavigator.startAddBookFromShop(R.string.go_back, BuyServiceActivity.this, service);

                    CWLog.d(TAG, "体验了！！！！postDelayed requestCode");
                    finish();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_FLAG_OBJ", service);
                    intent.putExtra("INTENT_FLAG_PAY", 0);
                    CWLog.d(TAG, "体验了！！！！postDelayed");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }, 1500L);
    }

    /**
     * Launches the payment screen for a paid purchase. The signed verification URL uses the
     * activity's service id. The pay detail uses the chosen price and quantity. From the click
     * handler actualAmount is selectedPrice and price is selectedAmount, which hold the same value
     * after any price selection. setValideSource is turned off before the details are built and
     * back on in startPayment.
     */
    private void submitPayment(Service service, float actualAmount, float price, int num) {
        UserInfoBase userInfoBase = getUserInfoBase();
        String extra = buildPayUrl(userInfoBase.getUserId() + "", this.service.getId(), 1, actualAmount, price, num);
        CWLog.e("debug", extra);

        setValideSource(false);

        PayDetail payDetail = PayDetailFactory.getInstance().buildPayDetail(userInfoBase.getUserId(), userInfoBase
                .getRealName(), service.getName(), service.getLogo(), price, service.getDesc(), num, 1,
                extra, "", service.getId() + "", "0", "1", "2",
                "", "", this.service.getId() + "", null);

        startPayment(payDetail);
    }


    /**
     * Builds the purchase-verification URL. Parameters go into a TreeMap ordered
     * case-insensitively, so the signed string lists _input_charset first, then actualamount, num,
     * price, receiveid, source, typeid, userid and versiontype. Amounts are truncated to whole
     * numbers: 19.9 becomes "19". signParams removes the charset and userid entries after hashing
     * them, and the sign and payPassword entries are added afterwards, so they are not part of the
     * hash.
     */
    private String buildPayUrl(String userId, int typeId, int version_type, float actualAmount, float price, int num) {
        //构造签名md5之前的字符串
        Map<String, String> params = new TreeMap<String, String>(new Comparator<String>() {
            public int compare(String obj1, String obj2) {
                return compareKeys(obj1, obj2);
            }

            private int compareKeys(String key1, String key2) {
                // 忽略大小写的字典序
                return key1.compareToIgnoreCase(key2);
            }
        });
        params.put("actualamount", (int) actualAmount + "");
        params.put("num", num + "");
        params.put("price", (int) price + "");
        params.put("receiveid", userId);
        params.put("source", "3");
        params.put("typeid", typeId + "");
        params.put("versiontype", version_type + "");
        params.put("_input_charset", "utf-8");
        params.put("userid", userId);
        String sign = signParams(params);
        params.put("sign", sign);
        // The password value is left as the literal %s in the URL.
        params.put("payPassword", "%s");
        String url = HttpHelper.concatUrl(params, MeAction.ACTION_IS_BUY_SERVICE + HttpHelper.getVerifyStr(HttpRequest.getVerifyInfo()));

        return url;
    }

    /**
     * Joins the entries as key=value pairs separated by & in map order. For example,
     * {actualamount=19, num=1} gives "actualamount=19&num=1". A fixed suffix is appended, and the
     * MD5 of the platform-default bytes is returned as lowercase hex. The caller's map loses its
     * _input_charset and userid entries as a side effect. If MD5 is unavailable the result is an
     * empty string.
     */
    private String signParams(Map<String, String> params) {
        StringBuilder log = new StringBuilder();
        int i = 0;
        for (String key : params.keySet()) {
            if (i != 0) {
                log.append("&");
            }
            log.append(key + "=" + params.get(key));
            i++;
        }
        log.append("YOUR_SIGN_SECRET");
        params.remove("_input_charset");
        params.remove("userid");
        String AlgorithmName = "MD5";
        byte[] md5Bytes;
        try {
            // 创建具有指定算法名称的信息摘要
            MessageDigest md = MessageDigest.getInstance(AlgorithmName);
            md.reset();
            md.update(log.toString().getBytes());
            md5Bytes = md.digest();
            return toHex(md5Bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Masks each byte to 0–255 and pads single digits, so byte 10 gives "0a" and byte -1 gives
     * "ff"; a 16-byte MD5 yields 32 characters.
     */
    private String toHex(byte[] bytes) {
        StringBuilder ret = new StringBuilder();
        for (byte b : bytes) {
            String s1 = Integer.toHexString(b & 0xff);
            if (s1.length() == 1)
                ret.append('0');
            ret.append(s1);
        }

        CWLog.d("debug", ret.toString());
        return ret.toString();
    }

    /**
     * Request code 1 is the one onActivityResult handles.
     */
    private void startPayment(PayDetail payDetail) {
        Intent intent = new Intent(BuyServiceActivity.this, EMainActivity.class);
        intent.putExtra("PAY_DETAIL", payDetail);
        intent.putExtra("GO_BACK_ID", R.string.go_back);
        startActivityForResult(intent, 1);
        setValideSource(true);
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
     */
    private void callServicePhone() {
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.service_phone)));
        phoneIntent.putExtra("INTENT_FLAG_SOURCE", true);
        startActivity(phoneIntent);
    }

    @Override
    protected void onResume() {
        // Registration is checked first so repeated resumes do not register twice for download
        // events.
        if (!EventBusManager.getInstance().isRegistered(this)) {
            EventBusManager.getInstance().register(this);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (EventBusManager.getInstance().isRegistered(this)) {
            // Stays registered while this screen is still on top, so downloads keep reporting;
            // otherwise it unregisters and closes the progress dialog.
            if (!isTopActivity()) {
                EventBusManager.getInstance().unregister(this);
                hideDownloadProgress();
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (EventBusManager.getInstance().isRegistered(this)) {
            EventBusManager.getInstance().unregister(this);
        }
        super.onDestroy();
    }


    /**
     * -1 means no price chosen; the paid branch of the buy click needs all three to be set.
     */
    private float selectedPrice = -1;
    private float selectedAmount = -1;
    private int selectedUnit = -1;

    /**
     * Message 1 closes the screen after a purchase or free acquisition, but only when both the
     * service and the refreshed records are present. requestCode 1004 goes to the add-book screen;
     * any other value returns the service, pay flag 0 and the record list. Returning false lets
     * the message go on to the handler's own handleMessage.
     */
    private Handler mainHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    if (service != null && serviceDetails != null) {
                        if (requestCode == 1004) {
                            ActivityNavigator.startAddBookFromShop(R.string.go_back, BuyServiceActivity.this, service);
                            CWLog.d(TAG, "体验了！！！！requestCode");
                            finish();
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("INTENT_FLAG_OBJ", service);
                            intent.putExtra("INTENT_FLAG_PAY", 0);
                            intent.putExtra("INTENT_FLAG_OBJ_LIST", (Serializable) serviceDetails);
                            setResult(RESULT_OK, intent);
                            CWLog.d(TAG, "体验了！！！！");
                            finish();
                        }
                    }
                    break;
            }
            return false;
        }
    });


    /**
     * Price callback from PriceAdapter; the three values are stored as given for the paid branch
     * of the buy click.
     */
    @Override
    public void onPriceSelected(float price, float amount, int snum) {
        this.selectedPrice = price;
        this.selectedAmount = amount;
        this.selectedUnit = snum;
    }


    private TextView titleView;


    /**
     * Set to 2 in preCreate; setupPages forces the second page when it is 5, and only mode 2 lets
     * catalogue clicks act.
     */
    private int pageMode;

    private boolean hasMore = false;
    private int schoolId;
    private List<EpaperInfo> epaperList = new ArrayList<>();

    /**
     * Loads the next page for the school chosen in loadNewspapers; results are appended by
     * loadBookPage.
     */
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        pageIndex++;
        loadBookPage(schoolId);
    }


    /**
     * Completes the footer refresh after 350 ms. When hasMore is true it also sets footer state 5.
     * On page 1 it scrolls to y=10.
     */
    private void finishRefreshLater() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (hasMore) {
                    refreshView.onFooterRefreshComplete();
                    refreshView.setFooterState(5);
                } else {
                    refreshView.onFooterRefreshComplete();
                }
                if (pageIndex == 1) {
                    scrollView.smoothScrollTo(0, 10);
                }
            }
        }, 350);
    }

    /**
     * Pull-down ends at once without reloading anything.
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        refreshView.onHeaderRefreshComplete();
    }

    /**
     * Price callback from ItemServiceInfo: a trial switches the button to the trial label the
     * click handler checks for, and a price restores the purchase label and stores its price and
     * unit. Choosing a trial leaves earlier price selections in place.
     */
    @Override
    public void onPriceSelected(Price price, Trial trial) {
        if (trial != null) {
            buyButton.setText("免费体验");
        } else if (price != null) {
            buyButton.setText("立即购买");
            selectedPrice = price.getPrice();
            selectedAmount = price.getPrice();
            selectedUnit = price.getUnit();
        }
    }

    private LayoutInflater inflater;
    private PullToRefreshView refreshView;
    private TextView tipView;

    private ViewPageTitle pageTitles;
    private LinearLayout tabTextContainer;
    private ViewPager catalogPager;
    private List<String> tabTitles;
    private BookListAdapter bookListAdapter;
    private BookPagerAdapter bookPagerAdapter;
    private int totalCount = 0;
    private ViewGroup serversNumsLayout;
    private TextView serverSumView;

    @Override
    public void onPageSelected(int position) {
    }

    /**
     * Builds a new title list and pager adapter on every call, so each page load or catalogue load
     * rebuilds the visible pages. Type 1 shows the intro and catalogue tabs, and reopens the
     * catalogue tab when the title strip reports page 1. Type 0 shows a single book-list page
     * under a plain title.
     */
    private void setupPages(int type) {
        tabTitles = new ArrayList<>();
        if (type == 1) {
            tabTitles.add("内容介绍");
            tabTitles.add("内容目录");
            pageTitles.setVisibility(View.VISIBLE);
            tabTextContainer.setVisibility(View.GONE);

            pageTitles.setTittleGravity(Gravity.CENTER);

            catalogPager.setAdapter(new CatalogPagerAdapter(tabTitles, downloadInfos));

            pageTitles.setTitles(tabTitles);
            pageTitles.setmViewPager(catalogPager);
            pageTitles.buildTitleViews();
            pageTitles.setViewPageChanag(this);
            if (pageTitles.getPageCheck() == 1) {
                catalogPager.setCurrentItem(1);
            } else {
                catalogPager.setCurrentItem(0);
            }
        } else if (type == 0) {
            pageTitles.setVisibility(View.GONE);
            tabTextContainer.setVisibility(View.VISIBLE);
            titleView.setText("书籍列表");
            tabTitles.add("书籍列表");

            bookPagerAdapter = new BookPagerAdapter(tabTitles, epaperList);
            catalogPager.setAdapter(bookPagerAdapter);
            catalogPager.setCurrentItem(0);
        }
        if (pageMode == 5) {

            catalogPager.setCurrentItem(1);
        }
    }

    /**
     * One-page pager holding the book list. It keeps the activity's epaperList reference, and a
     * null title list becomes empty so the pager shows no pages.
     */
    private class BookPagerAdapter extends StaticPagerAdapter {

        private List<String> titles;
        private List<EpaperInfo> epaperInfos;

        public BookPagerAdapter(List<String> tittleList, List<EpaperInfo> epaperInfos) {
            this.titles = tittleList == null ? new ArrayList<String>() : tittleList;
            this.epaperInfos = epaperInfos;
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
        public View getView(ViewGroup container, int position) {

            // Each call inflates a fresh page and stores its count views in activity fields, so
            // those fields point at the most recently built page.
            View pagerView = inflater.inflate(R.layout.book_page, null);
            try {
                ListViewForScrollView listView = (ListViewForScrollView) pagerView.findViewById(R.id.lv_book_list);
                RecyclerView desc = (RecyclerView) pagerView.findViewById(R.id.content_book_desc);
                serversNumsLayout = (ViewGroup) pagerView.findViewById(R.id.servers_nums);
                serverSumView = (TextView) pagerView.findViewById(R.id.buy_service_sum);
                listView.setVisibility(View.VISIBLE);
                serversNumsLayout.setVisibility(View.VISIBLE);
                desc.setVisibility(View.GONE);

                bookListAdapter = new BookListAdapter(BuyServiceActivity.this, 0, epaperInfos, false);
                listView.setAdapter(bookListAdapter);
                serverSumView.setText("(共" + totalCount + "本)");
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        EpaperInfo info = (EpaperInfo) parent.getItemAtPosition(position);
                        if (info != null) {


                            // Opens the catalogue for the tapped book with the fixed values 7 and
                            // -1 and the current service id.
                            ActivityNavigator.startCatalogWithService(R.string.go_back, BuyServiceActivity.this, info, 7, -1, serviceId);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return pagerView;
        }
    }

    /**
     * Updated by download events and showDownloadTask; the completion path uses these to reopen
     * the chapter that finished.
     */
    private CatalogItemHolder currentItemHolder;
    private DownLoadInfo currentDownload;
    private EpaperInfo epaperInfo;

    /**
     * Position 0 shows the description and photos; any other position shows the catalogue tree
     * with its sort toggle. Shares the activity's download record list given at construction.
     */
    private class CatalogPagerAdapter extends StaticPagerAdapter {

        private List<String> titles;
        private List<DownLoadInfo> downloadInfos;

        public CatalogPagerAdapter(List<String> tittleList, List<DownLoadInfo> downloadInfos) {
            this.titles = tittleList == null ? new ArrayList<String>() : tittleList;
            this.downloadInfos = downloadInfos;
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
        public View getView(ViewGroup container, int position) {
            View pagerView = inflater.inflate(R.layout.catalog_page_buybook, null);

            try {
                final LayersView layersView = (LayersView) pagerView.findViewById(R.id.layear_layout);
                View sortView = pagerView.findViewById(R.id.scor_item);
                bookRecycler = (RecyclerView) pagerView.findViewById(R.id.content_book);
                if (position == 0) {
                    sortView.setVisibility(View.GONE);
                    layersView.setVisibility(View.GONE);
                    bookRecycler.setVisibility(View.VISIBLE);
                    bookRecycler.setLayoutManager(new LinearLayoutManager(BuyServiceActivity.this));
                    // Needs the matched service, which exists whenever setupPages is reached from
                    // the catalogue loaders.
                    photoAdapter = new PhotoAdapter(service.getDesc(), service.getPhotos(), BuyServiceActivity.this);
                    bookRecycler.setAdapter(photoAdapter);
                } else {
                    BuyServiceActivity.this.layersView = layersView;
                    TextView countId = (TextView) pagerView.findViewById(R.id.count_id);
                    // Shows published against total periods from the current catalogue.
                    countId.setText("已更新" + catalogBean.getPublished() + "/共" + catalogBean.getPeriods());
                    layersView.setForm(pageMode);

                    layersView.setmDownLoadInfoList(downloadInfos);
                    layersView.setCatalogueInfos(catalogueInfos);
                    sortView.setVisibility(View.VISIBLE);
                    final ImageView sortIcon = (ImageView) pagerView.findViewById(R.id.sort_iocn);
                    // isdesc 1 starts the tree in reverse order with the matching icon; the toggle
                    // then follows whatever reverseOrder reports.
                    if (catalogBean.getIsdesc() == 1) {
                        sortIcon.setImageResource(R.drawable.sort_rev);
                        layersView.setSortState(true);
                    } else {
                        sortIcon.setImageResource(R.drawable.sort_def);
                        layersView.setSortState(false);
                    }
                    pagerView.findViewById(R.id.sco_lin).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (layersView.reverseOrder()) {


                                sortIcon.setImageResource(R.drawable.sort_rev);

                            } else {

                                sortIcon.setImageResource(R.drawable.sort_def);
                            }
                        }
                    });
                    setupLayersView(layersView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return pagerView;
        }
    }

    /**
     * Locked nodes block only outside pageMode 2; other taps build a holder around the row icon
     * and open the chapter. shouldClick allows a top-level node only at position 0. A nested node
     * passes when it has no parent link. With a grandparent, its parent's pId must equal
     * parentNode's id. Without a grandparent, its own pId must equal parentNode's id.
     */
    private void setupLayersView(LayersView layersView) {
        layersView.bindLinearLayout();
        layersView.setOnItemClickListener(new LayersView.OnItemClickListener() {
            @Override
            public void onItemClick(Node node, final View textView) {
                if (node.isSuo() && pageMode != 2) {
                    ToastUtil.INSTANCE.toastInCenter(BuyServiceActivity.this, "别着急，老师布置后才能学习哦~~");
                } else {
                    CatalogItemHolder holder = new CatalogItemHolder();
                    holder.icon = (ImageView) textView.findViewById(R.id.item_iocn);
                    openCatalogueItem(node.getCatalogueInfo(), holder);
                }
            }

            @Override
            public boolean shouldClick(int position, Node node, Node parentNode) {
                return (node.getpId() == 0 && position == 0) || (node.getpId() != 0
                        && (node.getParent() == null || ((node.getParent().getParent() != null) ?
                        (node.getParent().getpId() == parentNode.getId()) : (node.getpId() == parentNode.getId()))));
            }
        });
    }


    /**
     * After 10 ms on TaskExecutor, the cached catalogue for bookId is shown first when present. A
     * cache hit rebuilds pages from saved download records, or from new ones when the query is
     * empty, and still refreshes from the server afterwards. A cache failure goes straight to the
     * server.
     */
    private void loadCatalogue() {
        TaskExecutor.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_BOOK_CATALOGUE" + bookId, new RequestCallback() {

                    @Override
                    public void failed(int errorCode, Object obj) {
                        loadCatalogueFromServer();
                    }

                    @Override
                    public void failed(Object obj) {
                        loadCatalogueFromServer();
                    }

                    @Override
                    public void success(Object result) {

                        try {
                            if (result != null && result instanceof CatelogBean) {
                                catalogBean = (CatelogBean) result;
                                if (catalogBean != null) {

                                    if (catalogBean != null) {
                                        catalogueInfos.clear();
                                        catalogueInfos = catalogBean.getCatalogues();
                                    }
                                    downloadInfos = DownloadDao.queryByBookId(bookId + "", 0);
                                    if (downloadInfos.size() == 0 || downloadInfos == null) {
                                        Log.d("DownLoadInfos", "####mDownLoadInfos.size() == 0 || mDownLoadInfos == null#########");
                                        downloadInfos = buildDownloadInfos(catalogueInfos);
                                    } else {
                                        Log.d("DownLoadInfos", "####mDownLoadInfos.size()#########" + downloadInfos.size());
                                    }
                                    setupPages(salesType);

                                }
                            }
                            loadCatalogueFromServer();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, 10);
    }

    private Object lastError;
    private int subjectId = -1;

    /**
     * Replaces the catalogue, subject id and book info from the server, caches the bean under the
     * bookId key and rebuilds pages. The DAO query must run before buildDownloadInfos, which
     * merges the new tree against the records held in downloadInfos. Failures keep only the error
     * object.
     */
    private void loadCatalogueFromServer() {
        AnswerManager.getInstance().submitWithData(bookId + "", "", null, new ServerErrorHandler(BuyServiceActivity.this, EApplication.getInstance().getUserInfo().getUserId() + "") {

            @Override
            public void success(Object result) {

                try {
                    catalogBean = (CatelogBean) result;
                    if (catalogBean != null) {

                        catalogueInfos.clear();
                        catalogueInfos = catalogBean.getCatalogues();
                        subjectId = catalogBean.getPackages().getSubjectId();
                        epaperInfo = buildEpaperInfo(catalogBean);
                    }

                    SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_BOOK_CATALOGUE" + bookId, catalogBean);
                    downloadInfos = DownloadDao.queryByBookId(bookId + "", 0);

                    downloadInfos = buildDownloadInfos(catalogueInfos);
                    setupPages(salesType);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void failed(int errorCode, Object obj) {
                super.failed(errorCode, obj);
                lastError = obj;
            }

            @Override
            public void failed(Object obj) {
                super.failed(obj);
                lastError = obj;
            }
        });
    }

    /**
     * Flattens the tree and, for each entry, looks for a stored type-0 record with the same
     * chapter id. A match keeps its status and progress but takes the new name, url, save path and
     * size. Unmatched entries become new status-0 records only when their own type is 0. For
     * example, a type-1 folder with chapters B (downloaded) and C gives B's updated record and a
     * new record for C, and the folder is skipped. Every kept record is saved.
     */
    private List<DownLoadInfo> buildDownloadInfos(List<CatalogueInfo> catalogueInfos) {
        List<DownLoadInfo> _downLoadInfos = new ArrayList<>();
        List<DownLoadInfo> downInfos = new ArrayList<>();
        flattenCatalogue(_downLoadInfos, catalogueInfos);
        for (DownLoadInfo item : _downLoadInfos) {
            if (item == null) {
                continue;
            }
            boolean hasInfo = false;
            for (DownLoadInfo downLoad : downloadInfos) {
                if (downLoad == null) {
                    continue;
                }
                if (downLoad.getChapterId() != null && downLoad.getChapterId().equals(item.getChapterId()) && downLoad.getType() == 0) {
                    hasInfo = true;
                    downLoad.setChapterName(item.getChapterName());
                    downLoad.setUrl(item.getUrl());
                    downLoad.setSavePath(item.getSavePath());
                    downLoad.setSize(item.getSize());
                    downInfos.add(downLoad);
                    DownloadDao.save(downLoad);
                    break;
                }
            }
            if (!hasInfo) {
                if (item.getType() != 0) {
                    continue;
                }
                DownLoadInfo newDownLoadInfo = new DownLoadInfo();
                newDownLoadInfo.setBookId(bookId + "");
                newDownLoadInfo.setBookName(item.getBookName());
                newDownLoadInfo.setIconUrl(item.getIconUrl());
                newDownLoadInfo.setChapterId(item.getChapterId());
                newDownLoadInfo.setChapterName(item.getChapterName());
                newDownLoadInfo.setUrl(item.getUrl());
                newDownLoadInfo.setSavePath(item.getSavePath());
                newDownLoadInfo.setStatus(0);
                newDownLoadInfo.setSize(item.getSize());
                newDownLoadInfo.setIsFree(item.getIsFree());
                newDownLoadInfo.setResourceName(item.getResourceName());
                newDownLoadInfo.setResourceType(item.getResourceType());
                downInfos.add(newDownLoadInfo);
                CWLog.e("TAT", "newDownLoadInfo" + newDownLoadInfo.toString());
                DownloadDao.save(newDownLoadInfo);

            }
        }
        return downInfos;
    }

    /**
     * Depth-first, with each parent added before its children. A size like "12.5 MB" keeps only
     * "12.5"; a size without a space is not set. The save path is derived from the download URL.
     */
    private void flattenCatalogue(List<DownLoadInfo> result, List<CatalogueInfo> data) {
        for (CatalogueInfo item : data) {
            if (item == null) {
                continue;
            }
            String url = item.getDownLoadUrl();
            DownLoadInfo downLoadInfo = new DownLoadInfo();
            downLoadInfo.setUrl(url);
            downLoadInfo.setChapterId(item.getId());
            downLoadInfo.setChapterName(item.getName());
            downLoadInfo.setHash(item.getHash());
            downLoadInfo.setSavePath(ShareImageUtil.getFileName(url));
            downLoadInfo.setType(item.getType());
            String size = item.getFileSize();
            if (!TextUtils.isEmpty(size) && size.contains(" "))
                downLoadInfo.setSize(size.split(" ")[0]);
            downLoadInfo.setIsFree(item.getIsFree());
            result.add(downLoadInfo);
            if (item.getChildren() != null && item.getChildren().size() != 0) {
                flattenCatalogue(result, item.getChildren());
            }

        }
    }

    /**
     * Returns null without package data. The grade id is parsed with Integer.parseInt, so a
     * non-numeric value throws into the caller's catch.
     */
    private EpaperInfo buildEpaperInfo(CatelogBean catalogBean) {
        if (catalogBean != null && catalogBean.getPackages() != null) {
            PackagesBean packagesBean = catalogBean.getPackages();
            EpaperInfo epaperInfo = new EpaperInfo();
            epaperInfo.setPackageId(packagesBean.getPackage_id() + "");
            epaperInfo.setProductId(packagesBean.getPackage_id() + "");
            epaperInfo.setSubjectId(packagesBean.getSubjectId());
            epaperInfo.setBookIntro(packagesBean.getDescription());
            epaperInfo.setCover(packagesBean.getCover());
            epaperInfo.setGrade(Integer.parseInt(packagesBean.getGradeId()));
            epaperInfo.setProductName(packagesBean.getBook_name());

            epaperInfo.setPeriod(packagesBean.getPeriodId());
            epaperInfo.setIsFree(packagesBean.getPeriodId());
            return epaperInfo;
        }
        return null;
    }

    /**
     * Record found for the most recently tapped chapter; isCurrentDownload compares completion
     * events against it.
     */
    private DownLoadInfo pendingDownload;

    /**
     * The database lookup runs on TaskExecutor after 10 ms, then control returns to the UI thread
     * with flag true, marking a direct tap.
     */
    public void openCatalogueItem(final CatalogueInfo catalogueInfo, final CatalogItemHolder info) {
        TaskExecutor.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                final DownLoadInfo downInfo = findDownloadInfo(catalogueInfo);
                pendingDownload = downInfo;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleCatalogueClick(catalogueInfo, downInfo, info, true);
                    }
                });
            }
        }, 10);
    }

    /**
     * Scans every type-0 record of the book; when several share the chapter id the last one wins,
     * and null means none exists.
     */
    private DownLoadInfo findDownloadInfo(CatalogueInfo catalogueInfo) {
        List<DownLoadInfo> downloadInfos = DownloadDao.queryByBookId(bookId + "", 0);
        DownLoadInfo downInfo = null;
        for (DownLoadInfo item : downloadInfos) {
            if (item.getChapterId().equals(catalogueInfo.getId())) {
                downInfo = item;
            }
        }
        return downInfo == null ? null : downInfo;
    }

    /**
     * Acts only in pageMode 2. A type-1 entry opens the deeper content screen. Otherwise a record
     * with a URL is required. The holder is remembered for later events. Status 0 or 5 starts a
     * download after storage and network checks. Status 1 or 2 pauses it. Status 3 opens the
     * content only if the hashes match and its JSON and resource paths exist. Status 4 resumes it.
     * flag is true for taps and false for completion events.
     */
    public void handleCatalogueClick(CatalogueInfo catalogueInfo, DownLoadInfo downInfo, CatalogItemHolder info, boolean flag) {
        if (pageMode == 2) {
            if (catalogueInfo.getType() == 1) {
                //进入更深层次目录
                ActivityNavigator.startNewContent2(R.string.go_back, this, catalogueInfo, this.serviceId, epaperInfo, null);
            } else {
                if (downInfo != null) {
                    if (TextUtils.isEmpty(downInfo.getUrl())) {
                        showToastError(R.string.package_no_publish);
                        return;
                    }
                    holderMap.put(downInfo, info);
                    switch (downInfo.getStatus()) {
                        case 0:
                        case 5:
                            if (DialogUtils.isStorageInsufficientForSize(downInfo)) {
                                DialogUtils.showSdFullDialogWithMessage(this, downInfo.getSize());
                                break;
                            }
                            if (!NetworkUtils.isOnline()) {

                                ToastUtil.INSTANCE.toastCenterNoNetError();
                                break;
                            }
                            downInfo.setHash(catalogueInfo.getHash());
                            downloadChapter(catalogueInfo, downInfo, info);
                            break;
                        case 1:
                            DownloadManager.getInstance().pauseTask(downInfo);
                            break;
                        case 2:
                            DownloadManager.getInstance().pauseTask(downInfo);
                            break;
                        case 3:
                            // The stored hash must be non-empty and equal the catalogue's, or the
                            // chapter is wiped and reset.
                            if (downInfo.getHash() != null && !"".equals(downInfo.getHash()) && downInfo.getHash().equals(catalogueInfo.getHash())) {
                                String jsonPath = EpaperPathUtils.getMainJsonPath(downInfo.getBookId(), downInfo.getChapterId());
                                String catalogJsonPath = EpaperPathUtils.getCatalogueJsonPath(downInfo.getBookId(), downInfo.getChapterId());
                                String resourceDir = EpaperPathUtils.getResourceDir(downInfo.getBookId(), downInfo.getChapterId());
                                if (!new File(jsonPath).exists() || !new File(catalogJsonPath).exists() || !new File(resourceDir).exists()) {
                                    resetAndRedownload(catalogueInfo, downInfo, info, flag);
                                    return;
                                }
                                // A completion event opens content only for the chapter last
                                // tapped, so other finished downloads do not open pages.
                                if (flag || isCurrentDownload(downInfo)) {
                                    ActivityNavigator.startNewContent(R.string.go_back, this, downInfo, serviceId, epaperInfo, null);
                                }
                            } else {
                                resetAndRedownload(catalogueInfo, downInfo, info, flag);
                            }
                            break;
                        case 4:
                            if (!NetworkUtils.isOnline()) {

                                ToastUtil.INSTANCE.toastCenterNoNetError();
                                break;
                            }
                            showDownloadTask(downInfo, catalogueInfo, info);
                            DownloadManager.getInstance().resumeTask(downInfo);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Deletes the chapter folder and resets hash, status and progress. A tap downloads again at
     * once. A completion event only saves the reset record and shows a retry toast, so the event
     * cannot start another download by itself.
     */
    private void resetAndRedownload(CatalogueInfo catalogueInfo, final DownLoadInfo downInfo, CatalogItemHolder info, boolean directDownload) {
        FileUtils.delete(EpaperPathUtils.getCatalogueDir(downInfo.getBookId(), downInfo.getChapterId()));
        downInfo.setHash(catalogueInfo.getHash());
        downInfo.setStatus(0);
        downInfo.setProgress(0);
        if (directDownload) {
            downInfo.setStatus(0);
            downloadChapter(catalogueInfo, downInfo, info);
        } else {
            TaskExecutor.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DownloadDao.save(downInfo);
                }
            }, 10);
            ToastUtil.INSTANCE.toastCenterError(R.string.load_failed_and_retry);
        }
    }

    /**
     * On Wi-Fi the download starts with a progress dialog; otherwise DialogUtils shows its
     * download dialog for the chapter.
     */
    private void downloadChapter(CatalogueInfo catalogueInfo, DownLoadInfo downInfo, CatalogItemHolder info) {
        if (NetworkUtils.isWifiOnline()) {
            showDownloadTask(downInfo, catalogueInfo, info);
            DownloadManager.getInstance().addTask(downInfo);
        } else {
            DialogUtils.showCatalogDownloadDialog(this, downInfo, catalogueInfo, info);
        }
    }

    /**
     * Remembers the chapter and row so the completion event can reopen them, then shows a
     * cancellable progress dialog.
     */
    public void showDownloadTask(DownLoadInfo downInfo, CatalogueInfo catalogueInfo, CatalogItemHolder info) {
        currentCatalogue = catalogueInfo;
        currentItemHolder = info;
        showDownloadProgress();
        showCancelButtonOfDownloadProgress();
    }

    /**
     * Compares book, chapter, module and version ids; the module id of the pending record is
     * compared as a string.
     */
    private boolean isCurrentDownload(DownLoadInfo downInfo) {
        return downInfo.getBookId().equals(pendingDownload.getBookId()) && downInfo.getChapterId().equals(pendingDownload.getChapterId()) && downInfo.getModuleId().equals(pendingDownload.getModuleId() + "") && downInfo.getVersionId().equals(pendingDownload.getVersionId());
    }

    /**
     * Rows for chapters tapped on this screen; lookups match by chapter id and name rather than by
     * key equality.
     */
    private Map<DownLoadInfo, CatalogItemHolder> holderMap = new HashMap<>();

    /**
     * Each event becomes the current download even when no row matches, which the dismiss listener
     * relies on.
     */
    public void onEventMainThread(DownloadEvent event) {
        DownLoadInfo downInfo = event.getDownloadInfo();
        CatalogItemHolder holder = findItemHolder(downInfo);
        currentDownload = downInfo;
        currentItemHolder = holder;
        onDownloadStatusChanged(downInfo, holder);
    }

    /**
     * Returns the row of the first stored record with the same chapter id and name, or null.
     */
    private CatalogItemHolder findItemHolder(DownLoadInfo downInfo) {
        for (DownLoadInfo item : holderMap.keySet()) {
            if (item.getChapterId().equals(downInfo.getChapterId()) && item.getChapterName().equals(downInfo.getChapterName())) {
                logDebug("----------keykey-------------" + item.getChapterId() + "-----固定的info------" + downInfo.getChapterId() + "---------name--" + item.getChapterName() + "----" + downInfo.getChapterName());
                return holderMap.get(item);
            }
        }
        return null;
    }

    private void logDebug(String s) {
        Log.d(getClass().getName(), s);
    }

    /**
     * Events for chapters without a row are ignored. Status 3 hides the progress and, if the
     * chapter folder exists, re-runs the click path with flag false to verify and open it. Status
     * 5 shows a retry toast. Status 24 removes the cancel button.
     */
    private void onDownloadStatusChanged(DownLoadInfo downInfo, final CatalogItemHolder vh) {
        if (vh == null) {
            return;
        }
        int state = downInfo.getStatus();

        switch (state) {
            case 3:
                hideDownloadProgress();
                String savePath = EpaperPathUtils.getCatalogueDir(currentDownload.getBookId(), currentDownload.getChapterId());
                if (new File(savePath).exists()) {
                    if (currentCatalogue != null && currentItemHolder != null) {
                        handleCatalogueClick(currentCatalogue, currentDownload, currentItemHolder, false);
                    }
                } else {
                    ToastUtil.INSTANCE.toastCenterError(R.string.load_failed_and_retry);
                }
                break;
            case 5:
                hideDownloadProgress();
                ToastUtil.INSTANCE.toastCenterError(R.string.load_failed_and_retry);
                break;
            case 24:
                hideCancelButtonOfDownloadProgress();
                break;
        }
    }


    private CatalogueInfo currentCatalogue;

    private PhotoAdapter photoAdapter;

    /**
     * Item 0 is the description text and item n shows photo n-1; a view type equal to the position
     * sends 0 to the text holder and every other value to the image holder. For example, three
     * photos give four items, and position 2 loads the second photo. A null photo list gives only
     * the description.
     */
    private class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private String desc;
        private List<Photo> photos;
        private Context context;

        public PhotoAdapter(String desc, List<Photo> photos, Context context) {
            super();
            this.desc = desc;
            this.photos = photos;
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            try {
                if (viewType == 0) {
                    View inflate = View.inflate(parent.getContext(), R.layout.desc, null);
                    viewHolder = new TextViewHolder(inflate);
                } else {
                    View inflate = View.inflate(parent.getContext(), R.layout.image, null);
                    viewHolder = new ImageViewHolder(inflate);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                if (position == 0) {
                    TextViewHolder textViewHolder = (TextViewHolder) holder;
                    textViewHolder.textView.setText(desc);
                } else {
                    ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
                    Glide.with(context).load(photos.get(position - 1).getUrl()).into(imageViewHolder.imageView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return photos != null ? photos.size() + 1 : 1;
        }

        //根据position的不同返回不同的viewType
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Holds the description text view from R.layout.desc.
     */
    static class TextViewHolder extends RecyclerView.ViewHolder {

        private TextView textView;

        public TextViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.desc_tv);
        }
    }

    /**
     * Holds the image view that Glide fills for each photo.
     */
    static class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_book_tv);
        }
    }

    /**
     * Adds the row icon that setupLayersView looks up for the tapped catalogue row.
     */
    public static class CatalogItemHolder extends CatalogNewActivity.ChapterHolder {
        public ImageView icon;
    }
}
