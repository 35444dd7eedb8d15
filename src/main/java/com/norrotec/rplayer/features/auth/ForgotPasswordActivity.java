package com.norrotec.rplayer.features.auth;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.norrotec.rplayer.R;

/**
 * Sends a Firebase password reset email for the entered address.
 */
public class ForgotPasswordActivity extends AppCompatActivity {
	private TextInputEditText tx_email_forgot;
	private MaterialButton button_send_reset_link;
	private ImageView button_back;
	
	private FirebaseAuth auth;
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		
		initializeViews();
		// Initialize Firebase
		auth = FirebaseAuth.getInstance();
		setupListeners();
	}
	
	private void initializeViews() {
		tx_email_forgot = findViewById(R.id.tx_email_forgot);             // Generated ID: tx_email_forgot
		button_send_reset_link = findViewById(R.id.button_send_reset_link); // Generated ID: button_send_reset_link
		button_back = findViewById(R.id.button_back);                       // Generated ID: button_back
	}
	
	/***********************************************************************
	 * Set up click listeners for the views.
	 ***********************************************************************/
	private void setupListeners() {
		button_back.setOnClickListener(this::handleBackClick);
		
		button_send_reset_link.setOnClickListener(this::handleSendClick);
	}
	
	/***********************************************************************
	 * Handles the back button click.
	 ***********************************************************************/
	private void handleBackClick(View v) {
		
		onBackPressed();
	}
	
	/***********************************************************************
	 * Handles the send button click.
	 ***********************************************************************/
	private void handleSendClick(View v) {
		// Trimmed before both validation and sending, so surrounding spaces never reach Firebase.
		String email = tx_email_forgot.getText().toString().trim();
		if (validateEmail(email)) {
			sendPasswordResetEmail(email);
		}
	}
	
	/***********************************************************************
	 * Sends a password reset email using Firebase.
	 *
	 * @param email The user's email address.
	 ***********************************************************************/
	private void sendPasswordResetEmail(String email) {
		showProgress(true);
		// The progress dialog shown here is hidden in handleResetEmailResult for both success and
		// failure.
		auth.sendPasswordResetEmail(email).addOnCompleteListener(this::handleResetEmailResult);
	}
	
	/***********************************************************************
	 * Handles the result of the password reset attempt.
	 *
	 * @param task The completed task from Firebase.
	 ***********************************************************************/
	private void handleResetEmailResult(Task<Void> task) {
		showProgress(false);
		
		// Success closes the screen. Failure keeps it open and shows the exception message, or a
		// fallback when there is none.
		if (task.isSuccessful()) {
			Toast.makeText(this, "Password reset link sent to your email.", Toast.LENGTH_LONG).show();
			finish();
		} else {
			String error = task.getException() != null ? task.getException().getMessage() : "Failed to send reset email.";
			Toast.makeText(this, "Error: " + error, Toast.LENGTH_LONG).show();
		}
	}
	
	/***********************************************************************
	 * Shows or hides the progress dialog.
	 *
	 * @param visible Set to true to show, false to hide.
	 ***********************************************************************/
	private void showProgress(boolean visible) {
		if (visible) {
			// Create the dialog object only if it hasn't been created previously.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("Sending link...");
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				// The window feature is requested before the first show(), while the dialog has no
				// content yet.
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				if (progressDialog.getWindow() != null) {
					progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
			}
			progressDialog.show();
			// Set after show() because the dialog builds its default content when first shown,
			// which would replace a layout set earlier.
			progressDialog.setContentView(R.layout.loading_preview);
		} else {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}
	
	
	/***********************************************************************
	 * Validates the email address input field.
	 *
	 * @return true if the email is valid, false otherwise.
	 ***********************************************************************/
	private boolean validateEmail(String email) {
		// The empty check comes first so it gets its own message. Both failures move focus back to
		// the field.
		if (email.isEmpty()) {
			tx_email_forgot.setError("Email is required.");
			tx_email_forgot.requestFocus();
			return false;
		}
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			tx_email_forgot.setError("Please enter a valid email address.");
			tx_email_forgot.requestFocus();
			return false;
		}
		// Clears an error left from an earlier failed attempt.
		tx_email_forgot.setError(null);
		return true;
	}
}
