package com.selnevo.solakuten.activities.classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selnevo.solakuten.R;

/**
 * Tells the caller, through exactly one callback, where a runtime permission stands. It never
 * requests the permission itself: the caller does that from onPermissionAsk or
 * onPermissionPreviouslyDenied.
 */
public class PermissionUtil {

	public interface PermissionAskListener {
		void onPermissionAsk();
		void onPermissionPreviouslyDenied();
		void onPermissionDisabled();
		void onPermissionGranted();
	}

	public static void checkPermission(Activity activity, String permission, PermissionAskListener listener) {
		if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
			listener.onPermissionGranted();
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
			listener.onPermissionPreviouslyDenied();
		} else {
			// The rationale is false both before the first request and after "don't ask again",
			// so a saved flag tells the two apart.
			SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.packageName) + ".save", Context.MODE_PRIVATE);
			if (!prefs.getBoolean("PermissionAsked_" + permission, false)) {
				prefs.edit().putBoolean("PermissionAsked_" + permission, true).apply();
				listener.onPermissionAsk();
			} else {
				listener.onPermissionDisabled();
			}
		}
	}
}
