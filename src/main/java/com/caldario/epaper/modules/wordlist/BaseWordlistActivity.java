/*
 * Handles the shared parts of a word practice screen and leaves leaving, next and retry to
 * subclasses. Subclasses call updateProgress as the learner moves through the list.
 */
package com.caldario.epaper.modules.wordlist;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.wordlist.bean.PageListBean;
import com.caldario.libs.utils.CWSys;
import com.caldario.mobilelib.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 单词本练习页基类：读取要练习的单词（INTENT_FLAG_OBJ）与请求码（INTENT_FLAG_REQUEST_CODE），
 * 显示练习进度，并把底部栏的“重读”“下一个”交给子类。
 */
public abstract class BaseWordlistActivity extends BaseActivity {

	/** 要练习的单词 */
	protected List<PageListBean> wordList;
	/** 底部栏 */
	protected WordListBottomView bottomView;
	/** 评测模式：1 播放评分音效，0 不播放（用户设置） */
	protected int evaluateMode;
	/** 打开本页的请求码 */
	protected int requestCode;

	private TextView progressNoView;
	private TextView progressCountView;
	private ProgressBar progressBar;

	@SuppressWarnings("unchecked")
	@Override
	protected void preCreate() {
		super.preCreate();
		Intent intent = getIntent();
		wordList = (List<PageListBean>) intent.getSerializableExtra("INTENT_FLAG_OBJ");
		// A missing extra gives an empty list, so subclasses can use wordList without a null
		// check.
		if (wordList == null) {
			wordList = new ArrayList<PageListBean>();
		}
		// Falls back to -1 when the extra is absent.
		requestCode = intent.getIntExtra("INTENT_FLAG_REQUEST_CODE", -1);
	}

	@Override
	protected void findViews() {
		bottomView = (WordListBottomView) findViewById(AppResources.IdRes.word_list_bottom);
		progressNoView = (TextView) findViewById(AppResources.IdRes.btn_repeat_read_no);
		progressCountView = (TextView) findViewById(AppResources.IdRes.btn_repeat_read_count);
		progressBar = (ProgressBar) findViewById(AppResources.IdRes.progressBar);
	}

	@Override
	protected void init() {
	}

	@Override
	protected void initEvent() {
		// bottomView must already be set by findViews for the bar's buttons to reach retryWord and
		// nextWord.
		bottomView.setOnControlListener(new WordListBottomView.OnControlListener() {
			@Override
			public void onRetry() {
				retryWord();
			}

			@Override
			public void onNext() {
				nextWord();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume, so a change to the setting applies when the user comes back.
		// The key includes the user id, so each user keeps their own choice.
		evaluateMode = CWSys.getSharedBoolean("SHARE_KEY_IS_ASSESS" + getUserInfoBase().getUserId(), false) ? 1 : 0;
	}

	@Override
	public void onBackPressed() {
		// Replaces the default finish with the subclass's goBack.
		goBack();
	}

	/**
	 * 例如 current 3、total 10 显示 “3” 和 “/10”
	 */
	public void updateProgress(int current, int total) {
		progressNoView.setText("" + current);
		progressCountView.setText("/" + total);
		// The max is set before the progress because ProgressBar clamps progress to its current
		// max.
		progressBar.setMax(total);
		progressBar.setProgress(current);
	}

	/** 离开本页 */
	public abstract void goBack();

	/** 下一个单词 */
	public abstract void nextWord();

	/** 重读当前单词 */
	public abstract void retryWord();
}
