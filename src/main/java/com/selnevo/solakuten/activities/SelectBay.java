/*
 * Lists the rooms a server returns for the stored site and lets the user start one, follow its
 * status and finish it. onCreate fetches the room list with AsyncJsonRequest; a click on a free
 * room, after a confirm dialog, runs AsyncStartReaderRequest, which opens a status dialog and
 * schedules one AsyncUpdateRequest five minutes later. Each update re-schedules the next while
 * polling is allowed, and the Finish button runs AsyncFinishReader. All tasks are inner classes
 * sharing the activity fields: the chosen room, the timing and money strings, the growing status
 * row list and the keepAsking flag that decides whether a poll result is still used. Each task
 * throws away the current status dialog and builds a fresh one from the same shared adapter and
 * row list.
 */
package com.selnevo.solakuten.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.adapters.ReaderAdapter;
import com.selnevo.solakuten.activities.adapters.SelectBayStatusAdapter;
import com.selnevo.solakuten.activities.classes.InputStreamToString;
import com.selnevo.solakuten.activities.classes.Reader;
import com.selnevo.solakuten.activities.classes.SelectBayStatusItem;
import com.selnevo.solakuten.activities.classes.TestInternetConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All network work runs in the AsyncTask subclasses below, whose onPostExecute methods run on the
 * main thread and read and write the fields of this activity directly.
 */
public class SelectBay extends AppCompatActivity {

    /**
     * Rooms parsed from the latest list response; the same list object is handed to adpt, so a
     * click position indexes the same room here as on screen.
     */
    private List<Reader> lReader;
    /**
     * Status rows shown in the status dialog; replaced by an empty list when the user confirms a
     * start, then appended to by the start, finish and update tasks, so every poll adds one more
     * row.
     */
    private List<SelectBayStatusItem> list;
    private ListView lvReaders;
    /**
     * Created with an empty list so the ListView can be bound before the server answers.
     */
    private ReaderAdapter adpt;
    /**
     * Private preferences file named from the packageName string resource plus ".save"; holds the
     * site host, the number, LoginUrl and the optional color settings read below.
     */
    private SharedPreferences prefs;
    private String filename = null;
    /**
     * One adapter is shared by every status dialog the tasks build, so rebuilding the dialog keeps
     * the rows it already shows.
     */
    private SelectBayStatusAdapter selectBayStatusAdapter;
    /**
     * Set from a "Start" key in the start, finish or update responses, or from the local clock at
     * a successful start when still empty.
     */
    private String activatedTime;
    /**
     * Taken from the "Balance" key of the room list response and shown only in the start dialog
     * when not empty.
     */
    private String balanceAtStart;
    /**
     * endedTime, passedMinutes, price and newBalance are only overwritten when a later response
     * carries the matching key; nothing in this class clears them, so a value stays until then.
     */
    private String endedTime;
    private String passedMinutes;
    private String price;
    private String newBalance;
    /**
     * The single status dialog on screen; every task dismisses it before assigning a new one, so
     * at most one stays open.
     */
    private Dialog selectBayDialog;
    /**
     * The room last clicked in the list; start, finish and poll URLs are built from it when they
     * run, not when they are scheduled.
     */
    private Reader selectedReader;
    /**
     * Stored number, URI-encoded for use in query strings; an empty value sends a click to the
     * not-logged-in dialog instead of starting anything.
     */
    private String mobile;
    private String siteUrl;
    /**
     * While false, a finished poll drops its result and schedules no further poll; the Finish
     * click and an ended session clear it, a running session sets it again.
     */
    private boolean keepAsking;
    /**
     * Defaults to true; the room list response can turn status polling off by sending
     * "UpdateSelectBayDialog" with any value other than "1".
     */
    private boolean updateSelectBayDialog = true;
    private ListView lvStatus;

