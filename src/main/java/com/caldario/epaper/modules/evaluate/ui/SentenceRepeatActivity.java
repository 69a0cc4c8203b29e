/*
 * Runs a sentence-by-sentence repeat-and-score exercise. Intent extras locate a sentence JSON
 * resource, and answers saved under a per-work UUID key are restored into a speech play controller
 * chosen by the intent type. The sentence list is then loaded from the file and handed to that
 * controller. The activity is the controller's callback listener: it moves the progress bar, score
 * popup, record buttons and the "all complete" result view as the controller reports index
 * changes, scores and record start or stop. Each recorded answer's audio is uploaded through
 * UploadManager, and upload success binds the remote URL back to the controller. Finishing every
 * sentence reveals the submit button, which saves state and answers and opens the result screen.
 */
package com.caldario.epaper.modules.evaluate.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldario.epaper.R;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.epaper.util.ShareKeys;
import com.caldario.epaper.modules.evaluate.bean.SentenceAnswerBean;
import com.caldario.epaper.modules.evaluate.bean.SentencesDetail;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.me.bean.RequirementContent;
import com.caldario.epaper.modules.me.bean.WorkContents;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.UploadManager;
import com.caldario.epaper.widget.CountDownDialog;
import com.caldario.epaper.widget.LoginPromptHelper;
import com.caldario.epaper.widget.PlayStateView;
import com.caldario.epaper.widget.evaluate.SentenceSpeechView;
import com.caldario.libs.audio.play.AudioPlayer;
import com.caldario.libs.audio.play.OnPlayListener;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.TaskExecutor;
import com.caldario.mobilelib.widget.CustomDialog;
import com.google.gson.reflect.TypeToken;
import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.unisound.edu.oraleval.sdk.sep15.OralEvalSDKFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The Class SentenceRepeatActivity.
 *
 */
