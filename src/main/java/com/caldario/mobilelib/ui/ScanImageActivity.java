/*
 * Shows a list of image paths in a swipeable pager with a position counter, optional title and
 * bottom bars, and buttons that hand the shown image back to the caller. init reads the list,
 * start index and flags from the launching Intent, sets up the bars, and then builds the pager in
 * setupViewPager. As pages change, the adapter's primary position and the currentUrl and
 * currentIndex fields follow the selected page. attachPhotoListeners wires taps and zoom on a
 * photo view it is given. Camera and gallery results append a path to imageUrls and refresh the
 * adapter, and onDestroy asks the adapter to recycle its bitmaps.
 */
package com.caldario.mobilelib.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.FileUtils;
import com.caldario.mobilelib.AppResources;
import com.caldario.mobilelib.adapter.PhotoPagerAdapter;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.utils.AppCmdNewUtil;
import com.caldario.mobilelib.utils.ImageLoaderManager;
import com.caldario.mobilelib.widget.ScanImageBottom;
import com.caldario.mobilelib.widget.ScanImageTitle;

import java.util.ArrayList;
import java.util.List;

public class ScanImageActivity extends BaseActivity {
    private ViewPager viewPager;
    /**
     * Created in setupViewPager, so it stays null until init has run; handleClick and the page
     * callbacks read it.
     */
    public PhotoPagerAdapter adapter;
    private TextView tipText;
    /**
     * Filled from the Intent, replaced by an empty list in setupViewPager when the extra is
     * absent, and grown by onActivityResult.
     */
    public List<String> imageUrls;
    private ScanImageBottom bottomBar;
    private ScanImageTitle titleBar;

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public String currentUrl;
    private int currentIndex = 0;
    private int jumpCode;
    private int flagType;
    private int flagAction;
    public boolean showRightButton;
    /**
     * Set to false only when updateBars hides the title bar (flagType 2); after that, a tap on a
     * photo never brings the title bar back.
     */
    private boolean topVisible = true;
    private boolean bottomVisible = true;

    @Override
    protected void preCreate() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public int setView() {
        return AppResources.Layout.activity_scan_image;
    }

    @Override
    public void findViews() {
        viewPager = (ViewPager) findViewById(AppResources.Id.viewer);
        tipText = (TextView) findViewById(AppResources.Id.scan_img_tip);
        bottomBar = (ScanImageBottom) findViewById(AppResources.Id.send_graff_layout);
        titleBar = (ScanImageTitle) findViewById(AppResources.Id.see_photo_title_container);
    }

    /**
     * Both buttons put the single URL at the adapter's primary position under "IMAGE_URLS", with
     * "type" 2 for scan_img_graff and 1 for scan_img_send, and then finish. Clicks on scan_img_p1p
     * also arrive here but match neither id, so they do nothing.
     */
    private void handleClick(View v) {
        int id = v.getId();
        if (id == AppResources.Id.scan_img_graff) {
            Intent it = new Intent();
            it.putExtra("IMAGE_URLS", imageUrls.get(adapter.getPrimaryPosition()));
            it.putExtra("type", 2);
            setResult(RESULT_OK, it);
            closeSelf();
        } else if (id == AppResources.Id.scan_img_send) {
            Intent it = new Intent();
            it.putExtra("IMAGE_URLS", imageUrls.get(adapter.getPrimaryPosition()));
            it.putExtra("type", 1);
            setResult(RESULT_OK, it);
            closeSelf();
        }
    }

