/*
 * Shows AppMenu entries as button rows in a list view and reuses recycled rows. For each position,
 * getView reads the button and text colors saved in the app's shared preferences. It writes the
 * menu's display name in bold, tinted through an HTML font tag when a text color is stored. It
 * then recolors the three state backgrounds of the row's text view. The menu list is held by
 * reference and swapped with setItemList, and getItem and getItemId both return the position.
 */
package com.selnevo.solakuten.activities.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.classes.AppMenu;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater    inflater;
    private ArrayList<AppMenu>  menuItems;
    private SharedPreferences prefs;
    private String            filename = null;

    public MenuAdapter(ArrayList<AppMenu> appMenu, Context mContext) {
        this.menuItems  = appMenu;
        this.context    = mContext;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if (menuItems != null) {
            return menuItems.size(); //returns total of items in the list
        } else {
            return 0; //returns size 0 if menuItems is null
        }
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, boxed, rather than the AppMenu stored at it.
        return i; //returns the position itself
    }

    @Override
    public long getItemId(int i) {
        if (menuItems != null) {
            // The position doubles as the ID, so IDs follow positions, not items.
            return i; // returns the position as ID
        } else {
            return 0; //returns 0 if menuItems is null
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;

        //check to see if the reused view is null or not, if is not null then reuse it
        if(convertView == null){
            // A view is inflated only when no recycled one is offered; a reused view always has
            // its text rewritten below.
            itemView = inflater.inflate(R.layout.list_menu_item, parent, false);
        } else {
            itemView = convertView;
        }

        // Preferences are read again on every bind, so a color changed elsewhere shows the next
        // time a row is drawn.
        filename = context.getString(R.string.packageName) + ".save";
        prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);

        //get app colors
        String appButtonBorderColor = prefs.getString("AppButtonBorderColor", "");
        String appButtonClickColor  = prefs.getString("AppButtonClickColor", "");
        String appButtonDisabledColor = prefs.getString("AppButtonDisabledColor", "");
        String appButtonColor       = prefs.getString("AppButtonColor", "");
        String appTextColor         = prefs.getString("AppTextColor", "");

        //get row view and set values
        TextView  tvMenuName          = itemView.findViewById(R.id.product);
        // menuItems is read without a null check; with a null list getCount returns 0, so the list
        // view asks for no rows.
        AppMenu appMenu = menuItems.get(position);

        // From API 24 the two-argument fromHtml with FROM_HTML_MODE_LEGACY is used, and older
        // versions take the one-argument form. For example, color "#FF0000" and name "Book" give
        // "<font color=#FF0000><b>Book</b></font>", shown bold and red.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The stored color goes into the font tag without parseColor, so Html's own parser
            // decides how to read it; with no stored color the name is only bolded.
            if(appTextColor.length() > 0)
                tvMenuName.setText(Html.fromHtml(
                        "<font color=" + appTextColor + "><b>" + appMenu.getDisplayName() + "</b></font>",
                        Html.FROM_HTML_MODE_LEGACY));
            else
                tvMenuName.setText(Html.fromHtml("<b>" + appMenu.getDisplayName() + "</b>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            if(appTextColor.length() > 0)
                tvMenuName.setText(Html.fromHtml("<font color=" + appTextColor + "><b>" + appMenu.getDisplayName() + "</b></font>"));
            else
                tvMenuName.setText(Html.fromHtml("<b>" + appMenu.getDisplayName() + "</b>"));
        }

        //set button style for each mode
        StateListDrawable drawable = (StateListDrawable) tvMenuName.getBackground();
        if (drawable != null){

            // Children 0, 1 and 2 are taken as ButtonDisabled, ButtonClick and inactive, so the
            // background needs at least three GradientDrawable children in that order.
            DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
            Drawable[] children = drawableContainerState.getChildren();

            GradientDrawable ButtonDisabled = (GradientDrawable) children[0];
            GradientDrawable ButtonClick = (GradientDrawable) children[1];
            GradientDrawable inactive    = (GradientDrawable) children[2];

            //set button style for each mode
            if(appButtonDisabledColor.length() > 0){
                // Each color is applied only when stored; parseColor throws
                // IllegalArgumentException on a string it cannot read.
                ButtonDisabled.setColor(Color.parseColor(appButtonDisabledColor));
            }
            if(appButtonClickColor.length() > 0){
                ButtonClick.setColor(Color.parseColor(appButtonClickColor));
            }
            if(appButtonColor.length() > 0) {
                inactive.setColor(Color.parseColor(appButtonColor));
            }

            if(appButtonBorderColor.length() > 0){
                // All three states get the same one-pixel border color.
                ButtonDisabled.setStroke(1, Color.parseColor(appButtonBorderColor));
                ButtonClick.setStroke(1, Color.parseColor(appButtonBorderColor));
                inactive.setStroke(1, Color.parseColor(appButtonBorderColor));
            }

        }

        return itemView;
    }

    public ArrayList<AppMenu> getItemList() {
        return menuItems;
    }

    /**
     * Replaces the reference only; the caller must notify the list view before new rows appear.
     */
    public void setItemList(ArrayList<AppMenu> itemList){ this.menuItems = itemList; }

}
