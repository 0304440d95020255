/*
 * Downloads a URI to a file on the IntentService worker thread and reports each stage through
 * local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR. onStartCommand runs on
 * the main thread and handles the CANCEL action as soon as it arrives, rather than waiting in the
 * queue behind the running download. It signals the worker through the volatile fields fromUri,
 * timestamp and cancelled, and through the cancelled flag on the current ProgressNotifier. The
 * notifier is handed to HttpDownloads, and on each progress report it returns that flag to the
 * download loop. Every broadcast copies the request intent's extras, so receivers can match a
 * broadcast to their request.
 */
package com.ixlerel.dev5495.app665077;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    volatile ProgressNotifier progressNotifier;

    /**
     * URI and timestamp of the download now running. onHandleIntent writes them and onStartCommand
     * reads them on another thread to decide whether a cancel request applies.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after download returns to
     * choose the CANCELLED broadcast.
     */
    private volatile boolean cancelled;

    final class ProgressNotifier implements HttpDownloads.ProgressCallback {
        private String fromUri;
        private Intent intent;
        private long total;

        ProgressNotifier(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        // Bytes between progress reports: 5% of the total, but at least 2 MiB.
        @Override
        public final int getProgressInterval() {
            return Math.max((int) (this.total * 0.05d), 2097152);
        }

        @Override
        public final void setTotalBytes(long total) {
            this.total = total;
        }

        volatile boolean cancelled;

        /**
         * Broadcasts progress only until cancelled, and returns the flag so the caller learns of a
         * cancellation on its next report.
         */
        @Override
        public final boolean onProgress(long progress) {
            if (!this.cancelled) {
                FileDownloader.this.sendProgress(this.fromUri, progress, this.total, this.intent);
            }
            return this.cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flag the running download as cancelled so its next progress report tells it to stop.
        cancelled = true;
        if (progressNotifier != null) {
            progressNotifier.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev5495.app665077.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.ixlerel.dev5495.app665077.extra.TIMESTAMP", 0L);
                // A zero timestamp on either side matches any request. Otherwise a cancel stamped
                // 100 does not stop a download stamped 200, because the cancel is older.
                final boolean isGreaterOrEqualTimestamp = timestamp == 0L
                        || this.timestamp == 0L
                        || timestamp >= this.timestamp;
                // && binds tighter than ||, so a null URI cancels whatever is running. An empty
                // URI never matches, and a non-empty one must equal the current URI and pass the
                // timestamp test.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && isGreaterOrEqualTimestamp) {
                    cancelled = true;
                    if (progressNotifier != null) {
                        progressNotifier.cancelled = true;
                    }
                    sendCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time. OVERWRITE defaults to true, and a missing
     * URI or target path ends in an ERROR broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev5495.app665077.extra.TIMESTAMP", 0L);
        final String toPath = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.ACCEPT_HEADER");
        final ArrayList<String> mimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev5495.app665077.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5495.app665077.extra.OVERWRITE", true);
        if (fromUri != null && toPath != null) {
            final File toFile = download(fromUri, toPath, acceptHeader, mimeTypes, overwrite, intent);
            // Cancellation is checked before the result, so a cancelled download that still
            // returned a file reports CANCELLED. A null result means download has already sent
            // ERROR.
            if (cancelled) {
                sendCancelled(fromUri, intent);
                return;
            }
            if (toFile != null) {
                sendDownloaded(fromUri, toFile, intent);
            }
            return;
        }
        sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> mimeTypes, boolean overwrite, Intent intent) {
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            // If the target is a directory, the file name is guessed from the URI. Failing that
            // throws IllegalArgumentException, which the IOException handler below does not catch.
            if (file.isDirectory()) {
                final String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileName);
            }
            // If overwriting is off and the file exists, the existing file is returned without a
            // request, and DOWNLOADED is then reported for it.
            if (!(overwrite || !file.exists())) {
                return file;
            }
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally frees the lock. A
                    // device that cannot take the lock only logs the error, and the download goes
                    // on.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                sendDownloading(fromUri, file, intent);

                // The notifier is kept in the field so that onDestroy or a cancel can flag it. It
                // gets a copy of the intent.
                progressNotifier = new ProgressNotifier(fromUri, new Intent(intent));
                ProgressNotifier notifier = progressNotifier;
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                final HttpURLConnection connection = HttpDownloads.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // A response whose content type is in the unacceptable list is dropped. The
                    // FileNotFoundException lands in the IOException handler, which sends ERROR
                    // and makes this method return null.
                    if (mimeTypes != null && HttpDownloads.hasContentTypeIn(connection, mimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloads.writeToFile(connection, file, notifier);
                }
                // The file is returned even when no connection was opened.
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), intent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * The request's extras are copied first, so FROM_URI and TO_PATH here override them; TO_PATH
     * is the resolved absolute path, with a guessed file name if one was used.
     */
    private void sendDownloading(String fromUri, File file, Intent intent) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ixlerel.dev5495.app665077.extra.TO_PATH", file.getAbsolutePath());
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendDownloaded(String fromUri, File dest, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ixlerel.dev5495.app665077.extra.TO_PATH", dest.getAbsolutePath());
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Copies the request intent's extras, then sets FROM_URI to the URI of the download
            // being cancelled.
            broadcast.putExtras(intent);
        }
        broadcast.putExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent);
        }
        broadcast.putExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI", fromUri);
        // ERROR_MESSAGE carries the exception message or the invalid-parameters string.
        broadcast.putExtra("com.ixlerel.dev5495.app665077.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendProgress(String fromUri, long progress, long total, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI", fromUri);
        // Both counts are in bytes; TOTAL_BYTES is whatever setTotalBytes last stored.
        broadcast.putExtra("com.ixlerel.dev5495.app665077.extra.PROGRESS_BYTES", progress);
        broadcast.putExtra("com.ixlerel.dev5495.app665077.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(broadcast);
    }
}
