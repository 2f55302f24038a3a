/*
 * Handles push messages and token refreshes from Firebase Cloud Messaging. A data message becomes
 * a JSONObject and is shown through SelnevoNotificationManager as a notification that opens
 * MainActivity. A new token is saved in the ".save" shared preferences file, then sent to the
 * site's mobile API as a GET request built from the saved mobile number and site. Failures on
 * either path are logged or printed and not rethrown.
 */
package com.selnevo.solakuten.activities.classes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.MainActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class SelnevoFirebaseMessagingService extends FirebaseMessagingService
{
  private static final String TAG = "FirebaseMsgService";

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage)
  {
    Log.d(TAG, "on message received");

    // Check if message contains a data payload.
    if (remoteMessage.getData().size() > 0)
    {
      Log.d(TAG, "Data Payload: " + remoteMessage.getData().toString());
      Map<String, String> params = remoteMessage.getData();

      try
      {
        JSONObject object = new JSONObject(params);
        sendPushNotification(object);
      }
      catch (Exception e)
      {
        Log.e(TAG, "Exception: " + e.getMessage());
      }
    }
  }

  private void sendPushNotification(JSONObject json)
  {
    Log.d(TAG, "Notification JSON " + json.toString());
    //Create Notification with the Selnevo Manager
    try
    {
      // getString throws JSONException when "title" or "message" is missing. The catch below
      // prints it and no notification is shown.
      String title = json.getString("title");
      String message = json.getString("message");

      SelnevoNotificationManager androidNotification = new SelnevoNotificationManager(getApplicationContext());
      Intent intent = new Intent(getApplicationContext(), MainActivity.class);
      androidNotification.showNotification(title, message, intent);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void onNewToken(String refreshedToken)
  {
    super.onNewToken(refreshedToken);

    Log.d("FireBase", "Refreshed token received");

    // This is the same preferences file Utils.getSite reads the site from.
    SharedPreferences getSharedPrefs = this.getSharedPreferences(getString(R.string.packageName) + ".save", MODE_PRIVATE);
    SharedPreferences.Editor keyEditor = getSharedPrefs.edit();

    // Save the current FireBase token in the shared preferences.
    keyEditor.putString("FireBaseToken", refreshedToken);
    keyEditor.apply();

    // Send this token to the server.
    String mobileNumber = Uri.encode(getSharedPrefs.getString("number", ""));
    String siteName = getSharedPrefs.getString("site", "");
    String baseUrl = "";

    // An empty "site" falls back to the siteUrl resource, the same rule Utils.getSite uses.
    if (siteName.length() > 0)
    {
      baseUrl = "https://" + siteName;
    }
    else
    {
      // Site not found in shared preferences, then use the default site name.
      baseUrl = "https://" + getResources().getString(R.string.siteUrl);
    }

    String urlString = "";

    try
    {
      // Encode the token so it can be added to the url as a parameter.
      String encodedToken = URLEncoder.encode(refreshedToken, "UTF-8");
      urlString = baseUrl + "/api/mobile.php?resource=updateapptoken&mobile=" + mobileNumber + "&token=" + encodedToken;
    }
    catch (Exception e)
    {
      // If URLEncoder fails, the raw token is sent instead, with noencoding=true added to mark it
      // as unencoded.
      urlString = baseUrl + "/api/mobile.php?resource=updateapptoken&mobile=" + mobileNumber + "&token=" + refreshedToken + "&noencoding=true";
    }

    // Only the path is logged, which keeps the number and token out of the log.
    Log.d("Request URL", baseUrl + "/api/mobile.php?resource=updateapptoken");

    try
    {
      InputStream in = null;
      URL url = new URL(urlString);
      URLConnection urlConnection = url.openConnection();
      in = new BufferedInputStream(urlConnection.getInputStream());

      try
      {
        InputStreamToString streamToStringConverter = new InputStreamToString();
        // The response body is only logged. Its content doesn't change anything that happens next.
        String receivedData = streamToStringConverter.convertStreamToString(in);
        in.close();

        if (receivedData != null)
        {
          Log.d("Received Data", receivedData);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    catch (MalformedURLException e1)
    {
      e1.printStackTrace();
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
    }
  }
}
