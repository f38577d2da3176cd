/*
 * Opens the camera in onResume, starts its preview once the SurfaceView's surface exists (at once
 * if hasSurface is already set, else from surfaceCreated), and receives every preview frame in
 * onPreviewFrame. Frames go one at a time to a background thread that runs the shared
 * MultiFormatReader over the frame's luminance plane. The volatile decoding flag keeps a second
 * frame from starting while one is in work. A found code is posted back to the UI thread, which
 * returns it to the caller and finishes. onPause detaches the callback, stops the preview and
 * releases the camera, so each onResume opens it afresh.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.crystal.yantai.jzqy.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Scans a bar code or QR code with the camera. A decoded frame finishes with RESULT_OK and the
 * text in the extra "result"; the cancel button or the back key finishes with RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private SurfaceView surfaceView;
	private Button btnCancel;
	private Camera camera;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume uses it to choose between
	 * starting the preview at once and waiting for the surface callback.
	 */
	private boolean hasSurface;
	/**
	 * Preview size read in onResume; onPreviewFrame uses it both to reject short frames and to
	 * size the luminance source.
	 */
	private int previewWidth;
	private int previewHeight;
	/**
	 * One reader shared by every decoding thread; the decoding flag keeps two threads from using
	 * it at once.
	 */
	private MultiFormatReader reader;
	// True while a frame is being decoded; frames arriving meanwhile are skipped.
	private volatile boolean decoding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		btnCancel = (Button) findViewById(R.id.btn_cancel_scan);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// TRY_HARDER also reads 1-D codes that lie across the (landscape) camera frame.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		reader = new MultiFormatReader();
		reader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open() opens the first back-facing camera and returns null when there is
			// none, so that case also reaches the null check below.
			camera = Camera.open();
		} catch (RuntimeException e) {
			// The camera is missing or held by another program.
		}
		if (camera == null) {
			finish();
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null
				&& focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			// Parameters are written back only when the focus mode was changed.
			camera.setParameters(parameters);
		}
		// The preview size is whatever the camera's current parameters hold; it is not set here.
		Camera.Size size = parameters.getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Only the display is rotated; frames still arrive in the camera's own orientation,
			// which is why the decoder gets the unrotated width and height.
			camera.setDisplayOrientation(90);
		}
		// Registered before the preview starts, so the first frame already reaches onPreviewFrame.
		camera.setPreviewCallback(this);

		SurfaceHolder holder = surfaceView.getHolder();
		if (hasSurface) {
			startPreview(holder);
		} else {
			// The surface does not exist yet; surfaceCreated starts the preview when it does.
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is removed before release so no frame reaches onPreviewFrame from a
			// released camera; camera is nulled so a later startPreview does nothing.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview(SurfaceHolder holder) {
		// surfaceCreated can arrive after onPause has released the camera, or after onResume
		// failed to open it.
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/** Each NV21 preview frame is decoded on a worker thread, one at a time. */
	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		// An NV21 frame holds width*height luminance bytes followed by half as many chroma bytes;
		// for 640x480 that is 307200 + 153600 = 460800 bytes, and a buffer shorter than the 307200
		// luminance bytes is dropped.
		if (decoding || data == null || data.length < previewWidth * previewHeight) {
			return;
		}
		// Set before the thread starts and cleared only when a frame yields nothing, so after a
		// success no further frame is decoded.
		decoding = true;
		// Captured as finals so the worker keeps this frame's size even if a later onResume reads
		// a new one.
		final int width = previewWidth;
		final int height = previewHeight;
		new Thread(new Runnable() {

			@Override
			public void run() {
				Result result = null;
				try {
					// Only the luminance plane is read: the crop starts at 0,0, spans the whole
					// frame and is not mirrored.
					PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width,
							height, 0, 0, width, height, false);
					// decodeWithState reuses the hints set in onCreate instead of setting them on
					// each call.
					result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
				} catch (Exception e) {
					// No code in this frame.
				} finally {
					// reset runs whether the decode succeeded or threw, leaving the reader ready
					// for the next frame.
					reader.reset();
				}
				if (result == null) {
					// Only a frame without a code reopens the gate for the next frame.
					decoding = false;
					return;
				}
				final String text = result.getText();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The activity may already be finishing, for example from the cancel
						// button; the found text is then dropped so it does not replace
						// RESULT_CANCELED.
						if (isFinishing()) {
							return;
						}
						Intent intent = new Intent();
						intent.putExtra("result", text);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		}).start();
	}
}
