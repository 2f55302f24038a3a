package com.selnevo.solakuten.activities.classes;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.selnevo.solakuten.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches one URL on a worker thread with the progress dialog showing, and hands the reply to
 * onResult on the UI thread as a JSON object, or null when there was no reply or it was not one.
 */
public abstract class JsonRequest extends AsyncTask<String, Void, JSONObject> {

	private final Context context;
	private final String progressTitle;
	private AlertDialog selnevoProgressDialog;

	public JsonRequest(Context context, String progressTitle) {
		this.context = context;
		this.progressTitle = progressTitle;
	}

	protected abstract void onResult(JSONObject result);

	@Override
	protected void onPreExecute() {
		selnevoProgressDialog = new AlertDialog.Builder(context)
				.setTitle(progressTitle)
				.setView(R.layout.selnevo_progress_dialog)
				.create();
		selnevoProgressDialog.setCancelable(false);
		selnevoProgressDialog.show();
	}

	@Override
	protected JSONObject doInBackground(String... url) {
		try {
			InputStream in = new BufferedInputStream(new URL(url[0]).openConnection().getInputStream());
			String result = new InputStreamToString().convertStreamToString(in);
			in.close();
			return new JSONObject(result);
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// A screen destroyed meanwhile, e.g. by a rotation, has lost its windows: nothing is left to show.
		if (context instanceof Activity && ((Activity) context).isDestroyed())
			return;
		selnevoProgressDialog.dismiss();
		onResult(result);
	}
}
