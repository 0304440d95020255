/*
 * Passes readTitle a Source that points a MediaMetadataRetriever at an asset's byte range. The
 * descriptor is closed in finally, whether the read succeeds or throws.
 */
package com.ixlerel.dev5495.app665077;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The title that an asset file's metadata gives, or null. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(final AssetFileDescriptor... files) {
        try {
            return readTitle(new Source() {
                @Override
                public void setOn(MediaMetadataRetriever retriever) {
                    // Only the first descriptor is used; the offset and length select the asset's
                    // bytes within the larger file that the descriptor opens.
                    retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
                }
            });
        } finally {
            try {
                files[0].close();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }
}
