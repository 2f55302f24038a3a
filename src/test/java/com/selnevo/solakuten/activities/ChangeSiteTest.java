/*
 * Types a site into ChangeSite, presses its button and checks when the site lands under site in
 * the com.selnevo.solakuten.save preferences. One address is stored at once and the start screen
 * opens. Another first raises an are_you_sure dialog and is stored only after its positive button.
 * The class runs under plain Robolectric rather than StandInTest.
 */
package com.selnevo.solakuten.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.selnevo.solakuten.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChangeSiteTest {

	/**
	 * Builds the activity through setup() so its views exist before the text is set and the click
	 * fires.
	 */
	private ChangeSite type(String site) {
		ChangeSite activity = Robolectric.buildActivity(ChangeSite.class,
				new Intent().putExtra("title", "Change site")).setup().get();
		((EditText) activity.findViewById(R.id.etNewSite)).setText(site);
		activity.findViewById(R.id.bChangeSite).performClick();
		return activity;
	}

	private String savedSite(ChangeSite activity) {
		SharedPreferences prefs = activity.getSharedPreferences("com.selnevo.solakuten.save", 0);
		// The "(none)" default tells an unset key apart from any saved value.
		return prefs.getString("site", "(none)");
	}

	@Test
	public void aProviderSiteIsSavedAtOnceAndTheStartOpens() {
		ChangeSite activity = type("solarium.provider.example");

		assertEquals("solarium.provider.example", savedSite(activity));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anotherSiteIsSavedOnlyWhenConfirmed() {
		ChangeSite activity = type("localhost:8080");

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.are_you_sure), shadowOf(dialog).getMessage().toString());
		// Before confirmation nothing is saved.
		assertEquals("(none)", savedSite(activity));

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so work posted by the button click runs before the preference is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("localhost:8080", savedSite(activity));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
