package com.ixlerel.dev5495.app665077;

import android.os.AsyncTask;

/** Reads a track's metadata off the main thread and hands the result to its listener. */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Object> {

    public interface Listener {
        void onMetadataLoaded(Object result);
    }

    private final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onMetadataLoaded(result);
    }
}
