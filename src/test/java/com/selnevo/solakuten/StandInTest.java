package com.selnevo.solakuten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selnevo.solakuten.activities.ScanQRCode;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.Backend;

/**
 * Runs each test against a fresh backend stand-in, with the app's AsyncTasks run in place so
 * that a test only has to let the main looper run to see their results.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

	protected static final String ANNA = "46701234567";
	protected static final String ADMIN = "46709876543";
	protected static final String LISA = "46705550000";

	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		backend = Backend.start();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	protected static SharedPreferences prefs() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getSharedPreferences("com.selnevo.solakuten.save", Context.MODE_PRIVATE);
	}

	protected static void logIn(String number) {
		prefs().edit().putString("number", number).commit();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the app's AsyncTasks on a worker thread, as Android does. */
	protected static void runTasksOnWorkerThread() {
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Lets the main looper run until a new dialog shows, for at most five seconds. */
	protected static void waitForDialog() throws InterruptedException {
		Dialog before = latestDialog();
		for (int i = 0; i < 100 && latestDialog() == before; i++) {
			Thread.sleep(50);
			idle();
		}
	}

	/** Opens a screen and destroys it, as a rotation does, before its loads finish; then runs them. */
	protected static <T extends Activity> T destroyedWhileLoading(Class<T> screen, Intent intent) {
		List<Runnable> pending = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		controller.pause().stop().destroy();
		while (!pending.isEmpty()) {
			pending.remove(0).run();
			idle();
		}
		return controller.get();
	}

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	protected static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent());
	}

	/** The text of each row that the list's adapter draws. */
	public static List<String> rows(ListView list, int textViewId) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(text(list, i, textViewId));
		return rows;
	}

	public static String text(ListView list, int position, int textViewId) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(textViewId)).getText().toString();
	}

	protected static void tap(ListView list, int position) {
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		idle();
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Title and message of the latest alert dialog, either kind, as "title|message". */
	protected static String alertText() {
		Dialog dialog = latestDialog();
		if (dialog instanceof android.app.AlertDialog)
			return shadowOf((android.app.AlertDialog) dialog).getTitle() + "|" + shadowOf((android.app.AlertDialog) dialog).getMessage();
		TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
		TextView message = dialog.findViewById(android.R.id.message);
		return (title == null ? "" : title.getText()) + "|" + (message == null ? "" : message.getText());
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the latest alert dialog, either kind. */
	protected static void press(int whichButton) {
		Dialog dialog = latestDialog();
		if (dialog instanceof android.app.AlertDialog)
			((android.app.AlertDialog) dialog).getButton(whichButton).performClick();
		else
			((androidx.appcompat.app.AlertDialog) dialog).getButton(whichButton).performClick();
		idle();
	}

	/**
	 * Runs the scanner that the caller started: the camera is allowed, a preview frame holding
	 * a QR code of text reaches it, and its result goes back to the caller.
	 */
	protected static ScanQRCode scan(Activity caller, String text) throws Exception {
		Intent started = nextStarted(caller);
		assertEquals(ScanQRCode.class.getName(), started.getComponent().getClassName());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ScanQRCode scanner = Robolectric.buildActivity(ScanQRCode.class, started).setup().get();

		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		shadowOf(camera).invokePreviewCallback(frame(text, 640, 480));
		assertTrue(scanner.isFinishing());
		shadowOf(caller).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		idle();
		return scanner;
	}

	/** A camera frame (NV21) with a QR code of text in its middle on white. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++)
			for (int x = 0; x < code.getWidth(); x++)
				if (code.get(x, y))
					frame[(top + y) * width + left + x] = 0;
		return frame;
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String nextScreen(Activity activity) {
		Intent next = nextStarted(activity);
		return next == null ? null : next.getComponent().getShortClassName();
	}

	/** Gives the app the location permission and puts the device at a GPS fix. */
	protected static void standAt(double latitude, double longitude) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		moveTo(latitude, longitude);
	}

	/** A new GPS fix, as the device's location service reports one. */
	protected static void moveTo(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		idle();
	}

	/** An account's balance at a supplier in the stand-in's model. */
	protected int balance(String number, int supplier) throws Exception {
		JSONArray accounts = backend.data().getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++)
			if (accounts.getJSONObject(i).getString("Number").equals(number))
				return accounts.getJSONObject(i).getJSONObject("Balances").optInt(String.valueOf(supplier));
		throw new AssertionError("no account " + number);
	}

	/** The requests to one resource, as path?query. */
	protected List<String> requestsFor(String resource) {
		List<String> matching = new ArrayList<>();
		for (String request : backend.requests())
			if (request.contains("resource=" + resource + "&") || request.endsWith("resource=" + resource))
				matching.add(request);
		return matching;
	}
}
