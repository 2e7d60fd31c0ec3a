/*
 * Feeds a grid with one cell per label, showing the label text and the icon at the same index.
 * Each cell is inflated once and its views are cached in a holder stored as the view's tag, so a
 * recycled cell only gets new text and a new image.
 */
package com.zallelin.laundrytracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DashboardGridAdapter extends BaseAdapter {

    /**
     * labels and icons are parallel arrays: getView indexes icons with the same position as
     * labels, so icons must be at least as long as labels.
     */
    String[] labels;
    int[] icons;
    Context context;
    private static LayoutInflater inflater = null;

    public class GridItemHolder {
        TextView label;
        ImageView icon;
    }

    public DashboardGridAdapter(android.support.v4.app.FragmentActivity mainActivity, String[] labels, int[] icons) {

        AppUtils.Logger.traceEnter();

        this.labels = labels;
        this.context = mainActivity;
        this.icons = icons;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        AppUtils.Logger.debug("count = " + labels.length);

        // The label array alone sets the number of cells.
        return labels.length;
    }

    @Override
    public Object getItem(int position) {

        AppUtils.Logger.traceEnter();
        return position;
    }

    @Override
    public long getItemId(int position) {

        AppUtils.Logger.traceEnter();
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AppUtils.Logger.debug("Position = " + position);

        GridItemHolder holder;

        // A null convertView means no recycled cell is available, so a new one is inflated and its
        // holder attached; otherwise the holder saved in the tag is reused.
        if (convertView == null) {

            holder = new GridItemHolder();
            convertView = inflater.inflate(R.layout.dashboard_grid_item, null);
            holder.label = (TextView) convertView.findViewById(R.id.textView1);
            holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);

            convertView.setTag(holder);

        } else {
            holder = (GridItemHolder) convertView.getTag();
        }

        holder.label.setText(labels[position]);
        holder.icon.setImageResource(icons[position]);

        return convertView;
    }
}
