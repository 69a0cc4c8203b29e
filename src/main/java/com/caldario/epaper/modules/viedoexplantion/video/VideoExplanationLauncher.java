/*
 * Opens the video players along three paths. The cloud path passes uuid and vuid to
 * VodPlayActivity with type 1 and waits for a result. The module path gets the video list from the
 * downloaded resource's resource.json through readVideos. If nothing is found it shows a toast and
 * stops; otherwise it starts VodPlayActivity with type 2 and the whole list. The listen-and-speak
 * path opens ListenSpeakVideoActivity for a result. The openVideoExplanation, launch and
 * startVideo methods only forward to the matching startVideoExplanation overload.
 */
package com.caldario.epaper.modules.viedoexplantion.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.ui.ListenSpeakVideoActivity;
import com.caldario.epaper.modules.viedoexplantion.player.VodPlayActivity;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.widget.CWToast;
import com.caldario.mobilelib.utils.BaseJumpManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lecloud.skin.entity.LeViedo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * 打开视频：单个云视频（网页中的视频讲解）、模块中的视频讲解（视频列表来自已下载资源的
 * resource.json）和听说模考的题目视频。
 */
public class VideoExplanationLauncher extends BaseJumpManager {

	private static final String TAG = "VideoExplanation";

	/**
	 * 播放一个云视频
	 *
	 * @param requestCode  请求码
	 * @param callbackId   网页回调 id（播放器不回传）
	 * @param goBackId     返回按钮文字
	 * @param uuid         视频账号
	 * @param vuid         视频 id
	 * @param previewMode  预览模式
	 * @param btn          网页按钮类型（播放器不使用）
	 * @param title        标题
	 * @param downloadInfo 所属资源
	 */
	public static void startVideoExplanation(int requestCode, String callbackId, int goBackId, Activity activity,
											 String uuid, String vuid, boolean previewMode, int btn, String title,
											 DownLoadInfo downloadInfo) {
		// buildIntent comes from BaseJumpManager and takes goBackId and the target class; the
		// extras below are added to the intent it returns.
		Intent intent = buildIntent(goBackId, activity, VodPlayActivity.class);
		Bundle bundle = new Bundle();
		// Null ids become empty strings, so both keys always hold a non-null string.
		bundle.putString("uuid", uuid == null ? "" : uuid);
		bundle.putString("vuid", vuid == null ? "" : vuid);
		// Type 1 marks a single cloud video; start sends 2 together with a video list instead.
		intent.putExtra("INTENT_FLAG_VIEDO_TYPE", 1);
		intent.putExtra("INTENT_FLAG_OBJ", bundle);
		intent.putExtra("INTENT_FLAG_TITLE", title);
		intent.putExtra("INTENT_FLAG_PRE_VIEW", previewMode);
		intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", downloadInfo);
		// Started for a result, so the caller's onActivityResult receives requestCode when the
		// player closes.
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openVideoExplanation(int requestCode, String callbackId, int goBackId, Activity activity,
											String uuid, String vuid, boolean previewMode, int btn, String title,
											DownLoadInfo downloadInfo) {
		// Alias of the cloud-video startVideoExplanation with the same arguments.
		startVideoExplanation(requestCode, callbackId, goBackId, activity, uuid, vuid, previewMode, btn, title, downloadInfo);
	}

	public static void launch(int requestCode, String callbackId, int goBackId, Activity activity,
							  String uuid, String vuid, boolean previewMode, int btn, String title,
							  DownLoadInfo downloadInfo) {
		// Another alias of the same cloud-video method.
		startVideoExplanation(requestCode, callbackId, goBackId, activity, uuid, vuid, previewMode, btn, title, downloadInfo);
	}

	/**
	 * 模块中的视频讲解
	 *
	 * @param downloadInfo 已下载的资源
	 * @param module       模块，null 时按 downloadInfo 的模块和版本
	 * @param position     模块中资源的下标
	 * @param comment      老师评语
	 * @param title        标题
	 * @param serviceType  服务类型
	 * @param previewMode  预览模式（不做购买检查）
	 * @param epaperInfo   所属书本，免费书本不做购买检查
	 */
	public static void startVideoExplanation(int goBackId, Activity activity, DownLoadInfo downloadInfo, Module module,
											 int position, String comment, String title, int serviceType,
											 boolean previewMode, EpaperInfo epaperInfo) {
		// Module path that keeps the caller's previewMode.
		start(goBackId, activity, downloadInfo, module, position, title, serviceType, previewMode, epaperInfo);
	}

	public static void startVideo(int goBackId, Activity activity, DownLoadInfo downloadInfo, Module module,
								  int position, String comment, String title, int serviceType,
								  boolean previewMode, EpaperInfo epaperInfo) {
		// Alias of the module overload above that takes previewMode.
		startVideoExplanation(goBackId, activity, downloadInfo, module, position, comment, title, serviceType,
				previewMode, epaperInfo);
	}

	/**
	 * 作业或书本模块中的视频讲解
	 *
	 * @param servers    书本的服务（购买检查由播放器向服务器查询）
	 * @param epaperInfo 所属书本
	 * @param classId    班级
	 */
	public static void startVideoExplanation(int goBackId, Activity activity, DownLoadInfo downloadInfo, Module module,
											 int position, String comment, String title, int serviceType,
											 List<EpaperInfo.Server> servers, EpaperInfo epaperInfo,
											 String classId) {
		// This overload always hands false for previewMode to start.
		start(goBackId, activity, downloadInfo, module, position, title, serviceType, false, epaperInfo);
	}

	public static void openVideoExplanation(int goBackId, Activity activity, DownLoadInfo downloadInfo, Module module,
											int position, String comment, String title, int serviceType,
											List<EpaperInfo.Server> servers, EpaperInfo epaperInfo,
											String classId) {
		// Alias of the overload above that takes servers and classId.
		startVideoExplanation(goBackId, activity, downloadInfo, module, position, comment, title, serviceType,
				servers, epaperInfo, classId);
	}

	public static void startVideo(int goBackId, Activity activity, DownLoadInfo downloadInfo, Module module,
								  int position, String comment, String title, int serviceType,
								  List<EpaperInfo.Server> servers, EpaperInfo epaperInfo, String classId) {
		// Another alias of the overload that takes servers and classId.
		startVideoExplanation(goBackId, activity, downloadInfo, module, position, comment, title, serviceType,
				servers, epaperInfo, classId);
	}

	/**
	 * Shared by both module overloads: it resolves the videos first, then launches VodPlayActivity
	 * without waiting for a result.
	 */
	private static void start(int goBackId, Activity activity, DownLoadInfo downloadInfo, Module module,
							  int position, String title, int serviceType, boolean previewMode, EpaperInfo epaperInfo) {
		List<LeViedo> videos = readVideos(downloadInfo, module, position);
		// Covers a null downloadInfo, empty ids, a missing file, unreadable JSON and an empty
		// array; in each case the user sees the video_not_found toast and nothing starts.
		if (videos == null || videos.isEmpty()) {
			CWToast.makeText(activity, AppResources.StringRes.video_not_found, Toast.LENGTH_LONG, true)
					.setToastType(0).show();
			return;
		}
		Bundle bundle = new Bundle();
		// Copied into an ArrayList because putSerializable needs a Serializable type and List is
		// not declared as one.
		bundle.putSerializable("INTENT_FLAG_VIEDO_LEVIEDOLIST", new ArrayList<LeViedo>(videos));
		// The first video in the list is the one the player starts with.
		bundle.putSerializable("INTENT_FLAG_VIEDO_LEVIEDO", videos.get(0));
		bundle.putInt("INTENT_FLAG_SERVICE_ID", serviceType);
		// downloadInfo is non-null here, because readVideos returns null for a null downloadInfo
		// and that case ended at the check above.
		bundle.putString("INTENT_FLAG_VIEDO_PRODUCTID", downloadInfo.getBookId());
		bundle.putSerializable("INTENT_FLAG_VIEDO_BOOK_FREE", epaperInfo);

		Intent intent = buildIntent(goBackId, activity, VodPlayActivity.class);
		intent.putExtra("INTENT_FLAG_VIEDO_TYPE", 2);
		intent.putExtra("INTENT_FLAG_OBJ", bundle);
		intent.putExtra("INTENT_FLAG_TITLE", title);
		intent.putExtra("INTENT_FLAG_PRE_VIEW", previewMode);
		intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", downloadInfo);
		// Unlike the cloud path, no result is requested.
		activity.startActivity(intent);
	}

	/**
	 * 视频列表：资源的 resource.json，一个视频对象或视频对象数组（letv、quesId、title）
	 */
	private static List<LeViedo> readVideos(DownLoadInfo downloadInfo, Module module, int position) {
		if (downloadInfo == null) {
			return null;
		}
		String moduleId = downloadInfo.getModuleId();
		String versionId = downloadInfo.getVersionId();
		// The module's moduleId and the version of the resource at position replace downloadInfo's
		// ids only when the module, its info and its resource list are all present and position is
		// in range. For example, position 5 with 3 resources falls back to downloadInfo's ids.
		if (module != null && module.getModuleInfo() != null && module.getResourceList() != null
				&& position >= 0 && position < module.getResourceList().size()) {
			moduleId = String.valueOf(module.getModuleInfo().getModuleId());
			versionId = module.getResourceList().get(position).getVersionId();
		}
		// An empty or null id means no file path can be built, so there are no videos.
		if (TextUtils.isEmpty(moduleId) || TextUtils.isEmpty(versionId)) {
			return null;
		}
		// The path comes from EpaperPathUtils using the book, the chapter, and the chosen module
		// and version.
		File file = new File(EpaperPathUtils.getResourceJsonPathForModule(downloadInfo.getBookId(),
				downloadInfo.getChapterId(), moduleId, versionId));
		if (!file.exists()) {
			return null;
		}
		Reader reader = null;
		try {
			// Read as UTF-8 explicitly rather than in the platform default charset.
			reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			JsonElement json = new JsonParser().parse(reader);
			Gson gson = new Gson();
			// An array maps to a list as is and may be empty; a single object becomes a
			// one-element list.
			if (json.isJsonArray()) {
				return gson.fromJson(json, new TypeToken<List<LeViedo>>() {
				}.getType());
			}
			List<LeViedo> list = new ArrayList<LeViedo>();
			list.add(gson.fromJson(json, LeViedo.class));
			return list;
		} catch (Exception e) {
			CWLog.e(TAG, "read videos: " + e);
			return null;
		} finally {
			// Closes the reader once it was opened, whether parsing succeeded or not; a failure to
			// close is only printed.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 听说模考的题目视频（本地视频目录中的 vuid 文件）
	 *
	 * @param requestCode 请求码
	 * @param vuid        视频文件名
	 * @param playType    1 边播放边录音作答，0 只播放并显示提问
	 * @param recordPath  录音文件路径
	 * @param title       标题
	 * @param question    提问内容
	 */
	public static void start(int goBackId, Activity activity, int requestCode, String vuid, int playType,
							 String recordPath, String title, String question) {
		// Opens the listen-and-speak screen for a result with requestCode.
		Intent intent = buildIntent(goBackId, activity, ListenSpeakVideoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("vuid", vuid);
		// uuid is left empty; the video is identified by vuid alone.
		bundle.putString("uuid", "");
		bundle.putInt("KEY_PLAY_TYPE", playType);
		bundle.putString("KEY_RECORDER_PATH", recordPath);
		intent.putExtra("INTENT_FLAG_OBJ", bundle);
		intent.putExtra("KEY_QUE_STEM", question);
		intent.putExtra("KEY_TITLE", title);
		activity.startActivityForResult(intent, requestCode);
	}
}
