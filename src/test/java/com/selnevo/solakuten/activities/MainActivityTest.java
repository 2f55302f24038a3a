/*
 * Drives the start screen: menus from the Backend's startinformation reply in list or grid layout,
 * the marquee, the swipe-open side menu, login prompts, scans, the admin choice, logout, account
 * closing, the update prompt and the no-network path. Most tests edit backend.data() before
 * start() so the first load sees the change. They then tap an item by its shown name and check the
 * started Intent, the alert text, preferences or the requests the Backend logged. Tests that skip
 * logIn run as a visitor.
 */
package com.selnevo.solakuten.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.StandInTest;
import com.selnevo.solakuten.activities.classes.ScrollTextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends StandInTest {

	private static MainActivity start() {
		return open(MainActivity.class);
	}

	/** Taps the start menu's item of that name, as a user does. */
	private static void tapStart(MainActivity start, String displayName) {
		ListView menu = start.findViewById(R.id.startMenuList);
		// indexOf gives -1 for a name that is not in the menu, so a misspelt name passes -1 to
		// tap.
		tap(menu, rows(menu, R.id.product).indexOf(displayName));
	}

	/** Opens the side menu from the action bar and taps its item of that name. */
	private static void tapSide(MainActivity start, String displayName) {
		// Opens the side menu through its action-bar item before its list is searched.
		shadowOf(start).clickMenuItem(R.id.slideMenuButton);
		ListView menu = start.findViewById(R.id.slideMenuList);
		tap(menu, rows(menu, R.id.product).indexOf(displayName));
	}

	private static String title(MainActivity start) {
		return start.getSupportActionBar().getTitle().toString();
	}

	private void keepOnlyTheFirstSupplier() throws Exception {
		JSONArray suppliers = backend.data().getJSONArray("suppliers");
		// Removes the second supplier so screens that behave differently for a single supplier
		// take that path.
		suppliers.remove(1);
	}

	@Test
	public void theListLayoutShowsTheMenuTheMarqueeAndTheHeading() {
		logIn(ANNA);
		MainActivity start = start();

		List<String> menu = rows((ListView) start.findViewById(R.id.startMenuList), R.id.product);
		assertEquals(Arrays.asList("Start sunbed", "Start by position", "Wash programs", "Wash bays", "Balance",
				"Find us", "Available beds", "Default program", "Rollover wash"), menu);
		ScrollTextView marquee = start.findViewById(R.id.stvMarquee);
		assertEquals("Welcome to Solakuten", marquee.getText().toString());
		assertEquals(View.VISIBLE, marquee.getVisibility());
		assertTrue(requestsFor("startinformation").get(0).contains("&mobile=" + ANNA + "&"));
		// ANNA's aclgroup is saved as 4; the admin test expects 1.
		assertEquals("4", prefs().getString("aclgroup", ""));

		// A second start shows the app name as its title.
		assertEquals("Solakuten", title(start()));
	}

	@Test
	public void theGridLayoutPlacesFiveButtonsByPriority() throws Exception {
		// Layout 2 selects the grid of five buttons.
		backend.data().getJSONObject("start").put("StartMenuLayout", 2);
		keepOnlyTheFirstSupplier();
		MainActivity start = start();

		// The buttons follow menu priority, so they match the first five list items in order.
		int[] texts = {R.id.tvButtonText1, R.id.tvButtonText2, R.id.tvButtonText3, R.id.tvButtonText4, R.id.tvButtonText5};
		String[] expected = {"Start sunbed", "Start by position", "Wash programs", "Wash bays", "Balance"};
		for (int i = 0; i < 5; i++)
			assertEquals(expected[i], ((TextView) start.findViewById(texts[i])).getText().toString());
		// With one supplier, the marquee shows that supplier's offer prefixed by its name.
		assertEquals("Sunny Studios: 10 % off all mornings", ((ScrollTextView) start.findViewById(R.id.stvMarquee)).getText().toString());

		start.findViewById(R.id.llButton3).performClick();
		Intent next = nextStarted(start);
		assertEquals(WashPrograms.class.getName(), next.getComponent().getClassName());
		assertEquals("Wash programs", next.getStringExtra("title"));
	}

	@Test
	public void theSideMenuOpensRunsAnItemAndCloses() {
		MainActivity start = start();
		View panel = start.findViewById(R.id.slideMenuLayout);
		assertEquals(View.GONE, panel.getVisibility());

		// A rightward swipe from x 20 to x 240 along y 300 opens the panel and changes the title
		// to the menu text.
		start.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 300, 0));
		start.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 240, 300, 0));
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(start.getString(R.string.menu), start.getTitle().toString());
		// Tapping the dimmed area beside the panel closes it.
		start.findViewById(R.id.gradientViewWhenSideMenu).performClick();
		assertEquals(View.GONE, panel.getVisibility());

		// Choosing an item also hides the panel and its dimming.
		tapSide(start, "Change site");
		assertEquals(".activities.ChangeSite", nextScreen(start));
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.GONE, start.findViewById(R.id.gradientViewWhenSideMenu).getVisibility());
	}

	@Test
	public void anItemWithAUrlOpensItsPageAndAgabmTheSuppliersPage() throws Exception {
		keepOnlyTheFirstSupplier();
		MainActivity start = start();

		// An item with a Url opens DisplayUrl with that page and the item's name as title.
		tapSide(start, "Prices");
		Intent page = nextStarted(start);
		assertEquals(DisplayUrl.class.getName(), page.getComponent().getClassName());
		assertEquals("http://localhost/mobile-page/prices/", page.getStringExtra("url"));
		assertEquals("Prices", page.getStringExtra("title"));

		// With one supplier, Subscribe goes straight to that supplier's pages with balance event
		// 921.
		tapSide(start, "Subscribe");
		Intent abm = nextStarted(start);
		assertEquals("http://localhost/mobile-page/abm/supplier/1/", abm.getStringExtra("url"));
		assertEquals("http://localhost/mobile-page/ag/supplier/1/", abm.getStringExtra("backUrl"));
		assertEquals("Sunny Studios", abm.getStringExtra("title"));
		assertEquals(921, abm.getIntExtra("balanceEvent", 0));
	}

	@Test
	public void accountAndRemoteControlAskAVisitorToLogIn() {
		MainActivity start = start();

		tapSide(start, "My account");
		// A visitor gets the not_logged_in alert, and each of its buttons leads to the login page,
		// as the Log in item does.
		assertEquals(start.getString(R.string.not_logged_in) + "|", alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("https://localhost/mobile-page/login/", nextStarted(start).getStringExtra("url"));

		tapSide(start, "Remote control");
		assertEquals(start.getString(R.string.not_logged_in) + "|", alertText());
		press(DialogInterface.BUTTON_NEGATIVE);
		Intent login = nextStarted(start);
		assertEquals(DisplayUrl.class.getName(), login.getComponent().getClassName());
		assertEquals("https://localhost/mobile-page/login/", login.getStringExtra("url"));

		tapSide(start, "Log in");
		assertEquals("https://localhost/mobile-page/login/", nextStarted(start).getStringExtra("url"));
	}

	@Test
	public void aLoggedInUserReachesAccountAndRemoteControl() {
		logIn(ANNA);
		MainActivity start = start();
		tapSide(start, "My account");
		Intent account = nextStarted(start);
		assertEquals(MyAccount.class.getName(), account.getComponent().getClassName());
		assertEquals("My account", account.getStringExtra("title"));
		tapSide(start, "Remote control");
		assertEquals(".activities.CtrlRemote", nextScreen(start));
	}

	@Test
	public void aScannedReaderOpensItsProductsAndAScannedPageOpens() throws Exception {
		logIn(ANNA);
		MainActivity start = start();

		tapStart(start, "Start sunbed");
		// A plain reader id opens Products with the id as ID.
		scan(start, "1001");
		Intent products = nextStarted(start);
		assertEquals(Products.class.getName(), products.getComponent().getClassName());
		assertEquals("1001", products.getStringExtra("ID"));

		tapStart(start, "Start sunbed");
		// A scanned web address opens as a page instead.
		scan(start, "https://localhost/mobile-page/sunbed/1001/");
		Intent page = nextStarted(start);
		assertEquals(DisplayUrl.class.getName(), page.getComponent().getClassName());
		assertEquals("https://localhost/mobile-page/sunbed/1001/", page.getStringExtra("url"));
	}

	@Test
	public void aScannedReaderFillsInTheStartItemsPage() throws Exception {
		backend.data().getJSONArray("startMenu").getJSONObject(0).put("Url", "http://localhost/mobile-page/start/[device]/");
		logIn(ANNA);
		MainActivity start = start();
		tapStart(start, "Start sunbed");
		scan(start, "1001");

		Intent page = nextStarted(start);
		assertEquals(DisplayUrl.class.getName(), page.getComponent().getClassName());
		assertEquals("http://localhost/mobile-page/start/1001/", page.getStringExtra("url"));
		assertEquals("Start sunbed", page.getStringExtra("title"));
	}

	@Test
	public void withoutANetworkTheStartSaysSoAndCloses() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the start screen must alert and send no startinformation
		// request.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity start = start();

		assertEquals(start.getString(R.string.applicationRequiresInternet) + "|" + start.getString(R.string.closingApplication), alertText());
		assertEquals(0, requestsFor("startinformation").size());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(start.isFinishing());
	}

	@Test
	public void anAdminChoosesTheListOfSuppliers() {
		logIn(ADMIN);
		MainActivity start = start();
		// aclgroup 1 marks the admin; Start sunbed then asks which list to use, and the negative
		// button picks the supplier list.
		assertEquals("1", prefs().getString("aclgroup", ""));

		tapStart(start, "Start sunbed");
		assertEquals(start.getString(R.string.youAdmin) + "|" + start.getString(R.string.adminChoice), alertText());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(".activities.SunbedSupplierList", nextScreen(start));
	}

	@Test
	public void logoutForgetsTheUserAndReloads() {
		logIn(ANNA);
		MainActivity start = start();
		tapSide(start, "Log out");
		idle();

		// Logout stores an empty number and reloads, so a second startinformation request goes out
		// with an empty mobile.
		assertEquals("", prefs().getString("number", null));
		List<String> loads = requestsFor("startinformation");
		assertEquals(2, loads.size());
		assertTrue(loads.get(1).contains("&mobile=&"));
	}

	@Test
	public void closingTheAccountDeletesItAtTheServer() throws Exception {
		logIn(ANNA);
		MainActivity start = start();
		tapSide(start, "Close account");
		assertEquals(start.getString(R.string.close_account) + "|" + start.getString(R.string.close_account_message), alertText());
		press(DialogInterface.BUTTON_POSITIVE);

		// One deleteaccount request carries the number, and afterwards the first stored account is
		// Erik Admin.
		assertEquals(1, requestsFor("deleteaccount").size());
		assertTrue(requestsFor("deleteaccount").get(0).endsWith("&mobile=" + ANNA));
		assertEquals("", prefs().getString("number", null));
		assertEquals("Erik Admin", backend.data().getJSONArray("accounts").getJSONObject(0).getString("Name"));
	}

	@Test
	public void onlyANewerLatestVersionAsksForAnUpdate() throws Exception {
		// Only a LatestAndroid newer than the installed app prompts: 0.9.9 shows no dialog, while
		// 1.0.1 shows the update alert.
		backend.data().getJSONObject("start").put("LatestAndroid", "0.9.9");
		start();
		assertEquals(null, latestDialog());

		backend.data().getJSONObject("start").put("LatestAndroid", "1.0.1");
		start();
		assertEquals("There is a required update for the app|Would you like to update the app now?", alertText());
	}

	@Test
	public void balanceOpensWhenTheServerSentNoSuppliers() throws Exception {
		// An empty suppliers array still opens Balance with supplierCount 0; the -1 default shows
		// that the extra was set.
		backend.data().put("suppliers", new JSONArray());
		MainActivity start = start();
		tapStart(start, "Balance");
		Intent balance = nextStarted(start);
		assertEquals(Balance.class.getName(), balance.getComponent().getClassName());
		assertEquals(0, balance.getIntExtra("supplierCount", -1));
	}
}
