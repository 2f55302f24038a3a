/*
 * Lets the user replace the saved site host that the other screens use to build request URLs.
 * onCreate applies saved colour preferences to the action bar, to a container layout and to the
 * change button. It then shows the current site, falling back to the default from resources when
 * none is saved. Pressing the button stores the typed text under the site key and returns to the
 * main screen, asking for confirmation first when the text lacks the expected provider domain.
 */
package com.selnevo.solakuten.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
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

public class ChangeSite extends AppCompatActivity implements View.OnClickListener {

	private EditText etNewSite;
	private TextView tvCurrentSite;
	private Button bChangeSite;
	private SharedPreferences prefs;
	private String filename = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_site);
		
		// The title comes from the title extra of the launching intent rather than from a string
		// resource.
		Intent intent = getIntent();

		filename = getString(R.string.packageName)+".save";
		prefs = getSharedPreferences(filename, MODE_PRIVATE);

		String AppTopbarColor = prefs.getString("AppTopBarColor", "");
		ActionBar actionbar = getSupportActionBar();
		String AppTextColor = prefs.getString("AppTextColor", "");
		if(actionbar != null) {
			if (AppTopbarColor.length() > 0 && actionbar != null)
				actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(AppTopbarColor)));

			if (AppTextColor.length() > 0 && actionbar != null) {
				// On API 24 and above the overload taking a mode flag is used; older devices only
				// have the single-argument form.
				if (Build.VERSION.SDK_INT >= 24)
					actionbar.setTitle(Html.fromHtml("<font color=" + AppTextColor + ">" + intent.getStringExtra("title") + "</font>", Html.FROM_HTML_MODE_LEGACY));
				else
					actionbar.setTitle(Html.fromHtml("<font color=" + AppTextColor + ">" + intent.getStringExtra("title") + "</font>"));
			} else
				actionbar.setTitle(intent.getStringExtra("title"));
		} else {
			setTitle(intent.getStringExtra("title"));
		}

		// Empty preferences leave the colours from the layout's drawables unchanged.
		String AppButtonDisabledColor = prefs.getString("AppButtonDisabledColor", "");
		String AppButtonColor = prefs.getString("AppButtonColor", "");
		String AppButtonBorderColor = prefs.getString("AppButtonBorderColor", "");
		String AppButtonClickColor = prefs.getString("AppButtonClickColor", "");

		LinearLayout LinearLayout2 = (LinearLayout) findViewById(R.id.LinearLayout2);
		// The cast and the indices below require a StateListDrawable background whose first three
		// children are GradientDrawables in the order disabled, click, default.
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
				// A saved border colour is drawn as a 1-pixel stroke on all three states.
				gradientDrawableDisabled.setStroke(1, Color.parseColor(AppButtonBorderColor));
				gradientDrawableClick.setStroke(1, Color.parseColor(AppButtonBorderColor));
				gradientDrawable.setStroke(1, Color.parseColor(AppButtonBorderColor));
			}
		}

		tvCurrentSite = (TextView) findViewById(R.id.tvCurrentSite);
		etNewSite = (EditText) findViewById(R.id.etNewSite);
		bChangeSite = (Button) findViewById(R.id.bChangeSite);
		bChangeSite.setOnClickListener(this);
		
		String site = prefs.getString("site", "");
		
		// An empty saved site means the default host from resources is in use, the same fallback
		// the request screens apply.
		if(site.length() <= 0)
			site = getResources().getString(R.string.siteUrl);
		
		tvCurrentSite.setText(getResources().getString(R.string.current_site)+" "+site);

		if (AppTextColor.length() > 0)
			bChangeSite.setTextColor(Color.parseColor(AppTextColor));

		String AppSpecialButtonColor = prefs.getString("AppSpecialButtonColor", "");
		String AppSpecialButtonBorderColor = prefs.getString("AppSpecialButtonBorderColor", "");
		String AppSpecialButtonClickColor = prefs.getString("AppSpecialButtonClickColor", "");

		// The change button gets the special button colours, except that its disabled state keeps
		// the general disabled colour read above.
		stateListDrawable = (StateListDrawable) bChangeSite.getBackground();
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
		ScrollView1.setBackgroundColor(ContextCompat.getColor(ChangeSite.this, R.color.appBackgroundcolor));
	}

	@Override
	public void onClick(View v) {
		
		// This activity is the listener only for the change button, so other ids are ignored.
		if(v.getId() == R.id.bChangeSite){
			
			String newSiteText = etNewSite.getText().toString();
			
			if(newSiteText.contains("provider.example")){
				
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("site", etNewSite.getText().toString());
				prefsEditor.apply();
				
				Intent goToMainActivity = new Intent(ChangeSite.this, MainActivity.class);
				startActivity(goToMainActivity);
				
			} else {

				// Unknown site format: ask for confirmation before saving
				AlertDialog.Builder adb = new AlertDialog.Builder(ChangeSite.this);
				adb.setTitle(getString(R.string.site_format));
				adb.setMessage(getString(R.string.are_you_sure));
				adb.setCancelable(false);
				// Yes stores the text the same way as the direct path. Empty text is stored as an
				// empty site, which the other screens read as the default host.
				adb.setPositiveButton(getString(R.string.yes), new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						SharedPreferences.Editor prefsEditor = prefs.edit();
						prefsEditor.putString("site", etNewSite.getText().toString());
						prefsEditor.apply();

						Intent goToMainActivity = new Intent(ChangeSite.this, MainActivity.class);
						startActivity(goToMainActivity);

					}
				});
				// No only closes the dialog, leaving the user on this screen with the typed text
				// intact.
				adb.setNegativeButton(getString(R.string.no), new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				AlertDialog myAlert = adb.create();
				myAlert.show();
			}
		}
	}

	/**
	 * Back opens MainActivity without saving anything typed.
	 */
	@Override
	public void onBackPressed() {
		
		Intent intent = new Intent(ChangeSite.this, MainActivity.class);
		startActivity(intent);
		
	}
}
