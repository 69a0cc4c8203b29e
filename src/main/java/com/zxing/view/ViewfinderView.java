/*
 * Draws the scanner overlay each time the view is invalidated. Every draw reads the framing
 * rectangle from CameraManager, masks the strips around it, and draws an L-shaped mark at each
 * corner. It also draws the optional texts above and below the frame and the candidate points.
 * While scanning, it draws a line that steps down the frame and reposts its own redraw. The
 * setters only store state and invalidate, and onDraw reads it all. The point list is touched only
 * under the view's own monitor.
 */
package com.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.zxing.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay over the camera preview: darkens everything outside the framing rectangle, draws its
 * corners, a moving scan line while scanning, the points the decoder found, a hint above the
 * rectangle and a text below it.
 */
public final class ViewfinderView extends View {

	/**
	 * Milliseconds between scan-line frames; each frame reposts a redraw of the framing rectangle
	 * after this delay.
	 */
	private static final long ANIMATION_DELAY = 30L;
	private static final int MASK_COLOR = 0x60000000;
	private static final int CORNER_COLOR = 0xFF35B558;
	private static final int POINT_COLOR = 0xC0FFBD21;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();
	private String topText;
	private String text;
	private boolean scanning = true;
	/**
	 * Top of the scan line in view pixels. -1 lies above any frame with a non-negative top, so the
	 * next draw restarts the line at frame.top.
	 */
	private int scanLineTop = -1;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(14 * density);
	}

	public void setTopText(String topText) {
		this.topText = topText;
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	public void startScanAnim() {
		scanning = true;
		invalidate();
	}

	public void stopScanAnim() {
		scanning = false;
		invalidate();
	}

	/**
	 * The framing rectangle changes with the scan mode: restart the scan line inside the new one.
	 */
	public void refreshFrame() {
		// Forcing the sentinel makes onDraw restart the line at the new frame's top instead of
		// carrying the old position over.
		scanLineTop = -1;
		synchronized (this) {
			possibleResultPoints.clear();
		}
		invalidate();
	}

	public void drawViewfinder() {
		synchronized (this) {
			possibleResultPoints.clear();
		}
		invalidate();
	}

	public void addPossibleResultPoint(ResultPoint point) {
		synchronized (this) {
			// At most 20 points are kept until the next clear; later ones are dropped, not rotated
			// in.
			if (possibleResultPoints.size() < 20) {
				possibleResultPoints.add(point);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect frame = CameraManager.getInstance(getContext()).getFramingRect();
		// With no framing rectangle nothing is drawn and no animation frame is posted, so the scan
		// line stops until something else invalidates the view.
		if (frame == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(MASK_COLOR);
		// Four strips are masked: full width above and below the frame, and the left and right
		// gaps beside it, which leaves the frame itself unmasked.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		// Each corner is two bars, one horizontal and one vertical, cornerLength long and
		// cornerWidth thick, meeting at the frame corner.
		int cornerLength = (int) (20 * density);
		int cornerWidth = (int) (4 * density);
		paint.setColor(CORNER_COLOR);
		canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + cornerWidth, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + cornerWidth, frame.top + cornerLength, paint);
		canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + cornerWidth, paint);
		canvas.drawRect(frame.right - cornerWidth, frame.top, frame.right, frame.top + cornerLength, paint);
		canvas.drawRect(frame.left, frame.bottom - cornerWidth, frame.left + cornerLength, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + cornerWidth, frame.bottom, paint);
		canvas.drawRect(frame.right - cornerLength, frame.bottom - cornerWidth, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.right - cornerWidth, frame.bottom - cornerLength, frame.right, frame.bottom, paint);

		int margin = (int) (12 * density);
		if (topText != null) {
			drawText(canvas, topText, frame, frame.top - margin, true);
		}
		if (text != null) {
			drawText(canvas, text, frame, frame.bottom + margin, false);
		}

		synchronized (this) {
			paint.setColor(POINT_COLOR);
			for (ResultPoint point : possibleResultPoints) {
				// Point coordinates are taken as relative to the frame, so they are shifted by its
				// left and top.
				canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 3 * density, paint);
			}
		}

		if (scanning) {
			// Example at density 2: cornerWidth is 8 and each frame steps 6 px. With a frame from
			// 100 to 500 the line runs 100, 106, ..., 490, and jumps back to 100 once it passes
			// 492.
			if (scanLineTop < frame.top || scanLineTop > frame.bottom - cornerWidth) {
				scanLineTop = frame.top;
			}
			paint.setColor(CORNER_COLOR);
			canvas.drawRect(frame.left + cornerWidth, scanLineTop, frame.right - cornerWidth, scanLineTop + 2 * density, paint);
			scanLineTop += (int) (3 * density);
			// Only the frame region is invalidated. The step has already been added, so the next
			// draw shows the line one step lower.
			postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
		}
	}

	/**
	 * Draws the text centred over the frame's width, ending at y when above, starting at y when
	 * below.
	 */
	private void drawText(Canvas canvas, String s, Rect frame, int y, boolean above) {
		StaticLayout layout = new StaticLayout(s, textPaint, Math.max(1, getWidth() - 2 * frame.left / 2),
				Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, false);
		canvas.save();
		canvas.translate(frame.left / 2, above ? y - layout.getHeight() : y);
		layout.draw(canvas);
		canvas.restore();
	}
}
