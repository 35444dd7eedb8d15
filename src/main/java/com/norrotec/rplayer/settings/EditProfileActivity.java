/*
 * Lets a signed-in Firebase user edit their display name and, after re-entering their current
 * password, change their email or password. onCreate resolves the current user and the "user_data"
 * preferences, and closes the screen if no user is signed in. Otherwise loadUserData fills the
 * form and setupClickListeners wires the controls. Saving a username writes the Firebase display
 * name and then caches it in preferences under "username". Email and password changes run as a
 * chain of dialogs and async Task callbacks: password prompt, reauthenticate,
 * handleReauthenticated, a second dialog for the new value, the Firebase update, then a handler
 * that reports the result.
 */
package com.norrotec.rplayer.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.norrotec.rplayer.R;

public class EditProfileActivity extends AppCompatActivity {

    private static final String TAG = "EditProfileActivity";

    private FirebaseAuth mAuth;
    /**
     * Captured once in onCreate. Every later method uses it without a null check, which is why
     * onCreate returns before loadUserData when it is null.
     */
    private FirebaseUser currentUser;

    /**
     * Local cache of the display name under the key "username". It is written only after Firebase
     * accepts a new name.
     */
    private SharedPreferences userData;

    private ImageView imageview_back;

    private EditText edittext_username;
    private TextView textview_current_email;

    private MaterialButton button_save_changes;

