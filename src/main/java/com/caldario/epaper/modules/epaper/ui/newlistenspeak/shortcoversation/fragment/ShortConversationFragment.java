/*
 * Shows a short-conversation listening exercise as a vertical list of questions with a bottom
 * control bar, built on the listen-speak base fragment. onCreateView inflates the layout and
 * onViewCreated binds the bottom bar, progress and list views. onActivityCreated then pairs every
 * question of resourceDetail with an answer record in the shared answers list, sets up the list
 * adapter and starts the conversation. The remaining overrides pass base-class callbacks to the
 * adapter, the list or the bottom bar, so they need the views and adapter that this start-up
 * sequence creates.
 */
package com.caldario.epaper.modules.epaper.ui.newlistenspeak.shortcoversation.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.dbbean.AnswerContent;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.bean.ModuleSet;
import com.caldario.epaper.modules.epaper.bean.OptionInfo;
import com.caldario.epaper.modules.epaper.bean.QuestionScore;
import com.caldario.epaper.modules.epaper.bean.Questions;
import com.caldario.epaper.modules.epaper.bean.ResourceDetail;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.LsBottomView;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.shortcoversation.adapter.ConversationAdapter;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.shortcoversation.manager.ScrollSpeedLinearLayoutManger;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
import com.caldario.mobilelib.widget.ProgessBeakPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 短对话的fragment类
 *
 */
