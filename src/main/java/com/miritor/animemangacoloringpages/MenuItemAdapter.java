/*
 * Binds a fixed String array to rows of a caller-supplied layout. Each string is shown in a
 * TextView, and the divider view is hidden on the last row. Recycled rows carry their views in a
 * ViewHolder tag, so findViewById runs once per inflated row.
 */
package com.miritor.animemangacoloringpages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class MenuItemAdapter extends ArrayAdapter<String> {
    private String[] items;
    private Context context;
    private int layoutResId;

    public MenuItemAdapter(Context context, int layoutResId, String[] items) {
        super(context, layoutResId, items);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layoutResId, parent, false);
            viewHolder = new ViewHolder();
            // The layout passed in must contain adp_oml_tv_item and adp_oml_bar, or these fields
            // stay null.
            viewHolder.label = convertView.findViewById(R.id.adp_oml_tv_item);
            viewHolder.divider = convertView.findViewById(R.id.adp_oml_bar);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.label.setText(items[position]);
        // Visibility is set both ways because a recycled row may have been the last one. With four
        // items, only position 3 hides its divider, and INVISIBLE still keeps its space.
        if (items.length - 1 == position) {
            viewHolder.divider.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView label;
        View divider;
    }
}
