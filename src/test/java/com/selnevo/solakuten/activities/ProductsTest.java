/*
 * Covers the product screen that opens for a scanned reader id. It checks that products are listed
 * and a tap starts one and charges the balance, that a reader with one product starts only once
 * across a restart, and the unknown-reader alert. It also checks the dialogs offered when the
 * balance is too low or the number has no account. scanned logs in before opening the screen, so
 * every request it makes carries that number.
 */
package com.selnevo.solakuten.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class ProductsTest extends StandInTest {

	/**
	 * The reader id travels as the ID extra, which is what the screen reads to scan the reader.
	 */
	private Products scanned(String number, String readerId) {
		logIn(number);
		return open(Products.class, new Intent().putExtra("ID", readerId));
	}

	@Test
	public void aReadersProductsAreListedAndATapStartsIt() throws Exception {
		Products screen = scanned(ANNA, "1001");
		assertEquals("Sunbed 1", screen.getSupportActionBar().getTitle().toString());
		ListView list = screen.findViewById(R.id.lvReaders);
		assertEquals(Arrays.asList("Sunbed 10 min", "Sunbed 20 min"), rows(list, R.id.product));

		tap(list, 1);
		// The start request names the number, the reader as device, and the quantity and extra of
		// the tapped product.
		assertTrue(requestsFor("startreader").get(0).endsWith("&mobile=" + ANNA + "&device=1001&quantity=110&extra=0"));
		// 95 kr drawn leaving 155 means wallet 1 held 250 before; the balance stored by the
		// backend must match the text.
		assertEquals("Sunbed 20 min started|95 kr was drawn, 155 kr is left.", alertText());
		assertEquals(155, balance(ANNA, 1));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(".activities.MainActivity", nextScreen(screen));
	}

	@Test
	public void aSingleProductStartsAtOnceAndOnlyOnce() {
		logIn(ANNA);
		// The activity is built by hand rather than with open, so the controller is kept for the
		// lifecycle calls below.
		ActivityController<Products> screen = Robolectric.buildActivity(Products.class, new Intent().putExtra("ID", "1002")).setup();
		idle();
		assertEquals(1, requestsFor("startreader").size());
		assertEquals("Busy|Sunbed 2 is busy. Please choose another.", alertText());

		// Stopping and restarting scans the reader a second time, but the single product must not
		// be started again.
		screen.pause().stop().restart().start().resume();
		idle();
		assertEquals(2, requestsFor("scanreader").size());
		assertEquals(1, requestsFor("startreader").size());
	}

	@Test
	public void anUnknownReaderShowsItsMessage() {
		Products screen = scanned(ANNA, "9999");
		assertEquals("Unknown code|The code 9999 belongs to no sunbed.", alertText());
		assertEquals(0, requestsFor("startreader").size());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(".activities.MainActivity", nextScreen(screen));
	}

	@Test
	public void tooLowABalanceOffersToBuyBalance() throws Exception {
		// Lowers wallet 1 of the first account, the one read as ANNA's balance, to 10 kr so the
		// first product cannot be paid for.
		backend.data().getJSONArray("accounts").getJSONObject(0).getJSONObject("Balances").put("1", 10);
		Products screen = scanned(ANNA, "1001");
		tap((ListView) screen.findViewById(R.id.lvReaders), 0);

		Dialog dialog = latestDialog();
		// The first button is hidden for a logged-in user; only buying balance and paying with
		// Swish are offered.
		assertEquals(View.GONE, dialog.findViewById(R.id.bOne).getVisibility());
		assertEquals("Buy balance\nfrom 100 kr", ((Button) dialog.findViewById(R.id.bTwo)).getText().toString());
		assertEquals("Pay with Swish", ((Button) dialog.findViewById(R.id.bThree)).getText().toString());
		dialog.findViewById(R.id.bTwo).performClick();
		assertEquals(".activities.Balance", nextScreen(screen));
		// Choosing an option must also dismiss the dialog.
		assertEquals(false, dialog.isShowing());
	}

	@Test
	public void aStrangerIsOfferedToLogInWhichOpensTheLoginPage() {
		open(MainActivity.class);
		// This number has no account, so the tap offers logging in or creating an account instead
		// of starting.
		Products screen = scanned("46700000000", "1001");
		tap((ListView) screen.findViewById(R.id.lvReaders), 0);

		Dialog dialog = latestDialog();
		assertEquals("Log in", ((Button) dialog.findViewById(R.id.bOne)).getText().toString());
		assertEquals("Create account\nand start at once", ((Button) dialog.findViewById(R.id.bTwo)).getText().toString());
		dialog.findViewById(R.id.bOne).performClick();
		Intent login = nextStarted(screen);
		// The app-internal login address is handed to DisplayUrl, which must load the site's login
		// page over https.
		assertEquals("APP:///Login/", login.getStringExtra("url"));

		DisplayUrl page = open(DisplayUrl.class, login);
		assertEquals("https://localhost/mobile-page/login/", shadowOf((WebView) page.findViewById(R.id.wvPage)).getLastLoadedUrl());
	}
}
