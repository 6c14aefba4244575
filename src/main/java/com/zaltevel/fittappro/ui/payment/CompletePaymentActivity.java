/*
 * Takes the kit size, count and shipping method from its starting intent and opens a WebView on
 * the shop's mobile cart with those values and the PayPal device reference token. If the PayPal
 * library is not yet initialized, it registers a receiver on ChooseItemsActivity.INTENT_ID, shows
 * a progress dialog and waits for hRefresh to start the web page or to finish the activity. The
 * WebViewClient intercepts the cancel and success pages and shows a dialog that ends the activity.
 * The back key walks the web history first, then returns to a new ChooseItemsActivity.
 */
package com.zaltevel.fittappro.ui.payment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zaltevel.fittappro.PayPalLibrary;
import com.zaltevel.fittappro.R;

/**
 * Activity to manage the tag payment. Opens a WebView with a payment interface.
 * 
 * 
 */
public class CompletePaymentActivity extends AppCompatActivity {
	private static final String TAG = "CompletePaymentActivity";

	/**
	 * The cart page and the cancel and success URLs are all built from this base.
	 */
	public static final String	BASE_URL					= "http://www.shop.example/fittap/";

	/**
	 * Static and written by ResultDelegate. It is null before a token arrives or after a failed
	 * fetch, and string concatenation then puts "drt=null" into the URL.
	 */
	public static String		_deviceReferenceToken;
	public static final int		server						= 1;
	public static final String	appID						= "APP-XXXXXXXXXXXXXXXXX";
	public static final String	build						= "11.01.04.8174";

	private int					currentSize					= 1;
	private int					currentCount				= 1;
	private int					currentMethod				= 1;

	private WebView				_webView;
	private Context				mContext;

	private ProgressDialog		mProgDialog;

	BroadcastReceiver			mReceiver;

	protected static final int	INITIALIZE_SUCCESS			= 0;
	protected static final int	INITIALIZE_FAILURE			= 1;

	public static final String	EXTRA_SIZE					= "extra_size";
	public static final String	EXTRA_COUNT					= "extra_count";
	public static final String	EXTRA_SHIPPING_METHOD		= "extra_shipping_method";

	/**
	 * Shipping codes; the defaults match the initial value used by ChooseItemsActivity.
	 */
	public static final int		SHIPPING_STANDARD			= 1;
	public static final int		SHIPPING_EXPRESS			= 2;

	/**
	 * Kit codes matching ChooseItemsActivity's mapping of grid positions 0, 1 and 2 to 1, 2 and 3.
	 */
	public static final int		SIZE_BASIC					= 2;
	public static final int		SIZE_LARGE					= 3;
	public static final int		SIZE_STARTER				= 1;

