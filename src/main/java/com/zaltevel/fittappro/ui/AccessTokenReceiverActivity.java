/*
 * Handles the browser's return from sign-in: it pulls access_token, user_id and token_type out of
 * the returned data string with regular expressions. It saves them to default shared preferences
 * under fixed keys, with an accessTokenExists flag, and opens MainActivity as a fresh task. If no
 * access token is found, it closes without storing anything.
 */
package com.zaltevel.fittappro.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the OAuth redirect, stores the returned token data and opens the main activity.
 */
public class AccessTokenReceiverActivity extends AppCompatActivity {
  private static final String TAG = "AccessTokenReceiverA";
  private String intentDataString;

  @Override
  protected void onNewIntent(Intent intent) {
    // Only records the data string; onCreate passes the launch intent through here, and the
    // parsing happens only in onCreate.
    intentDataString = intent.getDataString();
  }

  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    onNewIntent(intent);

    // The lookbehind and lookahead capture the shortest text between "access_token=" and the next
    // "&". For example "...access_token=abc&user_id=X1&token_type=Bearer&..." yields "abc". A
    // value with no "&" after it does not match. String.valueOf turns a null data string into
    // "null", so find simply fails.
    Pattern p = Pattern.compile("(?<=access_token=)(.*?)(?=&)");
    Matcher m = p.matcher(String.valueOf(intentDataString));
    if (!m.find()) {
      // Sign-in was refused, or no redirect came: store nothing and close.
      finish();
      return;
    }
    String accessToken = m.group(1);

    p = Pattern.compile("(?<=user_id=)(.*?)(?=&)");
    m = p.matcher(intentDataString);
    // The find result is not checked, and m.group(1) throws IllegalStateException when user_id has
    // no match.
    m.find();
    String userId = m.group(1);

    p = Pattern.compile("(?<=token_type=)(.*?)(?=&)");
    m = p.matcher(intentDataString);
    m.find();
    String tokenType = m.group(1);

    Log.i(TAG, userId);
    Log.i(TAG, tokenType);

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    sharedPreferences.edit().putBoolean("accessTokenExists", true).apply();
    sharedPreferences.edit().putString("accessToken", accessToken).apply();
    sharedPreferences.edit().putString("clientID", userId).apply();
    sharedPreferences.edit().putString("tokenType", tokenType).apply();
    // Stored ready for use as a header value, for example "Bearer abc".
    sharedPreferences.edit().putString("fullAuthorizationToken", tokenType + " " + accessToken).apply();

    Intent showMainActivityIntent = new Intent(this, MainActivity.class);
    // Clearing the task makes MainActivity the root, so Back does not return to this screen.
    showMainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(showMainActivityIntent);
    finish();
  }
}
