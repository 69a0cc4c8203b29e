/*
 * Word-book detail screen. loadData reads the words, start position, score range and loaded page
 * from the intent extras. When the selected page reaches the last loaded word, the next page with
 * the same score range is fetched and passed to the view. The loading and noMore flags keep this
 * to one request at a time and stop it after the last page. A practice result for request 101
 * replaces the current word's score.
 */
package com.caldario.epaper.modules.wordlist.ui;

import android.content.Intent;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.wordlist.bean.PageListBean;
import com.caldario.epaper.modules.wordlist.bean.WorkBookBean;
import com.caldario.epaper.modules.wordlist.net.WordBookService;
import com.caldario.epaper.modules.wordlist.widget.WordBookWordDetailView;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.libs.audio.play.AudioPlayer;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 练习册单词详情：左右翻看单词（音标、释义、例句、图片、原音与自己的录音、得分），翻到最后一个时
 * 按同样的分数区间加载下一页；“去练习”练完后（请求码 101）更新该单词的得分。
 */
public class WordBookDetailActivity extends BaseActivity {

	/**
	 * The number of words asked for in each next-page request.
	 */
	private static final int PAGE_SIZE = 20;
	/**
	 * Compared with the request code in onActivityResult; only this value updates a score.
	 */
	private static final int REQUEST_PRACTICE = 101;

	private WordBookWordDetailView detailView;
	private String scoreRange;
	/** 已加载到的页 */
	private int page;
	/**
	 * Updated on every page change and used to find the word a practice result belongs to.
	 */
	private int currentPosition;
	private boolean loading;
	private boolean noMore;

	@Override
	protected int setView() {
		return AppResources.LayoutRes.activity_word_book_detail;
	}

	@Override
	protected void findViews() {
		detailView = (WordBookWordDetailView) findViewById(AppResources.IdRes.word_detail_view);
	}

	@Override
	protected void init() {
		setTitleText(AppResources.StringRes.word_detail_title);
	}

	@Override
	protected void initEvent() {
		detailView.setOnPageSelectChangeListener(new WordBookWordDetailView.PageSelectListener() {
			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				// Stops the previous word's audio when the page changes.
				AudioPlayer.getInstance().stop();
				// For example, with 20 words loaded, selecting index 19 triggers loadMore.
				if (position >= detailView.pages.size() - 1) {
					loadMore();
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void loadData() {
		Intent intent = getIntent();
		List<PageListBean> words = (List<PageListBean>) intent.getSerializableExtra("INTENT_FLAG_OBJ");
		currentPosition = intent.getIntExtra("INTENT_FLAG_POSITION", 0);
		scoreRange = intent.getStringExtra("INTENT_FLAG_SCORE_RANGE");
		// Defaults to page 1 when the extra is missing.
		page = intent.getIntExtra("INTENT_FLAG_PAGE", 1);
		detailView.setData(this, words == null ? new ArrayList<PageListBean>() : words, currentPosition, true);
	}

	/**
	 * 加载下一页单词接到后面；没有更多或离线时不加载
	 */
	private void loadMore() {
		// While offline nothing is requested. The check runs again the next time the last word is
		// selected.
		if (loading || noMore || !NetworkUtils.isOnline()) {
			return;
		}
		loading = true;
		// Asks for the page after the last loaded one. For example, with page 2 loaded it requests
		// page 3.
		WordBookService.getInstance().fetchWordBooks(EApplication.appId, getUserInfoBase().getUserId(), page + 1,
				PAGE_SIZE, scoreRange, new ServerErrorHandler(this) {
					@Override
					public void success(Object obj) {
						loading = false;
						WorkBookBean bean = (WorkBookBean) obj;
						List<PageListBean> more = bean.getPageList();
						// An empty page ends loading for good and leaves page unchanged.
						if (more == null || more.isEmpty()) {
							noMore = true;
							return;
						}
						page = bean.getPage();
						// The page number comes from the reply. For example, page 3 of 3 sets
						// noMore.
						noMore = page >= bean.getPageCount();
						detailView.setData(WordBookDetailActivity.this, more, 0, false);
					}

					@Override
					public void failed(int errorCode, Object errorData) {
						super.failed(errorCode, errorData);
						// Clearing the flag lets a later selection of the last word retry.
						loading = false;
					}

					@Override
					public void failed(Object errorData) {
						super.failed(errorData);
						loading = false;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// hasExtra keeps a reply without a score from writing the default 0. The bounds check
		// guards the get below.
		if (requestCode == REQUEST_PRACTICE && resultCode == RESULT_OK && data != null
				&& data.hasExtra("INTENT_FLAG_ACTUAL_SCORE") && currentPosition < detailView.pages.size()) {
			PageListBean bean = detailView.pages.get(currentPosition);
			PageListBean.RecordsBean old = bean.getRecords();
			// The new score replaces the old one, and the earlier recording URL is kept, or null
			// if there was no record.
			bean.setRecords(new PageListBean.RecordsBean(data.getIntExtra("INTENT_FLAG_ACTUAL_SCORE", 0),
					old == null ? null : old.getAudioUrl()));
			detailView.adapter.notifyDataSetChanged();
			// Redraws the pages and returns to the word just practised.
			detailView.showPage(currentPosition);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops audio that is still playing once the screen goes away.
		AudioPlayer.getInstance().stop();
		super.onDestroy();
	}
}
