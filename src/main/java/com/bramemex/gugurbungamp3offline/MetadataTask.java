/*
 * Fetches the /7.html status page on a background thread and delivers it in one of two modes
 * chosen by the constructor. One mode hands the raw text to an OnTrackInfoTaskDone; the other
 * hands a parsed ShoutcastInfo, plus an error code when needed, to a Listener. Exactly one of
 * onDone and listener is non-null. The stream URI is kept from doInBackground so onPostExecute can
 * report which stream failed.
 */
package com.bramemex.gugurbungamp3offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page /7.html of a live stream's host and port.
 */
final class MetadataTask extends TrackInfoTask<String, String> {

    /**
     * Called on the UI thread. onError, if the lookup failed, comes first; onShoutcastInfo always
     * ends the lookup.
     */
    interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * uri is the stream whose page failed; code is one of the ERROR_* values.
         */
        void onError(String uri, int code);
    }

    /**
     * The server answered with a page that is not a status line, so asking again is no use.
     */
    static final int ERROR_NOT_A_STATUS_LINE = -1;
    /**
     * No page was read (no connection, timeout, HTTP error); a later try may work.
     */
    static final int ERROR_NO_PAGE = -2;

    /**
     * SHOUTcast v1 sends its HTML pages only to browsers; other clients get the audio stream.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * A status line is short; the cap stops reading when a server sends its stream instead.
     */
    private static final int MAX_PAGE_BYTES = 16384;

    private final OnTrackInfoTaskDone onDone;
    private final Listener listener;
    /**
     * Written on the worker in doInBackground and read in onPostExecute; AsyncTask orders those
     * two steps, so no lock is used.
     */
    private String uri;

    MetadataTask(final OnTrackInfoTaskDone onDone) {
        this.onDone = onDone;
        this.listener = null;
    }

    MetadataTask(final Listener listener) {
        this.onDone = null;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(final String... uris) {
        // Only the first URI is used; further arguments are ignored.
        uri = uris[0];
        try {
            return readStatusPage(uri);
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(final String html) {
        // The raw-text mode hands over the page, or null, unparsed and never touches the listener.
        if (onDone != null) {
            onDone.onTrackInfoTaskDone(html);
            return;
        }

        // Parsed before the error checks because the error choice depends on the result: no page
        // gives ERROR_NO_PAGE, and a page that parses to the empty info gives
        // ERROR_NOT_A_STATUS_LINE.
        final ShoutcastInfo info = ShoutcastInfo.parse(html, true);
        if (html == null) {
            listener.onError(uri, ERROR_NO_PAGE);
        }
        else if (info == ShoutcastInfo.empty()) {
            listener.onError(uri, ERROR_NOT_A_STATUS_LINE);
        }
        listener.onShoutcastInfo(info);
    }

    /**
     * Example: the stream "http://radio.example:8000/live" has its page at
     * "http://radio.example:8000/7.html". Null when the server does not answer 200.
     */
    private static String readStatusPage(final String streamUri) throws IOException {
        final URL stream = new URL(streamUri);
        // Keeps protocol, host and port but replaces the path and drops any query. A URL without a
        // port passes -1, which URL treats as the protocol's default port.
        final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        final HttpURLConnection connection = (HttpURLConnection)page.openConnection();
        try {
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getResponseCode sends the request; any status other than 200 yields null rather than
            // an exception.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            // The size check runs before each read, so the text can exceed MAX_PAGE_BYTES by up to
            // one buffer less a byte. Example: at 16383 bytes one more read of 4096 gives at most
            // 20479.
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        }
        finally {
            // Runs on every path, including the early null return and thrown exceptions, so the
            // connection is always released.
            connection.disconnect();
        }
    }
}
