/*
 * Runs a book search screen. It first loads hot keywords into a tappable list, then fetches books
 * by keyword, grade and subject in pages of 10 and shows them in a vertical list with
 * pull-to-refresh. Each trigger (the Enter key, a grade pick, a subject pick, a hot word tap, or a
 * header or footer pull) sets the shared fields pageIndex and isRefresh and then calls
 * searchBooks. The success callback of searchBooks reads those fields to either replace or append
 * results, and it advances pageIndex. showHotWords, showResults and showEmpty switch the
 * visibility of the hot word, condition, empty and result panels.
 */
package com.caldario.epaper.modules.epaper.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.adapter.BookGridAdapter;
import com.caldario.epaper.modules.epaper.adapter.HotWordAdapter;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.api.EpaperApi;
import com.caldario.epaper.modules.epaper.bean.BasePaging;
import com.caldario.epaper.modules.epaper.bean.Grade;
import com.caldario.epaper.modules.epaper.bean.SearchBookKeyNameBean;
import com.caldario.epaper.modules.epaper.bean.Subject;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.bean.SchoolDetail;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.widget.GradeSelectDialog;
import com.caldario.epaper.widget.ItemSubjectType;
import com.caldario.epaper.widget.ListDividerDecoration;
import com.caldario.epaper.widget.PullToRefreshView;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ToastUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives hot word list clicks and both header and footer pull events from the refresh view.
 */
