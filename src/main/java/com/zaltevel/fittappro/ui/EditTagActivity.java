/*
 * Edits one row of the tags table. The "rowid" extra picks an existing row, and its absence (-1)
 * means a new row for the "tagname" extra. Every spinner is filled from a labels array. The type
 * spinner shows only the field group for its position. For an existing row, showRow copies the
 * stored values into the views. Save runs saveTag, which writes the chosen type's fields by insert
 * or update and then finishes. Type and meal type are stored through parallel int value arrays,
 * and units are stored as spinner position plus one.
 */
package com.zaltevel.fittappro.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.zaltevel.fittappro.R;
import com.zaltevel.fittappro.db.TagDataSQLHelper;

/**
 * Sets up a new tag (extra "tagname") or edits a stored one (extra "rowid"): its label, type and
 * the fields that UpdateFitBitAsyncTask sends for that type.
 */
public class EditTagActivity extends AppCompatActivity {
  /**
   * The _ID of a row in TagDataSQLHelper.TABLE_TAGS.
   */
  public static final String EXTRA_ROWID = "rowid";

  private int rowId;
  private String tagName;
  /**
   * Indexed by the type spinner's position, so it must follow the order of action_type_labels.
   */
  private View[] typeFields;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.edit_tag);

    // -1 is the sentinel for "new tag", and both showRow and saveTag branch on it.
    rowId = getIntent().getIntExtra(EXTRA_ROWID, -1);
    // Null when editing. It is read only on insert, because an update keeps the stored tag name.
    tagName = getIntent().getStringExtra(NewTagScannedActivity.EXTRA_TAGNAME);

    // In the order of action_type_values.
    typeFields = new View[] { findViewById(R.id.llActivity), findViewById(R.id.llFood),
      findViewById(R.id.llSleep), findViewById(R.id.llWater), findViewById(R.id.llWeight) };

    // Selecting position p shows typeFields[p] and hides the other four. For example, position 2
    // leaves only llSleep visible.
    setUpSpinner(R.id.spType, R.array.action_type_labels).setOnItemSelectedListener(
      new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          for (int i = 0; i < typeFields.length; i++) {
            typeFields[i].setVisibility(i == position ? View.VISIBLE : View.GONE);
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
      });
    setUpSpinner(R.id.spActDistanceUnit, R.array.distance_unit_labels);
    setUpSpinner(R.id.spFoodMealType, R.array.meal_type_labels);
    setUpSpinner(R.id.spFoodUnit, R.array.food_unit_labels);
    setUpSpinner(R.id.spWaterUnit, R.array.water_unit_labels);
    setUpSpinner(R.id.spWeightUnit, R.array.weight_unit_labels);

    // Runs after every spinner has its adapter, so that the setSelection calls in showRow have
    // items to select.
    if (rowId != -1) {
      showRow();
    }

    findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveTag();
      }
    });
  }

  /**
   * Returns the spinner so that a listener can be chained onto it.
   */
  private Spinner setUpSpinner(int spinnerId, int labelsArray) {
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, labelsArray,
      android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    Spinner spinner = (Spinner) findViewById(spinnerId);
    spinner.setAdapter(adapter);
    return spinner;
  }

  private void showRow() {
    // Passing null as the columns reads every column, so the COLUMN_* constants are column indexes
    // into this cursor.
    SQLiteDatabase db = new TagDataSQLHelper(this).getReadableDatabase();
    Cursor c = db.query(TagDataSQLHelper.TABLE_TAGS, null, BaseColumns._ID + " = ?",
      new String[] { String.valueOf(rowId) }, null, null, null);
    // With no row for rowId, the form keeps its defaults.
    if (c.moveToFirst()) {
      setText(R.id.etLabel, c, TagDataSQLHelper.COLUMN_LABEL);
      // The stored type is a value, not a position, so it is mapped back through
      // action_type_values.
      setValue(R.id.spType, R.array.action_type_values, c.getInt(TagDataSQLHelper.COLUMN_TYPE));
      setText(R.id.etActDuration, c, TagDataSQLHelper.COLUMN_ACT_DURATION);
      setText(R.id.etActCalories, c, TagDataSQLHelper.COLUMN_ACT_CALORIES);
      setText(R.id.etActDistance, c, TagDataSQLHelper.COLUMN_ACT_DISTANCE);
      setUnit(R.id.spActDistanceUnit, c.getInt(TagDataSQLHelper.COLUMN_ACT_DISTANCEUNIT));
      setText(R.id.etFoodName, c, TagDataSQLHelper.COLUMN_FOOD_NAME);
      setText(R.id.etFoodCalories, c, TagDataSQLHelper.COLUMN_FOOD_CALORIES);
      setValue(R.id.spFoodMealType, R.array.meal_type_values, c.getInt(TagDataSQLHelper.COLUMN_FOOD_MEALTYPEID));
      setUnit(R.id.spFoodUnit, c.getInt(TagDataSQLHelper.COLUMN_FOOD_UNITID));
      setText(R.id.etFoodAmount, c, TagDataSQLHelper.COLUMN_FOOD_AMOUNT);
      setText(R.id.etSleepDuration, c, TagDataSQLHelper.COLUMN_SLEEP_DURATION);
      setText(R.id.etWaterAmount, c, TagDataSQLHelper.COLUMN_WATER_AMOUNT);
      setUnit(R.id.spWaterUnit, c.getInt(TagDataSQLHelper.COLUMN_WATER_UNIT));
      // Only the weight unit is restored; the amount is not shown here.
      setUnit(R.id.spWeightUnit, c.getInt(TagDataSQLHelper.COLUMN_WEIGHT_UNIT));
    }
    // The cursor is closed before its database.
    c.close();
    db.close();
  }

  private void setText(int editTextId, Cursor c, int column) {
    ((EditText) findViewById(editTextId)).setText(c.getString(column));
  }

  /** Selects the item whose value is the stored one; a value that isn't listed leaves the first. */
  private void setValue(int spinnerId, int valuesArray, int value) {
    // Every match calls setSelection, so if a value appears twice, the last index wins.
    int[] values = getResources().getIntArray(valuesArray);
    for (int i = 0; i < values.length; i++) {
      if (values[i] == value) ((Spinner) findViewById(spinnerId)).setSelection(i);
    }
  }

  /** Unit ids count from 1, as SharedFunctions.getConstForUnitID reads them. */
  private void setUnit(int spinnerId, int unitId) {
    // Ids below 1 leave the default item. For example, unit id 3 selects position 2.
    if (unitId > 0) ((Spinner) findViewById(spinnerId)).setSelection(unitId - 1);
  }

  private String text(int editTextId) {
    return ((EditText) findViewById(editTextId)).getText().toString();
  }

  private int value(int spinnerId, int valuesArray) {
    // Maps the selected position through the values array. This needs the labels array and the
    // values array to have the same length and order.
    return getResources().getIntArray(valuesArray)[((Spinner) findViewById(spinnerId)).getSelectedItemPosition()];
  }

  private int unit(int spinnerId) {
    // The inverse of setUnit: position 0 stores unit id 1. LoggingTest relies on position 1
    // storing 2, which becomes "Mile".
    return ((Spinner) findViewById(spinnerId)).getSelectedItemPosition() + 1;
  }

  /**
   * Only the chosen type's columns are written. On update, the other types' columns keep their old
   * values.
   */
  private void saveTag() {
    int type = value(R.id.spType, R.array.action_type_values);
    ContentValues values = new ContentValues();
    values.put(TagDataSQLHelper.LABEL, text(R.id.etLabel));
    values.put(TagDataSQLHelper.TYPE, type);
    // A type matching no case stores only the label and the type.
    switch (type) {
      case TagDataSQLHelper.TYPE_ACTIVITY:
        values.put(TagDataSQLHelper.ACT_DURATION, text(R.id.etActDuration));
        values.put(TagDataSQLHelper.ACT_CALORIES, text(R.id.etActCalories));
        values.put(TagDataSQLHelper.ACT_DISTANCE, text(R.id.etActDistance));
        values.put(TagDataSQLHelper.ACT_DISTANCEUNIT, unit(R.id.spActDistanceUnit));
        break;
      case TagDataSQLHelper.TYPE_FOOD:
        values.put(TagDataSQLHelper.FOOD_NAME, text(R.id.etFoodName));
        values.put(TagDataSQLHelper.FOOD_CALORIES, text(R.id.etFoodCalories));
        values.put(TagDataSQLHelper.FOOD_MEALTYPEID, value(R.id.spFoodMealType, R.array.meal_type_values));
        values.put(TagDataSQLHelper.FOOD_UNITID, unit(R.id.spFoodUnit));
        values.put(TagDataSQLHelper.FOOD_AMOUNT, text(R.id.etFoodAmount));
        break;
      case TagDataSQLHelper.TYPE_SLEEP:
        values.put(TagDataSQLHelper.SLEEP_DURATION, text(R.id.etSleepDuration));
        break;
      case TagDataSQLHelper.TYPE_WATER:
        values.put(TagDataSQLHelper.WATER_AMOUNT, text(R.id.etWaterAmount));
        values.put(TagDataSQLHelper.WATER_UNIT, unit(R.id.spWaterUnit));
        break;
      case TagDataSQLHelper.TYPE_WEIGHT:
        // "0" makes the tag's next scan ask for the weight in EnterWeightActivity.
        values.put(TagDataSQLHelper.WEIGHT_AMOUNT, "0");
        values.put(TagDataSQLHelper.WEIGHT_UNIT, unit(R.id.spWeightUnit));
        break;
    }

    SQLiteDatabase db = new TagDataSQLHelper(this).getWritableDatabase();
    // A new row also gets the scanned tag name. An update matches by _ID and leaves tagname
    // untouched.
    if (rowId == -1) {
      values.put(TagDataSQLHelper.TAGNAME, tagName);
      db.insert(TagDataSQLHelper.TABLE_TAGS, null, values);
    } else {
      db.update(TagDataSQLHelper.TABLE_TAGS, values, BaseColumns._ID + " = ?",
        new String[] { String.valueOf(rowId) });
    }
    db.close();
    // Returns to the screen that opened the editor.
    finish();
  }
}
