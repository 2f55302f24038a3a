/*
 * Lists Reader entries by name. An occupied reader gets the list_menu_item_disabled layout and
 * keeps that layout's look. A free reader gets list_menu_item, and its background selector and
 * text are recolored from the app's private SharedPreferences. convertView is never reused, so
 * each row is inflated fresh and always matches the reader's current occupied state.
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
import com.selnevo.solakuten.activities.classes.Reader;

import java.util.List;

public class ReaderAdapter extends ArrayAdapter<Reader> {
    private List<Reader> itemList;
    private Context context;
    private SharedPreferences prefs;
    private String filename = null;

    //constructor, call on creation
    public ReaderAdapter(List<Reader> itemList, Context context) {
        // getView inflates its own layouts, so the simple_list_item_1 layout given to ArrayAdapter
        // is not used for rows.
        super(context, android.R.layout.simple_list_item_1, itemList);
        this.itemList = itemList;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        if (itemList != null)
            return itemList.size();
        return 0;
    }

    @Override
    public Reader getItem(int position) {
        if (itemList != null)
            return itemList.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the reader's hashCode, so equal readers share an id.
        if (itemList != null)
            return itemList.get(position).hashCode();
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        filename = context.getString(R.string.packageName) + ".save";
        // The colors are read from the packageName + ".save" preferences on every call. An empty
        // value leaves the layout's own color.
        prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        String borderColor, clickColor, disabledColor, buttonColor, textColor;

        borderColor = prefs.getString("AppButtonBorderColor", "");
        clickColor = prefs.getString("AppButtonClickColor", "");
        disabledColor = prefs.getString("AppButtonDisabledColor", "");
        buttonColor = prefs.getString("AppButtonColor", "");
        textColor = prefs.getString("AppTextColor", "");

        //get the current reader
        Reader reader = itemList.get(position);

        //produce view
        LayoutInflater vi;
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.list_menu_item, parent, false);

        //if reader occupied return disabled view
        if (reader.getOccupied()) {
            // The occupied flag alone picks the layout, and the returned view is always the one
            // inflated in this branch.
            v = vi.inflate(R.layout.list_menu_item_disabled, parent, false);
        } else {
            v = vi.inflate(R.layout.list_menu_item, parent, false);
        }

        //get views
        TextView productView = v.findViewById(R.id.product);

        // Both layouts must contain a view with the product id, because the name is set on it
        // here.
        productView.setText(reader.getName());

        // Occupied readers are left with the disabled layout's own colors. Only free readers take
        // the stored colors.
        if (!reader.getOccupied()) {
            //set color of menu items
            StateListDrawable stateListDrawable = (StateListDrawable) productView.getBackground();
            // The product view's background must be a StateListDrawable, or the cast throws. A
            // missing background skips coloring.
            if (stateListDrawable != null) {
                DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
                Drawable[] drawableItems = drawableContainerState.getChildren();
                // The selector needs at least three GradientDrawable children: index 0 takes the
                // disabled color, 1 the click color and 2 the button color.
                GradientDrawable gradientDrawableDisabled = (GradientDrawable) drawableItems[0];
                GradientDrawable gradientDrawableClick = (GradientDrawable) drawableItems[1];
                GradientDrawable gradientDrawableEnabled = (GradientDrawable) drawableItems[2];

                // Color.parseColor throws IllegalArgumentException for an unreadable stored value.
                if (disabledColor.length() > 0) {
                    gradientDrawableDisabled.setColor(Color.parseColor(disabledColor));
                }
                if (clickColor.length() > 0) {
                    gradientDrawableClick.setColor(Color.parseColor(clickColor));
                }
                if (buttonColor.length() > 0) {
                    gradientDrawableEnabled.setColor(Color.parseColor(buttonColor));
                }
                if (borderColor.length() > 0) {
                    gradientDrawableDisabled.setStroke(1, Color.parseColor(borderColor));
                    gradientDrawableClick.setStroke(1, Color.parseColor(borderColor));
                    gradientDrawableEnabled.setStroke(1, Color.parseColor(borderColor));
                }
            }
            //set color of text
            if (textColor.length() > 0) {
                // Text color is applied only to free readers, inside the occupied check above.
                productView.setTextColor(Color.parseColor(textColor));
            }
        }
        return v;
    }

    public List<Reader> getItemList() {
        return itemList;
    }

    public void setItemList(List<Reader> itemList) {
        this.itemList = itemList;
    }
}
