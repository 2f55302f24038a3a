/*
 * Downloads an image off the UI thread and shows it in an ImageView. execute() hands the URL to
 * doInBackground, which fetches and decodes it. onPostExecute then runs back on the UI thread and
 * sets the bitmap if the view still exists. The view is held only weakly, so a pending download
 * does not keep it alive.
 */
package com.selnevo.solakuten.activities.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
	
	private final WeakReference<ImageView> imageViewReference;
	private String url;
	private Context context;

	public ImageDownloaderTask(ImageView imageView, String url, Context context) {
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.url = url;
		this.context = context;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Only params[0] is read, so execute must be given at least one URL string.
		return downloadBitmap(params[0]);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A cancelled task discards its result, so a late download does not replace the view's
		// image.
		if (isCancelled()) {
			bitmap = null;
		}

		ImageView imageView = imageViewReference.get();
		// A null view means it has been garbage collected. A null bitmap means the download or
		// decode failed, and the view keeps its current image.
		if (imageView != null) {
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	private Bitmap downloadBitmap(String url) {
		HttpURLConnection urlConnection = null;
		Bitmap bitmap;
		try {

			URL uri = new URL(url);
			urlConnection = (HttpURLConnection) uri.openConnection();
			urlConnection.connect();
			final InputStream inputStream = urlConnection.getInputStream();
			final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			bitmap = BitmapFactory.decodeStream(bufferedInputStream);
		} catch (final IOException e) {
			e.printStackTrace();
			bitmap = null;
		} finally {
			// This runs on both success and failure. The connection is still null only if URL
			// parsing or opening failed.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return bitmap;
	}
}
