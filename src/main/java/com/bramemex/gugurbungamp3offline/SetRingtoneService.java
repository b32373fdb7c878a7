/*
 * onHandleIntent runs three steps in a fixed order, because each needs the previous result. The
 * media row records the copied file's path and size, and the default sound is set to that row's
 * uri. Any IOException or RuntimeException from any step ends the request with the ERROR broadcast
 * carrying the exception text. Both broadcasts carry the requested type, so a receiver can tell
 * which sound they concern. Requests are handled one at a time on the IntentService worker thread,
 * so two requests never write a file at the same moment.
 */
package com.bramemex.gugurbungamp3offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification sound or alarm. On its worker thread it copies the
 * track's bytes (from the assets, the cached file, or a download) into the shared Ringtones,
 * Notifications or Alarms folder, adds the file to the MediaStore with the matching flag and makes
 * it the default sound of that type. The result is reported with the RINGTONE_SET or ERROR local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.bramemex.gugurbungamp3offline.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.bramemex.gugurbungamp3offline.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.bramemex.gugurbungamp3offline.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.bramemex.gugurbungamp3offline.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.bramemex.gugurbungamp3offline.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.bramemex.gugurbungamp3offline.extra.ERROR_MESSAGE";

    /**
     * The shared cache file whose map AudioCacheService keeps in its registry.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent; there is nothing to report then, so no
        // broadcast is sent.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the request is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // A missing item or empty uri is raised as an IOException so that it leaves through
            // the same ERROR broadcast as real failures.
            if (item == null || item.uri == null || item.uri.length() == 0) {
                throw new IOException("No track to set");
            }
            File file = copyToSharedFolder(item, folder, type);
            Uri row = insertMediaRow(file, item, type);
            // Done last, so the default only changes once both the file and its media row exist.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, row);

            Intent result = new Intent(BROADCAST_RINGTONE_SET);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } catch (IOException | RuntimeException e) {
            Intent result = new Intent(BROADCAST_ERROR);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            // toString keeps the exception class with its message, for example
            // "java.io.IOException: HTTP 404 for <uri>".
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }

    /**
     * Writes the track into the public folder for the type, under the last segment of its uri.
     */
    private File copyToSharedFolder(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            // Every type other than notification and alarm, TYPE_RINGTONE included, is written to
            // the Ringtones folder.
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs is only tried when the folder is missing. A false result then means it could not
        // be created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // A track with the same file name as an earlier copy overwrites it. This matches
        // insertMediaRow, which replaces the row for the same path.
        File file = new File(dir, getFileName(item));
        // The source is opened before the output file is created, so a missing asset or a failed
        // HTTP request leaves no empty file behind.
        InputStream in = openTrack(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * The asset from the playlist's folder, the cached copy of a remote file when caching is on
     * and the file exists, or else the remote file itself.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "songs" and uri "a.mp3" read the asset "songs/a.mp3". A null or
            // empty folder reads the uri from the assets root.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        // Only non-asset items reach the cache. A map entry whose file no longer exists falls
        // through to a fresh download.
        if (CachePreferences.isCachingEnabled()) {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
            if (cacheMap != null && cacheMap.hasCachedFile(item.uri)) {
                File cached = new File(cacheMap.getCachedPath(item.uri));
                if (cached.exists()) {
                    return new FileInputStream(cached);
                }
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // Waits 15 s to connect and 30 s between reads before throwing SocketTimeoutException,
        // which is an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        int status = connection.getResponseCode();
        // Only 200 is accepted, so a 206 or a redirect the connection did not follow also ends in
        // the ERROR broadcast.
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * Replaces any row for the same file, so setting a track twice leaves one row.
     */
    private Uri insertMediaRow(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The delete result is ignored, since finding no rows is the normal case the first time a
        // file is set.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null && item.artist.length() > 0) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // For the three known types exactly one flag is true, so the media store lists the file as
        // that kind of sound. IS_MUSIC false keeps it out of the music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri row = resolver.insert(table, values);
        // insert returns null when the provider did not add the row. Throwing here stops the
        // default sound from being set to null.
        if (row == null) {
            throw new IOException("The media store did not take " + path);
        }
        return row;
    }

    private static String getFileName(AudioItem item) {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = item.uri;
        }
        int slash = name.lastIndexOf('/');
        if (slash != -1) {
            name = name.substring(slash + 1);
        }
        if (name.length() == 0) {
            name = "track.mp3";
        }
        return name;
    }

    /**
     * The extension is lower-cased, so "SONG.MP3" maps like "song.mp3". A name with no dot, or an
     * extension MimeTypeMap does not know, gets audio/mpeg.
     */
    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String mimeType = null;
        if (dot != -1) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileName.substring(dot + 1).toLowerCase(Locale.US));
        }
        return mimeType != null ? mimeType : "audio/mpeg";
    }
}
