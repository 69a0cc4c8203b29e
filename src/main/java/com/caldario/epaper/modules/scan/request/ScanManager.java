/*
 * Turns a scanned code into navigation. A QR URL is resolved through ScanApi into EpaperQRInfo,
 * which is turned into a list of DownLoadInfo entries; these go either straight to the answercard
 * Navigator or, with the package id, to jumpToBook, which first fetches the server list and picks
 * a destination from it. A scanned package id takes a shorter path: a QrBook lookup, then
 * jumpToBook, then the book catalog. Every request uses a ServerErrorHandler bound to the current
 * activity and user id, with its failure methods overridden to show toasts or navigate back. A
 * lazily created singleton gives access, and clearInstance drops it.
 */
package com.caldario.epaper.modules.scan.request;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.scan.answercard.Navigator;
import com.caldario.epaper.modules.scan.bean.EpaperQRInfo;
import com.caldario.epaper.modules.scan.bean.QrBook;
import com.caldario.epaper.modules.scan.bean.Resourse;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.ShareImageUtil;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.widget.CWToast;
import com.caldario.mobilelib.callback.RequestCallback;

import java.util.ArrayList;
import java.util.List;

public class ScanManager {

    /**
     * Created on the first getInstance call and set back to null by clearInstance.
     */
    private static ScanManager instance = null;

    private ScanManager(){ }

    /**
     * Checks without the lock first and enters the synchronized createInstance only when no
     * instance exists, so later calls skip locking.
     */
    public static ScanManager getInstance(){
        if(instance == null){
            createInstance();
        }

        return instance;
    }

    private synchronized static void createInstance() {
        // This second check, inside the lock, keeps two threads that both saw null from each
        // creating an instance.
        if (instance == null) {
            instance = new ScanManager();
        }
    }

    /**
     * 扫码得到书籍编号，直接进入书籍页面下载
     * @param activity
     * @param packageId
     */
    public void loadBookInfo(final Activity activity , final String packageId) {
        System.out.println("dev" + "==>> "+"getBookInfo");
        // On success, jumpToBook gets the QrBook with no download list and no QR info, which
        // selects its catalog branch.
        ScanApi.requestQrBook(packageId, new ServerErrorHandler(activity , "" + EApplication.getInstance().getUserInfo().getUserId()) {
            @Override
            public void failed(int status, Object data) {
                // Both failure overloads let ServerErrorHandler handle the error first, then leave
                // the scan screen by navigating back with no download data.
                super.failed(status, data);
                System.out.println("dev" + "==>> "+"failed:" + status + data.toString());
                Navigator.navigateTo(AppResources.StringRes.go_back, activity, null, null, true, null);
            }

            @Override
            public void failed(Object data) {
                super.failed(data);
                System.out.println("dev" + "==>> "+"failed:" + data.toString());
                Navigator.navigateTo(AppResources.StringRes.go_back, activity, null, null, true, null);

                // The toast shows the failure object's text as it is.
                CWToast.makeText(activity, String.valueOf(data), Toast.LENGTH_LONG).show();

            }

            @Override
            public void success(Object data) {
                QrBook qrBook = (QrBook) data;
                System.out.println("dev" + "==>> "+"success:" + data.toString());
                // A null QrBook ends the flow here, with no navigation and no message.
                if (qrBook != null)
                    jumpToBook(EApplication.appId, packageId, activity, null, null, qrBook);

            }
        });
    }

    /**
     * 下载扫码得到的资源
     * @param activity
     * @param url
     */
    public void downloadFromScan(Activity activity , String url){
        // Public entry point for scanned resource URLs; the work happens in startDownload.
        startDownload(activity, url);
    }

    /**
     * 从扫码得到电子书编号，进入电子书
     * @param activity
     * @param packageId
     */
    public void openEpaperFromScan(Activity activity , String packageId){
        // Public entry point for scanned e-paper codes; the work happens in openEpaperBook.
        openEpaperBook(activity, packageId);
    }

