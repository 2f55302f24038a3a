/*
 * Lists the programs on DefaultEvent and checks that tapping one stores it as the account's
 * default and returns to the start screen. A failed update shows an alert instead.
 */
package com.selnevo.solakuten.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.StandInTest;

import org.junit.Test;

import java.util.Arrays;

public class DefaultEventTest extends StandInTest {

	private DefaultEvent programs(String number) {
		logIn(number);
		return open(DefaultEvent.class, new Intent().putExtra("title", "Default program"));
	}

	@Test
	public void theProgramsAreListedAndATapMakesOneTheDefault() throws Exception {
		DefaultEvent screen = programs(ANNA);
		ListView list = screen.findViewById(R.id.lvReaders);
		assertEquals(Arrays.asList("Sunbed 10 min", "Sunbed 20 min", "Sunbed 15 min"), rows(list, R.id.product));
		assertEquals("50.0 kr\n(Regular price60.0 kr)", text(list, 0, R.id.price));

		// Row 1, Sunbed 20 min, is program 502, which the Backend stores as DefaultEvent on the
		// first account.
		tap(list, 1);
		assertEquals(".activities.MainActivity", nextScreen(screen));
		assertEquals(502, backend.data().getJSONArray("accounts").getJSONObject(0).getInt("DefaultEvent"));
	}

	@Test
	public void aFailedUpdateSaysSo() {
		// This number is not ANNA's, and for it the update is expected to fail.
		DefaultEvent screen = programs("46700000000");
		tap((ListView) screen.findViewById(R.id.lvReaders), 0);
		assertEquals(screen.getString(R.string.technicalDifficulties) + "|" + screen.getString(R.string.updateEventFailed), alertText());
	}
}
