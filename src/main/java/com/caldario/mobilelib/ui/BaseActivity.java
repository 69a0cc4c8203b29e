/*
 * Abstract base screen that builds a shared frame, with a title bar above a content area, and
 * calls the subclass hooks in a fixed order during onCreate: preCreate, inflating setView() into
 * the content frame, findViews, initEvent, init and loadData, then registration in ActivityStack.
 * Most public methods forward to the TitleBar, so they depend on initContentView having found it.
 * Every launch made through the startActivity overrides passes checkSource, which blocks intents
 * without a true INTENT_FLAG_SOURCE extra unless validation is switched off. The class also owns a
 * lazily built circle progress dialog, a download progress dialog and a top hint dialog that
 * closes itself after one second; their hide paths check isDestroy.
 */
package com.caldario.mobilelib.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.baidu.mobstat.StatService;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.widget.CWToast;
import com.caldario.mobilelib.AppResources;
import com.caldario.mobilelib.application.BaseApplication;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.utils.ActivityAnimationEvents;
import com.caldario.mobilelib.utils.ActivityStack;
import com.caldario.mobilelib.utils.ActivityStack.ActivityRecord;
import com.caldario.mobilelib.utils.ApiConfig;
import com.caldario.mobilelib.utils.ExitTracker;
import com.caldario.mobilelib.utils.TaskExecutor;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.utils.UpgradeChecker;
import com.caldario.mobilelib.widget.CircleProgressDialog;
import com.caldario.mobilelib.widget.DownloadProgressDialog;
import com.caldario.mobilelib.widget.RelationMenu2;
import com.caldario.mobilelib.widget.TitleBar;
import com.caldario.mobilelib.widget.TopToastDialog;

public abstract class BaseActivity extends AppCompatActivity implements ActivityAnimationEvents.AnimationListener{
	
	/**
	 * Value initBackText gets when the intent has no GO_BACK_ID extra; in that case the back
	 * button is hidden.
	 */
	public static final int DEF_GO_BACK = -1;
	/**
	 * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
	 */
	public static final long REFRESH_TIME = 1000 * 60 * 5;

	/**
	 * Used only as the log tag; the separate tag field below is the one stored in the
	 * ActivityRecord.
	 */
	public String TAG = this.getClass().getSimpleName();
	private ActivityRecord actInfo;
	protected boolean isDestroy;
	private FrameLayout mainContainer;
	
	protected TitleBar titleBar;
	private boolean useCommentBG = true;
	private boolean valideSource = true;
	/**
	 * Read by initActivityInfo after loadData, so setTag called in preCreate or in any of the
	 * onCreate hooks still reaches the ActivityStack record.
	 */
	protected String tag = this.getClass().getSimpleName();

	private boolean registStatistics = true;//是否注册百度统计

