/*
 * Loads drama topics from a remote endpoint and lists them vertically. onCreate sets up the
 * RecyclerView and starts a background thread. That thread posts a fixed request body, reads the
 * whole reply, decrypts it and parses the JSON into DramaTopic objects. Only the adapter setup
 * returns to the UI thread, through runOnUiThread. A tapped topic opens ShowsActivity with its id.
 * A failure at any stage is only logged, and the list then stays empty.
 */
package com.norrotec.rplayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.drama.DramaAdapter;
import com.norrotec.rplayer.drama.DramaTopic;
import com.norrotec.rplayer.drama.ShowsActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class DramaActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    /**
     * The endpoint comes from the drama.shows.url system property if it is set, otherwise from the
     * default address.
     */
    private static final String SERVER_URL = System.getProperty("drama.shows.url", "http://shows.example/search/v3/getShowsTopics");
    /**
     * Sent unchanged as the request body, in the same Base64 ciphertext, colon, Base64 IV layout
     * that decrypt parses.
     */
    private static final String ENCRYPTED_POST = "0ItyTBtb58kb1zOEruWTFsjIsKhw7EC2wQkF2I2hwxDZpmoKAvPtFqnjh1VfxQoaNjnmiIYgPs3TUS/fIIg1bMktxsLT95CwaAdzfzWDm3wp1YHtpEdAq/mpwZNWUdiOnqPkJx7hHgle2cNHhKCkZMU2LbzAQFre+nMiAgnihJ/BBwHMgZoWdcKNFrgyIYcAi1zxXQDhQJU6LJzT0kCif6UopMC+abnzP9em2x2hY3o+XBU7hox3MDa3hJu7zNZq5mKLD8cAurCveFgxdg9Mf+8euuPZBA6lL8WZZ72QB59ZXJztDZofeqU9SeAIBXm/mV+JwN/YheCz6mDrQbG5my1RpLV6RaG4jK8AN7SyVs0gS/219XLRn5whu7bZVs/ZJhKFNN/LMMkKx/z7G+QfSA0b3LqRB+GJW+ofHoHOORaI906/yHqbe12c4LOpPKSc1q5uqLSiBrAx3ZLoUQTKQEGLxnfe9wjirvadelWPbD9Bnh9UKmjnKQPggu5GkOejPpIkmTRa2IXO63kptcSNiY/LKdcZahc+YbphNql5N9tv/hlP4HwPqpJ+EaxeKwai7CfQto/qGagV1mxe9X5om2m3ujkdJ1QsJ+H8q3t9YLFVSw7XbDoNjAXDIi0UtswiDyLrBdQwNjt6JGk8cLY9qxqHsRlZnQaG/aHCgNiqnCmUrVXQrgp0M6rJmcrdbCLm:ZmVkY2JhOTg3NjU0MzIxMA==";
    /**
     * The bytes of this string are the AES key, so it must stay exactly 16 bytes long or
     * cipher.init throws.
     */
    private static final String AES_KEY = "AES_KEY_16_BYTES"; // 16 bytes for AES-128


    private static final String TAG = "DramaActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drama);

        recyclerView = findViewById(R.id.dramaRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        loadDramaTopics();
    }

    
    /**
     * Splits the input on the colon, Base64-decodes the ciphertext and the IV, and decrypts with
     * AES in CBC mode with PKCS5 padding. Every failure returns null, which the caller reports as
     * a decryption failure. That covers a missing colon, bad Base64, a wrong key and bad padding.
     * The plaintext is built with the platform default charset.
     */
    private String decrypt(String encryptedData) {
        try {
            String[] parts = encryptedData.split(":");
            byte[] ciphertext = Base64.decode(parts[0], Base64.DEFAULT);
            byte[] iv = Base64.decode(parts[1], Base64.DEFAULT);
            
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(AES_KEY.getBytes(), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            
            byte[] decryptedBytes = cipher.doFinal(ciphertext);
            return new String(decryptedBytes);
        } catch (Exception e) {
            return null;
        }
    }
    
    private void loadDramaTopics() {
        // The network call runs off the main thread because Android forbids network access there.
        Thread thread = new Thread(() -> fetchDramaTopics(this));  // Start a new thread to fetch data in the background
        thread.start();
    }
    
    /**
     * Handle topic click
     */
    public static void onTopicClicked(DramaActivity activity, DramaTopic topic) {
        // Forwards to the instance method, as do the two static helpers below.
        activity.performTopicClick(topic);
    }

    /**
     * Fetch drama topics
     */
    public static void fetchDramaTopics(DramaActivity activity) {
        activity.performFetchTopics();
    }

    /**
     * Display drama topics in RecyclerView
     */
    public static void displayTopics(DramaActivity activity, List list) {
        activity.performDisplayTopics(list);
    }

    /**
     * Fetches and processes drama topics from API
     * Uses HttpURLConnection to get encrypted data and decrypts it
     */
    private void performFetchTopics() {
        HttpURLConnection conn = null;
        try {
            // Create HTTP connection to API endpoint
            URL url = new URL(SERVER_URL);
            conn = (HttpURLConnection) url.openConnection();
            // Setting doOutput lets a body be written, and getOutputStream then opens the
            // connection.
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/plain");
            conn.setDoOutput(true);

            // Send encrypted data to API
            try (OutputStream os = conn.getOutputStream()) {
                os.write(ENCRYPTED_POST.getBytes());
                os.flush();
            }

            // Read server response
            StringBuilder response = new StringBuilder();
            // getInputStream throws for error status codes, which ends in the outer catch. Lines
            // are appended without their breaks, so a multi-line reply becomes one string before
            // decrypt splits it.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            }

            // Decrypt the response
            String decryptedData = decrypt(response.toString());

            if (decryptedData != null) {
                parseAndDisplayTopics(decryptedData);
            } else {
                Log.e(TAG, "Failed to decrypt drama topics");
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch drama topics", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Opens ShowsActivity with selected topic
     */
    private void performTopicClick(DramaTopic topic) {
        Intent intent = new Intent(this, ShowsActivity.class);
        // The id goes under the extra key TOPIC_ID, which the receiving screen has to use as well.
        intent.putExtra("TOPIC_ID", topic.getId());
        startActivity(intent);
    }

    /**
     * Parses JSON response and creates DramaTopic objects
     */
    private void parseAndDisplayTopics(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // If the data key is missing or is not an array, the call throws and aborts the whole
            // parse. A missing field inside an item falls back to an empty string instead.
            JSONArray dataArray = jsonObject.getJSONArray("data");

            // Create list to store topics
            ArrayList<DramaTopic> topics = new ArrayList<>();

            // Process each topic in the array
            for (int i = 0; i < dataArray.length(); i++) {
                // An entry that is not an object throws here and drops every topic parsed so far.
                JSONObject topicObj = dataArray.getJSONObject(i);

                // Extract topic information
                String id = topicObj.optString("id", "");
                String name = topicObj.optString("name", "");
                String imageUrl = topicObj.optString("image", "");

                // Create topic object and add to list
                DramaTopic topic = new DramaTopic(id, name, imageUrl);
                topics.add(topic);
            }

            // Update UI on main thread
            runOnUiThread(() -> displayTopics(this, topics));

        } catch (Exception e) {
            Log.e(TAG, "Failed to parse drama topics", e);
        }
    }

    /**
     * Sets up RecyclerView with adapter
     */
    private void performDisplayTopics(List topics) {
        // Create adapter with click listener
        DramaAdapter adapter = new DramaAdapter(topics, topic -> onTopicClicked(this, topic));
        // Each call replaces any earlier adapter. The adapter's click lambda sends taps through
        // onTopicClicked to performTopicClick.
        recyclerView.setAdapter(adapter);
    }
}
