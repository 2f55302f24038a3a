/*
 * Walks the supplier lists: from a supplier to its studios and on to their beds, and the admin
 * lists from a supplier to its studios and a studio's readergroup. It also checks that the studio
 * list shows every studio when no supplier is given, and the alert that sends the user back to the
 * start screen when no suppliers exist. Each step opens the next screen from the intent the
 * previous screen started, so the extras are carried as the app sets them.
 */
package com.selnevo.solakuten.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.StandInTest;

import org.junit.Test;

import java.util.Arrays;

public class SupplierListsTest extends StandInTest {

	/**
	 * Every list screen here keeps its rows in the view with id lvReaders.
	 */
	private static ListView list(android.app.Activity screen) {
		return screen.findViewById(R.id.lvReaders);
	}

	@Test
	public void availableBedsLeadFromASupplierToItsStudiosToTheirBeds() {
		logIn(ANNA);
		RegularSuppliersAvailableBeds suppliers = open(RegularSuppliersAvailableBeds.class);
		assertEquals(Arrays.asList("Sunny Studios", "Clean Car Wash"), rows(list(suppliers), R.id.product));
		tap(list(suppliers), 0);
		Intent toStudios = nextStarted(suppliers);
		assertEquals(SupplierStudios.class.getName(), toStudios.getComponent().getClassName());
		// The tapped supplier's id, 1, is passed on as the supplier extra.
		assertEquals(1, toStudios.getIntExtra("supplier", 0));

		SupplierStudios studios = open(SupplierStudios.class, toStudios);
		assertEquals(Arrays.asList("Sunny Studios City", "Sunny Studios South"), rows(list(studios), R.id.product));
		tap(list(studios), 0);
		Intent toBeds = nextStarted(studios);
		assertEquals(SelectBay.class.getName(), toBeds.getComponent().getClassName());

		SelectBay beds = open(SelectBay.class, toBeds);
		assertEquals(Arrays.asList("Sunbed 1", "Sunbed 2"), rows(list(beds), R.id.product));
		assertEquals(1, requestsFor("rooms").size());
		// The beds come from a single rooms request for readergroup 11, the first studio of
		// supplier 1.
		assertEquals(true, requestsFor("rooms").get(0).contains("&readergroup=11&"));
	}

	@Test
	public void theAdminsListLeadsToASuppliersStudios() {
		logIn(ADMIN);
		SunbedSupplierList suppliers = open(SunbedSupplierList.class);
		// Row 1 is the second supplier, Clean Car Wash, whose only studio is Clean Car Wash Solna
		// with readergroup 21.
		tap(list(suppliers), 1);
		Intent toStudios = nextStarted(suppliers);
		assertEquals(SunbedStudioList.class.getName(), toStudios.getComponent().getClassName());

		SunbedStudioList studios = open(SunbedStudioList.class, toStudios);
		assertEquals(Arrays.asList("Clean Car Wash Solna"), rows(list(studios), R.id.product));
		tap(list(studios), 0);
		assertEquals(21, nextStarted(studios).getIntExtra("readergroup", 0));
	}

	@Test
	public void withoutASupplierEveryStudioIsListed() {
		logIn(ADMIN);
		// Opened with no supplier extra, the studio list shows all three studios in the backend
		// data.
		assertEquals(3, list(open(SunbedStudioList.class)).getAdapter().getCount());
	}

	@Test
	public void anEmptyListSendsTheUserBackToTheStart() throws Exception {
		// Replacing the supplier array with an empty one makes the list show its no-places alert.
		backend.data().put("suppliers", new org.json.JSONArray());
		SunbedSupplierList suppliers = open(SunbedSupplierList.class);
		assertEquals(suppliers.getString(R.string.NoPlacesFound) + "|" + suppliers.getString(R.string.NoPlaces), alertText());
		press(android.content.DialogInterface.BUTTON_POSITIVE);
		assertEquals(".activities.MainActivity", nextScreen(suppliers));
	}
}