    @Override
    public void initEvent() {
        findViewById(AppResources.Id.scan_img_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ScanImageActivity.this.finish();

            }
        });
        findViewById(AppResources.Id.scan_img_menu).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        // All three listeners are set only when scan_img_graff exists in the layout; the send and
        // p1p views are then looked up without a null check, so the layout must hold all three
        // together.
        View viewSend = findViewById(AppResources.Id.scan_img_graff);
        if (viewSend != null) {
            findViewById(AppResources.Id.scan_img_send).setOnClickListener(clickListener);
            viewSend.setOnClickListener(clickListener);
            findViewById(AppResources.Id.scan_img_p1p).setOnClickListener(clickListener);
        }
        // With a single image, selecting a page changes nothing. With more, the counter, primary
        // position, URL and index all follow the page; for example, pos 1 of 4 images shows "2/4".
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                if(imageUrls.size()>1) {
                    tipText.setText((pos + 1) + "/" + imageUrls.size());
                    adapter.setPrimaryPosition(pos);
                    setCurrentUrl(imageUrls.get(pos));
                    setCurrentIndex(pos);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * Routes clicks from the send, graff and p1p views into handleClick.
     */
    private RepeatClickListener clickListener = new RepeatClickListener() {
        @Override
        public void avertRepeatOnClick(View v) {
            handleClick(v);
        }
    };

    RepeatClickListener emptyClickListener = new RepeatClickListener() {
        @Override
        public void avertRepeatOnClick(View v) {
        }
    };

    @Override
    public void init() {
        Log.i("curTime",System.currentTimeMillis()+"ScanImageActivity_initStart");
        hideTitleBar();
        setUseCommonBG(false);
        final Intent extra = getIntent();
        if (extra != null) {
            // Defaults when an extra is missing: JUMP_CODE 3, INTENT_FLAG_TYPE 1,
            // INTENT_FLAG_ACTION 0, CURRENT_INDEX 0 and IS_SHOWRIGHT false.
            jumpCode = extra.getIntExtra("JUMP_CODE", 3);
            flagType = extra.getIntExtra("INTENT_FLAG_TYPE", 1);
            flagAction = extra.getIntExtra("INTENT_FLAG_ACTION", 0);

            imageUrls = extra.getStringArrayListExtra("IMAGE_URLS");
            currentIndex = extra.getIntExtra("CURRENT_INDEX", 0);
            showRightButton = extra.getBooleanExtra("IS_SHOWRIGHT",
                    false);
            // Only jump code 3 sets the counter here; codes 2 and 1 pass this activity to
            // AppCmdNewUtil, and any other value does neither.
            if(jumpCode==3){
                if (imageUrls != null && imageUrls.size() != 0) {
                    tipText.setText((currentIndex + 1) + "/" + imageUrls.size());
                }
            }else if(jumpCode==2){
                AppCmdNewUtil.jump(this,2);
            }else if(jumpCode==1){
                AppCmdNewUtil.jumpWithBackText(this, AppResources.Strings.go_back,1);
            }

            // Runs only when there is an Intent; without one, both bars keep their layout
            // visibility.
            updateBars();
        }

        // CURRENT_INDEX must be below the list size here, because imageUrls.get would throw
        // otherwise.
        if (imageUrls != null && !imageUrls.isEmpty()) {
            tipText.setText((currentIndex + 1) + "/" + imageUrls.size());
            setCurrentUrl(imageUrls.get(currentIndex));

            setCurrentIndex(currentIndex);
        }

        if (showRightButton) {
            setRightBtnBG(getResources().getDrawable(AppResources.Drawables.icon_del_nomal));
        }
        // Runs last, so the adapter sees the final list and the pager opens on the index read
        // above.
        setupViewPager();
    }

    /**
     * @Description 设置顶部和底部栏的状态
     */
    private void updateBars() {
        // flagType 1 hides the bottom bar, 2 hides the title bar, 3 hides the bottom bar and the
        // counter text, and 0 or any other value hides nothing.
        if (flagType == 1) {
            bottomBar.dismiss();
            bottomBar.setVisibility(View.GONE);
            bottomVisible = false;
        } else if (flagType == 2) {
            CWLog.e("","");
            titleBar.dismiss();
            titleBar.setVisibility(View.GONE);
            topVisible = false;
        } else if (flagType == 0) {
            CWLog.e("","");
        } else if (flagType == 3) {
            bottomBar.dismiss();
            bottomBar.setVisibility(View.GONE);
            tipText.setVisibility(View.GONE);
            bottomVisible = false;
        }
    }

    @Override
    public void loadData() {
    }

    private void setupViewPager() {
        // A null list becomes an empty one, so the adapter and the size check below have a list to
        // work with; the pager then shows no pages.
        if (imageUrls == null) {
            imageUrls = new ArrayList<String>();
        }

        adapter = new PhotoPagerAdapter(this, imageUrls);
        // Keeps up to three pages on each side of the current page alive, so nearby images are not
        // reloaded on every swipe.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
        // When the index is out of range, the pager stays on its first page and the primary
        // position is left unchanged.
        if (imageUrls.size() > currentIndex){
            viewPager.setCurrentItem(currentIndex);
            adapter.setPrimaryPosition(currentIndex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // The adapter is null if init never reached setupViewPager, hence the check.
            adapter.recycleBitmaps();
        }
    }

    /**
     * A tap hides the title bar when it is showing; otherwise it shows the bar again only if
     * updateBars did not hide it for good.
     */
    public void attachPhotoListeners(final uk.co.senab.photoview.IPhotoView attacher) {
        attacher.setOnViewTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener() {

            @Override
            public void onViewTap(View view, float x, float y) {
                CWLog.i("-------", "-------");
                if (titleBar.isShowing()) {
                    titleBar.hide();
                } else if (topVisible) {
                    titleBar.show();
                }
            }
        });

        attacher.setOnMatrixChangeListener(new uk.co.senab.photoview.PhotoViewAttacher.OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF mDisplayRect) {
                float scale = attacher.getScale();
                System.out.println(scale + "+++++++++++");
                // zoomed out below half size closes the viewer
                if (scale < 0.5) {
                    finish();
                }

                if (attacher.getScale() == attacher.getMinimumScale() && adapter.getPrimaryPosition() == 0) {
                }
            }
        });
    }

    @Override
    public void onActivityResult(int arg0, int arg1, Intent arg2) {
        // Any result other than RESULT_OK finishes the activity, whatever the request code.
        super.onActivityResult(arg0, arg1, arg2);
        if (arg1 == RESULT_OK) {
            if (arg0 == 1) {
                // The key is read exactly as spelled; a result without it (the system camera's) takes the
                // file that AppCmdNewUtil asked the camera to write.
                String imgPath = arg2 != null && arg2.hasExtra("PAHT_FLAG_PATH") ? arg2.getStringExtra("PAHT_FLAG_PATH") : AppCmdNewUtil.getCameraPath();
                imageUrls.add(imgPath);
                CWLog.e("debug", "拍照：" + imageUrls.size());
                // The new image is appended at the end of the list, and the primary position
                // follows the page the pager shows.
                adapter.setPrimaryPosition(viewPager.getCurrentItem());
                adapter.notifyDataSetChanged();
            } else if (arg0 == 2) {

                // Request code 2 resolves the returned content Uri to a file path through the
                // MediaStore DATA column; when the query gives no row, the Uri's own path is used
                // instead.
                Uri uri = arg2.getData();
                String path = "";

                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    path = cursor.getString(0);
                    cursor.close();
                } else {
                    if (cursor != null) cursor.close();
                    path = uri.getPath();
                }
                // Deletes the disk-cache file for this path, so the loader decodes the file again
                // instead of showing an older image cached under the same name.
                FileUtils.delete(ImageLoaderManager.getInstance().getCachePath(path));
                imageUrls.add(path);
                CWLog.e("debug", "相册：" + imageUrls.size());
                // As with request code 1, the path is appended at the end and the primary position
                // follows the page the pager shows.
                adapter.setPrimaryPosition(viewPager.getCurrentItem());
                adapter.notifyDataSetChanged();
            }
        } else {
            finish();
        }
    }

    private void closeSelf() {
        finish();
    }
}
