/*
 * Lists downloaded books that still have catalogue files on disk, one row per book. onResume reads
 * the download records and the downloading count on a TaskExecutor thread and groups them in
 * buildEpaperInfoList. It then swaps the result into the adapter's list on the UI thread. Tapping
 * a row passes every download record of that book to the offline catalogue screen, the right
 * button opens the loading-file screen, and a DownloadEvent with status 3 repeats the reload while
 * the EventBus registration lasts from init to onDestroy.
 */
package com.caldario.epaper.modules.me.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.event.download.DownloadEvent;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.me.adapter.EpaperInfoAdapter;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.download.DownloadDao;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.eventbus.EventBusManager;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.FileUtils;
import com.caldario.mobilelib.utils.TaskExecutor;
import com.caldario.mobilelib.widget.IndicateText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OfflineBookActivity extends BaseActivity {

	private ListView listView;
	private LinearLayout emptyLayout;
	private IndicateText rightIndicateText;
	private List<DownLoadInfo> downloadInfos;
	private EpaperInfoAdapter adapter;
	private List<EpaperInfo> epaperInfos;
	private int serviceId; // 服务id

	@Override
	protected int setView() {
		return AppResources.LayoutRes.activity_offline_directory;
	}

	@Override
	protected void findViews() {
		listView = (ListView) findViewById(AppResources.IdRes.offline_directory_lv);
		emptyLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_empty);
		rightIndicateText = (IndicateText) findViewById(AppResources.IdRes.right_indicate_text);
	}

	@Override
	protected void initEvent() {
		/**
		 * 点击查看教材目录
		 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// packageId was set from a record's book id as a string, so it is compared with
				// each record's getBookId to collect every chapter download of the tapped book.
				String bookId = epaperInfos.get(position).getPackageId();

				ArrayList<DownLoadInfo> serviceDownAll = new ArrayList<DownLoadInfo>();
				for (DownLoadInfo downTmp : downloadInfos) {
					if (downTmp.getBookId().equals(bookId)) {
						serviceDownAll.add(downTmp);
					}
				}

				ActivityLauncher.startOfflineCatalog(OfflineBookActivity.this, serviceDownAll, epaperInfos
						.get(position).getProductName(), AppResources.StringRes.go_back, serviceId);
			}
		});

		setRightBtnListener(new RepeatClickListener() {

			@Override
			public void avertRepeatOnClick(View v) {
				ActivityLauncher.startLoadingFile(OfflineBookActivity.this, AppResources.StringRes.go_back);
			}
		});
	}

	@Override
	protected void init() {
		setTitleText(AppResources.StringRes.offline_flies);
		EventBusManager.getInstance().register(this);
		epaperInfos = new ArrayList<EpaperInfo>();
		downloadInfos = new ArrayList<DownLoadInfo>();
		adapter = new EpaperInfoAdapter(this, epaperInfos);
		listView.setAdapter(adapter);
		// Defaults to -1 when the launching intent has no service id; the value is passed on
		// unchanged to the catalogue screen.
		serviceId = getIntent().getIntExtra("INTENT_FLAG_SERVICE_ID", -1);
	}

	@Override
	protected void loadData() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		TaskExecutor.getInstance().postDelayed(new Runnable() {

			@Override
			public void run() {
				// The database reads and the folder size scan in buildEpaperInfoList run off the
				// UI thread; only the view updates are posted back.
				final int count = DownloadDao.getDownloading().size();
				// 查询全部下载信息
				final List<DownLoadInfo> infos = DownloadDao.getAll();
				final List<EpaperInfo> epaperInfos = buildEpaperInfoList(infos);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A zero downloading count hides the right button and its badge; otherwise
						// the badge shows the number of active downloads.
						if (count == 0) {
							hideRightBtn();
							rightIndicateText.setVisibility(View.GONE);
						} else {
							setRightBtnBG(AppResources.DrawableRes.selector_icon_downing);
							rightIndicateText.setVisibility(View.VISIBLE);
							rightIndicateText.setText(count + "");
						}
						// downloadInfos can simply be replaced, but the field epaperInfos is
						// cleared and refilled because the adapter holds that same list instance.
						downloadInfos = infos;
						OfflineBookActivity.this.epaperInfos.clear();
						OfflineBookActivity.this.epaperInfos.addAll(epaperInfos);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}, 10);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBusManager.getInstance().unregister(this);
	}

	public void showEmptyView() {
		if (emptyLayout != null) {
			emptyLayout.setVisibility(View.VISIBLE);
		}
	}

	public void hideEmptyView() {
		if (emptyLayout != null) {
			emptyLayout.setVisibility(View.GONE);
		}
	}

	public void onEventMainThread(DownloadEvent downloadEvent) {
		DownLoadInfo downInfo = downloadEvent.getDownLoadInfo();
		if (downInfo != null && downInfo.getStatus() == 3) {
			// Reuses the onResume reload path, so both the list and the badge are rebuilt.
			onResume();
		}
	}

	private List<EpaperInfo> buildEpaperInfoList() {
		return buildEpaperInfoList(downloadInfos);
	}

	/**
	 * The given list is only read; a new grouped list is returned each call.
	 */
	private List<EpaperInfo> buildEpaperInfoList(List<DownLoadInfo> downloadInfos) {
		List<EpaperInfo> epaperInfos = new ArrayList<EpaperInfo>();
		for (DownLoadInfo downInfo : downloadInfos) {
			// The try wraps each record, so a record that throws is skipped and the rest are still
			// listed.
			try {
				String path = EpaperPathUtils.getCatalogueDir(downInfo.getBookId(), downInfo.getChapterId());
				// Records whose catalogue directory no longer exists are skipped, so deleted
				// downloads drop out of the list.
				if (new File(path).exists()) {
					EpaperInfo epaperInfo = new EpaperInfo();
					epaperInfo.setPackageId("" + downInfo.getBookId());
					epaperInfo.setProductName(downInfo.getBookName());
					epaperInfo.setCover(downInfo.getIconUrl());
					epaperInfo.setIsFree(downInfo.getIsFree());
					epaperInfo.setRequired(downInfo.getIsKaoShi());
					long length = FileUtils.getSize(new File(path));
					// Merging relies on EpaperInfo's equals, and a matching entry gets its length
					// summed and its size raised by one. For example, two chapters of one book
					// with 3 MB and 2 MB folders give one entry with length 5 MB and size 2.
					if (epaperInfos.contains(epaperInfo)) {
						EpaperInfo epaperInfo2 = epaperInfos.get(epaperInfos.indexOf(epaperInfo));
						epaperInfo2.setLength(epaperInfo2.getLength() + length);
						epaperInfo2.setSize(epaperInfo2.getSize() + 1);
					} else {
						epaperInfo.setLength(length);
						epaperInfo.setSize(1);
						epaperInfos.add(epaperInfo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return epaperInfos;
	}
}