    /**
     * Opens the start screen without calling super, so the back press does not finish this
     * activity and it stays under the new one.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Order matters here: the layout must be set before findViewById, and siteUrl and mobile must
     * be filled before the room request URL is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sunbed_room_list);

        // The adapter starts empty; AsyncJsonRequest.onPostExecute later gives it the parsed rooms
        // and refreshes it.
        adpt = new ReaderAdapter(new ArrayList<Reader>(), this);
        lvReaders = (ListView)findViewById(R.id.lvReaders);
        lvReaders.setAdapter(adpt);

        lReader = new ArrayList<Reader>();
        selectBayStatusAdapter = new SelectBayStatusAdapter(new ArrayList<SelectBayStatusItem>(), this);
        list = new ArrayList<SelectBayStatusItem>();

        // Same file name rule as the other screens use for their saved settings, so all of them
        // read the same values.
        filename = getString(R.string.packageName) + ".save";
        prefs = getSharedPreferences(filename, MODE_PRIVATE);

        // An empty default means "keep the theme": each color is applied only when the stored
        // string is non-empty, and Color.parseColor throws IllegalArgumentException for a string
        // it cannot parse, such as one without a leading '#'.
        String AppTopBarColor = prefs.getString("AppTopBarColor", "");
        ActionBar actionBar = getSupportActionBar();
        String AppTextColor = prefs.getString("AppTextColor", "");

        if (null != actionBar) {
            if (AppTopBarColor.length() > 0) {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(AppTopBarColor)));
            }
            if (AppTextColor.length() > 0) {
                // Html.fromHtml with a flags argument exists from API 24; older devices use the
                // one-argument form. The font tag makes the title text take the AppTextColor
                // value.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    //API 24 and newer
                    actionBar.setTitle(Html.fromHtml("<font color=" + AppTextColor + ">"  + getString(R.string.tvAppHeadlineSunbedRoomList) + "</font>", Html.FROM_HTML_MODE_LEGACY));
                } else {
                    //older
                    actionBar.setTitle(Html.fromHtml("<font color=" + AppTextColor + ">"  + getString(R.string.tvAppHeadlineSunbedRoomList) + "</font>"));
                }
            }else {
                // With no stored text color the title is set as plain text.
                actionBar.setTitle(getString(R.string.tvAppHeadlineSunbedRoomList));
            }
        }else {
            // Without an action bar the title goes on the activity window instead.
            setTitle(getString(R.string.tvAppHeadlineSunbedRoomList));
        }

        // A stored "site" wins; an empty one falls back to the siteUrl string resource. The same
        // rule is repeated inside AsyncUpdateRequest.
        siteUrl = prefs.getString("site", "");
        if (siteUrl.length() <= 0) {
            siteUrl = getResources().getString(R.string.siteUrl);
        }

        // Uri.encode turns characters such as '+' into escapes, so a stored "+4612" reaches the
        // server as "%2B4612" rather than being read as a space.
        mobile = Uri.encode(prefs.getString("number", ""));

        // The room list is only requested when a connection is reported; otherwise a dialog that
        // cannot be cancelled sends the user back to the start screen.
        TestInternetConnection testInternetConnection = new TestInternetConnection();
        if (testInternetConnection.isConnected(this)) {
            Intent intent = getIntent();
            // An absent "readergroup" extra reads as 0, which means "no group": the request then
            // omits the readergroup parameter.
            int readerGroup = intent.getIntExtra("readergroup", 0);
            if (readerGroup != 0) {
                // Both URLs ask for JSON; they differ only in the readergroup parameter.
                new AsyncJsonRequest().execute("https://" + siteUrl + "/api/solapp.php?resource=rooms&json=true&readergroup=" + readerGroup + "&mobile=" + mobile + "&ordergen=1&startorstopdevice=2");
            }else {
                new AsyncJsonRequest().execute("https://" + siteUrl + "/api/solapp.php?resource=rooms&json=true&mobile=" + mobile + "&ordergen=1&startorstopdevice=2");
            }
        }else {
            // The list stays empty in this case; the only way on is the OK button, because the
            // dialog cannot be cancelled.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.internetAccessRequiredForTask));
            builder.setMessage(getString(R.string.returningStart));
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(SelectBay.this, MainActivity.class);
                    startActivity(intent);
                }
            });
            builder.create().show();
        }

        // Background color comes from a color resource, not from the stored preferences.
        RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.RelativeLayoutSunbedRoomList);
        relativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.appBackgroundcolor));

        // Polling is allowed from the start; the start task reads this flag when it decides
        // whether to schedule the first poll.
        keepAsking = true;
    }

    /**
     * Fetches the room list; doInBackground returns null for a null or empty URL, an I/O failure,
     * a null body or any exception while reading, and also for a body that is not a JSON object,
     * so onPostExecute then does nothing and the list stays empty.
     */
    private class AsyncJsonRequest extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            if (urls[0] == null) {
                return null;
            }

            if (urls[0].length() < 1) {
                return null;
            }

