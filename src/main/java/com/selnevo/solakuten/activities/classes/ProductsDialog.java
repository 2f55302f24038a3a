/*
 * A dialog with no title and three buttons. It offers either login and create-account choices or a
 * buy-balance choice, plus an optional direct-payment button. onCreate picks the mode from which
 * strings are non-empty and builds the two-row button labels. onClick tests the same conditions in
 * the same order, so the mode used for the layout also decides where each button leads. Each click
 * starts the matching activity, if any, then dismisses the dialog. All six strings must be
 * non-null, because their lengths are read without checks.
 */
package com.selnevo.solakuten.activities.classes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.selnevo.solakuten.R;
import com.selnevo.solakuten.activities.Balance;
import com.selnevo.solakuten.activities.DisplayUrl;

public class ProductsDialog extends Dialog implements android.view.View.OnClickListener {
	public Dialog d;

	private Button bOne, bThree;
	private Button bTwo;
	private Activity activity;
	
	private TextView tvTitle;

	private String title, directPayment, buyBalance, createAccount, login, swishWebPay;

	/**
	 * Only stores the arguments. The views are looked up later in onCreate.
	 */
	public ProductsDialog(Activity a, String title, String directPayment, String buyBalance, String createAccount, String login, String swishWebPay) {
		super(a);

		this.activity = a;
		this.title = title;
		this.directPayment = directPayment;
		this.buyBalance = buyBalance;
		this.createAccount = createAccount;
		this.login = login;
		this.swishWebPay = swishWebPay;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before setContentView, because Android rejects window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.products_dialog);

		bOne = (Button) findViewById(R.id.bOne);
		bTwo = (Button) findViewById(R.id.bTwo);
		bThree = (Button) findViewById(R.id.bThree);

		bOne.setOnClickListener(this);
		bTwo.setOnClickListener(this);
		bThree.setOnClickListener(this);
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);

		StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
		
		// An empty title keeps the text defined in the layout.
		if (title.length() > 0) {
			tvTitle.setText(title);
		}

		// Login mode wins whenever login and createAccount are both non-empty, even if buyBalance
		// is set too. If neither mode applies, the buttons keep their layout text.
		if (login.length() > 0 && createAccount.length() > 0) {
			bOne.setText(login);
			
			// createAccount must contain "<br/>"; otherwise indexOf returns -1 and substring
			// throws. The text before the marker is the first row, the marker's five characters
			// are skipped, and the rest is the second row.
			String createAccountFirstRow = createAccount.substring(0, createAccount.indexOf("<br/>"));
			String createAccountSecondRow = createAccount.substring(createAccount.indexOf("<br/>") + 5, createAccount.length());
			
			SpannableStringBuilder fullCreateAccount = new SpannableStringBuilder(createAccountFirstRow + "\n" + createAccountSecondRow);
			if (createAccountSecondRow.length() > 0) {
				// The span start is the second row's index in the source minus 4, which matches
				// its index in the built text because the 5-character "<br/>" became a 1-character
				// newline. For example, "Ab<br/>Cd" becomes "Ab\nCd": "Cd" sits at 7 in the
				// source, and 7 - 4 = 3 is where it starts in the built text. From there to the
				// end the text is 0.75 size, bold and black.
				fullCreateAccount.setSpan(new RelativeSizeSpan(0.75f), createAccount.indexOf(createAccountSecondRow) - 4, fullCreateAccount.length(), 0); // set size
				fullCreateAccount.setSpan(boldSpan, createAccount.indexOf(createAccountSecondRow) - 4, fullCreateAccount.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				fullCreateAccount.setSpan(new ForegroundColorSpan(Color.BLACK), createAccount.indexOf(createAccountSecondRow) - 4, fullCreateAccount.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			bTwo.setText(fullCreateAccount);
			
			// With no direct-payment text the third button is hidden, so it cannot be clicked.
			if (directPayment.length() <= 0) {
				bThree.setVisibility(View.GONE);
			} else {
				bThree.setText(directPayment);
			}
		} 
		else if (buyBalance.length() > 0) {
			// Buy-balance mode hides the first button. buyBalance is split the same way as
			// createAccount, so it too must contain "<br/>".
			bOne.setVisibility(View.GONE);
			
			String buyBalanceFirstRow = buyBalance.substring(0, buyBalance.indexOf("<br/>"));
			String buyBalanceSecondRow = buyBalance.substring(buyBalance.indexOf("<br/>") + 5, buyBalance.length());
			
			SpannableStringBuilder fullBuyBalance = new SpannableStringBuilder(buyBalanceFirstRow + "\n" + buyBalanceSecondRow);
			if (buyBalanceSecondRow.length() > 0) {
				fullBuyBalance.setSpan(new RelativeSizeSpan(0.75f), buyBalance.indexOf(buyBalanceSecondRow) - 4, fullBuyBalance.length(), 0); // set size
				fullBuyBalance.setSpan(boldSpan, buyBalance.indexOf(buyBalanceSecondRow) - 4, fullBuyBalance.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				fullBuyBalance.setSpan(new ForegroundColorSpan(Color.BLACK), buyBalance.indexOf(buyBalanceSecondRow) - 4, fullBuyBalance.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			bTwo.setText(fullBuyBalance);
			
			if (directPayment.length() > 0) {
				bThree.setText(directPayment);
			} else {
				bThree.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// This uses the same test and order as onCreate, so each button's target matches the label
		// it was given.
		if (login.length() > 0 && createAccount.length() > 0) {
			if (v.getId() == R.id.bOne) {
				Intent myIntent = new Intent(activity, DisplayUrl.class);
				// DisplayUrl receives its target in the "url" extra. The first two buttons pass
				// fixed strings, and bThree passes swishWebPay.
				myIntent.putExtra("url", "APP:///Login/");  
				activity.startActivity(myIntent);	
			}
			else if (v.getId() == R.id.bTwo) {
				Intent newIntent = new Intent(activity, DisplayUrl.class);
				newIntent.putExtra("url", "APP:///CreateAccount/");    
				activity.startActivity(newIntent); 
			}
			else if (v.getId() == R.id.bThree) {
				Intent newIntent = new Intent(activity, DisplayUrl.class);
				newIntent.putExtra("url", swishWebPay);    
				activity.startActivity(newIntent); 
			}
		} 
		else if (buyBalance.length() > 0) {
			// bOne is hidden in this mode, so only bTwo and bThree are handled. bTwo opens Balance
			// with no extras.
			if (v.getId() == R.id.bTwo) {
				Intent newIntent = new Intent(activity, Balance.class);   
				activity.startActivity(newIntent); 
			} 
			else if (v.getId() == R.id.bThree) {
				Intent newIntent = new Intent(activity, DisplayUrl.class);
				newIntent.putExtra("url", swishWebPay);    
				activity.startActivity(newIntent); 
			}
		}
		// This runs for every click, including when neither mode applies and no activity was
		// started.
		dismiss();
	}
}
