/*
 * Adapts a list of strings for a selection dialog, reusing row views where it can and marking with
 * a checkmark each option equal to the selection given at construction; since that selection is
 * fixed, a new choice needs a new adapter.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrotec.rplayer.R;

import java.util.List;

/**
 * Rows of DialogUtils' selection list. The row whose text equals selectedItem shows the
 * checkmark.
 */
public class CustomSelectionAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> options;
    private final String selectedItem;

    public CustomSelectionAdapter(Context context, List<String> options, String selectedItem) {
        this.context = context;
        this.options = options;
        this.selectedItem = selectedItem;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public String getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, as the strings carry no ids of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old text and checkmark state, so both are set below for every
        // position.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.dialog_custom_selection_item, parent, false);
        String option = options.get(position);
        ((TextView) row.findViewById(R.id.item_text)).setText(option);
        ImageView check = row.findViewById(R.id.item_checkmark);
        // INVISIBLE rather than GONE keeps the checkmark's space, so texts line up whether or not
        // a row is chosen; a null selectedItem marks no row.
        check.setVisibility(option.equals(selectedItem) ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
