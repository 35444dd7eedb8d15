/*
 * Shows today's sports matches grouped by league and schedules an alert for each one. onCreateView
 * connects the list to leaguesList, pads the list below the parent's app bar once the bar has a
 * height, and starts a fetch on a one-off background thread. That thread posts today's date to the
 * server, groups the returned matches by localized league name in the order they arrive, and
 * schedules a notification per match when alerts are enabled. It then hands the result to the main
 * thread, where applyLeagues refills the list or shows the empty state. Every failure ends in the
 * empty state, and tapping a match starts playback through SportsPlayerLauncher.
 */
package com.norrotec.rplayer.sports;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.appconfig.FallbackDomainInterceptor;
import com.norrotec.rplayer.features.appconfig.SecurityInterceptor;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.helpers.TimeUtils;
import com.norrotec.rplayer.models.SportModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SportsFragment extends Fragment {

    private ProgressBar loadingProgress;
    private LinearLayout layoutEmptyState;
    private RecyclerView recyclerView;
    private SportsLeagueAdapter adapter;

    /**
     * The adapter's backing list; it is changed only on the main thread in applyLeagues, and each
     * change is followed by notifyDataSetChanged.
     */
    private final List<SportModel.League> leaguesList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragments_sports, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        loadingProgress = view.findViewById(R.id.lottie1);
        layoutEmptyState = view.findViewById(R.id.layout_empty_state);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SportsLeagueAdapter(getContext(), leaguesList, SportsFragment.this::launchMatch);
        recyclerView.setAdapter(adapter);

        setupParentPadding(view);
        fetchTodayMatches();

        return view;
    }

    private void setupParentPadding(View rootView) {
        // Global layout fires many times; the listener keeps checking until the app bar has a
        // height above zero, then removes itself so the padding is set only once.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getParentFragment() instanceof FragmentHome && isAdded()) {
                    FragmentHome homeFragment = (FragmentHome) getParentFragment();
                    View appBar = homeFragment.getView() != null ? homeFragment.getView().findViewById(R.id.app_bar_home) : null;
                    
                    if (appBar != null && appBar.getHeight() > 0) {
                        int appBarHeight = appBar.getHeight();
                        // Top padding equal to the bar height keeps the first row from sitting
                        // under the bar; for example a 168 px bar gives 168 px of padding.
                        recyclerView.setPadding(0, appBarHeight, 0, 0);
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });
    }

    private void fetchTodayMatches() {
        loadingProgress.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        layoutEmptyState.setVisibility(View.GONE);

        // Each fetch gets a new single-thread executor. Calling shutdown right after execute still
        // lets the queued task run to the end, and then the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> fetchMatchesInBackground(handler));
        executor.shutdown();
    }

    private void fetchMatchesInBackground(Handler handler) {
        try {
            // Locale.US keeps the digits ASCII whatever the device locale, so the server always
            // gets the same day_month_year format.
            SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy", Locale.US);
            String todayDate = sdf.format(new Date());

            String apiUrl = DomainHelper.getApiBaseUrlNative() + "get_sports_db.php";

            // A new client is built for each fetch, with 10 second connect and read limits; the
            // two interceptors run in the order they are added.
            OkHttpClient sportsClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .addInterceptor(new SecurityInterceptor())
                    .addInterceptor(new FallbackDomainInterceptor())
                    .build();

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            // The date is joined into the JSON text without escaping, which works because the
            // format only produces digits and underscores.
            RequestBody body = RequestBody.create("{\"secret\":\"YOUR_API_SECRET\", \"date\":\"" + todayDate + "\"}", JSON);
            Request request = new Request.Builder().url(apiUrl).post(body).build();

            // try-with-resources closes the response. A failed status, a missing body, or a
            // missing data object or matches array all throw and end in showError.
            try (Response response = sportsClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    JSONObject rootObject = new JSONObject(response.body().string());
                    JSONObject dataObject = rootObject.optJSONObject("data");
                    if (dataObject == null) throw new Exception("Empty data");

                    JSONArray matchesArray = dataObject.optJSONArray("matches");
                    if (matchesArray == null) throw new Exception("No matches array");

                    // Group matches by league name, keeping the order in which leagues appear
                    Map<String, SportModel.League> leaguesMap = new LinkedHashMap<>();

                    SharedPreferences prefs = getContext().getSharedPreferences("user_data", Context.MODE_PRIVATE);
                    boolean isNoti = prefs.getBoolean("sports_notifications", true);
                    // The language code chooses which translation getLocalizedString returns, and
                    // defaults to "en".
                    String langCode = prefs.getString("content_language_api_code", "en");

                    for (int i = 0; i < matchesArray.length(); i++) {
                        JSONObject mObj = matchesArray.getJSONObject(i);

                        String leagueName = getLocalizedString(mObj, "league", langCode);
                        // Matches with no readable league name are all grouped under "Other".
                        if (leagueName.equals("Unknown")) leagueName = "Other";

                        // The LinkedHashMap keeps leagues in the order they first appear, and the
                        // first match of each league supplies its logo.
                        SportModel.League league = leaguesMap.get(leagueName);
                        if (league == null) {
                            league = new SportModel.League();
                            league.title = leagueName;
                            league.logoUrl = mObj.optString("league_logo", "");
                            leaguesMap.put(leagueName, league);
                        }

                        SportModel.Match match = new SportModel.Match();
                        match.id = mObj.optString("id");

                        String localizedTitle = getLocalizedString(mObj, "title", langCode);
                        // Splits on any of four separator words, without regard to case, with
                        // whitespace on both sides. "A vs B" gives home A and away B. A title with
                        // no separator stays whole as home with an empty away. With several
                        // separators, only the first and last parts are used.
                        String[] titleSplit = localizedTitle.split("(?i)\\s+(vs|ضد|contre|contra)\\s+");

                        if (titleSplit.length > 1) {
                            match.homeName = titleSplit[0].trim();
                            match.awayName = titleSplit[titleSplit.length - 1].trim();
                        } else {
                            match.homeName = localizedTitle.trim();
                            match.awayName = "";
                        }

                        match.homeImg = mObj.optString("team1_logo");
                        match.awayImg = mObj.optString("team2_logo");
                        // status holds the raw start_time text, which is also passed on below when
                        // the alert is scheduled.
                        match.status = mObj.optString("start_time");
                        match.result = "VS";

                        match.mappedChannels = new ArrayList<>();
                        JSONArray channelsArr = mObj.optJSONArray("channels");
                        if (channelsArr != null) {
                            for (int j = 0; j < channelsArr.length(); j++) {
                                match.mappedChannels.add(channelsArr.optString(j));
                            }
                        }

                        league.matches.add(match);

                        if (isNoti) {
                            // The alert title is rebuilt from the two names, so a title that did
                            // not split ends in " vs " with nothing after it.
                            String matchTitle = match.homeName + " vs " + match.awayName;
                            TimeUtils.scheduleMatchNotification(getContext(), match.id, matchTitle, match.status, match.mappedChannels, league.title);
                        }
                    }

                    // Convert map values back to list for the adapter
                    List<SportModel.League> resultList = new ArrayList<>(leaguesMap.values());
                    // Only the finished list crosses to the main thread; leaguesList itself is
                    // never touched on this thread.
                    handler.post(() -> applyLeagues(resultList));
                } else {
                    throw new Exception("API Error or no matches found for today");
                }
            }
        } catch (Exception e) {
            // Any exception, including a JSON parse error or a network failure, shows the empty
            // state.
            handler.post(this::showError);
        }
    }

    /**
     * For a per-language object this returns the langCode entry if there is one, otherwise its
     * "en" entry or "Unknown". A plain string is returned unchanged, and a missing or other-typed
     * value gives "Unknown". For example, {"en":"Cup","fr":"Coupe"} with "fr" gives Coupe, and
     * with "de" gives Cup.
     */
    private String getLocalizedString(JSONObject obj, String key, String langCode) {
        Object val = obj.opt(key);
        if (val instanceof JSONObject) {
            JSONObject json = (JSONObject) val;
            if (json.has(langCode)) {
                return json.optString(langCode);
            } else {
                return json.optString("en", "Unknown");
            }
        } else if (val instanceof String) {
            return (String) val;
        }
        return "Unknown";
    }

    private void applyLeagues(List<SportModel.League> newLeagues) {
        // The fetch may finish after the fragment is detached; this check leaves the views and
        // adapter alone in that case.
        if (!isAdded()) return;

        leaguesList.clear();
        leaguesList.addAll(newLeagues);
        adapter.notifyDataSetChanged();

        loadingProgress.setVisibility(View.GONE);

        // An empty result, such as a day with no matches, shows the empty-state layout instead of
        // a blank list.
        if (leaguesList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            layoutEmptyState.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            layoutEmptyState.setVisibility(View.GONE);
        }
    }

    private void showError() {
        if (isAdded()) {
            loadingProgress.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            layoutEmptyState.setVisibility(View.VISIBLE);
        }
    }

    private void launchMatch(SportModel.Match match) {
        // A new SportsPlayerLauncher is created for each tap, using the fragment's current
        // context.
        SportsPlayerLauncher launcher = new SportsPlayerLauncher(getContext());
        launcher.launchMatch(match);
    }
}
