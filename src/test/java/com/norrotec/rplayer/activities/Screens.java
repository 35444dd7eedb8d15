package com.norrotec.rplayer.activities;

import static com.norrotec.rplayer.Ui.await;
import static com.norrotec.rplayer.Ui.row;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Steps shared by the details-area tests. */
public final class Screens {

    private Screens() {
    }

    /** The titles of a grid of item_season rows. */
    public static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    /** Starts the activity of the intent and waits until its content view is shown. */
    public static <T extends Activity> T open(Class<T> type, Intent intent, int contentId) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        await(() -> activity.findViewById(contentId).getVisibility() == View.VISIBLE);
        return activity;
    }
}
