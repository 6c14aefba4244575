/*
 * Cursor adapter for the saved-tags list that builds each row itself instead of relying on the
 * from/to column mapping. For each position it moves the cursor to that row, reads the _id, label
 * and type columns, looks up an icon for the type through SharedFunctions, and shows the icon at a
 * fixed size converted from dp to pixels. Rows are recycled through a ViewHolder kept in the
 * view's default tag, while the database row id is stored under the R.id.TAG_ID tag key for later
 * lookup by whoever handles the row. The time_profile view is looked up but not filled in here.
 */
package com.zaltevel.fittappro;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltevel.fittappro.util.SharedFunctions;

public class TagListAdapter extends SimpleCursorAdapter {
	
	private static final String TAG = "TagListAdapter";
	private Cursor dataCursor;
	private LayoutInflater mInflater;
	private Context mContext;
    
	String[] gTimeProfileEntries; 
	String[] gTimeProfileEntryValues; 
	
	/**
	 * The cursor is also kept in dataCursor, because getView reads columns from it directly by
	 * name.
	 */
	public TagListAdapter(Context context, int layout, Cursor dataCursor, String[] from, int[] to) {
        super(context, layout, dataCursor, from, to);
        this.dataCursor = dataCursor;
        mInflater = LayoutInflater.from(context);
        mContext = context;
     }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// Inflation and the three child lookups happen once per row view; recycled views reuse the
		// holder from their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.icon_listitem, null);
			holder = new ViewHolder();
			holder.tag_icon = (ImageView) convertView.findViewById(R.id.tag_icon);
			holder.tag_label = (TextView) convertView.findViewById(R.id.tag_label);
			holder.time_profile = (TextView) convertView.findViewById(R.id.time_profile_label);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The shared cursor is moved before any reads, so every column read below comes from this
		// row.
		dataCursor.moveToPosition(position);
		
		int row_id_index = dataCursor.getColumnIndex("_id");
		int row_id = dataCursor.getInt(row_id_index);

		int tag_index = dataCursor.getColumnIndex("tagname");
		dataCursor.getString(tag_index);

		int tag_label_index = dataCursor.getColumnIndex("label");
		String tag_label = dataCursor.getString(tag_label_index);

		int tag_type_index = dataCursor.getColumnIndex("type");
		int tag_type = dataCursor.getInt(tag_type_index);

		Drawable tag_icon = SharedFunctions.getIconForTagTypeID(mContext, tag_type);
		
		// dp to pixels with +0.5 to round to the nearest pixel: at density 1.5 the icon is
		// 42*1.5+0.5=63.5, cast to 63 px, and the margin is 5*1.5+0.5=8.0, which is 8 px.
		int icon_dips = 42;
		float scale = mContext.getResources().getDisplayMetrics().density;
		int icon_pixels = (int) (icon_dips * scale + 0.5f);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(icon_pixels, icon_pixels);
		int margins_dips = 5;
		int margins_pixels = (int) (margins_dips * scale + 0.5f);
		params.setMargins(margins_pixels, margins_pixels, margins_pixels, margins_pixels);
		
		holder.tag_icon.setImageDrawable(tag_icon);
		holder.tag_icon.setLayoutParams(params);
		holder.tag_label.setText(tag_label);
		
		// A keyed tag leaves the holder in the unkeyed tag slot; the key must be a resource id,
		// which R.id.TAG_ID is.
		convertView.setTag(R.id.TAG_ID, row_id);
		
		return convertView;
	}

    static class ViewHolder {
        ImageView tag_icon;
        TextView tag_label;
        TextView time_profile;
    }
}
