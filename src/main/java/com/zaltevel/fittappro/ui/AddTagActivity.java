/*
 * Introduces tag setup: both the top card and the buy button open ChooseItemsActivity and close
 * this screen. While the screen is resumed, NFCForegroundUtil is enabled, and it is disabled on
 * pause. Tag intents that reach onNewIntent are forwarded to TagDetector with their tag and NDEF
 * message extras. Missing NFC hardware only shows a toast. A disabled adapter shows a toast and
 * opens system settings, and the next onResume checks again.
 */
package com.zaltevel.fittappro.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zaltevel.fittappro.R;
import com.zaltevel.fittappro.nfc.NFCForegroundUtil;
import com.zaltevel.fittappro.nfc.TagDetector;
import com.zaltevel.fittappro.ui.payment.ChooseItemsActivity;

/**
 * Shows an introduction to the add tag process
 */
public class AddTagActivity extends AppCompatActivity {
  private static final String TAG = "AddTag";
  private Context mContext = this;
  /**
   * Created in onCreate. onResume recreates it only if it is still null, and in that case
   * foreground handling starts on the next resume.
   */
  NFCForegroundUtil nfcForegroundUtil = null;

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_tag);

    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    RelativeLayout rlAddTagTopContainer = (RelativeLayout) findViewById(R.id.rlAddTagTopContainer);
    rlAddTagTopContainer.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startBuyTagActivity();
      }
    });

    FloatingActionButton myFab = (FloatingActionButton) findViewById(R.id.fabBuy);
    myFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startBuyTagActivity();
      }
    });

    // Without NFC hardware the user is only warned; setup continues and the helper is still
    // created.
    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
      Log.d(TAG, "NFC feature not found");
      onNfcFeatureNotFound();
    }
    nfcForegroundUtil = new NFCForegroundUtil(this);
  }

  /**
   * The screen finishes after launching the purchase flow, so Back from the purchase flow skips
   * it.
   */
  private void startBuyTagActivity() {
    Intent mBuyTagIntent = new Intent(mContext, ChooseItemsActivity.class);
    mContext.startActivity(mBuyTagIntent);
    finish();
  }

  /**
   * Copies the action, the tag and the NDEF messages into a new intent, so TagDetector sees the
   * same data a direct tag launch would carry.
   */
  @Override public void onNewIntent(Intent intent) {
    // Tag discovered
    Intent mTagDetectorIntent = new Intent(mContext, TagDetector.class);
    //Pass on the original intent
    mTagDetectorIntent.setAction(intent.getAction());
    // The cast picks the putExtra(String, Parcelable) overload for the generic getParcelableExtra
    // result.
    mTagDetectorIntent.putExtra(NfcAdapter.EXTRA_TAG, (Parcelable) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
    mTagDetectorIntent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES));
    startActivity(mTagDetectorIntent);
  }

  @Override
  protected void onStop () {
    super.onStop();
    // Leaving the screen always ends it, so coming back starts from a fresh onCreate.
    finish();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Disabled on every pause, to match the enable call in onResume.
    if (nfcForegroundUtil != null)
      nfcForegroundUtil.disableForeground();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (nfcForegroundUtil != null) {
      boolean isNfcEnabled = nfcForegroundUtil.getNfc().isEnabled();
      if (isNfcEnabled) {
        nfcForegroundUtil.enableForeground();
      } else {
        // Opens settings; returning from there runs onResume again and repeats the check.
        onNfcStateDisabled();
      }
    } else {
      nfcForegroundUtil = new NFCForegroundUtil(this);
    }
  }

  /**
   * Called when NFC adapter is disabled.
   */
  private void onNfcStateDisabled() {
    toast(getString(R.string.nfcAvailableDisabled));
    startNfcSettingsActivity();
  }

  /**
   * Called when the NFC hardware or driver is not available on Android device.
   */
  private void onNfcFeatureNotFound() {
    toast(getString(R.string.noNfcMessage));
  }

  /**
   * Shows a long toast notification.
   * @param text of the toast.
   */
  public void toast(String text) {
    Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
    toast.show();
  }

  private void startNfcSettingsActivity() {
    // ACTION_NFC_SETTINGS exists only from API 16 (Jelly Bean), so older devices get the general
    // wireless settings instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
    } else {
      startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
    }
  }
}
