/*
 * Shows places near the device's last known location and opens a maps search for a chosen one.
 * onCreate styles the action bar from saved preferences and binds an empty list adapter. On each
 * onResume, unless location permission was refused, it resets the result list and asks for the
 * last known location. A non-null location starts AsyncLocationControl, which waits briefly for
 * non-zero coordinates and then starts AsyncListViewLoader with a nearby-places query. That task
 * downloads and parses JSON on a background thread, then fills the list, opens the map directly,
 * or shows the server's message.
 */
package com.selnevo.solakuten.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.adapters.NearStudioAdapter;
import com.selnevo.solakuten.activities.classes.InputStreamToString;
import com.selnevo.solakuten.activities.classes.NearStudio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearMe extends AppCompatActivity {
	private ListView lvStudios;
	private NearStudioAdapter adpt;
	/**
	 * Rebuilt empty on every onResume and appended to by AsyncListViewLoader; the click listener
	 * indexes it by list position, so it must match the adapter's items.
	 */
	private List<NearStudio> lStudio;

	private SharedPreferences prefs;
	private String filename;

	// Fused location provider, gets the last known location
	private FusedLocationProviderClient fusedLocationClient;
	/**
	 * Last location delivered by the fused client; it is null when the device has none, and then
	 * no lookup runs.
	 */
	private Location lastLocation;

	/**
	 * Set from the "skip" intent extra. When it is true and exactly one place comes back, the map
	 * opens at once instead of the list; it is cleared after one use.
	 */
	private boolean skip = false;
	/**
	 * Once a refused permission sets this, onResume stops asking for location for the rest of this
	 * activity's life.
	 */
	private boolean permissionDenied = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.near_me);
	    
	    Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		this.skip = intent.getBooleanExtra("skip",false);
	    
	    // Colours, site, number and the permission-refused text are all read from this private
	    // preferences file.
	    filename = getString(R.string.packageName) + ".save";
		prefs = getSharedPreferences(filename, MODE_PRIVATE);
		
		String titlecolor = prefs.getString("AppTextColor", "");
		String topbarcolor = prefs.getString("AppTopBarColor", "");
		
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			// An empty string means no colour was saved; any other value goes to Color.parseColor,
			// which throws IllegalArgumentException for text it cannot parse.
			if( topbarcolor.length() > 0){
				ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(topbarcolor));
				actionBar.setBackgroundDrawable(colorDrawable);
			}

			if( titlecolor.length() > 0){
				// The flag overload of Html.fromHtml exists from API 24; older releases use the
				// one-argument form. The colour is spliced into a font tag, so a saved value such
				// as #FF0000 tints the title.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					actionBar.setTitle(Html.fromHtml("<font color="+titlecolor+">"+title+"</font>",Html.FROM_HTML_MODE_LEGACY));
				} else {
					actionBar.setTitle(Html.fromHtml("<font color="+titlecolor+">"+title+"</font>"));
				}
			}else
				actionBar.setTitle(title);
		}else
			setTitle(title);
	    
		// Starts empty so the screen has a list before any data arrives; AsyncListViewLoader later
		// hands it lStudio.
		adpt = new NearStudioAdapter(new ArrayList<NearStudio>(),this);
		lvStudios = (ListView) findViewById(R.id.lvReaders);
		lvStudios.setAdapter(adpt);	
		
		final RelativeLayout root_layout = (RelativeLayout)findViewById(R.id.NearMe);
		
		root_layout.setBackgroundColor(ContextCompat.getColor(this, R.color.appBackgroundcolor));
		
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
	}

	@Override
	public void onBackPressed() {
		// Back always launches MainActivity instead of the default back handling.
		Intent intent = new Intent(NearMe.this, MainActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();	
		Log.d("NearMe","onResume()");
		
		// A refusal blocks further location requests from this screen; the refusal dialog sends
		// the user on to MainActivity.
		if(!permissionDenied){
			// A fresh list on each resume keeps results from an earlier load from being appended a
			// second time.
			lStudio = new ArrayList<NearStudio>();
			if(fusedLocationClient == null)
				fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		
			getLastLocation();
		}
	}

	private void getLastLocation() {		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {			
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// Request code 1000 is matched in onRequestPermissionsResult. A grant is not acted
				// on there, so the location is fetched on a later onResume.
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
			} else {
				fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
					@Override
					public void onSuccess(Location location) {
						lastLocation = location;

						// With no cached location the success callback does nothing, so no
						// progress dialog appears and the list stays empty.
						if (lastLocation != null)
							new AsyncLocationControl().execute(lastLocation);
					}
				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						e.printStackTrace();
					}
				});		
			}
		}else {
			// Below API 23 permissions are granted at install time, so the location is read
			// without a runtime check.
			fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					lastLocation = location;

					if (lastLocation != null)
						new AsyncLocationControl().execute(lastLocation);
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception e) {
					e.printStackTrace();
				}
			});
		}	

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case 1000:{
				// An empty grantResults array, as when the request is interrupted, is treated as a
				// refusal.
				if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
					permissionDenied = true;
					// The dialog text comes from preferences; if none was stored, the message is
					// empty but the dialog still shows.
					String positionDeniedForever = prefs.getString("PositionDeniedForever", "");

					AlertDialog.Builder adb = new AlertDialog.Builder(this);
					adb.setMessage(positionDeniedForever);
					adb.setCancelable(false);
					adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(NearMe.this, MainActivity.class);
							startActivity(intent);
						}
					});
					adb.create().show();
				}
			}			
		}		
	}
	
	/**
	 * Waits up to 15 seconds for a non-zero position,
	 * then loads the nearby places
	 */
	private class AsyncLocationControl extends AsyncTask<Location, Void, Void> {
		/**
		 * Copies of the coordinates, written in doInBackground and read in onPostExecute to build
		 * the query.
		 */
		private Double gpsLat;
		private Double gpsLong;
		private androidx.appcompat.app.AlertDialog selnevoProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			selnevoProgressDialog = new androidx.appcompat.app.AlertDialog.Builder(NearMe.this)
					.setTitle(getString(R.string.fetchingPosition))
					.setView(R.layout.selnevo_progress_dialog)
					.create();
			selnevoProgressDialog.setCancelable(false);
			selnevoProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Location... params) {
			gpsLat = params[0].getLatitude();
			gpsLong = params[0].getLongitude();
			Long startTime = Calendar.getInstance().getTimeInMillis();

			//waiting for a position or 15sec to receive it
			while( gpsLat == 0.0 && gpsLong == 0.0 ){
				// Polls once per second while both coordinates are exactly 0.0 and gives up once
				// 15000 ms have passed. With startTime at t, a zero fix is rechecked near t+1s,
				// t+2s and so on until about t+15s, after which the zeros are sent as they are. A
				// fix with any non-zero coordinate skips the loop entirely.
				if(Calendar.getInstance().getTimeInMillis() - startTime >= 15000)
					break;
				try {
					Thread.sleep(1000);
					gpsLat = params[0].getLatitude();
					gpsLong = params[0].getLongitude();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A screen destroyed meanwhile, e.g. by a rotation, has lost its windows: nothing is left to show.
			if (isDestroyed()) return;
			selnevoProgressDialog.dismiss();

			// An empty stored site falls back to the siteUrl resource. Uri.encode percent-encodes
			// the number so characters such as + or spaces survive in the query.
			String tmpsite = prefs.getString("site", "");
			String number = Uri.encode(prefs.getString("number", ""));
			if(tmpsite.length() <= 0)
				tmpsite = getResources().getString(R.string.siteUrl);
			
			// Doubles are appended through Double.toString, so latitude 59.3 and longitude 18.1
			// give "&gpslat=59.3&gpslong=18.1".
			new AsyncListViewLoader().execute(
					"https://" + tmpsite + "/api/mobile.php?resource=nearby" +
							"&gpslat="+gpsLat +
							"&gpslong="+gpsLong +
							"&mobile="+number + "&source=find");	
		}
	}
	
	/**
	 * AsyncListViewLoader loading in background the nearby places from the website
	 * 
	 */
	private class AsyncListViewLoader extends AsyncTask<String, Void, JSONObject> {
		private androidx.appcompat.app.AlertDialog selnevoProgressDialog;
		private Double[] gpsLat = new Double[40];
		private Double[] gpsLong = new Double[40];


		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			selnevoProgressDialog = new androidx.appcompat.app.AlertDialog.Builder(NearMe.this)
					.setTitle(getString(R.string.RetrievingPlaces))
					.setView(R.layout.selnevo_progress_dialog)
					.create();
			selnevoProgressDialog.setCancelable(false);
			selnevoProgressDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... urls) {
			JSONObject jObj = null;
			// A null or empty URL skips the request and yields null, which onPostExecute treats
			// like a failed load.
			if(urls[0] != null && urls[0].length() >= 1){
				try{
					URL url = new URL(urls[0]);
					URLConnection ucn = url.openConnection();
	
					InputStream inputStream = new BufferedInputStream(ucn.getInputStream());
	
					try{
						String jsonStr = new InputStreamToString().convertStreamToString(inputStream);
						inputStream.close();
						
						// A null result from the converter, an I/O failure and a malformed URL all
						// return null; invalid JSON is logged and also ends as null.
						if( jsonStr == null )
							return null;
						
						try{
							jObj = new JSONObject(jsonStr);	
						} catch (JSONException e) {
				            Log.e("JSON Parser", "Error parsing data " + e.toString());
				        }
						return jObj;
					}catch(Exception e){
						e.printStackTrace();
						return null;
					}
	        	}catch (MalformedURLException e) {
	        		e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

	        
		@Override
		protected void onPostExecute(JSONObject jObj) {
			super.onPostExecute(jObj);
			// A screen destroyed meanwhile, e.g. by a rotation, has lost its windows: nothing is left to show.
			if (isDestroyed()) return;
			selnevoProgressDialog.dismiss();
			// A null result only dismisses the progress dialog, leaving the list empty with no
			// message.
			if(jObj != null){
				if(jObj.has("Facilities")){
				
					try {
						JSONArray jFacilities = jObj.getJSONArray("Facilities");
						// Each entry needs ReadergroupName, Distance, GpsLat and GpsLong. A
						// missing or mistyped key throws and jumps to the catch below, so neither
						// the map nor the list update runs. Distance gets " km" appended, so "2.4"
						// becomes "2.4 km".
						for(int i = 0; i < jFacilities.length(); i++ ){
							JSONObject jitem = jFacilities.getJSONObject(i);
							NearStudio tmpStudio = new NearStudio(
									jitem.getString("ReadergroupName"),
									jitem.getString("Distance") + " km",
									jitem.getDouble("GpsLat"),
									jitem.getDouble("GpsLong"));
							lStudio.add(tmpStudio);
						}
						
						// With skip set and one result, the map opens directly; clearing skip
						// makes a later resume show the list instead.
						if(lStudio.size() == 1 && skip ){
							skip = false;
							NearStudio tmpStudio = lStudio.get(0);
							// Commas in the stored coordinates become dots so the query holds a
							// decimal pair: "59,3" and "18,1" give query=59.3,18.1.
							String url = "https://www.google.com/maps/search/?api=1&query="+tmpStudio.getGpsLat().replace(",",".")+","+tmpStudio.getGpsLong().replace(",",".");
							Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(mapIntent);
						}else{
							adpt.setItemList(lStudio);							
							adpt.notifyDataSetChanged();
		
							// The listener reads lStudio by clicked position, relying on the
							// adapter holding the same list in the same order.
							lvStudios.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							            @Override
							            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {						            	
							            	NearStudio tmpStudio = lStudio.get(position);
							            	
											String url = "https://www.google.com/maps/search/?api=1&query="+tmpStudio.getGpsLat().replace(",",".")+","+tmpStudio.getGpsLong().replace(",",".");

											Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
											startActivity(mapIntent);
							            } 
							        });
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else if(jObj.has("Title") || jObj.has("Message")){
					String title = "";
					String errMsg = "";
					try {
						// Each is read on its own, so a missing one leaves only its own text empty.
						title = jObj.optString("Title");
						errMsg = jObj.optString("Message");
					} catch (Exception e1) {
						e1.printStackTrace();
					}
			        
			        AlertDialog.Builder adb = new AlertDialog.Builder(NearMe.this);
		            adb.setTitle(title);
		            adb.setMessage(errMsg);
		            adb.setCancelable(false);
		            adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		            	 public void onClick(DialogInterface dialog, int which) {
		            		Intent intent = new Intent(NearMe.this, MainActivity.class);
		    				startActivity(intent);
		            	 }
		            });
		            adb.create().show();
				}
			}
		}
	}
}
