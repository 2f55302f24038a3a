/*
 * Fetches the list of balance products on offer for a supplier and shows them in a list. Tapping a
 * product opens PaymentOptions with that product's price, event ID and discount. onCreate colours
 * the action bar from stored preferences, attaches an empty adapter to the list and checks
 * connectivity. It then builds the request URL from the stored site, falling back to a resource
 * value, and starts AsyncListViewLoader. The loader shows a blocking progress dialog, downloads
 * and parses the JSON off the main thread, then fills the adapter. Any failure or empty answer
 * instead shows a dialog whose only button returns to MainActivity.
 */
package com.selnevo.solakuten.activities;

import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.adapters.PurchaseBalanceAdapter;
import com.selnevo.solakuten.activities.classes.InputStreamToString;
import com.selnevo.solakuten.activities.classes.ProductDynamic;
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

public class PurchaseBalance extends AppCompatActivity {

    /**
     * Created empty in onCreate and filled only by the loader's onPostExecute once the server
     * answers with at least one product.
     */
    private PurchaseBalanceAdapter adpt;
    private ListView lvProducts;
    private String filename = null;
    /**
     * Read from the launching intent. 0 means no supplier was passed, and then the query leaves
     * out the supplier parameter.
     */
    private int supplierID;
    private SharedPreferences prefs;
    /**
     * The stored phone number, already URL-encoded so it can be appended to the query string
     * directly. It is empty when no number is stored.
     */
    private String mobile = "";

