package com.zaltevel.fittappro.nfc.record;

import android.nfc.NdefRecord;

/**
 * A record as NdefMessageParser reads it: its text, and its type as the tag.
 */
public class ReadRecord implements ParsedNdefRecord {

	private final String mText;
	private final String mTag;

	public ReadRecord(String text, NdefRecord record) {
		mText = text;
		mTag = new String(record.getType());
	}

	public String getText() {
		return mText;
	}

	public String getTag() {
		return mTag;
	}
}
