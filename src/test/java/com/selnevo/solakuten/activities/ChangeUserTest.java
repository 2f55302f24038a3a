/*
 * Enters a number in ChangeUser and checks that it is saved under number and that the start screen
 * opens. It also checks that a number with a plus sign and spaces reaches the server exactly as
 * typed, changed only by URL encoding.
 */
package com.selnevo.solakuten.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.StandInTest;

import org.junit.Test;

public class ChangeUserTest extends StandInTest {

	private ChangeUser changeTo(String number) {
		ChangeUser activity = open(ChangeUser.class, new Intent().putExtra("title", "Change user"));
		((EditText) activity.findViewById(R.id.etNewUser)).setText(number);
		activity.findViewById(R.id.bChangeUser).performClick();
		// Drains the main looper so work started by the click completes before the assertions.
		idle();
		return activity;
	}

	@Test
	public void theNewNumberIsSavedAndTheStartOpens() {
		ChangeUser activity = changeTo("46701234567");
		// The label is expected to hold the current_user text and a single trailing space, with
		// nothing after it.
		assertEquals(activity.getString(R.string.current_user) + " ",
				((TextView) activity.findViewById(R.id.tvCurrentUser)).getText().toString());
		assertEquals("46701234567", activity.getSharedPreferences("com.selnevo.solakuten.save", 0).getString("number", ""));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNumberInInternationalFormReachesTheServerAsTyped() {
		changeTo("+46 70 123 45 67");
		// The logging request still carries the old, empty number; + becomes %2B and each space
		// becomes %20.
		assertEquals("/api/mobile.php?resource=simplelogging&mobile=&message=Changing_user_to_%2B46%2070%20123%2045%2067",
				requestsFor("simplelogging").get(0));

		// Opening the start screen afterwards sends the new number as mobile.
		open(MainActivity.class);
		assertTrue(requestsFor("startinformation").get(0).startsWith("/api/mobile.php?resource=startinformation&mobile=%2B46%2070%20123%2045%2067&"));
	}
}
