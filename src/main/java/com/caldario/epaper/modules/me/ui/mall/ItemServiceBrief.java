package com.caldario.epaper.modules.me.ui.mall;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.me.bean.Service;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.DateUtils;
import com.caldario.libs.utils.CWLog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * A row showing one service's name, logo, struck-through original price, current price, discount
 * and days left. Tapping it opens the purchase screen for the bound service.
 */
public class ItemServiceBrief extends LinearLayout {

	private ImageView logoView;
	private TextView nameView;
	private TextView remainDayView;
	private TextView discountView;
	private TextView priceOriginalView;
	private TextView priceNowView;

	private Service service;
	private SpannableString strikePrice = null;

	public ItemServiceBrief(Context context) {
		super(context);

		LayoutInflater.from(getContext()).inflate(
				AppResources.LayoutRes.item_service_brief, this);
		initViews();
	}

	public ItemServiceBrief(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(getContext()).inflate(
				AppResources.LayoutRes.item_service_brief, this);
		initViews();
	}

	public ItemServiceBrief(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater.from(getContext()).inflate(
				AppResources.LayoutRes.item_service_brief, this);
		initViews();
	}

	private void initViews() {
		logoView = (ImageView) findViewById(AppResources.IdRes.iv_service_logo);
		nameView = (TextView) findViewById(AppResources.IdRes.tv_service_name);
		remainDayView = (TextView) findViewById(AppResources.IdRes.tv_on_sale_remain_time);
		discountView = (TextView) findViewById(AppResources.IdRes.tv_discoint_sale);
		priceOriginalView = (TextView) findViewById(AppResources.IdRes.money_singn1_sale);
		priceNowView = (TextView) findViewById(AppResources.IdRes.price_now_sale);

		// Taps before the first non-null bindService do nothing, because service is still null.
		// The context is cast to Activity, so this view must be built from an Activity context.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (service != null) {
					ActivityLauncher.startBuyService((Activity) getContext(),
							AppResources.StringRes.go_back, service.getId(),
							-1, 1004, "");
				}
			}
		});
	}

	/**
	 * A null service leaves the earlier content and bound service as they were. Only the first
	 * entry of the promotion price list is ever read.
	 */
	public void bindService(Service service) {
		if (service != null) {
			this.service = service;
			nameView.setText(service.getName());
			String currentLogo = service.getLogo();

			if (TextUtils.isEmpty(currentLogo)) {
				currentLogo = "drawable://"
						+ AppResources.DrawableRes.default_img_bg_small;
			}

			ImageLoader.getInstance()
					.displayImage(currentLogo, logoView,
							AppConfig.getImageOptions());

			if (service.getPromotion() != null) {
				String price = "￥"
						+ service.getPromotion().getPrice().get(0).getOprice();
				strikePrice = new SpannableString(price);
				// The strikethrough covers the whole string, currency sign included.
				strikePrice.setSpan(new StrikethroughSpan(), 0, price.length(),
						Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				priceOriginalView.setText(strikePrice);

				priceNowView.setText(""
						+ service.getPromotion().getPrice()
								.get(0).getDprice());
				// Discount on a ten-point scale (e.g. 8.5 means 85% of the original price)
				double discount = 0;
				// If the current price is 0 or less, discount stays 0. Example: current 17,
				// original 20 gives 17 / 20 * 10 = 8.5, shown as "8.5折".
				if (new Double(service.getPromotion().getPrice()
						.get(0).getDprice()).doubleValue() > 0) {
					discount = Double.valueOf(service.getPromotion()
							.getPrice().get(0).getDprice())
							/ Double.valueOf(service.getPromotion().getPrice()
									.get(0).getOprice()) * 10;
				}
				discountView.setText(new DecimalFormat("#.0").format(discount)
						+ "折");

				// The end time must match "yyyy-MM-dd HH:mm:ss" to parse.
				Date endDate = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss",
						service.getPromotion().getEndTime());
				Date nowDate = new Date();
				CWLog.d("applog", "#########service.getPromotion().getEndTime()########"
						+ service.getPromotion().getEndTime());
				long delta = endDate.getTime() - nowDate.getTime();
				// delta is in milliseconds and the day count is truncated. For example, 2 days 5
				// hours left shows "02天". Hours, minutes and seconds are only logged.
				String remainDay = String
						.format("%02d", delta / (1000 * 60 * 60 * 24));
				String remainHour = String.format("%02d", (delta
						% (1000 * 60 * 60 * 24) / (1000 * 60 * 60)));
				String remainMin = String.format("%02d", (delta
						% (1000 * 60 * 60) / (1000 * 60)));
				String remainSecond = String.format("%02d", (delta
						% (1000 * 60) / 1000));
				CWLog.d("applog", "#########remainDay########" + remainDay);
				CWLog.d("applog", "#########remainHours########" + remainHour);
				CWLog.d("applog", "#########remainMin########" + remainMin);
				CWLog.d("applog", "#########remainSecond########" + remainSecond);
				String remainTime = remainDay + "天";

				remainDayView.setText(remainTime);
			}
		}
	}

}
