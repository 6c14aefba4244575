/*
 * Application class that runs PayPal library setup on a worker thread and reports the outcome by
 * broadcast. initializePayPal starts a new thread that calls initLibrary, then checks the PayPal
 * singleton and sends an intent to ChooseItemsActivity.INTENT_ID whose INTENT_KEY extra is either
 * the loaded or the failed action. isInitialized records the same outcome. mContext is set in
 * onCreate, so initializePayPal must run after the application is created.
 */
package com.zaltevel.fittappro;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zaltevel.fittappro.ui.payment.ChooseItemsActivity;
import com.zaltevel.fittappro.ui.payment.ResultDelegate;
import com.zaltevel.fittappro.util.SharedFunctions;
import com.paypal.android.MECL.PayPal;

public class PayPalLibrary extends Application {

	private static final String TAG = "PayPalLibrary";
	public boolean isInitialized = false;
	private Context mContext;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
	}
	
	/**
	 * Each call starts another thread, so calling it twice runs setup twice.
	 */
	public void initializePayPal() {
		// Initialize the library synchronously in a separate thread so that we don't block the UI thread
		Thread libraryInitializationThread = new Thread() {
			@Override
			public void run() {
				
				initLibrary();
				
				// The check runs right after initLibrary returns, so the outcome depends on
				// whether initialization has finished by then.
				if (PayPal.getInstance().isLibraryInitialized()) {
					Log.i(TAG, "PayPal Library initialized!");
					isInitialized = true;
					Intent completedIntent = new Intent(ChooseItemsActivity.INTENT_ID);
					completedIntent.putExtra(ChooseItemsActivity.INTENT_KEY, ChooseItemsActivity.INTENT_ACTION_LIBRARY_LOADED);
					mContext.sendBroadcast(completedIntent);
				}
				else {
					Log.i(TAG, "PayPal Library initialization failure!");
					isInitialized = false;
					Intent completedIntent = new Intent(ChooseItemsActivity.INTENT_ID);
					completedIntent.putExtra(ChooseItemsActivity.INTENT_KEY, ChooseItemsActivity.INTENT_ACTION_LIBRARY_FAILED);
					mContext.sendBroadcast(completedIntent);
				}
			}
		};
		libraryInitializationThread.start();
	}
	
	private void initLibrary() {
		PayPal.fetchDeviceReferenceTokenWithAppID(this, "YOUR_PAYPAL_APP_ID", 1, new ResultDelegate());
		PayPal.getInstance().setLanguage(SharedFunctions.getCurrentLocaleString());

	}

}
