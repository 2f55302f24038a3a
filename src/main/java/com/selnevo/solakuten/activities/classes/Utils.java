/*
 * Static helpers shared by the screens. They convert dp to pixels, theme the action bar and look
 * up the site from the ".save" preferences file, and show a dialog that can only be left by
 * returning to MainActivity.
 */
package com.selnevo.solakuten.activities.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.MainActivity;

public class Utils {

  /**
   * Converts dp to pixels and rounds to nearest for non-negative values by adding 0.5 before the
   * cast truncates. Example: 3 dp at density 1.5 is 4.5 + 0.5 = 5.0, giving 5 px.
   */
  public static int getPx(Context context, int dimensionDp) {
    float density = context.getResources().getDisplayMetrics().density;
    return (int) (dimensionDp * density + 0.5f);
  }

  /**
   * Colours the action bar with the saved AppTopBarColor and shows the title in AppTextColor,
   * as every screen does.
   */
  public static void themeActionBar(AppCompatActivity activity, String title) {
    SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.packageName) + ".save", Context.MODE_PRIVATE);
    String appTopBarColor = prefs.getString("AppTopBarColor", "");
    String appTextColor = prefs.getString("AppTextColor", "");

    ActionBar actionBar = activity.getSupportActionBar();
    // Without a support action bar, the plain title goes to the activity and no colours are
    // applied.
    if (actionBar == null) {
      activity.setTitle(title);
      return;
    }
    // An empty colour keeps the default background. Color.parseColor throws
    // IllegalArgumentException for text it can't parse.
    if (appTopBarColor.length() > 0)
      actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(appTopBarColor)));
    String coloured = "<font color=" + appTextColor + ">" + title + "</font>";
    // Html.fromHtml with a mode argument exists from API 24; older versions use the one-argument
    // form.
    if (appTextColor.length() > 0)
      actionBar.setTitle(Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(coloured, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(coloured));
    else
      actionBar.setTitle(title);
  }

  /**
   * The site from the preferences, or the default site when none is saved.
   */
  public static String getSite(Context context) {
    String site = context.getSharedPreferences(context.getString(R.string.packageName) + ".save", Context.MODE_PRIVATE).getString("site", "");
    // Same fallback the token upload in SelnevoFirebaseMessagingService uses.
    return site.length() > 0 ? site : context.getString(R.string.siteUrl);
  }

  /**
   * A dialog that can't be cancelled, whose Ok returns to the start screen.
   */
  public static void showDialogToStart(final Context context, String title, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(message);
    // Back and outside touches can't dismiss it, so Ok is the only way out.
    builder.setCancelable(false);
    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        context.startActivity(new Intent(context, MainActivity.class));
      }
    });
    builder.create().show();
  }

}
