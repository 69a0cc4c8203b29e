/*
 * Shows the user's message list, filling it first from a serialized cache and then from the
 * server. Both loadData and onResume run loadCachedMessages, and each branch of its callback ends
 * by calling fetchNetMessageList. A successful fetch refills the shared messages list, refreshes
 * the adapter and writes the new list back under the same cache key. Tapping an item opens the
 * work-message screen with request code 101, and an OK result from that screen makes this one send
 * a broadcast and close.
 */
package com.caldario.epaper.modules.msg.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.caldario.epaper.AppResources.IdRes;
import com.caldario.epaper.AppResources.LayoutRes;
import com.caldario.epaper.AppResources.StringRes;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.msg.adapter.MessageAdapter;
import com.caldario.epaper.modules.msg.bean.MessageInfo;
import com.caldario.epaper.modules.msg.dao.MsgDao;
import com.caldario.epaper.modules.msg.navigation.MessageNavigator;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.libs.utils.CWLog;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的消息列表界面
 */
public class MyMessageActivity extends BaseActivity {

    private EApplication app;
    private ListView messageListView;
    private MessageAdapter adapter;
    /**
     * The reference passed to the adapter in init is never replaced. Both loaders clear and refill
     * this same list in place and then call notifyDataSetChanged.
     */
    private List<MessageInfo> messages = new ArrayList<>();
    /**
     * Its visibility is set only when a network attempt ends or when there is no logged-in user.
     * The cache path never touches it.
     */
    private View emptyView;

    @Override
    protected int setView() {
        return LayoutRes.activity_my_message;
    }

    @Override
    protected void findViews() {
        messageListView = (ListView) findViewById(IdRes.list_view_msg);
        emptyView = findViewById(IdRes.no_msg);
    }

    @Override
    protected void initEvent() {
        messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is read back through the AdapterView, so the cast relies on every
                // adapter row being a MessageInfo.
                MessageInfo currentMessage = (MessageInfo) parent.getItemAtPosition(position);
                // Request code 101 is the value onActivityResult checks to react when the opened
                // screen finishes with RESULT_OK.
                MessageNavigator.openWorkMessageWithInfo(MyMessageActivity.this, StringRes.go_back, currentMessage, 101);
            }
        });
    }

    @Override
    protected void init() {
        app = (EApplication) this.getApplication();
        setTitleText(StringRes.msg_title);

        // The adapter is created here and is used later by the cache and network callbacks, so
        // init has to run before loadData starts loading.
        adapter = new MessageAdapter(this, messages);
        messageListView.setAdapter(adapter);

    }

    @Override
    protected void loadData() {
        // Loading starts from the cache so that stored rows can appear before the server answers.
        loadCachedMessages();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The load is repeated every time the screen returns to the foreground, for example after
        // coming back from a message that did not close this list.
        loadCachedMessages();
    }

    private void loadCachedMessages() {
        SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_MSG_LIST", new RequestCallback() {
            @Override
            public void failed(int errorCode, Object obj) {
                fetchNetMessageList();
            }

            @Override
            public void failed(Object obj) {
                fetchNetMessageList();
            }

            @Override
            public void success(Object obj) {
                // A null cached value leaves the current rows untouched. The server fetch below
                // runs either way, so the cache only gives a quick first display.
                if (obj != null) {
                    // This unchecked cast assumes the key holds a List<MessageInfo>, which is what
                    // the network success handler stores under it.
                    List<MessageInfo> msgList = (List<MessageInfo>) obj;
                    messages.clear();
                    messages.addAll(msgList);
                    adapter.notifyDataSetChanged();
                }

                fetchNetMessageList();
            }
        });

    }

    private void fetchNetMessageList() {
        CWLog.i(TAG, "getNetMsgList!!!!!!");
        UserInfoBase loginInfo = app.getUserInfo();
        // Without a logged-in user no request is made, and the empty view reflects only what the
        // cache already put into the adapter.
        if (loginInfo != null) {
            showMiddleProgressBar(getTitleText());
            MsgDao.getInstance().getMessageList(EApplication.appId, loginInfo.getUserId(),
                    new ServerErrorHandler(this, "" + EApplication.getInstance().getUserInfo().getUserId()) {

                        @Override
                        public void failed(int errorCode, Object obj) {
                            // Only the two-argument failure lets ServerErrorHandler do its own
                            // handling before the progress bar is hidden.
                            super.failed(errorCode, obj);
                            CWLog.i(MyMessageActivity.this.TAG, "【Message】  获取网络消息数目失败");
                            hideMiddleProgressBar();
                            // Visibility depends on adapter.getCount(), so a failure after a cache
                            // hit keeps showing the cached rows instead of the empty view.
                            emptyView.setVisibility(adapter.getCount() <= 0 ? View.VISIBLE : View.GONE);
                        }

                        @Override
                        public void failed(Object obj) {
                            CWLog.i(MyMessageActivity.this.TAG, "【Message】  获取网络消息数目失败");
                            hideMiddleProgressBar();
                            emptyView.setVisibility(adapter.getCount() <= 0 ? View.VISIBLE : View.GONE);
                        }

                        @Override
                        public void success(Object obj) {
                            CWLog.i(MyMessageActivity.this.TAG, "【Message】  获取网络消息数目成功");
                            // The list from the server replaces the rows entirely rather than
                            // being merged with the cached ones.
                            ArrayList<MessageInfo> msgList = (ArrayList<MessageInfo>) obj;
                            messages.clear();
                            messages.addAll(msgList);
                            adapter.notifyDataSetChanged();
                            hideMiddleProgressBar();
                            emptyView.setVisibility(adapter.getCount() <= 0 ? View.VISIBLE : View.GONE);

                            // The list is saved only after a successful fetch, under the key
                            // loadCachedMessages reads, so the next visit starts from it.
                            SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_MSG_LIST", msgList);
                        }
                    });
        } else {
            emptyView.setVisibility(adapter.getCount() <= 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CWLog.i("onActivityResult", "" + requestCode);
        // Only RESULT_OK for request 101 counts; any other result leaves this list open.
        if (RESULT_OK == resultCode) {
            if (requestCode == 101) {
                // The change is announced with a broadcast before the list closes, so other
                // screens can update without this activity staying open.
                sendBroadcast(new Intent("BROADCAST_HOME_WORK_STATUS_CHANGE_MSG"));
                finish();
            }
        }
    }

}