    /**
     * Resolves the QR URL and sends the resulting download entries straight to the Navigator,
     * without fetching servers first.
     */
    private void startDownload(final Activity activity, final String url) {
        loadQrInfo(url, new ServerErrorHandler(activity , "" + EApplication.getInstance().getUserInfo().getUserId()) {
            // This overload does not call super, so only the log line and a network-error toast
            // run.
            @Override
            public void failed(Object data) {
                CWLog.d("Scan", data.toString() + ":");
                CWToast.makeText(activity, "网络异常", Toast.LENGTH_LONG).show();
            }

            @Override
            public void failed(int status, Object data) {
                CWLog.d("Scan", data.toString() + " : " + status);
                CWToast.makeText(activity, "无匹配资源", Toast.LENGTH_LONG).show();
                // Status 5001 navigates back instead of reaching the base handler. Every other
                // status goes to ServerErrorHandler after the same no-match toast.
                if(status == 5001) {
                    Navigator.navigateTo(AppResources.StringRes.go_back, activity, null, null, true, null);
                } else {
                    super.failed(status, data);
                }
            }

            @Override
            public void success(Object data) {
                try {
                    CWLog.d("Scan", data.toString());
                    EpaperQRInfo info = (EpaperQRInfo) data;
                    ArrayList<DownLoadInfo> downLoadInfos = new ArrayList<>();
                    if(info != null) {
                        // cType 1 yields one DownLoadInfo per listed resource, each with its own
                        // URL, save path and module fields. Any other cType yields a single entry
                        // for the package's own download URL.
                        if (info.getcType() == 1) {
                            // An empty resource list leaves the download list empty, and the
                            // navigation below still runs.
                            List<Resourse> resourceList = info.getResourceList();
                            for (Resourse resourse : resourceList) {
                                DownLoadInfo downLoadInfo = new DownLoadInfo();
                                downLoadInfo.setIsPublish(info.getIsPublish());
                                downLoadInfo.setBookId(info.getPackageId());
                                downLoadInfo.setBookName(info.getPackageName());
                                downLoadInfo.setChapterId(info.getcId());//章节编号
                                downLoadInfo.setChapterName(info.getCodeName());//章节名称
                                downLoadInfo.setIconUrl(info.getPackageCover());
                                downLoadInfo.setSubjectId(info.getSubjectId());
                                downLoadInfo.setType(info.getcType());
                                downLoadInfo.setUrl(resourse.getResourceUrl());
                                downLoadInfo.setSavePath(ShareImageUtil.getSavePath(resourse.getResourceUrl()));
                                String fileSize = resourse.getFileSize() ;
                                downLoadInfo.setModuleName(resourse.getModuleName());
                                downLoadInfo.setResourceName(resourse.getResourceName());
                                downLoadInfo.setResourceType(resourse.getResourceType());
                                downLoadInfo.setModuleId("" + resourse.getModuleId());
                                downLoadInfo.setVersionId(resourse.getVersionId());
                                // The key is the QR URL followed by a comma, and it is the same
                                // for every entry built from one scan.
                                downLoadInfo.setKey(info.getUrl() + ",");
                                downLoadInfo.setStatus(0);

                                // Size keeps only the text before the first space: "12.5 MB" gives
                                // "12.5". A value with no space, such as "12.5MB", or an empty
                                // value leaves the size unset.
                                if(!TextUtils.isEmpty(fileSize)) {
                                    if (fileSize.contains(" ")) {
                                        downLoadInfo.setSize(fileSize.split(" ")[0]);
                                    }
                                }
                                downLoadInfos.add(downLoadInfo);
                            }
                        } else {
                            DownLoadInfo downLoadInfo = new DownLoadInfo();
                            downLoadInfo.setIsPublish(info.getIsPublish());
                            downLoadInfo.setBookId(info.getPackageId());
                            downLoadInfo.setBookName(info.getPackageName());
                            downLoadInfo.setChapterId(info.getcId());//章节编号
                            downLoadInfo.setChapterName(info.getCodeName());//章节名称
                            downLoadInfo.setIconUrl(info.getPackageCover());
                            downLoadInfo.setSubjectId(info.getSubjectId());
                            downLoadInfo.setType(info.getcType());
                            downLoadInfo.setUrl(info.getDownLoadUrl());
                            downLoadInfo.setSavePath(ShareImageUtil.getSavePath(info.getDownLoadUrl()));
                            String fileSize = info.getFileSize() ;
                            downLoadInfo.setKey(info.getUrl() + ",");
                            downLoadInfo.setStatus(0);

                            if(!TextUtils.isEmpty(fileSize)) {
                                if (fileSize.contains(" ")) {
                                    downLoadInfo.setSize(fileSize.split(" ")[0]);
                                }
                            }


                            downLoadInfos.add(downLoadInfo);
                        }
                    }
                    // If info is null, navigation still happens with an empty list.
                    Navigator.navigateTo(AppResources.StringRes.go_back, activity, downLoadInfos, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Scan", e.toString());
                    CWToast.makeText(activity, "无效数据", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Same QR lookup and entry building as startDownload, but the entries go through jumpToBook,
     * so the server list is fetched before navigating.
     */
    private void openEpaperBook(final Activity activity, final String url) {
        loadQrInfo(url, new ServerErrorHandler(activity , "" + EApplication.getInstance().getUserInfo().getUserId()) {
            @Override
            public void failed(Object data) {
                CWLog.d("Scan failed", data.toString() );
                CWToast.makeText(activity, "网络异常", Toast.LENGTH_LONG).show();
            }

            @Override
            public void failed(int status, Object data) {
                CWLog.d("Scan failed", data.toString() + status);
                Navigator.navigateTo(AppResources.StringRes.go_back, activity, null, null, true, null);
            }

            @Override
            public void success(Object data) {
                try {
                    CWLog.d("Scan success", data.toString() );
                    EpaperQRInfo info = (EpaperQRInfo) data;
                    ArrayList<DownLoadInfo> downLoadInfos = new ArrayList<>();
                    if(info != null) {
                        // Entries are built exactly as in startDownload: one per resource for
                        // cType 1, otherwise one for the package download URL.
                        if (info.getcType() == 1) {
                            List<Resourse> resourceList = info.getResourceList();
                            for (Resourse resourse : resourceList) {
                                DownLoadInfo downLoadInfo = new DownLoadInfo();
                                downLoadInfo.setIsPublish(info.getIsPublish());
                                downLoadInfo.setBookId(info.getPackageId());
                                downLoadInfo.setBookName(info.getPackageName());
                                downLoadInfo.setChapterId(info.getcId());//章节编号
                                downLoadInfo.setChapterName(info.getCodeName());//章节名称
                                downLoadInfo.setIconUrl(info.getPackageCover());
                                downLoadInfo.setSubjectId(info.getSubjectId());
                                downLoadInfo.setType(info.getcType());
                                downLoadInfo.setUrl(resourse.getResourceUrl());
                                downLoadInfo.setSavePath(ShareImageUtil.getSavePath(resourse.getResourceUrl()));
                                String fileSize = resourse.getFileSize() ;
                                downLoadInfo.setModuleName(resourse.getModuleName());
                                downLoadInfo.setResourceName(resourse.getResourceName());
                                downLoadInfo.setResourceType(resourse.getResourceType());
                                downLoadInfo.setModuleId("" + resourse.getModuleId());
                                downLoadInfo.setVersionId(resourse.getVersionId());
                                downLoadInfo.setKey(info.getUrl() + ",");
                                downLoadInfo.setStatus(0);

                                if(!TextUtils.isEmpty(fileSize)) {
                                    if (fileSize.contains(" ")) {
                                        downLoadInfo.setSize(fileSize.split(" ")[0]);
                                    }
                                }
                                downLoadInfos.add(downLoadInfo);
                            }
                        } else {
                            DownLoadInfo downLoadInfo = new DownLoadInfo();
                            downLoadInfo.setIsPublish(info.getIsPublish());
                            downLoadInfo.setBookId(info.getPackageId());
                            downLoadInfo.setBookName(info.getPackageName());
                            downLoadInfo.setChapterId(info.getcId());//章节编号
                            downLoadInfo.setChapterName(info.getCodeName());//章节名称
                            downLoadInfo.setIconUrl(info.getPackageCover());
                            downLoadInfo.setSubjectId(info.getSubjectId());
                            downLoadInfo.setType(info.getcType());
                            downLoadInfo.setUrl(info.getDownLoadUrl());
                            downLoadInfo.setSavePath(ShareImageUtil.getSavePath(info.getDownLoadUrl()));
                            String fileSize = info.getFileSize() ;
                            downLoadInfo.setKey(info.getUrl() + ",");
                            downLoadInfo.setStatus(0);

                            if(!TextUtils.isEmpty(fileSize)) {
                                if (fileSize.contains(" ")) {
                                    downLoadInfo.setSize(fileSize.split(" ")[0]);
                                }
                            }


                            downLoadInfos.add(downLoadInfo);
                        }
                    }
                    // The package id from the QR info becomes the product id for the server
                    // lookup, with the application id as brand id. The built list and the QR info
                    // travel along so the chosen branch can use them.
                    jumpToBook(EApplication.appId, info.getPackageId() , activity , downLoadInfos, info , null);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Scan", e.toString());
                    CWToast.makeText(activity, "无效数据", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Thin delegate, so callers can supply their own callback for the QR lookup.
     */
    public void loadQrInfo(String url, RequestCallback callback) {
        ScanApi.requestQrInfo(url, callback);
    }

    /**
     * Fetches servers for the brand and product, then picks the destination from the arguments. A
     * QrBook opens the catalog; QR info with cType 1 opens the Navigator with entries only;
     * anything else opens it with the QR URL and the servers.
     */
    public void jumpToBook(final int brandId, final String productId, final Activity activity,
                           final ArrayList<DownLoadInfo> downLoadInfos, final EpaperQRInfo epaperQRInfo , final QrBook qrBook) {
        loadServers(brandId, productId , new ServerErrorHandler(activity , "" + EApplication.getInstance().getUserInfo().getUserId()) {
            @Override
            public void failed(int status, Object data) {
                // Only this overload lets ServerErrorHandler act. The single-argument failed below
                // just toasts and logs.
                super.failed(status, data);
                CWLog.w("Scan", "  scan book jump failed<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + status + data.toString());
            }

            @Override
            public void failed(Object data) {
                CWToast.makeText(activity, String.valueOf(data), Toast.LENGTH_LONG).show();
                CWLog.w("Scan", "  scan book jump failed<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + data.toString());
            }

            @Override
            public void success(Object data) {
                try {
                    List<EpaperInfo.Server> servers = (List<EpaperInfo.Server>) data;
                    CWLog.w("Scan", "  scan book jump success<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + data.toString());
                    // An empty server list skips every branch and navigates with the flag true.
                    // The non-empty Navigator branches pass false.
                    if (!servers.isEmpty()) {
                        if (qrBook != null) {
                            // The QrBook fields are copied into a new EpaperInfo, with its ids
                            // concatenated into strings. The first server becomes its server, and
                            // the full list is also passed to the catalog.
                            EpaperInfo info = new EpaperInfo();
                            info.setPackageId("" + qrBook.getPackageId());
                            info.setBookIntro(qrBook.getBookIntro());
                            info.setCover(qrBook.getCover());
                            info.setGrade(qrBook.getGradeId());
                            info.setProductName(qrBook.getPackageName());
                            info.setPackageType(qrBook.getPackageType());
                            info.setPeriod(qrBook.getPeriodId());
                            info.setProductId("" + qrBook.getProductId());
                            info.setSubjectId(qrBook.getSubjectId());
                            info.setServer(servers.get(0));
                            CWLog.d("Scan", "  scan  book   jump<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                            // The download list is only logged here; the catalog call does not
                            // receive it.
                            if(downLoadInfos != null)
                                CWLog.d("Scan", "  scan  book   jumpdownLoadInfos<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<"+downLoadInfos.size());
                            ActivityNavigator.startCatalogWithServers(AppResources.StringRes.go_back , activity, info, 3, -1, servers);
                        } else if (epaperQRInfo != null && epaperQRInfo.getcType() == 1) {
                            CWLog.d("Scan", "new  type  jump<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                            Navigator.navigateTo(AppResources.StringRes.go_back, activity, downLoadInfos, false);
                        } else {
                            CWLog.d("Scan", "old  type  jump<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                            // epaperQRInfo can be null when neither a QrBook nor QR info was
                            // given, so the URL argument falls back to null.
                            Navigator.navigateTo(AppResources.StringRes.go_back, activity, downLoadInfos,
                                    epaperQRInfo != null ? epaperQRInfo.getUrl() : null, false, servers);
                        }
                    } else {
                        CWLog.d("Scan", "is no  data  jump<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                        // This branch is also reached with a QrBook when no servers come back, so
                        // a scanned book then opens the Navigator rather than the catalog.
                        Navigator.navigateTo(AppResources.StringRes.go_back, activity, downLoadInfos,
                                epaperQRInfo != null ? epaperQRInfo.getUrl() : null, true, servers);
                    }

                } catch (Exception e) {
                    // A failed cast of the reply or an exception from navigation ends in an
                    // invalid-data toast.
                    e.printStackTrace();
                    Log.e("Scan", e.toString());
                    CWToast.makeText(activity, "无效数据！", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Delegates to ScanApi.requestServers; the reply is a List of EpaperInfo.Server parsed through
     * a TypeToken.
     */
    public void loadServers(int brandId, String productId, RequestCallback callback) {
        ScanApi.requestServers(brandId, productId, callback);
    }

    /**
     * Delegates to ScanApi.requestPaperCode, where error code 5158 is given a local message before
     * it reaches the callback.
     */
    public void loadPaperCode(int codeId, RequestCallback callback) {
        ScanApi.requestPaperCode(codeId, callback);
    }

    /**
     * The next getInstance call after this builds a fresh ScanManager.
     */
    public void clearInstance(){
        instance = null;
    }
}
