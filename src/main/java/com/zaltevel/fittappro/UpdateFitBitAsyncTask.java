/*
 * Logs one scanned tag's action to a REST endpoint off the main thread, using the positional list
 * that UpdateFitBitService.getTagDetailsFromDB builds. doInBackground reads the stored token,
 * builds the client through initRetrofit and picks one endpoint by tag type. Numeric fields stored
 * as text are parsed here, with a fallback value when parsing fails. Each request is enqueued with
 * a callback that only logs the reply, so the method returns before any reply arrives. A weight
 * tag also gets its stored amount reset to "0", and onPostExecute then stops the service that
 * started the task.
 */
package com.zaltevel.fittappro;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zaltevel.fittappro.db.TagDataSQLHelper;
import com.zaltevel.fittappro.util.SharedFunctions;
import com.squareup.okhttp.ResponseBody;

import java.util.ArrayList;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class UpdateFitBitAsyncTask extends AsyncTask<Object, Object, Integer>
{
    private static final String TAG = "UpdateFitBitAsyncTask";
    /**
     * Set in doInBackground and read later by initRetrofit and onPostExecute, so it must be
     * assigned before either of them runs.
     */
    Context mContext;

    // Unpack the tag details list built by UpdateFitBitService, one entry at a time.
    @Override
    protected Integer doInBackground(Object... params)
    {
        // params[0] is the list passed to execute by UpdateFitBitService; any further params are
        // ignored, and the int casts unbox the Integer entries that service stores.
        ArrayList<Object> mArrayList = (ArrayList<Object>) params[0];
        mContext = (Context) mArrayList.get(UpdateFitBitService.CONTEXT);
        String mTag = (String) mArrayList.get(UpdateFitBitService.TAG_NAME);
        String tag_label = (String) mArrayList.get(UpdateFitBitService.TAG_LABEL);
        // Chooses the switch branch below; an unknown tag never reaches this task, because the
        // service sends type -1 to the new-tag screen instead.
        int tag_type = (Integer) mArrayList.get(UpdateFitBitService.TAG_TYPE);
        String act_duration = (String) mArrayList.get(UpdateFitBitService.ACT_DURATION);
        String act_starttime = (String) mArrayList.get(UpdateFitBitService.ACT_STARTTIME);
        String act_calories = (String) mArrayList.get(UpdateFitBitService.ACT_CALORIES);
        String act_distance = (String) mArrayList.get(UpdateFitBitService.ACT_DISTANCE);
        int act_distanceunit = (Integer) mArrayList.get(UpdateFitBitService.ACT_DISTANCEUNIT);
        int food_id = (Integer) mArrayList.get(UpdateFitBitService.FOOD_ID);
        String food_name = (String) mArrayList.get(UpdateFitBitService.FOOD_NAME);
        String food_calories = (String) mArrayList.get(UpdateFitBitService.FOOD_CALORIES);
        int food_mealtypeid = (Integer) mArrayList.get(UpdateFitBitService.FOOD_MEALTYPEID);
        int food_unitid = (Integer) mArrayList.get(UpdateFitBitService.FOOD_UNITID);
        String food_amount = (String) mArrayList.get(UpdateFitBitService.FOOD_AMOUNT);
        String sleep_starttime = (String) mArrayList.get(UpdateFitBitService.SLEEP_STARTTIME);
        String sleep_duration = (String) mArrayList.get(UpdateFitBitService.SLEEP_DURATION);
        String water_amount = (String) mArrayList.get(UpdateFitBitService.WATER_AMOUNT);
        int water_unit = (Integer) mArrayList.get(UpdateFitBitService.WATER_UNIT);
        String weight_amount = (String) mArrayList.get(UpdateFitBitService.WEIGHT_AMOUNT);
        // The weight unit is only written to the log below and is never sent with the weight
        // request.
        int weight_unit = (Integer) mArrayList.get(UpdateFitBitService.WEIGHT_UNIT);

        // Retrieve bearer token (full authorization token) from shared preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Check if access token exists.
        boolean haveToken = prefs.getBoolean("accessTokenExists", false);
        // Exit if no token exists.
        if (!haveToken) return 0;

        // Token exists, we're good to go!
        String fullAuthToken = prefs.getString("fullAuthorizationToken", null);

        // Must run after mContext is set, since it reads the base-URL preference, and before the
        // switch, which uses apiService.
        initRetrofit();

        switch (tag_type) {
            case TagDataSQLHelper.TYPE_ACTIVITY:
                // The activity name sent is the tag's label, not the ACT_NAME entry of the list.
                String act_name = tag_label;

                // Convert minutes --> milliseconds
                int duration_millis = 0;
                // An empty or non-numeric duration leaves 0 here, so the request still goes out
                // with a 0 ms duration.
                try {
                    duration_millis = Integer.parseInt(act_duration);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Cannot convert activity-duration from String to int! " + e);
                }
                // Example: "30" minutes becomes 30 * 60000 = 1,800,000 ms; anything above 35791
                // minutes exceeds the int range and wraps.
                duration_millis *= 60000;

                int int_activity_calories = 0;
                try {
                    int_activity_calories = Integer.parseInt(act_calories);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Cannot convert activity-calories from String to int! " + e);
                }

                // Only the exact texts "" and "0" use the overload without distance; "2.5" or even
                // "0.0" take the else branch with a parsed distance and a unit.
                if (act_distance.equals("") || act_distance.equals("0")) {
                    // enqueue returns at once and the callback runs when the server replies; the
                    // date and time sent are the device's current local date and time when the
                    // task runs.
                    try {
                        // Call the REST-Endpoint.
                        apiService.logActivity(fullAuthToken, act_name, duration_millis, new LocalDate(),
                                new LocalTime(), int_activity_calories).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Response<ResponseBody> response, Retrofit retrofit) {
                                Log.i(TAG, "Response: " + response.message());
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                Log.e(TAG, "Error logging activity: " + t.getLocalizedMessage());
                            }
                        });
                        // This line records that the request was queued, not that the server
                        // accepted it; the outcome appears only in the callback logs.
                        Log.i(TAG, "Logged: " + "Activity: " + act_name + "; Duration=" + duration_millis +
                                "; Calories=" + int_activity_calories);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The stored distance unit id is turned into the text constant the endpoint
                    // expects, looked up in the distance_unit_constants resource array.
                    String strDistanceUnit = SharedFunctions.
                            getConstForUnitID(mContext, act_distanceunit, R.array.distance_unit_constants);
                    Log.i(TAG, "DistanceUnit: " + strDistanceUnit);
                    // Stays -1 when the text cannot be parsed, and the request is still sent with
                    // -1.
                    float fl_act_distance = -1;
                    try {
                        fl_act_distance = Float.parseFloat(act_distance);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Cannot convert activity-distance from String to float! " + e);
                    }
                    try {
                        // Call the REST-Endpoint.
                        apiService.logActivity(fullAuthToken, act_name, duration_millis,
                                fl_act_distance, strDistanceUnit, new LocalDate(), new LocalTime(),
                                int_activity_calories).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Response<ResponseBody> response, Retrofit retrofit) {
                                Log.i(TAG, "Response: " + response.message());
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                Log.e(TAG, "Error logging activity: " + t.getLocalizedMessage());

                            }
                        });
                        Log.i(TAG, "Logged: " + "Activity: " + act_name + "; Duration=" + duration_millis +
                                "; Distance=" + fl_act_distance + "; DistanceUnit=" + strDistanceUnit + ";" +
                                " Calories=" + int_activity_calories);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case TagDataSQLHelper.TYPE_FOOD:
                // Convert calorie-String to int.
                int int_food_calories = 0;
                try {
                    int_food_calories = Integer.parseInt(food_calories);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Cannot convert food-calories from String to int! " + e);
                }

                // Extract constant for foodUnitID from unit_ids-Array.
                String strFoodUnitID = SharedFunctions
                        .getConstForUnitID(mContext, food_unitid, R.array.food_unit_constants);
                // This parse is outside any try block, so the constant taken from
                // food_unit_constants must be a decimal integer string.
                int int_food_unitid = Integer.parseInt(strFoodUnitID);

                // The food amount is passed on as the stored text, without any parsing here.
                try {
                    // Call the REST-Endpoint.
                    apiService.logFood(fullAuthToken, food_name, food_mealtypeid, int_food_unitid,
                            food_amount, new LocalDate(), int_food_calories).enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Response<ResponseBody> response, Retrofit retrofit) {
                                    Log.i(TAG, "Response: " + response.message());
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    Log.e(TAG, "Error logging food: " + t.getLocalizedMessage());
                                }
                    });
                    Log.i(TAG, "Logged: " + "Food: " + "Name=" + food_name + "; Calories=" + int_food_calories +
                            "; MealTypeID=" + food_mealtypeid + "; UnitID=" + int_food_unitid + "; " +
                            "Amount=" + food_amount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case TagDataSQLHelper.TYPE_SLEEP:
                // Convert sleep duration h --> ms
                long lg_sleep_duration = -1;
                try {
                    float flt_sleep_duration = Float.parseFloat(sleep_duration) * 3600000;
                    lg_sleep_duration = (long) flt_sleep_duration;
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Cannot convert sleep-duration from String to long! " + e);
                }

                // The start time sent is the time the task runs; the stored sleep start time is
                // read into the list but never passed.
                try {
                    // Call the REST-Endpoint.
                    apiService.logSleep(fullAuthToken, new LocalTime(), lg_sleep_duration, new LocalDate()).
                            enqueue(new Callback<ResponseBody>() {

                                @Override
                                public void onResponse(Response<ResponseBody> response, Retrofit retrofit) {
                                    Log.i(TAG, "Response: " + response.message());
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    Log.e(TAG, "Error logging sleep: " + t.getLocalizedMessage());
                                }
                    });
                    // Logs the stored hour text, not the millisecond value that was sent.
                    Log.i(TAG, "Logged: " + "Sleep: " + "Duration=" + sleep_duration);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case TagDataSQLHelper.TYPE_WATER:
                // The stored water unit id is turned into the volume-unit constant the endpoint
                // expects.
                String strVolumeUnit = SharedFunctions
                        .getConstForUnitID(mContext, water_unit, R.array.water_unit_constants);
                Log.i(TAG, "water unit" + strVolumeUnit);
                // Stays -1 when the amount text cannot be parsed, and the request still goes out.
                float fl_water_amount = -1;
                try {
                    fl_water_amount = Float.parseFloat(water_amount);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Cannot convert water-amount from String to float!" + e);
                }
                try {
                    // Call the REST-Endpoint.
                    apiService.logWater(fullAuthToken, fl_water_amount, new LocalDate(), strVolumeUnit).
                            enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Response<ResponseBody> response, Retrofit retrofit) {
                                    Log.i(TAG, "Response: " + response.message());
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    Log.e(TAG, "Error logging water: " + t.getLocalizedMessage());
                                }
                    });
                    Log.i(TAG, "Logged: " + "Water " + fl_water_amount + " " + strVolumeUnit);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case TagDataSQLHelper.TYPE_WEIGHT:
                float fl_weight_amount = -1;
                try {
                    fl_weight_amount = Float.parseFloat(weight_amount);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Cannot convert weight-amount from String to float!" + e);
                }
                try {
                    // Only the amount and today's date are sent; the stored weight unit is not.
                    apiService.logWeight(fullAuthToken, fl_weight_amount, new LocalDate()).
                            enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Response<ResponseBody> response, Retrofit retrofit) {
                                    Log.i(TAG, "Response: " + response.message());
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    Log.e(TAG, "Error logging weight: " + t.getLocalizedMessage());
                                }
                    });
                    Log.i(TAG, "Logged: " + "Weight" + fl_weight_amount + " " + weight_unit);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Remove current weight from db, set back to 0.
                SQLiteDatabase db = new TagDataSQLHelper(mContext).getWritableDatabase();
                // This reset runs right after enqueueing, whether or not the request later
                // succeeds. The stored "0" is what makes UpdateFitBitService.processAction open
                // EnterWeightActivity on the next scan of this tag instead of logging again.
                ContentValues values = new ContentValues();
                values.put("weightamount", "0");
                // Updates every row whose tagname matches, so duplicate rows with the same name
                // are all reset.
                db.update("tags", values, "tagname = ?", new String[]{String.valueOf(mTag)});
                db.close();
                Log.i(TAG, "Weight reset to 0");
                break;
            default:
                break;
        }
        // Returned for every tag type, including ones that match no case; onPostExecute ignores
        // the value anyway.
        return 1;
    }

    private FitBitEndpointInterface apiService;

    /**
     * Builds a new client on each run, so a changed base-URL preference takes effect on the next
     * scan.
     */
    private void initRetrofit() {
        // Creation of a Retrofit instance, on the address that the setting "api_base_url" names,
        // else on Fitbit's.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(PreferenceManager.getDefaultSharedPreferences(mContext).getString("api_base_url", Constants.BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Obtain an instance of the API entry point (the interface).
        apiService = retrofit.create(FitBitEndpointInterface.class);
    }

    /**
     * Runs on the main thread after doInBackground, for result 0 or 1 alike, and stops the service
     * through the Context the list supplied.
     */
    @Override
    protected void onPostExecute(Integer result) {
        Intent svc = new Intent(mContext, UpdateFitBitService.class);
        mContext.stopService(svc);
    }
}
