/*
 * Handles one ringtone request per intent on the IntentService worker thread. It opens the item's
 * audio and picks the target directory from the ringtone type. Then it registers a MediaStore row
 * for the new file, copies the bytes and makes that row the default for the type. Any IOException
 * along the way turns the reply into ERROR, and exactly one reply is broadcast for every request.
 */
package com.quavanor.rita;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an item's audio (an asset of its playlist folder, or its remote file) into the public
 * Ringtones, Notifications or Alarms directory, adds it to the MediaStore and makes it the default
 * sound of that type. Reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.quavanor.rita.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.quavanor.rita.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.quavanor.rita.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.quavanor.rita.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.quavanor.rita.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra the request is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The result starts as an error, so every path that skips the copy or fails reports ERROR.
        String result = ACTION_ERROR;
        // A missing item or a live stream skips the copy and is reported as ERROR.
        if (item != null && !item.type.isLiveStream()) {
            // An asset is opened at folder plus "/" plus the item uri; for example, folder
            // "tracks" and uri "a.mp3" give "tracks/a.mp3". Any other item is read from its URL.
            // try-with-resources closes the input on every path.
            try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream()) {
                // Any type other than alarm or notification, unknown values included, goes to the
                // Ringtones directory.
                String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : Environment.DIRECTORY_RINGTONES;
                // The file keeps the uri's last path segment as its name, so a uri ending in
                // "/show/a.mp3" gives "a.mp3".
                String name = Uri.parse(item.uri).getLastPathSegment();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // Exactly one of the three kind flags is set to true, matching the chosen type.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                Uri uri;
                OutputStream out;
                // On Android 10 and later, the row is inserted first, with a relative path, and
                // the content resolver supplies the output stream. On older versions the file is
                // written directly and its absolute path is stored in DATA.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // scoped storage: the MediaStore creates the file
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = getContentResolver().openOutputStream(uri);
                } else {
                    File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                    // Creates the public directory if it does not exist yet.
                    file.getParentFile().mkdirs();
                    out = new FileOutputStream(file);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                // The output is closed even when copying fails; the IOException then reaches the
                // catch and the reply stays ERROR.
                try {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
                // The row becomes the default only after all bytes have been written.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = ACTION_RINGTONE_SET;
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        // The reply carries only the action and no extras, so a receiver learns the outcome but
        // not which item it concerned.
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
