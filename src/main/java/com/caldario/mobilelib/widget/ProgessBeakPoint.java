package com.caldario.mobilelib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.caldario.mobilelib.AppResources;

/**
 * Progress line broken into points, one per item: points up to the current one are filled, the
 * rest hollow. setPoint sets the number of points, initPoints starts again from the first.
 */
public class ProgessBeakPoint extends View {

	private int point;
	private int currentPoint;
	private final Paint donePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint todoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ProgessBeakPoint(Context context) {
		this(context, null);
	}

	public ProgessBeakPoint(Context context, AttributeSet attrs) {
		super(context, attrs);
		donePaint.setColor(getResources().getColor(AppResources.Color.libs_progress_done));
		todoPaint.setColor(getResources().getColor(AppResources.Color.libs_progress_todo));
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = Math.max(point, 0);
	}

	public int getCurrentPoint() {
		return currentPoint;
	}

	/**
	 * @param currentPoint 0-based index of the current item
	 */
	public void setCurrentPoint(int currentPoint) {
		this.currentPoint = currentPoint;
		invalidate();
	}

	public void initPoints() {
		currentPoint = 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for at least 12dp of height; resolveSize lets an exact or smaller limit from the
		// parent win.
		int minHeight = (int) (12 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(minHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no points nothing is drawn, and the division by point below is never reached.
		if (point <= 0) {
			return;
		}
		float height = getHeight();
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		// The radius is the smaller of half the height and a quarter of each point's share of the
		// width. For example, width 400 with 5 points gives 20 and height 30 gives 15, so the
		// radius is 15.
		float radius = Math.min(height / 2f, width / (point * 4f));
		// The bar is a third of the radius thick, but never thinner than one pixel.
		float lineHeight = Math.max(radius / 3f, 1f);
		float cy = height / 2f;
		// Spreads the centres so the first and last circles touch the padding. In the example,
		// (400 - 30) / 4 = 92.5. A single point gets step 0.
		float step = point > 1 ? (width - 2 * radius) / (point - 1) : 0;
		float startX = getPaddingLeft() + radius;
		// The done bar stops at the current circle, clamped to 0..point-1, so currentPoint 7 with
		// 5 points ends at the last circle.
		float doneX = startX + step * Math.min(Math.max(currentPoint, 0), point - 1);
		canvas.drawRect(startX, cy - lineHeight / 2, startX + step * (point - 1), cy + lineHeight / 2, todoPaint);
		canvas.drawRect(startX, cy - lineHeight / 2, doneX, cy + lineHeight / 2, donePaint);
		for (int i = 0; i < point; i++) {
			// Compares with the unclamped currentPoint, so a negative value leaves every circle
			// hollow.
			canvas.drawCircle(startX + step * i, cy, radius, i <= currentPoint ? donePaint : todoPaint);
		}
	}
}
