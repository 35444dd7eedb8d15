/*
 * A dialog panel of player settings that shows quality, playback speed and aspect ratio from a
 * PlayerPreferencesViewModel shared with the hosting activity. Its choice dialogs write back to
 * that model, and two seek bars directly set the device's music volume and this window's screen
 * brightness. The labels update by observing the view model's LiveData. The speed and aspect-ratio
 * dialogs pass the current label text to DialogUtils as the current choice. newInstance stores a
 * gravity option in the arguments, onCreate reads it, and onStart uses it to place and size the
 * dialog window.
 */
package com.norrotec.rplayer.features.player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.helpers.DialogUtils;

import java.util.Locale;

public class PlayerPreferencesFragment extends DialogFragment {

    private PlayerPreferencesViewModel viewModel;
    private AudioManager audioManager;
    private static final String ARG_GRAVITY_OPTION = "gravity_option";

    /**
     * 1 gives a fixed-width, full-height panel at the end side, and 2 gives a full-width bottom
     * sheet. Any other value docks at the end but with the bottom-sheet size and animation. It
     * stays 0 when the fragment has no arguments at all.
     */
    private int gravityOption;

    /**
     * Factory method to create a new instance of this fragment.
     * @param gravityOption The desired position of the dialog.
     * @return A new instance of fragment PlayerPreferencesFragment.
     */
    public static PlayerPreferencesFragment newInstance(int gravityOption) {
        PlayerPreferencesFragment fragment = new PlayerPreferencesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_GRAVITY_OPTION, gravityOption);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key in existing arguments falls back to 1, the end-side panel.
            gravityOption = getArguments().getInt(ARG_GRAVITY_OPTION, 1);
        }
        // Scoped to the activity, so this is the same instance the player uses, and values set
        // here reach it.
        viewModel = new ViewModelProvider(requireActivity()).get(PlayerPreferencesViewModel.class);
        audioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_playeroptions, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView textMediaQuality = view.findViewById(R.id.textview_media_quality);
        TextView textMediaSpeed = view.findViewById(R.id.textview_media_speed);
        TextView textAspectRatio = view.findViewById(R.id.textview_aspect_ratio);

        LinearLayout settingQuality = view.findViewById(R.id.linear_quality_settings);
        LinearLayout settingPlaybackSpeed = view.findViewById(R.id.linear_playback_speed);
        LinearLayout settingAspectRatio = view.findViewById(R.id.linear_aspect_ratio);

        SeekBar seekBarVolume = view.findViewById(R.id.seekbar_volume);
        SeekBar seekBarBrightness = view.findViewById(R.id.seekbar_brightness);


        viewModel.getQuality().observe(getViewLifecycleOwner(), textMediaQuality::setText);
        viewModel.getAspectRatio().observe(getViewLifecycleOwner(), mode -> {

            // Unknown or unset keys fall through to the fit label via the default branch.
            if (mode == null) return;

            switch (mode) {
                case PlayerPreferencesViewModel.ASPECT_RATIO_FILL:
                    textAspectRatio.setText(getString(R.string.aspect_ratio_fill));
                    break;
                case PlayerPreferencesViewModel.ASPECT_RATIO_ZOOM:
                    textAspectRatio.setText(getString(R.string.aspect_ratio_zoom));
                    break;
                case PlayerPreferencesViewModel.ASPECT_RATIO_FIT:
                default:
                    textAspectRatio.setText(getString(R.string.aspect_ratio_fit));
                    break;
            }
        });
        viewModel.getPlaybackSpeed().observe(getViewLifecycleOwner(), speed -> {
            if (speed != null) {
                // Exact comparison works because 1.0f comes straight from the default or the
                // speedValues table.
                if (speed == 1.0f) {
                    textMediaSpeed.setText(getString(R.string.speed_normal));
                } else {
                    // Two decimals, then ".00" is dropped: 2.0 becomes "2.00x", then "2x"; 0.75
                    // stays "0.75x"; 1.5 shows as "1.50x".
                    textMediaSpeed.setText(String.format(Locale.US, "%.2fx", speed).replace(".00", ""));
                }
            }
        });

        // Set listeners to open the corresponding dialogs
        if (getActivity() instanceof ReeznPlayer) {
            final ReeznPlayer player = (ReeznPlayer) getActivity();

            settingQuality.setOnClickListener(v -> {
                player.showQualitySelectionDialog();
            });

            settingPlaybackSpeed.setOnClickListener(v -> {
                showSpeedSelectionDialog();
            });

            settingAspectRatio.setOnClickListener(v -> {
               showAspectRatioDialog();
            });

        }

        setupVolumeSeekBar(seekBarVolume);
        setupBrightnessSeekBar(seekBarBrightness);
    }

    public void showSpeedSelectionDialog() {
        if(getContext() == null) return;

        final CharSequence[] items = {
            "0.5x",
            "0.75x",
            getString(R.string.speed_normal),
            "1.25x",
            "1.5x",
            "2.0x"
        };
        // Parallel to items: the chosen index picks the speed, e.g. index 4 gives 1.5f. Both
        // arrays must keep the same order and length.
        final float[] speedValues = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};

        // Find the current speed text from the already-updated label on the preference screen
        TextView speedSettingLabelTextView = getView().findViewById(R.id.textview_media_speed);
        // The label set by the speed observer is passed to the dialog as the current selection
        // text.
        String currentSpeedText = speedSettingLabelTextView.getText().toString();

        DialogUtils.showCustomSelectionDialog(
            requireContext(),
            getString(R.string.dialog_title_choose_playback_speed),
            items,
            currentSpeedText,
            (which, text) -> {
                float newSpeed = speedValues[which];
                viewModel.setPlaybackSpeed(newSpeed);
                // Writing to the view model updates the label through its observer; the whole
                // sheet then closes.
                dismiss(); // Close the preference sheet
            }
        );
    }

    public void showAspectRatioDialog() {
        if (getContext() == null) return;

        final CharSequence[] items = {
            getString(R.string.aspect_ratio_fit),
            getString(R.string.aspect_ratio_fill),
            getString(R.string.aspect_ratio_zoom)
        };

        //parallel array of values for logic
        final String[] values = {
            PlayerPreferencesViewModel.ASPECT_RATIO_FIT,
            PlayerPreferencesViewModel.ASPECT_RATIO_FILL,
            PlayerPreferencesViewModel.ASPECT_RATIO_ZOOM
        };

        // Get current text from the main sheet to show current state
        TextView settingLabel = getView().findViewById(R.id.textview_aspect_ratio);
        String currentMode = settingLabel.getText().toString();

        DialogUtils.showCustomSelectionDialog(
            requireContext(),
            getString(R.string.dialog_title_choose_aspect_ratio),
            items,
            currentMode,
            (which, text) -> {
                String selectedValue = values[which];
                viewModel.setAspectRatio(selectedValue);
                dismiss(); // Close the preference sheet
            }
        );
    }

    private void setupVolumeSeekBar(SeekBar seekBar) {
        if (audioManager != null) {
            // The bar's range is 0 to the stream's maximum index, so progress equals the volume
            // index directly; the maximum varies by device.
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            seekBar.setMax(maxVolume);
            seekBar.setProgress(currentVolume);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                    // Only user drags change the volume. Flags of 0 ask for no system volume UI or
                    // sound.
                    if (fromUser) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar s) {}
                @Override public void onStopTrackingTouch(SeekBar s) {}
            });
        }
    }

    private void setupBrightnessSeekBar(SeekBar seekBar) {
        if (getActivity() == null) return;
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        // A negative value means the window follows the system brightness; otherwise the value
        // lies between 0 and 1.
        float currentBrightness = lp.screenBrightness;

        //when screenBrightness is negative, try to get system brightness
        if(currentBrightness < 0) {
            try {
                // The system setting runs 0 to 255, so a reading of 128 gives about 0.502, shown
                // as progress 50.
                currentBrightness = Settings.System.getInt(requireContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
            } catch(Exception e) {
                currentBrightness = 0.5f; // Fallback if the system value is unavailable
            }
        }

        seekBar.setMax(100);
        // Brightness 0 to 1 maps to progress 0 to 100, e.g. 0.5 gives 50; the cast truncates.
        seekBar.setProgress((int)(currentBrightness * 100));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress 75 becomes 0.75. The same lp object is changed and reapplied on
                    // every move, so only this activity's window changes, not the system setting.
                    lp.screenBrightness = progress / 100f;
                    window.setAttributes(lp);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
    }

    public void dismissFragment() {
        // Does nothing when the fragment is not attached to an activity.
        if (isAdded()) {
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Inside the player's menu container the panel has no dialog window of its own.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            // A transparent window background leaves only the inflated layout drawn.
            window.setBackgroundDrawableResource(android.R.color.transparent);

            // Option 2 docks the panel at the bottom, any other option at the end side
            window.setGravity(gravityOption == 2 ? Gravity.BOTTOM : Gravity.END);
            // Option 1 gets a fixed-width, full-height side panel with DialogAnimation. Every
            // other option gets full width, content height and the bottom animation.
            if (gravityOption == 1) {
                window.setWindowAnimations(R.style.DialogAnimation);
                int width = (int) getResources().getDimension(R.dimen.player_settings_panel_width);
                window.setLayout(width, WindowManager.LayoutParams.MATCH_PARENT);
            } else {
                window.setWindowAnimations(R.style.DialogAnimation_Bottom);
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }

}
