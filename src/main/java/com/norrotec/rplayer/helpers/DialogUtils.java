/*
 * Shows a themed single-choice dialog. A custom layout is inflated with a title and a list backed
 * by CustomSelectionAdapter. Tapping a row reports its position and text to the caller's listener,
 * and then the dialog closes. The array overload only turns its options into strings and hands
 * them to the list overload.
 */
package com.norrotec.rplayer.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrotec.rplayer.R;

import java.util.ArrayList;
import java.util.List;

public class DialogUtils {
    public interface OnItemSelectedListener {
        void onItemSelected(int position, String item);
    }

    /**
     * The dialog is created before the click listener is set so that the lambda can capture it and
     * dismiss it. The listener is called first and the dismissal follows. selectedItem is used
     * only by the adapter.
     */
    public static void showCustomSelectionDialog(Context context, String title, List<String> options, String selectedItem, OnItemSelectedListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialogTheme);

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_custom_selection, null);
        builder.setView(dialogView);

        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        dialogTitle.setText(title);

        ListView listView = dialogView.findViewById(R.id.dialog_listview);
        CustomSelectionAdapter adapter = new CustomSelectionAdapter(context, options, selectedItem);
        listView.setAdapter(adapter);

        final AlertDialog dialog = builder.create();

        listView.setOnItemClickListener((parent, view, position, id) -> {
            listener.onItemSelected(position, options.get(position));
            dialog.dismiss();
        });

        dialog.show();
    }
    public static void showCustomSelectionDialog(Context context, String title, CharSequence[] options, String selectedItem, OnItemSelectedListener listener) {
        List<String> optionList = new ArrayList<>();
        for (CharSequence option : options) {
            optionList.add(option.toString());
        }
        showCustomSelectionDialog(context, title, optionList, selectedItem, listener);
    }
}
