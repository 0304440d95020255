/*
 * Base AsyncTask for metadata reads. Subclasses do the work in doInBackground, readTitle opens a
 * MediaMetadataRetriever on a Source, and onPostExecute passes whatever doInBackground returned to
 * the listener on the main thread.
 */
package com.ixlerel.dev5495.app665077;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Reads a track's metadata off the main thread and hands the result to its listener. */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Object> {

    public interface Listener {
        void onMetadataLoaded(Object result);
    }

    /** Gives a retriever its data source. */
    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    private final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    /** The title in the source's metadata, or null when there is none or it cannot be read. */
    static String readTitle(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release runs on every path, so the retriever is always freed. Its own failure is
            // swallowed so it cannot replace the returned title.
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onMetadataLoaded(result);
    }
}
