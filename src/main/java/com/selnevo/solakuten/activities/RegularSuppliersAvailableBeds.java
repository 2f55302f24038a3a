package com.selnevo.solakuten.activities;

import android.content.Intent;

import com.selnevo.solakuten.activities.classes.Supplier;

/**
 * The supplier list of the "available" menu item; a tap opens the supplier's studios there.
 */
public class RegularSuppliersAvailableBeds extends SunbedSupplierList {

	@Override
	protected void onSupplierClick(Supplier clicked) {
		Intent i = new Intent(this, SupplierStudios.class);
		i.putExtra("supplier", clicked.getSupplierID());
		startActivity(i);
	}
}
