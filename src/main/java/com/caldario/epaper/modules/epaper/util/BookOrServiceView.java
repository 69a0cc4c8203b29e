/*
 * Shows one purchasable book or service as a card: the constructor inflates the card layout and
 * caches its child views, and bind fills in the name, an applicability line, the buy count and a
 * rounded logo. The book field is shared between bind and the card's click listener. Taps do
 * nothing until bind has run, and after that a tap passes the bound book's service id to
 * ActivityLauncher.startBuyService. Logos load through Fresco with a bounded decode size and
 * white-overlay rounded corners.
 */
package com.caldario.epaper.modules.epaper.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.NewBook;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.ScreenUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class BookOrServiceView extends LinearLayout {
    private TextView nameText;
    private TextView gradeText;
    private TextView buyCountText;
    private SimpleDraweeView iconView;
    /**
     * Last model passed to bind, read by the click listener at tap time; null before the first
     * bind, which makes taps no-ops.
     */
    private NewBook book;

    public BookOrServiceView(Context context) {
        super(context);
        // Inflating with this view as root attaches the layout's children here, so the
        // findViewById calls below search them.
        LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.item_book_or_service, this);
        nameText = (TextView) findViewById(AppResources.IdRes.tv_book_name);
        gradeText = (TextView) findViewById(AppResources.IdRes.tv_book_grade);
        iconView = (SimpleDraweeView) findViewById(AppResources.IdRes.iv_book_icon);
        buyCountText = (TextView) findViewById(AppResources.IdRes.tv_buy_count);
        findViewById(AppResources.IdRes.item_book_or_service).setOnClickListener(new OnClickListener() {
                                                                                     @Override
                                                                                     public void onClick(View v) {
                                                                                         if (book != null) {
                                                                                             // The context is cast to Activity on every tap, so
                                                                                             // this view must be built with an Activity context
                                                                                             // or the tap throws ClassCastException.
                                                                                             ActivityLauncher.startBuyService((Activity) getContext(),
                                                                                                     AppResources.StringRes.go_back, book.getServiceId(), -1, 22, null);
                                                                                         }
                                                                                     }
                                                                                 }
        );
    }

    public void bind(NewBook model) {
        this.book = model;
        // These are LinearLayout params, so the icon's parent must be a LinearLayout; the object
        // is changed in place and reapplied at the end of bind.
        LayoutParams params = (LayoutParams) iconView.getLayoutParams();
        nameText.setText(model.getServiceName());
        // Sales type 1 shows the grade name with an 86dp icon; any other value shows the period
        // with a 60dp icon.
        if (model.getSalesType() == 1) {
            gradeText.setText("适用于：" + model.getGradeName());
            params.height = ScreenUtils.dpToPx(getContext(), 86);
        } else {
            gradeText.setText("适用于：" + model.getPeriod());
            params.height = ScreenUtils.dpToPx(getContext(), 60);
        }
        // A null or empty logo skips loading, so the icon keeps whatever image an earlier bind on
        // this view set.
        if (!TextUtils.isEmpty(model.getLogo())) {
            Uri uri = Uri.parse(model.getLogo());
            loadImage(iconView, uri);
        }
        buyCountText.setText(model.getBuyNum() + "人已购买");
        // Reassigning the changed params asks for a relayout so the new icon height takes effect.
        iconView.setLayoutParams(params);
    }


    /**
     * Builds a fresh drawee hierarchy and controller on every call. Any Exception or
     * OutOfMemoryError is swallowed, which leaves the view showing its previous image or
     * placeholder.
     */
    private void loadImage(SimpleDraweeView _simpleDraweeView, Uri uri) {
        if (uri != null) {
            try {
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(uri)
                        .setResizeOptions(new ResizeOptions(ScreenUtils.dpToPx(getContext(), 300), ScreenUtils.dpToPx(getContext(), 420)))
                        .build();
                // fromCornersRadius takes pixels, so this radius is 10 px whatever the screen
                // density.
                RoundingParams roundingParams = RoundingParams.fromCornersRadius(10);
                // OVERLAY_COLOR paints the corners white rather than clipping them, so the
                // rounding only blends in over a white background.
                roundingParams.setRoundingMethod(RoundingParams.RoundingMethod.OVERLAY_COLOR).setOverlayColor(Color.WHITE);
                GenericDraweeHierarchyBuilder d = new GenericDraweeHierarchyBuilder(getResources());
                d.setRoundingParams(roundingParams);
                GenericDraweeHierarchy hier = d.build();
                hier.setPlaceholderImage(AppResources.DrawableRes.item_load_icon);
                _simpleDraweeView.setHierarchy(hier);
                // The later setImageRequest replaces the request that setUri builds, so the resize
                // options apply. Passing the old controller lets Fresco reuse it instead of
                // allocating a new one.
                _simpleDraweeView.setController(Fresco
                        .newDraweeControllerBuilder()
                        .setUri(uri)
                        .setImageRequest(request)
                        .setOldController(_simpleDraweeView.getController())
                        .build());
            } catch (Exception e) {

            } catch (OutOfMemoryError e) {

            }
        }
    }
}
