/*
 * Checks the result of a mobile payment and reports it to the user, then returns to MainActivity.
 * The order is identified by an order ID that was stored in preferences less than five minutes
 * earlier. onCreate styles the action bar and reads the phone number and order ID. If both are
 * usable and the device is online, it shows a progress dialog and, after five seconds, starts
 * AsyncJsonRequest. While the server answers with UncertainStatus 1, onPostExecute schedules
 * another request five seconds later, up to maxTries more times. These repeated requests share the
 * fields tries, phoneNumber, ticketOrderID and the progress dialog. The last answer decides the
 * dialog shown: the server's title and message, a balance summary, or an error.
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
import android.os.Handler;
import android.text.Html;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.classes.InputStreamToString;
import com.selnevo.solakuten.activities.classes.TestInternetConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt extends AppCompatActivity {

    private String filename = null;
    private SharedPreferences prefs;
    /**
     * URL-encoded when read in onCreate and appended to every polling request as it is.
     */
    private String phoneNumber = null;
    /**
     * Counts the repeat requests made after an uncertain answer. It is reset in onResume and
     * raised each time a repeat is scheduled.
     */
    private int tries;
    /**
     * Stays null unless a stored order ID is fresh enough. A null here sends the user straight
     * back to MainActivity.
     */
    private String ticketOrderID;
    /**
     * With tries starting at 0, up to four repeats follow the first request, so at most five
     * requests are sent in all.
     */
    private int maxTries = 4;
    /**
     * A field rather than task state, because it is shown in onCreate but dismissed by whichever
     * request's onPostExecute ends the polling.
     */
    private androidx.appcompat.app.AlertDialog selnevoProgressDialog;

    /**
     * super is not called, so back always opens a new MainActivity instead of finishing this
     * screen by default.
     */
    @Override
    public void onBackPressed() {
        // return to MainActivity
        Intent intent = new Intent(Receipt.this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_menu_list);

        // initialize the preferences variable
        filename = getString(R.string.packageName) + ".save";
        prefs = getSharedPreferences(filename, Context.MODE_PRIVATE);
        String appTopBarColor = prefs.getString("AppTopBarColor", "");
        ActionBar actionBar = getSupportActionBar();
        String appHeadlineColor = prefs.getString("AppTextColor", "");

        if (actionBar != null) {
            if (appTopBarColor.length() > 0) {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(appTopBarColor)));
            }
            if (appHeadlineColor.length() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    actionBar.setTitle(Html.fromHtml("<font color=" + appHeadlineColor + ">" +
                                    getString(R.string.tvAppHeadlineStart) + "</font>",
                            Html.FROM_HTML_MODE_LEGACY));
                } else {
                    actionBar.setTitle(Html.fromHtml("<font color=" + appHeadlineColor + ">" +
                            getString(R.string.tvAppHeadlineStart) + "</font>"));
                }
            } else {
                actionBar.setTitle(getString(R.string.tvAppHeadlineStart));
            }
        } else {
            setTitle(getString(R.string.tvAppHeadlineStart));
        }

        phoneNumber = Uri.encode(prefs.getString("number", ""));
        String tempTicketOrderID = prefs.getString("TicketOrderID", "");
        // The default "0" makes a missing timestamp parse to 0. That is always older than the
        // cutoff, so the order ID is then ignored.
        String tempTicketOrderIDDate = prefs.getString("TicketOrderIDDate", "0");

        // use the stored ticketOrderID only if it was stored less than 5 minutes ago
        if (tempTicketOrderID.length() > 0 && tempTicketOrderIDDate.length() > 0) {
            // Example: with the ID stored at 1,000,000 ms and the time now 1,200,000 ms, the
            // cutoff is 900,000 and the ID is used. At 1,400,000 ms the cutoff is 1,100,000, so
            // the ID is too old and ticketOrderID stays null.
            long longNow = Long.parseLong(tempTicketOrderIDDate);
            long longNow5MinutesAgo = Calendar.getInstance().getTimeInMillis() - 5 * 60 * 1000;

            if (longNow >= longNow5MinutesAgo) {
                ticketOrderID = tempTicketOrderID;
            }
        }

        // mobile number and TicketOrderID need to be set to check the payment
        if (phoneNumber.length() > 0 && ticketOrderID != null && ticketOrderID.length() > 0) {
            // wait before sending off the JSON call to check the payment
            boolean isConnected = new TestInternetConnection().isConnected(Receipt.this);
            // Connectivity is checked only before the first request; the repeat requests do not
            // check it again.
            if (isConnected) {
                // show a progress dialog while the payment is checked
                selnevoProgressDialog = new androidx.appcompat.app.AlertDialog.Builder(Receipt.this)
                        .setTitle(getString(R.string.receipt_checking_payment))
                        .setView(R.layout.selnevo_progress_dialog)
                        .create();
                // Non-cancelable, so the dialog stays on screen through the initial wait and every
                // repeat until a final answer dismisses it.
                selnevoProgressDialog.setCancelable(false);
                selnevoProgressDialog.show();

                // wait some time before executing the code
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        String siteUrl = prefs.getString("site", "");
                        if (siteUrl.length() <= 0) {
                            siteUrl = getResources().getString(R.string.siteUrl);
                        }
                        // The payment option is fixed to Swish. The phone number was URL-encoded
                        // when read; the order ID is appended as it is.
                        new AsyncJsonRequest().execute("https://" + siteUrl + "/api/mobile.php?resource=checkmobilepayment&mobile=" +
                                phoneNumber + "&paymentoption=Swish&dynamic=true&ticketorderid=" + ticketOrderID);
                    }
                }, 5000);
            } else {
                // no Internet connection, inform user and return to MainActivity
                android.app.AlertDialog.Builder notifyAlertDialogBuilder =
                        new android.app.AlertDialog.Builder(Receipt.this);
                // The only button leads to MainActivity, so this dialog is the sole exit from this
                // branch.
                notifyAlertDialogBuilder.setTitle(getString(R.string.internetAccessRequiredForTask));
                notifyAlertDialogBuilder.setMessage(getString(R.string.closingApplication));
                notifyAlertDialogBuilder.setCancelable(false);
                notifyAlertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // return to MainActivity
                        Intent intent = new Intent(Receipt.this, MainActivity.class);
                        startActivity(intent);
                    }
                });

                android.app.AlertDialog notifyAlertDialog = notifyAlertDialogBuilder.create();
                notifyAlertDialog.show();
            }
        } else {
            // Without a phone number or a fresh order ID there is nothing to check, so the screen
            // opens MainActivity at once without showing anything.
            Intent intent = new Intent(Receipt.this, MainActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate and well before the first request fires five seconds later,
        // so counting starts at 0. A later resume during polling sets the counter back to 0 again.
        tries = 0;
    }

    private class AsyncJsonRequest extends AsyncTask<String, Void, JSONObject> {

        /**
         * Runs on a worker thread. On a parse, stream, URL or I/O failure it opens MainActivity
         * and returns null. onPostExecute does nothing with a null result.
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
                            jsonObject = new JSONObject(jsonText);
                        } catch (JSONException e) {
                            Log.e("JSON Parser", "Error parsing data " + e.toString());

                            Intent intent = new Intent(Receipt.this, MainActivity.class);
                            startActivity(intent);
                        }
                        // After a parse failure this still returns, but jsonObject is null, so
                        // onPostExecute skips all processing.
                        return jsonObject;
                    } catch (Exception e) {
                        e.printStackTrace();

                        Intent intent = new Intent(Receipt.this, MainActivity.class);
                        startActivity(intent);
                    }
                } catch (MalformedURLException me) {
                    me.printStackTrace();

                    Intent intent = new Intent(Receipt.this, MainActivity.class);
                    startActivity(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();

                    Intent intent = new Intent(Receipt.this, MainActivity.class);
                    startActivity(intent);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final JSONObject data) {
            super.onPostExecute(data);
            // A screen destroyed meanwhile, e.g. by a rotation, has lost its windows: nothing is left to show.
            if (isDestroyed()) return;

            if (data != null) {
                String error = null;
                String supplier = null;
                String message = null;
                String title = null;
                String newTotal = null;
                String amount = null;
                // 0 is the default, so an answer without "UncertainStatus" is treated as final.
                int uncertainStatus = 0;

                try {
                    // Each key is optional; has() is checked before each read, so a missing key
                    // leaves its value null instead of throwing.
                    error = (data.has("error")) ? data.getString("error") : null;
                    supplier = (data.has("Supplier")) ? data.getString("Supplier") : null;
                    newTotal = (data.has("NewTotal")) ? data.getString("NewTotal") : null;
                    amount = (data.has("Amount")) ? data.getString("Amount") : null;
                    title = (data.has("Title")) ? data.getString("Title") : null;
                    message = (data.has("Message")) ? data.getString("Message") : null;
                    // UncertainStatus is read last, and getInt throws if the value is not numeric.
                    // In that case the catch opens MainActivity, uncertainStatus stays 0, and the
                    // code below continues with the values already read.
                    uncertainStatus = (data.has("UncertainStatus")) ? data.getInt("UncertainStatus") : 0;
                } catch (JSONException e) {
                    e.printStackTrace();

                    Intent intent = new Intent(Receipt.this, MainActivity.class);
                    startActivity(intent);
                }

                // Trace: the first uncertain answer makes tries 1, and the fourth makes it 4. At
                // the fifth uncertain answer 4 < 4 fails, so the code falls through and shows
                // whatever result the fields hold.
                if (uncertainStatus == 1 && tries < maxTries) {
                    tries++;
                    // onPostExecute runs on the main thread, so this Handler also posts back
                    // there. Each repeat builds the same URL from the stored site, phone number
                    // and order ID.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            String siteUrl = prefs.getString("site", "");
                            if (siteUrl.length() <= 0) {
                                siteUrl = getResources().getString(R.string.siteUrl);
                            }
                            new AsyncJsonRequest().execute("https://" + siteUrl + "/api/mobile.php?resource=checkmobilepayment&mobile=" +
                                    phoneNumber + "&paymentoption=Swish&dynamic=true&ticketorderid=" + ticketOrderID);
                        }
                    }, 5000);
                } else {

                    // Dismissed only on a final answer, so the dialog stays on screen through all
                    // the repeats.
                    selnevoProgressDialog.dismiss();

                    // show "Title" and "Message" if both exist
                    if (title != null && title.length() > 0 && message != null && message.length() > 0) {

                        android.app.AlertDialog.Builder notifyAlertDialogBuilder =
                                new android.app.AlertDialog.Builder(Receipt.this);
                        notifyAlertDialogBuilder.setTitle(title);
                        notifyAlertDialogBuilder.setMessage(message);
                        notifyAlertDialogBuilder.setCancelable(false);
                        notifyAlertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // return to MainActivity
                                Intent intent = new Intent(Receipt.this, MainActivity.class);
                                startActivity(intent);
                            }
                        });

                        android.app.AlertDialog notifyAlertDialog = notifyAlertDialogBuilder.create();
                        notifyAlertDialog.show();
                    } else if (supplier != null && supplier.length() > 0 && newTotal != null && newTotal.length() > 0 &&
                            amount != null && amount.length() > 0) {

                        android.app.AlertDialog.Builder notifyAlertDialogBuilder =
                                new android.app.AlertDialog.Builder(Receipt.this);
                        // A plain string comparison. With NewTotal "150" and Amount "50", the
                        // message names both the amount added and the new total. With "50" and
                        // "50", it names only the amount. "50" and "50.00" count as different.
                        if (!newTotal.equals(amount))
                            notifyAlertDialogBuilder.setMessage(getString(R.string.balanceIncreasePart1) + " " +
                                    supplier + " " + getString(R.string.balanceIncreasePart2) + " " + amount + " " +
                                    getString(R.string.currency) + getString(R.string.balanceIncreasePart3) + " " + newTotal + " " +
                                    getString(R.string.currency) + ".");
                        else
                            notifyAlertDialogBuilder.setMessage(getString(R.string.balanceIncreasePart1) + " " +
                                    supplier + " " + getString(R.string.balanceIncreasePart4) + " " + amount + " " +
                                    getString(R.string.currency) + ".");
                        notifyAlertDialogBuilder.setCancelable(false);
                        notifyAlertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // return to MainActivity
                                Intent intent = new Intent(Receipt.this, MainActivity.class);
                                startActivity(intent);
                            }
                        });

                        android.app.AlertDialog notifyAlertDialog = notifyAlertDialogBuilder.create();
                        notifyAlertDialog.show();
                    } else if (title != null && title.length() > 0 && message != null && message.length() > 0) {

                        android.app.AlertDialog.Builder notifyAlertDialogBuilder =
                                new android.app.AlertDialog.Builder(Receipt.this);
                        notifyAlertDialogBuilder.setTitle(title);
                        notifyAlertDialogBuilder.setMessage(message);
                        notifyAlertDialogBuilder.setCancelable(false);
                        notifyAlertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // return to MainActivity
                                Intent intent = new Intent(Receipt.this, MainActivity.class);
                                startActivity(intent);
                            }
                        });

                        android.app.AlertDialog notifyAlertDialog = notifyAlertDialogBuilder.create();
                        notifyAlertDialog.show();
                    } else {

                        // Reached when neither a complete title and message nor a complete set of
                        // balance fields arrived. The server's "error" text, possibly null,
                        // becomes the message.
                        android.app.AlertDialog.Builder notifyAlertDialogBuilder =
                                new android.app.AlertDialog.Builder(Receipt.this);
                        notifyAlertDialogBuilder.setTitle(getString(R.string.unsuccessfulPurchase));
                        notifyAlertDialogBuilder.setMessage(error);
                        notifyAlertDialogBuilder.setCancelable(false);
                        notifyAlertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // return to MainActivity
                                Intent intent = new Intent(Receipt.this, MainActivity.class);
                                startActivity(intent);
                            }
                        });

                        android.app.AlertDialog notifyAlertDialog = notifyAlertDialogBuilder.create();
                        notifyAlertDialog.show();
                    }
                }
            }
        }

    }

}
