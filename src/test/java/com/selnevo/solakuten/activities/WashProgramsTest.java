/*
 * Exercises the wash program list: prices as shown, the visitor's login link, the order-reference
 * dialog, direct start with a balance charge, and starting by scanning either a device code or a
 * page address. washPrograms logs in with the number given and opens the list under a title extra.
 * Switches in the backend's wash object must be set before that call, since they decide what a tap
 * leads to.
 */
package com.selnevo.solakuten.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.StandInTest;

import org.junit.Test;

public class WashProgramsTest extends StandInTest {

	private WashPrograms washPrograms(String number) {
		logIn(number);
		return open(WashPrograms.class, new Intent().putExtra("title", "Wash programs"));
	}

	private static ListView list(WashPrograms screen) {
		return screen.findViewById(R.id.lvReaders);
	}

	@Test
	public void programsAreListedWithTheirPrices() {
		ListView list = list(washPrograms(ANNA));

		assertEquals("Basic wash", text(list, 0, R.id.tvWashProgramName));
		// Basic wash shows the member price on the left and the regular price on the right.
		assertEquals("Your price 99 kr", text(list, 0, R.id.tvWashProgramPriceLeft));
		assertEquals("(Regular price 129kr)", text(list, 0, R.id.tvWashProgramPriceRight));
		assertEquals("Premium wash", text(list, 1, R.id.tvWashProgramName));
		// Premium wash shows its plain price on the left.
		assertEquals("199 kr", text(list, 1, R.id.tvWashProgramPriceLeft));
	}

	@Test
	public void aVisitorIsOfferedTheLoginPageOverHttps() {
		// The stored login path is relative; the screen must prefix it with https and the host.
		prefs().edit().putString("LoginUrl", "/mobile-page/login/").commit();
		WashPrograms screen = washPrograms("");
		tap(list(screen), 0);
		// For a visitor the tap offers the login page on the negative button.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("https://localhost/mobile-page/login/", nextStarted(screen).getStringExtra("url"));
	}

	@Test
	public void theOrderReferenceChosenIsSentWithTheProgram() throws Exception {
		// Turning on AppWashProgramsOrderRef makes a tap ask for an order reference first.
		backend.data().getJSONObject("wash").put("AppWashProgramsOrderRef", 1);
		WashPrograms screen = washPrograms(ANNA);
		tap(list(screen), 0);

		Dialog dialog = latestDialog();
		assertEquals("Order reference", ((TextView) dialog.findViewById(R.id.OrderReferenceDialogTitle)).getText().toString());
		Spinner customers = dialog.findViewById(R.id.OrderReferenceDialogSpinner);
		assertEquals(2, customers.getAdapter().getCount());
		customers.setSelection(1);
		// Idling lets the spinner selection be handled before the button is clicked.
		idle();
		dialog.findViewById(R.id.OrderReferenceDialogButton).performClick();
		idle();

		// The chosen reference leads to an update event request that ends with the event, json and
		// hexcode parameters.
		assertTrue(requestsFor("updateevent").get(0).endsWith("&event=601&json=true&hexcode=A1B2C3"));
		assertEquals("|Scan the QR code on the wash bay now?", alertText());
	}

	@Test
	public void startingDirectlyChargesTheBalance() throws Exception {
		// With AppWashProgramsStartDirectly on, a tap asks for confirmation to debit the account
		// instead of asking for a scan.
		backend.data().getJSONObject("wash").put("AppWashProgramsStartDirectly", 1);
		WashPrograms screen = washPrograms(ANNA);
		tap(list(screen), 0);
		assertEquals(screen.getString(R.string.in_place) + "|" + screen.getString(R.string.debit_your_account), alertText());

		press(DialogInterface.BUTTON_POSITIVE);
		// 99 kr drawn from the 300 in wallet 2 leaves 201.
		assertEquals("Basic wash started|99 kr was drawn, 201 kr is left.", alertText());
		assertEquals(201, balance(ANNA, 2));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(".activities.MainActivity", nextScreen(screen));
	}

	@Test
	public void aScannedCodeStartsTheWashAndAScannedPageOpens() throws Exception {
		WashPrograms screen = washPrograms(ANNA);
		tap(list(screen), 1);
		press(DialogInterface.BUTTON_POSITIVE);
		// A plain number is taken as a device id and started with startreader; 199 kr from 300
		// leaves 101.
		scan(screen, "2100");

		assertTrue(requestsFor("startreader").get(0).endsWith("resource=startreader&mobile=" + ANNA + "&device=2100"));
		assertEquals("Premium wash started|199 kr was drawn, 101 kr is left.", alertText());

		tap(list(screen), 0);
		press(DialogInterface.BUTTON_POSITIVE);
		// A scanned page address is opened in DisplayUrl instead of starting a reader.
		scan(screen, "http://localhost/mobile-page/bay/2100/");
		Intent page = nextStarted(screen);
		assertEquals(DisplayUrl.class.getName(), page.getComponent().getClassName());
		assertEquals("http://localhost/mobile-page/bay/2100/", page.getStringExtra("url"));
	}
}
