/*
 * Retries uploading listen-and-speak answers whose upload state is 0, and shows how many are still
 * failed. init reads the answers from the intent, lists only the failed ones and may load the exam
 * JSON. A click on the retry button finds the first answer at state 0, starts a once-per-second
 * progress ticker and calls uploadNextAnswer. Each upload callback goes through onUploadFinished,
 * which moves currentIndex to the next state-0 answer and uploads it, so uploads run one at a
 * time. When the scan runs past the end, the ticker stops. The activity then finishes if no answer
 * is left at state 0, and otherwise shows the retry page again with the new count.
 */
package com.caldario.epaper.modules.epaper.ui.listenspeak;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.api.LswAnswerManager;
import com.caldario.epaper.modules.epaper.bean.ListenspeakExam;
import com.caldario.epaper.modules.epaper.bean.Questions;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.widget.LoginPromptHelper;
import com.caldario.epaper.widget.NetworkTipsDialog;
import com.caldario.libs.utils.CWLog;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 重新评分界面
 */
public class ListenSpeakRetryActivity extends BaseActivity implements View.OnClickListener {

	private Button retry;
	private TextView failQuestionCount;
	private SeekBar seekBar;
	private View evaluateingHandle;
	private View retryPageHandle;
	private ListView listView;

	private AnswerAdapter answerAdapter;
	private String extraStr;

	private NetworkTipsDialog progressDialog;
	protected ListenspeakExam exam;

	private int workTime;

	/**
	 * Index of the answer being uploaded. It is shared by onClick, uploadNextAnswer and the upload
	 * callbacks, and it equals answers.size() once no state-0 answer remains.
	 */
	private int currentIndex = 0;
	/**
	 * Seek bar value advanced by progressTask; it wraps to 0 when it reaches the bar's maximum.
	 */
	private int progress = 0;
	/**
	 * One timer for the activity's lifetime. onDestroy cancels it, and each retry schedules a new
	 * progressTask on it.
	 */
	private Timer timer = new Timer();
	private TimerTask progressTask;

	protected ArrayList<LswAnswer> answers = new ArrayList<LswAnswer>();

