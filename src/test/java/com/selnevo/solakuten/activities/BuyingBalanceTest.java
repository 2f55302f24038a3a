/*
 * Walks the path from picking a supplier to a completed payment. RegularSuppliersBuyBalance lists
 * the suppliers, PurchaseBalance lists one supplier's products, PaymentOptions lists Swish, Nets
 * and an invoice page, and Receipt checks the payment when Swish returns. The paymentOptions
 * helper hands each screen the Intent the previous screen started, so tests begin at the options
 * with Sunny Studios' 100 kr product already chosen. Assertions read the started Intents, the
 * requests the Backend logged, saved preferences and the Backend's stored data, which some tests
 * edit before or between steps.
 */
package com.selnevo.solakuten.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.StandInTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BuyingBalanceTest extends StandInTest {

	private static ListView list(android.app.Activity screen) {
		return screen.findViewById(R.id.lvReaders);
	}

	/** Picks Sunny Studios' 100 kr product and opens the payment options for it. */
	private PaymentOptions paymentOptions() {
		logIn(ANNA);
		PurchaseBalance products = open(PurchaseBalance.class, new Intent().putExtra("supplierID", 1));
		tap(list(products), 0);
		// Opening with the exact Intent PurchaseBalance started keeps its extras as that screen
		// set them.
		return open(PaymentOptions.class, nextStarted(products));
	}

	private static void installSwish() {
		PackageInfo swish = new PackageInfo();
		swish.packageName = "se.bankgirot.swish";
		// Adds the Swish package to the shadow package manager so the app finds it installed;
		// tests that skip this get the download offer instead.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(swish);
	}

	@Test
	public void connectedSuppliersComeFirstThenShowAll() {
		logIn(LISA);
		RegularSuppliersBuyBalance screen = open(RegularSuppliersBuyBalance.class);
		// Lisa's list starts with her own supplier and a row that shows all suppliers.
		assertEquals(Arrays.asList("Clean Car Wash", "Show all suppliers"), rows(list(screen), R.id.product));

		tap(list(screen), 1);
		// After the show-all tap both suppliers are listed, so index 1 now holds Sunny Studios,
		// supplier 1.
		assertEquals(Arrays.asList("Clean Car Wash", "Sunny Studios"), rows(list(screen), R.id.product));
		tap(list(screen), 1);
		Intent products = nextStarted(screen);
		assertEquals(PurchaseBalance.class.getName(), products.getComponent().getClassName());
		assertEquals(1, products.getIntExtra("supplierID", 0));
	}

	@Test
	public void aScreenDestroyedWhileItLoadsShowsNothingAfterwards() {
		logIn(LISA);
		// A count of 0 means no rows reached the adapter of a screen destroyed while its load was
		// running.
		assertEquals(0, list(destroyedWhileLoading(RegularSuppliersBuyBalance.class, new Intent())).getAdapter().getCount());
		assertEquals(0, list(destroyedWhileLoading(PurchaseBalance.class, new Intent().putExtra("supplierID", 1))).getAdapter().getCount());
	}

	@Test
	public void aSuppliersProductsLeadToThePaymentOptions() {
		logIn(ANNA);
		PurchaseBalance screen = open(PurchaseBalance.class, new Intent().putExtra("supplierID", 1));
		// The products request names the supplier and the logged-in number.
		assertTrue(requestsFor("product").get(0).endsWith("&supplier=1&mobile=" + ANNA));
		assertEquals(Arrays.asList("Buy 100 kr\nGet 110 kr of balance", "Buy 200 kr\nGet 230 kr of balance"), rows(list(screen), R.id.product));

		tap(list(screen), 1);
		Intent options = nextStarted(screen);
		assertEquals(PaymentOptions.class.getName(), options.getComponent().getClassName());
		// balanceEvent and price arrive as strings while supplierId is an int; changing an extra's
		// type makes these reads return null or the default.
		assertEquals("922", options.getStringExtra("balanceEvent"));
		assertEquals("200", options.getStringExtra("price"));
		assertEquals(1, options.getIntExtra("supplierId", 0));
	}

	@Test
	public void theOptionsAreListedAndOneWithAPageOpensIt() {
		PaymentOptions screen = paymentOptions();
		// Three options: Swish at index 0, Nets at 1 and the invoice page at 2.
		assertEquals(3, list(screen).getAdapter().getCount());
		assertEquals("Invoice", text(list(screen), 2, R.id.product));

		tap(list(screen), 2);
		Intent page = nextStarted(screen);
		assertEquals(DisplayUrl.class.getName(), page.getComponent().getClassName());
		assertEquals("http://localhost/mobile-page/pay/invoice/", page.getStringExtra("url"));
		assertEquals("Invoice", page.getStringExtra("title"));
	}

	@Test
	public void aRecycledOptionRowShowsOnlyItsNewOption() throws Exception {
		// Gives the Nets option a logo address so its row has an image to load.
		backend.data().getJSONArray("paymentOptions").getJSONObject(1).put("ImageURL", "https://localhost/logo/nets.png");
		ListView list = list(paymentOptions());
		List<Runnable> pending = new ArrayList<>();
		// Collects background tasks instead of running them, so the logo load can finish after its
		// row has been reused.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		// One row view is reused for positions 0, 1 and 2, as a scrolling ListView does with its
		// views.
		View row = list.getAdapter().getView(0, null, list);
		row = list.getAdapter().getView(1, row, list);
		row = list.getAdapter().getView(2, row, list);
		// Runs the first queued task only now, while the row already shows the invoice; its late
		// result must not bring a logo back.
		pending.remove(0).run();
		idle();

		assertEquals(View.GONE, row.findViewById(R.id.ivLogo).getVisibility());
		assertEquals("Invoice", ((TextView) row.findViewById(R.id.product)).getText().toString());
	}

	@Test
	public void swishRegistersThePaymentAndOpensSwishWithTheReceiptCallback() {
		installSwish();
		PaymentOptions screen = paymentOptions();
		tap(list(screen), 0);

		// productid=921 is the 100 kr product chosen in paymentOptions.
		assertTrue(requestsFor("swishregister").get(0).endsWith("&mobile=" + ANNA + "&productid=921&json=true"));
		Intent swish = nextStarted(screen);
		assertEquals("se.bankgirot.swish", swish.getPackage());
		// The token from the register reply goes into the Swish address together with the receipt
		// callback the app handles.
		assertEquals("swish://paymentrequest?token=swish-7001&callbackurl=solakuten://com.selnevo.solakuten.receipt", swish.getDataString());
		// Order number 7001 is kept in preferences for Receipt to check later.
		assertEquals("7001", prefs().getString("TicketOrderID", ""));
	}

	@Test
	public void withoutSwishTheUserIsOfferedToDownloadIt() {
		PaymentOptions screen = paymentOptions();
		tap(list(screen), 0);

		assertEquals(screen.getString(R.string.thirdPartyAppRequired) + "|" + screen.getString(R.string.downloadSwish), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=se.bankgirot.swish", nextStarted(screen).getDataString());
		// Without Swish, no register request is made.
		assertEquals(0, requestsFor("swishregister").size());
	}

	@Test
	public void netsOpensTheCardTerminalWithADoneButton() {
		PaymentOptions screen = paymentOptions();
		tap(list(screen), 1);

		Intent terminal = nextStarted(screen);
		assertEquals(DisplayUrl.class.getName(), terminal.getComponent().getClassName());
		assertEquals("https://localhost/nets/terminal/?merchantId=12345&transactionId=nets-7001&language=en_GB", terminal.getStringExtra("url"));
		// Nets opens in DisplayUrl with the Done button switched on.
		assertTrue(terminal.getBooleanExtra("showDoneButton", false));
	}

	@Test
	public void aFailedNetsRequestShowsItsMessage() throws Exception {
		PaymentOptions screen = paymentOptions();
		// Stopping the Backend makes the Nets request fail; with tasks off the test thread, the
		// alert appears later, hence waitForDialog.
		backend.stop();
		runTasksOnWorkerThread();
		tap(list(screen), 1);
		waitForDialog();

		assertEquals(screen.getString(R.string.technicalDifficulties) + "|" + screen.getString(R.string.error_open_payment_option), alertText());
	}

	/** Swish comes back to Receipt, which says the payment isn't paid, then, once paid, the new balance. */
	@Test
	public void theReceiptShowsAnUnpaidPaymentThenThePaidOne() throws Exception {
		installSwish();
		tap(list(paymentOptions()), 0);

		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse("solakuten://com.selnevo.solakuten.receipt"));
		// Resolving the callback through the package manager shows that the manifest routes the
		// receipt address to Receipt.
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(callback, 0);
		assertNotNull(target);
		assertEquals(Receipt.class.getName(), target.activityInfo.name);

		Receipt receipt = open(Receipt.class, callback);
		// Advances the main looper's clock five seconds so delayed work in Receipt runs before the
		// alert is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("Payment not completed|No payment has been received for order 7001.", alertText());
		// An unpaid payment leaves Sunny Studios' balance at 250 kr.
		assertEquals(250, balance(ANNA, 1));

		JSONObject payment = backend.data().getJSONArray("payments").getJSONObject(0);
		// Marks the stored payment as paid; opening Receipt again with the same callback then
		// credits it: 250 + 110 = 360 kr.
		payment.put("Paid", true);
		receipt = open(Receipt.class, callback);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("|Your balance at Sunny Studios has increased by 110 kr, new balance: 360 kr.", alertText());
		assertEquals(360, balance(ANNA, 1));
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming the receipt returns to the start screen.
		assertEquals(".activities.MainActivity", nextScreen(receipt));
	}
}
