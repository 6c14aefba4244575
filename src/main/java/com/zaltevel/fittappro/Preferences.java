/*
 * Singleton that mirrors the app's default SharedPreferences in fields: access token and secret,
 * user ID, tag prefix, the last scanned tag and its time, and the delay-ask flag. Getters return
 * the cached fields; each setter updates its field and then commits synchronously. The instance
 * listens for preference changes and re-reads every field on any change, so edits made elsewhere
 * through the same preferences also reach the cache. Unset values read as empty strings, "fittap"
 * for the prefix, -1 for the scan time and true for delay-ask.
 */
package com.zaltevel.fittappro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences mPref;
	/**
	 * Single shared instance; the static field also keeps the registered change listener
	 * reachable.
	 */
	private static Preferences mInstance;
	
	private String mAccessToken;
	private String mAccessTokenSecret;
	private String mUserID;
	private String mTagPrefix;
	private long mLastTagScannedTime;
	private boolean mDelayAsk;
	private String mLastTagScanned;

	private static final String PREF_ACCESS_TOKEN = "access_token";
	private static final String PREF_ACCESS_TOKEN_SECRET = "access_token_secret";
	private static final String PREF_USERID = "userid";
	private static final String PREF_TAG_PREFIX = "tag_prefix";
	private static final String PREF_DELAY_LAST_TAG_SCANNED_STORE = "delay_store";
	private static final String PREF_DELAY_ASK = "delay_ask";
	private static final String PREF_LAST_TAG_SCANNED_STORE = "last_tag_scanned";
	
	/**
	 * Private so instances come only from getInstance; the context is used only to look up the
	 * preferences and is not kept.
	 */
	private Preferences(Context context)
	{
		mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.registerOnSharedPreferenceChangeListener(this);
		reloadPreferences();
	}

	/**
	 * Reads every key at once, so one changed key refreshes all cached fields.
	 */
	public void reloadPreferences() {
		mAccessToken = mPref.getString(PREF_ACCESS_TOKEN, "");
		mAccessTokenSecret = mPref.getString(PREF_ACCESS_TOKEN_SECRET, "");
		mUserID = mPref.getString(PREF_USERID, "");
		mTagPrefix = mPref.getString(PREF_TAG_PREFIX, "fittap");
		mLastTagScannedTime = mPref.getLong(PREF_DELAY_LAST_TAG_SCANNED_STORE, -1);
		mDelayAsk = mPref.getBoolean(PREF_DELAY_ASK, true);
		mLastTagScanned = mPref.getString(PREF_LAST_TAG_SCANNED_STORE, "");
	}
	
	/**
	 * The context matters only on the first call; later calls return the existing instance and
	 * ignore it.
	 */
	public static Preferences getInstance(Context context)
	{
		if (mInstance == null)
			mInstance = new Preferences(context);
		
		return mInstance;
	}
	
	public String getAccessToken() {
		return mAccessToken;
	}
	
	public String getAccessTokenSecret() {
		return mAccessTokenSecret;
	}

	public String getUserID() {
		return mUserID;
	}

	public String getTagPrefix() {
		return mTagPrefix;
	}
	
	public long getLastTagScannedTime() {
		return mLastTagScannedTime;
	}

	public String getLastTagScanned() {
		return mLastTagScanned;
	}

	public boolean getDelayAsk() {
		return mDelayAsk;
	}
	
	/**
	 * commit writes before returning, and the change it makes fires onSharedPreferenceChanged,
	 * which reloads all fields from storage.
	 */
	public void setAccessToken(String token)
	{
		mAccessToken = token;
		mPref.edit().putString(PREF_ACCESS_TOKEN, token).commit();
	}
	
	public void setAccessTokenSecret(String token)
	{
		mAccessTokenSecret = token;
		mPref.edit().putString(PREF_ACCESS_TOKEN_SECRET, mAccessTokenSecret).commit();
	}

	public void setUserID(String id)
	{
		mUserID = id;
		mPref.edit().putString(PREF_USERID, mUserID).commit();
	}

	public void setTagPrefix(String prefix)
	{
		mTagPrefix = prefix;
		mPref.edit().putString(PREF_TAG_PREFIX, mTagPrefix).commit();
	}
	
	/**
	 * Stored under the key "delay_store", which is separate from the last-tag key
	 * "last_tag_scanned".
	 */
	public void setLastTagScannedTime(long time) {
		mLastTagScannedTime = time;
		mPref.edit().putLong(PREF_DELAY_LAST_TAG_SCANNED_STORE, mLastTagScannedTime).commit();		
	}
	
	public void setLastTagScanned(String tag) {
		mLastTagScanned = tag;
		mPref.edit().putString(PREF_LAST_TAG_SCANNED_STORE, mLastTagScanned).commit();
	}
	
	/**
	 * Ignores which key changed and reloads everything.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		reloadPreferences();
	}

}
