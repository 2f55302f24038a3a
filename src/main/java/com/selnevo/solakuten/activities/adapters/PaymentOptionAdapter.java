/*
 * Lists PaymentOption entries as rows that show either a logo or a title. getView keeps each row's
 * image and text views in a PaymentOptionAdapterItem stored as the view's tag, and hides both
 * views. It then either starts a background download of the option's image URL, or picks a bundled
 * drawable or a plain title by the option's name. The download task reads the adapter's po field
 * when it is created. When it finishes, it fills the row only if that row is still bound to the
 * same option, and shows the option's name when no bitmap was obtained.
 */
package com.selnevo.solakuten.activities.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.classes.PaymentOption;
import com.selnevo.solakuten.activities.classes.PaymentOptionAdapterItem;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class PaymentOptionAdapter extends ArrayAdapter<PaymentOption> {

    private Context                         context;
    private List<PaymentOption>             itemList;
    /**
     * Set in getView just before an AsyncDownloadImage is created; the task copies it in its field
     * initializers, so this assignment must come first.
     */
    private PaymentOption                   po;

    public PaymentOptionAdapter(List<PaymentOption> itemList, Context mContext) {

        super(mContext, android.R.layout.simple_list_item_1, itemList);
        this.itemList   = itemList;
        this.context    = mContext;

    }

    @Override
    public int getCount() {
        if (itemList != null)
            return itemList.size(); //returns total of items in the list
        else
            return 0; //returns size 0 if itemList is null
    }

    @Override
    public PaymentOption getItem(int position) {
        if (itemList != null)
            return itemList.get(position); //returns list item at the specified position
        else
            return null; //returns null if itemList is null
    }

    @Override
    public long getItemId(int position) {
        // The ID is the PaymentOption's hashCode, so items that hash alike share an ID.
        if (itemList != null)
            return itemList.get(position).hashCode(); // returns ID of item at the specified position
        else
            return 0; //returns 0 if itemList is null
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PaymentOptionAdapterItem poa;

        // On first inflation the views are looked up once and kept in the tag; recycled rows get
        // them back from the tag without another findViewById.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.payment_option_item, parent, false);

            poa          = new PaymentOptionAdapterItem();
            poa.ivIcon   = (ImageView) convertView.findViewById(R.id.ivLogo);
            poa.tvTitle  = (TextView) convertView.findViewById(R.id.product);

            convertView.setTag(poa);
        } else {
            poa = (PaymentOptionAdapterItem) convertView.getTag();
        }

        //get current PaymentOption object
        po = itemList.get(position);
        // Binding the option to the holder lets a download that finishes later tell whether the
        // row has since been reused for another option.
        poa.option = po;

        // A recycled row still shows its last option's logo or title, so both start hidden.
        poa.ivIcon.setVisibility(View.GONE);
        poa.tvTitle.setVisibility(View.GONE);

        // getImageUrl must not be null. Every bind with a URL starts a new download, even when the
        // row showed that image before.
        if (po.getImageUrl().length() > 0) {
            new AsyncDownloadImage().execute(poa, po.getImageUrl());
        } else {

            // Names match ignoring case. For example, "NETS" and "netaxept" both get visa_master,
            // while "Card" falls through and shows as text.
            if(po.getName().equalsIgnoreCase("Swish")) {
                // getIdentifier finds the drawable by name at run time and returns 0 when none
                // exists; setImageResource(0) then leaves the view blank.
                poa.ivIcon.setImageResource(context.getResources().getIdentifier("swish", "drawable", context.getPackageName()));
                poa.ivIcon.setVisibility(View.VISIBLE);
            } else if(po.getName().equalsIgnoreCase("Nets")  || po.getName().equalsIgnoreCase("Netaxept")) {
                poa.ivIcon.setImageResource(context.getResources().getIdentifier("visa_master", "drawable", context.getPackageName()));
                poa.ivIcon.setVisibility(View.VISIBLE);
            } else {
                poa.tvTitle.setText(po.getName());
                poa.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    public List<PaymentOption> getItemList() {
        return itemList;
    }

    /**
     * Replaces the list this class reads; the caller must still notify the list view.
     */
    public void setItemList(List<PaymentOption> itemList){ this.itemList = itemList; }

    /**
     * AsyncTask runs doInBackground off the UI thread and onPostExecute on it; execute with no
     * executor queues tasks on the default serial executor, so downloads run one after another.
     */
    private class AsyncDownloadImage extends AsyncTask<Object, Void, Bitmap> {
        private PaymentOptionAdapterItem paymentOptionAdapterItem;
        //option this task was started for, and its name, used as fallback title
        private final PaymentOption option = po;
        /**
         * Read once at construction, so the fallback title belongs to this task's option even
         * after po moves on.
         */
        private final String optionName = po.getName();

        @Override
        protected Bitmap doInBackground(Object... params) {
            // params[0] is the row holder and params[1] the URL string, matching the order passed
            // to execute in getView.
            paymentOptionAdapterItem = (PaymentOptionAdapterItem) params[0];

            Bitmap bitmap = null;
            HttpURLConnection connection = null;

            try {

                // A malformed URL throws MalformedURLException, a subclass of IOException, so it
                // also ends with a null bitmap.
                URL url = new URL((String) params[1]);
                connection = (HttpURLConnection) url.openConnection();

                connection.connect();

                InputStream inputStream = connection.getInputStream();

                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                // decodeStream returns null when the data is not a decodable image, and
                // onPostExecute treats that like a failed download.
                bitmap = BitmapFactory.decodeStream(bufferedInputStream);

            } catch (IOException e) {

                //the fallback title is shown in onPostExecute on the UI thread
                e.printStackTrace();
            } finally {

                // Runs whether decoding succeeded or threw, so the connection is released either
                // way.
                if (connection != null) {
                    connection.disconnect();
                }

            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Views are only touched here, on the UI thread, and only while the row still shows
            // this task's option.
            if (paymentOptionAdapterItem.option != option) {
                // For example, if the row was bound to option A and then recycled for B, the
                // holder now holds B, and A's late result is dropped.
                return;
            }
            // A null bitmap shows the option's name as text instead of a logo.
            if (bitmap != null) {
                paymentOptionAdapterItem.ivIcon.setImageBitmap(bitmap);
                paymentOptionAdapterItem.ivIcon.setVisibility(View.VISIBLE);
            }
            else {
                paymentOptionAdapterItem.tvTitle.setText(optionName);
                paymentOptionAdapterItem.tvTitle.setVisibility(View.VISIBLE);
            }

        }
    }

}