            try {
                URL url = new URL(urls[0]);
                URLConnection urlConnection = url.openConnection();
                // getInputStream performs the request; a connection or HTTP error surfaces here as
                // IOException and ends in the null return at the bottom.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                JSONObject jObj = null;
                try {
                    InputStreamToString inputStreamToString = new InputStreamToString();
                    // The conversion result is checked for null below before parsing.
                    String json = inputStreamToString.convertStreamToString(in);

                    // The stream is closed before parsing, since only the string is needed from
                    // here on.
                    in.close();

                    if (json==null) {
                        return null;
                    }

                    // try parse the string to a JSON object
                    try {
                        // A parse failure is only logged and leaves jObj null, which the method
                        // then returns.
                        jObj = new JSONObject(json);
                    } catch (JSONException e) {
                        Log.e("JSON Parser", "Error parsing data " + e.toString());
                    }
                }
                catch (Exception e){
                    // Any other exception while reading or closing yields null instead of a
                    // partial object.
                    e.printStackTrace();
                    return null;
                }
                return jObj;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the main thread with the parsed object. The three keys are read inside one try
         * in order Rooms, Balance, UpdateSelectBayDialog, so a JSONException on an earlier key,
         * for example "Rooms" not being an array, skips the later ones.
         */
        @Override
        protected void onPostExecute(final JSONObject result) {
            super.onPostExecute(result);
            if (result!=null) {
                JSONArray rooms = null;

                try {
                    if (result.has("Rooms")) {
                        rooms = result.getJSONArray("Rooms");
                    }
                    if (result.has("Balance")) {
                        balanceAtStart = result.getString("Balance");
                    }
                    if (result.has("UpdateSelectBayDialog")) {
                        // "1" turns polling on; any other string, such as "0", turns it off; an
                        // absent key leaves the current value, true on first load.
                        updateSelectBayDialog = result.getString("UpdateSelectBayDialog").equals("1");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (rooms != null) {
                    // An empty array leaves the adapter empty and sets no click listener, so
                    // nothing in the list can be selected.
                    if (rooms.length() > 0) {
                        // A fresh list replaces the old one, so positions restart at 0 for the new
                        // rooms.
                        lReader = new ArrayList<Reader>();

                        for (int i=0; i < rooms.length(); i++) {
                            try {
                                JSONObject jsonObject = rooms.getJSONObject(i);

                                // Only a "Blocked" value of exactly 1 becomes true; any other
                                // integer becomes false, and a missing or non-numeric value throws
                                // and skips the room.
                                Boolean blocked = (jsonObject.getInt("Blocked") == 1)  ? true : false;

                                // A room lacking Id, Name, Blocked or FinishReader throws
                                // JSONException and is left out; the rooms that follow still land
                                // at contiguous positions, matching what the adapter shows.
                                lReader.add(new Reader(jsonObject.getString("Id"), jsonObject.getString("Name"), blocked, jsonObject.getString("FinishReader")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        // The adapter receives lReader itself, which keeps list positions and
                        // lReader indexes in step for the click listener below.
                        adpt.setItemList(lReader);
                        adpt.notifyDataSetChanged();

                        // The listener is only attached once rooms exist, so clicks before the
                        // answer arrives do nothing.
                        lvReaders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Reader tmp = lReader.get(position);
                                // Stored in the field so the start, finish and poll tasks can
                                // build their URLs from the same room later.
                                selectedReader = tmp;

                                // An occupied room only shows a busy message; its OK button does
                                // nothing and the user stays on the list.
                                if (tmp.getOccupied()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(SelectBay.this);
                                    builder.setMessage(getString(R.string.equipmentBusy));
                                    builder.setCancelable(false);
                                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {}
                                    });
                                    builder.create().show();
                                }else {

                                    // An empty encoded number means no account is stored, which
                                    // leads to the login dialog in the else branch.
                                    if (mobile.length() > 0) {
                                        TestInternetConnection testInternetConnection = new TestInternetConnection();
                                        // The connection is checked again at click time, since it
                                        // may have dropped since the list was loaded.
                                        if (testInternetConnection.isConnected(SelectBay.this)) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SelectBay.this);
                                            builder.setTitle(getString(R.string.areYouAt) + " " + tmp.getName() + "?");
                                            builder.setMessage(getString(R.string.debitingStarts));
                                            builder.setCancelable(false);
                                            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // Clearing the rows here keeps rows from an earlier
                                                    // session out of the new status dialog; the start
                                                    // task appends its rows to this new list.
                                                    list = new ArrayList<SelectBayStatusItem>();
                                                    // The room id goes in the device parameter; the
                                                    // number is already encoded, the id is inserted as
                                                    // it stands.
                                                    new AsyncStartReaderRequest().execute("https://" + siteUrl + "/api/mobile.php?resource=startreader&mobile=" + mobile + "&device=" + tmp.getReaderID());
                                                }
                                            });
                                            // Answering No closes the question and leaves the list
                                            // as it was.
                                            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                            builder.create().show();
                                        } else {
                                            // Same offline dialog as in onCreate: its only button
                                            // leads back to the start screen.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SelectBay.this);
                                            builder.setTitle(getString(R.string.internetAccessRequiredForTask));
                                            builder.setMessage(getString(R.string.returningStart));
                                            builder.setCancelable(false);
                                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(SelectBay.this, MainActivity.class);
                                                    startActivity(intent);
                                                }
                                            });
                                            builder.create().show();
                                        }
                                    }else {
                                        // Not logged in: both the create-account and login buttons
                                        // open the same URL in DisplayUrl, differing only in the
                                        // title they pass.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SelectBay.this);
                                        builder.setTitle(getString(R.string.not_logged_in));
                                        builder.setCancelable(false);
                                        builder.setPositiveButton(getString(R.string.create_account), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // LoginUrl is appended straight after the host, so
                                                // it must begin with its own '/'; a value without
                                                // one would join onto the host name.
                                                String LoginUrl = prefs.getString("LoginUrl", "");
                                                Intent intent = new Intent(SelectBay.this, DisplayUrl.class);
                                                intent.putExtra("url", "https://" + siteUrl + LoginUrl);
                                                intent.putExtra("title", getString(R.string.create_account));
                                                startActivity(intent);
                                            }
                                        });
                                        builder.setNegativeButton(getString(R.string.login), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                String LoginUrl = prefs.getString("LoginUrl", "");
                                                Intent intent = new Intent(SelectBay.this, DisplayUrl.class);
                                                intent.putExtra("url", "https://" + siteUrl + LoginUrl);
                                                intent.putExtra("title", getString(R.string.login));
                                                startActivity(intent);
                                            }
                                        });
                                        // Cancel only closes the dialog.
                                        builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        builder.create().show();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Starts the chosen room. While the request runs a dialog that cannot be cancelled covers the
     * screen; on success it opens the status dialog with the room name, start time and starting
     * balance, shows only the Finish button and schedules the first status poll.
     */
    private class AsyncStartReaderRequest extends AsyncTask<String, Void, JSONObject> {

        /**
         * Each task instance owns its progress dialog, created in onPreExecute and dismissed in
         * onPostExecute.
         */
        private androidx.appcompat.app.AlertDialog selnevoProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built with the AndroidX AlertDialog builder using a layout as its content, and shown
            // before doInBackground starts.
            selnevoProgressDialog = new androidx.appcompat.app.AlertDialog.Builder(SelectBay.this).setTitle(getString(R.string.select_bay_start)).setView(R.layout.selnevo_progress_dialog).create();
            selnevoProgressDialog.setCancelable(false);
            selnevoProgressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            // Same request and parse rules as in AsyncJsonRequest: any failure returns null.
            if (urls[0] == null) {
                return null;
            }

            if (urls[0].length() < 1) {
                return null;
            }

            try {
                URL url = new URL(urls[0]);
                URLConnection urlConnection = url.openConnection();
                // The server decides the outcome of the start; this request is sent once and not
                // retried.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                JSONObject jObj = null;
                try {
                    InputStreamToString inputStreamToString = new InputStreamToString();
                    String json = inputStreamToString.convertStreamToString(in);

                    in.close();

                    if (json==null) {
                        return null;
                    }

                    // try parse the string to a JSON object
                    try {
                        // A body that is not a JSON object leaves jObj null, which onPostExecute
                        // treats like a failed request.
                        jObj = new JSONObject(json);
                    } catch (JSONException e) {
                        Log.e("JSON Parser", "Error parsing data " + e.toString());
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    return null;
                }
                return jObj;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            super.onPostExecute(result);
            // A screen destroyed meanwhile, e.g. by a rotation, has lost its windows: nothing is left to show.
            if (isDestroyed()) return;
            // The progress dialog is closed before anything else so that no result, failure
            // included, leaves it on screen.
            selnevoProgressDialog.dismiss();

            // A null result shows nothing more: the user is back on the room list without any
            // message.
            if (result != null) {

                // Defaults used when keys are missing: empty texts for the failure alert and no
                // success.
                String title = "";
                String message = "";
                boolean success = false;

                try {
                    title = result.has("Title") ? result.getString("Title") : "";
                    message = result.has("Message") ? result.getString("Message") : "";
                    if (result.has("Success")) {
                        int suc = result.getInt("Success");
                        // Only 1 counts as success; 0, any other number or a missing "Success" key
                        // gives the failure alert, with empty texts if Title and Message are also
                        // missing.
                        success = (suc == 0) ? false : ((suc == 1) ? true : false);
                    }
                    if (result.has("Start")) {
                        activatedTime = result.getString("Start");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (success) {

                    // The local clock is used only when no start time exists yet, so a value kept
                    // from an earlier start in this activity survives a response without "Start".
                    // With the clock at 14:05 the row reads "14:05".
                    if ((activatedTime == null) || (activatedTime.length() <= 0)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                        Date currentDateandTime = new Date();
                        activatedTime = sdf.format(currentDateandTime);
                    }

                    // An earlier status dialog is dismissed first so only one stays on screen.
                    if (selectBayDialog != null) {
                        selectBayDialog.dismiss();
                    }
                    selectBayDialog = new Dialog(SelectBay.this);
                    // A window feature has to be requested before setContentView, otherwise
                    // Android throws.
                    selectBayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    selectBayDialog.setContentView(R.layout.select_bay_dialog);
                    selectBayDialog.setCancelable(false);
                    // The views belong to the dialog's layout, so they are looked up on the
                    // dialog, not on the activity.
                    lvStatus = (ListView) selectBayDialog.findViewById(R.id.lvStatus);
                    lvStatus.setAdapter(selectBayStatusAdapter);

                    // The room name row has an empty value; the activation row pairs the
                    // bayActivated text with the start time.
                    list.add(new SelectBayStatusItem(selectedReader.getName(), ""));
                    list.add(new SelectBayStatusItem(getString(R.string.bayActivated),  activatedTime));

                    // The balance row appears only when the room list response carried a non-empty
                    // "Balance".
                    if ((balanceAtStart != null) && (balanceAtStart.length() > 0)) {
                        list.add(new SelectBayStatusItem(getString(R.string.select_bay_balance_at_start),  balanceAtStart + " " + getString(R.string.currency)));
                    }

                    // The adapter gets the same list object that later tasks append to.
                    selectBayStatusAdapter.setItemList(list);
                    selectBayStatusAdapter.notifyDataSetChanged();

                    final Button bOk = (Button) selectBayDialog.findViewById(R.id.bOk);
                    // During a running session only Finish is offered; OK appears in the dialog
                    // built once the finish response reports an end time.
                    bOk.setVisibility(View.GONE);
                    final Button bFinish = (Button) selectBayDialog.findViewById(R.id.bFinish);
                    // Clearing keepAsking makes a poll that is already scheduled still send its
                    // request but drop its result, as long as the flag stays false.
                    bFinish.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectBayDialog != null) {
                                selectBayDialog.dismiss();
                            }
                            keepAsking = false;
                            // A room with an empty FinishReader value just closes the dialog; no
                            // finish request is sent.
                            if (selectedReader.getFinishReader().length() > 0) {
                                // The finish request names both the finishing device and the
                                // starting one and asks for a JSON answer.
                                String str = "https://" + siteUrl + "/api/mobile.php?resource=finishreader&finishreader=" + selectedReader.getFinishReader() + "&mobile=" + mobile + "&startreader=" + selectedReader.getReaderID() + "&json=true";
                                new AsyncFinishReader().execute(str);
                            }
                        }
                    });

                    // The same optional color settings as the title bar; each is applied only when
                    // non-empty.
                    String AppButtonDisabledColor = prefs.getString("AppButtonDisabledColor", "");
                    String AppSpecialButtonColor = prefs.getString("AppSpecialButtonColor", "");
                    String AppSpecialButtonBorderColor = prefs.getString("AppSpecialButtonBorderColor", "");
                    String AppSpecialButtonClickColor = prefs.getString("AppSpecialButtonClickColor", "");
                    String AppTextColor = prefs.getString("AppTextColor", "");

                    // The casts require the button background to be a StateListDrawable whose
                    // first three children are GradientDrawables, taken in order as disabled,
                    // click and default state; a different drawable throws ClassCastException.
                    StateListDrawable background = (StateListDrawable)bOk.getBackground();

                    if (null != background) {
                        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) background.getConstantState();
                        Drawable[] children = drawableContainerState.getChildren();
                        GradientDrawable gradientDrawableDisabled = (GradientDrawable) children[0];
                        GradientDrawable gradientDrawableFocused = (GradientDrawable) children[1];
                        GradientDrawable gradientDrawableDefault = (GradientDrawable) children[2];

                        if (AppButtonDisabledColor.length() > 0) {
                            gradientDrawableDisabled.setColor(Color.parseColor(AppButtonDisabledColor));
                        }
                        if (AppSpecialButtonClickColor.length() > 0) {
                            gradientDrawableFocused.setColor(Color.parseColor(AppSpecialButtonClickColor));
                        }
                        if (AppSpecialButtonColor.length() > 0) {
                            gradientDrawableDefault.setColor(Color.parseColor(AppSpecialButtonColor));
                        }
                        if (AppSpecialButtonBorderColor.length() > 0) {
                            // A 1 pixel border of the same color is drawn on all three states.
                            gradientDrawableDisabled.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
                            gradientDrawableFocused.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
                            gradientDrawableDefault.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
                        }
                    }

                    // The Finish button is styled with exactly the same rules as OK.
                    StateListDrawable background2 = (StateListDrawable)bFinish.getBackground();

                    if (null != background2) {
                        DrawableContainer.DrawableContainerState drawableContainerState2 = (DrawableContainer.DrawableContainerState) background2.getConstantState();
                        Drawable[] children2 = drawableContainerState2.getChildren();
                        GradientDrawable gradientDrawableDisabled2 = (GradientDrawable) children2[0];
                        GradientDrawable gradientDrawableFocused2 = (GradientDrawable) children2[1];
                        GradientDrawable gradientDrawableDefault2 = (GradientDrawable) children2[2];

                        if (AppButtonDisabledColor.length() > 0) {
                            gradientDrawableDisabled2.setColor(Color.parseColor(AppButtonDisabledColor));
                        }
                        if (AppSpecialButtonClickColor.length() > 0) {
                            gradientDrawableFocused2.setColor(Color.parseColor(AppSpecialButtonClickColor));
                        }
                        if (AppSpecialButtonColor.length() > 0) {
                            gradientDrawableDefault2.setColor(Color.parseColor(AppSpecialButtonColor));
                        }
                        if (AppSpecialButtonBorderColor.length() > 0) {
                            gradientDrawableDisabled2.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
                            gradientDrawableFocused2.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
                            gradientDrawableDefault2.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
                        }
                    }

                    // Text color is applied to both buttons, visible or not.
                    if (AppTextColor.length() > 0) {
                        bOk.setTextColor(Color.parseColor(AppTextColor));
                        bFinish.setTextColor(Color.parseColor(AppTextColor));
                    }

                    // Shown only after all rows and styles are in place.
                    selectBayDialog.show();

                    Log.d("keep asking", keepAsking ? "yes" : "no");
                    Log.d("update select baydialog", updateSelectBayDialog ? "yes" : "no");

                    // Only this first poll is scheduled here; each AsyncUpdateRequest then
                    // schedules the next one itself. 300 * 1000 ms is 300000 ms, five minutes.
                    if ( keepAsking && updateSelectBayDialog ) {
                        // A Handler made without arguments uses the looper of the current thread,
                        // here the main thread, so the Runnable may start a new AsyncTask.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The URL is built when the delay has passed, from whatever room
                                // selectedReader holds at that moment.
                                String str = "https://" + siteUrl + "/api/mobile.php?resource=updatebaystatus&mobile=" + mobile + "&startreader=" + selectedReader.getReaderID() + "&finishreader=" + selectedReader.getFinishReader() + "&blocking=true";
                                new AsyncUpdateRequest().execute(str);
                            }
                        }, 300 * 1000);
                    }

                } else {

                    // Failure: the server's Title and Message are shown, and OK returns to the
                    // start screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SelectBay.this);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(SelectBay.this, MainActivity.class);
                            startActivity(intent);
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }

    /**
     * Finishes the running session. Besides JSON, doInBackground accepts a plain text reply
     * containing '~' and turns it into a JSON object with Title and Message; onPostExecute treats
     * any object that has both keys as a failure alert and every other object as status data for a
     * rebuilt dialog.
     */
    private class AsyncFinishReader extends AsyncTask<String, Void, JSONObject> {

        /**
         * Progress dialog for this one finish request, shown in onPreExecute and dismissed in
         * onPostExecute.
         */
        private androidx.appcompat.app.AlertDialog selnevoProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            selnevoProgressDialog = new androidx.appcompat.app.AlertDialog.Builder(SelectBay.this).setTitle(getString(R.string.select_bay_finishing)).setView(R.layout.selnevo_progress_dialog).create();
            selnevoProgressDialog.setCancelable(false);
            selnevoProgressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            // Same null, empty, I/O and parse handling as the other tasks: a failure returns null.
            if (urls[0] == null) {
                return null;
            }

            if (urls[0].length() < 1) {
                return null;
            }

            try {
                URL url = new URL(urls[0]);
                URLConnection urlConnection = url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                JSONObject jObj = null;
                try {
                    InputStreamToString inputStreamToString = new InputStreamToString();
                    String json = inputStreamToString.convertStreamToString(in);

                    in.close();

                    if (json==null) {
                        return null;
                    }

                    // A '~' in the body marks a plain text reply. "OK" is tested first, so a reply
                    // containing both "OK" and "NoHall" counts as finished; every reply that
                    // matches none of the words gets the same texts as the two controller codes.
                    if (json.contains("~")) {
                        if (json.contains("OK")) {
                            // Resource texts are spliced into JSON source without escaping, so
                            // they must not contain a double quote or backslash; otherwise the
                            // JSONException reaches the outer catch and the task returns null.
                            jObj = new JSONObject("{\"Title\":\"\",\"Message\":\"" + getString(R.string.select_bay_finished) + "\"}");
                        }else if (json.contains("NoHall")) {
                            jObj = new JSONObject("{\"Title\":\"\",\"Message\":\"" + getString(R.string.select_bay_already_finished) + "\"}");
                        }else if (json.contains("AVL_IngenKontaktMedCtrl") || json.contains("AVL_NO_IP_ADDRESS")) {
                            jObj = new JSONObject("{\"Title\":\"" + getString(R.string.connectionFailed) + "\",\"Message\":\"" + getString(R.string.select_bay_failed_finishing) + "\"}");
                        }else {
                            jObj = new JSONObject("{\"Title\":\"" + getString(R.string.connectionFailed) + "\",\"Message\":\"" + getString(R.string.select_bay_failed_finishing) + "\"}");
                        }
                    }else {
                        // try parse the string to a JSON object
                        try {
                            // A reply without '~' must be a JSON object; a parse failure leaves
                            // jObj null.
                            jObj = new JSONObject(json);
                        } catch (JSONException e) {
                            Log.e("JSON Parser", "Error parsing data " + e.toString());
                        }
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    return null;
                }
                return jObj;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            super.onPostExecute(result);
            // A screen destroyed meanwhile, e.g. by a rotation, has lost its windows: nothing is left to show.
            if (isDestroyed()) return;
            selnevoProgressDialog.dismiss();

            // A null result shows nothing beyond closing the progress dialog; the status dialog
            // was already dismissed by the Finish click.
            if (result != null) {

                String title = "";
                String message = "";
                // Success is the default; only a response that has both Title and Message is shown
                // as an alert.
                boolean success = true;

                try {
                    // Each key updates its field only when present, so values from the start
                    // response or from earlier polls stay when this response omits them.
                    if (result.has("Start")) {
                        activatedTime = result.getString("Start");
                    }
                    if (result.has("End")) {
                        endedTime = result.getString("End");
                    }
                    if (result.has("PassedMinutes")) {
                        passedMinutes = result.getString("PassedMinutes");
                    }
                    if (result.has("Price")) {
                        price = result.getString("Price");
                    }
                    if (result.has("NewBalance")) {
                        newBalance = result.getString("NewBalance");
                    }
                    // With only one of Title and Message the response still counts as success and
                    // the present text is ignored.
                    if (result.has("Title") && result.has("Message")) {
                        success = false;
                        title = result.has("Title") ? result.getString("Title") : "";
                        message = result.has("Message") ? result.getString("Message") : "";
                    }else {
                        success = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (success) {

                    // The running-session dialog is replaced by one titled with the wash text and
                    // the local date.
                    if (selectBayDialog != null) {
                        selectBayDialog.dismiss();
                    }
                    selectBayDialog = new Dialog(SelectBay.this);
                    selectBayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    selectBayDialog.setContentView(R.layout.select_bay_dialog);
                    selectBayDialog.setCancelable(false);

                    // Today's local date, for example "2024-03-05", not a date taken from the
                    // response.
                    String startDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                    TextView tvTitle = (TextView) selectBayDialog.findViewById(R.id.tvTitle);
                    tvTitle.setText(getString(R.string.select_bay_wash) + " " + startDate);

                    lvStatus = (ListView)selectBayDialog.findViewById(R.id.lvStatus);
                    lvStatus.setAdapter(selectBayStatusAdapter);

                    // An end time means the session is over: the end row plus the price and new
                    // balance rows, when present, are appended after the rows already in the list.
                    if ((endedTime != null) && (endedTime.length() > 0)) {
                        list.add(new SelectBayStatusItem(getString(R.string.washEnded),  endedTime));

                        if ((price != null) && (price.length() > 0)) {
                            list.add(new SelectBayStatusItem(getString(R.string.consumed),  price + " " + getString(R.string.currency)));
                        }
                        if ((newBalance != null) && (newBalance.length() > 0)) {
                            list.add(new SelectBayStatusItem(getString(R.string.newBalance),  newBalance + " " + getString(R.string.currency)));
                        }

                    }else if ((passedMinutes != null) && (passedMinutes.length() > 0)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                        Date currentDateandTime = new Date();

                        String dateTime = sdf.format(currentDateandTime);
                        if (passedMinutes.equalsIgnoreCase("1")) {
                            list.add(new SelectBayStatusItem("Status: " + passedMinutes + " " + getString(R.string.minute),  dateTime));
                        }else {
                            list.add(new SelectBayStatusItem("Status: " + passedMinutes + " " + getString(R.string.minutes),  dateTime));
                        }

                    }

                    // If neither end time nor minutes arrived, the list is shown unchanged.
                    selectBayStatusAdapter.setItemList(list);
                    selectBayStatusAdapter.notifyDataSetChanged();

                    final Button bOk = (Button) selectBayDialog.findViewById(R.id.bOk);
                    final Button bFinish = (Button) selectBayDialog.findViewById(R.id.bFinish);

                    // A finished session hides Finish and stops polling; OK then closes the dialog
                    // and opens the start screen.
                    if ((endedTime != null) && (endedTime.length() > 0)) {
                        bFinish.setVisibility(View.GONE);
                        keepAsking = false;

                        bOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (selectBayDialog != null) {
                                    selectBayDialog.dismiss();
                                }
                                Intent intent = new Intent(SelectBay.this, MainActivity.class);
                                startActivity(intent);
                            }
                        });

                    } else {

                        bOk.setVisibility(View.GONE);
                        keepAsking = true;

                        bFinish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (selectBayDialog != null) {
                                    selectBayDialog.dismiss();
                                }
                                if (selectedReader.getFinishReader().length() > 0) {
                                    String str = "https://" + siteUrl + "/api/mobile.php?resource=finishreader&finishreader=" + selectedReader.getFinishReader() + "&mobile=" + mobile + "&startreader=" + selectedReader.getReaderID() + "&json=true";
                                    // An AsyncTask instance can only be executed once, so every
                                    // click creates a new task.
                                    new AsyncFinishReader().execute(str);
                                }
                            }
                        });

                    }

                    // Button styling repeats the rules of the start dialog, with the same drawable
                    // order requirement.
                    String AppButtonDisabledColor = prefs.getString("AppButtonDisabledColor", "");
                    String AppSpecialButtonColor = prefs.getString("AppSpecialButtonColor", "");
                    String AppSpecialButtonBorderColor = prefs.getString("AppSpecialButtonBorderColor", "");
                    String AppSpecialButtonClickColor = prefs.getString("AppSpecialButtonClickColor", "");
                    String AppTextColor = prefs.getString("AppTextColor", "");

                    StateListDrawable background = (StateListDrawable)bOk.getBackground();

                    if (null != background) {
                        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) background.getConstantState();
                        Drawable[] children = drawableContainerState.getChildren();
                        GradientDrawable gradientDrawableDisabled = (GradientDrawable) children[0];
                        GradientDrawable gradientDrawableFocused = (GradientDrawable) children[1];
                        GradientDrawable gradientDrawableDefault = (GradientDrawable) children[2];

                        if (AppButtonDisabledColor.length() > 0) {
                            gradientDrawableDisabled.setColor(Color.parseColor(AppButtonDisabledColor));
                        }
                        if (AppSpecialButtonClickColor.length() > 0) {
                            gradientDrawableFocused.setColor(Color.parseColor(AppSpecialButtonClickColor));
                        }
                        if (AppSpecialButtonColor.length() > 0) {
                            gradientDrawableDefault.setColor(Color.parseColor(AppSpecialButtonColor));
                        }
                        if (AppSpecialButtonBorderColor.length() > 0) {
                            gradientDrawableDisabled.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
                            gradientDrawableFocused.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
                            gradientDrawableDefault.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
                        }
                    }

                    StateListDrawable background2 = (StateListDrawable)bFinish.getBackground();

                    if (null != background2) {
                        DrawableContainer.DrawableContainerState drawableContainerState2 = (DrawableContainer.DrawableContainerState) background2.getConstantState();
                        Drawable[] children2 = drawableContainerState2.getChildren();
                        GradientDrawable gradientDrawableDisabled2 = (GradientDrawable) children2[0];
                        GradientDrawable gradientDrawableFocused2 = (GradientDrawable) children2[1];
                        GradientDrawable gradientDrawableDefault2 = (GradientDrawable) children2[2];

                        if (AppButtonDisabledColor.length() > 0) {
                            gradientDrawableDisabled2.setColor(Color.parseColor(AppButtonDisabledColor));
                        }
                        if (AppSpecialButtonClickColor.length() > 0) {
                            gradientDrawableFocused2.setColor(Color.parseColor(AppSpecialButtonClickColor));
                        }
                        if (AppSpecialButtonColor.length() > 0) {
                            gradientDrawableDefault2.setColor(Color.parseColor(AppSpecialButtonColor));
                        }
                        if (AppSpecialButtonBorderColor.length() > 0) {
                            gradientDrawableDisabled2.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
                            gradientDrawableFocused2.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
                            gradientDrawableDefault2.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
                        }
                    }

                    if (AppTextColor.length() > 0) {
                        bOk.setTextColor(Color.parseColor(AppTextColor));
                        bFinish.setTextColor(Color.parseColor(AppTextColor));
                    }

                    // Shown for both the ended and the running case; the failure case shows only
                    // the alert below.
                    selectBayDialog.show();

                } else {

                    // Failure alert: its OK button only closes it, leaving the user on the room
                    // list.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SelectBay.this);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }

    /**
     * Status poll sent by the Handler five minutes after a start or after the previous poll. A
     * used result rebuilds the status dialog; an end time sends the user to the start screen, and
     * a running session schedules the next poll.
     */
    private class AsyncUpdateRequest extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... urls) {
            // Same request and parse rules as the other tasks: any failure returns null.
            if (urls[0] == null) {
                return null;
            }

            if (urls[0].length() < 1) {
                return null;
            }

            try {
                URL url = new URL(urls[0]);
                URLConnection urlConnection = url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                JSONObject jObj = null;
                try {
                    InputStreamToString inputStreamToString = new InputStreamToString();
                    String json = inputStreamToString.convertStreamToString(in);

                    in.close();

                    if (json==null) {
                        return null;
                    }

                    // try parse the string to a JSON object
                    try {
                        jObj = new JSONObject(json);
                    } catch (JSONException e) {
                        Log.e("JSON Parser", "Error parsing data " + e.toString());
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    return null;
                }
                return jObj;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            super.onPostExecute(result);
            // A null result schedules no further poll, so one failed request ends the polling
            // chain.
            if (result!=null) {
                // With keepAsking false, for example after Finish was pressed, the result is
                // dropped and the chain stops.
                if (keepAsking) {

                    Log.d("result update request", result.toString());

                    try {
                        // Keys update the shared fields only when present; a JSONException skips
                        // the keys after it.
                        if (result.has("Start")) {
                            activatedTime = result.getString("Start");
                        }
                        if (result.has("End")) {
                            endedTime = result.getString("End");
                        }
                        if (result.has("PassedMinutes")) {
                            passedMinutes = result.getString("PassedMinutes");
                        }
                        if (result.has("Price")) {
                            price = result.getString("Price");
                        }
                        if (result.has("NewBalance")) {
                            newBalance = result.getString("NewBalance");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The old dialog is replaced even when the session has ended, since this task
                    // needs its buttons for the code below.
                    if (selectBayDialog != null) {
                        selectBayDialog.dismiss();
                    }
                    selectBayDialog = new Dialog(SelectBay.this);
                    selectBayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    selectBayDialog.setContentView(R.layout.select_bay_dialog);
                    selectBayDialog.setCancelable(false);

                    // Same title as the finish dialog: the wash text and today's local date.
                    String startDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                    TextView tvTitle = (TextView) selectBayDialog.findViewById(R.id.tvTitle);
                    tvTitle.setText(getString(R.string.select_bay_wash) + " " + startDate);

                    lvStatus = (ListView)selectBayDialog.findViewById(R.id.lvStatus);
                    lvStatus.setAdapter(selectBayStatusAdapter);

                    final Button bOk = (Button) selectBayDialog.findViewById(R.id.bOk);

                    // An end time closes the dialog, stops polling and opens the start screen; a
                    // missing "End" key keeps any end time stored earlier.
                    if ((endedTime != null) && (endedTime.length() > 0)) {
                        if (selectBayDialog != null) {
                            selectBayDialog.dismiss();
                        }
                        keepAsking = false;
                        Intent intent = new Intent(SelectBay.this, MainActivity.class);
                        startActivity(intent);
                    }else if ((passedMinutes != null) && (passedMinutes.length() > 0)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                        Date currentDateandTime = new Date();

                        String dateTime = sdf.format(currentDateandTime);
                        if (passedMinutes.equalsIgnoreCase("1")) {
                            list.add(new SelectBayStatusItem("Status: " + passedMinutes + " " + getString(R.string.minute),  dateTime));
                        }else {
                            list.add(new SelectBayStatusItem("Status: " + passedMinutes + " " + getString(R.string.minutes),  dateTime));
                        }
                    }

                    selectBayStatusAdapter.setItemList(list);
                    selectBayStatusAdapter.notifyDataSetChanged();

                    final Button bFinish = (Button) selectBayDialog.findViewById(R.id.bFinish);

                    if ((endedTime != null) && (endedTime.length() > 0)) {
                        if (selectBayDialog != null) {
                            selectBayDialog.dismiss();
                        }
                        keepAsking = false;
                        Intent intent = new Intent(SelectBay.this, MainActivity.class);
                        startActivity(intent);
                    }else {

                        // Running session: only Finish is offered and polling stays allowed.
                        bOk.setVisibility(View.GONE);
                        keepAsking = true;

                        bFinish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (selectBayDialog != null) {
                                    selectBayDialog.dismiss();
                                }
                                if (selectedReader.getFinishReader().length() > 0) {
                                    // The host is worked out again from the preferences at click
                                    // time with the same fallback as onCreate, so it matches
                                    // siteUrl unless the "site" value changed meanwhile.
                                    String site = prefs.getString("site", "");
                                    String host = site.length() <= 0 ? getResources().getString(R.string.siteUrl) : site;
                                    String str = "https://" + host + "/api/mobile.php?resource=finishreader&finishreader=" + selectedReader.getFinishReader() + "&mobile=" + mobile + "&startreader=" + selectedReader.getReaderID() + "&json=true";
                                    new AsyncFinishReader().execute(str);
                                }
                            }
                        });

                        Log.d("keep asking", keepAsking ? "yes" : "no");
                        Log.d("update select baydialog", updateSelectBayDialog ? "yes" : "no");

                        // Each poll schedules the next one after another 300000 ms while both
                        // flags allow it, so polls continue every five minutes until a failure, an
                        // end time, a Finish click or a server setting stops them.
                        if ( keepAsking && updateSelectBayDialog ) {
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Built when the delay has passed, from the room held in
                                    // selectedReader at that moment and the current "site" value.
                                    String site = prefs.getString("site", "");
                                    String host = site.length() <= 0 ? getResources().getString(R.string.siteUrl) : site;
                                    String str = "https://" + host + "/api/mobile.php?resource=updatebaystatus&mobile=" + mobile + "&startreader=" + selectedReader.getReaderID() + "&finishreader=" + selectedReader.getFinishReader() + "&blocking=true";
                                    new AsyncUpdateRequest().execute(str);
                                }
                            }, 300 * 1000);
                        }
                    }

                    // Styling uses the same preferences and the same drawable order rule as the
                    // other status dialogs.
                    String AppButtonDisabledColor = prefs.getString("AppButtonDisabledColor", "");
                    String AppSpecialButtonColor = prefs.getString("AppSpecialButtonColor", "");
                    String AppSpecialButtonBorderColor = prefs.getString("AppSpecialButtonBorderColor", "");
                    String AppSpecialButtonClickColor = prefs.getString("AppSpecialButtonClickColor", "");
                    String AppTextColor = prefs.getString("AppTextColor", "");

                    StateListDrawable background = (StateListDrawable)bOk.getBackground();

                    if (null != background) {
                        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) background.getConstantState();
                        Drawable[] children = drawableContainerState.getChildren();
                        GradientDrawable gradientDrawableDisabled = (GradientDrawable) children[0];
                        GradientDrawable gradientDrawableFocused = (GradientDrawable) children[1];
                        GradientDrawable gradientDrawableDefault = (GradientDrawable) children[2];

                        if (AppButtonDisabledColor.length() > 0) {
                            gradientDrawableDisabled.setColor(Color.parseColor(AppButtonDisabledColor));
                        }
                        if (AppSpecialButtonClickColor.length() > 0) {
                            gradientDrawableFocused.setColor(Color.parseColor(AppSpecialButtonClickColor));
                        }
                        if (AppSpecialButtonColor.length() > 0) {
                            gradientDrawableDefault.setColor(Color.parseColor(AppSpecialButtonColor));
                        }
                        if (AppSpecialButtonBorderColor.length() > 0) {
                            gradientDrawableDisabled.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
                            gradientDrawableFocused.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
                            gradientDrawableDefault.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
                        }
                    }

                    StateListDrawable background2 = (StateListDrawable)bFinish.getBackground();

                    if (null != background2) {
                        DrawableContainer.DrawableContainerState drawableContainerState2 = (DrawableContainer.DrawableContainerState) background2.getConstantState();
                        Drawable[] children2 = drawableContainerState2.getChildren();
                        GradientDrawable gradientDrawableDisabled2 = (GradientDrawable) children2[0];
                        GradientDrawable gradientDrawableFocused2 = (GradientDrawable) children2[1];
                        GradientDrawable gradientDrawableDefault2 = (GradientDrawable) children2[2];

                        if (AppButtonDisabledColor.length() > 0) {
                            gradientDrawableDisabled2.setColor(Color.parseColor(AppButtonDisabledColor));
                        }
                        if (AppSpecialButtonClickColor.length() > 0) {
                            gradientDrawableFocused2.setColor(Color.parseColor(AppSpecialButtonClickColor));
                        }
                        if (AppSpecialButtonColor.length() > 0) {
                            gradientDrawableDefault2.setColor(Color.parseColor(AppSpecialButtonColor));
                        }
                        if (AppSpecialButtonBorderColor.length() > 0) {
                            gradientDrawableDisabled2.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
                            gradientDrawableFocused2.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
                            gradientDrawableDefault2.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
                        }
                    }

                    // Text color goes on both buttons; only the visible ones show it.
                    if (AppTextColor.length() > 0) {
                        bOk.setTextColor(Color.parseColor(AppTextColor));
                        bFinish.setTextColor(Color.parseColor(AppTextColor));
                    }

                    // An ended wash has already left for the start screen: its dialog stays closed.
                    if (keepAsking) {
                        selectBayDialog.show();
                    }
                }
            }
        }
    }
}
