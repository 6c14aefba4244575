/*
 * Lets the user pick a kit in a grid and a shipping method in a spinner, then shows a PayPal
 * checkout button; clicking it starts CompletePaymentActivity with size, count and method extras
 * and finishes this screen. The button appears at once if the PayPalLibrary application object is
 * already initialized. Otherwise a LibraryIntentReceiver is registered for INTENT_ID broadcasts
 * and initialization is started. The receiver forwards the result to hRefresh, which shows the
 * button on success or shows a toast and finishes on failure. onDestroy unregisters the receiver
 * and ignores the error raised when it was never registered.
 */
package com.zaltevel.fittappro.ui.payment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.zaltevel.fittappro.GVItemsAdapter;
import com.zaltevel.fittappro.PayPalLibrary;
import com.zaltevel.fittappro.R;
import com.paypal.android.MECL.CheckoutButton;
import com.paypal.android.MECL.PayPal;

/**
 * Activity to select the shipping and connect to the payment service
 * 
 * 
 */
public class ChooseItemsActivity extends AppCompatActivity implements View.OnClickListener {
	private static final String TAG = "ChooseItemsActivity";

	/**
	 * Holds the kit code sent as EXTRA_SIZE. Only setCurrentItem changes it, so it stays 1 until
	 * grid position 1 or 2 is clicked.
	 */
	private int					currentSize						= 1;
	/**
	 * Nothing in this class changes it, so EXTRA_COUNT is sent as 1.
	 */
	private int					currentCount					= 1;
	/**
	 * Overwritten from the shipping values array each time the spinner reports a selection.
	 */
	private int					currentMethod					= 1;
	GVItemsAdapter              mAdapter;
	/**
	 * Public and static, so the value is shared by every instance and outlives this activity. It
	 * stays -1 until a grid cell is clicked.
	 */
	public static int           currentItemSelected             = -1;

	private Context				mContext						= this;

	private ProgressDialog		mProgDialog;

	/**
	 * Action of the broadcast sent when library initialization ends. CompletePaymentActivity
	 * filters on the same action.
	 */
	public static final String	INTENT_ID						= "com.zaltevel.fittap.PAYPAL_LIBRARY_INTENT";
	/**
	 * Extra key whose string value is either INTENT_ACTION_LIBRARY_LOADED or
	 * INTENT_ACTION_LIBRARY_FAILED.
	 */
	public static final String	INTENT_KEY						= "com.zaltevel.fittappro.NotifyIntent";
	public static final String	INTENT_ACTION_LIBRARY_LOADED	= "LibraryLoaded";
	public static final String	INTENT_ACTION_LIBRARY_FAILED	= "LibraryFailed";

	BroadcastReceiver			mReceiver;

	private CheckoutButton		launchPayPalButton;
	public static final int		PAYPAL_BUTTON_ID				= 10001;

	protected static final int	INITIALIZE_SUCCESS				= 0;
	protected static final int	INITIALIZE_FAILURE				= 1;

	/**
	 * Receives the outcome from LibraryIntentReceiver as a message and hides the progress
	 * indicator in both cases. Failure ends the activity, so no checkout button is ever shown.
	 */
	Handler						hRefresh						= new Handler() {

																	public void handleMessage(Message msg) {

																		switch (msg.what) {
																			case INITIALIZE_SUCCESS:
																				setSupportProgressBarIndeterminateVisibility(false);
																				showPayPalButton();
																				break;
																			case INITIALIZE_FAILURE:
																				setSupportProgressBarIndeterminateVisibility(false);
																				Toast.makeText(mContext, mContext
																						.getString(R.string.paypal_initialization_failed),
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

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_items);

		// set up the action bar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        GridView gridview = (GridView) findViewById(R.id.gvChooseKit);
        mAdapter = new GVItemsAdapter(this);
        gridview.setAdapter(new GVItemsAdapter(this));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                currentItemSelected = position;
                mAdapter.notifyDataSetChanged();
                // invalidateViews makes every visible cell redraw, so cells can reflect the new
                // currentItemSelected.
                GridView view = (GridView) findViewById(R.id.gvChooseKit);
                view.invalidateViews();
                setCurrentItem(position);
            }
        });
		// setup shipping methods spinner
		Spinner spinner = (Spinner) findViewById(R.id.spSelectShipping);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.choose_items_shipping_methods_labels, android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The values array is read in parallel with the labels array, so spinner position
				// n picks the nth value. For example, position 1 stores the second value. The
				// values array must be at least as long as the labels array.
				int[] mValuesArray = mContext.getResources().getIntArray(
						R.array.choose_items_shipping_methods_values);
				currentMethod = mValuesArray[position];
				Log.i(TAG, "Shipping method selected: " + currentMethod);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		PayPalLibrary ppLibrary = (PayPalLibrary) getApplicationContext();
		// On this branch no receiver is registered and mReceiver stays null.
		if (ppLibrary.isInitialized == true) {
			// Library is already initiated.
			showPayPalButton();
		} else {
			// Prepare broadcast receiver
			IntentFilter filter = new IntentFilter();
			filter.addAction(INTENT_ID);
			mReceiver = new LibraryIntentReceiver();
			// The receiver is registered before initializePayPal is called, so a completion
			// broadcast sent during initialization is not missed.
			registerReceiver(mReceiver, filter);

			// initialize PayPal library
			setSupportProgressBarIndeterminateVisibility(true);
			ppLibrary.initializePayPal();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException when mReceiver was never registered,
		// which happens on the already-initialized path.
		try {
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException iaEx) {
			// Receiver not Registered
		}
	}

