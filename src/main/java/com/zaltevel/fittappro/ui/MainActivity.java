/*
 * Lists saved tags from the SQLite tags table and refreshes the list on create, on resume and
 * after each delete. When the table is empty, a help image is shown instead of the list. Taps and
 * the Edit context item open EditTagActivity with a "rowid" extra, and Delete asks for
 * confirmation first. The floating button opens AddTagActivity and the options menu opens purchase
 * or settings. On create, a missing accessTokenExists flag sends the user to
 * RequestAuthorizationActivity.
 */
package com.zaltevel.fittappro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zaltevel.fittappro.R;
import com.zaltevel.fittappro.TagListAdapter;
import com.zaltevel.fittappro.db.TagDataSQLHelper;
import com.zaltevel.fittappro.ui.payment.ChooseItemsActivity;
import com.zaltevel.fittappro.util.SharedFunctions;

/**
 * Main app view of tag list
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
  private static final String TAG = "MainActivity";
  /**
   * Item ids for menu items added in code; onOptionsItemSelected switches on them.
   */
  private static final int MENU_BUY = 0;
  private static final int MENU_SETTINGS = 1;

  private Context mContext = this;
  /**
   * Shared by the list query and the delete handler. The delete handler replaces it with a new
   * helper.
   */
  TagDataSQLHelper tagData;
  /**
   * The cursor behind the current adapter; it is closed before each requery and in onDestroy.
   */
  Cursor databaseCursor;
  private ListView mListView;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(Menu.NONE, MENU_BUY, Menu.NONE, getText(R.string.main_ab_menu_buy)).setIcon(R.drawable.ic_ab_buy)
      .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, getText(R.string.main_ab_menu_settings)).setIcon(R.drawable.ic_ab_settings)
      .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case MENU_BUY:
        showBuyTagActivity();
        break;
      case MENU_SETTINGS:
        showSettings();
        break;
      default:
        handled = false;
        break;
    }
    return handled;
  }

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);

    tagData = new TagDataSQLHelper(this);

    // onResume also calls this, so on first start the list is built twice.
    populateListView();

    // A long press on a row opens context_menu_main.
    registerForContextMenu(getListView());

    this.getListView().setOnItemClickListener(this);

    FloatingActionButton myFab = (FloatingActionButton) findViewById(R.id.fabAdd);
    myFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(mContext, AddTagActivity.class));
      }
    });
    // The result is ignored here. Without a saved token, the authorization screen is started on
    // top of this one.
    checkForSavedCredentials();
  }

  private void populateListView() {
    // The old cursor is released from activity management before it is closed, so the activity
    // does not later requery or close a cursor that is already closed.
    if (databaseCursor != null) {
      stopManagingCursor(databaseCursor);
      databaseCursor.close();
    }
    // With zero rows, the help image is shown and the adapter is cleared instead of binding an
    // empty cursor.
    if (SharedFunctions.getNumberOfRows(mContext, "tags") > 0) {
      databaseCursor = tagData.getWritableDatabase().rawQuery("SELECT * FROM tags", null);
      startManagingCursor(databaseCursor);

      // Binds the label and tagname columns to the two text views of each row layout.
      TagListAdapter databaseListAdapter = new TagListAdapter(
        this,
        R.layout.icon_listitem,
        databaseCursor,
        new String[] {
          "label",
          "tagname"
        },
        new int[] {
          R.id.tag_label,
          R.id.time_profile_label
        }
      );

      databaseListAdapter.notifyDataSetChanged();

      setListAdapter(databaseListAdapter);

      ImageView mHelpAddTags = (ImageView) findViewById(R.id.ivHelpNoTagsAdded);
      mHelpAddTags.setVisibility(View.GONE);
    } else {
      ImageView mHelpAddTags = (ImageView) findViewById(R.id.ivHelpNoTagsAdded);
      mHelpAddTags.setVisibility(View.VISIBLE);
      setListAdapter(null);
    }
  }

  private boolean checkForSavedCredentials() {
    boolean haveToken;
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    // This flag is set by AccessTokenReceiverActivity after a successful sign-in.
    haveToken = sharedPreferences.getBoolean("accessTokenExists", false);

    if (!haveToken) {
      Intent showAuthActivity = new Intent(this, RequestAuthorizationActivity.class);
      startActivity(showAuthActivity);
      return false;
    } else {
      return true;
    }
  }


  public void onItemClick(AdapterView parent, View v, int pos, long id) {
    Intent mEditTagIntent = new Intent(mContext, EditTagActivity.class);
    // The row id is read from the clicked view's tag under R.id.TAG_ID, not from the id argument.
    mEditTagIntent.putExtra("rowid", ((Integer) v.getTag(R.id.TAG_ID)));
    mContext.startActivity(mEditTagIntent);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.context_menu_main, menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem aItem) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)aItem.getMenuInfo();
    // The adapter's long row id is narrowed to int. An id of -1 is left to the default handler.
    final int id = (int)info.id;
    if (id == -1) {
      return super.onContextItemSelected(aItem);
    }
    switch (aItem.getItemId()) {
      case R.id.edit_tag:
        Intent mEditTagIntent = new Intent(mContext, EditTagActivity.class);
        mEditTagIntent.putExtra("rowid", id);
        mContext.startActivity(mEditTagIntent);
        return true;
      case R.id.delete_tag:
        new AlertDialog.Builder(mContext)
          .setTitle(getString(R.string.context_menu_delete_tag))
          .setMessage(getString(R.string.context_menu_delete_tag_confirm))
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Closes the current helper and opens a new one for the delete. tagData keeps the
              // new helper for later queries.
              tagData.close();
              tagData = new TagDataSQLHelper(mContext);
              SQLiteDatabase db = tagData.getWritableDatabase();
              // The id is a plain int, so the clause reads, for example, "_id = 7".
              db.delete("tags", "_id = " + id, null);
              // Requerying closes the old cursor and shows the help image if this was the last
              // row.
              populateListView();
            }
          })
          .setNegativeButton(android.R.string.cancel, null).show();
        return true;
    }
    return super.onContextItemSelected(aItem);
  }

  @Override
  protected void onResume() {
    super.onResume();
    populateListView();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (databaseCursor != null) {
      databaseCursor.close();
    }

    // Gets the helper's database handle only to close it when the activity is torn down.
    SQLiteDatabase db = tagData.getWritableDatabase();
    db.close();
  }

  private void showSettings() {
    startActivity(new Intent(MainActivity.this, PreferencesActivity.class));
  }

  private void showBuyTagActivity() {
    Intent myIntent = new Intent(this, ChooseItemsActivity.class);
    startActivity(myIntent);
  }


  /**
   * This method and the two below give ListActivity-style helpers over the layout's
   * android.R.id.list view; the view lookup is done once and cached.
   */
  protected ListView getListView() {
    if (mListView == null) {
      mListView = (ListView) findViewById(android.R.id.list);
    }
    return mListView;
  }

  protected void setListAdapter(ListAdapter adapter) {
    getListView().setAdapter(adapter);

  }
  protected ListAdapter getListAdapter() {
    ListAdapter adapter = getListView().getAdapter();
    // A ListView wraps its adapter in HeaderViewListAdapter when headers or footers are added, so
    // the wrapped adapter is returned instead.
    if (adapter instanceof HeaderViewListAdapter) {
      return ((HeaderViewListAdapter)adapter).getWrappedAdapter();
    } else {
      return adapter;
    }
  }

}
