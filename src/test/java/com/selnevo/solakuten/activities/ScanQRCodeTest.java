/*
 * Checks the QR scanner's results: a URL and a plain text each come back in the shape the caller
 * expects, and refusing the camera ends the scan as cancelled. caller supplies an activity that
 * started the scanner for a result, so the result set by the scanner is recorded and can be read
 * through its shadow.
 */
package com.selnevo.solakuten.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.selnevo.solakuten.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScanQRCodeTest extends StandInTest {

	private Activity caller() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// Starting the scanner for a result with request code 1 gives it a caller to return its
		// result to.
		caller.startActivityForResult(new Intent(caller, ScanQRCode.class), 1);
		return caller;
	}

	@Test
	public void aUrlAndATextComeBackInTheirTwoShapes() throws Exception {
		ScanQRCode scanner = scan(caller(), "http://localhost/mobile-page/bay/2001/");
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		Intent url = shadowOf(scanner).getResultIntent();
		// A URL comes back as type 8, with the address repeated in Url, UrlRawValue and
		// UrlDisplayValue.
		assertEquals(8, url.getIntExtra("Type", 0));
		assertEquals("http://localhost/mobile-page/bay/2001/", url.getStringExtra("Url"));
		assertEquals("http://localhost/mobile-page/bay/2001/", url.getStringExtra("UrlRawValue"));
		assertEquals("http://localhost/mobile-page/bay/2001/", url.getStringExtra("UrlDisplayValue"));

		Intent text = shadowOf(scan(caller(), "1001")).getResultIntent();
		// Plain text comes back as type 7 with the content in Text alone.
		assertEquals(7, text.getIntExtra("Type", 0));
		assertEquals("1001", text.getStringExtra("Text"));
	}

	@Test
	public void aRefusedCameraEndsTheScanCancelled() {
		// Opened without a camera grant, the scanner asks for the camera permission as it sets up.
		ScanQRCode scanner = Robolectric.buildActivity(ScanQRCode.class).setup().get();
		assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);

		// A denial under request code 58 must finish the scanner with a cancelled result, so the
		// caller receives no code.
		scanner.onRequestPermissionsResult(58, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
	}
}
