/*
 * Asks for a body-weight amount for one tag. The tag name and a unit id arrive as intent extras,
 * and the unit label is looked up from the weight-unit string arrays. Tapping the bottom card
 * cleans the typed text and saves it as weightamount on every tags row with that tag name. It then
 * starts UpdateFitBitService for the tag and closes.
 */
package com.zaltevel.fittappro.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltevel.fittappro.R;
import com.zaltevel.fittappro.UpdateFitBitService;
import com.zaltevel.fittappro.db.TagDataSQLHelper;
import com.zaltevel.fittappro.util.SharedFunctions;

/**
 * Allows the user to enter their bodyweight
 */

public class EnterWeightActivity extends AppCompatActivity {
  private static final String TAG = "EnterWeightActivity";

  private Context mContext;
  public String tagName = "";

  public static final String EXTRA_TAG_NAME = "tag_name";
  public static final String EXTRA_WEIGHT_UNIT = "weight_unit";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = this;
    setContentView(R.layout.enter_weight);

    Intent startUpIntent = getIntent();
    tagName = startUpIntent.getStringExtra(EXTRA_TAG_NAME);
    // When the launcher gives no unit extra, unit id 1 is used.
    int weight_unit_id = startUpIntent.getIntExtra(EXTRA_WEIGHT_UNIT, 1);
    // Turns the numeric unit id into its display label, using the label and value arrays as a
    // pair.
    String strWeightUnit = SharedFunctions.getLabelForID(mContext, weight_unit_id, R.array.weight_unit_labels, R.array.weight_unit_values);

    TextView tvWeightUnit = (TextView) findViewById(R.id.tvWeightUnit);
    tvWeightUnit.setText(strWeightUnit);

    // Card
    RelativeLayout rlBottomContainer = (RelativeLayout) findViewById(R.id.rlEnterWeightBottomContainer);
    rlBottomContainer.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        EditText etWeightAmount = (EditText) findViewById(R.id.etWeightAmount);
        Editable weight_amount = etWeightAmount.getText();
        String strWeightAmount = String.valueOf(weight_amount);
        // The cleaned text is stored as given; no parsing to a number happens here.
        strWeightAmount = SharedFunctions.cleanStringForConversion(strWeightAmount);

        TagDataSQLHelper tagData = new TagDataSQLHelper(mContext);
        SQLiteDatabase db = tagData.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("weightamount", strWeightAmount);

        // Updates every row whose tagname matches. A missing tag-name extra is bound as the text
        // "null".
        db.update("tags", values, "tagname = ?", new String[] { String.valueOf(tagName) });
        db.close();

        Log.i(TAG, "Weight reset to 0");

        // The update and close above finish before the service is started, so the service is
        // started after the new amount is written.
        Intent svc = new Intent(mContext, UpdateFitBitService.class);
        svc.putExtra(UpdateFitBitService.INTENT_EXTRA_TAG, tagName);
        startService(svc);

        finish();
      }
    });

  }
}
