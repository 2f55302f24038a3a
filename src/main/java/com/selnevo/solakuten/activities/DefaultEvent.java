/*
 * Shows a list of products or wash programs fetched from the configured site, and sends the one
 * the user taps back to the site as the selected event. onResume reads the saved preferences (site
 * host, mobile number, action bar colors), builds the request URL and, when online, starts
 * AsyncOptionsRequest. Its background step parses the tilde-separated reply into Product objects,
 * and its UI step fills the adapter and installs the click handler. A tap with a stored mobile
 * number starts AsyncDefaultEventRequest, whose reply decides between returning to MainActivity
 * and showing an error dialog; without a number, a login dialog opens DisplayUrl instead.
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
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.adapters.ProductsListAdapter;
import com.selnevo.solakuten.activities.classes.InputStreamToString;
import com.selnevo.solakuten.activities.classes.Product;
import com.selnevo.solakuten.activities.classes.TestInternetConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class DefaultEvent extends AppCompatActivity {
	/**
	 * Written by the background parser from field 3 of a products reply and copied into each
	 * Product built from that reply.
	 */
	private String design;
	private ProductsListAdapter adpt;
	private ListView lvProducts;
	/**
	 * Name of the SharedPreferences file: the packageName string resource plus ".save".
	 */
	private String filename="";
	private SharedPreferences prefs;
	/**
	 * Stored number, URI-encoded so it can be appended directly to query strings; when it is
	 * empty, a tap shows the login dialog instead of sending a request.
	 */
	private String mobileNr="";
	private String siteUrl;
    /**
     * Sent as the id query parameter of the products request.
     */
    private String bedId="";

	/**
	 * Back does not call the default handler; it starts MainActivity instead.
	 */
	@Override
	public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.products);
        RelativeLayout ll =findViewById(R.id.RelativeLayoutProducts);
        ll.setBackgroundColor(ContextCompat.getColor(this, R.color.appBackgroundcolor));
	}

	/**
	 * Everything below runs on each resume, so preference changes are picked up and the list is
	 * requested again whenever the activity returns to the foreground.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

	    int mode = MODE_PRIVATE;

	    filename = getString(R.string.packageName) + ".save";
	    prefs = getSharedPreferences(filename, mode);
	    mobileNr = Uri.encode(prefs.getString("number",""));
	    String topBarColor = prefs.getString("AppTopBarColor","");

	    ActionBar supportActionBar = getSupportActionBar();
        String AppTopBarTextColor = prefs.getString("AppTextColor","");
        if(supportActionBar != null) {
            // An empty preference keeps the theme color; a non-empty one must be a string
            // Color.parseColor accepts, such as "#RRGGBB".
            if(topBarColor.length() > 0)
                supportActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(topBarColor)));
            if(AppTopBarTextColor.length() > 0) {
                // From API 24 the flag-taking Html.fromHtml overload is used, while older versions
                // only have the one-argument form; the font tag tints the title text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    supportActionBar.setTitle(Html.fromHtml("<font color=" + AppTopBarTextColor + ">" + getString(R.string.tvAppHeadlineProducts) + "</font>", Html.FROM_HTML_MODE_LEGACY));
                }
                else{
                    supportActionBar.setTitle(Html.fromHtml("<font color=" + AppTopBarTextColor + ">" + getString(R.string.tvAppHeadlineProducts) + "</font>"));
                }
            }
            else
            {
                supportActionBar.setTitle(getString(R.string.tvAppHeadlineProducts));
            }
        }
        else
        {
            // Without a support action bar, the plain window title is set instead.
            setTitle(getString(R.string.tvAppHeadlineProducts));
        }

	    // A fresh empty adapter means no rows from an earlier load show until the new reply
	    // arrives.
	    adpt = new ProductsListAdapter(new ArrayList<Product>(), this);

	    lvProducts = (ListView)findViewById(R.id.lvReaders);
	    lvProducts.setAdapter(adpt);

        // get extras passed to activity
        Bundle bundle = getIntent().getExtras();

        String url;

        siteUrl = prefs.getString("site","");

        // An empty saved site falls back to the siteUrl resource.
        if(siteUrl.length() <= 0) {
            siteUrl = getResources().getString(R.string.siteUrl);
        }

        // Any extras at all select the products request; their contents are not read here. No
        // extras selects the wash programs request.
        if(bundle != null) {
            url = "https://"+siteUrl+"/api/solapp.php?resource=products&id="+bedId+"&mobile="+mobileNr;
        }
        else {
            url = "https://"+siteUrl+"/api/solapp.php?resource=washprograms"+"&mobile="+mobileNr;
        }

	    TestInternetConnection testInternetConnection = new TestInternetConnection();
	    boolean isConnected = testInternetConnection.isConnected(this);
	    // Offline, the only way out is the non-cancelable dialog's Ok button, which starts
	    // MainActivity.
	    if(isConnected) {
	    	new AsyncOptionsRequest().execute(url);
        }
	    else {
            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
            myAlertDialog.setTitle(getString(R.string.internetAccessRequiredForTask));
            myAlertDialog.setMessage(getString(R.string.returningStart));
            myAlertDialog.setCancelable(false);

            myAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface arg0, int arg1){
                    // go back to start
                    Intent intent = new Intent(DefaultEvent.this, MainActivity.class);
                    startActivity(intent);
                }
            });

            myAlertDialog.create().show();
	    }
	}

	private class AsyncOptionsRequest extends AsyncTask<String, Void, List<Product>>{
	    @Override
	    protected List<Product> doInBackground(String... params) {

	        // A null or empty URL skips the request and yields null, which onPostExecute turns
	        // into the error dialog.
	        if(params[0] != null && params[0].length() >= 1)
	        {
				try {
			        URL url = new URL(params[0]);
			        URLConnection urlConnection = url.openConnection();
					InputStream responseStream = new BufferedInputStream(urlConnection.getInputStream());
					String feed;
					try {
						feed = new InputStreamToString().convertStreamToString(responseStream);
				        responseStream.close();

						List<Product> list = null;
	                    
	                    // The reply is a list of fields separated by "~"; each field is trimmed
	                    // and URL-decoded as UTF-8 before any comparison, so the header words are
	                    // matched in decoded form.
	                    String [] split = feed.split("~");
	                    int splitcount = split.length;
	                    for(int i=0;i<splitcount;i++)
	                    {
	                    	split[i] = split[i].trim();
	                    	split[i] = URLDecoder.decode(split[i],"UTF-8");
	                    }
	                    
	                    if(splitcount >= 2)
	                    {
	                    	// Field 0 names the resource and field 1 must be exactly "OK"
	                    	// (case-sensitive); any other header leaves list null.
	                    	if(split[0].contentEquals("products")==true && split[1].contentEquals("OK")==true)
	                    	{
		                    	// With fewer than five fields the list stays null even when the
		                    	// header is OK, so the user sees the error dialog rather than an
		                    	// empty list.
		                    	if(splitcount >= 5)
		                    	{
			                        list = new ArrayList<>();
			                        
			                        // Field 3 holds the design; field 2 is not read for products.
			                        design = split[2+1];
			                        
			    					// Records of four fields start at index 4. For example,
			    					// "products~OK~a~d~7~Soap~0.25~10" has 8 fields; j=4 passes
			    					// because 7<8 and gives id 7, name Soap, VAT 0.25, price 10,
			    					// while j=8 stops the loop. A trailing record with fewer than
			    					// four fields is dropped.
			    					for(int j=2+2;j+3<splitcount;j+=4)
			    					{
			    	                    // The constructor takes the price before the VAT, so the
			    	                    // price comes from the fourth field of the record (j+3)
			    	                    // and the VAT from the third (j+2).
			    	                    Product event = new Product(
				    											split[j+1],									// Product Name
				    											Float.parseFloat(split[j+1+2]),				// Product Price
				    											Float.parseFloat(split[j+1+1]),				// VAT
				    											design, 									// Design 
				    											Integer.parseInt(split[j])					// EventID
				    											);
			    	                    
			    						list.add(event);
			    					}
		                    	}
	                    	}
	    					else if(split[0].contentEquals("washprograms")==true && split[1].contentEquals("OK")==true)
	                    	{
		                    	if(splitcount >= 5)
		                    	{
			                        list = new ArrayList<>();
			   
			    					// Wash program records start at index 2 with no design field.
			    					// For example, "washprograms~OK~3~Quick~0.2~5" has 6 fields
			    					// and yields one program: id 3, name Quick, VAT 0.2, price 5.
			    					for(int j=2;j+3<splitcount;j+=4)
			    					{
			    	                    Product event = new Product(
			    	                    								split[j+1],								// Product Name
			    	                    								Float.parseFloat(split[j+1+2]),			// Product Price
			    	                    								Float.parseFloat(split[j+1+1]),			// VAT
				    	                    									""			,							// Design 
				    	                    								Integer.parseInt(split[j])				// EventID
			    	                    								);
			    	                    
			    						list.add(event);
			    					}
		                    	}
	                    	}
	                    }
                        // null here means the header did not match or the reply was too short.
                        return list;
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	        
	        return null;
	    }
	    
	    /**
	     * Runs on the UI thread after doInBackground; a null result means the network failed, the
	     * header did not match or parsing failed.
	     */
	    protected void onPostExecute(final List<Product> result)
	    {
	        super.onPostExecute(result);

	        if(result != null)
	        {
		        adpt.setItemList(result);
		    	adpt.notifyDataSetChanged();
		    	
		    	// The listener is installed only after a successful load, and it indexes the same
		    	// list handed to the adapter, so position maps directly to a Product.
		    	lvProducts.setOnItemClickListener(new ListView.OnItemClickListener() {
		          @Override
		          public void onItemClick(AdapterView<?> parent, View view,
		              int position, long id) {

		        	  Product product = result.get(position);

		              // send product id to site

                      if(mobileNr.length() > 0)
		              {
                          // Reports the tapped item's event id for this mobile number; the reply
                          // is handled by AsyncDefaultEventRequest.onPostExecute.
                          new AsyncDefaultEventRequest().execute("https://"+siteUrl+"/api/mobile.php?resource=updateevent&mobile="+mobileNr+"&event="+product.getEventID());
		              }
			          else
			          {
                          // not logged in, with button for creating an account
                          AlertDialog.Builder myAlertDialogLogin = new AlertDialog.Builder(DefaultEvent.this);
                          myAlertDialogLogin.setTitle(getString(R.string.not_logged_in));
                          myAlertDialogLogin.setCancelable(false);

                          // Both account buttons open the same site URL built from the stored
                          // LoginUrl path; only the page title differs.
                          myAlertDialogLogin.setPositiveButton(getString(R.string.create_account), new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface arg0, int arg1) {
                                  String loginUrl = prefs.getString("LoginUrl", "");
                                  Intent intent = new Intent(DefaultEvent.this, DisplayUrl.class);
                                  intent.putExtra("url", "https://" + siteUrl + loginUrl);
                                  intent.putExtra("title", getString(R.string.create_account));
                                  startActivity(intent);
                              }
                          });

                          myAlertDialogLogin.setNegativeButton(getString(R.string.login), new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface arg0, int arg1){
                                  String loginUrl = prefs.getString("LoginUrl", "");
                                  Intent intent = new Intent(DefaultEvent.this, DisplayUrl.class);
                                  intent.putExtra("url", "https://" + siteUrl + loginUrl);
                                  intent.putExtra("title", getString(R.string.login));
                                  startActivity(intent);
                              }
                          });

                          // Cancel only closes the dialog, leaving the list usable.
                          myAlertDialogLogin.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface arg0, int arg1){
                              }
                          });

                          myAlertDialogLogin.create().show();
			          }
		          }
		        });
	        }
	        else
	        {
		        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(DefaultEvent.this);
		        myAlertDialog.setTitle(getString(R.string.technicalDifficulties));
		        myAlertDialog.setMessage(getString(R.string.couldNotGetInformation));
		        myAlertDialog.setCancelable(false);

		        myAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface arg0, int arg1)
		            {
		                // go back to start
		                Intent intent = new Intent(DefaultEvent.this, MainActivity.class);
		                startActivity(intent);
		            }
		        });
	            
		        myAlertDialog.create().show();
	        }
	    }
	}
	
	/**
	 * Sends the selected event to the site and returns the raw reply body, or null on any read or
	 * connection error.
	 */
	private class AsyncDefaultEventRequest extends AsyncTask<String, Void, String>{
	    @Override
	    protected String doInBackground(String... params) {

	        if(params[0] != null && params[0].length() >= 1)
	        {
				try {
			        URL url = new URL(params[0]);
			        URLConnection urlConnection = url.openConnection();
					InputStream responseStream = new BufferedInputStream(urlConnection.getInputStream());
					String feed;
					try {
						feed = new InputStreamToString().convertStreamToString(responseStream);
				        responseStream.close();
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
		    		if(feed != null) {
		                return feed;
		    		}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	        
	        return null;
	    }
	    
	    protected void onPostExecute(final String result)
	    {
	        super.onPostExecute(result);
	            
	        // handle result from site
            if(result != null)
            {
                // Both header fields are compared case-insensitively: "updateevent~OK" returns to
                // MainActivity, and "updateevent~failed" shows the failure dialog. Any other pair
                // of values leaves the screen unchanged.
                String [] split = result.split("~");
                if(split.length >= 2)
                {
                    if(split[0].equalsIgnoreCase("updateevent") && split[1].equalsIgnoreCase("OK")) {
                        Intent intent = new Intent(DefaultEvent.this, MainActivity.class);
                        startActivity(intent);
                    }
                    else if(split[0].equalsIgnoreCase("updateevent") && split[1].equalsIgnoreCase("failed")) {
                        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(DefaultEvent.this);
                        myAlertDialog.setTitle(getString(R.string.technicalDifficulties));
                        myAlertDialog.setMessage(getString(R.string.updateEventFailed));
                        myAlertDialog.setCancelable(false);

                        myAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface arg0, int arg1){
                                // go back to start
                                Intent intent = new Intent(DefaultEvent.this, MainActivity.class);
                                startActivity(intent);
                            }
                        });

                        myAlertDialog.create().show();
                    }
                }
                else
                {
                    // Reached when the reply has no "~" separator, for example an HTML error page.
                    AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(DefaultEvent.this);
                    myAlertDialog.setTitle(getString(R.string.technicalDifficulties));
                    myAlertDialog.setMessage(getString(R.string.updateEventFailed));
                    myAlertDialog.setCancelable(false);

                    myAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface arg0, int arg1){
                            // go back to start
                            Intent intent = new Intent(DefaultEvent.this, MainActivity.class);
                            startActivity(intent);
                        }
                    });

                    myAlertDialog.create().show();
                }

            }
            else
            {
                // A null result comes from a failed connection or read, so the message reports
                // that no response was received.
                AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(DefaultEvent.this);
                myAlertDialog.setTitle(getString(R.string.technicalDifficulties));
                myAlertDialog.setMessage(getString(R.string.noResponse));
                myAlertDialog.setCancelable(false);

                myAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface arg0, int arg1){
                        // go back to start
                        Intent intent = new Intent(DefaultEvent.this, MainActivity.class);
                        startActivity(intent);
                    }
                });

                myAlertDialog.create().show();
            }	        
	    }
	}
}
