package com.norrotec.rplayer.features.landing;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.MainActivity;

/**
 * Shown once after sign-up or a first login. Next records device_prefs/onboarding_complete, which
 * LoginActivity reads, and goes on to MainActivity.
 */
public class OnboardingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding);

        MaterialButton buttonNext = findViewById(R.id.button_next);
        buttonNext.setOnClickListener(v -> finishOnboarding());
    }

    private void finishOnboarding() {
        getSharedPreferences("device_prefs", MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).apply();

        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task keeps Back in MainActivity from returning here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
