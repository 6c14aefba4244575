/*
 * Started service that reacts to one scanned tag name: onStartCommand reads the name from the
 * intent and loads that tag's row from the tags table into a positional list. With no row it opens
 * NewTagScannedActivity, otherwise processAction shows a toast and decides what happens next. A
 * weight tag whose stored amount is "0" opens EnterWeightActivity to collect a weight; any other
 * found tag runs UpdateFitBitAsyncTask with the list. The public index constants define the list
 * layout shared with that task, which stops this service when it finishes.
 */
package com.zaltevel.fittappro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.zaltevel.fittappro.db.TagDataSQLHelper;
import com.zaltevel.fittappro.ui.EnterWeightActivity;
import com.zaltevel.fittappro.ui.NewTagScannedActivity;
import com.zaltevel.fittappro.util.SharedFunctions;

import java.util.ArrayList;

public class UpdateFitBitService extends Service {
    /**
     * The service itself; it is stored at index CONTEXT so the background task can reach a Context
     * and stop this service.
     */
    final Context mContext = this;
    private Handler handler;
    private static final String TAG = "UpdateFitBitService";
    private String mTag = "";

    public static final String INTENT_EXTRA_TAG = "intent_extra_tag";

    /**
     * These indices must stay consecutive from 0 in the order getTagDetailsFromDB adds them, since
     * add(index, value) fails when the index exceeds the list size; UpdateFitBitAsyncTask reads
     * the same positions.
     */
    public static final int CONTEXT = 0;
    public static final int TAG_NAME = 1;
    public static final int TAG_LABEL = 2;
    public static final int TAG_TYPE = 3;
    public static final int ACT_NAME = 4;
    public static final int ACT_DURATION = 5;
    public static final int ACT_STARTTIME = 6;
    public static final int ACT_CALORIES = 7;
    public static final int ACT_DISTANCE = 8;
    public static final int ACT_DISTANCEUNIT = 9;
    public static final int FOOD_ID = 10;
    public static final int FOOD_NAME = 11;
    public static final int FOOD_CALORIES = 12;
    public static final int FOOD_MEALTYPEID = 13;
    public static final int FOOD_UNITID = 14;
    public static final int FOOD_AMOUNT = 15;
    public static final int SLEEP_STARTTIME = 16;
    public static final int SLEEP_DURATION = 17;
    public static final int WATER_AMOUNT = 18;
    public static final int WATER_UNIT = 19;
    public static final int WEIGHT_AMOUNT = 20;
    public static final int WEIGHT_UNIT = 21;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is used only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The extra "intent_extra_tag" contains the name of the scanned tag
        mTag = intent.getExtras().getString(INTENT_EXTRA_TAG);

        handler = new Handler();

        // Read tag details from db to determine which action to start.
        ArrayList<Object> mTagDetails = getTagDetailsFromDB(mTag);

