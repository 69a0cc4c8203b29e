/*
 * Base screen for the speech practice activities. preCreate reads the launch extras into shared
 * fields: either a single WordDetail, or a module or download resource with its path, name, module
 * id and version id. Later steps build their cache keys from those fields. Subclasses supply
 * togglePlay and goBack, while the base wires the play/stop button, holds a screen wake lock from
 * onResume to onPause, and counts elapsed seconds on a Timer. fetchUserAnswers, fetchDoWorkRecord
 * and saveRecords read and write answer lists and recorder lists through SharedPrefCache under
 * ShareKeys keys; time and duration values go to CWSys shared ints keyed per user.
 */
package com.caldario.epaper.modules.evaluate.ui;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.bean.WorkAnswers;
import com.caldario.epaper.modules.epaper.util.ShareKeys;
import com.caldario.epaper.modules.evaluate.bean.AnswerRecorder;
import com.caldario.epaper.modules.evaluate.bean.RepeatAnswerInfo;
import com.caldario.epaper.modules.evaluate.bean.WordDetail;
import com.caldario.epaper.modules.me.bean.RequirementContent;
import com.caldario.epaper.modules.me.bean.WorkContents;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.widget.RoundProgressBar;
import com.caldario.libs.utils.CWSys;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 父类
 */
