/*
 * Runs a read-aloud word practice screen in which an EvaluateController records and scores the
 * learner word by word. For homework, loading is a chain of callbacks: a per-item uuid is reused
 * from shared preferences, saved do-work records are fetched, then saved answers, and the word
 * list is read from a JSON file. The word list resumes at the number of answers already saved. A
 * three-second countdown comes before recording, and togglePlay drives a timer and the evaluator
 * between start, resume and pause. Results flow back through the evaluator callbacks, which either
 * open the result screen, persist records, or return a single recorder to the caller.
 */
package com.caldario.epaper.modules.evaluate.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.bean.WorkAnswers;
import com.caldario.epaper.modules.epaper.util.ShareKeys;
import com.caldario.epaper.modules.evaluate.bean.AnswerRecorder;
import com.caldario.epaper.modules.evaluate.bean.RepeatAnswerInfo;
import com.caldario.epaper.modules.evaluate.bean.WordDetail;
import com.caldario.epaper.modules.evaluate.repeatread.AbstractOralEvaluator;
import com.caldario.epaper.modules.evaluate.repeatread.EvaluateController;
import com.caldario.epaper.modules.me.bean.RequirementContent;
import com.caldario.epaper.util.ActivityNavigator;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.widget.CountDownDialog;
import com.caldario.epaper.widget.evaluate.UnitSpeechView;
import com.caldario.libs.audio.play.AudioPlayer;
import com.caldario.libs.oralevaluate.bean.EvaluateResult;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.FileUtils;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.utils.TaskExecutor;
import com.caldario.mobilelib.widget.CustomDialog;
import com.google.gson.reflect.TypeToken;
import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.unisound.edu.oraleval.sdk.sep15.OralEvalSDKFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The evaluator calls back into this activity with per-word progress, the final scored answer and
 * single-record results. The countdown dialog calls back when its countdown ends, which starts
 * recording.
 */
