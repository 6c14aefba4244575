/*
 * Grid adapter showing three kit thumbnails for the item chooser. Positions map directly onto
 * mThumbIds, and a cell is highlighted when its position equals the static
 * ChooseItemsActivity.currentItemSelected. Because the highlight is applied only inside getView,
 * changing the selection shows up only when cells are rebuilt. Cells are recycled through a
 * ViewHolder stored in each view's tag.
 */
package com.zaltevel.fittappro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltevel.fittappro.ui.payment.ChooseItemsActivity;

public class GVItemsAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	
	/**
	 * Array order defines the grid positions, and its length is the item count returned by
	 * getCount.
	 */
	private Integer[] mThumbIds = {
			R.drawable.item_starterkit,
			R.drawable.item_basickit,
			R.drawable.item_largekit,
	};
	
	public GVItemsAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

    public int getCount() { return mThumbIds.length; }

    public Object getItem(int position) { return null; }

    public long getItemId(int position) { return 0; }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new cell is inflated only when no recycled view is offered; the holder caches the
        // child lookups so they run once per cell.
        if (convertView == null) {
        	convertView = mInflater.inflate(R.layout.choose_items_item, null);
            holder = new ViewHolder();
            holder.item_layout = (FrameLayout) convertView.findViewById(R.id.flItemLayout);
            holder.item_image = (ImageView) convertView.findViewById(R.id.ivItemImage);
            holder.item_label = (TextView) convertView.findViewById(R.id.tvItemLabel);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set the background, because a recycled cell may still carry the highlight
        // from the position it showed before.
        if (ChooseItemsActivity.currentItemSelected == position) {
        	Drawable item_selected = mContext.getResources().getDrawable(R.drawable.choose_items_item_selected);
        	holder.item_layout.setBackgroundDrawable(item_selected);
        }
        else {
        	holder.item_layout.setBackgroundDrawable(null);
        }
        
        holder.item_image.setImageResource(mThumbIds[position]);
        holder.item_label.setText("Test");

        
        return convertView;
    }
    
    static class ViewHolder {
        FrameLayout item_layout;
    	ImageView item_image;
        TextView item_label;
    }

}
