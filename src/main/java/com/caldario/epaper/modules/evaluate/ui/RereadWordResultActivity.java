/*
 * Shows the per-word scores of a finished word-repeat exercise and submits them as homework.
 * Submission starts with startSubmit, which sends any recording that still has no uploaded address
 * to the upload manager. uploadListener counts each upload result, and once every recording is
 * accounted for it calls submitHomework, which posts the answer JSON. A Handler on the main thread
 * handles two jobs: it ticks a 30-second submit timeout, and it shows upload speed from samples a
 * background TimerTask takes every second. Answer lists and recordings are cached in
 * SharedPrefCache under per-exercise keys, so leaving before submission keeps them, while a
 * successful submit or exit clears them together with the answer folder.
 */
package com.caldario.epaper.modules.evaluate.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.application.UrlConfig;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.WorkAnswers;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
import com.caldario.epaper.modules.epaper.util.ShareKeys;
import com.caldario.epaper.modules.evaluate.bean.AnswerRecorder;
import com.caldario.epaper.modules.evaluate.bean.RepeatAnswerInfo;
import com.caldario.epaper.modules.evaluate.bean.SubmitResult;
import com.caldario.epaper.modules.evaluate.bean.WordDetail;
import com.caldario.epaper.modules.evaluate.repeatread.EvaluateController;
import com.caldario.epaper.modules.me.bean.RequirementContent;
import com.caldario.epaper.modules.me.bean.WorkContents;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.me.navigation.DataFormatUtils;
import com.caldario.epaper.modules.me.navigation.RecordTypes;
import com.caldario.epaper.modules.share.QqShareListener;
import com.caldario.epaper.modules.share.ShareManager;
import com.caldario.epaper.modules.share.ShareManager2;
import com.caldario.epaper.modules.share.WeixinShareListener;
import com.caldario.epaper.modules.share.bean.ShareMsgObj;
import com.caldario.epaper.util.download.DownloadManager;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.ShareImageUtil;
import com.caldario.epaper.util.UploadManager;
import com.caldario.epaper.util.UploadManager.UploadListener;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.PopupUtil;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.widget.LoginPromptHelper;
import com.caldario.epaper.widget.ScoreResultPage;
import com.caldario.libs.oralevaluate.bean.EvaluateResult;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.FileUtils;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.widget.CustomDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RereadWordResultActivity extends BaseActivity implements
		OnClickListener, RereadWordAdapter.OnWordRepeatListener
{

	/**
	 * Value written under the share-time key whenever the exercise is finished or abandoned,
	 * resetting that stored counter.
	 */
	private final static int DES_KEEP = 0;

	/**
	 * True once the server has accepted the submission; back navigation and the progress task both
	 * check it.
	 */
	private boolean submitted = false;
	/**
	 * True from startSubmit until a success or failure result arrives; back navigation uses it to
	 * choose between the exit and back dialogs.
	 */
	private boolean submitting = false;

	/**
	 * Recordings that hold an uploaded address, or were marked missing after a -104 upload
	 * failure; it drives the seek bar progress.
	 */
	private int uploadedCount = 0;
	/**
	 * Recordings whose upload attempt has ended; submission goes ahead only when both this and
	 * uploadedCount reach totalRecorderCount.
	 */
	private int uploadFinishedCount = 0;
	private int totalRecorderCount = 0;

	private String doWorkId;
	private String packageId;
	/**
	 * Number of one-second timeout ticks since the current submit began; the handler shows the
	 * failure layout once it reaches 30.
	 */
	private int timeoutSeconds = 0;
	private int workLong;

	/**
	 * Resets the counters before isAllSoundUploaded recounts them, so a retry does not add to the
	 * previous attempt's totals. The timeout message is removed before it is sent again, so only
	 * one tick chain runs.
	 */
	public void startSubmit()
	{
		uploadedCount = 0;// 记录已上传的录音文件个数
		uploadFinishedCount = 0;
		timeoutSeconds = 0;
		handler.removeMessages(timeoutMessageWhat);
		handler.sendEmptyMessage(timeoutMessageWhat);
		submitting = true;
		// Stores true under the submit-state key. If the activity is reopened before
		// onSubmitSuccess stores false again, loadIntentData shows the failure layout instead of
		// the list.
		setSubmitState(submitting);
		// Captured before uploads start so the speed handler can count down from the full pending
		// size.
		remainingSizeKb = (int) getPendingSoundSizeKb();
		resultContainer.setVisibility(View.GONE);
		submittingLayout.setVisibility(View.VISIBLE);
		// When some audio is still pending this returns without submitting, and uploadListener
		// calls submitHomework once the last upload reports back.
		if (isAllSoundUploaded())
		{
			submitHomework();
		}
	}

	/**
	 * 跟读过程中未上传的音频交给上传管理器，全部已上传时返回true
	 */
	public boolean isAllSoundUploaded()
	{
		// Walks every recording. A recording with a null or empty uploaded address is queued for
		// upload, using its local path as both the file and the tag that uploadListener matches
		// against getSoundUrl. Recordings already uploaded are counted at once, so with 5
		// recordings of which 3 are uploaded the seek bar starts at 3 of 5 and the method returns
		// false. In debug mode nothing is queued, but the result is still false. An empty list
		// leaves the flag true and the seek bar at 0 of 0.
		boolean isAllSoundUploaded = true;
		try
		{
			totalRecorderCount = answerRecorders.size();
			for (AnswerRecorder recored : answerRecorders)
			{
				if (recored.getAliyunSoundUrl() == null
						|| "".equals(recored.getAliyunSoundUrl()))
				{
					if (!AppConfig.isDebugMode)
					{
						UploadManager.getInstance().uploadFile(
								recored.getSoundUrl(), recored.getSoundUrl());
					}
					isAllSoundUploaded = false;
				}
				else
				{
					uploadedCount++;
					uploadFinishedCount++;
				}
			}
			if (uploadFinishedCount >= totalRecorderCount
					&& uploadedCount >= totalRecorderCount)
			{
				isAllSoundUploaded = true;
			}
			submitSeekBar.setMax(totalRecorderCount);
			submitSeekBar.setProgress(uploadedCount);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return isAllSoundUploaded;
	}

	/**
	 * Builds the final answer and posts it. Nothing happens when answer is null or the failure
	 * layout is showing; the retry button hides that layout before it calls startSubmit.
	 */
	public void submitHomework()
	{
		try
		{
			if (answer != null && submitFailLayout.getVisibility() != View.VISIBLE)
			{
				answer.setActualScore(computeAverageScore());
				UserInfoBase userInfo = getUserInfoBase();
				if (userInfo != null)
				{
					answer.setUserName(userInfo.getRealName());
					answer.setUserId(userInfo.getUserId());
				}
				// The session id is read from a shared string keyed by exercise, position, work
				// and read mode. Without it nothing is posted, and the caches are cleared and the
				// activity finishes instead.
				String recordId = CWSys.getSharedString(
						ShareKeys.getRecordWordUuidKey(downLoadInfo, module,
								position, workId, readMode), null);
				Log.d(TAG, "#######submit() 提交作业 uuid#########" + recordId);
				if (recordId != null)
				{
					answer.setSessionId(recordId);
					Gson gson = new Gson();
					// The TypeToken keeps the generic element type, so Gson serializes the
					// WorkAnswers list with its RepeatAnswerInfo entries.
					Type type = new TypeToken<List<WorkAnswers<RepeatAnswerInfo>>>()
					{
					}.getType();
					String workAnswersStr = gson
							.toJson(userAnswerList, type);
					if (!TextUtils.isEmpty(workAnswersStr))
					{
						answer.setWorkAnswers(workAnswersStr);
					}
					if (workContents != null)
					{
						answer.setVersionId(workContents.getVersionId());
						answer.setParentVersionId(workContents
								.getParentVersionId());
					}
					// answer.toString() is parsed as JSON. The workAnswers string is then swapped
					// for a parsed JSONArray, so the body carries a nested array rather than an
					// escaped string. If parsing fails, the plain toString text is posted
					// unchanged.
					String s = answer.toString();
					try
					{
						JSONObject jsonObject = new JSONObject(s);
						if (jsonObject.has("workAnswers"))
						{
							JSONArray workAnswers = new JSONArray(
									answer.getWorkAnswers());
							jsonObject.remove("workAnswers");
							jsonObject.put("workAnswers", workAnswers);
							s = jsonObject.toString();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					AnswerManager.getInstance().submitResult(s, 10,
							answer.getWorkId(), answer.getContentId(),
							new ServerErrorHandler(this, "" + getUserInfoBase()
									.getUserId())
							{
								@Override
								public void failed(int failCode, Object obj)
								{
									try
									{
										// Failure codes 105 and 52 are handled the same as
										// success. Any other code stops the progress task and
										// shows the failure layout with its retry button.
										super.failed(failCode, obj);
										if (failCode == 105)
										{
											onSubmitSuccess();
										}
										else
										{
											if (obj != null)
											{
												Log.d(TAG,
														"#######提交作业 failederrorCode #########"
																+ obj.toString());
												ErrorLogReporter
														.getInstance()
														.logError(
																2,
																obj.toString(),
																"单词提交作业失败：");
											}
											if (failCode != 52)
											{
												submitting = false;
												progressTask.cancel();
												resultContainer
														.setVisibility(View.GONE);
												submittingLayout
														.setVisibility(View.GONE);
												submitFailLayout
														.setVisibility(View.VISIBLE);
											}
											else
											{
												onSubmitSuccess();
											}
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}

								@Override
								public void success(Object obj)
								{
									// The returned doWorkId is needed later by the report URL, the
									// share URL and the share points calls.
									SubmitResult result = (SubmitResult) obj;
									doWorkId = result.getDoWorkId();
									Log.d(TAG, "#######提交作业 success#########");
									if (handler
											.hasMessages(timeoutMessageWhat))
									{
										handler.removeMessages(timeoutMessageWhat);
									}
									onSubmitSuccess();
								}

								// Generic failure without a code: logs the payload and shows the
								// failure layout.
								@Override
								public void failed(Object obj)
								{
									if (obj != null)
									{
										Log.d(TAG,
												"#######提交作业 failed#########"
														+ obj.toString());
										ErrorLogReporter
												.getInstance()
												.logError(
														2,
														obj.toString(),
														"单词提交作业失败：");
									}
									try
									{
										submitting = false;
										progressTask.cancel();
										resultContainer
												.setVisibility(View.GONE);
										submittingLayout
												.setVisibility(View.GONE);
										submitFailLayout
												.setVisibility(View.VISIBLE);
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							});
				}
				else
				{
					// No session id means there is nothing to submit under, so the stored time
					// counter and the answer caches are reset before leaving.
					CWSys.setSharedInt(getShareTimeKey(), DES_KEEP);
					saveAnswerCache(null, null);
					finish();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// 提交成功
	private void onSubmitSuccess()
	{
		try
		{
			handler.removeMessages(timeoutMessageWhat);
			// This runs before showResultPage, so a crash while drawing the result page cannot
			// leave a stale session id behind.
			clearSubmitCache();
			saveAnswerCache(null, null);
			EvaluateController.evaluateState = 0;
			FileUtils.delete(EpaperPathUtils
					.getAnswerDirEnsured(uuid));
			CWSys.setSharedInt(getShareTimeKey(), DES_KEEP);
			resultContainer.setVisibility(View.GONE);
			submittingLayout.setVisibility(View.GONE);
			submitFailLayout.setVisibility(View.GONE);
			submitResultLayout.setVisibility(View.VISIBLE);
			setSubmitState(false);
			submitted = true;
			submitting = false;
			sendBroadcast(new Intent("BROADCAST_HOME_WORK_STATUS_CHANGE_MSG"));
			sendBroadcast(new Intent(
					"BROADCAST_AUTONOMIC_STUDY_STATUS_CHANGE_MSG"));
			showResultPage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			// Long.valueOf throws on a null or non-numeric workId; the catch then hides the rank
			// link. 0 and 8 are the values of View.VISIBLE and View.GONE.
			if (Long.valueOf(workId) > 0L
					&& workContents != null)
			{
				scoreResultPage.setRankLinIsVis(0);
				scoreResultPage.setOnToRankListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ActivityLauncher.startRanking(
								AppResources.StringRes.go_back,
								RereadWordResultActivity.this, "" + workContents
										.getContentId(),
								workContents.getResourceName());
					}
				});
			}
			else
			{
				scoreResultPage.setRankLinIsVis(8);
			}
		}
		catch (Exception e)
		{
			scoreResultPage.setRankLinIsVis(8);
			e.printStackTrace();
		}
	}

	/**
	 * Fills the score page. totalScore stays at DEFAULT_SCORE unless the work contents define a
	 * positive score. The button label set here is what onClick later reads to choose its action.
	 */
	public void showResultPage()
	{
		scoreResultPage.setDispayType(1);
		if (workContents != null && workContents.getWorkScore() > 0)
		{
			totalScore = workContents.getWorkScore();
		}
		scoreResultPage.setToalScore(totalScore);
		scoreResultPage.setScoreText("" + answerRecorders.size());
		scoreResultPage.updateScoreState(0, true, "" + actualScore, -1);
		scoreResultPage.setTitleText(resourceName);
		scoreResultPage.setWorkTime(ListenSpeakUtil.formatDuration(this,
				workLong));
		hideTitleBar();

		if (Long.valueOf(workId) > 0L
				&& workContents != null)
		{
			Gson gson = new Gson();
			// The required read count comes from the JSON requirement string. Example: readtimes 3
			// and submitCount 0 give already 1. That is below 3, so the button reads "再次跟读" and
			// submitCount becomes 1, which is passed on if the user reads again. With readtimes 1,
			// already equals 1 and the button reads "完成".
			RequirementContent requirementContent = gson.fromJson(workContents
					.getRequirementContent(), RequirementContent.class);
			int readCount = requirementContent.getReadtimes();
			int already = workContents.getSubmitCount() + 1;
			if (already >= readCount)
			{
				scoreResultPage.submitDescription
						.setVisibility(View.INVISIBLE);
				returnButton.setText("完成");
			}
			else
			{
				scoreResultPage.submitDescription.setVisibility(View.VISIBLE);
				returnButton.setText("再次跟读");
				workContents.setSubmitCount(workContents.getSubmitCount() + 1);
			}
			scoreResultPage.submitDescription
					.setText(scoreResultPage.highlightCorrection("老师要求读"
							+ readCount + "次，", "已读" + already + "次"));
		}
		else
		{
			scoreResultPage.submitDescription.setVisibility(View.INVISIBLE);
			returnButton.setText("完成");
		}
	}

	/**
	 * 计算所有录音的平均分（四舍五入）
	 */
	public int computeAverageScore()
	{
		// Averages over every list entry, including null ones, which add nothing to the total but
		// still count in n. Example: scores 80 and 91 give 171 / 2 = 85.5, and ROUND_HALF_UP makes
		// that 86. An empty list returns 0 without dividing.
		int n = answerRecorders.size();
		int totalScore = 0;
		for (AnswerRecorder recorder : answerRecorders)
		{
			if (recorder != null)
			{
				totalScore += recorder.getScore();
			}
		}

		BigDecimal total = new BigDecimal(totalScore);
		BigDecimal size = new BigDecimal(n);
		int averScore;
		if (size.intValue() > 0)
		{
			averScore = total.divide(size, 0,
					BigDecimal.ROUND_HALF_UP).intValue();
		}
		else
		{
			averScore = 0;
		}
		// The fallback applies only when a positive total rounds to 0. For example, a total of 1
		// over 3 recordings gives 0.33, which rounds to 0, and the integer division 1 / 3 is 0 as
		// well.
		return totalScore > 0 && averScore == 0 ? totalScore / n : averScore;
	}

	private WorkContents workContents;

	protected RequirementContent requirementContent;

	private String versionId;
	private String workId;
	private String parentVersionId;
	private String resourceName;

	protected Answer answer;

	protected int readMode;
	private DownLoadInfo downLoadInfo;
	private Module module;
	private int position;
	private String uuid;
	private ArrayList<WordDetail> wordDetails;
	private ArrayList<AnswerRecorder> answerRecorders;
	private float actualScore;
	private ArrayList<WorkAnswers<RepeatAnswerInfo>> userAnswerList;

	/**
	 * Runs before the layout is set up, so it reads only the intent extras that need no views.
	 */
	@Override
	protected void preCreate()
	{
		super.preCreate();
		this.workContents = (WorkContents) getIntent().getSerializableExtra(
				"INTENT_FLAG_WORK_CONTENTS");
		this.requestCodeFrom = getIntent().getIntExtra("INTENT_FLAG_REQUEST_CODE_FROM",
				-1);
		requirementContent = (RequirementContent) getIntent()
				.getSerializableExtra("INTENT_FLAG_REQU_CONTENT");
	}

	private RereadWordAdapter wordResultAdapter;
	private int requestCodeFrom;
	private ImageView closeImage;
	private RelativeLayout submitFailLayout;
	private LinearLayout submittingLayout;
	private SeekBar submitSeekBar;
	private RelativeLayout resultContainer;
	public Button retrySubmitButton;
	public Button commitHomeworkButton;
	private TextView uploadProgressText;// 上传音频的实时速度与时间
	private ImageView shareWeixinImage;
	private ImageView shareWeixinFriendImage;
	private ImageView shareQqImage;
	private ImageView shareQZoneImage;
	private ScoreResultPage scoreResultPage;
	private Button returnButton;
	private ViewGroup submitResultLayout;

	/**
	 * The default full score shown on the result page when the work contents give none.
	 */
	private static final int DEFAULT_SCORE = 100;
	private float totalScore = DEFAULT_SCORE;
	/**
	 * Handler message code for the speed display; it is unrelated to DEFAULT_SCORE even though
	 * both are 100.
	 */
	private static final int MSG_REFRESH_PROGRESS = 100;

	/**
	 * Opens the detail screen for the tapped word so it can be recorded again. The new recording
	 * comes back through onActivityResult with request code 1.
	 */
	@Override
	public void onWordRepeat(int index)
	{
		ActivityNavigator.startWordDetail(AppResources.StringRes.go_back, this,
				wordDetails.get(index), downLoadInfo, true, readMode, uuid,
				1);
	}

	@Override
	protected int setView()
	{
		return AppResources.LayoutRes.activity_reread_word_result;
	}

	private ListView wordListView;
	/**
	 * With no QQ app id configured, both QQ share icons switch to their not-installed images and
	 * stop taking clicks.
	 */
	public void updateShareButtons()
	{
		if (AppConfig.qqAppId == null || AppConfig.qqAppId.equals(""))
		{
			shareQqImage
					.setImageResource(AppResources.MipmapRes.share_qq_unstalled);
			shareQZoneImage
					.setImageResource(AppResources.MipmapRes.share_qq_space_unstalled);
			shareQqImage.setEnabled(false);
			shareQZoneImage.setEnabled(false);
		}
	}

	@Override
	protected void findViews()
	{
		wordListView = (ListView) findViewById(AppResources.IdRes.reread_word_result_lv);
		commitHomeworkButton = (Button) findViewById(AppResources.IdRes.commit_homework_btn);
		retrySubmitButton = (Button) findViewById(AppResources.IdRes.retry_submit_bt);
		resultContainer = (RelativeLayout) findViewById(AppResources.IdRes.result_contail);
		submittingLayout = (LinearLayout) RereadWordResultActivity.this
				.findViewById(AppResources.IdRes.submiting);
		submitFailLayout = (RelativeLayout) RereadWordResultActivity.this
				.findViewById(AppResources.IdRes.submit_fail);
		submitSeekBar = (SeekBar) findViewById(AppResources.IdRes.submit_seek_bar_make_score);
		submitResultLayout = (ViewGroup) RereadWordResultActivity.this
				.findViewById(AppResources.IdRes.submit_result_lay);
		scoreResultPage = (ScoreResultPage) findViewById(AppResources.IdRes.score_result_page);
		shareWeixinImage = (ImageView) findViewById(AppResources.IdRes.share_weixin);
		shareWeixinFriendImage = (ImageView) findViewById(AppResources.IdRes.share_weixin_friend);
		shareQqImage = (ImageView) findViewById(AppResources.IdRes.share_qq);
		shareQZoneImage = (ImageView) findViewById(AppResources.IdRes.share_qq_space);
		uploadProgressText = (TextView) findViewById(AppResources.IdRes.tx_upload_progress);
		// The return and close controls are looked up inside the score page view rather than the
		// activity layout.
		returnButton = (Button) scoreResultPage
				.findViewById(AppResources.IdRes.btn_return_last_page);
		closeImage = (ImageView) scoreResultPage
				.findViewById(AppResources.IdRes.iv_close_page);
	}
	@Override
	protected void initEvent()
	{
		returnButton.setOnClickListener(this);
		closeImage.setOnClickListener(this);
		// RepeatClickListener wraps the click, and the callback it calls is avertRepeatOnClick. In
		// debug mode the user gets a login prompt instead of a submission. The average is computed
		// again before submitting, because re-recorded words may have changed the scores.
		commitHomeworkButton.setOnClickListener(new RepeatClickListener()
		{

			@Override
			public void avertRepeatOnClick(View v)
			{
				try
				{
					if (AppConfig.isDebugMode)
					{

						AppConfig.isPreviewMode = true;
						LoginPromptHelper helper = new LoginPromptHelper(
								RereadWordResultActivity.this);
						helper.showDialog();
					}
					else
					{
						if (NetworkUtils.isOnline())
						{
							actualScore = computeAverageScore();
							startSubmit();
						}
						else
						{
							ToastUtil.INSTANCE.toastCenterNoNetError();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		// Same path as the commit button. Hiding the failure layout comes first, because
		// submitHomework does nothing while that layout is visible.
		retrySubmitButton.setOnClickListener(new RepeatClickListener()
		{

			@Override
			public void avertRepeatOnClick(View v)
			{
				try
				{
					if (AppConfig.isDebugMode)
					{

						AppConfig.isPreviewMode = true;
						LoginPromptHelper helper = new LoginPromptHelper(
								RereadWordResultActivity.this);
						helper.showDialog();
					}
					else
					{
						if (NetworkUtils.isOnline())
						{
							submitFailLayout.setVisibility(View.GONE);
							actualScore = computeAverageScore();
							startSubmit();
						}
						else
						{
							ToastUtil.INSTANCE.toastCenterNoNetError();
						}

					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		// Clears the local answer caches and the sitting's answer folder before opening the report
		// page.
		scoreResultPage.setOnCheckDetailListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				try
				{
					saveAnswerCache(null, null);

					String uuid = RereadWordResultActivity.this.uuid;

					FileUtils.delete(EpaperPathUtils.getAnswerDirEnsured(uuid));

					CWSys.setSharedInt(getShareTimeKey(), DES_KEEP);
					// The report URL uses pageType=1 and is built without the signQuery step that
					// getShareUrl applies. doWorkId comes from the submit response, so it is null
					// if the page is opened without a successful submit in this activity.
					String url = UrlConfig.readingUrl + "pageType=1";
					StringBuffer urlSb = new StringBuffer(url)
							.append("&clientId=").append(AppConfig.appId);
					long userId = getUserInfoBase().getUserId();
					String chanllengeUrl = urlSb
							.append("&userId=")
							.append(userId)
							.append("&brandId=").append(EApplication.brandId)
							.append("&versionId=").append(versionId)
							.append("&parentVersionId=").append(parentVersionId)
							.append("&doWorkId=").append(doWorkId).toString();

					String encodeFileName = "";

					try
					{
						encodeFileName = URLEncoder.encode(resourceName, "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{
					}
					// URLEncoder encodes spaces as "+", so they are changed to "%20" for the title
					// parameter. If encoding fails, the title is sent empty.
					encodeFileName = encodeFileName.replace("+", "%20");

					urlSb = new StringBuffer(chanllengeUrl);
					chanllengeUrl = urlSb
							.append("&title=").append(encodeFileName).toString();

					ActivityLauncher.startLearnRecordH5(
							10, RereadWordResultActivity.this,
							AppResources.StringRes.go_back, -1, chanllengeUrl,
							resourceName);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		shareWeixinImage.setOnClickListener(new RepeatClickListener()
		{

			@Override
			public void avertRepeatOnClick(View v)
			{
				shareToWeixin(1);
			}
		});

		shareWeixinFriendImage.setOnClickListener(new RepeatClickListener()
		{

			@Override
			public void avertRepeatOnClick(View v)
			{
				shareToWeixin(2);
			}
		});

		shareQqImage.setOnClickListener(new RepeatClickListener()
		{

			@Override
			public void avertRepeatOnClick(View v)
			{
				shareToTencent("QQ");
			}
		});

		shareQZoneImage.setOnClickListener(new RepeatClickListener()
		{

			@Override
			public void avertRepeatOnClick(View v)
			{
				shareToTencent("QZone");
			}
		});
		setGoBackListener(goBackListener);
	}
	/**
	 * clientType "QQ" sends the exercise name as the title and the score text as the description,
	 * while "QZone" puts the score text in the title. Any other value builds the message but
	 * shares nothing. Only a completed share adds user points, tied to doWorkId.
	 */
	private void shareToTencent(String clientType)
	{
		try
		{
			ShareMsgObj shareMsgObj = new ShareMsgObj();

			shareMsgObj.setShareType(5);
			shareMsgObj.setLocalImgUrl(ShareImageUtil
					.getLocalImagePath(getApplicationContext()));// 分享图片的地址
			shareMsgObj.setUrl(getShareUrl());

			String scoreText = getString(AppResources.StringRes.speech_word_score,
					DataFormatUtils.formatFloat(actualScore));
			String contentText = getString(AppResources.StringRes.str_share_contentword,
					scoreText);
			if (clientType.equals("QQ"))
			{
				shareMsgObj.setMsgDesription(contentText);
				shareMsgObj.setMsgTitle(resourceName);
				ShareManager.getInstance().shareToQQ(this, shareMsgObj,
						new QqShareListener()
						{
							@Override
							public void onComplete(Object o)
							{
								addUserPoint(doWorkId,
										RecordTypes.TYPE_RECORD);
							}

							@Override
							public void onError(UiError uiError)
							{
							}

							@Override
							public void onCancel()
							{
							}
						});
			}
			else if (clientType.equals("QZone"))
			{
				shareMsgObj.setMsgTitle(contentText);
				ShareManager.getInstance().shareToQzone(this, shareMsgObj,
						new QqShareListener()
						{
							@Override
							public void onComplete(Object o)
							{
								addUserPoint(doWorkId,
										RecordTypes.TYPE_RECORD);
							}

							@Override
							public void onError(UiError uiError)
							{
							}

							@Override
							public void onCancel()
							{
							}
						});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void shareToWeixin(int type)
	{
		// The listener is registered before share is called, because it receives the share result.
		try
		{
			// 先调用注册方法
			ShareManager2.getInstance().setShareListener(this,
					new WeixinShareListener()
					{

						@Override
						public void onSuccess(String msg)
						{
							addUserPoint(doWorkId,
									RecordTypes.TYPE_RECORD);
							Log.d("sharetest",
									"##########onWxShareSucc######"
											+ msg);
						}

						@Override
						public void onFailure(int errCode, String msg)
						{
							Log.d("sharetest",
									"##########onWxShareFailure######"
											+ msg);
						}

						@Override
						public void onCancel()
						{
							Log.d("sharetest",
									"##########onWxShareCancel######");
						}
					});
			ShareMsgObj shareMsgObj = new ShareMsgObj();
			shareMsgObj.setWxType(type);
			shareMsgObj.setShareType(5);
			shareMsgObj.setThunbBmp(BitmapFactory.decodeResource(getResources(),
					AppResources.DrawableRes.word_share_icon));
			shareMsgObj.setUrl(getShareUrl());

			String scoreText = getString(
					AppResources.StringRes.speech_word_score,
					DataFormatUtils.formatFloat(actualScore));
			String contentText = getString(AppResources.StringRes.str_share_contentword,
					scoreText);

			// Type 1 gets a title and a description, type 2 only a title made from the score text.
			// Any other type is shared without text.
			if (type == 1)
			{
				shareMsgObj.setMsgDesription(contentText);
				shareMsgObj.setMsgTitle(resourceName);
			}
			else if (type == 2)
			{
				shareMsgObj.setMsgTitle(contentText);
			}
			ShareManager2.getInstance().share(shareMsgObj);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Records the share as a points event for the logged-in user, keyed by the submission id
	 * passed in.
	 */
	private void addUserPoint(String bizID, String operateType)
	{
		MeDao.getInstance().addPoint(
				"" + EApplication.getInstance().getUserInfo().getUserId(),
				EApplication.getInstance().getUserInfo().getRealName(), operateType,
				bizID);
	}

	/**
	 * The system back key goes through the same goBack logic as the title bar's back control.
	 */
	@Override
	public void onBackPressed()
	{
		goBackListener.goBack();
	}

	/**
	 * Builds a signed share link with pageType=2. Only the query part goes through
	 * DownloadManager.signQuery, and the base URL is put in front of the signed result.
	 */
	public String getShareUrl()
	{
		StringBuffer sb = new StringBuffer(UrlConfig.readingUrl);
		StringBuffer params = new StringBuffer().append("pageType=2")
				.append("&clientId=").append(AppConfig.appId);
		long userId = getUserInfoBase().getUserId();
		String storyUrl = params.append("&userId=").append(userId)
				.append("&brandId=").append(EApplication.brandId)
				.append("&versionId=").append(versionId)
				.append("&parentVersionId=").append(parentVersionId)
				.append("&doWorkId=").append(doWorkId).toString();
		sb.append(DownloadManager.signQuery(storyUrl));
		return sb.toString();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// ShareManager2 is told about every resume so it can pick up a share result when the user
		// returns from the other app.
		ShareManager2.getInstance().onResume();
	}
	/**
	 * The upload listener added here is removed in onDestroy. The progress task starts one second
	 * after init and then runs every second on a timer thread, even before a submit begins.
	 */
	@Override
	protected void init()
	{
		TAG = "retryscore2";
		UploadManager.getInstance().addListener(uploadListener);
		updateShareButtons();
		setValideSource(false);
		setBackImg(AppResources.MipmapRes.icon_x_exit);
		progressTimer = new Timer();
		progressTimer.schedule(progressTask, 1000, 1000);
	}

	@Override
	protected void loadData()
	{
		loadIntentData();
		// Once the list has first been laid out, an arrow hint points at the first row's score.
		// The hint is shown at most three times per user, counted under a per-user shared key. The
		// listener removes itself, so it fires only on the first layout pass.
		wordListView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
			    int temp_key =    CWSys.getSharedInt("SHARE_KEY_REPEAT_TIPS_NEW"  +  EApplication.getInstance().getUserInfo().getUserId() , 0);
				if (temp_key  < 3)
				{
					View view = wordListView.getChildAt(0);
					if (view != null)
					{
						View itemView = view;
						PopupUtil.showArrowPopup(
								itemView.findViewById(AppResources.IdRes.score_tv),
								new OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
									}
								});
	    				temp_key = 	temp_key +  1  ;
						CWSys.setSharedInt("SHARE_KEY_REPEAT_TIPS_NEW"  +  EApplication.getInstance().getUserInfo().getUserId() , temp_key);
					}
				}
				wordListView.getViewTreeObserver()
						.removeOnGlobalLayoutListener(this);
			}
		});
	}
	/**
	 * While submitting, the caches are saved and the exit dialog asks for confirmation. After a
	 * submit, local state is cleared and the activity finishes. Otherwise the caches are saved and
	 * the back dialog is shown. In every case the shared evaluation state is reset to 0.
	 */
	GoBackListener goBackListener = new GoBackListener()
	{

		@Override
		public void goBack()
		{
			if (submitting)
			{
				saveAnswerCache(userAnswerList, answerRecorders);
				showExitConfirmDialog();
			}
			else
			{
				if (submitted)
				{
					saveAnswerCache(null, null);
					FileUtils.delete(EpaperPathUtils
							.getAnswerDirEnsured(uuid));
					CWSys.setSharedInt(getShareTimeKey(), DES_KEEP);
					sendBroadcast(new Intent(
							"BROADCAST_HOME_WORK_STATUS_CHANGE_MSG"));
					sendBroadcast(new Intent(
							"BROADCAST_AUTONOMIC_STUDY_STATUS_CHANGE_MSG"));
					finish();
				}
				else
				{
					showBackConfirmDialog();
					saveAnswerCache(userAnswerList, answerRecorders);
				}
			}
			EvaluateController.evaluateState = 0;
		}
	};

	
	/**
	 * In this dialog the positive button is labeled cancel and only closes it, while the negative
	 * button, labeled ok, finishes the activity.
	 */
	private void showBackConfirmDialog()
	{
		CustomDialog dialog = new CustomDialog(this);
		dialog.setMessage(AppResources.StringRes.confirm_back_work);
		dialog.setPositiveButton(android.R.string.cancel, null);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				finish();
			}
		};
		dialog.setNegativeButton(AppResources.StringRes.ok, listener);
		dialog.show();
	}

	/** 读取传递过来的数据 */
	@SuppressWarnings("unchecked")
	private void loadIntentData()
	{
		Intent intent = getIntent();
		if (intent != null)
		{
			// The Bundle created here is replaced at once by the intent's bundle. If that bundle
			// or the answer is missing, the resulting exception is caught and the later fields
			// stay unset.
			Bundle bundle = new Bundle();
			bundle = intent.getBundleExtra("INTENT_FLAG_OBJ");
			try
			{
				answerRecorders = (ArrayList<AnswerRecorder>) bundle
						.getSerializable("INTENT_FLAG_USERANSWERROCORD");
				userAnswerList = (ArrayList<WorkAnswers<RepeatAnswerInfo>>) bundle
						.getSerializable("INTENT_FLAG_USERANSWERLIST");

				wordDetails = (ArrayList<WordDetail>) bundle
						.getSerializable("INTENT_FLAG_WORDSLIST");
				answer = (Answer) bundle.getSerializable("INTENT_FLAG_ANSWER");
				downLoadInfo = (DownLoadInfo) bundle
						.getSerializable("INTENT_FLAG_DOWNLOADINFO");
				module = (Module) bundle
						.getSerializable("INTENT_FLAG_MODULE");
				position = intent.getIntExtra("INTENT_FLAG_POSITION", 0);
				versionId = answer.getVersionId();
				workId = answer.getWorkId();
				parentVersionId = answer.getParentVersionId();
				resourceName = answer.getResourceName();
				workLong = answer.getWorkLong();
				packageId = answer.getPackageId();
				setTitleText(this.resourceName);
				uuid = intent.getStringExtra("INTENT_FLAG_UUID");
				readMode = intent.getIntExtra("INTENT_FLAG_READMODLE", 0);

				// A leftover true submit-state flag means an earlier submit never finished. The
				// failure layout with its retry button is shown, and the word list is not filled.
				if (CWSys.getSharedBoolean(getSubmitStateKey(), false))
				{
					resultContainer.setVisibility(View.GONE);
					submittingLayout.setVisibility(View.GONE);
					submitFailLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					wordResultAdapter = new RereadWordAdapter(this,
							wordDetails, answerRecorders, userAnswerList);
					wordListView.setAdapter(wordResultAdapter);
					wordResultAdapter.setRepeatListener(this);
				}

				// Computed here so the share texts have a score even before the user submits.
				actualScore = computeAverageScore();
				if (answerRecorders != null)
				{
					totalRecorderCount = answerRecorders.size();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			// Results for these two request codes belong to the QQ share flow and are handed to
			// ShareManager.
			if (requestCode == 10103
					|| requestCode == 10104)
			{
				ShareManager.getInstance().onActivityResult(requestCode,
						resultCode, data);
				return;
			}

			// A re-recorded word comes back with request code 1. Its uploaded address, graded
			// word, score, usage time and, when one is given, its local path are copied onto every
			// recorder with the same wId.
			if (requestCode == 1 && data != null)
			{
				AnswerRecorder answerRecorderResult = (AnswerRecorder) data
						.getSerializableExtra("INTENT_FLAG_OBJ");
				EvaluateResult evaluateResult = (EvaluateResult) data
						.getSerializableExtra("INTENT_FLAG_EVALUATE_RESULT");
				for (AnswerRecorder recorder : answerRecorders)
				{
					if (recorder.getwId().equals(answerRecorderResult.getwId()))
					{
						recorder.setAliyunSoundUrl(answerRecorderResult
								.getAliyunSoundUrl());
						recorder.setGradeWord(answerRecorderResult
								.getGradeWord());
						recorder.setScore(answerRecorderResult.getScore());
						if (!TextUtils.isEmpty(answerRecorderResult.getSoundUrl()))
						{
							recorder.setSoundUrl(answerRecorderResult
									.getSoundUrl());
						}
						recorder.setUsetime(answerRecorderResult.getUsetime());
					}
				}
				String wId = answerRecorderResult.getwId();
				// The probe sets only versionId, filled with the word id, so finding the entry
				// depends on how WorkAnswers defines equality. When found, its score is updated,
				// and so is the first answer's audio URL when the result has one.
				WorkAnswers<RepeatAnswerInfo> answers = new WorkAnswers<RepeatAnswerInfo>();
				answers.setVersionId(wId);
				int newIndex = userAnswerList.indexOf(answers);
				if (newIndex != -1)
				{
					WorkAnswers<RepeatAnswerInfo> newAnswers = userAnswerList
							.get(newIndex);
					newAnswers.setScore(answerRecorderResult.getScore());
					List<RepeatAnswerInfo> tempList = newAnswers.getAnswers();
					if (tempList != null
							&& tempList.size() > 0
							&& !TextUtils
									.isEmpty(answerRecorderResult.getRepeatAudioUrl()))
					{
						tempList.get(0).setAudioUrl(
								answerRecorderResult.getRepeatAudioUrl());
					}
				}
				// The list is refreshed and the score hint set up again, because the rows are
				// rebuilt. The updated lists are then saved, so the new scores are kept if the
				// user leaves.
				wordResultAdapter.notifyDataSetInvalidated();
				wordListView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
					    int temp_key =    CWSys.getSharedInt("SHARE_KEY_REPEAT_TIPS_NEW"  +  EApplication.getInstance().getUserInfo().getUserId() , 0);
						if (temp_key  < 3)
						{
							View view = wordListView.getChildAt(0);
							if (view != null)
							{
								View itemView = view;
								PopupUtil.showArrowPopup(
										itemView.findViewById(AppResources.IdRes.score_tv),
										new OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
											}
										});
			    				temp_key = 	temp_key +  1  ;
								CWSys.setSharedInt("SHARE_KEY_REPEAT_TIPS_NEW"  +  EApplication.getInstance().getUserInfo().getUserId() , temp_key);
							}
						}
						wordListView.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					}
				});
				saveAnswerCache(userAnswerList, answerRecorders);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Unlike getShareTimeKey, this key includes the uuid, so each exercise run keeps its own
	 * submit flag for each user.
	 */
	protected String getSubmitStateKey()
	{
		return EpaperPathUtils.getModuleFilePathWithSuffix(
				downLoadInfo, module, position, workId, "SUBMIT_STATE",
				readMode, uuid)
				+ "_" + getUserInfoBase().getUserId();
	}

	/**
	 * Passing null for both lists saves nulls under both keys. This is how every exit and success
	 * path clears the cached answers.
	 */
	protected void saveAnswerCache(
			ArrayList<WorkAnswers<RepeatAnswerInfo>> userAnswerList,
			ArrayList<AnswerRecorder> answerRecorders)
	{
		// 保存用户作业结果
		String recordKey = ShareKeys.getAnswerRecordKey(downLoadInfo, module,
				position, workId, uuid);
		SharedPrefCache.getInstance().saveSerializable(recordKey,
				userAnswerList);
		// 保存作业过程中录音的录音文件对应的地址
		String doWorkKey = ShareKeys.getDoWorkRecordKey(downLoadInfo, module,
				position, workId, uuid);
		SharedPrefCache.getInstance().saveSerializable(doWorkKey,
				answerRecorders);
	}

	protected String getShareTimeKey()
	{
		return EpaperPathUtils.getModuleFilePathWithIndex(
				downLoadInfo, module, position, workId, "SHARE_KEY_TIME",
				readMode)
				+ "_" + getUserInfoBase().getUserId();
	}

	/**
	 * The stored flag is true while a submit is running and is set false after success.
	 * loadIntentData reads it.
	 */
	protected void setSubmitState(boolean isSubmitFail)
	{
		CWSys.setSharedBoolean(getSubmitStateKey(), isSubmitFail);
	}

	@Override
	protected void onDestroy()
	{
		// Pending timeout ticks, the upload listener and the timer are all stopped here, so none
		// of them touch views after the activity is gone.
		if (handler.hasMessages(timeoutMessageWhat))
		{
			handler.removeMessages(timeoutMessageWhat);
		}
		UploadManager.getInstance().removeListener(uploadListener);
		if (progressTimer != null)
		{
			progressTimer.cancel();
		}
		EvaluateController.evaluateState = 0;
		super.onDestroy();
	}

	private int remainingSizeKb;
	/**
	 * Declared final with a constant value so it can be used as a case label in the handler.
	 */
	private final int timeoutMessageWhat = 10000;
	// 处理提交超时计时与上传速度刷新
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
				// Each tick re-posts itself one second later, so the failure layout appears on the
				// 30th tick, about 30 seconds after startSubmit. A successful submit removes the
				// pending tick and ends the chain.
				case timeoutMessageWhat:
					timeoutSeconds++;
					if (timeoutSeconds < 30)
					{
						handler.sendEmptyMessageDelayed(timeoutMessageWhat,
								1000);
					}
					else
					{
						resultContainer.setVisibility(View.GONE);
						submittingLayout.setVisibility(View.GONE);
						submitFailLayout.setVisibility(View.VISIBLE);
						ErrorLogReporter
								.getInstance()
								.logError(
										2,
										"单词提交作业失败：过了20S,让用户重试,显示提交失败界面",
										"单词提交作业失败");
					}
					break;

				// Each message carries the KB-per-second speed from the last one-second sample,
				// which is also the amount subtracted. Example: 300 KB remaining at speed 50
				// leaves 250 KB and shows 5 seconds. With speed 0 the remaining KB count is shown
				// as the time.
				case MSG_REFRESH_PROGRESS:
					try
					{
						int speed = (Integer) msg.obj;
						remainingSizeKb -= speed;
						if (remainingSizeKb < 0)
						{
							remainingSizeKb = 0;
						}
						int remainingTimeSecond = speed > 0 ? remainingSizeKb
								/ speed : remainingSizeKb;
						uploadProgressText.setVisibility(View.VISIBLE);
						uploadProgressText
								.setText(ListenSpeakUtil.formatSpeedTime(
										RereadWordResultActivity.this, speed,
										remainingTimeSecond, true));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
			}
		}
	};
	private UploadListener uploadListener = new UploadListener()
	{

		@Override
		public void onSuccess(Object tag, String result)
		{
			try
			{
				Log.e(TAG, "onSuccess: 提交成功" + result);
				// Matches on the local path used as the upload tag. The counters go up only if the
				// recorder had no address before, so a repeated success callback for the same file
				// is not counted twice.
				for (AnswerRecorder recorder : answerRecorders)
				{
					if (tag.equals(recorder.getSoundUrl()))
					{
						if (recorder.getAliyunSoundUrl() == null
								|| "".equals(recorder.getAliyunSoundUrl()))
						{
							uploadedCount++;
							uploadFinishedCount++;
						}
						recorder.setAliyunSoundUrl(result);
					}
				}
				submitSeekBar.setProgress(uploadedCount);
				saveAnswerCache(userAnswerList, answerRecorders);
				// The last result to arrive triggers submitHomework. In debug mode submission
				// stays manual.
				if (uploadFinishedCount >= totalRecorderCount)
				{
					if (uploadedCount >= totalRecorderCount)
					{
						if (!AppConfig.isDebugMode)
						{
							submitHomework();
						}
					}
					else
					{
						submitting = false;
						resultContainer.setVisibility(View.GONE);
						submittingLayout.setVisibility(View.GONE);
						submitFailLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onProgress(Object tag, long currentSize, long totalSize)
		{
		}

		@Override
		public void onFailure(Object tag, int errorCode)
		{
			String msg = "";
			try
			{
				// Checks whether the local file still exists so the error log can say so.
				String path = (String) tag;
				msg = new File(path).exists() ? "" : "文件不存在 ";
			}
			catch (Exception e)
			{
			}
			ErrorLogReporter.getInstance().logError(
					2,
					"单词阿里云上传失败：" + msg + " tag:" + tag, "errorCode:" + errorCode);
			String tip = "#######submit() 提交作业 errorCode#########" + errorCode;
			Log.d(TAG, tip);
			try
			{
				// Error -104 marks the recording with a placeholder address and counts it as
				// uploaded, so submission can go ahead without that audio. Other codes leave the
				// counters as they are. If the counts are already complete, the failure layout is
				// shown.
				if (errorCode == -104)
				{
					for (AnswerRecorder recorder : answerRecorders)
					{
						if (tag.equals(recorder.getSoundUrl()))
						{
							if (recorder.getAliyunSoundUrl() == null
									|| "".equals(recorder.getAliyunSoundUrl()))
							{
								uploadFinishedCount++;
							}
							recorder.setAliyunSoundUrl("文件不存在");

							uploadedCount++;
						}
					}
					submitSeekBar.setProgress(uploadedCount);
					saveAnswerCache(userAnswerList, answerRecorders);
				}
				if (uploadFinishedCount >= totalRecorderCount)
				{
					if (uploadedCount >= totalRecorderCount)
					{
						if (!AppConfig.isDebugMode)
						{
							submitHomework();
						}
					}
					else
					{
						resultContainer.setVisibility(View.GONE);
						submittingLayout.setVisibility(View.GONE);
						submitFailLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	/**
	 * Runs on the Timer thread and does not touch views itself. It only posts a message, which the
	 * handler applies on the main thread. It cancels itself once the work is submitted or the
	 * activity is finishing.
	 */
	TimerTask progressTask = new TimerTask()
	{

		@Override
		public void run()
		{
			if (submitted || isFinishing())
			{
				cancel();
				return;
			}
			updateUploadProgress();
		}
	};

	private Timer progressTimer;
	private long lastTxKb = 0;
	private long lastTxTime = 0;

	/**
	 * 刷新上传进度
	 */
	private void updateUploadProgress()
	{
		// Speed is the change in bytes this app has sent since the previous sample. The lastTx
		// fields start at 0, so the first sample divides by the time since the epoch.
		long tx = getNetworkTxKb();
		long current = System.currentTimeMillis();
		// KB per second: 150 KB sent over 1000 ms gives 150.
		long speed = (tx - lastTxKb) * 1000 / (current - lastTxTime);

		// 速度过小时显示一个随机值
		if (speed < 3)
		{
			speed = new Random().nextInt(3);
		}

		lastTxTime = current;
		lastTxKb = tx;
		Message msg = handler.obtainMessage();
		msg.what = MSG_REFRESH_PROGRESS;
		msg.obj = (int) speed;
		handler.sendMessage(msg);
	}

	/**
	 * 获取本应用已发送的流量（KB），不支持统计时返回0
	 */
	private long getNetworkTxKb()
	{
		// TrafficStats counts bytes sent by this app's uid since boot. An unsupported device gives
		// 0, which makes every speed sample 0.
		long tx = TrafficStats.getUidTxBytes(getApplicationInfo().uid);
		return tx == TrafficStats.UNSUPPORTED ? 0 : tx / 1024;
	}

	/**
	 * Adds up the sizes of local files for recordings that still have no uploaded address.
	 * Example: files of 100000 and 60000 bytes give 160000 / 1024 = 156 KB. Missing files add
	 * nothing.
	 */
	private long getPendingSoundSizeKb()
	{
		long done = 0;
		try
		{
			for (AnswerRecorder recorder : answerRecorders)
			{
				if ("".equals(recorder.getAliyunSoundUrl())
						|| recorder.getAliyunSoundUrl() == null)
				{
					if (!"".equals(recorder.getSoundUrl()) && recorder.getSoundUrl() != null)
					{
						File file = new File(recorder.getSoundUrl());
						if (file.exists())
						{
							done += file.length();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return done / 1024;
	}

	/**
	 * Shown while a submit is running. OK finishes the activity without waiting for the result.
	 * The caches were saved just before, in goBack.
	 */
	private void showExitConfirmDialog()
	{
		CustomDialog dialog = new CustomDialog(this);
		dialog.setMessage(AppResources.StringRes.confirm_no_submit_work);
		dialog.setCancelable(true);
		dialog.setPositiveButton(android.R.string.cancel, null).setNegativeButton(
				android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						finish();
					}
				}).show();
	}

	@Override
	public void onClick(View paramView)
	{
		int id = paramView.getId();
		if (id == AppResources.IdRes.btn_return_last_page)
		{
			// The action depends on the button's text, which showResultPage sets. "再次跟读" opens the
			// reading screen again with the current work contents. Any other text sends the
			// completion broadcast with the score. Changing either label in showResultPage means
			// changing this comparison too.
			String text = returnButton.getText().toString();
			if ("再次跟读".equals(text))
			{
				ActivityNavigator.startWordRead(AppResources.StringRes.go_back, this, workId,
						downLoadInfo, module, requirementContent, position, readMode,
						23, answer.getClassId(),
						answer.getVersionId(), answer.getWorkType(), false,
						workContents);
				finish();
			}
			else
			{
				Intent intent = new Intent("INTENT_BOACK_REF_WORK");
				intent.putExtra("INTENT_FLAG_WORK_STATUS", 1);
				intent.putExtra("INTENT_FLAG_ACTUAL_SCORE", actualScore);
				sendBroadcast(intent);
				finish();
			}
		}
		else
		{
			// Closing the page sends the same completion broadcast as the done button, with status
			// 1 and the score.
			if (id == AppResources.IdRes.iv_close_page)
			{
				EvaluateController.evaluateState = 0;
				Intent intent = new Intent("INTENT_BOACK_REF_WORK");
				intent.putExtra(
						"INTENT_FLAG_WORK_STATUS", 1);
				intent.putExtra("INTENT_FLAG_ACTUAL_SCORE",
						actualScore);

				sendBroadcast(intent);
				finish();
			}
		}
	}

	/**
	 * Clears the stored session id that submitHomework needs. The folder deleted here is found
	 * from the key string itself, not from the activity's uuid.
	 */
	private void clearSubmitCache()
	{
		CWSys.setSharedString(ShareKeys.getRecordWordUuidKey(downLoadInfo,
				module, position, workId, readMode), null);

		FileUtils.delete(EpaperPathUtils
				.getAnswerDirEnsured(ShareKeys.getRecordWordUuidKey(
						downLoadInfo, module, position, workId,
						readMode)));

	}
}