public class WordReadActivity extends BaseSpeechActivity implements
        AbstractOralEvaluator.EvaluateCallback, CountDownDialog.CountDownListener {

    /**
     * Null until loadData first runs createEvaluator, and togglePlay reports that state as still
     * initialising; each later loadData replaces it.
     */
    private EvaluateController evaluator;
    /**
     * Read per user with a default of true; while it stays true, loadWordDetails skips the
     * countdown so that recording cannot start under the tip dialog.
     */
    boolean showRepeatTip;
    private TextView scoreView;
    private UnitSpeechView speechView;
    private RelativeLayout recordLayout;
    /**
     * Kept in a field so the delayed runnable in showCountdown can dismiss the same dialog it
     * showed.
     */
    protected CountDownDialog countdownDialog;
    /**
     * Posts the countdown dismissal, the record-hint hiding, the delayed finish and the progress
     * updates; onDestroy clears all of them.
     */
    private Handler handler = new Handler();

    @Override
    protected int setView() {
        return AppResources.LayoutRes.word_read;
    }
    
    @Override
    protected void preCreate() {
        super.preCreate();
        // The spinner stays up until one of the loading paths in loadData or loadWordDetails hides
        // it.
        showCricleProgress();
    }

    @Override
	protected void findViews() {
		super.findViews();
		speechView = (UnitSpeechView) findViewById(AppResources.IdRes.unitSpeech);
		scoreView = (TextView) findViewById(AppResources.IdRes.tv_show_score);
		recordLayout = (RelativeLayout) findViewById(AppResources.IdRes.student_jilu);
	}

	@Override
    protected void init() {
        super.init();
		TAG = "retryscore2";
		try {

			// The key ends in the user id, so each account sees the tip once; the dismiss listener
			// below stores false under the same key.
			showRepeatTip = CWSys.getSharedBoolean(
					"SHARE_KEY_REPEAT_READ_HELP_TIP"
					+ getUserInfoBase().getUserId(), true);
			if (showRepeatTip) {
				final Dialog dialog = new Dialog(this,
						AppResources.StyleRes.MyDialogStyle_Dim);
				// Not cancelable, so back and outside touches can't close it; the button is the
				// usual way out.
				dialog.setCancelable(false);
				dialog.setContentView(AppResources.LayoutRes.dialog_repeat_read_tip);
				dialog.findViewById(AppResources.IdRes.btn_i_know)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				// The flag is cleared before loadData runs, so the resulting loadWordDetails goes
				// on to show the countdown instead of stopping at the tip check.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						showRepeatTip = false;
						loadData();
						CWSys.setSharedBoolean(
								"SHARE_KEY_REPEAT_READ_HELP_TIP"
								+ getUserInfoBase().getUserId(), false);
					}
				});
				dialog.show();
			}
			// Single-word mode has no title bar; otherwise the title prefers the work content's
			// name over resourceName.
			if (isSingleWordMode) {
				hideTitleBar();
			} else {
				if (workContents != null) {
					setTitleText(workContents.getResourceName());
				} else {
					setTitleText(resourceName);
				}
			}

			// Routes the title bar's back action through the overridden goBack, so it gets the
			// same exit confirmation as the back key.
			setGoBackListener(new GoBackListener() {
				@Override
				public void goBack() {
					WordReadActivity.this.goBack();
				}
			});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * The previous controller is released before a new one is bound to the same speech view, so
	 * that repeated loadData calls don't leave two controllers attached.
	 */
	private void createEvaluator() {
        if (evaluator != null) {
            evaluator.release();
        }
        evaluator = new EvaluateController(speechView);
    }

    /**
     * Must follow createEvaluator and needs wordDetailList filled. Single-word mode clears the
     * version and requirement, and the casts pick the overloads for the null arguments.
     */
    private void startEvaluation(String uuid) {
        if (isSingleWordMode) {
            evaluator.setVersionId((String) null);
            evaluator.setRequirement((RequirementContent) null);
        } else {
            evaluator.setVersionId(workVersionId);
            evaluator.setRequirement(requirementContent);
        }
        evaluator.setMode(resourceType);
        // Evaluation is switched on only in assess mode; onResume applies this again after the
        // screen returns.
        evaluator.setEnabled(isAssessMode);
		evaluator.setWords(wordDetailList, bottomView, scoreView, uuid, getUserInfoBase().getUserId(),
				isSingleWordMode);
		evaluator.setCallback(this);
        evaluator.setScoreLimit(1000);
        evaluator.setDelayMillis(1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guards the window before loadData has created the controller.
        if (evaluator != null) {
            evaluator.setEnabled(isAssessMode);
        }
    }

	@Override
	public void goBack() {
		// Single-word mode and a homework that isn't being spoken both close straight away; only a
		// running homework session asks before leaving.
		if (isSingleWordMode) {
			finish();
		} else if (isSpeaking) {
			confirmExit();
		} else {
			finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only a speaking session whose evaluator isn't in its error state, so a failed
        // session is not toggled.
        if (isSpeaking && !evaluator.isErrorState()) {
            stopTimer();
            pauseEvaluation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        stopTimer();
        if (evaluator != null) {
            evaluator.release();
            evaluator.stopAll();
        }
    }

    @Override
    protected void loadData() {
        try {

            // A fresh controller is built on each call, for example when the tip dialog's
            // dismissal triggers loading.
            createEvaluator();
            // Single-word mode skips restoring saved progress and the countdown, and starts
            // playing word 0 at once. With an empty uuid nothing is started; the spinner is only
            // hidden.
            if (isSingleWordMode) {
                hideCricleProgress();
                if (!TextUtils.isEmpty(uuid)) {
                    startEvaluation(uuid);

                    evaluator.currentIndex = 0;
                    advanceWord(0);
                    togglePlay();
                }
            } else {
                // The stored uuid for this work item is reused when present, so a resumed session
                // reads and writes the answers saved under the earlier uuid. On the first visit
                // the current uuid is stored instead.
                String sentenceStateKey = ShareKeys
                        .getRecordWordUuidKey(downLoadInfo, module, position, workId, resourceType);
                final String saveUuid = CWSys.getSharedString(sentenceStateKey, null);
                Log.d(TAG, "#######uuidkey#########" + sentenceStateKey);
                if (null != saveUuid) {
                    Log.d(TAG, "#######null != saveUUid saveUUid#########" + saveUuid);
                    uuid = saveUuid;
                } else {
                    Log.d(TAG, "#######mUuid#########" + uuid);
                    CWSys.setSharedString(sentenceStateKey, uuid);
                }

                // A one-shot flag: it is cleared on either branch. In debug preview the saved
                // answer directory is deleted and loading restarts at word 0 without fetching
                // records.
                if (AppConfig.isDebugMode && AppConfig.isPreviewMode) {
                    AppConfig.isPreviewMode = false;
                    FileUtils.delete(EpaperPathUtils.getAnswerDirEnsured(saveUuid));
                    clearRecord2();
                    evaluator.currentIndex = 0;
                    loadWordDetails(uuid, 0);
                } else {
                    AppConfig.isPreviewMode = false;
                    // Loading runs in a fixed order: do-work records, then saved answers in
                    // loadAnswerRecords, then loadWordDetails at the restored index.
                    fetchDoWorkRecord(new ServerErrorHandler(this, "" + EApplication.getInstance().getUserInfo()
                            .getUserId()) {
                        @Override
                        public void success(Object result) {
                            try {
                                ArrayList records;
                                // A CopyOnWriteArrayList is not an ArrayList, so it is copied into
                                // one rather than cast.
                                if (result instanceof CopyOnWriteArrayList) {
                                    records = new ArrayList<>();
                                    if (result != null) {
                                        records.addAll((List) result);
                                    }
                                } else {
                                    records = (ArrayList) result;
                                }
                                if (records != null) {
                                    // A null result keeps the evaluator's current recorders.
                                    evaluator.recorders = records;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs after the try block, so the answer lookup still follows even if
                            // the conversion threw.
                            loadAnswerRecords(saveUuid);
                        }

                        @Override
                        public void failed(int error, Object result) {
                            failed(result);
                        }

                        @Override
                        public void failed(Object result) {
                            // Without saved records, the session starts over: the answer directory
                            // is wiped, the record is cleared and the words load from index 0.
                            Log.d(TAG, "#######getSaveDoWorkRecord  failed#########" + uuid);
                            FileUtils.delete(EpaperPathUtils.getAnswerDirEnsured(saveUuid));
                            clearRecord2();
                            evaluator.currentIndex = 0;
                            loadWordDetails(uuid, 0);
                        }
                    }, saveUuid);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Second loading step. It passes the recorders restored by the previous step, along with the
     * saved uuid, to the answer lookup.
     */
    private void loadAnswerRecords(final String saveUuid) {
        Log.d(TAG, "#######getSaveUserAnswerRecord  saveUUid#########" + saveUuid);
        fetchUserAnswers(new ServerErrorHandler(this) {
            @Override
            public void success(Object result) {
                Log.d(TAG, "#######getSaveUserAnswerRecord  success#########" + uuid);
                ArrayList records = (ArrayList) result;
                // The number of saved answers becomes the resume point. For example, 4 saved
                // answers give currentIndex 4, restoreCount 7, and words load starting at index 4,
                // the fifth word. A null list leaves index 0 and the session is not marked
                // restored.
                int count = 0;
                if (records != null) {
                    evaluator.workAnswers = records;
                    count = records.size();
                    evaluator.currentIndex = count;
                    evaluator.isRestored = true;
                    evaluator.restoreCount = count + 3;
                }
                loadWordDetails(uuid, count);
            }

            @Override
            public void failed(int error, Object result) {
                failed(result);
            }

            @Override
            public void failed(Object result) {
                // On failure both lists are emptied, so no part of the restored state survives,
                // and the words reload from index 0.
                Log.d(TAG, "#######getSaveUserAnswerRecord  failed#########" + uuid);
                evaluator.workAnswers = new ArrayList<>();
                evaluator.recorders = new ArrayList<>();
                FileUtils.delete(EpaperPathUtils.getAnswerDirEnsured(saveUuid));
                clearRecord2();
                evaluator.currentIndex = 0;
                loadWordDetails(uuid, 0);
            }
        }, evaluator.recorders, saveUuid);
    }

    /**
     * Asks before leaving a running session. The current state is toggled only when the evaluator
     * isn't in error, and the shared static toggleCount is then decremented. Confirming resets the
     * count to 0, shows progress and saves; cancelling only closes the dialog.
     */
    private void confirmExit() {
        if (!evaluator.isErrorState()) {
            togglePlay();
            EvaluateController.toggleCount--;
        }
        CustomDialog dialog = new CustomDialog(this);
        dialog.setMessage(AppResources.StringRes.confirm_back_work);
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(AppResources.StringRes.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                EvaluateController.toggleCount = 0;
                dialogInterface.dismiss();
                showCricleProgress("\u6b63\u5728\u4fdd\u5b58\u8bb0\u5f55\uff01");
                saveAndExit();
            }
        });
        dialog.show();
    }

    /**
     * Exits after comparing the saved answer list with the saved do-work record list, both keyed
     * by this item and uuid. Each path ends by hiding progress, stopping audio and finishing,
     * either at once or 3000 ms later.
     */
    private void saveAndExit() {
        String answerKey = ShareKeys.getAnswerRecordKey(downLoadInfo, module, position, workId, uuid);
        SharedPrefCache.getInstance().loadSerializable(answerKey, new RequestCallback() {
            @Override
            public void success(Object result) {
                try {
                    final ArrayList answers;
                    if (result instanceof CopyOnWriteArrayList) {
                        answers = new ArrayList<>();
                        if (result != null) {
                            answers.addAll((List) result);
                        }
                    } else {
                        answers = (ArrayList) result;
                    }
                    SharedPrefCache.getInstance().loadSerializable(ShareKeys.getDoWorkRecordKey(downLoadInfo, module,
                            position, workId, uuid), new RequestCallback() {
                        @Override
                        public void success(Object recordResult) {
                            try {
                                ArrayList records;
                                if (recordResult instanceof CopyOnWriteArrayList) {
                                    records = new ArrayList<>();
                                    if (recordResult != null) {
                                        records.addAll((List) recordResult);
                                    }
                                } else {
                                    records = (ArrayList) recordResult;
                                }
                                // Both saved lists match: leave at once, otherwise give the save time to finish
                                if (answers == null && records == null
                                        || records != null && answers != null && answers.size() == records.size()) {
                                    hideCricleProgress();
                                    AudioPlayer.getInstance().stop();
                                    finish();
                                } else {
                                    // Reached when the sizes differ or only one list is null, for
                                    // example 5 answers against 4 records. The finish is posted
                                    // 3000 ms later, and it is dropped if the activity is
                                    // destroyed first.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideCricleProgress();
                                            AudioPlayer.getInstance().stop();
                                            finish();
                                        }
                                    }, 3000L);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void failed(int error, Object recordResult) {
                            failed(recordResult);
                        }

                        @Override
                        public void failed(Object recordResult) {
                            // A failed load still exits, after the same 3000 ms delay, so leaving
                            // never depends on the saved data being readable.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideCricleProgress();
                                    AudioPlayer.getInstance().stop();
                                    finish();
                                }
                            }, 3000L);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int error, Object result) {
                failed(result);
            }

            @Override
            public void failed(Object result) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideCricleProgress();
                        AudioPlayer.getInstance().stop();
                        finish();
                    }
                }, 3000L);
            }
        });
    }

    /**
     * An index past the last word deactivates the evaluator. Otherwise progress shows the
     * evaluator's currentIndex plus one against the word count; for example, index 4 of 10 words
     * shows 5 of 10.
     */
    private void advanceWord(int nextIndex) {
        if (nextIndex >= wordDetailList.size()) {
            evaluator.setActive(false);
        } else {
			speechView.setVisibility(View.VISIBLE);
			updateProgress(evaluator.currentIndex + 1, wordDetailList.size());
        }
    }

    /**
     * Reads the word list from resourcePath, filters it, configures the evaluator and shows the
     * countdown for the word at index. Index equals the number of answers restored earlier.
     */
    public void loadWordDetails(final String uuid, final int index) {
    	
        AnswerManager.getInstance()
                     .readFileAsJson(resourcePath, new TypeToken<List<WordDetail>>() {
                     }.getType(), new ServerErrorHandler(this, "" + EApplication.getInstance().getUserInfo()
                                                                                .getUserId()) {
                         @SuppressWarnings("unchecked")
                         @Override
                         public void success(Object result) {
                             super.success(result);
                             ArrayList<WordDetail> sWords = (ArrayList<WordDetail>) result;
                             // checkedResource is a comma-separated id list. Each id is looked up
                             // with indexOf on a WordDetail carrying only that id, so matching
                             // follows WordDetail.equals. Ids without a match are dropped, and the
                             // result keeps checkedResource's order: "b,a" yields b before a.
                             if (!TextUtils.isEmpty(checkedResource)) {
                                 String[] resouseIds = checkedResource.split(",");
                                 wordDetailList = new ArrayList<WordDetail>();
                                 for (String resouse : resouseIds) {
                                     WordDetail temp = new WordDetail();
                                     temp.setwId(resouse);
                                     int indexOfOrg = sWords.indexOf(temp);
                                     if (indexOfOrg != -1)
                                         wordDetailList.add(sWords.get(indexOfOrg));
                                 }
                             } else {
                                 wordDetailList = sWords;
                             }

                             // With debug logging on, only the first three words are kept. With
                             // fewer than three, loading stops here with the evaluator
                             // unconfigured.
                             if (CWLog.isDebug()) {
                                 if (wordDetailList.size() < 3) {
                                     hideCricleProgress();
                                     return;
                                 }
                                 // subList is a view of the list, so its items are copied into a
                                 // new ArrayList.
                                 List<WordDetail> temp = wordDetailList.subList(0, 3);
                                 Iterator<WordDetail> iterator = temp.iterator();
                                 wordDetailList = new ArrayList<WordDetail>();
                                 while (iterator.hasNext()) {
                                     wordDetailList.add(iterator.next());
                                 }
                             }
                             // An empty list configures nothing; only the spinner is hidden.
                             if (wordDetailList != null && !wordDetailList.isEmpty()) {
                                 startEvaluation(uuid);
                                 // Elapsed time resumes from the value saved under the time key,
                                 // or 0.
                                 elapsedSeconds = CWSys.getSharedInt(getTimeKey(), 0);
                                 advanceWord(index);
                                 // An index at or past the end means every word was already
                                 // answered, so no countdown is shown; advanceWord has already
                                 // deactivated the evaluator.
                                 if (index < wordDetailList.size()) {
                                     // While the tip is up, loading stops here; its dismissal runs
                                     // loadData again with the flag cleared.
                                     if (showRepeatTip) {
                                         hideCricleProgress();
                                         return;
                                     }
                                     showCountdown(index);
                                 }
                             }
                             hideCricleProgress();
                         }

                         @Override
                         public void failed(int error, Object result) {
                             super.failed(error, result);
                             hideCricleProgress();
                         }

                         @Override
                         public void failed(Object result) {
                             // The result is cast to Integer for showToastError; the screen closes
                             // as well.
                             finish();
                             showToastError((Integer) result);
                             hideCricleProgress();
                         }
                     });
    }

    /**
     * The dialog can't be dismissed by keys. After 3000 ms the dialog is dismissed and the record
     * hint is shown; recording itself starts in onCountdownFinished.
     */
    public void showCountdown(final int index) {
		countdownDialog = new CountDownDialog(this, this);
        countdownDialog.setKeyLocked(true);
        countdownDialog.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (countdownDialog != null) {
                    countdownDialog.dismiss();
                    showRecordHint(index);
                }
            }
        }, 3000);
    }

    /**
     * Does nothing in the error state; otherwise it toggles the evaluator's pause and shows the
     * paused controls.
     */
    private void pauseEvaluation() {
        if (!evaluator.isErrorState()) {
            evaluator.togglePause();
            showPauseState();
        }
    }

    /**
     * A null evaluator only shows an initialising notice.
     */
    @Override
    public void togglePlay() {
        if (evaluator == null) {
            showToastAlert(AppResources.StringRes.initing_yzs);
        } else {
            // While environmentType is 0 or 2, a call only re-initialises the offline evaluation
            // SDK on a background task 10 ms later. That task sets 1 on success and 2 on failure,
            // so a later call is needed to start recording.
            if (AppConfig.environmentType == 0 || AppConfig.environmentType == 2) {
                TaskExecutor.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OralEvalSDKFactory.cleanupOfflineSDK(getApplicationContext());
                        IOralEvalSDK.OfflineSDKError ve = OralEvalSDKFactory.initOfflineSDK(getApplicationContext(), getFilesDir().
                                    getAbsolutePath());
                        AppConfig.environmentType =
                                ve == IOralEvalSDK.OfflineSDKError.NOERROR ? 1 : 2;
                    }
                }, 10);

            } else {
                // The button's tag selects the action. A null tag is a fresh start with the timer
                // reset to 0; a "stop" tag resumes with the timer kept; any other tag pauses.
                isSpeaking = true;
                if (playStopView.getTag() == null) {
                    elapsedSeconds = 0;
                    startTimer();
                    evaluator.startWord();
                    showPlayState();
                } else if (playStopView.getTag() == "stop") {
                    startTimer();
                    evaluator.startWord();
                    showPlayState();
                } else {
                    stopTimer();
                    pauseEvaluation();
                }
            }
        }
    }

    @Override
	public void onAnswerEvaluated(final Answer answer,
			final ArrayList<WorkAnswers<RepeatAnswerInfo>> localAnswers,
			final ArrayList<AnswerRecorder> recorders, final String uuid,
			int score) {
        // The score from the evaluator is stored on the answer before the remaining fields are
        // filled. The result screen is then opened with the answers, recorders and word list, and
        // this screen closes.
        resetBottomView();
        this.answer = answer;
        this.answer.setActualScore(score);
        final Answer relAnswer = fillAnswerFields(answer);
        ActivityNavigator.startRereadWordResultActivity(AppResources.StringRes.go_back, this,
                requirementContent, localAnswers, recorders, wordDetailList, uuid, relAnswer,
                downLoadInfo, module, position, workContents, resourceType, requestCodeFrom);
        finish();
    }

    /**
     * Copies session, user and resource details onto the answer and returns the same object. An
     * exception stops filling partway, and the partly filled answer is still returned.
     */
    public Answer fillAnswerFields(Answer relAnswer) {
        try {

            relAnswer.setWorkLong(elapsedSeconds);
            relAnswer.setWorkId(workId);
            relAnswer.setWorkType(serviceId);
            // A missing classId falls back to the default class and is kept in the field for later
            // calls; with no default class the answer's class id is left unset.
            if (classId == null) {
                if (EApplication.getInstance().getDefaultClazz() != null) {
                    classId = "" + EApplication.getInstance().getDefaultClazz().getClassId();
                }
            }
            if (classId != null) {
                relAnswer.setClassId(classId);
            }

            if (userInfo != null) {
                relAnswer.setUserName(userInfo.getRealName());
            }
            relAnswer.setJsonVersion("1.0");
            relAnswer.setUserAnswer("userAnswer.json");
            relAnswer.setCreateTime(System.currentTimeMillis());
            relAnswer.setBrandId(EApplication.appId);
            relAnswer.setVersionId(workVersionId);

            // Type 0 resources take their name, parent version and type from the module entry at
            // position, with the work content's name preferred. Other download types use the
            // download info with parent version "0".
            if (null != downLoadInfo && downLoadInfo.getType() == 0) {
                ModuleContent content = (ModuleContent) module.getResourceList().get(position);
                moduleId = module.getModuleInfo().getModuleId();
                if (workContents != null) {
                    relAnswer.setResourceName(workContents.getResourceName());
                } else {
                    relAnswer.setResourceName(content.getResourceName());
                }
                relAnswer.setParentVersionId(content.getParentVersionId());
                relAnswer.setModuleId(moduleId);
                relAnswer.setResourceType(content.getResourceType());
            } else if (downLoadInfo != null) {
                relAnswer.setResourceName(downLoadInfo.getResourceName());
                relAnswer.setParentVersionId("0");
                relAnswer.setModuleId(moduleId);
                relAnswer.setResourceType(downLoadInfo.getResourceType());
            }

            if (downLoadInfo != null) {
                relAnswer.setPackageId(downLoadInfo.getBookId());
                relAnswer.setcId(downLoadInfo.getChapterId());
            }

            // Without work contents the content id is 0.
            if (workContents == null) {
                relAnswer.setContentId(0);
            } else {
                relAnswer.setContentId(workContents.getContentId());
            }
            // The full score is written as 100 on every answer; the earned score was set earlier
            // from the evaluator.
            relAnswer.setWorkScore(100.0F);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return relAnswer;
    }

    @Override
    public void onVolumeChanged(float volumeLeve) {
        // Volume callbacks are used only to refresh progress on the handler's thread. The count is
        // clamped to the list size: after the last of 10 words, currentIndex 10 would give 11 and
        // shows 10.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int currentIndex = evaluator.currentIndex + 1;
                if (currentIndex > wordDetailList.size()) {
                    currentIndex = wordDetailList.size();
                }
                updateProgress(currentIndex, wordDetailList.size());
            }
        });
    }

    @Override
    public void onEvaluateFinished(ArrayList<WorkAnswers<RepeatAnswerInfo>> localAnswers, ArrayList<AnswerRecorder> recorders, String uuid){
        Log.d(TAG, "########saveDoWorkRecord saveUuid###########" + uuid);
        saveRecords(localAnswers, recorders, uuid, wordDetailList.size());
    }

    @Override
    public void onProgress(int index, int size) {
        // Forwards the evaluator's index and size to the bottom bar unchanged.
        bottomView.updateProgress(index, size);
    }

    @Override
    public void onRecordEvaluated(AnswerRecorder recorder, EvaluateResult result) {
        finishWithResult(recorder, result);
    }

    /**
     * Returns the recorder and its result to the caller with result code 1 under the two extra
     * keys, then closes.
     */
    public void finishWithResult(AnswerRecorder recorder, EvaluateResult result) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_FLAG_OBJ", recorder);
        intent.putExtra("INTENT_FLAG_EVALUATE_RESULT", result);
        setResult(1, intent);
        finish();
    }

    @Override
    public void onCountdownFinished() {
        togglePlay();
    }

    public void showRecordHint(int currentItem) {
        // Index 0 or anything past the list shows no hint, so a fresh start doesn't show it; for
        // example, resuming at word 2 of 10 does. The hint hides itself after 2000 ms.
        if(currentItem <=0 || currentItem > wordDetailList.size()) {
            return;
        }
        recordLayout.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recordLayout.setVisibility(View.GONE);
            }
        }, 2000);
    }
}
