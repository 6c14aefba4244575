package com.zaltevel.fittappro.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;

import com.zaltevel.fittappro.R;
import com.zaltevel.fittappro.db.TagDataSQLHelper;

import java.util.Locale;

/**
 * Helpers shared by the screens, the service and the task.
 */
public class SharedFunctions {

	public static long getNumberOfRows(Context context, String table) {
		TagDataSQLHelper tagData = new TagDataSQLHelper(context);
		try {
			return DatabaseUtils.queryNumEntries(tagData.getReadableDatabase(), table);
		} finally {
			tagData.close();
		}
	}

	/**
	 * The label at the index where valuesArray holds id, or "" when it holds no such id.
	 */
	public static String getLabelForID(Context context, int id, int labelsArray, int valuesArray) {
		Resources res = context.getResources();
		int[] values = res.getIntArray(valuesArray);
		for (int i = 0; i < values.length; i++) {
			if (values[i] == id) return res.getStringArray(labelsArray)[i];
		}
		return "";
	}

	/**
	 * Unit ids count from 1: id n is item n of the unit's labels and constants arrays.
	 */
	public static String getConstForUnitID(Context context, int unitId, int constantsArray) {
		return context.getResources().getStringArray(constantsArray)[unitId - 1];
	}

	public static Drawable getIconForTagTypeID(Context context, int type) {
		// In the order of TagDataSQLHelper.TYPE_*, which count from 1.
		int[] icons = { R.drawable.ic_type_activity, R.drawable.ic_type_food, R.drawable.ic_type_sleep,
				R.drawable.ic_type_water, R.drawable.ic_type_weight };
		return context.getResources().getDrawable(icons[type - 1]);
	}

	/**
	 * Makes typed number text readable by Float.parseFloat: no surrounding spaces, a decimal point.
	 */
	public static String cleanStringForConversion(String text) {
		return text.trim().replace(',', '.');
	}

	public static String getCurrentLocaleString() {
		return Locale.getDefault().toString();
	}
}
