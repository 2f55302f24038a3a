/*
 * Lists NearStudio entries, each row showing a studio name and its distance. The whole row is
 * styled from colors saved in the app's shared preferences. getView inflates list_item itself and
 * reuses recycled rows, rather than relying on the layout passed to the superclass. Counting, item
 * lookup and IDs all read the held list, which setItemList can replace.
 */
package com.selnevo.solakuten.activities.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.classes.NearStudio;

import java.util.List;

public class NearStudioAdapter extends ArrayAdapter<NearStudio> {

    private Context                   context;
    /**
     * Held alongside the list given to the superclass; the overridden getCount, getItem, getItemId
     * and getView read this field, so after setItemList they follow the new list.
     */
    private List<NearStudio>          itemList;
    private SharedPreferences         prefs;
    private String                    filename = null;

    public NearStudioAdapter(List<NearStudio> itemList, Context mContext) {

        super(mContext, android.R.layout.simple_list_item_1, itemList);
        this.itemList   = itemList;
        this.context    = mContext;

    }

    @Override
    public int getCount() {
        if (itemList != null)
            return itemList.size(); //returns total of items in the list
        else
            return 0; //returns size 0 if itemList is null
    }

    @Override
    public NearStudio getItem(int position) {
        // Returns null instead of throwing when no list is held.
        if (itemList != null)
            return itemList.get(position); //returns list item at the specified position
        else
            return null; //returns null if itemList is null
    }

    @Override
    public long getItemId(int position) {
        // The ID is whatever NearStudio's hashCode gives, so two items that hash alike share an
        // ID.
        if (itemList != null)
            return itemList.get(position).hashCode(); // returns ID of item at the specified position
        else
            return 0; //returns 0 if itemList is null
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Preferences are reread on each bind, so color changes show on the next redraw.
        filename = context.getString(R.string.packageName) + ".save";
        prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);

        //get app colors
        String appButtonBorderColor = prefs.getString("AppButtonBorderColor", "");
        String appButtonClickColor  = prefs.getString("AppButtonClickColor", "");
        String appButtonDisabledColor = prefs.getString("AppButtonDisabledColor", "");
        String appButtonColor       = prefs.getString("AppButtonColor", "");
        String appTextColor         = prefs.getString("AppTextColor", "");

        // Inflation happens only without a recycled view; a reused row keeps its old background
        // state until the colors below are applied.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, parent, false);

        }

        //get current NearStudio object
        NearStudio item = itemList.get(position);

        //get row view and set values
        TextView  studio   = convertView.findViewById(R.id.studio);
        // The layout must contain both studio and distance views, or the calls below fail with a
        // NullPointerException.
        TextView  distance = convertView.findViewById(R.id.distance);

        // Both texts are overwritten on every bind, so a recycled row never shows a previous
        // studio.
        studio.setText(item.getStudioName());
        distance.setText(item.getDistance());

        //set button style for each mode
        StateListDrawable drawable = (StateListDrawable) convertView.getBackground();
        // Here the row's root view carries the state background, not a text view. It needs at
        // least three GradientDrawable children, in the order ButtonDisabled, ButtonClick,
        // inactive.
        if (drawable != null){

            DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
            Drawable[] children = drawableContainerState.getChildren();

            GradientDrawable ButtonDisabled = (GradientDrawable) children[0];
            GradientDrawable ButtonClick    = (GradientDrawable) children[1];
            GradientDrawable inactive       = (GradientDrawable) children[2];

            //set button style for each mode
            if(appButtonDisabledColor.length() > 0){
                // Only stored colors are applied; an empty key leaves the layout's own color for
                // that state.
                ButtonDisabled.setColor(Color.parseColor(appButtonDisabledColor));
            }
            if(appButtonClickColor.length() > 0){
                ButtonClick.setColor(Color.parseColor(appButtonClickColor));
            }
            if(appButtonColor.length() > 0) {
                inactive.setColor(Color.parseColor(appButtonColor));
            }

            if(appButtonBorderColor.length() > 0){
                // The border is one pixel wide and shares one color across all three states.
                ButtonDisabled.setStroke(1, Color.parseColor(appButtonBorderColor));
                ButtonClick.setStroke(1, Color.parseColor(appButtonBorderColor));
                inactive.setStroke(1, Color.parseColor(appButtonBorderColor));
            }

        }

        //set text color on buttons
        if(appTextColor.length() > 0){
            // Name and distance share the single stored text color.
            studio.setTextColor(Color.parseColor(appTextColor));
            distance.setTextColor(Color.parseColor(appTextColor));
        }

        return convertView;
    }

    public List<NearStudio> getItemList() {
        return itemList;
    }

    /**
     * Replaces the list this class reads; the caller must still notify the list view.
     */
    public void setItemList(List<NearStudio> itemList){ this.itemList = itemList; }

}
