/*
 * Follows a car-wash bay from start to finish: confirming the bay, the status dialog and the
 * charge made at start, the busy flag in the backend data, the timed status update, and the
 * summary shown after finishing. bays logs in and opens the list, startBay1 confirms the first
 * bay, and statusRows reads whichever dialog is newest.
 */
package com.selnevo.solakuten.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.StandInTest;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectBayTest extends StandInTest {

	private SelectBay bays() {
		logIn(ANNA);
		return open(SelectBay.class);
	}

	/** The rows of the status dialog, each as its texts joined by a space. */
	private static List<String> statusRows() {
		ListView status = latestDialog().findViewById(R.id.lvStatus);
		List<String> rows = new ArrayList<>();
		// Rows built as a bare TextView are taken whole; any other row is read as a left and a
		// right text joined by a space.
		for (int i = 0; i < status.getAdapter().getCount(); i++) {
			View row = status.getAdapter().getView(i, null, status);
			if (row instanceof TextView) {
				rows.add(((TextView) row).getText().toString());
				continue;
			}
			rows.add(((TextView) row.findViewById(R.id.tvLeftText)).getText() + " " + ((TextView) row.findViewById(R.id.tvRightText)).getText());
		}
		return rows;
	}

	private SelectBay startBay1() {
		SelectBay screen = bays();
		tap((ListView) screen.findViewById(R.id.lvReaders), 0);
		// Tapping the first bay asks whether the user is at Bay 1, and the positive answer starts
		// it.
		assertEquals(screen.getString(R.string.areYouAt) + " Bay 1?|" + screen.getString(R.string.debitingStarts), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		return screen;
	}

	@Test
	public void aFreeBayStartsAndChargesTheBalance() throws Exception {
		SelectBay screen = startBay1();

		List<String> rows = statusRows();
		assertEquals(3, rows.size());
		assertEquals("Bay 1", rows.get(0));
		assertEquals(true, rows.get(1).startsWith(screen.getString(R.string.bayActivated) + " "));
		// The status shows 300 kr at start while wallet 2 already holds 260, so 40 kr is drawn as
		// soon as the bay starts.
		assertEquals(screen.getString(R.string.select_bay_balance_at_start) + " 300 kr", rows.get(2));
		assertEquals(260, balance(ANNA, 2));
		// Reader 3 in the backend data is Bay 1, which must now be marked busy.
		assertEquals(true, backend.data().getJSONArray("readers").getJSONObject(3).getBoolean("Busy"));
	}

	@Test
	public void aBusyBayIsNotStarted() {
		SelectBay screen = bays();
		// Row 1 is a bay that is already busy, so only the busy alert appears and no start request
		// is sent.
		tap((ListView) screen.findViewById(R.id.lvReaders), 1);
		assertEquals("|" + screen.getString(R.string.equipmentBusy), alertText());
		assertEquals(0, requestsFor("startreader").size());
	}

	@Test
	public void theStatusIsFollowedAndFinishingShowsWhatWasUsed() throws Exception {
		SelectBay screen = startBay1();

		// Advancing the main looper's clock by 300 seconds lets the screen's timed status check
		// run; exactly one update request is expected in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
		assertEquals(1, requestsFor("updatebaystatus").size());
		assertEquals(true, statusRows().get(statusRows().size() - 1).startsWith("Status: 0 " + screen.getString(R.string.minutes)));

		Dialog status = latestDialog();
		status.findViewById(R.id.bFinish).performClick();
		idle();
		// After finishing, the last two rows show 40 kr consumed and a new balance of 260,
		// matching the 300 shown at start.
		assertEquals(Arrays.asList(screen.getString(R.string.consumed) + " 40 kr", screen.getString(R.string.newBalance) + " 260 kr"),
				statusRows().subList(statusRows().size() - 2, statusRows().size()));
		// Once finished, the finish button is hidden and the bay is freed in the backend data.
		assertEquals(View.GONE, latestDialog().findViewById(R.id.bFinish).getVisibility());
		assertEquals(false, backend.data().getJSONArray("readers").getJSONObject(3).getBoolean("Busy"));

		latestDialog().findViewById(R.id.bOk).performClick();
		assertEquals(".activities.MainActivity", nextScreen(screen));
	}
}
