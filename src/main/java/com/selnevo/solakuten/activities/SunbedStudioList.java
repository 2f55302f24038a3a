/*
 * Requests the nearby resource with empty GPS fields, fills the list from its Facilities array,
 * and opens SelectBay with the tapped studio's readergroup. The adapter and the click handler
 * share lStudios, so rows and taps line up. SupplierStudios reuses all of this unchanged.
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
import com.selnevo.solakuten.activities.adapters.StudioAdapter;
import com.selnevo.solakuten.activities.classes.JsonRequest;
import com.selnevo.solakuten.activities.classes.Studio;
import com.selnevo.solakuten.activities.classes.TestInternetConnection;
import com.selnevo.solakuten.activities.classes.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the studios of the "supplier" extra (0: of every supplier); a tap opens the studio's
 * bays in SelectBay.
 */
public class SunbedStudioList extends AppCompatActivity {

	private StudioAdapter adpt;
	private final List<Studio> lStudios = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regular_suppliers);
		Utils.themeActionBar(this, getString(R.string.tvAppHeadlineStudios));

		adpt = new StudioAdapter(new ArrayList<Studio>(), this);
		ListView lvStudios = findViewById(R.id.lvReaders);
		lvStudios.setAdapter(adpt);
		lvStudios.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				Intent i = new Intent(SunbedStudioList.this, SelectBay.class);
				// The position comes from the adapter, which shows lStudios itself, so it is a
				// valid index into that list.
				i.putExtra("readergroup", lStudios.get(position).getReadergroup());
				startActivity(i);
			}
		});

		RelativeLayout v = findViewById(R.id.RelativeLayoutRegularSuppliers);
		v.setBackgroundColor(ContextCompat.getColor(this, R.color.appBackgroundcolor));

		if (!new TestInternetConnection().isConnected(this)) {
			Utils.showDialogToStart(this, getString(R.string.internetAccessRequired), getString(R.string.internetAccessRequiredForTask));
			return;
		}

		SharedPreferences prefs = getSharedPreferences(getString(R.string.packageName) + ".save", MODE_PRIVATE);
		// 0 means no supplier filter, and the query then has no supplier parameter at all. A value
		// of 5 adds &supplier=5.
		int supplier = getIntent().getIntExtra("supplier", 0);
		new JsonRequest(this, getString(R.string.RetrievingPlaces)) {
			@Override
			protected void onResult(JSONObject result) {
				showStudios(result);
			}
		}.execute("https://" + Utils.getSite(this) + "/api/mobile.php?resource=nearby&gpslat=&gpslong=&mobile="
				+ Uri.encode(prefs.getString("number", "")) + (supplier != 0 ? "&supplier=" + supplier : ""));
	}

	private void showStudios(JSONObject result) {
		if (result == null) {
			// This covers no reply at all, with a different dialog from the empty-result case
			// below.
			Utils.showDialogToStart(this, getString(R.string.CouldNotRetrievePlaces), getString(R.string.returningStart));
			return;
		}

		try {
			JSONArray facilities = result.getJSONArray("Facilities");
			for (int i = 0; i < facilities.length(); i++) {
				JSONObject facility = facilities.getJSONObject(i);
				// ReadergroupID is read twice, as a string and as an int. A non-numeric ID throws
				// and ends the loop, keeping the studios read before it.
				lStudios.add(new Studio(facility.getString("ReadergroupName"), facility.getString("ReadergroupID"), facility.getInt("ReadergroupID")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// An empty array, a reply without Facilities, or a first entry that failed to parse all
		// end here with the no-places dialog.
		if (lStudios.isEmpty()) {
			Utils.showDialogToStart(this, getString(R.string.NoPlacesFound), getString(R.string.NoPlaces));
			return;
		}

		adpt.setItemList(lStudios);
		adpt.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// Opens the main screen instead of finishing this one.
		startActivity(new Intent(this, MainActivity.class));
	}
}