	/**
	 * Set the size of the current item
	 * 
	 * @param position
	 */
	private void setCurrentItem(int position) {
		// Grid positions 0, 1 and 2 map to sizes 1, 2 and 3. For example, position 1 gives 2,
		// which CompletePaymentActivity names SIZE_BASIC. Any other position leaves the previous
		// size unchanged.
		switch(position){
			case 0:
				currentSize = 1;
				break;
			case 1:
				currentSize = 2;
				break;
			case 2:
				currentSize = 3;
				break;
		}
		Log.i(TAG, "Kit selected: " + currentSize);
	}

	/**
	 * Generate the PayPal button, show it and link to it to the Click event
	 */
	public void showPayPalButton() {
		Log.i(TAG, "Generating PayPal-Button");

		// Removing the old button first keeps repeated calls from stacking several checkout
		// buttons in the container.
		removePayPalButton();

		// Create the checkout button
		launchPayPalButton = PayPal.getInstance().getCheckoutButton(this, 1, 0);

		// Adjust the settings to look great on multiple devices
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The button is centred in rlPayPalButtonContainer, with small bottom and left margins.
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		params.bottomMargin = 5;
		params.leftMargin = 50;
		launchPayPalButton.setLayoutParams(params);
		// This fixed id lets onClick find the button again through findViewById.
		launchPayPalButton.setId(PAYPAL_BUTTON_ID);

		launchPayPalButton.setOnClickListener(this);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlPayPalButtonContainer);

		layout.addView(launchPayPalButton);
	}

	private void removePayPalButton() {
		Log.i(TAG, "Removing PayPal Button");

		if (launchPayPalButton != null) {
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlPayPalButtonContainer);
			layout.removeView(launchPayPalButton);
		}

	}

	/**
	 * Method called when the PayPal Button is clicked
	 */
	public void PayPalButtonClick(View v) {
		Log.i(TAG, "PayPal-Button clicked");

		// Passes the three selections to the payment screen. Finishing here takes this screen off
		// the back stack; CompletePaymentActivity's back handling starts a new ChooseItemsActivity
		// instead.
		Intent mBuyTagIntent = new Intent(mContext, CompletePaymentActivity.class);
		mBuyTagIntent.putExtra(CompletePaymentActivity.EXTRA_SIZE, currentSize);
		mBuyTagIntent.putExtra(CompletePaymentActivity.EXTRA_COUNT, currentCount);
		mBuyTagIntent.putExtra(CompletePaymentActivity.EXTRA_SHIPPING_METHOD, currentMethod);
		mContext.startActivity(mBuyTagIntent);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Identity comparison with the view that has PAYPAL_BUTTON_ID, so clicks from any other
		// view are ignored.
		if (v == findViewById(PAYPAL_BUTTON_ID)) {
			PayPalButtonClick(v);
		}
	}

	private class LibraryIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the two known extra values are acted on; any other value is dropped.
			if (intent.getAction().equals(INTENT_ID)) {
				String extra = intent.getStringExtra(INTENT_KEY);
				if (extra.equals(INTENT_ACTION_LIBRARY_LOADED)) {
					Log.i(TAG,
							"Received Library Loaded Successfully Intent Broadcast, showing PayPal Button");
					// Work is posted to hRefresh rather than done here, so the UI changes run in
					// the handler.
					hRefresh.sendEmptyMessage(INITIALIZE_SUCCESS);
				} else if (extra.equals(INTENT_ACTION_LIBRARY_FAILED)) {
					Log.i(TAG, "Received Library Failed to Load Intent Broadcast, finishing...");
					hRefresh.sendEmptyMessage(INITIALIZE_FAILURE);
				}
			}
		}
	}
}