        // Process tag details or add new tag after scan.
        if ((int) mTagDetails.get(TAG_TYPE) == -1) {
            // Tag not found in db, setup new tag.
            Log.i(TAG, "Tag not found in db, setting up new tag...");
            // Type -1 is the default kept when no row matched, so it marks an unknown tag.
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
            Intent mAddTagIntent = new Intent(mContext, NewTagScannedActivity.class);
            mAddTagIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mAddTagIntent.putExtra(NewTagScannedActivity.EXTRA_TAGNAME, mTag);
            mContext.startActivity(mAddTagIntent);
        } else {
            // Tag found in db.
            Log.i(TAG, "Tag found in db, processing details...");
            processAction(mTagDetails);
        }
        // The system does not recreate the service with this command if it is killed before
        // finishing.
        return START_NOT_STICKY;
    }

    private ArrayList<Object> getTagDetailsFromDB(String mTag) {
        Log.i(TAG, "Supplied Tag \"" + mTag + "\" to Service");

        // Declare tag attributes stored in the database; set some safe
        // default datapoints in case there is no tag-entry in the db
        String tag_label = "";
        // -1 is the sentinel that onStartCommand checks to detect a tag missing from the table.
        int tag_type = -1;
        String act_name = "";
        String act_duration = "";
        String act_starttime = "";
        String act_calories = "";
        String act_distance = "";
        int act_distanceunit = -1;
        int food_id = -1;
        String food_name = "";
        String food_calories = "";
        int food_mealtypeid = -1;
        int food_unitid = -1;
        String food_amount = "";
        String sleep_starttime = "";
        String sleep_duration = "";
        String water_amount = "";
        int water_unit = -1;
        String weight_amount = "";
        int weight_unit = -1;
        // Access Database Helper
        SQLiteDatabase db = new TagDataSQLHelper(this).getWritableDatabase();
        // Create SQL query: SELECT * FROM [table] WHERE [a] = [b]
        Cursor c = db.rawQuery("SELECT * FROM tags WHERE tagname = ?", new String[]{String.valueOf(mTag)});
        // If there is a query result, return tag attributes
        if (c != null) {
            // moveToFirst is false when no row matched, leaving every default in place; when
            // several rows share the name, only the first is read.
            if (c.moveToFirst()) {
                // Columns are read by fixed position, so the TagDataSQLHelper column constants
                // must match the table's column order returned by SELECT *.
                tag_label = c.getString(TagDataSQLHelper.COLUMN_LABEL);
                tag_type = c.getInt(TagDataSQLHelper.COLUMN_TYPE);
                act_name = c.getString(TagDataSQLHelper.COLUMN_ACT_NAME);
                act_duration = c.getString(TagDataSQLHelper.COLUMN_ACT_DURATION);
                act_starttime = c.getString(TagDataSQLHelper.COLUMN_ACT_STARTTIME);
                act_calories = c.getString(TagDataSQLHelper.COLUMN_ACT_CALORIES);
                act_distance = c.getString(TagDataSQLHelper.COLUMN_ACT_DISTANCE);
                act_distanceunit = c.getInt(TagDataSQLHelper.COLUMN_ACT_DISTANCEUNIT);
                food_id = c.getInt(TagDataSQLHelper.COLUMN_FOOD_ID);
                food_name = c.getString(TagDataSQLHelper.COLUMN_FOOD_NAME);
                food_calories = c.getString(TagDataSQLHelper.COLUMN_FOOD_CALORIES);
                food_mealtypeid = c.getInt(TagDataSQLHelper.COLUMN_FOOD_MEALTYPEID);
                food_unitid = c.getInt(TagDataSQLHelper.COLUMN_FOOD_UNITID);
                food_amount = c.getString(TagDataSQLHelper.COLUMN_FOOD_AMOUNT);
                sleep_starttime = c.getString(TagDataSQLHelper.COLUMN_SLEEP_STARTTIME);
                sleep_duration = c.getString(TagDataSQLHelper.COLUMN_SLEEP_DURATION);
                water_amount = c.getString(TagDataSQLHelper.COLUMN_WATER_AMOUNT);
                water_unit = c.getInt(TagDataSQLHelper.COLUMN_WATER_UNIT);
                weight_amount = c.getString(TagDataSQLHelper.COLUMN_WEIGHT_AMOUNT);
                weight_unit = c.getInt(TagDataSQLHelper.COLUMN_WEIGHT_UNIT);
            }
        }
        // Safe to close here because every value was already copied into local variables.
        c.close();
        db.close();

        // Fill List<Object> with tag details.
        ArrayList<Object> mTagDetails = new ArrayList<>();

        // Adding in ascending index order appends each value at its index; for example TAG_TYPE
        // (3) lands at position 3 because positions 0 to 2 are already filled.
        mTagDetails.add(CONTEXT, mContext);
        mTagDetails.add(TAG_NAME, mTag);
        mTagDetails.add(TAG_LABEL, tag_label);
        mTagDetails.add(TAG_TYPE, tag_type);
        mTagDetails.add(ACT_NAME, act_name);
        mTagDetails.add(ACT_DURATION, act_duration);
        mTagDetails.add(ACT_STARTTIME, act_starttime);
        mTagDetails.add(ACT_CALORIES, act_calories);
        mTagDetails.add(ACT_DISTANCE, act_distance);
        mTagDetails.add(ACT_DISTANCEUNIT, act_distanceunit);
        mTagDetails.add(FOOD_ID, food_id);
        mTagDetails.add(FOOD_NAME, food_name);
        mTagDetails.add(FOOD_CALORIES, food_calories);
        mTagDetails.add(FOOD_MEALTYPEID, food_mealtypeid);
        mTagDetails.add(FOOD_UNITID, food_unitid);
        mTagDetails.add(FOOD_AMOUNT, food_amount);
        mTagDetails.add(SLEEP_STARTTIME, sleep_starttime);
        mTagDetails.add(SLEEP_DURATION, sleep_duration);
        mTagDetails.add(WATER_AMOUNT, water_amount);
        mTagDetails.add(WATER_UNIT, water_unit);
        mTagDetails.add(WEIGHT_AMOUNT, weight_amount);
        mTagDetails.add(WEIGHT_UNIT, weight_unit);

        return mTagDetails;
    }

    private void processAction(final ArrayList<Object> tagAction) {
        // The action type id is mapped to a display label through the paired label and value
        // resource arrays, for the toast below.
        String actionLabel = SharedFunctions.
                getLabelForID(mContext, (int) tagAction.get(TAG_TYPE), R.array.action_type_labels, R.array.action_type_values);
        Toast.makeText(getApplicationContext(), "FitTap-Tag scanned!\n\nLogging " + actionLabel
                        + ": " + tagAction.get(TAG_LABEL), Toast.LENGTH_LONG).show();

        // The (int) cast unboxes the Integer stored at TAG_TYPE. The weight check that follows
        // compares text exactly, so only "0" asks for a new weight; "" or "0.0" would go straight
        // to logging.
        if ((int) tagAction.get(TAG_TYPE) == TagDataSQLHelper.TYPE_WEIGHT) {
            // It's a weight entry, test if it is new (i.e. if a valid weight-amount is loaded to the given tag)
            // or if the user needs to enter a new weight-amount first.
            if (tagAction.get(WEIGHT_AMOUNT).equals("0")) {
                // Start EnterWeightActivity to allow entry of new weight.
                Intent mWeightTagIntent = new Intent(mContext, EnterWeightActivity.class);
                mWeightTagIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Passes the tag name and stored unit id so EnterWeightActivity can record the new
                // weight for this tag.
                mWeightTagIntent.putExtra(EnterWeightActivity.EXTRA_TAG_NAME, (String) tagAction.get(TAG_NAME));
                mWeightTagIntent.putExtra(EnterWeightActivity.EXTRA_WEIGHT_UNIT, (Integer) tagAction.get(WEIGHT_UNIT));
                mContext.startActivity(mWeightTagIntent);
            } else {
                // Scanned tag contains weight, so log it.
                UpdateFitBitAsyncTask mTask = new UpdateFitBitAsyncTask();
                // Each scan creates a new task, since an AsyncTask instance can be executed only
                // once.
                mTask.execute(tagAction);
            }
        } else {
            // Any type != 5 (weight) has no special requirements, just log the action.
            UpdateFitBitAsyncTask mTask = new UpdateFitBitAsyncTask();
            mTask.execute(tagAction);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reached after the task's onPostExecute calls stopService.
        Log.i(TAG, "Stopping Service...");
    }
}
