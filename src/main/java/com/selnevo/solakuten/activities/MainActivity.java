/*
 * Runs the app's start screen. Each onResume asks the server for start information, and
 * AsyncJSONRequest turns the JSON into stored theme and text preferences, a list or five-button
 * grid start menu, a slide-in side menu and a supplier list. Every menu tap goes through
 * menuAction, which opens a web page, a feature screen, a dialog, the QR scanner or the location
 * flow, depending on the item's Name and Url. The location flow runs getLastLocation, then
 * getLastKnownLocation, then createLocationRequest and locationCallback when needed, and hands
 * each position to AsyncFindReadergroupsNearby, which picks a facility and either starts it or
 * reports that it is too far. Scan results come back through activityResultLauncher into
 * handleScanResult, and fields such as siteUrl, mobile, supplierCount, startUrl and the location
 * flags carry state between all these steps.
 */
package com.selnevo.solakuten.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.adapters.MenuAdapter;
import com.selnevo.solakuten.activities.adapters.SlideMenuAdapter;
import com.selnevo.solakuten.activities.classes.AppMenu;
import com.selnevo.solakuten.activities.classes.ImageDownloaderTask;
import com.selnevo.solakuten.activities.classes.InputStreamToString;
import com.selnevo.solakuten.activities.classes.NearStudio;
import com.selnevo.solakuten.activities.classes.PermissionUtil;
import com.selnevo.solakuten.activities.classes.ScrollTextView;
import com.selnevo.solakuten.activities.classes.Supplier;
import com.selnevo.solakuten.activities.classes.TestInternetConnection;
import com.selnevo.solakuten.activities.classes.Utils;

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

