/*
 * Stand-in for PayPal's Mobile Express Checkout library (com.paypal.android.MECL), which no
 * registry here serves: only the members that the app calls. It takes no payment and reports
 * none; the shop's web pages do that. Set-up always succeeds and hands over a token made here.
 */
package com.paypal.android.MECL;

import android.content.Context;

import java.util.UUID;

public class PayPal {

	private static PayPal instance;

	public static PayPal fetchDeviceReferenceTokenWithAppID(Context context, String appId, int server,
			PayPalListener listener) {
		instance = new PayPal();
		listener.receivedDeviceReferenceToken(UUID.randomUUID().toString());
		return instance;
	}

	public static PayPal getInstance() {
		return instance;
	}

	public boolean isLibraryInitialized() {
		return instance == this;
	}

	/** The stand-in shows no text of its own, so the language changes nothing. */
	public void setLanguage(String language) {
	}

	public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
		return new CheckoutButton(context);
	}
}
