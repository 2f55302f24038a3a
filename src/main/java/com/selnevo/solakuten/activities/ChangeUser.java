/*
 * Lets the user replace the stored mobile number that the balance screen sends to the server.
 * onCreate colours the action bar, a container layout and the change button from saved
 * preferences, and shows the number stored at that moment, keeping it as the old number. Pressing
 * the button saves the typed number and fires a background logging request to the saved or default
 * site that reports the old and new numbers. It then opens the main screen at once, without
 * waiting for the reply.
 */
package com.selnevo.solakuten.activities;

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
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.classes.InputStreamToString;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ChangeUser extends AppCompatActivity implements View.OnClickListener {

	private EditText etNewUser;
	private TextView tvCurrentUser;
	private Button bChangeUser;
	private SharedPreferences prefs;
	/**
	 * Read once in onCreate, before any change, so the logging request can report the number being
	 * replaced.
	 */
	private String oldMobile;
	private String filename = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_user);
		
		Intent intent = getIntent();

		filename = getString(R.string.packageName)+".save";
		prefs = getSharedPreferences(filename, MODE_PRIVATE);

		String AppTopbarColor = prefs.getString("AppTopBarColor", "");
		ActionBar actionbar = getSupportActionBar();
		String AppTextColor = prefs.getString("AppTextColor", "");
		if(actionbar != null) {
			if (AppTopbarColor.length() > 0 && actionbar != null)
				actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(AppTopbarColor)));

			// The colour is applied by wrapping the intent's title extra in an HTML font tag.
			if (AppTextColor.length() > 0 && actionbar != null) {
				if (Build.VERSION.SDK_INT >= 24)
					actionbar.setTitle(Html.fromHtml("<font color=" + AppTextColor + ">" + intent.getStringExtra("title") + "</font>", Html.FROM_HTML_MODE_LEGACY));
				else
					actionbar.setTitle(Html.fromHtml("<font color=" + AppTextColor + ">" + intent.getStringExtra("title") + "</font>"));
			} else
				actionbar.setTitle(intent.getStringExtra("title"));
		} else {
			setTitle(intent.getStringExtra("title"));
		}

		String AppButtonDisabledColor = prefs.getString("AppButtonDisabledColor", "");
		String AppButtonColor = prefs.getString("AppButtonColor", "");
		String AppButtonBorderColor = prefs.getString("AppButtonBorderColor", "");
		String AppButtonClickColor = prefs.getString("AppButtonClickColor", "");

		LinearLayout LinearLayout2 = (LinearLayout) findViewById(R.id.LinearLayout2);
		// Children 0, 1 and 2 of the background's state list are taken as the disabled, click and
		// default shapes, so a StateListDrawable of three GradientDrawables in that order is
		// required.
		StateListDrawable stateListDrawable = (StateListDrawable) LinearLayout2.getBackground();
		if(stateListDrawable != null) {
			Drawable[] Drawables = ((DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState()).getChildren();
			GradientDrawable gradientDrawableDisabled = (GradientDrawable) Drawables[0];
			GradientDrawable gradientDrawableClick = (GradientDrawable) Drawables[1];
			GradientDrawable gradientDrawable = (GradientDrawable) Drawables[2];
			if (AppButtonDisabledColor.length() > 0) {
				gradientDrawableDisabled.setColor(Color.parseColor(AppButtonDisabledColor));
			}
			if (AppButtonClickColor.length() > 0) {
				gradientDrawableClick.setColor(Color.parseColor(AppButtonClickColor));
			}
			if (AppButtonColor.length() > 0) {
				gradientDrawable.setColor(Color.parseColor(AppButtonColor));
			}
			if (AppButtonBorderColor.length() > 0) {
				gradientDrawableDisabled.setStroke(1, Color.parseColor(AppButtonBorderColor));
				gradientDrawableClick.setStroke(1, Color.parseColor(AppButtonBorderColor));
				gradientDrawable.setStroke(1, Color.parseColor(AppButtonBorderColor));
			}
		}

		tvCurrentUser = (TextView) findViewById(R.id.tvCurrentUser);
		etNewUser = (EditText) findViewById(R.id.etNewUser);
		bChangeUser = (Button) findViewById(R.id.bChangeUser);
		bChangeUser.setOnClickListener(this);
		
		// An unset number is shown here and later logged as empty.
		oldMobile = prefs.getString("number", "");
		
		tvCurrentUser.setText(getResources().getString(R.string.current_user)+" "+oldMobile);

		if (AppTextColor.length() > 0)
			bChangeUser.setTextColor(Color.parseColor(AppTextColor));

		String AppSpecialButtonColor = prefs.getString("AppSpecialButtonColor", "");
		String AppSpecialButtonBorderColor = prefs.getString("AppSpecialButtonBorderColor", "");
		String AppSpecialButtonClickColor = prefs.getString("AppSpecialButtonClickColor", "");

		// The change button uses the special button colours, but its disabled state takes the
		// general disabled colour.
		stateListDrawable = (StateListDrawable) bChangeUser.getBackground();
		if(stateListDrawable != null) {
			Drawable[] Drawables = ((DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState()).getChildren();
			GradientDrawable gradientDrawableDisabled = (GradientDrawable) Drawables[0];
			GradientDrawable gradientDrawableClick = (GradientDrawable) Drawables[1];
			GradientDrawable gradientDrawable = (GradientDrawable) Drawables[2];
			if (AppButtonDisabledColor.length() > 0) {
				gradientDrawableDisabled.setColor(Color.parseColor(AppButtonDisabledColor));
			}
			if (AppSpecialButtonClickColor.length() > 0) {
				gradientDrawableClick.setColor(Color.parseColor(AppSpecialButtonClickColor));
			}
			if (AppSpecialButtonColor.length() > 0) {
				gradientDrawable.setColor(Color.parseColor(AppSpecialButtonColor));
			}
			if (AppSpecialButtonBorderColor.length() > 0) {
				gradientDrawableDisabled.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
				gradientDrawableClick.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
				gradientDrawable.setStroke(1, Color.parseColor(AppSpecialButtonBorderColor));
			}
		}

		ScrollView ScrollView1 = findViewById(R.id.ScrollView1);
		ScrollView1.setBackgroundColor(ContextCompat.getColor(ChangeUser.this, R.color.appBackgroundcolor));
	}

	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.bChangeUser){
			
			String newUserText = etNewUser.getText().toString();
			
			// The new number is saved without any check, so empty input clears the stored number.
			// apply writes to disk asynchronously, but the in-memory preferences already hold the
			// new value for the next screen.
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("number", newUserText);
			prefsEditor.apply();
			
			// Falls back to the default host from resources when no site is saved, as the balance
			// screen does.
			String site = prefs.getString("site", "");
			
			if(site.length() <= 0)
				site = getResources().getString(R.string.siteUrl);
			
			// Both numbers are percent-encoded into the query; e.g. old 123 and new 456 give
			// mobile=123&message=Changing_user_to_456.
			new AsyncSimpleLoggingRequest().execute("https://"+site+"/api/mobile.php?resource=simplelogging&mobile="+Uri.encode(oldMobile)+"&message=Changing_user_to_"+Uri.encode(newUserText));
			
			// The main screen opens right away, and nothing waits on the logging request.
			Intent goToMainActivity = new Intent(ChangeUser.this, MainActivity.class);
			startActivity(goToMainActivity);
			
		}
	}
	
	/**
	 * Back opens MainActivity and leaves the stored number unchanged.
	 */
	@Override
	public void onBackPressed() {
		
		Intent intent = new Intent(ChangeUser.this, MainActivity.class);
		startActivity(intent);
		
	}
	
	/**
	 * Sends one request to the given URL and returns the response body as text, or null on
	 * failure. Its result is only written to the debug log.
	 */
	private class AsyncSimpleLoggingRequest extends AsyncTask<String, Void, String> {
	    
	    @Override
	    protected void onPostExecute(String response) {
	        super.onPostExecute(response);
	        // A null response means the request failed, and nothing is logged.
	        if(response != null){
	        	Log.d("simple logging", response);
	        }
	    }

	    /**
	     * Uses only the first argument; a null or empty URL, a malformed URL, a connection error
	     * or a read error all yield null.
	     */
	    @Override
	    protected String doInBackground(String... session_management_url_address) {
	        URL url = null;
	        String fullJsonObject = null;
	        if(session_management_url_address[0] != null){
	        if(session_management_url_address[0].length() >= 1){
	        try {
	            url = new URL(session_management_url_address[0]);
	            
	            URLConnection urlConnection2;
				urlConnection2 = url.openConnection();
				InputStream in = new BufferedInputStream(urlConnection2.getInputStream());
	            
	            try {
	                
	                fullJsonObject = new InputStreamToString().convertStreamToString(in);
	                
	                in.close();
	            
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
	        }
		    return fullJsonObject;
	    }
	}

}
