/*
 * Supplies the rows of a slide-out menu from a list of AppMenu entries, each row a TextView
 * showing the entry's display name. On every getView call it rereads the theme colours from the
 * app's private preferences file and repaints the row's selector background and text, so colours
 * saved there show up as rows are redrawn. A preference left empty keeps the colour from the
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.classes.AppMenu;

import java.util.ArrayList;

public class SlideMenuAdapter extends BaseAdapter{
	
	private Context context;
    private LayoutInflater inflater;
    private ArrayList<AppMenu> menuItems;
    
    private SharedPreferences prefs;
    /**
     * Rebuilt on every getView call from the packageName string resource plus ".save"; prefs is
     * reopened the same way, so neither holds state between calls.
     */
    private String filename = null;
    
    public SlideMenuAdapter(ArrayList<AppMenu> items, Context ctx) {
    	menuItems = items;
    	context = ctx;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
	public int getCount() {
		if (menuItems != null)
        {
            return menuItems.size();
        }
		
		return 0;
	}

	/**
	 * Returns the position itself, boxed as an Integer, rather than the AppMenu; the entry is
	 * reached through getItemList().get(position).
	 */
	public Object getItem(int position) {
		return position;
	}

	/**
	 * Ids are plain positions, or 0 when no list is set.
	 */
	public long getItemId(int position) {
		if (menuItems != null)
        {
            return position;
        }
		
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
				
		filename = context.getString(R.string.packageName)+".save";
        prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        String borderColor = prefs.getString("AppButtonBorderColor", "");
        String clickColor = prefs.getString("AppButtonClickColor", "");
        String topBarBgColor = prefs.getString("AppTopBarColor", "");
        String appTextColor = prefs.getString("AppTextColor", "");
		
        if (convertView == null){
            convertView = inflater.inflate(R.layout.slide_menu_item, parent, false);
        }
        
        TextView tvSlideMenuItem = (TextView)convertView.findViewById(R.id.product);
        String menuText = menuItems.get(position).getDisplayName();
        tvSlideMenuItem.setText(menuText);
        
        // The row background must be a StateListDrawable whose first two children are
        // GradientDrawables: child 0 takes the click colour, child 1 the top bar colour, and both
        // get a 1-pixel border; another drawable type throws ClassCastException and fewer children
        // throw ArrayIndexOutOfBoundsException.
        StateListDrawable sld = (StateListDrawable) tvSlideMenuItem.getBackground();
    	if (sld != null)
    	{
    		DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) sld.getConstantState();
    		Drawable[] ds = dcs.getChildren();
    		
    		GradientDrawable grad0 = (GradientDrawable)ds[0];
    		GradientDrawable grad1 = (GradientDrawable)ds[1];
    		
    		if(clickColor.length() > 0) {
    			grad0.setColor(Color.parseColor(clickColor));
    		}
    		if(topBarBgColor.length() > 0) {
    			grad1.setColor(Color.parseColor(topBarBgColor));
    		}
    		if(borderColor.length() > 0) {
    			grad0.setStroke(1, Color.parseColor(borderColor));
    			grad1.setStroke(1, Color.parseColor(borderColor));
    		}
    		
    	}
    	// Color.parseColor throws IllegalArgumentException for a stored value it cannot parse,
    	// here and for each colour above.
    	if(appTextColor.length() > 0) {
    		tvSlideMenuItem.setTextColor(Color.parseColor(appTextColor));
    	}
    	
        return convertView;
	}
	
    public ArrayList<AppMenu> getItemList() {
        return menuItems;
    }

    /**
     * Replaces the list that getCount and getView read; the attached list view only re-queries
     * after notifyDataSetChanged.
     */
    public void setItemList(ArrayList<AppMenu> itemList) {
        menuItems = itemList;
    }

}
