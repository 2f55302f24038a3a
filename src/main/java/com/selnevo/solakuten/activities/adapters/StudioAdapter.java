/*
 * Backs a list of Studio entries, each row showing the studio name in a button-like TextView.
 * getCount, getItem and getItemId all read the itemList field, which setItemList can swap, and
 * return 0 or null when it is null. getView rereads the saved theme colours on each call and
 * applies them to the three states of the row background and to the text; an empty preference
 * leaves the layout's colour in place.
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
import com.selnevo.solakuten.activities.classes.Studio;

import java.util.List;

public class StudioAdapter extends ArrayAdapter<Studio> {
    
    private Context context;
    private List<Studio> itemList;
    
    private SharedPreferences prefs;
    private String filename = null;
    
    public StudioAdapter(List<Studio> items, Context ctx) {
        // simple_list_item_1 is only the superclass default; getView inflates list_menu_item
        // itself.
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
    public Studio getItem(int i)
    {
        if (itemList != null)
        {
            return itemList.get(i);
        }
        
        return null;
    }
    
    /**
     * Ids come from Studio.hashCode, so two studios with equal hash codes share an id; a position
     * outside the list throws IndexOutOfBoundsException.
     */
    @Override
    public long getItemId(int i)
    {
        if (itemList != null)
        {
        	Studio item = itemList.get(i);
            return item.hashCode();
        }
        
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
    	// Theme colours live in a private preferences file named after the packageName string
    	// resource plus ".save"; filename and prefs are overwritten on each call.
    	filename = context.getString(R.string.packageName)+".save";
        prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        
        String borderColor = prefs.getString("AppButtonBorderColor", "");
        String clickColor = prefs.getString("AppButtonClickColor", "");
        String disabledColor = prefs.getString("AppButtonDisabledColor", "");
        String buttonColor = prefs.getString("AppButtonColor", "");
        String textColor = prefs.getString("AppTextColor", "");
        
        if (convertView == null){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_menu_item, parent, false);
        }
        
        Studio item = itemList.get(position);
        TextView tvItem = (TextView)convertView.findViewById(R.id.product);
        tvItem.setText(item.getStudioName());
        
        // Expects a selector with at least three GradientDrawable children in the order disabled,
        // selected, default; each non-empty colour replaces one child's fill, and a border colour
        // gives all three a 1-pixel stroke. A value Color.parseColor cannot read throws
        // IllegalArgumentException.
        StateListDrawable sld = (StateListDrawable) tvItem.getBackground();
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
		if(textColor.length() > 0) {
    		tvItem.setTextColor(Color.parseColor(textColor));
    	}
        
    	
    	return convertView;
    }
    
    public List<Studio> getItemList() {
        return itemList;
    }
    
    public void setItemList(List<Studio> itemList) {
        this.itemList = itemList;
    }
}
