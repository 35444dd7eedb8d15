/*
 * Shows a list of image URLs, passed in the launching intent, as swipeable full-screen pages,
 * opening at the requested position. The back button finishes the activity. The menu button opens
 * a dialog for whichever page is showing, and its save option hands that URL to ImageDownloader,
 * then closes the dialog. The click listeners go through static entry points that forward to
 * private instance methods.
 */
package com.norrotec.rplayer.activities;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.helpers.ImageDownloader;

import java.util.ArrayList;

public class ImageDetailActivity extends AppCompatActivity {

    public static final String EXTRA_IMAGE_URLS = "extra_image_urls";
    public static final String EXTRA_START_POSITION = "extra_start_position";

    private ViewPager2 viewPager;
    private ArrayList<String> imageUrls;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);

        viewPager = findViewById(R.id.image_view_pager);
        ImageView btnBack = findViewById(R.id.img_back);
        ImageView btnMenu = findViewById(R.id.img_menu);

        // This is null when the intent has no such extra, so the code below checks it before using
        // it.
        imageUrls = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
        int startPosition = getIntent().getIntExtra(EXTRA_START_POSITION, 0);

        btnBack.setOnClickListener(v -> onBackClick(this, v));
        btnMenu.setOnClickListener(v -> onMenuClick(this, v));

        // With no URLs the pager gets no adapter, and the menu button then does nothing because
        // the same check runs there.
        if (imageUrls != null && !imageUrls.isEmpty()) {
            FullScreenImageAdapter adapter = new FullScreenImageAdapter(this, imageUrls);
            viewPager.setAdapter(adapter);
            // Passing false jumps straight to the start page with no scroll animation.
            viewPager.setCurrentItem(startPosition, false);
        }
    }

    private void closeScreen(View v) {
        finish();
    }

    private void showMenuForCurrentImage(View v) {
        if (imageUrls != null && !imageUrls.isEmpty()) {
            // Pager positions map directly to list indices because the adapter was built from this
            // same list.
            int currentPosition = viewPager.getCurrentItem();
            String currentUrl = imageUrls.get(currentPosition);
            showMenuBottomSheet(currentUrl);
        }
    }

    private void saveImage(String imageUrl, AlertDialog dialog, View v) {
        if (imageUrl != null && !imageUrl.isEmpty()) {
            ImageDownloader downloadTask = new ImageDownloader(ImageDetailActivity.this);
            downloadTask.execute(imageUrl);
        } else {
            Toast.makeText(this, getString(R.string.toast_no_image_to_save), Toast.LENGTH_SHORT).show();
        }
        // The dialog closes whether or not a download was started.
        dialog.dismiss();
    }

    private void showMenuBottomSheet(String imageUrl) {
        View sheetView = getLayoutInflater().inflate(R.layout.sheet_inmovie_menu, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(sheetView);
        Dialog dialog = builder.create();

        // The URL is captured when the menu opens, so swiping to another page while the dialog is
        // open does not change what gets saved.
        sheetView.findViewById(R.id.linear_p).setOnClickListener(v -> onSaveMenuClick(this, imageUrl, (AlertDialog) dialog, v));

        if (dialog.getWindow() != null) {
            // The transparent window background lets the inflated sheet's own styling show instead
            // of the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    // Entry points invoked by the click listeners.
    public static void onBackClick(ImageDetailActivity activity, View v) {
        activity.closeScreen(v);
    }

    public static void onMenuClick(ImageDetailActivity activity, View v) {
        activity.showMenuForCurrentImage(v);
    }

    public static void onSaveMenuClick(ImageDetailActivity activity, String imageUrl, AlertDialog dialog, View v) {
        activity.saveImage(imageUrl, dialog, v);
    }

}
