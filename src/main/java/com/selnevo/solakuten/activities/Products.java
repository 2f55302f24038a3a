/*
 * Lists the products of one reader and starts that reader through the site's mobile API, falling
 * back to the start screen when something is missing. onResume reads the saved phone number and
 * site, takes the reader ID from the "ID" extra and runs AsyncScanReaderRequest. That task fills
 * the list and, with one product, no products or no answer at all, starts AsyncStartReaderRequest
 * at once; with several products it waits for a tap. AsyncStartReaderRequest shows a progress
 * dialog, then opens a payment page, a ProductsDialog or a message, depending on the JSON it gets
 * back. Both tasks share the fields below, set in onResume, and the startedWithoutTap flag.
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
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.adapters.ProductSlashMinuteListAdapter;
import com.selnevo.solakuten.activities.classes.InputStreamToString;
import com.selnevo.solakuten.activities.classes.ProductSlashMinute;
import com.selnevo.solakuten.activities.classes.ProductsDialog;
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

/*************************************************************************************************************************
* The Products Activity scans the reader given by the "ID" extra and lists its products. Selecting a product (or having
* only one) sends the request to start the reader. Depending on the answer, a payment page, a ProductsDialog with
* payment and account options, or a message is shown.
***************************************************************************************************************************/

public class Products extends AppCompatActivity {

    /**
     * Found by R.id.lvReaders in the sunbed layout; its item click listener is set only when the
     * scan returns more than one product.
     */
    private ListView lvProducts;
    /**
     * Name of the SharedPreferences file, the package name plus ".save"; it holds the number, site
     * and colour keys read here.
     */
    private String filename = null;
    private ProductSlashMinuteListAdapter adpt;
    /**
     * The stored phone number, URL-encoded in onResume so it can go straight into query strings
     * and path segments.
     */
    private String mobileNr = null;
    /**
     * Reader ID from the "ID" extra, sent as "id" when scanning and as "device" when starting.
     */
    private String deviceID = null;
    private String design = null;
    private SharedPreferences prefs;
    private String readerName = null;
    /**
     * Selects the start request's form: 0 sends quantity and extra, 1 sends only mobile and
     * device. Nothing in this class assigns it, so it stays 0, and 0 also lets the reader name
     * replace the headline.
     */
    private int productList = 0;
    // Set once the reader was started without a tap, so that a resume, which loads the reader
    // again, doesn't start it a second time.
    private boolean startedWithoutTap = false;
    /**
     * Kept so the scan result can change the headline; null when the theme has no support action
     * bar, in which case setTitle is used instead.
     */
    private ActionBar bar;
    private String appTopBarColor;
    private String appTextColor;


    @Override
    public void onBackPressed() {
        // Opens the start screen on top of this one; the activity is not finished here, so it
        // stays on the back stack.
        Intent loadStartIntent = new Intent(Products.this, MainActivity.class);
        Products.this.startActivity(loadStartIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sunbed);

        RelativeLayout rlSunbed = (RelativeLayout) findViewById(R.id.RelativeLayoutSunbed);
        rlSunbed.setBackgroundColor(ContextCompat.getColor(this, R.color.appBackgroundcolor));
        // The preferences are opened here so the bar colours can be applied before anything loads;
        // onResume opens them again.
        this.filename = getString(R.string.packageName) + ".save";
        this.prefs = getSharedPreferences(this.filename, MODE_PRIVATE);


        // An empty string means no colour was saved; only a non-empty value is passed to
        // Color.parseColor.
        appTopBarColor = prefs.getString("AppTopBarColor", "");

        //Set top bar color text
        bar = getSupportActionBar();
        appTextColor = prefs.getString("AppTextColor", "");

        if (bar != null) {
            //Set toolbar color
            if (appTopBarColor.length() > 0) bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(appTopBarColor)));