public class SentenceRepeatActivity extends BaseActivity implements View.OnClickListener,
		SpeechPlayController.SpeechPlayListener, CountDownDialog.CountDownListener,
		SentenceSpeechView.StressClickListener {

	/** The type. */
	protected int type;
	
	/** The download info. */
	protected DownLoadInfo downloadInfo;
	
	/** The module. */
	protected com.caldario.epaper.modules.epaper.bean.Module module;
	
	/** The requirement. */
	protected RequirementContent requirement;
	
	/** The checked resource. */
	protected String checkedResource;

	/**
	 * Index into the module's resource list; it picks the resource in preCreate and is part of
	 * every ShareKeys key, so the same module at another position keeps separate saved answers.
	 */
	protected int position;
	
	/** The work id. */
	protected String workId = "0";
	
	/** The class id. */
	protected String classId;
	
	/** The uuid. */
	protected String uuid = UUID.randomUUID().toString();
	
	/** The service id. */
	protected int serviceId;
	
	/** The content id. */
	protected int contentId;
	
	/** The work contents. */
	private WorkContents workContents;
	
	/** The resumed. */
	private boolean resumed;
	
	/** The in sentence all. */
	protected boolean inSentenceAll = false;
	
	/** The speech view. */
	protected SentenceSpeechView speechView;
	
	/** The play state view. */
	protected PlayStateView playStateView;
	
	/** The play state icon. */
	protected ImageView playStateIcon;
	
	/** The play all text. */
	protected TextView playAllText;
	
	/** The progress bar. */
	protected ProgressBar progressBar;
	
	/** The repeat no text. */
	protected TextView repeatNoText;
	
	/** The repeat count text. */
	protected TextView repeatCountText;
	
	/** The finish reco text. */
	protected TextView finishRecoText;
	
	/** The guide dialog. */
	protected CountDownDialog guideDialog;
	
	/** The sentences. */
	protected ArrayList<SentencesDetail> sentences;
	
	/** The evaluator. */
	protected SpeechPlayController evaluator;
	
	/** The top view. */
	protected View topView;
	
	/** The score layout. */
	private RelativeLayout scoreLayout;
	
	/** The score text. */
	private TextView scoreText;
	
	/** The score fen text. */
	private TextView scoreFenText;
	
	/** The score sign icon. */
	private ImageView scoreSignIcon;
	
	/** The student record layout. */
	private RelativeLayout studentRecordLayout;
	
	/** The play layout. */
	private RelativeLayout playLayout;
	
	/** The up work button. */
	private TextView upWorkButton;
	
	/** The version id. */
	private String versionId;
	
	/** The resource name. */
	protected String resourceName;
	
	/** The resource url. */
	private String resourceUrl;
	
	/** The handler. */
	Handler handler = new Handler();
	
	/** The stop tip view. */
	private View stopTipView;
	
	/** The total time. */
	private long totalTime = 0L;
	
	/** The start time. */
	private long startTime = 0L;
	
	/** The not all complete. */
	private boolean notAllComplete = true;

	/**
	 * Icon of the answer recording currently playing, kept so the next play click can stop its
	 * animation and reset its image before starting another.
	 */
	private ImageView playingIcon;
	
	@Override
	protected void preCreate() {
		super.preCreate();
		Intent intent = getIntent();
		TAG = "retryscore2";
		if (intent != null) {
			try {
				// Type defaults to 1; initEvaluator reads the same extra again to choose the
				// controller class.
				type = getIntent().getIntExtra("INTENT_FLAG_TYPE", 1);
				downloadInfo = (DownLoadInfo) intent.getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
				module = (com.caldario.epaper.modules.epaper.bean.Module) intent.getSerializableExtra("INTENT_FLAG_OBJ");
				requirement = (RequirementContent) intent.getSerializableExtra("INTENT_FLAG_REQU_CONTENT");
				checkedResource = intent.getStringExtra("INTENT_FLAG_CHECKED_RESOURCE");
				position = intent.getIntExtra("INTENT_FLAG_POSITION", 0);
				String workIdExtra = intent.getStringExtra("INTENT_FLAG_WORK_ID");
				classId = intent.getStringExtra("INTENT_FLAG_CLASS_ID");

				serviceId = getIntent().getIntExtra("INTENT_FLAG_SERVICE_ID", -1);
				contentId = getIntent().getIntExtra("INTENT_FLAG_CONTENTID", 0);
				workContents = (WorkContents) getIntent().getSerializableExtra("INTENT_FLAG_WORK_CONTENTS");
				// workId keeps its default "0" when the extra is missing or empty, and that value
				// still goes into the storage keys.
				if (!TextUtils.isEmpty(workIdExtra)) {
					workId = workIdExtra;
				}

				// Type 1 download info builds the resource JSON path from book, chapter, module
				// and version ids; any other type takes file, version and name from the module's
				// resource at position. A null downloadInfo or module throws here and is caught
				// below, leaving resourceUrl, versionId and resourceName null.
				if (downloadInfo.getType() == 1) {
					versionId =	downloadInfo.getVersionId();
					resourceName = downloadInfo.getResourceName();
					resourceUrl = EpaperPathUtils.getResourceJsonPathForModule(downloadInfo.getBookId(),
								downloadInfo.getChapterId(),downloadInfo.getModuleId(),
								downloadInfo.getVersionId());
				} else {
					resourceUrl = EpaperPathUtils.getStoragePath(module.getResourceList()
						.get(position).getResourceFile());
					versionId = module.getResourceList().get(position).getVersionId();
					resourceName = module.getResourceList().get(position).getResourceName();
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected int setView() {
		return R.layout.sentence_repeat;
	}

	@Override
	protected void init() {
		// The UUID is stored per work key so later visits reuse it. For example, a first visit
		// saves the random UUID, and reopening the same work reads it back, so the record and
		// state keys built with uuid find the earlier answers.
		String uuidkey = ShareKeys.getWorkUuidKey(downloadInfo, module, position, workId, type);
		Log.d(TAG, "#######uuidkey#########"+uuidkey);
		String saveUUid = CWSys.getSharedString(uuidkey,null);
		if (null != saveUUid){
			uuid = saveUUid;
			Log.d(TAG, "######null != saveUUid######"+saveUUid);
		} else {
			CWSys.setSharedString(uuidkey,uuid);
			Log.d(TAG,"######mUuid######"+uuid);
		}


		setTitleText(resourceName);
		// Registered here and removed in onDestroy; without removal the singleton would keep
		// calling into this finished activity's controller.
		UploadManager.getInstance().addUploadListener(evalListener);
		setGoBackListener(new GoBackListener() {
			@Override
			public void goBack() {
				confirmBack();
			}
		});
	}

	@Override
	protected void findViews() {
		speechView = (SentenceSpeechView) findViewById(R.id.speechView);
		speechView.setStressInterFace(this);
		playStateView = (PlayStateView) findViewById(R.id.play_state_iocn);
		playStateIcon = (ImageView) findViewById(R.id.iv_stopOrplay);
		// The tag is the play button's state: "play" means idle, so a click starts reading;
		// markTimeOut sets another tag, so the next click stops.
		playStateIcon.setTag("play");
		playAllText = (TextView) findViewById(R.id.paly_all);
		repeatNoText = (TextView) findViewById(R.id.btn_repeat_read_no);
		repeatCountText = (TextView) findViewById(R.id.btn_repeat_read_count);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		topView = findViewById(R.id.top_view);
		// Hidden until handleCompletion finds sentences still unanswered.
		topView.setVisibility(View.GONE);
		scoreLayout = (RelativeLayout) findViewById(R.id.score_rel);
		scoreText = (TextView) findViewById(R.id.score_text);
		scoreFenText = (TextView) findViewById(R.id.score_fen);
		scoreSignIcon = (ImageView) findViewById(R.id.score_fuhao);
		studentRecordLayout = (RelativeLayout) findViewById(R.id.student_jilu);
		playLayout = (RelativeLayout) findViewById(R.id.play_rel);
		upWorkButton = (TextView) findViewById(R.id.up_work_but);
		finishRecoText = (TextView) findViewById(R.id.finsh_reco);

		stopTipView = findViewById(R.id.show_reco_tip);

	}

	@Override
	protected void initEvent() {
		playStateIcon.setOnClickListener(this);
		playAllText.setOnClickListener(this);
		upWorkButton.setOnClickListener(this);
		finishRecoText.setOnClickListener(this);

	}

	@Override
	protected void loadData() {
		// The controller must exist before loadAnswers, because the restore callback writes
		// answers into it; initEvaluator also passes speechView, so findViews has to have run
		// first.
		initSpeechSdk();
		// In debug mode with the offline flag set, saved answers are skipped and the exercise
		// starts empty; either way the offline flag is cleared.
		if (AppConfig.isDebugMode && AppConfig.isOfflineMode) {
			AppConfig.isOfflineMode = false;
			loadSentenceDetails(null);
		} else {
			AppConfig.isOfflineMode = false;
			loadAnswers();
		}
	}

	/**
	 * Load answers.
	 */
	protected void loadAnswers() {
		// The key includes uuid, so only answers saved under this work's persisted UUID are
		// restored.
		SharedPrefCache.getInstance().loadSerializable(ShareKeys.getSentenceRecordKey(downloadInfo, module, position, workId, uuid), new RequestCallback() {

			@Override
			public void failed(Object caller) {
				// A missing or unreadable record still loads the sentences, so the exercise simply
				// starts from the first sentence.
				loadSentenceDetails(null);
			}

			@Override
			public void failed(int errorCode, Object object) {
				failed(null);
			}

			@Override
			public void success(Object data) {
				@SuppressWarnings("unchecked")
				ArrayList<SentenceAnswerBean> list = (ArrayList<SentenceAnswerBean>) data;
				// The last answer carries the cumulative reading time written by finishRecording
				// or onDestroy, so totalTime resumes from there; an empty list leaves the
				// controller untouched.
				if (list != null && list.size() > 0) {
					totalTime = list.get(list.size() - 1).getCountTime();
					evaluator.setAnswers(list);
					evaluator.flag = true;
					evaluator.counter = list.size() + 3;
				}

				loadSentenceDetails(null);
			}
		});
	}

	/**
	 * Advance sentence.
	 */
	protected void advanceSentence() {
		try {
			// The displayed number differs from currentIndex + 1 only after the index moved.
			// Example with 5 sentences: index 5 and label "5" differ from "6", so progress shows
			// 5/5 and finishRecording runs instead of resuming.
			int currentIndex = evaluator.getCurrentIndex();
			String repeatNoString = repeatNoText.getText().toString();
			if (!repeatNoString.equals((currentIndex + 1) + "") && sentences != null) {
				updateProgress(currentIndex, sentences.size());

				if (currentIndex >= sentences.size()) {
					finishRecording();
					return;
				}
			}
			// Reached for a normal resume or when the index is still inside the list; markTimeOut
			// itself does nothing past the end.
			markTimeOut();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mark time out.
	 */
	protected void markTimeOut() {
		// Marks the controller running, advances and scrolls to the current sentence, and sets
		// startTime so stopRecording can add this run's elapsed time to totalTime.
		if (evaluator.getCurrentIndex() < sentences.size()) {
			evaluator.setStopped(false);
			restoreProgress(false);
			playStateIcon.setTag("pa");
			playStateIcon.setImageResource(R.mipmap.type_time_out);
			startTime = System.currentTimeMillis();
		}
	}

	/**
	 * Stop recording.
	 *
	 * @param animate
	 *            the animate
	 */
	protected void stopRecording(boolean animate) {
		// Acts only while the controller is running, so repeated calls from onPause, confirmBack
		// or finishRecording add elapsed time to totalTime once per run.
		if (!evaluator.isStopped()) {
			if (evaluator != null) {
				evaluator.setStopped(true);
				setEvaluatorPaused(animate);
			}

			if (playStateIcon != null) {
				playStateIcon.setTag("play");
				playStateIcon.setImageResource(R.mipmap.play);

			}
			if (finishRecoText != null) {
				if (finishRecoText.getVisibility() == View.VISIBLE) {
					finishRecoText.setVisibility(View.GONE);
				}
			}

			evaluator.restoreIndex();
			totalTime += (System.currentTimeMillis() - startTime);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.iv_stopOrplay) {

			// Tag "play" starts or resumes reading; any other tag means running, so the click
			// stops it.
			if (view.getTag().equals("play")) {
				advanceSentence();
			} else {
				stopRecording(true);
			}

		} else if (view.getId() == R.id.paly_all) {
			ActivityNavigator.startSentenceAll(R.string.go_back, this, sentences, module, position, downloadInfo);
		} else if (view.getId() == R.id.up_work_but) {
			// In debug mode the submit button only sets the offline flag and shows the login
			// prompt; the next loadData then starts without restoring answers.
			if (AppConfig.isDebugMode) {
				AppConfig.isOfflineMode = true;
				new LoginPromptHelper(this).showDialog();
			} else if (!NetworkUtils.isOnline()) {
				Toast toast = Toast.makeText(this, "网络不可用,请连接网络后重试!", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			} else {
				// Order matters: state and answers are stored under the UUID keys before the
				// result screen is opened with the same answers; finish then triggers onDestroy,
				// which saves the answers again.
				saveScore(SentenceResultActivity.STATE_DEFAULT.intValue());
				saveAnswers(evaluator.getAnswers());
				ActivityNavigator.startSentenceResult(R.string.go_back, this, workId, downloadInfo, module, requirement, position, type, serviceId,
						classId, contentId, evaluator.getAnswers(), SentenceResultActivity.STATE_DEFAULT.intValue(), workContents);
				finish();
			}
		} else if (view.getId() == R.id.finsh_reco) {
			// Ends the current recording early; the controller reports the stop through
			// onRecordStop.
			evaluator.stopRecord();
		}
	}

	/**
	 * Restore progress.
	 *
	 * @param animate
	 *            the animate
	 */
	public void restoreProgress(boolean animate) {
		// Scrolls only when the controller reports it moved to a next sentence.
		if (evaluator.nextSentence()) {
			int currentIndex = evaluator.getCurrentIndex();
			setSpeechState(currentIndex, true, false, animate, false);
		}
	}

	/**
	 * Sets the speech state.
	 *
	 * @param currentIndex the current index
	 * @param centerSentence the center sentence
	 * @param smooth the smooth
	 * @param animate the animate
	 * @param fadeIn the fade in
	 */
	protected void setSpeechState(int currentIndex, boolean centerSentence, boolean smooth, boolean animate, boolean fadeIn) {
		// Only the scroll arguments are used here; fadeIn is accepted so overriding classes can
		// use it.
		speechView.scrollToSentence(currentIndex, centerSentence, smooth, animate);
	}

	/**
	 * Inits the speech sdk.
	 */
	protected void initSpeechSdk() {
		initEvaluator();
		// Environment type 2 shows the failure toast, then re-initialises the offline SDK on a
		// background task, storing 1 on NOERROR and 2 on any other result.
		if (AppConfig.environmentType == 2) {
			showToastAlert(R.string.speek_init_status_failure);
			TaskExecutor.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					OralEvalSDKFactory.cleanupOfflineSDK(getApplicationContext());
					AppConfig.environmentType = OralEvalSDKFactory.initOfflineSDK(getApplicationContext(), SentenceRepeatActivity.this.getFilesDir().getAbsolutePath()) == IOralEvalSDK.OfflineSDKError.NOERROR ? 1 : 2;
				}
			}, 10);
		}
	}

	/**
	 * Creates the speech play controller for the type passed in the intent.
	 */
	private void initEvaluator() {
		// Type 1 uses SpeechPlayController, types 11 and 21 use AlternateSpeechPlayController with
		// that type; the default branch assigns nothing.
		switch (getIntent().getIntExtra("INTENT_FLAG_TYPE", 1)) {
		case 1:
			evaluator = new SpeechPlayController(speechView, 1);
			evaluator.setCallback(this);
			break;
		case 11:
			evaluator = new AlternateSpeechPlayController(speechView, 11);
			evaluator.setCallback(this);
			break;
		case 21:
			evaluator = new AlternateSpeechPlayController(speechView, 21);
			evaluator.setCallback(this);
			break;
		default:
			break;
		}
		// Whether scores are shown is a per-user preference, off when never set.
		evaluator.setShowScore(CWSys.getSharedBoolean("SHARE_KEY_IS_ASSESS" + getUserInfoBase().getUserId(), false));
	}

	/**
	 * Load sentence details.
	 *
	 * @param caller            the caller
	 */
	public void loadSentenceDetails(String caller) {
		try {
			// The resource file is parsed as a JSON list of SentencesDetail; results arrive
			// through the handler below.
			AnswerManager.getInstance().readFileAsJson(resourceUrl, new TypeToken<List<SentencesDetail>>() {
			}.getType(), new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {
				@Override
				public void success(Object data) {
					super.success(data);
					ArrayList<SentencesDetail> allS = (ArrayList<SentencesDetail>) data;
					// checkedResource is a comma-separated list of version ids. Each id builds a
					// probe that carries only that version id, and indexOf compares with
					// SentencesDetail.equals. Matches are kept in checkedResource order and
					// unknown ids are dropped, so "b,a" yields sentence b then sentence a.
					if (!TextUtils.isEmpty(checkedResource)) {
						String[] str = checkedResource.split(",");
						sentences = new ArrayList<SentencesDetail>();
						for (String s : str) {
							SentencesDetail de = new SentencesDetail();
							de.setVersionId(s);
							int index = allS.indexOf(de);
							if (index != -1) {
								sentences.add(allS.get(index));
							}
						}
					} else {
						sentences = (ArrayList<SentencesDetail>) data;
					}
					// A null or empty list stops here: no controller load and no progress update.
					if (sentences != null && !sentences.isEmpty()) {
						onSentencesReady(caller);
					}
				}

				@Override
				public void failed(int errorCode, Object caller) {
					super.failed(errorCode, caller);
				}

				@Override
				public void failed(Object caller) {
					finish();
					showToastError((Integer) caller);
				}
			});
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On sentences ready.
	 * @param caller 
	 */
	protected void onSentencesReady(String caller) {
		// Order: completion is checked first (it may stop and show the result view), then
		// sentences go to the controller, then scores refresh, then progress reflects the restored
		// answer count.
		speechView.setInSentenceAll(inSentenceAll);
		handleCompletion();
		evaluateSentence(caller);
		updateSpeechView();
		if (evaluator != null && evaluator.getAnswers() != null) {
			// Example: 2 restored answers of 5 sentences show 3/5 and 60 percent.
			updateProgress(evaluator.getAnswers().size(), sentences.size());
		} else {
			updateProgress(0, sentences.size());
		}
	}
	
	/**
	 * Update speech view.
	 */
    private void updateSpeechView() {
        // Scores refresh only when every sentence has an answer, so a partial restore leaves the
        // items unscored.
        if (evaluator.getAnswers() != null && sentences.size() == evaluator.getAnswers().size() && speechView != null) {
            speechView.refreshAllScores();
        }
    }
    
	/**
	 * Handle completion.
	 */
	protected void handleCompletion() {	
		// A full set of answers switches to the result view, and notAllComplete becomes false so
		// going back skips the confirmation dialog; anything less shows the help tip and the top
		// view.
		if (evaluator.getAnswers() != null && sentences.size() == evaluator.getAnswers().size()) {
			speechView.setAllComplete(true);
			if (evaluator != null) {
				evaluator.setStopped(true);
			}
			stopRecording(false);
			
			showResultView();
			notAllComplete  = false;
		}

		if (evaluator.getAnswers() == null || sentences.size() != evaluator.getAnswers().size()) {
			showReadHelpTip();
			topView.setVisibility(View.VISIBLE);
		} 
	}
	
	/**
	 * Show read help tip.
	 */
	private void showReadHelpTip() {
		// The tip shows once per user: the dialog cannot be cancelled, so only its button
		// dismisses it, which clears the flag and opens the countdown guide.
		if (CWSys.getSharedBoolean("SHARE_KEY_REPEAT_READ_HELP_TIP" + getUserInfoBase().getUserId(), true)) {
			final Dialog dialog = new Dialog(this, R.style.MyDialogStyle_Dim);
			dialog.setCancelable(false);
			dialog.setContentView(R.layout.dialog_repeat_read_tip);
			dialog.findViewById(R.id.btn_i_know).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();			
					showReadGuide();
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					CWSys.setSharedBoolean("SHARE_KEY_REPEAT_READ_HELP_TIP" + getUserInfoBase().getUserId(), false);
				}
			});
			dialog.show();
		} else {
			showReadGuide();
		}
	}
	
	/**
	 * Show stop record tip.
	 */
	private void showStopRecordTip() {
		// Shown once per user for 1500 ms; the flag is cleared right away, before the tip hides.
		if (CWSys.getSharedBoolean("SHARE_KEY_STOP_RECORD_TIP" + getUserInfoBase().getUserId(), true)) {
			if (stopTipView != null) {
			    stopTipView.setVisibility(View.VISIBLE);
			}
			
		    handler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    stopTipView.setVisibility(View.GONE);
                    
                }
            }, 1500);
			
			CWSys.setSharedBoolean("SHARE_KEY_STOP_RECORD_TIP" + getUserInfoBase().getUserId(), false);	
		}
	}
	
	/**
	 * Show student record hint.
	 */
	private void showStudentRecordHint() {
	    // The hint appears for 2000 ms only when some but not all sentences were answered before.
	    if (evaluator.getAnswers().size() != sentences.size() && evaluator.getAnswers().size() > 0) {
	        studentRecordLayout.setVisibility(View.VISIBLE);
	        handler.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	                studentRecordLayout.setVisibility(View.GONE);
	            }
	        }, 2000);
	    }
	}
	
	/**
	 * Show read guide.
	 */
	private void showReadGuide() {
		// The dialog ignores keys and is dismissed after 3000 ms; this activity is its
		// CountDownListener, so onCountdownFinished starts reading.
		guideDialog = new CountDownDialog(this, this);
		guideDialog.setKeyLocked(true);
		guideDialog.show();
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (guideDialog != null) {
					guideDialog.dismiss();
				}				
			}
		}, 3000);
	}

	/**
	 * Update progress.
	 *
	 * @param answerCount the answer count
	 * @param sentenceCount the sentence count
	 */
	protected void updateProgress(int answerCount, int sentenceCount) {
		// The shown number is the next sentence, capped at the total. Example: 2 answers of 6 give
		// 3/6 and progress (3 / 6.0) * 100 = 50; 6 answers give 6/6 and 100.
		int newValue = answerCount + 1;
		if (newValue > sentenceCount) {
			newValue = sentenceCount;
		}
		repeatNoText.setText(newValue + "");
		repeatCountText.setText("/" + sentenceCount);
		
		progressBar.setProgress((int) ((newValue / (double) sentenceCount) * 100));
	}

	/**
	 * Evaluate sentence.
	 * @param caller 
	 */
	protected void evaluateSentence(String caller) {
		try {
			// An empty controller list means this is the first load; a false return from
			// loadSentences shows the speech error toast.
			boolean first = evaluator.sentences.isEmpty();
			
			if (!evaluator.loadSentences(sentences, versionId, caller, playStateView, getUserInfoBase().getUserId(), first)) {
				showToastError(R.string.speek_error);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProgress(int changeIndex, int sentenceCount) {
		// Index values at or past the end are ignored; completion is handled by
		// onSentenceIndexChanged.
		if (changeIndex < sentenceCount) {
			updateProgress(changeIndex, sentenceCount);
			setSpeechState(changeIndex, true, false, true, false);
		}
	}

	/**
	 * Show result view.
	 */
	private void showResultView() {
		upWorkButton.setVisibility(View.VISIBLE);
		playLayout.setVisibility(View.GONE);
		speechView.scrollToItem(0);
		if (playAllText != null) {
			playAllText.setVisibility(View.INVISIBLE);
		}
		
		if (topView != null) {
			topView.setVisibility(View.GONE);
		}

	}

	@Override
	public void onScore(int score) {
		int scoreP = 0;
		int drawableId = 0;

		// Scores below 60 are red, 60 to 80 inclusive yellow with the orange icon, above 80 green;
		// for example 80 is yellow and 81 green. The popup hides after 2000 ms.
		if (score < 60) {
			scoreP = R.color.score_red;
			drawableId = R.mipmap.score_red_rep;
		} else if (score <= 80) {
			scoreP = R.color.score_yellow;
			drawableId = R.mipmap.score_orange_rep;
		} else {
			scoreP = R.color.score_green_word;
			drawableId = R.mipmap.score_green_rep;
		}
		scoreText.setText(score + "");

		scoreText.setTextColor(getResources().getColor(scoreP));
		scoreFenText.setTextColor(getResources().getColor(scoreP));
		scoreSignIcon.setImageResource(drawableId);
		scoreLayout.setVisibility(View.VISIBLE);

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				scoreLayout.setVisibility(View.GONE);
			}
		}, 2000);
	}

	@Override
	protected void onPause() {
		// Clearing resumed keeps a countdown finishing in the background from starting to read;
		// recording stops so its elapsed time is counted.
		resumed = false;
		stopRecording(true);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			if (evaluator != null) {
				evaluator.setStopped(true);
				
				// For an unfinished exercise the cumulative totalTime is written into the last
				// answer, which loadAnswers later reads back; the static evaluatedCount is reset
				// after saving.
				if (this.isSaveAnswers()) {
				    if (evaluator.getAnswers() != null && evaluator.getAnswers().size() > 0) {
                        if (sentences != null && evaluator.getAnswers().size() != sentences.size()) {
                           evaluator.getAnswers().get(evaluator.getAnswers().size() - 1).setCountTime(totalTime);
                        }
                    }
                    saveAnswers(evaluator.getAnswers());
                    SpeechPlayController.evaluatedCount = 0;
				}			
			}
			
			if (playStateView != null) {
				playStateView.release();
			}
			
			if (evalListener != null) {
			    UploadManager.getInstance().removeUploadListener(evalListener);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Checks if is save answers.
	 *
	 * @return true, if is save answers
	 */
	protected boolean isSaveAnswers() {
		// Overridable hook; returning false would skip saving answers in onDestroy.
		return true;
	}

	@Override
	public void onCountdownFinished() {
		// Reading starts only while the activity is in the foreground.
		if (resumed) {
		    showStudentRecordHint();
			advanceSentence();
		}
	}

	@Override
	protected void onResume() {
		resumed = true;
		super.onResume();
	}

	/**
	 * Confirm back.
	 */
	protected void confirmBack() {
		stopRecording(true);

		// An unfinished exercise decrements the static evaluatedCount and asks before leaving;
		// cancelling keeps the screen. A completed one finishes at once.
		if (notAllComplete) {
			SpeechPlayController.evaluatedCount--;
			CustomDialog pDialog = new CustomDialog(this);
			pDialog.setMessage(R.string.confirm_back_work);
			pDialog.setNegativeButton(android.R.string.cancel, null);
			pDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
	            }
			});
			
			pDialog.show();
		} else {
		    finish();
		}
	}

	/**
	 * Save answers.
	 *
	 * @param answers the answers
	 */
	public void saveAnswers(ArrayList<SentenceAnswerBean> answers) {
		// A null or empty list saves nothing and keeps any earlier record. More answers than
		// sentences saves null under the key instead of the list.
		if (answers != null && answers.size() > 0) {
		    if (sentences != null && answers.size() > sentences.size()) {
		        answers = null;
		    }
			String key = ShareKeys.getSentenceRecordKey(downloadInfo, module, position, workId, uuid);
			SharedPrefCache.getInstance().saveSerializable(key, answers);
		 }
	}
	
	/** The eval listener. */
	private UploadManager.UploadListener evalListener = new UploadManager.UploadListener() {
        
        @Override
        public void onProgress(Object tag, long currentSize, long totalSize) {
        }
        
        @Override
        public void onSuccess(Object tag, String url) {
            CWLog.d("aliyun", "提交成功" + System.currentTimeMillis() + "tag===" + tag);
            evaluator.bindLiYunUrl(tag.toString(), url);
        }
        
        @Override
        public void onFailure(Object tag, int error) {
            CWLog.d("aliyun", "提交失败" + System.currentTimeMillis() + "tag===" + tag);
        }
    };
	
	@Override
	public void onAnswerRecorded(SentenceAnswerBean answer, int index) {
		// Debug mode records without uploading; the path serves as both the file and the upload
		// tag.
		if (!AppConfig.isDebugMode) {
            UploadManager.getInstance().upload(answer.getSoundUrl(), answer.getSoundUrl());
        }
		CWLog.d("aliyun", "提交" + System.currentTimeMillis() + "tag=" + answer.getSoundUrl() + index);
	}

	@Override
	public void onSentenceIndexChanged(int index, int size) {
		updateProgress(index, size);
		// The last index also finishes; for 5 sentences, index 4 ends the exercise.
		if (index >= size - 1) {
			finishRecording();
		}
	}

	/**
	 * Finish recording.
	 */
	private void finishRecording() {
		speechView.setAllComplete(true);
		// A running controller has its elapsed time added by stopRecording below.
		if (evaluator.isStopped()) {
			totalTime += System.currentTimeMillis() - startTime;
		}

		// stopRecording below does nothing when the controller is already stopped, so the paused
		// display is set here instead.
		if (evaluator.isStopped()) {
		    setEvaluatorPaused(false);
		}
		stopRecording(false);

		showResultView();
		updateSpeechView();	
		// The cumulative time is stored in the last answer so it is saved with the list and
		// restored later.
		if (evaluator.getAnswers() != null && evaluator.getAnswers().size() > 0) {
			evaluator.getAnswers().get(evaluator.getAnswers().size() - 1).setCountTime(totalTime);
		}	
		saveAnswers(evaluator.getAnswers());
	}
	
	/**
	 * Save score.
	 *
	 * @param state the state
	 */
	private void saveScore(int state) {
		String key;
		String suffix = SharedPrefCache.getInstance().getUserSuffix(true);
		// State is saved only when the user suffix is non-null, non-empty and not ",0".
		if (suffix != null && !suffix.equals("") && !suffix.equals(",0")) {
			key = ShareKeys.getSentenceStateKey(downloadInfo, module, position, workId, uuid);
			SharedPrefCache.getInstance().saveSerializable(key, state);
		}
	}

	@Override
	public void onScoreClick(View view, RelativeLayout scoreRel) {
		// The score layout's item index picks the single sentence and answer sent to the stress
		// screen with request code 1000, handled in onActivityResult.
		int index = speechView.getItemIndex(scoreRel);
		ArrayList<SentencesDetail> stressSentences = new ArrayList<SentencesDetail>();
		stressSentences.add(sentences.get(index));
		ArrayList<SentenceAnswerBean> stressAnswers = new ArrayList<SentenceAnswerBean>();
		stressAnswers.add(evaluator.getAnswers().get(index));
		
		ActivityNavigator.startStress(R.string.go_back, this, stressSentences, stressAnswers, index, 1000, module, position, type, downloadInfo);
	}

	@Override
	public void onPlayClick(View playBg, RelativeLayout playRel) {
		int index = speechView.getItemIndex(playRel);
		// Any earlier playback is stopped and its icon reset, so only one answer animates at a
		// time.
		if (playingIcon != null) {
		    AudioPlayer.getInstance().stop();
		    ((AnimationDrawable) playingIcon.getDrawable()).stop();
		    playingIcon.setImageResource(R.mipmap.icon_sound_gray);
		}
		ImageView imageView = (ImageView) playBg;
		playingIcon = imageView;
		imageView.setImageResource(R.drawable.reread_bg_annimation);
		final AnimationDrawable animation = (AnimationDrawable) imageView.getDrawable();
		animation.start();
		
		AudioPlayer.getInstance().setOnPlayListener(new OnPlayListener() {
			
			@Override
			public void stop(Object caller) {
				animation.stop();
			}
			
			@Override
			public void onReadPlayer(long currentTime, Object caller) {
				
			}
			
			@Override
			public void onPlayStart(Object caller) {
				
			}
			
			@Override
			public void onPlaying(long currentTime, long totalTime) {
				
			}
			
			@Override
			public void onError(int what, Object caller) {
				animation.stop();
			}
			
			@Override
			public void onBuffer(Object caller, long currentBuffer,
					long totalBuffer) {
			}
		}).play("file://" + evaluator.getAnswers().get(index).getSoundUrl(), null);
	}

	@Override
	public void onRecordStart() {
		if (finishRecoText != null) {
			showStopRecordTip();
			finishRecoText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRecordStop() {
		// Posted through the handler so these view changes run on the UI thread, even when the
		// controller calls back from another thread.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				finishRecoText.setVisibility(View.GONE);
				playStateView.reset();
			}
		});
	}

	@Override
	public void onErrorCode(final int errorCode) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Only error 7 stops recording and shows the prompt dialog; every error, including
				// -1, is logged with code 104.
				if (errorCode != -1) {
					if (errorCode == 7) {
						stopRecording(true);
						DialogUtils.showPromptDialog((Context) SentenceRepeatActivity.this);
					}
				}
			}
		});
		ErrorLogReporter.getInstance().logError(104, "###errorCode####" + errorCode, "评分失败");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is routed to confirmBack while interception is enabled, matching the title bar's
		// go-back listener.
		if (keyCode == KeyEvent.KEYCODE_BACK && isBackInterceptEnabled()) {
			confirmBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
	
	/**
	 * Checks if is back intercept enabled.
	 *
	 * @return true, if is back intercept enabled
	 */
	protected boolean isBackInterceptEnabled() {
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1000:
			// Result 1000 from the stress screen replaces the answer at the returned index,
			// reloads the controller and refreshes scores. A missing extra, an empty list or a
			// null sentence throws before the replacement and is caught below, leaving answers
			// unchanged.
			if (resultCode == 1000) {
				try {
					ArrayList<SentenceAnswerBean> sentenceAnswer = (ArrayList<SentenceAnswerBean>) data.getSerializableExtra("INTENT_FLAG_SENT_AN");
					sentenceAnswer.get(0).getSentence().getWordDetails();
					int sentenceIndex = data.getIntExtra("INTENT_FLAG_SENT_INDEX", 0);
					if (sentenceAnswer.size() > 0) {
						evaluator.getAnswers().set(sentenceIndex, sentenceAnswer.get(0));
					}
					evaluateSentence(null);
					updateSpeechView();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			break;

		default:
			break;
		}
	}
	
	protected void setEvaluatorPaused(boolean animate) {
	    // Pausing is shown by the controller redisplaying its current sentence.
	    evaluator.showCurrent(animate);
	}
}
