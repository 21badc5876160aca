/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the source URI and target path from the
 * intent extras. downloadFile then works out the destination file, holds a Wi-Fi lock and hands
 * the transfer to DownloadUtil with a DownloadProgressListener. The outcome goes out as a
 * downloading, progress, downloaded, error or cancelled broadcast. Cancel requests arrive through
 * onStartCommand on the main thread and set the cancelled flags that the worker and the listener
 * read.
 */
package com.mivorio.dev663676.app705449;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.dev663676.app705449.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev663676.app705449.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev663676.app705449.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev663676.app705449.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev663676.app705449.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev663676.app705449.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev663676.app705449.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev663676.app705449.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev663676.app705449.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev663676.app705449.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev663676.app705449.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev663676.app705449.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev663676.app705449.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev663676.app705449.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev663676.app705449.FileDownloader.broadcast.CANCELLED";

    /**
     * These are volatile because onStartCommand reads them on the main thread while onHandleIntent
     * writes them on the worker thread; they describe the download in progress.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a cancel request or by onDestroy; nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the current download; onStartCommand and onDestroy set its own cancelled flag so
     * the running transfer sees the request.
     */
    DownloadProgressListener listener;

    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active listener, so an in-flight transfer stops reporting
        // progress once the service is torn down.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String saveToPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default; with false, an existing target is returned untouched and
        // still reported as downloaded.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || saveToPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        final File file = downloadFile(fromUri, saveToPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked before the result, so a cancelled transfer is never reported as
        // downloaded; a null file means an error was already broadcast.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel request older than the current download is ignored.
                    boolean timestampOkay = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                    // A null URI cancels whatever is running; otherwise the URI must equal the
                    // current one, so an empty string never matches. Example: with a current
                    // timestamp of 500, a request stamped 400 is ignored, while 500 or 0 cancels.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOkay)) {
                        cancelled = true;
                        if (listener != null) {
                            listener.cancelled = true;
                        }
                        // Reports the running download's URI, not the request's, which may be
                        // null.
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // The base implementation also queues this intent for onHandleIntent, cancel requests
        // included.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromUri, String saveToPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || saveToPath == null) {
            return null;
        }
        // For a directory target, the file name is guessed from the URL, e.g. a URL ending in
        // /docs/report.pdf is saved as report.pdf inside it.
        File saveFile = new File(saveToPath);
        if (saveFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            saveFile = new File(saveFile, filename);
        }
        if (!overwrite && saveFile.exists()) {
            return saveFile;
        }
        // The lock keeps Wi-Fi awake during the transfer; acquire failures are only logged, and
        // the download proceeds without it.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees it however often
                // acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            broadcastDownloading(fromUri, saveFile.getAbsolutePath(), intent);
            // The listener gets its own copy of the request intent for progress broadcasts, and is
            // stored in the field so cancel requests can reach it.
            listener = new DownloadProgressListener(fromUri, new Intent(intent));
            // Blocks until the transfer ends; an IOException becomes an error broadcast and a null
            // result.
            DownloadUtil.download(fromUri, saveFile, acceptHeader, unacceptableMimeTypes, listener);
            return saveFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // Runs on every exit path, including exceptions other than IOException.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Each broadcast helper copies all of the request's extras first and then sets its own keys,
     * so those keys override same-named request values.
     */
    private void broadcastDownloading(String fromUri, String saveToPath, Intent intent) {
        Intent result = new Intent();
        result.setAction(BROADCAST_DOWNLOADING);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            result.putExtras(intent.getExtras());
        }
        result.putExtra(EXTRA_FROM_URI, fromUri);
        result.putExtra(EXTRA_TO_PATH, saveToPath);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastDownloaded(String fromUri, String saveToPath, Intent intent) {
        Intent result = new Intent();
        result.setAction(BROADCAST_DOWNLOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            result.putExtras(intent.getExtras());
        }
        result.putExtra(EXTRA_FROM_URI, fromUri);
        result.putExtra(EXTRA_TO_PATH, saveToPath);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            result.putExtras(intent.getExtras());
        }
        result.putExtra(EXTRA_FROM_URI, fromUri);
        result.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent result = new Intent();
        result.setAction(BROADCAST_CANCELLED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            result.putExtras(intent.getExtras());
        }
        result.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Turns DownloadUtil callbacks into progress broadcasts; totalBytes stays 0 until
     * setTotalBytes is called.
     */
    private final class DownloadProgressListener implements DownloadUtil.ProgressListener {
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final boolean sendProgress(long progress) {
            if (!cancelled) {
                broadcastProgress(fromUri, progress, totalBytes, intent);
            }
            // Hands the cancel flag back to DownloadUtil on every call; once it is set, no further
            // progress is broadcast.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getUpdateThreshold() {
            // The larger of 5% of the total and 2,097,152 bytes: a 100,000,000-byte total gives
            // 5,000,000, a 10,000,000-byte total gives 2,097,152, and an unset total of 0 gives
            // 2,097,152.
            return Math.max((int) (totalBytes * .05), 2097152);
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PROGRESS);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            result.putExtras(intent.getExtras());
        }
        result.putExtra(EXTRA_FROM_URI, fromUri);
        result.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        result.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(result);
    }
}
