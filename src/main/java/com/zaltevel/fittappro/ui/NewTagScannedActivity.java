/*
 * Shown for a tag that has not been seen before: it takes the tag name from the "tagname" extra
 * and picks a help image. Tapping the bottom card opens EditTagActivity with the same name so a
 * tag and unit can be chosen, then this screen closes.
 */
package com.zaltevel.fittappro.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zaltevel.fittappro.R;

/**
 * If a tag hasn't been seen before, the user must choose a tag and unit for it
 */
public class NewTagScannedActivity extends AppCompatActivity {
  private static final String TAG = "NewTagScannedActivity";

  private Context mContext;
  public static final String EXTRA_TAGNAME = "tagname";
  private String passedTagName = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = this;

    Intent startUpIntent = getIntent();
    // This must not be null, because contains is called on it below.
    passedTagName = startUpIntent.getStringExtra(EXTRA_TAGNAME);

    setContentView(R.layout.newtagscanned);

    // Tag names containing "5555" show the custom-tag help image instead of the layout's default.
    if (passedTagName.contains("5555")) {
      ImageView ivHelpNewTagScanned = (ImageView) findViewById(R.id.ivHelpNewTagScanned);
      ivHelpNewTagScanned.setImageDrawable(getResources().getDrawable(R.drawable.help_newcustomtagscanned));
    }

    // Card
    RelativeLayout rlBottomContainer = (RelativeLayout) findViewById(R.id.rlNewTagScannedBottomContainer);
    rlBottomContainer.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent mAddTagIntent = new Intent(mContext, EditTagActivity.class);
        // The name is passed on under the same "tagname" key, and finish makes Back from the
        // editor skip this screen.
        mAddTagIntent.putExtra(EXTRA_TAGNAME, passedTagName);
        mContext.startActivity(mAddTagIntent);
        finish();
      }
    });

  }

}
