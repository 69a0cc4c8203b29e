/*
 * Shows the signed-in user's books in a grid whose cell size scales with the screen width, and
 * closes when the complete button is pressed. init works out the cell width and height, and
 * loadBooks later passes them to EpaperGridAdapter once the server's book list arrives. The list
 * request goes through AnswerManager with a ServerErrorHandler tied to the current user id.
 */
package com.caldario.epaper.modules.epaper.ui;

import android.util.Log;
import android.view.View;
import android.widget.GridView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.adapter.EpaperGridAdapter;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.epaper.bean.UserEpage;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.DeviceUtils;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 编辑书籍
 * 
 */
public class EditBookActivity extends BaseActivity {
	private GridView gridView;
	private int screenWidth;
	private int contentHeight;
	private float itemWidth;
	private float itemHeight;
	private EpaperGridAdapter adapter;
	private TitleBar titleBar;
	/**
	 * Starts empty and is replaced by the server's product list only when that list is non-empty.
	 */
	private List<EpaperInfo> epaperList = new ArrayList<EpaperInfo>();

	@Override
	protected int setView() {
		return AppResources.LayoutRes.activity_book_edit;
	}

	@Override
	protected void findViews() {
		gridView = (GridView) findViewById(AppResources.IdRes.book_gv);
		titleBar = (TitleBar) findViewById(AppResources.IdRes.edit_book_tittle);
	}

	@Override
	protected void initEvent() {

	}

	@Override
	protected void init() {
		hideTitleBar();
		titleBar.setTitle("管理书籍");
		titleBar.hideBack();

		findViewById(AppResources.IdRes.btn_complete).setOnClickListener(
				new RepeatClickListener() {

					@Override
					public void avertRepeatOnClick(View v) {
						finish();
					}
				});
		// Cell width is 32% of the screen width, and the height keeps a 150:210 ratio; for
		// example, 1080 px gives 345.6 × 483.84, which the adapter receives as 345 × 483 after the
		// int casts.
		screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		contentHeight = this.getResources().getDisplayMetrics().heightPixels
				- DeviceUtils.dip2px(92f);

		// 必备书籍图片之间的距离 按比例处理 分辨率变化，控件大小也等比例变化
		itemWidth = 0.32f * screenWidth;

		itemHeight = (itemWidth * 210f) / 150f;
	}

	@Override
	protected void loadData() {
		loadBooks();
	}

	private void loadBooks() {
		// With no user info there is no user id for the error handler, so no request is sent and
		// the grid stays empty.
		if (EApplication.getInstance().getUserInfo() == null) {
			return;
		}
		AnswerManager.getInstance().submitByCode(
				EApplication.appId,
				new ServerErrorHandler(EditBookActivity.this, ""
						+ EApplication.getInstance().getUserInfo().getUserId()) {

					@Override
					public void failed(int errorcode, Object obj) {
						super.failed(errorcode, obj);
						CWLog.e("TAT", "【EpaperFragment】    书籍列表获取失败1");
						// Coded server failures show a toast from the error code and dismiss the
						// progress indicator.
						showToastError(errorcode, obj);
						hideCricleProgress();
					}

					@Override
					public void failed(Object obj) {
						super.failed(obj);
						CWLog.e("TAT", "【EpaperFragment】    书籍列表获取失败2");
						hideCricleProgress();
						// Only the offline case gets a toast here; other uncoded failures just
						// hide the progress indicator.
						boolean hasNetwork = NetworkUtils.isOnline();
						if (!hasNetwork) {
							// 无网络
							Log.d(EditBookActivity.this.TAG, "######无网络#####");
							ToastUtil.INSTANCE.toastCenterNoNetError();
							return;
						}
					}

					@Override
					public void success(Object obj) {
						CWLog.e("TAT", "【EpaperFragment】    书籍列表获取成功");
						UserEpage userEpage = (UserEpage) obj;
						List<EpaperInfo> temp_list = new ArrayList<EpaperInfo>();
						if (userEpage != null) {
							temp_list = userEpage.getProduct();
							Log.d(EditBookActivity.this.TAG, "######userEpage.getTotalCount()#####"
									+ userEpage.getTotalCount());
							// A null or empty product list leaves the grid's current adapter, if
							// any, untouched.
							if (temp_list != null && temp_list.size() > 0) {
								epaperList = temp_list;
								adapter = new EpaperGridAdapter(
										EditBookActivity.this, epaperList,
										(int) itemWidth, (int) itemHeight);
								gridView.setAdapter(adapter);
							}
						}
					}

				});

	}

}