	/**
	 * Closes progressDialog only when it exists and is still showing.
	 */
	private Handler dismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};

	@Override
	protected int setView() {
		return AppResources.LayoutRes.activity_listen_speak_retry;
	}

	@Override
	protected void findViews() {
		retry = (Button) findViewById(AppResources.IdRes.btn_retry_evaluate_score);
		failQuestionCount = (TextView) findViewById(AppResources.IdRes.tx_fail_question_count);
		seekBar = (SeekBar) findViewById(AppResources.IdRes.seek_bar_make_score);
		evaluateingHandle = findViewById(AppResources.IdRes.handle_evaluateing);
		retryPageHandle = findViewById(AppResources.IdRes.handle_retry_page);
		listView = (ListView) findViewById(AppResources.IdRes.list_view);
	}

	@Override
	protected void initEvent() {
		retry.setOnClickListener(this);
	}

	@Override
	protected void init() {
		setTitleText(AppResources.StringRes.str_score);
		
		workTime = getIntent().getIntExtra(
				"INTENT_FLAG_WORK_TIME", 0);
		extraStr = getIntent().getStringExtra(
				"INTENT_FLAG_STR");
		// Null when the extra is absent, which both checks below guard against.
		answers = (ArrayList<LswAnswer>) getIntent().getSerializableExtra(
				"INTENT_FLAG_OBJ_LIST");
		if (answers != null)
			failQuestionCount.setText(getFailedAnswers().size() + " " + getString(AppResources.StringRes.str_evaluate_fail));
		// The adapter and the exam load are set up only for a non-empty list, so loadExam's
		// callbacks can rely on answerAdapter existing.
		if (answers != null && answers.size() > 0) {
			answerAdapter = new AnswerAdapter(this, getFailedAnswers());
			listView.setAdapter(answerAdapter);
			String epaperResPath = getIntent().getStringExtra(
					"INTENT_FLAG_EPAPER_RES_PATH");
			if (epaperResPath != null) {
				loadExam(epaperResPath);
			}
		}
	}

	@Override
	protected void loadData() {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (AppResources.IdRes.btn_retry_evaluate_score == id) {
			if (AppConfig.isDebugMode) {
				new LoginPromptHelper(this).showDialog();
			} else {
				if (null != answers && answers.size() > 0) {
					currentIndex = 0;
					// Scans for the first answer still at state 0. The bound i <= size lets
					// currentIndex reach answers.size() when there is none; for example, states
					// [1,1] leave it at 2, and uploadNextAnswer then uploads nothing.
					for (int i = currentIndex; i <= answers.size(); i++) {
						currentIndex = i;
						if (i < answers.size()) {
							if (answers.get(i).getUploadState() == 0) {
								break;
							}
						}
					}

					retryPageHandle.setVisibility(View.GONE);
					evaluateingHandle.setVisibility(View.VISIBLE);
					seekBar.setProgress(0);
					progress = 0;

					progressTask = new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progress++;
									seekBar.setProgress(progress);
									if (progress >= seekBar.getMax()) {
										progress = 0;
									}
								}
							});
						}
					};
					// Ticks at once and then every 1000 ms. Each tick is posted to the UI thread
					// because a TimerTask runs on the timer's own thread.
					timer.schedule(progressTask, 0, 1000);
				}
				// Called even for a null or empty list; uploadNextAnswer checks bounds and returns
				// without uploading.
				uploadNextAnswer();
			}
		}
	}
	

	private void uploadNextAnswer() {
		if (answers != null && currentIndex < answers.size()) {
			final LswAnswer answer = answers.get(currentIndex);
			// In debug mode nothing is submitted, so no callback arrives and onUploadFinished is
			// not reached.
			if (!AppConfig.isDebugMode) {
				LswAnswerManager.getInstance().submitLswAnswer(answer, new RequestCallback() {

					@Override
					public void success(Object response) {
						// Success sets state 1, so the scans, hasPendingUpload and
						// getFailedAnswers all skip this answer from now on.
						answers.get(currentIndex).setUploadState(1);
						Log.d("retryscore2", "##########重新上传成功#########");
						onUploadFinished(true);
					}

					// Failures that carry an error code go to the one-argument failed, so both
					// failure paths behave the same.
					@Override
	                public void failed(int errorCode, Object response) {
	                    failed(response);
	                }
					
					@Override
					public void failed(Object response) {
						// Failure keeps state 0, so the answer counts again in the fail total and
						// is picked up on the next retry click. It is not retried in this pass,
						// because currentIndex only moves forward.
						answers.get(currentIndex).setUploadState(0);
						Log.d("retryscore2", "##########重新上传失败#########");
						onUploadFinished(false);
					}
				});
			}
		}
	}

	/**
	 * Steps past the answer just handled and finds the next one at state 0. Example: with states
	 * [1,0,1,0] and currentIndex 1, it moves to 3; after index 3 the scan stops at 4, which equals
	 * the size and ends the pass.
	 */
	private void onUploadFinished(boolean successed) {
		currentIndex++;
		for (int i = currentIndex; i <= answers.size(); i++) {
			currentIndex = i;
			if (i < answers.size()) {
				if (answers.get(i).getUploadState() == 0) {
					break;
				}
			}
		}
		if (currentIndex < answers.size()) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					seekBar.setProgress(progress);
				}
			});
			uploadNextAnswer();
		} else {
			// Stops only this pass's ticker; the timer stays usable for the next retry.
			progressTask.cancel();
			// If any answer is still at state 0, the activity stays open so the user can retry.
			if (!hasPendingUpload()) {
				// 如果全部上传成功finish
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						failQuestionCount.setText(getFailedAnswers().size() + " " + getString(AppResources.StringRes.str_evaluate_fail));
						evaluateingHandle.setVisibility(View.GONE);
						retryPageHandle.setVisibility(View.VISIBLE);
						answerAdapter.setAnswers(getFailedAnswers());
						answerAdapter.notifyDataSetChanged();
						finishActivity();
					}
				});
			} else {
				answerAdapter.notifyDataSetChanged();
				failQuestionCount.setText(getFailedAnswers().size() + " " + getString(AppResources.StringRes.str_evaluate_fail));
				evaluateingHandle.setVisibility(View.GONE);
				retryPageHandle.setVisibility(View.VISIBLE);
			}
		}
	}

	private void finishActivity() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	/**
	 * Returns true as soon as one answer has state 0.
	 */
	private boolean hasPendingUpload() {
		for (LswAnswer answer : answers) {
			if (answer.getUploadState() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a new list of state-0 answers on each call, so the count and the adapter reflect the
	 * latest states.
	 */
	private ArrayList<LswAnswer> getFailedAnswers() {
		ArrayList<LswAnswer> failedAnswers = new ArrayList<LswAnswer>();
		for (LswAnswer answer : answers) {
			if (answer.getUploadState() == 0) {
				failedAnswers.add(answer);
			}
		}
		return failedAnswers;
	}

	/**
	 * Reads the exam file as JSON into a ListenspeakExam and flattens its items into leaf
	 * questions. Both success and failure end by refreshing the list on the UI thread.
	 */
	private void loadExam(String epaperResPath) {
		AnswerManager.getInstance().readFileAsJson(epaperResPath,
				ListenspeakExam.class, new RequestCallback() {

					@Override
					public void success(Object obj) {
						super.success(obj);
						exam = (ListenspeakExam) obj;
						List<Questions> mAllQuestionsList = ListenSpeakUtil.flattenLeafQuestions(exam.getItems());
						if (null != mAllQuestionsList
								&& mAllQuestionsList.size() > 0) {
							CWLog.d("retryscore2", "##########mAllQuestionsList.size()#############" + mAllQuestionsList.size());
							for (int i = 0; i < answers.size(); i++) {
								for (int j = 0; j < mAllQuestionsList.size(); j++) {
									if (answers.get(i).getVersionId()
											.equals(mAllQuestionsList.get(j).getVersionId())) {
										if (null != mAllQuestionsList.get(j).getSort()
												&& !mAllQuestionsList.get(j).getSort().equals("")) {
										}
										break;
									}
								}
							}
						}

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								answerAdapter.notifyDataSetChanged();

							}
						});
					}

					@Override
					public void failed(int errorCode, Object response) {
						// Failures with an error code are sent to the one-argument failed, which
						// hides the progress bar and refreshes the list.
						failed(response);
					}

					@Override
					public void failed(Object response) {
						hideMiddleProgressBar();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								answerAdapter.notifyDataSetChanged();

							}
						});
					}
				});
	}

}
