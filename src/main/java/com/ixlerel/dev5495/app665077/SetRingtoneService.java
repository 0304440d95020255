/*
 * Runs on the IntentService worker thread and reads the audio item, the asset folder and the
 * ringtone type from the intent extras. It copies the audio into the public ringtones folder,
 * registers the copy with the media store flagged for that one type, and makes it that type's
 * default sound. Any I/O or runtime failure along the way switches the outcome to ERROR. Either
 * way, it ends by sending a local broadcast whose action is the prefix plus RINGTONE_SET or ERROR,
 * and that broadcast is how callers learn the result.
 */
package com.ixlerel.dev5495.app665077;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies a track's file to the ringtones folder and makes it the default sound of its type. */
public class SetRingtoneService extends IntentService {

    /**
     * This prefix namespaces both the extra keys and the result broadcast actions.
     */
    private static final String PREFIX = "com.ixlerel.dev5495.app665077.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Defaults to the phone ringtone when the caller gives no type.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            // The copy is named after the source uri's last path segment, so a second track with
            // the same file name overwrites the earlier copy.
            File target = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // Asset items are opened from the app's assets, under the folder if one is given:
            // folder podcasts with uri a.mp3 gives podcasts/a.mp3. Other items are read from the
            // file path that their uri holds.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                    : new FileInputStream(Uri.parse(item.uri).getPath());
            // Both streams are closed by try-with-resources even when the copy fails part way.
            try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = source.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For each of the three known types, exactly one of these three flags is true.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            // If the insert returns no row uri, the plain file uri is set instead.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound != null ? sound : Uri.fromFile(target));
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
