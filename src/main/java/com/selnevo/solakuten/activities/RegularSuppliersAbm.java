package com.selnevo.solakuten.activities;

import android.content.Intent;
import android.widget.Toast;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.classes.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The supplier list of the "abm" menu item; a tap opens the supplier's AbmUrl page with the
 * same extras as the start screen's agabm item has for a single supplier.
 */
public class RegularSuppliersAbm extends SunbedSupplierList {

	@Override
	protected Supplier toSupplier(JSONObject object) throws JSONException {
		return new Supplier(object.getInt("SupplierID"), object.getString("Name"), "", "", "",
				object.getString("AbmUrl"), "", "", "", 0, object.has("AgUrl") ? object.getString("AgUrl") : "");
	}

	@Override
	protected void onSupplierClick(Supplier supplier) {
		if (supplier.getAbmUrl().length() == 0) {
			Toast.makeText(this, getString(R.string.informationMissing), Toast.LENGTH_SHORT).show();
			return;
		}

		Intent displayUrl = new Intent(this, DisplayUrl.class);
		displayUrl.putExtra("showVat", 1);
		displayUrl.putExtra("balanceEvent", 921);
		displayUrl.putExtra("price", 0f);
		displayUrl.putExtra("vat", 1.25f);
		displayUrl.putExtra("discount", 0f);
		displayUrl.putExtra("supplierId", supplier.getSupplierID());
		displayUrl.putExtra("supplierName", supplier.getName());
		displayUrl.putExtra("backUrl", supplier.getAgUrl());
		displayUrl.putExtra("url", supplier.getAbmUrl());
		displayUrl.putExtra("title", supplier.getName());
		startActivity(displayUrl);
	}
}
