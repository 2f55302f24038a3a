/*
 * Requests the supplier resource for the saved number and lists the suppliers from its supplier
 * array. It is also a base for other supplier lists: toSupplier decides how each array entry is
 * read, and onSupplierClick decides what a tap does. RegularSuppliersAbm replaces both hooks, and
 * RegularSuppliersAvailableBeds replaces only the tap. The hooks run inside the shared load and
 * click code, so subclasses keep the same connection check, dialogs and back handling.
 */
package com.selnevo.solakuten.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.adapters.SupplierAdapter;
import com.selnevo.solakuten.activities.classes.JsonRequest;
import com.selnevo.solakuten.activities.classes.Supplier;
import com.selnevo.solakuten.activities.classes.TestInternetConnection;
import com.selnevo.solakuten.activities.classes.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the suppliers; a tap opens the supplier's studios.
 */
public class SunbedSupplierList extends AppCompatActivity {

	private SupplierAdapter adpt;
	/**
	 * The adapter and the click handler share this list, so a tapped position is an index into the
	 * rows shown.
	 */
	private final List<Supplier> lSuppliers = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regular_suppliers);
		Utils.themeActionBar(this, getString(R.string.tvAppHeadlineRegularSuppliers));

		adpt = new SupplierAdapter(new ArrayList<Supplier>(), this);
		ListView lvSuppliers = findViewById(R.id.lvReaders);
		lvSuppliers.setAdapter(adpt);
		lvSuppliers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				onSupplierClick(lSuppliers.get(position));
			}
		});

		RelativeLayout v = findViewById(R.id.RelativeLayoutRegularSuppliers);
		v.setBackgroundColor(ContextCompat.getColor(this, R.color.appBackgroundcolor));

		if (!new TestInternetConnection().isConnected(this)) {
			Utils.showDialogToStart(this, getString(R.string.internetAccessRequired), getString(R.string.internetAccessRequiredForTask));
			return;
		}

		SharedPreferences prefs = getSharedPreferences(getString(R.string.packageName) + ".save", MODE_PRIVATE);
		new JsonRequest(this, getString(R.string.RetrievingPlaces)) {
			@Override
			protected void onResult(JSONObject result) {
				showSuppliers(result);
			}
		}.execute("https://" + Utils.getSite(this) + "/api/mobile.php?resource=supplier&mobile=" + Uri.encode(prefs.getString("number", "")));
	}

	private void showSuppliers(JSONObject result) {
		if (result == null) {
			Utils.showDialogToStart(this, getString(R.string.CouldNotRetrievePlaces), getString(R.string.returningStart));
			return;
		}

		try {
			// This key is a lowercase supplier, unlike the capitalised keys inside each entry.
			JSONArray suppliers = result.getJSONArray("supplier");
			for (int i = 0; i < suppliers.length(); i++)
				lSuppliers.add(toSupplier(suppliers.getJSONObject(i)));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reached with an empty array, a missing supplier key, or a first entry that failed to
		// parse.
		if (lSuppliers.isEmpty()) {
			Utils.showDialogToStart(this, getString(R.string.NoPlacesFound), getString(R.string.NoPlaces));
			return;
		}

		adpt.setItemList(lSuppliers);
		adpt.notifyDataSetChanged();
	}

	/**
	 * The list row for one supplier of the reply.
	 */
	protected Supplier toSupplier(JSONObject object) throws JSONException {
		// Only the id and name are read here, and any other fields in the entry are ignored.
		return new Supplier(object.getInt("SupplierID"), object.getString("Name"));
	}

	/**
	 * Opens the tapped supplier's studios.
	 */
	protected void onSupplierClick(Supplier clicked) {
		Intent i = new Intent(this, SunbedStudioList.class);
		// Passes the supplier id, which SunbedStudioList turns into its supplier filter.
		i.putExtra("supplier", clicked.getSupplierID());
		startActivity(i);
	}

	@Override
	public void onBackPressed() {
		// Opens the main screen instead of finishing this one.
		startActivity(new Intent(this, MainActivity.class));
	}
}