    private LinearLayout linear_update_email;
    private LinearLayout linear_change_password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editaccount);

        // Initialize Firebase instance
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        userData = getSharedPreferences("user_data", MODE_PRIVATE);

        // Views are bound before the null-user check, so they exist even on the path that finishes
        // straight away.
        initializeViews();

        // Safety check: ensure user is actually logged in
        if (currentUser == null) {
            Toast.makeText(this, getString(R.string.edit_profile_no_user), Toast.LENGTH_SHORT).show();
            finish();
            // The return stops loadUserData and setupClickListeners from running, since both
            // dereference currentUser.
            return;
        }

        loadUserData();
        setupClickListeners();
    }

    private void initializeViews() {
        edittext_username = findViewById(R.id.edittext_username);
        textview_current_email = findViewById(R.id.textview_current_email);

        button_save_changes = findViewById(R.id.button_save_changes);

        linear_update_email = findViewById(R.id.linear_update_email);
        linear_change_password = findViewById(R.id.linear_change_password);

        imageview_back = findViewById(R.id.imageview_back);
    }

    private void loadUserData() {
        // Load cached username from SharedPreferences
        String cachedUsername = userData.getString("username", "Demo User");
        // The email comes from the Firebase account rather than a cached copy. The username comes
        // from preferences and falls back to "Demo User" when nothing has been saved.
        String currentEmail = currentUser.getEmail();

        edittext_username.setText(cachedUsername);
        textview_current_email.setText(currentEmail);
    }

    private void setupClickListeners() {
        imageview_back.setOnClickListener(v -> finish());

        button_save_changes.setOnClickListener(v -> updateUsername());

        linear_update_email.setOnClickListener(v -> promptForPassword("update_email"));
        linear_change_password.setOnClickListener(v -> promptForPassword("change_password"));
    }

    private void updateUsername() {
        String newUsername = edittext_username.getText().toString().trim();
        // Defaults to an empty string here, so before any save even a name of "Demo User", as
        // shown by loadUserData, counts as a change.
        String storedUsername = userData.getString("username", "");

        // The input is trimmed first, so a name of only spaces becomes empty and gets an inline
        // error on the field instead of a Firebase call.
        if (newUsername.isEmpty()) {
            edittext_username.setError(getString(R.string.error_username_empty));
            return;
        }
        
        // Ensure username only changes if it is actually different from the cached value
        if (newUsername.equals(storedUsername)) {
            Toast.makeText(this, getString(R.string.edit_profile_username_unchanged), Toast.LENGTH_SHORT).show();
            return;
        }

        // Update Firebase display name
        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                .setDisplayName(newUsername)
                .build();

        // Runs asynchronously. Preferences are touched only in the success branch, so a failed
        // update leaves the cached name, and the value later compared against, unchanged.
        currentUser.updateProfile(profileUpdates)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // Cache the new username
                        userData.edit().putString("username", newUsername).apply();
                        Toast.makeText(this, getString(R.string.edit_profile_username_success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getString(R.string.edit_profile_username_fail), Toast.LENGTH_SHORT).show();
                    }
                });
    }
    
    /**
     * sensitiveAction is carried through reauthentication unchanged and is matched against the
     * literals "update_email" and "change_password" in handleReauthenticated. Any other value
     * reauthenticates and then does nothing.
     */
    private void promptForPassword(final String sensitiveAction) {
        AlertDialog.Builder authBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        authBuilder.setTitle(getString(R.string.dialog_auth_title));
        authBuilder.setMessage(getString(R.string.dialog_auth_message));

        final EditText passwordInput = new EditText(this);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setHint(getString(R.string.hint_current_password));
        
        // Manage spacing via LayoutParams
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        // setMargins takes pixels, so this 48-pixel side inset looks narrower on denser screens.
        layoutParams.setMargins(48, 0, 48, 0);
        passwordInput.setLayoutParams(layoutParams);

        authBuilder.setView(passwordInput);

        authBuilder.setPositiveButton(getString(R.string.dialog_button_confirm),
                (dialog, which) -> confirmCurrentPassword(passwordInput, sensitiveAction, dialog, which));
        authBuilder.setNegativeButton(getString(R.string.dialog_button_cancel), (dialog, which) -> dialog.cancel());
        authBuilder.show();
    }

    /**
     * AlertDialog dismisses itself after a builder button's listener runs, so when the password is
     * empty the toast appears with the dialog already closed and the user must tap the row again.
     */
    private void confirmCurrentPassword(EditText input, String sensitiveAction, DialogInterface dialog, int which) {
        String password = input.getText().toString();
        if (password.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_password_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        reauthenticateAndProceed(password, sensitiveAction);
    }

    private void reauthenticateAndProceed(String password, String sensitiveAction) {
        // The credential pairs the account's current email with the typed password. Firebase can
        // reject email and password changes without a recent sign-in, which is why this step comes
        // before either prompt.
        AuthCredential credential = EmailAuthProvider.getCredential(currentUser.getEmail(), password);

        currentUser.reauthenticate(credential)
                .addOnCompleteListener(task -> handleReauthenticated(sensitiveAction, task));
    }

    private void promptForNewEmail() {
        AlertDialog.Builder emailBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        emailBuilder.setTitle(getString(R.string.dialog_new_email_title));

        final EditText emailInput = new EditText(this);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setHint(getString(R.string.hint_new_email));
        
        // Manage spacing via LayoutParams
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.setMargins(48, 0, 48, 0);
        emailInput.setLayoutParams(layoutParams);

        emailBuilder.setView(emailInput);

        emailBuilder.setPositiveButton(getString(R.string.dialog_button_update),
                (dialog, which) -> confirmNewEmail(emailInput, dialog, which));
        emailBuilder.setNegativeButton(getString(R.string.dialog_button_cancel), (dialog, which) -> dialog.cancel());
        emailBuilder.show();
    }

    private void confirmNewEmail(EditText input, DialogInterface dialog, int which) {
        String newEmail = input.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
            Toast.makeText(this, getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
            return;
        }
        updateEmail(newEmail);
    }

    private void updateEmail(String newEmail) {
        // textview_current_email is changed only in handleEmailUpdated on success, so the shown
        // address stays as it was when the update fails.
        currentUser.updateEmail(newEmail)
                .addOnCompleteListener(task -> handleEmailUpdated(newEmail, task));
    }

    private void promptForNewPassword() {
        AlertDialog.Builder passwordBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        passwordBuilder.setTitle(getString(R.string.dialog_new_password_title));

        final EditText passwordInput = new EditText(this);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setHint(getString(R.string.hint_new_password));
        
        // Manage spacing via LayoutParams
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.setMargins(48, 0, 48, 0);
        passwordInput.setLayoutParams(layoutParams);

        passwordBuilder.setView(passwordInput);

        passwordBuilder.setPositiveButton(getString(R.string.dialog_button_update),
                (dialog, which) -> confirmNewPassword(passwordInput, dialog, which));
        passwordBuilder.setNegativeButton(getString(R.string.dialog_button_cancel), (dialog, which) -> dialog.cancel());
        passwordBuilder.show();
    }

    private void confirmNewPassword(EditText input, DialogInterface dialog, int which) {
        String newPassword = input.getText().toString();
        // Only the length is checked locally: "abc12" (5 characters) is rejected here, "abc123"
        // goes on to Firebase, which may still refuse it.
        if (newPassword.length() < 6) {
            Toast.makeText(this, getString(R.string.error_password_short), Toast.LENGTH_SHORT).show();
            return;
        }
        updatePassword(newPassword);
    }

    private void updatePassword(String newPassword) {
        currentUser.updatePassword(newPassword)
                .addOnCompleteListener(task -> handlePasswordUpdated(task));
    }

    // Handler methods for Task callbacks

    private void handleReauthenticated(String sensitiveAction, Task<Void> task) {
        // A failed reauthentication, such as a wrong password, ends the flow with a long toast and
        // no second dialog.
        if (task.isSuccessful()) {
            if ("update_email".equals(sensitiveAction)) {
                promptForNewEmail();
            } else if ("change_password".equals(sensitiveAction)) {
                promptForNewPassword();
            }
        } else {
            Toast.makeText(this, getString(R.string.error_auth_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * newEmail is captured by the callback lambda so the screen can show the new address without
     * reading it back from the user object.
     */
    private void handleEmailUpdated(String newEmail, Task<Void> task) {
        if (task.isSuccessful()) {
            Toast.makeText(this, getString(R.string.edit_profile_email_success), Toast.LENGTH_LONG).show();
            textview_current_email.setText(newEmail);
        } else {
            Toast.makeText(this, getString(R.string.edit_profile_email_fail), Toast.LENGTH_LONG).show();
        }
    }

    private void handlePasswordUpdated(Task<Void> task) {
        if (task.isSuccessful()) {
            Toast.makeText(this, getString(R.string.edit_profile_password_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.edit_profile_password_fail), Toast.LENGTH_SHORT).show();
        }
    }
}
