/*
 * Checks three account screens for a logged-in user against the Backend's data: the subscription
 * supplier list, the account overview and remote control. Each test logs in, opens the screen and
 * reads its list rows by view id. It then taps rows and inspects the Intent started, the latest
 * toast, the alert text, or the requests and stored data the Backend recorded.
 */
package com.selnevo.solakuten.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.StandInTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class AccountScreensTest extends StandInTest {

	@Test
	public void abmOpensTheSuppliersSubscriptionPage() {
		logIn(ANNA);
		RegularSuppliersAbm screen = open(RegularSuppliersAbm.class);
		ListView list = screen.findViewById(R.id.lvReaders);
		assertEquals(Arrays.asList("Sunny Studios", "Clean Car Wash"), rows(list, R.id.product));

		// Sunny Studios is supplier 1; its row hands DisplayUrl a subscription page, a back page
		// and balance event 921.
		tap(list, 0);
		Intent page = nextStarted(screen);
		assertEquals(DisplayUrl.class.getName(), page.getComponent().getClassName());
		assertEquals("http://localhost/mobile-page/abm/supplier/1/", page.getStringExtra("url"));
		assertEquals("http://localhost/mobile-page/ag/supplier/1/", page.getStringExtra("backUrl"));
		assertEquals(1, page.getIntExtra("supplierId", 0));
		assertEquals(921, page.getIntExtra("balanceEvent", 0));

		// Clean Car Wash's row has no page to open, so nothing starts and an informationMissing
		// toast shows instead.
		tap(list, 1);
		assertNull(nextStarted(screen));
		assertEquals(screen.getString(R.string.informationMissing), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myAccountShowsTheAccountOfTheStoredNumber() {
		logIn(ANNA);
		MyAccount screen = open(MyAccount.class, new Intent().putExtra("title", "My account"));
		assertEquals("My account", screen.getSupportActionBar().getTitle().toString());
		ListView list = screen.findViewById(R.id.lvReaders);

		// The first headline is the account holder's name, followed by one row per supplier, so
		// list row 1 holds Sunny Studios' 250 kr balance.
		assertEquals(Arrays.asList("Anna Svensson", "Sunny Studios", "Clean Car Wash"), rows(list, R.id.tvHeadline));
		assertEquals("Mobile: " + ANNA, text(list, 0, R.id.tvRow1));
		assertEquals("Balance: 250 kr", text(list, 1, R.id.tvRow1));
	}

	@Test
	public void aConfirmedRemoteCommandReachesTheServerAndItsMessageShows() throws Exception {
		logIn(ANNA);
		CtrlRemote screen = open(CtrlRemote.class, new Intent().putExtra("title", "Remote control"));
		ListView list = screen.findViewById(R.id.lvReaders);
		assertEquals(Arrays.asList("Garage door\nOpens the garage door", "Sauna\nTurns the sauna on"), rows(list, R.id.product));

		tap(list, 1);
		// alertText joins the dialog's title and message with a pipe, as the expected strings
		// show.
		assertEquals("Sauna|Turns the sauna on", alertText());
		press(DialogInterface.BUTTON_NEGATIVE);
		// There is still a single ctrlremote request, so the negative button sent no command.
		assertEquals(0, requestsFor("ctrlremote").size() - 1);

		tap(list, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		// The second request carries id=2 for the row at index 1, and the command count stored on
		// that entry of the first account rises to 1.
		assertEquals(true, requestsFor("ctrlremote").get(1).endsWith("&id=2"));
		assertEquals("Sauna|The command was sent to Sauna.", alertText());
		assertEquals(1, backend.data().getJSONArray("accounts").getJSONObject(0).getJSONArray("CtrlRemote").getJSONObject(1).getInt("Commands"));
	}
}
