/*
 * Provides a book search screen: it first loads hot keywords for the chosen school, then searches
 * the book case service by the typed keyword in pages of 30 and shows the matches. The screen has
 * four panes (hot words, result list, searching animation, empty state), and each show method
 * makes exactly one of them visible. Pressing Enter or pulling the header starts again from page
 * 1, and pulling the footer fetches the next page. The pageIndex field is shared: search reads it,
 * and showResults advances it after each non-empty page. A detail screen opened from a result can
 * send back an updated book case flag, which is copied into the matching row.
 */
package com.caldario.epaper.modules.epaper.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.caldario.epaper.R;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.adapter.HotWordAdapter;
import com.caldario.epaper.modules.epaper.adapter.SearchBookAdapter;
import com.caldario.epaper.modules.epaper.api.EpaperApi;
import com.caldario.epaper.modules.epaper.bean.BookCaseBean;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.epaper.bean.SearchBookKeyNameBean;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.me.bean.SchoolDetail;
import com.caldario.epaper.widget.PullToRefreshView;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.widget.CustomDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SearchBookActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	PullToRefreshView pullToRefreshView;
	private ListView searchResultList;
	private RelativeLayout searchingLayout;
	private RelativeLayout emptyLayout;
	
	ImageView searchingImage;
	private EditText searchEditText;
	
	ImageView dot1;
	ImageView dot2;
	ImageView dot3;

	private LinearLayout hotWordLayout;
	private ListView hotWordList;
	private HotWordAdapter hotWordAdapter;	
	private SearchBookAdapter resultAdapter;

	ImageView clearKeywordsButton;
	/**
	 * Backs hotWordAdapter; it is changed in place and the adapter is notified, so it must not be
	 * reassigned.
	 */
	private List<SearchBookKeyNameBean> hotWords = new ArrayList<>();   
	/**
	 * Backs resultAdapter in the same way; page 1 replaces its contents and later pages append to
	 * it.
	 */
	private List<EpaperInfo> results = new ArrayList<>();
	/**
	 * Next page to request; 1 means the next response replaces the list instead of extending it.
	 */
	private int pageIndex = 1;
	private CustomDialog loadingDialog = null;
    /**
     * Set only by the Enter key path, and cleared in every search exit and callback, so a second
     * Enter is ignored while a request is in flight.
     */
    private  boolean loading = false; // 防止连点搜索按钮时，去服务器搜索

	@Override
	protected int setView() {
		return R.layout.activity_searchbook;
	}
	@Override
	protected void findViews() {
		pullToRefreshView = (PullToRefreshView) findViewById(R.id.plv_searchbook);
		searchResultList = (ListView) findViewById(R.id.lv_searchbook);
		searchingLayout = (RelativeLayout) findViewById(R.id.rel_searching);
		emptyLayout = (RelativeLayout) findViewById(R.id.rel_search_empty);
		searchingImage = (ImageView) findViewById(R.id.iv_searching_book);
		searchEditText = (EditText) findViewById(R.id.edt_searching_book_str);
		searchEditText.setSingleLine();
		
		hotWordLayout = (LinearLayout) findViewById(R.id.ll_hot_word);
		hotWordList = (ListView) findViewById(R.id.lv_hot_word);
		dot1 = (ImageView) findViewById(R.id.iv_search_dot1);
		dot2 = (ImageView) findViewById(R.id.iv_search_dot2);
		dot3 = (ImageView) findViewById(R.id.iv_search_dot3);
		
		clearKeywordsButton = (ImageView) findViewById(R.id.iv_clear_keywords);

	
	}
	@Override
	protected void initEvent() {
		pullToRefreshView.setOnHeaderRefreshListener(this);
		clearKeywordsButton.setOnClickListener(this);
		pullToRefreshView.setOnFooterRefreshListener(this);
		searchResultList.setOnItemClickListener(this);
		hotWordList.setOnItemClickListener(this);
		// The slide_up entry animation pairs with the slide_down animation played in finish.
		overridePendingTransition(R.anim.slide_up, R.anim.quite);
		
	}
	@Override
	protected void init() {
		setTitleBarDividerGone();
        setTitleBarBg(R.color.white);
        setBackImg(R.drawable.nav_btn_return_down);
        setTitleText("搜索");
		// The listener passed here overrides nothing, so the adapter gets no extra callbacks from
		// this screen.
		if (resultAdapter == null) {
			resultAdapter = new SearchBookAdapter(this, results, this, new SearchBookAdapter.Listener() {

			});
		}
		searchResultList.setAdapter(resultAdapter);
	}
	@Override
	protected void loadData() {
		// The adapter is attached before the request starts, so the success callback always has an
		// adapter to notify.
		hotWordAdapter = new HotWordAdapter(hotWords);
		hotWordList.setAdapter(hotWordAdapter);
		loadHotWords();
	}

	private void loadHotWords() {
	    final SchoolDetail detail = EApplication.getInstance()
			.getChosenSchool();
		try {
			int schoolId = detail.getSchoolId();
			EpaperApi.getSearchKeyNames(EApplication.appId + "", schoolId + "", new RequestCallback() {

				@Override
				public void success(Object data) {
					// The list is cleared before data is checked, so an empty response leaves no
					// hot words and the visible pane unchanged.
					hotWords.clear();
					super.success(data);
					if (data != null) {
						// Unchecked cast: the response is assumed to be a list of
						// SearchBookKeyNameBean.
						List list = (List) data;
						if (list.size() > 0) {
							hotWords.addAll(list);
							showHotWords();
							hotWordAdapter.notifyDataSetChanged();
						}
					} else {
						showResultList();
					}
				}

				@Override
				public void failed(Object data) {
					showResultList();
				}

				@Override
				public void failed(int errorCode, Object data) {
					showResultList();
				}
			});
		} catch (Exception e) {
			// a missing school leaves the hot words unloaded
		}
	}

	private void search() {
		if (!NetworkUtils.isOnline()) {
			ToastUtil.INSTANCE.toastCenterNoNetError();
            loading = false;
			return;
		}
        String key = searchEditText.getText().toString();
        // The trimmed keyword is kept final because the callback passes it to the adapter, and a
        // blank keyword just reveals the existing list.
        final String keyword = key.trim();
        if(TextUtils.isEmpty(keyword)){
            loading = false;
            showResultList();
            return;
        }
		try {
			// UTF-8 is a charset Java must support, so the catch path should not run. If it did,
			// key would still hold the untrimmed text.
			key = URLEncoder.encode(keyword, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Only a first-page search swaps the screen to the animation. Later pages keep the list on
		// screen while the footer spinner runs.
		if(pageIndex == 1){
			showSearching();
		}
		// Page size is fixed at 30, and pageIndex selects which page is requested.
		EpaperApi.queryBookCase(EApplication.appId + "", "0", "0", key, pageIndex, 30, new RequestCallback() {
			@Override
			public void success(Object data) {
                loading = false;
				// Both spinners are reset because a search may come from the header, the footer or
				// the Enter key.
				pullToRefreshView.onHeaderRefreshComplete();
				pullToRefreshView.onFooterRefreshComplete();
				BookCaseBean bookCaseBean = (BookCaseBean) data;
				List<EpaperInfo> bookcaseList = bookCaseBean.getProduct();
				if (bookcaseList != null && bookcaseList.size() > 0) {
					resultAdapter.setKeyword(keyword);
					showResults(bookcaseList);
				}else{
					// An empty first page means nothing matched. An empty later page just leaves
					// the loaded list on screen.
					if(pageIndex == 1){
						showEmptyState();
					}else{
						showResultList();	
					}
				}
				// footer state 5 once every result is loaded, 2 otherwise
				if(resultAdapter.getCount() == bookCaseBean.pageCount){
					pullToRefreshView.setFooterState(5);
				}else{
					pullToRefreshView.setFooterState(2);
				}
			}

			@Override
			public void failed(int errorCode, Object data) {
				pullToRefreshView.onHeaderRefreshComplete();
				pullToRefreshView.onFooterRefreshComplete();
                loading = false;
				if(pageIndex == 1){
					showEmptyState();
				}else{
					showResultList();
				}
			}

			@Override
			public void failed(Object data) {
				pullToRefreshView.onHeaderRefreshComplete();
				pullToRefreshView.onFooterRefreshComplete();
                loading = false;
				if(pageIndex == 1){
					showEmptyState();
				}else{
					showResultList();
				}
			}
		});
		
	}
	
	/**
	 * After the list changes, pageIndex is advanced. A successful page 1 sets it to 2, so the next
	 * footer pull requests page 2.
	 */
	private void showResults(List<EpaperInfo> result){
		showResultList();
		if(pageIndex == 1){
			results.clear();
			results.addAll(result);
		}else{
			results.addAll(result);
		}
		resultAdapter.notifyDataSetChanged();
		pageIndex++;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {// 把按键事件分发给相应的组件
		boolean handled = false;
		// Only the key-down Enter is consumed here. Enter key-up and every other key go to the
		// default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); // 收起键盘
			}
            if(!loading){
                 loading = true;
                 // A keyboard search always restarts from the first page.
                 pageIndex = 1;
                 search();
            }
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;

	}
	
	private void showSearching(){
		hotWordLayout.setVisibility(View.GONE);
		pullToRefreshView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		searchingLayout.setVisibility(View.VISIBLE);
		startDotAnimation();
	}
	
	/**
	 * Hides all three dots and clears pending messages so repeated calls never stack two cycles.
	 * Messages 1 to 3 then reveal one dot every 500 ms, and message 4 at 2000 ms restarts the
	 * cycle, looping until stopDotAnimation runs.
	 */
	private void startDotAnimation(){
		dot1.setVisibility(View.GONE);
		dot2.setVisibility(View.GONE);
		dot3.setVisibility(View.GONE);
		dotHandler.removeMessages(1);
		dotHandler.removeMessages(2);
		dotHandler.removeMessages(3);
		dotHandler.removeMessages(4);
		dotHandler.sendEmptyMessageDelayed(1, 500);
		dotHandler.sendEmptyMessageDelayed(2, 1000);
		dotHandler.sendEmptyMessageDelayed(3, 1500);
		dotHandler.sendEmptyMessageDelayed(4, 2000);
	}
	
	public void showHotWords(){
		hotWordLayout.setVisibility(View.VISIBLE);
		hotWordList.setVisibility(View.VISIBLE);
		pullToRefreshView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		searchingLayout.setVisibility(View.GONE);
	}
	/**
	 * Leaving the searching pane also cancels the dot loop so it stops rescheduling itself.
	 */
	public void showResultList(){
		hotWordLayout.setVisibility(View.GONE);
		pullToRefreshView.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
		searchingLayout.setVisibility(View.GONE);
		stopDotAnimation();
	}
	public void showEmptyState(){
		hotWordLayout.setVisibility(View.GONE);
		pullToRefreshView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		searchingLayout.setVisibility(View.GONE);
		stopDotAnimation();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes queued dot messages so the handler does not touch views after the activity is
		// destroyed.
		stopDotAnimation();
	};
	private void stopDotAnimation(){
		dotHandler.removeMessages(1);
		dotHandler.removeMessages(2);
		dotHandler.removeMessages(3);
		dotHandler.removeMessages(4);
	}
	/**
	 * Created on the thread that builds the activity, so the dot updates run on the UI thread.
	 */
	private Handler dotHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				dot1.setVisibility(View.VISIBLE);
				break;
			case 2:
				dot2.setVisibility(View.VISIBLE);
				break;
			case 3:
				dot3.setVisibility(View.VISIBLE);
				break;
			case 4:
				startDotAnimation();
				break;
			default:
				break;
			}
		}
		
	};
	

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A header pull refreshes from page 1 but does not set the loading flag.
		pageIndex = 1;
		search();
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Uses the pageIndex already advanced by showResults, so it asks for the page after the
		// last one loaded.
		search();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// One listener serves both lists, which are told apart by the clicked list's view id.
		int resId = parent.getId();
		if (resId == R.id.lv_searchbook) {
			EpaperInfo info = (EpaperInfo) resultAdapter.getItem(position);
			// A missing item is passed along with serverId -1.
			int serverId = info == null ? -1 : info.getServerId();
			  ActivityNavigator.startCatalog(R.string.go_back, SearchBookActivity.this, info, 4, 1, serverId);
		}else if(resId == R.id.lv_hot_word){
			// search reads the keyword from the edit text, so the text must be set before the
			// call.
			String content = hotWords.get(position).keyName;
			searchEditText.setText(content);
			search();
		}

	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 1 are handled. The first row with the same productId and
        // packageId takes the returned isBookCase value.
        if(requestCode == 1 && resultCode == RESULT_OK){
        	EpaperInfo object = (EpaperInfo) data.getSerializableExtra("INTENT_FLAG_OBJ");
        	boolean justClose = data.getBooleanExtra("CLOSE_ADDBOOKACTIVITY", false);
        	for(int i = 0; i < results.size(); i++){
        		if(object.productId.equals(results.get(i).productId) && object.getPackageId().equals(results.get(i).getPackageId())){
        			results.get(i).isBookCase = object.isBookCase;
        			resultAdapter.notifyDataSetChanged();
        			break;
        		}
        	}
        	
            // When the detail screen asks to close, the same object and flag are passed back to
            // this activity's caller before finishing.
            if(justClose){
        		Intent intent = new Intent();
        		intent.putExtra("INTENT_FLAG_OBJ", object);
        		intent.putExtra("CLOSE_ADDBOOKACTIVITY", justClose);
        		setResult(RESULT_OK, intent);
        		finish();
        	}
        	return;
        }
    };
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.iv_clear_keywords){
			// Clearing the text leaves the current pane and results as they are.
			searchEditText.setText("");
		}
	}
	@Override
	public void finish() {
		super.finish();
		// Plays the slide_down exit, matching the slide_up entry set in initEvent.
		overridePendingTransition(R.anim.slide_down, R.anim.quite);
	}
	
}
