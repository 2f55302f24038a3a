/*
 * Builds DisplayUrl straight from an Intent and checks how it handles its WebView. A web address
 * loads with its title, and Back steps through the page history before closing. Addresses in other
 * schemes go to an outside app through ACTION_VIEW, and a Done button shown only on request
 * returns to the start screen.
 */
package com.selnevo.solakuten.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DisplayUrlTest extends StandInTest {

	private static DisplayUrl page(Intent intent) {
		// Built directly rather than through open, with the Intent passed exactly as given.
		return Robolectric.buildActivity(DisplayUrl.class, intent).setup().get();
	}

	private static WebView web(DisplayUrl page) {
		return page.findViewById(R.id.wvPage);
	}

	@Test
	public void aWebPageLoadsWithItsTitleAndBackGoesThroughItsHistory() {
		DisplayUrl page = page(new Intent().putExtra("url", "http://localhost/mobile-page/prices/").putExtra("title", "Prices"));
		assertEquals("http://localhost/mobile-page/prices/", shadowOf(web(page)).getLastLoadedUrl());
		assertEquals("Prices", page.getSupportActionBar().getTitle().toString());
		assertEquals(View.GONE, page.findViewById(R.id.bDone).getVisibility());

		// With history, Back calls goBack once and the page stays open; without history, Back
		// finishes the activity.
		shadowOf(web(page)).setCanGoBack(true);
		page.onBackPressed();
		assertEquals(1, shadowOf(web(page)).getGoBackInvocations());
		shadowOf(web(page)).setCanGoBack(false);
		page.onBackPressed();
		assertTrue(page.isFinishing());
	}

	@Test
	public void anAppAddressIsHandedToItsApp() {
		DisplayUrl page = page(new Intent().putExtra("url", "swish://paymentrequest?token=t1"));
		Intent swish = nextStarted(page);
		assertEquals(Intent.ACTION_VIEW, swish.getAction());
		assertEquals("swish://paymentrequest?token=t1", swish.getDataString());

		// Links followed inside the page take the same route: the client claims the market address
		// and starts a view Intent for it.
		assertTrue(shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), "market://details?id=x"));
		assertEquals("market://details?id=x", nextStarted(page).getDataString());
	}

	@Test
	public void theDoneButtonReturnsToTheStart() {
		DisplayUrl page = page(new Intent().putExtra("url", "https://localhost/nets/terminal/").putExtra("showDoneButton", true));
		View done = page.findViewById(R.id.bDone);
		assertEquals(View.VISIBLE, done.getVisibility());
		done.performClick();
		assertEquals(".activities.MainActivity", nextScreen(page));
		assertTrue(page.isFinishing());
	}
}
