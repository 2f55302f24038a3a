package com.selnevo.solakuten.activities.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.classes.CtrlRemoteItem;

import java.util.List;

/**
 * Adapter showing each remote item as a themed button with its name and, in smaller type, its
 * description.
 */
public class CtrlRemoteAdapter extends ArrayAdapter<CtrlRemoteItem> {

    private Context                   context;
    private List<CtrlRemoteItem>      itemList;
    private SharedPreferences         prefs;
    private String                    filename = null;

    public CtrlRemoteAdapter(List<CtrlRemoteItem> itemList, Context mContext) {

        // The layout passed to super is never used, because getView inflates list_menu_item
        // itself. ArrayAdapter keeps its own reference to this list, and setItemList does not
        // change it.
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
    public CtrlRemoteItem getItem(int position) {
        if (itemList != null)
            return itemList.get(position); //returns list item at the specified position
        else
            return null; //returns null if itemList is null
    }

    /**
     * IDs come from hashCode, so items with equal hash codes share an ID.
     */
    @Override
    public long getItemId(int position) {
        if (itemList != null)
            return itemList.get(position).hashCode(); // returns ID of item at the specified position
        else
            return 0; //returns 0 if itemList is null

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        filename = context.getString(R.string.packageName) + ".save";
        prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);

        //get app colors
        String appButtonBorderColor = prefs.getString("AppButtonBorderColor", "");
        String appButtonClickColor  = prefs.getString("AppButtonClickColor", "");
        String appButtonDisabledColor = prefs.getString("AppButtonDisabledColor", "");
        String appButtonColor       = prefs.getString("AppButtonColor", "");
        String appTextColor         = prefs.getString("AppTextColor", "");

        // A recycled row is reused as it is. Every value below is written again on each call.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_menu_item, parent, false);

        }

        //get current CtrlRemoteItem object
        CtrlRemoteItem item = itemList.get(position);

        //get row view and set values
        TextView  product = convertView.findViewById(R.id.product);

        //set name in separate font sizes
        SpannableString spanstr1 = new SpannableString(item.getName() + "\n" + item.getDescription());
        // The description is looked for after the name and its line break, where the small text
        // begins. Example: name "TV" and description "Hall" give "TV\nHall", so start is 3 and
        // characters 3 to 7 are drawn at 60% size. An empty description gives an empty span.
        int start = spanstr1.toString().indexOf(item.getDescription(), item.getName().length() + 1);
        if(start > 0)
            spanstr1.setSpan(new RelativeSizeSpan(0.6f), start, spanstr1.length(), 0);
        product.setText(spanstr1);

        //set button style for each mode
        StateListDrawable drawable = (StateListDrawable) product.getBackground();
        if (drawable != null){

            // Children 0, 1 and 2 of the selector must be GradientDrawables for the disabled,
            // click and inactive states, or the casts fail.
            DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
            Drawable[] children = drawableContainerState.getChildren();

            GradientDrawable ButtonDisabled = (GradientDrawable) children[0];
            GradientDrawable ButtonClick = (GradientDrawable) children[1];
            GradientDrawable inactive    = (GradientDrawable) children[2];

            //set button style for each mode
            if(appButtonDisabledColor.length() > 0){
                ButtonDisabled.setColor(Color.parseColor(appButtonDisabledColor));
            }
            if(appButtonClickColor.length() > 0){
                ButtonClick.setColor(Color.parseColor(appButtonClickColor));
            }
            if(appButtonColor.length() > 0) {
                inactive.setColor(Color.parseColor(appButtonColor));
            }

            if(appButtonBorderColor.length() > 0){
                ButtonDisabled.setStroke(1, Color.parseColor(appButtonBorderColor));
                ButtonClick.setStroke(1, Color.parseColor(appButtonBorderColor));
                inactive.setStroke(1, Color.parseColor(appButtonBorderColor));
            }

        }

        //set text color on buttons
        if(appTextColor.length() > 0){
            // Applies to the whole text, since the size span does not set a color.
            product.setTextColor(Color.parseColor(appTextColor));
        }

        return convertView;
    }

    public List<CtrlRemoteItem> getItemList() {
        return itemList;
    }

    /**
     * Only swaps the reference. The list on screen changes once notifyDataSetChanged() is called.
     */
    public void setItemList(List<CtrlRemoteItem> itemList){ this.itemList = itemList; }

}
