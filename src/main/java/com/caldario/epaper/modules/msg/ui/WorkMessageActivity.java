/*
 * Lists the messages of one sender and one message type in pages of ten, and opens whatever a
 * tapped message points to. preCreate reads the sender, name and type from the launching intent.
 * loadData then reads a cached work list and a cached first page, requests page one from the
 * server, and marks the type as read. Pull-down and pull-up both go through loadPage, which sets
 * isRefresh and pageIndex; appendMessages later uses isRefresh to decide whether to clear the
 * adapter and re-cache the page. A tap either opens an image or a work page, or sets RESULT_OK and
 * closes so the caller can react.
 */
package com.caldario.epaper.modules.msg.ui;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.caldario.epaper.AppResources.IdRes;
import com.caldario.epaper.AppResources.LayoutRes;
import com.caldario.epaper.AppResources.StringRes;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.application.UrlConfig;
import com.caldario.epaper.modules.epaper.bean.BasePaging;
import com.caldario.epaper.modules.me.bean.MyWork;
import com.caldario.epaper.modules.me.bean.WorkContents;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.msg.adapter.WorkMessageAdapter;
import com.caldario.epaper.modules.msg.bean.IsDelWorkBean;
import com.caldario.epaper.modules.msg.bean.MessageInfo;
import com.caldario.epaper.modules.msg.dao.MsgDao;
import com.caldario.epaper.modules.msg.dao.MsgRequest;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.widget.PullToRefreshView;
import com.caldario.libs.utils.CWLog;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.JumpManager;
import com.caldario.mobilelib.utils.ToastUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 作业消息列表界面
 */
public class WorkMessageActivity extends BaseActivity implements PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {

    /**
     * It comes from the launching message and serves both as the server query key and as the
     * filter for the cached page.
     */
    int senderId;
    private EApplication app;
    private ListView listView;
    private WorkMessageAdapter adapter;
    private Handler handler = new Handler();

    private PullToRefreshView refreshView;

    private final int firstPageIndex = 1;
    /**
     * This is the next page to request. It is reset to firstPageIndex on refresh and raised by one
     * after each successful page, so a failed load retries the same page. For example, a refresh
     * loads page 1 and leaves 2, and a pull-up then requests 2 and leaves 3.
     */
    private int pageIndex = 1;

    private UserInfoBase userInfo;

    /**
     * It records the kind of the last request, so the asynchronous success handler and
     * finishRefresh know whether to replace or append rows and which pull indicator to close.
     */
    private boolean isRefresh = true;
    private MessageInfo currentMessage;
    private String wordId;
    private String senderName;
    private int msgType;
    /**
     * It stays null until the notification cache returns a non-null list. While it holds items,
     * taps on types 12 and 14 search it instead of asking the server.
     */
    private List<MyWork> workList;


    @Override
    protected void preCreate() {
        Intent intent = getIntent();
        if (intent != null) {
            // The intent is expected to carry a MessageInfo under INTENT_FLAG_OBJ, and the title,
            // the queries and the cache filter all read the fields copied here.
            MessageInfo object = (MessageInfo) intent.getSerializableExtra("INTENT_FLAG_OBJ");
            currentMessage = object;
            senderId = object.getSenderId();
            senderName = object.getSenderName();
            msgType = object.getMsgType();
        }
    }

    @Override
    protected int setView() {
        return LayoutRes.activity_work_message;
    }

    @Override
    protected void findViews() {
        listView = (ListView) findViewById(IdRes.work_msg_list);
        refreshView = (PullToRefreshView) findViewById(IdRes.work_msg_refresh_view);
    }

