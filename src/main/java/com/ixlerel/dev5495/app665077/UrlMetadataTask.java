package com.ixlerel.dev5495.app665077;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** The title that an audio address's metadata gives, or null. */
public class UrlMetadataTask extends MetadataTask<String> {

    public UrlMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }
}
