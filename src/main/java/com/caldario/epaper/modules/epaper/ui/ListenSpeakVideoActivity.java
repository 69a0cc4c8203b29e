/*
 * Plays a locally stored video on a SurfaceView and, when playType is 1 (answer mode), records the
 * microphone to an MP3 file for the length of the video. init reads the vuid, play type and
 * recorder path from the "INTENT_FLAG_OBJ" bundle, starts recording, and builds the MediaPlayer.
 * Playback begins when the surface is created: startPlayback prepares the player, and
 * PreparedListener starts it and seeks to the saved position. A one-second progressUpdater keeps
 * the progress bar, the remaining-time text and playPosition current. Pausing stops the recording,
 * and resuming deletes it and restarts from zero; completion, a confirmed exit, the home key or a
 * ringing phone finish with a result.
 */
package com.caldario.epaper.modules.epaper.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.util.HomeKeyMonitor;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.widget.ListenSpeakPlayerBottomUI;
import com.caldario.libs.audio.recorder.Mp3Recorder;
import com.caldario.libs.utils.CWLog;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.widget.CustomDialog;

import java.io.File;
import java.io.IOException;

/**
 * Each listener interface here is registered on the one MediaPlayer created in init.
 */
public class ListenSpeakVideoActivity extends BaseActivity
		implements
			MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener,
			MediaPlayer.OnInfoListener,
			MediaPlayer.OnSeekCompleteListener,
			MediaPlayer.OnVideoSizeChangedListener {

	private ImageView recordingIcon;
	private View bottomHandle;
	private SurfaceView surfaceView;
	private MediaPlayer mediaPlayer;
	private ListenSpeakPlayerBottomUI playerBottom;
	private TextView recordTimeView;
	private RelativeLayout videoParent;
	private TextView questionView;
	private String title;
	private int playMode;
	private String question;
	private String localVideoPath;
	private String recordPath;
	/**
	 * 1 selects answer mode, with the record handle shown and recording running; any other value
	 * shows the question text instead.
	 */
	private int playType = 0;
	/**
	 * Stays true until surfaceCreated and is set again in surfaceDestroyed; onResume restarts
	 * playback only while it is false.
	 */
	private boolean surfaceReleased = true;
	/**
	 * Playback position in milliseconds, refreshed each second by progressUpdater and in
	 * surfaceDestroyed, and used as the start point by startPlayback.
	 */
	private int playPosition;
	private Display display;
	private Bundle intentBundle;
	protected Mp3Recorder recorder;
	protected boolean recordFailed = false;// 本次录音是否失败
	/**
	 * Set in onPause when an active recording is stopped, so that onResume knows to discard the
	 * partial file and record again.
	 */
	private boolean recordInterrupted = false;
	private Handler handler = new Handler();
	private SurfaceHolder surfaceHolder;
	private ImageView exitFullscreenButton;
	
	@Override
	protected int setView() {
		return AppResources.LayoutRes.activity_listen_speak_video;
	}

	@Override
	protected void findViews() {
		recordingIcon = (ImageView) findViewById(AppResources.IdRes.img_micro_recording);
		bottomHandle = findViewById(AppResources.IdRes.handle_player_bottom);
		surfaceView = (SurfaceView) findViewById(AppResources.IdRes.video_surface);
		playerBottom = (ListenSpeakPlayerBottomUI) findViewById(AppResources.IdRes.player_bottom_progress);
		recordTimeView = (TextView) findViewById(AppResources.IdRes.tx_record_time);
		videoParent = (RelativeLayout) findViewById(AppResources.IdRes.video_parent_view);
		questionView = (TextView) findViewById(AppResources.IdRes.que_sem);
		exitFullscreenButton = (ImageView) findViewById(AppResources.IdRes.btn_exit_fullscreen);
	}

	@Override
	protected void initEvent() {
		setGoBackListener(new GoBackListener() {
			
			@Override
			public void goBack() {
				confirmExit();
			}
		});
	}
	
	@Override
	protected void init() {
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// 设置屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 监听home键
		initHomeKeyWatcher();
		// 监听电话
		listenPhoneState();
		Intent intent = getIntent();
		if (intent != null) {

			intentBundle = intent.getBundleExtra("INTENT_FLAG_OBJ");
			// Returning here skips all later setup, including creation of the player and
			// registration of the surface callback.
			if (intentBundle == null) {
				Toast.makeText(ListenSpeakVideoActivity.this, "no data",
						Toast.LENGTH_LONG).show();
				return;
			}
			playMode = intentBundle.getInt("playMode", -1); //播放模式
			playType = intentBundle.getInt("KEY_PLAY_TYPE");//是否有提问
			// The question stem is read from the intent extras, not from the bundle.
			question = intent.getStringExtra("KEY_QUE_STEM");//提问内容
		}
		title = getIntent().getStringExtra("KEY_TITLE");
		setTitleText(title);
		CWLog.d("ListenVideo", "###### mBundle.getString(PlayerParams.KEY_PLAY_VUID)#######"
				+ intentBundle.getString("vuid"));
		CWLog.d("ListenVideo", "###### mBundle.getString(PlayerParams.KEY_PLAY_UUID)#######"
				+ intentBundle.getString("uuid"));

		// The video file is named by the bundle's "vuid" inside the local video directory, e.g.
		// the directory plus "/" plus the vuid.
		localVideoPath = EpaperPathUtils.getLocalVideoDir() + File.separator
				+ intentBundle.getString("vuid");
		Log.d("ListenVideo", "######mLoacalVideoResPath#######" + localVideoPath);
		// 1：作答模式，边播放边录音
		if (playType == 1) {
			recordPath = intentBundle
					.getString("KEY_RECORDER_PATH");
			CWLog.d("ListenVideo", "######mRecorderPath#######" + recordPath);
			bottomHandle.setVisibility(View.VISIBLE);
			questionView.setVisibility(View.GONE);
			playerBottom.initProgress();
			// Recording starts here, before the surface exists, so it begins slightly ahead of
			// playback.
			startRecording();
		} else {
			bottomHandle.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(question)) {
				questionView.setText(question);
			}
			questionView.setVisibility(View.VISIBLE);
		}
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(new SurfaceCallback());
		// SURFACE_TYPE_PUSH_BUFFERS is a deprecated setting that newer platform versions ignore
		// and older ones need for video output.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		Log.v("Begin:::", "surfaceDestroyed called");

		try {
			// startPlayback resets the player and sets the source again, so a failure here is only
			// logged.
			mediaPlayer.setDataSource(localVideoPath);
			Log.d("ListenVideo", "surfaceDestroyed called");
		} catch (IllegalArgumentException e) {
			Log.d("ListenVideo", "IllegalArgumentException");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.d("ListenVideo", "IllegalStateException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.d("ListenVideo", "IOException");
			e.printStackTrace();
		}
		// 获取屏幕
		display = getWindowManager().getDefaultDisplay();
		
		// The first progress tick runs after one second, and each tick schedules the next.
		handler.postDelayed(progressUpdater, 1000);
		// The full-screen button only flips the requested orientation; the resizing happens in
		// onConfigurationChanged when the new orientation arrives.
		playerBottom.setOnFullScreenListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					ListenSpeakVideoActivity.this
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					ListenSpeakVideoActivity.this
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
		});
		exitFullscreenButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ListenSpeakVideoActivity.this
				.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		});
	}
	
	@Override
	protected void loadData() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the title bar and question and sizes the video to the full screen;
		// portrait restores them at the 4:3 box.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			hideTitleBar();
			questionView.setVisibility(View.GONE);
			adjustVideoSize(mediaPlayer, true);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			showTitleBar();
			adjustVideoSize(mediaPlayer, false);
			if (playType != 1) {
				questionView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a recording error, or a pause that stopped the recorder, the partial file is
		// deleted and recording restarts with playback from position 0, so the answer covers
		// the whole video.
		if (recordFailed || recordInterrupted) {
			recordFailed = false;
			recordInterrupted = false;
			File file = new File(recordPath);
			if (file.exists()) {
				file.delete();
			}
			playPosition = 0;
			startRecording();
		}
		// The surface still exists, so playback is rebuilt from the last saved position.
		if(surfaceReleased==false&&mediaPlayer!=null)
		{
			startPlayback(playPosition);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses playback and stops an answer recording in progress. playPosition keeps the last
		// position saved by the updater.
		if (mediaPlayer != null) {
			mediaPlayer.pause();

		}
		// A recording that already failed has no recorder to stop, and recordFailed already
		// triggers the restart in onResume.
		if (playType == 1 && recorder != null && !recordFailed) {
			recorder.stop();
			recordInterrupted = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!surfaceReleased) {
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		if (homeKeyWatcher != null) {
			homeKeyWatcher.stopWatch();
		}
		if (telephoneManager != null) {
			telephoneManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		}
		// Pending recorder messages and progress ticks are removed, so neither touches the views
		// after destruction.
		recorderHandler.removeCallbacksAndMessages(null);
		handler.removeCallbacks(progressUpdater);
	}

	@Override
	public void onBackPressed() {
		// In landscape, Back first returns to portrait, and only a Back in portrait asks to leave.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			confirmExit();
		}
	}

	private void confirmExit() {
		showExitDialog();
	}

	/**
	 * 确认退出对话框
	 */
	private void showExitDialog() {
		CustomDialog exitDialog = new CustomDialog(ListenSpeakVideoActivity.this);
		exitDialog.setMessage(AppResources.StringRes.confirm_back_work);
		exitDialog.setNegativeButton(
				android.R.string.cancel,
				null).setPositiveButton(AppResources.StringRes.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						// A confirmed exit reports status 101, while the home key and an incoming
						// call report 1.
						intent.putExtra("INTENT_FLAG_HONE_STATUS", 101);
						ListenSpeakVideoActivity.this.setResult(RESULT_OK, intent);
						ListenSpeakVideoActivity.this.finish();
					}
				}).show();
	}

	/**
	 * Home键监听
	 */
	private HomeKeyMonitor homeKeyWatcher;

	private void initHomeKeyWatcher() {
		homeKeyWatcher = new HomeKeyMonitor(ListenSpeakVideoActivity.this);
		homeKeyWatcher.setHomeKeyListener(new HomeKeyMonitor.HomeKeyListener() {

			@Override
			public void onHomeLongPressed() {
			}

			@Override
			public void onHomePressed() {
				Intent intent = new Intent();
				intent.putExtra("INTENT_FLAG_HONE_STATUS", 1);
				ListenSpeakVideoActivity.this.setResult(RESULT_OK, intent);
				ListenSpeakVideoActivity.this.finish();
			}
		});
		homeKeyWatcher.startWatch();
	}
	
	/**
	 * 播放进度更新
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			// Nothing is updated while paused or stopped, but the tick keeps rescheduling itself
			// until onDestroy removes it.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				playerBottom.updateProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
				if (playType == 1) {
					// The remaining time is shown in whole seconds; e.g. a duration of 90000 ms at
					// position 30500 ms gives 59500 / 1000 = 59.
					int t = (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition())/1000;
					Spannable spannableStr = new SpannableString(getString(AppResources.StringRes.tip_timer2, getString(AppResources.StringRes.answer_audio), String.valueOf(t))); 
					// The colour span runs from the character after "余" to the end; if that
					// character is absent, indexOf gives -1 and the whole string is coloured.
					spannableStr.setSpan(
							new ForegroundColorSpan(getResources().getColor(AppResources.ColorRes.color_light_green)),
							spannableStr.toString().indexOf("余")+1, spannableStr.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					recordTimeView.setText(spannableStr);
				}
				ListenSpeakVideoActivity.this.playPosition = mediaPlayer.getCurrentPosition();
			}
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * 开始录音
	 */
	private void startRecording(){
		CWLog.d("ListenVideo", "开始录音");
		// The recorder reports its state, volume and errors back through recorderHandler.
		recorder = new Mp3Recorder(recordPath, 16000, recorderHandler);
		recorder.start();
	}
	/**
	 * Stays -1 until a volume message brings a non-negative value, and onCompletion uses that to
	 * decide whether to finish.
	 */
	private double volume = -1;

	private Handler recorderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages that arrive once the activity is finishing are ignored, so no dialog or
			// icon update runs on a closing screen.
			if (!isFinishing()) {
				switch (msg.what) {
				case 0:
					// 开始录音
					recordingIcon.setVisibility(View.VISIBLE);
					Drawable recordingDrawable = recordingIcon.getDrawable();
					if (recordingDrawable != null
							&& recordingDrawable instanceof AnimationDrawable) {
						((AnimationDrawable) recordingDrawable).start();
					}
					break;

				case 1:
					// 停止录音
					recordingIcon.setVisibility(View.GONE);
					Drawable recordingDrawable2 = recordingIcon.getDrawable();
					if (recordingDrawable2 != null
							&& recordingDrawable2 instanceof AnimationDrawable) {
						((AnimationDrawable) recordingDrawable2).stop();
					}
					break;
				case 9: {
					// 音量变化
					Bundle bud = msg.getData();
					if (bud != null) {
						double db = bud.getDouble("db");
						if (db >= 0) {
							Log.d("ListenVideo", "###########db############"+db);
							volume = db;
						}
					}
					break;
				}
				case 5:
					// 录音失败
					recordFailed = true;
					Log.d("ListenVideo", "###########Mp3Recorder.MSG_ERROR_AUDIO_RECORD############5");
					DialogUtils.showPromptDialog((Context) ListenSpeakVideoActivity.this);
					break;
				case 4:
					// 开始录音错误
					recordFailed = true;
					Log.d("ListenVideo", "###########Mp3Recorder.MSG_ERROR_REC_START############5");
					DialogUtils.showPromptDialog((Context) ListenSpeakVideoActivity.this);

					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int arg1, int arg2) {
		Log.d("ListenVideo", "onVideoSizeChanged called");
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Log.d("ListenVideo", "onSeekComplete called");

	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("ListenVideo", "onError called");
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Log.d("ListenVideo", "MEDIA_ERROR_UNKNOWN");
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Log.d("ListenVideo", "MEDIA_ERROR_SERVER_DIED");
			break;
		}
		// Returning false means the error is not handled here, so the player goes on to call
		// onCompletion.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("ListenVideo", "onComletion called");
		// When recording failed, completion leaves the activity open with the error dialog
		// showing.
		if (recordFailed) {
			Log.d("ListenVideo", "##### if (isRecordFail)##### ");
		} else {
			if (playType == 1) {
				if (recorder != null) {
					recorder.stop();
					// When no volume reading ever arrived, the recorder is stopped but the
					// activity stays open without a result.
					if (volume < 0) {
						Log.d("ListenVideo", " mVolume < 0  ");
						return;
					}
				}
			}
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}

	/**
	 * Carries the position to seek to once the player is prepared.
	 */
	private final class PreparedListener implements MediaPlayer.OnPreparedListener {
		private int positon;

		public PreparedListener(int positon) {
			this.positon = positon;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			// 通过onPrepared播放
			adjustVideoSize(mp, false);
			mediaPlayer.start();
			// Position 0 plays from the start without a seek.
			if (positon > 0) {
				mediaPlayer.seekTo(positon);
			}
		}

	}
	
	private void startPlayback(int playposition) {
		try {
			// reset returns the player to its idle state, so the data source can be set again on
			// each restart.
			mediaPlayer.reset();

			mediaPlayer.setDataSource(localVideoPath);
			mediaPlayer.setDisplay(surfaceView.getHolder());
			// Any exception from reset, the data source, the display or prepare is caught and
			// printed, so the player stays unstarted.
			mediaPlayer.prepare();// 进行缓冲
			mediaPlayer.setOnPreparedListener(new PreparedListener(playposition));// 注册一个监听器
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final class SurfaceCallback implements SurfaceHolder.Callback {
		// 当Surface第一次创建后会立即调用该函数。
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			surfaceReleased = false;
			if (localVideoPath != null) {
				// Playback starts from playPosition, which is 0 on first creation and the saved
				// position after the surface is recreated.
				startPlayback(playPosition);

				Log.d("ListenVideo", "##########surfaceCreated##################");
			}

		}

		// 当Surface的状态（大小和格式）发生变化的时候会调用该函数
		// 在surfaceCreated调用后该函数至少会被调用一次
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		// 当Surface被摧毁前会调用该函数，该函数被调用后就不能继续使用Surface了，
		// 一般在该函数中来清理使用的资源。
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			surfaceReleased = true;
			Log.d("ListenVideo", "##########surfaceDestroyed##################");
			try {
				// The position is saved and the player stopped and released only if it was
				// playing; other states are left as they are.
				if (mediaPlayer.isPlaying()) {
					playPosition = mediaPlayer.getCurrentPosition();
					mediaPlayer.stop();
					mediaPlayer.reset();
					mediaPlayer.release();
				}
			} catch (Exception e) {

			}

		}

	}

	/**
	 * 调整窗口大小和横竖屏切换
	 * 
	 * @param mp
	 */
	public void adjustVideoSize(MediaPlayer mp, boolean lockScreen) {

		// 获取视频父布局和surfaceView的布局参数
		ViewGroup.LayoutParams sv_paramters = videoParent
				.getLayoutParams();
		ViewGroup.LayoutParams conVideo_Paramters = surfaceView
				.getLayoutParams();
		// In portrait the box is 4:3, e.g. a width of 1080 px gives a height of 810 px.
		float screen_widthPixels = getResources().getDisplayMetrics().widthPixels;
		float screen_heightPixels = 0.75f * screen_widthPixels;
		Log.d("ListenVideo", "#####screen_widthPixels##########" + screen_widthPixels);
		Log.d("ListenVideo", "#####screen_heightPixels##########" + screen_heightPixels);
		int videoWidth = 0;
		int videoHeight = 0;
		videoWidth = mp.getVideoWidth();
		videoHeight = mp.getVideoHeight();
		Log.d("ListenVideo", "#####videoWidth##########" + videoWidth);
		Log.d("ListenVideo", "######videoHeight#########" + videoHeight);
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Full-screen mode uses the whole screen height and adds the full-screen window flag,
		// which is cleared above on every call.
		if (lockScreen) {
			screen_heightPixels = this.getResources().getDisplayMetrics().heightPixels;
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			exitFullscreenButton.setVisibility(View.VISIBLE);
			
		} else {
			exitFullscreenButton.setVisibility(View.GONE);
		}
		// 视频的宽高比
		float screen_por = screen_widthPixels / screen_heightPixels;
		float video_por = (float) videoWidth / (float) videoHeight;
		Log.d("ListenVideo", "##### video_por##########" + video_por);
		Log.d("ListenVideo", "###### screen_por########" + screen_por);

		// This fits the video inside the box by its aspect ratio. For a 1280×720 video in a
		// 1080×810 box, 1.333 < 1.778, so the width is 1080 and the height is 1080/1.778 ≈ 607.
		// For a 640×480 video in a 1920×1080 screen, 1.778 > 1.333, so the height is 1080 and the
		// width is 1440.
		if (screen_por > video_por) {
			// 以高为基准
			conVideo_Paramters.height = (int) screen_heightPixels;
			conVideo_Paramters.width = (int) (video_por * screen_heightPixels);

		} else {
			// 以宽为基准
			conVideo_Paramters.width = (int) screen_widthPixels;
			conVideo_Paramters.height = (int) (screen_widthPixels / video_por);

		}
		Log.d("ListenVideo", "#####screen_heightPixels##########" + screen_heightPixels);
		// The parent always takes the full box, and the surface is centred or aligned inside it by
		// the layout.
		sv_paramters.width = (int) screen_widthPixels;
		sv_paramters.height = (int) screen_heightPixels;
		Log.d("ListenVideo", "#####   sv_paramters.width##########" + conVideo_Paramters.width);
		Log.d("ListenVideo", "######    sv_paramters.height########" + conVideo_Paramters.height);
		videoParent.setLayoutParams(sv_paramters);
		surfaceView.setLayoutParams(conVideo_Paramters);

	}
	private TelephonyManager telephoneManager;
	private CallStateListener callStateListener;

	private void listenPhoneState() {
		 // 获取电话通讯服务
	    telephoneManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		 // 创建一个监听对象，监听电话状态改变事件
	    callStateListener = new CallStateListener();
	    // The listener is removed in onDestroy with LISTEN_NONE.
	    telephoneManager.listen(callStateListener,PhoneStateListener.LISTEN_CALL_STATE);
	    
	}
	/**
     * 电话状态监听器类
     */
    private class CallStateListener extends PhoneStateListener
    {
    	/**
    	 * 当电话状态发送变化的时候，会触发该函数
    	 */
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            switch (state)
            {
            // 电话等待接听
                case TelephonyManager.CALL_STATE_RINGING:
                	// A ringing call ends the activity with status 1, the same as the home key.
                	Intent intent = new Intent();
					intent.putExtra("INTENT_FLAG_HONE_STATUS", 1);
					ListenSpeakVideoActivity.this.setResult(RESULT_OK, intent);
					ListenSpeakVideoActivity.this.finish();
                    break;
                default:
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }
}
