/*
 * Runs in the background as a MetadataTask that points a MediaMetadataRetriever at the first
 * address and returns whatever readTitle gives.
 */
package com.ixlerel.dev5495.app665077;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** The title that an audio address's metadata gives, or null. */
public class UrlMetadataTask extends MetadataTask<String> {

    public UrlMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(final String... urls) {
        return readTitle(new Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // Only urls[0] is used, and the empty map sends no extra request headers.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
        });
    }
}
