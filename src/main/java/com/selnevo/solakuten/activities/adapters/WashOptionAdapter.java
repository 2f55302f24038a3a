/*
 * Lists wash programs as checkbox rows whose label is the program name, its price rounded to a
 * whole number, and the currency string. It reads no theme colours; getCount, getItem and
 * getItemId go through the replaceable itemList field, returning 0 or null when it is null.
 */
package com.selnevo.solakuten.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.classes.WashProgram;

import java.util.List;

public class WashOptionAdapter extends ArrayAdapter<WashProgram> {
    
    private Context context;
    private List<WashProgram> itemList;
    
    public WashOptionAdapter(List<WashProgram> items, Context ctx) {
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
        // Ids are WashProgram.hashCode values, so programs with equal hashes share an id.
        if (itemList != null)
        {
        	WashProgram item = itemList.get(i);
            return item.hashCode();
        }
        
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        if (convertView == null){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.wash_option_menu_item, parent, false);
        }
        
        WashProgram item = itemList.get(position);
        CheckBox cbItem = (CheckBox)convertView.findViewById(R.id.cbWashOption);
        // %.0f rounds half up in the default locale, e.g. name Foam with price 19.5 gives "Foam -
        // 20 " followed by the currency string.
        cbItem.setText(item.getName() + " - " + String.format("%.0f", item.getPrice()) + " " + context.getString(R.string.currency));
        
    	return convertView;
    }
    
    public List<WashProgram> getItemList() {
        return itemList;
    }
    
    public void setItemList(List<WashProgram> itemList) {
        this.itemList = itemList;
    }
}
