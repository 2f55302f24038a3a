/*
 * Shows each wash program as a row with a name, an optional price block and an optional HTML
 * description, inside a container whose selector background and text colours come from the theme
 * saved in the private preferences file. getView first hides the price and description views,
 * fills in only what the program calls for, turns div-separated descriptions into line breaks
 * before HTML parsing, and finally recolours the background states and all four text views.
 * getCount, getItem and getItemId go through the replaceable itemList field, returning 0 or null
 * when it is null.
 */
package com.selnevo.solakuten.activities.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.classes.WashProgram;

import java.util.List;

public class WashProgramAdapter extends ArrayAdapter<WashProgram> {
    
    private Context context;
    private List<WashProgram> itemList;
    
    private SharedPreferences prefs;
    private String filename = null;
    
    public WashProgramAdapter(List<WashProgram> items, Context ctx) {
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
    public WashProgram getItem(int i)
    {
        if (itemList != null)
        {
            return itemList.get(i);
        }
        
        return null;
    }
    
    @Override
    public long getItemId(int i)
    {
        if (itemList != null)
        {
        	// Ids are WashProgram.hashCode values, so programs with equal hashes share an id.
        	WashProgram item = itemList.get(i);
            return item.hashCode();
        }
        
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        if (convertView == null){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_washprogram, parent, false);
        }
        
        // Read on every call from the packageName string resource plus ".save"; an empty value
        // leaves the layout's colour unchanged.
        filename = context.getString(R.string.packageName)+".save";
        prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        
        String borderColor = prefs.getString("AppButtonBorderColor", "");
        String clickColor = prefs.getString("AppButtonClickColor", "");
        String disabledColor = prefs.getString("AppButtonDisabledColor", "");
        String buttonColor = prefs.getString("AppButtonColor", "");
        String textColor = prefs.getString("AppTextColor", "");
        
        WashProgram item = itemList.get(position);
        LinearLayout llWPContainer = (LinearLayout)convertView.findViewById(R.id.llWashProgramContainer);
        TextView tvName = (TextView)convertView.findViewById(R.id.tvWashProgramName);
        TextView tvPriceLeft = (TextView)convertView.findViewById(R.id.tvWashProgramPriceLeft);
        TextView tvPriceRight = (TextView)convertView.findViewById(R.id.tvWashProgramPriceRight);
        TextView tvDesc = (TextView)convertView.findViewById(R.id.tvWashProgramDescription);
        
        // Hidden up front because convertView may be a recycled row; only the branches below make
        // each view visible again, so a recycled row does not keep the previous item's price or
        // description.
        tvPriceLeft.setVisibility(View.GONE);
        tvPriceRight.setVisibility(View.GONE);
        tvDesc.setVisibility(View.GONE);
        
        if(item.getName() != null) {
        	tvName.setText(item.getName());
        } else {
        	tvName.setText("");
        }
        
        // Prices appear only when getShowPrice is true and getIsAbm is false.
        if(item.getShowPrice() && !item.getIsAbm()) {
        	
        	StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        	
            // With a discount differing from the price, the left view shows the yourPrice label
            // and the discount, bold from the amount to the end, and the right shows the regular
            // price in parentheses, both at 0.6 text size; for discount 40 and price 50 the right
            // reads "(", the label, " 50", the currency and ")", with no space before the
            // currency.
            if(item.getShowDiscount() && item.getDiscount() != item.getPrice()) {
            	tvPriceLeft.setVisibility(View.VISIBLE);
            	SpannableString yourPrice = new SpannableString(context.getString(R.string.yourPrice) + " " + String.format("%.0f", item.getDiscount()) + " " + context.getString(R.string.currency));
            	yourPrice.setSpan(boldSpan, yourPrice.toString().indexOf(String.format("%.0f", item.getDiscount())), yourPrice.length(), 0);
            	yourPrice.setSpan(new RelativeSizeSpan(0.6f), 0, yourPrice.length(), 0);
        		tvPriceLeft.setText(yourPrice);
        		
        		tvPriceRight.setVisibility(View.VISIBLE);
        		SpannableString originalPrice = new SpannableString("(" + context.getString(R.string.regularPrice) + " " + String.format("%.0f", item.getPrice()) + context.getString(R.string.currency) + ")");
        		originalPrice.setSpan(new RelativeSizeSpan(0.6f), 0, originalPrice.length(), 0);
        		tvPriceRight.setText(originalPrice);
            } else {
            	// Otherwise only the left view shows the price and currency, all bold, e.g. price
            	// 49.5 formats as "50".
            	tvPriceLeft.setVisibility(View.VISIBLE);
            	SpannableString regularPrice = new SpannableString(String.format("%.0f", item.getPrice()) + " " + context.getString(R.string.currency));
        		regularPrice.setSpan(new RelativeSizeSpan(0.6f), 0, regularPrice.length(), 0);
        		regularPrice.setSpan(boldSpan, 0, regularPrice.length(), 0);
        		tvPriceLeft.setText(regularPrice);
            }
        }
        
        if(item.getDescription().length() > 0) {
        	tvDesc.setVisibility(View.VISIBLE);
        	String desc = "";
        	
        	// For "<div>a</div><div>b</div>" the opening tags are removed, a <br/> goes after the
        	// first closing tag, and on reaching the closing tag that ends the string, replace
        	// strips every remaining closing tag, giving "a<br/>b".
        	if(item.getDescription().contains("<div>") && item.getDescription().contains("</div>")) {
        		// Turn closing div tags into line breaks, dropping the last one
        		desc = item.getDescription().replace("<div>", "");
        		int i = 0;
    			while(i < desc.length()) {
    				i = desc.indexOf("</div>", i);
    				if(i < 0) {
    					break;
    				}
    				// i+6 is just past the six-character closing tag, so equality with the length
    				// means this tag ends the text.
    				if(i+6 == desc.length()) {
    					desc = desc.replace("</div>", "");
    				} else {
    					desc = desc.substring(0, i+6) + "<br/>" + desc.substring(i+6, desc.length());
    					// Moves i to the last character of the tag just handled, so the next
    					// indexOf starts past it instead of finding the same tag again.
    					i = i + 5;
    				}
    			}
    	    } else {
	    		desc = item.getDescription();
	    	}
        	
        	SpannableString description = null;
        	
        	// FROM_HTML_MODE_COMPACT needs API 24; the result is wrapped in a SpannableString so
        	// the 0.6 size span can cover the whole description.
        	if(Build.VERSION.SDK_INT >= 24) {
	            description = new SpannableString(Html.fromHtml(desc, Html.FROM_HTML_MODE_COMPACT));
	        } else {
	        	description = new SpannableString(Html.fromHtml(desc));
	        }
        	
    		description.setSpan(new RelativeSizeSpan(0.6f), 0, description.length(), 0);
    		tvDesc.setText(description);
        }
  
        // The container's selector must hold at least three GradientDrawable children in the order
        // disabled, selected, default; each non-empty colour replaces one fill and the border
        // colour gives all three a 1-pixel stroke. A value Color.parseColor cannot read throws
        // IllegalArgumentException.
        StateListDrawable sld = (StateListDrawable) llWPContainer.getBackground();
		if (sld != null)
		{
			DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) sld.getConstantState();
    		Drawable[] ds = dcs.getChildren();
    		
    		GradientDrawable grad0 = (GradientDrawable)ds[0]; //disabled
    		GradientDrawable grad1 = (GradientDrawable)ds[1]; //selected
    		GradientDrawable grad2 = (GradientDrawable)ds[2]; //default
    		
    		if(disabledColor.length() > 0) {
    			grad0.setColor(Color.parseColor(disabledColor));
    		}
    		if(clickColor.length() > 0) {
    			grad1.setColor(Color.parseColor(clickColor));
    		}
    		if(buttonColor.length() > 0) {
    			grad2.setColor(Color.parseColor(buttonColor));
    		}
    		if(borderColor.length() > 0) {
    			grad0.setStroke(1, Color.parseColor(borderColor));
    			grad1.setStroke(1, Color.parseColor(borderColor));
    			grad2.setStroke(1, Color.parseColor(borderColor));
    		}
		}
		// The same text colour goes to all four views, whether visible or hidden.
		if(textColor.length() > 0) {
    		tvName.setTextColor(Color.parseColor(textColor));
    		tvPriceLeft.setTextColor(Color.parseColor(textColor));
    		tvPriceRight.setTextColor(Color.parseColor(textColor));
    		tvDesc.setTextColor(Color.parseColor(textColor));
    	}
        

    	return convertView;
    }
    
    public List<WashProgram> getItemList() {
        return itemList;
    }
    
    public void setItemList(List<WashProgram> itemList) {
        this.itemList = itemList;
    }
}
