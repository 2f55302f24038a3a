/*
 * Drives the facility finder from the start menu and checks the list order, the nearby query, the
 * map link a tap opens, the jump straight to the map when one facility is left, the
 * denied-permission path and a screen destroyed mid-search. findUs is the shared entry point: it
 * taps the "Find us" row by its text and asserts that the started intent targets NearMe before
 * opening it. Position and backend data are set before findUs, because the screen searches as soon
 * as it opens.
 */
package com.selnevo.solakuten.activities;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.StandInTest;

import org.json.JSONArray;
import org.junit.Test;

import java.util.Arrays;

public class NearMeTest extends StandInTest {

	/** Taps "Find us" on the start screen and opens the screen it starts. */
	private NearMe findUs() {
		MainActivity start = open(MainActivity.class);
		ListView menu = start.findViewById(R.id.startMenuList);
		// The row is found by its label, so reordering the start menu does not break the test.
		tap(menu, rows(menu, R.id.product).indexOf("Find us"));
		Intent nearMe = nextStarted(start);
		assertEquals(NearMe.class.getName(), nearMe.getComponent().getClassName());
		return open(NearMe.class, nearMe);
	}

	@Test
	public void facilitiesAreListedNearestFirstAndATapOpensTheMap() {
		standAt(59.3600, 18.0010);
		NearMe screen = findUs();
		ListView list = screen.findViewById(R.id.lvReaders);

		assertEquals(Arrays.asList("Clean Car Wash Solna", "Sunny Studios City", "Sunny Studios South"), rows(list, R.id.studio));
		assertEquals("0.1 km", text(list, 0, R.id.distance));
		// Trailing zeros are dropped in the query, so 59.3600 is sent as 59.36 and 18.0010 as
		// 18.001.
		assertEquals(true, requestsFor("nearby").get(0).startsWith("/api/mobile.php?resource=nearby&gpslat=59.36&gpslong=18.001&"));

		tap(list, 1);
		Intent map = nextStarted(screen);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// Row 1 is Sunny Studios City, and its coordinates become the query of the map search
		// link.
		assertEquals("https://www.google.com/maps/search/?api=1&query=59.3326,18.0649", map.getDataString());
	}

	private void aSingleFacility() throws Exception {
		JSONArray studios = backend.data().getJSONArray("studios");
		// Removing index 2 before index 1 keeps index 1 pointing at the same studio, so only the
		// first studio is left.
		studios.remove(2);
		studios.remove(1);
		JSONArray readers = backend.data().getJSONArray("readers");
		// Walking backwards means a removal never shifts an entry that has not been checked yet;
		// only readers in group 11 stay.
		for (int i = readers.length() - 1; i >= 0; i--)
			if (readers.getJSONObject(i).getInt("ReadergroupID") != 11)
				readers.remove(i);
	}

	@Test
	public void aSingleFacilityOpensTheMapAtOnce() throws Exception {
		aSingleFacility();
		standAt(59.3330, 18.0650);
		NearMe screen = findUs();

		// With one facility the screen skips the list and starts the map at once, with the
		// coordinates the list test opens for Sunny Studios City.
		assertEquals("https://www.google.com/maps/search/?api=1&query=59.3326,18.0649", nextStarted(screen).getDataString());
	}

	@Test
	public void aRefusedPermissionShowsTheDeniedMessage() {
		NearMe screen = findUs();
		// The denial is passed in directly under request code 1000, so no position is ever read
		// and no nearby request may go out.
		screen.onRequestPermissionsResult(1000, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("|Location permission is denied. Allow it in the app settings.", alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(".activities.MainActivity", nextScreen(screen));
		assertEquals(0, requestsFor("nearby").size());
	}

	@Test
	public void aScreenDestroyedWhileItSearchesShowsNothingAfterwards() throws Exception {
		aSingleFacility();
		standAt(59.3330, 18.0650);
		MainActivity start = open(MainActivity.class);
		ListView menu = start.findViewById(R.id.startMenuList);
		tap(menu, rows(menu, R.id.product).indexOf("Find us"));
		// The same single-facility setup opens the map at once in the test above; here destroying
		// the screen while it loads must leave nothing started.
		assertEquals(null, nextStarted(destroyedWhileLoading(NearMe.class, nextStarted(start))));
	}
}
