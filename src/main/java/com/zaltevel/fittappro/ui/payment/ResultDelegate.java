/*
 * Receives PayPal device-reference-token callbacks and stores the token, or null on failure, in
 * the static field that CompletePaymentActivity appends to the cart URL.
 */
package com.zaltevel.fittappro.ui.payment;

import com.paypal.android.MECL.PayPalListener;

import java.io.Serializable;

public class ResultDelegate implements PayPalListener, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public void couldNotFetchDeviceReferenceToken() {
		CompletePaymentActivity._deviceReferenceToken = null;
	}

	@Override
	public void receivedDeviceReferenceToken(String token) {
		CompletePaymentActivity._deviceReferenceToken = token;
	}

}
