package com.selnevo.solakuten.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.adapters.SupplierAdapter;
import com.selnevo.solakuten.activities.classes.InputStreamToString;
import com.selnevo.solakuten.activities.classes.Supplier;
import com.selnevo.solakuten.activities.classes.TestInternetConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class displays a list of suppliers to which the user can buy balance
 *
 */

public class RegularSuppliersBuyBalance extends AppCompatActivity {

	/**
	 * List view and adapter for the suppliers to which the user can buy balance
	 */
	private ListView lvSuppliers;
	private SupplierAdapter adpt;

	/**
	 * Lists for supplier details and a string for the show all supplier text
	 */
	private List<Supplier> lSuppliers, lSuppliersWithBalanceConnection, lSuppliersWithoutBalanceConnection;
	private String sShowAllSuppliersText;

	/**
	 * Values for shared preferences
	 */
	private SharedPreferences prefs;
	private String filename = null;

	/**
	 * Run when the activity is created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.regular_suppliers);

		Log.d("RegularSuppliersBuyBal","onCreate");

		// Retrieve the preferences
		filename = getString(R.string.packageName) + ".save";
		prefs = getSharedPreferences(filename, MODE_PRIVATE);
		String appTopBarColor = prefs.getString("AppTopBarColor", "");

		// Fetch action bar to be able to set the color of the bar
		ActionBar actionBar = getSupportActionBar();
		String appTextColor = prefs.getString("AppTextColor", "");

		if (actionBar != null)
		{
			// Set the top bar color if received
			if (appTopBarColor.length()>0)
				actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(appTopBarColor)));

			// Set the text color if received
			if (appTextColor.length()>0)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					actionBar.setTitle(Html.fromHtml(
							"<font color=" + appTextColor + ">" +
									getString(R.string.tvAppHeadlineRegularSuppliers) + "</font>", Html.FROM_HTML_MODE_LEGACY));
				else
					actionBar.setTitle(Html.fromHtml(
							"<font color=" + appTextColor + ">" +
									getString(R.string.tvAppHeadlineRegularSuppliers) + "</font>"));
			}
			else
				actionBar.setTitle(getString(R.string.tvAppHeadlineRegularSuppliers));
		}
		else
			setTitle(getString(R.string.tvAppHeadlineRegularSuppliers));

		// Initialize the supplier listview and adapter
		adpt = new SupplierAdapter(new ArrayList<Supplier>(), this);
		lvSuppliers = findViewById(R.id.lvReaders);
		lvSuppliers.setAdapter(adpt);

		lSuppliers = new ArrayList<>();
		lSuppliersWithBalanceConnection = new ArrayList<>();
		lSuppliersWithoutBalanceConnection = new ArrayList<>();

		// Check if the system is connected to the internet, if it is not this will stop the application
		TestInternetConnection checkInternet = new TestInternetConnection();
		if (checkInternet.isConnected(this))
		{
			// If preferences contain a site name use it, otherwise use the default site name
			String s = prefs.getString("site", "");
			if (s.length() <= 0)
				s = getResources().getString(R.string.siteUrl);

			// Create the url that fetches information
			String as[] = new String[1];
			as[0] = "https://" + s + "/api/mobile.php?resource=supplier&" +
					"mobile=" + Uri.encode(prefs.getString("number", ""));

			// Start the task that calls the server
			AsyncListViewLoader task = new AsyncListViewLoader();
			task.execute(as);
		}
		else // No internet connection, stop the application
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Closing application");
			builder.setMessage("This application requires internet access to work");
			builder.setCancelable(false);
	        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {

	        		RegularSuppliersBuyBalance.this.finish();
	            }
	        });
	        builder.create().show();
		}

		// Set background color
		RelativeLayout v = findViewById(R.id.RelativeLayoutRegularSuppliers);
		v.setBackgroundColor(ContextCompat.getColor(this, R.color.appBackgroundcolor));

	}

    /**
     * Go to the main activity when back is pressed
     */
    @Override
    public void onBackPressed()
    {
		startActivity(new Intent(this, MainActivity.class));
    }

	/**
	 * This class fetches data from the server using the string in index 0 and returns as a JSONObject
	 *
	 */
	private class AsyncListViewLoader extends AsyncTask<String, Void, JSONObject>
	{
		private androidx.appcompat.app.AlertDialog selnevoProgressDialog;

		/**
		 * Creates and starts a dialog that contains the "Retrieving places" message
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			selnevoProgressDialog = new androidx.appcompat.app.AlertDialog.Builder(RegularSuppliersBuyBalance.this)
					.setTitle(getString(R.string.RetrievingPlaces))
					.setView(R.layout
							.selnevo_progress_dialog)
					.create();

			// Must be false since the progress dialog is manually controlled
			selnevoProgressDialog.setCancelable(false);

			selnevoProgressDialog.show();
		}

		/**
		 * Run in the background from onPreExecute. This fetches information from the server
		 * and returns as a JSONObject
		 */
		@Override
		protected JSONObject doInBackground(String... f_url)
		{
			JSONObject jobj = null;

			// Without a url there is nothing to download
			if (f_url[0] == null || f_url[0].length() < 1)
				return null;

			try
			{
				URL url = new URL(f_url[0]);

				// Open a connection
				URLConnection urlConnection = url.openConnection();

				// Fetch the input stream
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());

				try
				{
					// Try to convert the input stream to a string
					String result = new InputStreamToString().convertStreamToString(in);
					in.close();

					// Make sure a response was received before trying to create a json object from it
					if (result != null)
					{
						try
						{
							jobj = new JSONObject(result);
						}
						catch (JSONException e)
						{
							Log.e("JSON Parser", "Error parsing data " + e.toString());
						}
					}
					else // No response
						return null;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return null;
				}
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return jobj;
		}

