/*
 * Shows the camera preview on a SurfaceView and decodes frames one at a time. Each frame is posted
 * to a background HandlerThread, ZXing decodes it there, and the UI thread then either returns the
 * text or asks for the next single frame. The camera lives from surfaceCreated to
 * surfaceDestroyed, while the decode thread lives from onCreate to onDestroy. The amount handed in
 * is passed back unchanged, next to the code and a new order number.
 */
package com.rennelio.pay.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tellavio.mobile.pos.util.CommonUtil;

/**
 * Scans a pay code with the camera. The amount comes in as extra "amout"; a decoded code is returned with
 * result code 10002 and extras "data" (the code), "money" (the amount) and "orderId" (a new order number).
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	private int previewWidth;
	private int previewHeight;
	/**
	 * Only the decode thread uses this reader. decodeWithState keeps state between calls, so it is
	 * reset after every frame.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private HandlerThread decodeThread;
	private Handler decodeHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView surfaceView = new SurfaceView(this);
		setContentView(surfaceView);
		surfaceView.getHolder().addCallback(this);
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		// The handler is bound to the decode thread's looper, so posted decode work runs off the
		// UI thread, in order.
		decodeHandler = new Handler(decodeThread.getLooper());
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			Camera.Parameters parameters = camera.getParameters();
			// Continuous focus is set only when the device lists it; otherwise the default focus
			// mode stays.
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			// Preview frames arrive with this width and height, and decode needs both to interpret
			// the bytes.
			previewWidth = parameters.getPreviewSize().width;
			previewHeight = parameters.getPreviewSize().height;
			// This rotates only the on-screen preview. The frame bytes stay in sensor orientation,
			// and decode reads them unrotated.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// Starts the one-frame-at-a-time loop that decode continues after each miss.
			requestFrame();
		} catch (Exception e) {
			Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// The callback is cleared before release, so no pending frame is delivered for the
			// released camera.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * A one-shot callback delivers exactly one frame and then clears itself, so at most one frame
	 * is ever queued. The null check turns a late request after surfaceDestroyed into a no-op.
	 */
	private void requestFrame() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		// The size is captured on the UI thread before posting, so decode uses the values that
		// belong to this frame.
		final int width = previewWidth;
		final int height = previewHeight;
		decodeHandler.post(new Runnable() {
			@Override
			public void run() {
				decode(data, width, height);
			}
		});
	}

	private void decode(byte[] data, int width, int height) {
		Result result = null;
		try {
			// The whole frame is used as the crop area. The default NV21 preview stores the
			// luminance plane first, and that plane is all this source reads.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width,
					height, false);
			// When no code is found, a ReaderException is thrown and caught, leaving result null.
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
		} finally {
			// The reset runs whether or not decoding succeeded, so the next frame starts with a
			// clean reader.
			reader.reset();
		}
		final Result found = result;
		// The outcome goes back to the UI thread: a miss requests the next frame, and a hit ends
		// the activity.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (found != null) {
					returnResult(found.getText());
				} else {
					requestFrame();
				}
			}
		});
	}

	private void returnResult(String code) {
		Intent intent = new Intent();
		intent.putExtra("data", code);
		// The amount comes from the launching intent's "amout" extra. It is passed through
		// unchanged, and is null when that extra is absent.
		intent.putExtra("money", getIntent().getStringExtra("amout"));
		intent.putExtra("orderId", CommonUtil.generateTimestampId());
		// The caller receives 10002 rather than RESULT_OK, together with the three extras.
		setResult(10002, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Quitting the looper drops decode work that is still queued. A miss posted from a decode
		// already running calls requestFrame, which does nothing once surfaceDestroyed has cleared
		// the camera.
		decodeThread.quit();
		super.onDestroy();
	}
}
