/*
 * Marks one key as downloaded and pinned directly in the saved cache file. Each request reads the
 * file, changes the record and writes the file back, and a missing file starts from an empty map.
 * Only the file is edited, so a map already loaded into AudioCacheService is a separate object and
 * does not see the change.
 */
package com.ixlerel.dev5495.app665077;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Records in the cache file AUDIO_CACHE_FILENAME that KEY was downloaded (to PATH, its cache path). */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap cache;
            try {
                cache = AudioCacheMap.readFrom(file);
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // DOWNLOADED also records the fileName taken from the key, and pinning keeps the
            // record through every later trim of this map.
            cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            cache.setPinned(key, true);
            cache.writeTo(file);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, "com.ixlerel.dev5495.app665077.AudioCacheUpdater.broadcast." + result, intent);
    }
}
