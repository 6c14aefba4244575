/*
 * Builds once, from the given activity, what Android's foreground NFC dispatch needs: a pending
 * intent back to that activity, filters for NDEF, tech and tag discovery, and tech lists for Ndef
 * and NdefFormatable. enableForeground hands them to the default adapter and disableForeground
 * releases it. Android accepts enabling only while the activity is resumed.
 */
package com.zaltevel.fittappro.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

/**
 * Routes the tags held to the phone to the given activity's onNewIntent while it is in front.
 */
public class NFCForegroundUtil {

	private final Activity mActivity;
	private final NfcAdapter mNfc;
	private final PendingIntent mIntent;
	private final IntentFilter[] mFilters;
	private final String[][] mTechLists = new String[][] {
			{ Ndef.class.getName() }, { NdefFormatable.class.getName() } };

	public NFCForegroundUtil(Activity activity) {
		mActivity = activity;
		mNfc = NfcAdapter.getDefaultAdapter(activity);
		// FLAG_ACTIVITY_SINGLE_TOP delivers the tag intent to onNewIntent of the instance already
		// on top, instead of stacking a new copy.
		mIntent = PendingIntent.getActivity(activity, 0,
				new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		try {
			ndef.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException(e);
		}
		mFilters = new IntentFilter[] { ndef, new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
				new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED) };
	}

	/**
	 * Null on a device without NFC, and enableForeground and disableForeground would then throw,
	 * so callers check this first.
	 */
	public NfcAdapter getNfc() {
		return mNfc;
	}

	public void enableForeground() {
		mNfc.enableForegroundDispatch(mActivity, mIntent, mFilters, mTechLists);
	}

	public void disableForeground() {
		mNfc.disableForegroundDispatch(mActivity);
	}
}
