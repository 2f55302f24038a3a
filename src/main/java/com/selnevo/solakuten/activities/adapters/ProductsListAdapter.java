/*
 * Builds one row per Product, with the description on the left and a price text on the right. A
 * discounted price carries a smaller bracketed regular price. getView then recolors the row's root
 * background and both texts from colors kept in the app's private SharedPreferences. Every row
 * uses the product_list_menu_item layout, so a recycled convertView is reused without any type
 * check.
 */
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
import com.selnevo.solakuten.activities.classes.Product;

import java.util.List;

public class ProductsListAdapter extends ArrayAdapter<Product> {
    /**
     * getCount, getItem, getItemId and getView read this field, and setItemList replaces only this
     * reference.
     */
    private List<Product> itemList;
    private Context context;
    private SharedPreferences prefs;
    private String filename = null;

    //constructor, call on creation
    public ProductsListAdapter(List<Product> itemList, Context context) {
        // getView inflates product_list_menu_item itself, so the simple_list_item_2 layout given
        // to ArrayAdapter is not used for rows.
        super(context, android.R.layout.simple_list_item_2, itemList);
        this.itemList = itemList;
        this.context = context;
    }

    @Override
    public int getCount() {
        if (itemList != null)
            return itemList.size();
        return 0;
    }

    @Override
    public Product getItem(int position) {
        if (itemList != null)
            return itemList.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (itemList != null)
            return itemList.get(position).hashCode();
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        filename = this.context.getString(R.string.packageName) + ".save";
        // The file name is packageName plus ".save". Each missing key reads as "", which keeps the
        // layout's color.
        prefs = this.context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        String borderColor, clickColor, disabledColor, buttonColor, textColor;

        borderColor = prefs.getString("AppButtonBorderColor", "");
        clickColor = prefs.getString("AppButtonClickColor", "");
        disabledColor = prefs.getString("AppButtonDisabledColor", "");
        buttonColor = prefs.getString("AppButtonColor", "");
        textColor = prefs.getString("AppTextColor", "");

        //get the current product
        Product product = itemList.get(position);

        View v;
        // There is only one row layout, so any convertView already has the product and price
        // views.
        if (convertView == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.product_list_menu_item, parent, false);
        } else {
            v = convertView;
        }

        TextView productView = v.findViewById(R.id.product);
        TextView priceView = v.findViewById(R.id.price);

        //set normal text size
        productView.setTextSize(16);
        // Both texts are 16 sp, smaller than the 20 sp event rows in
        // ProductSlashMinuteListAdapter.
        priceView.setTextSize(16);

        int pos = 0;
        SpannableString ss;

        //create full and discounted price string
        if (product.getPrice() == product.getDiscountedPrice()) {
            // When the prices compare equal with ==, only the price and the currency are shown.
            ss = new SpannableString(product.getPrice() + " " + this.context.getString(R.string.currency));
        } else {
            // No space is put between the regularPrice text and the regular price, unlike the
            // texts in ProductSlashMinuteListAdapter.
            ss = new SpannableString(product.getDiscountedPrice() + " " + this.context.getString(R.string.currency)
                    + "\n(" + this.context.getString(R.string.regularPrice) + product.getPrice() + " "
                    + this.context.getString(R.string.currency) + ")");
            // If the regularPrice text begins with the regular text, pos points at the "(" after
            // the line break. Otherwise it is -1 and the span below is skipped.
            pos = ss.toString().indexOf("(" + this.context.getString(R.string.regular));
        }
        // The span shrinks the bracketed regular price to 60% size.
        if (pos > 0)
            ss.setSpan(new RelativeSizeSpan(0.6f), pos, ss.length(), 0);

        productView.setText(product.getDescription());
        priceView.setText(ss);

        //set color of menu items
        StateListDrawable stateListDrawable = (StateListDrawable) v.getBackground();
        // This adapter colors the row's root background, so the root of product_list_menu_item
        // must carry a selector with at least three GradientDrawable items.
        if (stateListDrawable != null) {
            DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
            Drawable[] drawableItems = drawableContainerState.getChildren();
            // Index 0 takes the disabled color, 1 the click color and 2 the button color. The
            // children come from the shared constant state, so every view using that background
            // resource changes too.
            GradientDrawable gradientDrawableDisabled = (GradientDrawable) drawableItems[0];
            GradientDrawable gradientDrawableClick = (GradientDrawable) drawableItems[1];
            GradientDrawable gradientDrawableEnabled = (GradientDrawable) drawableItems[2];

            // Color.parseColor throws IllegalArgumentException on a stored string it cannot parse.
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
            // A stored text color replaces the layout's color for both the description and the
            // price.
            productView.setTextColor(Color.parseColor(textColor));
            priceView.setTextColor(Color.parseColor(textColor));
        }

        return v;
    }

    public List<Product> getItemList() {
        return itemList;
    }

    public void setItemList(List<Product> itemList) {
        this.itemList = itemList;
    }
}
