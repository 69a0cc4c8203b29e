/*
 * Holds the shared behaviour of the listen-and-speak conversation screens. preCreate copies the
 * intent extras: title, question resource, mode, position and saved answers. initEvent registers a
 * home-key monitor, a call-state listener and back handling, and in mode 1 a question-picker
 * button; onDestroy unregisters the first two. Every way out reports to the caller through
 * setResult. finishWithResult returns the answers, the next big index and flags naming the control
 * that ended the screen; a home press or a ringing phone returns INTENT_FLAG_HONE_STATUS 1; mode 3
 * backs out with RESULT_CANCELED. The handler plays queued audio for message 101 and hides the
 * slide-down tip for hideTipWhat.
 */
package com.caldario.epaper.modules.epaper.ui.newlistenspeak;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.bean.Questions;
import com.caldario.epaper.modules.epaper.bean.ResourceDetail;
import com.caldario.epaper.modules.epaper.ui.QuestionPickerDialog;
import com.caldario.epaper.modules.epaper.util.HomeKeyMonitor;
import com.caldario.epaper.util.ScreenUtils;
import com.caldario.libs.audio.play.AudioPlayer;
import com.caldario.libs.utils.CWSys;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.widget.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class BaseConversationActivity extends BaseActivity {

	/**
	 * Message code the handler treats as "hide the continue tip". It is sent 3000 ms after the tip
	 * appears.
	 */
	protected final int hideTipWhat = 107;
	protected TextView continueTips;
	protected String title;
	public boolean isPlayStart;
	/** 是否显示提示信息 */
	protected boolean showIntro;
	/**
	 * curNo当前试题序号
	 * totalNum答题总数
	 */
	public int curNo = 0, totalNum = 0;
	/**
	 * Both fields refer to this activity itself, for calls that need an Activity or a Context.
	 */
	public Activity activity = this;
	public Context context = this;
	private HomeKeyMonitor homeKeyMonitor;
	private CallStateListener callStateListener;

	/**
	 * Answers returned by getAnswers and sent back by finishWithResult. The list starts empty and
	 * is separate from savedAnswers, which comes from the intent.
	 */
	public ArrayList<LswAnswer> answers = new ArrayList<LswAnswer>();

	/**
	 * Defaults to 0 when the extra is missing. Mode 3 leaves on back without a prompt and skips
	 * the totalNum check in isLastQuestion; mode 1 adds the question-picker button.
	 */
	public int listenMode;

	@Override
	protected void preCreate() {
		super.preCreate();
		Intent intent = getIntent();
		// Missing extras leave the defaults: 0 for numbers, false for flags and null for the
		// serialized objects and strings.
		if (intent != null) {
			title = getIntent().getStringExtra("INTENT_FLAG_TITLE");
			doRecords = (List<Boolean>) intent
					.getSerializableExtra("INTENT_FLAG_DO_RECORDS");
			resourceDetail = (ResourceDetail) intent
					.getSerializableExtra("INTENT_FLAG_QUE_ITEM");
			listenMode = intent.getIntExtra("INTENT_FLAG_LISTEN_MODE", 0);
			curNo = intent.getIntExtra("INTENT_FLAG_CUR_NO", 0);
			showIntro = intent.getBooleanExtra("INTENT_FLAG_IS_SHOW", false);
			isPlayStart = intent.getBooleanExtra(
					"INTENT_FLAG_IS_PLAY_STAET", false);
			totalNum = intent.getIntExtra("INTENT_FLAG_TOTAL_NUM", 0);
			savedAnswers = (ArrayList<LswAnswer>) intent
					.getSerializableExtra("INTENT_FLAG_LISTEN_SPEAK_ANSWERS");
			uuid = intent.getStringExtra("INTENT_FLAG_UUID");
		}
	}

	@Override
	protected int setView() {
		return 0;
	}

	@Override
	protected void findViews() {
		continueTips = (TextView) findViewById(AppResources.IdRes.tx_record_continue_tips);
	}

	@Override
	protected void initEvent() {
		initHomeKeyMonitor();
		// 检测电话状态
		listenToPhoneState();

		setGoBackListener(new GoBackListener() {
			@Override
			public void goBack() {
				handleBack();
			}
		});
		setupRightButton();
	}

	@Override
	protected void init() {
		setTitleText(title);
		showContinueTips(showIntro);
		// The stem-audio preference is stored per user id and defaults to true when it was never
		// saved.
		playStemAudio = CWSys.getSharedBoolean("SHARE_KEY_IS_PLAY_STEM_AUDIO"
				+ getUserInfoBase().getUserId(), true);
	}

	@Override
	protected void loadData() {

	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the home-key watch and ends call-state callbacks with LISTEN_NONE, so neither can
		// call finish once the screen is destroyed.
		if (homeKeyMonitor != null) {
			homeKeyMonitor.stopWatch();
		}
		if (callStateListener != null) {
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(
					callStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	protected ArrayList<LswAnswer> getAnswers() {
		return answers;
	}

	/**
	 * Sets resultSet, stops any audio and returns RESULT_OK with the answers and the index of the
	 * big question to open next. Three flags tell the caller whether the back dialog, the
	 * complete/next control or a finished question ended the screen.
	 */
	public void finishWithResult(ArrayList<LswAnswer> answers,
			int nextBigIndex, boolean fromBackButton, boolean fromCompleteButton,
			boolean fromCompletedQuestion) {
		resultSet = true;
		AudioPlayer.getInstance().stop();
		Intent intent = new Intent();
		intent.putExtra(
				"INTENT_FLAG_LISTEN_SPEAK_ANSWERS",
				answers);
		intent.putExtra(
				"INTENT_FLAG_LISTEN_SPEAK_NEXT_BIGINDEX",
				nextBigIndex);
		intent.putExtra(
				"INTENT_FLAG_FROM_BACK_BUTTON",
				fromBackButton);
		intent.putExtra(
				"INTENT_FLAG_FROM_COMPLETED_BUTTON",
				fromCompleteButton);
		intent.putExtra(
				"INTENT_FLAG_FROM_COMPLETED_QUESTION",
				fromCompletedQuestion);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	protected void handleBack() {
		// Mode 3 leaves at once with RESULT_CANCELED and no answers; every other mode asks first.
		if (listenMode == 3) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			showConfirmBackDialog();
		}
	}

	private void setupRightButton() {
		// Only mode 1 gets the switch-question button; other modes keep the default right button.
		if (listenMode == 1) {
			setRightBtnBG(AppResources.DrawableRes.nav_switch_question);
			setRightBtnListener(new RepeatClickListener() {
				@Override
				public void avertRepeatOnClick(View v) {
					// The picker is built from doRecords, stretched to the full screen width and
					// anchored at the bottom; a touch outside or back cancels it.
					QuestionPickerDialog selectQuestionDialog = new QuestionPickerDialog(
							BaseConversationActivity.this, doRecords);
					selectQuestionDialog.getWindow().setGravity(Gravity.BOTTOM);
					WindowManager.LayoutParams layoutParams = selectQuestionDialog
							.getWindow().getAttributes();
					layoutParams.width = ScreenUtils
							.getScreenWidth(getApplicationContext());
					selectQuestionDialog.getWindow().setAttributes(
							layoutParams);
					selectQuestionDialog.setCanceledOnTouchOutside(true);
					selectQuestionDialog.setCancelable(true);
					selectQuestionDialog
							.setOnQuestionPickListener(new QuestionPickerDialog.OnQuestionPickListener() {
								@Override
								public void onQuestionPicked(int position, boolean isNextButton) {
									// Picking the question already shown does nothing, while the
									// next button always finishes. Example: with curNo 2, pressing
									// next returns nextBigIndex 3 with fromCompleteButton true,
									// and picking 5 returns 5 with all flags false.
									if (isNextButton
											|| position != curNo) {
										if (isNextButton) {
											int nextBigIndex = curNo + 1;
											finishWithResult(getAnswers(),
													nextBigIndex, false, true,
													false);
										} else {
											finishWithResult(getAnswers(),
													position, false, false,
													false);
										}
									}
								}
							});
					selectQuestionDialog.show();
				}
			});
		}
	}

	/** 退出对话框 */
	protected void showConfirmBackDialog() {
		CustomDialog commDialog = new CustomDialog(this);
		commDialog.setMessage(AppResources.StringRes.confirm_back_work);
		// The positive slot has the cancel label and no listener, so it only closes the dialog.
		// The negative OK button finishes with curNo and fromBackButton true.
		commDialog.setPositiveButton(android.R.string.cancel, null)
				.setNegativeButton(AppResources.StringRes.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								finishWithResult(getAnswers(), curNo, true, false,
										false);
							}
						}).show();
	}

	/** 设置拨打电话状态监听 */
	protected void listenToPhoneState() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		callStateListener = new CallStateListener();
		telMgr.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/** 拨打电话监听 */
	protected class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Only RINGING ends the screen, with RESULT_OK and INTENT_FLAG_HONE_STATUS 1, the same
			// result as a home press. Other states go straight to the superclass.
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				Intent intent = new Intent();
				intent.putExtra("INTENT_FLAG_HONE_STATUS", 1);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}

	/** 初始化Home键监听 */
	protected void initHomeKeyMonitor() {
		homeKeyMonitor = new HomeKeyMonitor(this);
		homeKeyMonitor.setHomeKeyListener(new HomeKeyMonitor.HomeKeyListener() {
			@Override
			public void onHomePressed() {
				Intent intent = new Intent();
				// A short home press ends the screen with the same status extra as an incoming
				// call; a long press is ignored.
				intent.putExtra("INTENT_FLAG_HONE_STATUS", 1);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}

			@Override
			public void onHomeLongPressed() {
			}
		});
		// The watch started here is stopped in onDestroy.
		homeKeyMonitor.startWatch();
	}

	private void showContinueTips(boolean isShow) {
		// Does nothing when showIntro is false or the layout has no tip view.
		if (continueTips != null && isShow) {
			Animation slide_down = AnimationUtils.loadAnimation(context,
					AppResources.AnimRes.slide_down2);
			continueTips.startAnimation(slide_down);
			continueTips.setVisibility(View.VISIBLE);
			// The delayed hideTipWhat message plays the slide-up animation and sets the view GONE
			// when it ends.
			handler.sendEmptyMessageDelayed(hideTipWhat, 3000);
		}
	}

	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Re-enables playback, then plays the path in msg.obj only when it is non-empty; a
			// null or empty obj just resets canPlay.
			case 101:
				canPlay = true;
				if (msg.obj != null && !TextUtils.isEmpty(msg.obj.toString())) {
					AudioPlayer.getInstance().play(msg.obj.toString());
				}
				break;
			case hideTipWhat:
				Animation slide_up = AnimationUtils.loadAnimation(context,
						AppResources.AnimRes.slide_up2);
				slide_up.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						continueTips.setVisibility(View.GONE);
					}
				});
				continueTips.startAnimation(slide_up);
				break;
			}
			// Returning true marks every message as handled, including codes this switch does not
			// list.
			return true;
		}
	});
	public boolean canPlay = true;
	public List<Boolean> doRecords;
	public ResourceDetail resourceDetail;
	/**
	 * Set by finishWithResult just before the activity finishes.
	 */
	public boolean resultSet = false;
	public ArrayList<LswAnswer> savedAnswers = null;
	public String uuid;
	public boolean playStemAudio = true;

	/**
	 * Returns true when bigIndex is at or past the last index of the resource's questions; outside
	 * mode 3, curNo must also be the last of totalNum. Example: with 3 questions and bigIndex 2,
	 * mode 3 gives true, but mode 1 with totalNum 5 gives true only when curNo is 4. Null
	 * questions give false.
	 */
	public boolean isLastQuestion(ResourceDetail resourceDetail, int bigIndex) {
		List<Questions> questions = resourceDetail.getQuestions();
		boolean isLastQuestion = false;
		if (questions != null) {
			if (bigIndex < questions.size() - 1) {
				isLastQuestion = false;
				int leafIndex = bigIndex + 1;
			} else {
				isLastQuestion = true;
			}
			if (listenMode != 3 && isLastQuestion) {
				if (curNo == totalNum - 1) {
					isLastQuestion = true;
				} else {
					isLastQuestion = false;
				}
			}
		}
		return isLastQuestion;
	}
}
