/*
 * Stand-in for the checkout button of PayPal's Mobile Express Checkout library: a plain button
 * that shows the word "PayPal".
 */
package com.paypal.android.MECL;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {

	public CheckoutButton(Context context) {
		super(context);
		setText("PayPal");
	}
}
