/*
 * Replacement for ndeftools-util's NfcTagWriterActivity, which no registry here serves: an
 * Activity that, while detecting, takes the tags that the NFC foreground dispatch brings and writes
 * createNdefMessage() to each, through Ndef or, for an unformatted tag, NdefFormatable, and
 * reports how it went. Only the members that the app calls and overrides.
 */
package org.ndeftools.util.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;

public abstract class NfcTagWriterActivity extends Activity {

	protected NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private boolean detecting;
	private boolean resumed;

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
			if (state == NfcAdapter.STATE_ON || state == NfcAdapter.STATE_OFF) {
				onNfcStateChange(state == NfcAdapter.STATE_ON);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter == null) {
			onNfcFeatureNotFound();
		} else {
			pendingIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if (nfcAdapter != null) {
			registerReceiver(stateReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
			if (nfcAdapter.isEnabled()) {
				onNfcStateEnabled();
			} else {
				onNfcStateDisabled();
			}
			setDetecting(detecting);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (nfcAdapter != null) {
			unregisterReceiver(stateReceiver);
			if (detecting) nfcAdapter.disableForegroundDispatch(this);
		}
		resumed = false;
	}

	/** While detecting and in front, the tags held to the phone are written. */
	public void setDetecting(boolean detecting) {
		this.detecting = detecting;
		if (nfcAdapter != null && resumed) {
			if (detecting) {
				nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
			} else {
				nfcAdapter.disableForegroundDispatch(this);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (detecting && tag != null) {
			write(tag);
		}
	}

	private void write(Tag tag) {
		NdefMessage message = createNdefMessage();
		int size = message.toByteArray().length;
		try {
			Ndef ndef = Ndef.get(tag);
			if (ndef != null) {
				if (!ndef.isWritable()) {
					writeNdefNotWritable();
				} else if (ndef.getMaxSize() < size) {
					writeNdefTooSmall(size, ndef.getMaxSize());
				} else {
					ndef.connect();
					try {
						ndef.writeNdefMessage(message);
					} finally {
						ndef.close();
					}
					writeNdefSuccess();
				}
				return;
			}
			NdefFormatable formatable = NdefFormatable.get(tag);
			if (formatable == null) {
				writeNdefCannotWriteTech();
				return;
			}
			formatable.connect();
			try {
				formatable.format(message);
			} finally {
				formatable.close();
			}
			writeNdefSuccess();
		} catch (Exception e) {
			writeNdefFailed(e);
		}
	}

	protected abstract NdefMessage createNdefMessage();

	protected abstract void writeNdefSuccess();

	protected abstract void writeNdefNotWritable();

	protected abstract void writeNdefTooSmall(int required, int capacity);

	protected abstract void writeNdefCannotWriteTech();

	protected abstract void writeNdefFailed(Exception e);

	protected abstract void onNfcFeatureNotFound();

	protected abstract void onNfcStateEnabled();

	protected abstract void onNfcStateDisabled();

	protected abstract void onNfcStateChange(boolean enabled);
}
