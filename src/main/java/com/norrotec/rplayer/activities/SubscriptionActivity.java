/*
 * Shows the signed-in account's id so the user can copy it, and offers a back button and a button
 * that opens an external chat page. The id is read once in onCreate. When no one is signed in, the
 * text view holds an error message and the copy button is disabled.
 */
package com.norrotec.rplayer.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.norrotec.rplayer.R;

public class SubscriptionActivity extends AppCompatActivity {

    private Button buttonCopyId, buttonContactTelegram;
    private FirebaseAuth mAuth;
    private TextView textViewUserId;

    private ImageView img_back;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        mAuth = FirebaseAuth.getInstance();

        textViewUserId = findViewById(R.id.textview_user_id);
        buttonCopyId = findViewById(R.id.button_copy_id);
        buttonContactTelegram = findViewById(R.id.button_contact_telegram);

        img_back = findViewById(R.id.img_back);

        // Back only finishes this activity; nothing is returned to the caller.
        img_back.setOnClickListener(v -> {
            finish();
        });

        displayUserId();

        setupClickListeners();
    }

    private void displayUserId() {
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            String userId = currentUser.getUid();
            textViewUserId.setText(userId);
            buttonCopyId.setEnabled(true);
        } else {
            textViewUserId.setText("Error: User not logged in. Please restart the app.");
            buttonCopyId.setEnabled(false);
        }
    }

    private void setupClickListeners() {
        buttonCopyId.setOnClickListener(view -> {
            String userId = textViewUserId.getText().toString();
            // The handler copies the label rather than reading the account, so the "Error:" prefix
            // written by displayUserId is what blocks copying; the two must change together.
            if (userId.startsWith("Error:")) {
                Toast.makeText(this, "Cannot copy an error message.", Toast.LENGTH_SHORT).show();
                return;
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("User ID", userId);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "User ID Copied!", Toast.LENGTH_SHORT).show();
            }
        });

        buttonContactTelegram.setOnClickListener(view -> {
            try {
                // startActivity throws when no app can handle the view intent, and the catch turns
                // that into a toast.
                Intent telegramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/example_channel"));
                startActivity(telegramIntent);
            } catch (Exception e) {
                Toast.makeText(this, "Telegram not installed or an error occurred.", Toast.LENGTH_SHORT).show();
            }
        });

    }
}
