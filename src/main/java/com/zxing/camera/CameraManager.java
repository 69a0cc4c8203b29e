package com.zxing.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Owns the camera of the scanner: opens it for a portrait preview, hands single preview frames
 * to the decode loop, keeps the latest frame for taking a photo of an answer card, and computes
 * the framing rectangle for the current mode (1 QR code, 2 answer card, 3 brand selection).
 */
public final class CameraManager {

	/** Height of the bar above the preview, set by the scanner screen once laid out */
	public static int topLayoutHeight;
	/** Height of the bar below the preview */
	public static int bottomLayoutHeight;

	private static CameraManager instance;

	private final Context context;
	private Camera camera;
	private boolean previewing;
	private int mode = 1;
	private boolean decodeEnabled;
	private int screenWidth;
	private int screenHeight;
	/** Preview size in the sensor's landscape orientation */
	private int previewWidth;
	private int previewHeight;
	private byte[] previewData;

	private Handler previewHandler;
	private int previewMessage;
	private Handler autoFocusHandler;
	private int autoFocusMessage;

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {
			previewData = data;
			Handler handler = previewHandler;
			if (handler != null) {
				previewHandler = null;
				Message message = handler.obtainMessage(previewMessage, previewWidth, previewHeight, data);
				message.sendToTarget();
			}
		}
	};

	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera cam) {
			Handler handler = autoFocusHandler;
			if (handler != null) {
				autoFocusHandler = null;
				handler.sendMessageDelayed(handler.obtainMessage(autoFocusMessage, success), 1500L);
			}
		}
	};

	public static synchronized CameraManager getInstance(Context context) {
		if (instance == null) {
			instance = new CameraManager(context.getApplicationContext());
		}
		return instance;
	}

	private CameraManager(Context context) {
		this.context = context;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isDecodeEnabled() {
		return decodeEnabled;
	}

	public void setDecodeEnabled(boolean decodeEnabled) {
		this.decodeEnabled = decodeEnabled;
	}

	public Camera getCamera() {
		return camera;
	}

	/**
	 * The latest preview frame (NV21, preview size of the camera parameters), or null before the
	 * first frame.
	 */
	public byte[] getPreviewData() {
		return previewData;
	}

	/**
	 * Opens the camera and shows its preview on the holder's surface.
	 *
	 * @param sw screen width to fit the preview to, 0 for the display's
	 * @param sh screen height, 0 for the display's
	 */
	public void openDriver(SurfaceHolder holder, int sw, int sh) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no camera");
			}
			camera.setPreviewDisplay(holder);
			updateScreenSize(sw, sh);
			configure(camera);
		}
	}

	private void updateScreenSize(int sw, int sh) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = sw > 0 ? sw : dm.widthPixels;
		screenHeight = sh > 0 ? sh : dm.heightPixels;
	}

	private void configure(Camera cam) {
		Camera.Parameters parameters = cam.getParameters();
		// The sensor is landscape, so the preview is matched against the screen turned sideways.
		int wantWidth = Math.max(screenWidth, screenHeight);
		int wantHeight = Math.min(screenWidth, screenHeight);
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		Camera.Size best = null;
		if (sizes != null) {
			long bestDiff = Long.MAX_VALUE;
			for (Camera.Size size : sizes) {
				long diff = Math.abs(size.width - wantWidth) + Math.abs(size.height - wantHeight);
				if (diff < bestDiff) {
					bestDiff = diff;
					best = size;
				}
			}
		}
		if (best != null) {
			parameters.setPreviewSize(best.width, best.height);
		}
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		try {
			cam.setParameters(parameters);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		cam.setDisplayOrientation(90);
		Camera.Size preview = cam.getParameters().getPreviewSize();
		if (preview != null) {
			previewWidth = preview.width;
			previewHeight = preview.height;
		} else {
			previewWidth = wantWidth;
			previewHeight = wantHeight;
		}
	}

	public void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewHandler = null;
			autoFocusHandler = null;
			previewing = false;
		}
	}

	/**
	 * The next preview frame is sent to the handler as message {@code what} with arg1 width,
	 * arg2 height and obj the NV21 data.
	 */
	public void requestPreviewFrame(Handler handler, int what) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = what;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	public void requestAutoFocus(Handler handler, int what) {
		if (camera != null && previewing) {
			autoFocusHandler = handler;
			autoFocusMessage = what;
			try {
				camera.autoFocus(autoFocusCallback);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The scanning window in screen coordinates: a centred square for QR codes, a larger upright
	 * rectangle for answer cards, kept between the top and bottom bars.
	 */
	public Rect getFramingRect() {
		if (screenWidth == 0) {
			updateScreenSize(0, 0);
		}
		int areaTop = topLayoutHeight;
		int areaHeight = screenHeight - topLayoutHeight - bottomLayoutHeight;
		if (areaHeight <= 0) {
			areaTop = 0;
			areaHeight = screenHeight;
		}
		int width;
		int height;
		if (mode == 2) {
			width = screenWidth * 7 / 8;
			height = Math.min(areaHeight * 9 / 10, width * 4 / 3);
		} else {
			width = Math.min(screenWidth * 5 / 8, areaHeight * 9 / 10);
			height = width;
		}
		int left = (screenWidth - width) / 2;
		int top = areaTop + (areaHeight - height) / 2;
		return new Rect(left, top, left + width, top + height);
	}

	/**
	 * The framing rectangle in the coordinates of a preview frame turned upright (portrait):
	 * width previewHeight, height previewWidth.
	 */
	public Rect getFramingRectInPreview() {
		Rect rect = new Rect(getFramingRect());
		int uprightWidth = previewHeight;
		int uprightHeight = previewWidth;
		if (screenWidth <= 0 || screenHeight <= 0 || uprightWidth <= 0) {
			return rect;
		}
		rect.left = rect.left * uprightWidth / screenWidth;
		rect.right = rect.right * uprightWidth / screenWidth;
		rect.top = rect.top * uprightHeight / screenHeight;
		rect.bottom = rect.bottom * uprightHeight / screenHeight;
		return rect;
	}

	/**
	 * Cuts the framing rectangle out of an upright (already rotated) frame.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRectInPreview();
		if (rect.left < 0 || rect.top < 0 || rect.right > width || rect.bottom > height
				|| rect.width() <= 0 || rect.height() <= 0) {
			return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		}
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
				rect.width(), rect.height(), false);
	}
}
