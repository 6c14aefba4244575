package com.zaltevel.fittappro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.zaltevel.fittappro.db.TagDataSQLHelper;
import com.zaltevel.fittappro.nfc.TagDetector;
import com.zaltevel.fittappro.ui.AccessTokenReceiverActivity;
import com.zaltevel.fittappro.ui.EditTagActivity;
import com.zaltevel.fittappro.ui.payment.ChooseItemsActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.Charset;

/** What the tests share: the app as the host starts it, and the steps a user takes in it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected PayPalLibrary app;
	protected ShadowApplication host;

	@Before
	public void resetApp() {
		app = (PayPalLibrary) RuntimeEnvironment.getApplication();
		host = shadowOf(app);
		// Static state outlives each test's application.
		ReflectionHelpers.setStaticField(Preferences.class, "mInstance", null);
		ChooseItemsActivity.currentItemSelected = -1;
		// This host has no browser that serves custom tabs.
		host.declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
	}

	/** The device's NFC chip, switched on or off. */
	protected NfcAdapter nfc(boolean enabled) {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
		shadowOf(adapter).setEnabled(enabled);
		return adapter;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The redirect of Fitbit's sign-in, as the browser hands it to the app; returns what it opens. */
	protected Intent storeToken(String token) {
		Robolectric.buildActivity(AccessTokenReceiverActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(
				"fittap://logincallback#access_token=" + token + "&user_id=U&scope=S&token_type=Bearer&expires_in=1")))
				.setup();
		return host.getNextStartedActivity();
	}

	/** Sets a new tag up in EditTagActivity: type as TagDataSQLHelper.TYPE_*, then view ids and values. */
	protected void setUpTag(String tagName, String label, int type, Object... fields) {
		Activity activity = Robolectric.buildActivity(EditTagActivity.class,
				new Intent(app, EditTagActivity.class).putExtra("tagname", tagName)).setup().get();
		fillInTag(activity, label, type, fields);
	}

	protected static void fillInTag(Activity activity, String label, int type, Object... fields) {
		((EditText) activity.findViewById(R.id.etLabel)).setText(label);
		((Spinner) activity.findViewById(R.id.spType)).setSelection(type - 1);
		for (int i = 0; i < fields.length; i += 2) {
			Object view = activity.findViewById((Integer) fields[i]);
			if (view instanceof Spinner) ((Spinner) view).setSelection((Integer) fields[i + 1]);
			else ((EditText) view).setText((String) fields[i + 1]);
		}
		activity.findViewById(R.id.btnSave).performClick();
	}

	protected ContentValues row(String tagName) {
		TagDataSQLHelper tagData = new TagDataSQLHelper(app);
		Cursor c = tagData.getReadableDatabase().rawQuery("SELECT * FROM tags WHERE tagname = ?", new String[] { tagName });
		assertTrue("no row for " + tagName, c.moveToFirst());
		ContentValues values = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(c, values);
		c.close();
		tagData.close();
		return values;
	}

	protected static NdefRecord textRecord(String text, String charset) {
		byte[] bytes = text.getBytes(Charset.forName(charset));
		byte[] payload = new byte[3 + bytes.length];
		payload[0] = (byte) ((charset.equals("UTF-8") ? 0 : 0x80) | 2);
		payload[1] = 'e';
		payload[2] = 'n';
		System.arraycopy(bytes, 0, payload, 3, bytes.length);
		return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
	}

	protected static Tag tag(Bundle ndefExtras, Object tagService) {
		return new Tag(new byte[] { 4, 2 }, new int[] { 6 /* TagTechnology.NDEF */ },
				new Bundle[] { ndefExtras }, 0, 0L, (android.nfc.INfcTag) tagService);
	}

	/** The intent that the NFC host sends for a tag, with its NDEF message if it has one. */
	protected static Intent tagIntent(String action, NdefMessage message) {
		Intent intent = new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag(new Bundle(), null));
		if (message != null) intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
		return intent;
	}

	/** Scans a tag holding these records, as the NFC host starts TagDetector for it. */
	protected TagDetector scan(NdefRecord... records) {
		Intent intent = tagIntent(NfcAdapter.ACTION_NDEF_DISCOVERED, new NdefMessage(records));
		return Robolectric.buildActivity(TagDetector.class, intent.setClass(app, TagDetector.class)).setup().get();
	}

	/** The tag id of the next start of UpdateFitBitService, or null. */
	protected String nextLoggedTag() {
		Intent service = host.getNextStartedService();
		return service == null ? null : service.getStringExtra(UpdateFitBitService.INTENT_EXTRA_TAG);
	}
}