public class ShopSearchBookActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	private PullToRefreshView refreshView;

	private ItemSubjectType subjectType;

	private EditText keywordInput;

	private LinearLayout hotWordLayout;
	private ListView hotWordList;
	private BookGridAdapter bookAdapter;
	private HotWordAdapter keywordAdapter;

	private LinearLayout conditionLayout;
	private RelativeLayout emptyLayout;
    public RecyclerView bookList;

	private TextView gradeText;

	/**
	 * True means the next successful search replaces the adapter data, and false means it appends.
	 * It is read inside the callbacks when the response arrives.
	 */
	protected boolean isRefresh = true;

	/**
	 * This is the 1-based page sent with the next search. A successful non-empty page increments
	 * it, so after page 1 loads it holds 2, and a footer pull then requests page 2.
	 */
	private int pageIndex = 1;

	/** Incremented for each search, so only the latest search's response is applied. */
	private int searchSeq = 0;

	/**
	 * Sent with every search. A grade pick resets subjectId to 0.
	 */
	private int gradeId, subjectId;

	/**
	 * Only a refresh-mode response can set this to true, when that page is empty, and that choice
	 * leads to showEmpty. In append mode a non-empty page sets it to false and an empty page
	 * leaves it unchanged.
	 */
	protected boolean noMoreData = false;
	/**
	 * This list is shared with keywordAdapter, which is built on it in loadData. loadKeywords
	 * appends to it in place, and onItemClick indexes into it.
	 */
	private List<SearchBookKeyNameBean> keyNames = new ArrayList<SearchBookKeyNameBean>();
	/**
	 * The total count reported by the server. It is compared with the adapter's size to decide the
	 * footer state.
	 */
	private int totalCount = 0;

	@Override
	protected int setView() {
		return AppResources.LayoutRes.activity_shop_searchbook;
	}

	@Override
	protected void findViews() {
		hotWordLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_hot_word);
		hotWordList = (ListView) findViewById(AppResources.IdRes.lv_hot_word);
		conditionLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_grade_subject_condition);
		emptyLayout = (RelativeLayout) findViewById(AppResources.IdRes.rel_search_empty);
        bookList = (RecyclerView) findViewById(AppResources.IdRes.swipe_target);


		refreshView = (PullToRefreshView) findViewById(AppResources.IdRes.ptr_shop_search);
		subjectType = (ItemSubjectType) findViewById(AppResources.IdRes.item_subject_type);
		gradeText = (TextView) findViewById(AppResources.IdRes.btn_grade_condition);
		keywordInput = (EditText) findViewById(AppResources.IdRes.edt_searching_book_str);
		// Single-line mode stops Enter from inserting a newline, so the key reaches
		// dispatchKeyEvent as a search trigger.
		keywordInput.setSingleLine();
	}

	@Override
	protected void initEvent() {
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);
		findViewById(AppResources.IdRes.btn_select_grade).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new GradeSelectDialog(ShopSearchBookActivity.this,
								new GradeSelectDialog.GradeSelectListener() {

									@Override
									public void onGradeSelected(
											int gradeSelectId,
											String gradeName) {
										// A new grade starts a fresh search: the subject goes back
										// to 0, paging restarts at page 1 in replace mode, and the
										// subjects for that grade are reloaded.
										gradeText.setText(gradeName);
										gradeId = gradeSelectId;
										subjectId = 0;
										pageIndex = 1;
										totalCount = 0;
										isRefresh = true;
										// "0" and 0 are the defaults sent when the application has
										// no default class.
										String cityCode = "0";
										int schoolId = 0;
										Clazz choslass = EApplication
												.getInstance()
												.getDefaultClazz();
										if (null != choslass) {
											cityCode = choslass.getSchoolArea();
											schoolId = choslass.getSchoolID();
										}
										subjectType.loadSubjects(gradeSelectId, null, 2, cityCode,
												schoolId, 0);
										searchBooks(pageIndex, gradeId,
												subjectId);
										// The chosen grade is saved on the application, which is
										// where init reads the grade and grade name when the
										// screen opens.
										Grade grade = new Grade();
										grade.setGradeId(gradeId);
										grade.setGradeName(gradeName);
										EApplication.getInstance().setGrade(
												grade);
									}
								}).show();
					}
				});

		subjectType.setOnSubjectSelectListener(new ItemSubjectType.OnSubjectSelectListener() {

			@Override
			public void onSubjectSelected(int clickId, Subject subject) {
				// A subject change restarts at page 1 in replace mode and keeps the current grade
				// and keyword.
				pageIndex = 1;
				subjectId = subject.getSubjectId();
				isRefresh = true;
				searchBooks(pageIndex, gradeId, subjectId);
			}
		});
		findViewById(AppResources.IdRes.iv_clear_keywords).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing the text does not start a search, so the shown results stay
						// until the next trigger.
						keywordInput.setText("");
					}
				});

	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The keyword is read for every key event, before the key code is checked.
		String myKeyWords = keywordInput.getText().toString().trim();
		CWLog.d(TAG, "putkeywods#####indispatch#####" + myKeyWords);
		boolean result = false;
		// The Enter press is consumed even when the keyword is blank, and
		// in that case only the paging state is reset and no search runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			// The soft keyboard is hidden before searching so the result list is not covered.
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        if (inputMethodManager.isActive())  {  
	            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);  
	        }
			pageIndex = 1;
			isRefresh = true;
			if (!TextUtils.isEmpty(myKeyWords)) {
				searchBooks(pageIndex, gradeId, subjectId);
			}
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	@Override
	protected void loadData() {
		// The adapter is bound to keyNames before the request starts, so the response only has to
		// fill the list and notify.
		keywordAdapter = new HotWordAdapter(keyNames);
		hotWordList.setAdapter(keywordAdapter);
		hotWordList.setOnItemClickListener(this);
		
		loadKeywords();
	}

	@Override
	protected void init() {
		setTitleText("搜索");
		TAG = "searchTag";
		setBackImg(AppResources.DrawableRes.nav_btn_return_down);
		// init expects the application to already hold a grade, because getGrade is dereferenced
		// directly.
		gradeText.setText(EApplication.getInstance().getGrade().getGradeName());
		gradeId = EApplication.getInstance().getGrade().getGradeId();
		String cityCode = "0";
		int schoolId = 0;
		Clazz choslass = EApplication.getInstance().getDefaultClazz();
		if (null != choslass) {
			cityCode = choslass.getSchoolArea();
			schoolId = choslass.getSchoolID();
		}
		subjectType.loadSubjects(gradeId, null, 2, cityCode, schoolId, 0);
		bookAdapter = new BookGridAdapter();
        bookList.setLayoutManager(new LinearLayoutManager(this));
        bookList.setAdapter(bookAdapter);
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);
        bookList.addItemDecoration(new ListDividerDecoration(this, 0,
                1, getResources().getColor(AppResources.ColorRes.light_gray15)));


	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions at or past keyNames.size() are ignored.
		if (position < keyNames.size()) {
			String keyName = keyNames.get(position).keyName;
			keywordInput.setText(keyName);
			// The tapped word goes into the input first, because searchBooks reads its keyword
			// from keywordInput. pageIndex and isRefresh are used as they stand.
			searchBooks(pageIndex, gradeId, subjectId);
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The footer pull loads the page at pageIndex and appends it to the current results.
		isRefresh = false;
		searchBooks(pageIndex, gradeId, subjectId);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// The header pull restarts at page 1 and replaces the results.
		isRefresh = true;
		pageIndex = 1;
		searchBooks(pageIndex, gradeId, subjectId);
	}

	private void loadKeywords() {
		// When offline no request is made, and only the header refresh indicator is stopped.
		if (!NetworkUtils.isOnline()) {
			ToastUtil.INSTANCE.toastCenterNoNetError();
			refreshView.finishHeaderRefresh();
		} else {
			SchoolDetail choolDetail = EApplication.getInstance()
					.getChosenSchool();
			int schoolId = 0;
			try {
				if (choolDetail != null) {
					schoolId = choolDetail.getSchoolId();
				}
				
				// The app id and school id are sent as strings. The school id is 0 when no school
				// is chosen.
				EpaperApi.getSearchKeyNames(EApplication.appId + "", schoolId
								+ "", new ServerErrorHandler(this) {

							@Override
							public void success(Object data) {
								super.success(data);
								if (data != null) {
									List<SearchBookKeyNameBean> list = (List<SearchBookKeyNameBean>) data;
									CWLog.d(ShopSearchBookActivity.this.TAG, "getbookkey英语，数学"
											+ list.size());
									// Only a non-empty list is appended and switches to the hot
									// word panel. A null or empty list leaves the screen
									// unchanged.
									if (list.size() > 0) {
										keyNames.addAll(list);
										showHotWords();
										keywordAdapter.notifyDataSetChanged();
									}
								}
							}

							@Override
							public void failed(int code, Object data) {
								super.failed(code, data);
								CWLog.d(ShopSearchBookActivity.this.TAG, "shopERRORCODE####" + code);
								ToastUtil.INSTANCE
										.toastCenterErrorWithErrorCode(
												AppResources.StringRes.connect_server_error,
												code);
								// A failure with a code switches to the empty panel. The failure
								// without a code only shows a toast.
								showEmpty();
							}

							@Override
							public void failed(Object data) {
								super.failed(data);
								ToastUtil.INSTANCE
										.toastCenterError(AppResources.StringRes.connect_server_error);

							}
						});
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Sends one page request with page size 10, using the current input text as the keyword and
	 * the default class's school area as the city ("0" without one). The callbacks then update the
	 * adapter, pageIndex, totalCount and the panels.
	 */
	private void searchBooks(int _pageIndex, final int _gradeId, final int _subjectId) {

		if (NetworkUtils.isOnline()) {
			// The sequence number only advances when a request is actually sent.
			final int seq = ++searchSeq;
			String myKeyWords = null;
			if (keywordInput.getText() != null) {
				myKeyWords = keywordInput.getText().toString().trim();
			}
			// The results panel is shown before the response arrives, so the current list stays
			// visible while loading.
			showResults();
			String keyWords = URLEncoder.encode(myKeyWords);
			CWLog.d(TAG, "################最终的myKeyWords######" + keyWords);
			String city = "0";
			Clazz chosListClazz = EApplication.getInstance().getDefaultClazz();
			if (null != chosListClazz) {
				city = chosListClazz.getSchoolArea();
			}
			AnswerManager.getInstance().submitBySevenIntsAndTwoStrings(EApplication.appId,
					_pageIndex, 10, 0, _gradeId, _subjectId, 2, city, keyWords,
					new ServerErrorHandler(this) {

						@Override
						public void success(Object data) {
							if (seq != searchSeq) {
								return;
							}

							BasePaging basePaging = (BasePaging) data;

							List allList = null;
							if (basePaging != null) {
								allList = basePaging.getPageList();
								// totalCount only changes when the response is not null.
								totalCount = basePaging.getTotalCount();
							}

							// Both indicators are stopped whichever pull started the request.
							refreshView.finishHeaderRefresh();
							refreshView.finishFooterRefresh();
							// For example, a refresh that returns 10 books replaces the list and
							// moves pageIndex from 1 to 2. A refresh that returns nothing marks
							// noMoreData and passes the null or empty list to setData.
							if (isRefresh) {
								if (allList != null && allList.size() > 0) {
									noMoreData = false;
									pageIndex++;
								} else {
									noMoreData = true;
								}

								bookAdapter.setData(allList);

							} else {

								// In append mode an empty page keeps the existing items and leaves
								// pageIndex unchanged, so a later footer pull asks for the same
								// page again.
								if (allList != null && allList.size() > 0) {
									noMoreData = false;
									bookAdapter.addData(allList);
									pageIndex++;
								} else {
									refreshView
											.setFooterState(5);
								}
							}
							// 5: everything loaded, 2: more pages available
							if (totalCount == bookAdapter.getData().size() || (!isRefresh && (allList == null || allList.isEmpty()))) {
								refreshView.setFooterState(5);
							} else {
								refreshView.setFooterState(2);
							}
							// Only a true noMoreData shows the empty panel; otherwise the list
							// panel is shown.
							if (noMoreData) {
								showEmpty();
							} else {
								showResults();
							}
							// This clears the middle progress bar shown through the base activity.
							hideMiddleProgressBar();
						}

						@Override
						public void failed(int code, Object data) {
							super.failed(code, data);
							refreshView.finishHeaderRefresh();
							refreshView.finishFooterRefresh();
							// these error codes are not reported to the user
							if (code != 27
									&& code != 17
									&& code != 10004) {
								// In replace mode a failure shows the empty panel, while in append
								// mode the books already loaded stay visible.
								if (isRefresh) {
									showEmpty();
								} else {
									showResults();
								}
								ToastUtil.INSTANCE
										.toastCenterError(AppResources.StringRes.connect_server_error);
							}
						}

						@Override
						public void failed(Object data) {
							super.failed(data);
							// The same panel choice as the coded failure applies, but with no code
							// here every failure shows a toast.
							if (isRefresh) {
								showEmpty();
							} else {
								showResults();
							}
							refreshView.finishHeaderRefresh();
							refreshView.finishFooterRefresh();
							ToastUtil.INSTANCE
									.toastCenterError(AppResources.StringRes.connect_server_error);
						}
					});
		} else {
			// When offline no request is sent and searchSeq is unchanged, so a response still
			// pending from an earlier search is still applied.
			ToastUtil.INSTANCE.toastCenterNoNetError();
			refreshView.finishHeaderRefresh();
			refreshView.finishFooterRefresh();
		}
	}
	
	public void showHotWords() {
		// The book list is set INVISIBLE instead of GONE, so it keeps its layout space while the
		// hot words show.
		hotWordLayout.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
		conditionLayout.setVisibility(View.GONE);
		bookList.setVisibility(View.INVISIBLE);
	}
	
	public void showResults() {
		hotWordLayout.setVisibility(View.GONE);
		// The grade and subject conditions stay visible in both the results and empty states.
		conditionLayout.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
		bookList.setVisibility(View.VISIBLE);
	}
	
	public void showEmpty() {
		hotWordLayout.setVisibility(View.GONE);
		conditionLayout.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.VISIBLE);
		bookList.setVisibility(View.INVISIBLE);
	}

}
