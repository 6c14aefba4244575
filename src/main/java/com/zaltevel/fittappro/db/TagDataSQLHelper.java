/*
 * Creates and upgrades one SQLite table, tags, in the file tags.db. Each row holds a tag name, a
 * label and a type code, plus separate column groups for activity, food, sleep, water and weight
 * entries. The public column-name strings build the create statement here and can be used by
 * callers to address values. The COLUMN_ indices give each column's position, with _ID at 0.
 * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is below
 * DATABASE_VERSION.
 */
package com.zaltevel.fittappro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class TagDataSQLHelper extends SQLiteOpenHelper {
    private static final String TAG ="TagDataSQLHelper";
    
    public static final String TABLE_TAGS = "tags";

    /**
     * Integer codes meant for the type column.
     */
    public static final int TYPE_ACTIVITY = 1;
    public static final int TYPE_FOOD 	  = 2;
    public static final int TYPE_SLEEP 	  = 3;
    public static final int TYPE_WATER 	  = 4;
    public static final int TYPE_WEIGHT	  = 5;
      
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open,
     * so a new column needs both an onCreate entry and an upgrade step.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "tags.db";
    
    public static final String TAGNAME			= "tagname";
    public static final String LABEL 			= "label";
    public static final String TYPE				= "type";
    
    public static final String ACT_NAME			= "actname"; 
    public static final String ACT_DURATION 	= "actduration";
    public static final String ACT_STARTTIME 	= "actstarttime";
    public static final String ACT_CALORIES 	= "actcalories";
    public static final String ACT_DISTANCE 	= "actdistance";
    public static final String ACT_DISTANCEUNIT = "actdistanceunit";
    
    public static final String FOOD_ID 			= "foodid";
    public static final String FOOD_NAME 		= "foodname";
    public static final String FOOD_CALORIES 	= "foodcalories";
    public static final String FOOD_MEALTYPEID	= "foodmealtypeid";
    public static final String FOOD_UNITID		= "foodunitid";
    public static final String FOOD_AMOUNT		= "foodamount";
    
    public static final String SLEEP_STARTTIME 	= "sleepstarttime";
    public static final String SLEEP_DURATION 	= "sleep_duration";        
    public static final String WATER_AMOUNT 	= "wateramount";
    public static final String WATER_UNIT 		= "waterunit";

    public static final String WEIGHT_AMOUNT 	= "weightamount";
    public static final String WEIGHT_UNIT 		= "weightunit";

    /**
     * These positions match a table built by onCreate in its declared order. ALTER TABLE appends
     * columns at the end, so in an upgraded database the order can differ.
     */
    public static final int COLUMN_TAGNAME 			= 1;       
    public static final int COLUMN_LABEL 			= 2;        
    public static final int COLUMN_TYPE 			= 3;        
    
    public static final int COLUMN_ACT_NAME 		= 4;       
    public static final int COLUMN_ACT_DURATION 	= 5;       
    public static final int COLUMN_ACT_STARTTIME	= 6;       
    public static final int COLUMN_ACT_CALORIES		= 7;       
    public static final int COLUMN_ACT_DISTANCE		= 8;       
    public static final int COLUMN_ACT_DISTANCEUNIT	= 9;          
    
    public static final int COLUMN_FOOD_ID			= 10;       
    public static final int COLUMN_FOOD_NAME		= 11;       
    public static final int COLUMN_FOOD_CALORIES	= 12;      
    public static final int COLUMN_FOOD_MEALTYPEID	= 13;       
    public static final int COLUMN_FOOD_UNITID		= 14;       
    public static final int COLUMN_FOOD_AMOUNT		= 15;          
    
    public static final int COLUMN_SLEEP_STARTTIME 	= 16;       
    public static final int COLUMN_SLEEP_DURATION 	= 17;     
    
    public static final int COLUMN_WATER_AMOUNT 	= 18;      
    public static final int COLUMN_WATER_UNIT 		= 19;    

    public static final int COLUMN_WEIGHT_AMOUNT 	= 20;      
    public static final int COLUMN_WEIGHT_UNIT 		= 21;    

    
    /**
     * Nothing is opened here: SQLiteOpenHelper creates the file and runs onCreate or onUpgrade
     * only when a readable or writable database is first requested.
     */
    public TagDataSQLHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);        
    }
        
	@Override
	public void onCreate(SQLiteDatabase db) {
		// "string" is not a SQLite type name, so those columns get NUMERIC affinity; text such as
		// "007" stored there reads back as the number 7.
		String sql = "create table " + TABLE_TAGS + "( " +
	            BaseColumns._ID + " integer primary key autoincrement, " +	            
	            TAGNAME + " string, " +
	            LABEL + " string, " +
	            TYPE + " integer, " +	            	            
	            
	            ACT_NAME + " string, " +    
	            ACT_DURATION + " string, " +
	            ACT_STARTTIME + " string, " +
	            ACT_CALORIES + " string, " +
	            ACT_DISTANCE + " string, " +
	            ACT_DISTANCEUNIT + " integer, " +	      
	            
	            FOOD_ID + " integer, " +
	            FOOD_NAME + " string, " +
	            FOOD_CALORIES + " string, " +
	            FOOD_MEALTYPEID + " integer, " +
	            FOOD_UNITID + " integer, " +
	            FOOD_AMOUNT + " string, " +	                    
	            
	            SLEEP_STARTTIME + " string, " +
	            SLEEP_DURATION + " string, " +   
	            
	            WATER_AMOUNT + " string, " +	     
	            WATER_UNIT + " integer, " +	
	            
	            WEIGHT_AMOUNT + " string, " +	     
	            WEIGHT_UNIT + " integer" +
	            
	    ");";
		Log.i(TAG, "onCreate: " + sql);
		// SQLiteOpenHelper runs onCreate inside a transaction, so a failing statement leaves no
		// half-made table.
		db.execSQL(sql);		
	}
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	if(oldVersion < newVersion) {
    		// sql holds the last statement to run after the branches; if no branch sets it, it
    		// stays null and the check below skips it.
    		String sql = null;
            // Each step runs on its own, so that an older database takes every later step too.
            if(oldVersion == 1)
            	db.execSQL("alter table " + TABLE_TAGS + " add note text;");
            if(oldVersion == 2)
            	sql = "";
            // From version 1, the note step runs first and this one after it, so the table gains
            // note, weightamount and weightunit in that order.
            if (oldVersion <= 3) {
            	// SQLite adds only one column per ALTER TABLE statement
            	db.execSQL("alter table " + TABLE_TAGS + " add " + WEIGHT_AMOUNT + " string;");
            	sql = "alter table " + TABLE_TAGS + " add " + 
        	            WEIGHT_UNIT + " integer;";
            }
            Log.i(TAG, "onUpgrade: " + sql);
            if (sql != null) db.execSQL(sql);
        }
        	
    }	
}
