/*
 * Drives one page of a timed listen-and-speak exercise as a state machine held in state.
 * startConversation may first play a start cue, then the big stem audio, then walks
 * resourceDetail's questions in order. Each question gets a look countdown, its audio played a set
 * number of times, a ready countdown, a start-answer cue, an answer countdown and an end cue.
 * Audio-end callbacks and one-second handler messages advance the states: message 2 drives
 * countdowns and message 3 the elapsed timer, while clicks cut a phase short. After the last
 * question it returns the answers for the next page, or plays the end cue and submits. Display is
 * left to subclass hooks.
 */
package com.caldario.epaper.modules.epaper.ui.newlistenspeak.shortcoversation.fragment;

import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.Attachments;
import com.caldario.epaper.modules.epaper.bean.ModuleSet;
import com.caldario.epaper.modules.epaper.bean.OptionDetail;
import com.caldario.epaper.modules.epaper.bean.QuestionRule;
import com.caldario.epaper.modules.epaper.bean.Questions;
import com.caldario.epaper.modules.epaper.bean.ResourceDetail;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.libs.audio.play.AudioPlayer;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWSys;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class ListenSpeakFragment extends BaseListenSpeakFragment {

	/**
	 * Current phase; every audio-end callback and every countdown expiry is dispatched on it.
	 */
	private ListenSpeakUtil.State state;
	/**
	 * Seconds counted in the current countdown, passed to showTip; during the small stem it holds
	 * the total reported by the player instead.
	 */
	private int playedSeconds;
	/**
	 * Private and never reassigned, so showQuestionNumber receives 0 while the big stem plays.
	 */
	private int initialDelay = 0;
	/**
	 * Zero-based index into resourceDetail.getQuestions() of the current small question; it is
	 * shown to the user as questionIndex + 1.
	 */
	private int questionIndex;
	/**
	 * Seconds since the big stem began, advanced once a second by message 3.
	 */
	protected int elapsedSeconds;
	/**
	 * Seconds left in the running look, ready or answer countdown.
	 */
	private int countdown = 0;
	/**
	 * Plays of the question audio still owed; decremented each time the small stem audio stops.
	 */
	private int remainingRepeats;
	/**
	 * Lengths of the last look and ready phases; when a phase ends, a nonzero value marks the
	 * matching tip as seen in shared preferences.
	 */
	private int lookTime = 0;
	protected int readyTime = 0;
	protected boolean awaitingAnswer = false;
	protected ArrayList<Boolean> sentFlags = new ArrayList<Boolean>();
	protected String sessionId = UUID.randomUUID().toString();
	protected boolean replaying = false;

	/**
	 * Must run after onActivityCreated, since it reads resourceDetail and autoPlay copied there.
	 * Questions are first prepared without a question list; onBigStemOver prepares them again with
	 * the list.
	 */
	protected void startConversation(View rootView) {
		bindListeners(rootView);

		ModuleSet moduleSet = resourceDetail.getTemplateSettings();
		// 准备好题目
		prepareQuestions(moduleSet, null);
		if (autoPlay) {
			// 播放流程开始音频
			state = ListenSpeakUtil.State.START;
			AudioPlayer.getInstance().play(
					ListenSpeakUtil.ExamStatusIds.startExamId, activity, null);
		} else {// 直接开始大题干展示
			startBigStem(resourceDetail);
		}
	}

	@Override
	protected void onClickAction() {
		// During the big stem a click stops the audio and moves on to the first small question, as
		// the stem's end would. In any other state the countdown is cancelled and the state
		// ends at once. awaitingAnswer makes ANSWER skip the end audio.
		switch (state) {
		case BIG_QUESTION_STEM:
			AudioPlayer.getInstance().stop();
			onBigStemOver(resourceDetail);
			break;

		default:
			removeMessage(2, handler);
			awaitingAnswer = true;
			onStateFinished(state);
			break;
		}
	}

	@Override
	protected void onMessage(int what) {
		switch (what) {
		case 2:
			// Trace for a look time of 3: the first message, sent at once, takes countdown to 2
			// and shows it, and the next two show 1 and 0 a second apart. The fourth message finds
			// 0 and ends the phase three seconds after it began.
			if (countdown > 0) {
				countdown--;
				playedSeconds++;

				// Drops any duplicate tick so a single message 2 stays pending.
				handler.removeMessages(2);

				int res = -1;
				switch (state) {
				case READY_SMALL_QUESTION:
					res = AppResources.StringRes.ready_read;
					break;
				case ANSWER:
					res = AppResources.StringRes.answer_question;
					break;
				case LOOK_SMALL_QUESTION:
					res = AppResources.StringRes.look_question;
					break;
				default:
					break;
				}
				// Only the look, ready and answer states reschedule; in any other state the tick
				// chain stops here without ending the phase.
				if (res > 0) {
					handler.sendEmptyMessageDelayed(2, 1000);
					SpannableString spannableString = new SpannableString(
							getString(AppResources.StringRes.tip_timer2, getString(res),
									String.valueOf(countdown)));
					// Colours the text after the first 余; if that character is absent, indexOf
					// gives -1 and the whole text is coloured.
					spannableString.setSpan(
							new ForegroundColorSpan(getResources().getColor(
									AppResources.ColorRes.color_light_green)),
							spannableString.toString().indexOf("余") + 1,
							spannableString.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					// The answer countdown uses tip type 4, the look and ready countdowns use 2.
					int tipType = 2;
					if (res == AppResources.StringRes.answer_question) {
						tipType = 4;
					}
					boolean isLastQuestion = false;
					if (activity != null
							&& res == AppResources.StringRes.answer_question) {// 是否是最后一题
						isLastQuestion = activity.isLastQuestion(
								resourceDetail, questionIndex);
					}
					// 显示倒计时
					showTip(spannableString, playedSeconds, true, tipType,
							state, isLastQuestion);
					return;
				}
			} else {// 倒计时结束
				removeMessage(2, handler);
				// Natural expiry clears awaitingAnswer, so a finished ANSWER phase plays the end
				// cue rather than jumping straight to the next question.
				awaitingAnswer = false;
				try {
					onStateFinished(state);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
			break;

		case 3:
			// Self-rescheduling one-second tick; it keeps running until message 3 is removed from
			// the queue, at the last question or in stopAll.
			elapsedSeconds++;
			removeMessage(3, handler);
			if (elapsedSeconds > 0) {
				handler.sendEmptyMessageDelayed(3, 1000);
			}
			break;
		}
	}

	/**
	 * 音频播放结束
	 */
	@Override
	protected void onPlayStop(Object object) {
		CWLog.d(logTag, "播放结束，status=" + state + "----infoRetail");

		// Every audio end clears the busy flag before the state decides what comes next.
		setBusy(false, 4);
		switch (state) {
		case BIG_QUESTION_STEM:
			CWLog.d("BIG_QUESTION_STEM:", "结束！！！");
			// 大题干播放结束
			CWSys.setSharedBoolean("SHARE_KEY_LSW_TIPS_PLAY"
					+ activity.getUserInfoBase().getUserId(), true);
			onBigStemOver(resourceDetail);
			break;

		case ANSWER:
			Log.d(logTag, "#########允许开始答题########");
			// The answer countdown starts only after the start-answer cue ends, using the rule's
			// answer time in seconds.
			countdown = resourceDetail.getTemplateSettings()
					.getListeningAndSpeakingRule().getAnswerTime();
			showCountdownSeconds(countdown);
			startCountdown();
			break;

		case START:
			startBigStem(resourceDetail);
			break;

		case END_AUDIO:
			nextQuestion(resourceDetail);
			break;

		case END:
			CWLog.d(logTag, "END-提交答案");
			submitAnswers();
			break;

		case SMALL_QUESTION_STEM:
			hideTip();
			// Example with audioViews 2: the first stop leaves 1, so message 101 goes to the
			// activity's handler with this audio two seconds later. The second stop leaves 0 and
			// the ready countdown starts. With 0 or 1, the first stop goes straight to ready.
			remainingRepeats--;
			if (remainingRepeats > 0) {
				replaying = true;
				showOptions = false;
				Message message = new Message();
				message.what = 101;
				message.obj = object;
				activity.handler.sendMessageDelayed(message, 2 * 1000);
			} else {
				replaying = false;
				playedSeconds = 0;
				remainingRepeats = 0;
				if (state == ListenSpeakUtil.State.SMALL_QUESTION_STEM) {
					// 开始倒计时
					startReadyPhase(resourceDetail.getTemplateSettings()
							.getListeningAndSpeakingRule().getReadyTime(), true);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 音频播放进度
	 */
	@Override
	protected void onPlayProgress(long progress, long total) {
		switch (state) {
		case BIG_QUESTION_STEM:
			// The cast binds before the division, so this is (progress - total) as an int, divided
			// by 1000 and truncated toward zero.
			int totalSeconds = (int) (progress - total) / 1000;
			SpannableString spannableString = new SpannableString(
					getString(AppResources.StringRes.tip_timer2, getString(replaying ? AppResources.StringRes.tip_play_again
							: AppResources.StringRes.tip_play), totalSeconds + ""));
			spannableString.setSpan(
					new ForegroundColorSpan(getResources().getColor(
							AppResources.ColorRes.color_light_green)), spannableString
							.toString().indexOf("余") + 1, spannableString
							.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			showTip(spannableString, playedSeconds, true, 3, state, false);
			break;
		case SMALL_QUESTION_STEM:
			// The player's total is kept as playedSeconds and progress goes straight to
			// showCountdownSeconds; the text tip appears only while activity.canPlay is set.
			playedSeconds = (int) total;

			int restTime = (int) progress;
			showCountdownSeconds(restTime);
			if (activity.canPlay) {
				int totalTime = (int) (progress - total) / 1000;
				SpannableString spannable = new SpannableString(
						getString(AppResources.StringRes.tip_timer2, getString(replaying ? AppResources.StringRes.tip_play_again
								: AppResources.StringRes.tip_play), totalTime + ""));
				spannable.setSpan(
						new ForegroundColorSpan(getResources().getColor(
								AppResources.ColorRes.color_light_green)), spannable
								.toString().indexOf("余") + 1, spannable
								.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				showTip(spannable, playedSeconds, false, -1, state, false);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onPlayError(int eType, Object object) {

	}

	/**
	 * 展示播放进度
	 */
	protected abstract void showPlayProgress(int type);

	/**
	 * 展示倒计时时间
	 */
	protected abstract void showCountdownSeconds(int times);

	/**
	 * 答案提示信息
	 */
	protected abstract void showAnswerPanel(int id, boolean visibility,
			int result);

	/**
	 * 提示信息
	 */
	protected abstract void showTip(CharSequence text, int type,
			boolean disableButton, int disableType, ListenSpeakUtil.State tipState,
			boolean isLastQuestion);

	/**
	 * 设置计时模式
	 */
	protected abstract void setTimerMode(int timerType);

	/**
	 * 提示信息消失
	 */
	protected abstract void hideTip();

	/**
	 * 显示大小题数
	 */
	protected abstract void showQuestionNumber(int number);

	/**
	 * 是否正在播放音频
	 */
	protected abstract void setBusy(boolean value, int type);

	private void startTimer() {
		// Each tick removes pending copies before rescheduling, so sending this again does not
		// start a second chain.
		handler.sendEmptyMessage(3);
	}

	protected void startCountdown() {
		// Removing first keeps a single tick chain, so calling this twice does not double the
		// rate.
		removeMessage(2, handler);
		handler.sendEmptyMessage(2);
	}

	private void startBigStem(ResourceDetail infoRetail) {
		startTimer();
		state = ListenSpeakUtil.State.BIG_QUESTION_STEM;
		logState();
		if (infoRetail != null) {
			ModuleSet moduleSet = infoRetail.getTemplateSettings();
			// With playStemAudio off, the stem is skipped and the first question starts at once.
			if (activity != null && activity.playStemAudio) {// 是否播放大题干
				showQuestionNumber(initialDelay);
				AudioPlayer.getInstance().play(
						EpaperPathUtils.getFileUrl(moduleSet.getAudioUrl()));
				showPlayProgress(1);// 显示播放进度
				CWLog.d("isReadBigQuestionStem:", "结束！！！");
			} else {
				CWLog.d("isReadBigQuestionStem else:", "结束！！！");
				onBigStemOver(infoRetail);
			}
		}
	}

	/**
	 * 大题干播放结束
	 */

	private void onBigStemOver(ResourceDetail infoRetail) {
		// Reached when the stem audio ends, on a click during the stem, or directly when stem
		// audio is off; it restarts at question 0 with the full question list prepared.
		Questions question = null;
		remainingRepeats = 0;
		questionIndex = 0;
		CWLog.d("onBigStemPlayOver:", "结束！！！");
		prepareQuestions(infoRetail.getTemplateSettings(),
				infoRetail.getQuestions());
		showQuestionNumber(questionIndex + 1);
		if (infoRetail.getQuestions() != null
				&& questionIndex < infoRetail.getQuestions().size()) {
			question = infoRetail.getQuestions().get(questionIndex);
		}
		startSmallQuestion(infoRetail, question, false);
	}

	/**
	 * 小题开始
	 * 
	 * @param readStem
	 *            是否读题干
	 */
	private void startSmallQuestion(ResourceDetail infoRetail,
			Questions question, boolean readStem) {
		// Without readStem the question only begins its look countdown; with it, the trunk's
		// attachments are played.
		state = readStem ? ListenSpeakUtil.State.SMALL_QUESTION_STEM
				: ListenSpeakUtil.State.LOOK_SMALL_QUESTION;
		OptionDetail optionDetail = question.getTrunk();
		int curPoint = 0;
		QuestionRule rule = infoRetail.getTemplateSettings()
				.getListeningAndSpeakingRule();
		if (rule != null) {
			// Look time stays 0 without a rule, and a zero countdown ends on its first tick.
			curPoint = rule.getLookTime();
		}

		if (readStem) {
			// rule.getAudioViews() is the number of times the question audio is played.
			playAttachments(optionDetail, rule.getAudioViews(), curPoint,
					rule.getReadyTime(), readStem, true);
		} else {
			startLookPhase(curPoint);
		}
	}

	/**
	 * 阅读题目阶段
	 */
	private void startLookPhase(int number) {
		// Does not set state; callers set LOOK_SMALL_QUESTION before calling.
		remainingRepeats = 0;
		playedSeconds = 0;
		countdown = number;
		lookTime = number;
		logState();
		showCountdownSeconds(countdown);
		removeMessage(2, handler);
		handler.sendEmptyMessage(2);
	}

	private void playQuestionAudio(int repeats, List<String> urls) {
		remainingRepeats = repeats;
		showPlayProgress(1);
		replaying = false;
		// Only the first URL is played; further plays are requested from the activity in
		// onPlayStop rather than looped here.
		AudioPlayer.getInstance().play(urls.get(0));
		showQuestionNumber(questionIndex + 1);
	}

	private void onStateFinished(ListenSpeakUtil.State state) {
		// The parameter shadows the field: the switch uses the state that finished, and this.state
		// is assigned explicitly below.
		countdown = 0;
		playedSeconds = 0;
		hideTip();
		List<Questions> questions = resourceDetail.getQuestions();
		setTimerMode(4);

		switch (state) {
		case LOOK_SMALL_QUESTION:
			if (lookTime > 0) {
				CWSys.setSharedBoolean(
						"SHARE_KEY_LSW_TIPS_READ"
								+ activity.getUserInfoBase().getUserId(),
						true);
			}
			Questions infoQuestions = questions.get(questionIndex);
			CWLog.d(logTag, "------小题阅读结束-------infoRetail-------");
			// After the look phase, the same question moves on to playing its stem.
			startSmallQuestion(resourceDetail, infoQuestions, true);
			break;
		case READY_SMALL_QUESTION:
			Log.d("bottomview", "############小题准备倒计时结束 ############mReadyTime##"
					+ readyTime);
			if (readyTime > 0) {
				CWSys.setSharedBoolean(
						"SHARE_KEY_LSW_TIPS_PREPARE"
								+ activity.getUserInfoBase().getUserId(),
						true);
			}
			startAnswerPhase();
			break;
		case ANSWER:// 答题结束后，播放结束音频
			CWSys.setSharedBoolean(
					"SHARE_KEY_LSW_TIPS_ANSWER"
							+ activity.getUserInfoBase().getUserId(), true);
			showAnswerPanel(0, false, -1);
			if (awaitingAnswer) {// 小题答题结束后，继续下一题
				awaitingAnswer = false;
				nextQuestion(resourceDetail);
			} else {
				this.state = ListenSpeakUtil.State.END_AUDIO;
				AudioPlayer.getInstance().play(
						ListenSpeakUtil.ExamStatusIds.endAnswerId, context, null);
			}
			break;
		default:
			break;
		}
	}

	private void startReadyPhase(int screen, boolean smallQuestion) {
		remainingRepeats = 0;
		// Every caller in this file passes true, so the ready phase here is always
		// READY_SMALL_QUESTION.
		state = smallQuestion ? ListenSpeakUtil.State.READY_SMALL_QUESTION
				: ListenSpeakUtil.State.READY_CHILD_QUESTION;
		logState();
		countdown = screen;
		readyTime = screen;
		playedSeconds = 0;
		showCountdownSeconds(countdown);
		removeMessage(2, handler);
		handler.sendEmptyMessage(2);
	}

	/**
	 * 下一题
	 */
	private void nextQuestion(ResourceDetail infoRetail) {
		Log.d(logTag, "#########切题 关闭选择题可答题#########");
		if (!activity.isFinishing()) {
			List<Questions> reportQuestions = infoRetail.getQuestions();
			// Advances while a later question exists. A question whose type is not an audio type
			// is skipped with a toast by recursing, so a run of such questions is passed over one
			// by one.
			if (reportQuestions != null
					&& questionIndex < reportQuestions.size() - 1) {
				questionIndex++;
				showQuestionNumber(questionIndex + 1);
				Questions question = reportQuestions.get(questionIndex);
				if (ListenSpeakUtil.isAudioQuestionType(question.getType())) {
					ModuleSet moduleSet = infoRetail.getTemplateSettings();
					int curPoint = moduleSet.getListeningAndSpeakingRule()
							.getLookTime();
					state = ListenSpeakUtil.State.LOOK_SMALL_QUESTION;
					startLookPhase(curPoint);
				} else {
					activity.showToastError(AppResources.StringRes.question_type_not_exist);
					nextQuestion(infoRetail);
				}
			} else {// 下一个大题
				// Mode 3 hands back the next page number straight away, without the end cue.
				if (listType == 3) {
					activity.finishWithResult(answers, pageIndex + 1, false,
							false, true);
				} else {
					if (!activity.isFinishing()) {
						handler.removeMessages(3);// 关闭计时器
						// Example: with pageCount 3, page index 2 is last, so the end-of-exam cue
						// plays and its end triggers submitAnswers. Pages 0 and 1 hand back
						// pageIndex + 1 directly.
						if (pageIndex == pageCount - 1) {
							state = ListenSpeakUtil.State.END;
							AudioPlayer.getInstance().play(
									ListenSpeakUtil.ExamStatusIds.endExamId,
									context, null);
						} else {
							activity.finishWithResult(answers, pageIndex + 1,
									false, false, true);
						}
					}

				}
			}
		}
	}

	private void startAnswerPhase() {
		try {
			state = ListenSpeakUtil.State.ANSWER;
			logState();
			// The answer countdown begins when this cue finishes, in onPlayStop.
			AudioPlayer.getInstance().play(
					ListenSpeakUtil.ExamStatusIds.startAnswerId, context, null);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	private void playAttachments(OptionDetail detail, int repeats,
			int curPoint, int readyTime, boolean showCountDown,
			boolean dontMoveOnIfEmpty) {
		List<Attachments> list = detail.getAttachments();
		List<String> circleAudioUrl = new ArrayList<String>();
		// With no attachments the question goes straight to its ready countdown, since every
		// caller passes showCountDown true.
		if (list == null || list.isEmpty()) {
			if (showCountDown) {
				startReadyPhase(readyTime, dontMoveOnIfEmpty);
			} else {
				startLookPhase(curPoint);
			}
			return;
		}
		List<String> readAttachments = new ArrayList<String>();
		for (int j = 0; j < list.size(); j++) {
			Attachments backlistener = list.get(j);
			if (backlistener == null) {
				continue;
			}
			String data = backlistener.getUrl();
			if (TextUtils.isEmpty(data)) {
				continue;
			}
			int fileType = backlistener.getFileType();
			// Only file type 2 entries feed playback; null entries, empty URLs and other types are
			// not played.
			switch (fileType) {
			case 1:
				readAttachments.add(EpaperPathUtils.getFileUrl(data));
				break;
			case 2:
				circleAudioUrl.add(EpaperPathUtils.getFileUrl(data));
				break;
			default:
				break;
			}
		}

		if (!circleAudioUrl.isEmpty()) {
			playQuestionAudio(repeats, circleAudioUrl);
			return;
		}

		startReadyPhase(readyTime, dontMoveOnIfEmpty);
	}

	private void submitAnswers() {
		// finished swallows the message 3 that stopAll posts, and skipNextStop drops the next stop
		// report, so nothing restarts the flow after submission.
		finished = true;
		skipNextStop = true;
		stopAll(activity.handler);
		activity.finishWithResult(answers, pageIndex + 1, false, false, true);
	}

	private void stopAll(Handler handler) {
		// Clears both the fragment's and the activity's queues, then stops the shared player.
		activity.canPlay = true;
		if (this.handler != null) {
			this.handler.removeCallbacksAndMessages(null);
			this.handler.sendEmptyMessage(3);
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		AudioPlayer.getInstance().stop();
	}

	/**
	 * 移除消息队列
	 */
	@Override
	protected void removeMessage(int messageId, Handler handler) {
		if (handler.hasMessages(messageId)) {
			handler.removeMessages(messageId);
		}
	}

	private void logState() {
		CWLog.d(logTag, "state：" + state);
	}

	/**
	 * 准备题目
	 */
	protected abstract void prepareQuestions(ModuleSet moduleSet,
			List<Questions> details);

}
