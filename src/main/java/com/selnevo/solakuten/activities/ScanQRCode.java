/*
 * Drives the old Camera API by hand. onCreate asks for the permission and onResume opens the
 * camera once it is granted. The preview starts once both the camera and a valid surface exist,
 * whichever comes second. Each frame goes to onPreviewFrame through the shared camera field.
 * onPause and a successful decode release the camera and null that field, so any late frame
 * returns early.
 */
package com.selnevo.solakuten.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.selnevo.solakuten.R;

import java.io.IOException;

/**
 * Shows the camera preview and decodes each frame as a QR code. The first code found is
 * returned with RESULT_OK: a web address as Type 8 with Url, UrlDisplayValue, UrlRawValue and
 * Url_Title, anything else as Type 7 with Text. Without the camera permission the screen ends
 * with RESULT_CANCELED.
 */
public class ScanQRCode extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Values put in the Type extra of the result intent.
	 */
	static final int TYPE_TEXT = 7;
	static final int TYPE_URL = 8;
	private static final int CAMERA_REQUEST_CODE = 58;

	private Camera camera;
	private SurfaceHolder holder;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_qr_code);

		holder = ((SurfaceView) findViewById(R.id.svPreview)).getHolder();
		holder.addCallback(this);

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			openCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode != CAMERA_REQUEST_CODE)
			return;

		// An empty grantResults, as when the request is interrupted, counts as a refusal and ends
		// the screen.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void openCamera() {
		// Both onResume and the permission callback can call this. The null check stops a second
		// Camera.open on the camera this screen already holds.
		if (camera != null)
			return;

		try {
			// Camera.open returns null when there is no back-facing camera and throws when the
			// camera is busy. Either way the scan is cancelled below.
			camera = Camera.open();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		if (camera == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		camera.setPreviewCallback(this);
		// If the surface is not ready yet, surfaceCreated starts the preview later.
		if (holder.getSurface() != null && holder.getSurface().isValid())
			startPreview();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is cleared before release, so no frame reaches a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
		// Only the preview stops here. The camera is kept until onPause releases it.
		if (camera != null)
			camera.stopPreview();
	}

	/**
	 * Decodes one preview frame (NV21, whose first width*height bytes are the luminance). A
	 * frame without a readable code is skipped.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (camera == null || data == null)
			return;

		// The luminance source covers the whole preview, e.g. 640x480, with no crop and no
		// mirroring. It reads the Y plane at the start of the NV21 array.
		Camera.Size size = camera.getParameters().getPreviewSize();
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
		} catch (ReaderException e) {
			return;
		} finally {
			// Runs after every attempt, found or not, before the reader sees the next frame.
			reader.reset();
		}

		Intent scanResult = new Intent();
		ParsedResult parsed = ResultParser.parseResult(result);
		// A code holding a web address comes back as Type 8 with its parts. Plain text, or any
		// other parsed kind, comes back as Type 7 with the raw text.
		if (parsed.getType() == ParsedResultType.URI) {
			URIParsedResult uri = (URIParsedResult) parsed;
			scanResult.putExtra("Type", TYPE_URL);
			scanResult.putExtra("Url", uri.getURI());
			scanResult.putExtra("UrlDisplayValue", uri.getDisplayResult());
			scanResult.putExtra("UrlRawValue", result.getText());
			scanResult.putExtra("Url_Title", uri.getTitle());
		} else {
			scanResult.putExtra("Type", TYPE_TEXT);
			scanResult.putExtra("Text", result.getText());
		}

		// Releasing first stops further frames, so only one result is set before finish.
		releaseCamera();
		setResult(RESULT_OK, scanResult);
		finish();
	}
}