            //Set toolbar text color
            if (appTextColor.length() > 0) {

                // The title text is coloured by wrapping it in an HTML font tag; from API 24 (N)
                // the flagged fromHtml overload is needed, and older versions use the one-argument
                // form.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    bar.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + getString(R.string.tvAppHeadlineProducts) + "</font>", Html.FROM_HTML_MODE_LEGACY));
                } else {
                    bar.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + getString(R.string.tvAppHeadlineProducts) + "</font>" ));
                }

            } else {
                bar.setTitle(getString(R.string.tvAppHeadlineProducts));
            }

        } else setTitle(getString(R.string.tvAppHeadlineProducts));

     }

    @Override
    protected void onResume() {
        super.onResume();
        // Everything below runs on each resume, so coming back to the screen scans the reader
        // again and builds a new, empty adapter.
        this.filename = getString(R.string.packageName) + ".save";
        this.prefs = getSharedPreferences(this.filename, MODE_PRIVATE);
        // With no saved number the fallback text is encoded and sent like a number; Uri.encode
        // escapes spaces and the apostrophe.
        this.mobileNr = Uri.encode(this.prefs.getString("number", "Couldn't load data"));
        Bundle extras = getIntent().getExtras();
        // Without extras the start screen is launched, but the method carries on with deviceID
        // still null.
        if (extras != null) {
            this.deviceID = extras.getString("ID");
        } else {
            Intent loadStartIntent = new Intent(Products.this, MainActivity.class);
            Products.this.startActivity(loadStartIntent);
        }
        // A fresh empty adapter clears any rows from an earlier resume until the scan answers.
        this.adpt = new ProductSlashMinuteListAdapter(new ArrayList<>(), this);
        this.lvProducts = (ListView) findViewById(R.id.lvReaders);
        this.lvProducts.setAdapter(this.adpt);
        TestInternetConnection tnc = new TestInternetConnection();
        if (tnc.isConnected(this)) {
            // The saved "site" host overrides the built-in R.string.siteUrl; an empty value falls
            // back to it. Every request URL in this class is built the same way.
            String siteUrl = this.prefs.getString("site", "");
            if (siteUrl.length() <= 0) siteUrl = getResources().getString(R.string.siteUrl);

            AsyncScanReaderRequest asr = new AsyncScanReaderRequest();

            asr.execute("https://" + siteUrl + "/api/mobile.php?resource=scanreader&id=" + deviceID + "&mobile=" + mobileNr + "&json=true");


        } else {
            // Without a connection nothing is requested; the dialog can't be dismissed except
            // through Ok, which returns to the start screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(Products.this);
            builder.setTitle(this.getString(R.string.internetAccessRequiredForTask));
            builder.setMessage(this.getString(R.string.returningStart));
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent loadStartIntent = new Intent(Products.this, MainActivity.class);
                    Products.this.startActivity(loadStartIntent);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }


/************************************************************************************************************
* The AsyncScanReaderRequest scans the reader, sets the headline of the Activity to the name of the reader
* and lists its products.
*************************************************************************************************************/

    private class AsyncScanReaderRequest extends AsyncTask<String, Void, JSONObject> {


        @Override
        protected JSONObject doInBackground(String... params) {
            // Stays null unless parsing succeeds, so an empty URL, a malformed URL, an I/O error
            // or an invalid JSON body all reach onPostExecute as null.
            JSONObject json = null;
            String url = params[0];
            if (url != null && params[0].length() >= 1) {

                try {
                    URL selnevoWeb;
                    selnevoWeb = new URL(params[0]);
                    URLConnection tc = selnevoWeb.openConnection();
                    // getInputStream performs the request; a connection or HTTP error throws
                    // IOException and is caught by the outer handler.
                    InputStream in = new BufferedInputStream(tc.getInputStream());

                    String selnevoWebResult = null;
                    try {

                        InputStreamToString ists = new InputStreamToString();
                        selnevoWebResult = ists.convertStreamToString(in);
                        // The stream is closed only after a successful read; if the conversion
                        // throws, the inner catch returns null without closing it.
                        in.close();

                        if (selnevoWebResult != null) {

                            try {
                                // The body must be a JSON object; a top-level array or plain text
                                // fails here and leaves json null.
                                json = new JSONObject(selnevoWebResult);
                            } catch (JSONException e) {
                                Log.e("JSON Parser", "Error parsing data " + e.toString());
                            }
                        } else {
                            return null;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } catch (MalformedURLException e1) {
                    // A malformed URL is only logged; json is still null when it is returned
                    // below.
                    e1.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return json;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            super.onPostExecute(result);
            // Only a "Success" value of exactly 1 counts; a missing key, 0, or a non-numeric value
            // leaves it false and leads to the error dialog.
            boolean success = false;
            String errorTitle = "";
            String errorMsg = "";

            // Filled from either the "Products" array or the single "Product" object; it is final
            // because the click listener below reads it.
            final List<ProductSlashMinute> finalResult = new ArrayList<>();
            if (result != null) {
                try {

                    if (result.has("Title")) {

                        errorTitle = result.getString("Title");

                    }

                    if (result.has("Message")) {

                        errorMsg = result.getString("Message");

                    }

                    if (result.has("Success")) {

                        // getInt also accepts a numeric string such as "1"; a value it can't read
                        // as a number throws and ends the parsing at the catch below.
                        int successInt = result.getInt("Success");

                        if(successInt == 1) success = true;

                    }

                    // Show the reader name as headline
                    if (result.has("Name")) {
                        readerName = result.getString("Name");

                        // An empty name keeps the headline set in onCreate; the bar colours are
                        // applied again in the same way as there.
                        if (readerName.length() > 0 && productList == 0) {


                            if (bar != null) {

                                //Set top bar color
                                if (appTopBarColor.length() > 0) bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(appTopBarColor)));

                                //Set top bar text color
                                if (appTextColor.length() > 0) {

                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                        bar.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + readerName + "</font>", Html.FROM_HTML_MODE_LEGACY));
                                    } else {
                                        bar.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + readerName + "</font>"));
                                    }

                                } else {
                                    bar.setTitle(readerName);
                                }

                            } else setTitle(readerName);

                        }
                    }


                    // The quantity is selected on a web page

                    if (result.has("TimeOptions")) {

                        String siteUrl = prefs.getString("site", "");
                        if (siteUrl.length() <= 0) siteUrl = getResources().getString(R.string.siteUrl);
                        // The quantity is chosen on a web page whose path holds the reader ID and
                        // the encoded number. Parsing goes on afterwards, and the empty-list start
                        // below is skipped when "TimeOptions" is present.
                        String url = "https://" + siteUrl + "/mobile-page/quantity-selection/reader/" + deviceID + "/mobile/" + mobileNr;
                        Log.d("url", url);

                        // The page opens over this activity and gets the reader name as its title.
                        Intent loadStartIntent = new Intent(Products.this, DisplayUrl.class);
                        loadStartIntent.putExtra("title", readerName);
                        loadStartIntent.putExtra("url", url);
                        Products.this.startActivity(loadStartIntent);
                    }


                    if (result.has("Products")) {

                        //JSON list
                        JSONArray productList = result.getJSONArray("Products");

                        for (int i = 0; i < productList.length(); i++) {

                            JSONObject jo = productList.getJSONObject(i);
                            int eventID = jo.getInt("EventID");
                            String eventName = jo.getString("Name");
                            String eventDesc = jo.getString("YourPrice");
                            String eventPrice = jo.getString("FullPrice");
                            Boolean eventStatus = true;
                            // Each row keeps the server's "YourPrice" and "FullPrice" strings,
                            // with 0 and an empty string in the fifth and sixth places and status
                            // true. A missing key throws and stops the loop, keeping only the rows
                            // already added.
                            finalResult.add(new ProductSlashMinute(eventID, eventName, eventDesc, eventPrice, 0, "", eventStatus));

                        }

                    }



                    if (result.has("Product")) {

                        // A single product
                        JSONObject jo = result.getJSONObject("Product");

                        String eventName = jo.getString("Name");
                        String eventDesc = jo.getString("YourPrice");
                        String eventPrice = jo.getString("FullPrice");
                        Boolean eventStatus = true;


                        // A lone product has no EventID, so 0 is used; if both keys are present it
                        // is added after the array's rows.
                        finalResult.add(new ProductSlashMinute(0, eventName, eventDesc, eventPrice, 0, "", eventStatus));

                    }



                } catch (Exception e) {
                    // An exception stops the parsing wherever it happens, but success and the rows
                    // added so far are still used below.
                    e.printStackTrace();
                }

                // Example: {"Success":1,"Name":"Bay 3","Products":[a,b]} sets the headline to "Bay
                // 3", shows two rows and waits for a tap.
                if (success) {

                    //Forming an item list for buy and minutes from the arrived JSON data
                    adpt.setItemList(finalResult);
                    adpt.notifyDataSetChanged();

                    // With a single row no click listener is set, since that product is started at
                    // once in the branch below.
                    if (finalResult.size() > 1) {

                        lvProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                                ProductSlashMinute ap = finalResult.get(position);
                                String siteUrl = prefs.getString("site", "");
                                if (siteUrl.length() <= 0) siteUrl = getResources().getString(R.string.siteUrl);


                                // The tapped row is passed through its getFullPrice() and
                                // getMinute() values; each tap sends a new start request.
                                if (productList == 0) {

                                    AsyncStartReaderRequest asr = new AsyncStartReaderRequest();
                                    // The tapped item's getFullPrice() value is sent as "quantity"
                                    // and its getMinute() value as "extra".
                                    asr.execute("https://" + siteUrl + "/api/mobile.php?resource=startreader&mobile=" + mobileNr + "&device=" + deviceID + "&quantity=" + ap.getFullPrice() + "&extra=" + ap.getMinute());

                                } else if (productList == 1) {


                                    AsyncStartReaderRequest asr = new AsyncStartReaderRequest();
                                    asr.execute("https://" + siteUrl + "/api/mobile.php?resource=startreader&mobile=" + mobileNr + "&device=" + deviceID);

                                }

                            }
                        });

                    } else if (finalResult.size() == 1 && !startedWithoutTap) {

                        // Set before the request is sent, so a later resume of this same instance
                        // lists the product again without starting it a second time.
                        startedWithoutTap = true;
                        ProductSlashMinute ap = finalResult.get(0);

                        //Use the default site if no site is saved
                        String siteUrl = prefs.getString("site", "");
                        if (siteUrl.length() <= 0) siteUrl = getResources().getString(R.string.siteUrl);

                        if (productList == 0) {

                            AsyncStartReaderRequest asr = new AsyncStartReaderRequest();
                            asr.execute("https://" + siteUrl + "/api/mobile.php?resource=startreader&mobile=" + mobileNr + "&device=" + deviceID + "&quantity=" + ap.getFullPrice() + "&extra=" + ap.getMinute());


                        } else if (productList == 1) {

                            AsyncStartReaderRequest asr = new AsyncStartReaderRequest();
                            asr.execute("https://" + siteUrl + "/api/mobile.php?resource=startreader&mobile=" + mobileNr + "&device=" + deviceID);



                        }
                    } else if (finalResult.size() == 0 && !result.has("TimeOptions") && !startedWithoutTap){

                        // Reached on success with no products and no quantity page: the reader is
                        // started with only the number and device.
                        startedWithoutTap = true;

                        String siteUrl = prefs.getString("site", "");
                        if (siteUrl.length() <= 0) siteUrl = getResources().getString(R.string.siteUrl);
 


                            // Without quantity and extra; the server's reply is handled by
                            // AsyncStartReaderRequest in the same way as for the other start
                            // requests.
                            AsyncStartReaderRequest asr = new AsyncStartReaderRequest();
                            asr.execute("https://" + siteUrl + "/api/mobile.php?resource=startreader&mobile=" + mobileNr + "&device=" + deviceID);
 
                    }


                } else {

                    // A failed scan shows the server's "Title" and "Message", which are empty
                    // strings when the keys were missing; Ok returns to the start screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Products.this);
                    builder.setTitle(errorTitle);
                    builder.setMessage(errorMsg);
                    builder.setCancelable(false);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            Intent loadStartIntent = new Intent(Products.this, MainActivity.class);
                            Products.this.startActivity(loadStartIntent);

                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                }
            } else if (!startedWithoutTap) {
                // A null scan result (no answer, an I/O error or invalid JSON) does not show an
                // error: the reader is started directly, once per instance.
                startedWithoutTap = true;
                String siteUrl = prefs.getString("site", "");
                if (siteUrl.length() <= 0) siteUrl = getResources().getString(R.string.siteUrl);

                AsyncStartReaderRequest asr = new AsyncStartReaderRequest();

                asr.execute("https://" + siteUrl + "/api/mobile.php?resource=startreader&mobile=" + mobileNr + "&device=" + deviceID);



            }
        }
    }


