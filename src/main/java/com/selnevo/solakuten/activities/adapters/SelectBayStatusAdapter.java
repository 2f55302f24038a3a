/*
 * Shows SelectBayStatusItem entries as rows of either two columns or one centred text. The choice
 * depends on whether the item has right text. Each call inflates a new row, so the convertView is
 * ignored and the two layouts never mix up. No colors or preferences are applied here.
 */
package com.selnevo.solakuten.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.classes.SelectBayStatusItem;

import java.util.List;

public class SelectBayStatusAdapter extends ArrayAdapter<SelectBayStatusItem> {
    private List<SelectBayStatusItem> itemList;
    private Context context;

    //constructor, call on creation
    public SelectBayStatusAdapter(List<SelectBayStatusItem> itemList, Context context) {
        // getView inflates its own layouts, so this simple_list_item_1 layout is not used for
        // rows.
        super(context, android.R.layout.simple_list_item_1, itemList);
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
    public SelectBayStatusItem getItem(int position) {
        if (itemList != null)
            return itemList.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode, so equal items share an id.
        if (itemList != null)
            return itemList.get(position).hashCode();
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;

        //get the current bay status item
        SelectBayStatusItem selBayStatus = itemList.get(position);

        //produce view
        if (selBayStatus.getRightText().length() > 0) {
            // A non-empty right text picks the two-column layout. getRightText must not return
            // null, or length() throws.
            LayoutInflater vi;
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_select_bay_status_item, parent, false);

            //get views
            TextView productView = v.findViewById(R.id.tvLeftText);
            TextView priceView = v.findViewById(R.id.tvRightText);

            productView.setText(selBayStatus.getLeftText());
            // The left text goes to tvLeftText and the right text to tvRightText.
            priceView.setText(selBayStatus.getRightText());
        } else {
            LayoutInflater vi;
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With empty right text, only the left text is shown, in the single layout's
            // tvMiddleText.
            v = vi.inflate(R.layout.list_select_bay_status_item_single, parent, false);
            //get views
            TextView productView = v.findViewById(R.id.tvMiddleText);
            productView.setText(selBayStatus.getLeftText());
        }

        // A new view is returned on every call, because convertView is never reused.
        return v;
    }

    public List<SelectBayStatusItem> getItemList() {
        return itemList;
    }

    public void setItemList(List<SelectBayStatusItem> itemList) {
        this.itemList = itemList;
    }
}
