/*
 * Supplies the rows of a timer spinner, each showing a name and a check mark that appears only on
 * the row at selectedIndex. setSelectedIndex only changes the field, so rows already drawn keep
 * their old check mark until getView is called for them again.
 */
package com.altevan.whitenoisednt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altevan.whitenoises.R;

public class TimerSpinnerAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private String[] names;
    /**
     * Any value outside 0 to names.length - 1, such as -1, leaves every row unchecked.
     */
    private int selectedIndex;

    public TimerSpinnerAdapter(Context context, String[] names, int selectedIndex) {

        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.names = names;
        this.selectedIndex = selectedIndex;
    }

    class TimerViewHolder {
        TextView label;
        ImageView check;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    /**
     * getItem returns null and getItemId returns 0 for every row, so callers can only work with
     * positions.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimerViewHolder holder;

        // A recycled row keeps its holder in the view tag, so findViewById runs only when a row is
        // first inflated.
        if (convertView == null) {
            holder = new TimerViewHolder();
            convertView = inflater.inflate(R.layout.spinner_item, null);
            holder.label = (TextView) convertView.findViewById(R.id.txt_timer);
            holder.check = (ImageView) convertView.findViewById(R.id.img_check);
            convertView.setTag(holder);
        } else {
            holder = (TimerViewHolder) convertView.getTag();
        }

        holder.label.setText(names[position]);

        // Visibility is set in both branches because a recycled row may still show the check mark
        // from its previous position.
        if (position == selectedIndex) {
            holder.check.setVisibility(View.VISIBLE);
        } else {
            holder.check.setVisibility(View.GONE);
        }

        return convertView;
    }
}
