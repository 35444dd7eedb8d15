/*
 * Downloads an image from a URL on a background thread, decodes it and stores it as a JPEG in the
 * shared Pictures collection through MediaStore, then shows a success or failure toast on the main
 * thread. doInBackground returns true only when three things succeed: the bitmap decoded, a
 * MediaStore row was inserted, and the JPEG was fully written. The held Context serves both for
 * string resources and for the content resolver.
 */
package com.norrotec.rplayer.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.norrotec.rplayer.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader extends AsyncTask<String, Void, Boolean> {
    private final Context context;

    public ImageDownloader(Context context) {
        this.context = context;
    }

    @Override
    public Boolean doInBackground(String... strings) {
        // Only the first argument is read, so the task is executed with a single URL.
        String url = strings[0];
        InputStream in = null;

        try {
            URL imageUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            in = connection.getInputStream();
            // decodeStream returns null when the bytes are not a decodable image, which ends the
            // task with false before any MediaStore entry exists.
            Bitmap bitmap = BitmapFactory.decodeStream(in);

            if (bitmap == null) {
                return false;
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, context.getString(R.string.image_downloader_default_title));
            values.put(MediaStore.Images.Media.DESCRIPTION, context.getString(R.string.image_downloader_default_description));
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            // Save into a subfolder of Pictures named by a string resource

            String folderName = context.getString(R.string.image_downloader_folder_name);
            // Environment.DIRECTORY_PICTURES is "Pictures", so the image is placed under Pictures/
            // followed by the folder name from resources.
            String relativePath = Environment.DIRECTORY_PICTURES + File.separator + folderName;
            values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);

            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // insert returns null when the provider refuses the row; nothing has been written yet,
            // so there is nothing to remove.
            if (uri == null) {
                return false;
            }

            OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
            if (outputStream != null) {
                try {
                    // compress reports a failed write by returning false, not by throwing
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                        throw new IOException("JPEG write failed");
                    }
                    outputStream.flush();
                } catch (IOException e) {
                    // Deleting the inserted row after a failed write keeps an empty or partial
                    // entry out of the gallery.
                    context.getContentResolver().delete(uri, null, null);
                    return false;
                } finally {
                    // close runs on both the success and the failure path. An IOException from
                    // close itself reaches the outer catch, which returns false.
                    outputStream.close();
                }

                // Trigger a media scan to make the image visible in the gallery
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                context.sendBroadcast(mediaScanIntent);

                return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }

        // Reached only when openOutputStream returned null.
        return false;
    }

    @Override
    public void onPostExecute(Boolean success) {
        // Runs on the main thread with the value from doInBackground, which returns true or false
        // on every path, so the unboxing here always has a value.
        if (success) {
            Toast.makeText(context, context.getString(R.string.image_downloader_success_toast), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getString(R.string.image_downloader_failure_toast), Toast.LENGTH_SHORT).show();

        }
    }
}
