/*
 * Opens one HttpURLConnection, rejects non-2xx answers and listed MIME types, then streams the
 * body into a sibling ".part" file. The byte count goes to the listener every threshold bytes, and
 * the loop stops when sendProgress returns true. Only a complete, uncancelled download is renamed
 * over saveFile. The connection is disconnected on every path.
 */
package com.mivorio.dev663676.app705449;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Fetches a URL into a file over HTTP(S), reporting progress and stopping when the listener says it was cancelled. */
public final class DownloadUtil {

    public interface ProgressListener {
        /** Returns true when the download was cancelled. */
        boolean sendProgress(long progress);

        void setTotalBytes(long totalBytes);

        int getUpdateThreshold();
    }

    private DownloadUtil() {
    }

    public static void download(String fromUri, File saveFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Integer division keeps 200 to 299: 204 / 100 is 2, while 304 / 100 is 3 and is
            // rejected, as is a -1 code.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // Parameters are dropped and case is folded, so "Text/HTML; charset=utf-8" is compared
            // as "text/html".
            String mimeType = contentType == null ? null : contentType.split(";")[0].trim().toLowerCase();
            if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // An unknown length (-1) is reported as 0.
            long total = Math.max(connection.getContentLengthLong(), 0);
            listener.setTotalBytes(total);
            // A threshold of 0 or less makes every read report progress.
            int threshold = listener.getUpdateThreshold();
            File partFile = new File(saveFile.getPath() + ".part");
            long count = 0;
            long reported = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int read;
                // cancelled is tested before the next read, so the loop stops right after a report
                // that returned true.
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    count += read;
                    // Example: with threshold 100000 and full 8192-byte reads, the first report
                    // comes at 106496 bytes, after 13 reads.
                    if (count - reported >= threshold) {
                        reported = count;
                        cancelled = listener.sendProgress(count);
                    }
                }
            }
            // The final count is reported too; a cancelled download leaves no file behind.
            if (cancelled || count != reported && listener.sendProgress(count)) {
                partFile.delete();
                return;
            }
            // An existing target is deleted first. If that delete or the rename fails, the part
            // file is removed and an IOException is thrown.
            if (saveFile.exists() && !saveFile.delete() || !partFile.renameTo(saveFile)) {
                partFile.delete();
                throw new IOException("Unable to save " + saveFile);
            }
        } finally {
            connection.disconnect();
        }
    }
}
