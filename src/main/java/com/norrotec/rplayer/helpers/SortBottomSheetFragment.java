/*
 * Shows every SortOrder value as a row in a dialog, puts a checkmark on the order passed in, and
 * on a tap tells the host and closes. newInstance stores the current order in the arguments
 * bundle, onCreate reads it back, and onCreateView builds the adapter from it. The context the
 * fragment attaches to must implement OnSortOptionSelectedListener, because onAttach throws
 * otherwise and the tap handler calls it directly.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.SortOrder;

public class SortBottomSheetFragment extends DialogFragment {

    /**
     * Bundle key for the order passed to newInstance.
     */
    private static final String ARG_CURRENT_SORT_ORDER = "current_sort_order";

    /**
     * The host, set in onAttach before any view is created.
     */
    private OnSortOptionSelectedListener listener;
    /**
     * Stays null when no arguments were set, and then no row shows a checkmark.
     */
    private SortOrder currentSortOrder;

    /**
     * Passing the order through arguments rather than a field lets it survive recreation, because
     * the framework restores a fragment's arguments bundle.
     */
    public static SortBottomSheetFragment newInstance(SortOrder currentSortOrder) {
        SortBottomSheetFragment fragment = new SortBottomSheetFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CURRENT_SORT_ORDER, currentSortOrder);
        fragment.setArguments(args);
        return fragment;
    }

    public interface OnSortOptionSelectedListener {
        void onSortSelected(SortOrder sortOrder);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Failing here exposes a host without the interface when the dialog attaches, not at the
        // first tap.
        if (context instanceof OnSortOptionSelectedListener) {
            listener = (OnSortOptionSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnSortOptionSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it sits in onCreate.
        setStyle(STYLE_NORMAL, R.style.CustomAlertDialogTheme); // AlertDialog temasını kullanıyoruz
        if (getArguments() != null) {
            currentSortOrder = (SortOrder) getArguments().getSerializable(ARG_CURRENT_SORT_ORDER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_sort_actor, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.sort_options_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setFocusable(true);
        // Lets the rows take focus before the list itself, so focus lands on an option.
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // Rows follow the enum's declaration order.
        SortOrder[] sortOptions = SortOrder.values();
        SortOptionsAdapter adapter = new SortOptionsAdapter(
                sortOptions,
                currentSortOrder,
                (sortOrder) -> {
                    listener.onSortSelected(sortOrder);
                    dismiss();            // 💥 seç → çık
                });

        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * Binds one row per entry of the given array and holds the selected order only for the
     * checkmark; taps do not update it.
     */
    public static class SortOptionsAdapter extends RecyclerView.Adapter<SortOptionsAdapter.ViewHolder> {

        private final SortOrder[] sortOptions;
        private final SortOrder currentSortOrder;
        private final OnSortOptionSelectedListener itemListener;

        public SortOptionsAdapter(SortOrder[] options, SortOrder currentOrder, OnSortOptionSelectedListener listener) {
            this.sortOptions = options;
            this.currentSortOrder = currentOrder;
            this.itemListener = listener;
        }

        @NonNull @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_sort_option, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final SortOrder currentOption = sortOptions[position];
            holder.title.setText(holder.itemView.getContext().getString(currentOption.getStringResId()));
            // Enum constants are singletons, so == marks the row whose option matches
            // currentSortOrder.
            holder.checkmark.setVisibility(currentOption == currentSortOrder ? View.VISIBLE : View.GONE);

            // The click listener is set on every bind because holders are recycled and must point
            // at the option they now show.
            holder.itemView.setOnClickListener(v -> handleSortSelected(currentOption, v));
        }

        @Override public int getItemCount() { return sortOptions.length; }

        /**
         * Forwards to the listener given to the constructor; in this fragment that listener also
         * dismisses the dialog.
         */
        private void handleSortSelected(SortOrder selectedOrder, View v) {
            itemListener.onSortSelected(selectedOrder);
        }

        /**
         * Looks up the title and checkmark views once per holder instead of on every bind.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final ImageView checkmark;
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.sort_option_title);
                checkmark = itemView.findViewById(R.id.sort_option_checkmark);
            }
        }
    }
}
