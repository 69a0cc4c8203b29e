/*
 * Builds the intents that open the word-book screens, each through buildIntent with the caller's
 * goBackId. Word lists are copied into a new ArrayList so that they can go in as Serializable
 * extras.
 */
package com.caldario.epaper.modules.wordlist.navigation;

import android.app.Activity;
import android.content.Intent;

import com.caldario.epaper.modules.wordlist.WordListReadActivity;
import com.caldario.epaper.modules.wordlist.bean.PageListBean;
import com.caldario.epaper.modules.wordlist.ui.WordBookDetailActivity;
import com.caldario.epaper.modules.wordlist.ui.WorkBookActivity;
import com.caldario.mobilelib.utils.BaseJumpManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 单词本（练习册）各页面的跳转
 */
public class WordListNavigator extends BaseJumpManager {

	/** 练习册 */
	public static void startWorkbook(int goBackId, Activity activity) {
		activity.startActivity(buildIntent(goBackId, activity, WorkBookActivity.class));
	}

	/**
	 * 单词详情：words 为已加载的单词，从 position 开始看；scoreRange 与 page（已加载到的页）用于继续加载后面的单词
	 */
	public static void openWordDetail(int goBackId, Activity activity, ArrayList<PageListBean> words, int position,
			String scoreRange, int page) {
		Intent intent = buildIntent(goBackId, activity, WordBookDetailActivity.class);
		// WordBookDetailActivity reads these four extras in loadData. It treats page as the last
		// page already loaded and asks for page + 1 next.
		intent.putExtra("INTENT_FLAG_OBJ", new ArrayList<PageListBean>(words));
		intent.putExtra("INTENT_FLAG_POSITION", position);
		intent.putExtra("INTENT_FLAG_SCORE_RANGE", scoreRange);
		intent.putExtra("INTENT_FLAG_PAGE", page);
		activity.startActivity(intent);
	}

	/** 练习选中的单词 */
	public static void openPractice(int goBackId, Activity activity, List<PageListBean> words, int requestCode) {
		// Delegates to navigateTo unchanged.
		navigateTo(goBackId, activity, words, requestCode);
	}

	/**
	 * 单词跟读练习；请求码 101 时结束页带回第一个单词的得分（INTENT_FLAG_ACTUAL_SCORE）与评测结果
	 */
	public static void navigateTo(int goBackId, Activity activity, List<PageListBean> words, int requestCode) {
		Intent intent = buildIntent(goBackId, activity, WordListReadActivity.class);
		intent.putExtra("INTENT_FLAG_OBJ", new ArrayList<PageListBean>(words));
		// The request code goes both into the extras and to startActivityForResult, so the
		// practice screen can tell which caller opened it.
		intent.putExtra("INTENT_FLAG_REQUEST_CODE", requestCode);
		activity.startActivityForResult(intent, requestCode);
	}
}
