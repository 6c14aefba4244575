package com.zaltevel.fittappro.nfc.record;

/**
 * Parsed form of an NDEF record, exposing its tag and text.
 */
public interface ParsedNdefRecord {

  public String getText();
  public String getTag();
}
