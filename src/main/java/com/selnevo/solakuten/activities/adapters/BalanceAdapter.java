/*
 * Feeds a list of BalanceItem entries to a list view and turns each entry into one of two row
 * layouts. A row whose headline matches the purchaseBalance string, ignoring case, becomes a
 * single button row. That row's background and text colors come from the app's shared preferences.
 * Every other row shows a headline and up to five text lines in black, and hides the lines that
 * are empty. The item list is held by reference and can be swapped with setItemList. getCount
 * reports its size, or zero when it is null, and getView reads items by position.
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
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.classes.BalanceItem;

import java.util.ArrayList;
import java.util.List;

public class BalanceAdapter extends BaseAdapter {

    private Context             context;
    private LayoutInflater      inflater;
    private List<BalanceItem>   menuItems;
    /**
     * prefs and filename are reassigned inside getView each time a button row is built, and no
     * other method reads them.
     */
    private SharedPreferences   prefs;
    private String              filename = null;

    public BalanceAdapter(ArrayList<BalanceItem> balanceItems, Context mContext) {
        this.menuItems  = balanceItems;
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
        // Hands back the position boxed as an Integer, not the BalanceItem; callers that need the
        // item read it through getItemList.
        return i; //returns the position itself
    }

    @Override
    public long getItemId(int i) {
        if (menuItems != null) {
            // IDs are simply positions, so the same ID points at a different item after the list
            // is replaced or reordered.
            return i; // returns the position as ID
        } else {
            return 0; //returns 0 if menuItems is null
        }
    }

    /**
     * A new row view is inflated on every call and convertView is never reused, so each row is
     * built from scratch with its layout chosen by its headline.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //get current BalanceItem object
        final BalanceItem balanceItem = menuItems.get(position);

        //the purchase balance headline is shown as a button row
        boolean purchaseBalanceTitle = false;
        // An empty headline can never match and goes straight to the plain layout; getHeadline
        // must not return null, because length is called on it.
        if(balanceItem.getHeadline().length() > 0) {
            purchaseBalanceTitle = balanceItem.getHeadline().equalsIgnoreCase(context.getString(R.string.purchaseBalance));
        }

        View _return;
        if(purchaseBalanceTitle){
            // Colors come from the preferences file named after the packageName string plus
            // ".save". A missing key yields the empty default, which leaves that part of the style
            // as the layout defines it.
            filename = context.getString(R.string.packageName) + ".save";
            prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);

            //get app colors
            String appButtonBorderColor = prefs.getString("AppButtonBorderColor", "");
            String appButtonClickColor  = prefs.getString("AppButtonClickColor", "");
            String appButtonColor       = prefs.getString("AppButtonColor", "");
            String appTextColor         = prefs.getString("AppTextColor", "");

            //inflate row view and set values
            View itemView = inflater.inflate(R.layout.list_menu_item, parent, false);

            TextView  product = itemView.findViewById(R.id.product);
            product.setText(balanceItem.getHeadline());

            //set button style for each mode
            StateListDrawable drawable = (StateListDrawable) product.getBackground();
            if (drawable != null){

                // The background must be a StateListDrawable with at least three children that are
                // GradientDrawables, or the casts or the indexing fail. Only index 1 (ButtonClick)
                // and index 2 (inactive) are recolored here; index 0 is left as is.
                DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
                Drawable[] children = drawableContainerState.getChildren();

                GradientDrawable ButtonClick = (GradientDrawable) children[1];
                GradientDrawable inactive    = (GradientDrawable) children[2];

                if(appButtonClickColor.length() > 0){
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // read, so each stored value must be a valid color string.
                    ButtonClick.setColor(Color.parseColor(appButtonClickColor));
                }
                if(appButtonColor.length() > 0) {
                    inactive.setColor(Color.parseColor(appButtonColor));
                }

                if(appButtonBorderColor.length() > 0){
                    // Both states get a border one pixel wide in the same stored color.
                    ButtonClick.setStroke(1, Color.parseColor(appButtonBorderColor));
                    inactive.setStroke(1, Color.parseColor(appButtonBorderColor));
                }

            }

            //set text color on buttons
            if(appTextColor.length() > 0){
                product.setTextColor(Color.parseColor(appTextColor));
            }

            _return = itemView;
        }
        else {

            //inflate row view and set values
            View balanceItemView = inflater.inflate(R.layout.list_item_account_balance, parent, false);

            //find text views
            TextView  tvHeadline          = balanceItemView.findViewById(R.id.tvHeadline);
            // These rows always use black text and ignore the colors stored for the button row.
            tvHeadline.setTextColor(Color.BLACK);
            TextView  tvRow1              = balanceItemView.findViewById(R.id.tvRow1);
            tvRow1.setTextColor(Color.BLACK);
            TextView  tvRow2              = balanceItemView.findViewById(R.id.tvRow2);
            tvRow2.setTextColor(Color.BLACK);
            TextView  tvRow3              = balanceItemView.findViewById(R.id.tvRow3);
            tvRow3.setTextColor(Color.BLACK);
            TextView  tvRow4              = balanceItemView.findViewById(R.id.tvRow4);
            tvRow4.setTextColor(Color.BLACK);
            TextView  tvRow5              = balanceItemView.findViewById(R.id.tvRow5);
            tvRow5.setTextColor(Color.BLACK);

            // The headline is hidden when empty but is never set visible here; because each view
            // is freshly inflated, it starts with the layout's own visibility.
            if (balanceItem.getHeadline().length() > 0) {
                tvHeadline.setText(balanceItem.getHeadline());
            } else {
                tvHeadline.setVisibility(View.GONE);
            }

            // All five rows follow the same rule: non-empty text is set and shown, and empty text
            // gets GONE so it takes no space. For example, row1 "Balance 50" with rows 2 to 5
            // empty gives a headline plus one line.
            if (balanceItem.getRow1().length() > 0) {
                tvRow1.setText(balanceItem.getRow1());
                tvRow1.setVisibility(View.VISIBLE);
            } else {
                tvRow1.setVisibility(View.GONE);
            }

            if (balanceItem.getRow2().length() > 0) {
                tvRow2.setText(balanceItem.getRow2());
                tvRow2.setVisibility(View.VISIBLE);
            } else {
                tvRow2.setVisibility(View.GONE);
            }

            if (balanceItem.getRow3().length() > 0) {
                tvRow3.setText(balanceItem.getRow3());
                tvRow3.setVisibility(View.VISIBLE);
            } else {
                tvRow3.setVisibility(View.GONE);
            }

            if (balanceItem.getRow4().length() > 0) {
                tvRow4.setText(balanceItem.getRow4());
                tvRow4.setVisibility(View.VISIBLE);
            } else {
                tvRow4.setVisibility(View.GONE);
            }

            if (balanceItem.getRow5().length() > 0) {
                tvRow5.setText(balanceItem.getRow5());
                tvRow5.setVisibility(View.VISIBLE);
            } else {
                tvRow5.setVisibility(View.GONE);
            }

            _return = balanceItemView;
        }

        return _return;
    }

    public List<BalanceItem> getItemList() {
        return menuItems;
    }

    /**
     * Replaces the reference only; the list view redraws only after the caller notifies it of the
     * change through notifyDataSetChanged.
     */
    public void setItemList(List<BalanceItem> itemList){ this.menuItems = itemList; }

}
