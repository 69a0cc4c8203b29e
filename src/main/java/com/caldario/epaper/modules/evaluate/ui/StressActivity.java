/*
 * Single-sentence retry screen. preCreate reads the sentence list, the caller's sentence index and
 * the module or download info. loadData puts the evaluator in retry and stress mode, loads prior
 * answers from INTENT_FLAG_SENT_AN and starts at index 0. Once the evaluator's index reaches the
 * sentence count, onSentenceIndexChanged returns the index and answer list with result code 1000
 * and finishes. Back simply finishes.
 */
package com.caldario.epaper.modules.evaluate.ui;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.evaluate.bean.SentenceAnswerBean;
import com.caldario.epaper.util.download.DownLoadInfo;

import java.util.ArrayList;

/**
 * 句子重点
 * 
 * 
 */
public class StressActivity extends SentenceRepeatActivity {
	/**
	 * Holds the final answer as it was loaded, used when the list is returned.
	 */
	private SentenceAnswerBean lastAnswer;
	ArrayList<SentenceAnswerBean> sentenceAnswers;
	int type2;
	int sentenceIndex;

	@Override
	protected void preCreate() {
		Intent intent = getIntent();
		sentences = (ArrayList) intent
				.getSerializableExtra("INTENT_FLAG_SENTENCES_LIST");
		type2 = intent.getIntExtra("INTENT_FLAG_TYPE",
				1);
		sentenceIndex = intent.getIntExtra(
				"INTENT_FLAG_SENT_INDEX", 0);
		position = intent
				.getIntExtra("INTENT_FLAG_POSITION", 0);
		module = (Module) intent
				.getSerializableExtra("INTENT_FLAG_OBJ");
		downloadInfo = (DownLoadInfo) intent.getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
		// downloadInfo must be present. Type 1 takes the name from it; otherwise module's resource
		// list at position supplies it.
		if(downloadInfo.getType() == 1){
			resourceName = downloadInfo.getResourceName();
		}else{
			resourceName = module.getResourceList().get(position).getResourceName();	
		}
		
	}

	@Override
	protected void findViews() {
		super.findViews();
		topView.setVisibility(View.VISIBLE);

	}

	@Override
	protected void confirmBack() {
		finish();
	}

	@Override
	protected void loadData() {
		initSpeechSdk();
		playAllText.setVisibility(View.GONE);
		evaluator.setRetrying(true);
		speechView.setStress(true);
		if (type2 != 21) {
			evaluator.setAnswers(sentenceAnswers);
		}
		// 时间
		onSentencesReady(null);
		// The extra must be a non-null list, since size() is called on it right away.
		sentenceAnswers = (ArrayList<SentenceAnswerBean>) getIntent()
				.getSerializableExtra("INTENT_FLAG_SENT_AN");
		if (sentenceAnswers.size() > 0) {
			// 最后一个
			lastAnswer = (SentenceAnswerBean) sentenceAnswers
					.get(sentenceAnswers.size() - 1);
		}

		evaluator.setAnswers(sentenceAnswers);
		// Always starts from the first answer, whatever sentenceIndex the caller sent.
		evaluator.setCurrentIndex(0);
		advanceSentence();

	}

	@Override
	protected void onSentencesReady(String pinyin) {
		// Progress is always shown as 0 of 1 on this screen.
		updateProgress(0, 1);
		evaluateSentence(pinyin);
	}

	@Override
	protected void onDestroy() {
		// Clears the evaluator before the superclass teardown runs.
		evaluator = null;
		super.onDestroy();
	}

	@Override
	protected void advanceSentence() {
		// Reaching the end of the list sends the result back; otherwise the current sentence is
		// marked as timed out.
		if (evaluator.getCurrentIndex() >= sentences.size()) {
			onSentenceIndexChanged(0, 0);
		} else {
			markTimeOut();
		}
	}

	@Override
	protected boolean isSaveAnswers() {
		return !super.isSaveAnswers();
	}

	@Override
	public void onSentenceIndexChanged(int sentenceReadStreamId,
			int thisReadTimes) {
		Intent intent = new Intent();
		intent.putExtra("INTENT_FLAG_SENT_INDEX",
				sentenceIndex);
		// Writes lastAnswer's count time and read times onto the final entry before the list goes
		// back to the caller.
		if (sentenceAnswers.size() > 0 && lastAnswer != null) {
			sentenceAnswers.get(sentenceAnswers.size() - 1).setCountTime(
					lastAnswer.getCountTime());
			sentenceAnswers.get(sentenceAnswers.size() - 1).setReadTimes(
					lastAnswer.getReadTimes());

		}
		intent.putExtra("INTENT_FLAG_SENT_AN", sentenceAnswers);
		// The caller receives result code 1000 together with the unchanged sentence index.
		setResult(1000, intent);
		finish();
	}

	@Override
	public void onScoreClick(View instance, RelativeLayout rl) {

	}

	@Override
	public void onPlayClick(View instance, RelativeLayout rl) {

	}

	@Override
	protected boolean isBackInterceptEnabled() {
		return !super.isBackInterceptEnabled();
	}

}
