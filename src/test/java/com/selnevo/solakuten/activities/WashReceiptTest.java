/*
 * Follows a subscriber from the wash program list through the receipt screen to a started wash. It
 * checks the entry check request, the receipt message, the scan that starts the device and the
 * charge, and the return to the start screen.
 */
package com.selnevo.solakuten.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.StandInTest;

import org.junit.Test;

public class WashReceiptTest extends StandInTest {

	@Test
	public void aSubscriberChoosesAProgramThenScansToStartIt() throws Exception {
		// With QR scanning for UHF customers turned off and a subscription stored, a tap opens the
		// receipt screen instead of the usual dialog.
		backend.data().getJSONObject("wash").put("QrScanForUhfCustomersEnabled", false);
		logIn(LISA);
		prefs().edit().putString("subscription", "1").commit();
		WashPrograms programs = open(WashPrograms.class, new Intent().putExtra("title", "Wash programs"));
		tap((ListView) programs.findViewById(R.id.lvReaders), 0);

		Intent receiptIntent = nextStarted(programs);
		assertEquals(WashReceipt.class.getName(), receiptIntent.getComponent().getClassName());
		WashReceipt receipt = open(WashReceipt.class, receiptIntent);
		assertEquals("You have chosen Basic wash.", ((TextView) receipt.findViewById(R.id.tvWashProgram)).getText().toString());
		// The receipt makes a single entry-check request before showing its message.
		assertEquals(1, requestsFor("checkabmandentryiwash").size());
		assertEquals("|" + receipt.getString(R.string.washreceipt_message), alertText());

		// The negative answer leads on to scanning; 99 kr from 150 leaves 51.
		press(DialogInterface.BUTTON_NEGATIVE);
		scan(receipt, "2100");
		assertTrue(requestsFor("startreader").get(0).endsWith("&mobile=" + LISA + "&device=2100"));
		assertEquals("Basic wash started|99 kr was drawn, 51 kr is left.", alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(".activities.MainActivity", nextScreen(receipt));
	}
}
