/*
 * Builds the rows of a list that mixes two kinds of ProductSlashMinute entries. Entries whose
 * getProductList() is true become event rows with a name and a price. The others become minute
 * rows, with the minutes and price as one text. getView picks the layout for each kind, builds the
 * price text with a smaller "regular price" tail, and then recolors the row background and text
 * from colors kept in the app's private SharedPreferences. getViewTypeCount and getItemViewType
 * keep recycled rows of one kind apart, so getView can reuse a convertView without checking its
 * layout.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.classes.ProductSlashMinute;

import java.util.List;

public class ProductSlashMinuteListAdapter extends ArrayAdapter<ProductSlashMinute> {
    /**
     * Every adapter method here reads this field, not ArrayAdapter's own storage. setItemList only
     * swaps this reference, and the list view shows the change only after it is notified.
     */
    private List<ProductSlashMinute> itemList;
    private Context context;
    /**
     * prefs and filename are assigned afresh in every getView call and are not read anywhere else,
     * so they hold no state between rows.
     */
    private SharedPreferences prefs;
    private String filename = null;

    //constructor, call on creation
    public ProductSlashMinuteListAdapter(List<ProductSlashMinute> itemList, Context context) {
        // The simple_list_item_2 layout given to ArrayAdapter is never used by getView, which
        // inflates its own row layouts.
        super(context, android.R.layout.simple_list_item_2, itemList);
        this.itemList = itemList;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list gives a count of 0, so the list shows no rows and getView is not asked for
        // any.
        if (itemList != null)
            return itemList.size();
        return 0;
    }

    @Override
    public ProductSlashMinute getItem(int position) {
        if (itemList != null)
            return itemList.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode, so two equal items, or two items whose hashes collide,
        // report the same id.
        if (itemList != null)
            return itemList.get(position).hashCode();
        return 0;
    }

    // Event rows and minute rows have layouts of their own, so a list recycles a row only for
    // one of its own kind.
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Event rows are type 0 and minute rows are type 1. Any new kind must also raise
        // getViewTypeCount, because types must stay in 0..getViewTypeCount()-1.
        return itemList.get(position).getProductList() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;

        // The preference file name is the packageName string resource plus ".save". Each color key
        // defaults to "", and an empty value leaves the layout's own color in place.
        filename = context.getString(R.string.packageName) + ".save";
        prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        String borderColor, clickColor, disabledColor, buttonColor, textColor;

        borderColor = prefs.getString("AppButtonBorderColor", "");
        clickColor = prefs.getString("AppButtonClickColor", "");
        disabledColor = prefs.getString("AppButtonDisabledColor", "");
        buttonColor = prefs.getString("AppButtonColor", "");
        textColor = prefs.getString("AppTextColor", "");

        //get the current product slash minute
        ProductSlashMinute prodSlashMin = itemList.get(position);

        //produce view
        LayoutInflater vi;
        // The inflater is fetched on every call, even when a convertView is reused and nothing is
        // inflated.
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //check if menu or product (list)
        if (prodSlashMin.getProductList()) {
            // A recycled convertView is reused as-is. This works only because getItemViewType
            // hands back rows of the same kind, so the view ids looked up below exist.
            if (convertView == null) {
                v = vi.inflate(R.layout.product_list_menu_item, parent, false);
            } else {
                v = convertView;
            }
        } else {
            if (convertView == null) {
                v = vi.inflate(R.layout.list_menu_item, parent, false);
            } else {
                v = convertView;
            }
        }

        //get views
        TextView productView = v.findViewById(R.id.product);
        // For minute rows this may find nothing. That row kind only touches priceView behind the
        // null check further down.
        TextView priceView = v.findViewById(R.id.price);

        // Only the minute branch reads design. A null design throws at design.length().
        String design = prodSlashMin.getDesign();

        if (prodSlashMin.getProductList()) {
            int pos = 0;
            // setTextSize(float) takes sp, so event rows use 20 sp for both name and price.
            priceView.setTextSize(20);
            productView.setTextSize(20);

            // The price first gets the textColor resource. A non-empty AppTextColor later
            // overrides it for both views.
            int textColorInt = ContextCompat.getColor(parent.getContext(), R.color.textColor);
            priceView.setTextColor(textColorInt);

            SpannableString ss;

            //create full and discounted price string
            if (prodSlashMin.getFullPrice().equals(prodSlashMin.getDiscountedPrice())) {
                // The prices are compared with equals, so a null full price throws here. When the
                // two prices match, only the one price and the currency are shown.
                ss = new SpannableString(prodSlashMin.getFullPrice() + " " + context.getString(R.string.currency));
            } else {
                ss = new SpannableString(prodSlashMin.getDiscountedPrice() + " " + context.getString(R.string.currency)
                        + "\n(" + context.getString(R.string.regularPrice) + " " + prodSlashMin.getFullPrice() + " "
                        + context.getString(R.string.currency) + ")");
                // pos marks where the bracketed regular-price part begins. For example, discounted
                // "80", full "100" and currency text "C" build "80 C\n(" followed by the
                // regularPrice text, so pos is 5. If the regularPrice text does not begin with the
                // regular text, indexOf returns -1 and no span is set.
                pos = ss.toString().indexOf("(" + context.getString(R.string.regular));
            }
            // From the bracket to the end, the text is drawn at 60% size. pos stays 0 for a single
            // price, which the check skips.
            if (pos > 0)
                ss.setSpan(new RelativeSizeSpan(0.6f), pos, ss.length(), 0);

            productView.setText(prodSlashMin.getEventName());
            priceView.setText(ss);
        } else {
            int pos = 0;
            SpannableString ss;
            // The first character of design chooses a branch, and an empty design takes the last
            // one. Yet all three branches build the same two texts from the minutes, the
            // minutesFor text, the prices and the currency.
            if (design.length() > 0) {
                if (design.substring(0, 1).equals("1")) {
                    if (!prodSlashMin.getFullPrice().equals(prodSlashMin.getDiscountedPrice())) {
                        // For example, minute "30", discounted "80" and full "100" give "30 "
                        // followed by the minutesFor text, " 80 " and the currency. After a line
                        // break comes the bracketed regular price of 100.
                        ss = new SpannableString(prodSlashMin.getMinute()
                                + " " + context.getString(R.string.minutesFor)
                                + " " + prodSlashMin.getDiscountedPrice() + " "
                                + context.getString(R.string.currency)
                                + "\n(" + context.getString(R.string.regularPrice) + " "
                                + prodSlashMin.getFullPrice() + " "
                                + context.getString(R.string.currency) + ")");
                        pos = ss.toString().indexOf("(" + context.getString(R.string.regular));
                    } else {
                        ss = new SpannableString(prodSlashMin.getMinute()
                                + " " + context.getString(R.string.minutesFor)
                                + " " + prodSlashMin.getFullPrice()
                                + " " + context.getString(R.string.currency));
                    }
                } else {
                    if (!prodSlashMin.getFullPrice().equals(prodSlashMin.getDiscountedPrice())) {
                        ss = new SpannableString(prodSlashMin.getMinute()
                                + " " + context.getString(R.string.minutesFor)
                                + " " + prodSlashMin.getDiscountedPrice() + " "
                                + context.getString(R.string.currency)
                                + "\n(" + context.getString(R.string.regularPrice) + " "
                                + prodSlashMin.getFullPrice() + " "
                                + context.getString(R.string.currency) + ")");
                        pos = ss.toString().indexOf("(" + context.getString(R.string.regular));
                    } else {
                        ss = new SpannableString(prodSlashMin.getMinute()
                                + " " + context.getString(R.string.minutesFor)
                                + " " + prodSlashMin.getFullPrice()
                                + " " + context.getString(R.string.currency));
                    }
                }

            } else {
                if (!prodSlashMin.getFullPrice().equals(prodSlashMin.getDiscountedPrice())) {
                    ss = new SpannableString(prodSlashMin.getMinute()
                            + " " + context.getString(R.string.minutesFor)
                            + " " + prodSlashMin.getDiscountedPrice() + " "
                            + context.getString(R.string.currency)
                            + "\n(" + context.getString(R.string.regularPrice) + " "
                            + prodSlashMin.getFullPrice() + " "
                            + context.getString(R.string.currency) + ")");
                    pos = ss.toString().indexOf("(" + context.getString(R.string.regular));
                } else {
                    ss = new SpannableString(prodSlashMin.getMinute()
                            + " " + context.getString(R.string.minutesFor)
                            + " " + prodSlashMin.getFullPrice()
                            + " " + context.getString(R.string.currency));
                }
            }
            if (pos > 0)
                ss.setSpan(new RelativeSizeSpan(0.6f), pos, ss.length(), 0);

            // Minute rows put the whole text, including the smaller tail, into productView alone.
            productView.setText(ss);
        }

        //set color of menu items
        if (prodSlashMin.getProductList()) {
            // Event rows color the background of their rlContainer layout. Minute rows color the
            // background of the product text view.
            RelativeLayout linearLayout = v.findViewById(R.id.rlContainer);

            // The background must be a StateListDrawable or the cast throws. A row with no
            // background skips coloring.
            StateListDrawable stateListDrawable = (StateListDrawable) linearLayout.getBackground();
            if (stateListDrawable != null) {
                // Its children come from the drawable's constant state, which Android shares among
                // drawables loaded from the same resource unless they are mutated. So these colors
                // also reach other views built from that background.
                DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
                Drawable[] drawableItems = drawableContainerState.getChildren();
                // The selector must hold at least three GradientDrawable items. Index 0 takes the
                // disabled color, 1 the click color and 2 the button color.
                GradientDrawable gradientDrawableDisabled = (GradientDrawable) drawableItems[0];
                GradientDrawable gradientDrawableClick = (GradientDrawable) drawableItems[1];
                GradientDrawable gradientDrawableEnabled = (GradientDrawable) drawableItems[2];

                // Color.parseColor throws IllegalArgumentException for a stored value it cannot
                // read, such as a word it does not know.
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
                    // The border color gives all three states a 1-pixel stroke.
                    gradientDrawableDisabled.setStroke(1, Color.parseColor(borderColor));
                    gradientDrawableClick.setStroke(1, Color.parseColor(borderColor));
                    gradientDrawableEnabled.setStroke(1, Color.parseColor(borderColor));
                }
            }
        } else {
            StateListDrawable stateListDrawable = (StateListDrawable) productView.getBackground();
            if (stateListDrawable != null) {
                DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
                Drawable[] drawableItems = drawableContainerState.getChildren();
                GradientDrawable gradientDrawableDisabled = (GradientDrawable) drawableItems[0];
                GradientDrawable gradientDrawableClick = (GradientDrawable) drawableItems[1];
                GradientDrawable gradientDrawableEnabled = (GradientDrawable) drawableItems[2];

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
        }
        //set color of text
        if (textColor.length() > 0) {
            // The null check lets this run for a row layout that has no view with the price id.
            if (priceView != null) {
                priceView.setTextColor(Color.parseColor(textColor));
            }
            productView.setTextColor(Color.parseColor(textColor));
        }

        return v;
    }

    /**
     * Returns the list that is read now, which is the one last passed to setItemList or the
     * constructor.
     */
    public List<ProductSlashMinute> getItemList() {
        return itemList;
    }

    public void setItemList(List<ProductSlashMinute> itemList) {
        this.itemList = itemList;
    }
}
