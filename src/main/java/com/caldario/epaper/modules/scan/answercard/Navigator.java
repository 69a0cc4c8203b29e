/*
 * Static helpers that build intents with BaseJumpManager.buildIntent, fill the extras each scan
 * screen reads, and start that screen. Lists are copied into new ArrayLists before being put as
 * extras, because putExtra accepts a Serializable and ArrayList is one while a List need not be.
 * startScan, startAnswerCardResult and startSelectClass start for a result; the others start
 * plainly. Extra keys are plain strings shared with the target screens, so a renamed key must
 * change on both sides.
 */
package com.caldario.epaper.modules.scan.answercard;

import android.app.Activity;
import android.content.Intent;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.scan.bean.AnswerCard;
import com.caldario.epaper.modules.scan.ui.AnswerCardActivity;
import com.caldario.epaper.modules.scan.ui.CaptureActivity;
import com.caldario.epaper.modules.scan.ui.EpaperQRDetailActivity;
import com.caldario.epaper.modules.scan.ui.EpaperQRInfoActivity;
import com.caldario.epaper.modules.scan.ui.NewTypeQrDetailActivity;
import com.caldario.epaper.modules.scan.ui.SelectObjectDialogActivity;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.mobilelib.utils.BaseJumpManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry points into the scan screens: the scanner, the download list and the resource details
 * of a scanned code, the answer-card result and the class picker.
 */
public class Navigator extends BaseJumpManager {

	/**
	 * 打开扫一扫
	 *
	 * @param type 1 二维码，2 答题卡，3 选择品牌
	 */
	public static void startScan(Activity activity, int type, int requestCode) {
		// The back label is fixed to go_back here, while most other entries take goBackId from the
		// caller.
		Intent intent = buildIntent(AppResources.StringRes.go_back, activity, CaptureActivity.class);
		intent.putExtra("INTENT_FLAG_TYPE", type);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 扫码得到的下载列表（旧类型二维码）
	 *
	 * @param noData 为 true 时不显示列表，只显示无数据提示
	 */
	public static void navigateTo(int goBackId, Activity activity, List<DownLoadInfo> downLoadInfos,
								  String url, boolean noData, List<EpaperInfo.Server> servers) {
		Intent intent = buildIntent(goBackId, activity, EpaperQRInfoActivity.class);
		// A null download list or server list is left out of the intent, so the target reads null
		// for it; the url and the noData flag are put in every case.
		if (downLoadInfos != null) {
			intent.putExtra("INTENT_FLAG_OBJ", new ArrayList<DownLoadInfo>(downLoadInfos));
		}
		intent.putExtra("INTENT_FLAG_STR", url);
		// The noData boolean travels under INTENT_FLAG_TYPE, the same key startScan uses for an
		// int, so each target screen reads it with its own type.
		intent.putExtra("INTENT_FLAG_TYPE", noData);
		if (servers != null) {
			intent.putExtra("INTENT_FLAG_OBJ_LIST", new ArrayList<EpaperInfo.Server>(servers));
		}
		activity.startActivity(intent);
	}

	/**
	 * 新类型二维码的资源详情
	 */
	public static void navigateTo(int goBackId, Activity activity, ArrayList<DownLoadInfo> downLoadInfos,
								  boolean previewMode) {
		Intent intent = buildIntent(goBackId, activity, NewTypeQrDetailActivity.class);
		intent.putExtra("INTENT_FLAG_OBJ", downLoadInfos);
		intent.putExtra("INTENT_FLAG_PRE_VIEW", previewMode);
		activity.startActivity(intent);
	}

	/**
	 * 已下载章节中某个二维码关联的资源
	 */
	public static void navigate(int goBackId, Activity activity, DownLoadInfo info, String qrCodeUrl,
								List<EpaperInfo.Server> servers) {
		// Delegates with previewMode set to false.
		navigate(goBackId, activity, info, qrCodeUrl, servers, false);
	}

	public static void navigate(int goBackId, Activity activity, DownLoadInfo info, String qrCodeUrl,
								List<EpaperInfo.Server> servers, boolean previewMode) {
		Intent intent = buildIntent(goBackId, activity, EpaperQRDetailActivity.class);
		intent.putExtra("INTENT_FLAG_OBJ", info);
		intent.putExtra("INTENT_FLAG_STR", qrCodeUrl);
		if (servers != null) {
			intent.putExtra("INTENT_FLAG_OBJ_LIST", new ArrayList<EpaperInfo.Server>(servers));
		}
		intent.putExtra("INTENT_FLAG_PRE_VIEW", previewMode);
		activity.startActivity(intent);
	}

	/**
	 * 显示扫描到的两页答题卡，结果中 INTENT_FLAG_ACTION 表示作业是否已提交
	 *
	 * @param folderPath  答题卡图片所在目录
	 * @param cards       答题卡
	 * @param commitOnly  为 true 时只能提交
	 */
	public static void startAnswerCardResult(Activity activity, String folderPath, List<AnswerCard> cards,
											 boolean commitOnly) {
		Intent intent = buildIntent(AppResources.StringRes.go_back, activity, AnswerCardActivity.class);
		intent.putExtra("INTENT_FLAG_PATH", folderPath);
		// cards is copied without a null check, so it must not be null, unlike the list arguments
		// of the other methods.
		intent.putExtra("INTENT_FLAG_OBJ_LIST", new ArrayList<AnswerCard>(cards));
		intent.putExtra("INTENT_FLAG_ACTION", commitOnly);
		// The download info, object and position are carried over from the intent that opened the
		// calling activity, so the answer-card screen gets the same context; a missing extra
		// passes on as null and a missing position as 0.
		Intent source = activity.getIntent();
		if (source != null) {
			intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", source.getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO"));
			intent.putExtra("INTENT_FLAG_OBJ", source.getSerializableExtra("INTENT_FLAG_OBJ"));
			intent.putExtra("INTENT_FLAG_POSITION", source.getIntExtra("INTENT_FLAG_POSITION", 0));
		}
		// The request code is fixed at 2, so the calling activity must look for 2 in
		// onActivityResult.
		activity.startActivityForResult(intent, 2);
	}

	/**
	 * 从底部弹出的班级选择，结果中 INTENT_FLAG_OBJ 为选中的班级
	 */
	public static void startSelectClass(int goBackId, Activity activity, int requestCode, List<Clazz> classes,
										Clazz selected) {
		Intent intent = buildIntent(goBackId, activity, SelectObjectDialogActivity.class);
		if (classes != null) {
			intent.putExtra("INTENT_FLAG_OBJ_LIST", new ArrayList<Clazz>(classes));
		}
		// selected may be null, and the extra is put anyway.
		intent.putExtra("INTENT_FLAG_OBJ", selected);
		activity.startActivityForResult(intent, requestCode);
	}
}
