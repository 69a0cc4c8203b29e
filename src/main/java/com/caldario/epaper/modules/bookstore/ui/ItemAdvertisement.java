/*
 * Top section of the store page: an auto-playing image banner with a row of bar indicators, plus
 * two tiles for a new book and a hot book. initView inflates the layout, configures the banner and
 * wires the click handlers once. setData then supplies the banner entries and the two books, sizes
 * and loads the tile covers, gives the banner its photo URLs and rebuilds the indicators. Banner
 * clicks, indicator updates and the URL list all index the same bannerBeans list, so their
 * positions line up one to one.
 */
package com.caldario.epaper.modules.bookstore.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.bookstore.bean.BannerBean;
import com.caldario.epaper.modules.epaper.bean.NewBook;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.ScreenUtils;
import com.caldario.libs.utils.CWLog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ItemAdvertisement extends LinearLayout implements View.OnClickListener {

    private Banner adBanner;
    private List<BannerBean> bannerBeans;
    private TextView newBookName;
    private TextView hotBookName;
    private SimpleDraweeView newBookFace;
    private SimpleDraweeView hotBookFace;
    private NewBook newBook;
    private NewBook hotBook;
    private ImageView defaultBannerImage;
    private LinearLayout circleIndicator;
    private List<ImageView> indicatorViews;
    /**
     * Index of the page whose indicator is currently drawn as selected; onPageSelected reads it to
     * deselect that bar before selecting the new one.
     */
    private int currentPosition = 0;
    /**
     * Used by updateIndicators to build the indicator views; it is assigned after initView
     * returns.
     */
    private Context context;

    public ItemAdvertisement(Context context) {
        super(context);
        initView();
        this.context = context;
    }

    protected void initView() {
        LayoutInflater.from(getContext()).inflate(
                AppResources.LayoutRes.item_advertisement, this);
        adBanner = (Banner) findViewById(AppResources.IdRes.ad_banner);

        adBanner.setBannerStyle(0);
        adBanner.setBannerAnimation(Transformer.Default);
        adBanner.setDelayTime(3000);
        // Banner pages are loaded by GlideImageLoader below, which creates Fresco drawee views.
        adBanner.setImageLoader(new GlideImageLoader());
        newBookName = (TextView) findViewById(AppResources.IdRes.newbook_name);
        hotBookName = (TextView) findViewById(AppResources.IdRes.hotbook_name);
        hotBookFace = (SimpleDraweeView) findViewById(AppResources.IdRes.hotbook_face);
        newBookFace = (SimpleDraweeView) findViewById(AppResources.IdRes.newbook_face);
        defaultBannerImage = (ImageView)findViewById(AppResources.IdRes.img_banner_default);
        circleIndicator = (LinearLayout)findViewById(AppResources.IdRes.mCircleIndicator);
        findViewById(AppResources.IdRes.ll_container_newbook).setOnClickListener(this);
        findViewById(AppResources.IdRes.ll_container_hotbook).setOnClickListener(this);

        adBanner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // Clicks at a position outside the current list, or before setData has run, are
                // ignored.
                if (bannerBeans != null && position < bannerBeans.size()){
                    CWLog.d("BookstoreFragment", "############position##############" + position);
                    if(bannerBeans.get(position).getLinkType() == 2) {// 2链接地址，其他为服务ID
                        // A link-type entry with an empty address does nothing; it does not fall
                        // through to the service branch.
                        if(!TextUtils.isEmpty(bannerBeans.get(position).getLinkAddress())) {
                            CWLog.d("itemadfragment", "acitivity" + getContext());
                            ActivityNavigator.startBannerAd(AppResources.StringRes.go_back,
                                   (Activity)getContext(), bannerBeans.get(position),10);
                        }
                    } else {
                        // Every other link type opens the purchase screen for the entry's service
                        // ID.
                        ActivityLauncher.startBuyService((Activity)ItemAdvertisement.this.getContext(), AppResources.StringRes.go_back, bannerBeans.get(position).getServiceId(), -1,
                                22,null);

                    }
                }
            }
        });

        indicatorViews = new ArrayList<>();
    }

    /**
     * Rebuilds the indicator row from scratch. Both the list and the container are emptied first,
     * so calling setData again does not stack extra bars. Each entry gets a 10 by 2 dp bar with 5
     * dp side margins, and the first bar starts in the selected shape. indicatorViews keeps the
     * same order, so onPageSelected can address bars by page index.
     */
    private void updateIndicators(Context context) {
        indicatorViews.clear();
        circleIndicator.removeAllViews();
        if(bannerBeans != null && bannerBeans.size() > 0) {
            for (int i = 0; i < bannerBeans.size(); i++) {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LayoutParams params = new LayoutParams(ScreenUtils.dpToPx(context, 10), ScreenUtils.dpToPx(context, 2));
                params.leftMargin = ScreenUtils.dpToPx(context, 5);
                params.rightMargin = ScreenUtils.dpToPx(context, 5);
                if(i == 0) {
                    imageView.setImageResource(AppResources.DrawableRes.rb_select_shape);
                } else{
                    imageView.setImageResource(AppResources.DrawableRes.rb_default_shape);
                }
                indicatorViews.add(imageView);
                circleIndicator.addView(imageView, params);
            }
        }

    }

    /**
     * Sets up both tiles and the banner from fresh data, and any argument may be null. A tile
     * whose book has no logo keeps its previous cover size and image, but its name is still
     * updated.
     */
    public void setData(final List<BannerBean> bannerBeans, final NewBook newBook, final NewBook hotBook) {
        this.newBook = newBook;
        this.hotBook = hotBook;
        this.bannerBeans = bannerBeans;
        if(this.newBook != null) {
            if (!TextUtils.isEmpty(this.newBook.getLogo())) {
                CWLog.d("mnewbook","####salestypeddd####"+this.newBook.getSalesType());
                ViewGroup.LayoutParams params = newBookFace.getLayoutParams();
                // Cover height depends on the item kind: sales type 0 with a nonzero service ID
                // gets 60 dp, while sales type 1 or anything else gets 86 dp. For example, sales
                // type 0 with service ID 0 falls to the last branch and uses 86 dp.
                if(this.newBook.getSalesType() == 0 && this.newBook.getServiceId() != 0){
                    params.height = ScreenUtils.dpToPx(getContext(),60f);
                    CWLog.e(ItemAdvertisement.class.getSimpleName(), "update: mNewBook 服务");
                }else if(this.newBook.getSalesType() == 1){
                    params.height = ScreenUtils.dpToPx(getContext(),86f);
                    CWLog.e(ItemAdvertisement.class.getSimpleName(), "update: mNewBook 书籍");
                } else {
                    params.height = ScreenUtils.dpToPx(getContext(),86f);
                }
                newBookFace.setLayoutParams(params);
                Uri uri = Uri.parse(this.newBook.getLogo());
                loadImage(newBookFace, uri);
            }
            newBookName.setText(this.newBook.getServiceName());
        }
        if(this.hotBook != null) {
            if (!TextUtils.isEmpty(this.hotBook.getLogo())) {
                CWLog.d("hotbook","####salestypeddd####"+this.hotBook.getSalesType());
                ViewGroup.LayoutParams params = hotBookFace.getLayoutParams();
                // Same sizing rule as the new-book tile.
                if(this.hotBook.getSalesType() == 0 && this.hotBook.getServiceId() != 0){
                    params.height = ScreenUtils.dpToPx(getContext(),60f);
                    CWLog.e(ItemAdvertisement.class.getSimpleName(), "update: mHotBook 服务");
                }else if(this.hotBook.getSalesType() == 1){
                    params.height = ScreenUtils.dpToPx(getContext(),86f);
                    CWLog.e(ItemAdvertisement.class.getSimpleName(), "update: mHotBook 书籍");
                }else {
                    params.height = ScreenUtils.dpToPx(getContext(),86f);
                }
                hotBookFace.setLayoutParams(params);
                Uri uri = Uri.parse(this.hotBook.getLogo());
                loadImage(hotBookFace, uri);
            }
            hotBookName.setText(this.hotBook.getServiceName());
        }

        if(bannerBeans != null && bannerBeans.size() > 0) {

            // Photo URLs are collected in list order, so banner page i shows bannerBeans.get(i);
            // the click listener and the indicators rely on this.
            List<String> links = new ArrayList<>();
            for (int i = 0; i < bannerBeans.size(); i++) {
                links.add(bannerBeans.get(i).getPhoto());
            }

            adBanner.setImages(links);
            adBanner.start();//开始轮播

            // With images present, the default image is hidden and the indicator row is shown and
            // then rebuilt for the new count.
            defaultBannerImage.setVisibility(View.GONE);
            circleIndicator.setVisibility(VISIBLE);
            updateIndicators(context);
            adBanner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    CWLog.d("onPageSelected","############position##############"+position);
                    if(ItemAdvertisement.this.bannerBeans != null && ItemAdvertisement.this.bannerBeans.size() > 0) {
                        // With one entry, the indicator row is hidden here, on a selection event,
                        // not when the bars are built.
                        if(ItemAdvertisement.this.bannerBeans.size() == 1){
                            circleIndicator.setVisibility(GONE);
                        } else {
                            // Both indices are reduced modulo the list size, so a page position
                            // outside 0..size-1 still maps to a bar. For example, with 3 entries,
                            // currentPosition 2 and position 3, bar (2+3)%3 = 2 is deselected and
                            // bar (3+3)%3 = 0 is selected; currentPosition then stores the raw
                            // value 3.
                            indicatorViews.get((currentPosition + ItemAdvertisement.this.bannerBeans.size()) % ItemAdvertisement.this.bannerBeans.size()).setImageResource(AppResources.DrawableRes.rb_default_shape);
                            indicatorViews.get((ItemAdvertisement.this.bannerBeans.size() + position) % ItemAdvertisement.this.bannerBeans.size()).setImageResource(AppResources.DrawableRes.rb_select_shape);
                            currentPosition = position;
                        }

                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else{
            // Without banner entries, the default image stands in for the banner and no indicators
            // are shown.
            circleIndicator.setVisibility(GONE);
            defaultBannerImage.setVisibility(VISIBLE);
        }
    }

    /**
     * Banner page loader. createImageView returns a SimpleDraweeView that stretches its image to
     * fill the view with FIT_XY, and displayImage sets the URI on that view so Fresco fetches it.
     * path must be a String, which the photo URLs passed to setImages are.
     */
    public class GlideImageLoader extends ImageLoader {

        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {

            imageView.setImageURI(Uri.parse((String) path));
        }

        @Override
        public ImageView createImageView(Context context) {
            SimpleDraweeView simpleDraweeView = new SimpleDraweeView(context);
            simpleDraweeView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
            return simpleDraweeView;
        }
    }

    /**
     * Same cover loading as in the book strip: a resize hint of 300 by 420 dp in pixels and
     * 10-pixel corners painted as an opaque white overlay, reusing the view's old controller. It
     * sets no placeholder and catches nothing, so any exception here reaches setData.
     */
    private void loadImage(SimpleDraweeView imageView, Uri uri) {
        if (uri != null) {
            ImageRequest rq = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(ScreenUtils.dpToPx(getContext(),300),ScreenUtils.dpToPx(getContext(),420)))
                    .build();
            RoundingParams rp = RoundingParams.fromCornersRadius(10f)
                    .setRoundingMethod(RoundingParams.RoundingMethod.OVERLAY_COLOR)
                    .setOverlayColor(0xffffffff);
            GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(getResources());
            hierarchyBuilder.setRoundingParams(rp);
            imageView.setHierarchy(hierarchyBuilder.build());

            PipelineDraweeControllerBuilder draweeController = (PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder().setUri(uri).setImageRequest(rq)).setOldController(imageView.getController());

            imageView.setController(draweeController.build());
        }
    }

    @Override
    public void onClick(View v) {
        // Each tile opens the full listing; the new-book tile passes 3 and the hot-book tile
        // passes 2 as the third argument.
        int id = v.getId();
        if(id == AppResources.IdRes.ll_container_newbook){
            ActivityNavigator.startAllServiceOrBook(AppResources.StringRes.go_back,(Activity) getContext(), 3,0,null);
        }else if(id == AppResources.IdRes.ll_container_hotbook){
            ActivityNavigator.startAllServiceOrBook(AppResources.StringRes.go_back,(Activity) getContext(),2,0,null);
        }

    }

}
