/*
 * Shows the account balance for the stored mobile number. On creation it colours the action bar
 * from saved preferences, then either starts a background request to the balance endpoint of the
 * saved site or, when offline, shows a dialog that leads back to the main screen. The request task
 * shows a progress dialog, downloads and parses the JSON on a worker thread, and then, back on the
 * main thread, turns each numbered paragraph into a list row. A final purchase row, unless the
 * server turns it off, opens one of two purchase screens depending on the supplier count passed in
 * the launching intent.
 */
package com.selnevo.solakuten.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.adapters.BalanceAdapter;
import com.selnevo.solakuten.activities.classes.BalanceItem;
import com.selnevo.solakuten.activities.classes.InputStreamToString;
import com.selnevo.solakuten.activities.classes.TestInternetConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Balance extends AppCompatActivity{

	private ListView lvBalance;
	private BalanceAdapter balanceAdapter;
	private String mobile = null;
	private String filename = null;
	/**
	 * Defaults to true, so the purchase row is added unless the response holds PurchaseBalance set
	 * to false; a failed request therefore still offers it.
	 */
	private Boolean purchaseBalance = true;
	private SharedPreferences prefs;
	/**
	 * Taken from the launching intent; above 1 the purchase row opens the supplier choice screen,
	 * otherwise the single purchase screen.
	 */
	private int supplierCount;

	/**
	 * Back opens MainActivity through a new intent instead of the default back handling.
	 */
	@Override
    public void onBackPressed() {

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance);

		// Same preference file name as the other screens, so the site, number and colour keys
		// written there are read here.
		filename = getString(R.string.packageName)+".save";
		prefs = getSharedPreferences(filename, MODE_PRIVATE);

		// Unset colour preferences are empty and skipped; a non-empty value must be a string
		// Color.parseColor accepts, or it throws.
		String AppTopbarColor = prefs.getString("AppTopBarColor", "");
		ActionBar actionbar = getSupportActionBar();
		String AppTextColor = prefs.getString("AppTextColor", "");
		if(actionbar != null) {
			if (AppTopbarColor.length() > 0 && actionbar != null)
				actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(AppTopbarColor)));
			// The title is coloured by wrapping it in an HTML font tag; without a saved text
			// colour the plain string is used.
			if (AppTextColor.length() > 0 && actionbar != null)
				actionbar.setTitle(Html.fromHtml("<font color=" + AppTextColor + ">" + getString(R.string.tvAppHeadlineBalance) + "</font>"));
			else
				actionbar.setTitle(getString(R.string.tvAppHeadlineBalance));
		} else {
			setTitle(getString(R.string.tvAppHeadlineBalance));
		}
		
		// The adapter starts empty and is attached before the request is started below, because
		// onPostExecute writes the rows into it.
		balanceAdapter = new BalanceAdapter(new ArrayList<BalanceItem>(), this);
		lvBalance = (ListView) findViewById(R.id.lvReaders);
		lvBalance.setAdapter(balanceAdapter);

		// Percent-encoded because it goes straight into the query string; an unset number gives an
		// empty mobile parameter.
		mobile = Uri.encode(prefs.getString("number", ""));

		// Defaults to 1 when the extra is missing, which selects the single purchase screen.
		supplierCount = getIntent().getIntExtra("supplierCount", 1);

		if(new TestInternetConnection().isConnected(Balance.this)) {
			String site = prefs.getString("site", "");
			if(site.length() > 0) {
				new AsyncBalanceRequest().execute("https://" + site + "/api/mobile.php?resource=balance&mobile="+mobile);
			} else {
				new AsyncBalanceRequest().execute("https://" + getResources().getString(R.string.siteUrl) + "/api/mobile.php?resource=balance&mobile=" + mobile);
			}
		} else {

			// The dialog can't be cancelled by back or an outside touch, so Ok, which opens
			// MainActivity, is the only way out.
			AlertDialog.Builder adb = new AlertDialog.Builder(Balance.this);
			adb.setTitle(getString(R.string.internetAccessRequired));
			adb.setMessage(getString(R.string.internetAccessRequiredForTask));
			adb.setCancelable(false);
			adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Balance.this, MainActivity.class);
					startActivity(intent);
				}
			});
			AlertDialog myAlert = adb.create();
			myAlert.show();
		}
		RelativeLayout RelativeLayout1 = findViewById(R.id.RelativeLayoutBalance);
		RelativeLayout1.setBackgroundColor(ContextCompat.getColor(Balance.this, R.color.appBackgroundcolor));
	}

	/**
	 * Runs one balance request: onPreExecute and onPostExecute on the main thread, doInBackground
	 * on a worker. A null result from the background step means the fetch failed.
	 */
	private class AsyncBalanceRequest extends AsyncTask<String, Void, JSONObject> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute; not cancelable, so it stays
		 * until the response is handled.
		 */
		private androidx.appcompat.app.AlertDialog selnevoProgressDialog;

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			androidx.appcompat.app.AlertDialog.Builder adb = new androidx.appcompat.app.AlertDialog.Builder(Balance.this);
			adb.setTitle(Balance.this.getString(R.string.checkingBalance));
			adb.setView(R.layout.selnevo_progress_dialog);
			selnevoProgressDialog = adb.create();
			selnevoProgressDialog.setCancelable(false);
			selnevoProgressDialog.show();
		}
		
		/**
		 * Reads only the first URL argument. It returns null when that argument is null or empty,
		 * when the URL or connection fails, when reading the stream throws, or when the body isn't
		 * valid JSON; otherwise it returns the parsed object.
		 */
		@Override
	    protected JSONObject doInBackground(String... session_management_url_address) {

	        URL url = null;
	        JSONObject jSONObject = null;
	        String json = null;
	        
	        if(session_management_url_address[0] != null){
	        if(session_management_url_address[0].length() >= 1){
	        try {
	            url = new URL(session_management_url_address[0]);
	            
	            URLConnection urlConnection2;
				urlConnection2 = url.openConnection();
				InputStream in = new BufferedInputStream(urlConnection2.getInputStream());
	            
				try {
	                
	            json = new InputStreamToString().convertStreamToString(in);
	                
	            in.close();
	            
	            } catch (Exception e) {
	                e.printStackTrace();
	                return null;
	            }
	           
	            if(json != null) {
	                try {
	                    // A parse error is logged and leaves jSONObject null, which onPostExecute
	                    // shows as the unable-to-fetch row.
	                    jSONObject = new JSONObject(json);
	                } catch (JSONException e) {
	                    Log.e("JSON Parser", "Error parsing data " + e.toString());
	                }
	            }

	        } catch (MalformedURLException e1) {
	            e1.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        }
	        }
		    return jSONObject;
		}
	    
		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			
			super.onPostExecute(jsonObject);
			
			// A screen destroyed meanwhile, e.g. by a rotation, has lost its windows: nothing is left to show.
			if (isDestroyed()) return;
			selnevoProgressDialog.dismiss();

			// One list collects every row, including the purchase row added below, and the click
			// listener reads its size to find the last position.
			final List<BalanceItem> itemList = new ArrayList<BalanceItem>();

			if(jsonObject != null) {
			
				try {

					int i;
					// Paragraph keys are tried from 1 up to the object's total key count, and
					// missing numbers are skipped. Example: keys Paragraph1, Paragraph2 and
					// PurchaseBalance give length 3, so i runs from 1 to 3 and Paragraph3 is
					// simply absent; Paragraph1 and Paragraph3 alone give length 2, so Paragraph3
					// is never reached.
					for(i = 1; i <= jsonObject.length(); i++) {
						
						if(jsonObject.has("Paragraph"+i)) {
						
							JSONObject jsonObjectParagraph = jsonObject.getJSONObject("Paragraph"+i);
							
							// A missing Headline or RowN key becomes an empty string, so every row
							// gets six text fields.
							String headline = "";
							String row1 = "";
							String row2 = "";
							String row3 = "";
							String row4 = "";
							String row5 = "";
							
							if(jsonObjectParagraph.has("Headline"))
								headline = jsonObjectParagraph.getString("Headline");
							if(jsonObjectParagraph.has("Row1"))
								row1 = jsonObjectParagraph.getString("Row1");
							if(jsonObjectParagraph.has("Row2"))
								row2 = jsonObjectParagraph.getString("Row2");
							if(jsonObjectParagraph.has("Row3"))
								row3 = jsonObjectParagraph.getString("Row3");
							if(jsonObjectParagraph.has("Row4"))
								row4 = jsonObjectParagraph.getString("Row4");
							if(jsonObjectParagraph.has("Row5"))
								row5 = jsonObjectParagraph.getString("Row5");
							
							itemList.add(new BalanceItem(headline, row1, row2, row3, row4, row5));
							
							// The adapter is refreshed after each paragraph, so a JSON error part
							// way through keeps the rows already added.
							balanceAdapter.setItemList(itemList);
							balanceAdapter.notifyDataSetChanged();
						
						}
						
					}

					if(jsonObject.has("PurchaseBalance")) {
						
						// Set only when the key exists; if the value can't be read as a boolean,
						// the exception is caught below and the previous value stays.
						purchaseBalance = jsonObject.getBoolean("PurchaseBalance");
						
					}
		
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}else{

				// A null result shows a single error row in place of the paragraphs.
				itemList.add(new BalanceItem(getString(R.string.unableFetchBalance), "", "", "", "", ""));
				balanceAdapter.setItemList(itemList);
				balanceAdapter.notifyDataSetChanged();
			}

			if(purchaseBalance) {

				// Added after any paragraphs or the error row, so it sits at position size minus
				// one.
				itemList.add(new BalanceItem(Balance.this.getString(R.string.purchaseBalance), "", "", "", "", ""));
				balanceAdapter.setItemList(itemList);
				balanceAdapter.notifyDataSetChanged();

				// Set only when the purchase row exists. For example, two paragraphs plus the
				// purchase row give size 3, so only position 2 opens a purchase screen.
				lvBalance.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// The last entry is the purchase item
						if (position + 1 == itemList.size()) {

							Intent purchaseBalanceIntent;

							if(supplierCount > 1) {
								purchaseBalanceIntent = new Intent(Balance.this, RegularSuppliersBuyBalance.class);
							}else{
								purchaseBalanceIntent = new Intent(Balance.this, PurchaseBalance.class);
							}
							startActivity(purchaseBalanceIntent);
						}
					}
				});
			}
		}
	}
}
