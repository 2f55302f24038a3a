/*
 * Fetches the ctrlremote resource for the saved phone number and fills the list from its
 * CtrlRemote array. A tap asks for confirmation, then requests the same URL with the item's id
 * added. The list, the adapter and the click handler all use the one lItems, so a tapped position
 * maps straight to its item. The url field is built once in onCreate and reused by confirm.
 * Without a connection it stays null, but the list is then empty and nothing can be tapped.
 */
package com.selnevo.solakuten.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.adapters.CtrlRemoteAdapter;
import com.selnevo.solakuten.activities.classes.CtrlRemoteItem;
import com.selnevo.solakuten.activities.classes.JsonRequest;
import com.selnevo.solakuten.activities.classes.TestInternetConnection;
import com.selnevo.solakuten.activities.classes.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists what the logged-in user may control from afar; a confirmed tap sends the item's
 * CtrlRemoteID and shows the server's Title and Message.
 */
public class CtrlRemote extends AppCompatActivity {

	private CtrlRemoteAdapter adpt;
	/**
	 * showItems hands this same list to the adapter, so the row at a position and
	 * lItems.get(position) are always the same item.
	 */
	private final List<CtrlRemoteItem> lItems = new ArrayList<>();
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regular_suppliers);
		Utils.themeActionBar(this, getIntent().getStringExtra("title"));

		adpt = new CtrlRemoteAdapter(new ArrayList<CtrlRemoteItem>(), this);
		ListView lvItems = findViewById(R.id.lvReaders);
		lvItems.setAdapter(adpt);
		lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				confirm(lItems.get(position));
			}
		});

		RelativeLayout v = findViewById(R.id.RelativeLayoutRegularSuppliers);
		v.setBackgroundColor(ContextCompat.getColor(this, R.color.appBackgroundcolor));

		if (!new TestInternetConnection().isConnected(this)) {
			Utils.showDialogToStart(this, getString(R.string.internetAccessRequired), getString(R.string.internetAccessRequiredForTask));
			return;
		}

		// The number is URL-encoded, so a leading + becomes %2B. With no number saved, the mobile
		// parameter is empty.
		url = "https://" + Utils.getSite(this) + "/api/mobile.php?resource=ctrlremote&mobile="
				+ Uri.encode(getSharedPreferences(getString(R.string.packageName) + ".save", MODE_PRIVATE).getString("number", ""));
		new JsonRequest(this, getString(R.string.RetrievingPlaces)) {
			@Override
			protected void onResult(JSONObject result) {
				showItems(result);
			}
		}.execute(url);
	}

	private void showItems(JSONObject result) {
		if (result == null) {
			Utils.showDialogToStart(this, getString(R.string.technicalDifficulties), getString(R.string.noResponse));
			return;
		}

		try {
			JSONArray items = result.getJSONArray("CtrlRemote");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				// A missing key or a wrong type throws and ends the loop, but the items added
				// before it are kept and shown.
				lItems.add(new CtrlRemoteItem(item.getInt("CtrlRemoteID"), item.getString("Name"), item.getString("Description")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// An empty array or a first entry that failed to parse ends here, with the server's own
		// Title and Message. optString turns a missing key into an empty string.
		if (lItems.isEmpty()) {
			Utils.showDialogToStart(this, result.optString("Title"), result.optString("Message"));
			return;
		}

		adpt.setItemList(lItems);
		adpt.notifyDataSetChanged();
	}

	private void confirm(final CtrlRemoteItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(item.getName());
		builder.setMessage(item.getDescription());
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The command goes to the list URL plus the id, e.g. ...&mobile=...&id=7 for item
				// 7. Any reply, or none, is shown in a dialog whose Ok button only closes it.
				new JsonRequest(CtrlRemote.this, getString(R.string.select_bay_start)) {
					@Override
					protected void onResult(JSONObject result) {
						AlertDialog.Builder reply = new AlertDialog.Builder(CtrlRemote.this);
						if (result != null) {
							reply.setTitle(result.optString("Title"));
							reply.setMessage(result.optString("Message"));
						} else {
							reply.setTitle(getString(R.string.technicalDifficulties));
							reply.setMessage(getString(R.string.noResponse));
						}
						reply.setPositiveButton("Ok", null);
						reply.create().show();
					}
				}.execute(url + "&id=" + item.getCtrlRemoteID());
			}
		});
		builder.setNegativeButton(getString(R.string.no), null);
		builder.create().show();
	}

	@Override
	public void onBackPressed() {
		// Starts the main screen instead of the default back step, so this screen is not finished
		// here.
		startActivity(new Intent(this, MainActivity.class));
	}
}
