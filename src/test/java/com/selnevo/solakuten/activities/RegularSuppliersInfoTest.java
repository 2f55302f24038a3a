/*
 * Checks the supplier information list: its rows follow the backend order, and tapping a supplier
 * that has a page opens DisplayUrl with that page's address and the supplier's name as title.
 * Tapping a supplier without a page starts nothing and shows a toast instead.
 */
package com.selnevo.solakuten.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.StandInTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class RegularSuppliersInfoTest extends StandInTest {

	@Test
	public void suppliersAreListedAndATapOpensTheirPage() {
		RegularSuppliersInfo screen = open(RegularSuppliersInfo.class);
		ListView list = screen.findViewById(R.id.lvReaders);
		assertEquals(Arrays.asList("Sunny Studios", "Clean Car Wash"), rows(list, R.id.product));

		tap(list, 0);
		Intent page = nextStarted(screen);
		assertEquals(DisplayUrl.class.getName(), page.getComponent().getClassName());
		assertEquals("http://localhost/mobile-page/info/supplier/1/", page.getStringExtra("url"));
		assertEquals("Sunny Studios", page.getStringExtra("title"));

		tap(list, 1);
		// Clean Car Wash has no information page, so no screen starts and only the
		// missing-information toast appears.
		assertNull(nextStarted(screen));
		assertEquals(screen.getString(R.string.informationMissing), ShadowToast.getTextOfLatestToast());
	}
}
