/*
 * Covers starting by position from the start menu. It checks which facility a fix falls in and
 * where the user is sent next, either the scanner or a reader-list page. It also checks the
 * re-search on a fresh fix, the refusal when every fix is too far, and the permission flow with
 * its rationale and the stop after a denial. startByPosition logs in and taps the menu row, so any
 * position must be set before it is called.
 */
package com.selnevo.solakuten.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.StandInTest;

import org.junit.Test;

public class StartWithGpsTest extends StandInTest {

	private MainActivity startByPosition() {
		logIn(ANNA);
		MainActivity start = open(MainActivity.class);
		ListView menu = start.findViewById(R.id.startMenuList);
		tap(menu, rows(menu, R.id.product).indexOf("Start by position"));
		return start;
	}

	@Test
	public void closeToAFacilityThatScansTheCodeOpensTheScanner() throws Exception {
		standAt(59.3327, 18.0650);
		MainActivity start = startByPosition();

		// The first search uses the last known position and marks it with currentlocation=0.
		assertTrue(requestsFor("nearby").get(0).contains("&currentlocation=0&"));
		assertEquals("|You are at Sunny Studios City. Scan the code on the sunbed.", alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		// After the alert, the scanner runs and the scanned reader id is passed on as the ID
		// extra.
		scan(start, "1001");
		assertEquals("1001", nextStarted(start).getStringExtra("ID"));
	}

	@Test
	public void closeToAFacilityWithAReaderListOpensIt() {
		standAt(59.3151, 18.0721);
		MainActivity start = startByPosition();

		assertEquals("|You are at Sunny Studios South. Choose your sunbed.", alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent list = nextStarted(start);
		assertEquals(DisplayUrl.class.getName(), list.getComponent().getClassName());
		// Sunny Studios South works from a reader list, so the user is sent to that list for
		// readergroup 12, with the number and a locked flag in the path.
		assertEquals("https://localhost/mobile-page/reader-list/readergroup/12/mobile/" + ANNA + "/locked/1/", list.getStringExtra("url"));
	}

	@Test
	public void tooFarEvenAtAFreshFixIsRefused() {
		standAt(57.7089, 11.9746);
		MainActivity start = startByPosition();
		assertEquals(1, requestsFor("nearby").size());

		// A new fix sends a second search flagged currentlocation=1; trailing zeros are dropped,
		// so 57.7090 goes as 57.709 and 11.9750 as 11.975.
		moveTo(57.7090, 11.9750);
		assertTrue(requestsFor("nearby").get(1).contains("&gpslat=57.709&gpslong=11.975&mobile=" + ANNA + "&source=startmenu&currentlocation=1&"));
		assertEquals("|You are not close enough to any of our facilities.", alertText());
	}

	@Test
	public void aFreshFixInRangeAfterAnOldOneFarAwayIsAccepted() {
		standAt(57.7089, 11.9746);
		startByPosition();
		// A far first fix must not block a later fix that lands at Sunny Studios City.
		moveTo(59.3327, 18.0650);
		assertEquals("|You are at Sunny Studios City. Scan the code on the sunbed.", alertText());
	}

	@Test
	public void onceRefusedThePermissionIsNotAskedForAgain() {
		MainActivity start = startByPosition();
		// Pressing the rationale's button asks for the permission; the denial is then passed in
		// under request code 57.
		press(DialogInterface.BUTTON_POSITIVE);
		start.onRequestPermissionsResult(57, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
		idle();
		assertEquals("|Location permission denied", alertText());

		ListView menu = start.findViewById(R.id.startMenuList);
		tap(menu, rows(menu, R.id.product).indexOf("Start by position"));
		// The second tap does not ask again but points to the app settings, and no search is made.
		assertEquals("|Location permission is denied. Allow it in the app settings.", alertText());
		assertEquals(0, requestsFor("nearby").size());
	}

	@Test
	public void withoutPermissionTheReasonIsExplainedBeforeAsking() {
		MainActivity start = startByPosition();
		assertEquals("|The app uses your position to find the facility you are at.", alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, org.robolectric.Shadows.shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);

		// The position is set before the grant, so the search that follows the grant finds Sunny
		// Studios City.
		standAt(59.3327, 18.0650);
		start.onRequestPermissionsResult(57, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
		idle();
		assertEquals("|You are at Sunny Studios City. Scan the code on the sunbed.", alertText());
	}
}
