/*
 * Runs on IntentService's worker thread. It reads the saved map from the app's private file named
 * by FILENAME and registers it with AudioCacheService under that same name. It then broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR along with the request's extras.
 */
package com.ixlerel.dev5495.app665077;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads the cache map saved under FILENAME and registers it with AudioCacheService. */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.readFrom(getFileStreamPath(filename)));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, "com.ixlerel.dev5495.app665077.AudioCacheLoader.broadcast." + result, intent);
    }
}
