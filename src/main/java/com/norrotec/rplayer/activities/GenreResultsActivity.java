/*
 * Shows one genre's results as two swipeable tabs under a header with the genre name and a back
 * arrow that closes the screen. The genre id and name come from the launching intent. The id goes
 * to GenreTabsAdapter, which builds one page per tab, and TabLayoutMediator labels each tab from
 * tabTitles by position.
 */
package com.norrotec.rplayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.norrotec.rplayer.R;

public class GenreResultsActivity extends AppCompatActivity {

    private String[] tabTitles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_genre_results);

        // Define tab titles
        tabTitles = new String[]{getString(R.string.movies), getString(R.string.tv_shows)};

        // --- Get Intent Data ---
        Intent intent = getIntent();
        // A missing extra yields -1, which is still passed on to the tabs.
        int genreId = intent.getIntExtra("genreId", -1);
        String genreName = intent.getStringExtra("genreName");

        // --- Find Views ---
        TabLayout tabLayout = findViewById(R.id.tab_layout_genre);
        ViewPager2 viewPager = findViewById(R.id.view_pager_genre);
        TextView txtTitle = findViewById(R.id.txt_title);
        ImageView backArrow = findViewById(R.id.img_back);

        // --- Set Title ---
        txtTitle.setText(genreName);

        // --- Set Click Listener ---
        backArrow.setOnClickListener(view -> {
            finish();
        });

        // --- Setup ViewPager2 ---
        GenreTabsAdapter adapter = new GenreTabsAdapter(this, genreId);
        viewPager.setAdapter(adapter);

        // --- Link TabLayout and ViewPager2 ---
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            // tabTitles must follow GenreTabsAdapter's page order: movies at 0, TV shows at 1.
            tab.setText(tabTitles[position]);
        }).attach();
    }
}
