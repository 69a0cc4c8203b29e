/*
 * Opens the entry point for a book module. Video modules start straight away. Every other module
 * first asks the server through `EpaperApi.checkValidity` whether the resource may be used, then
 * dispatches on the module id to a dialog or activity. The module id and resource type come from
 * `downloadInfo` when its type is 1, and from `module` and `moduleContent` otherwise. Failures,
 * and invalid results with no page index, are passed to the optional listener. The download
 * progress is hidden on most exit paths, but in the valid branch only up front when
 * `ListenSpeakUtil.isSkippableType` rejects the id.
 */
package com.caldario.epaper.util;

import android.widget.Toast;

import com.caldario.epaper.AppResources.StringRes;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.api.EpaperApi;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
import com.caldario.epaper.modules.me.bean.CheckValidBean;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.viedoexplantion.video.VideoExplanationLauncher;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.widget.ReadChooseDialog;
import com.caldario.libs.widget.CWToast;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ToastUtil;

import java.io.File;
import java.util.List;

/**
 * 校验资源有效性后，按模块类型打开对应的题目入口
 */

public class ModuleEntryHandler {

    /**
     * A `pageIndex` of -1 means no page: it is sent as an empty string and, when the resource is
     * invalid, leads to the listener instead of the buy screen.
     */
    public static void openModuleDownload(final BaseActivity activity, final DownLoadInfo downloadInfo, final Module module,
                                          EpaperInfo epaperInfo, final ModuleContent moduleContent, final int pageIndex, List<EpaperInfo.Server> allStandardServerList, final int position, boolean needConfirm, final RequestCallback listener) {
        int moduleId = 0;
        try {
            if (downloadInfo != null && downloadInfo.getType() == 1) {
                // Type-1 downloads carry the module id as a string. A non-numeric value throws
                // `NumberFormatException`, which is handled by the catch at the end.
                moduleId = Integer.parseInt(downloadInfo.getModuleId());
                // Ids 126 and 123 open the video screen with identical arguments and return
                // without any validity check.
                if (moduleId == 126) {
                    VideoExplanationLauncher.startVideo(StringRes.go_back, activity, downloadInfo,
                            null, 0, null, null, 0, needConfirm, epaperInfo);
                    activity.hideDownloadProgress();
                    return;
                } else if (moduleId == 123) {
                    VideoExplanationLauncher.startVideo(StringRes.go_back, activity, downloadInfo, null, 0, null,
                            null, 0, needConfirm, epaperInfo);
                    activity.hideDownloadProgress();
                    return;
                }
            } else {
                // On this path `module` and `moduleContent` are read directly, so both must be
                // non-null. A null throws and reaches the catch below.
                moduleId = module.getModuleInfo().getModuleId();
                if (moduleId == 126) {
                    // This `startVideo` overload takes the module, position, resource name, page
                    // and server list instead of `needConfirm`.
                    VideoExplanationLauncher.startVideo(StringRes.go_back, activity, downloadInfo,
                            module, position, null, moduleContent.getResourceName(), pageIndex, allStandardServerList, epaperInfo,null);
                    activity.hideDownloadProgress();
                    return;
                } else if (moduleId == 123) {
                    VideoExplanationLauncher.startVideo(StringRes.go_back, activity, downloadInfo, module, position, null,
                            moduleContent.getResourceName(), pageIndex, allStandardServerList, epaperInfo,null);
                    activity.hideDownloadProgress();
                    return;
                }
            }

            // Copied into a final local because the anonymous callback below needs an effectively
            // final value.
            final int id = moduleId;
            // For example, `pageIndex` 3 is sent as "3" and -1 as "".
            String pageIndexStr = pageIndex == -1 ? "" : (pageIndex + "");
            // `downloadInfo` is read here for the book and chapter ids whichever branch set the
            // module id.
            EpaperApi.checkValidity(EApplication.appId +"", pageIndexStr + "", downloadInfo.getBookId(),
                    downloadInfo.getChapterId(), null, null, new ServerErrorHandler(activity) {
                        @Override
                        public void failed(int errCode, Object errObj) {
                            // `ServerErrorHandler`'s own handling runs first, then the extra toast
                            // below.
                            super.failed(errCode, errObj);
                            // Codes 17 and 27 get no toast here. Code 5201 shows the server's
                            // message with its code, and any other code with a non-null `errObj`
                            // shows the generic network or server error.
                            if (errObj != null && errCode !=
                                    17  && errCode != 27) {
                                if (errCode == 5201) {
                                    ToastUtil.INSTANCE.toastCenterErrorWithErrorCode(
                                            errObj.toString(), errCode);
                                }else{
                                    ToastUtil.INSTANCE.toastCenterNoNetErrorOrServerError();
                                }
                            }
                            if (listener != null) {
                                listener.failed(errCode, errObj);
                            }
                            activity.hideDownloadProgress();
                        }

                        @Override
                        public void failed(Object errObj) {
                            super.failed(errObj);
                            ToastUtil.INSTANCE.toastCenterNoNetErrorOrServerError();
                            activity.hideDownloadProgress();
                            if (listener != null) {
                                listener.failed(errObj);
                            }
                        }

                        @Override
                        public void success(Object paramObject) {
                            // A null result only hides the progress, and the listener is not
                            // called.
                            if (paramObject == null) {
                                activity.hideDownloadProgress();
                            } else {
                                String resourceType = "";
                                // The resource type follows the same source choice as the module
                                // id.
                                if (downloadInfo != null && downloadInfo.getType() == 1) {
                                    resourceType = downloadInfo.getResourceType();
                                } else {
                                    resourceType = moduleContent.getResourceType();
                                }
                                // For ids that `ListenSpeakUtil` treats as skippable, the progress
                                // stays visible past this point.
                                if (!ListenSpeakUtil.isSkippableType(id)) {
                                    activity.hideDownloadProgress();
                                }

                                CheckValidBean validBean = (CheckValidBean) paramObject;
                                // Only `isValid` equal to 1 opens the resource; any other value
                                // goes to the buy-screen or listener path.
                                if (validBean != null && validBean.isValid == 1) {
                                    switch (id) {
                                        // Cases 10, 15 and 127 first check free storage and stop
                                        // with a storage-full dialog when it is short. Cases 10
                                        // and 127 build the same `ReadChooseDialog`.
                                        case 10:
                                            // 存储空间不足时提示并结束
                                            if (DialogUtils.isStorageInsufficient(downloadInfo)) {
                                                DialogUtils.showSdFullDialog(activity);
                                                return;
                                            }
                                            ReadChooseDialog readChooseDialog = new ReadChooseDialog(
                                                    activity, "0", downloadInfo, module, position, resourceType, -1, pageIndex);
                                            readChooseDialog.show();
                                            break;
                                        case 15:
                                            if (DialogUtils.isStorageInsufficient(downloadInfo)) {
                                                DialogUtils.showSdFullDialog(activity);
                                                return;
                                            }
                                            // Type-1 downloads open the download variant without a
                                            // module; other entries open with the module and
                                            // position.
                                            if (downloadInfo.getType() == 1) {
                                                ActivityNavigator.startListenSpeakDownload(null, StringRes.go_back,
                                                        activity, "0", downloadInfo, null, "", 1, pageIndex, null, 0);
                                            } else {
                                                ActivityNavigator.startListenSpeak(null, StringRes.go_back, activity, "0",
                                                        downloadInfo, module, position, null, " ", "", 1, pageIndex, null, 0);
                                            }
                                            break;
                                        case 127:
                                            if (DialogUtils.isStorageInsufficient(downloadInfo)) {
                                                DialogUtils.showSdFullDialog(activity);
                                                return;
                                            }
                                            ReadChooseDialog readChooseDialog2 = new ReadChooseDialog(
                                                    activity, "0", downloadInfo, module, position, resourceType, -1, pageIndex);
                                            readChooseDialog2.show();
                                            break;
                                        case 7:
                                            ActivityLauncher.startTimeNews(StringRes.go_back, activity, downloadInfo, module, position);
                                            break;
                                        case 30:
                                            ActivityNavigator.startTheHearing(StringRes.go_back, activity, downloadInfo, module, position);
                                            break;
                                        case 66:
                                            // When content is present, the JSON resource path on
                                            // `downloadInfo` is set from its resource file before
                                            // the screen opens. Cases 66 and 124 differ only in
                                            // which activity is started.
                                            if (moduleContent != null) {
                                                downloadInfo.mJsonResPath = EpaperPathUtils.getStoragePath(moduleContent.getResourceFile());
                                            }
                                            ActivityLauncher.startInteractiveTutorial(null, activity,
                                                    moduleContent, module, downloadInfo, position, pageIndex, 2, "", 0, 23);
                                            break;
                                        case 124:
                                            if (moduleContent != null) {
                                                downloadInfo.mJsonResPath = EpaperPathUtils.getStoragePath(moduleContent.getResourceFile());
                                            }
                                            ActivityLauncher.startOnlineAnswerFromBase(activity,
                                                    moduleContent, module, downloadInfo, position, pageIndex, 2, "", 0, 23);
                                            break;
                                    // Unknown ids show a long toast. Although `default` sits
                                    // before `case 5`, Java still matches `case 5` by its value.
                                    default:
                                        CWToast.makeText(activity, StringRes.unknown_type, Toast.LENGTH_LONG, true)
                                                .setToastType(2).show();
                                        break;
                                    case 5:
                                        String resFile;
                                        // The JSON path is built from the book, chapter, module
                                        // and version ids for type 1, or from the content's
                                        // resource file otherwise.
                                        if (downloadInfo.getType() == 1) {
                                            resFile = EpaperPathUtils.getResourceJsonPathForModule(downloadInfo.getBookId(),
                                                    downloadInfo.getChapterId(), downloadInfo.getModuleId(), downloadInfo.getVersionId());
                                        } else {
                                            resFile = EpaperPathUtils.getStoragePath(moduleContent.getResourceFile());
                                        }

                                        // Case 5 only opens when the file is already on disk;
                                        // otherwise it shows the offline-answer toast.
                                        boolean isExists = new File(resFile).exists();
                                        if (isExists) {
                                            ActivityNavigator.startTheHearing(StringRes.go_back, activity, downloadInfo, module, position);
                                        } else {
                                            CWToast.makeText(activity, StringRes.offline_answer, Toast.LENGTH_LONG, true)
                                                    .setToastType(2).show();
                                        }
                                        break;
                                }
                            } else {
                                // With a real page index the user is sent to buy the service,
                                // along with the server's message. Without one, the result goes to
                                // the listener, and the progress is hidden only if a listener
                                // exists.
                                if (pageIndex != -1) {
                                    activity.hideDownloadProgress();
                                    ActivityLauncher.startBuyService(activity, StringRes.go_back, pageIndex, -1,
                                            104, validBean.msg);
                                } else {
                                    if (listener != null) {
                                        activity.hideDownloadProgress();
                                        listener.success(paramObject);
                                    }
                                }
                            }
                        }
                        // Runs after the branches above, except when a storage check has already
                        // returned.
                        super.success(paramObject);
                        }
                    });
        } catch (Exception e) {
            // Exceptions thrown in this method hide the progress and are passed to the listener.
            e.printStackTrace();
            activity.hideDownloadProgress();
            if (listener != null) {
                listener.failed(e);
            }
        }
    }
}
