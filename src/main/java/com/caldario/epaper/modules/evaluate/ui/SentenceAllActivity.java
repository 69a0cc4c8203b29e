/*
 * Auto-play variant of the sentence-repeat screen. It reads the sentence list, module, position
 * and download info from the extras, installs an AutoPlayController as the evaluator, and starts
 * advancing 400 ms after loadData. Each advance pads the speech container with a filler
 * LinearLayout sized to the leftover height, and stopRecording removes that last child before
 * delegating. Back interception and answer saving return the opposite of SentenceRepeatActivity's
 * values. handleCompletion does nothing, and setEvaluatorPaused only refreshes the current view.
 */
package com.caldario.epaper.modules.evaluate.ui;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.util.download.DownLoadInfo;

import java.util.ArrayList;

/**
 * 句子全部播放
 * 
 */
public class SentenceAllActivity extends SentenceRepeatActivity {

	/**
	 * Does not call super.preCreate, so the base class's extra parsing and fullscreen flag are
	 * skipped for this screen.
	 */
	@Override
	protected void preCreate() {
		Intent intent = getIntent();
		if (intent != null) {
			sentences = (ArrayList) intent
					.getSerializableExtra("INTENT_FLAG_SENTENCES_LIST");
			module = (Module) intent
					.getSerializableExtra("INTENT_FLAG_OBJ");
			position = intent
					.getIntExtra("INTENT_FLAG_POSITION", 0);
			downloadInfo = (DownLoadInfo) intent.getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
		}
	}

	@Override
	protected void init() {
		// A type-1 download names the title directly; otherwise module must be set and the name
		// comes from its resource list at position.
		if(downloadInfo!=null &&downloadInfo.getType() == 1){
			setTitleText(downloadInfo.getResourceName());
		}else{
			setTitleText(module.getResourceList().get(position).getResourceName());			
		}
		
		inSentenceAll = true;
	}

	@Override
	protected void findViews() {
		super.findViews();
		setBackImg(AppResources.DrawableRes.searbook_shut_down);
		topView.setVisibility(View.VISIBLE);
		playAllText.setVisibility(View.GONE);
	}

	@Override
	protected void loadData() {
		initSpeechSdk();
		onSentencesReady(null);
		playStateIcon
				.setImageResource(AppResources.DrawableRes.type_time_out);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				advanceSentence();
			}
		}, 400L);

	}

	@Override
	protected void initSpeechSdk() {
		evaluator = new AutoPlayController(speechView);
		evaluator.setCallback(this);
	}

	@Override
	protected void advanceSentence() {
		try {
			LinearLayout ll = new LinearLayout(this);
			// The filler fills the space below the last child. For example, a view 800 tall with a
			// last child 120 tall gets a 680-tall filler. An empty container causes a
			// NullPointerException, which is caught and printed.
			int lastChildHeight = speechView.getContainer().getChildAt(
					speechView.getContainer().getChildCount() - 1).getHeight();
			android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
					android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
					speechView.getHeight() - lastChildHeight);
			speechView.getContainer().addView(ll, params);

			// Progress is reset to 0 of the sentence count only when the evaluator is at the first
			// index.
			if (evaluator.getCurrentIndex() == 0) {
				updateProgress(0, sentences.size());
			}
			markTimeOut();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void stopRecording(boolean needSave) {
		try {
			// Drops the filler added in advanceSentence before the normal stop handling runs.
			speechView.getContainer().removeViewAt(
					speechView.getContainer().getChildCount() - 1);
			speechView.refreshLayout();
			super.stopRecording(needSave);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		
	}

	@Override
	public void onProgress(int lengthOfStream, int currentPosition) {
		speechView.resetLayout();
		super.onProgress(lengthOfStream, currentPosition);
		// Stops without saving whenever the first argument is at least the second; for example
		// (5000, 3000) stops, while (3000, 5000) keeps going.
		if (lengthOfStream >= currentPosition) {
			stopRecording(false);
		}
	}

	@Override
	protected void handleCompletion() {
	}

	@Override
	protected boolean isBackInterceptEnabled() {
		return !super.isBackInterceptEnabled();
	}

	@Override
	protected boolean isSaveAnswers() {
		return !super.isSaveAnswers();
	}

	@Override
	protected void setSpeechState(int key, boolean enable, boolean use,
			boolean useFLac, boolean setMp3) {
		speechView.setPlayState(key, enable);
	}

	@Override
	protected void setEvaluatorPaused(boolean paused) {
		// The paused argument is ignored; the current view is always refreshed with false.
		evaluator.updateCurrentView(false);
	}

}
