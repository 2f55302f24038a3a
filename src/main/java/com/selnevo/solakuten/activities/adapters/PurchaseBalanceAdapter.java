/*
 * Shows one balance row per ProductDynamic. The big text sits on top and the small text below it,
 * in bold at 75% size, inside the list_menu_item_balance layout. Button and text colors are read
 * from the app's private SharedPreferences on each getView and applied to the text view's
 * background selector. Unlike the other adapters, getItem hands back the position rather than the
 * item.
 */
package com.selnevo.solakuten.activities.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.classes.ProductDynamic;

import java.util.List;

public class PurchaseBalanceAdapter extends BaseAdapter {
    /**
     * getCount and getView read this list, and setItemList swaps it. A null list gives zero rows.
     */
    private List<ProductDynamic> menuItems = null;
    private LayoutInflater inflater;
    private Context context;
    private SharedPreferences prefs;
    private String filename = null;

    public PurchaseBalanceAdapter(List<ProductDynamic> propertyList, Context context) {
        super();
        this.menuItems = propertyList;
        this.context = context;

        // The inflater is fetched once here and reused for every row.
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        if (menuItems != null)
            return menuItems.size();
        return 0;
    }

    /**
     * This returns the boxed position, not the ProductDynamic. Code that needs the item must go
     * through getItemList().
     */
    public Object getItem(int position) {
        return position;
    }

    /**
     * The id is simply the position, so ids change whenever rows are added or removed above.
     */
    public long getItemId(int position) {
        if (menuItems != null)
            return position;
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        filename = this.context.getString(R.string.packageName) + ".save";
        // The colors come from the packageName + ".save" preferences, and an empty value keeps the
        // layout's own color.
        prefs = this.context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        String borderColor, clickColor, disabledColor, buttonColor, textColor;

        borderColor = prefs.getString("AppButtonBorderColor", "");
        clickColor = prefs.getString("AppButtonClickColor", "");
        disabledColor = prefs.getString("AppButtonDisabledColor", "");
        buttonColor = prefs.getString("AppButtonColor", "");
        textColor = prefs.getString("AppTextColor", "");

        // Only one row layout is used, so a recycled view can be reused as it is.
        if (v == null) {
            v = inflater.inflate(R.layout.list_menu_item_balance, parent, false);
        }

        TextView productView = v.findViewById(R.id.product);

        ProductDynamic product = menuItems.get(position);
        int textStart = 0;
        SpannableStringBuilder ssb;
        // Bold is added only to the small part, which starts at textStart.
        StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);

        if (product.getBig().length() > 0) {
            if (product.getSmall().length() > 0) {
                ssb = new SpannableStringBuilder(product.getBig() + "\n" + product.getSmall());
                // textStart is the first character of the small text after the line break. For big
                // "Balance" and small "10", the text is "Balance\n10" and textStart is 8.
                textStart = ssb.toString().indexOf(product.getSmall(), product.getBig().length() + 1);
            } else {
                ssb = new SpannableStringBuilder(product.getBig());
            }
        } else {
            if (product.getSmall().length() > 0) {
                // With no big text the small text starts at index 0, so textStart stays 0. That
                // text is then drawn at full size and not bold.
                ssb = new SpannableStringBuilder(product.getSmall());
                textStart = ssb.toString().indexOf(product.getSmall());
            } else {
                // When both texts are empty the row shows empty text. getBig and getSmall must not
                // return null, or length() throws.
                ssb = new SpannableStringBuilder("");
            }
        }
        if (textStart > 0) {
            // The small part is shrunk to 75%. INCLUSIVE_INCLUSIVE makes the bold span also cover
            // text inserted at either end.
            ssb.setSpan(new RelativeSizeSpan(0.75f), textStart, ssb.length(), 0);
            ssb.setSpan(boldSpan, textStart, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        productView.setText(ssb);

        //set color of menu items
        StateListDrawable stateListDrawable = (StateListDrawable) productView.getBackground();
        // The product text view's background must be a StateListDrawable with at least three
        // GradientDrawable children, or the casts below throw.
        if (stateListDrawable != null) {
            DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
            Drawable[] drawableItems = drawableContainerState.getChildren();
            // Index 0 gets the disabled color, 1 the click color and 2 the button color.
            GradientDrawable gradientDrawableDisabled = (GradientDrawable) drawableItems[0];
            GradientDrawable gradientDrawableClick = (GradientDrawable) drawableItems[1];
            GradientDrawable gradientDrawableEnabled = (GradientDrawable) drawableItems[2];

            // Color.parseColor throws IllegalArgumentException for a stored value it cannot read.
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
            // The balance row has no separate price view, so only productView is recolored.
            productView.setTextColor(Color.parseColor(textColor));
        }

        return v;
    }

    public List<ProductDynamic> getItemList() {
        return menuItems;
    }

    public void setItemList(List<ProductDynamic> menuItems) {
        this.menuItems = menuItems;
    }
}
