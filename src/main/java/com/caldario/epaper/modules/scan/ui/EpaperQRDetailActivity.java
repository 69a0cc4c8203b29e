/*
 * Shows the resources linked to one scanned QR code for a downloaded book chapter and opens the
 * one the user taps. The intent supplies the chapter's DownLoadInfo, the scanned url, a server
 * list and a preview flag. loadData reads the chapter's main JSON, then its QR code file, finds
 * the entry whose url equals the scanned one, and fills the list under a header holding the cover
 * and title. A tap builds a one-resource Module, checks the network and, outside preview mode,
 * asks EpaperApi whether the user may open it before openModule picks a launcher by module id.
 * onResume reloads cached service details so the service type passed to launchers can be matched
 * against the intent's servers.
 */
package com.caldario.epaper.modules.scan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.api.EpaperApi;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.bean.ModuleInfo;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.epaper.util.MultipleServicesDialog;
import com.caldario.epaper.modules.me.bean.CheckValidBean;
import com.caldario.epaper.modules.me.bean.ServiceDetail;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.scan.adapter.BaseListAdapter;
import com.caldario.epaper.modules.scan.bean.QRCodeDetail;
import com.caldario.epaper.modules.scan.bean.QRCodeInfo;
import com.caldario.epaper.modules.viedoexplantion.video.VideoExplanationLauncher;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.widget.ReadChooseDialog;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.libs.widget.CWToast;
import com.caldario.mobilelib.bean.Main;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.utils.ViewFinder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class EpaperQRDetailActivity extends BaseActivity {

	/**
	 * Cached result of findMatchingService; once non-null it is not looked up again, while a null
	 * result is retried on each openModule call.
	 */
	private ServiceDetail serviceDetail;
	/**
	 * Servers passed by the caller; a service detail counts only if its service type equals one of
	 * these ids.
	 */
	private List<EpaperInfo.Server> servers;
	/**
	 * Filled asynchronously from SharedPrefCache on each onResume; null until that callback runs.
	 */
	private List<ServiceDetail> serviceDetails;
	private RelativeLayout noDataLayout;
	/**
	 * Book and chapter being viewed; loadData, the validity check and the catalogue lookups all
	 * read its book and chapter ids.
	 */
	private DownLoadInfo downloadInfo;
	private ListView listView;
	private ImageView coverImage;
	private EApplication app;
	/**
	 * Service type of serviceDetail, or 0 when no matching service was found; forwarded to the
	 * reading dialog and the launchers.
	 */
	private int serviceType;
	private QRCodeInfo qrCodeInfo;
	private TextView titleText;
	private ReadChooseDialog popupDialog;
	private List<QRCodeDetail> qrCodeDetails;
	/**
	 * Scanned url from the intent, compared with equals against each QRCodeInfo url.
	 */
	private String qrCodeUrl;
	private View containView;
	/**
	 * Written by loadModuleCatalog with the catalogue module that holds the chosen version;
	 * separate from the local Module built for each click.
	 */
	private Module module;
	/**
	 * Read from the intent in init; when true the validity check is skipped and the preview
	 * variants are launched.
	 */
	boolean previewMode;

	@Override
	protected void preCreate() {
		// The serializable extras are cast unchecked; a wrong type throws ClassCastException,
		// which the catch only logs, leaving the later fields unassigned.
		try {
			Intent intent = getIntent();
			if (null != intent) {
				downloadInfo = (DownLoadInfo) intent
						.getSerializableExtra("INTENT_FLAG_OBJ");
				qrCodeUrl = intent.getStringExtra("INTENT_FLAG_STR");
				servers = (List<EpaperInfo.Server>) intent.getSerializableExtra("INTENT_FLAG_OBJ_LIST");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume and replaces serviceDetails; serviceDetail itself is not reset, so
		// a match found earlier stays in use.
		loadServiceDetailList();
	}

	@Override
	protected int setView() {
		return AppResources.LayoutRes.activity_newspaper_qrdetail;
	}

	@Override
	protected void findViews() {
		try {
			listView = (ListView) findViewById(AppResources.IdRes.lv_list);
			noDataLayout = (RelativeLayout) findViewById(AppResources.IdRes.no_data_qr);
			View headView = getLayoutInflater().inflate(
					AppResources.LayoutRes.headview_newspaper_qrdetail, null);
			coverImage = (ImageView) headView.findViewById(AppResources.IdRes.iv_cover);
			titleText = (TextView) headView.findViewById(AppResources.IdRes.tv_resouce_name);
			containView = headView.findViewById(AppResources.IdRes.contain);
			// The header takes ListView position 0, so taps on it reach onItemClick too.
			listView.addHeaderView(headView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initEvent() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Progress is shown before anything else; each path below hides it, and later
					// launches check that it is still showing.
					showCricleProgress();
					final Activity activity = EpaperQRDetailActivity.this;
					// For the header row getItemAtPosition returns the null data that
					// addHeaderView registers, which leads to the else branch that only hides the
					// progress.
					final QRCodeDetail data = ((QRCodeDetail) parent.getItemAtPosition(position));
					if (null != data) {
						// Wraps the tapped row in a single-resource Module, which is why
						// openModule is called with position 0.
						final Module module = new Module();
						ModuleInfo info = new ModuleInfo();
						info.setModuleId(data.getModuleId());
						info.setModuleName(data.getResourceName());
						module.setModuleInfo(info);
						List<ModuleContent> contentList = new ArrayList<ModuleContent>();
						final ModuleContent content = new ModuleContent();
						content.setVersionId(data.getVersionId());
						// An empty or null parent version id becomes "0"; for example a row with
						// parent id "" gets "0", while one with "42" keeps "42".
						if (TextUtils.isEmpty(data.getParentVersionId())) {
							content.setParentVersionId("0");
						} else {
							content.setParentVersionId(data.getParentVersionId());
						}
						content.setResourceType(data.getResourceType());
						content.setResourceFile(data.getResourceFile());
						content.setRefAnswerFile(data.getRefAnswerFile());
						content.setResourceName(data.getResourceName());
						contentList.add(content);
						module.setResourceList(contentList);
						// Offline taps stop here, before any request or launch, clearing the
						// progress shown above.
						if (!NetworkUtils.isOnline()){
							ToastUtil.INSTANCE.toastCenterNoNetError();
							hideCricleProgress();
							return;
						}
						if (previewMode){
							openModule(0, activity, data, module, content);
						}else {
							// Cleared here and set back by handler two seconds after the validity
							// request answers, whether it succeeded or failed.
							clickable = false;
							// Sends the app id as text, an empty string, the chapter's book and
							// chapter ids and two nulls; the current user id goes to
							// ServerErrorHandler.
							EpaperApi.checkValidity(EApplication.appId + "", "", downloadInfo.getBookId(),
									downloadInfo.getChapterId(), null, null, new ServerErrorHandler(EpaperQRDetailActivity.this,
											EApplication.getInstance().getCurrentUser().getUserId() + "") {

										@Override
										public void failed(int requestCode, Object result) {
											super.failed(requestCode, result);
											hideCricleProgress();
											handler.sendEmptyMessageDelayed(0, 2000);
										}

										@Override
										public void failed(Object result) {
											super.failed(result);
											showToastError(result.toString());
											hideCricleProgress();
											handler.sendEmptyMessageDelayed(0, 2000);
										}

										@Override
										public void success(Object result) {
											if (null != result) {
												final CheckValidBean bean = (CheckValidBean) result;
												// && binds tighter than ||, so this opens when the
												// bean reports isValid 1, or in preview mode, or for
												// module ids 123 and 126 whatever the bean says.
												if (null != bean && bean.isValid == 1 || previewMode ||
														data.getModuleId() == 123 || data.getModuleId() == 126) {
													openModule(0, activity, data, module, content);
												} else {
													MultipleServicesDialog.ServicesItemListener itemClickListener = new MultipleServicesDialog.ServicesItemListener() {
														@Override
														public void onServicesItemClick(int position) {
															// position indexes bean.services in the order the
															// dialog received them.
															ActivityLauncher.startBuyService(EpaperQRDetailActivity.this, AppResources.StringRes.go_back,
																	bean.services.get(position).id, -1, 22, bean.msg);
														}
													};
													// The purchase path runs only while the progress
													// indicator is still showing; a single offered
													// service goes straight to the purchase screen,
													// several go through the chooser dialog titled with
													// bean.msg.
													if (progressBar.isShowing()) {
														MultipleServicesDialog dialog = new MultipleServicesDialog(EpaperQRDetailActivity.this, bean.services, itemClickListener);
														try {
															if (bean.services.size() == 1) {
																ActivityLauncher.startBuyService(EpaperQRDetailActivity.this, AppResources.StringRes.go_back
																		, bean.services.get(0).id, -1, 22, bean.msg);
															} else {
																dialog.show();
																dialog.setTitleText(bean.msg);
															}
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
													hideCricleProgress();
												}
											} else {
												hideCricleProgress();
											}
											// Runs after every success outcome, including a null
											// result.
											handler.sendEmptyMessageDelayed(0, 2000);
										}
									});
						}
					} else {
						hideCricleProgress();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void loadServiceInfo() {
		try {
			// serviceDetails may still be null if the cache callback has not run yet, which gives
			// serviceType 0 for this call.
			if (null == serviceDetail) {
				serviceDetail = findMatchingService();
				serviceType = null == serviceDetail ? 0 : serviceDetail.getServiceType();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Branches 5, 127, 15, 10, 30 and 7 launch only while progressBar reports it is showing and
	 * hide the progress themselves; 66, 123, 124 and 126 leave both to loadModuleCatalog.
	 */
	private void openModule(int position, Activity activity, QRCodeDetail data, Module module, ModuleContent content) {
		try {
			// Resolves serviceType before any branch passes it on.
			loadServiceInfo();
			switch (data.getModuleId()) {
				case 5:
					if (progressBar.isShowing()){
						// Module 5 opens only if its resource file already exists in local
						// storage; otherwise the offline_answer message is shown.
						String filePath = EpaperPathUtils.getStoragePath(data.getResourceFile());
						if (new File(filePath).exists()) {
							ActivityNavigator.startTheHearing(AppResources.StringRes.go_back, activity, downloadInfo, module, position);
						} else {
							showToastSuccess(AppResources.StringRes.offline_answer);
						}
						hideCricleProgress();
					}
					break;
				case 127:
					if (progressBar.isShowing()){
						// The storage check comes before the dialog, so when space is short only
						// the storage dialog appears and the branch stops.
						if (DialogUtils.isStorageInsufficient(downloadInfo)) {
							DialogUtils.showSdFullDialog(this);
							hideCricleProgress();
							break;
						}
						popupDialog = new ReadChooseDialog(activity, "0",
								downloadInfo, module, position, data.getResourceType(), -1, serviceType);
						popupDialog.show();
						hideCricleProgress();
					}
					break;
				case 15:
					if (progressBar.isShowing()){
						if (DialogUtils.isStorageInsufficient(downloadInfo)) {
							DialogUtils.showSdFullDialog(this);
							hideCricleProgress();
							break;
						}
						// Both paths read the main JSON first; the preview path passes -1 in place
						// of the service type.
						if (previewMode){
							openPreviewModule(activity, module, position);
						}else {
							openModuleWithServiceType(module, position);
						}
						hideCricleProgress();
					}
					break;
				case 10:
					if (progressBar.isShowing()){
						if (DialogUtils.isStorageInsufficient(downloadInfo)) {
							DialogUtils.showSdFullDialog(this);
							hideCricleProgress();
							break;
						}
						popupDialog = new ReadChooseDialog(activity, "0",
								downloadInfo, module, position, data.getResourceType(), -1, serviceType);
						popupDialog.show();
						hideCricleProgress();
					}
					break;
				case 30:
					if (progressBar.isShowing()){
						ActivityNavigator.startTheHearing(AppResources.StringRes.go_back, activity, downloadInfo, module, position);
						hideCricleProgress();
					}
					break;
				// These ids need the catalogue's own module and resource position, not the
				// one-item Module built for the click; loadMainCatalog finds them by version id.
				case 66:
					loadMainCatalog(downloadInfo, 66, data.getVersionId(), serviceType, content);
					break;
				case 124:
					loadMainCatalog(downloadInfo, 124, data.getVersionId(), serviceType, content);
					break;
				case 123:
				case 126:
					loadMainCatalog(downloadInfo, data.getModuleId(), data.getVersionId(), serviceType, content);
					break;
				case 7:
					if (progressBar.isShowing()){
						ActivityLauncher.startTimeNews(AppResources.StringRes.go_back, activity, downloadInfo, module, position);
						hideCricleProgress();
					}
					break;
				default:
					// Ids without a branch here, including 9 and 18 which the list does label,
					// show the offline_answer message.
					showToastSuccess(AppResources.StringRes.offline_answer);
					hideCricleProgress();
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			hideCricleProgress();
		}
	}

	/**
	 * The callback assigns serviceDetails asynchronously; both failure callbacks leave the
	 * previous list in place.
	 */
	private void loadServiceDetailList() {
		try {
			SharedPrefCache.getInstance().loadSerializable(
					"SHARE_KEY_SERVICE_DETAIL_LIST",
					new RequestCallback() {
						@Override
						public void success(Object result) {
							serviceDetails = (List<ServiceDetail>) result;
						}

						@Override
						public void failed(Object result) {
						}

						@Override
						public void failed(int requestCode, Object result) {
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks details in cache order and, for each, servers in intent order, returning the first
	 * detail whose service type equals a server id and that is VIP or not expired. Example:
	 * details [type 3 expired non-VIP, type 7 VIP] with server ids [7, 3] skip the first and
	 * return the second. Returns null when either list is null or nothing qualifies.
	 */
	private ServiceDetail findMatchingService() {
		try {
			if (null != serviceDetails && null != servers) {
				for (ServiceDetail detail : serviceDetails) {
					for (EpaperInfo.Server server : servers) {
						if (detail.getServiceType() == server.getId()){
							boolean vip = detail.isVip();
							if (vip){
								return detail;
							}
							if (!detail.isbExpired()) {
								return detail;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads the chapter's main JSON only for its json version, then starts the listen-speak screen
	 * with service type -1 and the given activity cast to BaseActivity.
	 */
	private void openPreviewModule(final Activity activity, final Module module, final int position) {
		try {
			final String mainJsonFile = EpaperPathUtils.getMainJsonPath(downloadInfo.getBookId(), downloadInfo.getChapterId());
			AnswerManager.getInstance().readFileAsJson(mainJsonFile, Main.class, new ServerErrorHandler(EpaperQRDetailActivity.this,
			EApplication.getInstance().getCurrentUser().getUserId() + "") {
				@Override
				public void failed(Object result) {
					showToastError((int) result);
				}

				@Override
				public void failed(int requestCode, Object result) {
					super.failed(requestCode, result);
				}

				@Override
				public void success(Object result) {
					Main main = (Main) result;
					ActivityNavigator.startListenSpeak(null, AppResources.StringRes.go_back, (BaseActivity) activity, "0", downloadInfo, module,
							position, null, main.getJsonVersion(), "", 1, -1, null, 0);

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same main JSON read as openPreviewModule, but the listen-speak screen receives this
	 * activity's serviceType.
	 */
	private void openModuleWithServiceType(final Module module, final int position) {
		try {
			final String mainJsonFile = EpaperPathUtils.getMainJsonPath(downloadInfo.getBookId(), downloadInfo.getChapterId());
			AnswerManager.getInstance().readFileAsJson(mainJsonFile, Main.class, new ServerErrorHandler(EpaperQRDetailActivity.this,
					EApplication.getInstance().getCurrentUser().getUserId() + "") {
				@Override
				public void failed(Object result) {
					showToastError((int) result);
				}

				@Override
				public void failed(int requestCode, Object result) {
					super.failed(requestCode, result);
				}

				@Override
				public void success(Object result) {
					Main main = (Main) result;
					ActivityNavigator.startListenSpeak(null, AppResources.StringRes.go_back, EpaperQRDetailActivity.this, "0", downloadInfo, module, position,
							null, main.getJsonVersion(), "", 1, serviceType, null, 0);

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void init() {
		// previewMode defaults to false when the extra is absent.
		previewMode = getIntent().getBooleanExtra("INTENT_FLAG_PRE_VIEW", false);
		setTitleText(AppResources.StringRes.qr_info_detail);
	}

	@Override
	protected void loadData() {
		try {
			// Needs downloadInfo from preCreate; if it is null the call throws here and is only
			// logged, so the list never gets an adapter.
			final String mainJsonFile = EpaperPathUtils.getMainJsonPath(downloadInfo.getBookId(), downloadInfo.getChapterId());
			app = (EApplication) getApplication();
			AnswerManager.getInstance().readFileAsJson(mainJsonFile, Main.class, new ServerErrorHandler(EpaperQRDetailActivity.this,
					EApplication.getInstance().getCurrentUser().getUserId() + "") {
				@Override
				public void failed(Object result) {
					showToastError((int) result);
				}

				@Override
				public void failed(int requestCode, Object result) {
					super.failed(requestCode, result);
				}

				@Override
				public void success(Object result) {
					Main main = (Main) result;
					// The main JSON names the QR code file, which loadQRCodeInfo reads next.
					loadQRCodeInfo(main.getQrCodeFile());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadQRCodeInfo(String qrCodeFile) {
		try {
			// The file name is relative to the storage root returned by EpaperPathUtils.
			String path = EpaperPathUtils.getRootDir() + File.separator + qrCodeFile;
			// Gson's TypeToken captures the generic List<QRCodeInfo> type, which a plain class
			// literal cannot express.
			Type type = new TypeToken<List<QRCodeInfo>>() {
			}.getType();
			AnswerManager.getInstance().readFileAsJson(path, type, new ServerErrorHandler(EpaperQRDetailActivity.this,
					EApplication.getInstance().getCurrentUser().getUserId() + "") {
				@Override
				public void failed(Object result) {
					showToastError((int) result);
				}
				@Override
				public void failed(int requestCode, Object result) {
					super.failed(requestCode, result);
				}
				@Override
				public void success(Object result) {
					try {
						List<QRCodeInfo> list = (List<QRCodeInfo>) result;
						if (null == list || list.size() == 0){
							listView.setVisibility(View.GONE);
							noDataLayout.setVisibility(View.VISIBLE);
						}
						// Only the first entry whose url equals the scanned url is shown; with no
						// match the list keeps no adapter.
						for (QRCodeInfo codeInfo : list) {
							if (qrCodeUrl.equals(codeInfo.getUrl())){
								qrCodeInfo = codeInfo;
								showQRCodeDetail();
								break;
							}
						}
					}catch (Exception e){
						e.printStackTrace();
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showQRCodeDetail(){
		try {
			if (null != downloadInfo) {
				// Universal Image Loader loads the chapter icon into the header cover.
				ImageLoader.getInstance().displayImage(downloadInfo.getIconUrl(), new ImageViewAware(coverImage));
				titleText.setText(qrCodeInfo.getCodeName());
				// Adapter position p maps to ListView position p + 1 because of the header.
				qrCodeDetails = qrCodeInfo.getResourceList();
				QRDetailAdapter qrDetailAdapter = new QRDetailAdapter(
						EpaperQRDetailActivity.this, qrCodeDetails);
				listView.setAdapter(qrDetailAdapter);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * First of two file reads: the main JSON gives the catalogue file name, then loadModuleCatalog
	 * finds where versionId sits in it. Read failures here hide the progress.
	 */
	protected void loadMainCatalog(DownLoadInfo downloadInfo,
                                   final int moduleId,
                                   final String versionId,
                                   final int servicetype,
                                   final ModuleContent content) {
		try {
			final String mainJsonFile = EpaperPathUtils.getMainJsonPath(
					downloadInfo.getBookId(), downloadInfo.getChapterId());
			final DownLoadInfo info = downloadInfo;

			AnswerManager.getInstance().readFileAsJson(mainJsonFile, Main.class,
					new ServerErrorHandler(EpaperQRDetailActivity.this, EApplication.getInstance().getCurrentUser().getUserId() + "") {
						@Override
						public void failed(Object result) {
							hideCricleProgress();
							CWToast.makeText(EpaperQRDetailActivity.this,
									(int) result, 1, true)
									.setToastType(0).show();
						}

						@Override
						public void failed(int requestCode, Object result) {
							super.failed(requestCode, result);
							hideCricleProgress();
						}

						@Override
						public void success(Object result) {
							Main main = (Main) result;
							loadModuleCatalog(main.getCatalogueFile(), info,
									moduleId, versionId, servicetype, content);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadModuleCatalog(final String catalogueFile,
                                   final DownLoadInfo info,
                                   final int moduleId,
                                   final String versionId,
                                   final int servicetype,
                                   final ModuleContent content) {
		try {
			String path = EpaperPathUtils.getRootDir() + File.separator
					+ catalogueFile;
			Log.e("EpaperQRDetailActivity", "getCatalogueFile: path==" + path);
			Type type = new TypeToken<List<Module>>() {
			}.getType();
			AnswerManager.getInstance().readFileAsJson(path, type,
					new RequestCallback() {
						@Override
						public void success(Object result) {
							final List<Module> list = (List<Module>) result;
							if (null != list && list.size() > 0) {
								// If no module holds versionId, nothing is opened and the
								// progress is hidden.
								int resourcePosition = 0;
								boolean found = false;
								module = list.get(0);
								// Stop at the first module containing the scanned version
								outer:
								for (int i = 0; i < list.size(); i++) {
									module = list.get(i);
									// Example: modules [M0 with versions a, b; M1 with versions c,
									// d] and versionId d give module M1 and resourcePosition 1.
									for (int j = 0; j < module.getResourceList().size(); j++) {
										if (module.getResourceList().get(j)
												.getVersionId().equals(versionId)) {
											module = list.get(i);
											resourcePosition = j;
											found = true;
											break outer;
										}
									}
								}
								if (!found) {
									hideCricleProgress();
								} else if (progressBar.isShowing()){
									if (moduleId == 123 || moduleId == 126) {
										// The title passed is the name of the matched resource.
										VideoExplanationLauncher.startVideoExplanation(AppResources.StringRes.go_back, EpaperQRDetailActivity.this,
												info, module, resourcePosition, null, module.getResourceList().get(resourcePosition).getResourceName(),
												0, previewMode, null);
									}
									// Ids 124 and 66 pass the click's ModuleContent together with
									// the catalogue module and the found position.
									if (moduleId == 124) {
										ActivityLauncher.startOnlineAnswerFromBase(EpaperQRDetailActivity.this, content, module,
												info, resourcePosition, servicetype, 2, "", 0, 23);
									}
									if (moduleId == 66) {
										ActivityLauncher.startInteractiveTutorial(null, EpaperQRDetailActivity.this, content, module, info,
												resourcePosition, servicetype, 2, "", 0, 23);
									}
									hideCricleProgress();
								}
								
							}
						}
						@Override
						public void failed(Object result) {
							CWToast.makeText(EpaperQRDetailActivity.this, (int) result, 1, true)
									.setToastType(0).show();
							hideCricleProgress();
						}
						@Override
						public void failed(int requestCode, Object result) {
							hideCricleProgress();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Row adapter for the QR code's resources; each row's label and icon come from its module id.
	 */
	public class QRDetailAdapter extends BaseListAdapter<QRCodeDetail> {
		public QRDetailAdapter(Activity mActivity, List<QRCodeDetail> list) {
			super(mActivity, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				// Reuses a recycled row when the ListView offers one; ViewFinder looks its
				// children up.
				if (null == convertView) {
					convertView = View.inflate(EpaperQRDetailActivity.this,
							AppResources.LayoutRes.adapter_content_normal_item, null);
				}

				ViewGroup bg = (ViewGroup) ViewFinder.find(convertView, AppResources.IdRes.item_content_normal_bg_rl);
				TextView resourceName = (TextView) ViewFinder.find(convertView, AppResources.IdRes.resource_name);
				TextView txModuleName = (TextView) ViewFinder.find(convertView, AppResources.IdRes.tx_module_name);
				ImageView moduleIamge = (ImageView) ViewFinder.find(convertView, AppResources.IdRes.img_module_type);
				View rightArrow = ViewFinder.find(convertView, AppResources.IdRes.img_arrow_right);

				QRCodeDetail qrCodeDetail = dataList.get(position);

				// Set visible before the switch so a recycled row that last showed an unknown id
				// does not keep its arrow hidden.
				rightArrow.setVisibility(View.VISIBLE);
				switch (qrCodeDetail.getModuleId()) {
					case 5:
						txModuleName.setText("\u5355\u5143\u6d4b\u8bd5");
						moduleIamge.setImageResource(AppResources.DrawableRes.module_type_test);
						break;
					case 9:
						txModuleName.setText("\u540c\u6b65\u8bad\u7ec3");
						moduleIamge.setImageResource(AppResources.DrawableRes.module_type_train);
						break;
					case 15:
						txModuleName.setText("\u542c\u8bf4\u6a21\u8003");
						moduleIamge.setImageResource(AppResources.DrawableRes.module_type_listen_speak_exam);
						break;
					case 10:
						txModuleName.setText("\u540c\u6b65\u8ddf\u8bfb");
						moduleIamge.setImageResource(AppResources.DrawableRes.module_type_repeat);
						break;
					case 30:
						txModuleName.setText("\u62a5\u542c\u5199");
						moduleIamge.setImageResource(AppResources.DrawableRes.module_type_dictation);
						break;
					case 66:
						txModuleName.setText("\u4e92\u52a8\u6559\u7a0b");
						moduleIamge.setImageResource(AppResources.DrawableRes.module_type_interactive_tutorial);
						break;
					case 124:
						txModuleName.setText("\u7ebf\u4e0a\u4f5c\u7b54");
						moduleIamge.setImageResource(AppResources.DrawableRes.module_type_online_answer);
						break;
					case 126:
						txModuleName.setText("\u89c6\u9891\u6559\u7a0b");
						moduleIamge.setImageResource(AppResources.DrawableRes.module_type_video);
						break;
					case 123:
						txModuleName.setText("\u89c6\u9891\u8bb2\u89e3");
						moduleIamge.setImageResource(AppResources.DrawableRes.module_type_video);
						break;
					case 7:
						txModuleName.setText("\u65f6\u6587\u8d4f\u6790");
						moduleIamge.setImageResource(AppResources.DrawableRes.module_type_essay);
						break;
					case 18:
						txModuleName.setText("\u5fae\u6280\u80fd\u8bad\u7ec3");
						moduleIamge.setImageResource(AppResources.DrawableRes.module_type_micro_skills);
						break;
					default:
						// Unknown ids hide the arrow.
						rightArrow.setVisibility(View.GONE);
						break;
				}

				// Alternates shades by adapter position: row 0 gets #f9f9f9, row 1 #f5f5f5, row 2
				// #f9f9f9 again.
				if (position % 2 == 0) {
					bg.setBackgroundColor(Color.parseColor("#f9f9f9"));
				} else {
					bg.setBackgroundColor(Color.parseColor("#f5f5f5"));
				}
				resourceName.setText((qrCodeDetail.getResourceName()));
			} catch (Exception e) {
				e.printStackTrace();
				// On any error the row is returned as null.
				convertView = null;
			}
			return convertView;
		}
	}
	
	/**
	 * Set to false just before a validity request and back to true by handler.
	 */
	private boolean clickable = true;
	// Re-enables clicks after a validity check finished
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		// Every message sets clickable back to true; the message code is not read.
		@Override
		public void handleMessage(Message msg) {
			clickable = true;
		}
	};

}
