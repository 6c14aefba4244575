/*
 * Stand-in for the set-up listener of PayPal's Mobile Express Checkout library.
 */
package com.paypal.android.MECL;

public interface PayPalListener {

	void receivedDeviceReferenceToken(String token);

	void couldNotFetchDeviceReferenceToken();
}
