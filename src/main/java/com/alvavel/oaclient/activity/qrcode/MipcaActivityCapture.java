package com.alvavel.oaclient.activity.qrcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.base.BaseActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 扫一扫: shows the camera preview and decodes its frames until a code is read, then returns the
 * text to the caller with RESULT_OK under the extra "result". Frames are taken one at a time
 * (one-shot preview callback) and decoded on a worker thread; a frame without a code asks for the
 * next one.
 */
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private static final int REQUEST_CAMERA_PERMISSION = 1;
	private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

	private SurfaceView surfaceView;
	private boolean hasSurface = false;
	private Camera camera;
	private boolean useAutoFocus = false;

	private final MultiFormatReader multiFormatReader = new MultiFormatReader();
	private HandlerThread decodeThread;
	private Handler decodeHandler;

	/**
	 * Main-thread handler: decode results and the auto-focus cycle. The message codes are ids of
	 * R.id (decode, decode_succeeded, decode_failed, auto_focus).
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.decode_succeeded) {
				handleDecode((String) msg.obj);
			} else if (msg.what == R.id.decode_failed) {
				requestPreviewFrame();
			} else if (msg.what == R.id.auto_focus) {
				requestAutoFocus();
			}
		}
	};

	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			handler.sendEmptyMessageDelayed(R.id.auto_focus, AUTO_FOCUS_INTERVAL_MS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE,
				BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
				BarcodeFormat.CODE_39, BarcodeFormat.CODE_128));
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		multiFormatReader.setHints(hints);
	}

	@Override
	public View getView() {
		View view = LayoutInflater.from(this).inflate(R.layout.activity_capture, null);
		surfaceView = (SurfaceView) view.findViewById(R.id.preview_view);
		return view;
	}

	@Override
	protected void onResume() {
		super.onResume();
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					String text = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
					if (text != null) {
						handler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
					} else {
						handler.sendEmptyMessage(R.id.decode_failed);
					}
				}
			}
		};
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			openCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		handler.removeCallbacksAndMessages(null);
		closeCamera();
		decodeThread.quit();
		decodeThread = null;
		decodeHandler = null;
		if (!hasSurface) {
			surfaceView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * Opens the back camera on the preview surface and starts taking frames. Without the camera
	 * permission it is asked for first.
	 */
	private void openCamera(SurfaceHolder holder) {
		if (camera != null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
					REQUEST_CAMERA_PERMISSION);
			return;
		}
		try {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no back camera");
			}
			camera.setPreviewDisplay(holder);
			camera.setDisplayOrientation(getDisplayOrientation());
			Camera.Parameters parameters = camera.getParameters();
			useAutoFocus = false;
			if (parameters.getSupportedFocusModes() != null) {
				if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					camera.setParameters(parameters);
				} else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					useAutoFocus = true;
				}
			}
			camera.startPreview();
			requestPreviewFrame();
			requestAutoFocus();
		} catch (IOException e) {
			cameraError();
		} catch (RuntimeException e) {
			// Camera.open throws when the camera is in use or cannot be reached.
			cameraError();
		}
	}

	private void cameraError() {
		closeCamera();
		ToastUtil.showShortMessage(this, "无法打开相机");
		finish();
	}

	/**
	 * The back camera's mounting angle, which in this portrait screen is the rotation the preview
	 * needs; 90 when the camera does not say.
	 */
	private int getDisplayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return info.orientation;
			}
		}
		return 90;
	}

	private void closeCamera() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void requestPreviewFrame() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(this);
		}
	}

	private void requestAutoFocus() {
		if (camera != null && useAutoFocus) {
			try {
				camera.autoFocus(autoFocusCallback);
			} catch (RuntimeException e) {
				// A failed focus request is tried again after the interval.
				handler.sendEmptyMessageDelayed(R.id.auto_focus, AUTO_FOCUS_INTERVAL_MS);
			}
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (decodeHandler == null || data == null) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		decodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
	}

	/**
	 * Decodes one preview frame (NV21: the luminance plane comes first). Returns the text of the
	 * code, or null when the frame holds none.
	 */
	private String decode(byte[] data, int width, int height) {
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
					width, height, false);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			Result rawResult = multiFormatReader.decodeWithState(bitmap);
			return rawResult.getText();
		} catch (ReaderException re) {
			return null;
		} catch (IllegalArgumentException e) {
			// The frame is smaller than the preview size says.
			return null;
		} finally {
			multiFormatReader.reset();
		}
	}

	/**
	 * Returns the scanned text to the caller; an empty code is not an answer, so scanning goes on.
	 */
	private void handleDecode(String resultString) {
		if (resultString == null || resultString.trim().equals("")) {
			ToastUtil.showShortMessage(this, "扫描失败!");
			requestPreviewFrame();
			return;
		}
		Intent resultIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("result", resultString);
		resultIntent.putExtras(bundle);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CAMERA_PERMISSION) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (hasSurface) {
					openCamera(surfaceView.getHolder());
				}
			} else {
				ToastUtil.showShortMessage(this, "没有相机权限，无法扫描");
				finish();
			}
		}
	}
}
