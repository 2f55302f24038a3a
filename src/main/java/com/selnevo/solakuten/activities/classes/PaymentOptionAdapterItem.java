package com.selnevo.solakuten.activities.classes;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the title and icon views of one payment option row, and the option it shows.
 */
public class PaymentOptionAdapterItem {
	public TextView tvTitle;
	public ImageView ivIcon;
	public PaymentOption option;
}
