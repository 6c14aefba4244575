package com.zaltevel.fittappro.nfc;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.zaltevel.fittappro.nfc.record.ParsedNdefRecord;
import com.zaltevel.fittappro.nfc.record.ReadRecord;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads each record of an NDEF message, in order: a text record gives its text, a URI record its
 * whole URI, any other record an empty text.
 */
public class NdefMessageParser {

	public static List<ParsedNdefRecord> parse(NdefMessage message) {
		List<ParsedNdefRecord> records = new ArrayList<>();
		for (NdefRecord record : message.getRecords()) {
			Uri uri = record.toUri();
			String text = isText(record) ? decodeText(record.getPayload()) : uri != null ? uri.toString() : "";
			records.add(new ReadRecord(text, record));
		}
		return records;
	}

	private static boolean isText(NdefRecord record) {
		return record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT);
	}

	/**
	 * The status byte has bit 7 set for UTF-16 and the language code's length in bits 0-5; the
	 * code and then the text follow.
	 */
	private static String decodeText(byte[] payload) {
		Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
		int start = 1 + (payload[0] & 0x3F);
		return new String(payload, start, payload.length - start, charset);
	}
}
