/*
 * Serves as the app's main screen. onCreate keeps the splash screen up and sends users who are
 * neither signed in nor guests to the landing screen; everyone else goes through setupActivity
 * before the activity marks itself ready. Setup blocks the app behind an exit dialog when a
 * network tool is detected, except on developer devices. It then picks the TV or phone layout from
 * a saved override or the system UI mode, attaches the ban and premium observers, builds the
 * fragments and handles launch extras. On phones a bottom bar swaps four preloaded fragments by
 * hiding and showing them, while on TV one home fragment fills the container. Non-premium users
 * get a background DNS probe that shows a dialog when ads appear blocked, and a first-run dialog
 * stores the device type and recreates the activity.
 */
package com.norrotec.rplayer.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.features.appconfig.AppConfigManager;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.features.landing.LandingActivity;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;
import com.norrotec.rplayer.features.mainfragments.FragmentHomeTV;
import com.norrotec.rplayer.features.mainfragments.FragmentLocal;
import com.norrotec.rplayer.features.mainfragments.FragmentMore;
import com.norrotec.rplayer.features.mainfragments.FragmentMylist;
import com.norrotec.rplayer.helpers.AppUpdateChecker;
import com.norrotec.rplayer.helpers.CryptoManager;
import com.norrotec.rplayer.helpers.LiveTvLauncher;
import com.norrotec.rplayer.helpers.PackageCheckerHelper;
import com.norrotec.rplayer.helpers.PermissionManager;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.models.AppConfig;
import com.norrotec.rplayer.models.SportModel;
import com.norrotec.rplayer.sports.SportsPlayerLauncher;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity {

    /**
     * Created in initializeUserInterface, so it stays null when onCreate stops early; onResume
     * checks for that before requesting permissions.
     */
    private PermissionManager permissionManager;

    /**
     * These instances are built with the activity, so after a recreate they are fresh objects, not
     * the ones the fragment manager restores.
     */
    private final Fragment homeFragment = new FragmentHome();
    private final Fragment localFragment = new FragmentLocal();
    private final Fragment libraryFragment = new FragmentMylist();
    private final Fragment moreFragment = new FragmentMore();
    private final Fragment tvHomeFragment = new FragmentHomeTV();

    /**
     * Holds the phone fragment that is currently visible. It starts as home because
     * initializeMobileFragments leaves only home shown.
     */
    private Fragment activeFragment = homeFragment;
    /**
     * Both flags are read by the splash screen's keep condition. isReady becomes true only at the
     * end of onCreate.
     */
    private final AtomicBoolean isReady = new AtomicBoolean(false);
    private final AtomicBoolean isRoutingToPlayer = new AtomicBoolean(false);
    private AppConfig config;
    /**
     * Decided once per creation in setupActivity. Changing it takes a recreate, which the device
     * dialog does.
     */
    private boolean isTvMode = false;

    /**
     * The grant result is ignored; the launcher exists so PermissionManager can issue requests. It
     * is registered as a field initializer because registration must happen before the activity
     * starts.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {});

    /**
     * Returns true after redirecting to the landing screen, so the caller must stop. Guest status
     * comes from either the saved skip flag or an isGuest extra on the launching intent, and
     * either one lets an unsigned user through.
     */
    private boolean isUserNotAuthenticated() {
        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        boolean isGuest = prefs.getBoolean("skipped_login", false);

        if (getIntent().getBooleanExtra("isGuest", false)) {
            isGuest = true;
        }

        if (FirebaseAuth.getInstance().getCurrentUser() == null && !isGuest) {
            navigateTo(LandingActivity.class);
            return true;
        }

        return false;
    }

    /**
     * Order matters here. The tool check runs before any layout is set, isTvMode must be known
     * before initializeUserInterface, and handleIntent relies on the nav listener that
     * initializeUserInterface installs.
     */
    private void setupActivity() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        boolean isDeveloper = androidId != null && CryptoManager.getInstance(this).isDeveloperDeviceNative(androidId);

        if (!isDeveloper) {
            String detectedSniffer = PackageCheckerHelper.getDetectedSniffer(this);
            if (detectedSniffer != null) {
                showSnifferDetectedDialog(detectedSniffer);
                // Returning here leaves no layout and no permission manager, so the dialog's exit
                // button is the only way out.
                return;
            }
        }

        setContentView(R.layout.activity_app);

        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        // The default "auto" falls through to detection; "tv" or "phone" is written by the device
        // dialog.
        String savedMode = prefs.getString("device_type_override", "auto");

        if ("tv".equals(savedMode)) {
            isTvMode = true;
        } else if ("phone".equals(savedMode)) {
            isTvMode = false;
        } else {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (uiModeManager != null) {
                isTvMode = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
            } else {
                // Used only when the UI mode service is unavailable: a device that advertises the
                // leanback feature is treated as a TV.
                isTvMode = getPackageManager().hasSystemFeature("android.software.leanback");
            }
        }

        // Both observers are bound to this activity's lifecycle, so they stop with it and are
        // attached again after a recreate.
        PremiumManager.getInstance().getBannedStatus().observe(this, status -> handleBannedStatus(status));
        PremiumManager.getInstance().getPremiumStatus().observe(this, status -> handlePremiumStatus(status));

        initializeDependencies();
        initializeUserInterface();
        handleIntent(getIntent(), false);

        checkAndPromptDeviceType();

        // The callback runs once configurations are loaded, so the update and license checks wait
        // for it.
        AppConfigManager.getInstance(this).loadConfigurations(() -> handleVerificationResult());
    }

    private void handleBannedStatus(Boolean isBanned) {
        // Boolean.TRUE.equals treats a null status as not banned.
        if (Boolean.TRUE.equals(isBanned)) {
            Toast.makeText(this, "Access Denied: Account Suspended", Toast.LENGTH_LONG).show();
            finishAffinity();
        }
    }

    private void handlePremiumStatus(Boolean isPremium) {
        // A null status means it isn't known yet, so the probe runs only on an explicit false.
        // Each false emission starts a new probe.
        if (isPremium != null && !isPremium) {
            checkAdBlockerAndPrompt();
        }
    }

    private void handleVerificationResult() {
        AppConfig appConfig = AppConfigManager.getInstance(this).getAppConfig();
        // Without app details, neither the update check nor the license check runs.
        if (appConfig != null && appConfig.appDetails != null) {
            new AppUpdateChecker(this).check(appConfig);
            PremiumManager.getInstance().checkLicense(this);
        }
    }

    /**
     * Shown until the user confirms once. Confirming saves the choice as device_type_override,
     * which setupActivity reads on the recreate that follows.
     */
    private void checkAndPromptDeviceType() {
        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        if (prefs.getBoolean("device_prompt_shown", false)) return;

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_device_selection, null);
        Dialog dialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        CardView mobileCard = dialogView.findViewById(R.id.option_mobile);
        CardView tvCard = dialogView.findViewById(R.id.option_tv);
        TextView mobileText = dialogView.findViewById(R.id.text_mobile);
        TextView tvText = dialogView.findViewById(R.id.text_tv);
        TextView btnConfirm = dialogView.findViewById(R.id.btn_confirm_device);

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        boolean isCurrentlyTV = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

        // Focus handling is only needed for D-pad navigation on TV devices
        if (!isCurrentlyTV) {
            btnConfirm.setFocusable(false);
            btnConfirm.setFocusableInTouchMode(false);
            mobileCard.setFocusable(false);
            tvCard.setFocusable(false);
        }

        View.OnFocusChangeListener cardFocusListener = (view, hasFocus) -> {
            float scale = hasFocus ? 1.05f : 1.0f;
            view.animate().scaleX(scale).scaleY(scale).setDuration(150).start();
        };

        mobileCard.setOnFocusChangeListener(cardFocusListener);
        tvCard.setOnFocusChangeListener(cardFocusListener);

        UiModeManager modeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Preselects the detected type; for example, a device reporting the television UI mode
        // opens with the TV card highlighted.
        boolean detectedTV = modeManager != null
                ? modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                : getPackageManager().hasSystemFeature("android.software.leanback");

        // A one-element array lets the click lambdas change the choice, because captured locals
        // must be effectively final.
        final String[] selectedDeviceType = {detectedTV ? "tv" : "phone"};

        // Highlights exactly one card. The chosen card gets the stroke background and white text,
        // and the other loses its background and turns grey.
        Runnable highlightSelected = () -> {
            if ("tv".equals(selectedDeviceType[0])) {
                tvCard.setBackgroundResource(R.drawable.rounded_white_stroke);
                tvText.setTextColor(Color.WHITE);
                mobileCard.setBackgroundResource(0);
                mobileText.setTextColor(Color.parseColor("#AAAAAA"));
            } else {
                mobileCard.setBackgroundResource(R.drawable.rounded_white_stroke);
                mobileText.setTextColor(Color.WHITE);
                tvCard.setBackgroundResource(0);
                tvText.setTextColor(Color.parseColor("#AAAAAA"));
            }
        };

        highlightSelected.run();

        mobileCard.setOnClickListener(v -> {
            selectedDeviceType[0] = "phone";
            highlightSelected.run();
        });

        tvCard.setOnClickListener(v -> {
            selectedDeviceType[0] = "tv";
            highlightSelected.run();
        });

        btnConfirm.setOnClickListener(v -> {
            prefs.edit()
                    .putString("device_type_override", selectedDeviceType[0])
                    .putBoolean("device_prompt_shown", true)
                    .apply();

            dialog.dismiss();
            // Rebuilds the activity so the new override drives the layout chosen in setupActivity.
            // The saved flag keeps this dialog from showing again.
            recreate();
        });

        dialog.show();
    }

    // Resolves known ad domains in the background; sinkholed or unresolvable ones
    // while control domains resolve indicate an ad blocker.
    private void checkAdBlockerAndPrompt() {
        // A new single-thread executor is made for each probe and shut down on each return path so
        // its thread can end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // Without a validated connection, failed lookups would look like blocking, so the
            // probe quits.
            if (!hasValidatedInternet()) {
                executor.shutdown();
                return;
            }

            // A system property can replace each hostname; the literals are only the defaults.
            String[] adDomains = {
                    System.getProperty("adprobe.ad.domain1", "googleads.g.doubleclick.net"),
                    System.getProperty("adprobe.ad.domain2", "pagead2.googlesyndication.com"),
                    System.getProperty("adprobe.ad.domain3", "www.highperformanceformat.com")
            };

            String[] controlDomains = {
                    System.getProperty("adprobe.control.domain1", "google.com"),
                    System.getProperty("adprobe.control.domain2", "cloudflare.com"),
                    System.getProperty("adprobe.control.domain3", "microsoft.com")
            };

            int controlSuccess = 0;
            for (String domain : controlDomains) {
                if (resolveDomain(domain).resolved) controlSuccess++;
            }

            // If no control domain resolves, DNS as a whole is failing and nothing can be
            // concluded.
            if (controlSuccess == 0) {
                executor.shutdown();
                return;
            }

            int mockedCount = 0;
            int dnsFailureCount = 0;

            for (String adDomain : adDomains) {
                DnsResult result = resolveDomain(adDomain);
                if (result.resolved) {
                    if (isSinkholeIp(result.ip)) mockedCount++;
                } else {
                    dnsFailureCount++;
                }
            }

            boolean isBlockerDetected = (mockedCount >= 1) ||
                    (dnsFailureCount >= 2 && controlSuccess >= 2);

            if (isBlockerDetected) {
                // The dialog is posted to the main looper because views may only be touched on
                // that thread.
                handler.post(() -> showAdBlockerDialog());
            }
            executor.shutdown();
        });
    }

    /**
     * Returns true only when the active network offers internet and the system has validated it; a
     * missing service, network or capability set returns false.
     */
    private boolean hasValidatedInternet() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network nw = cm.getActiveNetwork();
        if (nw == null) return false;
        NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
        if (actNw == null) return false;
        return actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Pairs the outcome of a lookup with its address text; resolveDomain leaves ip null whenever
     * resolved is false.
     */
    public static class DnsResult {
        final boolean resolved;
        final String ip;
        public DnsResult(boolean resolved, String ip) {
            this.resolved = resolved;
            this.ip = ip;
        }
    }

    /**
     * Blocks while looking up, so it must run off the main thread as the probe does. getByName
     * yields one address, and any exception or blank address text counts as not resolved.
     */
    private DnsResult resolveDomain(String domain) {
        try {
            InetAddress address = InetAddress.getByName(domain);
            String ip = (address != null) ? address.getHostAddress() : null;
            return (ip != null && !ip.trim().isEmpty()) ? new DnsResult(true, ip) : new DnsResult(false, null);
        } catch (Exception e) {
            return new DnsResult(false, null);
        }
    }

    // Loopback or unspecified addresses are what DNS-based blockers answer with
    private boolean isSinkholeIp(String ip) {
        if (ip == null) return false;
        // These are exact string matches, so only these three textual forms count as sinkhole
        // answers.
        return ip.equals("127.0.0.1") ||
                ip.equals("0.0.0.0") ||
                ip.equals("::1");
    }

    private void showAdBlockerDialog() {
        // The probe's result can arrive after the activity has started closing, and the dialog is
        // skipped then.
        if (isFinishing() || isDestroyed()) return;

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ad_blocker_detected_title))
                .setMessage(getString(R.string.ad_blocker_detected_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.button_continue), (d, w) -> {
                    d.dismiss();
                    // Continue reruns the whole probe, so the dialog comes back if blocking is
                    // still detected.
                    checkAdBlockerAndPrompt();
                })
                .setNegativeButton(getString(R.string.skip), (d, w) -> d.dismiss())
                .show();
    }

    private void showSnifferDetectedDialog(String snifferName) {
        new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
                .setTitle("Security Alert")
                .setMessage("A network modification tool (" + snifferName + ") has been detected. For security reasons, you must uninstall this application to use Reezn.")
                .setCancelable(false)
                .setPositiveButton("Exit", (d, w) -> {
                    // finishAffinity closes this task's activities, then System.exit ends the
                    // process.
                    finishAffinity();
                    System.exit(0);
                })
                .show();
    }

    private void initializeDependencies() {
        DownloadTracker.getInstance(this);
        // Runs on every setup, so each creation of this activity subscribes again to the general
        // topic.
        FirebaseMessaging.getInstance().subscribeToTopic("general");
    }

    @SuppressLint("NonConstantResourceId")
    private void initializeUserInterface() {
        // The bar may be absent from the layout, hence the null checks.
        BottomNavigationView bottomNavView = findViewById(R.id.bottom_navigation);
        permissionManager = new PermissionManager(this, requestPermissionLauncher);

        if (isTvMode) {
            if (bottomNavView != null) bottomNavView.setVisibility(View.GONE);
            // TV mode shows a single fragment through replace, so neither activeFragment nor the
            // bar's listener is used.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, tvHomeFragment)
                    .commit();
        } else {
            if (bottomNavView != null) {
                bottomNavView.setVisibility(View.VISIBLE);
                bottomNavView.setOnItemSelectedListener(item -> handleNavItem(item));
            }
            initializeMobileFragments();
        }
    }

    private void initializeMobileFragments() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // After a recreate the fragment manager restores the old fragments into the container;
        // removing them keeps them from stacking under the new instances.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored.getId() == R.id.fragment_container) fragmentTransaction.remove(restored);
        }
        // Home is added last and left visible, which matches activeFragment's starting value. The
        // others are added hidden so that switching tabs keeps their state.
        fragmentTransaction.add(R.id.fragment_container, moreFragment, FragmentMore.class.getName()).hide(moreFragment);
        fragmentTransaction.add(R.id.fragment_container, libraryFragment, FragmentMylist.class.getName()).hide(libraryFragment);
        fragmentTransaction.add(R.id.fragment_container, localFragment, FragmentLocal.class.getName()).hide(localFragment);
        fragmentTransaction.add(R.id.fragment_container, homeFragment, FragmentHome.class.getName());
        fragmentTransaction.commit();
    }

    private boolean handleNavItem(MenuItem item) {
        int id = item.getItemId();
        // Live TV opens outside this activity, and returning false leaves the bar's selected item
        // unchanged.
        if (id == R.id.nav_tv) {
            LiveTvLauncher.launch(this, null);
            return false;
        }

        Fragment nextFragment = (id == R.id.nav_home) ? homeFragment :
                (id == R.id.nav_local) ? localFragment :
                        (id == R.id.nav_library) ? libraryFragment :
                                (id == R.id.nav_menu) ? moreFragment : null;

        if (nextFragment != null) {
            switchFragment(nextFragment);
            return true;
        }
        return false;
    }

    private void switchFragment(Fragment nextFragment) {
        // Hiding and showing, rather than replacing, keeps each fragment and its views alive
        // between tabs.
        if (activeFragment != nextFragment) {
            getSupportFragmentManager().beginTransaction()
                    .hide(activeFragment)
                    .show(nextFragment)
                    .commit();
            activeFragment = nextFragment;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        getSupportFragmentManager().getBackStackEntryCount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Picks the platform splash screen on API 31+ and the compat one below
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);

        super.onCreate(savedInstanceState);
        // Keeps the splash screen up until setup is done or while routing to the player
        splashScreen.setKeepOnScreenCondition(this::checkNotReadyOrRouting);

        // When the user is redirected, setup is skipped and isReady stays false, so the splash
        // stays up until the activity finishes.
        if (isUserNotAuthenticated()) return;

        setupActivity();
        PlaylistManager.init(this);

        // Set after setup so the splash covers layout building. It is also reached when setup
        // stopped at the tool dialog, which lets that dialog appear.
        isReady.set(true);
        handleSportsNotificationIntent(getIntent());
    }

    private boolean checkNotReadyOrRouting() {
        return !isReady.get() || isRoutingToPlayer.get();
    }

    private void handleIntent(Intent intent, boolean isNewIntent) {
        if (intent == null) return;
        // Selecting the item fires the bar's listener, which switches to the local fragment. The
        // extra is then removed so the same intent isn't acted on again, such as after a recreate.
        if (!isTvMode && "local".equals(intent.getStringExtra("fragmentToOpen"))) {
            BottomNavigationView bottomNavView = findViewById(R.id.bottom_navigation);
            if (bottomNavView != null) bottomNavView.setSelectedItemId(R.id.nav_local);
            intent.removeExtra("fragmentToOpen");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent from now on, including after a recreate.
        setIntent(intent);
        handleIntent(intent, false);
        handleSportsNotificationIntent(intent);
    }

    private void handleSportsNotificationIntent(Intent intent) {
        // A match is launched only when the extras carry at least one mapped channel. The id extra
        // is removed either way, so the same intent cannot launch the match twice.
        if (intent != null && intent.hasExtra("sports_match_id")) {
            SportModel.Match match = new SportModel.Match();
            match.id = intent.getStringExtra("sports_match_id");

            ArrayList<String> channels = intent.getStringArrayListExtra("sports_mapped_channels");
            match.mappedChannels = channels;

            if (channels != null && !channels.isEmpty()) {
                SportsPlayerLauncher launcher = new SportsPlayerLauncher(this);
                launcher.launchMatch(match);
            }

            intent.removeExtra("sports_match_id");
        }
    }

    private void requestStartupPermissions() {
        permissionManager.requestNotificationPermission();
        // Storage permissions are requested only below API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            permissionManager.requestStoragePermissions();
        }
    }

    private void navigateTo(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        // Clearing the task means back cannot return here, and finish ends this instance right
        // away.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (permissionManager != null) {
            // Runs 300 ms after every resume. It is skipped while permissionManager is null
            // because onCreate stopped early.
            new Handler(Looper.getMainLooper()).postDelayed(this::requestStartupPermissions, 300);
        }
    }
}
