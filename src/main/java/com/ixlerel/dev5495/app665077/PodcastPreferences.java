/*
 * Builds the settings screen from its XML resource and reads the chosen play mode back from the
 * default shared preferences under the PLAY_MODE key.
 */
package com.ixlerel.dev5495.app665077;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/** The podcast settings screen. */
public class PodcastPreferences extends PreferenceActivity {

    static final String PLAY_MODE = "play_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * Falls back to STREAM when nothing is stored; a stored string that matches no PlayMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    public static PlayMode getPlayMode(Context context) {
        return PlayMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAY_MODE, PlayMode.STREAM.name()));
    }
}
