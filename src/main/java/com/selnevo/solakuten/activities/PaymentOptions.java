/*
 * Loads the payment options the site's mobile API offers for the current user, shows them in a
 * list, and turns a tap into the next step of a payment. A tapped option either opens its own web
 * page in DisplayUrl, or starts a server request that ends in a hand-off to an external payment
 * app or in a hosted payment page. Each AsyncTask inner class fetches one URL on a worker thread
 * and returns the body, usually parsed as JSON, or null; its UI-thread callback chooses a dialog
 * or the next screen. onCreate must fill prefs, siteUrl, mobile and balanceEvent before the list
 * request starts, because the callbacks and click handlers read those fields.
 * selectedPaymentOption is written on tap and read later by dialog buttons and by PaymentViaNets.
 * The list is disabled before leaving for another screen and re-enabled on resume, which blocks a
 * second tap from starting a second flow.
 */
package com.selnevo.solakuten.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import com.selnevo.solakuten.activities.adapters.PaymentOptionAdapter;
import com.selnevo.solakuten.activities.classes.InputStreamToString;
import com.selnevo.solakuten.activities.classes.PaymentOption;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inner task classes are non-static, so each one reaches this activity's fields and methods
 * directly and keeps a reference to the activity while it runs.
 */
public class PaymentOptions extends AppCompatActivity {

    private String siteUrl;
    /**
     * 0 means no supplier filter, and it is also the value used when the extra is missing. Any
     * other value adds a supplier parameter to the options request.
     */
    private int supplierId;
    private String supplierName;
    /**
     * Sent as the event parameter of the list request and as productid in both register requests.
     * It is appended exactly as received in the intent, without encoding.
     */
    private String balanceEvent;
    private String discount;
    private String price;
    /**
     * Both colour strings must be in a form Color.parseColor accepts (such as #RRGGBB), because
     * parseColor throws IllegalArgumentException on anything else. An empty string keeps the
     * theme's default.
     */
    private String appTopBarColor;
    private String appTextColor;

    private ListView lvPaymentOptions;
    /**
     * Name of the SharedPreferences file: the packageName string resource followed by ".save".
     */
    private String filename = null;
    private SharedPreferences prefs;
    /**
     * The stored "number" preference after Uri.encode, so it can be appended to query strings; for
     * example "+4670" becomes "%2B4670". An empty value means no user is logged in, and every
     * payment path then shows the login dialog instead.
     */
    private String mobile;
    /**
     * Holds the same encoded number as mobile, but only the register-option request uses it.
     */
    private String payerId = null;

    /**
     * Created empty in onCreate and filled only once the options response has been parsed.
     */
    private PaymentOptionAdapter adpt;

    /**
     * Optional callback URL from the intent. When it is null or empty, the app hand-off builds its
     * callback from the appUrl and packageName resources instead.
     */
    private String backUrl = null;

    /**
     * Set by the item click before any dialog or task starts. The Yes button's dispatch and
     * PaymentViaNets.onPostExecute read it later, so it must stay the tapped option until those
     * run.
     */
    private PaymentOption selectedPaymentOption = null;

    /**
     * Both values come from the options response. When the flag is true and the message is
     * non-empty, each tap first shows the message and asks for confirmation.
     */
    private Boolean recentlyPurchasedBalance = false;
    private String recentlyPurchasedBalanceMessage;

