/*
 * download sets the timeouts and the Accept header, then checks the HTTP status and content type
 * before touching the disk. It reports the size, then streams the body into a ".part" temporary
 * file in dest's folder, reporting progress at each chunk. When the stream ends it compares the
 * length with Content-Length, makes a final progress report and renames the file. complete is set
 * only after the rename, and the finally block deletes the temporary file on every other exit,
 * cancels included. An HTTP connection is always disconnected.
 */
package com.bramemex.gugurbungamp3offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies a URL into a file. The data goes to a temporary file next to the destination, which is
 * renamed to the destination only when the whole body arrived, so a failed or cancelled download
 * leaves no file behind.
 */
public final class StreamDownloader {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Told about the size and the progress of a download.
     */
    public interface DownloadListener {
        /**
         * @return The number of bytes between two onProgress calls
         */
        int getChunkSize();

        /**
         * @param progressBytes The bytes received so far
         * @return true to cancel the download
         */
        boolean onProgress(long progressBytes);

        /**
         * Called once before the body is read, with 0 if the size is unknown.
         */
        void setTotalBytes(long totalBytes);
    }

    private StreamDownloader() {
    }

    /**
     * Download url into dest. A cancel through the listener returns normally with no file at dest.
     * @param url The URL to fetch
     * @param dest The file to write
     * @param acceptHeader Sent as the Accept header, or null
     * @param unacceptableMimeTypes Content types that are refused (such as text/html), or null
     * @param listener Told the size and the progress, and may cancel
     * @throws IOException when the server cannot be reached, answers with a status other than
     * 2xx or with an unacceptable content type, the body is cut short, or the file cannot be
     * written; the message says which.
     */
    public static void download(String url, File dest, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                DownloadListener listener) throws IOException {
        // openConnection does not connect yet, so the timeouts and header set below still apply to
        // the request.
        URLConnection connection = new URL(url).openConnection();
        File temp = null;
        boolean complete = false;

        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            // Non-HTTP URLs, such as file:, skip the status check and go straight to the
            // content-type check.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setInstanceFollowRedirects(true);

                int status = http.getResponseCode();
                if (status < 200 || status > 299) {
                    String message = http.getResponseMessage();
                    throw new IOException("The server answered " + status
                            + (message != null && message.length() > 0 ? " " + message : "")
                            + " for " + url);
                }
            }

            // Parameters are dropped before comparing, so "Text/HTML; charset=utf-8" becomes
            // "text/html". That is then matched against each refused type without regard to case.
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType;
                if (mimeType.indexOf(';') >= 0) {
                    mimeType = mimeType.substring(0, mimeType.indexOf(';'));
                }
                mimeType = mimeType.trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("The server sent " + mimeType + " instead of the file for " + url);
                    }
                }
            }

            // -1 marks an unknown length. A missing or unparsable header keeps it, and the
            // short-body check below is then skipped.
            long totalBytes = -1;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    totalBytes = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    totalBytes = -1;
                }
            }
            // A length of 0, or one that is unknown or negative, is reported as 0.
            listener.setTotalBytes(totalBytes > 0 ? totalBytes : 0);

            // With a chunk size of 65536 and full 8192-byte reads, the first report comes after 8
            // reads, at 65536 bytes. A chunk size of 0 or less reports after every read.
            int chunkSize = listener.getChunkSize();
            long bytes = 0;
            long reported = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            try {
                // Created only after getInputStream succeeds, so a failure before the body leaves
                // no file. Before that temp is null, which the finally block allows for. It lives
                // in dest's folder, so the final rename stays within one file system.
                temp = File.createTempFile(dest.getName(), ".part", dest.getParentFile());
                OutputStream out = new FileOutputStream(temp);
                try {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        if (bytes - reported >= chunkSize) {
                            reported = bytes;
                            if (listener.onProgress(bytes)) {
                                // Cancelled: the streams close and, since complete is still false,
                                // the finally block deletes the temporary file.
                                return;
                            }
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            // For example, a Content-Length of 1000 with a stream that ends at 600 throws. Only a
            // short body is caught; a longer one passes.
            if (totalBytes >= 0 && bytes < totalBytes) {
                throw new IOException("The download of " + url + " stopped after " + bytes + " of "
                        + totalBytes + " bytes");
            }
            // The last report, which is also the last chance to cancel
            if (bytes > reported && listener.onProgress(bytes)) {
                return;
            }
            // If the rename fails, complete stays false, so the temporary file is deleted and dest
            // is left as it was.
            if (!temp.renameTo(dest)) {
                throw new IOException("Unable to write " + dest.getAbsolutePath());
            }
            complete = true;
        } finally {
            if (!complete && temp != null) {
                temp.delete();
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
