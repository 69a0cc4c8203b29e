/*
 * Lists the resources of one chapter of a product and lets each row be downloaded or opened.
 * loadChapters reads a cached module list on a background executor and then always calls
 * fetchChapters for the server copy. Both paths flatten the modules through buildContentList,
 * merge the result with stored download rows in buildDownloadInfos, and push everything to the
 * adapter. A row click goes to handleItemAction, which acts on the row's download status. Download
 * progress comes back through onEventMainThread, and the pending* fields set by setPendingDownload
 * say which resource to open when the download reports status 3.
 */
package com.caldario.epaper.modules.epaper.ui;

import android.content.DialogInterface;
import android.net.TrafficStats;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.event.download.DownloadEvent;
import com.caldario.epaper.modules.epaper.adapter.ContentAdapter2;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.CatalogueInfo;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.util.MultipleServicesDialog;
import com.caldario.epaper.modules.me.bean.CheckValidBean;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.ClickGuard;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ModuleEntryHandler;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.ShareImageUtil;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.util.download.DownloadDao;
import com.caldario.epaper.util.download.DownloadManager;
import com.caldario.epaper.widget.EmptyFooterView;
import com.caldario.eventbus.EventBusManager;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.TaskExecutor;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.widget.TitleBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewContentActivity2 extends BaseActivity {

	// 章节对应得包id
	private String packageId;
	// 章节id
	private String chapterId;
	// 产品详情bean
	private EpaperInfo epaperInfo;
	// 章节详情
	private CatalogueInfo catalogueInfo;
	/**
	 * Module of the row last clicked or opened, reassigned by onItemClick and openResource.
	 */
	private Module module;
	/**
	 * Keys are 1-based row positions, because buildContentList stores each entry after adding the
	 * row. Every lookup therefore adds 1 to the 0-based list position.
	 */
	private Map<Integer, Module> moduleByPosition = new HashMap<Integer, Module>();
	private ArrayList<Module> modules = new ArrayList<>();
	private ListView listView;
	private int serviceId;
	private List<EpaperInfo.Server> servers;
	/**
	 * Starts as the rows stored for this chapter, then is replaced by the merged list that
	 * buildDownloadInfos returns; findDownloadInfo searches this list.
	 */
	private List<DownLoadInfo> downloadInfos = new ArrayList<>();
	private ContentAdapter2 adapter;
	/**
	 * Row chosen by the last click; isSelectedInfo compares a reported download against it before
	 * opening a resource that was not opened directly.
	 */
	private DownLoadInfo selectedInfo;
	private DownLoadInfo activeInfo; // the last download info reported by a
										// download event
	private ModuleContent pendingContent; // the resource to open once its
											// download has finished
	private int pendingPosition;
	/**
	 * Only tested for null in onDownloadStatus, as a sign that a download was started by this
	 * screen.
	 */
	private ItemViewHolder pendingHolder;

	/**
	 * Filled in handleItemAction so download events can find the row they belong to. findHolder
	 * matches entries by module and version rather than by object identity.
	 */
	private Map<DownLoadInfo, ItemViewHolder> holderByInfo = new HashMap<>();
	private long initialRxBytes = TrafficStats.getTotalRxBytes();

	@Override
	protected void preCreate() {
		epaperInfo = (EpaperInfo) getIntent().getSerializableExtra(
				"INTENT_FLAG_OBJ");
		catalogueInfo = (CatalogueInfo) getIntent().getSerializableExtra(
				"INTENT_FLAG_CATALOGUE_INFO");
		if (epaperInfo != null) {
			packageId = epaperInfo.getPackageId();
		}
		if (catalogueInfo != null) {
			chapterId = catalogueInfo.getId();
		}
		// -1 when the extra is absent; openResource checks for -1 before offering service
		// purchase.
		serviceId =  getIntent().getIntExtra("INTENT_FLAG_SERVICE_ID", -1);
		servers = (List<EpaperInfo.Server>)  getIntent().getSerializableExtra("INTENT_FLAG_OBJ_LIST");
	}

	@Override
	protected int setView() {
		return AppResources.LayoutRes.activity_new_content;
	}

	@Override
	protected void findViews() {
		titleBar = (TitleBar) findViewById(AppResources.IdRes.activity_base_titlebar);
		listView = (ListView) findViewById(AppResources.IdRes.list_view);
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	protected void initEvent() {
		setDownloadProgressOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Closing the progress dialog pauses the last reported download, but only when its
				// status is 1 or 2.
				if (activeInfo != null) {
					int status = activeInfo.getStatus();
					if (status == 1
							|| status == 2) {
						DownloadManager.getInstance().pauseTask(activeInfo);
					}
				}
			}
		});
	}

	@Override
	protected void init() {
		// catalogueInfo must have been supplied in the intent; preCreate leaves it null otherwise.
		titleBar.setTitle(catalogueInfo.getName());

		// The adapter gets the same contents list and position map objects that buildContentList
		// later clears and refills.
		adapter = new ContentAdapter2(this, contents, moduleByPosition);
		listView.setAdapter(adapter);
	}

	@Override
	protected void loadData() {
		loadChapters();
	}

	@Override
	protected void onResume() {
		// Registers before super.onResume so download events that arrive while the screen is
		// visible reach onEventMainThread.
		if (!EventBusManager.getDefault().isRegistered(this)) {
			EventBusManager.getDefault().register(this);
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Stays registered while this activity is still on top, so a stop that leaves it on top
		// keeps receiving progress; otherwise the progress dialog is hidden as well.
		if (EventBusManager.getDefault().isRegistered(this) && !isTopActivity()) {
			EventBusManager.getDefault().unregister(this);
			hideDownloadProgress();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (EventBusManager.getDefault().isRegistered(this)) {
			EventBusManager.getDefault().unregister(this);
		}
	}

	public void onEventMainThread(DownloadEvent event) {
		DownLoadInfo downLoadInfo = event.getDownLoadInfo();
		if (downLoadInfo != null) {
			// Looked up before activeInfo is replaced, so the dismiss listener always pauses the
			// most recently reported download.
			ItemViewHolder tag = findHolder(downLoadInfo);
			activeInfo = downLoadInfo;
			onDownloadStatus(downLoadInfo, tag);
		}
	}

	/**
	 * Returns the holder of the first registered row with the same module id and version id, or
	 * null if none matches.
	 */
	private ItemViewHolder findHolder(DownLoadInfo info) {
		ItemViewHolder tag = null;
		for (DownLoadInfo other : holderByInfo.keySet()) {
			if (other.getModuleId().equals(info.getModuleId())
					&& other.getVersionId().equals(info.getVersionId())) {
				tag = holderByInfo.get(other);
				break;
			}
		}
		return tag;
	}

	/**
	 * 1. 先解析缓存中的数据，显示出来 2. 从接口取数据，刷新数据和UI (异步更新数据)
	 */
	private void loadChapters() {

		TaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {

				// The cache key joins package id and chapter id, and fetchChapters saves under the
				// same key, so each chapter keeps its own cached module list.
				SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_BOOK_CHAPTER" + packageId + chapterId,
						new RequestCallback() {

							@Override
							public void success(Object result) {

								try {
									if (result != null) {
										modules = (ArrayList<Module>) result;
										if (modules != null) {
											// Order matters: buildContentList must fill contents
											// and moduleByPosition first, and the downloadInfos
											// field must hold the stored rows before
											// buildDownloadInfos reads it.
											buildContentList();
											downloadInfos = DownloadDao.getDownloadInfos(packageId,
													chapterId, 1);
											downloadInfos = buildDownloadInfos(contents);
											if (downloadInfos.size() != 0 && downloadInfos != null ) {
												Log.d("DownLoadInfos", "######mDownLoadInfos.size()#######" + downloadInfos.size());
											} else {
												Log.d("DownLoadInfos", "####mDownLoadInfos.size() == 0 || mDownLoadInfos == null#########");
											}
											refreshAdapter();
										}
									}
								}catch (Exception e) {
									e.printStackTrace();
								}
								// Runs whether or not the cached data could be shown, so the
								// server copy always refreshes the list.
								fetchChapters();
							}

							@Override
							public void failed(int requestCode, Object result) {
								fetchChapters();
							}

							@Override
							public void failed(Object result) {
								fetchChapters();
							}
						});
			}
		},10);
	}

	private void fetchChapters() {

		AnswerManager.getInstance().submitWithDataAlt(packageId, chapterId, null,
				new ServerErrorHandler(this, EApplication.getInstance().getUserInfo()
						.getUserId() + "") {
					@Override
					public void success(Object r) {
						try {
							// The server result replaces modules and is written back to the cache
							// before the list is rebuilt.
							modules = (ArrayList<Module>) r;
							SharedPrefCache.getInstance().saveSerializable(
									"SHARE_KEY_BOOK_CHAPTER" + packageId + chapterId, modules);
							buildContentList();
							downloadInfos = DownloadDao.getDownloadInfos(packageId,
									chapterId, 1);
							downloadInfos = buildDownloadInfos(contents);
							if (downloadInfos.size() != 0 && downloadInfos != null) {
								Log.d("DownLoadInfos", "######mDownLoadInfos.size()#######" + downloadInfos.size());
							} else {
								Log.d("DownLoadInfos", "####mDownLoadInfos.size() == 0 || mDownLoadInfos == null#########");
							}
							refreshAdapter();
							// The empty footer is added only after a server load that yields no
							// visible rows, never after a cache load.
							if (contents == null || contents.size() == 0) {
								EmptyFooterView footerView = new EmptyFooterView(NewContentActivity2.this);
								listView.addFooterView(footerView, null, false);
							}
						}catch (Exception e) {
							e.printStackTrace();
							ToastUtil.INSTANCE.toastCenterError(AppResources.StringRes.load_failed_and_retry);
						}
					}

					@Override
					public void failed(int code, Object object) {
						super.failed(code, object);
						// Codes 10004, 27 and 17 get no extra toast beyond what the superclass
						// handler does; every other code shows the no-network toast.
						switch (code) {
						case 10004:
						case 27:
						case 17:
							break;
						default:
							ToastUtil.INSTANCE.toastCenterNoNetError();
							break;
						}
					}

					@Override
					public void failed(Object object) {
						super.failed(object);
						ToastUtil.INSTANCE.toastCenterNoNetError();
					}
				});
	}

	private List<ModuleContent> contents = new ArrayList<>();

	/**
	 * Flattens all modules into one row list, skipping resources whose isDeleted equals "1". For
	 * example, module A with two resources and module B with one give contents [a1, a2, b1] and
	 * map {1:A, 2:A, 3:B}.
	 */
	private void buildContentList() {
		moduleByPosition.clear();
		contents.clear();
		for (Module module : modules) {
			List<ModuleContent> tmpResourceList = module.getResourceList();
			if (tmpResourceList != null && tmpResourceList.size() > 0) {
				for (int i = 0; i < tmpResourceList.size(); i++) {
					ModuleContent item = tmpResourceList.get(i);
					if (TextUtils.isEmpty(item.isDeleted)
							|| !item.isDeleted.equals("1")) {
						contents.add(tmpResourceList.get(i));
						moduleByPosition.put(contents.size(), module);
					}
				}
			}
		}
	}

	private void refreshAdapter() {
		adapter.updateData(contents, moduleByPosition,downloadInfos);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int which,
				long arg3) {
			// ClickGuard throttles repeated taps.
			if (ClickGuard.canClick()) {
				ModuleContent item = contents.get(which);
				// Adds 1 because the map keys are 1-based; tapping row 0 looks up key 1.
				module = moduleByPosition.get(which + 1);
				DownLoadInfo info = findDownloadInfo(item, module);
				selectedInfo = info;
				ItemViewHolder holder = new ItemViewHolder();
				holder.icon = (ImageView) view.findViewById(AppResources.IdRes.item_iocn);
				// true makes openResource open the item at once with the progress dialog shown and
				// its cancel button hidden.
				handleItemAction(item, info, holder, which, true);
			}
		}
	};

	/**
	 * For each resource, reuses the stored type-1 row with the same module and version, or creates
	 * a new row. Both kinds are written to the database, and only these rows are returned.
	 */
	private List<DownLoadInfo> buildDownloadInfos(List<ModuleContent> data) {
		List<DownLoadInfo> infos = new ArrayList<>();
		List<DownLoadInfo> result = new ArrayList<>();
		collectDownloadInfos(infos, data);
		for (DownLoadInfo info : infos) {
			if (info != null) {
				boolean flag = false;

				for (DownLoadInfo other : downloadInfos) {
					/**
					 * 当downloadInfos里面没有数据的时候(其中DownLoadInfo均是在数据库里面查询得来的)，
					 * 此循环并未执行，直接执行 if (info.getType() == 1)
					 */
					if (other != null) {
						if (other.getModuleId().equals(info.getModuleId())
								&& other.getVersionId().equals(
										info.getVersionId())
								&& other.getType() == 1) {

							other.setChapterName(info.getChapterName());
							other.setUrl(info.getUrl());
							other.setSavePath(info.getSavePath());
							other.setSize(info.getSize());
							// Stored rows get fresh URL, path, size and product flags from the
							// current data before being saved again.
							other.setIsFree(epaperInfo.getIsFree());
							other.setIsKaoShi(epaperInfo.getRequired());

							result.add(other);
							// update information to db
							Log.d("DownLoadInfos", "#####for  insertDetail############");
							// A stored row still at status 2 is saved as status 4, so
							// handleItemAction treats it as a paused download to resume.
							if (other.getStatus() == 2) {
								other.setStatus(4);
							}
							DownloadDao.insertDetail(other);
							flag = true;

							break;
						}
					}
				}

				if (!flag) {
					// collectDownloadInfos sets type 1 on every candidate, so each unmatched
					// candidate gets a new row at status 0.
					if (info.getType() == 1) {
						DownLoadInfo item = new DownLoadInfo();
						item.setBookId(packageId);
						item.setChapterId(chapterId);

						item.setBookName(epaperInfo.getProductName());
						item.setIconUrl(epaperInfo.getCover());
						item.setVersionId(info.getVersionId());
						item.setType(1);
						item.setModuleId(info.getModuleId());
						item.setChapterName(info.getChapterName());
						item.setUrl(info.getUrl());
						item.setSavePath(info.getSavePath());
						item.setStatus(0);
						item.setSize(info.getSize());
						item.setResourceName(info.getResourceName());
						item.setResourceType(info.getResourceType());
						item.setIsFree(epaperInfo.getIsFree());
						item.setIsKaoShi(epaperInfo.getRequired());
						result.add(item);
						// insert information to db
						DownloadDao.insertDetail(item);
						Log.d("DownLoadInfos", "#####getType  insertDetail############");
					}

				}
			}
		}

		return result;
	}

	/**
	 * Builds one candidate row per non-null resource. The module id comes from the row's 1-based
	 * position and is left unset when no module is mapped there.
	 */
	private void collectDownloadInfos(List<DownLoadInfo> infos,
			List<ModuleContent> data) {

		for (int i = 0; i < data.size(); i++) {
			ModuleContent rinfo = data.get(i);
			if (rinfo != null) {
				Module module = moduleByPosition.get(i + 1);// position start
															// from 1
				String downloadUrl = rinfo.getResourceUrl();
				DownLoadInfo info = new DownLoadInfo();
				info.setUrl(downloadUrl);
				info.setChapterId(catalogueInfo.getId());
				info.setChapterName(catalogueInfo.getName());
				info.setHash(catalogueInfo.getHash());
				info.setSavePath(ShareImageUtil.getSavePath(downloadUrl));
				info.setType(1);
				info.setResourceName(rinfo.getResourceName());
				info.setResourceType(rinfo.getResourceType());

				if (module != null) {
					info.setModuleId(String.valueOf(module.getModuleInfo()
							.getModuleId()));
				}
				info.setVersionId(rinfo.getVersionId());
				String fileSize = rinfo.getFileSize();
				// Keeps only the text before the first space, so a size of "12.5 MB" is stored as
				// "12.5". A value without a space leaves the size unset.
				if (!TextUtils.isEmpty(fileSize) && fileSize.contains(" ")) {
					String size = fileSize.split(" ")[0];
					info.setSize(size);
				}
				info.setIsFree(epaperInfo.getIsFree());
				infos.add(info);
			}
		}
	}

	public void handleItemAction(ModuleContent item,
			final DownLoadInfo downloadInfo, final ItemViewHolder tag,
			final int position, boolean keepSelectedInfo) {
		// Module id 7 skips the URL and status checks below and goes straight to openResource.
		if (7 == Integer.valueOf(downloadInfo.getModuleId())) {// 该模块没有下载功能，直接打开
			openResource(item, downloadInfo, position, keepSelectedInfo);
			return;
		}
		if (TextUtils.isEmpty(downloadInfo.getUrl())) {// 服务器返回的数据中，url=""
			showToastError(AppResources.StringRes.package_no_publish2);
			return;
		}
		// Registered before any branch, so later download events can update this row.
		holderByInfo.put(downloadInfo, tag);
		switch (downloadInfo.getStatus()) {
		case 0:
		case 5:
		case 22:
			// Statuses 0, 5 and 22 first check free storage against the row's size.
			if (DialogUtils.isStorageInsufficientForSize(downloadInfo)) {
				DialogUtils.showSdFullDialogWithMessage(this,
						downloadInfo.getSize());
			} else if (NetworkUtils.isOnline()) {
				// 网络正常
				DownloadManager.getInstance().pauseTask(downloadInfo);
				if (NetworkUtils.isWifiOnline()) {
					DownloadManager.getInstance().resumeTask(downloadInfo);
				}
				startDownload(item, downloadInfo, tag, position);
			} else {// 无网络
				ToastUtil.INSTANCE.toastCenterNoNetError();
			}
			break;
		case 1:
			DownloadManager.getInstance().resumeTask(downloadInfo);
			break;
		case 2:
			DownloadManager.getInstance().pauseTask(downloadInfo);
			break;
		case 3:
			// Status 3 counts as usable only if the module's resource JSON file exists. Otherwise
			// the row is reset to status 0, progress 0, and downloaded again.
			String path = EpaperPathUtils.getResourceJsonPathForModule(
					downloadInfo.getBookId(), downloadInfo.getChapterId(),
					downloadInfo.getModuleId(), item.getVersionId());
			File file = new File(path);
			if (file.exists()) {
				openResource(item, downloadInfo, position, keepSelectedInfo);
				return;
			} else {
				downloadInfo.setStatus(0);
				downloadInfo.setProgress(0);
				startDownload(item, downloadInfo, tag, position);
			}
			break;
		case 4:
			if (NetworkUtils.isOnline()) {
				if (NetworkUtils.isWifiOnline()) { // 能够连接网络且为Wifi
					// On Wi-Fi the row is remembered as pending before resuming, so
					// onDownloadStatus can open it when status 3 arrives; off Wi-Fi the dialog
					// takes over.
					setPendingDownload(downloadInfo, item, tag, position);
					DownloadManager.getInstance().resumeTask(downloadInfo);
				} else {
					DialogUtils
							.showContentDownloadDialog(this, downloadInfo,
									item, tag, position);
				}
			} else {// 无网络
				ToastUtil.INSTANCE.toastCenterNoNetError();
			}
			break;
		}

	}

	/**
	 * On Wi-Fi the row is marked pending and queued with the download manager; on other networks
	 * the dialog decides whether to download.
	 */
	private void startDownload(ModuleContent item,
			final DownLoadInfo downloadInfo, final ItemViewHolder tag,
			final int position) {

		if (NetworkUtils.isWifiOnline()) { // 能够连接网络且为Wifi
			setPendingDownload(downloadInfo, item, tag, position);
			// 添加到下载管理器
			DownloadManager.getInstance().addTask(downloadInfo);
		} else {
			DialogUtils.showContentDownloadDialog(NewContentActivity2.this,
					downloadInfo, item, tag, position);
		}
	}

	private void openResource(ModuleContent rinfo, DownLoadInfo downloadInfo,
			int position, boolean keepSelectedInfo) {
		// Position is 0-based, so 1 is added to find the row's module.
		module = moduleByPosition.get(position + 1);
		List<ModuleContent> tmpResourceList = module.getResourceList();
		int resId = 0;
		// resId is the resource's index inside its own module's list, matched on both versionId
		// and parentVersionId; it stays 0 when nothing matches.
		for (int i = 0; i < tmpResourceList.size(); i++) {
			if (rinfo.getVersionId().equals(
					tmpResourceList.get(i).getVersionId())
					&& rinfo.getParentVersionId().equals(
							tmpResourceList.get(i).getParentVersionId())) {
				resId = i;
				break;
			}
		}
		int moduleId = 0;
		if (downloadInfo != null && downloadInfo.getType() == 1) {
			moduleId = Integer.parseInt(downloadInfo.getModuleId());
		} else {
			moduleId = module.getModuleInfo().getModuleId();
		}

		// A direct click always opens. A call from a download event opens only if the finished row
		// is the one last clicked and the progress dialog is still showing.
		if (keepSelectedInfo
				|| (isSelectedInfo(downloadInfo) && isDownloadProessBarShowing())) {
			// 显示progress
			if (keepSelectedInfo) {
				showDownloadProgress();
				hideCancelButtonOfDownloadProgress();
			}
			ModuleEntryHandler.openModuleDownload(
					NewContentActivity2.this,
					downloadInfo,
					module,
					epaperInfo,
					rinfo, serviceId, servers, resId, false, new RequestCallback() {
						@Override
						public void success(Object object) {
							CheckValidBean checkResult = (CheckValidBean)object;
							// With no service id in the intent and an invalid check result, one
							// service goes straight to the purchase screen and several are offered
							// in a dialog.
							if(serviceId == -1 && checkResult != null && checkResult.isValid == 0) { //处理多服务费用弹出
								MultipleServicesDialog.ServicesItemListener disablelistener = new MultipleServicesDialog.ServicesItemListener() {
									@Override
									public void onServicesItemClick(int position) {
										ActivityLauncher.startBuyService(NewContentActivity2.this, AppResources.StringRes.go_back,
												checkResult.services.get(position).id, -1, 22, checkResult.msg);
									}
								};
								MultipleServicesDialog disableDialog = new MultipleServicesDialog(
										NewContentActivity2.this,checkResult.services,disablelistener);
								try {
									if(checkResult.services.size()==1){
										ActivityLauncher.startBuyService(NewContentActivity2.this, AppResources.StringRes.go_back,
												checkResult.services.get(0).id, -1, 22, checkResult.msg);
									}else{
										disableDialog.show();
										disableDialog.setTitleText(checkResult.msg);
									}
								} catch (Exception e) {

								}
							}
						}
						@Override
						public void failed(int requestCode, Object object) {
							// Both failure paths only hide the progress dialog.
							hideDownloadProgress();
						}

						@Override
						public void failed(Object object) {
							hideDownloadProgress();
						}
					});
		}
	}

	/**
	 * Compares book, chapter, module and version ids with the row chosen by the last click.
	 */
	private boolean isSelectedInfo(DownLoadInfo info) {
		return info.getBookId().equals(selectedInfo.getBookId())
				&& info.getChapterId().equals(selectedInfo.getChapterId())
				&& info.getModuleId().equals("" + selectedInfo.getModuleId())
				&& info.getVersionId().equals(selectedInfo.getVersionId());
	}

	private void onDownloadStatus(final DownLoadInfo downloadInfo,
			final ItemViewHolder tag) {
		switch (downloadInfo.getStatus()) {
		case 3:
			// Status 3 opens the pending resource only when its JSON file exists. Otherwise the
			// row is reset to status 0 and saved off the main thread, and the user is told to
			// retry.
			String path = EpaperPathUtils.getResourceJsonPath(downloadInfo);
			File file = new File(path);
			if (file.exists()) {
				if (pendingContent != null && pendingHolder != null) {
					// pendingPosition is used for the module lookup, while downloadInfo is the
					// reported row. openResource passes false and then relies on isSelectedInfo to
					// check the match.
					openResource(pendingContent, downloadInfo, pendingPosition,
							false);
				}
			} else {
				downloadInfo.setStatus(0);
				downloadInfo.setProgress(0);
				TaskExecutor.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						// update information to db
						DownloadDao.insertDetail(downloadInfo);
					}
				},10);

				hideDownloadProgress();
				ToastUtil.INSTANCE.toastCenterError(AppResources.StringRes.load_failed_and_retry);
			}
			break;
		case 5:
			hideDownloadProgress();
			ToastUtil.INSTANCE.toastCenterError(AppResources.StringRes.load_failed_and_retry);
			break;
		case 24:
			// Status 24 only hides the dialog's cancel button.
			hideCancelButtonOfDownloadProgress();
			break;
		}
	}

	/**
	 * Holds the row icon view; onItemClick builds a fresh holder on each click.
	 */
	public static class ItemViewHolder {
		public ImageView icon;
	}

	/**
	 * Matches on the module id turned into a string and on version id; returns null when the list
	 * is empty or nothing matches.
	 */
	private DownLoadInfo findDownloadInfo(ModuleContent rinfo, Module module) {
		if (downloadInfos != null && downloadInfos.size() > 0) {
			for (int i = 0; i < downloadInfos.size(); i++) {
				if (downloadInfos.get(i).getModuleId()
						.equals(String.valueOf(module.getModuleInfo().getModuleId()))
						&& downloadInfos.get(i).getVersionId()
								.equals(rinfo.getVersionId())) {
					DownLoadInfo downLoadInfo = downloadInfos.get(i);
					Log.d("xixin", "--------getLastViewgetDownLoadInfo-----" + downLoadInfo.getStatus());
					return downLoadInfo;
				}
			}
		}

		return null;
	}

	/**
	 * Stores the resource, position and holder that onDownloadStatus will use at status 3, and
	 * shows the progress dialog with its cancel button.
	 */
	public void setPendingDownload(DownLoadInfo info, ModuleContent content,
			ItemViewHolder tag, int position) {
		pendingContent = content;
		pendingPosition = position;
		pendingHolder = tag;
		showDownloadProgress();
		showCancelButtonOfDownloadProgress();
	}
}