    @Override
    public void onBackPressed() {
        // Does not call super, so Back does not finish this screen; it starts MainActivity
        // instead.
        startActivity(new Intent(PaymentOptions.this, MainActivity.class));
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        enableListView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain the lvReaders list and the RelativeLayoutPaymentOptions
        // container looked up below.
        setContentView(R.layout.payment_options);

        Intent intent = getIntent();
        backUrl = intent.getStringExtra("backUrl");
        balanceEvent = intent.getStringExtra("balanceEvent");
        supplierId = intent.getIntExtra("supplierId", 0);
        supplierName = intent.getStringExtra("supplierName");
        discount = intent.getStringExtra("discount");
        price = intent.getStringExtra("price");

        // Starts with an empty list so the ListView has an adapter before the asynchronous load
        // replaces its items.
        adpt = new PaymentOptionAdapter(new ArrayList<PaymentOption>(), this);

        lvPaymentOptions = findViewById(R.id.lvReaders);
        lvPaymentOptions.setAdapter(adpt);
        enableListView();

        // Preferences must be read before the loader starts, because its callback and the click
        // handlers use prefs, mobile and siteUrl.
        filename = getString(R.string.packageName) + ".save";
        prefs = getSharedPreferences(filename, MODE_PRIVATE);
        appTopBarColor = prefs.getString("AppTopBarColor", "");
        appTextColor = prefs.getString("AppTextColor", "");
        mobile = Uri.encode(prefs.getString("number", ""));
        // Encoded exactly as mobile is, from the same preference key.
        payerId = Uri.encode(prefs.getString("number", ""));
        siteUrl = prefs.getString("site", "");
        if (siteUrl.length() <= 0) {
            siteUrl = getResources().getString(R.string.siteUrl);
        }

        ActionBar actionBar = getSupportActionBar();

        // getSupportActionBar returns null under a theme without an action bar; the title then
        // goes on the activity itself.
        if(actionBar != null) {
            if(appTopBarColor.length() > 0){
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(appTopBarColor)));
            }
            // The title is wrapped in a font tag to colour it. API 24 and later use the flag
            // overload of Html.fromHtml, and older releases use the single-argument form.
            if(appTextColor.length() > 0){

                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
                    actionBar.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + getString(R.string.tvAppHeadlinePaymentOptions) + "</font>", Html.FROM_HTML_MODE_LEGACY));
                }else {
                    actionBar.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + getString(R.string.tvAppHeadlinePaymentOptions) + "</font>"));
                }
            }else{
                actionBar.setTitle(getString(R.string.tvAppHeadlinePaymentOptions));
            }
        } else {
            setTitle(getString(R.string.tvAppHeadlinePaymentOptions));
        }

        // Both requests differ only by the supplier parameter; for supplierId 12 the query gains
        // "&supplier=12" right after resource=paymentoptions. countryCode is taken from prefs
        // without encoding, while mobile is already encoded.
        if (supplierId == 0) {
            new AsyncListViewLoader().execute("https://" + siteUrl + "/api/mobile.php?resource=paymentoptions&json=true&countrycode=" + prefs.getString("countryCode", "") + "&mobile=" + mobile + "&site=" + siteUrl + "&event=" + balanceEvent);
        } else {
            new AsyncListViewLoader().execute("https://" + siteUrl + "/api/mobile.php?resource=paymentoptions&supplier=" + supplierId + "&json=true&countrycode=" + prefs.getString("countryCode", "") + "&mobile=" + mobile + "&site=" + siteUrl + "&event=" + balanceEvent);
        }

        RelativeLayout rl = findViewById(R.id.RelativeLayoutPaymentOptions);
        // The background colour is fixed by a resource, unlike the bar colours, which come from
        // preferences.
        int appBackgroundcolor = ContextCompat.getColor(this, R.color.appBackgroundcolor);
        rl.setBackgroundColor(appBackgroundcolor);
    }

    private void disableListView() {
        // Keeps taps from reaching the list while a hand-off or request is under way.
        lvPaymentOptions.setEnabled(false);
    }

    private void enableListView() {
        lvPaymentOptions.setEnabled(true);
    }


    /*-------------------
    --Get payment options
    ---------------------*/
    private class AsyncListViewLoader extends AsyncTask<String, Void, JSONObject> {

        /**
         * Runs on the UI thread. A null result, from a network, read or parse failure, leaves the
         * list empty, installs no click handler and shows nothing to the user.
         */
        @Override
        protected void onPostExecute(final JSONObject data) {
            super.onPostExecute(data);
            if (data != null) {

                final List<PaymentOption> result = new ArrayList<>();

                // The two optional flags are parsed in their own try block, and any exception is
                // swallowed. A badly typed flag therefore does not stop the options from loading,
                // and the fields keep their previous values (false and null at first).
                try {
                    if (data.has("RecentlyPurchasedBalance")) {
                        recentlyPurchasedBalance = data.getBoolean("RecentlyPurchasedBalance");
                    }
                    if (data.has("RecentlyPurchasedBalanceMessage")) {
                        recentlyPurchasedBalanceMessage = data.getString("RecentlyPurchasedBalanceMessage");
                    }
                } catch (Exception ignored) {
                }

                // A response without a PaymentOptions key leaves the list empty and installs no
                // click listener.
                if (data.has("PaymentOptions")) {
                    try {
                        JSONArray items = data.getJSONArray("PaymentOptions");
                        // Each item must carry Name, URL and ImageURL strings. A missing key
                        // throws JSONException, which skips the rest of this block, so the adapter
                        // is not updated and no listener is installed.
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            result.add(new PaymentOption(item.getString("Name"),
                                    item.getString("URL"),
                                    item.getString("ImageURL")));
                        }

                        // Single-option shortcut: when exactly one option arrives and it has a
                        // URL, it opens straight away if someone is logged in, or the login dialog
                        // appears if not. The list below is still filled, so returning to this
                        // screen shows that one item.
                        if (result.size() == 1) {
                            PaymentOption po = result.get(0);
                            if (po.getUrl().length() > 0) {
                                if (mobile.length() > 0) {
                                    // Disabled before leaving so a tap during the transition
                                    // cannot start a second screen; onPostResume re-enables it on
                                    // return.
                                    disableListView();
                                    Intent i = new Intent(PaymentOptions.this, DisplayUrl.class);
                                    i.putExtra("url", po.getUrl());
                                    i.putExtra("title", po.getName());
                                    startActivity(i);

                                } else {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentOptions.this);
                                    alertDialog.setTitle(getString(R.string.not_logged_in));
                                    alertDialog.setCancelable(false);
                                    alertDialog.setPositiveButton(getString(R.string.create_account),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String loginUrl = prefs.getString("LoginUrl", "");
                                                    Intent i = new Intent(PaymentOptions.this, DisplayUrl.class);
                                                    i.putExtra("url", "https://" + siteUrl + loginUrl);
                                                    i.putExtra("title", getString(R.string.create_account));
                                                    startActivity(i);
                                                }
                                            });
                                    alertDialog.setNegativeButton(getString(R.string.login), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            String loginUrl = prefs.getString("LoginUrl", "");
                                            Intent i = new Intent(PaymentOptions.this, DisplayUrl.class);
                                            i.putExtra("url", "https://" + siteUrl + loginUrl);
                                            i.putExtra("title", getString(R.string.login));
                                            startActivity(i);
                                        }
                                    });
                                    alertDialog.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    alertDialog.create().show();
                                }
                            }
                        }

                        Log.d("PaymentOptions", "Result fully loaded");
                        // The adapter gets the same list object that the click listener captures,
                        // so a tapped position always indexes the option shown at that row.
                        adpt.setItemList(result);
                        Log.d("PaymentOptions", "Item list set");
                        adpt.notifyDataSetChanged();
                        Log.d("PaymentOptions", "Data set changed");

                        // Installed only after a whole successful parse. Before that, or after a
                        // failed parse, taps on the list do nothing.
                        lvPaymentOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Saved in a field because dialog buttons and PaymentViaNets run
                                // after this handler returns and still need the option.
                                selectedPaymentOption = result.get(position);

                                if (mobile.length() > 0) {
                                    // When the server reports a recent purchase, the message is
                                    // shown first. Yes runs the same dispatch as the path without
                                    // a notice, and No leaves for the main screen.
                                    if (recentlyPurchasedBalance && recentlyPurchasedBalanceMessage.length() > 0) {
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentOptions.this);
                                        alertDialog.setMessage(recentlyPurchasedBalanceMessage);
                                        alertDialog.setCancelable(false);
                                        alertDialog.setPositiveButton(getString(R.string.yes),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Dispatch order: an option with a non-empty URL
                                                        // always opens in DisplayUrl, even if its name
                                                        // matches one below. Only options without a URL are
                                                        // matched by name, ignoring case.
                                                        if (selectedPaymentOption.getUrl().length() > 0) {
                                                            disableListView();
                                                            Intent i = new Intent(PaymentOptions.this, DisplayUrl.class);
                                                            i.putExtra("url", selectedPaymentOption.getUrl());
                                                            i.putExtra("title", selectedPaymentOption.getName());
                                                            startActivity(i);
                                                        } else if (selectedPaymentOption.getName().equalsIgnoreCase("Swish")) {
                                                            disableListView();
                                                            // getApplicationInfo throws NameNotFoundException
                                                            // when no package with that id is installed. That
                                                            // exception is the only signal that marks the app as
                                                            // missing.
                                                            boolean swish_installed = true;

                                                            try {
                                                                getPackageManager().getApplicationInfo("se.bankgirot.swish", 0);
                                                            } catch (PackageManager.NameNotFoundException e) {
                                                                swish_installed = false;
                                                            }

                                                            if (swish_installed) {
                                                                // The request registers the purchase for the user
                                                                // (mobile) and product (balanceEvent).
                                                                // AsyncSwishRegisterRequest handles the response and
                                                                // re-enables the list.
                                                                new AsyncSwishRegisterRequest().execute("https://" + siteUrl + "/api/mobile.php?resource=swishregister&mobile=" + mobile + "&productid=" + balanceEvent + "&json=true");
                                                            } else {
                                                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentOptions.this);
                                                                alertDialog.setTitle(getString(R.string.thirdPartyAppRequired));
                                                                alertDialog.setMessage(getString(R.string.downloadSwish));
                                                                alertDialog.setCancelable(false);
                                                                alertDialog.setPositiveButton(getString(R.string.yes),
                                                                        new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                // A market: URI opens the store listing for the
                                                                                // missing app.
                                                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=se.bankgirot.swish"));
                                                                                startActivity(intent);
                                                                            }
                                                                        });
                                                                alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // The list was disabled before the install check and
                                                                        // no new screen follows, so No must re-enable it by
                                                                        // hand.
                                                                        enableListView();
                                                                    }
                                                                });
                                                                alertDialog.create().show();
                                                            }
                                                        } else if (selectedPaymentOption.getName().equalsIgnoreCase("Nets") || selectedPaymentOption.getName().equalsIgnoreCase("Netaxept")) {
                                                            // This path leaves the list enabled and identifies
                                                            // the payer by payerId together with the stored
                                                            // country code. PaymentViaNets opens the hosted page
                                                            // from the response.
                                                            new PaymentViaNets().execute("https://" + siteUrl + "/api/mobile.php?resource=netsregister&countrycode=" + prefs.getString("countryCode", "") + "&mobile=" + payerId + "&productid=" + balanceEvent);
                                                        } else {
                                                            // Any other name without a URL only writes a debug
                                                            // log; the tap has no visible effect.
                                                            Log.d("test", "else");
                                                        }
                                                    }
                                                });
                                        alertDialog.setNegativeButton(getString(R.string.no),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Declining after the recent-purchase notice leaves
                                                        // the payment flow for the main screen.
                                                        Intent i = new Intent(PaymentOptions.this, MainActivity.class);
                                                        startActivity(i);
                                                    }
                                                });
                                        alertDialog.create().show();
                                    } else {
                                        // Without a recent-purchase notice, the same URL-first,
                                        // then name-matched dispatch runs immediately on the tap.
                                        if (selectedPaymentOption.getUrl().length() > 0) {
                                            disableListView();
                                            Intent i = new Intent(PaymentOptions.this, DisplayUrl.class);
                                            i.putExtra("url", selectedPaymentOption.getUrl());
                                            i.putExtra("title", selectedPaymentOption.getName());
                                            startActivity(i);
                                        } else if (selectedPaymentOption.getName().equalsIgnoreCase("Swish")) {
                                            // If the app turns out to be installed, the register
                                            // task re-enables the list when its response arrives;
                                            // if not, the No button below does.
                                            disableListView();
                                            boolean swish_installed = true;

                                            try {
                                                getPackageManager().getApplicationInfo("se.bankgirot.swish", 0);
                                            } catch (PackageManager.NameNotFoundException e) {
                                                swish_installed = false;
                                            }

                                            if (swish_installed) {
                                                new AsyncSwishRegisterRequest().execute("https://" + siteUrl + "/api/mobile.php?resource=swishregister&mobile=" + mobile + "&productid=" + balanceEvent + "&json=true");
                                            } else {
                                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentOptions.this);
                                                alertDialog.setTitle(getString(R.string.thirdPartyAppRequired));
                                                alertDialog.setMessage(getString(R.string.downloadSwish));
                                                alertDialog.setCancelable(false);
                                                alertDialog.setPositiveButton(getString(R.string.yes),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=se.bankgirot.swish"));
                                                                startActivity(intent);
                                                            }
                                                        });
                                                alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        enableListView();
                                                    }
                                                });
                                                alertDialog.create().show();
                                            }
                                        } else if (selectedPaymentOption.getName().equalsIgnoreCase("Nets") || selectedPaymentOption.getName().equalsIgnoreCase("Netaxept")) {
                                            new PaymentViaNets().execute("https://" + siteUrl + "/api/mobile.php?resource=netsregister&countrycode=" + prefs.getString("countryCode", "") + "&mobile=" + payerId + "&productid=" + balanceEvent);
                                        } else {
                                            Log.d("test", "else");
                                        }
                                    }
                                } else {
                                    // Same login dialog as the single-option shortcut: both main
                                    // buttons open the stored login path on the site, and Cancel
                                    // only closes the dialog.
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentOptions.this);
                                    alertDialog.setTitle(getString(R.string.not_logged_in));
                                    alertDialog.setCancelable(false);
                                    alertDialog.setPositiveButton(getString(R.string.create_account),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String loginUrl = prefs.getString("LoginUrl", "");
                                                    Intent i = new Intent(PaymentOptions.this, DisplayUrl.class);
                                                    i.putExtra("url", "https://" + siteUrl + loginUrl);
                                                    i.putExtra("title", getString(R.string.create_account));
                                                    startActivity(i);
                                                }
                                            });
                                    alertDialog.setNegativeButton(getString(R.string.login), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            String loginUrl = prefs.getString("LoginUrl", "");
                                            Intent i = new Intent(PaymentOptions.this, DisplayUrl.class);
                                            i.putExtra("url", "https://" + siteUrl + loginUrl);
                                            i.putExtra("title", getString(R.string.login));
                                            startActivity(i);
                                        }
                                    });
                                    alertDialog.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    alertDialog.create().show();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            if (params[0] != null) {
                if (params[0].length() >= 1) {
                    try {
                        URL url = new URL(params[0]);
                        URLConnection urlConnection = url.openConnection();
                        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                        try {
                            // The helper turns the whole response body into one String before any
                            // parsing starts.
                            String data = new InputStreamToString().convertStreamToString(inputStream);
                            inputStream.close();

                            if (data != null) {
                                JSONObject jsonObject = null;
                                try {
                                    // A body that is not a JSON object, such as an HTML error
                                    // page, is logged and the method returns null.
                                    jsonObject = new JSONObject(data);
                                } catch (JSONException e) {
                                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                                }
                                return jsonObject;
                            } else {
                                return null;
                            }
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
            }
            return null;
        }
    }
    /*----------------------------
    -- Connection to request token
    ------------------------------*/
    private class AsyncSwishRegisterRequest extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPostExecute(final JSONObject data) {
            super.onPostExecute(data);
            enableListView();

            if (data != null) {
                // Three outcomes: Result containing "OK" (as a substring) together with a
                // RequestToken launches the app; a Title and Message pair is shown as the server's
                // own dialog; anything else, or a missing Result, shows the generic failure
                // dialog.
                if (data.has("Result")) {
                    try {
                        if (data.getString("Result").contains("OK") && data.has("RequestToken")) {

                            // The order id is stored in prefs together with the time of saving, as
                            // epoch milliseconds in a decimal string. apply() writes the file in
                            // the background without blocking this thread.
                            if (data.has("TicketOrderID")) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("TicketOrderID", data.getString("TicketOrderID"));
                                Log.d("PaymentOptions", data.getString("TicketOrderID"));
                                editor.putString("TicketOrderIDDate", "" + Calendar.getInstance().getTimeInMillis());
                                editor.apply();
                            }

                            // The install check runs again here, so the store dialog replaces the
                            // launch if the app is missing when the response arrives.
                            boolean swish_installed = true;

                            try {
                                getPackageManager().getApplicationInfo("se.bankgirot.swish", 0);
                            } catch (PackageManager.NameNotFoundException e) {
                                swish_installed = false;
                            }

                            if (swish_installed) {
                                String requestToken = data.getString("RequestToken");

                                // Spaces become underscores before the token goes into the URI;
                                // for example "ab cd" is sent as "ab_cd".
                                if (requestToken.contains(" ")) {
                                    requestToken = requestToken.replace(" ", "_");
                                }

                                Log.d("BackURL","" + backUrl);

                                Uri swishUri;
                                // The callback is backUrl when present, otherwise the appUrl
                                // resource + the package name + ".receipt". Token and callback are
                                // appended as they are, without encoding.
                                if(backUrl != null && backUrl.length() > 0) {
                                    swishUri = Uri.parse("swish://paymentrequest?token=" + requestToken + "&callbackurl=" + backUrl);
                                } else {
                                    swishUri = Uri.parse("swish://paymentrequest?token=" + requestToken + "&callbackurl=" + getString(R.string.appUrl) + getResources().getString(R.string.packageName) + ".receipt");
                                }

                                Intent intent = new Intent(Intent.ACTION_VIEW, swishUri);

                                // Naming the package sends the intent only to that app, with no
                                // chooser. If the app has gone away, startActivity throws
                                // ActivityNotFoundException, and the catch below turns it into the
                                // generic failure dialog.
                                intent.setPackage("se.bankgirot.swish");
                                startActivity(intent);

                            } else {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentOptions.this);
                                alertDialog.setTitle(getString(R.string.thirdPartyAppRequired));
                                alertDialog.setMessage(getString(R.string.downloadSwish));
                                alertDialog.setCancelable(false);
                                alertDialog.setPositiveButton(getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=se.bankgirot.swish"));
                                                startActivity(intent);
                                            }
                                        });
                                alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                alertDialog.create().show();
                            }
                        } else if(data.has("Title") && data.has("Message")){
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentOptions.this);
                            alertDialog.setTitle(data.getString("Title"));
                            alertDialog.setMessage(data.getString("Message"));
                            alertDialog.setCancelable(false);
                            alertDialog.setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent i = new Intent(PaymentOptions.this, MainActivity.class);
                                            startActivity(i);
                                        }
                                    });
                            alertDialog.create().show();

                        } else {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentOptions.this);
                            alertDialog.setTitle(getString(R.string.technicalDifficulties));
                            alertDialog.setMessage(getString(R.string.couldNotOpenSwish));
                            alertDialog.setCancelable(false);
                            alertDialog.setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent i = new Intent(PaymentOptions.this, MainActivity.class);
                                            startActivity(i);
                                        }
                                    });
                            alertDialog.create().show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentOptions.this);
                        alertDialog.setTitle(getString(R.string.technicalDifficulties));
                        alertDialog.setMessage(getString(R.string.couldNotOpenSwish));
                        alertDialog.setCancelable(false);
                        alertDialog.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent(PaymentOptions.this, MainActivity.class);
                                        startActivity(i);
                                    }
                                });
                        alertDialog.create().show();
                    }
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentOptions.this);
                    alertDialog.setTitle(getString(R.string.technicalDifficulties));
                    alertDialog.setMessage(getString(R.string.couldNotOpenSwish));
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(PaymentOptions.this, MainActivity.class);
                                    startActivity(i);
                                }
                            });
                    alertDialog.create().show();
                }
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentOptions.this);
                alertDialog.setTitle(getString(R.string.technicalDifficulties));
                alertDialog.setMessage(getString(R.string.couldNotOpenSwish));
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(PaymentOptions.this, MainActivity.class);
                                startActivity(i);
                            }
                        });
                alertDialog.create().show();
            }
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            if (params[0] != null) {
                if (params[0].length() >= 1) {
                    try {
                        URL url = new URL(params[0]);
                        URLConnection urlConnection = url.openConnection();
                        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                        try {
                            String data = new InputStreamToString().convertStreamToString(inputStream);
                            inputStream.close();

                            if (data != null) {
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = new JSONObject(data);
                                } catch (JSONException e) {
                                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                                }
                                return jsonObject;
                            } else {
                                return null;
                            }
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
            }
            return null;
        }
    }

    /*-------------------
    -- Open nets register
    ---------------------*/
    private class PaymentViaNets extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if (result != null) {
                try {

                    String url = result.getString("url");
                    String merchantId = result.getString("merchant");
                    String transactionId = result.getString("transaction");
                    String language = result.getString("language");

                    Intent i = new Intent(PaymentOptions.this, DisplayUrl.class);
                    // The title is the option tapped before this task started, read from the
                    // shared field.
                    i.putExtra("title", selectedPaymentOption.getName());
                    i.putExtra("url", url + "?merchantId=" + merchantId + "&transactionId=" + transactionId + "&language=" + language);
                    // An extra boolean passed through to DisplayUrl along with the page URL and
                    // title.
                    i.putExtra("showDoneButton", true);
                    startActivity(i);

                } catch (JSONException e) {
                    e.printStackTrace();

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentOptions.this);
                    alertDialog.setTitle(getString(R.string.technicalDifficulties));
                    alertDialog.setMessage(getString(R.string.error_open_payment_option));
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(PaymentOptions.this, MainActivity.class);
                                    startActivity(i);
                                }
                            });
                    alertDialog.create().show();
                }
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentOptions.this);
                alertDialog.setTitle(getString(R.string.technicalDifficulties));
                alertDialog.setMessage(getString(R.string.error_open_payment_option));
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(PaymentOptions.this, MainActivity.class);
                                startActivity(i);
                            }
                        });
                alertDialog.create().show();
            }
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            if (params[0] != null) {
                if (params[0].length() >= 1) {
                    try {
                        URL url = new URL(params[0]);
                        URLConnection urlConnection = url.openConnection();
                        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                        try {
                            String data = new InputStreamToString().convertStreamToString(inputStream);
                            inputStream.close();

                            if (data != null) {

                                JSONObject jsonObject = null;

                                try {
                                    jsonObject = new JSONObject(data);
                                } catch (JSONException e) {
                                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                                }
                                return jsonObject;
                            } else {
                                return null;
                            }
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
            }
            return null;
        }
    }

    /*---------------------------
    -- Send receipt for verification
    -----------------------------*/
    private class AsyncReceiptRequest extends AsyncTask<String, Void, String> {

        /**
         * A non-cancelable progress dialog with a custom layout. It is shown in onPreExecute and
         * dismissed in onPostExecute, so it stays up for exactly the request's lifetime.
         */
        private androidx.appcompat.app.AlertDialog selnevoProgressDialog;

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A screen destroyed meanwhile, e.g. by a rotation, has lost its windows: nothing is left to show.
            if (isDestroyed()) return;
            // The progress dialog is dismissed before any result dialog is built, so the two never
            // stack.
            selnevoProgressDialog.dismiss();

            if (result != null) {
                String[] s = result.split("~");
                // The pattern prints at most one decimal and drops a trailing zero, so 12.34 shows
                // as "12.3" and 5.0 as "5".
                DecimalFormat df = new DecimalFormat("#.#");

                if (s.length >= 2) {
                    if (s[0].equals("receipt") && s[1].equals("OK")) {

                        // A verified reply with fewer than five fields has no balances, so only
                        // the generic approved message appears, and its Ok just closes the dialog.
                        if (s.length >= 5) {
                            float oldBalance;
                            float newBalance;
                            String productName = null;
                            try {
                                // URLDecoder turns %XX sequences into characters and '+' into a
                                // space, and the replace then turns underscores into spaces as
                                // well. UTF-8 is always supported by Java, so productName is null
                                // only if decoding throws.
                                productName = URLDecoder.decode(s[2], "UTF-8");
                                productName = productName.replace("_", " ");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            oldBalance = Float.parseFloat(s[3]);
                            newBalance = Float.parseFloat(s[4]);

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentOptions.this);
                            alertDialog.setTitle(getString(R.string.successfulPurchase));
                            // Equal balances use a different closing text that mentions only the
                            // new balance.
                            if (oldBalance != newBalance) {
                                alertDialog.setMessage(getString(R.string.balanceIncreasePart1) + productName + getString(R.string.balanceIncreasePart2) + df.format(oldBalance) + " " + getString(R.string.currency) + getString(R.string.balanceIncreasePart3) + df.format(newBalance) + " " + getString(R.string.currency) + ".");
                            } else {
                                alertDialog.setMessage(getString(R.string.balanceIncreasePart1) + productName + getString(R.string.balanceIncreasePart4) + df.format(newBalance) + " " + getString(R.string.currency) + ".");
                            }
                            alertDialog.setCancelable(false);
                            alertDialog.setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent i = new Intent(PaymentOptions.this, MainActivity.class);
                                            startActivity(i);
                                        }
                                    });
                            alertDialog.create().show();
                        } else {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentOptions.this);
                            alertDialog.setTitle(getString(R.string.successfulPurchase));
                            alertDialog.setMessage(getString(R.string.approvedPayment));
                            alertDialog.setCancelable(false);
                            alertDialog.setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            alertDialog.create().show();
                        }
                    } else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentOptions.this);
                        alertDialog.setTitle(getString(R.string.unsuccessfulPurchase));
                        alertDialog.setMessage(getString(R.string.unverifiedPayment));
                        alertDialog.setCancelable(false);
                        alertDialog.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        alertDialog.create().show();
                    }
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentOptions.this);
                    alertDialog.setTitle(getString(R.string.unsuccessfulPurchase));
                    alertDialog.setMessage(getString(R.string.unverifiedPayment));
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertDialog.create().show();
                }
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentOptions.this);
                alertDialog.setTitle(getString(R.string.unsuccessfulPurchase));
                alertDialog.setMessage(getString(R.string.unverifiedPayment));
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.create().show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            androidx.appcompat.app.AlertDialog.Builder aldbldr = new androidx.appcompat.app.AlertDialog.Builder(PaymentOptions.this)
                    .setTitle(getString(R.string.verifyingPurchase))
                    .setView(R.layout.selnevo_progress_dialog);
            selnevoProgressDialog = aldbldr.create();
            selnevoProgressDialog.setCancelable(false);
            selnevoProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            if (params[0] != null) {
                if (params[0].length() >= 1) {
                    try {
                        URL url = new URL(params[0]);
                        URLConnection urlConnection = url.openConnection();
                        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                        try {
                            String data = new InputStreamToString().convertStreamToString(inputStream);
                            inputStream.close();

                            if (data != null) {
                                return data;
                            } else {
                                return null;
                            }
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
            }
            return null;
        }
    }
}