public abstract class BaseSpeechActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Filled only outside single-word mode, from the INTENT_FLAG_WORK_CONTENTS extra.
	 */
	protected WorkContents workContents;
	/** 用户的详细信息 */
	protected UserInfoBase userInfo;
	
	// 时间记录
	/** 计时的时间(秒) */
	protected volatile int elapsedSeconds;
	/** 计时器 */
	protected Timer timer;
	/** 计时器的状态 */
	protected boolean timerRunning;
	// 答案
	protected Answer answer;
	/** 是否是评测模式 */
	protected boolean isAssessMode = true;
	

	/**
	 * Stays "0" unless the INTENT_FLAG_WORK_ID extra is non-empty. Every cache key built in this
	 * class includes it.
	 */
	protected String workId = "0";
	/**
	 * Random per instance. Single-word mode overwrites it with the INTENT_FLAG_UUID extra, which
	 * is null when that extra is absent. fetchDoWorkRecord and clearRecord2 put it into their
	 * keys.
	 */
	protected String uuid = UUID.randomUUID().toString();
	/** 服务类型Id */
	protected int serviceId;
	protected String classId;
	/**
	 * Taken from the INTENT_FLAG_WORK_CONTENT extra when present; otherwise preCreate fills it
	 * from the download info or the selected module content.
	 */
	protected String workVersionId;
	/*
	 * 来源
	 */
	protected int requestCodeFrom;
	/**
	 * Created and acquired on every onResume and released in onPause, so the bright-screen lock is
	 * held only while the activity is in the foreground.
	 */
	private PowerManager.WakeLock wakeLock; /* 防止手机在恢复应用时自动锁屏 */
	/**
	 * For type-1 downloads this is parsed from the download info's id string; otherwise it is read
	 * from the module info.
	 */
	protected int moduleId;

	//朗读练习
	/** 读录音按钮view */
	protected RoundProgressBar roundProgressBar;
	/** 问题播放view */
	protected ImageView problemPlayView;
	/** 微录音view */
	protected ImageView microRecordingView;
	/** 播放暂停view */
	protected ImageView playStopView;
	/** 重复朗读的次数 */
	protected TextView repeatReadNoView;
	/** 重复朗读的位置*/
	protected TextView repeatReadCountView;
	/** 重复朗读的进度*/
	protected ProgressBar progressBar;
	/** repeat底部view*/
	protected WordBottomView bottomView;
	
	/**
	 * Fills the shared fields from the launch Intent before layout setup. In single-word mode only
	 * wordDetailList, resourceType, downLoadInfo and uuid are set, so module, position and the
	 * resource path and name keep their defaults.
	 */
	@Override
	protected void preCreate() {
		super.preCreate();
		// Hides the status bar for the whole practice screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Intent intent = getIntent();
		if (intent != null) {
			isSingleWordMode = intent.getBooleanExtra(
					"INTENT_FLAG_ID", false);
			if (isSingleWordMode) {
				// Single-word mode always builds a list with exactly one entry, the WordDetail
				// from INTENT_FLAG_OBJ.
				wordDetailList = new ArrayList<WordDetail>();
				WordDetail wordDetail = (WordDetail) intent
						.getSerializableExtra("INTENT_FLAG_OBJ");
				wordDetailList.add(wordDetail);

				// Defaults to 1 when the extra is missing; the same default is used in the other
				// branch.
				resourceType = intent.getIntExtra(
						"INTENT_FLAG_TYPE",
						1);
				downLoadInfo = (DownLoadInfo) intent.getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
				uuid = intent.getStringExtra("INTENT_FLAG_UUID");
			} else {
				resourceType = getIntent().getIntExtra(
						"INTENT_FLAG_TYPE",
						1);
				downLoadInfo = (DownLoadInfo) intent.getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
				module = (Module) intent
						.getSerializableExtra("INTENT_FLAG_OBJ");
				position = intent
						.getIntExtra("INTENT_FLAG_POSITION", 0);

				requirementContent = (RequirementContent) intent
						.getSerializableExtra("INTENT_FLAG_REQU_CONTENT");
				checkedResource = intent.getStringExtra("INTENT_FLAG_CHECKED_RESOURCE");
				String tempWorkId = intent
						.getStringExtra("INTENT_FLAG_WORK_ID");
				
				classId = intent.getStringExtra("INTENT_FLAG_CLASS_ID");
				workVersionId = intent.getStringExtra("INTENT_FLAG_WORK_CONTENT");
				serviceId = this.getIntent().getIntExtra("INTENT_FLAG_SERVICE_ID", -1);
				requestCodeFrom = this.getIntent().getIntExtra("INTENT_FLAG_REQUEST_CODE_FROM",-1);
				// downLoadInfo must be present in this mode because its type picks the source.
				// Type 1 locates the resource through the download info itself; any other type
				// uses the module's resource list at position.
				if(downLoadInfo.getType()==1){
					resourcePath = EpaperPathUtils.getResourceJsonPath(downLoadInfo);
					// Integer.valueOf throws NumberFormatException when the module id string is
					// not a plain integer.
					moduleId = Integer.valueOf(downLoadInfo.getModuleId());
					if(workVersionId==null){
						workVersionId = downLoadInfo.getVersionId();
					}
					resourceName = downLoadInfo.getResourceName();
				}else{
					// The module, its resource list and the entry at position must all exist here,
					// or the lookups throw.
					resourcePath = EpaperPathUtils
						.getStoragePath(module.getResourceList().get(position)
								.getResourceFile());
					ModuleContent moduleContent = module.getResourceList().get(position);
					moduleId = module.getModuleInfo().getModuleId();
					if (workVersionId==null) {
						workVersionId = moduleContent.getVersionId();
					}
					resourceName = module.getResourceList().get(position)
							.getResourceName();
				}
				
				
				
				workContents = (WorkContents) this.getIntent().getSerializableExtra("INTENT_FLAG_WORK_CONTENTS");
				// A null or empty work id leaves workId at "0".
				if (!TextUtils.isEmpty(tempWorkId)) {
					workId = tempWorkId;
				}
			}
		}
	}

	
	
	@Override
	protected void findViews() {
		// findViewById returns null for ids missing from the subclass layout, and any later use of
		// that field then throws.
		roundProgressBar = (RoundProgressBar)findViewById(AppResources.IdRes.round_progress_bar);
		problemPlayView = (ImageView)findViewById(AppResources.IdRes.problemPlay);
		microRecordingView = (ImageView)findViewById(AppResources.IdRes.img_micro_recording);
		playStopView = (ImageView)findViewById(AppResources.IdRes.iv_stopOrplay);
		repeatReadNoView=(TextView)findViewById(AppResources.IdRes.btn_repeat_read_no);
		repeatReadCountView=(TextView)findViewById(AppResources.IdRes.btn_repeat_read_count);
		progressBar=(ProgressBar)findViewById(AppResources.IdRes.progressBar);
		bottomView=(WordBottomView)findViewById(AppResources.IdRes.read_bottom_view);
		
	}

	@Override
	protected void init() {
	}

	@Override
	protected void initEvent() {
		// Only the play/stop button is wired. Its clicks reach onClick, which calls the subclass's
		// togglePlay.
		playStopView.setOnClickListener(this);
	}

	protected void onResume() {
		super.onResume();
		PowerManager pm = (PowerManager) getSystemService(
				Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
				getPackageName());
		wakeLock.acquire();

		// Re-read on every resume from a flag keyed by SHARE_KEY_IS_ASSESS plus the user id. An
		// unset flag yields false, overriding the field's initial true.
		isAssessMode = CWSys.getSharedBoolean(
				"SHARE_KEY_IS_ASSESS"
						+ getUserInfoBase().getUserId(), false);
	}

	
	protected void startTimer() {
		// Stops any running timer first, so two tasks never increment elapsedSeconds together. The
		// count is not reset, so timing resumes from the previous total.
		stopTimer();
		
		timer = new Timer();
		final int delay = 0;
		final int interval = 1000;
		// Fires at once, then every 1000 ms on the Timer's own thread, which is why elapsedSeconds
		// is volatile. For example, 3.5 s after start the value has grown by 4 (ticks at 0, 1, 2
		// and 3 s).
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				elapsedSeconds++;
			}
		}, delay, interval);
		timerRunning = true;
	}

	protected void stopTimer() {
		// A cancelled Timer cannot be rescheduled, which is why startTimer always creates a new
		// one. elapsedSeconds keeps its value.
		if (timer != null && timerRunning) {
			timer.cancel();
			timerRunning = false;
		}
	}



	
	protected void onPause() {
		super.onPause();
		wakeLock.release();
	}

	
	
	@Override
	public void onClick(View v) {
		// Clicks on any other view are ignored.
		if (v.getId() == AppResources.IdRes.iv_stopOrplay) {
			togglePlay();
		}
	}
	/**
	 * 播放暂停方法，子类继承实现
	 */
	public abstract void togglePlay();	
	/**
	 * For example, current 3 and total 10 show "3" and "/10" and set the bar to 3 out of a maximum
	 * of 10.
	 */
	public void updateProgress(int current,int toatal){
		repeatReadNoView.setText(""+current);
		repeatReadCountView.setText("/"+toatal);
		progressBar.setMax(toatal);
		progressBar.setProgress(current);
	}
	public void showPauseState(){
		bottomView.setPlayOrPause(false);
	}
	public void showPlayState(){
		bottomView.setPlayOrPause(true);
	}
	public void resetBottomView(){
		bottomView.reset();
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	};

	
	/**
	 * 读取缓存的用户答案，并与录音记录的数量核对
	 */
	protected void fetchUserAnswers(
			final RequestCallback callback,
			final ArrayList<AnswerRecorder> answerRecorderList,
			final String suffix) {
		// Built from the same inputs as the answer-record key in saveRecords, so a read with a
		// given suffix finds what was saved with that suffix.
		String timesKey = ShareKeys.getAnswerRecordKey(downLoadInfo,module,
				position, workId, suffix);
		SharedPrefCache.getInstance().loadSerializable(timesKey, new RequestCallback() {
			@Override
			public void success(final Object response) {
				try {
					ArrayList<WorkAnswers<RepeatAnswerInfo>> answerList = null;
					// The cache may return a CopyOnWriteArrayList, which is copied into a new
					// ArrayList. Any other non-list type fails the cast; the exception is only
					// printed, and callback is never called.
					if(response instanceof CopyOnWriteArrayList<?>){
						answerList = new ArrayList<WorkAnswers<RepeatAnswerInfo>>();
						if(response!= null)answerList.addAll((CopyOnWriteArrayList<WorkAnswers<RepeatAnswerInfo>>) response);
					}else{
						answerList = (ArrayList<WorkAnswers<RepeatAnswerInfo>>) response;
					}
					// Equal sizes succeed. One extra answer (e.g. 5 answers, 4 recorders) drops
					// the last answer and succeeds with 4. Any other mismatch, or a null list,
					// calls failed(null).
					if (answerList != null && answerRecorderList != null) {// 缓存取到数据
						if (answerList.size() != answerRecorderList.size()) {// 而且两个集合大小不相等
							Log.d(TAG,"#######反序列化成功  size  不同步#############");
							Log.d(TAG,"#######answerList.size()#############"+ answerList.size());
							Log.d(TAG,"#######answerRecorders.size()#############"+ answerRecorderList.size());
							if (answerRecorderList.size() - answerList.size() == 1) {// 并且answerRecorderList大小比answerList的大小大1的话，就传null过去
								callback.failed(null);
							} else if (answerList.size() - answerRecorderList.size() == 1) {// 并且answerList大小比answerRecorderList的大小大1的话，就执行answerList.remove(index - 1)
								answerList.remove(answerList.size() - 1);
								Log.d(TAG,"#######反序列化成功  answerList.remove(index - 1)"+ "############");
								callback.success(answerList);
							} else {
								callback.failed(null);
							}
						} else {// 执行成功
							Log.d(TAG,"#######反序列化成功  success(answerList)"+ "#############");
							callback.success(answerList);
						}
					} else {
						Log.d(TAG,"#######反序列化成功 但答案数据空"+ "#############");
						callback.failed(null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(int arg0, Object data) {
				// Both failure forms are passed to the caller unchanged.
				Log.d(TAG,"#######反序列化失败"+ "#############");
				callback.failed(arg0,data);
			}

			@Override
			public void failed(Object data) {
				if(data!=null){
					Log.d(TAG,"#######反序列化失败 getSaveUserAnswerList failed data.toString()#############"+ data.toString());
				}else{
					Log.d(TAG,"#######反序列化失败 getSaveUserAnswerList failed"+ "#############");	
				}
				
				callback.failed(data);
			}
		});
	}

	/**
	 * 读取缓存的做作业记录
	 */
	protected void fetchDoWorkRecord(final RequestCallback callback,
			final String suffix) {
		Log.d(TAG, "#####getSaveDoWorkRecord mUuid#########" + uuid);
		// Unlike the answer-record key, the last key part here is uuid.
		String saveKey = ShareKeys.getDoWorkRecordKey(downLoadInfo,module,
				position, workId, uuid);
		SharedPrefCache.getInstance().loadSerializable(saveKey, new RequestCallback() {
			@Override
			public void success(Object response) {
				callback.success(response);
			}

			@Override
			public void failed(int arg0, Object data) {
				callback.failed(arg0,data);
			}

			@Override
			public void failed(Object data) {
				callback.failed(data);
			}

		});
	}

	/**
	 * Writes only when either list is null or both lists have the same size; two non-null lists of
	 * different sizes write nothing. Null lists are stored as-is, which is how clearRecord2
	 * clears.
	 */
	protected void saveRecords(
			ArrayList<WorkAnswers<RepeatAnswerInfo>> answerList,
			ArrayList<AnswerRecorder> answerRecorderList, String suffix, int sentenceReadDurationMs) {
		if (answerRecorderList == null
				|| answerList == null
				|| (answerRecorderList != null && answerList != null && answerRecorderList
						.size() == answerList.size())) {

			if (answerRecorderList != null) {
				Log.d(TAG, "########answerRecorderList.size()###########"
						+ answerRecorderList.size());
			}
			if (answerList != null) {
				Log.d(TAG, "########userAnswersList.size()###########"
						+ answerList.size());
			}
			
			// 保存句子阅读方式
			String timesKey = ShareKeys.getAnswerRecordKey(downLoadInfo,module,
					position, workId, suffix);
			String saveKey = ShareKeys.getDoWorkRecordKey(downLoadInfo,module,
					position, workId, suffix);
			// The answer list goes under the answer-record key and the recorder list under the
			// do-work-record key, both built with suffix.
			SharedPrefCache.getInstance().saveSerializable(timesKey, answerList);
			SharedPrefCache.getInstance().saveSerializable(saveKey, answerRecorderList);
			// Stores the read duration under the suffix-specific question-count key and the
			// current elapsedSeconds under the time key.
			CWSys.setSharedInt(
					getQuestionCountKey(suffix),
					sentenceReadDurationMs);

			CWSys.setSharedInt(getTimeKey(), elapsedSeconds);
			
		}
	}

	
	
	protected String getQuestionCountKey(String suffix) {
		// The resource file path with the suffix, plus "_" and the user id, so each user on the
		// device has a separate value.
		return EpaperPathUtils
				.getModuleFilePathWithSuffix(downLoadInfo,module,
						position, workId,
						"SHARE_KEY_QUESTION_COUNT", resourceType,suffix)
				+ "_" + getUserInfoBase().getUserId();
	}
	
	/** 获取缓存时间的标识 */
	protected String getTimeKey() {
		// Has no suffix, so every suffix of the same resource and work shares one time value per
		// user.
		return EpaperPathUtils
				.getModuleFilePathWithIndex(downLoadInfo,module,
						position, workId, "SHARE_KEY_TIME",
						resourceType)
				+ "_" + getUserInfoBase().getUserId();
	}
	
	@Override
	public void onBackPressed() {
		// Back is routed to the subclass's goBack instead of the default finish.
		goBack();
	}
	public abstract void goBack();
	/**
	 * 清除缓存数据
	 */
	protected void clearRecord2() {
		Log.d(TAG, "######clearRecord()  saveDoWorkRecord#######");
		// Null lists with uuid as suffix take the null branch of saveRecords: both records are
		// stored as null and the duration as 0. The time key is then forced to 0 after saveRecords
		// has written elapsedSeconds to it.
		saveRecords(null, null,uuid , 0);
		// 清空时间缓存
		CWSys.setSharedInt(getTimeKey(), 0);
	}
	
	
	
	

	
	
	/** 是否全部播放显示为单个播放 */
	public boolean isSingleWordMode;
	public boolean isSpeaking;
	/**
	 * Set only in single-word mode and then holds exactly one WordDetail.
	 */
	public ArrayList<WordDetail> wordDetailList;
	/** 题目类型 */
	protected int resourceType;
	/** 文本资源名 */
	protected String resourceName;
	/** 文本资源地址 */
	protected String resourcePath;
	/** 是否测试以作业类型或者推题类型而来 */
	protected RequirementContent requirementContent;
	protected Module module;
	protected DownLoadInfo downLoadInfo;
	/**
	 * Index into the module's resource list; 0 when the extra is absent.
	 */
	protected int position;
	protected String checkedResource;
}