/**
 * No layout is set in onCreate. onResume shows an empty view, and the start-information response
 * inflates the real layout, so every view field stays null until that response has been parsed.
 * Most steps also send a short message to the site's simplelogging endpoint when a connection is
 * reported; those sends never change the flow.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Phone number from the "number" preference, URI-encoded in onResume and pasted into most
     * request URLs. An empty value means no signed-in user, which the account and ctrlremote items
     * check before opening their screens.
     */
    private String mobile;
    private String siteUrl;
    /**
     * Reader-page template, set when the "start" item is chosen with a non-empty Url.
     * handleScanResult rewrites it in place with the scanned text before opening it.
     */
    private String startUrl;
    /**
     * Colour strings in a form Color.parseColor accepts, such as "#RRGGBB"; an empty string keeps
     * the theme colour. They are loaded from preferences in onResume and overwritten when the
     * start-information response carries them.
     */
    private String appTopBarColor;
    private String appTextColor;
    private String appOutlineTextColor;
    private String appMarqueeColor;
    /**
     * Private preference file named after the packageName resource plus ".save". It is assigned in
     * onResume, so nothing that runs before the first onResume may read it.
     */
    private SharedPreferences prefs;
    /**
     * Enabled start-menu items from the last response. The list is rebuilt from scratch each time
     * a non-empty startMenu array arrives, and list positions map straight onto it.
     */
    private ArrayList<AppMenu> startAppMenuList;
    /**
     * Enabled side-menu items. While this is null or empty, neither the menu button nor a swipe
     * opens the side menu.
     */
    private ArrayList<AppMenu> sideAppMenuList;
    /**
     * Suppliers from the last non-empty suppliers array. Index 0 is the supplier used by agabm
     * when exactly one exists.
     */
    private ArrayList<Supplier> supplierList;
    private ListView startMenuList;
    private ListView slideMenuList;
    private MenuAdapter startMenuAdpt;
    private ScrollTextView stvMarquee;
    private SlideMenuAdapter slideMenuAdpt;
    private RelativeLayout slideMenuLayout;
    private View greyView;
    /**
     * 1 selects the list layout and 2 the five-button grid; any other value inflates no start
     * layout. The response handler sets 1 when StartMenuLayout is absent.
     */
    private int startMenuLayout;
    /**
     * Size of the last fully parsed suppliers array, 0 before one arrives. It decides between
     * supplier lists and single-supplier screens in menuAction.
     */
    private int supplierCount;
    /**
     * Grid views for slots 1 to 5. A start item's Priority picks its slot, and these are assigned
     * only when startMenuLayout is 2.
     */
    private ImageView ivIcon1;
    private ImageView ivIcon2;
    private ImageView ivIcon3;
    private ImageView ivIcon4;
    private ImageView ivIcon5;
    private LinearLayout llButton1;
    private LinearLayout llButton2;
    private LinearLayout llButton3;
    private LinearLayout llButton4;
    private LinearLayout llButton5;
    private TextView tvButtonText1;
    private TextView tvButtonText2;
    private TextView tvButtonText3;
    private TextView tvButtonText4;
    private TextView tvButtonText5;
    /**
     * X of the last ACTION_DOWN, compared with the ACTION_UP position to detect a horizontal
     * swipe.
     */
    private float touchStartX;
    /**
     * Facility picked by the last nearby response that passed the distance rule. The Ok button of
     * its dialog reads its start method and readergroup id.
     */
    private NearStudio closestFacility;
    /**
     * Fresh fix from locationCallback. It stays null until one arrives and is not cleared between
     * attempts.
     */
    private Location currentLocation;
    /**
     * Request code passed to requestPermissions in askPermission and matched in
     * onRequestPermissionsResult.
     */
    static final int LOCATION_REQUEST_CODE = 57;
    static final int MIN_DISTANCE = 150;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    /**
     * Cached fix from the fused client. A null value sends the flow on to a fresh location
     * request.
     */
    private Location lastKnownLocation;
    /**
     * Menu item last passed to menuAction. Its DisplayName becomes the title of the reader page
     * opened after a scan or a GPS start.
     */
    private AppMenu selectedMenuItem;
    /**
     * Server flag. When it is set, a fresh fix has been tried and none came, the facility distance
     * limit is skipped and a preset facility may be chosen.
     */
    private boolean bypassStartWithGPS;
    /**
     * Becomes true once locationCallback has fired and is reset in onResume. It limits a too-far
     * last-known position to one retry with a fresh fix; a second too-far result shows an error
     * instead.
     */
    private boolean hasTriedCurrentLocation;
    /**
     * Url of the start_with_gps item. When it is non-empty, the check-in page for a facility is
     * this Url plus "/readergroup/" and the facility id.
     */
    private String startWithGpsUrl;
    /**
     * Text shown before asking for location access or for location services. It is set only when
     * the response has start_with_gps_explanation.
     */
    private String startWithGpsExplanation;
    /**
     * Progress dialog for location work. It is null whenever none is showing, which is how
     * showProgressDialog knows to create one.
     */
    private AlertDialog selnevoProgressDialog;
    /**
     * Dialog texts taken from the start-information response, with built-in fallbacks. They stay
     * null until that response has been parsed.
     */
    private String permissionDenied;
    private String positionDeniedForever;
    private String enableLocationServices;
    private String settings;


    //Called when the Android hard back button is pressed
    @Override
    public void onBackPressed() {

        // finishAffinity also finishes the activities below this one in the same task, so back
        // leaves the app instead of returning to an earlier screen. The one-activity finish is
        // kept for API levels before 16.
        if (Build.VERSION.SDK_INT >= 16) {

            finishAffinity();
        }

        else {

            finish();
        }

        super.onBackPressed();

    } //End of public void onBackPressed()

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Only the location callback is built here. Views and data load in onResume, so they are
        // fetched again on every return to the screen.
        super.onCreate(savedInstanceState);

        currentLocation = null;
        lastKnownLocation = null;

        // Receives fixes requested in createLocationRequest. It handles one result and then stops
        // updates, so the nearby lookup runs once per request.
        locationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {

                if (locationResult == null) return;

                // Takes the first non-null location in the batch. If the batch is empty,
                // currentLocation keeps whatever value it had before.
                for (Location location : locationResult.getLocations()) {

                    currentLocation = location;

                    if (currentLocation != null) {

                        break;
                    }
                }

                // Order matters here: hasTriedCurrentLocation must be true before the nearby
                // response is parsed, so that a too-far result ends with an error dialog instead
                // of starting yet another fresh request.
                dismissProgressDialog();
                hasTriedCurrentLocation = true;
                stopLocationUpdates();

                if (currentLocation != null) {

                    if (new TestInternetConnection().isConnected(MainActivity.this)) {

                        try {

                            // Log messages are URL-encoded as UTF-8 and sent as a GET. A failing
                            // encode or request start only prints the stack trace and never stops
                            // the location flow.
                            String enc = URLEncoder.encode("Vi har fått tag på aktuell position. Lat: " + currentLocation.getLatitude() + " Long: " + currentLocation.getLongitude() + " Accuracy: " + currentLocation.getAccuracy(), "utf-8");
                            AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                            logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                        }

                        catch (Exception e) {

                            e.printStackTrace();
                        }
                    }

                    // currentlocation=1 marks a fresh fix and is sent with its accuracy. The
                    // response is handled by AsyncFindReadergroupsNearby.onPostExecute.
                    AsyncFindReadergroupsNearby asyncFindReadergroupsNearby = new AsyncFindReadergroupsNearby();
                    asyncFindReadergroupsNearby.execute("https://" + siteUrl + "/api/mobile.php?resource=nearby&gpslat=" + currentLocation.getLatitude() + "&gpslong=" + currentLocation.getLongitude() + "&mobile=" + mobile + "&source=startmenu&currentlocation=1&accuracy=" +currentLocation.getAccuracy() + "&unit=m");
                }

                else {

                    // Without a fix the coordinates are sent empty. The response still drives the
                    // facility choice, where the bypass rule can pick the customer's preset
                    // facility.
                    AsyncFindReadergroupsNearby asyncFindReadergroupsNearby = new AsyncFindReadergroupsNearby();
                    asyncFindReadergroupsNearby.execute("https://" + siteUrl + "/api/mobile.php?resource=nearby&gpslat=&gpslong=&mobile=" + mobile + "&source=startmenu&currentlocation=1&unit=m");
                }

            } //End of public void onLocationResult(LocationResult locationResult)

        }; //End of locationCallback = new LocationCallback()

    } //End of protected void onCreate(Bundle savedInstanceState)

    @Override
    protected void onResume() {

        super.onResume();

        // Firebase is initialised and a token requested on every resume. The token arrives later
        // and is stored under FireBaseToken, so the start request below sends the token stored by
        // an earlier run, which is empty on the very first one.
        FirebaseApp.initializeApp(MainActivity.this);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // Task listeners added without an executor run on the main thread, which is busy until
        // onResume returns, so prefs is already assigned when this listener reads it.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {

            @Override
            public void onComplete(@NonNull Task<String> task) {

                // A failed token task only logs a warning and leaves the stored token unchanged.
                if (!task.isSuccessful()) {

                    Log.w("NO TOKEN HERE", "getInstanceId failed", task.getException());

                    return;
                }

                try {

                    // Get new Instance ID token
                    String fireBaseToken =  task.getResult();
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putString("FireBaseToken", fireBaseToken);
                    editor.apply();
                }

                catch (Exception e) {

                    e.printStackTrace();
                }

            } //End of public void onComplete(@NonNull Task<String> task)

        }); //End of FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()

        // The empty view stays until the start-information response inflates the list or grid
        // layout. Every resume starts over from here, including after returning from another
        // screen.
        setContentView(R.layout.empty_view);

        prefs = getSharedPreferences(getString(R.string.packageName)+".save", MODE_PRIVATE);

        //Should create a preference with the name AppTopBarColor to get this to work
        appTopBarColor = prefs.getString("AppTopBarColor","");

        ActionBar actionBar = getSupportActionBar();

        appOutlineTextColor = prefs.getString("AppOutlineTextColor","");
        appTextColor = prefs.getString("AppTextColor","");

        // The stored number is URI-encoded once here. Because it is read only on resume,
        // preference changes made later, such as CardholderFound clearing the number, reach this
        // field on the next resume.
        mobile = Uri.encode(prefs.getString("number",""));
        // A new resume starts the location flow over, so a too-far last-known position may again
        // lead to one fresh fix.
        hasTriedCurrentLocation = false;

        siteUrl = prefs.getString("site","");

        // A missing or empty "site" preference falls back to the built-in siteUrl resource.
        if (siteUrl == null || siteUrl.length() <= 0) {

            siteUrl = getResources().getString(R.string.siteUrl);
        }

        //Should create a preference with the name StartPageHeading to get this to work
        String startPageHeading = prefs.getString("StartPageHeading", getString(R.string.tvAppHeadlineStart));

        if (actionBar != null) {

            // Colour strings go to Color.parseColor as stored; a value it cannot parse throws
            // IllegalArgumentException at this point.
            if (appTopBarColor != null && appTopBarColor.length() > 0) {

                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(appTopBarColor)));
            }

            if (appTextColor != null && appTextColor.length() > 0) {

                // The title is coloured by wrapping it in an HTML font tag. API 24 and up take the
                // FROM_HTML_MODE_LEGACY flag, and older versions use the one-argument fromHtml.
                if (Build.VERSION.SDK_INT >= 24) {

                    actionBar.setTitle(Html.fromHtml("<font color=" + this.appTextColor + ">" + startPageHeading + "</font>", Html.FROM_HTML_MODE_LEGACY));
                }

                else {

                    @SuppressWarnings("deprecation")
                    CharSequence style = Html.fromHtml("<font color=" + this.appTextColor + ">" + startPageHeading + "</font>");

                    actionBar.setTitle(style);
                }
            }

            else {

                actionBar.setTitle(startPageHeading);
            }
        }

        else {

            // Without a support action bar the plain title is set and the colour settings are not
            // applied to it.
            setTitle(startPageHeading);
        }

        // versionName stays empty if the package lookup fails, and is then sent as an empty
        // appversion.
        String versionName = "";

        try {

            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        }

        catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        // The start request is sent only when TestInternetConnection reports a connection.
        // Otherwise a non-cancellable dialog closes the screen when its Ok button is pressed.
        if (new TestInternetConnection().isConnected(MainActivity.this)) {

            // Plain "Android" is the fallback if encoding fails. Otherwise the value is "Android",
            // a space and the release string, with the space encoded as "+".
            String urlEncodedPhone = "Android";

            try {

                urlEncodedPhone = URLEncoder.encode("Android " + Build.VERSION.RELEASE, "UTF-8");
            }

            catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            }

            String fireBaseToken = prefs.getString("FireBaseToken","");

            AsyncJSONRequest newRequest = new AsyncJSONRequest();

            // The number, app version, device string, token and language resource are sent with
            // extras=true. The JSON reply is applied by AsyncJSONRequest.onPostExecute.
            newRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=startinformation&mobile=" + mobile + "&appversion=" + versionName + "&extras=true&phone=" + urlEncodedPhone + "&apptoken=" + fireBaseToken + "&language=" + getString(R.string.language));
        }

        else {

            android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(MainActivity.this);
            b.setTitle(getString(R.string.applicationRequiresInternet));
            b.setMessage(getString(R.string.closingApplication));
            b.setCancelable(false);
            b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // finish closes only this activity.
                    finish();
                }
            });

            b.create().show();

        } //End of if (isConnected(MainActivity.this))

    } //End of protected void onResume()

    /**
     * Also runs again after invalidateOptionsMenu in the start-information handler, so the icon
     * picks up an AppTextColor that arrived with the response.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.slide_menu, menu);

        Drawable drawable = menu.findItem(R.id.slideMenuButton).getIcon();

        if (drawable != null) {

            if (appTextColor != null && appTextColor.length() > 0) {

                // SRC_IN keeps the icon's shape but replaces its colour with the text colour.
                drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(appTextColor), PorterDuff.Mode.SRC_IN));
            }
        }

        return true;

    } //End of public boolean onCreateOptionsMenu(Menu menu)

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Toggles the side menu. With no side items the tap is still consumed, but nothing opens.
        if (item.getItemId() == R.id.slideMenuButton) {

            if (sideAppMenuList != null && sideAppMenuList.size() > 0) {

                if (slideMenuLayout.getVisibility() == RelativeLayout.VISIBLE) {

                    closeSideMenu();
                }

                else {

                    slideMenuLayout.setVisibility(RelativeLayout.VISIBLE);
                    // slide_in_left runs as the menu becomes visible. The grey view behind it
                    // closes the menu when tapped.
                    Animation accelerate = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_in_left);
                    slideMenuLayout.setAnimation(accelerate);

                    greyView.setVisibility(RelativeLayout.VISIBLE);

                    // The title becomes the menu string while the menu is open, and closeSideMenu
                    // sets it back.
                    MainActivity.this.setTitle(getString(R.string.menu));
                }

            } //End of if (sideAppMenuList != null && sideAppMenuList.size() > 0)

            return true;
        }

        return super.onOptionsItemSelected(item);

    } //End of public boolean onOptionsItemSelected

    /**
     * Dispatches a tapped item from the list, grid or side menu by its Url and Name. The tap is
     * logged first when online, then at most one branch acts; a Name that matches no branch does
     * nothing after the log.
     */
    private void menuAction(AppMenu tmp) {

        //Sparar det valda menyobjektet i selectedMenuItem
        selectedMenuItem = tmp;

        if (new TestInternetConnection().isConnected(MainActivity.this)) {

            try {

                AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                String enc = URLEncoder.encode("Klickade på '" + tmp.getDisplayName() + "'.", "utf-8");
                logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
            }

            catch (Exception e) {

                e.printStackTrace();
            }
        }

        // A non-empty Url wins over the Name for every item except agabm, start_with_gps and
        // start, which use their Url inside their own branches. For example, an item named balance
        // with a Url opens that Url in DisplayUrl, not the Balance screen.
        if (tmp.getUrl() != null && tmp.getUrl().length() > 0 && !tmp.getName().equals("agabm") && !tmp.getName().equals("start_with_gps") && !tmp.getName().equals("start")) {

            Intent displayUrl = new Intent(MainActivity.this, DisplayUrl.class);
            displayUrl.putExtra("url", tmp.getUrl());
            displayUrl.putExtra("title", tmp.getDisplayName());
            startActivity(displayUrl);
        }

        else if (tmp.getName() != null && tmp.getName().length() > 0) {

            if (tmp.getName().equals("washprograms") || tmp.getName().equals("washprogramsrollover")) {

                Intent washPrograms = new Intent(MainActivity.this, WashPrograms.class);
                washPrograms.putExtra("title", tmp.getDisplayName());
                startActivity(washPrograms);
            }

            else if (tmp.getName().equals("start")) {

                // An empty Url keeps the previous startUrl, so the next scan still uses the last
                // template set.
                if (tmp.getUrl().length() > 0) {

                    startUrl = tmp.getUrl();
                }

                // Unset keys read as the placeholder "Couldn't load data", which is neither "1"
                // nor a supplier number, so the code below treats it as no value.
                String aclGroup = prefs.getString("aclgroup", "Couldn't load data");
                String supplier = prefs.getString("supplier", "Couldn't load data");

                // aclgroup "1" is stored for admins by the start-information handler. Admins
                // choose between scanning and a list, while everyone else goes straight to the
                // scanner.
                if (aclGroup != null && aclGroup.length() > 0 && aclGroup.contentEquals("1")) {

                    android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(MainActivity.this);
                    b.setTitle(getString(R.string.youAdmin));
                    b.setMessage(getString(R.string.adminChoice));
                    b.setPositiveButton(getString(R.string.scan), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (new TestInternetConnection().isConnected(MainActivity.this)) {

                                try {

                                    AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                                    String enc = URLEncoder.encode("Ska skanna QR-kod", "utf-8");
                                    logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                                }

                                catch (Exception e) {

                                    e.printStackTrace();
                                }
                            }

                            Intent scan = new Intent(MainActivity.this, ScanQRCode.class);
                            // Launched through activityResultLauncher so that the scan result
                            // comes back to handleScanResult.
                            activityResultLauncher.launch(scan);

                        } //End of public void onClick(DialogInterface dialog, int which)

                    }); //End of b.setPositiveButton(getString(R.string.scan), new DialogInterface.OnClickListener()

                    b.setNegativeButton(getString(R.string.list), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // With several suppliers, an admin tied to one supplier (a number
                            // other than "0") sees that supplier's studios and other admins see
                            // the supplier list. With one supplier or none, the studio list opens
                            // without a supplier extra.
                            if (supplierCount > 1) {

                                if (supplier != null && supplier.length() > 0 && !supplier.contentEquals("Couldn't load data") && !supplier.contentEquals("0")) {

                                    int supplierId = Integer.parseInt(supplier);

                                    Intent redirect = new Intent(MainActivity.this, SunbedStudioList.class);
                                    redirect.putExtra("supplier", supplierId);
                                    startActivity(redirect);
                                }

                                else {

                                    Intent redirect = new Intent(MainActivity.this, SunbedSupplierList.class);
                                    startActivity(redirect);
                                }
                            }

                            else {

                                Intent redirect = new Intent(MainActivity.this, SunbedStudioList.class);
                                startActivity(redirect);
                            }

                        } //End of public void onClick(DialogInterface dialog, int which)

                    }); //End of b.setNegativeButton(getString(R.string.list), new DialogInterface.OnClickListener()

                    b.create().show();
                }

                else {

                    if (new TestInternetConnection().isConnected(MainActivity.this)) {

                        try {

                            AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                            String enc = URLEncoder.encode("Ska skanna QR-kod", "utf-8");
                            logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                        }

                        catch (Exception e) {

                            e.printStackTrace();
                        }
                    }

                    Intent scan = new Intent(MainActivity.this, ScanQRCode.class);
                    activityResultLauncher.launch(scan);
                }

            } //End of else if (tmp.getName().equals("start"))

            else if (tmp.getName().equals("default")) {

                Intent defaultEvent = new Intent(MainActivity.this, DefaultEvent.class);
                defaultEvent.putExtra("title", tmp.getDisplayName());
                startActivity(defaultEvent);
            }

            else if (tmp.getName().equals("find")) {

                // find needs GPS or network location to be on before opening NearMe. With both off
                // it shows the explanation and then offers the system location settings.
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                try {

                    if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(MainActivity.this);
                        b.setMessage(startWithGpsExplanation);
                        b.setCancelable(false);
                        b.setPositiveButton(R.string.bContinue, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                android.app.AlertDialog.Builder b2 = new android.app.AlertDialog.Builder(MainActivity.this);
                                b2.setMessage(enableLocationServices);
                                b2.setCancelable(false);
                                b2.setPositiveButton(settings, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(gpsOptionsIntent);
                                    }
                                });
                                b2.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                    @SuppressWarnings("unused")
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        //Don't really need to do anything, but for readability it's included
                                    }
                                });

                                b2.create().show();
                            }
                        });
                        b.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                            @SuppressWarnings("unused")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //Don't really need to do anything, but for readability it's included
                            }
                        });

                        b.create().show();
                    }

                    else {

                        Intent nearme = new Intent(MainActivity.this, NearMe.class);
                        nearme.putExtra("title", tmp.getDisplayName());
                        nearme.putExtra("skip", true);
                        startActivity(nearme);
                    }
                }

                catch (Exception e) {

                    e.printStackTrace();
                }

            } //End of else if (tmp.getName().equals("find"))

            else if (tmp.getName().equals("available")) {

                // supplierCount above 1 opens the multi-supplier view and otherwise the
                // single-supplier studios view. supplierCount is 0 until a suppliers array has
                // been parsed.
                if (supplierCount > 1) {

                    Intent availableBedsSuppliers = new Intent(MainActivity.this, RegularSuppliersAvailableBeds.class);
                    startActivity(availableBedsSuppliers);
                }

                else {

                    Intent availableBedsStudios = new Intent(MainActivity.this, SupplierStudios.class);
                    startActivity(availableBedsStudios);
                }

            } //End of else if (tmp.getName().equals("available"))

            else if (tmp.getName().equals("balance")) {

                Intent balance = new Intent(MainActivity.this, Balance.class);
                balance.putExtra("supplierCount", supplierCount);
                balance.putExtra("title", tmp.getDisplayName());
                startActivity(balance);
            }

            else if (tmp.getName().equals("abm")) {

                Intent abm = new Intent(MainActivity.this, RegularSuppliersAbm.class);
                startActivity(abm);
            }

            else if (tmp.getName().equals("info")) {

                Intent info = new Intent(MainActivity.this, RegularSuppliersInfo.class);
                startActivity(info);
            }

            else if (tmp.getName().equals("selectbay")) {

                Intent selectBay = new Intent(MainActivity.this, SelectBay.class);
                startActivity(selectBay);
            }

            else if (tmp.getName().equals("agabm")) {

                // Acts only with exactly one supplier, taken from index 0. With none or several,
                // the tap does nothing after the log.
                if (supplierCount == 1) {

                    Intent displayUrl = new Intent(MainActivity.this, DisplayUrl.class);
                    // Fixed extras go to DisplayUrl. The supplier's AbmUrl is the page, and its
                    // AgUrl, which may be empty, is the back URL.
                    displayUrl.putExtra("showVat", Integer.parseInt("1"));
                    displayUrl.putExtra("balanceEvent", Integer.parseInt("921"));
                    displayUrl.putExtra("price", Float.parseFloat("0"));
                    displayUrl.putExtra("vat", Float.parseFloat("1.25"));
                    displayUrl.putExtra("discount", Float.parseFloat("0"));

                    Supplier supplier = supplierList.get(0);

                    displayUrl.putExtra("supplierId", supplier.getSupplierID());
                    displayUrl.putExtra("supplierName", supplier.getName());
                    displayUrl.putExtra("backUrl", supplier.getAgUrl());
                    displayUrl.putExtra("url", supplier.getAbmUrl());
                    displayUrl.putExtra("title", supplier.getName());

                    startActivity(displayUrl);
                }

            } //End of else if (tmp.getName().equals("agabm"))

            else if (tmp.getName().equals("account")) {

                // A non-empty mobile counts as signed in. Otherwise a dialog offers account
                // creation or login, and both open siteUrl plus the LoginUrl preference with a
                // different title.
                if (mobile.length() > 0) {

                    Intent logIn = new Intent(MainActivity.this, MyAccount.class);
                    logIn.putExtra("title", tmp.getDisplayName());
                    startActivity(logIn);
                }

                else {

                    android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(MainActivity.this);
                    b.setTitle(getString(R.string.not_logged_in));
                    b.setCancelable(false);
                    b.setPositiveButton(getString(R.string.create_account), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // LoginUrl is a path appended to the site host. If the server never
                            // sent one, the page is the site root.
                            String loginUrl = prefs.getString("LoginUrl","");

                            Intent createAccount = new Intent(MainActivity.this, DisplayUrl.class);
                            createAccount.putExtra("url", "https://" + siteUrl + loginUrl);
                            createAccount.putExtra("title", getString(R.string.create_account));

                            startActivity(createAccount);
                        }
                    });
                    b.setNegativeButton(getString(R.string.login), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            String loginUrl = prefs.getString("LoginUrl","");

                            Intent logIn = new Intent(MainActivity.this, DisplayUrl.class);
                            logIn.putExtra("url", "https://" + siteUrl + loginUrl);
                            logIn.putExtra("title", getString(R.string.login));

                            startActivity(logIn);
                        }
                    });
                    b.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            //Don't really need to do anything, but for readability it's included
                        }
                    });

                    b.create().show();
                }

            } //End of else if (tmp.getName().equals("account"))

            else if (tmp.getName().equals("ctrlremote")) {

                // Same sign-in gate as the account item, leading to CtrlRemote when a number is
                // stored.
                if (mobile.length() > 0) {

                    Intent logIn = new Intent(MainActivity.this, CtrlRemote.class);
                    logIn.putExtra("title", tmp.getDisplayName());
                    startActivity(logIn);
                }

                else {

                    android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(MainActivity.this);
                    b.setTitle(getString(R.string.not_logged_in));
                    b.setCancelable(false);
                    b.setPositiveButton(getString(R.string.create_account), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            String loginUrl = prefs.getString("LoginUrl","");

                            Intent createAccount = new Intent(MainActivity.this, DisplayUrl.class);
                            createAccount.putExtra("url", "https://" + siteUrl + loginUrl);
                            createAccount.putExtra("title", getString(R.string.create_account));

                            startActivity(createAccount);
                        }
                    });
                    b.setNegativeButton(getString(R.string.login), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            String loginUrl = prefs.getString("LoginUrl","");

                            Intent logIn = new Intent(MainActivity.this, DisplayUrl.class);
                            logIn.putExtra("url", "https://" + siteUrl + loginUrl);
                            logIn.putExtra("title", getString(R.string.login));

                            startActivity(logIn);
                        }
                    });
                    b.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            //Don't really need to do anything, but for readability it's included
                        }
                    });

                    b.create().show();
                }

            } //End of else if (tmp.getName().equals("ctrlremote"))

            else if (tmp.getName().equals("logout")) {

                // Clears the stored identity keys. recreate runs the lifecycle again, so onResume
                // re-reads an empty number and loads start information as a signed-out user.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ActivationNumber", "");
                editor.putString("countryCode", "");
                editor.putString("number", "");
                editor.putString("pin", "");
                editor.putString("email", "");
                editor.putString("latestRefresh", "");
                editor.apply();

                super.recreate();
            }

            else if (tmp.getName().equals("deleteaccount")) {

                android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(MainActivity.this);
                b.setTitle(getString(R.string.close_account));
                b.setMessage(getString(R.string.close_account_message));
                b.setCancelable(false);
                b.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The delete URL is built from the current countryCode and mobile before
                        // those preferences are cleared below. Its reply is parsed by
                        // AsyncJSONRequest in the same way as start information.
                        AsyncJSONRequest newRequest = new AsyncJSONRequest();
                        newRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=deleteaccount&countrycode=" + prefs.getString("countryCode","") + "&mobile=" + mobile);

                        // Preferences are cleared without waiting for the server's reply. Unlike
                        // logout, ActivationNumber is left as it is.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("countryCode", "");
                        editor.putString("number", "");
                        editor.putString("pin", "");
                        editor.putString("email", "");
                        editor.putString("latestRefresh", "");
                        editor.apply();

                        MainActivity.super.recreate();
                    }
                });
                b.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //Don't really need to do anything, but for readability it's included
                    }
                });

                b.create().show();
            }

            else if (tmp.getName().equals("receipthack")) {

                Intent receipt = new Intent(MainActivity.this, Receipt.class);
                startActivity(receipt);
            }

            else if (tmp.getName().equals("changesite")) {

                Intent changeSite = new Intent(MainActivity.this, ChangeSite.class);
                changeSite.putExtra("title", tmp.getDisplayName());
                startActivity(changeSite);
            }

            else if (tmp.getName().equals("changeuser")) {

                Intent changeUser = new Intent(MainActivity.this, ChangeUser.class);
                changeUser.putExtra("title", tmp.getDisplayName());
                startActivity(changeUser);
            }

            else if (tmp.getName().equals("login")) {

                String loginUrl = prefs.getString("LoginUrl","");

                Intent logIn = new Intent(MainActivity.this, DisplayUrl.class);
                logIn.putExtra("url", "https://" + siteUrl + loginUrl);
                logIn.putExtra("title", tmp.getDisplayName());

                startActivity(logIn);
            }

            else if (tmp.getName().equals("start_with_gps")) {

                // The item's Url is kept for the check-in page opened after a facility is found,
                // and getLastLocation starts the location flow.
                startWithGpsUrl = tmp.getUrl();
                getLastLocation();
            }

        } //End of else if (tmp.getName() != null && tmp.getName().length() > 0)

    } //End of private void menuAction(AppMenu tmp)

    /**
     * Hides the side menu and the grey overlay. The title goes back to the tvAppHeadlineStart
     * string, not to a stored StartPageHeading.
     */
    private void closeSideMenu() {

        MainActivity.this.setTitle(getString(R.string.tvAppHeadlineStart));
        slideMenuLayout.setVisibility(RelativeLayout.GONE);
        Animation decelerate = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_out_left);
        slideMenuLayout.setAnimation(decelerate);
        greyView.setVisibility(RelativeLayout.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only touches that no child view consumes reach this handler.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {

                touchStartX = event.getX();
                break;

            } //End of case MotionEvent.ACTION_DOWN:

            case MotionEvent.ACTION_UP: {

                // The test uses absolute horizontal travel, so a swipe in either direction opens
                // the side menu. For example, down at x=100 and up at x=300 gives 200, which is
                // more than 150. A swipe never closes the menu.
                float currentX = event.getX();

                //Det räcker att svepa minst 150 pixlar
                if (Math.abs(currentX - touchStartX) > 150f) {

                    //Öppnar sidomenyn om den är laddad och inte redan visas
                    if (sideAppMenuList != null && sideAppMenuList.size() > 0 && slideMenuLayout.getVisibility() != RelativeLayout.VISIBLE) {

                        slideMenuLayout.setVisibility(RelativeLayout.VISIBLE);
                        Animation accelerate = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_in_left);
                        slideMenuLayout.setAnimation(accelerate);

                        greyView.setVisibility(RelativeLayout.VISIBLE);

                        MainActivity.this.setTitle(getString(R.string.menu));

                    } //End of if (sideAppMenuList != null && sideAppMenuList.size() > 0 ...)

                } //End of if (Math.abs(currentX - touchStartX) > 150f)

                break;

            } //End of case MotionEvent.ACTION_UP

        } //End of switch (event.getAction())

        return super.onTouchEvent(event);

    } //End of public boolean onTouchEvent(MotionEvent event)

    /**
     * Handles the answer to a request made from askPermission's dialogs; any other request code
     * only reaches the super call. An empty grantResults, as when the request is interrupted, does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case LOCATION_REQUEST_CODE: {

                if (grantResults.length > 0) {

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        if (new TestInternetConnection().isConnected(MainActivity.this)) {

                            try {

                                String enc = URLEncoder.encode("BEVILJADE behörighet för att få tag på position", "utf-8");
                                AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                                logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                            }

                            catch (Exception e) {

                                e.printStackTrace();
                            }
                        }

                        // Get an instance of FusedLocationProviderClient.
                        if (fusedLocationClient == null){

                            // The client is created lazily here and in the other permission and
                            // provider paths, whichever runs first.
                            fusedLocationClient = LocationServices.getFusedLocationProviderClient(MainActivity.this);
                        }

                        // Restarts the flow from the provider check now that permission is
                        // granted.
                        getLastLocation();
                    }

                    else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                        if (new TestInternetConnection().isConnected(MainActivity.this)) {

                            try {

                                String enc = URLEncoder.encode("NEKADE behörighet för att få tag på position", "utf-8");
                                AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                                logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                            }

                            catch (Exception e) {

                                e.printStackTrace();
                            }
                        }

                        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(MainActivity.this);
                        // permissionDenied comes from the start-information response or its
                        // built-in fallback.
                        b.setMessage(permissionDenied);
                        b.setCancelable(false);
                        b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                            @SuppressWarnings("unused")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //Det finns inte mycket mer vi kan göra och vilja som användare förutom att skriva 'ok'
                            }
                        });

                        b.create().show();
                    }
                }

                break;

            } //End of case LOCATION_REQUEST_CODE:

        } //End of switch (requestCode)

    } //End of public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)

    @Override
    protected void onDestroy() {

        // Closes the progress dialog and stops updates, so no location callback or dialog outlives
        // the activity.
        super.onDestroy();
        dismissProgressDialog();
        stopLocationUpdates();
    }

    @Override
    protected void onPause () {

        // The same clean-up runs on pause. A fix request in progress is dropped when the screen
        // leaves the foreground, and the flow starts again only from a new menu tap.
        super.onPause();
        dismissProgressDialog();
        stopLocationUpdates();
    }

    /**
     * First step of the location flow. With both GPS and network providers off it explains, offers
     * the location settings screen and stops; otherwise it makes sure fusedLocationClient exists
     * and moves on to getLastKnownLocation.
     */
    private void getLastLocation() {

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (new TestInternetConnection().isConnected(MainActivity.this)) {

            try {

                String enc = URLEncoder.encode("Försöker hitta senast kända position", "utf-8");
                AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
            }

            catch (Exception e) {

                e.printStackTrace();
            }
        }

        try {

            // Either provider being on is enough to continue.
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                if (new TestInternetConnection().isConnected(MainActivity.this)) {

                    try {

                        String enc = URLEncoder.encode("Positioneringstjänster INTE aktiva", "utf-8");
                        AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                        logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                    }

                    catch (Exception e) {

                        e.printStackTrace();
                    }
                }

                // Two dialogs follow one another: the explanation, then on Continue a choice
                // between settings and cancel, both of which are logged. The flow does not resume
                // by itself after returning from the settings screen.
                android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(MainActivity.this);
                b.setMessage(startWithGpsExplanation);
                b.setCancelable(false);
                b.setPositiveButton(R.string.bContinue, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        android.app.AlertDialog.Builder b2 = new android.app.AlertDialog.Builder(MainActivity.this);
                        b2.setMessage(enableLocationServices);
                        b2.setCancelable(false);
                        b2.setPositiveButton(settings, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (new TestInternetConnection().isConnected(MainActivity.this)) {

                                    try {

                                        String enc = URLEncoder.encode("Vill aktivera positioneringstjänster", "utf-8");
                                        AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                                        logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                                    }

                                    catch (Exception e) {

                                        e.printStackTrace();
                                    }
                                }

                                Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(gpsOptionsIntent);
                            }
                        });
                        b2.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (new TestInternetConnection().isConnected(MainActivity.this)) {

                                    try {

                                        String enc = URLEncoder.encode("Vill INTE aktivera positioneringstjänster", "utf-8");
                                        AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                                        logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                                    }

                                    catch (Exception e) {

                                        e.printStackTrace();
                                    }
                                }

                            } //End of public void onClick(DialogInterface dialog, int which)

                        }); //End of b2.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()

                        b2.create().show();

                    } //End of public void onClick(DialogInterface dialog, int which)

                }); //End of b.setPositiveButton(R.string.bContinue, new DialogInterface.OnClickListener()

                b.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @SuppressWarnings("unused")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //Don't really need to do anything, but for readability it's included
                    }
                });

                b.create().show();
            }

            else {

                // Get an instance of FusedLocationProviderClient.
                if (fusedLocationClient == null){

                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(MainActivity.this);
                }

                getLastKnownLocation();
            }

        }

        catch (Exception e) {

            // A failure here is only printed, and no dialog tells the user.
            e.printStackTrace();
        }

    } //End of private void getLastLocation()

    /**
     * Asks for fresh fixes. It builds a high-accuracy request every 2000 ms (at the fastest 1000
     * ms), checks the device settings against it, and on success subscribes locationCallback on
     * the main looper.
     */
    private void createLocationRequest() {

        if (new TestInternetConnection().isConnected(MainActivity.this)) {

            try {

                String enc = URLEncoder.encode("Försöker få tag på aktuell position", "utf-8");
                AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
            }

            catch (Exception e) {

                e.printStackTrace();
            }
        }

        locationRequest = LocationRequest.create();
        locationRequest.setInterval(2000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        // The settings check answers asynchronously, and the progress dialog shows until then.
        // showProgressDialog does nothing if getLastKnownLocation's dialog is still up, so that
        // dialog is reused.
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

        showProgressDialog(getString(R.string.fetchingPosition));

        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {

            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                // The dialog closes as soon as the settings pass, so none shows while the first
                // fix is awaited.
                dismissProgressDialog();

                // Updates go to locationCallback, which removes them after its first result.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            }
        });

        task.addOnFailureListener(this, new OnFailureListener() {

            @Override
            public void onFailure(@NonNull Exception e) {

                dismissProgressDialog();

                if (new TestInternetConnection().isConnected(MainActivity.this)) {

                    try {

                        String enc = URLEncoder.encode("Misslyckades med aktuell position, " + e.getMessage(), "utf-8");
                        AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                        logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                    }

                    catch (Exception e1) {

                        e1.printStackTrace();
                    }
                }

                // A resolvable failure opens the system dialog for changing location settings with
                // request code 1001. Other failures end the flow after the log.
                if (e instanceof ResolvableApiException) {

                    try {

                        ResolvableApiException rae = (ResolvableApiException) e;
                        rae.startResolutionForResult(MainActivity.this, 1001);
                    }

                    catch (IntentSender.SendIntentException sie) {

                        //Ignore the error.
                    }
                }

            } //End of public void onFailure(@NonNull Exception e)

        }); //End of task.addOnFailureListener(this, new OnFailureListener()

    } //End of private void createLocationRequest()

    /**
     * Only forwards to createLocationRequest.
     */
    private void getCurrentLocation() {

        createLocationRequest();
    }

    private void stopLocationUpdates() {

        // Does nothing when no client has been created yet.
        if (fusedLocationClient != null) {

            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * The field is nulled after dismissing so that the next showProgressDialog builds a new
     * dialog.
     */
    private void dismissProgressDialog() {

        if (selnevoProgressDialog != null) {

            selnevoProgressDialog.dismiss();
            selnevoProgressDialog = null;
        }
    }

    /**
     * Checks fine-location permission at runtime on API 23 and up; below that level permission
     * counts as granted. With permission it asks the fused client for its cached fix, and without
     * it hands over to askPermission.
     */
    @SuppressWarnings("ConstantConditions")
    private void getLastKnownLocation() {

        boolean hasLocationPermission = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                hasLocationPermission = true;
            }

            else {

                if (new TestInternetConnection().isConnected(MainActivity.this)) {

                    try {

                        String enc = URLEncoder.encode("Behörighet saknas för att få position", "utf-8");
                        AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                        logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                    }

                    catch (Exception e) {

                        e.printStackTrace();
                    }
                }

            }
        }

        else {

            hasLocationPermission = true;
        }

        if (hasLocationPermission) {

            // The dialog stays up through the nearby request. AsyncFindReadergroupsNearby
            // dismisses it when it shows a result or an error.
            showProgressDialog(getString(R.string.fetchingPosition));

            if (new TestInternetConnection().isConnected(MainActivity.this)) {

                try {

                    String enc = URLEncoder.encode("Har behörighet för att få positionen", "utf-8");
                    AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                    logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                }

                catch (Exception e) {

                    e.printStackTrace();
                }
            }

            // fusedLocationClient must already exist here; getLastLocation and the permission
            // paths create it before this method is called.
            fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {

                @Override
                public void onSuccess(Location location) {

                    lastKnownLocation = location;

                    if (lastKnownLocation != null) {

                        if (new TestInternetConnection().isConnected(MainActivity.this)) {

                            try {

                                String enc = URLEncoder.encode("Fått tag på senast kända position. Lat: " + lastKnownLocation.getLatitude() + " Long: " + lastKnownLocation.getLongitude() + " Accuracy: " + lastKnownLocation.getAccuracy(), "utf-8");
                                AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                                logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                            }

                            catch (Exception e) {

                                e.printStackTrace();
                            }
                        }

                        AsyncFindReadergroupsNearby asyncFindReadergroupsNearby = new AsyncFindReadergroupsNearby();
                        // currentlocation=0 marks a cached fix. If the facility turns out too far,
                        // the response handler asks for a fresh fix once.
                        asyncFindReadergroupsNearby.execute("https://" + siteUrl + "/api/mobile.php?resource=nearby&gpslat=" + lastKnownLocation.getLatitude() + "&gpslong=" + lastKnownLocation.getLongitude() + "&mobile=" + mobile + "&source=startmenu&currentlocation=0&accuracy=" + lastKnownLocation.getAccuracy() + "&unit=m");
                    }

                    //If null was returned, e.g., getLastLocation() called for the first time immediately after powering on location or resetting GMS
                    else {

                        if (new TestInternetConnection().isConnected(MainActivity.this)) {

                            try {

                                String enc = URLEncoder.encode("Vi ska ha fått tag på senast kända position, men positionen är null. Det kan t.ex. ske om positioneringstjänsterna är inaktiverade, då inaktivering av dem rensar senast kända position från cachen, om enheten aldrig registrerat en position, eller om Google Play services har startats om. Försöker få tag på aktuell position istället", "utf-8");
                                AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                                logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                            }

                            catch (Exception e) {

                                e.printStackTrace();
                            }
                        }

                        //Falls back to requesting the current location
                        getCurrentLocation();
                    }

                } //End of public void onSuccess(Location location)

            }).addOnFailureListener(new OnFailureListener() {

                @Override
                public void onFailure(@NonNull Exception e) {

                    // A failed cached-fix lookup also falls back to a fresh fix, after logging the
                    // message.
                    e.printStackTrace();

                    if (new TestInternetConnection().isConnected(MainActivity.this)) {

                        try {

                            String enc = URLEncoder.encode("Misslyckades med att få tag på den senast kända positionen. Försöker få tag på aktuell position istället." + e.getMessage(), "utf-8");
                            AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                            logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                        }

                        catch (Exception e1) {

                            e1.printStackTrace();
                        }
                    }

                    getCurrentLocation();
                }
            });

        } //End of if (hasLocationPermission)

        else {

            // Without permission the request goes through askPermission, and a grant there
            // re-enters getLastLocation.
            askPermission();
        }

    } //End of private void getLastKnownLocation()

    /**
     * Creates and shows a non-cancellable dialog with the selnevo_progress_dialog view, but only
     * if none exists. A second call keeps the first dialog and its title.
     */
    private void showProgressDialog(String title) {

        if (selnevoProgressDialog == null) {

            selnevoProgressDialog = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setView(R.layout.selnevo_progress_dialog)
                    .create();
            selnevoProgressDialog.setCancelable(false);
            selnevoProgressDialog.show();
        }

    } //End of private void showProgressDialog(String title)

    /**
     * Fetches the nearby-facility JSON for a position and, on the main thread, picks a facility,
     * applies the distance limit, and then starts the facility, retries with a fresh fix, or shows
     * the server's error text.
     */
    private class AsyncFindReadergroupsNearby extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            // An empty URL, a failed read or an I/O error all give null, which onPostExecute
            // reports as no places found. A body that is not a JSON object also gives null.
            if (params[0] == null || params[0].length() < 1) return null;

            try {

                URL url = new URL(params[0]);
                URLConnection urlConnection = url.openConnection();
                // The body is turned into a string by InputStreamToString; the stream is closed
                // only after a successful read.
                InputStream in = new BufferedInputStream (urlConnection.getInputStream());

                String result;

                try {

                    InputStreamToString streamToStringConverter = new InputStreamToString();
                    result = streamToStringConverter.convertStreamToString(in);
                    in.close();
                }

                catch (Exception e) {

                    e.printStackTrace();
                    return null;
                }

                if (result == null) return null;

                JSONObject jObject = null;

                try {

                    jObject = new JSONObject(result);
                }

                catch (JSONException e) {

                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                }

                return jObject;

            } //End of try

            catch (MalformedURLException e) {

                e.printStackTrace();
            }

            catch (IOException e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {

            super.onPostExecute(result);

            if (result != null) {

                // These are the defaults when the response omits a key: no facilities, a limit of
                // 1000 in the requested unit (unit=m), no preset facility (0) and empty error
                // texts.
                JSONArray facilities = new JSONArray();
                double maxDistance = 1000.0;
                int readergroupId = 0;
                String errorNotCloseEnough = "";
                String errorNoFacilitiesFound = "";

                // Keys are read one at a time, and an exception stops the reading; the keys after
                // it keep their defaults.
                try {

                    if (result.has("ErrorNoFacilitiesFound")) {

                        errorNoFacilitiesFound = result.getString("ErrorNoFacilitiesFound");
                    }

                    if (result.has("ErrorNotCloseEnough")) {

                        errorNotCloseEnough = result.getString("ErrorNotCloseEnough");
                    }

                    if (result.has("Facilities")) {

                        facilities = result.getJSONArray("Facilities");
                    }

                    if (result.has("MaxDistance")) {

                        maxDistance = result.getDouble("MaxDistance");
                    }

                    if (result.has("ReadergroupID")) {

                        readergroupId = result.getInt("ReadergroupID");
                    }

                } //End of try

                catch (Exception e) {

                    e.printStackTrace();
                }

                // Facilities are used in response order, so index 0 is treated as the closest.
                if (facilities.length() > 0) {

                    try {

                        JSONObject closestStudio = new JSONObject();
                        boolean validSelection = false;

                        //Utan aktuell position används kundens förvalda anläggning om den finns i svaret
                        if (bypassStartWithGPS && hasTriedCurrentLocation && currentLocation == null && readergroupId > 0) {

                            // Scans every facility for the preset ReadergroupID, and if several
                            // match, the last one wins. This is reached only when the server
                            // allows bypass, a fresh fix was tried, none came, and a preset
                            // exists.
                            for (int i = 0; i < facilities.length(); i++) {

                                JSONObject tmpFacility = facilities.getJSONObject(i);

                                if (tmpFacility.getInt("ReadergroupID") == readergroupId) {

                                    closestStudio = tmpFacility;
                                    validSelection = true;
                                }
                            }

                            //Om kundens förvalda anläggning inte finns i svaret används den närmaste
                            if (!validSelection) {

                                closestStudio = facilities.getJSONObject(0);
                            }

                        } //End of if (bypassStartWithGPS && hasTriedCurrentLocation && currentLocation == null && readergroupId > 0)

                        //Annars används den närmaste anläggningen
                        else {

                            closestStudio = facilities.getJSONObject(0);
                        }

                        // A facility MaxDistance above 0 overrides the response's limit. For
                        // example, a response limit of 500 with a facility value of 0 stays 500,
                        // and a facility value of 200 gives 200.
                        int studioMaxDistance = closestStudio.getInt("MaxDistance");

                        //Anläggningens egen maxdistans gäller om den är större än 0
                        if (studioMaxDistance > 0) {

                            maxDistance = studioMaxDistance;
                        }

                        // Too far counts only outside the bypass case, since the second condition
                        // is the negation of bypass, tried and no fix. For example, Distance 1300
                        // with limit 1000 rejects a normal fix but lets a bypassed customer
                        // through to the else branch.
                        if (closestStudio.getDouble("Distance") > maxDistance && (!bypassStartWithGPS || !hasTriedCurrentLocation || currentLocation != null)) {

                            //Senast kända position var för långt bort, försök med aktuell position
                            if (!hasTriedCurrentLocation) {

                                if (new TestInternetConnection().isConnected(MainActivity.this)) {

                                    try {

                                        String enc = URLEncoder.encode("Den senast kända positionen var inte tillräckligt nära någon anläggning, ska försöka med aktuell position", "utf-8");
                                        AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                                        logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                                    }

                                    catch (Exception e) {

                                        e.printStackTrace();
                                    }
                                }

                                // The progress dialog from getLastKnownLocation stays up until the
                                // settings check in createLocationRequest answers.
                                getCurrentLocation();
                            }

                            else {

                                // A fresh fix that is still too far ends the flow with the
                                // server's ErrorNotCloseEnough text, which is empty if none was
                                // sent.
                                dismissProgressDialog();

                                if (new TestInternetConnection().isConnected(MainActivity.this)) {

                                    try {

                                        String enc = URLEncoder.encode("Aktuell position hittades, men var inte tillräckligt nära någon anläggning, ger upp", "utf-8");
                                        AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                                        logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                                    }

                                    catch (Exception e) {

                                        e.printStackTrace();
                                    }
                                }

                                android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(MainActivity.this);
                                b.setMessage(errorNotCloseEnough);
                                b.setCancelable(false);
                                b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                    @SuppressWarnings("unused")
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                                b.create().show();
                            }
                        } //End of if (closestStudio.getDouble("Distance") > maxDistance)

                        else {

                            try {

                                // The distance is shown as the server sent it, with " km"
                                // appended.
                                String studioDistanceX = closestStudio.getString("Distance") + " km";

                                // Every field is read with a throwing getter, so a facility
                                // missing any of them lands in the catch below, with a server log
                                // instead of a dialog.
                                closestFacility = new NearStudio(closestStudio.getInt("ReadergroupID"), closestStudio.getString("ReadergroupName"), studioDistanceX, closestStudio.getDouble("GpsLat"), closestStudio.getDouble("GpsLong"), closestStudio.getInt("StartMethod"), closestStudio.getString("CloseToMessage"), closestStudio.getInt("MaxDistance"));

                                // A Distance above the limit here means the bypass case let the
                                // customer in. The gap is logged in km from 1000 up, otherwise in
                                // metres; for example, 2500 against 1000 logs 1.5 km, and 1300
                                // against 1000 logs 300.0 m.
                                if (closestStudio.getDouble("Distance") > maxDistance) {

                                    double diff;
                                    String unit;

                                    if (closestStudio.getDouble("Distance") - maxDistance >= 1000) {

                                        diff = (closestStudio.getDouble("Distance") - maxDistance) / 1000;
                                        unit = "km";
                                    }

                                    else {

                                        diff = closestStudio.getDouble("Distance") - maxDistance;
                                        unit = "m";
                                    }

                                    try {

                                        String enc;

                                        // The message says whether the preset facility or the
                                        // nearest one was chosen.
                                        if (validSelection) {

                                            enc = URLEncoder.encode("Kunde inte hitta aktuell position, släpper in kund till deras förvalda anläggning, trots att kunden är " + diff + " " + unit + " ifrån anläggningen", "utf-8");
                                        }

                                        else {

                                            enc = URLEncoder.encode("Kunde inte hitta aktuell position, släpper in kund till  anläggningeng deras senast kända position är närmast, trots att kunden är " + diff + " " + unit + " ifrån anläggningen", "utf-8");
                                        }

                                        AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                                        logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                                    }

                                    catch (Exception e) {

                                        e.printStackTrace();
                                    }

                                } //End of if (closestStudio.getDouble("Distance") > maxDistance)

                                dismissProgressDialog();

                                android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(MainActivity.this);
                                // Shows the facility's CloseToMessage. Ok then starts the facility
                                // by StartMethod: 0 opens the QR scanner, 1 opens the facility's
                                // locked reader page, and any other value does nothing.
                                b.setMessage(closestFacility.getCloseToMessage());
                                b.setCancelable(false);
                                b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        //QR-code
                                        if (closestFacility.getStartMethod() == 0) {

                                            if (new TestInternetConnection().isConnected(MainActivity.this)) {

                                                try {

                                                    AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                                                    String enc = URLEncoder.encode("Ska skanna QR-kod", "utf-8");
                                                    logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                                                }

                                                catch (Exception e) {

                                                    e.printStackTrace();
                                                }
                                            }

                                            Intent scan = new Intent(MainActivity.this, ScanQRCode.class);
                                            activityResultLauncher.launch(scan);
                                        }

                                        //CheckedIn
                                        else if (closestFacility.getStartMethod() == 1) {

                                            String url;

                                            // startWithGpsUrl holds the start_with_gps item's Url.
                                            // An empty one falls back to the site's reader-list
                                            // page with the readergroup, the mobile number and
                                            // locked/1.
                                            if (startWithGpsUrl.length() > 0) {

                                                url = startWithGpsUrl + "/readergroup/" + closestFacility.getReadergroupID();
                                            }

                                            else {

                                                url = "https://" + siteUrl + "/mobile-page/reader-list/readergroup/" + closestFacility.getReadergroupID() + "/mobile/" + mobile + "/locked/1/";
                                            }

                                            Intent locked = new Intent(MainActivity.this, DisplayUrl.class);
                                            locked.putExtra("url", url);
                                            // The title is the tapped menu item's DisplayName.
                                            locked.putExtra("title", selectedMenuItem.getDisplayName());
                                            startActivity(locked);
                                        }

                                    } //End of public void onClick(DialogInterface dialog, int which)

                                }); //End of b.setPositiveButton("Ok", new DialogInterface.OnClickListener()

                                b.create().show();

                            } //End of try

                            catch (Exception e) {

                                // Errors while building or showing the facility close the progress
                                // dialog and are sent to the server with the exception text.
                                dismissProgressDialog();

                                e.printStackTrace();

                                if (new TestInternetConnection().isConnected(MainActivity.this)) {

                                    try {

                                        String enc = URLEncoder.encode("Exception vid kontroll om användaren är tillräckligt nära någon anläggning. " + e.getLocalizedMessage(), "utf-8");
                                        AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                                        logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                                    }

                                    catch (Exception e1) {

                                        e1.printStackTrace();
                                    }
                                }
                            }

                        } //End of else

                    } //End of try

                    catch (Exception e) {

                        // Errors while reading the chosen facility, such as a missing MaxDistance
                        // or Distance, end here with the same clean-up and log.
                        dismissProgressDialog();

                        e.printStackTrace();

                        if (new TestInternetConnection().isConnected(MainActivity.this)) {

                            try {

                                String enc = URLEncoder.encode("Exception vid kontroll om användaren är tillräckligt nära någon anläggning. " + e.getLocalizedMessage(), "utf-8");
                                AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                                logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                            }

                            catch (Exception e1) {

                                e1.printStackTrace();
                            }
                        }
                    }

                } //End of if (facilities.length() > 0)

                else {

                    // An empty Facilities array shows the server's ErrorNoFacilitiesFound text,
                    // which is empty if none was sent.
                    dismissProgressDialog();

                    android.app.AlertDialog.Builder b4 = new android.app.AlertDialog.Builder(MainActivity.this);
                    b4.setMessage(errorNoFacilitiesFound);
                    b4.setCancelable(false);
                    b4.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @SuppressWarnings("unused")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            //Don't really need to do anything, but for readability it's included
                        }
                    });

                    b4.create().show();
                }
            }

            else {

                // A null result from a network, read or parse failure shows the built-in
                // NoPlacesFound text.
                dismissProgressDialog();

                android.app.AlertDialog.Builder b3 = new android.app.AlertDialog.Builder(MainActivity.this);
                b3.setMessage(getString(R.string.NoPlacesFound));
                b3.setCancelable(false);
                b3.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @SuppressWarnings("unused")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //Don't really need to do anything, but for readability it's included
                    }
                });

                b3.create().show();
            }

        } //End of protected void onPostExecute(JSONObject result)

    } //End of class AsyncFindReadergroupsNearby extends AsyncTask<String, Void, JSONObject>

    /**
     * Fetches a JSON object the same way as AsyncFindReadergroupsNearby and applies it as start
     * information: stored theme and text settings, the start layout, the side menu, suppliers and
     * the start menu. The deleteaccount request also goes through this handler.
     */
    private class AsyncJSONRequest extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {

            // The null rules match the nearby task: a bad URL, a read or I/O failure, or a body
            // that is not an object gives null, and onPostExecute then changes nothing, so the
            // empty view stays.
            if (params[0] == null || params[0].length() < 1) return null;

            try {

                URL url = new URL(params[0]);
                URLConnection urlConnection = url.openConnection();
                InputStream in = new BufferedInputStream (urlConnection.getInputStream());

                String result;

                try {

                    InputStreamToString streamToStringConverter = new InputStreamToString();
                    result = streamToStringConverter.convertStreamToString(in);
                    in.close();
                }

                catch (Exception e) {

                    e.printStackTrace();
                    return null;
                }

                if (result == null) return null;

                JSONObject jObject = null;

                try {

                    jObject = new JSONObject(result);
                }

                catch (JSONException e) {

                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                }

                return jObject;

            } //End of try

            catch (MalformedURLException e) {

                e.printStackTrace();
            }

            catch (IOException e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            super.onPostExecute(result);

            if (result != null) {

                JSONArray jArray = null;
                JSONArray sideArray = null;
                JSONArray suppliersArray = null;

                String hexcode = null;
                String bannerText = null;

                // One editor is reused throughout. Each apply writes the changes made so far, so
                // keys saved earlier stay saved even if a later key throws.
                SharedPreferences.Editor editor = prefs.edit();

                try {

                    // All keys are read in one try. A JSONException stops at that key, and every
                    // later key, including StartMenuLayout and the text defaults below, is
                    // skipped.
                    if (result.has("startMenu")) {

                        jArray = result.getJSONArray("startMenu");
                    }

                    if (result.has("sideMenu")) {

                        sideArray = result.getJSONArray("sideMenu");
                    }

                    if (result.has("suppliers")) {

                        suppliersArray = result.getJSONArray("suppliers");
                    }

                    if (result.has("hexcode")) {

                        hexcode = result.getString("hexcode");
                    }

                    if (result.has("bannerText")) {

                        bannerText = result.getString("bannerText");
                    }

                    if (result.has("AppButtonColor")) {

                        editor.putString("AppButtonColor", result.getString("AppButtonColor"));
                        editor.apply();
                    }

                    if (result.has("AppButtonBorderColor")) {

                        editor.putString("AppButtonBorderColor", result.getString("AppButtonBorderColor"));
                        editor.apply();
                    }

                    if (result.has("AppButtonClickColor")) {

                        editor.putString("AppButtonClickColor", result.getString("AppButtonClickColor"));
                        editor.apply();
                    }

                    if (result.has("AppButtonDisabledColor")) {

                        editor.putString("AppButtonDisabledColor", result.getString("AppButtonDisabledColor"));
                        editor.apply();
                    }

                    if (result.has("AppTextColor")) {

                        // Text, outline and top bar colours update both the field used by the UI
                        // code below and the stored copy that onResume reads next time.
                        appTextColor = result.getString("AppTextColor");
                        editor.putString("AppTextColor", appTextColor);
                        editor.apply();
                    }

                    if (result.has("AppOutlineTextColor")) {

                        appOutlineTextColor = result.getString("AppOutlineTextColor");
                        editor.putString("AppOutlineTextColor", appOutlineTextColor);
                        editor.apply();
                    }

                    if (result.has("AppTopBarColor")) {

                        appTopBarColor = result.getString("AppTopBarColor");
                        editor.putString("AppTopBarColor", appTopBarColor);
                        editor.apply();

                        // The top bar is recoloured at once, but the title colour changes only on
                        // the next onResume.
                        ActionBar actionBar = getSupportActionBar();

                        if (actionBar != null) {

                            if (appTopBarColor.length() > 0) {

                                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(appTopBarColor)));
                            }
                        }

                    } //End of if (result.has("AppTopBarColor"))

                    if (result.has("AppSpecialButtonColor")) {

                        editor.putString("AppSpecialButtonColor", result.getString("AppSpecialButtonColor"));
                        editor.apply();
                    }

                    if (result.has("AppSpecialButtonBorderColor")) {

                        editor.putString("AppSpecialButtonBorderColor", result.getString("AppSpecialButtonBorderColor"));
                        editor.apply();
                    }

                    if (result.has("AppSpecialButtonClickColor")) {

                        editor.putString("AppSpecialButtonClickColor", result.getString("AppSpecialButtonClickColor"));
                        editor.apply();
                    }

                    if (result.has("AppMarqueeColor")) {

                        appMarqueeColor = result.getString("AppMarqueeColor");
                        editor.putString("AppMarqueeColor", appMarqueeColor);
                        editor.apply();
                    }

                    // CardholderFound "0" clears the stored number and pin, while mobile keeps its
                    // value until the next onResume.
                    if (result.has("CardholderFound") && result.getString("CardholderFound").equals("0")) {

                        editor.putString("number","");
                        editor.putString("pin","");
                        editor.apply();
                    }

                    if (result.has("Subscription")) {

                        editor.putString("subscription",result.getString("Subscription"));
                        editor.apply();
                    }

                    if (result.has("Admin")) {

                        // aclgroup "1" marks an admin and "4" everyone else, including a response
                        // without Admin. AdminSupplier is stored only for admins; for everyone
                        // else the old value stays.
                        if (result.getBoolean("Admin")) {

                            editor.putString("aclgroup", "1");

                            if (result.has("AdminSupplier")) {

                                editor.putString("supplier", result.getString("AdminSupplier"));
                            }

                            editor.apply();
                        }

                        else {

                            editor.putString("aclgroup", "4");
                            editor.apply();
                        }

                    }

                    else {

                        editor.putString("aclgroup", "4");
                        editor.apply();
                    }

                    if (result.has("LatestAndroid")) {

                        try {

                            PackageInfo packageInfo = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0);

                            // Compared part by part, so "1.10" is newer than "1.9"; a missing or empty part counts as 0.
                            String[] installedParts = packageInfo.versionName.split("\\."), latestParts = result.getString("LatestAndroid").split("\\.");
                            // The loop stops at the first part that differs. For example,
                            // installed "1.9.2" and latest "1.10" give 1 and 1 for part 0, then 9
                            // and 10 for part 1, so the loop ends and 9 < 10 asks for the update.
                            // A non-numeric part throws NumberFormatException, which is caught
                            // below, and no dialog appears.
                            int versionCode = 0, latestVersion = 0;
                            for (int i = 0; versionCode == latestVersion && i < Math.max(installedParts.length, latestParts.length); i++) {
                                versionCode = i < installedParts.length ? Integer.parseInt(installedParts[i]) : 0;
                                latestVersion = i < latestParts.length && latestParts[i].length() > 0 ? Integer.parseInt(latestParts[i]) : 0;
                            }

                            if (versionCode < latestVersion) {

                                // Built-in English texts are used unless the server sends its own
                                // title and message.
                                String originalTitle = "There is a required update for the app";
                                String originalMessage = "Would you like to update the app now?";

                                if (result.has("LatestVersionErrorTitle")) {

                                    originalTitle = result.getString("LatestVersionErrorTitle");
                                }

                                if (result.has("LatestVersionErrorMessage")) {

                                    originalMessage = result.getString("LatestVersionErrorMessage");
                                }

                                android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(MainActivity.this);
                                b.setTitle(originalTitle);
                                b.setMessage(originalMessage);
                                b.setCancelable(false);
                                b.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        boolean installed;

                                        try {

                                            // The store link opens only if the app store package
                                            // named here is installed; otherwise Yes just closes
                                            // the dialog.
                                            getPackageManager().getApplicationInfo("com.android.vending", 0);
                                            installed = true;
                                        }

                                        catch (PackageManager.NameNotFoundException e) {

                                            installed = false;
                                        }

                                        if (installed) {

                                            // The market URI uses the packageName resource, not
                                            // getPackageName().
                                            Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + MainActivity.this.getResources().getString(R.string.packageName)));
                                            startActivity(viewIntent);
                                        }

                                    } //End of public void onClick(DialogInterface dialog, int which)

                                }); //End of b.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()

                                b.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                                    @SuppressLint("ObsoleteSdkInt")
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // No finishes this task's activities, as back does, so the
                                        // app closes instead of being used without the update.
                                        if (Build.VERSION.SDK_INT >= 16) {

                                            finishAffinity();
                                        }

                                        else {

                                            finish();
                                        }

                                    }

                                }); //End of b.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()

                                b.create().show();

                            } //End of if (versionCode < latestVersion)

                        }

                        catch (Exception e) {

                            e.printStackTrace();
                        }

                    } //End of if (result.has("LatestAndroid"))

                    // StartMenuLayout defaults to 1 when absent. If parsing stopped earlier, the
                    // field keeps its previous value, which is 0 on the first load, and no start
                    // layout is inflated below.
                    if (result.has("StartMenuLayout")) {

                        startMenuLayout = result.getInt("StartMenuLayout");
                    }

                    else {

                        startMenuLayout = 1;
                    }

                    // Location texts get built-in defaults when missing, so after a full parse the
                    // dialog fields set here are non-null.
                    if (result.has("LOCATION_SERVICES_DISABLED_MESSAGE")) {

                        editor.putString("LOCATION_SERVICES_DISABLED_MESSAGE", result.getString("LOCATION_SERVICES_DISABLED_MESSAGE"));
                        editor.apply();
                    }

                    else {

                        editor.putString("LOCATION_SERVICES_DISABLED_MESSAGE", getString(R.string.PositionsDisabled));
                        editor.apply();
                    }

                    if (result.has("LOCATION_SERVICES_DISABLED_TITLE")) {

                        editor.putString("LOCATION_SERVICES_DISABLED_TITLE", result.getString("LOCATION_SERVICES_DISABLED_TITLE"));
                        editor.apply();
                    }

                    else {

                        editor.putString("LOCATION_SERVICES_DISABLED_TITLE", "");
                        editor.apply();
                    }

                    if (result.has("REQUIRED_PERMISSION_DENIED_MESSAGE")) {

                        editor.putString("REQUIRED_PERMISSION_DENIED_MESSAGE", result.getString("REQUIRED_PERMISSION_DENIED_MESSAGE"));
                        editor.apply();
                    }

                    else {

                        editor.putString("REQUIRED_PERMISSION_DENIED_MESSAGE","Appen måste ha behörigheten för att kunna utföra den begärda åtgärden. Vill du ge appen behörigheten nu?");
                        editor.apply();
                    }

                    if (result.has("REQUIRED_PERMISSION_DENIED_TITLE")) {

                        permissionDenied = result.getString("REQUIRED_PERMISSION_DENIED_TITLE");
                        editor.putString("REQUIRED_PERMISSION_DENIED_TITLE", permissionDenied);
                        editor.apply();
                    }

                    else {

                        permissionDenied = "Obligatorisk behörighet nekad";
                        editor.putString("REQUIRED_PERMISSION_DENIED_TITLE", permissionDenied);
                        editor.apply();
                    }

                    if (result.has("PositionDeniedForever")) {

                        positionDeniedForever = result.getString("PositionDeniedForever");
                        editor.putString("PositionDeniedForever", positionDeniedForever);
                        editor.apply();
                    }

                    else {

                        positionDeniedForever = getString(R.string.positionsDisabledForever);
                        editor.putString("PositionDeniedForever", positionDeniedForever);
                        editor.apply();
                    }

                    if (result.has("EnableLocationServices")) {

                        enableLocationServices = result.getString("EnableLocationServices");
                        editor.putString("EnableLocationServices", enableLocationServices);
                        editor.apply();
                    }

                    else {

                        enableLocationServices = getString(R.string.PositionsDisabled);
                        editor.putString("EnableLocationServices", enableLocationServices);
                        editor.apply();
                    }

                    if (result.has("Settings")) {

                        settings = result.getString("Settings");
                        editor.putString("Settings", settings);
                        editor.apply();
                    }

                    else {

                        // The settings button falls back to the bContinue text.
                        settings = getString(R.string.bContinue);
                        editor.putString("Settings", settings);
                        editor.apply();
                    }

                    if (result.has("BypassStartWithGPS")) {

                        // A missing flag turns the bypass off.
                        bypassStartWithGPS = result.getBoolean("BypassStartWithGPS");
                    }

                    else {

                        bypassStartWithGPS = false;
                    }

                    //Should create a preference with the name StartPageHeading to get this to work
                    if (result.has("StartPageHeading")) {

                        editor.putString("StartPageHeading", result.getString("StartPageHeading"));
                        editor.apply();
                    }

                    //Without a heading from the server an empty one is stored, so the default in onResume is not used
                    else {

                        editor.putString("StartPageHeading", "");
                        editor.apply();
                    }

                    //Should create a preference with the name LoginUrl to get this to work
                    if (result.has("LoginUrl")) {

                        editor.putString("LoginUrl", result.getString("LoginUrl"));
                        editor.apply();
                    }

                    //Should create a preference with the name StartUrl to get this to work
                    if (result.has("StartUrl")) {

                        editor.putString("StartUrl", result.getString("StartUrl"));
                        editor.apply();
                    }

                    // Unlike the texts above, startWithGpsExplanation has no default and keeps its
                    // earlier value when the key is missing.
                    if (result.has("start_with_gps_explanation")) {

                        startWithGpsExplanation = result.getString("start_with_gps_explanation");
                    }

                } //End of try

                catch (JSONException e) {

                    e.printStackTrace();
                }

                // The layout is inflated after all keys are read, so the grid can use the new text
                // colours. Every view looked up below exists only after this call.
                if (startMenuLayout == 1) {

                    setContentView(R.layout.start_menu_list);

                    startMenuList = findViewById(R.id.startMenuList);

                    // The adapter starts with the list from the previous response, which is null
                    // on the first load. The start-menu loop further down hands it the new list.
                    startMenuAdpt = new MenuAdapter(startAppMenuList, MainActivity.this);
                    startMenuList.setAdapter(startMenuAdpt);

                }

                else if (startMenuLayout == 2) {

                    setContentView(R.layout.start_menu_grid_like);

                    ivIcon1 = findViewById(R.id.ivIcon1);
                    ivIcon2 = findViewById(R.id.ivIcon2);
                    ivIcon3 = findViewById(R.id.ivIcon3);
                    ivIcon4 = findViewById(R.id.ivIcon4);
                    ivIcon5 = findViewById(R.id.ivIcon5);

                    llButton1 = findViewById(R.id.llButton1);
                    llButton2 = findViewById(R.id.llButton2);
                    llButton3 = findViewById(R.id.llButton3);
                    llButton4 = findViewById(R.id.llButton4);
                    llButton5 = findViewById(R.id.llButton5);

                    tvButtonText1 = findViewById(R.id.tvButtonText1);
                    tvButtonText2 = findViewById(R.id.tvButtonText2);
                    tvButtonText3 = findViewById(R.id.tvButtonText3);
                    tvButtonText4 = findViewById(R.id.tvButtonText4);
                    tvButtonText5 = findViewById(R.id.tvButtonText5);

                    // Button texts get AppTextColor, and only then an outline shadow with radius
                    // 1.6 and offset 4, 4 in AppOutlineTextColor.
                    if (appTextColor != null && appTextColor.length() > 0) {

                        tvButtonText1.setTextColor(Color.parseColor(appTextColor));
                        tvButtonText2.setTextColor(Color.parseColor(appTextColor));
                        tvButtonText3.setTextColor(Color.parseColor(appTextColor));
                        tvButtonText4.setTextColor(Color.parseColor(appTextColor));
                        tvButtonText5.setTextColor(Color.parseColor(appTextColor));

                        if (appOutlineTextColor != null && appOutlineTextColor.length() > 0) {

                            tvButtonText1.setShadowLayer(1.6f, 4, 4, Color.parseColor(appOutlineTextColor));
                            tvButtonText2.setShadowLayer(1.6f, 4, 4, Color.parseColor(appOutlineTextColor));
                            tvButtonText3.setShadowLayer(1.6f, 4, 4, Color.parseColor(appOutlineTextColor));
                            tvButtonText4.setShadowLayer(1.6f, 4, 4, Color.parseColor(appOutlineTextColor));
                            tvButtonText5.setShadowLayer(1.6f, 4, 4, Color.parseColor(appOutlineTextColor));
                        }
                    }

                } //End of else if (startMenuLayout == 2)

                // hexcode is stored only when present, so an older value survives a response
                // without it.
                if (hexcode != null) {

                    editor.putString("hexcode", hexcode);
                    editor.apply();
                }

                // Both layouts share the side menu and marquee views, which are looked up by the
                // same ids.
                if (startMenuLayout == 1 || startMenuLayout == 2) {

                    Display display = getWindowManager().getDefaultDisplay();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    display.getMetrics(displayMetrics);

                    float density	= getResources().getDisplayMetrics().density;
                    // Width in dp. For example, 1080 px at density 3.0 gives 360 dp, and 60% of
                    // that, 216, goes to Utils.getPx, whose result is the side menu's width.
                    float width 	= displayMetrics.widthPixels/density;

                    slideMenuList = findViewById(R.id.slideMenuList);

                    slideMenuLayout = findViewById(R.id.slideMenuLayout);
                    greyView = findViewById(R.id.gradientViewWhenSideMenu);

                    slideMenuLayout.setLayoutParams(new RelativeLayout.LayoutParams(Utils.getPx(getApplicationContext(), (int) (width*60/100)), RelativeLayout.LayoutParams.MATCH_PARENT));

                    // The side menu and overlay start hidden every time a layout is inflated.
                    slideMenuLayout.setVisibility(RelativeLayout.GONE);
                    greyView.setVisibility(View.GONE);

                    greyView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            closeSideMenu();

                        }
                    });

                    slideMenuList = findViewById(R.id.slideMenuList);

                    // Created with the previous side list, which may be null; the enabled items
                    // are handed to it below.
                    slideMenuAdpt = new SlideMenuAdapter(sideAppMenuList, MainActivity.this);
                    slideMenuList.setAdapter(slideMenuAdpt);

                    stvMarquee = findViewById(R.id.stvMarquee);

                    // The marquee text is size 30 and bold, in AppMarqueeColor or the marqueeColor
                    // resource.
                    stvMarquee.setTextSize(30);
                    stvMarquee.setTypeface(null, Typeface.BOLD);

                    if (appMarqueeColor != null && appMarqueeColor.length() > 0) {

                        stvMarquee.setTextColor(Color.parseColor(appMarqueeColor));
                    }

                    else {

                        stvMarquee.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.marqueeColor));
                    }

                    // The banner scrolls only when the response had bannerText. A single
                    // supplier's BannerText replaces it further down.
                    if (bannerText != null) {

                        stvMarquee.setText(bannerText);
                        stvMarquee.startScroll();
                    }

                } //End of if (startMenuLayout == 1 || startMenuLayout == 2)

                try {

                    // The raw side array is cached under sideMenu. The list is rebuilt with only
                    // the items whose Disabled is not 1, in response order, and the adapter gets
                    // the list and a refresh after each added item.
                    if (sideArray != null && sideArray.length() > 0) {

                        editor.putString("sideMenu", sideArray.toString());
                        editor.apply();

                        sideAppMenuList = new ArrayList<>();

                        for (int i = 0; i < sideArray.length(); i++) {

                            JSONObject tmpObject = sideArray.getJSONObject(i);

                            if (tmpObject.getInt("Disabled") != 1) {

                                AppMenu tmp = new AppMenu(tmpObject.getString("DisplayName"), tmpObject.getString("Name"), tmpObject.getString("Url"), tmpObject.getInt("Priority"), tmpObject.getInt("Disabled"), tmpObject.getString("ImageURL"));
                                sideAppMenuList.add(tmp);
                                slideMenuAdpt.setItemList(sideAppMenuList);
                                slideMenuAdpt.notifyDataSetChanged();
                            }

                        } //End of for (int i = 0; i < sideArray.length(); i++)

                        // Positions map to sideAppMenuList, so the adapter must show exactly that
                        // list in that order. Each tap runs menuAction and then closes the menu.
                        slideMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                AppMenu tmp = sideAppMenuList.get(position);
                                menuAction(tmp);
                                closeSideMenu();
                            }
                        });

                    } //End of if (sideArray != null && sideArray.length() > 0)

                    // Rebuilds the options menu so that onCreateOptionsMenu applies the new text
                    // colour to the menu icon.
                    invalidateOptionsMenu();

                } //End of try

                catch (Exception e) {

                    e.printStackTrace();
                }

                try {

                    if (suppliersArray != null && suppliersArray.length() > 0) {

                        // A missing AgUrl is stored as an empty string, and every other key is
                        // required. One bad supplier stops the loop with a partly filled
                        // supplierList and leaves supplierCount unchanged.
                        supplierList = new ArrayList<>();

                        for (int i = 0; i < suppliersArray.length(); i++) {

                            JSONObject tmpObject = suppliersArray.getJSONObject(i);
                            Supplier tmpSupplier;

                            //Saknas AgUrl används en tom sträng
                            if (tmpObject.has("AgUrl")) {

                                tmpSupplier = new Supplier(tmpObject.getInt("SupplierID"), tmpObject.getString("Name"), tmpObject.getString("Logotype"), tmpObject.getString("SupportEmail"), tmpObject.getString("AppDesign"), tmpObject.getString("AbmUrl"), tmpObject.getString("BannerText"), tmpObject.getString("InformationUrl"), tmpObject.getString("Image"), tmpObject.getInt("AvailableRooms"), tmpObject.getString("AgUrl"));
                            }

                            else {

                                tmpSupplier = new Supplier(tmpObject.getInt("SupplierID"), tmpObject.getString("Name"), tmpObject.getString("Logotype"), tmpObject.getString("SupportEmail"), tmpObject.getString("AppDesign"), tmpObject.getString("AbmUrl"), tmpObject.getString("BannerText"), tmpObject.getString("InformationUrl"), tmpObject.getString("Image"), tmpObject.getInt("AvailableRooms"), "");
                            }

                            supplierList.add(tmpSupplier);

                        } //End of for (int i = 0; i < suppliersArray.length(); i++)

                        // The count is stored and also kept in supplierCount for menuAction's
                        // branches.
                        editor.putInt("supplierCount", supplierList.size());
                        editor.apply();

                        supplierCount = supplierList.size();

                        // With exactly one supplier, its BannerText replaces the marquee text.
                        // stvMarquee exists only if a layout was inflated above.
                        if (supplierCount == 1) {

                            Supplier supplier = supplierList.get(0);
                            stvMarquee.setText(supplier.getBannerText());
                            stvMarquee.startScroll();
                        }

                    } //End of if (suppliersArray != null && suppliersArray.length() > 0)

                } //End of try

                catch (Exception e) {

                    e.printStackTrace();
                }

                try {

                    // Only start items whose Disabled is not 1 are used. Layout 1 collects them
                    // for the list, and layout 2 binds each to the grid slot given by Priority 1
                    // to 5, so any other Priority is not shown and a repeated Priority replaces
                    // the earlier item's text and click.
                    if (jArray != null && jArray.length() > 0) {

                        startAppMenuList = new ArrayList<>();

                        for (int i = 0; i < jArray.length(); i++) {

                            JSONObject tmpObject = jArray.getJSONObject(i);

                            if (tmpObject.getInt("Disabled") != 1) {

                                // Declared final so the grid click listeners can capture it.
                                final AppMenu tmpStartMenu = new AppMenu(tmpObject.getString("DisplayName"), tmpObject.getString("Name"), tmpObject.getString("Url"), tmpObject.getInt("Priority"), tmpObject.getInt("Disabled"), tmpObject.getString("ImageURL"));

                                if (startMenuLayout == 1) {

                                    startAppMenuList.add(tmpStartMenu);
                                    startMenuAdpt.setItemList(startAppMenuList);
                                    startMenuAdpt.notifyDataSetChanged();
                                }

                                else if (startMenuLayout == 2) {

                                    if (tmpStartMenu.getPriority() == 1) {

                                        // An empty ImageURL leaves the slot's icon as defined in
                                        // the layout; otherwise ImageDownloaderTask loads the
                                        // image into that slot's ImageView.
                                        if (tmpStartMenu.getImageUrl().length() > 0) {

                                            new ImageDownloaderTask(ivIcon1, tmpStartMenu.getImageUrl(), MainActivity.this).execute(tmpStartMenu.getImageUrl());
                                        }

                                        tvButtonText1.setText(tmpStartMenu.getDisplayName());

                                        llButton1.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {

                                                menuAction(tmpStartMenu);
                                            }
                                        });
                                    }

                                    else if (tmpStartMenu.getPriority() == 2) {

                                        if (tmpStartMenu.getImageUrl().length() > 0) {

                                            new ImageDownloaderTask(ivIcon2, tmpStartMenu.getImageUrl(), MainActivity.this).execute(tmpStartMenu.getImageUrl());
                                        }

                                        tvButtonText2.setText(tmpStartMenu.getDisplayName());

                                        llButton2.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {

                                                menuAction(tmpStartMenu);
                                            }
                                        });
                                    }

                                    else if (tmpStartMenu.getPriority() == 3) {

                                        if (tmpStartMenu.getImageUrl().length() > 0) {

                                            new ImageDownloaderTask(ivIcon3, tmpStartMenu.getImageUrl(), MainActivity.this).execute(tmpStartMenu.getImageUrl());
                                        }

                                        tvButtonText3.setText(tmpStartMenu.getDisplayName());

                                        llButton3.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {

                                                menuAction(tmpStartMenu);
                                            }
                                        });
                                    }

                                    else if (tmpStartMenu.getPriority() == 4) {

                                        if (tmpStartMenu.getImageUrl().length() > 0) {

                                            new ImageDownloaderTask(ivIcon4, tmpStartMenu.getImageUrl(), MainActivity.this).execute(tmpStartMenu.getImageUrl());
                                        }

                                        tvButtonText4.setText(tmpStartMenu.getDisplayName());

                                        llButton4.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {

                                                menuAction(tmpStartMenu);
                                            }
                                        });
                                    }

                                    else if (tmpStartMenu.getPriority() == 5) {

                                        if (tmpStartMenu.getImageUrl().length() > 0) {

                                            new ImageDownloaderTask(ivIcon5, tmpStartMenu.getImageUrl(), MainActivity.this).execute(tmpStartMenu.getImageUrl());
                                        }

                                        tvButtonText5.setText(tmpStartMenu.getDisplayName());

                                        llButton5.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {

                                                menuAction(tmpStartMenu);
                                            }
                                        });
                                    }

                                } //End of else if (startMenuLayout == 2)

                            } //End of if (tmpObject.getInt("Disabled") != 1)

                        } //End of for (int i = 0; i < jArray.length(); i++)

                        if (startMenuLayout == 1) {

                            // List positions map to startAppMenuList, the same list the adapter
                            // was given.
                            startMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                    AppMenu tmp = startAppMenuList.get(position);
                                    menuAction(tmp);
                                }
                            });
                        }

                    } //End of if (jArray != null && jArray.length() > 0)

                } //End of try

                catch (Exception e) {

                    e.printStackTrace();
                }

            } //End of if (result != null)

        } //End of protected void onPostExecute(JSONObject result)

    } //End of private class AsyncJSONRequest extends AsyncTask<String, Void, JSONObject>

    /**
     * Sends one message to the logging endpoint with a GET and reads the reply. The reply is only
     * written to the debug log, and any failure gives null, which is otherwise ignored.
     */
    private class AsyncSimpleLoggingRequest extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            if (params[0] == null || params[0].length() < 1) return null;

            try {

                URL url = new URL(params[0]);
                URLConnection urlConnection = url.openConnection();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                String result;

                try {

                    InputStreamToString streamToStringConverter = new InputStreamToString();
                    result = streamToStringConverter.convertStreamToString(in);
                    in.close();

                }

                catch (Exception e) {

                    e.printStackTrace();
                    return null;
                }

                if (result == null) return null;

                else return result;
            }

            catch (MalformedURLException e) {

                e.printStackTrace();
            }

            catch (IOException e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            if (result != null) {

                Log.d("simple logging", result);
            }

        } //End of protected void onPostExecute(String result)

    } //End of private class AsyncSimpleLoggingRequest extends AsyncTask<String, Void, String>

    /**
     * Acts on the data returned by ScanQRCode. Type 8 opens the scanned URL, Type 7 puts the
     * scanned text into startUrl or opens a product page, any other Type does nothing, and a null
     * intent shows the invalid-QR dialog.
     */
    private void handleScanResult(Intent result) {

        if (result != null) {

            int type = result.getIntExtra("Type", 0);

            String text = "";

            //url
            if (type == 8) {

                String tmpUrl = result.getStringExtra("Url");
                String urlDisplayValue = result.getStringExtra("UrlDisplayValue");
                String rawUrlValue = result.getStringExtra("UrlRawValue");
                String headline = result.getStringExtra("Url_Title");

                //Url har högst prioritet, sedan UrlDisplayValue och sist UrlRawValue
                if (tmpUrl != null && tmpUrl.length() > 0) {

                    text = tmpUrl;
                }

                else if (urlDisplayValue != null && urlDisplayValue.length() > 0) {

                    text = urlDisplayValue;
                }

                else if (rawUrlValue != null && rawUrlValue.length() > 0) {

                    text = rawUrlValue;
                }

                // If none of the three values is set, the scan is logged and the invalid-QR dialog
                // is shown.
                if (text.length() > 0) {

                    Intent displayUrl = new Intent(MainActivity.this, DisplayUrl.class);
                    displayUrl.putExtra("url", text);
                    displayUrl.putExtra("title", headline);
                    startActivity(displayUrl);
                }

                else {

                    if (new TestInternetConnection().isConnected(MainActivity.this)) {

                        try {

                            AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                            String enc = URLEncoder.encode("Skanning klar, resultat saknar URL." + text, "utf-8");
                            logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                        }

                        catch (Exception e) {

                            e.printStackTrace();
                        }
                    }

                    android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(MainActivity.this);
                    b.setTitle(getString(R.string.invalidQR));
                    b.setMessage(getString(R.string.somethingWrong));
                    b.setCancelable(false);
                    b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @SuppressWarnings("unused")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            //Don't really need to do anything, but for readability it's included
                        }
                    });

                    b.create().show();
                }

            } //End of if (type == 8)

            //text
            else if (type == 7) {

                String tmpText = result.getStringExtra("Text");

                if (tmpText != null && tmpText.length() > 0) {

                    text = tmpText;

                    // With a startUrl, the text goes in at the first marker found in this order:
                    // [device], [reader], device=, /device/, reader=, /reader/. If none is found,
                    // "/reader/" plus the text is appended.
                    if (startUrl != null && startUrl.length() > 0) {

                        if (startUrl.contains("[device]")) {

                            // replace swaps every occurrence of the placeholder.
                            startUrl = startUrl.replace("[device]", text);
                        }

                        else if (startUrl.contains("[reader]")) {

                            startUrl = startUrl.replace("[reader]", text);
                        }

                        else if (startUrl.contains("device=")) {

                            String keyValue = "device=";
                            // split cuts the URL at the key, the text goes right after the first
                            // key, and the piece after it is kept. For example,
                            // "start?device=&x=1" splits into "start?" and "&x=1" and becomes
                            // "start?device=ABC&x=1", while "start?device=" gives one piece and
                            // becomes "start?device=ABC".
                            String[] tmpStartUrl = startUrl.split(keyValue);
                            startUrl = tmpStartUrl[0] + keyValue + text;

                            if (tmpStartUrl.length > 1) {

                                startUrl += tmpStartUrl[1];
                            }

                        }

                        else if (startUrl.contains("/device/")) {

                            String keyValue = "/device/";
                            String[] tmpStartUrl = startUrl.split(keyValue);
                            startUrl = tmpStartUrl[0] + keyValue + text;

                            if (tmpStartUrl.length > 1) {

                                startUrl += tmpStartUrl[1];
                            }

                        }

                        else if (startUrl.contains("reader=")) {

                            String keyValue = "reader=";
                            String[] tmpStartUrl = startUrl.split(keyValue);
                            startUrl = tmpStartUrl[0] + keyValue + text;

                            if (tmpStartUrl.length > 1) {

                                startUrl += tmpStartUrl[1];
                            }

                        }

                        else if (startUrl.contains("/reader/")) {

                            String keyValue = "/reader/";
                            String[] tmpStartUrl = startUrl.split(keyValue);
                            startUrl = tmpStartUrl[0] + keyValue + text;

                            if (tmpStartUrl.length > 1) {

                                startUrl += tmpStartUrl[1];
                            }
                        }

                        else {

                            // With no marker, "start" for example becomes "start/reader/ABC".
                            startUrl += "/reader/" + text;
                        }

                        // startUrl is rewritten in place, so a later scan works on the already
                        // filled URL until the start item is chosen again with a non-empty Url.
                        Intent displayUrl = new Intent(MainActivity.this, DisplayUrl.class);
                        displayUrl.putExtra("url", startUrl);
                        displayUrl.putExtra("title", selectedMenuItem.getDisplayName());
                        startActivity(displayUrl);
                    }

                    else {

                        // Without a startUrl, the scanned text is passed on as a product ID.
                        Intent products = new Intent(MainActivity.this, Products.class);
                        products.putExtra("ID", text);
                        startActivity(products);
                    }

                } //End of if (tmpText != null && tmpText.length() > 0)

                else {

                    // An empty or missing Text is logged and shows the invalid-QR dialog.
                    if (new TestInternetConnection().isConnected(MainActivity.this)) {

                        try {

                            AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                            String enc = URLEncoder.encode("Skanning klar, resultat saknar text." + tmpText, "utf-8");
                            logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                        }

                        catch (Exception e) {

                            e.printStackTrace();
                        }
                    }

                    android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(MainActivity.this);
                    b.setTitle(getString(R.string.invalidQR));
                    b.setMessage(getString(R.string.somethingWrong));
                    b.setCancelable(false);
                    b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @SuppressWarnings("unused")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            //Don't really need to do anything, but for readability it's included
                        }
                    });

                    b.create().show();
                }

            } //End of else if (type == 7)

        } //End of if (result != null)

        else {

            if (new TestInternetConnection().isConnected(MainActivity.this)) {

                try {

                    AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                    String enc = URLEncoder.encode("Skanning klar, intent saknas.", "utf-8");
                    logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                }

                catch (Exception e) {

                    e.printStackTrace();
                }
            }

            android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(MainActivity.this);
            b.setTitle(getString(R.string.invalidQR));
            b.setMessage(getString(R.string.somethingWrong));
            b.setCancelable(false);
            b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @SuppressWarnings("unused")
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    //Don't really need to do anything, but for readability it's included
                }
            });

            b.create().show();

        } //End of else

    } //End of private void handleScanResult(Intent result)

    /**
     * Registered in a field initializer, which runs while the activity is constructed and before
     * it starts, as registerForActivityResult requires. Only RESULT_OK results reach
     * handleScanResult, so a cancelled scan is ignored.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {

                @Override
                public void onActivityResult(ActivityResult result) {

                    if (result.getResultCode() == RESULT_OK) {

                        Intent data = result.getData();

                        handleScanResult(data);

                    } //End of if (result.getResultCode() == RESULT_OK)

                }
            }); //End of ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(

    /**
     * Asks for fine location on API 23 and up through PermissionUtil.checkPermission. Its
     * callbacks choose between explaining and asking, reporting a permanent denial, or continuing
     * because access is already granted.
     */
    private void askPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            PermissionUtil.checkPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, new PermissionUtil.PermissionAskListener() {

                @Override
                public void onPermissionAsk() {

                    // A first ask and an earlier denial both show startWithGpsExplanation and
                    // request the permission on Continue. The answer arrives in
                    // onRequestPermissionsResult.
                    android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(MainActivity.this);
                    b.setMessage(startWithGpsExplanation);
                    b.setCancelable(false);
                    b.setPositiveButton(R.string.bContinue, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
                        }
                    });

                    b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @SuppressWarnings("unused")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            //Don't really need to do anything, but for readability it's included
                        }
                    });

                    b.create().show();
                }


                @Override
                public void onPermissionPreviouslyDenied() {

                    android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(MainActivity.this);
                    b.setMessage(startWithGpsExplanation);
                    b.setCancelable(false);
                    b.setPositiveButton(R.string.bContinue, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
                        }
                    });

                    b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @SuppressWarnings("unused")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            //Don't really need to do anything, but for readability it's included
                        }
                    });

                    b.create().show();
                }


                @Override
                public void onPermissionDisabled() {

                    // A permanent denial is logged, then positionDeniedForever, from the response
                    // or its built-in default, is shown. The flow ends there.
                    if (new TestInternetConnection().isConnected(MainActivity.this)) {

                        try {

                            String enc = URLEncoder.encode("NEKADE behörighet för att få tag på position PERMANENT", "utf-8");
                            AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                            logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                        }

                        catch (Exception e) {

                            e.printStackTrace();
                        }
                    }

                    android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(MainActivity.this);
                    b.setMessage(positionDeniedForever);
                    b.setCancelable(false);
                    b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            //Don't really need to do anything, but for readability it's included
                        }
                    });

                    b.create().show();
                }

                @Override
                public void onPermissionGranted() {

                    // Access already granted: the client is created if needed and the flow
                    // restarts from the provider check.
                    if (new TestInternetConnection().isConnected(MainActivity.this)) {

                        try {

                            AsyncSimpleLoggingRequest logRequest = new AsyncSimpleLoggingRequest();
                            String enc = URLEncoder.encode("BEVILJADE behörighet för att få tag på position", "utf-8");
                            logRequest.execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + enc);
                        }

                        catch (Exception e) {

                            e.printStackTrace();
                        }
                    }

                    // Get an instance of FusedLocationProviderClient.
                    if (fusedLocationClient == null) {

                        fusedLocationClient = LocationServices.getFusedLocationProviderClient(MainActivity.this);
                    }

                    getLastLocation();
                }

            }); //End of PermissionUtil.checkPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, new PermissionUtil.PermissionAskListener()

        } //End of if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)

        else {

            // getLastKnownLocation treats permission as granted below API 23, so it does not call
            // askPermission there. This branch subscribes locationCallback with the current
            // locationRequest.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }

    } //End of private void askPermission()

} //End of public class MainActivity extends AppCompatActivity
