/*
 * Loads wash programs for the stored mobile number from the site's mobile API, lists them, and
 * drives the dialogs that follow a tap on a program. A tap sends an updateevent request, and the
 * reply decides the next step: open WashReceipt, launch ScanQRCode, start a reader directly, or
 * open a page in DisplayUrl. Each network step is an AsyncTask that reads the response in
 * doInBackground and updates the UI in onPostExecute. Fields set from the wash program response
 * (display flags, order reference options) and from the event response (EventID, QR and LPR flags)
 * are read later by click handlers. The list click listener is only installed after the wash
 * program response has been parsed. A scan result comes back through activityResultLauncher into
 * handleScanResult, which sends the start request.
 */
package com.selnevo.solakuten.activities;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.adapters.WashProgramAdapter;
import com.selnevo.solakuten.activities.classes.InputStreamToString;
import com.selnevo.solakuten.activities.classes.TestInternetConnection;
import com.selnevo.solakuten.activities.classes.WashProgram;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WashPrograms extends AppCompatActivity {

    /**
     * Set in onCreate to the package name string plus ".save". It names the shared preferences
     * file that every stored value below is read from.
     */
    private String filename = null;
    private SharedPreferences prefs;
    private String siteUrl;
    /**
     * mobileNr is URI-encoded once in onCreate, so it can be put straight into query strings.
     * hexcode and subscription hold the raw stored strings, and are "" when the key is missing.
     */
    private String mobileNr = null, hexcode, subscription;
    /**
     * Both QR and LPR flags stay false until an updateevent response carries
     * QrScanForUhfCustomersEnabled or LPR, and they keep the last response's values for later
     * taps.
     */
    private Boolean qrScanForUhfCustomersEnabled = false;
    private Boolean lpr = false;
    /**
     * The flags from Abm through startDirectly are set only by the washprograms response; isAbm,
     * showDiscount and showPrice are passed into every WashProgram built from it.
     */
    private Boolean isAbm = false;
    private Boolean shouldAskForOrderReference = false;
    private Boolean redirectAfter = false;
    private Boolean showDiscount = false;
    private Boolean showPrice = false;
    private Boolean startDirectly = false;
    /**
     * EventID from the latest updateevent response. It is forwarded to WashReceipt as the
     * "statisticalEvent" extra.
     */
    private int statisticalEventID;
    private ListView lvWashPrograms;
    private WashProgramAdapter adpt;
    /**
     * Filled once by AsyncWashProgramsRequest and then handed to the adapter, so a list position
     * is also an index into this list.
     */
    private ArrayList<WashProgram> washPrograms;
    /**
     * Position of the last tapped list item. Later dialog handlers use it to look up the program
     * whose name goes to WashReceipt.
     */
    private int selectedProgram;
    private String orderReferenceTitle;
    private String orderReferenceMessage;
    /**
     * Stays null until a washprograms response includes OrderReferenceOptions. Spinner positions
     * are used as indices into this array when reading Hexcode.
     */
    private JSONArray orderReferenceOptions;
    private ArrayAdapter<String> spinAdpt;
    /**
     * Set from the spinner in the order reference dialog. When non-empty, it goes first in the
     * startreader request built from a scan, it is appended to updateevent requests, and it stops
     * the direct jump to WashReceipt.
     */
    private String orderReferenceHexcode;
    private String orderReferenceChooseDepartment;

    @Override
    public void onBackPressed() {
        // Back opens MainActivity as a new activity start. super.onBackPressed is not called, so
        // the default back handling does not run.
        Intent intent = new Intent(WashPrograms.this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.products);

        RelativeLayout l = findViewById(R.id.RelativeLayoutProducts);
        // The background color comes from a resource, so the list screen matches the app color
        // even before any server data arrives.
        l.setBackgroundColor(ContextCompat.getColor(this, R.color.appBackgroundcolor));

        Intent intent = getIntent();

        filename = getString(R.string.packageName) + ".save";

        prefs = getSharedPreferences(filename, Context.MODE_PRIVATE);

        // Theme colors are optional strings in the prefs file; an empty value means the default
        // action bar look is kept for that part.
        String appColor = prefs.getString("AppTopBarColor", "");
        ActionBar ab = getSupportActionBar();
        String appTextColor = prefs.getString("AppTextColor", "");
        siteUrl = prefs.getString("site", "");
        if (siteUrl.length() <= 0)
            siteUrl = getResources().getString(R.string.siteUrl);

        if (ab != null) {
            // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
            // for a string it cannot parse.
            if (appColor.length() > 0)
                ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor(appColor)));
            // The title from the launching intent is wrapped in a font tag so the stored text
            // color shows in the action bar. API 24 and later use the flag overload of
            // Html.fromHtml; older versions use the one-argument form.
            if (appTextColor.length() > 0) {
                if (Build.VERSION.SDK_INT >= 24)
                    ab.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + intent.getStringExtra("title") + "</font>", Html.FROM_HTML_MODE_LEGACY));
                else
                    ab.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + intent.getStringExtra("title") + "</font>"));
            } else
                ab.setTitle(intent.getStringExtra("title"));
        } else
            setTitle(intent.getStringExtra("title"));

        // Uri.encode escapes characters that are not safe in a query value, for example "+46 70"
        // becomes "%2B46%2070". Every later URL built with mobileNr relies on this encoding.
        mobileNr = Uri.encode(prefs.getString("number", ""));
        hexcode = prefs.getString("hexcode", "");
        subscription = prefs.getString("subscription", "");

        // The adapter starts with an empty list, so the ListView is attached before the response
        // arrives; the parsed programs are swapped in later with setItemList.
        adpt = new WashProgramAdapter(new ArrayList<WashProgram>(), this);
        lvWashPrograms = findViewById(R.id.lvReaders);
        lvWashPrograms.setAdapter(adpt);

        washPrograms = new ArrayList<>();
        // Without a connection, no request is sent. A non-cancelable dialog leaves only the OK
        // button, which goes back to MainActivity.
        boolean internetIsOn = new TestInternetConnection().isConnected(this);
        if (!internetIsOn) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WashPrograms.this);
            alertDialogBuilder.setTitle(getString(R.string.internetAccessRequiredForTask));
            alertDialogBuilder.setMessage(getString(R.string.returningStart));
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(WashPrograms.this, MainActivity.class);
                    startActivity(intent);
                }
            });

            AlertDialog diag = alertDialogBuilder.create();
            diag.show();
        } else {
            // options=true and json=true are sent as given; the JSON reply is handled in
            // AsyncWashProgramsRequest.onPostExecute, which fills the list.
            String url = "https://" + siteUrl + "/api/mobile.php?resource=washprograms&options=true&mobile=" + mobileNr + "&iwash=false&json=true";
            new AsyncWashProgramsRequest().execute(url);
        }
    }
    /**
     * The launcher is registered in a field initializer, which runs while the activity is
     * constructed; registerForActivityResult must be called before the activity reaches STARTED.
     * Only RESULT_OK is handled, so a cancelled scan leaves the screen as it was.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        // handle intent
                        handleScanResult(data);
                    }
                }
            });
    /**
     * Branches on the int extra "Type", which is 0 when absent. The branch for 8 reads URL extras
     * and the branch for 7 reads "Text"; any other value does nothing. A null intent is logged to
     * the server when online and reported with the invalidQR dialog.
     */
    private void handleScanResult(Intent data) {
        if (data != null) {
            int type = data.getIntExtra("Type", 0);

            if (type == 8) {
                String url = data.getStringExtra("Url");
                String urlDisplayValue = data.getStringExtra("UrlDisplayValue");
                String urlRawValue = data.getStringExtra("UrlRawValue");
                String urlTitle = data.getStringExtra("Url_Title");
                String address = "";

                // Takes the first non-empty value in the order Url, UrlDisplayValue, UrlRawValue.
                // For example, with Url "" and UrlDisplayValue "" and UrlRawValue "r", address
                // becomes "r".
                if (url.length() > 0)
                    address =url;
                else {
                    if (urlDisplayValue.length() > 0)
                        address =urlDisplayValue;
                    else {
                        if (urlRawValue.length() > 0)
                            address = urlRawValue;
                    }
                }

                // A found address opens in DisplayUrl, with Url_Title as the screen title.
                if(address.length() > 0) {
                    Intent intent = new Intent(this, DisplayUrl.class);
                    intent.putExtra("url", address);
                    intent.putExtra("title", urlTitle);
                    startActivity(intent);
                }
                else {
                    // When no address is found, a log request is sent only if online, but the
                    // invalidQR dialog is shown either way. The logging task's result is never
                    // waited for.
                    boolean internetIsOn = new TestInternetConnection().isConnected(this);

                    if (internetIsOn) {
                        String finalUrl = "https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + Uri.encode(prefs.getString("number", "")) + "&message=Skanning_klar.Resultat_saknar_url." + address;
                        new AsyncSimpleLoggingRequest().execute(finalUrl);
                    }

                    // The OK button has an empty handler, so dismissing the dialog leaves the user
                    // on the program list.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WashPrograms.this);
                    alertDialogBuilder.setTitle(getString(R.string.invalidQR));
                    alertDialogBuilder.setMessage(getString(R.string.somethingWrong));
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    AlertDialog diag = alertDialogBuilder.create();
                    diag.show();
                }

            } else if (type == 7) {
                // This branch sends a startreader request with the scanned text as the device
                // value.
                String scannedText = data.getStringExtra("Text");
                if (scannedText.length() > 0) {
                    // The scanned text is form-encoded before it goes into the URL, so "bay 3"
                    // becomes "bay+3" and characters like & cannot break the query.
                    String device = encodeQueryValue(scannedText);
                    // Identity priority for the start request: a chosen order reference hexcode
                    // first, then the stored hexcode, then the encoded mobile number. Only one of
                    // the three parameters is sent.
                    if (orderReferenceHexcode != null && orderReferenceHexcode.length() > 0) {
                        //make request to start the wash
                        String finalUrl = "https://" + siteUrl + "/api/mobile.php?resource=startreader&hexcode=" + orderReferenceHexcode + "&device=" + device;
                        new AsyncStartReaderRequest().execute(finalUrl);
                    }
                    else if (hexcode != null && hexcode.length() > 0) {
                        //make request to start the wash
                        String finalUrl = "https://" + siteUrl + "/api/mobile.php?resource=startreader&hexcode=" + hexcode + "&device=" + device;
                        new AsyncStartReaderRequest().execute(finalUrl);
                    } else {
                        //make request to start the wash
                        String finalUrl = "https://" + siteUrl + "/api/mobile.php?resource=startreader&mobile=" + mobileNr + "&device=" + device;
                        new AsyncStartReaderRequest().execute(finalUrl);
                    }
                } else {
                    // Empty scanned text is logged when online, then reported with the same
                    // invalidQR dialog as a missing URL.
                    boolean internetIsOn = new TestInternetConnection().isConnected(this);

                    if (internetIsOn) {
                        String finalUrl = "https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + Uri.encode(prefs.getString("number", "")) + "&message=Skanning_klar.Resultat_saknar_text." + scannedText;
                        new AsyncSimpleLoggingRequest().execute(finalUrl);
                    }

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WashPrograms.this);
                    alertDialogBuilder.setTitle(getString(R.string.invalidQR));
                    alertDialogBuilder.setMessage(getString(R.string.somethingWrong));
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    AlertDialog diag = alertDialogBuilder.create();
                    diag.show();
                }
            }
        } else {
            boolean internetIsOn = new TestInternetConnection().isConnected(this);

            if (internetIsOn) {
                // This message is URL-encoded because it contains spaces and a comma, unlike the
                // other fixed log messages in this class. The try is needed because
                // URLEncoder.encode with a charset name declares UnsupportedEncodingException.
                try {
                    String finalUrl = "https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + Uri.encode(prefs.getString("number", "")) + "&message=" + URLEncoder.encode("Skanning klar, intent saknas.", "utf-8");
                    new AsyncSimpleLoggingRequest().execute(finalUrl);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WashPrograms.this);
            alertDialogBuilder.setTitle(getString(R.string.invalidQR));
            alertDialogBuilder.setMessage(getString(R.string.somethingWrong));
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog diag = alertDialogBuilder.create();
            diag.show();
        }
    }

    /**
     * Encodes in application/x-www-form-urlencoded form, so spaces become "+" and reserved
     * characters become %XX. UTF-8 is a charset every Java platform must support, so the ""
     * fallback is not expected in practice.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Fire-and-forget logging request. The reply text only goes to the debug log, and no caller
     * reads it.
     */
    private class AsyncSimpleLoggingRequest extends AsyncTask<String, Void, String> {

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                Log.d("simple logging", result);
            }

        }

        @Override
        protected String doInBackground(String... params) {
            // A null or empty URL skips the network and yields null.
            if (params[0] != null && params[0].length() >= 1) {
                URL url = null;
                try {
                    url = new URL(params[0]);
                    URLConnection connection = url.openConnection();
                    // The response body is read fully into a String by InputStreamToString. A
                    // failure while reading returns null, and so do MalformedURLException and
                    // IOException, after their stack traces are printed.
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    InputStreamToString ISTR = new InputStreamToString();
                    String json = "";
                    try {
                        json = ISTR.convertStreamToString(in);
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                    if (json == null)
                        return null;
                    return json;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Wraps one startreader request. onPreExecute shows a non-cancelable progress dialog, and
     * onPostExecute closes it and shows the server's Title and Message. That result dialog's OK
     * button routes on redirectAfter.
     */
    private class AsyncStartReaderRequest extends AsyncTask<String, Void, JSONObject> {
        /**
         * Created on the UI thread in onPreExecute and dismissed in onPostExecute. Each task
         * instance owns its own dialog, so overlapping starts do not share one.
         */
        private androidx.appcompat.app.AlertDialog selnevoProgressDialog;
        @Override
        protected void onPostExecute(final JSONObject data) {
            super.onPostExecute(data);
            // A screen destroyed meanwhile, e.g. by a rotation, has lost its windows: nothing is left to show.
            if (isDestroyed()) return;
            // The progress dialog is closed before any result is handled. When the request failed
            // and data is null, nothing else is shown and the user stays on the list.
            selnevoProgressDialog.dismiss();
            if (data != null) {
                String title = "", message = "";

                // Title and Message are read in separate try blocks, so a bad Title still lets
                // Message be read. A missing key leaves the empty string.
                try {
                    if (data.has("Title"))
                        title = data.getString("Title");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    if (data.has("Message"))
                        message = data.getString("Message");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WashPrograms.this);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // redirectAfter comes from AppWashProgramsRedirectAfter in the
                        // washprograms response. When true, OK opens the wash-activated page on
                        // the same site; otherwise it returns to MainActivity.
                        if (redirectAfter) {
                            Intent intent = new Intent(WashPrograms.this, DisplayUrl.class);
                            intent.putExtra("url", "https://" + siteUrl + "/about-m/wash-activated/");
                            intent.putExtra("title", getString(R.string.wash_activated));
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(WashPrograms.this, MainActivity.class);
                            startActivity(intent);
                        }
                    }
                });

                AlertDialog diag = alertDialogBuilder.create();
                diag.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            selnevoProgressDialog = new androidx.appcompat.app.AlertDialog.Builder(WashPrograms.this)
                    .setTitle(WashPrograms.this.getString(R.string.select_bay_start))
                    .setView(R.layout.selnevo_progress_dialog)
                    .create();

            selnevoProgressDialog.setCancelable(false);
            selnevoProgressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... urlData) {
            // Same fetch pattern as the other tasks: null for an empty URL, for a failed read, or
            // for a null body. A body that is not a JSON object only logs the parse error, and
            // result stays null.
            if (urlData[0] == null || urlData[0].length() < 1)
                return null;

            URL url = null;
            JSONObject result = null;
            try {
                url = new URL(urlData[0]);
                URLConnection connection = url.openConnection();
                InputStream in = new BufferedInputStream(connection.getInputStream());
                InputStreamToString ISTR = new InputStreamToString();
                String json = "";
                try {
                    json = ISTR.convertStreamToString(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                if (json == null)
                    return null;

                // try parse the string to a JSON object
                try {
                    result = new JSONObject(json);
                } catch (JSONException e) {
                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Handles the reply to an updateevent request sent after a tap. onPostExecute stores the event
     * and QR/LPR settings in fields, then picks one of three flows: direct start, the flow for
     * aclgroup "1", or the regular flow.
     */
    private class AsyncDefaultEventRequest extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPostExecute(final JSONObject data) {
            super.onPostExecute(data);

            if (data != null) {
                // All strings default to "" so later length checks work when keys are missing.
                // They share one try block, so if one value has the wrong type, the keys after it
                // are skipped and keep their defaults.
                String error = "", title = "", message = "", qrQuestion = "", adminQuestion = "", adminAnswer1 = "", adminAnswer2 = "", startReader = "";
                try {
                    if (data.has("EventID"))
                        statisticalEventID = data.getInt("EventID");

                    if (data.has("QrScanForUhfCustomersEnabled"))
                        qrScanForUhfCustomersEnabled = data.getBoolean("QrScanForUhfCustomersEnabled");

                    if (data.has("LPR"))
                        lpr = data.getBoolean("LPR");

                    if (data.has("error"))
                        error = data.getString("error");

                    if (data.has("Title"))
                        title = data.getString("Title");

                    if (data.has("Message"))
                        message = data.getString("Message");

                    if (data.has("QR_Question"))
                        qrQuestion = data.getString("QR_Question");
                    if (data.has("AdminQuestion"))
                        adminQuestion = data.getString("AdminQuestion");

                    if (data.has("AdminAnswer1"))
                        adminAnswer1 = data.getString("AdminAnswer1");

                    if (data.has("AdminAnswer2"))
                        adminAnswer2 = data.getString("AdminAnswer2");
                    if (data.has("AppStartReader"))
                        startReader = data.getString("AppStartReader");

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // An empty "error" value means success. Any non-empty error shows the
                // updateEventFailed dialog, whose OK returns to MainActivity.
                if (error.length() <= 0) {
                    // With startDirectly set, the user confirms a charge. Yes sends startreader
                    // with the mobile number and AppStartReader as the device; No only closes the
                    // dialog.
                    if (startDirectly) {
                            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(WashPrograms.this);
                            alertDialogBuilder.setTitle(getString(R.string.in_place));
                            alertDialogBuilder.setMessage(getString(R.string.debit_your_account));
                            alertDialogBuilder.setCancelable(false);
                            // startReader is reassigned inside the try above, so it is not
                            // effectively final. This copy lets the anonymous click listener
                            // capture it.
                            String device = startReader;

                            alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Connectivity is checked again at click time, because the
                                    // dialog may have been open for a while.
                                    boolean internetIsOn = new TestInternetConnection().isConnected(WashPrograms.this);
                                    if (internetIsOn) {
                                        //make request to start the wash
                                        String finalUrl = "https://" + siteUrl + "/api/mobile.php?resource=startreader&mobile=" + mobileNr + "&device=" + device;
                                        new AsyncStartReaderRequest().execute(finalUrl);
                                    } else {
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WashPrograms.this);
                                        alertDialogBuilder.setTitle(getString(R.string.internetAccessRequiredForTask));
                                        alertDialogBuilder.setMessage(getString(R.string.returningStart));
                                        alertDialogBuilder.setCancelable(false);
                                        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent intent = new Intent(WashPrograms.this, MainActivity.class);
                                                startActivity(intent);
                                            }
                                        });

                                        AlertDialog diag = alertDialogBuilder.create();
                                        diag.show();
                                    }
                                }
                            });
                            alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            android.app.AlertDialog diag = alertDialogBuilder.create();
                            diag.show();

                    } else {

                        // Taken only when the stored "aclgroup" is exactly "1" and the response
                        // named an AppStartReader. The dialog asks AdminQuestion, with
                        // AdminAnswer2 on the positive button and AdminAnswer1 on the negative
                        // one.
                        if (prefs.getString("aclgroup", "").equals("1") && startReader.length() > 0) {
                            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(WashPrograms.this);
                            alertDialogBuilder.setTitle(getString(R.string.youAdmin));
                            alertDialogBuilder.setMessage(adminQuestion);

                            // qrQuestion is reassigned in the try block, so this effectively final
                            // copy is what the nested listener can capture.
                            String qrQuestionFinal = qrQuestion;

                            alertDialogBuilder.setPositiveButton(adminAnswer2, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Goes straight to WashReceipt only when subscription is set
                                    // and not "0", the QR flag is false, and no order reference
                                    // hexcode is chosen. In every other case, the QR question is
                                    // asked first.
                                    if (subscription != null && !subscription.equals("0") && !qrScanForUhfCustomersEnabled && (orderReferenceHexcode == null || orderReferenceHexcode.length() <= 0)) {
                                        Intent intent = new Intent(WashPrograms.this, WashReceipt.class);
                                        // WashReceipt receives a 20-slot array with the selected
                                        // program's name at index 0; the other slots stay null.
                                        String[] tmpProducts = new String[20];

                                        // selectedProgram was set by the list click that sent this
                                        // updateevent request, so it still points at the tapped
                                        // program.
                                        WashProgram currentWashProgram = washPrograms.get(selectedProgram);
                                        tmpProducts[0] = currentWashProgram.getName();
                                        intent.putExtra("products", tmpProducts);
                                        intent.putExtra("statisticalEvent", statisticalEventID);
                                        startActivity(intent);
                                    } else {
                                        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(WashPrograms.this);
                                        alertDialogBuilder.setMessage(qrQuestionFinal);
                                        alertDialogBuilder.setCancelable(false);
                                        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // A scan attempt is logged when online. The scanner
                                                // is then launched through activityResultLauncher,
                                                // so its result reaches handleScanResult.
                                                boolean internetIsOn = new TestInternetConnection().isConnected(WashPrograms.this);
                                                if (internetIsOn) {
                                                    String finalUrl = "https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + Uri.encode(prefs.getString("number", "")) + "&message=Ska_skanna_QR-kod";
                                                    new AsyncSimpleLoggingRequest().execute(finalUrl);
                                                }

                                                Intent intent = new Intent(WashPrograms.this, ScanQRCode.class);
                                                activityResultLauncher.launch(intent);
                                            }
                                        });
                                        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // After No to the QR question, the LPR flow is only
                                                // offered when LPR is on and no order reference was
                                                // asked for; otherwise the user goes back to
                                                // MainActivity.
                                                if (lpr && !shouldAskForOrderReference) {

                                                    // Without a stored hexcode, the user is asked
                                                    // LPR_Question. With one, the flow goes straight to
                                                    // WashReceipt for the selected program.
                                                    if (hexcode.length() <= 0) {

                                                        String lprQuestion = "";

                                                        try {
                                                            // data is the final onPostExecute parameter, so the
                                                            // extra keys are read only when this button is
                                                            // pressed, from the same response.
                                                            if (data.has("LPR_Question"))
                                                                lprQuestion = data.getString("LPR_Question");
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                        }

                                                        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(WashPrograms.this);
                                                        alertDialogBuilder.setMessage(lprQuestion);
                                                        alertDialogBuilder.setCancelable(false);
                                                        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {

                                                                // Yes opens ExtendedURL in DisplayUrl, titled with
                                                                // ExtendedText. Missing keys leave both values as
                                                                // "".
                                                                String extendedUrl = "", extendedText = "";
                                                                try {
                                                                    if (data.has("ExtendedText"))
                                                                        extendedText = data.getString("ExtendedText");
                                                                    if (data.has("ExtendedURL"))
                                                                        extendedUrl = data.getString("ExtendedURL");
                                                                } catch (Exception ex) {
                                                                    ex.printStackTrace();
                                                                }
                                                                Intent intent = new Intent(WashPrograms.this, DisplayUrl.class);
                                                                intent.putExtra("title", extendedText);
                                                                intent.putExtra("url", extendedUrl);
                                                                startActivity(intent);
                                                            }
                                                        });
                                                        // No to the LPR question ends the flow at
                                                        // MainActivity.
                                                        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Intent intent = new Intent(WashPrograms.this, MainActivity.class);
                                                                startActivity(intent);
                                                            }
                                                        });

                                                        android.app.AlertDialog diag = alertDialogBuilder.create();
                                                        diag.show();
                                                    } else {
                                                        Intent intent = new Intent(WashPrograms.this, WashReceipt.class);
                                                        String[] tmpProducts = new String[20];

                                                        WashProgram currentWashProgram = washPrograms.get(selectedProgram);
                                                        tmpProducts[0] = currentWashProgram.getName();
                                                        intent.putExtra("products", tmpProducts);
                                                        intent.putExtra("statisticalEvent", statisticalEventID);
                                                        startActivity(intent);
                                                    }

                                                } else {
                                                    Intent intent = new Intent(WashPrograms.this, MainActivity.class);
                                                    startActivity(intent);
                                                }
                                            }
                                        });

                                        android.app.AlertDialog diag = alertDialogBuilder.create();
                                        diag.show();
                                    }
                                }
                            });

                            alertDialogBuilder.setNegativeButton(adminAnswer1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // AppStartReader is read again from the response. When it is
                                    // empty, nothing is sent and the dialog simply closes.
                                    String appStartReader = "";

                                    try {
                                        if (data.has("AppStartReader"))
                                            appStartReader = data.getString("AppStartReader");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    if (appStartReader.length() > 0) {
                                        // Unlike handleScanResult, this start request uses the
                                        // stored hexcode or the mobile number, and never
                                        // orderReferenceHexcode.
                                        if (hexcode != null && hexcode.length() > 0) {
                                            //make request to start the wash
                                            String finalUrl = "https://" + siteUrl + "/api/mobile.php?resource=startreader&hexcode=" + hexcode + "&device=" + appStartReader;
                                            new AsyncStartReaderRequest().execute(finalUrl);
                                        } else {
                                            //make request to start the wash
                                            String finalUrl = "https://" + siteUrl + "/api/mobile.php?resource=startreader&mobile=" + mobileNr + "&device=" + appStartReader;
                                            new AsyncStartReaderRequest().execute(finalUrl);
                                        }
                                    }

                                }
                            });

                            android.app.AlertDialog diag = alertDialogBuilder.create();
                            diag.show();
                        } else {
                            // The regular flow repeats the receipt-or-QR decision from the
                            // positive button for aclgroup "1", using the same four conditions.
                            if (subscription != null && !subscription.equals("0") && !qrScanForUhfCustomersEnabled && (orderReferenceHexcode == null || orderReferenceHexcode.length() <= 0)) {
                                Intent intent = new Intent(WashPrograms.this, WashReceipt.class);
                                String[] tmpProducts = new String[20];

                                WashProgram currentWashProgram = washPrograms.get(selectedProgram);
                                tmpProducts[0] = currentWashProgram.getName();
                                intent.putExtra("products", tmpProducts);
                                intent.putExtra("statisticalEvent", statisticalEventID);
                                startActivity(intent);
                            } else {
                                // qrQuestion can be captured directly here: the anonymous
                                // listeners below do not read it, because setMessage uses it
                                // before they exist.
                                android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(WashPrograms.this);
                                alertDialogBuilder.setMessage(qrQuestion);
                                alertDialogBuilder.setCancelable(false);
                                alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        boolean internetIsOn = new TestInternetConnection().isConnected(WashPrograms.this);
                                        if (internetIsOn) {
                                            String finalUrl = "https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + Uri.encode(prefs.getString("number", "")) + "&message=Ska_skanna_QR-kod";
                                            new AsyncSimpleLoggingRequest().execute(finalUrl);
                                        }

                                        Intent intent = new Intent(WashPrograms.this, ScanQRCode.class);
                                        activityResultLauncher.launch(intent);
                                    }
                                });
                                alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Same LPR rule as in the flow for aclgroup "1": only with
                                        // LPR on and no order reference asked; otherwise back to
                                        // MainActivity.
                                        if (lpr && !shouldAskForOrderReference) {

                                            if (hexcode.length() <= 0) {

                                                String lprQuestion = "";

                                                try {
                                                    if (data.has("LPR_Question"))
                                                        lprQuestion = data.getString("LPR_Question");
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }

                                                // The LPR question text comes from LPR_Question in
                                                // the same updateevent response, and is "" when the
                                                // key is absent.
                                                android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(WashPrograms.this);
                                                alertDialogBuilder.setMessage(lprQuestion);
                                                alertDialogBuilder.setCancelable(false);
                                                alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        String extendedUrl = "", extendedText = "";
                                                        try {
                                                            if (data.has("ExtendedText"))
                                                                extendedText = data.getString("ExtendedText");
                                                            if (data.has("ExtendedURL"))
                                                                extendedUrl = data.getString("ExtendedURL");
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                        }
                                                        Intent intent = new Intent(WashPrograms.this, DisplayUrl.class);
                                                        intent.putExtra("title", extendedText);
                                                        intent.putExtra("url", extendedUrl);
                                                        startActivity(intent);
                                                    }
                                                });
                                                alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent intent = new Intent(WashPrograms.this, MainActivity.class);
                                                        startActivity(intent);
                                                    }
                                                });

                                                android.app.AlertDialog diag = alertDialogBuilder.create();
                                                diag.show();
                                            } else {
                                                Intent intent = new Intent(WashPrograms.this, WashReceipt.class);
                                                String[] tmpProducts = new String[20];

                                                WashProgram currentWashProgram = washPrograms.get(selectedProgram);
                                                tmpProducts[0] = currentWashProgram.getName();
                                                intent.putExtra("products", tmpProducts);
                                                intent.putExtra("statisticalEvent", statisticalEventID);
                                                startActivity(intent);
                                            }

                                        } else {
                                            Intent intent = new Intent(WashPrograms.this, MainActivity.class);
                                            startActivity(intent);
                                        }
                                    }
                                });

                                android.app.AlertDialog diag = alertDialogBuilder.create();
                                diag.show();
                            }
                        }
                    }
                } else {
                    // Reached when the server returned a non-empty "error"; the error text itself
                    // is not shown.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WashPrograms.this);
                    alertDialogBuilder.setTitle(getString(R.string.technicalDifficulties));
                    alertDialogBuilder.setMessage(getString(R.string.updateEventFailed));
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(WashPrograms.this, MainActivity.class);
                            startActivity(intent);
                        }
                    });

                    AlertDialog diag = alertDialogBuilder.create();
                    diag.show();
                }
            } else {
                // A null result means the request, the read or the JSON parse failed. The
                // noResponse dialog sends the user back to MainActivity.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WashPrograms.this);
                alertDialogBuilder.setTitle(getString(R.string.technicalDifficulties));
                alertDialogBuilder.setMessage(getString(R.string.noResponse));
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(WashPrograms.this, MainActivity.class);
                        startActivity(intent);
                    }
                });

                AlertDialog diag = alertDialogBuilder.create();
                diag.show();
            }
        }

        /**
         * Fetches and parses the updateevent reply in the same way as
         * AsyncStartReaderRequest.doInBackground; every failure yields null.
         */
        @Override
        protected JSONObject doInBackground(String... urlData) {
            if (urlData[0] == null || urlData[0].length() < 1)
                return null;

            URL url = null;
            JSONObject result = null;
            try {
                url = new URL(urlData[0]);
                URLConnection connection = url.openConnection();
                InputStream in = new BufferedInputStream(connection.getInputStream());
                InputStreamToString ISTR = new InputStreamToString();
                String json = "";
                try {
                    json = ISTR.convertStreamToString(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                if (json == null)
                    return null;

                // try parse the string to a JSON object
                try {
                    result = new JSONObject(json);
                } catch (JSONException e) {
                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Fetches the program list. onPostExecute stores the screen-wide flags and order reference
     * data, builds WashProgram items, and installs the list click handler that starts the
     * updateevent flow.
     */
    private class AsyncWashProgramsRequest extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPostExecute(final JSONObject data) {
            super.onPostExecute(data);

            if (data != null) {

                // Null rather than "" here, so the fallback dialog at the end shows only when the
                // server sent both Title and Message.
                String title = null, message = null;

                try {
                    if (data.has("Title"))
                        title = data.getString("Title");

                    if (data.has("Message"))
                        message = data.getString("Message");

                    if(data.has("Abm"))
                        isAbm = data.getBoolean("Abm");

                    // Each AppWashPrograms flag is an int in the JSON; only 1 gives true, so 0 or
                    // 2 both give false. A missing key keeps the earlier value, which starts as
                    // false.
                    if (data.has("AppWashProgramsOrderRef"))
                        shouldAskForOrderReference = data.getInt("AppWashProgramsOrderRef") == 1;

                    if (data.has("AppWashProgramsRedirectAfter"))
                        redirectAfter = data.getInt("AppWashProgramsRedirectAfter") == 1;

                    if (data.has("AppWashProgramsShowDiscount"))
                        showDiscount = data.getInt("AppWashProgramsShowDiscount") == 1;

                    if (data.has("AppWashProgramsShowPrice"))
                        showPrice = data.getInt("AppWashProgramsShowPrice") == 1;

                    if (data.has("AppWashProgramsStartDirectly"))
                        startDirectly = data.getInt("AppWashProgramsStartDirectly") == 1;

                    if (data.has("OrderRefTitle"))
                        orderReferenceTitle = data.getString("OrderRefTitle");

                    if (data.has("OrderRefMessage"))
                        orderReferenceMessage = data.getString("OrderRefMessage");

                    if (data.has("OrderRefChooseDepartment"))
                        orderReferenceChooseDepartment = data.getString("OrderRefChooseDepartment");

                    // OrderReferenceOptions must be a JSON array of objects with CustomerName and
                    // Hexcode; the order reference dialog reads both keys.
                    if (data.has("OrderReferenceOptions"))
                        orderReferenceOptions = data.getJSONArray("OrderReferenceOptions");

                    // Every product needs Name, FullPrice, DiscountedPrice, EventID, Washoptions
                    // and Description. A missing key throws into the outer catch, which ends
                    // parsing, but programs already added stay in the list.
                    if (data.has("products")) {
                        JSONArray products = data.getJSONArray("products");

                        if (products.length() > 0) {
                            for (int i = 0; i < products.length(); i++) {
                                JSONObject currentProduct = products.getJSONObject(i);
                                // Prices are read as double and turned into float through their
                                // string form, for example 129.5 becomes "129.5" and then 129.5f.
                                WashProgram current = new WashProgram(
                                        currentProduct.getString("Name"),
                                        Float.parseFloat(currentProduct.getDouble("FullPrice") + ""),
                                        Float.parseFloat(currentProduct.getDouble("DiscountedPrice") + ""),
                                        "",
                                        currentProduct.getInt("EventID"),
                                        currentProduct.getInt("Washoptions"),
                                        subscription,
                                        isAbm,
                                        showDiscount,
                                        showPrice,
                                        currentProduct.getString("Description"));
                                washPrograms.add(current);
                            }
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // With no parsed programs, no click listener is installed, and only the server's
                // Title/Message dialog can appear.
                if (washPrograms.size() > 0) {

                    // The adapter gets the same list object that click handlers later index into,
                    // so positions and indices match.
                    adpt.setItemList(washPrograms);
                    adpt.notifyDataSetChanged();

                    lvWashPrograms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Stored before any branch, so handlers that run later, after the
                            // async reply, can find the tapped program.
                            selectedProgram = i;

                            // An empty stored number means the user is not logged in, and the
                            // login/create-account dialog is shown instead of any request.
                            if (mobileNr.length() > 0) {

                                Log.d("should ask", shouldAskForOrderReference ? "yes": "no");
                                // When order references are required, the user picks one in a
                                // custom dialog before updateevent is sent.
                                if(shouldAskForOrderReference) {
                                    final Dialog dialog = new Dialog(WashPrograms.this);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.order_reference_dialog);
                                    dialog.setCancelable(true);

                                    Window window = dialog.getWindow();
                                    // The transparent drawable is replaced by the rounded white
                                    // resource on the next line; the dialog shows that resource as
                                    // its background.
                                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    window.setBackgroundDrawableResource(R.drawable.roundedcorners_white);

                                    Button btn = dialog.findViewById(R.id.OrderReferenceDialogButton);
                                    TextView dialogTitle = dialog.findViewById(R.id.OrderReferenceDialogTitle);
                                    dialogTitle.setText(orderReferenceTitle);
                                    TextView dialogMessage = dialog.findViewById(R.id.OrderReferenceDialogMessage);
                                    dialogMessage.setText(orderReferenceMessage);

                                    Spinner spin = dialog.findViewById(R.id.OrderReferenceDialogSpinner);

                                    // A new adapter is built each time the dialog opens and filled
                                    // with each option's CustomerName in array order. An option
                                    // that fails to read is skipped with a printed stack trace.
                                    spinAdpt = new ArrayAdapter<>(WashPrograms.this, R.layout.spinner_item);
                                    spinAdpt.setDropDownViewResource(R.layout.spinner_dropdown_item);

                                    spin.setAdapter(spinAdpt);

                                    for(int j = 0; j < orderReferenceOptions.length(); j++) {
                                        try {
                                            JSONObject currentOrderRef = orderReferenceOptions.getJSONObject(j);
                                            spinAdpt.add(currentOrderRef.getString("CustomerName"));
                                        }
                                        catch(Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    // Spinner also reports its initial selection, so the first
                                    // option's Hexcode is usually stored even if the user never
                                    // touches the spinner.
                                    spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                            try {
                                                JSONObject orderRef = orderReferenceOptions.getJSONObject(i);
                                                orderReferenceHexcode = orderRef.getString("Hexcode");
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> adapterView) {
                                            // Clearing to "" makes the button handler below skip
                                            // the request.
                                            orderReferenceHexcode = "";
                                        }
                                    });

                                    // The button always closes the dialog, but the updateevent
                                    // request goes out only when a Hexcode was chosen.
                                    btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                            Log.d("hexcode", String.valueOf(orderReferenceHexcode));
                                            if (orderReferenceHexcode != null && orderReferenceHexcode.length() > 0) {
                                                WashProgram current = washPrograms.get(selectedProgram);

                                                // The event ID of the tapped program ties the update
                                                // to that program, and the chosen hexcode is
                                                // appended as its own parameter.
                                                String finalUrl = "https://" + siteUrl + "/api/mobile.php?resource=updateevent&mobile=" + mobileNr + "&event=" + current.getEventID() + "&json=true";

                                                if (orderReferenceHexcode != null && orderReferenceHexcode.length() > 0) {
                                                    finalUrl += "&hexcode=" + orderReferenceHexcode;
                                                }

                                                boolean internetIsOn = new TestInternetConnection().isConnected(WashPrograms.this);
                                                if (internetIsOn) {
                                                    new AsyncDefaultEventRequest().execute(finalUrl);
                                                } else {
                                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WashPrograms.this);
                                                    alertDialogBuilder.setTitle(getString(R.string.internetAccessRequiredForTask));
                                                    alertDialogBuilder.setMessage(getString(R.string.returningStart));
                                                    alertDialogBuilder.setCancelable(false);
                                                    alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            Intent intent = new Intent(WashPrograms.this, MainActivity.class);
                                                            startActivity(intent);
                                                        }
                                                    });

                                                    AlertDialog diag = alertDialogBuilder.create();
                                                    diag.show();
                                                }
                                            }
                                        }
                                    });

                                    dialog.show();
                                }
                                else {
                                    // Position i is the same value just stored in selectedProgram.
                                    WashProgram current = washPrograms.get(i);

                                    // Without the order reference dialog, the updateevent request
                                    // is sent at once. An orderReferenceHexcode from an earlier
                                    // selection on this screen is still appended.
                                    String finalUrl = "https://" + siteUrl + "/api/mobile.php?resource=updateevent&mobile=" + mobileNr + "&event=" + current.getEventID() + "&json=true";

                                    if (orderReferenceHexcode != null && orderReferenceHexcode.length() > 0) {
                                        finalUrl += "&hexcode=" + orderReferenceHexcode;
                                    }

                                    boolean internetIsOn = new TestInternetConnection().isConnected(WashPrograms.this);
                                    if (internetIsOn) {
                                        new AsyncDefaultEventRequest().execute(finalUrl);
                                    } else {
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WashPrograms.this);
                                        alertDialogBuilder.setTitle(getString(R.string.internetAccessRequiredForTask));
                                        alertDialogBuilder.setMessage(getString(R.string.returningStart));
                                        alertDialogBuilder.setCancelable(false);
                                        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent intent = new Intent(WashPrograms.this, MainActivity.class);
                                                startActivity(intent);
                                            }
                                        });

                                        AlertDialog diag = alertDialogBuilder.create();
                                        diag.show();
                                    }
                                }
                            } else {
                                // Both main buttons open the stored LoginUrl path on the site in
                                // DisplayUrl; only the screen title differs. Cancel just closes
                                // the dialog.
                                android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(WashPrograms.this);
                                alertDialogBuilder.setTitle(getString(R.string.not_logged_in));
                                alertDialogBuilder.setCancelable(false);
                                alertDialogBuilder.setPositiveButton(getString(R.string.create_account), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String loginUrl = prefs.getString("LoginUrl", "");
                                        Intent intent = new Intent(WashPrograms.this, DisplayUrl.class);
                                        intent.putExtra("url", "https://" + siteUrl + loginUrl);
                                        intent.putExtra("title", getString(R.string.create_account));
                                        startActivity(intent);
                                    }
                                });
                                alertDialogBuilder.setNegativeButton(getString(R.string.login), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String loginUrl = prefs.getString("LoginUrl", "");
                                        Intent intent = new Intent(WashPrograms.this, DisplayUrl.class);
                                        intent.putExtra("url", "https://" + siteUrl + loginUrl);
                                        intent.putExtra("title", getString(R.string.login));
                                        startActivity(intent);
                                    }
                                });

                                alertDialogBuilder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                                android.app.AlertDialog diag = alertDialogBuilder.create();
                                diag.show();
                            }
                        }
                    });
                } else {
                    // The length checks are always true once the strings are non-null, so the
                    // dialog shows whenever both keys were present, even with empty text.
                    if (title != null && title.length() >= 0 && message != null && message.length() >= 0) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WashPrograms.this);
                        alertDialogBuilder.setTitle(title);
                        alertDialogBuilder.setMessage(message);
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(WashPrograms.this, MainActivity.class);
                                startActivity(intent);
                            }
                        });

                        AlertDialog diag = alertDialogBuilder.create();
                        diag.show();
                    }
                }
            }
        }

        /**
         * Same fetch-and-parse pattern as the other tasks. A null return leads onPostExecute to do
         * nothing, leaving the list empty.
         */
        @Override
        protected JSONObject doInBackground(String... urlData) {
            if (urlData[0] == null || urlData[0].length() < 1)
                return null;

            URL url = null;
            JSONObject result = null;
            try {
                url = new URL(urlData[0]);
                URLConnection connection = url.openConnection();
                InputStream in = new BufferedInputStream(connection.getInputStream());
                InputStreamToString ISTR = new InputStreamToString();
                String json = "";
                try {
                    json = ISTR.convertStreamToString(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                if (json == null)
                    return null;

                // try parse the string to a JSON object
                try {
                    result = new JSONObject(json);
                } catch (JSONException e) {
                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
    }
}
