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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.adapters.StudioAdapter;
import com.selnevo.solakuten.activities.classes.InputStreamToString;
import com.selnevo.solakuten.activities.classes.Studio;
import com.selnevo.solakuten.activities.classes.TestInternetConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * This class displays information for suppliers connected with a specific solapp
 */

public class RegularSuppliersInfo extends AppCompatActivity {

	/**
	 * List view and adapter for the suppliers
	 */
	private ListView lvStudios;
	private StudioAdapter adpt;

	/**
	 * Lists for suppliers
	 */
	private List<Studio> lStudio;

	/**
	 * Array for url's to the information
	 */
	private String[] information;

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

		// Initialize the studio listview and adapter
		adpt = new StudioAdapter(new ArrayList<Studio>(), this);
		lvStudios = findViewById(R.id.lvReaders);
		lvStudios.setAdapter(adpt);

		lStudio = new ArrayList<Studio>();

		information = new String[20];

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
			as[0] = "https://" + s + "/api/solapp.php?resource=suppliersinfo&solappen=true&" +
					"mobile=" + Uri.encode(prefs.getString("number", ""));

			// Start the task that calls the server
			AsyncListViewLoader task = new AsyncListViewLoader();
			task.execute(as);
		}
		else // No internet connection, stop the application
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.applicationRequiresInternet));
			builder.setMessage(getString(R.string.closingApplication));
			builder.setCancelable(false);
	        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {

	        		RegularSuppliersInfo.this.finish();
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
	 * This class fetches data from the server using the string in index 0 and returns as a string
	 *
	 */
	private class AsyncListViewLoader extends AsyncTask<String, Void, String>
	{
		private androidx.appcompat.app.AlertDialog selnevoProgressDialog;

		/**
		 * Creates and starts a dialog that contains the "Retrieving places" message
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			selnevoProgressDialog = new androidx.appcompat.app.AlertDialog.Builder(RegularSuppliersInfo.this)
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
		 * and returns as a String
		 */
		@Override
		protected String doInBackground(String... f_url)
		{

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

					// Make sure a response was received
					if (result != null)
					{
						return result;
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

			return null;
		}

		/**
		 * Run when doInBackground has finished, setting the suppliers in the adapter and
		 * stopping the progress dialog
		 */
		@Override
		protected void onPostExecute(final String result)
		{
			super.onPostExecute(result);

			// A screen destroyed meanwhile, e.g. by a rotation, has lost its windows: nothing is left to show.
			if (isDestroyed()) return;
			selnevoProgressDialog.dismiss();

			// If the string received is valid proceed with parsing it, fill the
			// listview and enable onItemClick for the listview items
			if (result != null)
			{
				String entries[] = result.split("~", -1);

				if (entries.length >= 2)
				{
					if (entries[0].equals("suppliersinfo")
							&& entries[1].equals("OK"))
					{
						// Make sure there are places to list
						if (entries.length > 2)
						{
							int itemCount = 0;

							// One information url for each place in the response
							information = new String[(entries.length - 2) / 4];

							for (int j = 2; j+4 <= entries.length; j+=4)
							{
								try {
									entries[j+1] = URLDecoder.decode(entries[j+1],"UTF-8");
									entries[j+2] = URLDecoder.decode(entries[j+2],"UTF-8");
									entries[j+3] = URLDecoder.decode(entries[j+3],"UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}

								// Add studio name to the list
								lStudio.add(new Studio(entries[j+1]));

								// Check if the URL field is set, if not it fetches
								// the PageUrl field instead
								if (entries[j+2].length() > 0)
								{
									// The URL is set, use it as is without attempting to fetch PageURL
									information[itemCount] = entries[j+2];
								}
								else if (entries[j+3].length() > 0)
								{
									// URL is not set, use the PageURL instead
									information[itemCount] = entries[j+3];
								}
								else
								{
									// No information URL set, set the item to an empty string
									information[itemCount] = "";
								}

								itemCount++;
							}
						}
						else // Empty list
						{
                    		AlertDialog.Builder builder = new AlertDialog.Builder(RegularSuppliersInfo.this);
                    		builder.setTitle(getString(R.string.NoPlacesFound));
                    		builder.setMessage(getString(R.string.NoPlaces));
                    		builder.setCancelable(false);
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            	public void onClick(DialogInterface dialog, int which) {

            						// Intent to return to the start activity
                            		Intent i = new Intent(RegularSuppliersInfo.this, MainActivity.class);
                    				startActivity(i);
                                }
                            });
                            builder.create().show();
						}

					}
					else
					{
                		AlertDialog.Builder builder = new AlertDialog.Builder(RegularSuppliersInfo.this);
                		builder.setTitle(getString(R.string.invalidResponse));
                		builder.setMessage(getString(R.string.returningStart));
                		builder.setCancelable(false);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        	public void onClick(DialogInterface dialog, int which) {

        						// Intent to return to the start activity
                        		Intent i = new Intent(RegularSuppliersInfo.this, MainActivity.class);
                				startActivity(i);
                            }
                        });
                        builder.create().show();
					}
				}
				else
				{
            		AlertDialog.Builder builder = new AlertDialog.Builder(RegularSuppliersInfo.this);
            		builder.setTitle(getString(R.string.invalidResponse));
            		builder.setMessage(getString(R.string.returningStart));
            		builder.setCancelable(false);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int which) {

    						// Intent to return to the start activity
                    		Intent i = new Intent(RegularSuppliersInfo.this, MainActivity.class);
            				startActivity(i);
                        }
                    });
                    builder.create().show();
				}

			}
			else // No response from server
			{
        		AlertDialog.Builder builder = new AlertDialog.Builder(RegularSuppliersInfo.this);
        		builder.setTitle(getString(R.string.noResponse));
        		builder.setMessage(getString(R.string.returningStart));
        		builder.setCancelable(false);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {

						// Intent to return to the start activity
                		Intent i = new Intent(RegularSuppliersInfo.this, MainActivity.class);
        				startActivity(i);
                    }
                });
                builder.create().show();

			}

			adpt.setItemList(lStudio);
			adpt.notifyDataSetChanged();

			// Handle onClick events for the list view
			lvStudios.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
	            public void onItemClick(AdapterView<?> a, View v, int position, long id)
	            {

					// Make sure the supplier contains information, if it does open the
					// info information in a web view
					if (information[position].length() > 0)
					{
						// Get the clicked supplier
						Studio clicked = lStudio.get(position);

						// Set the title and url
						Intent i = new Intent(RegularSuppliersInfo.this, DisplayUrl.class);
						i.putExtra("title", clicked.getStudioName());
						i.putExtra("url", information[position]);

						startActivity(i);
					}
					else
                    	Toast.makeText(RegularSuppliersInfo.this, getString(R.string.informationMissing), Toast.LENGTH_SHORT).show();

	            }
			});

		}

	}

}
