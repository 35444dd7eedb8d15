/*
 * Shows an about screen for the app. onCreate inflates the layout, looks up its views, attaches
 * click handlers and then fills in the installed version name. The back icon closes the screen,
 * two rows open fixed web addresses through view intents, and the share row sends a plain-text
 * message. The view lookup must run first, because both the listener setup and the version setup
 * use the fields it fills.
 */
package com.norrotec.rplayer.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norrotec.rplayer.R;

public class AboutActivity extends AppCompatActivity {
    
    // ===== UI Components =====
    private ImageView imageview_back;
    private LinearLayout website, telegram;
    private TextView textview_version;
    private LinearLayout linear_share_app;
    
    // ===== Lifecycle Methods =====
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups, since findViewById only searches the inflated
        // content.
        setContentView(R.layout.about);
        
        // Initialize components
        initializeViews();
        setupClickListeners();
        
        // Setup data
        setAppVersion();
    }
    
    // ===== Initialization Methods =====
    private void initializeViews() {
        textview_version = findViewById(R.id.textview_version);
        imageview_back = findViewById(R.id.imageview_back);
        website = findViewById(R.id.website);
        telegram = findViewById(R.id.telegram);
        linear_share_app = findViewById(R.id.linear_share_app);
    }
    
    private void setupClickListeners() {
        imageview_back.setOnClickListener(view -> finish());
        
        website.setOnClickListener(view -> openWebsite());
        
        telegram.setOnClickListener(v -> {
            // Hands the channel address to whatever app handles view intents; startActivity throws
            // if no app can handle it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/example_channel"));
            startActivity(intent);
        });
        
        linear_share_app.setOnClickListener(view -> onShareClicked());
    }
    
    // ===== UI Setup Methods =====
    private void setAppVersion() {
        try {
            // Looks up this app's own package with no extra flags, and the text joins the
            // localized label and the version name with a space: a label of Version and a name of
            // 1.2 give Version 1.2.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            
            textview_version.setText(getString(R.string.version) + " " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the lookup fails, the label still gets a fixed English fallback instead of being
            // left unset.
            textview_version.setText("Version not available");
        }
    }
    
    // ===== Action Methods =====
    /**
     * Open the website in browser
     */
    private void openWebsite() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vidora.example"));
        startActivity(intent);
    }
    
    /**
     * Handle share button click
     */
    private void onShareClicked() {
        shareApp();
    }
    
    /**
     * Share app with friends
     */
    private void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Download Vidora App");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out Vidora, the best app for movies and TV! Download it here: https://vidora.example");

        // Wrapping the intent in createChooser makes the system show an app picker each time
        // rather than reusing a default app.
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }
}
