/*
 * Shows the result screen after a listen-and-speak exam. It uploads the pending recorded answers
 * one at a time, commits the whole work, then fetches and shows the score and offers sharing. init
 * starts the chain: uploadAnswers finds the first pending recording, uploadCurrentAnswer sends it,
 * and advanceUpload moves the shared cursor currentIndex until none is left, at which point
 * submitWork commits. If the server's commit reply lists parts to resend, those answers are reset
 * to pending and the upload runs again. A one-second Timer samples the bytes the app has sent and
 * posts speed messages to the main-thread Handler. A work UUID kept in shared preferences gates
 * everything: without it the page closes, and it is cleared once a commit succeeds.
 */
package com.caldario.epaper.modules.epaper.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.application.UrlConfig;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.api.LswAnswerManager;
import com.caldario.epaper.modules.epaper.bean.ListenspeakExam;
import com.caldario.epaper.modules.epaper.bean.LswScoreResult;
import com.caldario.epaper.modules.epaper.bean.LswUploadResult;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.RecordSubmitPart;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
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
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.download.DownloadManager;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.ShareImageUtil;
import com.caldario.epaper.widget.ScoreResultPage;
import com.caldario.epaper.widget.NetworkTipsDialog;
import com.caldario.epaper.widget.LoginPromptHelper;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.widget.CustomDialog;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ListenSpeakResultActivity extends BaseActivity implements View.OnClickListener
{

	/**
	 * Handler message codes. Progress updates come from the speed timer each second; the tip show
	 * and hide codes are chained with delays so the low-speed banner appears and then slides away.
	 */
	private final int MSG_PROGRESS_UPDATE = 100;
	private final int MSG_DISMISS_LOADING = 103;
	private final int MSG_SHOW_LOW_NET_TIPS = 105;
	private final int MSG_HIDE_LOW_NET_TIPS = 107;

	/**
	 * States accepted by showUploadState. Each one sets a fixed combination of the icon, the
	 * uploading layout, the result layout and the retry button.
	 */
	private final int STATE_UPLOADING = 0;
	private final int STATE_UPLOADED = 1;
	private final int STATE_SCORED = 2;
	private final int STATE_FAILED = -1;


	private DownLoadInfo downloadInfo;
	private Module module;
	private int position;
	/**
	 * Stays "0" unless the intent supplies a non-empty id. showUploadState shows the rank link
	 * only when this parses to a number above 0, and submitWork awards a work point only when it
	 * is not "0".
	 */
	private String workId = "0";
	protected int serviceId;
	private int workTime;
	protected String checkedResource;

	private ImageView uploadStateIcon;
	private View uploadingLayout;
	private SeekBar progressBar;
	private Button retryButton;
	private TextView uploadProgressText;
	private TextView lowNetTipsView;
	private ScoreResultPage scoreResultPage;
	private View resultLayout;
	private ImageView shareWeixinView;
	private ImageView shareWeixinFriendView;
	private ImageView shareQqView;
	private ImageView shareQzoneView;

	private LswUploadResult mLswUploadResult;
	private LswScoreResult mLswScoreResult;
	private NetworkTipsDialog loadingDialog;

	/**
	 * Set only after a commit with nothing to resend. Until then, pressing back asks for
	 * confirmation, and the speed task keeps running.
	 */
	private boolean finished;

	/**
	 * Shared across the UI thread, the Timer thread and the upload callbacks. Removal and
	 * countUploaded lock on this list, and each answer's upload state (0 pending, 1 uploaded)
	 * drives the whole flow.
	 */
	protected ArrayList<LswAnswer> answers = new ArrayList<LswAnswer>();
	private ListenspeakExam mListenspeakExam;
    private WorkContents mWorkContents;
	private String classId;
	protected int action;
    private int contentId;
    private float totalScore;

	/**
	 * Number of answers with upload state 1. The progress timer recomputes it each second, and
	 * advanceUpload pushes it to the SeekBar.
	 */
	private int uploadedCount = 0;
	/**
	 * Cursor into answers for the upload in flight. The server callbacks read it when they fire,
	 * so only one upload may be outstanding at a time.
	 */
	private int currentIndex = 0;

	/**
	 * One Timer runs both speedTask and the per-upload progress task; onDestroy cancels it, which
	 * stops both.
	 */
	private Timer timer = new Timer();
	/**
	 * The progress task checks this each tick and cancels itself once it is true. advanceUpload
	 * sets it when the pass ends, and onDestroy sets it too.
	 */
	private boolean progressStopped = true;

	/**
	 * Makes the low-speed banner appear at most once per upload pass; uploadAnswers resets it
	 * before each pass.
	 */
	private boolean tipsShown = false;

	/**
	 * Estimated KB still to send. uploadAnswers seeds it from the pending files, and each speed
	 * message subtracts the measured KB/s, floored at 0.
	 */
	private int remainingUploadKb;

	private String resourceTitle;
	private boolean allSubjective  = false;
	private Context context;

	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			// Runs on the main thread, which is why the Timer thread sends messages here instead
			// of touching views.
			switch (msg.what)
			{
				case MSG_PROGRESS_UPDATE:
					int speed = ((Integer) msg.obj);

					// A speed under 10 KB/s queues the banner 2 s later, and tipsShown keeps it
					// from being queued again during the same pass.
					if (speed < 10 && !tipsShown)
					{
						tipsShown = true;
						handler.sendEmptyMessageDelayed(MSG_SHOW_LOW_NET_TIPS, 2000);
					}

					if ((remainingUploadKb = remainingUploadKb - speed) < 0)
					{
						remainingUploadKb = 0;
					}

					// Remaining seconds is the remaining KB divided by the speed. For example, 450
					// KB left at 50 KB/s gives 9. A speed of 0 would divide by zero, so the raw KB
					// count is used instead.
					int remainingTime = speed > 0 ? remainingUploadKb / speed : remainingUploadKb;

					// When every answer is of type 2 or 3 there are no recordings to send, so the
					// speed and time text is hidden.
					if (!allRecordAnswers())
					{
						uploadProgressText.setVisibility(View.VISIBLE);
						uploadProgressText.setText(ListenSpeakUtil.formatSpeedTime(ListenSpeakResultActivity.this, speed,
								remainingTime, true));
					}
					else
					{
						uploadProgressText.setVisibility(View.GONE);
					}

					break;
				case MSG_DISMISS_LOADING:
					if (loadingDialog != null && loadingDialog.isShowing())
					{
						loadingDialog.dismiss();
					}
					break;
				case MSG_SHOW_LOW_NET_TIPS:
					Animation inAnimation = AnimationUtils.loadAnimation(ListenSpeakResultActivity.this, AppResources.AnimRes.slide_down2);
					lowNetTipsView.startAnimation(inAnimation);
					lowNetTipsView.setVisibility(View.VISIBLE);
					// The banner stays visible for 3 s, then the hide message slides it up. It is
					// set to GONE only when the out animation ends, so the animation is not cut
					// short.
					handler.sendEmptyMessageDelayed(MSG_HIDE_LOW_NET_TIPS, 3000);
					break;
				case MSG_HIDE_LOW_NET_TIPS:
					Animation outAnimation = AnimationUtils.loadAnimation(ListenSpeakResultActivity.this, AppResources.AnimRes.slide_up2);
					outAnimation.setAnimationListener(new Animation.AnimationListener()
					{

						@Override
						public void onAnimationStart(Animation arg0)
						{

						}

						@Override
						public void onAnimationRepeat(Animation arg0)
						{

						}

						@Override
						public void onAnimationEnd(Animation arg0)
						{
							lowNetTipsView.setVisibility(View.GONE);
						}
					});
					lowNetTipsView.startAnimation(outAnimation);
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void preCreate()
	{
		super.preCreate();
		// Reads every launch parameter from the intent. The missing-value defaults matter later:
		// serviceId -1 and workTime below 1 are raised to 1 in submitWork, and action defaults to
		// 1, the exam-based total score.
		downloadInfo = (DownLoadInfo) getIntent().getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
		module = (Module) getIntent().getSerializableExtra("INTENT_FLAG_OBJ");
		position = getIntent().getIntExtra("INTENT_FLAG_POSITION", 0);
		String workId = getIntent().getStringExtra("INTENT_FLAG_WORK_ID");
		if (!TextUtils.isEmpty(workId))
		{
			this.workId = workId;
		}
		classId = getIntent().getStringExtra("INTENT_FLAG_CLASS_ID");
		serviceId = getIntent().getIntExtra("INTENT_FLAG_SERVICE_ID", -1);
		workTime = getIntent().getIntExtra("INTENT_FLAG_WORK_TIME", 1);
		checkedResource = getIntent().getStringExtra("INTENT_FLAG_CHECKED_RESOURCE");
		answers = (ArrayList<LswAnswer>) getIntent().getSerializableExtra("INTENT_FLAG_OBJ_LIST");
		mListenspeakExam = (ListenspeakExam) getIntent().getSerializableExtra("INTENT_FLAG_LSW_EXAM");
        mWorkContents = (WorkContents) getIntent().getSerializableExtra("INTENT_FLAG_LSW_WORK_CONTENTS");
        action = getIntent().getIntExtra("INTENT_FLAG_ACTION", 1);

		// By the code, allSubjectiveAnswers returns true when any answer has is_objective 0.
		// loadScore uses the result to decide whether the refresh control is enabled while a score
		// is pending.
		allSubjective = allSubjectiveAnswers(answers);

	}

	// true as soon as one answer has is_objective == 0
	private boolean allSubjectiveAnswers(ArrayList<LswAnswer> answers)
	{
		try
		{

			// Any exception while scanning, such as a null list, is caught and treated as false.
			for(LswAnswer lswAnswer:answers)
			{
				if(lswAnswer.getIs_objective() == 0)
				{
					return true;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void init()
	{
		// Order matters here. loadExam must run first because it sets the title and resourceTitle,
		// and the total score must be chosen before the upload state is drawn.
		setValideSource(false);
		context = this;
		loadExam();
		if(action == 1 && mListenspeakExam!=null)
		{
            totalScore = mListenspeakExam.getTotalScore();
			scoreResultPage.setToalScore(mListenspeakExam.getTotalScore());
		}else if(action == 2 && mWorkContents!=null)
		{
			totalScore = mWorkContents.getWorkScore();
            // contentId keeps its default of 0 unless the work contents report a positive id. That
            // value is sent in the commit and used for the ranking page.
            if(mWorkContents.getContentId() > 0)
            contentId = mWorkContents.getContentId();
			scoreResultPage.setToalScore(mWorkContents.getWorkScore());
		}

		hideTitleBar();
		setBackImg(AppResources.DrawableRes.icon_x_exit);
		scoreResultPage.setWorkTime(ListenSpeakUtil.formatDuration(ListenSpeakResultActivity.this, workTime));
		showUploadState(STATE_UPLOADING, 0);
		String uuid = CWSys.getSharedString(ListenSpeakUtil.buildWorkUuidKey(downloadInfo, module, position,
				workId), null);

		// No stored UUID means there is no work waiting to be committed, so the page closes at
		// once.
		if (uuid == null)
		{
			finish();
			return;
		}
		// 记录UUID
		CWSys.setSharedBoolean(ListenSpeakUtil.buildResultPageKey(downloadInfo, module, position, workId, uuid), true);

		// In debug mode nothing is uploaded or committed and the speed timer is never started. The
		// upload state stays as drawn above.
		if (!AppConfig.isDebugMode)
		{
			if (answers != null)
			{
				// If any recording is still pending, it is uploaded first, and the commit happens
				// when the last one finishes. Otherwise the work is committed right away.
				if (hasPendingUpload())
				{
					uploadAnswers();
				}
				else
				{
					submitWork();
				}
			}

			// Samples upload speed every second, starting after one second. speedTask cancels
			// itself once the work is finished or the activity is finishing.
			timer.schedule(speedTask, 1000, 1000);
		}
	}

	@Override
	protected int setView()
	{
		return AppResources.LayoutRes.listen_speak_result;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

        ShareManager2.getInstance().onResume();
	}

	@Override
	public void onClick(View v)
	{
		int viewId = v.getId();
		// Retry after a failure starts a new upload pass. In debug mode a login prompt is shown
		// instead.
		if (AppResources.IdRes.btn_retry_commit == viewId)
		{
			if (AppConfig.isDebugMode)
			{
				new LoginPromptHelper(this).showDialog();
			}
			else
			{
				uploadAnswers();
			}
		}
		else if (AppResources.IdRes.img_arrow_shuaxin == viewId)
		{
			// Reloading the score needs both a connection and a commit result carrying the dowork
			// id. When offline, a tips dialog appears and the handler dismisses it after 2 s.
			if (NetworkUtils.isOnline())
			{
				if (mLswUploadResult != null)
				{
					loadScore(mLswUploadResult.getDoworkId());
				}
			}
			else
			{
				loadingDialog = new NetworkTipsDialog(this, getString(AppResources.StringRes.connect_disable5));
				loadingDialog.show();
				handler.sendEmptyMessageDelayed(MSG_DISMISS_LOADING, 2000);
			}
		}
	}

	private void uploadAnswers()
	{
		// Posted to the UI thread because uploadAnswers is also reached from server callbacks
		// through submitWork's resend path.
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				showUploadState(STATE_UPLOADING, 0);
			}

		});

		// When offline the pass ends immediately in the failed state, so the retry button becomes
		// visible.
		if (NetworkUtils.isOnline())
		{
			if (null != answers && answers.size() > 0)
			{
				currentIndex = 0;
				// pass not record
				for (int i = currentIndex; i <= answers.size(); i++)
				{
					currentIndex = i;
					if (i >= answers.size()
							|| (answers.get(i).getUploadState() == 0
							&& answers.get(i).getAnswerType() != 2
							&& answers.get(i).getAnswerType() != 3))
					{
						break;
					}
				}

				// record answer update progress bar
				uploadedCount = 0;
				progressBar.setProgress(uploadedCount);
				// The bar counts every answer, including types 2 and 3 that are never uploaded.
				// Its maximum is the list size, and its value is the number already marked
				// uploaded.
				progressBar.setMax(answers.size());
				progressStopped = false;
				// Polls the uploaded count each second from the Timer thread and posts it to the
				// bar. It cancels itself after a tick sees progressStopped set.
				timer.schedule(new TimerTask()
				{

					@Override
					public void run()
					{
						uploadedCount = countUploaded();
						runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								progressBar.setProgress(uploadedCount);
							}
						});
						if (progressStopped)
						{
							cancel();
						}
					}
				}, 0, 1000);
			}

			// With an empty list the index stays at 0, which equals the size, so the work is
			// committed without any upload.
			if (currentIndex < answers.size())
			{
				tipsShown = false;
				remainingUploadKb = (int) getPendingUploadKb();
				uploadCurrentAnswer();
			}
			else if (currentIndex == answers.size())
			{
				if (AppConfig.isDebugMode)
				{
					new LoginPromptHelper(ListenSpeakResultActivity.this).showDialog();
				}
				else
				{
					submitWork();
				}
			}
		}
		else
		{
			showUploadState(STATE_FAILED, 0);
			handler.sendEmptyMessageDelayed(MSG_DISMISS_LOADING, 2000);
		}
	}

	@Override
	public void onBackPressed()
	{
		backListener.goBack();
	}

	private void showExitConfirm()
	{
		CustomDialog confirmDialog = new CustomDialog(this);
		confirmDialog.setMessage(AppResources.StringRes.confirm_no_submit_work);
		confirmDialog.setCancelable(true);
		confirmDialog.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						finish();
					}
				}).show();
	}

	GoBackListener backListener = new GoBackListener()
	{

		@Override
		public void goBack()
		{
			// Once the work is finished, leaving sends both status-change broadcasts so other
			// screens can refresh, and no confirmation is needed.
			if (!finished)
			{
				showExitConfirm();
			}
			else
			{
				sendBroadcast(new Intent("BROADCAST_HOME_WORK_STATUS_CHANGE_MSG"));
				sendBroadcast(new Intent("BROADCAST_AUTONOMIC_STUDY_STATUS_CHANGE_MSG"));
				finish();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// These two request codes are handed to ShareManager and consumed there. Nothing else in
		// this method applies to them.
		if (requestCode == 10103 || requestCode == 10104) {
			ShareManager.getInstance().onActivityResult(requestCode, resultCode, data);
			return;
		}

		if (resultCode == RESULT_OK)
		{
			// Only an OK result acts. Request code 1 restarts the upload. 1016 and 1017 reload the
			// score, and 1017 is the code used when the score-detail page is opened.
			if (requestCode == 1)
			{
				if (AppConfig.isDebugMode)
				{
					new LoginPromptHelper(this).showDialog();
				}
				else
				{
					uploadAnswers();
				}
			}
			else if (requestCode == 1016 ||requestCode == 1017)
			{
				if (mLswUploadResult != null)
				{
					loadScore(mLswUploadResult.getDoworkId());
				}
			}
		}

	}

	TimerTask speedTask = new TimerTask()
	{

		@Override
		public void run()
		{
			// A TimerTask can be scheduled only once, so this task ends itself rather than being
			// rescheduled.
			if (finished || isFinishing())
			{
				cancel();
				return;
			}

			updateSpeed();
		}
	};

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the progress task on its next tick and cancels the shared Timer so no task keeps
		// running after the activity is gone.
		progressStopped = true;
		timer.cancel();

        ShareManager2.getInstance().onDestroy();
		ShareManager.getInstance().release();
	}

	@Override
	protected void findViews()
	{
		uploadStateIcon = (ImageView) findViewById(AppResources.IdRes.img_upload_state);
		uploadingLayout = findViewById(AppResources.IdRes.handle_state_upload_ing);
		progressBar = (SeekBar) findViewById(AppResources.IdRes.seek_bar_make_score);
		retryButton = (Button) findViewById(AppResources.IdRes.btn_retry_commit);
		uploadProgressText = (TextView) findViewById(AppResources.IdRes.tx_upload_progress);
		lowNetTipsView = (TextView) findViewById(AppResources.IdRes.tx_low_net_speed_tips);
		scoreResultPage = (ScoreResultPage) findViewById(AppResources.IdRes.score_result_page);
		resultLayout = findViewById(AppResources.IdRes.result_lay);
		shareWeixinView = (ImageView) findViewById(AppResources.IdRes.share_weixin);
		shareWeixinFriendView = (ImageView) findViewById(AppResources.IdRes.share_weixin_friend);
		shareQqView = (ImageView) findViewById(AppResources.IdRes.share_qq);
		shareQzoneView = (ImageView) findViewById(AppResources.IdRes.share_qq_space);
        // Must come after the share icons are looked up, because it may disable the two Tencent
        // icons.
        refreshShareIcons();
	}

	@Override
	protected void initEvent()
	{
		retryButton.setOnClickListener(this);
		scoreResultPage.setOnRefreshScoreListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same refresh path as the retry-area click in onClick: it needs a connection and
				// a commit result.
				if (NetworkUtils.isOnline())
				{
					if (mLswUploadResult != null)
					{
						loadScore(mLswUploadResult.getDoworkId());
					}
				}
				else
				{
					loadingDialog = new NetworkTipsDialog(ListenSpeakResultActivity.this, getString(AppResources.StringRes.connect_disable5));
					loadingDialog.show();
					handler.sendEmptyMessageDelayed(MSG_DISMISS_LOADING, 2000);
				}
			}
		});
		scoreResultPage.setOnCheckDetailListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Builds the detail page URL by appending client, user, brand, version and
					// dowork id as query parameters. A NullPointerException from a missing exam or
					// commit result is caught, so the click then does nothing.
					LswScoreResult scoreResult = mLswScoreResult;
					if (scoreResult != null)
					{
						String url = UrlConfig.lsUrl;
						StringBuffer sb = new StringBuffer(url);
						sb.append("&clientId=").append(AppConfig.appId);
						long userId = getUserInfoBase().getUserId();
						sb.append("&userId=").append(userId).append("&brandId=")
								.append(EApplication.appId).append("&versionId=").append(mListenspeakExam.getVersionId())
								.append("&doWorkId=").append(mLswUploadResult.getDoworkId());
						String temp = "";
						try
						{
							temp = URLEncoder.encode(resourceTitle, "UTF-8");
						}
						catch (UnsupportedEncodingException e)
						{
						}
						// URLEncoder turns spaces into "+", so these are replaced with "%20". For
						// example, "Unit 1" becomes "Unit+1" and then "Unit%201".
						String title = temp.replace("+", "%20");
						sb.append("&title=").append(title);
						// Launched with request code 1017, so an OK return triggers loadScore
						// through onActivityResult.
						ActivityLauncher.startLearnRecordH5(10, ListenSpeakResultActivity.this,
								AppResources.StringRes.go_back, 1017, sb.toString(),
								resourceTitle);
					}
				} catch (NullPointerException e)
				{

				}
			}
		});
		// Each share icon goes through RepeatClickListener. Weixin targets 1 and 2, and the QQ and
		// QZone targets are selected by the strings passed here.
		shareWeixinView.setOnClickListener(new RepeatClickListener()
		{
			@Override
			public void avertRepeatOnClick(View v)
			{
				shareToWeixin(1);
			}
		});
		shareWeixinFriendView.setOnClickListener(new RepeatClickListener()
		{
			@Override
			public void avertRepeatOnClick(View v)
			{
				shareToWeixin(2);
			}
		});
		shareQqView.setOnClickListener(new RepeatClickListener()
		{
			@Override
			public void avertRepeatOnClick(View v)
			{
				shareToTencent("QQ");
			}
		});
		shareQzoneView.setOnClickListener(new RepeatClickListener()
		{
			@Override
			public void avertRepeatOnClick(View v)
			{
				shareToTencent("QZone");
			}
		});

        setGoBackListener(backListener);
	}

    private void shareToTencent(String shareType)
    {
        ShareMsgObj shareMsgObj = new ShareMsgObj();
        // Share type 5 and a local image path are set on every call. The link and text are added
        // only when both the commit result and the exam are present, and otherwise the message is
        // never sent.
        shareMsgObj.setShareType(5);
        shareMsgObj.setLocalImgUrl(ShareImageUtil.getShareImagePath(getApplicationContext()));
        if (mLswUploadResult != null && mListenspeakExam != null)
        {
            String url = getString(AppResources.StringRes.str_share_para, AppConfig.appId,
                    String.valueOf(getUserInfoBase().getUserId()), String.valueOf(EApplication.appId),
                    mListenspeakExam.getVersionId(), mLswUploadResult.getDoworkId());

            Log.d("retryscore2", "########shareUrl#########" + url);
            // The formatted parameter string is encoded as a whole and appended to the base share
            // URL.
            String urlParam = DownloadManager.encodeUrlParam(url);
            shareMsgObj.setUrl(UrlConfig.lsShareUrl + urlParam);

            String text;
            // The score appears in the share text only when a score result exists and its status
            // is not 15, 16 or 17. In every other case the generic text is used.
            if(mLswScoreResult != null && mLswScoreResult.getStatus() !=16 &&
                    mLswScoreResult.getStatus() != 15 && mLswScoreResult.getStatus() != 17)
            {
                String scoreWord = getString(AppResources.StringRes.speech_word_score,
                        DataFormatUtils.formatFloat(mLswScoreResult.getScore()));
                text = getString(AppResources.StringRes.str_share_content, scoreWord);
            }else
            {
                text = getString(AppResources.StringRes.str_share_content2);
            }
            try
            {
                // For QQ the resource title is the message title and the text is the description.
                // For QZone only the title is set, and it holds the text.
                if (shareType.equals("QQ"))
                {
                    shareMsgObj.setMsgTitle(resourceTitle);
                    shareMsgObj.setMsgDesription(text);
                    // The QQ share is skipped when the activity is already finishing. The QZone
                    // branch has no such check.
                    if (!isFinishing())
                        ShareManager.getInstance().shareToQQ(this, shareMsgObj, new QqShareListener()
                        {
                            @Override
                            public void onComplete(Object o)
                            {
                                ToastUtil.INSTANCE.toastCenterSuccess("分享成功");
                                // A completed share adds a record-type point for the dowork id.
                                addSpeakPoint(mLswUploadResult.getDoworkId(), RecordTypes.TYPE_RECORD);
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
                else if (shareType.equals("QZone"))
                {
                    shareMsgObj.setMsgTitle(text);

                    ShareManager.getInstance().shareToQzone(this, shareMsgObj, new QqShareListener()
                    {
                        @Override
                        public void onComplete(Object o)
                        {
                            ToastUtil.INSTANCE.toastCenterSuccess("分享成功");
                            addSpeakPoint(mLswUploadResult.getDoworkId(), RecordTypes.TYPE_RECORD);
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

            } catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        }

    }

    private void shareToWeixin(int shareType)
	{
        // The listener is registered before the message is built, so ShareManager2 already has the
        // callbacks when share is called.
        ShareManager2.getInstance().setShareListener(this, new WeixinShareListener()
        {
            @Override
            public void onSuccess(String msg)
            {
                ToastUtil.INSTANCE.toastCenterSuccess("分享成功");
                addSpeakPoint(mLswUploadResult.getDoworkId(), RecordTypes.TYPE_RECORD);
            }

            @Override
            public void onFailure(int errorCode, String msg)
            {
                ToastUtil.INSTANCE.toastCenterError("分享失败");
            }

            @Override
            public void onCancel()
            {
                ToastUtil.INSTANCE.toastCenter(context, "取消分享", AppResources.DrawableRes.ic_cancel);
            }
        });

        ShareMsgObj shareMsgObj = new ShareMsgObj();
		shareMsgObj.setWxType(shareType);
		shareMsgObj.setShareType(5);
		// The thumbnail is decoded from the bundled share icon on every call, even when the
		// message ends up not being sent.
		shareMsgObj.setThunbBmp(BitmapFactory.decodeResource(getResources(), AppResources.MipmapRes.lsw_share_icon));
		if (mLswUploadResult != null && mListenspeakExam != null)
		{

			String url = getString(AppResources.StringRes.str_share_para, AppConfig.appId,
                    String.valueOf(getUserInfoBase().getUserId()), String.valueOf(EApplication.appId),
                    mListenspeakExam.getVersionId(), mLswUploadResult.getDoworkId());

			Log.d("retryscore2", "########shareUrl#########" + url);

			String urlParam = DownloadManager.encodeUrlParam(url);
			shareMsgObj.setUrl(UrlConfig.lsShareUrl + urlParam);

			String text;
			if(mLswScoreResult != null && mLswScoreResult.getStatus() !=16 &&
					mLswScoreResult.getStatus() != 15 && mLswScoreResult.getStatus() != 17)
			{
				String scoreWord = getString(AppResources.StringRes.speech_word_score,
						DataFormatUtils.formatFloat(mLswScoreResult.getScore()));
				text = getString(AppResources.StringRes.str_share_content, scoreWord);
			}else
			{
				text = getString(AppResources.StringRes.str_share_content2);
			}

            // Target 1 uses the resource title as the title and the text as the description;
            // target 2 swaps them. Any other value leaves both unset.
            if(shareType == 1)
            {
                shareMsgObj.setMsgTitle(resourceTitle);
                shareMsgObj.setMsgDesription(text);
            }else if(shareType == 2)
            {
                shareMsgObj.setMsgTitle(text);
                shareMsgObj.setMsgDesription(resourceTitle);
            }
            ShareManager2.getInstance().share(shareMsgObj);

		}
	}

    private void addSpeakPoint(String bizId, String recordType)
    {
        // Records a point under the current user's id and real name, with the given record type
        // and business id as a string.
        MeDao.getInstance().addPoint("" + EApplication.getInstance().getUserInfo().getUserId(),
                EApplication.getInstance().getUserInfo().getRealName(), recordType, "" + bizId);
    }

	private void uploadCurrentAnswer()
	{
		// Handles one answer at currentIndex. It either hands off to advanceUpload at once or
		// starts one server upload whose callback calls advanceUpload, which keeps the uploads
		// strictly one after another.
		if (answers != null && currentIndex < answers.size())
		{
			LswAnswer answer = answers.get(currentIndex);
			// Answers of type 2 and 3 carry no recording to upload, so they are skipped without
			// changing their state.
			if (answer.getAnswerType() == 2
					|| answer.getAnswerType() == 3)
			{
				advanceUpload(false);
				return;
			}

			File audio = new File(answer.getAnswerContents().get(0).getContent());
			// An answer whose audio file is missing or empty is dropped from the list. The index
			// is stepped back so advanceUpload's increment lands on the element that shifted into
			// this slot. For example, removing index 1 of 3 sets the index to 0, and the next step
			// is 1, formerly index 2.
			if (!audio.exists() || audio.length() <= 0)
			{
				synchronized (answers)
				{
					answers.remove(answer);
				}
				currentIndex--;
				advanceUpload(false);
				return;
			}

			// In debug mode no request is made and nothing calls advanceUpload, so the chain stops
			// here.
			if (!AppConfig.isDebugMode)
			{
				LswAnswerManager.getInstance().submitLswAnswer(answer,
                        new ServerErrorHandler(context, String.valueOf(getUserInfoBase().getUserId()))
						{
                            @Override
                            public void success(Object data) {
                                RecordSubmitPart recordSubmitPart = (RecordSubmitPart)data;
                                // The part returned by the server is stored on the answer.
                                // submitWork later matches resend requests by its part id.
                                answers.get(currentIndex).setUploadState(1);
                                answers.get(currentIndex).setRecordSubmitPart(recordSubmitPart);
                                Log.d("retryscore2", "##########重新上传成功#########");
                                advanceUpload(true);

                            }

                            @Override
                            public void failed(int errType, Object responseObj) {
                                super.failed(errType, responseObj);
                                failed(responseObj);
                            }

                            @Override
                            public void failed(Object responseObj) {
                                // A failure puts the answer back to pending and moves on. The pass
                                // therefore continues, and it ends in the failed state because
                                // hasPendingUpload is still true.
                                answers.get(currentIndex).setUploadState(0);
                                if(responseObj != null)
                                {
                                    Log.d("retryscore2","##########重新上传失败#########" + responseObj.toString());
                                    ErrorLogReporter.getInstance().logError( 0, responseObj.toString(), "重新上传失败" + getUrl());
                                }
                                advanceUpload(false);
                            }
                        });
			}
		}
	}

	private void advanceUpload(boolean success)
	{
		// Moves past the answer just handled, then scans forward for the next pending recording
		// using the same rule as uploadAnswers. The loop again ends at size when none remains.
		currentIndex++;
		for (int i = currentIndex; i <= answers.size(); i++)
		{
			currentIndex = i;
			if (i >= answers.size()
					|| (answers.get(i).getUploadState() == 0
					&& answers.get(i).getAnswerType() != 2
					&& answers.get(i).getAnswerType() != 3))
			{
				break;
			}
		}
		if (currentIndex < answers.size())
		{
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					progressBar.setProgress(uploadedCount);
				}
			});
			uploadCurrentAnswer();
		}
		else
		{
			// End of the pass: the progress task is told to stop. If every recording is now
			// uploaded, the work is committed. If any is still pending, the failed view with retry
			// is shown on the UI thread.
			progressStopped = true;
			if (!hasPendingUpload())
			{
				if (AppConfig.isDebugMode)
				{
					new LoginPromptHelper(this).showDialog();
				}
				else
				{
					submitWork();
				}
			}
			else
			{
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showUploadState(STATE_FAILED, 0);
                    }
                });
			}
		}
	}

	private void showUploadState(int state, float score)
	{
		switch (state)
		{
			case STATE_UPLOADING:
				uploadStateIcon.setImageResource(AppResources.DrawableRes.img_upload_state_ing);
				resultLayout.setVisibility(View.GONE);
				uploadingLayout.setVisibility(View.VISIBLE);
				retryButton.setVisibility(View.GONE);
				break;
			case STATE_UPLOADED:
				uploadStateIcon.setImageResource(AppResources.DrawableRes.img_upload_state_success);
				uploadingLayout.setVisibility(View.GONE);
				retryButton.setVisibility(View.GONE);
				resultLayout.setVisibility(View.VISIBLE);

				/*****************************刷新得分******************************/
				scoreResultPage.updateScoreState(0, false, "0",action);
				try
				{
					// The rank link is shown only for a numeric workId above 0. A non-numeric id
					// throws during parsing and is treated the same as no rank.
					if(Long.valueOf(workId) > 0)
					{
						scoreResultPage.setRankLinIsVis(View.VISIBLE);
						scoreResultPage.setOnToRankListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The ranking page is opened with contentId and the resource name
								// from mWorkContents.
								ActivityLauncher.startRanking(AppResources.StringRes.go_back, ListenSpeakResultActivity.this,
										"" + contentId, mWorkContents.getResourceName());
							}
						});
					}else
					{
						scoreResultPage.setRankLinIsVis(View.GONE);
					}
				}catch (Exception e)
				{
					scoreResultPage.setRankLinIsVis(View.GONE);
					e.printStackTrace();
				}

				break;
			case STATE_SCORED:
				uploadStateIcon.setImageResource(AppResources.DrawableRes.img_upload_state_success);
				uploadingLayout.setVisibility(View.GONE);
				retryButton.setVisibility(View.GONE);
                // Formats the score into the localized score text before it is shown. This branch
                // is reached only from loadScore with status 1 or 4.
                String scoreWord = getString(AppResources.StringRes.speech_word_score,
                        DataFormatUtils.formatFloat(score));
				resultLayout.setVisibility(View.VISIBLE);

				scoreResultPage.updateScoreState(0, true, scoreWord,action);
				/*****************************刷新得分******************************/
				try
				{
					if(Long.valueOf(workId) > 0)
					{
						scoreResultPage.setRankLinIsVis(View.VISIBLE);
						scoreResultPage.setOnToRankListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ActivityLauncher.startRanking(AppResources.StringRes.go_back, ListenSpeakResultActivity.this,
										"" + contentId, mWorkContents.getResourceName());
							}
						});
					}else
					{
						scoreResultPage.setRankLinIsVis(View.GONE);
					}
				}catch (Exception e)
				{
					scoreResultPage.setRankLinIsVis(View.GONE);
					e.printStackTrace();
				}

				break;
			case STATE_FAILED:
				uploadStateIcon.setImageResource(AppResources.DrawableRes.img_upload_state_fail);
				resultLayout.setVisibility(View.GONE);
				uploadingLayout.setVisibility(View.GONE);
				retryButton.setVisibility(View.VISIBLE);
				break;

		}
	}

	private boolean hasPendingUpload()
	{
		if (answers != null)
		{
			// True when any answer is still pending and not of type 2 or 3. It uses the same
			// filter as the upload scans, so it agrees with them on when a pass is complete.
			for (LswAnswer answer : answers)
			{
				if (answer.getUploadState() == 0
						&& answer.getAnswerType() != 2
						&& answer.getAnswerType() != 3)
				{
					return true;
				}
			}
		}
		return false;
	}

	private int countUploaded()
	{
		int count = 0;
		// Locked because the Timer thread runs this while uploadCurrentAnswer may remove an answer
		// under the same lock.
		synchronized (answers)
		{
			for (LswAnswer answer : answers)
			{
				count += answer.getUploadState() == 1 ? 1 : 0;
			}
		}
		return count;
	}

	private void clearSharedState()
	{
		// Clearing the UUID key means a later init or submitWork will find no UUID and close the
		// page instead of committing again.
		CWSys.setSharedString(ListenSpeakUtil.buildWorkUuidKey(downloadInfo, module, position, workId),
				null);
	}

	@Override
	protected void loadData()
	{

	}

	private void submitWork()
	{
		// When the intent gave no class id, the default class is used if there is one. Otherwise
		// classId stays null.
		if (classId == null && EApplication.getInstance().getDefaultClazz() != null)
		{
			classId = String.valueOf(EApplication.getInstance().getDefaultClazz().getClassId());
		}

		String uuid = CWSys.getSharedString(ListenSpeakUtil.buildWorkUuidKey(downloadInfo, module, position,
				workId), null);

		Log.d("retryscore2","#######提交作业 uuid#########" +uuid );

		// 没有UUID则关闭页面
		if (uuid == null)
		{
			finish();
			return;
		}
		ArrayList<LswAnswer> objectiveAnswerList = new ArrayList<LswAnswer>();
		if (answers != null)
		{

			// Only answers of type 2 or 3 that have at least one content entry are sent inline
			// with the commit. Recorded answers travel through their earlier uploads.
			for (LswAnswer lswAnswer : answers)
			{
				if (lswAnswer.getAnswerContents() != null && lswAnswer.getAnswerContents().size() > 0
						&&
						(lswAnswer.getAnswerType() == 2 ||
						lswAnswer.getAnswerType() == 3))
				{
					objectiveAnswerList.add(lswAnswer);
				}
			}
		}
		// Counts every answer not in the inline list. For example, 10 answers with 4 inline ones
		// give 6.
		int objectiveQuestionCount = answers.size() - objectiveAnswerList.size();
		// Work time and service id are raised to at least 1 before the commit. This covers the -1
		// default of serviceId.
		if (workTime < 1)
		{
			workTime = 1;
		}
		if (serviceId < 1)
		{
			serviceId = 1;
		}
		// 提交作业
		LswAnswerManager.getInstance().commitLswAnswer(uuid, workId, classId, workTime, serviceId, objectiveAnswerList,
				downloadInfo, module, position,contentId,totalScore,objectiveQuestionCount,
				new ServerErrorHandler(context, String.valueOf(getUserInfoBase().getUserId()))
				{
					@Override
					public void success(Object responseObj)
					{
						super.success(responseObj);
						Log.d("retryscore2","#######提交作业成功#########");
						mLswUploadResult = (LswUploadResult) responseObj;

                        // Doing a real assignment (workId not "0") earns a work point keyed by
                        // contentId.
                        if(!workId.equals("0"))
                        {
                            MeDao.getInstance().addPoint("" + getUserInfoBase().getUserId(),
                                    getUserInfoBase().getRealName(), RecordTypes.TYPE_WORK, "" + contentId);
                        }
						//如果重传列表为空清除缓存 更新界面
						//如果不为空重新上传
						if(mLswUploadResult.getReSubmitParts() == null || mLswUploadResult.getReSubmitParts().size() ==0)
						{
							// Nothing to resend: the UUID is cleared, the uploaded view is shown,
							// status broadcasts go out, the score is requested, and finished is
							// set so that back no longer asks to confirm.
							clearSharedState();
							showUploadState(STATE_UPLOADED, 0);
							Log.d("retryscore2","#######mLswUploadResult.getDoworkId()#########" + mLswUploadResult.getDoworkId());
							sendBroadcast(new Intent("BROADCAST_HOME_WORK_STATUS_CHANGE_MSG"));
							sendBroadcast(new Intent("BROADCAST_AUTONOMIC_STUDY_STATUS_CHANGE_MSG"));
							loadScore(mLswUploadResult.getDoworkId());
							finished = true;
						}else
						{
							if(mLswUploadResult.getReSubmitParts() != null && mLswUploadResult.getReSubmitParts().size() >0)
							{
								// Every answer whose stored part id matches a part the server
								// wants again is reset to pending. uploadAnswers then resends only
								// those and commits again when they are done.
								for(RecordSubmitPart part: mLswUploadResult.getReSubmitParts())
								{
									for(int i=0;i<answers.size();i++)
									{
										if(answers.get(i).getRecordSubmitPart() !=null &&
												answers.get(i).getRecordSubmitPart().getPartId().equals(part.getPartId()))
										{
											answers.get(i).setUploadState(0);
										}
									}
                                }
                            }
                            uploadAnswers();
                        }

					}

					@Override
					public void failed(int err, Object failedObj)
					{
                        super.failed(err, failedObj);
                        // Error type 105 only clears the stored UUID and leaves the current view
                        // as it is. Every other error goes to the one-argument failure path and
                        // shows the failed state.
                        if (err == 105)
						{
							clearSharedState();
						}
						else
						{
							failed(failedObj);
						}
					}

					@Override
					public void failed(Object failedObj)
					{
						String msg = null;
						if (failedObj != null)
						{
							msg = failedObj.toString();
                            ErrorLogReporter.getInstance().logError( 0, msg, "提交听说模考作业错误" + getUrl());
						}
						Log.d("retryscore2","#######提交作业失败#########" + msg);
						showUploadState(STATE_FAILED, 0);


					}
				});
	}

	private void loadScore(final String doWorkId)
	{
		// The spinner shown here is hidden on both success and failure. A failure only logs the
		// error and leaves the current view unchanged.
		showCricleProgress();
		LswAnswerManager.getInstance().fetchLswAnswer(doWorkId, new RequestCallback()
		{
			@Override
			public void success(Object responseObj)
			{
				super.success(responseObj);
				hideCricleProgress();
				mLswScoreResult = (LswScoreResult) responseObj;
                sendBroadcast(new Intent("BROADCAST_HOME_WORK_STATUS_CHANGE_MSG"));
                sendBroadcast(new Intent("BROADCAST_AUTONOMIC_STUDY_STATUS_CHANGE_MSG"));
				if (mLswScoreResult != null)
				{
					// Status 1 or 4 shows the numeric score. 15, 16 and any other status show the
					// uploaded view without a score. The refresh control is enabled from
					// allSubjective for 15 and for unlisted statuses, and it is left untouched for
					// 16.
					if(mLswScoreResult.getStatus() == 1 || mLswScoreResult.getStatus() == 4)
					{
						showUploadState(STATE_SCORED, mLswScoreResult.getScore());
					}else if(mLswScoreResult.getStatus() == 16)
					{
						showUploadState(STATE_UPLOADED, 0);
					}
					else if (mLswScoreResult.getStatus() == 15)
					{
						scoreResultPage.setRefreshEnabled(allSubjective);
						showUploadState(STATE_UPLOADED, 0);
					} else
					{
                        if(allSubjective)
                        {
                            CWLog.d("retryscore2", "###########评分中############");
                            scoreResultPage.setRefreshEnabled(allSubjective);
                        }

                        showUploadState(STATE_UPLOADED, 0);
					}
				}
			}

            @Override
            public void failed(int errType, Object responseObj)
			{
                failed(responseObj);
            }

			@Override
			public void failed(Object failedObj)
			{
                CWLog.d("retryscore2", "###########获取评分失败############");
                if(failedObj != null)
                {
                    ErrorLogReporter.getInstance().logError( 0, failedObj.toString(), "听说模考获取分数失败" + getUrl());
                }

                hideCricleProgress();
			}

		});
	}

	/**
	 * Baseline for the next speed sample. Both values start at 0, so the first sample is measured
	 * from zero.
	 */
	private long lastTxKb = 0;
	private long lastSampleMillis = 0;

	/**
	 * Runs on the Timer thread once a second. The rate is handed to the handler, which updates the
	 * views on the main thread.
	 */
	private void updateSpeed()
	{

		long currentTxKb = getUploadedKb();
		long currentSampleMillis = System.currentTimeMillis();

		// Speed in KB per second: the change in sent KB, scaled by 1000, over the elapsed
		// milliseconds. For example, 300 KB sent in 1500 ms gives 1000 * 300 / 1500 = 200
		// KB/s.
		long rate = 1000 * (currentTxKb - lastTxKb) / (currentSampleMillis - lastSampleMillis);
		lastSampleMillis = currentSampleMillis;
		lastTxKb = currentTxKb;

		Message msg = handler.obtainMessage();
		msg.what = MSG_PROGRESS_UPDATE;
		msg.obj = (int) rate;
		handler.sendMessage(msg);
	}

	// get uploaded bytes in kb
	private long getUploadedKb()
	{
		int uid = getApplicationInfo().uid;
		// The count covers every byte the app's uid has sent, not only these uploads, so other
		// traffic in the same second also counts toward the speed.
		long traffic = TrafficStats.getUidTxBytes(uid);
		// Returns 0 when per-uid stats are unsupported. Otherwise it divides the bytes this app has
		// sent by 1024 to get KB.
		return traffic == TrafficStats.UNSUPPORTED ? 0 : traffic / 1024;
	}

	private long getPendingUploadKb()
	{
		long bytes = 0;
		// Adds up the sizes of the first content file of every answer still in state 0, whatever
		// its type, when that file exists. For example, files of 1,024,000 and 512,000 bytes give
		// 1500 KB.
		for (LswAnswer answerSave : answers)
		{
			if (answerSave.getUploadState() == 0 && answerSave.getAnswerContents() != null
					&& answerSave.getAnswerContents().size() > 0)
			{
				File audio = new File(answerSave.getAnswerContents().get(0).getContent());
				if (audio.exists())
					bytes += audio.length();
			}
		}

		return bytes / 1024;
	}

	private boolean allRecordAnswers()
	{
		for (LswAnswer answerSave : answers)
		{
			// True when every answer is of type 2 or 3. An empty list also yields true.
			if (answerSave.getAnswerType() != 2
					&& answerSave.getAnswerType() != 3)
			{
				return false;
			}
		}
		return true;
	}

   public void refreshShareIcons()
   {
       // With no configured QQ app id, both Tencent share icons are swapped for their
       // not-installed images and disabled.
       if(AppConfig.qqAppId == null || AppConfig.qqAppId.equals(""))
       {
           shareQqView.setImageResource(AppResources.DrawableRes.share_qq_unstalled);
           shareQzoneView.setImageResource(AppResources.DrawableRes.share_qq_space_unstalled);
           shareQqView.setEnabled(false);
           shareQzoneView.setEnabled(false);
       }
   }

	public void loadExam()
	{
		showMiddleProgressBar(getTitleText());

		String resUrl;
		// Type 1 downloads load the module's resource JSON from its book, chapter, module and
		// version ids. Other downloads use the file of the resource at position in the module.
		// Both paths also set the page title and resourceTitle used by sharing and the detail
		// page.
		if (downloadInfo.getType() == 1)
		{
			resUrl = EpaperPathUtils.getResourceJsonPathForModule(downloadInfo.getBookId(), downloadInfo.getChapterId(),
					downloadInfo.getModuleId(), downloadInfo.getVersionId());
            scoreResultPage.setTitleText(downloadInfo.getResourceName());
            resourceTitle = downloadInfo.getResourceName();
		}
		else
		{
			resUrl = EpaperPathUtils.getStoragePath(module.getResourceList().get(position).getResourceFile());
            scoreResultPage.setTitleText(module.getResourceList().get(position).getResourceName());
            resourceTitle = module.getResourceList().get(position).getResourceName();

		}

		AnswerManager.getInstance().readFileAsJson(resUrl,
				ListenspeakExam.class,
				new ServerErrorHandler(this, "" + EApplication.getInstance().getUserInfo().getUserId())
		{

			@Override
			public void success(Object responseObj)
			{
				super.success(responseObj);
				mListenspeakExam = (ListenspeakExam) responseObj;
				// A comma-separated list of indices keeps only those exam items, in the listed
				// order. For example, "2,0" gives items 2 and then 0.
				if (!TextUtils.isEmpty(checkedResource))
				{
                    String[] items = checkedResource.split(",");
                    List resource = new ArrayList<>();
                    for (String item : items)
                    {
                        resource.add(mListenspeakExam.getItems().get(Integer.parseInt(item)));
                    }
                    mListenspeakExam.setItems(resource);
				}
			}

            @Override
            public void failed(int err, Object failedObj)
            {
                super.failed(err, failedObj);
                failed(failedObj);
            }

			// A failed read is ignored, and mListenspeakExam keeps the value taken from the
			// intent.
			@Override
			public void failed(Object failedObj)
			{

			}
		});
	}

	@Override
	public void finish()
	{
		// When a score result has been loaded, its status and score are broadcast before closing,
		// so a listener can update the work entry.
		if(mLswScoreResult != null)
		{
			Intent intent = new Intent("INTENT_BOACK_REF_WORK");
			intent.putExtra("INTENT_FLAG_WORK_STATUS",mLswScoreResult.getStatus());
			intent.putExtra("INTENT_FLAG_ACTUAL_SCORE",mLswScoreResult.getScore());
			sendBroadcast(intent);
		}
		super.finish();
	}
}
