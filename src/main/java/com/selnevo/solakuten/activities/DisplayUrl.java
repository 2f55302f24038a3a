package com.selnevo.solakuten.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.classes.Utils;

/**
 * Shows a web page from the "url" extra, titled from the "title" extra. The app's own
 * APP:///Login/ and APP:///CreateAccount/ addresses open the site's login page, and any other
 * address that is not http or https is handed to the app that handles it.
 */
public class DisplayUrl extends AppCompatActivity {

	private WebView wvPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_url);

		String title = getIntent().getStringExtra("title");
		if (title == null)
			title = getString(R.string.app_name);

		Utils.themeActionBar(this, title);

		wvPage = findViewById(R.id.wvPage);
		wvPage.getSettings().setJavaScriptEnabled(true);
		wvPage.getSettings().setDomStorageEnabled(true);
		wvPage.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return openOutside(url);
			}
		});

		if (getIntent().getBooleanExtra("showDoneButton", false)) {
			Button bDone = findViewById(R.id.bDone);
			bDone.setVisibility(View.VISIBLE);
			bDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(DisplayUrl.this, MainActivity.class));
					finish();
				}
			});
		}

		String url = getIntent().getStringExtra("url");
		if (url == null)
			url = "";

		if (url.equalsIgnoreCase("APP:///Login/") || url.equalsIgnoreCase("APP:///CreateAccount/")) {
			url = "https://" + Utils.getSite(this) + getSharedPreferences(getString(R.string.packageName) + ".save", MODE_PRIVATE).getString("LoginUrl", "");
		}

		if (!openOutside(url))
			wvPage.loadUrl(url);
	}

	/**
	 * Hands an address that the web view can't show (swish:, market:, tel: and so on) to the app
	 * that handles it and returns true; returns false for http, https and an empty address.
	 */
	private boolean openOutside(String url) {
		String scheme = Uri.parse(url).getScheme();
		if (scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
			return false;

		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Goes back in the page history, and leaves the screen when there is none.
	 */
	@Override
	public void onBackPressed() {
		if (wvPage.canGoBack())
			wvPage.goBack();
		else
			super.onBackPressed();
	}
}
