/*
 * Robolectric tests of tag storage, with a token stored before each test. Tags are set up through
 * the base class's form helpers. They land in the tags table and show in MainActivity's list.
 * Editing in EditTagActivity updates the same row, a click opens the editor for that row, and a
 * confirmed delete from the context menu empties the list and shows the no-tags help image.
 */
package com.zaltevel.fittappro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltevel.fittappro.db.TagDataSQLHelper;
import com.zaltevel.fittappro.ui.EditTagActivity;
import com.zaltevel.fittappro.ui.MainActivity;
import com.zaltevel.fittappro.util.SharedFunctions;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class TagListTest extends AppTestBase {

	@Before
	public void signIn() {
		storeToken("A");
	}

	private void setUpRun() {
		// Builds an activity tag with label Run, duration 30, calories 300, distance 5.5 and the
		// distance-unit spinner at position 1.
		setUpTag("fittap5555000000000000001", "Run", TagDataSQLHelper.TYPE_ACTIVITY, R.id.etActDuration, "30",
				R.id.etActCalories, "300", R.id.etActDistance, "5.5", R.id.spActDistanceUnit, 1);
	}

	@Test
	public void newActivityTagIsStoredAndListed() {
		setUpRun();
		ContentValues row = row("fittap5555000000000000001");
		assertEquals("Run", row.getAsString("label"));
		// TYPE_ACTIVITY is stored as type 1.
		assertEquals(1, (int) row.getAsInteger("type"));
		assertEquals("30", row.getAsString("actduration"));
		assertEquals("300", row.getAsString("actcalories"));
		assertEquals("5.5", row.getAsString("actdistance"));
		// Spinner position 1 is stored as unit 2, one above the position.
		assertEquals(2, (int) row.getAsInteger("actdistanceunit"));

		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		View item = list.getAdapter().getView(0, null, list);
		assertEquals("Run", ((TextView) item.findViewById(R.id.tag_label)).getText().toString());
		// With one row present, the no-tags help image is GONE. After the delete in
		// rowOpensEditorAndDeleteEmptiesList it is VISIBLE again.
		assertEquals(View.GONE, main.findViewById(R.id.ivHelpNoTagsAdded).getVisibility());
	}

	@Test
	public void existingRowIsUpdatedNotDuplicated() {
		setUpRun();
		int rowId = row("fittap5555000000000000001").getAsInteger("_id");
		Activity edit = Robolectric.buildActivity(EditTagActivity.class,
				new Intent(app, EditTagActivity.class).putExtra("rowid", rowId)).setup().get();
		assertEquals("30", ((EditText) edit.findViewById(R.id.etActDuration)).getText().toString());
		// Only the label and distance are changed. An emptied distance is stored as "" rather than
		// null, and duration keeps its loaded 30.
		fillInTag(edit, "Swim", TagDataSQLHelper.TYPE_ACTIVITY, R.id.etActDistance, "");

		ContentValues row = row("fittap5555000000000000001");
		assertEquals("Swim", row.getAsString("label"));
		assertEquals("", row.getAsString("actdistance"));
		assertEquals("30", row.getAsString("actduration"));
		// A single row shows that the edit updated the existing row instead of inserting a second
		// one.
		assertEquals(1, SharedFunctions.getNumberOfRows(app, "tags"));
	}

	@Test
	public void newWeightTagStoresZero() {
		// No amount is typed, so the stored weight amount is "0". Spinner position 1 again becomes
		// unit 2.
		setUpTag("w", "Me", TagDataSQLHelper.TYPE_WEIGHT, R.id.spWeightUnit, 1);
		assertEquals("0", row("w").getAsString("weightamount"));
		assertEquals(2, (int) row("w").getAsInteger("weightunit"));
	}

	@Test
	public void rowOpensEditorAndDeleteEmptiesList() {
		setUpRun();
		final int rowId = row("fittap5555000000000000001").getAsInteger("_id");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) main.findViewById(android.R.id.list);
		final View item = list.getAdapter().getView(0, null, list);
		// The item click passes rowId as its id, and the editor receives it as the "rowid" extra.
		list.performItemClick(item, 0, rowId);
		Intent edit = host.getNextStartedActivity();
		assertEquals(EditTagActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(rowId, edit.getIntExtra("rowid", -1));

		// Supplies the AdapterContextMenuInfo that a long press would attach, carrying the
		// adapter's item id for position 0.
		main.onContextItemSelected(new RoboMenuItem(R.id.delete_tag) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(item, 0, list.getAdapter().getItemId(0));
			}
		});
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Once the last row is deleted the list's adapter is null, as checked next.
		idle();
		assertEquals(0, SharedFunctions.getNumberOfRows(app, "tags"));
		assertNull(list.getAdapter());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ivHelpNoTagsAdded).getVisibility());
	}
}