	/**
	 * mProgDialog is created only on the not-yet-initialized path, which is also the only path
	 * that registers the receiver posting here.
	 */
	Handler						hRefresh					= new Handler() {

																public void handleMessage(Message msg) {

																	switch (msg.what) {
																		case INITIALIZE_SUCCESS:
																			mProgDialog.cancel();
																			launchWeb();
																			break;
																		case INITIALIZE_FAILURE:
																			mProgDialog.cancel();
																			Toast.makeText(mContext,
																					"Failed to initialize PayPal",
																					Toast.LENGTH_LONG).show();
																			finish();
																			break;
																	}
																}
															};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				bReturn = true;
				break;
			default:
				bReturn = super.onOptionsItemSelected(item);
				break;
		}

		return (bReturn);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.complete_payment);
		mContext = this;

        // set up the action bar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// get intent
		currentSize = SIZE_STARTER;
		currentCount = 1;
		currentMethod = SHIPPING_STANDARD;

		Intent startUpIntent = getIntent();
		// Each missing extra falls back to the same default as the line above: starter size, count
		// 1, standard shipping.
		currentSize = startUpIntent.getIntExtra(EXTRA_SIZE, SIZE_STARTER);
		currentCount = startUpIntent.getIntExtra(EXTRA_COUNT, 1);
		currentMethod = startUpIntent.getIntExtra(EXTRA_SHIPPING_METHOD, SHIPPING_STANDARD);

		PayPalLibrary ppLibrary = (PayPalLibrary) getApplicationContext();
		if (ppLibrary.isInitialized == true) {
			// Library is already initiated.
			Log.i(TAG, "PayPal Library alread initialized, launching payment process...");
			launchWeb();
		} else {
			// Prepare broadcast receiver
			IntentFilter filter = new IntentFilter();
			// Listens for the broadcast action declared in ChooseItemsActivity, so both screens
			// react to the same initialization result.
			filter.addAction(ChooseItemsActivity.INTENT_ID);
			mReceiver = new LibraryIntentReceiver();
			registerReceiver(mReceiver, filter);

			// initialize PayPal library
			mProgDialog = ProgressDialog.show(this, "",
					mContext.getString(R.string.payment_pd_loading));
			ppLibrary.initializePayPal();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException iaEx) {
			// Receiver not Registered
		}
	}

	/**
	 * Method that opens the WebView and the underlying server. It sends the
	 * needed modifiers
	 */
	private void launchWeb() {
		// Builds the cart URL. For example, shipping 2, count 1, size 3 and token "abc" give
		// BASE_URL + "mobile_cart.php?shipping=2&count=1&prodid=3&drt=abc".
		String buf = new String(BASE_URL + "mobile_cart.php?");
		buf += "shipping=" + currentMethod;
		buf += "&count=" + currentCount;
		buf += "&prodid=" + currentSize;
		buf += "&drt=" + _deviceReferenceToken;

		// log the payment request
		Log.d("PAYMENT_REQUEST", buf.replaceAll("&", "\n&"));

		_webView = (WebView) findViewById(R.id.wvCompletePayment);
		// JavaScript is turned on so scripted parts of the cart page can run.
		_webView.getSettings().setJavaScriptEnabled(true);

		_webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the cancel or success page and
				// shows the native dialog instead. Every other URL returns false and loads
				// normally. Matching uses exact string equality, so a query string or fragment on
				// those URLs is not recognised.
				boolean bReturn = true;

				if (url.equals(BASE_URL + "cancel.html")) {
					Log.i(TAG, "Transaction cancelled!");
					showPaymentCompletedDialog("cancel");
				} else if (url.equals(BASE_URL + "success.html")) {
					Log.i(TAG, "Transaction approved!");
					showPaymentCompletedDialog("success");
				} else {
					bReturn = false;
				}
				return (bReturn);
			}
		});

		_webView.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int progress) {

				// The indeterminate progress indicator is visible only while loading is between 0
				// and 100.
				if (progress == 0 || progress == 100) {
					setSupportProgressBarIndeterminateVisibility(false);
				} else {
					setSupportProgressBarIndeterminateVisibility(true);
				}
			}
		});
		_webView.loadUrl(buf);
		_webView.requestFocus(View.FOCUS_DOWN);

	}

	/**
	 * Cancel texts are the defaults, so any result other than "success" produces the cancel
	 * dialog.
	 */
	private void showPaymentCompletedDialog(String result) {
		String diag_title = mContext.getString(R.string.payment_transaction_canceled_diag_title);
		String diag_body = mContext.getString(R.string.payment_transaction_canceled_diag_body);
		String diag_button = mContext.getString(R.string.ok);

		if (result.equals("success")) {
			diag_title = mContext.getString(R.string.payment_transaction_completed_diag_title);
			diag_body = mContext.getString(R.string.payment_transaction_completed_diag_body);
			diag_button = mContext.getString(R.string.ok);
		}

		// The dialog cannot be dismissed without pressing its button, and that button finishes the
		// activity.
		new AlertDialog.Builder(mContext)
				.setTitle(diag_title)
				.setMessage(diag_body)
				.setPositiveButton(diag_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setCancelable(false).create().show();
	}

	// Getters and setters

	public int getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(int currentSize) {
		this.currentSize = currentSize;
	}

	public int getCurrentCount() {
		return currentCount;
	}

	public void setCurrentCount(int currentCount) {
		this.currentCount = currentCount;
	}

	public int getCurrentMethod() {
		return currentMethod;
	}

	public void setCurrentMethod(int currentMethod) {
		this.currentMethod = currentMethod;
	}

	/**
	 * Manages the back events
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is reported as handled in every branch; other keys go to the superclass.
		boolean bReturn = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first steps through the WebView history. When none is left, it starts a new
			// ChooseItemsActivity, which had finished itself. If the WebView was never set up,
			// back just finishes.
			if (_webView != null && _webView.canGoBack()) {
				_webView.goBack();
			} else if (_webView != null) {
				_webView = null;
				startActivity(new Intent(mContext, ChooseItemsActivity.class));
				finish();
			} else {
				finish();
			}
		} else {
			bReturn = super.onKeyDown(keyCode, event);
		}

		return (bReturn);
	}

	private class LibraryIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Same handling as the receiver in ChooseItemsActivity, but success launches the web
			// page instead of showing a button.
			if (intent.getAction().equals(ChooseItemsActivity.INTENT_ID)) {
				String extra = intent.getStringExtra(ChooseItemsActivity.INTENT_KEY);
				if (extra.equals(ChooseItemsActivity.INTENT_ACTION_LIBRARY_LOADED)) {
					Log.i(TAG,
							"Received Library Loaded Successfully Intent Broadcast, starting payment process...");
					hRefresh.sendEmptyMessage(INITIALIZE_SUCCESS);
				} else if (extra.equals(ChooseItemsActivity.INTENT_ACTION_LIBRARY_FAILED)) {
					Log.i(TAG, "Received Library Failed to Load Intent Broadcast, finishing...");
					hRefresh.sendEmptyMessage(INITIALIZE_FAILURE);
				}
			}
		}
	}
}
