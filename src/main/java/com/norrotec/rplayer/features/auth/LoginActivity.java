/*
 * Signs a user in with Firebase, by email and password or by a Google account, and records a
 * country choice. It then routes only email-verified users to MainActivity or onboarding. Clicks
 * lead to attemptEmailLogin or signInWithGoogle. The Google path goes through the result launcher
 * into firebaseAuthWithGoogle, and both paths end in handleAuthResult. There the shared
 * isGoogleSignIn flag picks between saving the country and navigating at once, or saving the
 * display name and asking for a country first. Choices persist in the "user_data" preferences
 * (country_code, username, skipped_login), while the onboarding state is read from "device_prefs".
 */
package com.norrotec.rplayer.features.auth;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.MainActivity;
import com.norrotec.rplayer.features.landing.OnboardingActivity;
import com.norrotec.rplayer.helpers.CountryAdapter;
import com.norrotec.rplayer.helpers.CountryHelper;
import com.norrotec.rplayer.models.Country;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class LoginActivity extends AppCompatActivity {

    private TextInputEditText tx_email;
    private TextInputEditText tx_password;
    private LinearLayout linear_country;
    private TextView textview_country_choice;
    private ImageView imageview_country_flag;
    private MaterialButton button_continue;
    private MaterialButton button_sign_up;
    private MaterialButton google_button;
    private TextView textview_forgot_password;
    private ProgressBar progressBar;

    private FirebaseAuth auth;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Passed to requestIdToken so the returned Google account carries an ID token, which
     * firebaseAuthWithGoogle exchanges for a Firebase credential.
     */
    private String webClientID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Chooses the branch in handleAuthResult. It is set just before the Google flow starts, reset
     * on both success and failure, and kept across activity recreation through
     * onSaveInstanceState.
     */
    private boolean isGoogleSignIn = false;
    /**
     * Set by either country dialog. Email login refuses to start while it is null, and
     * saveSelectedCountry writes nothing in that case.
     */
    private Country selectedCountry;

    private ActivityResultLauncher<Intent> googleSignInLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring the flag lets a Google result that arrives after recreation still take the
        // Google branch in handleAuthResult.
        if (savedInstanceState != null) {
            isGoogleSignIn = savedInstanceState.getBoolean("is_google_sign_in", false);
        }
        setContentView(R.layout.activity_login);

        // Views must be bound first, because initializeLogic calls setupListeners, which
        // dereferences the button and field references.
        initializeViews();
        initializeLogic();
        // registerForActivityResult must run before the activity is started, so the launcher is
        // created here in onCreate rather than lazily on click.
        setupGoogleSignInLauncher();
    }

    private void initializeViews() {
        tx_email = findViewById(R.id.tx_email);
        tx_password = findViewById(R.id.tx_password);
        linear_country = findViewById(R.id.linear_country);
        textview_country_choice = findViewById(R.id.textview_country_choice);
        imageview_country_flag = findViewById(R.id.imageview_country_flag);
        button_continue = findViewById(R.id.button_continue);
        button_sign_up = findViewById(R.id.button_sign_up);
        google_button = findViewById(R.id.google_button);
        textview_forgot_password = findViewById(R.id.textview_forgot_password);
        progressBar = findViewById(R.id.progress_bar);
    }

    private void initializeLogic() {
        auth = FirebaseAuth.getInstance();
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientID)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        setupListeners();
    }

    private void setupGoogleSignInLauncher() {
        googleSignInLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A result with no data Intent is treated as a failure and reaches
                    // handleGoogleSignInFailure with null, which shows the generic message.
                    if (result.getData() != null) {
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                        try {
                            // getResult(ApiException.class) rethrows a sign-in error as
                            // ApiException so its status code can be shown to the user.
                            GoogleSignInAccount account = task.getResult(ApiException.class);
                            if (account != null) {
                                firebaseAuthWithGoogle(account.getIdToken());
                            }
                        } catch (ApiException e) {
                            handleGoogleSignInFailure(e);
                        }
                    } else {
                        handleGoogleSignInFailure(null);
                    }
                }
        );
    }

    private void setupListeners() {
        button_continue.setOnClickListener(v -> attemptEmailLogin());
        button_sign_up.setOnClickListener(v -> startActivity(new Intent(this, SignUpActivity.class)));
        google_button.setOnClickListener(v -> {
            // The flag is set before launching so that the later Firebase result is routed to the
            // Google branch.
            isGoogleSignIn = true;
            signInWithGoogle();
        });
        textview_forgot_password.setOnClickListener(v -> {
            startActivity(new Intent(this, ForgotPasswordActivity.class));
        });
        linear_country.setOnClickListener(v -> showCountrySelectionDialog());
    }

    private void attemptEmailLogin() {
        // The email is trimmed but the password is not, so spaces inside a password are kept as
        // typed.
        String email = Objects.requireNonNull(tx_email.getText()).toString().trim();
        String password = Objects.requireNonNull(tx_password.getText()).toString();

        if (email.isEmpty()) {
            tx_email.setError(getString(R.string.login_error_email_required));
            return;
        }
        if (password.isEmpty()) {
            tx_password.setError(getString(R.string.login_error_password_required));
            return;
        }
        // The email path needs a country up front, whereas the Google path asks for one only after
        // authentication succeeds.
        if (selectedCountry == null) {
            Toast.makeText(this, getString(R.string.signup_error_country_required), Toast.LENGTH_SHORT).show();
            return;
        }

        showProgress(true);
        // Registering the listener with this activity scopes it to the activity's lifecycle.
        auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, this::handleAuthResult);
    }

    private void signInWithGoogle() {
        showProgress(true);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        googleSignInLauncher.launch(signInIntent);
    }

    private void firebaseAuthWithGoogle(String idToken) {
        // Only the Google ID token is used; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, this::handleAuthResult);
    }

    private void handleGoogleSignInFailure(Exception e) {
        // instanceof is false for null, so the no-data case falls through to the generic string.
        if (e instanceof ApiException) {
            int statusCode = ((ApiException) e).getStatusCode();
            Toast.makeText(this, "Google Sign In Failed: Code " + statusCode, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.google_sign_in_failed), Toast.LENGTH_SHORT).show();
        }
        isGoogleSignIn = false;
        showProgress(false);
    }

    private void handleAuthResult(Task<AuthResult> task) {
        if (task.isSuccessful()) {
            if (isGoogleSignIn) {
                isGoogleSignIn = false; // Reset flag
                saveGoogleUserData();
                // The user leaves this screen only by choosing a country in the non-cancelable
                // dialog, whose selection handler saves it and navigates.
                showCountrySelectionDialogForGoogleSignIn(); // Ask for country after Google Sign-In
            } else {
                saveSelectedCountry();
                navigateToNextScreen(); // Go directly for email sign-in
            }
        } else {
            showProgress(false);
            isGoogleSignIn = false;
            // Firebase's own exception message is preferred, with a string resource as the
            // fallback when no exception is attached.
            String errorMessage = task.getException() != null ? task.getException().getMessage() : getString(R.string.auth_failed);
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void showCountrySelectionDialogForGoogleSignIn() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_setupsub, null);
        builder.setView(view);
        // Non-cancelable so the dialog cannot be dismissed without a choice, which would otherwise
        // leave a signed-in user stuck on this screen.
        builder.setCancelable(false); 

        AlertDialog dialog = builder.create();

        RecyclerView recyclerView = view.findViewById(R.id.language_recyclerview);
        TextView sheetTitle = view.findViewById(R.id.sheet_title);

        if (sheetTitle != null) {
            sheetTitle.setText("Select Your Country");
        }

        // Countries are reloaded into CountryHelper each time the dialog opens, and the list is
        // then read back from it.
        CountryHelper.loadCountries(getApplicationContext());
        List<Country> countryList = CountryHelper.getCountryList();

        CountryAdapter adapter = new CountryAdapter(countryList, country -> {
            selectedCountry = country;
            saveSelectedCountry();
            dialog.dismiss();
            navigateToNextScreen();
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.requestFocus();

        dialog.show();
    }

    private void showCountrySelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_setupsub, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();

        RecyclerView recyclerView = view.findViewById(R.id.language_recyclerview);
        TextView sheetTitle = view.findViewById(R.id.sheet_title);

        if (sheetTitle != null) {
            sheetTitle.setText("Select Country");
        }

        CountryHelper.loadCountries(getApplicationContext());
        List<Country> countryList = CountryHelper.getCountryList();

        // This handler only shows the choice. It is written to preferences later, by
        // saveSelectedCountry after a successful email sign-in.
        CountryAdapter adapter = new CountryAdapter(countryList, country -> {
            selectedCountry = country;
            updateCountryDisplay();
            dialog.dismiss();
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.requestFocus();

        dialog.show();
    }

    private void updateCountryDisplay() {
        if (selectedCountry != null) {
            textview_country_choice.setText(selectedCountry.getName());
            Glide.with(this).load(selectedCountry.getFlagUrl()).placeholder(R.drawable.default_image).into(imageview_country_flag);
        }
    }

    private void saveSelectedCountry() {
        if (selectedCountry != null) {
            SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The code is lowercased with Locale.ROOT, so for example "IN" is stored as "in"
            // whatever the device locale. Under a Turkish default locale, plain toLowerCase would
            // give a dotless ı.
            editor.putString("country_code", selectedCountry.getCode().toLowerCase(Locale.ROOT));
            editor.apply();
        }
    }

    private void saveGoogleUserData() {
        FirebaseUser user = auth.getCurrentUser();
        if (user != null && user.getDisplayName() != null) {
            SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
            prefs.edit().putString("username", user.getDisplayName()).apply();
        }
    }

    private void navigateToNextScreen() {
        // Progress is hidden before branching, so the verification dialog appears with the inputs
        // enabled again.
        showProgress(false);
        FirebaseUser user = auth.getCurrentUser();

        // Unverified users get the verification dialog instead of entry. If there is no current
        // user, nothing happens beyond hiding progress.
        if (user != null && user.isEmailVerified()) {
            SharedPreferences devicePrefs = getSharedPreferences("device_prefs", MODE_PRIVATE);
            boolean isOnboardingComplete = devicePrefs.getBoolean("onboarding_complete", false);

            // Clear the skipped_login flag on successful login
            SharedPreferences userPrefs = getSharedPreferences("user_data", MODE_PRIVATE);
            userPrefs.edit().putBoolean("skipped_login", false).apply();

            Intent intent;
            // Onboarding completion is read from "device_prefs" rather than "user_data" and
            // decides whether the user lands on MainActivity or onboarding.
            if (isOnboardingComplete) {
                intent = new Intent(this, MainActivity.class);
            } else {
                intent = new Intent(this, OnboardingActivity.class);
            }
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the destination cannot
            // return to this login screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else if (user != null) {
            showEmailVerificationDialog(user);
        }
    }

    /**
     * Both buttons sign the user out, so an unverified account never stays authenticated. The user
     * must log in again after verifying.
     */
    private void showEmailVerificationDialog(FirebaseUser user) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.verify_email_dialog_title))
                .setMessage(getString(R.string.verify_email_dialog_message))
                .setPositiveButton(getString(R.string.dialog_ok), (dialog, which) -> {
                    showProgress(false);
                    auth.signOut();
                })
                .setNegativeButton(getString(R.string.dialog_resend_link), (dialog, which) -> {
                    // The send is not awaited; the toast and sign-out follow immediately, whatever
                    // the outcome of the request.
                    user.sendEmailVerification();
                    Toast.makeText(this, getString(R.string.verification_link_sent_again), Toast.LENGTH_SHORT).show();
                    showProgress(false);
                    auth.signOut();
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Locks the inputs while a request is in flight. The sign-up button and the forgot-password
     * link are not toggled.
     */
    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        button_continue.setEnabled(!show);
        google_button.setEnabled(!show);
        tx_email.setEnabled(!show);
        tx_password.setEnabled(!show);
        linear_country.setEnabled(!show);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key matches the one read in onCreate, which is how the Google flag survives
        // recreation.
        outState.putBoolean("is_google_sign_in", isGoogleSignIn);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity closes all activities in the task.
        finishAffinity();
    }
}
