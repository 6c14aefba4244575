/*
 * Tests the scan paths: TagDetector reading text and URI records and handing their id to
 * UpdateFitBitService, the free-version dialog for tags without NDEF data, and the "Scan again?"
 * question with its setting. It also tests AddTagActivity with NFC on and off, and an unknown tag
 * leading to EditTagActivity. Service starts are read through nextLoggedTag, which pops the host's
 * queue.
 */
package com.zaltevel.fittappro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.ImageView;

import com.zaltevel.fittappro.nfc.TagDetector;
import com.zaltevel.fittappro.ui.AddTagActivity;
import com.zaltevel.fittappro.ui.EditTagActivity;
import com.zaltevel.fittappro.ui.NewTagScannedActivity;
import com.zaltevel.fittappro.ui.PreferencesActivity;
import com.zaltevel.fittappro.ui.payment.ChooseItemsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScanTest extends AppTestBase {

	/**
	 * A text-record id, handed on unchanged.
	 */
	private static final String TEXT_ID = "fittap5555123456789012345";
	/**
	 * A URI record; the id handed on for it is "42", as the first test checks.
	 */
	private static final NdefRecord URI = NdefRecord.createUri("fittap:MP?s=X42");

	/**
	 * Clicks a dialog button and drains the looper so its effects have run.
	 */
	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void textAndUriRecordsHandTheirIdToTheService() {
		// A UTF-16 text record sets bit 7 of the status byte and must still decode to TEXT_ID.
		TagDetector detector = scan(textRecord(TEXT_ID, "UTF-16"));
		assertEquals(TEXT_ID, nextLoggedTag());
		assertTrue(detector.isFinishing());
		scan(URI);
		assertEquals("42", nextLoggedTag());
	}

	@Test
	public void tagWithoutNdefMessageShowsFreeVersionDialog() {
		// A tech-discovered intent with no NDEF messages at all.
		Intent intent = tagIntent(NfcAdapter.ACTION_TECH_DISCOVERED, null).setClass(app, TagDetector.class);
		Robolectric.buildActivity(TagDetector.class, intent).setup();
		assertEquals("Not a FitTap-tag", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The negative button opens the shop and no tag is logged.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(ChooseItemsActivity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
		assertNull(nextLoggedTag());
	}

	@Test
	public void scanAgainYesHandsOnTheIdOfTheFirstScan() {
		scan(URI);
		String first = nextLoggedTag();
		// A second scan straight after the first is held back until the question is answered.
		scan(URI);
		assertNull(nextLoggedTag());
		assertEquals("Scan again?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		answer(AlertDialog.BUTTON_POSITIVE);
		// "Yes" hands on the first scan's id.
		assertEquals(first, nextLoggedTag());
	}

	@Test
	public void scanAgainQuestionCanBeSwitchedOffInSettings() {
		scan(textRecord(TEXT_ID, "UTF-8"));
		// Discards the first start so the later check sees only the second scan.
		nextLoggedTag();
		PreferenceActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// Clicking the second settings item switches off the question, so the repeated scan goes
		// straight through.
		shadowOf(settings.getListView()).performItemClick(1);
		idle();
		scan(textRecord(TEXT_ID, "UTF-8"));
		assertEquals(TEXT_ID, nextLoggedTag());
	}

	@Test
	public void addTagHandsTheHeldTagToTheDetector() {
		// nfc declares FEATURE_NFC so that getDefaultAdapter returns an adapter.
		NfcAdapter adapter = nfc(true);
		ActivityController<AddTagActivity> controller = Robolectric.buildActivity(AddTagActivity.class).setup();
		// Resuming AddTagActivity turns on foreground dispatch for it.
		assertEquals(controller.get(), shadowOf(adapter).getEnabledActivity());
		Intent held = tagIntent(NfcAdapter.ACTION_TECH_DISCOVERED, new NdefMessage(URI));
		// Delivers the tag as the single-top dispatch would, through onNewIntent.
		controller.newIntent(held);
		Intent detector = host.getNextStartedActivity();
		assertEquals(TagDetector.class.getName(), detector.getComponent().getClassName());
		// The detector gets the same action, the same tag and the one message.
		assertEquals(NfcAdapter.ACTION_TECH_DISCOVERED, detector.getAction());
		assertEquals(held.getParcelableExtra(NfcAdapter.EXTRA_TAG), detector.getParcelableExtra(NfcAdapter.EXTRA_TAG));
		assertEquals(1, detector.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES).length);
	}

	@Test
	public void addTagWithNfcOffOpensNfcSettingsAndCardOpensShop() {
		nfc(false);
		Activity addTag = Robolectric.buildActivity(AddTagActivity.class).setup().get();
		// With NFC off, a toast shows and NFC settings open.
		assertEquals(app.getString(R.string.nfcAvailableDisabled), ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_NFC_SETTINGS, host.getNextStartedActivity().getAction());
		// The top card opens the shop.
		addTag.findViewById(R.id.rlAddTagTopContainer).performClick();
		assertEquals(ChooseItemsActivity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unknownTagOpensSetUpWithItsName() {
		// No tag is set up, so this id is unknown to the service.
		Robolectric.buildService(UpdateFitBitService.class,
				new Intent().putExtra(UpdateFitBitService.INTENT_EXTRA_TAG, TEXT_ID)).create().startCommand(0, 1);
		Intent scanned = host.getNextStartedActivity();
		assertEquals(NewTagScannedActivity.class.getName(), scanned.getComponent().getClassName());
		Activity newTag = Robolectric.buildActivity(NewTagScannedActivity.class, scanned).setup().get();
		ImageView help = (ImageView) newTag.findViewById(R.id.ivHelpNewTagScanned);
		assertEquals(R.drawable.help_newcustomtagscanned, shadowOf(help.getDrawable()).getCreatedFromResId());
		newTag.findViewById(R.id.rlNewTagScannedBottomContainer).performClick();
		Intent edit = host.getNextStartedActivity();
		assertEquals(EditTagActivity.class.getName(), edit.getComponent().getClassName());
		// EditTagActivity receives the id as "tagname", which saveTag stores on insert.
		assertEquals(TEXT_ID, edit.getStringExtra("tagname"));
	}
}
