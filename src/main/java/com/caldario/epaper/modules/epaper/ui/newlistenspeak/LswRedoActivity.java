/*
 * Hosts a Cordova web page where the user reviews listen-and-speak answers and redoes single
 * questions, bridging the page to native data. preCreate reads the answers, record flags and
 * download info from intent extras, and loadData registers for events, loads the page and wires
 * the commit and back actions. The page sends SubmitEvents: "GetJsonData" is answered with
 * question JSON read from disk, "getDoWorkInfo" with the current answers, and "reformQuestion"
 * opens a redo screen for one question and keeps its callback id. When that screen posts a
 * ListenSpeakEvent, the answers, flags and work time are replaced and the kept callback gets the
 * fresh answers. Commit hands lswAnswerList to the result screen and closes this one.
 */
package com.caldario.epaper.modules.epaper.ui.newlistenspeak;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;

import com.caldario.epaper.AppResources.IdRes;
import com.caldario.epaper.AppResources.StringRes;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.ListenSpeakEvent;
import com.caldario.epaper.modules.cordva.BaseHtmlActicity;
import com.caldario.epaper.modules.cordva.SubmitEvent;
import com.caldario.epaper.modules.dbbean.AnswerContent;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.ListenspeakExam;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.bean.LswAnswerContent;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.bean.LswAnswerSubContent;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.bean.LswRedoSubAnswer;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.me.bean.WorkContents;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.widget.LoginPromptHelper;
import com.caldario.eventbus.EventBusManager;
import com.caldario.libs.utils.CWLog;
import com.caldario.mobilelib.bean.Main;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.widget.CustomDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class LswRedoActivity extends BaseHtmlActicity {
	private final String logTag = "redoques";
	/**
	 * The answers shown and sent back. The intent extra replaces this empty list in preCreate and
	 * may be null; later a non-empty list from a ListenSpeakEvent replaces it.
	 */
	protected ArrayList<LswAnswer> lswAnswerList = new ArrayList<LswAnswer>();
	private DownLoadInfo downloadInfo;
	private Module module;
	private int position;
	private WorkContents workContents;
	/**
	 * Stays "0" unless the intent carries a non-empty work id.
	 */
	private String workId = "0";
	private String classId;
	protected String checkedResource;		//选中的资源id，逗号分隔
	protected int serviceId;
	private int workTime;	//work time 
	protected int action;
	private ListenspeakExam exam;
	protected ArrayList<Boolean> doRecordFlags;//是否录音了的标志位
	private Context context;
	/**
	 * Callback id of the latest "reformQuestion" request, answered only when the redo result
	 * arrives; null until the first such request.
	 */
	private String pendingCallbackId;
	
	@Override
	protected void preCreate(){
		super.preCreate();
		downloadInfo = (DownLoadInfo) getIntent().getSerializableExtra(
				"INTENT_FLAG_DOWNLOAD_INFO");
		module = (Module) getIntent().getSerializableExtra("INTENT_FLAG_OBJ");
		position = getIntent().getIntExtra("INTENT_FLAG_POSITION", 0);
		String inWorkId = getIntent().getStringExtra("INTENT_FLAG_WORK_ID");
		if (!TextUtils.isEmpty(inWorkId)) {
			workId = inWorkId;
		}
		classId = getIntent().getStringExtra("INTENT_FLAG_CLASS_ID");
		// Missing extras fall back to defaults: serviceId -1, workTime 1, action 1.
		serviceId = getIntent().getIntExtra("INTENT_FLAG_SERVICE_ID",-1);
		workTime = getIntent().getIntExtra("INTENT_FLAG_WORK_TIME",1);
		checkedResource = getIntent().getStringExtra("INTENT_FLAG_CHECKED_RESOURCE");
		lswAnswerList = (ArrayList<LswAnswer>) getIntent().getSerializableExtra("INTENT_FLAG_OBJ_LIST");
		exam = (ListenspeakExam) getIntent().getSerializableExtra("INTENT_FLAG_LSW_EXAM");
		workContents =  (WorkContents) getIntent().getSerializableExtra("INTENT_FLAG_LSW_WORK_CONTENTS");
		action = getIntent().getIntExtra("INTENT_FLAG_ACTION",1);
		doRecordFlags = (ArrayList<Boolean>) getIntent().getSerializableExtra("INTENT_FLAG_LSW_IS_DO_REDORD");
		if (lswAnswerList != null){
			Log.d(logTag, "########mLswAnswerList.size()##############" +lswAnswerList.size() );
			Log.d(logTag, "########workTime##############" +workTime );
		}
	}
	
	@Override
	public void loadData() {
		// Needed for both onEventMainThread handlers to receive events; paired with the unregister
		// in onDestroy.
		EventBusManager.getDefault().register(this);
		Intent intent = getIntent();
		context = this;
		// Skips the WebView cache so the local page is read again on each load.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (intent != null)
		{
			setTitleText(intent.getStringExtra("INTENT_STRING_TITLE"));
		}
		setStartURL("file://" + EpaperPathUtils.getLsReformDir() + File.separator+ "lsReform.html");
		cordovaWebView.loadUrl(startURL.toString());

		findViewById(IdRes.btn_commit_homework).setVisibility(View.VISIBLE);
		findViewById(IdRes.btn_commit_homework).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// In debug mode, commit switches to test mode and shows the login prompt
						// instead of leaving the screen.
						if (AppConfig.isDebugMode) {
							AppConfig.isTestMode = true;
							new LoginPromptHelper(LswRedoActivity.this).showDialog();
						} else {
							// Counts unfinished items: each false record flag, plus each empty
							// content inside answers of type 2 or 3. For example, flags [true,
							// false, false] and one type-3 answer with one empty content give 3,
							// so the dialog appears.
							int length = 0;
							if (doRecordFlags != null && doRecordFlags.size() > 0){
								for (Boolean flag : doRecordFlags) {
									if (!flag){
										length ++;
									}
								}
							}
							for (LswAnswer ans : lswAnswerList){
								if (ans.getAnswerType() == 3 || ans.getAnswerType() == 2){
									List<AnswerContent> answers = ans.getAnswerContents();
									for (AnswerContent ac : answers){
										if (ac.getContent().equals("")){
											length ++;
										}
									}
									
								}
							}
							// Cancel keeps the user here; OK goes on to the result screen anyway.
							if (length > 0){
								new CustomDialog(LswRedoActivity.this)
										.setMessage(getString(StringRes.no_over_tip2))
										.setPositiveButton(android.R.string.cancel, null)
										.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												// The iterator's remove is required here, because
												// removing from the list inside a for-each loop over
												// it throws ConcurrentModificationException. Only
												// type-2 answers with isAnswer() false are dropped
												// before handing over.
												Iterator<LswAnswer> it = lswAnswerList.iterator();
												while(it.hasNext()){
													LswAnswer x = it.next();
													if (x.getAnswerType() == 2 && !x.isAnswer()){
														Log.d("removeexist", "#############remove exist#############");
														it.remove();
													}
												}
												ActivityNavigator.startListenSpeakResult(StringRes.listen_speak,LswRedoActivity.this,
														downloadInfo, module, checkedResource, position,
														workId, classId, workTime, serviceId, lswAnswerList, exam,23, workContents, action);
												finish();
											}
										}).show();
							}else{
								// Nothing is unfinished, so the list goes to the result screen
								// unchanged.
								ActivityNavigator.startListenSpeakResult(StringRes.listen_speak,LswRedoActivity.this,
										downloadInfo, module, checkedResource, position,
										workId, classId, workTime, serviceId, lswAnswerList, exam,23, workContents, action);
								finish();
							}
							
						}
					}
				});
		// The toolbar back action goes through the same confirmation as the hardware back key.
		setGoBackListener(new GoBackListener() {

			@Override
			public void goBack() {
				confirmGoBack();
			}
		});
	}

	/**
	 * 与h5交互协议接受事件
	 * 
	 * @param event
	 */
	public void onEventMainThread(SubmitEvent event) {
		CWLog.d("SUBMIT", "我在EVENT。BUFS中" + event.getJson());
		String id = event.getId();
		String callbackId = event.getCallbackId();
		// Only source 3 triggers a load. Other sources, a missing key or unparsable JSON send no
		// callback; parse errors are only printed.
		if ("GetJsonData".equals(id)){//请求试题数据
			Log.d(this.logTag, "###########GetJsonData json##########");
			String json = event.getJson();
			try{
				JSONObject obj = new JSONObject(json); 
				if (obj.has("source")){
					int source = obj.getInt("source");
					if (source == 3){
						loadCatalogueAndSend(callbackId);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if("getDoWorkInfo".equals(id)){//请求用户答案
			Log.d(this.logTag, "###########getDoWorkInfo json##########");
			// Replies with the answers as they stand, which may include redone ones.
			sendRedoAnswer(callbackId);
		}else if("checkResouresIds".equals(id)){//选中资源，不处理
			
		}else if("reformQuestion".equals(id)){
			String json = event.getJson();
			try{
				JSONObject obj = new JSONObject(json); 
				if (obj.has("source") && obj.has("index")){
					int source = obj.getInt("source");//此消息的来源h5中做题页面
					int index = obj.getInt("index");
					if (source == 3){
						Log.d(this.logTag, "#########重做某题目##########" + index);
						// The reply is sent later from the ListenSpeakEvent handler, so the id
						// must outlive this call. A second request before then overwrites it.
						pendingCallbackId = callbackId;//保存回调id
						// Opens the redo screen at the requested question index with the current
						// answer list.
						ActivityNavigator.startListenSpeakWithAnswers(null, StringRes.go_back, LswRedoActivity.this, workId,downloadInfo, 
								module, position, classId == null ? null:classId, null, workContents == null ? null : workContents.getCheckedResource(), 3, serviceId, workContents == null ? null: workContents, index,lswAnswerList);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 重做页面的点击确定后传入eventbus的值
	 * @param listenEvent
	 */
	public void onEventMainThread(ListenSpeakEvent listenEvent){
		// An event without an answer list is ignored completely.
		if (listenEvent != null && listenEvent.getLswAnswerList() != null){
			ArrayList<LswAnswer> lswAnswerArrayList = listenEvent.getLswAnswerList();
			
			// Flags and work time are taken before the list is checked, so they update even when
			// the list is empty.
			doRecordFlags = listenEvent.getDoRecordFlags();	//是否录音了的标志位
			workTime = listenEvent.getWorkTime();	//work time
			if (lswAnswerArrayList != null && lswAnswerArrayList.size() > 0){
				Log.d(this.logTag, "######lswAnswerArrayList.size()########" + lswAnswerArrayList.size());
				this.lswAnswerList = lswAnswerArrayList;
				sendRedoAnswer(pendingCallbackId);//重做答案
			}else{
				String typeEvent = "返回的lswAnswerArrayList为null，资源名:"+downloadInfo.getResourceName();
				ErrorLogReporter.getInstance().logError(0, typeEvent, "重做页面");
			}
		}
	}
	

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBusManager.getDefault().unregister(this);
	}
	
	@Override
	public void onBackPressed() {
		confirmGoBack();
	}
	
	

	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	

	public LswRedoActivity() {

	}

	// send redo answer content
	private void sendRedoAnswer(String callbackId) {
		try {
			LswRedoSubAnswer rsa = new LswRedoSubAnswer();
			rsa.setUserId((int) EApplication.getInstance().getUserInfo().getUserId());
			rsa.setUserName(EApplication.getInstance().getUserInfo().getRealName());
			List<String> checkedResource = new ArrayList<String>();
			// The comma-separated ids become a list, for example "12,15" gives ["12", "15"]; when
			// the string is null or empty, checkedResource stays unset.
			if (!TextUtils.isEmpty(this.checkedResource)){
				String[] resources = this.checkedResource.split(",");
				for (int i = 0;i < resources.length;i++){
					checkedResource.add(resources[i]);
				}
				rsa.setCheckedResource(checkedResource);
			}
			List<LswAnswerContent> lswAnswerContentList = new ArrayList<LswAnswerContent>();
			
			// Each LswAnswer becomes one LswAnswerContent carrying its version id. Each of its
			// contents becomes a sub-content tagged with the parent's answer type. An answer
			// without contents still adds an entry, with answers unset; an empty list leaves
			// workAnswers unset.
			if (this.lswAnswerList != null && this.lswAnswerList.size() > 0){
				for (LswAnswer item : lswAnswerList){
					List<AnswerContent> answerContentList = item.getAnswerContents();
					List<LswAnswerSubContent> ansSubContentList = new ArrayList<LswAnswerSubContent>();
					
						LswAnswerContent ansContent = new LswAnswerContent();
						ansContent.setVersionId(item.getVersionId());
						if (answerContentList != null && answerContentList.size() > 0){
							for (AnswerContent c : answerContentList){
								LswAnswerSubContent answerSubContent = new LswAnswerSubContent();
								answerSubContent.setSid(c.getSid());
								answerSubContent.setContent(c.getContent());
								answerSubContent.setAnswerType(item.getAnswerType());
								ansSubContentList.add(answerSubContent);
							}
							ansContent.setAnswers(ansSubContentList);
						}
						lswAnswerContentList.add(ansContent);
					
				}
				rsa.setWorkAnswers(lswAnswerContentList);
			}
			Gson gson = new Gson();
			// The Gson JSON string is the whole payload handed back to the page through the
			// callback.
			String result = gson.toJson(rsa, LswRedoSubAnswer.class);
			Log.d(this.logTag, "###########getUserAnswer json##########" + result);
			sendCallBack(callbackId, result);
		} catch (RuntimeException e) {
			String typeEvent = "回馈h5出现异常:" + e.getMessage();
			ErrorLogReporter.getInstance().logError(0,typeEvent,"重做页面");
		}
	}
	
	// send modules element
	private void loadCatalogueAndSend(String callbackId) {
		String catalogueFile = EpaperPathUtils.getMainJsonPath(
				downloadInfo.getBookId(), downloadInfo.getChapterId());
		String fileName = EpaperPathUtils.getResourceH5JsonPath(
				downloadInfo.getBookId(), downloadInfo.getChapterId(),
				downloadInfo.getModuleId(), downloadInfo.getVersionId());
		// Type 1 reads the resource's H5 JSON directly. Other types go from the catalogue Main
		// file to the module list, then to the matching resource's file.
		if (downloadInfo.getType() == 1) {
			fetchJsonAndSend(fileName, callbackId);
		} else {
			AnswerManager.getInstance().readFileAsJson(catalogueFile,
					Main.class, new ServerErrorHandler(context, ""
							+ EApplication.getInstance().getUserInfo().getUserId()) {
						@Override
						public void failed(Object arg0) {
							// The failure argument is cast to Integer as the error code for the
							// toast.
							showToastError(((Integer) arg0).intValue());
						}

						@Override
						public void failed(int code, Object arg0) {
							super.failed(code, arg0);
						}

						@Override
						public void success(Object arg0) {
							// The read result comes back through a callback, so nothing is sent
							// once the activity is finishing.
							if (!isFinishing()) {
								Main main = (Main) arg0;
								loadModuleFile(main.getCatalogueFile(),
										callbackId);
							}
						}
					});
		}
	}
	
	private ModuleContent findModuleContent(List<Module> modules,
			String callbackId) {
		// The target is the resource at position in the module passed in. indexOf compares with
		// equals, so the match is the loaded content equal to that target, and only within loaded
		// modules of the same module id. Returns null when none matches.
		List<ModuleContent> resolveList = new ArrayList<ModuleContent>();
		resolveList.add(module.getResourceList().get(position));
		for (Module m : modules) {
			if (m.getModuleInfo().getModuleId() != module.getModuleInfo()
					.getModuleId()) {
				continue;
			}
			for (ModuleContent content : m.getResourceList()) {
				if (resolveList.indexOf(content) >= 0) {
					return content;
				}
			}
		}
		return null;
	}
	
	private void loadModuleFile(String moduleName, final String callbackId) {
		String moduleFilePath = EpaperPathUtils.getCatalogueDir() + File.separator
				+ moduleName;
		AnswerManager.getInstance().readFileAsJson(moduleFilePath,
				new TypeToken<List<Module>>() {
				}.getType(), new ServerErrorHandler(context, ""
						+ EApplication.getInstance().getUserInfo().getUserId()) {

					@Override
					public void failed(Object arg0) {
						showToastError(((Integer) arg0).intValue());
					}

					@Override
					public void failed(int code, Object arg0) {
						super.failed(code, arg0);
					}

					@Override
					public void success(Object arg0) {
						if (!isFinishing()) {
							List<Module> moduleList = (List<Module>) arg0;
							ModuleContent moduleContent = findModuleContent(
									moduleList, callbackId);
							// When no content matches, nothing is sent and the page's callback
							// stays unanswered.
							if (moduleContent != null) {
								String moduleId = moduleContent
										.getResourceFile();
								// The segment between the last "/" and the last "_" of the
								// resource file is swapped for a fixed string. For
								// "a/b/name_1.json" the segment "name" is replaced, giving
								// "a/b/<fixed>_1.json". String.replace swaps every occurrence of
								// that segment, not just the last.
								String offset = moduleId
										.replace(moduleId.substring(moduleId
												.lastIndexOf("/") + 1, moduleId
												.lastIndexOf("_")),
												"e9430760-9f2e-4256-af76-3bd8980a9de4");
								fetchJsonAndSend(
										EpaperPathUtils.getStoragePath(offset),
										callbackId);
							}
						}
					}
				});
	}

	/**
	 * 读取json文件并回传给h5
	 * @param fileName
	 */
	private void fetchJsonAndSend(String fileName, final String callbackId) {
		// The file content arrives in success, and its toString() is sent unchanged as the
		// callback payload.
		AnswerManager.getInstance().readFileAsync(fileName,
				new ServerErrorHandler(context, ""
						+ EApplication.getInstance().getUserInfo().getUserId()) {
					@Override
					public void success(Object arg0) {
						if (!isFinishing()) {
							Log.d(logTag, "###########GetJsonData sendCallBack##########" + arg0.toString());
							sendCallBack(callbackId, arg0.toString());
						}
					}

					@Override
					public void failed(int code, Object arg0) {
						super.failed(code, arg0);
					}

					@Override
					public void failed(Object arg0) {
						// Same Integer error-code convention as the other read handlers.
						showToastError(((Integer) arg0).intValue());
					}
				});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	

	private void confirmGoBack() {
		// Both back paths end here, so every exit by back asks for confirmation.
		showBackConfirmDialog();
	}
	

	// show confirm dialog when back
	private void showBackConfirmDialog() {
		CustomDialog dialog = new CustomDialog(this);
		dialog.setMessage(StringRes.confirm_back_work);
		// Cancel only closes the dialog. OK finishes the activity without passing the answers on
		// to the result screen.
		dialog.setPositiveButton(android.R.string.cancel, null)
			  .setNegativeButton(StringRes.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			}).show();
	}
	
}
