/*
 * Shows a receipt screen that lists the wash products passed in the launching intent, and colours
 * the action bar from saved preferences. When the intent carries a positive statistical event id,
 * it asks the site API whether to offer a stamp or a QR scan. Choosing scan starts ScanQRCode
 * through the result launcher, and handleScanResult then either opens a URL in DisplayUrl or asks
 * the API to start a reader for the scanned text. Each request runs in an AsyncTask inner class.
 * onCreate must run first, because it fills prefs, siteUrl, mobile and hexcode, which the later
 * requests read.
 */
package com.selnevo.solakuten.activities;

import android.app.Activity;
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
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.classes.InputStreamToString;
import com.selnevo.solakuten.activities.classes.TestInternetConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WashReceipt extends AppCompatActivity {

	private TextView tvWashProgram;
	/**
	 * Opened in onCreate from the file named after the package string plus ".save"; the logging
	 * requests read the number from it again.
	 */
	private SharedPreferences prefs;
	private String filename = null;
	
	private String siteUrl;

	// mobile
	private String mobile = null;
	/**
	 * When non-empty, the start-reader request identifies the user by this code instead of by the
	 * mobile number.
	 */
	private String hexcode = null;

	/**
	 * Read from the "statisticalEvent" extra, defaulting to 0; only values above 0 trigger the
	 * stamp-or-scan check.
	 */
	private int statisticalEventID = 0;


	/**
	 * Registered as a field initializer so registration happens during initialization, before the
	 * activity is started, as the Activity Result API requires.
	 */
	ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					// Any other result code, such as the user backing out of the scanner, is
					// ignored; the returned data may still be null and handleScanResult handles
					// that.
					if (result.getResultCode() == Activity.RESULT_OK) {
						// There are no request codes
						Intent data = result.getData();
						handleScanResult(data);
					}
				}
			});

	/**
	 * Starts MainActivity instead of the default back behaviour; super is not called, so this code
	 * does not finish the activity.
	 */
	@Override
	public void onBackPressed(){

		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.wash_receipt); 
		
		RelativeLayout relLayout = (RelativeLayout)findViewById(R.id.RelativeLayoutWashReceipt);
		relLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.appBackgroundcolor));
		
		tvWashProgram = (TextView)findViewById(R.id.tvWashProgram);
		
    	// programs
    	Intent i = getIntent();
        String[] products;

        products = i.getStringArrayExtra("products");
        statisticalEventID = i.getIntExtra("statisticalEvent", 0);

        // The first product is always taken, even if empty, while later null or empty entries are
        // skipped; for example {"Basic", "", "Wax"} gives "Basic, Wax".
        if(products != null && products.length > 0){
        	String strProducts = products[0];
        	
        	for (int y=1;y<products.length;y++) {
        		if( products[y]!=null && products[y].length()>=1 ){
        	    	strProducts += ", " + products[y];
        	    }
        	}

        	// Builds part1, a space, the joined list, then part2 with no separator before part2.
        	tvWashProgram.setText(getString(R.string.wash_receipt_part1) + " " + strProducts + getString(R.string.wash_receipt_part2));

        } else {
        	tvWashProgram.setVisibility(View.GONE);
        }

        // sharedpreferences info
   		filename = getString(R.string.packageName) + ".save";
        prefs = getSharedPreferences(filename, MODE_PRIVATE);
        // Colour strings are optional; an empty value leaves the theme default.
        String color = prefs.getString("AppTopBarColor", "");
        ActionBar ab = getSupportActionBar();
        String appTextColor = prefs.getString("AppTextColor", "");
        siteUrl = prefs.getString("site", "");

        if (siteUrl.length() <= 0) {
        	siteUrl = getResources().getString(R.string.siteUrl);
        }

        if(ab != null){
        	// ActionBar available, so color them..
          	if(color.length()>0){
          		// Color.parseColor accepts forms such as "#RRGGBB"; a stored value it cannot parse
          		// throws IllegalArgumentException here.
          		ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
       		}
     		if(appTextColor.length()>0){
     			// colored title
          	    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
          	    	// The title is wrapped in a font tag so the stored text colour applies; API
          	    	// level N and later needs the overload with a mode flag.
          	    	ab.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + getString(R.string.tvAppHeadlineWashReceipt) + "</font>", Html.FROM_HTML_MODE_LEGACY));
          	    } else {
          	       @SuppressWarnings("deprecation")
          	       Spanned sp = Html.fromHtml("<font color=" + appTextColor + ">" + getString(R.string.tvAppHeadlineWashReceipt) + "</font>");
          	       ab.setTitle(sp);
          	    }
          	} else {
             	ab.setTitle(getString(R.string.tvAppHeadlineWashReceipt));
        	}
       	} else {
       		// No actionbar, so simply set the title
       		setTitle(getString(R.string.tvAppHeadlineWashReceipt));
       	}
        
        // mobile
        String code = prefs.getString("countryCode", "");
        // Encoded once here so it can be placed directly into query strings; the logging calls
        // encode the stored number themselves.
        mobile = Uri.encode(prefs.getString("number", ""));
        hexcode = prefs.getString("hexcode", "");
        
		// ask the api whether to offer stamp or scan
		if( statisticalEventID > 0 ){
			// The reply decides whether the stamp-or-scan dialog appears at all.
			new AsyncCheckAbmAndEntryIwashRequest().execute("https://" + siteUrl + "/api/mobile.php?resource=checkabmandentryiwash&countrycode="+code+"&mobile="+mobile);
		}
		
	}
	
	/**
	 * Expects a plain-text reply of "~"-separated fields. For example, "checkabmandentryiwash~OK"
	 * shows the dialog, while "checkabmandentryiwash~NO" or a null reply shows nothing.
	 */
	private class AsyncCheckAbmAndEntryIwashRequest extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String json = null;

            // Returns null for an empty URL, on a read failure, or after a caught exception, so
            // onPostExecute does nothing in those cases.
            if(params[0] != null && params[0].length()>=1){
                try {
					URL url = new URL(params[0]);
					URLConnection connection = url.openConnection();

					InputStream in = new BufferedInputStream(connection.getInputStream());
                    try{
                    	json = new InputStreamToString().convertStreamToString(in);
                    	in.close();
    				} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
                
	                if(json==null){
	                	return null;
	        		}
	                return json;
                	
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
            }
            return json;
        }

        @Override
        protected void onPostExecute(final String result) {
        	super.onPostExecute(result);

        	if(result != null){
				String[] curResult = result.split("~");
				
				// Fewer than two fields means the reply is not understood, and it is silently
				// ignored.
				if(curResult.length >= 2){
					if(curResult[0].equalsIgnoreCase("checkabmandentryiwash")){
						if(curResult[1].equalsIgnoreCase("OK")){
				        	// insert stempel, or scan
				        	final AlertDialog.Builder builder = new AlertDialog.Builder(WashReceipt.this);
				        	builder.setMessage(getString(R.string.washreceipt_message));
				        	// Not cancelable, so the user must pick one of the two buttons.
				        	builder.setCancelable(false);
			            	
			            	// positive button, insert stamp.
			            	builder.setPositiveButton(getString(R.string.washreceipt_tag),
			            	    new DialogInterface.OnClickListener() {
			            	        // Choosing the stamp only closes the dialog.
			            	        public void onClick(DialogInterface dialog, int id) {
			            	           // do nothing
			            	    	}
									});
			            	
			            	// negative button, scan
			            	builder.setNegativeButton(getString(R.string.washreceipt_qr),
			            	    new DialogInterface.OnClickListener() {
			            	        // The log request is sent only when a connection is available,
			            	        // but the scanner is launched either way.
			            	        public void onClick(DialogInterface dialog, int id) {
			            	           // simple logging
			        				   if( new TestInternetConnection().isConnected(WashReceipt.this) ){
			        					   new AsyncSimpleLoggingRequest().execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + Uri.encode(prefs.getString("number", "")) + "&message=Ska_skanna_QR-kod");
			        				   }
			        				   
			        				   // start qr code scanner
							    	   Intent intent = new Intent(WashReceipt.this, ScanQRCode.class);
									   activityResultLauncher.launch(intent);
			            	    	}
									});
			            	
			            	// create alert dialog
			            	AlertDialog alertDialog = builder.create();
			            	
			            	// show it
			            	alertDialog.show();

						}
					}
				}
        	}
        	
        }
    }
	
	/**
	 * Shows a blocking progress dialog, fetches a JSON reply, then shows its Title and Message;
	 * pressing Ok returns to MainActivity.
	 */
	private class AsyncStartReaderRequest extends AsyncTask<String, Void, JSONObject> {
		
        private AlertDialog selnevoProgressDialog;

		@Override
        protected JSONObject doInBackground(String... params) {
            String json = null;
            JSONObject jObj = null;

            if(params[0] != null && params[0].length()>=1){
                try {
					URL url = new URL(params[0]);
					URLConnection connection = url.openConnection();

					InputStream in = new BufferedInputStream(connection.getInputStream());
                    try{
                    	json = new InputStreamToString().convertStreamToString(in);
                    	in.close();
    				} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
                
	                if(json==null){
	                	return null;
	        		}
	                
	            	try{
	            		// On a parse failure the error is logged and jObj stays null, so no result
	            		// dialog appears after the progress dialog closes.
	            		jObj = new JSONObject(json);
	            	}catch(JSONException je){
	            		Log.e("JSON Parser", "Error parsing data "+je.toString());
	            	}

	                return jObj;
	                
                	
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
            }
            return jObj;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
 			// selnevo progress dialog
	        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(WashReceipt.this).setTitle(WashReceipt.this.getString(R.string.select_bay_start)) // set title
	            .setView(R.layout.selnevo_progress_dialog);
			
			// Kept in a field so onPostExecute can dismiss the same dialog.
			selnevoProgressDialog = dialogBuilder.create();
						
			selnevoProgressDialog.setCancelable(false);
			selnevoProgressDialog.show();
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
        	super.onPostExecute(result);
        	
			// A screen destroyed meanwhile, e.g. by a rotation, has lost its windows: nothing is left to show.
			if (isDestroyed()) return;
			// Dismissed before the null check, so the progress dialog also closes when the request
			// failed.
			selnevoProgressDialog.dismiss();
        	
        	if(result != null){
				String title = "";
				String message = "";
        	    	
				// A missing key or a failed read leaves an empty string, so the dialog can show a
				// blank title or message.
				if(result.has("Title")){
					
					try{
						title = result.getString("Title");
					} catch(Exception e){
						e.printStackTrace();
					}
				}
				
				if(result.has("Message")){
					
					try{
						message = result.getString("Message");
					} catch(Exception e){
						e.printStackTrace();
					}
				}

	           	final AlertDialog.Builder builder = new AlertDialog.Builder(WashReceipt.this);
	           	builder.setTitle(title);
	           	builder.setMessage(message);
	           	builder.setCancelable(false);

	           	builder.setPositiveButton("Ok",
	    	    new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int id) {
						// Ok leads back to MainActivity whatever the server answered.
						Intent intent = new Intent(WashReceipt.this, MainActivity.class);
						startActivity(intent);
	    	    	}
					});
	           	
		    	
		    	// create alert dialog
		    	AlertDialog alertDialog = builder.create();
		    	
		    	// show it
		    	alertDialog.show();
	        	
        	}
        	
        }
    }

	/**
	 * Dispatches on the "Type" extra: 8 is a URL code and 7 is a text code; any other type does
	 * nothing. Null data is logged when online and reported with an invalid-QR dialog.
	 */
	private void handleScanResult(Intent data) {
		if( data != null ){
			// We got a result from the barcode scanner activity.
			int type = data.getIntExtra("Type", 0);
			
			if( type == 8 ){
				// url qr code.
				String url = data.getStringExtra("Url");
				String urlRawValue = data.getStringExtra("UrlRawValue");
				String urlDisplayValue = data.getStringExtra("UrlDisplayValue");
				String urlTitle = data.getStringExtra("Url_Title");
				
				// Fallback order is Url, then UrlDisplayValue, then UrlRawValue. For example, with
				// Url and the display value empty and a raw value of "abc", url becomes "abc".
				if(url.length()<=0){
					if(urlDisplayValue.length()>0){
						url = urlDisplayValue;
					} else if(urlRawValue.length()>0){
						url = urlRawValue;
					} else {
						url = "";
					}
				}
				
				if( url.length() > 0 ){
					// DisplayUrl receives the chosen URL and the title from the scan.
					Intent intent = new Intent(this, DisplayUrl.class);
	        	    intent.putExtra("url",url);
	        	    intent.putExtra("title",urlTitle);
	        	    startActivity(intent);

				} else {
					if( new TestInternetConnection().isConnected(this) ){
						// Reports that the scan held no URL; the appended url is empty at this
						// point.
						new AsyncSimpleLoggingRequest().execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + Uri.encode(prefs.getString("number", "")) + "&message=Skanning_klar.Resultat_saknar_url." + url);
					}
					
		        	// Not cancelable, so the user must press Ok to close it.
		        	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    	builder.setTitle(getString(R.string.invalidQR));
			    	builder.setMessage(getString(R.string.somethingWrong));
			    	builder.setCancelable(false);
	            	
	            	// positive button, ok
			    	builder.setPositiveButton("Ok",
			    	    new DialogInterface.OnClickListener() {
			    	        public void onClick(DialogInterface dialog, int id) {
			    	           // do nothing
			    	    	}
							});
			    	
			    	// create alert dialog
			    	AlertDialog alertDialog = builder.create();
			    	
			    	// show it
			    	alertDialog.show();

				}

			} else if( type == 7 ){
				// Text QR Code
				String curText = data.getStringExtra("Text");

				if(curText.length()>0){
					// The hexcode takes precedence over the mobile number; the scanned text is
					// sent as the device and encoded because it can contain any characters.
					if( hexcode != null && hexcode.length() > 0 ){
						// use hexcode
						new AsyncStartReaderRequest().execute("https://" + siteUrl + "/api/mobile.php?resource=startreader&hexcode="+hexcode+"&device="+Uri.encode(curText));
					} else {
						// we use Mobile number for this
						new AsyncStartReaderRequest().execute("https://" + siteUrl + "/api/mobile.php?resource=startreader&mobile="+mobile+"&device="+Uri.encode(curText));
					}

				} else {
					if( new TestInternetConnection().isConnected(this) ){
						// Reports that the scanned text was empty; the appended text adds nothing.
						new AsyncSimpleLoggingRequest().execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + Uri.encode(prefs.getString("number", "")) + "&message=Skanning_klar.Resultat_saknar_text." + curText);
					}

		        	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    	builder.setTitle(getString(R.string.invalidQR));
			    	builder.setMessage(getString(R.string.somethingWrong));
			    	builder.setCancelable(false);
	            	
	            	// positive button, ok
			    	builder.setPositiveButton("Ok",
			    	    new DialogInterface.OnClickListener() {
			    	        public void onClick(DialogInterface dialog, int id) {
			    	           // do nothing
			    	    	}
							});
			    	
			    	// create alert dialog
			    	AlertDialog alertDialog = builder.create();
			    	
			    	// show it
			    	alertDialog.show();

				}

			}

		} else {
			// The message is encoded as UTF-8 because it contains spaces and a comma; the catch
			// covers the checked UnsupportedEncodingException.
			if( new TestInternetConnection().isConnected(this) ){
				try {
					new AsyncSimpleLoggingRequest().execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + Uri.encode(prefs.getString("number", "")) + "&message="+URLEncoder.encode("Skanning klar, intent saknas.", "utf-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
        	// Uses the framework AlertDialog here, while the other branches use the AppCompat one.
        	final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
	    	builder.setTitle(getString(R.string.invalidQR));
	    	builder.setMessage(getString(R.string.somethingWrong));
	    	builder.setCancelable(false);
        	
        	// positive button, ok
	    	builder.setPositiveButton("Ok",
	    	    new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int id) {
	    	           // do nothing
	    	    	}
					});
	    	
	    	// create alert dialog
	    	android.app.AlertDialog alertDialog = builder.create();
	    	
	    	// show it
	    	alertDialog.show();
		}
	}

	/**
	 * Sends a request whose reply is only written to the debug log; nothing on screen depends on
	 * it.
	 */
	private class AsyncSimpleLoggingRequest extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String json = null;

            // An empty URL or any failure yields null, and then nothing is logged.
            if(params[0] != null && params[0].length()>=1){
                try {
					URL url = new URL(params[0]);
					URLConnection connection = url.openConnection();

					InputStream in = new BufferedInputStream(connection.getInputStream());
                    try{
                    	json = new InputStreamToString().convertStreamToString(in);
                    	in.close();
    				} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
                
	                if(json==null){
	                	return null;
	        		}
	                return json;
                	
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
            }
            return json;
        }

        @Override
        protected void onPostExecute(final String result) {
        	super.onPostExecute(result);
        	
        	if(result != null){
        		// Logged under the "simple logging" tag.
        		Log.d("simple logging", result);
        	}
        	
        }
    }
	
}