    @Override
    protected void initEvent() {
        // The adapter starts with no list and only the message type. Rows arrive later through
        // clear and addMessages in the loaders.
        adapter = new WorkMessageAdapter(this, null, msgType);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentMessage = (MessageInfo) parent.getItemAtPosition(position);
                MessageInfo.Content content = currentMessage.getContent();
                wordId = content.getWordId();
                String workName = content.getWorkName();
                String imgUrl = content.getImgUrl();
                String doWorkId = content.getDoWorkId();
                int clickedType = currentMessage.getMsgType();
                // For type 30 only the image URL is used: it opens as a one-image list at index 0,
                // and an empty URL does nothing.
                if (clickedType == 30) {
                    if (!TextUtils.isEmpty(imgUrl)) {
                        ArrayList<String> imgList = new ArrayList<>();
                        imgList.add(imgUrl);

                        JumpManager.openImageBrowser(WorkMessageActivity.this, StringRes.go_back, imgList, 0);
                    }

                } else if (clickedType == 12
                        || clickedType == 14) {
                    // Every MyWork's contents are searched for the tapped doWorkId, and the
                    // labelled break leaves both loops at the first match. If the list has items
                    // but none matches, nothing opens and the server is not asked.
                    if (workList != null && workList.size() != 0) {
                        //在已缓存的作业列表中查找，列表为空时才从服务器获取
                        scan:
                        for (int i = 0; i < workList.size(); i++) {
                            for (int j = 0; j < workList.get(i).getWorkContents().size(); j++) {
                                if (workList.get(i).getWorkContents().get(j).getDoWorkId().equals(doWorkId)) {
                                    WorkContents workContents = workList.get(i).getWorkContents().get(j);
                                    openWork(workContents);
                                    break scan;
                                }
                            }
                        }

                    } else {

                        loadDoWorkInfo(doWorkId);
                    }
                } else if (clickedType == 13) {
                    //home work canceled
                    //设置RESULT_OK，告诉前一个activity收到了
                    Toast.makeText(WorkMessageActivity.this, "本次作业已取消", Toast.LENGTH_SHORT).show();
                    // RESULT_OK is handled by MyMessageActivity's request-101 branch, which
                    // broadcasts a status change and closes that list as well.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // 向后台查询作业是否已被撤回，然后结束当前界面
                    if (wordId != null && workName != null) {
                        // Every callback ends the same way, with RESULT_OK and finish. Only a
                        // success whose bean has isDel set shows the toast first.
                        MsgRequest.isDelWork(wordId, EApplication.appId, userInfo.getUserId(), senderId, new RequestCallback() {
                            @Override
                            public void success(Object obj) {
                                IsDelWorkBean bean = (IsDelWorkBean) obj;
                                if (bean != null && bean.isDel) ToastUtil.INSTANCE.toastInCenter(WorkMessageActivity.this, "老师已撤回本次作业！");
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void failed(int errorCode, Object obj) {
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void success(Object... values) {
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void failed(Object obj) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    } else {
                        // Without both a work id and a name no check is made, and the screen
                        // closes at once.
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }
        });
        refreshView.setOnHeaderRefreshListener(this);
        refreshView.setOnFooterRefreshListener(this);

    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Pulling down restarts from the first page and replaces the rows.
        loadPage(true);
    }


    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Pulling up requests pageIndex as it stands and appends the rows.
        loadPage(false);
    }

    @Override
    protected void init() {
        // Type 30 gets a fixed title and other types show the sender's name. When there is no
        // name, the default work-message title is used.
        if (senderName != null && !senderName.isEmpty()) {
            if (msgType == 30) {
                //站内信
                setTitleText("站内信");
            } else {
                setTitleText(senderName);
            }
        } else {
            setTitleText(StringRes.work_msg_title);
        }

        app = (EApplication) this.getApplication();
        // The user is read once here, and the withdrawal check in the click handler uses it.
        userInfo = app.getUserInfo();

    }

    @Override
    protected void loadData() {
        // All three loads start one after another. Whatever the sender cache holds, its callbacks
        // are what trigger the first server page.
        loadNotificationCache();
        loadSenderCache();
        markAllRead();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadSenderCache() {
        SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_MSG_LIST_SENDERID", new RequestCallback() {
            @Override
            public void failed(int errorCode, Object obj) {
                loadPage(true);
            }

            @Override
            public void failed(Object obj) {
                loadPage(true);
            }

            @Override
            public void success(Object obj) {
                List<MessageInfo> msgList = (List<MessageInfo>) obj;
                // The one cached page is shown only when it is this sender's and type's.
                if (msgList != null && !msgList.isEmpty() && msgList.get(0).getSenderId() == senderId
                        && msgList.get(0).getMsgType() == msgType) {
                    // Clearing first makes the cached page replace any rows instead of being added
                    // after them.
                    adapter.clear();
                    adapter.addMessages(msgList);
                }

                // The server refresh follows whether or not the cached page matched.
                loadPage(true);
            }
        });
    }

    private void fetchMessagesBySender() {
        // The page size is fixed at 10, and pageIndex is read at the moment the request is made.
        MsgDao.getInstance().getMsgsBySenderId(EApplication.appId, senderId,
                msgType, pageIndex, 10, new ServerErrorHandler(this, "" + EApplication.getInstance().getUserInfo().getUserId()) {
                    @Override
                    public void failed(int errorCode, Object obj) {
                        super.failed(errorCode, obj);

                        // Failures leave pageIndex unchanged and only close the indicator. The
                        // two-argument form also shows an error toast.
                        WorkMessageActivity.this.showToastError(errorCode, obj);
                        finishRefresh();
                    }

                    @Override
                    public void failed(Object obj) {
                        finishRefresh();
                    }

                    @Override
                    public void success(Object obj) {
                        BasePaging<MessageInfo> pageList = (BasePaging<MessageInfo>) obj;
                        List<MessageInfo> messages = pageList.getPageList();

                        // Whether the page replaces or extends the rows is decided inside
                        // appendMessages from isRefresh.
                        appendMessages((ArrayList<MessageInfo>) messages);
                        finishRefresh();
                    }

                });
    }

    private void finishRefresh() {
        // Closing is delayed by 500 ms. The choice between header and footer uses isRefresh as it
        // is when the Runnable runs, not when it was posted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isRefresh) {
                    refreshView.onHeaderRefreshComplete();
                } else {
                    refreshView.onFooterRefreshComplete();
                }
            }
        }, 500);
    }


    private void loadPage(boolean isRefresh) {
        // The flag is stored before the request starts because the asynchronous success handler
        // reads it.
        this.isRefresh = isRefresh;
        if (this.isRefresh) {
            pageIndex = firstPageIndex;
        }
        fetchMessagesBySender();
    }

    private void appendMessages(List<MessageInfo> msgList) {
        if (isRefresh) {
            adapter.clear();
        }
        // The index advances even when the returned page is empty.
        pageIndex++;
        adapter.addMessages(msgList);
        if (isRefresh) {
            // Only a refreshed first page is cached, overwriting the page of whichever sender was
            // viewed last. This is why loadSenderCache checks both sender and type before showing
            // it.
            SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_MSG_LIST_SENDERID", (Serializable) msgList);
        }
    }

    private void loadNotificationCache() {
        SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_NOTIFICATION_LIST", new RequestCallback() {
            // A cache miss leaves workList null, so later taps on types 12 and 14 fall back to
            // loadDoWorkInfo.
            @Override
            public void failed(int errorCode, Object obj) {

            }

            @Override
            public void failed(Object obj) {

            }

            @Override
            public void success(Object obj) {
                if (obj != null) {
                    workList = (List<MyWork>) obj;
                }
            }
        });
    }

    private void markAllRead() {
        String brandId = EApplication.appId + "";
        // The request sends only the message type and the brand id. Its result is just logged, and
        // failures are ignored.
        MsgRequest.setMsgStateAllRead(msgType + "", brandId, new RequestCallback() {
            @Override
            public void success(Object obj) {
                CWLog.d(getClass().getSimpleName(), obj.toString());
            }

            @Override
            public void failed(int errorCode, Object obj) {
            }

            @Override
            public void failed(Object obj) {
            }
        });
    }

    /**
     * 打开作业
     *
     * @param workContents 作业信息
     */
    private void openWork(WorkContents workContents) {
        // lsUrl is the default for module 15 and for any module not listed. Module 10 builds a
        // reading URL with pageType 3, or pageType 1 for one specific resource type. Module 124
        // uses the paper-detail URL with pageType=1.
        String baseUrl = UrlConfig.lsUrl;
        if (workContents.moduleId == 15) {
            baseUrl = UrlConfig.lsUrl;
        } else if (workContents.moduleId == 10) {
            String pageType = "3";
            if (workContents.getResourceType().equals("a7527f97-14e6-44ef-bf73-3039033f128e")) {
                pageType = "1";
            }
            baseUrl = UrlConfig.readingUrl + "pageType=" + pageType
                    + "&parentVersionId=" + workContents.parentVersionId;
        } else if (workContents.moduleId == 124) {
            baseUrl = UrlConfig.onlinePaperDetailUrl + "pageType=1";
        }

        StringBuffer url = new StringBuffer(baseUrl);
        url.append("&clientId=").append(AppConfig.appId);
        long userId = EApplication.getInstance().getUserInfo().getUserId();
        url.append("&userId=").append(userId)
                .append("&brandId=").append(EApplication.appId)
                .append("&versionId=").append(workContents.getVersionId())
                .append("&doWorkId=").append(workContents.getDoWorkId());
        String title = "";
        try {
            // If encoding throws, the title stays empty and the URL still opens.
            title = URLEncoder.encode(workContents.getResourceName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        /*
          URLEncoder 把空格编码为"+"，在url里空格应为"%20"
         */
        title = title.replace("+", "%20");
        url.append("&title=").append(title);

        // The encoded title goes only into the URL, and the raw resource name is passed separately
        // as the screen title.
        ActivityLauncher.startLearnRecordH5(10, WorkMessageActivity.this,
                StringRes.go_back, -1, url.toString(),
                workContents.getResourceName());
    }

    /**
     * 从服务器加载作业详情并打开
     *
     * @param doWorkId 作业ID
     */
    public void loadDoWorkInfo(String doWorkId) {
        // This is reached only when the cached work list is null or empty. A non-null result opens
        // through openWork, while the one-argument failure does nothing.
        MsgDao.getInstance().getDoWorkInfoFromNet(doWorkId, new ServerErrorHandler(this, "" + EApplication.getInstance().getUserInfo().getUserId()) {
            @Override
            public void failed(int errorCode, Object obj) {
                super.failed(errorCode, obj);
                WorkMessageActivity.this.showToastError(errorCode, obj);
            }

            @Override
            public void failed(Object obj) {

            }

            @Override
            public void success(Object obj) {
                if (obj != null) {
                    WorkContents workContents = (WorkContents) obj;
                    openWork(workContents);
                }
            }
        });
    }
}
