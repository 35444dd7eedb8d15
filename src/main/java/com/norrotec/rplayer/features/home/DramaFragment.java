/*
 * Shows a grid of drama topics fetched from a server, with a progress view, an error view with
 * retry, and an optional IronSource banner. onViewCreated creates a single-thread executor, binds
 * the views, observes premium status and starts a load. On that background thread the fragment
 * POSTs a fixed encrypted body, reads the text reply, AES-decrypts it, and parses the JSON "data"
 * array into DramaTopic objects. Every result or failure is posted to the main thread, where
 * setUiState makes one of three layouts visible. Tapping a topic opens ShowsActivity, and
 * lifecycle callbacks are forwarded to IronSource.
 */
package com.norrotec.rplayer.features.home;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.drama.DramaAdapter;
import com.norrotec.rplayer.drama.DramaTopic;
import com.norrotec.rplayer.drama.ShowsActivity;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;
import com.norrotec.rplayer.helpers.PremiumManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class DramaFragment extends Fragment {

    private static final String TAG = "DramaFragment";
    /**
     * Read from the "drama.topics.url" system property once, at class load, with the literal URL
     * as the fallback.
     */
    private static final String SERVER_URL = System.getProperty("drama.topics.url", "http://topics-host.example/search/v3/getShowsTopics");
    /**
     * decrypt turns this string into key bytes with the platform default charset. The byte length
     * picks AES-128, -192 or -256, and any other length makes cipher init throw, so decrypt
     * returns null.
     */
    private static final String AES_KEY = "REPLACE_ME_KEY16";
    /**
     * Written unchanged as the POST body; the client never decrypts it itself.
     */
    private static final String ENCRYPTED_POST = "0ItyTBtb58kb1zOEruWTFsjIsKhw7EC2wQkF2I2hwxDZpmoKAvPtFqnjh1VfxQoaNjnmiIYgPs3TUS/fIIg1bMktxsLT95CwaAdzfzWDm3wp1YHtpEdAq/mpwZNWUdiOnqPkJx7hHgle2cNHhKCkZMU2LbzAQFre+nMiAgnihJ/BBwHMgZoWdcKNFrgyIYcAi1zxXQDhQJU6LJzT0kCif6UopMC+abnzP9em2x2hY3o+XBU7hox3MDa3hJu7zNZq5mKLD8cAurCveFgxdg9Mf+8euuPZBA6lL8WZZ72QB59ZXJztDZofeqU9SeAIBXm/mV+JwN/YheCz6mDrQbG5my1RpLV6RaG4jK8AN7SyVs0gS/219XLRn5whu7bZVs/ZJhKFNN/LMMkKx/z7G+QfSA0b3LqRB+GJW+ofHoHOORaI906/yHqbe12c4LOpPKSc1q5uqLSiBrAx3ZLoUQTKQEGLxnfe9wjirvadelWPbD9Bnh9UKmjnKQPggu5GkOejPpIkmTRa2IXO63kptcSNiY/LKdcZahc+YbphNql5N9tv/hlP4HwPqpJ+EaxeKwai7CfQto/qGagV1mxe9X5om2m3ujkdJ1QsJ+H8q3t9YLFVSw7XbDoNjAXDIi0UtswiDyLrBdQwNjt6JGk8cLY9qxqHsRlZnQaG/aHCgNiqnCmUrVXQrgp0M6rJmcrdbCLm:ZmVkY2JhOTg3NjU0MzIxMA==";

    private RecyclerView recyclerView;
    private DramaAdapter dramaAdapter;
    private ExecutorService executorService;
    private LinearLayout progressLayout, errorLayout;
    private Button retryButton;

    private LinearLayout bannerContainer;
    private WebView adsterraBanner;

    /**
     * setUiState maps each value to exactly one visible layout among progress, content and error.
     */
    public enum UiState { LOADING, CONTENT, ERROR }

    private FrameLayout ironsource_banner_1;
    private IronSourceBannerLayout isBanner1;
    /**
     * This flag and the next stop loadIronSourceBanners from starting a second init while one is
     * pending or already done; onDestroyView clears both.
     */
    private boolean isIronSourceLoading = false;
    private boolean isIronSourceLoaded = false;
    /**
     * Bound to the main looper so the executor thread can hand view updates back to the UI thread.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private boolean isUserPremium = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_drama, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fresh executor is made for each view, because onDestroyView shuts the previous one
        // down. A single thread runs retries one after another, never in parallel.
        executorService = Executors.newSingleThreadExecutor();
        initializeViews(view);
        setupParentPadding(view);

        // The observer is tied to the view lifecycle, so it stops receiving premium updates once
        // the view is destroyed.
        PremiumManager.getInstance().getPremiumStatus().observe(getViewLifecycleOwner(),
                this::applyPremiumState);

        loadDramaTopics();
    }

    /**
     * A true value hides the whole banner container. A false value changes no visibility, so a
     * hidden container stays hidden.
     */
    private void applyPremiumState(Boolean isPremium) {
        isUserPremium = isPremium;
        if (isPremium) {
            if (bannerContainer != null) bannerContainer.setVisibility(View.GONE);
        }
    }

    private void initializeViews(View view) {
        recyclerView = view.findViewById(R.id.dramaRecyclerView);
        progressLayout = view.findViewById(R.id.linear_progress);
        errorLayout = view.findViewById(R.id.linear_error_state);
        retryButton = view.findViewById(R.id.btnRetry);

        bannerContainer = view.findViewById(R.id.banner_container);
        adsterraBanner = view.findViewById(R.id.adsterra_banner_1);
        ironsource_banner_1 = view.findViewById(R.id.ironsource_banner_1);

        // Six columns on a TV, three on other devices.
        int spanCount = isTvDevice(requireContext()) ? 6 : 3;
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), spanCount));
        // Retry runs the whole load again, including the network request.
        retryButton.setOnClickListener(v -> loadDramaTopics());
    }

    /**
     * Either check is enough: a television UI mode, or the leanback system feature.
     */
    private boolean isTvDevice(Context context) {
        UiModeManager uiModeManager =
                (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

        if (uiModeManager != null &&
                uiModeManager.getCurrentModeType() ==
                        Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }

        return context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    private void setupParentPadding(View view) {
        if (getParentFragment() instanceof FragmentHome) {
            FragmentHome home = (FragmentHome) getParentFragment();
            // Posting waits until after layout, so the parent's app bar has a measured height to
            // read.
            view.post(() -> applyPadding(home));
        }
    }

    private void applyPadding(FragmentHome home) {
        int appBarHeight = home.getMeasuredAppBarHeight();
        // A height of zero, meaning the app bar is not measured yet, leaves the existing padding
        // as it is.
        if (appBarHeight > 0) {
            recyclerView.setPadding(0, appBarHeight, 0, 0);
        }
    }

    private void loadDramaTopics() {
        // The progress view is shown on the main thread before the fetch is queued on the
        // background thread.
        setUiState(UiState.LOADING);
        executorService.execute(() -> fetchTopicsFromServer());
    }

    /**
     * Any earlier banner is destroyed and its container emptied before a new one is made, so
     * repeated calls do not stack banners. A failed ad load hides the whole banner container.
     */
    final void executeIronSourceBannerLoad() {
        if (getActivity() == null) return;

        if (isBanner1 != null) {
            IronSource.destroyBanner(isBanner1);
            ironsource_banner_1.removeAllViews();
        }

        isBanner1 = IronSource.createBanner(getActivity(), ISBannerSize.BANNER);

        if (isBanner1 != null && ironsource_banner_1 != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );

            ironsource_banner_1.addView(isBanner1, 0, params);

            isBanner1.setLevelPlayBannerListener(new LevelPlayBannerListener() {
                @Override
                public void onAdLoadFailed(IronSourceError error) {
                    isIronSourceLoading = false;
                    if (bannerContainer != null) bannerContainer.setVisibility(View.GONE);
                }

                @Override public void onAdScreenPresented(AdInfo adInfo) {}
                @Override public void onAdScreenDismissed(AdInfo adInfo) {}
            });
            IronSource.loadBanner(isBanner1);
        } else {
            isIronSourceLoading = false;
        }
    }

    /**
     * Runs on the executor thread. A reply that cannot be decrypted, or any exception, leads to
     * the error view. Exceptions include network errors and the one getInputStream throws for an
     * HTTP error status. The connection is closed in every case.
     */
    private void fetchTopicsFromServer() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(SERVER_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/plain");
            conn.setDoOutput(true);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(ENCRYPTED_POST.getBytes());
                os.flush();
            }

            StringBuilder response = new StringBuilder();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) response.append(line);
            }

            String decrypted = decrypt(response.toString());
            if (decrypted != null) {
                parseAndDisplayTopics(decrypted);
            } else {
                mainThreadHandler.post(this::showTopicsError);
            }

        } catch (Exception e) {
            mainThreadHandler.post(this::showTopicsLoadError);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // Input is "base64(ciphertext):base64(iv)"; returns null on any failure.
    private String decrypt(String encryptedText) {
        try {
            // "X:Y" gives ciphertext X and IV Y, and any text after a second colon is ignored.
            // Input with no colon throws on parts[1], which is caught here as null.
            String[] parts = encryptedText.split(":");
            byte[] encrypted = Base64.decode(parts[0], Base64.DEFAULT);
            byte[] iv = Base64.decode(parts[1], Base64.DEFAULT);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKey =
                    new SecretKeySpec(AES_KEY.getBytes(), "AES");

            // The decoded IV must be 16 bytes for AES/CBC; any other length throws and yields
            // null.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] decrypted = cipher.doFinal(encrypted);
            // The plaintext is decoded with the platform default charset.
            return new String(decrypted);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Still on the executor thread: the whole list is built first, then posted to the main thread
     * in one step. A missing field becomes an empty string. A missing "data" array or a non-object
     * element throws, which leads to the parse-failure path.
     */
    private void parseAndDisplayTopics(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray data = root.getJSONArray("data");
            List<DramaTopic> topics = new ArrayList<>();

            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                topics.add(new DramaTopic(
                        obj.optString("id", ""),
                        obj.optString("name", ""),
                        obj.optString("image", "")
                ));
            }

            mainThreadHandler.post(() -> showTopicList(topics));

        } catch (Exception e) {
            mainThreadHandler.post(this::showParseFailure);
        }
    }

    private void showTopicList(List<DramaTopic> topics) {
        // An empty "data" array shows the error view rather than an empty grid.
        if (topics.isEmpty()) {
            showErrorState();
        } else {
            // Each successful load replaces the adapter, and taps are routed to openTopic.
            dramaAdapter = new DramaAdapter(topics, this::openTopic);
            recyclerView.setAdapter(dramaAdapter);
            setUiState(UiState.CONTENT);
        }
    }

    private void openTopic(DramaTopic topic) {
        Intent intent = new Intent(requireContext(), ShowsActivity.class);
        // ShowsActivity receives the topic under the extras "TOPIC_ID" and "TOPIC_NAME".
        intent.putExtra("TOPIC_ID", topic.getId());
        intent.putExtra("TOPIC_NAME", topic.getName());
        startActivity(intent);
    }

    private void setUiState(UiState state) {
        progressLayout.setVisibility(state == UiState.LOADING ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(state == UiState.CONTENT ? View.VISIBLE : View.GONE);
        errorLayout.setVisibility(state == UiState.ERROR ? View.VISIBLE : View.GONE);
    }

    private void showTopicsLoadError() { showErrorState(); }
    private void showTopicsError() { showErrorState(); }
    private void showErrorState() { setUiState(UiState.ERROR); }
    private void showParseFailure() { setUiState(UiState.ERROR); }

    @Override
    public void onResume() {
        super.onResume();
        // IronSource is told about resume only while the fragment is attached to an activity.
        if (getActivity() != null) IronSource.onResume(getActivity());
    }

    @Override
    public void onPause() {
        // IronSource is paused before super.onPause.
        if (getActivity() != null) IronSource.onPause(getActivity());
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        isIronSourceLoaded = false;
        isIronSourceLoading = false;

        if (isBanner1 != null) IronSource.destroyBanner(isBanner1);
        super.onDestroyView();

        // shutdownNow interrupts a fetch that is still running and drops any queued reload.
        if (executorService != null) executorService.shutdownNow();
    }

    private void loadIronSourceBanners() {
        // Returns early while an init is pending or after one has completed. The loading flag is
        // set before init, and completion sets the loaded flag.
        if (getActivity() == null || isIronSourceLoading || isIronSourceLoaded) return;

        isIronSourceLoading = true;
        IronSource.init(getActivity(), "YOUR_IRONSOURCE_APP_KEY",
                new InitializationListener() {
                    @Override
                    public void onInitializationComplete() {
                        isIronSourceLoaded = true;
                    }
                });
    }
}
