/*
 * Writes a cache map to the app's private file of the same name on IntentService's worker thread,
 * then broadcasts SAVED or ERROR. The map must already be registered with AudioCacheService under
 * FILENAME, or the result is ERROR. The class also holds two helpers used by the loader and the
 * updater: startInForeground, which shows the notification, and reply, which sends the result
 * broadcast.
 */
package com.ixlerel.dev5495.app665077;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/** Writes the cache map that AudioCacheService registered under FILENAME to that file. */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called once when the service is created, not once per request, so the notification stays
        // up while queued requests are handled.
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        if (cache == null) {
            result = "ERROR";
        } else {
            try {
                cache.writeTo(getFileStreamPath(filename));
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        reply(this, "com.ixlerel.dev5495.app665077.AudioCacheSaver.broadcast." + result, intent);
    }

    /** Shows the notification that a service started in the foreground must show. */
    static void startInForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        // The id comes from a fixed resource, so every cache service that calls this shows the
        // same single notification.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    /** Broadcasts the result with the request's extras. */
    static void reply(Service service, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver match the reply to its request, for example
        // by FILENAME.
        intent.putExtras(request);
        // This is a local broadcast, so only receivers inside this app's process get it.
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }
}