/*****************************************************************************************************************************
* The AsyncStartReaderRequest sends the request to start the reader and shows the answer.
*******************************************************************************************************************************/

    private class AsyncStartReaderRequest extends AsyncTask<String, Void, JSONObject> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, so each task instance owns one
         * dialog.
         */
        private androidx.appcompat.app.AlertDialog selnevoProgressDialog;

        @Override
        protected JSONObject doInBackground(String... params) {

            // Fetched and parsed in the same way as in AsyncScanReaderRequest, with null for every
            // failure.
            JSONObject json = null;
            String url = params[0];

            if (url != null && params[0].length() >= 1) {

                try {
                    URL selnevoWeb;
                    selnevoWeb = new URL(params[0]);
                    URLConnection tc = selnevoWeb.openConnection();
                    InputStream in = new BufferedInputStream(tc.getInputStream());

                    String selnevoWebResult = null;

                    try {
                        InputStreamToString ists = new InputStreamToString();
                        selnevoWebResult = ists.convertStreamToString(in);
                        in.close();

                        if (selnevoWebResult != null) {

                            try {
                                json = new JSONObject(selnevoWebResult);
                            } catch (JSONException e) {
                                Log.e("JSON Parser", "Error parsing data " + e.toString());
                            }

                        } else {
                            return null;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return json;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the UI thread before the request runs; it can't be cancelled, so it blocks
            // the screen until the answer arrives.
            selnevoProgressDialog = new androidx.appcompat.app.AlertDialog.Builder(Products.this)
                    .setTitle(getString(R.string.select_bay_start))
                    .setView(R.layout.selnevo_progress_dialog).create();
            selnevoProgressDialog.setCancelable(false);
            selnevoProgressDialog.show();
        }


        @Override
        protected void onPostExecute(final JSONObject result) {
            super.onPostExecute(result);

            // A screen destroyed meanwhile, e.g. by a rotation, has lost its windows: nothing is left to show.
            if (isDestroyed()) return;
            // Dismissed on every answer, including null; a null result then leaves the screen
            // without any message.
            selnevoProgressDialog.dismiss();

            if (result != null) {

                Boolean options = false;//Variable to indicate display method
                String errorTitle = "";//Error title
                String errorMsg = "";//Error message
                String swishWebPay = "";
                String directPayment = "";
                String buyAnAccount = "";
                String buyBalance = "";
                String login = "";//Variables for popup alert

                Log.d("result", result.toString());

                try {

                    if (result.has("Title")) {

                        errorTitle = result.getString("Title");

                    }

                    if (result.has("Message")) {

                        errorMsg = result.getString("Message");

                    }

                    // Only exactly 1 chooses the options dialog; any other number keeps options
                    // false.
                    if (result.has("Options")) {

                        int optionIndicator = result.getInt("Options");


                        if (optionIndicator == 1) options = true;

                    }

                    if (result.has("SwishWebPay")) {

                        swishWebPay = result.getString("SwishWebPay");


                    }


                    if (result.has("DirectPayment")) {

                        directPayment = result.getString("DirectPayment");


                    }

                    if (result.has("BuyBalance")) {

                        buyBalance = result.getString("BuyBalance");


                    }

                    if (result.has("CreateAccount")) {

                        buyAnAccount = result.getString("CreateAccount");


                    }

                    if (result.has("Login")) {

                        login = result.getString("Login");


                    }

                    if (!options && swishWebPay.length() > 0) {
                        Intent loadStartIntent = new Intent(Products.this, DisplayUrl.class);
                        loadStartIntent.putExtra("url", swishWebPay);
                        Products.this.startActivity(loadStartIntent);

                    } else if (options) {

                        // Receives the title and every link, with an empty string for each key
                        // that was missing, together with this activity as its context.
                        ProductsDialog pd = new ProductsDialog(Products.this, errorTitle, directPayment, buyBalance, buyAnAccount, login, swishWebPay);


                        pd.show();
                        // The size is set after show(), once the dialog's window exists, so the
                        // dialog spans the screen width and takes the height of its content.
                        pd.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                    } else {

                        // Used when there are neither options nor a payment link, for example when
                        // the reader started or the server sent an error; Ok goes back to the
                        // start screen.
                        AlertDialog.Builder builder = new AlertDialog.Builder(Products.this);
                        builder.setTitle(errorTitle);
                        builder.setMessage(errorMsg);
                        builder.setCancelable(false);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Intent loadStartIntent = new Intent(Products.this, MainActivity.class);
                                Products.this.startActivity(loadStartIntent);

                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();


                    }
                } catch (Exception e) {

                    // A key of the wrong type ends up here, after the progress dialog was
                    // dismissed and before anything else was shown.
                    e.printStackTrace();

                }
            }

        }
    }

}
