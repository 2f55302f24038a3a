/*
 * Backs a list of Supplier entries in which a supplier id of 0 marks a banner row rather than a
 * real supplier. getView reads the theme colours from the private preferences file on each call,
 * then either draws the banner as underlined text on a transparent background in the marquee
 * colour, or draws a normal button-like row using the disabled, click, button, border and text
 * colours. getCount, getItem and getItemId go through the itemList field, which setItemList can
 * replace, and return 0 or null when it is null.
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
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.classes.Supplier;

import java.util.List;

public class SupplierAdapter extends ArrayAdapter<Supplier> {
    
	private Context context;
    private List<Supplier> itemList;
    private SharedPreferences prefs;
    private String filename = null;
    
    public SupplierAdapter(List<Supplier> items, Context ctx) {
        super(ctx, android.R.layout.simple_list_item_1, items);
        itemList = items;
        context = ctx;
    }
    
    @Override
    public int getCount() {
        if (itemList != null)
        {
            return itemList.size();
        }
        
        return 0;
    }
    
    @Override
    public Supplier getItem(int i)
    {
        if (itemList != null)
        {
            return itemList.get(i);
        }
        
        return null;
    }
    
    /**
     * Ids are Supplier.hashCode values, so suppliers with equal hashes share an id.
     */
    @Override
    public long getItemId(int i)
    {
        if (itemList != null)
        {
        	Supplier item = itemList.get(i);
            return item.hashCode();
        }
        
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
    	// The preferences file name is the packageName string resource plus ".save"; both fields
    	// are refreshed per call, so they hold only the last call's values.
    	filename = context.getString(R.string.packageName)+".save";
        prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        String borderColor = prefs.getString("AppButtonBorderColor", "");
        String clickColor = prefs.getString("AppButtonClickColor", "");
        String disabledColor = prefs.getString("AppButtonDisabledColor", "");
        String buttonColor = prefs.getString("AppButtonColor", "");
        // Used only by banner rows; textColor is used only by normal rows.
        String marqueeColor = prefs.getString("AppMarqueeColor", "");
        String textColor = prefs.getString("AppTextColor", "");
        
        if (convertView == null){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_menu_item, parent, false);
        }
        
        Supplier item = itemList.get(position);
        TextView tvItem = (TextView)convertView.findViewById(R.id.product);
        // Throws ClassCastException if the row background is not a selector. It is fetched once
        // and used by both branches, mutated so that recolouring it leaves other rows' alone.
        StateListDrawable sld = (StateListDrawable) tvItem.getBackground().mutate();
        
        //If item is marquee (e.g. banner)
        if(item.getSupplierID() == 0) {
        	String marqueeText = item.getName();
        	// The flags overload of Html.fromHtml exists from API 24; older devices get the
        	// one-argument form. The name is wrapped in u tags so it renders underlined, e.g. a
        	// banner named Offers shows as underlined Offers.
        	if(Build.VERSION.SDK_INT >= 24) {
				tvItem.setText(Html.fromHtml("<u>"+marqueeText+"</u>", Html.FROM_HTML_MODE_LEGACY));
        	} else {
        		tvItem.setText(Html.fromHtml("<u>"+marqueeText+"</u>"));
        	}
        	
        	//Clear fill and border stroke of all background layers
        	if(sld != null)
    		{
    			// The selector's children must be at least three GradientDrawables; another shape
    			// throws ClassCastException or ArrayIndexOutOfBoundsException, in this branch and
    			// the one below.
    			DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) sld.getConstantState();
	    		Drawable[] ds = dcs.getChildren();
	    		
	    		GradientDrawable grad0 = (GradientDrawable)ds[0]; //disabled click
	    		GradientDrawable grad1 = (GradientDrawable)ds[1]; //enabled click
	    		GradientDrawable grad2 = (GradientDrawable)ds[2]; //resting
	    		
	    		// Transparent fill and stroke in all three states leave nothing drawn behind the
	    		// banner, so only its text shows.
	    		grad0.setColor(Color.TRANSPARENT);
	    		grad1.setColor(Color.TRANSPARENT);
	    		grad2.setColor(Color.TRANSPARENT);
	    		
	    		grad0.setStroke(1, Color.TRANSPARENT);
	    		grad1.setStroke(1, Color.TRANSPARENT);
	    		grad2.setStroke(1, Color.TRANSPARENT);
    		}
    		
        	//Then, set the banner text color from theme
        	if(marqueeColor.length() > 0) {
	    		tvItem.setTextColor(Color.parseColor(marqueeColor));
	    	}
        	
        } else {
        	// Normal rows show the name as plain text, with no HTML parsing.
        	tvItem.setText(item.getName());
        	if (sld != null)
    		{
    			DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) sld.getConstantState();
        		Drawable[] ds = dcs.getChildren();
        		
        		GradientDrawable grad0 = (GradientDrawable)ds[0]; //disabled
        		GradientDrawable grad1 = (GradientDrawable)ds[1]; //selected
        		GradientDrawable grad2 = (GradientDrawable)ds[2]; //default
        		
        		// Each non-empty colour replaces one state's fill; an empty preference keeps the
        		// drawable's current colour, and a value Color.parseColor cannot read throws
        		// IllegalArgumentException.
        		if(disabledColor.length() > 0) {
        			grad0.setColor(Color.parseColor(disabledColor));
        		}
        		if(clickColor.length() > 0) {
        			grad1.setColor(Color.parseColor(clickColor));
        		}
        		if(buttonColor.length() > 0) {
        			grad2.setColor(Color.parseColor(buttonColor));
        		}
        		// One border colour gives all three states a 1-pixel stroke.
        		if(borderColor.length() > 0) {
        			grad0.setStroke(1, Color.parseColor(borderColor));
        			grad1.setStroke(1, Color.parseColor(borderColor));
        			grad2.setStroke(1, Color.parseColor(borderColor));
        		}
    		}
    		if(textColor.length() > 0) {
	    		tvItem.setTextColor(Color.parseColor(textColor));
	    	}
        }
        
    	return convertView;
    }
    
    
    public List<Supplier> getItemList() {
        return itemList;
    }
    
    public void setItemList(List<Supplier> itemList) {
        this.itemList = itemList;
    }
}