    /**
     * super is not called, so the default finish on back does not happen here. Back always opens a
     * fresh MainActivity instead.
     */
    @Override
    public void onBackPressed() {
        // return to MainActivity
        Intent intent = new Intent(PurchaseBalance.this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * AsyncListViewLoader class extends AsyncTask<String, Void, JSONObject>
     */
    private class AsyncListViewLoader extends AsyncTask<String, Void, JSONObject> {

        /**
         * Kept as a field because it is created in onPreExecute and must be dismissed later in
         * onPostExecute. Both of these run on the main thread.
         */
        private androidx.appcompat.app.AlertDialog selnevoProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            selnevoProgressDialog = new androidx.appcompat.app.AlertDialog.Builder(PurchaseBalance.this)
                    .setTitle(getString(R.string.fetchingPrices))
                    .setView(R.layout.selnevo_progress_dialog)
                    .create();
            // A non-cancelable dialog keeps the user from leaving it open over an empty list while
            // the request runs.
            selnevoProgressDialog.setCancelable(false);
            selnevoProgressDialog.show();
        }

        /**
         * Runs on a worker thread. It returns the parsed object, or null for an absent or empty
         * URL, a connection or read failure, null text, or unparsable JSON. Every null leads
         * onPostExecute to the same "no products" dialog, so callers cannot tell these failures
         * apart.
         */
        @Override
        protected JSONObject doInBackground(String... data) {
            if (data[0] != null && data[0].length() >= 1) {
                try {
                    URL url = new URL(data[0]);
                    URLConnection urlConnection = url.openConnection();
                    InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    JSONObject jsonObject = null;
                    try {
                        String jsonText = new InputStreamToString().convertStreamToString(inputStream);
                        inputStream.close();

                        if (jsonText == null) {
                            return null;
                        }

                        try {
                            // If parsing fails, jsonObject stays null and that null is returned
                            // just below.
                            jsonObject = new JSONObject(jsonText);
                        } catch (JSONException e) {
                            Log.e("JSON Parser", "Error parsing data " + e.toString());
                        }
                        return jsonObject;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (MalformedURLException me) {
                    me.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final JSONObject data) {
            super.onPostExecute(data);
            // A screen destroyed meanwhile, e.g. by a rotation, has lost its windows: nothing is left to show.
            if (isDestroyed()) return;
            // Reached only while the activity is alive, so the dialog's window still exists when
            // it is dismissed.
            selnevoProgressDialog.dismiss();
            if (data != null) {
                final List<ProductDynamic> result = new ArrayList<>();
                try {
                    // Four outcomes end in the same dialog that returns to MainActivity: a
                    // response without "Products", an empty array, a JSONException, and a null
                    // response.
                    if (data.has("Products")) {
                        JSONArray jArr = data.getJSONArray("Products");
                        if (jArr != null && jArr.length() > 0) {
                            JSONObject obj;
                            for (int i = 0; i < jArr.length(); i++) {
                                obj = jArr.getJSONObject(i);
                                // All five keys must be present in each element. If any one is
                                // missing, getString throws, the whole list is dropped and the
                                // catch below shows the dialog, so a partial list is never shown.
                                result.add(new ProductDynamic(obj.getString("EventID"), obj.getString("Big"),
                                        obj.getString("Small"), obj.getString("Price"), obj.getString("Discount")));
                            }
                            // The adapter is only updated after the loop completes, with the same
                            // list object the click listener below reads from.
                            adpt.setItemList(result);
                            adpt.notifyDataSetChanged();
                            // used to set the click listener on the list view items
                            lvProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Intent intent = new Intent(PurchaseBalance.this, PaymentOptions.class);
                                    intent.putExtra("price", result.get(position).getPrice());
                                    intent.putExtra("supplierId", supplierID);
                                    // The supplier name is passed as an empty string, while the
                                    // supplier ID comes from this activity's intent.
                                    intent.putExtra("supplierName", "");
                                    intent.putExtra("balanceEvent", result.get(position).getEventID());
                                    intent.putExtra("discount", result.get(position).getDiscount());
                                    startActivity(intent);
                                }
                            });
                        } else {
                            // empty products array
                            android.app.AlertDialog.Builder notifyAlertDialogBuilder =
                                    new android.app.AlertDialog.Builder(PurchaseBalance.this);
                            notifyAlertDialogBuilder.setTitle(getString(R.string.noBalanceProducts));
                            notifyAlertDialogBuilder.setMessage(getString(R.string.returningStart));
                            notifyAlertDialogBuilder.setCancelable(false);
                            notifyAlertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // return to MainActivity
                                    Intent intent = new Intent(PurchaseBalance.this, MainActivity.class);
                                    startActivity(intent);
                                }
                            });

                            android.app.AlertDialog notifyAlertDialog = notifyAlertDialogBuilder.create();
                            notifyAlertDialog.show();
                        }
                    } else {
                        // no products found
                        android.app.AlertDialog.Builder notifyAlertDialogBuilder =
                                new android.app.AlertDialog.Builder(PurchaseBalance.this);
                        notifyAlertDialogBuilder.setTitle(getString(R.string.noBalanceProducts));
                        notifyAlertDialogBuilder.setMessage(getString(R.string.returningStart));
                        notifyAlertDialogBuilder.setCancelable(false);
                        notifyAlertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // return to MainActivity
                                Intent intent = new Intent(PurchaseBalance.this, MainActivity.class);
                                startActivity(intent);
                            }
                        });

                        android.app.AlertDialog notifyAlertDialog = notifyAlertDialogBuilder.create();
                        notifyAlertDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    android.app.AlertDialog.Builder notifyAlertDialogBuilder =
                            new android.app.AlertDialog.Builder(PurchaseBalance.this);
                    notifyAlertDialogBuilder.setTitle(getString(R.string.noBalanceProducts));
                    notifyAlertDialogBuilder.setMessage(getString(R.string.returningStart));
                    notifyAlertDialogBuilder.setCancelable(false);
                    notifyAlertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // return to MainActivity
                            Intent intent = new Intent(PurchaseBalance.this, MainActivity.class);
                            startActivity(intent);
                        }
                    });

                    android.app.AlertDialog notifyAlertDialog = notifyAlertDialogBuilder.create();
                    notifyAlertDialog.show();
                }
            } else {
                android.app.AlertDialog.Builder notifyAlertDialogBuilder =
                        new android.app.AlertDialog.Builder(PurchaseBalance.this);
                notifyAlertDialogBuilder.setTitle(getString(R.string.noBalanceProducts));
                notifyAlertDialogBuilder.setMessage(getString(R.string.returningStart));
                notifyAlertDialogBuilder.setCancelable(false);
                notifyAlertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // return to MainActivity
                        Intent intent = new Intent(PurchaseBalance.this, MainActivity.class);
                        startActivity(intent);
                    }
                });

                android.app.AlertDialog notifyAlertDialog = notifyAlertDialogBuilder.create();
                notifyAlertDialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_balance);

        // initialize the preferences variable
        filename = getString(R.string.packageName) + ".save";
        // The file name is the packageName resource plus ".save". Receipt opens the same file, so
        // both screens read the same stored colours, site and "number".
        prefs = getSharedPreferences(filename, Context.MODE_PRIVATE);
        String appTopBarColor = prefs.getString("AppTopBarColor", "");
        ActionBar actionBar = getSupportActionBar();
        String appHeadlineColor = prefs.getString("AppTextColor", "");
        mobile = Uri.encode(prefs.getString("number", ""));

        if (actionBar != null) {
            if (appTopBarColor.length() > 0) {
                // The stored value must be a string Color.parseColor accepts, such as "#RRGGBB".
                // Otherwise it throws IllegalArgumentException.
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(appTopBarColor)));
            }
            if (appHeadlineColor.length() > 0) {
                // From API 24 (N), Html.fromHtml takes a flags argument; older versions only have
                // the one-argument form. For a stored colour "#336699", the title becomes "<font
                // color=#336699>" + title + "</font>".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    actionBar.setTitle(Html.fromHtml("<font color=" + appHeadlineColor + ">" +
                            getString(R.string.tvAppHeadlineAddSunTime) + "</font>",
                            Html.FROM_HTML_MODE_LEGACY));
                } else {
                    actionBar.setTitle(Html.fromHtml("<font color=" + appHeadlineColor + ">" +
                            getString(R.string.tvAppHeadlineAddSunTime) + "</font>"));
                }
            } else {
                actionBar.setTitle(getString(R.string.tvAppHeadlineAddSunTime));
            }
        } else {
            // Without a support action bar, the plain activity title is set and the stored colours
            // are not applied.
            setTitle(getString(R.string.tvAppHeadlineAddSunTime));
        }

        // The adapter starts with an empty list so the list view can be attached before any data
        // arrives.
        adpt = new PurchaseBalanceAdapter(new ArrayList<ProductDynamic>(), PurchaseBalance.this);
        lvProducts = findViewById(R.id.lvReaders);
        lvProducts.setAdapter(adpt);
        // Defaults to 0 when the extra is absent, which selects the request without a supplier.
        supplierID = getIntent().getIntExtra("supplierID", 0);

        // check if the device has Internet access before loading the products
        boolean isConnected = new TestInternetConnection().isConnected(PurchaseBalance.this);
        // Connectivity is checked once, at creation. Without it no request is sent and the user is
        // sent back to MainActivity.
        if (isConnected) {
            // get the site URL from the preferences variable
            // if empty, then get it from the res/values/strings.xml
            String siteUrl = prefs.getString("site", "");
            if (siteUrl.length() <= 0) {
                siteUrl = getResources().getString(R.string.siteUrl);
            }
            if (supplierID != 0) {
                // The query carries the supplier ID and the stored mobile number, URL-encoded.
                // For example, supplierID 12 gives "...&supplier=12&mobile=" followed by the
                // number.
                new AsyncListViewLoader().execute("https://" + siteUrl + "/api/mobile.php?resource=product&json=true&supplier=" +
                        supplierID + "&mobile=" + mobile);
            } else {
                // Without a supplier ID, only the resource, json flag and mobile number are sent.
                new AsyncListViewLoader().execute("https://" + siteUrl + "/api/mobile.php?resource=product&json=true&mobile=" +
                        mobile);
            }
        } else {
            // no Internet connection, inform user and return to MainActivity
            android.app.AlertDialog.Builder notifyAlertDialogBuilder =
                    new android.app.AlertDialog.Builder(PurchaseBalance.this);
            // This dialog also has no cancel path; its only button leads to MainActivity.
            notifyAlertDialogBuilder.setTitle(getString(R.string.internetAccessRequired));
            notifyAlertDialogBuilder.setMessage(getString(R.string.returningStart));
            notifyAlertDialogBuilder.setCancelable(false);
            notifyAlertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // return to MainActivity
                    Intent intent = new Intent(PurchaseBalance.this, MainActivity.class);
                    startActivity(intent);
                }
            });

            android.app.AlertDialog notifyAlertDialog = notifyAlertDialogBuilder.create();
            notifyAlertDialog.show();
        }

        RelativeLayout rl = findViewById(R.id.RelativeLayoutPurchaseBalance);
        // The background colour is set at the end of onCreate, whichever of the branches above was
        // taken.
        rl.setBackgroundColor(ContextCompat.getColor(this, R.color.appBackgroundcolor));
    }
}
