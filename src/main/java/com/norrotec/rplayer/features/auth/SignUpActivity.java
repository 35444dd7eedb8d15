/*
 * Registers a new account with Firebase Authentication, either by email and password or through
 * the Google account picker. The email path checks the form and the chosen country first, then
 * creates the user. On success it stores the name and country code in the "user_data" preferences,
 * sends a verification email and opens onboarding. The Google path exchanges the picker's ID token
 * for a Firebase credential and stores the display name. It then shows a country sheet that cannot
 * be dismissed, and onboarding opens only after a pick. Both paths end in handleAuthResult, which
 * uses the isGoogleSignIn flag to choose the branch, while showProgress locks the form during each
 * request.
 */
package com.norrotec.rplayer.features.auth;

import android.annotation.SuppressLint;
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
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.landing.OnboardingActivity;
import com.norrotec.rplayer.helpers.CountryAdapter;
import com.norrotec.rplayer.helpers.CountryHelper;
import com.norrotec.rplayer.models.Country;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class SignUpActivity extends AppCompatActivity {

    private TextInputEditText tx_name, tx_email, tx_password;
    private LinearLayout linear_country;
    private TextView textview_country_choice;
    private ImageView imageview_country_flag;
    private MaterialButton button_continue, button_login, google_button;
    private ProgressBar progressBar;

    private FirebaseAuth auth;
    private ActivityResultLauncher<Intent> googleSignInLauncher;
    private GoogleSignInClient mGoogleSignInClient;
    private String webClientID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Stays null until the user picks a country; the email path refuses to submit while it is
     * null, and the Google path sets it in the sheet that cannot be dismissed.
     */
    private Country selectedCountry;
    /**
     * Set when the Google button is tapped and cleared on every auth outcome, so a later email
     * attempt is never routed to the Google branch.
     */
    private boolean isGoogleSignIn = false; // Track if this is a Google sign in

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Google picker runs as a separate activity, so this one can be recreated meanwhile;
        // without restoring the flag, the returning result would be handled as an email sign-up.
        if (savedInstanceState != null) {
            isGoogleSignIn = savedInstanceState.getBoolean("is_google_sign_in", false);
        }
        setContentView(R.layout.activity_signup);

        initializeViews();
        initializeLogic();
        // The Activity Result API requires registration before the activity is started, which is
        // why this runs in onCreate rather than on the button click.
        setupGoogleSignInLauncher();
    }

    private void initializeViews() {
        tx_name = findViewById(R.id.tx_name);
        tx_email = findViewById(R.id.tx_email);
        tx_password = findViewById(R.id.tx_password);
        linear_country = findViewById(R.id.linear_country);
        textview_country_choice = findViewById(R.id.textview_country_choice);
        imageview_country_flag = findViewById(R.id.imageview_country_flag);
        button_continue = findViewById(R.id.button_continue);
        button_login = findViewById(R.id.button_login);
        google_button = findViewById(R.id.google_button);
        progressBar = findViewById(R.id.progress_bar); // Find ProgressBar
    }

    private void initializeLogic() {
        auth = FirebaseAuth.getInstance();
        // requestIdToken makes the returned account carry an ID token, which
        // firebaseAuthWithGoogle needs to build the Firebase credential; requestEmail adds the
        // account's email address.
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
                    // When the picker returns no data intent, this counts as a failure and shows
                    // the generic Google message, because null is passed on.
                    if (result.getData() != null) {
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                        try {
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
        button_continue.setOnClickListener(v -> attemptEmailSignUp());
        button_login.setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
        google_button.setOnClickListener(v -> {
            // The flag must be set before launching, because it is handleAuthResult, not the
            // launcher callback, that reads it to choose the post-auth branch.
            isGoogleSignIn = true;
            signInWithGoogle();
        });
        linear_country.setOnClickListener(v -> showCountrySelectionDialog());
    }

    /**
     * The checks run in order and stop at the first failure, so only one error is shown at a time.
     */
    private void attemptEmailSignUp() {
        String username = Objects.requireNonNull(tx_name.getText()).toString().trim();
        String email = Objects.requireNonNull(tx_email.getText()).toString().trim();
        // The password is not trimmed, so leading or trailing spaces count toward its length and
        // are then caught by the space check.
        String password = Objects.requireNonNull(tx_password.getText()).toString();

        if (username.isEmpty()) {
            tx_name.setError(getString(R.string.signup_error_username_required));
            return;
        }
        if (email.isEmpty()) {
            tx_email.setError(getString(R.string.signup_error_email_required));
            return;
        }
        // For example, "abc12" has 5 characters and is rejected here, while "abc 123" passes this
        // length check but fails the next one.
        if (password.isEmpty() || password.length() < 6) {
            tx_password.setError(getString(R.string.signup_error_password_length));
            return;
        }
        if (password.contains(" ")) {
            tx_password.setError(getString(R.string.signup_error_password_spaces));
            return;
        }
        if (selectedCountry == null) {
            Toast.makeText(this, getString(R.string.signup_error_country_required), Toast.LENGTH_SHORT).show();
            return;
        }

        // Progress is shown only after every check passes; handleAuthResult hides it on failure
        // and navigateToOnboarding hides it on success.
        showProgress(true);
        // The listener is bound to this activity, so the Tasks API removes it when the activity
        // stops and no callback reaches a stopped screen.
        auth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, this::handleAuthResult);
    }

    private void signInWithGoogle() {
        showProgress(true);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        googleSignInLauncher.launch(signInIntent);
    }

    /**
     * ApiException yields a message with its status code, any other exception yields its own
     * message, and null keeps the generic string resource.
     */
    private void handleGoogleSignInFailure(Exception e) {
        String errorMessage = getString(R.string.google_sign_in_failed);
        if (e instanceof ApiException) {
            errorMessage = "Google Sign In Failed: Code " + ((ApiException) e).getStatusCode();
        } else if (e != null) {
            errorMessage = e.getMessage();
        }

        // Clearing the flag here re-arms the email path, and hiding progress re-enables the form
        // for another try.
        isGoogleSignIn = false;
        showProgress(false);
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    private void firebaseAuthWithGoogle(String idToken) {
        // Only the ID token is used; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, this::handleAuthResult);
    }

    /**
     * Both sign-up paths complete here; isGoogleSignIn decides between asking for a country next
     * or going straight to onboarding.
     */
    private void handleAuthResult(@NonNull Task<AuthResult> task) {
        if (task.isSuccessful()) {
            if (isGoogleSignIn) {
                // For Google sign-in, get username from Google account
                isGoogleSignIn = false;
                // Progress stays visible while the country sheet is open, because it is hidden
                // only in navigateToOnboarding.
                saveGoogleUserData();
                // For Google sign-in, show country selection and navigate
                showCountrySelectionDialogForGoogleSignUp();
            } else {
                // For email sign-up, username already entered
                saveEmailUserData();
                FirebaseUser firebaseUser = auth.getCurrentUser();
                if (firebaseUser != null) {
                    // The verification send is not awaited, so navigation goes ahead whether or
                    // not the email goes out.
                    firebaseUser.sendEmailVerification();
                }
                navigateToOnboarding();
            }
        } else {
            showProgress(false);
            isGoogleSignIn = false;
            // The Firebase exception text is preferred; the generic auth_failed string is used
            // only when the task has no exception.
            String errorMessage = task.getException() != null ? task.getException().getMessage() : getString(R.string.auth_failed);
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    // Regular country selection for email sign-up
    private void showCountrySelectionDialog() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        @SuppressLint("InflateParams") View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_setupsub, null);
        bottomSheetDialog.setContentView(bottomSheetView);

        RecyclerView recyclerView = bottomSheetView.findViewById(R.id.language_recyclerview);
        TextView titleTextView = bottomSheetView.findViewById(R.id.sheet_title);
        if (titleTextView != null) {
            titleTextView.setText("Select Country");
        }

        // The country list is loaded again each time the sheet opens, before the adapter reads it.
        CountryHelper.loadCountries(getApplicationContext());
        List<Country> countries = CountryHelper.getCountryList();

        CountryAdapter adapter = new CountryAdapter(countries, country -> {
            // Picking here only updates the form; the country is saved later by saveEmailUserData
            // once sign-up succeeds.
            selectedCountry = country;
            updateCountryDisplay();
            bottomSheetDialog.dismiss();
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        bottomSheetDialog.show();
    }

    // Country selection specifically for Google sign-up
    private void showCountrySelectionDialogForGoogleSignUp() {
        // Since the sheet cannot be dismissed, a country pick is the only way forward, so every
        // successful Google sign-up reaches onboarding with a country saved.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);

        bottomSheetDialog.setCancelable(false); // Don't allow back button to dismiss
        @SuppressLint("InflateParams") View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_setupsub, null);
        bottomSheetDialog.setContentView(bottomSheetView);

        RecyclerView recyclerView = bottomSheetView.findViewById(R.id.language_recyclerview);
        TextView titleTextView = bottomSheetView.findViewById(R.id.sheet_title);
        if (titleTextView != null) {
            titleTextView.setText("Select Your Country");
        }

        CountryHelper.loadCountries(getApplicationContext());
        List<Country> countries = CountryHelper.getCountryList();

        CountryAdapter adapter = new CountryAdapter(countries, country -> {
            selectedCountry = country;
            // Saved right away, because the Google path never goes through saveEmailUserData.
            saveSelectedCountry();
            bottomSheetDialog.dismiss();
            navigateToOnboarding();
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        bottomSheetDialog.show();
    }

    private void updateCountryDisplay() {
        if (selectedCountry != null) {
            textview_country_choice.setText(selectedCountry.getName());
            // The placeholder image shows while the flag loads from its URL.
            Glide.with(this)
                    .load(selectedCountry.getFlagUrl())
                    .placeholder(R.drawable.default_image)
                    .into(imageview_country_flag);
        }
    }

    // Save user data for email sign-up
    private void saveEmailUserData() {
        // The name is read from the field again rather than passed in; showProgress disabled the
        // field during the request, so it still matches the value that was validated.
        String username = Objects.requireNonNull(tx_name.getText()).toString().trim();
        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", username);

        if (selectedCountry != null) {
            // Lowercasing with Locale.ROOT turns, for example, "US" into "us" the same way on
            // every device, regardless of the language's case rules.
            editor.putString("country_code", selectedCountry.getCode().toLowerCase(Locale.ROOT));
        }

        editor.apply();
    }

    // Save user data for Google sign-up
    private void saveGoogleUserData() {
        FirebaseUser firebaseUser = auth.getCurrentUser();
        // With no display name, nothing is written, so any username stored earlier stays in place.
        if (firebaseUser != null && firebaseUser.getDisplayName() != null) {
            SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("username", firebaseUser.getDisplayName());
            editor.apply();
        }
    }

    private void saveSelectedCountry() {
        if (selectedCountry != null) {
            SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // This uses the same key and lowercasing as saveEmailUserData, so both paths store the
            // country code in the same form.
            editor.putString("country_code", selectedCountry.getCode().toLowerCase(Locale.ROOT));
            editor.apply();
        }
    }

    private void navigateToOnboarding() {
        showProgress(false);

        // Save skipped_login = false since user is logged in
        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Marks the session as signed in; the other "user_data" entries written earlier are left
        // untouched.
        editor.putBoolean("skipped_login", false);
        editor.apply();

        Intent intent = new Intent(this, OnboardingActivity.class);
        // Clearing the task removes this screen and any earlier ones, so pressing back from
        // onboarding cannot return to sign-up.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void showProgress(boolean show) {
        // This toggles the progress bar and every input together; the login button is left enabled
        // throughout.
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        button_continue.setEnabled(!show);
        google_button.setEnabled(!show);
        tx_name.setEnabled(!show);
        tx_email.setEnabled(!show);
        tx_password.setEnabled(!show);
        linear_country.setEnabled(!show);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate under the same key, so the flag survives recreation
        // while the Google picker is in front.
        outState.putBoolean("is_google_sign_in", isGoogleSignIn);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity also closes the activities below this one in the task, so back from
        // sign-up leaves the app instead of returning to an earlier screen.
        finishAffinity();
    }
}
