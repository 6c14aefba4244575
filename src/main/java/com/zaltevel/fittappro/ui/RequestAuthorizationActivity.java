/*
 * Starts OAuth sign-in in a Chrome Custom Tab after the user accepts a welcome dialog that cannot
 * be cancelled. The service connection must be created before binding. Binding is asynchronous,
 * and its callback warms up the browser and opens a session. If the token flag is already set,
 * accepting the dialog just closes the screen; otherwise the authorize URL is launched and this
 * screen finishes. The service is unbound in onStop.
 */
package com.zaltevel.fittappro.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.zaltevel.fittappro.Constants;
import com.zaltevel.fittappro.R;

public class RequestAuthorizationActivity extends AppCompatActivity {
  private static final String TAG = "MainActivity";
  private CustomTabsServiceConnection mCustomTabsServiceConnection;
  private CustomTabsSession mCustomTabsSession;
  private CustomTabsClient mClient;
  /**
   * The browser package whose Custom Tabs service is bound for warm-up.
   */
  private static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";

  private Context mContext = this;
  private CustomTabsIntent customTabsIntent;
  private SharedPreferences sharedPreferences;
  private Boolean haveToken;

  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.request_auth);

    // This must run before bindCustomTabsService so a non-null connection is passed to it.
    speedUpChromeTabs();

    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

    CustomTabsClient.bindCustomTabsService(mContext, CUSTOM_TAB_PACKAGE_NAME, mCustomTabsServiceConnection);

    // The bind callback cannot have run yet during onCreate, so mCustomTabsSession is still null
    // here and the tab is built without a session.
    customTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession)
        .setToolbarColor(ContextCompat.getColor(mContext, R.color.primary))
        .setShowTitle(true)
        .build();

    // Read once at creation; requestToken uses this value, not the current preference.
    haveToken = sharedPreferences.getBoolean("accessTokenExists", false);

    new AlertDialog.Builder(this)
        .setTitle(R.string.authorization_welcome_diag_title)
        .setMessage(R.string.authorization_welcome_diag_body)
        .setPositiveButton(R.string.ok_continue, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            requestToken();
          }
        })
        .setCancelable(false)
        .show();
  }

  @Override
  protected void onStop () {
    super.onStop();
    unbindCustomTabsService();
  }

  private void speedUpChromeTabs() {
    mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
      @Override
      public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        mClient = client;
        // Warms up the browser process and opens a session with no navigation callback.
        mClient.warmup(0L);
        mCustomTabsSession = mClient.newSession(null);
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        mClient = null;
      }
    };
  }

  public void unbindCustomTabsService() {
    // Skips unbinding when no connection object was ever created.
    if (mCustomTabsServiceConnection == null) return;
    unbindService(mCustomTabsServiceConnection);
    mClient = null;
    mCustomTabsSession = null;
  }

  private void requestToken () {
    if (!haveToken) {

      // response_type=token asks for the OAuth implicit grant, so the token comes back in the
      // redirect URI that AccessTokenReceiverActivity parses.
      String oAuthUrl = Constants.AUTHORIZE_URL + "?response_type=token&client_id="
        + Constants.CLIENT_ID + "&expires_in=" + Constants.EXPIRES_IN + "&scope=" + Constants.SCOPE
        + "&redirect_uri=" + Constants.CALLBACK_URL + "&prompt=login";
      customTabsIntent.launchUrl(this, Uri.parse(oAuthUrl));
      finish();
    } else {
      finish();
    }
  }
}