	private boolean flingFinish = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, so subclasses can change window features
		// or flags while that is still allowed.
		preCreate();
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layout.activity_base);
		// Must run before findViews, because the subclass layout from setView() only exists after
		// it has been inflated here.
		this.initContentView();

		// A NullPointerException from findViews is logged and creation goes on with whatever
		// views were found.
		try {
			this.findViews();
		} catch (NullPointerException e) {
			Log.e(TAG, "findViews failed", e);
		}
		// Tapping the middle title text scrolls every ScrollView and ListView inside the content
		// frame back to the top. This needs titleBar to be non-null.
		setMiddleTextListener(new RepeatClickListener() {

			@Override
			public void avertRepeatOnClick(View v) {
				scrollToTop(mainContainer);
			}
		});
		this.initEvent();
		this.init();
		this.loadData();
		// The record is built only after the hooks have run, so tag changes made inside them are
		// kept. It is then pushed onto ActivityStack and removed again in onDestroy.
		this.initActivityInfo();
		this.addActivity();
		// Subclasses must call setUseCommonBG(false) before this point, for example in preCreate
		// or one of the hooks, to keep their own background.
		if(useCommentBG){
			findViewById(AppResources.Id.activity_base_container).setBackgroundResource(
					AppResources.Color.main_bg_color);
		}
		initBackText();
		this.initBackEvent();
		// Called last, so subclasses restore state over fully built views; the bundle is null on a
		// first launch.
		saveStateCallBack(savedInstanceState);
	}


	protected void setFlingFinish(boolean b){
		this.flingFinish = b;
	}

	/**
	 * Depth-first walk over the view tree. A ScrollView is also a ViewGroup, so after it is
	 * scrolled its own children are searched as well.
	 */
	private void scrollToTop(ViewGroup parent){
		int childAt = parent.getChildCount();
		for (int i=0; i< childAt;i++) {
			View view = parent.getChildAt(i);
			if (view instanceof ScrollView){
				((ScrollView) view).smoothScrollTo(0, 0);
			} else if (view instanceof ListView){
				((ListView) view).smoothScrollToPosition(0);
			}

			if (view instanceof ViewGroup){
				if(((ViewGroup) view).getChildCount() != 0)
				scrollToTop((ViewGroup) view);
			}
		}
	}

	protected void saveStateCallBack(Bundle savedInstanceState) {

	}

	/**
	 * Passed to ActivityRecord.setFinished when the record is created; nothing in this class
	 * changes it from true.
	 */
	private boolean isNeedLowerActivityAniamtion=true;
	@Override
	protected void onResume() {
		super.onResume();

		if (registStatistics) {
			StatService.onResume(this);
		}

	};


	@Override
	protected void onPause(){
		super.onPause();
		if (registStatistics) {
			StatService.onPause(this);
		}
		// The last-exit record is saved on every pause, not only when the screen finishes.
		ExitTracker.saveLastExit(this);
		// Cancels the pending toast so it does not stay on screen over the next activity.
		ToastUtil.INSTANCE.cancelToast();
	}
 	
	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy(){
		// The record leaves ActivityStack before the destroyed flag is set. Handler callbacks are
		// then cleared, so the delayed dismiss posted by showTopHintDialog cannot run after this
		// point.
		this.removeActivity();
		this.isDestroy = true;
		mBaseHandler.removeCallbacksAndMessages(null);
		if (mToastTopDialog != null && mToastTopDialog.isShowing()) {
			mToastTopDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * 设置是否注册百度统计
	 * @param registStatistics
     */
	protected void registStatistics(boolean registStatistics) {
		this.registStatistics = registStatistics;
    }
    
	public void setUseCommonBG(boolean useCommentBG){
		this.useCommentBG = useCommentBG;
	}

	/**
	 * Reads the user from the application, so every screen shares one UserInfoBase.
	 */
	public UserInfoBase getUserInfoBase(){
		return this.getBaseApplication().getUserInfo();
	}

	protected BaseApplication getBaseApplication(){
		// Assumes the manifest's Application class extends BaseApplication; otherwise the cast
		// throws ClassCastException.
		return (BaseApplication)this.getApplication();
	}
	
	public void executeDBThread(Runnable runnable, int priority){
		TaskExecutor.getInstance().executeDB(runnable, priority);
	}
	
	public void executeOtherThread(Runnable runnable, int priority){
		TaskExecutor.getInstance().executeOther(runnable, priority);
	}
	
	public String getApplicationTag() {
		return this.getBaseApplication().getToken();
	}


	public  void setTag(String tag){
		this.tag = tag;
	}
	
	public String getTag(){
		return this.tag;
	}
	
	/**
	 * Searches ActivityStack by record tag and activity name and returns null when no record
	 * matches.
	 */
	public Activity getActivity(String recordTag, String activityName){
		  ActivityRecord record = ActivityStack.getInstance()
				  				.findRecord(recordTag,  activityName);
		  
		  return record != null ? record.getActivity() : null;
	}
	
	public void setValideSource(boolean isValide){
		this.valideSource = isValide;
	}
	
	private void initBackEvent() {
		if (titleBar != null) {
			titleBar.setBackListener(new BackClickListener());
		}
	}
	
	/**
	 * Only reacts to the title bar's left view. A listener set through setGoBackListener replaces
	 * the default finish().
	 */
	private class BackClickListener extends RepeatClickListener{

		@Override
		public void avertRepeatOnClick(View v) {
			if (v.getId() == titleBar.getLeftId()) {
				if(mGoBackListener != null){
					mGoBackListener.goBack();
				}else{
					finish();
				}
			}
		}
	}
	
	
	
	/**
	 * Example: an intent carrying GO_BACK_ID set to a string resource id shows that text as the
	 * back label. With no extra the value is -1 and the back button is hidden, and an id that
	 * makes setBackText throw also hides it.
	 */
	public void initBackText(){
		Intent intent = getIntent();
		if (intent != null && titleBar != null) {
			int goBackStrId = intent.getIntExtra("GO_BACK_ID", DEF_GO_BACK);
			
			if (goBackStrId == DEF_GO_BACK) {
				hideBackBar();
			}
			else{ 
				try{
					setBackText(goBackStrId);
				}catch(Exception e){
					hideBackBar();
				}

			}
		}
	}

	/**
	 * Called while onCreate runs, after the base layout and the setView() layout are in place.
	 */
	protected abstract void findViews();

	protected abstract void init();

	protected abstract void initEvent();

	protected abstract void loadData();

	/**
	 * Returns the layout resource that initContentView inflates into the content frame.
	 */
	protected abstract int setView();

	/**
	 * Like most wrappers below, this uses titleBar without a null check, so it requires the base
	 * layout to contain the title bar.
	 */
	public void hideTitleBar(){
		titleBar.setVisibility(View.GONE);
	}

	public void setTitleBarDividerGone(){
		titleBar.hideDivider();
	}
	
	public void showTitleBar(){
		titleBar.setVisibility(View.VISIBLE);
	}
	
	public void setTitleText(int titleTextId) {
		this.titleBar.setTitle(titleTextId);
	}

	public void setBackImg (int resId) {
		if (titleBar != null) {
			titleBar.setBackImg(resId);
		}
	}

	public void setTitleText(String string) {
		this.titleBar.setTitle(string);
	}

	public String getTitleText(){
		return this.titleBar.getTitle();
	}
	
	public void setMenuTitle(String[] titls){
		this.titleBar.setMenuTitle(titls);
	}
	
	public void setDynamicTitle(String string){
		this.titleBar.setDynamicTitle(string);
	}
	
	public void setRightBtnText(String text, int textColor){
		this.titleBar.setRightBtnTextAndColor(text, textColor);
	}
	
	public void setMenuListener(RelationMenu2.MenuListener listener){
		this.titleBar.setMenuListener(listener);
	}

	public void hideBackBar() {
		this.titleBar.hideBack();
	}

	public void showBackBar() {
		this.titleBar.showBack();
	}

	public void setBackText(int id) {
		this.titleBar.setBackText(id);
	}

	public void setBackText(String text){
		this.titleBar.setBackText(text);
	}

	public void setBackTextSytle(int selectColor, int normalColor) {
		this.titleBar.setBackTextStyle(selectColor, normalColor);
	}
	
	public void setMiddleTextListener(RepeatClickListener listener){
		this.titleBar.setMiddleTextListener(listener);
	}

	private GoBackListener mGoBackListener;
	protected void setGoBackListener(GoBackListener listener){
		mGoBackListener = listener;
	}

	public void showLeftProgressBar(String text) {
		this.titleBar.showBackProgress(text);
	}

	public void hideLeftProgressBa() {
		this.titleBar.hideBackProgress();
	}

	public void showMiddleProgressBar(String text) {
		this.titleBar.showCenterProgress(text);
	}

	public boolean isShowMiddleProgressBar() {
		return this.titleBar.isCenterProgressVisible();
	}

	public void hideMiddleProgressBar() {
		this.titleBar.hideCenterProgress();
	}
	
	public void showRightProgressBar(String text) {
		this.titleBar.showRightProgress(text);
	}

	public void hideRightProgressBar() {
		this.titleBar.hideRightProgress();
	}

	public void setRightBtnText(int id) {
		this.titleBar.setRightBtnText(id);
	}

	public void setRightBtnEnable(boolean b) {
		this.titleBar.setRightBtnEnable(b);
	}
	
	public void setRightBtnListener(RepeatClickListener listener) {
		titleBar.setRightBtnListener(listener);
	}

	public void setImgRightBtnListener(RepeatClickListener listener) {
		titleBar.setImgRightBtnListener(listener);
	}

	public void setRightBtnBG(Drawable drawable) {
		this.titleBar.setRightBtnBG(drawable);
	}

	public void setRightBtnBG(int id) {
		titleBar.setRightBtnBG(id);
	}

	public void setImgRightBtn(int id) {
		titleBar.setImgRightBtn(id);
	}

	public void setTitleBarBg(Drawable drawable){
		titleBar.setTitleBarBg(drawable);
	}
	
	public void setTitleBarBg(int id){
		titleBar.setTitleBarBg(id);
	}

    public void setTitleBarColor(int color){
        titleBar.setTitleBarColor(color);
    }
	public void setRightBtnText(String text) {
		titleBar.setRightBtnText(text);
	}
	
	public void setTitleStyle(int selectClr, int normalClr){
		titleBar.setCenterTitleStyle(selectClr, normalClr);
	}
	
	public void showRightBtn() {
		titleBar.showRightText();
	}

	public void hideRightBtn() {
		titleBar.hideRightText();
	}
	
	public void hideRightImgBtn(){
		titleBar.hideRightImage();
	}
	
	/**
	 * Uses the view's window token, so the view must be attached to a window when this is called.
	 */
	protected void hideSoftInput(View view){
		InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	protected void showSoftInput(View view){
		InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.showSoftInput(view, 0);
	}
	
	public int getLeftId(){
		return this.titleBar.getLeftId();
	}
	
	public int getCenterId(){
		return this.titleBar.getCenterId();
	}
	
	public int getRightId(){
		return this.titleBar.getRightId();
	}
	
	public View getTitleBar(){
		return this.titleBar;
	}

	public void hideRightIndicateText(){
		this.titleBar.hideIndicateText();
	}

	public void showRightIndicateText() {
		this.titleBar.showIndicateText();
	}

	public void setIndicateText(int resId){
		this.titleBar.setIndicateText(resId);
	}
	
	/**
	 * Returns the record made in onCreate. If called before that, it builds a record that
	 * addActivity has not put on ActivityStack.
	 */
	public ActivityRecord getActivityInfo_2() {
		return actInfo != null ? actInfo : this.initActivityInfo();
	}
	


	private void initContentView() {
		// 设置titleBar 和 Activity内容布局
		titleBar = (TitleBar) findViewById(AppResources.Id.activity_base_titlebar);
		mainContainer = (FrameLayout) findViewById(AppResources.Id.activity_base_content);

		// The loading view is found inside the content frame before setView() is inflated into it,
		// so it is part of the base layout, not the subclass layout.
		ll_loading = (LinearLayout) mainContainer.findViewById(AppResources.Id.ll_loading);
		try{
			// An InflateException is logged, leaving the frame with only the base views.
			LayoutInflater.from(this).inflate(this.setView(), mainContainer);
		}catch (InflateException e){
			Log.e(TAG, "setView layout inflate failed", e);
		}
	}

	private ActivityRecord initActivityInfo() {
		
		actInfo = new ActivityRecord(this, this.tag);
		actInfo.setFinished(isNeedLowerActivityAniamtion);
		return  actInfo;
	}

	private void addActivity() {
		ActivityStack.getInstance().addRecord(actInfo);
	}

	private void removeActivity() {
		ActivityStack.getInstance().removeRecord(actInfo);
	}

	protected void preCreate() {

	}

	public void showToastError(int strId) {
		ToastUtil.INSTANCE.toastCenterError(strId);
	}

	DialogInterface.OnDismissListener mOnDismissListener;
	protected CircleProgressDialog progressBar;
	public DownloadProgressDialog mDownloadProgressBar;
	private TopToastDialog mToastTopDialog;
	private Handler mBaseHandler = new Handler();
	DialogInterface.OnDismissListener mDownloadProgressOnDismissListener;

	public void toastInCenter(String strMsg) {
		ToastUtil.INSTANCE.toastCenterError(strMsg);
	}

	public void toastInTop(String dialogTip){
		showTopHintDialog(this, dialogTip, 0);
	}

	/**
	 * Each call replaces mToastTopDialog. Example with density 2.0 and dp 0: the y offset falls
	 * back to 100 dp, 100 * 2.0 + 0.5 = 200.5, which truncates to 200 px below the top.
	 */
	public void showTopHintDialog(Context mContext, String hitStr, int dp) {
		mToastTopDialog = new TopToastDialog(mContext, hitStr);
		Window window = mToastTopDialog.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		WindowManager.LayoutParams wl = mToastTopDialog.getWindow().getAttributes();
		if(dp > 0){
			wl.y = dip2px(mContext, dp);
		}else {
			wl.y = dip2px(mContext, 100);
		}

		wl.x = 0;
		window.setAttributes(wl);
		mToastTopDialog.setCanceledOnTouchOutside(true);
		mToastTopDialog.show();

		// The runnable reads the field when it runs, so after a second call it dismisses whichever
		// dialog is current then.
		mBaseHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mToastTopDialog != null && mToastTopDialog.isShowing()) {
					mToastTopDialog.dismiss();
				}
			}
		},1000);
	}

	/**
	 * Adding 0.5 before the int cast rounds positive results to the nearest pixel: 16 dp at
	 * density 3.0 gives 48.5, which becomes 48.
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Example: 45 px at density 2.0 gives 22.5 + 0.5 = 23.0, which becomes 23 dp.
	 */
	public static int px2dip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public void showToastError(String error) {
		ToastUtil.INSTANCE.toastCenterError(error);
	}

	/**
	 * errorMsg is turned into text with String.valueOf, so a null message shows as "null".
	 */
	public void showToastError(int errorCode, Object errorMsg) {
		ToastUtil.INSTANCE.toastCenterErrorWithErrorCode(String.valueOf(errorMsg), errorCode);
	}

	public void showToastSuccess(int resId) {
		ToastUtil.INSTANCE.toastCenterSuccess(resId);
	}

	public void showToastSuccess(String success) {
		ToastUtil.INSTANCE.toastCenterSuccess(success);
	}

	public void showToastAlert(int resId){
		CWToast.makeText(this, resId, 1, true)
		.setToastType(1).show();
	}

	public void showToastAlert(String error){
		CWToast.makeText(this, error, 1, true)
		.setToastType(1).show();
	}

	/**
	 * A launch rejected by checkSource is dropped with only a log line. startActivityIfNeeded
	 * below returns false in that case.
	 */
	@Override
	public void startActivity(Intent intent) {
		if(checkSource(intent)){
			super.startActivity(intent);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if(checkSource(intent)){
			super.startActivityForResult(intent, requestCode);
		}
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent,
			int requestCode) {
		if(checkSource(intent)){
			super.startActivityFromChild(child, intent, requestCode);
		}
	}

	@Override
	public boolean startActivityIfNeeded(Intent intent, int requestCode) {
		return checkSource(intent) ? super.startActivityIfNeeded(intent, requestCode) : false;
	}

	/**
	 * While validation is on, the extra must be present and true; a missing extra counts as false.
	 * When setValideSource(false) has been called, every intent passes.
	 */
	private boolean checkSource(Intent intent){
		boolean valide = true;
		if (valideSource){
			valide = intent.getBooleanExtra("INTENT_FLAG_SOURCE", false);
			 if(!valide){
				 CWLog.e("debug","activity启动来源不正确，请使用ActivityJumpManager");
			 }
		}
		
		return valide;
	}

	/**
	 * Only an error whose second argument turns into the string "-2" shows the download-failed
	 * toast. Other errors and success produce no feedback here.
	 */
	protected void checkUpdate(){

		UpgradeChecker upgrade = new UpgradeChecker(BaseActivity.this, ApiConfig.getUpgradeUrl(), new UpgradeChecker.UpgradeCallback() {

			@Override
			public void onSuccess() {

			}

			@Override
			public void onError(Object... obj) {
				if(obj.length > 1){
					String error = obj[1] + "";
					if(error.equals("-2")){
						CWToast.makeText(BaseActivity.this,
								AppResources.String.download_apk_failed, 1, true)
								.setToastType(0).show();
					}
				}

			}
		});

		upgrade.check(true);
	}

	private LinearLayout ll_loading;
	@Override
	public void activityAnimationFinish() {

	}

	@Override
	public void activityAnimationComplete() {

	}

	public void activityAnimationReBack() {

	}

	public void activityAnimationFirstOpen() {

	}

	/**
	 * Any exception or OutOfMemoryError from showing the dialog is printed and swallowed, so
	 * callers never see a failure.
	 */
	public void showCricleProgress() {
		try {
			showCricleProgress((String)null);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides every child of the content frame, including the loading view itself, then shows only
	 * the loading view.
	 */
	public void showLoadingView() {
		for (int i = 0; i < mainContainer.getChildCount(); i++) {
			mainContainer.getChildAt(i).setVisibility(View.GONE);
		}
		ll_loading.setVisibility(View.VISIBLE);
	}

	/**
	 * Makes every child visible again, including children a subclass had hidden on purpose, then
	 * hides the loading view.
	 */
	public void hidenLoadingView() {
		for (int i = 0; i < mainContainer.getChildCount(); i++) {
			mainContainer.getChildAt(i).setVisibility(View.VISIBLE);
		}
		ll_loading.setVisibility(View.GONE);
	}

	/**
	 * The dialog is created once and reused. A null or empty message keeps the previous text, and
	 * the dismiss listener is attached even when the activity is finishing and the dialog is not
	 * shown.
	 */
	public void showCricleProgress(String message) {
		if (progressBar == null) {
			progressBar = new CircleProgressDialog(this);
			progressBar.setCanceledOnTouchOutside(false);
			progressBar.setCancelable(true);
		}
		if (!isFinishing()) {
			if(!TextUtils.isEmpty(message)) {
				progressBar.setMessage(message);
			}

			if (!progressBar.isShowing()){
				progressBar.show();
			}
		}
		if(mOnDismissListener != null) {
			progressBar.setOnDismissListener(mOnDismissListener);
		}
	}

	public void setCricleProgressOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		mOnDismissListener = onDismissListener;
	}

	public void showCricleProgress(int tipStringId) {
		showCricleProgress(getString(tipStringId));
	}

	public void hideCricleProgress() {
		// Dismissed even while finishing, but not after onDestroy, when its window is already gone.
		if (progressBar != null && !isDestroy && progressBar.isShowing())
			progressBar.dismiss();
	}

	public void showDownloadProgress() {
		showDownloadProgress("");
	}
	/**
	 * The dialog cannot be cancelled while it is shown until showCancelButtonOfDownloadProgress
	 * enables cancelling again.
	 */
	public void showDownloadProgress(String message) {
		if (mDownloadProgressBar == null) {
			mDownloadProgressBar = new DownloadProgressDialog(this);
			mDownloadProgressBar.setCanceledOnTouchOutside(false);
			mDownloadProgressBar.setCancelable(true);
		}
		if (!isFinishing()) {
			if(!TextUtils.isEmpty(message)) {
				mDownloadProgressBar.setMessage(message);
			}
			if (!isDownloadProessBarShowing()){
				mDownloadProgressBar.setCancelable(false); //显示下载进度条时禁止取消
				mDownloadProgressBar.show();
			}
		}
		if(mDownloadProgressOnDismissListener != null) {
			mDownloadProgressBar.setOnDismissListener(mDownloadProgressOnDismissListener);
		}
	}

	/**
	 * After dismissing, it also hides the cancel button and blocks cancelling, so the next
	 * showDownloadProgress starts without a cancel option.
	 */
	public void hideDownloadProgress() {
		if (mDownloadProgressBar != null && !isDestroy && isDownloadProessBarShowing())
			mDownloadProgressBar.dismiss();
		
		hideCancelButtonOfDownloadProgress();
	}
	
	public boolean isDownloadProessBarShowing() {
		return mDownloadProgressBar != null ? mDownloadProgressBar.isShowing() : false;
	}

	public void hideCancelButtonOfDownloadProgress() {
		if (mDownloadProgressBar != null) {
			mDownloadProgressBar.getCancelButton().setVisibility(View.INVISIBLE);
			mDownloadProgressBar.setCancelable(false);
		}
	}
	
	/**
	 * Takes effect only while the download dialog is showing, so it has to be called after
	 * showDownloadProgress.
	 */
	public void showCancelButtonOfDownloadProgress() {
		if (mDownloadProgressBar != null && isDownloadProessBarShowing()) {
			mDownloadProgressBar.getCancelButton().setVisibility(View.VISIBLE);
			mDownloadProgressBar.setCancelable(true);
		}
	}
	
	public void setDownloadProgressOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		mDownloadProgressOnDismissListener = onDismissListener;
	}

	/**
	 * Compares class names only, so two instances of the same class on the stack both report true.
	 * Any exception from ActivityStack yields false.
	 */
	public boolean isTopActivity() {
		try {
			if (this.getClass().getName().equals(ActivityStack.getInstance().getTopClassName())) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Any exception from the ActivityStack lookup is swallowed and reported as false.
	 */
	public boolean isContainActivity(Class clzss) {
		try {
			return ActivityStack.getInstance().containsActivity(clzss);
		} catch (Exception e) {
		}
		return false;
	}
}
