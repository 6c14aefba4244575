/*
 * Robolectric tests of WriteTag against a fake NFC chip. The chip is a dynamic proxy of INfcTag
 * that keeps the NdefMessage handed to ndefWrite. The tag is delivered to the already open writer
 * as a new intent. One test checks the written record's kind, and that scanning those records logs
 * the same id that the write logged. The other checks that read-only and too-small tags are
 * reported and nothing is written or logged.
 */
package com.zaltevel.fittappro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import com.zaltevel.fittappro.nfc.WriteTag;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

public class WriteTagTest extends AppTestBase {

	private NdefMessage written;
	private ActivityController<WriteTag> writer;

	@Before
	public void openWriter() {
		NfcAdapter adapter = nfc(true);
		writer = Robolectric.buildActivity(WriteTag.class).setup();
		// After setup() foreground dispatch is enabled for the writer, so it is already detecting
		// tags.
		assertEquals(writer.get(), shadowOf(adapter).getEnabledActivity());
	}

	/** Holds a tag with this card state and capacity to the phone; the chip keeps what is written. */
	private void hold(int cardState, int capacity) {
		Bundle ndef = new Bundle();
		ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, cardState);
		ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, capacity);
		ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		Object chip = Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] { INfcTag.class },
				(proxy, method, args) -> {
					// The message is the second argument of ndefWrite.
					if (method.getName().equals("ndefWrite")) written = (NdefMessage) args[1];
					Class<?> type = method.getReturnType();
					// Every other call on the chip gets true for a boolean result, 0 for an int
					// result and null otherwise.
					return type == boolean.class ? Boolean.TRUE : type == int.class ? Integer.valueOf(0) : null;
				});
		Tag tag = tag(ndef, chip);
		// Robolectric's Ndef.connect() only marks itself connected; the chip's side is done here.
		tag.setConnectedTechnology(6 /* TagTechnology.NDEF */);
		// Delivers the tag the way foreground dispatch would, as a new intent to the running
		// writer.
		writer.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
	}

	@Test
	public void writtenTagIsLoggedUnderTheIdThatItsScanGives() {
		// A capacity of 137 is large enough for the message, while the 20 used in
		// readOnlyAndTooSmallTagsAreReported is not.
		hold(Ndef.NDEF_MODE_READ_WRITE, 137);
		String writtenId = nextLoggedTag();
		assertTrue(writer.get().isFinishing());
		NdefRecord[] records = written.getRecords();
		assertEquals(1, records.length);
		assertEquals(NdefRecord.TNF_WELL_KNOWN, records[0].getTnf());
		assertArrayEquals(NdefRecord.RTD_TEXT, records[0].getType());

		scan(records);
		String scannedId = nextLoggedTag();
		// The id is "fittap5555" followed by 15 digits. The id is also passed as the assert's
		// message, so it is shown on failure.
		assertTrue(scannedId, scannedId.matches("fittap5555\\d{15}"));
		assertEquals(scannedId, writtenId);
	}

	@Test
	public void readOnlyAndTooSmallTagsAreReported() {
		hold(Ndef.NDEF_MODE_READ_ONLY, 137);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tag not writable"));
		hold(Ndef.NDEF_MODE_READ_WRITE, 20);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tag too small"));
		// Both tags were rejected before ndefWrite, so the proxy never recorded a message and no
		// tag id was logged.
		assertNull(written);
		assertNull(nextLoggedTag());
	}
}
