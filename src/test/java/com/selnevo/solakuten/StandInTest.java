package com.selnevo.solakuten;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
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

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	protected static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent());
	}

	/** The text of each row that the list's adapter draws. */
	protected static List<String> rows(ListView list, int textViewId) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(text(list, i, textViewId));
		return rows;
	}

	protected static String text(ListView list, int position, int textViewId) {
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

	/** Title and message of the latest android.app.AlertDialog. */
	protected static String alertText() {
		android.app.AlertDialog dialog = (android.app.AlertDialog) latestDialog();
		return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
	}

	protected static void press(int whichButton) {
		((android.app.AlertDialog) latestDialog()).getButton(whichButton).performClick();
		idle();
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String nextScreen(Activity activity) {
		Intent next = nextStarted(activity);
		return next == null ? null : next.getComponent().getShortClassName();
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
