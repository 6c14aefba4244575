/*
 * Tests how UpdateFitBitService logs each tag type to a local MockWebServer standing in for
 * Fitbit. Before each test, api_base_url points at the server, token "T" is stored, and AsyncTask
 * work is made to run inline, so a whole log happens within start. start reports whether the
 * service stopped itself, and log parses the form body of the request that arrived. The cases are
 * each type's path and fields, a database upgraded from version 2, the weight prompt, and a
 * missing token.
 */
package com.zaltevel.fittappro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.zaltevel.fittappro.db.TagDataSQLHelper;
import com.zaltevel.fittappro.ui.EnterWeightActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LoggingTest extends AppTestBase {

	/**
	 * JUnit builds a new instance per test, so each test gets its own server.
	 */
	private final MockWebServer fitbit = new MockWebServer();
	/**
	 * Set by log and read by the assertions that follow it.
	 */
	private RecordedRequest request;
	private Map<String, String> form;

	@Before
	public void pointAppAtLocalFitbit() throws Exception {
		fitbit.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("api_base_url", fitbit.url("/").toString()).commit();
		storeToken("T");
		// Runnable::run executes the task's background work on the calling thread, making the
		// request synchronous.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopFitbit() throws Exception {
		fitbit.shutdown();
	}

	/** Starts the service for a tag name, as TagDetector does; returns whether it stopped. */
	private boolean start(String tagName) {
		// One empty response is queued per start, even when no request is expected.
		fitbit.enqueue(new MockResponse());
		Robolectric.buildService(UpdateFitBitService.class,
				new Intent().putExtra(UpdateFitBitService.INTENT_EXTRA_TAG, tagName)).create().startCommand(0, 1);
		idle();
		// getNextStoppedService pops the queue, so each call sees only this start.
		return host.getNextStoppedService() != null;
	}

	/** Logs a stored tag and reads the request that reached Fitbit. */
	private void log(String tagName) throws Exception {
		assertTrue(start(tagName));
		// Waits up to 10 seconds. A null result fails on the next line.
		request = fitbit.takeRequest(10, TimeUnit.SECONDS);
		assertEquals("Bearer T", request.getHeader("Authorization"));
		form = new HashMap<>();
		for (String field : request.getBody().readUtf8().split("&")) {
			// The limit of 2 keeps any "=" inside a value, and decode undoes the URL encoding.
			String[] pair = field.split("=", 2);
			form.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
		}
	}

	@Test
	public void activityIsLoggedWithDistanceOnlyWhenGiven() throws Exception {
		setUpTag("run", "Run", TagDataSQLHelper.TYPE_ACTIVITY, R.id.etActDuration, "30", R.id.etActCalories, "300");
		log("run");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Logging Activity: Run"));
		assertEquals("/1/user/-/activities.json", request.getPath());
		assertEquals("Run", form.get("activityName"));
		// 30 minutes × 60 000 ms = 1 800 000 ms.
		assertEquals("1800000", form.get("durationMillis"));
		assertEquals("300", form.get("manualCalories"));
		// An empty distance leaves out both the distance and its unit.
		assertFalse(form.containsKey("distance") || form.containsKey("distanceUnit"));

		setUpTag("ride", "Ride", TagDataSQLHelper.TYPE_ACTIVITY, R.id.etActDuration, "60",
				R.id.etActDistance, "12.5", R.id.spActDistanceUnit, 1);
		log("ride");
		assertEquals("12.5", form.get("distance"));
		assertEquals("Mile", form.get("distanceUnit"));
	}

	@Test
	public void foodSleepAndWaterAreLogged() throws Exception {
		setUpTag("apple", "Apple", TagDataSQLHelper.TYPE_FOOD, R.id.etFoodName, "Apple", R.id.etFoodCalories, "95",
				R.id.spFoodMealType, 2, R.id.spFoodUnit, 2, R.id.etFoodAmount, "1");
		log("apple");
		assertEquals("/1/user/-/foods/log.json", request.getPath());
		assertEquals("Apple", form.get("foodName"));
		// Meal type position 2 maps through meal_type_values to "3". Food unit position 2 becomes
		// id 3 and then constant "304".
		assertEquals("3", form.get("mealTypeId"));
		assertEquals("304", form.get("unitId"));
		assertEquals("1", form.get("amount"));
		assertEquals("95", form.get("calories"));

		setUpTag("bed", "Night", TagDataSQLHelper.TYPE_SLEEP, R.id.etSleepDuration, "7.5");
		log("bed");
		assertEquals("/1/user/-/sleep.json", request.getPath());
		// 7.5 hours × 3 600 000 ms = 27 000 000 ms.
		assertEquals("27000000", form.get("duration"));

		setUpTag("glass", "Glass", TagDataSQLHelper.TYPE_WATER, R.id.etWaterAmount, "250", R.id.spWaterUnit, 1);
		log("glass");
		assertEquals("/1/user/-/foods/log/water.json", request.getPath());
		// The amount is sent as a float, so "250" arrives as "250.0". Water unit position 1 is id
		// 2, "fl oz".
		assertEquals("250.0", form.get("amount"));
		assertEquals("fl oz", form.get("unit"));
	}

	@Test
	public void tagOfAVersion2DatabaseIsLoggedAfterUpgrade() throws Exception {
		setUpTag("glass", "Glass", TagDataSQLHelper.TYPE_WATER, R.id.etWaterAmount, "250");
		// The row is created at the current schema. Dropping the weight columns and setting
		// version 2 makes the next open run the upgrade.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("tags.db").getPath(), null, 0);
		// The table as version 2 left it, before the weight columns.
		db.execSQL("alter table tags drop column weightamount");
		db.execSQL("alter table tags drop column weightunit");
		db.setVersion(2);
		db.close();
		log("glass");
		assertEquals("250.0", form.get("amount"));
		// The restored weightunit column shows that the upgrade added it back.
		assertTrue(row("glass").containsKey("weightunit"));
	}

	@Test
	public void weightIsAskedForThenLoggedAndCleared() throws Exception {
		setUpTag("scale", "Me", TagDataSQLHelper.TYPE_WEIGHT, R.id.spWeightUnit, 1);
		// A weight tag stored with amount "0" does not stop the service and sends nothing; it asks
		// for the weight instead.
		assertFalse(start("scale"));
		assertNull(fitbit.takeRequest(1, TimeUnit.SECONDS));
		Intent ask = host.getNextStartedActivity();
		assertEquals(EnterWeightActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals("scale", ask.getStringExtra("tag_name"));

		Activity enter = Robolectric.buildActivity(EnterWeightActivity.class, ask).setup().get();
		// Unit position 1 is shown as "lb".
		assertEquals("lb", ((TextView) enter.findViewById(R.id.tvWeightUnit)).getText().toString());
		((EditText) enter.findViewById(R.id.etWeightAmount)).setText("72,5 ");
		enter.findViewById(R.id.rlEnterWeightBottomContainer).performClick();
		assertEquals("72.5", row("scale").getAsString("weightamount"));
		// Saving the weight starts the service again for the same tag.
		assertEquals("scale", nextLoggedTag());

		log("scale");
		assertEquals("/1/user/-/body/log/weight.json", request.getPath());
		assertEquals("72.5", form.get("weight"));
		// The amount goes back to "0", so the next scan asks again.
		assertEquals("0", row("scale").getAsString("weightamount"));
	}

	@Test
	public void nothingIsSentWithoutToken() throws Exception {
		// Without the accessTokenExists flag, the service still stops, but no request reaches the
		// server within a second.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("accessTokenExists").commit();
		setUpTag("glass", "Glass", TagDataSQLHelper.TYPE_WATER, R.id.etWaterAmount, "250");
		assertTrue(start("glass"));
		assertNull(fitbit.takeRequest(1, TimeUnit.SECONDS));
	}
}
