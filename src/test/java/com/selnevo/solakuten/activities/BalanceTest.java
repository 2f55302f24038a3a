/*
 * Opens Balance for a logged-in user and checks that each supplier's balance gets a row, followed
 * by one buy row. The supplierCount extra decides where the buy row leads: with 2 it opens the
 * supplier list, with 1 it goes straight to the products.
 */
package com.selnevo.solakuten.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.StandInTest;

import org.junit.Test;


public class BalanceTest extends StandInTest {

	/**
	 * Logs in first, so the screen loads that number's balances; supplierCount travels in the
	 * Intent.
	 */
	private ListView balanceOf(String number, int supplierCount) {
		logIn(number);
		Balance screen = open(Balance.class, new Intent().putExtra("supplierCount", supplierCount).putExtra("title", "Balance"));
		return screen.findViewById(R.id.lvReaders);
	}

	@Test
	public void theAccountsParagraphsAndTheBuyRowAreShown() {
		ListView list = balanceOf(ANNA, 2);

		// Two supplier rows plus the buy row give a count of 3.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Sunny Studios", text(list, 0, R.id.tvHeadline));
		assertEquals("Balance: 250 kr", text(list, 0, R.id.tvRow1));
		assertEquals("Clean Car Wash", text(list, 1, R.id.tvHeadline));
		assertEquals("Balance: 300 kr", text(list, 1, R.id.tvRow1));
		assertEquals(list.getContext().getString(R.string.purchaseBalance), text(list, 2, R.id.product));

		tap(list, 2);
		// nextScreen gives the started class name relative to the app package.
		assertEquals(".activities.RegularSuppliersBuyBalance", nextScreen((Balance) list.getContext()));
	}

	@Test
	public void withOneSupplierTheBuyRowOpensTheProducts() {
		ListView list = balanceOf(ANNA, 1);
		tap(list, 2);
		assertEquals(".activities.PurchaseBalance", nextScreen((Balance) list.getContext()));
	}
}
