/*
 * Offers an in-app update when the configured version is newer, then downloads, tracks and
 * installs the APK. check compares versions and shows the dialog. The update button starts a
 * DownloadManager download whose id is kept in downloadId, and a main-thread Runnable polls that
 * id every 500 ms to drive the progress bar until the download succeeds, fails or disappears. On
 * success, installApk looks up the finished file and opens the system installer only if the APK
 * has this app's package name and the same signing certificates. The handler, polling task and
 * isDownloading flag are shared between the polling loop and the dialog's dismiss listener, which
 * stops polling.
 */
package com.norrotec.rplayer.helpers;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.AppConfig;

import java.io.File;
import java.util.Arrays;

public class AppUpdateChecker {

	private static final String TAG = "AppUpdateChecker";

	private final Context context;
	private Handler handler;
	private Runnable progressRunnable;
	private boolean isDownloading;
	/**
	 * Set by startDownload before polling begins; both the polling task and installApk query
	 * DownloadManager by this id.
	 */
	private long downloadId;

	public AppUpdateChecker(Context context) {
		this.context = context;
	}

 

	/**
	 * Any failed check along the way ends silently without launching anything: a missing row, a
	 * non-successful status, a missing column or URI, or a package or signature mismatch.
	 */
	private void installApk() {
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor c = dm.query(query);

		if (c != null && c.moveToFirst()) {
			int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
			if (statusIndex >= 0) {
				int status = c.getInt(statusIndex);
				if (status == DownloadManager.STATUS_SUCCESSFUL) {
					int uriIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
					if (uriIndex >= 0) {
						String uriString = c.getString(uriIndex);
						if (uriString != null) {
							Uri downloadedUri = Uri.parse(uriString);
							// The local URI is a file URI, so its path names the downloaded file
							// directly.
							File file = new File(downloadedUri.getPath());
							file.getAbsolutePath();
							if (!file.exists()) {
								file.getAbsolutePath();
							}

							if (matchesInstalledApp(file)) {
								try {
									// The authority is the package name plus ".provider", so a
									// FileProvider with exactly that authority must be declared
									// for this call to succeed.
									Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
									apkUri.toString();

									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
									// Granting read permission lets the installer open the content
									// URI. NEW_TASK is needed because context may not be an
									// Activity.
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intent);
								} catch (Exception e) {
									Toast.makeText(context, "Unable to open installer.", Toast.LENGTH_SHORT).show();
									 
								}
							}
						}
					}
				}
			}
			// The cursor is closed on both branches.
			c.close();
		} else {
			if (c != null) {
				c.close();
			}
		}
	}



	@SuppressWarnings("deprecation")
	private boolean matchesInstalledApp(File apk) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return archive.signatures != null && archive.signatures.length > 0
				&& installed.signatures != null
				&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Compares dot-separated numeric segments left to right, treating missing segments as 0. For
	 * example, "2.0.14" vs "2.1" returns true at the second segment, "2.0" vs "2.0.0" returns
	 * false, and an older latest version returns false.
	 */
	private boolean isUpdateRequired(String current, String latest) {
		try {
			String[] currentParts = current.split("\\.");
			String[] latestParts = latest.split("\\.");

			int maxLength = Math.max(currentParts.length, latestParts.length);

			for (int i = 0; i < maxLength; i++) {
				int currentPart = i < currentParts.length ?
					Integer.parseInt(currentParts[i]) : 0;
				int latestPart = i < latestParts.length ?
					Integer.parseInt(latestParts[i]) : 0;

				if (latestPart > currentPart) {
					return true;
				} else if (latestPart < currentPart) {
					return false;
				}
			}
			return false;
		} catch (Exception e) {
			// A non-numeric segment makes parseInt throw and falls back to plain inequality, so
			// "2.0" vs "2.0-beta" reports an update.
			return !current.equals(latest);
		}
	}

	private void showUpdateDialog(String updateUrl, String changelog, boolean isForceUpdate) {
		if (context == null) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.update_app_dialog, null);
		builder.setView(view);
		// A forced update cannot be dismissed with back or an outside tap.
		builder.setCancelable(!isForceUpdate);

		AlertDialog dialog = builder.create();
		if (dialog.getWindow() != null) {
			// A transparent window background lets the inflated layout's own shape and background
			// show.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		TextView changelogTextView = view.findViewById(R.id.textview1);
		TextView updateButton = view.findViewById(R.id.textview3);
		LinearLayout progressLayout = view.findViewById(R.id.progressLayout);
		ProgressBar progressBar = view.findViewById(R.id.progressBar);
		TextView progressText = view.findViewById(R.id.progressText);

		changelogTextView.setText(changelog);

		updateButton.setOnClickListener(v -> {
			// The button hides itself, so a second tap cannot enqueue another download.
			updateButton.setVisibility(View.GONE);
			progressLayout.setVisibility(View.VISIBLE);
			startDownload(updateUrl, progressBar, progressText, dialog, isForceUpdate);
		});

		// Dismissing by any path stops polling; the download itself keeps running in
		// DownloadManager.
		dialog.setOnDismissListener(d -> {
			isDownloading = false;
			if (handler != null && progressRunnable != null) {
				handler.removeCallbacks(progressRunnable);
			}
		});
		dialog.show();
	}



	private void startDownload(String url, ProgressBar bar, TextView text, AlertDialog dialog, boolean isForceUpdate) {
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle(context.getString(R.string.app_name) + " Update");
		request.setDescription("Downloading latest version...");
		// The file is saved in the public Downloads folder as update.apk.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "update.apk");
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		downloadId = dm.enqueue(request);
		Toast.makeText(context, R.string.download_starting, Toast.LENGTH_SHORT).show();

		trackDownloadProgress(bar, text, dialog, isForceUpdate);
	}

	private void trackDownloadProgress(ProgressBar bar, TextView text, AlertDialog dialog, boolean isForceUpdate) {
		// A fresh handler and task are created for each download, overwriting the fields the
		// dismiss listener uses.
		handler = new Handler(Looper.getMainLooper());
		isDownloading = true;

		progressRunnable = new Runnable() {
			@Override
			public void run() {
				DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);
				Cursor c = dm.query(query);

				if (c != null && c.moveToFirst()) {
					int downloadedIdx = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
					int totalIdx = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
					int statusIdx = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

					if (downloadedIdx >= 0 && totalIdx >= 0 && statusIdx >= 0) {
						long downloaded = c.getLong(downloadedIdx);
						long total = c.getLong(totalIdx);
						int status = c.getInt(statusIdx);

						// When the size is unknown the total is not positive, so the bar is left
						// unchanged. The long multiply keeps large sizes from overflowing:
						// 3,000,000 of 12,000,000 bytes gives 25%.
						if (total > 0) {
							int progress = (int) ((downloaded * 100) / total);
							bar.setProgress(progress);
							text.setText(progress + "%");
						}

						if (status == DownloadManager.STATUS_SUCCESSFUL) {
							isDownloading = false;
							// The cursor is closed before installApk opens its own query.
							c.close();

							installApk();

							// A forced update keeps the non-cancelable dialog open after the
							// installer is launched.
							if (!isForceUpdate) {
								dialog.dismiss();
							}
							return;
						} else if (status == DownloadManager.STATUS_FAILED) {
							isDownloading = false;
							c.close();
							// The dialog stays open with the progress layout showing, and no retry
							// is offered.
							Toast.makeText(context, "Download failed.", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					c.close();
				} else if (c != null) {
					// No row means the download was removed or cancelled.
					c.close();
					isDownloading = false;
				}

				// Poll again while the download is still running
				if (isDownloading) {
					handler.postDelayed(this, 500);
				}
			}
		};

		handler.post(progressRunnable);
	}

	/**
	 * Nothing happens when the config or its version is missing, or when that version is not newer
	 * than the version name written here.
	 */
	public void check(AppConfig config) {
		if (config == null || config.appDetails == null || config.appDetails.appVersion == null) {
			return;
		}
		String currentVersionName = "2.0.14";
		if (isUpdateRequired(currentVersionName, config.appDetails.appVersion)) {
			showUpdateDialog(
				config.appDetails.updateUrl,
				config.appDetails.appChangelog,
				config.appDetails.isForceUpdate
			);
		}
	}

}
