/*
 * Draws a three-step countdown: three bitmaps shown in turn at the center of nested circles, with
 * arcs that sweep in as a step starts. The constructor loads the bitmaps and starts scheduleTick,
 * which reposts itself on the handler every second. Each repost lowers time by 1000 and advances
 * currentIndex, so the ticks and onDraw share time, currentIndex and the two angles. onDraw keeps
 * the arcs moving by calling invalidate until they reach their end angles. release stops drawing
 * and recycles the bitmaps.
 */
package com.caldario.epaper.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class CountDownView extends View {
	private Context context;
	private Paint paint;

	/**
	 * Order matters: index 0 is shown first and index 2 last, and onDraw treats the last index as
	 * the final step.
	 */
	private List<Bitmap> bitmaps = new ArrayList<Bitmap>();

	/**
	 * Remaining countdown in milliseconds. scheduleTick keys its steps to the values 3000 and
	 * 1000.
	 */
	private int time = 3000;
	/**
	 * Starts at -1, outside the (0, 90) range, so no sweep animates until a tick sets it to 5.
	 */
	private int sweepAngle = -1;
	/**
	 * Sweep of the extra arc drawn from 90 degrees during the last step; it grows by 5 up to 180.
	 */
	private int finalAngle = 0;
	/**
	 * 是否绘制
	 */
	private boolean drawing = true;
	/**
	 * 当前显示的倒计时图片下标
	 */
	private int currentIndex;

	public CountDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		paint = new Paint();

		bitmaps.add(BitmapFactory.decodeResource(context.getResources(), 
				AppResources.DrawableRes.count_3));
		bitmaps.add(BitmapFactory.decodeResource(context.getResources(), 
				AppResources.DrawableRes.count_2));
		bitmaps.add(BitmapFactory.decodeResource(context.getResources(), 
				AppResources.DrawableRes.count_1));

		// The first tick is posted here, while time still holds its field value, so setTimeCount
		// only changes what later ticks see.
		scheduleTick();
	}

	/**
	 * Replaces the remaining time; the tick already posted by the constructor then lowers this new
	 * value.
	 */
	public void setTimeCount(int timeCount) {
		time = timeCount;
	}

	/**
	 * 安排动画进度
	 */
	private void scheduleTick() {
		// Trace with the default 3000: the first call only posts. After 1 s, time is 2000,
		// currentIndex becomes 1 and the sweep restarts at 5. After 2 s, time is 1000 and
		// currentIndex becomes 2 without a sweep restart. After 3 s, time is 0 and ticking stops.
		if (time > 0) {
			if (time != 3000) {
				currentIndex++;
				if (time != 1000)
					sweepAngle = 5;
				invalidate();
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					time = time - 1000;
					scheduleTick();
				}
			}, 1000);
		}
	}

    /**
     * Field initializers run before the constructor body, so the handler exists when scheduleTick
     * first posts. It binds to the creating thread's Looper.
     */
    Handler handler = new Handler();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(drawing) {
            float x = getWidth() / 2;
            float y = getHeight() / 2;
            // The radius comes from the width alone.
            float radius = getWidth() / 2;

            paint.setAntiAlias(true);

            // 中心原点颜色
            paint.setColor(context.getResources().getColor(AppResources.ColorRes.white));
            canvas.drawCircle(x, y, radius, paint);

            // 中心原点颜色
            paint.setColor(Color.parseColor("#ffff9d"));
            radius -= DensityUtil.dip2px(context, 6.0F);
            canvas.drawCircle(x, y, radius, paint);

            // 中心原点颜色
            paint.setColor(Color.parseColor("#beeb9f"));
            radius -= DensityUtil.dip2px(context, 10.0F);
            canvas.drawCircle(x, y, radius, paint);

            // The inset equals the two ring widths, so the arc oval lines up with the innermost
            // circle.
            float space = DensityUtil.dip2px(context, 6.0F) + DensityUtil.dip2px(context, 10.0F);

            RectF oval2 = new RectF(space, space, getWidth() - space, getHeight() - space);
            // 中心原点颜色
            paint.setColor(Color.parseColor("#00a388"));

            // While the sweep is strictly between 0 and 90, it grows 5 degrees per frame and
            // requests another frame: from 5 it reaches 90 after 17 redraws and then takes the
            // else branch.
            if (sweepAngle > 0 && sweepAngle < 90) {
                canvas.drawArc(oval2, 0, 90, true, paint);

                paint.setColor(Color.parseColor("#beeb9f"));
                canvas.drawArc(oval2, 0, sweepAngle + 0, true, paint);

                paint.setColor(Color.parseColor("#79bd8f"));
                canvas.drawArc(oval2, 90, sweepAngle + 90, true, paint);

                sweepAngle += 5;
                invalidate();
            } else {
                // Once the sweep is 90, this draws nothing from 0 and a 180-degree arc from 90.
                canvas.drawArc(oval2, 0, 90 - sweepAngle, true, paint);

                paint.setColor(Color.parseColor("#79bd8f"));
                canvas.drawArc(oval2, 90, sweepAngle + 90, true, paint);
            }

            // On the last step a further arc from 90 degrees grows by 5 per frame up to 180, then
            // stays.
            if (currentIndex == bitmaps.size() - 1) {
                if (finalAngle < 180) {


                    paint.setColor(Color.parseColor("#beeb9f"));
                    canvas.drawArc(oval2, 90, finalAngle + 0, true, paint);

                    finalAngle += 5;
                    invalidate();
                } else {
                    paint.setColor(Color.parseColor("#beeb9f"));
                    canvas.drawArc(oval2, 90, finalAngle + 0, true, paint);
                }
            }

            // Bitmaps are centered on the view; the bound check keeps currentIndex from reading
            // past the list.
            if (currentIndex < (bitmaps.size())) {
                canvas.drawBitmap(bitmaps.get(currentIndex), x - bitmaps.get(currentIndex).getWidth() / 2, y
                        - bitmaps.get(currentIndex).getHeight() / 2, paint);
            }
        }
    }

	/**
	 * Clearing drawing makes onDraw skip everything, so the recycled bitmaps are not drawn
	 * afterwards.
	 */
	public void release(){
		drawing = false;
		for (int i = 0; i < bitmaps.size(); i++) {
			bitmaps.get(i).recycle();
		}
	}
}