		/**
		 * Run when doInBackground has finished, setting the suppliers in the adapter and
		 * stopping the progress dialog
		 */
		@Override
		protected void onPostExecute(final JSONObject result)
		{
			super.onPostExecute(result);

			// A screen destroyed meanwhile, e.g. by a rotation, has lost its windows: nothing is left to show.
			if (isDestroyed()) return;
			selnevoProgressDialog.dismiss();

			// If the json received is valid proceed with parsing it, fill the
			// listview and enable onItemClick for the listview items
			if (result != null)
			{
				try
				{
					int i = 0;

					// Retrieve a list of suppliers if available
					if (result.has("supplier"))
					{
						// Get the array of supplier
						JSONArray readers = result.getJSONArray("supplier");

						// Go through the list of supplier and add them to the lists
						for (i=0; i < readers.length(); i++)
						{
							// Get one supplier
							JSONObject object = readers.getJSONObject(i);

							if (object.getInt("BalanceConnection") == 1)
							{
								lSuppliersWithBalanceConnection.add(new Supplier(object.getInt("SupplierID"),
										object.getString("Name"),
										true ));
							}
							else
							{
								lSuppliersWithoutBalanceConnection.add(new Supplier(object.getInt("SupplierID"),
										object.getString("Name"),
										false ));
							}

						}
					}

					// Retrieve the show all suppliers text if available
					if (result.has("ShowAllSuppliersText"))
					{
						sShowAllSuppliersText = result.getString("ShowAllSuppliersText");
					}

				}
				catch (Exception e)
				{
            		AlertDialog.Builder builder = new AlertDialog.Builder(RegularSuppliersBuyBalance.this);
            		builder.setTitle(getString(R.string.NoPlacesFound));
            		builder.setMessage(getString(R.string.NoPlaces));
            		builder.setCancelable(false);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int which) {

    						// Intent to return to the start activity
                    		Intent i = new Intent(RegularSuppliersBuyBalance.this, MainActivity.class);
            				startActivity(i);
                        }
                    });
                    builder.create().show();
				}

				// Fill the main list with suppliers based on if we have any with balance connection
				if ( lSuppliersWithBalanceConnection.size() > 0 )
				{
					// Add each supplier with balance connection to the list
					for (int j = 0; j < lSuppliersWithBalanceConnection.size(); j++)
					{
						// Add supplier with balance connection
						Supplier sup = lSuppliersWithBalanceConnection.get(j);
						lSuppliers.add(sup);

					}

					// If there are any suppliers without balance connection add a show all supplier item to the list
					if ( lSuppliersWithoutBalanceConnection.size() > 0 )
					{
						// Add a show all suppliers item to the list
						Supplier sup = new Supplier( 0, sShowAllSuppliersText, true );
						lSuppliers.add(sup);
					}

				}
				else // No balance connection suppliers, just show the ones without
				{
					// Add each supplier without balance connection to the list
					for (int j = 0; j < lSuppliersWithoutBalanceConnection.size(); j++)
					{
						// Add supplier without balance connection
						Supplier sup = lSuppliersWithoutBalanceConnection.get(j);
						lSuppliers.add(sup);

					}
				}

				adpt.setItemList(lSuppliers);
				adpt.notifyDataSetChanged();

				// Handle onClick events for the list view
				lvSuppliers.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
		            public void onItemClick(AdapterView<?> a, View v, int position, long id)
		            {
						// Get the supplier
						Supplier clicked = lSuppliers.get(position);

						// If its the show all suppliers item then just refill the list with all suppliers
						if ( clicked.getSupplierID() == 0 && TextUtils.equals(clicked.getName(), sShowAllSuppliersText) )
						{
							// Remove the show all suppliers item from the list
							lSuppliers.remove( lSuppliers.size() - 1 );

							// Add all suppliers to the list
							for (int j = 0; j < lSuppliersWithoutBalanceConnection.size(); j++)
							{
								// Add supplier without balance connection
								Supplier sup = lSuppliersWithoutBalanceConnection.get(j);
								lSuppliers.add(sup);
							}

							adpt.setItemList(lSuppliers);
							adpt.notifyDataSetChanged();
						}
						else // Just open the purchase balance activity
						{
							// Intent to start the activity displaying information for the clicked supplier
							Intent i;
			                i = new Intent(RegularSuppliersBuyBalance.this, PurchaseBalance.class);

							// Add the supplier ID to the intent so that PurchaseBalance knows which supplier
							// the purchase is for
							i.putExtra("supplierID", clicked.getSupplierID());

							startActivity(i);
						}
		            }
				});

			}
			else // No response from server
			{
        		AlertDialog.Builder builder = new AlertDialog.Builder(RegularSuppliersBuyBalance.this);
        		builder.setTitle(getString(R.string.CouldNotRetrievePlaces));
        		builder.setMessage(getString(R.string.returningStart));
        		builder.setCancelable(false);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {

						// Intent to return to the start activity
                		Intent i = new Intent(RegularSuppliersBuyBalance.this, MainActivity.class);
        				startActivity(i);
                    }
                });
                builder.create().show();

			}

		}

	}

}