public class ShortConversationFragment extends ListenSpeakFragment {
	protected RecyclerView recyclerView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				AppResources.LayoutRes.fragment_short_conversation, container,
				false);
		return view;
	}

	protected LsBottomView bottomView;
	protected ProgessBeakPoint bottomProgress;
	protected TextView bottomNo;
	/**
	 * Created in startAnswerPhase, not at view binding; prepareQuestions and showQuestionNumber
	 * dereference it, so they must run after onActivityCreated.
	 */
	protected ConversationAdapter adapter;

	private void bindViews(View view) {
		bottomView = (LsBottomView) view
				.findViewById(AppResources.IdRes.ls_bottom_view);
		bottomProgress = (ProgessBeakPoint) view
				.findViewById(AppResources.IdRes.bottom_progress);
		bottomNo = (TextView) view.findViewById(AppResources.IdRes.bottom_no);
		recyclerView = (RecyclerView) view
				.findViewById(AppResources.IdRes.rv_short_dialogue);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Bound here because onActivityCreated, which Android calls after onViewCreated, already
		// uses recyclerView and bottomView.
		bindViews(view);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Answers are seeded before startTimer so that each question already carries its LswAnswer
		// when the conversation starts.
		resourceDetail = startBigStem(resourceDetail);
		startTimer();
	}

	private void startTimer() {
		// Runs before startConversation so the layout manager and adapter exist before any
		// question is shown.
		startAnswerPhase();

		bottomView.setOnSkipListener(clickListener);
		if (resourceDetail != null) {
			startConversation(bottomView);
		}
	}

	private ResourceDetail startBigStem(ResourceDetail resourceDetail) {
		// In list type 3 with saved wrong answers, those replace the answers list, so their
		// records are reused below instead of fresh ones; answers must be non-null here since it
		// is searched and appended to.
		if (wrongAnswers != null && wrongAnswers.size() > 0
				&& listType == 3) {
			answers = wrongAnswers;
		}
		// 将resourceDetail的每一道题的答案对象添加到answers;
		if (resourceDetail != null) {
			List<Questions> questionsList = resourceDetail.getQuestions();
			List<QuestionScore> questionScoreList = resourceDetail.getScores();
			for (Questions questions : questionsList) {
				LswAnswer answer = buildAnswer(questions, questionScoreList,
						resourceId);
				// A question whose answer is already in answers gets the existing record with the
				// same version id, replacing the blank one buildAnswer just attached; otherwise
				// the new blank record is added.
				if (!answers.contains(answer)) {
					answers.add(answer);
				} else {
					for (LswAnswer bean : answers) {
						if (bean.getVersionId()
								.equals(answer.getVersionId())) {
							questions.setLswAnswer(bean);
						}
					}
				}
			}
		}
		return resourceDetail;
	}

	private ScrollSpeedLinearLayoutManger layoutManager;

	private void startAnswerPhase() {
		layoutManager = new ScrollSpeedLinearLayoutManger(context,
				LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new ConversationAdapter(context);
		recyclerView.setAdapter(adapter);
		adapter.setOnAnswerChangeListener(new ConversationAdapter.OnAnswerChangeListener() {

			@Override
			public void onAnswerChanged(LswAnswer answer, int position) {
				// Null answers are ignored; a known answer is replaced at its index, so list order
				// is kept, and a new one is appended.
				if (answer != null) {
					if (answers.contains(answer)) {
						answers.set(answers.indexOf(answer), answer);
					} else {
						answers.add(answer);
					}
				}
			}
		});
	}

	/**
	 * Makes a blank answer record for one question, tagged with the given work id (resourceId at
	 * the call site), the question's version id and upload state 1, and attaches it to the
	 * question.
	 */
	private LswAnswer buildAnswer(Questions questions,
			List<QuestionScore> questionScoreList, String workuuid) {
		LswAnswer answer = new LswAnswer();
		answer.setWorkSaveUUid(workuuid);
		answer.setVersionId(questions.getVersionId());
		// Only type 1 questions get answer type 2; other types keep the record's default.
		if (questions.getType() == 1) {
			answer.setAnswerType(2);
		}
		answer.setIs_objective(questions.getIs_objective());
		answer.setUploadState(1);
		// The reference score comes from the entry whose question version id matches; if several
		// match, the last one wins, and with none the score stays unset.
		for (QuestionScore info : questionScoreList) {
			if (info.getQuestionVersionId().equals(questions.getVersionId())) {
				answer.setRefScore(info.getScore());
			}
		}
		List<AnswerContent> answerContents = new ArrayList<AnswerContent>();
		AnswerContent content = new AnswerContent();
		// 取标记为正确答案的选项作为参考答案
		if (questions.getOptions() != null && questions.getOptions().size() > 0) {
			// With several options flagged 1, the last one's id becomes the reference answer; with
			// none, no reference is set. The single content entry always starts with an empty
			// response.
			for (OptionInfo info : questions.getOptions()) {
				if (info.getIsAnswer() == 1) {
					content.setRefAnswer(info.getId());
				}
			}
		}
		content.setContent("");
		answerContents.add(content);
		answer.setAnswerContents(answerContents);
		// --此处默认无答案选项
		answer.setAnswer(false);
		questions.setLswAnswer(answer);
		return answer;
	}

	@Override
	protected void prepareQuestions(ModuleSet moduleSet,
			List<Questions> questions) {
		adapter.setData(moduleSet, questions);
	}

	@Override
	protected void showQuestionNumber(int position) {
		adapter.setCurrentPosition(position);
		recyclerView.smoothScrollToPosition(position);
	}

	@Override
	protected void showPlayProgress(int progress) {
		bottomView.showProgress(1);
	}

	@Override
	protected void showCountdownSeconds(int countdownSeconds) {
		bottomView.setCountdown(countdownSeconds);
	}

	@Override
	protected void showTip(CharSequence text, int textColor, boolean showTips,
			int countdownSeconds, ListenSpeakUtil.State state, boolean showBusy) {
		bottomView.showTip(text, textColor, showTips, countdownSeconds, state,
				showBusy);
	}

	@Override
	protected void hideTip() {
		bottomView.hideTip();
	}

	@Override
	protected void setTimerMode(int mode) {
		bottomView.setNextTipsVisibility(mode);
	}

	@Override
	protected void showAnswerPanel(int stateBarVisibility, boolean showBegin,
			int nextTipsVisibility) {
		bottomView.setStateBarVisibility(stateBarVisibility);
		bottomView.setAnswerPanel(showBegin, -1);
	}

	@Override
	protected void setBusy(boolean busy, int nextTipsVisibility) {
		bottomView.setPlayBtnState(busy);
		bottomView.setNextTipsVisibility(nextTipsVisibility);
	}
}
