/*
 * Plays one YouTube trailer whose video id comes from the launching intent's "key" extra. onCreate
 * binds the views and checks the id. A missing or empty id shows a toast and closes the screen.
 * Otherwise it registers a player listener that loads the id once the embedded player reports it
 * is ready. The other public methods are standalone helpers for toasts, view positions, random
 * numbers, list selections and display metrics.
 */
package com.norrotec.rplayer.activities;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.norrotec.rplayer.R;

import java.util.ArrayList;
import java.util.Random;

public class TrailerActivity extends AppCompatActivity {

	private LinearLayout linear1;
	private YouTubePlayerView youtube1;
	private String videoId;
	@Override
	public void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.trailer);
		initialize(_savedInstanceState);
		// The id is read after initialize so the views already exist, and it is kept in a field
		// because the onReady callback reads it later.
		videoId = getIntent().getStringExtra("key");
		if (videoId == null || videoId.isEmpty()) {
			showMessage("Video ID is missing!");
			finish();
			// Returning here stops initializeLogic from attaching a player to an activity that is
			// already finishing.
			return;
		}
		initializeLogic();
		try {
			FirebaseApp.initializeApp(this);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	private void initialize(Bundle _savedInstanceState) {
		linear1 = findViewById(R.id.linear1);
		youtube1 = findViewById(R.id.youtube1);
	}
	private void initializeLogic() {
			// Registering the player view as a lifecycle observer lets it follow the activity's
			// lifecycle events.
			getLifecycle().addObserver(youtube1);
			AbstractYouTubePlayerListener listener = new AbstractYouTubePlayerListener() {
			@Override
			public void onReady(YouTubePlayer youTubePlayer) {
				// Start the trailer from the beginning once the player is ready
				youTubePlayer.loadVideo(videoId, 0.0f);
			}
		};
		youtube1.addYouTubePlayerListener(listener);
	}
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	@Deprecated
	public int getLocationX(View _v) {
		int[] _location = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	@Deprecated
	public int getLocationY(View _v) {
		int[] _location = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Both bounds are inclusive: for 3 and 5, nextInt(3) yields 0 to 2, so the result is 3, 4
		// or 5.
		return random.nextInt(_max - _min + 1) + _min;
	}
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		// Only entries whose value is true are kept, so {2:true, 5:false, 7:true} gives [2.0,
		// 7.0].
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	@Deprecated
	public float getDip(int _input){
		// Scales a dp value by screen density, so 16 at density 2.0 returns 32.0 pixels.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	@Deprecated
	public int getDisplayWidthPixels(){
		return getResources().getDisplayMetrics().widthPixels;
	}
	@Deprecated
	public int getDisplayHeightPixels(){
		return getResources().getDisplayMetrics().heightPixels;
	}
}
