/*
 * Requests the account resource for the saved phone number and shows its numbered paragraphs in
 * the balance list layout, one adapter row per paragraph. With no connection, or no reply, it
 * shows a dialog instead. A reply with no paragraphs leaves the list empty and shows no message.
 */
package com.selnevo.solakuten.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.adapters.BalanceAdapter;
import com.selnevo.solakuten.activities.classes.BalanceItem;
import com.selnevo.solakuten.activities.classes.JsonRequest;
import com.selnevo.solakuten.activities.classes.TestInternetConnection;
import com.selnevo.solakuten.activities.classes.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Shows the logged-in user's account: the account reply's Paragraph1..N, each a headline with up
 * to five rows, as the balance screen shows them.
 */
public class MyAccount extends AppCompatActivity {

	private BalanceAdapter balanceAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance);
		Utils.themeActionBar(this, getIntent().getStringExtra("title"));

		balanceAdapter = new BalanceAdapter(new ArrayList<BalanceItem>(), this);
		ListView lvAccount = findViewById(R.id.lvReaders);
		lvAccount.setAdapter(balanceAdapter);

		RelativeLayout v = findViewById(R.id.RelativeLayoutBalance);
		v.setBackgroundColor(ContextCompat.getColor(this, R.color.appBackgroundcolor));

		if (!new TestInternetConnection().isConnected(this)) {
			Utils.showDialogToStart(this, getString(R.string.internetAccessRequired), getString(R.string.internetAccessRequiredForTask));
			return;
		}

		SharedPreferences prefs = getSharedPreferences(getString(R.string.packageName) + ".save", MODE_PRIVATE);
		new JsonRequest(this, getString(R.string.checkingBalance)) {
			@Override
			protected void onResult(JSONObject result) {
				showAccount(result);
			}
		}.execute("https://" + Utils.getSite(this) + "/api/mobile.php?resource=account&mobile=" + Uri.encode(prefs.getString("number", "")));
	}

	private void showAccount(JSONObject result) {
		if (result == null) {
			Utils.showDialogToStart(this, getString(R.string.technicalDifficulties), getString(R.string.couldNotGetInformation));
			return;
		}

		ArrayList<BalanceItem> itemList = new ArrayList<>();
		try {
			// Reads Paragraph1, Paragraph2 and so on up to the first missing number. With keys 1,
			// 2 and 4, only two rows are shown.
			for (int i = 1; result.has("Paragraph" + i); i++) {
				JSONObject paragraph = result.getJSONObject("Paragraph" + i);
				// optString gives an empty string for any missing headline or row, so a paragraph
				// with only Row1 still makes a row.
				itemList.add(new BalanceItem(paragraph.optString("Headline"), paragraph.optString("Row1"), paragraph.optString("Row2"),
						paragraph.optString("Row3"), paragraph.optString("Row4"), paragraph.optString("Row5")));
			}
		} catch (JSONException e) {
			// A paragraph that is not an object ends the loop, but the rows read before it are
			// still shown.
			e.printStackTrace();
		}

		// Each call hands the adapter a new list, which replaces whatever it held.
		balanceAdapter.setItemList(itemList);
		balanceAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// Opens the main screen rather than finishing this one.
		startActivity(new Intent(this, MainActivity.class));
	}
}
