/*
 * Fills the "More" screen with account details, the app version and a set of tappable rows that
 * open settings, external links or the landing screen. The layout is inflated in onCreateView.
 * onViewCreated then loads the preferences, binds the views and attaches the listeners. onResume
 * refreshes the name and email each time the screen returns. Account state comes from
 * FirebaseAuth's current user: when no user is signed in, the screen shows guest text and a tap on
 * the account row or the user info opens LandingActivity.
 */
package com.norrotec.rplayer.features.mainfragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.landing.LandingActivity;
import com.norrotec.rplayer.settings.PreferencesActivity;

/**
 * A simple {@link Fragment} subclass.
 */
public class FragmentMore extends Fragment {
    
    private TextView username;
    private TextView gmail;
    private LinearLayout account_linear;
    private LinearLayout contact_linear;
    private LinearLayout settings_linear;
    private LinearLayout telegram;
    private LinearLayout donate_linear;
    private TextView textview_version;
    
    // Dependencies
    private SharedPreferences userData;
    
    public FragmentMore() {
        // Required empty public constructor
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_more, container, false);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a login or logout done on another screen is shown on return. It
        // relies on onViewCreated having already set userData and the text views.
        loadData();
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Views must be bound before setupUI, because the listeners and the version text are
        // applied to the bound fields.
        initializeDependencies();
        bindViews(view);
        setupUI();
    }
    
    private void initializeDependencies() {
        // Private preferences file read only by loadUserInfo, for the stored "username" key.
        userData = requireActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
    }
    
    private void bindViews(@NonNull View view) {
        username = view.findViewById(R.id.username);
        gmail = view.findViewById(R.id.gmail);
        account_linear = view.findViewById(R.id.account_linear);
        telegram = view.findViewById(R.id.telegram);
        donate_linear = view.findViewById(R.id.donate_linear);
        settings_linear = view.findViewById(R.id.settings_linear);
        contact_linear = view.findViewById(R.id.contact_linear);
        textview_version = view.findViewById(R.id.textview_version);
    }
    
    private void setupUI() {
        setupClickListeners();
        setAppVersion();
    }
    
    private void setupClickListeners() {
        settings_linear.setOnClickListener(v -> onSettingsClick(this, v));
        contact_linear.setOnClickListener(v -> onContactClick(this, v));
        account_linear.setOnClickListener(v -> onAccountClick(this, v));
        
        // Opens a fixed channel link through an ACTION_VIEW intent, and the system chooses the app
        // or browser that handles it.
        telegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent telegram = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/sample_channel"));
                startActivity(telegram);
            }
        });
        
        donate_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fixed donation link, opened the same way as the channel link above.
                Intent donate = new Intent(Intent.ACTION_VIEW, Uri.parse("https://paypal.me/sampledonor"));
                startActivity(donate);
            }
        });
        
        // A single listener is shared by the name and email rows. It only acts when no user is
        // signed in.
        View.OnClickListener userInfoClick = v -> onUserInfoClick(this, v);
        username.setOnClickListener(userInfoClick);
        gmail.setOnClickListener(userInfoClick);
    }
    
    private void loadData() {
        loadUserInfo();
    }
    
    private void setAppVersion() {
        try {
            // Looks up this app's own package with flags 0, which asks for no extra package data,
            // and reads its versionName.
            String versionName = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
            // For example, a versionName of "3.1" shows the version string resource, a space, then
            // "3.1".
            textview_version.setText(getString(R.string.version) + " " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Fallback label shown if the package lookup fails.
            textview_version.setText("Version not available");
        }
    }
    
    private void loadUserInfo() {
        // Sign-in state is taken from FirebaseAuth, not from the preferences file.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // User is logged in, show the stored username and the account email
            String storedUsername = userData.getString("username", "Sample User");
            // The email comes from the signed-in account, while the name comes from preferences
            // and falls back to "Sample User" when the key is absent.
            String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
            username.setText(storedUsername);
            gmail.setText(email);
        } else {
            // User is not logged in (Guest mode)
            username.setText(R.string.guest_account);
            // In guest mode the email row shows the login prompt, and tapping it leads to the
            // landing screen through handleUserInfoClick.
            gmail.setText(R.string.login_button_text);
        }
    }
    
    // Click Event Handlers
    public static void onSettingsClick(FragmentMore fragment, @NonNull View view) {
        // Each static handler only forwards to the matching instance method of the given fragment.
        fragment.startPreferences(view);
    }
    
    private void startPreferences(@NonNull View view) {
        // Opens the preferences screen on top of the current task.
        startActivity(new Intent(requireContext(), PreferencesActivity.class));
    }
    
    public static void onContactClick(FragmentMore fragment, @NonNull View view) {
        fragment.openTelegram(view);
    }
    
    private void openTelegram(@NonNull View view) {
        try {
            Intent telegramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/sample_channel"));
            startActivity(telegramIntent);
        } catch (Exception e) {
            // Any exception from starting the activity, for example when no app can handle the
            // link, ends in a short toast instead of a crash.
            Toast.makeText(requireContext(), "Telegram not installed or an error occurred.", Toast.LENGTH_SHORT).show();
        }
    }
    
    public static void onAccountClick(FragmentMore fragment, @NonNull View view) {
        // The account row does nothing when a user is signed in, and otherwise goes to the landing
        // screen.
        fragment.handleAccountClick(view);
    }
    
    private void handleAccountClick(@NonNull View view) {
        // Check login status and redirect to landing if not logged in
        checklogin();
    }
    
    public static void onUserInfoClick(FragmentMore fragment, @NonNull View view) {
        fragment.handleUserInfoClick(view);
    }
    
    private void handleUserInfoClick(@NonNull View view) {
        // Signed-in users get no action here.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            Intent i = new Intent(getActivity(), LandingActivity.class);
            // CLEAR_TOP removes activities above an existing LandingActivity in its task instead
            // of stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }
    
    private void checklogin() {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            Intent i = new Intent(requireContext(), LandingActivity.class);
            // Unlike handleUserInfoClick, this adds CLEAR_TASK, which with NEW_TASK empties the
            // task first, so Back does not return to this screen.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }
    
}
