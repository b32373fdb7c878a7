/*
 * Holds an ordered list of AudioItems with a current position, repeat and shuffle modes, and a
 * lazily built random play order that next and previous walk through via positionAt and stepOf.
 * PlaylistBuilder creates lists from string-array resources and records each id's owner and source
 * in the static seeds map. PlaylistExpander later fills a list for that id on a worker thread and
 * takes owner and source back from that map, so the builder's build must run first for those
 * fields to be set. PlaylistFileTask stores a list as JSON in app-private storage, with a volatile
 * state shared with the main thread for cancelling.
 */
package com.bramemex.gugurbungamp3offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of one audio screen, the current track and the play modes. Positions are list
 * positions: the adapter rows, the context-menu ids and getItem all use them. Shuffling does not
 * move items; it makes a random play order that next and previous follow.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the current track moves on. MANUAL is the user's prev/next. */
    public enum AdvanceReason { MANUAL }

    /** How the list came to be. AUTOMATIC: built from the app's track resources. */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * Shared by all playlists and created once by ensureInitialized, which shuffle calls before
     * using it.
     */
    private static Random random;

    /**
     * The owner screen and source of each id built by a PlaylistBuilder. The managers hand the
     * expander only the seed's id and folder, so the expander takes these from here and the
     * expanded (and saved) list still names the screen its notification reopens.
     */
    private static final Map<String, String[]> seeds = new HashMap<String, String[]>();

    /** The identity: two instances with the same id are the same playlist. */
    public String id;
    /** Assets folder of the asset tracks; null or "" is the assets root. */
    public String folder;
    /** Class name of the screen that owns the list. */
    public String ownerClassName;
    public PlaylistSource source;
    public String title;
    public String baseUrl;
    public String extension;
    public String sortOrder;
    public String author;
    public String description;
    public String imageUrl;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Copied from the service; not saved. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex only ever stores -1 or a valid position.
     */
    private int currentIndex = -1;
    /** Play order while shuffled: order[k] is the list position played k-th. */
    private int[] order;

    /** Lazily sets up the random source used by shuffle. */
    public static void ensureInitialized() {
        // The class lock makes concurrent first calls create a single Random.
        synchronized (Playlist.class) {
            if (random == null) {
                random = new Random();
            }
        }
    }

    /**
     * True when the files and types arrays both exist, are not empty and have the same length, so
     * the list can be expanded from them by the playlist manager.
     */
    public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        try {
            final Resources resources = context.getResources();
            final String[] types = resources.getStringArray(typesResId);
            final String[] files = resources.getStringArray(filesResId);
            // Example: 3 types and 3 files give true, while 3 types and 2 files, or two empty
            // arrays, give false. A missing resource id also gives false instead of throwing.
            return types.length > 0 && types.length == files.length;
        } catch (final Resources.NotFoundException e) {
            return false;
        }
    }

    /** "Audio585833/playlist_1" keeps its tracks in the assets folder "Audio585833". */
    private static String folderOf(final String id) {
        if (id == null) {
            return null;
        }
        final int slash = id.lastIndexOf('/');
        // slash > 0 requires a non-empty folder part: "/x" and "x" both give null, and "a/b/c"
        // gives "a/b".
        return slash > 0 ? id.substring(0, slash) : null;
    }

    /** One item per files entry; a missing title, description or type counts as empty. */
    private static void addItems(final List<AudioItem> list, final String[] files, final String[] titles,
            final String[] descriptions, final String[] types) {
        for (int i = 0; i < files.length; i++) {
            list.add(itemAt(i, files, titles, descriptions, types));
        }
    }

    private static AudioItem itemAt(final int i, final String[] files, final String[] titles,
            final String[] descriptions, final String[] types) {
        final String uri = files[i];
        return new AudioItem(uri, entry(titles, i), entry(descriptions, i), AudioItem.Type.parse(entry(types, i), uri));
    }

    private static String entry(final String[] values, final int i) {
        // Titles, descriptions and types may be null or shorter than files. Example: with two
        // descriptions, entry(descriptions, 3) is "" instead of an index exception.
        return values != null && i < values.length && values[i] != null ? values[i] : "";
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at that list position, or null when there is none. */
    public AudioItem getItem(final int index) {
        // Out-of-range positions, including -1, give null instead of throwing, so getCurrentItem
        // is null when nothing is selected.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Takes a valid position, or -1 for none; other values are ignored. */
    public void setCurrentIndex(final int index) {
        // Example: with 4 items, 3 and -1 are stored, while 4 or -2 leave the current index
        // unchanged.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(final int index) {
        // False for -1 even when nothing is current, because -1 is never a valid position.
        return isValidIndex(index) && index == currentIndex;
    }

    /** Position of this very item object, or -1. */
    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, not uris, so a different object with the same uri is not found;
            // indexOfUri covers that case.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** Position of the first item with this uri, or -1. */
    public int indexOfUri(final String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                // Items whose uri is null simply never match; a null argument returns -1 at once.
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The same playlist (same id), possibly another instance. False for null. */
    public boolean isSamePlaylist(final Playlist other) {
        if (other == null) {
            return false;
        }
        // Two lists whose ids are both null count as the same only when they are one instance.
        return other == this || (id != null && id.equals(other.id));
    }

    /** Same items at the same positions, played in the same order. */
    public boolean hasSameOrder(final Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Items are compared pairwise by position with AudioItem.areSame before the play
            // orders are compared.
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        // Arrays.equals treats two null orders as equal, so two sequential lists match, while a
        // shuffled list never matches a sequential one. Calling this on a shuffled list may create
        // its order as a side effect.
        return Arrays.equals(playOrder(), other.playOrder());
    }

    /** Makes a new random play order. Item positions and the current index stay as they are. */
    public void shuffle() {
        ensureInitialized();
        final int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = i;
        }
        // Fisher–Yates: each step swaps slot i with a random slot in 0..i, so every permutation is
        // equally likely. Example: for 3 items the loop runs only for i = 2 and i = 1.
        for (int i = newOrder.length - 1; i > 0; i--) {
            final int j = random.nextInt(i + 1);
            final int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        // The current index is a list position, so it keeps pointing at the same track; only its
        // place in the play order changes.
        order = newOrder;
    }

    /** The shuffled order when shuffling, else null (list order). */
    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // Rebuilt when there is no order or the item count changed, so the order always holds
        // exactly the positions 0..size-1.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    /** Step k of the play order is list position positionAt(k), and back. */
    private int positionAt(final int step) {
        final int[] playOrder = playOrder();
        // Example: with order {2,0,1}, step 0 is position 2; when sequential, step k is simply
        // position k.
        return playOrder != null ? playOrder[step] : step;
    }

    private int stepOf(final int position) {
        final int[] playOrder = playOrder();
        if (playOrder == null) {
            return position;
        }
        // Linear search for the inverse mapping. With order {2,0,1}, position 0 is step 1.
        for (int k = 0; k < playOrder.length; k++) {
            if (playOrder[k] == position) {
                return k;
            }
        }
        // Reached only for a position that is not in the order, such as -1.
        return -1;
    }

    /**
     * Moves the current track to the next one in play order. With no current track it goes to the
     * first. Past the last track it wraps only when repeating all tracks; otherwise it stays and
     * returns false. A manual step moves even when one track repeats.
     */
    public boolean next(final AdvanceReason reason) {
        final int count = items.size();
        if (count == 0) {
            return false;
        }
        // Example: with order {2,0,1} and current position 1 (step 2), step becomes 3, past the
        // end. With ALL_TRACKS it wraps to step 0, which is position 2; otherwise next returns
        // false and the current track stays.
        int step = currentIndex == -1 ? 0 : stepOf(currentIndex) + 1;
        if (step >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            step = 0;
        }
        currentIndex = positionAt(step);
        return true;
    }

    /**
     * Moves the current track back one in play order. Before the first track it wraps to the last
     * only when repeating all tracks; otherwise it stays and returns false.
     */
    public boolean previous() {
        final int count = items.size();
        if (count == 0) {
            return false;
        }
        // With no current track, step is 0 and the first track in play order is chosen. From step
        // 0 the step becomes -1, and only ALL_TRACKS wraps it, to count - 1; for 5 items that is
        // step 4.
        int step = currentIndex == -1 ? 0 : stepOf(currentIndex) - 1;
        if (step < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                if (currentIndex == -1) {
                    currentIndex = positionAt(0);
                    return true;
                }
                return false;
            }
            step = count - 1;
        }
        currentIndex = positionAt(step);
        return true;
    }

    /**
     * Builds a playlist from the app's track arrays. The id's folder part names the assets folder
     * of the asset tracks.
     */
    public static class PlaylistBuilder {
        public String id;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(final Context context) {
        }

        /** Adds one track per entry of the files array, with the entries of the other arrays. */
        public PlaylistBuilder addTracks(final Context context, final int filesResId, final int titlesResId,
                final int descriptionsResId, final int typesResId) {
            final Resources resources = context.getResources();
            // Calls accumulate, so each addTracks appends after the tracks already added. An
            // unknown id throws Resources.NotFoundException here, unlike isExpandable, which
            // catches it.
            addItems(items, resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
            return this;
        }

        /** A new list with no current track. */
        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            // Example: id "Audio585833/playlist_1" gives folder "Audio585833", and an id without a
            // folder part gives null, the assets root.
            playlist.folder = folderOf(id);
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            // Null modes fall back to the defaults, so a built list never holds a null mode.
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            // Only the list of references is copied: later addTracks calls do not change this
            // list, but the AudioItem objects are shared.
            playlist.items.addAll(items);
            // Records owner and source under the id for PlaylistExpander.build. A later build with
            // the same id replaces the entry, and lists without an id are not recorded.
            if (id != null) {
                synchronized (seeds) {
                    seeds.put(id, new String[] { ownerClassName, source != null ? source.name() : null });
                }
            }
            return playlist;
        }
    }

    /**
     * Fills a playlist from already read track arrays on the manager's worker thread. cancel may
     * come from the main thread at any time; expand then stops and build returns null.
     */
    public static class PlaylistExpander {
        public String title;
        public String baseUrl;
        public String extension;
        public String sortOrder;
        public String author;
        public String description;
        public String imageUrl;

        private final String id;
        private final String folder;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile because cancel writes it from the main thread while expand and build read it on
         * the worker.
         */
        private volatile PlaylistFileTask.TaskState state = PlaylistFileTask.TaskState.PENDING;

        public PlaylistExpander(final String id, final String folder) {
            this.id = id;
            this.folder = folder;
        }

        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                final String[] types) {
            if (!isCancelled()) {
                state = PlaylistFileTask.TaskState.RUNNING;
                // The cancel flag is checked before every item, so a cancel stops the loop within
                // one item; items already added stay, but build then returns null.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    items.add(itemAt(i, files, titles, descriptions, types));
                }
            }
            return this;
        }

        /** The filled playlist with the copied values, or null when cancelled. */
        public Playlist build() {
            // Checked first so a cancelled expansion yields no list, even when every item was
            // added.
            if (isCancelled()) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = folder;
            playlist.title = title;
            playlist.baseUrl = baseUrl;
            playlist.extension = extension;
            playlist.sortOrder = sortOrder;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.items.addAll(items);
            String[] seed = null;
            if (id != null) {
                synchronized (seeds) {
                    seed = seeds.get(id);
                }
            }
            // With no seed, because no builder has built this id in this process, owner and source
            // stay null.
            if (seed != null) {
                playlist.ownerClassName = seed[0];
                // The stored name comes from source.name() in PlaylistBuilder.build, so valueOf
                // finds the constant.
                playlist.source = seed[1] != null ? PlaylistSource.valueOf(seed[1]) : null;
            }
            // The lock pairs with the synchronized cancel, so a cancel arriving now is not
            // overwritten by FINISHED; the list is still returned in that case.
            synchronized (this) {
                if (state != PlaylistFileTask.TaskState.CANCELLED) {
                    state = PlaylistFileTask.TaskState.FINISHED;
                }
            }
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistFileTask.TaskState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFileTask.TaskState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFileTask.TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileTask.TaskState.RUNNING;
        }
    }

    /**
     * Loads or saves a playlist as JSON in the app's files folder. The file holds the id, folder,
     * owner, source, the copied values, the modes, the current index and the tracks; the player
     * state is not saved.
     */
    public static class PlaylistFileTask {

        public enum TaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Written from the main thread to cancel a load. */
        public volatile TaskState state = TaskState.PENDING;
        /** The file's last-modified time (ms since the epoch), set by a successful load. */
        public long lastModified;

        private Playlist playlist;

        public PlaylistFileTask() {
        }

        public PlaylistFileTask(final Playlist playlist) {
            this.playlist = playlist;
        }

        /** Leaves a cancellation in place. */
        private synchronized boolean moveTo(final TaskState newState) {
            // Once CANCELLED, no other state can be set, so RUNNING, FINISHED or FAILED never
            // overwrite a cancel; load stops when it gets false.
            if (state == TaskState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that cannot be read
         * throws IOException; a file that cannot be parsed leaves the task FAILED.
         */
        public void load(final Context context, final String filename) throws IOException {
            // A task cancelled before it starts returns without opening the file.
            if (!moveTo(TaskState.RUNNING)) {
                return;
            }
            final String text;
            try {
                final FileInputStream in = context.openFileInput(filename);
                try {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[8192];
                    int n;
                    // A cancel between reads stops the copy; the partial text is dropped by the
                    // cancel check after the stream closes.
                    while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (final IOException e) {
                // Covers both a missing file, since FileNotFoundException is an IOException, and a
                // read error. The state is set before the exception reaches the caller, unless the
                // task was already cancelled.
                moveTo(TaskState.FAILED);
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                final Playlist loaded = fromJson(new JSONObject(text));
                final File file = context.getFileStreamPath(filename);
                // lastModified and playlist are set only after a successful parse, so a failed
                // load leaves both as they were.
                lastModified = file.lastModified();
                playlist = loaded;
                moveTo(TaskState.FINISHED);
            } catch (final JSONException | IllegalArgumentException e) {
                // Not a playlist file, or one with unknown enum names.
                e.printStackTrace();
                moveTo(TaskState.FAILED);
            }
        }

        /** Writes the playlist, replacing the file. A save is not cut short by a cancel. */
        public void save(final Context context, final String filename) throws IOException {
            // The result is ignored, so a save runs even on a cancelled task, and the state then
            // stays CANCELLED.
            moveTo(TaskState.RUNNING);
            final String text;
            try {
                // Built before the file is opened, so a conversion failure leaves the old file
                // untouched; toString(2) indents two spaces per level.
                text = toJson(playlist).toString(2);
            } catch (final JSONException e) {
                moveTo(TaskState.FAILED);
                // Wrapped so that callers deal only with IOException.
                throw new IOException(e.getMessage());
            }
            // MODE_PRIVATE replaces any existing content and keeps the file readable only by this
            // app.
            final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            moveTo(TaskState.FINISHED);
        }

        /** The loaded playlist (or the one given for saving). */
        public Playlist getPlaylist(final Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == TaskState.FAILED;
        }

        public boolean isPending() {
            return state == TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == TaskState.RUNNING;
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            // JSONObject.put with a null value removes the key, so null fields are simply absent,
            // and string() reads an absent key back as null.
            json.put("source", playlist.source != null ? playlist.source.name() : null);
            json.put("title", playlist.title);
            json.put("baseUrl", playlist.baseUrl);
            json.put("extension", playlist.extension);
            json.put("sortOrder", playlist.sortOrder);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("imageUrl", playlist.imageUrl);
            // Modes are written by name and read back with valueOf, so renaming a constant makes
            // older files fail to load.
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // This is a list position, not a play-order step. The shuffled order is not written,
            // so a reloaded shuffled list gets a new random order on first use.
            json.put("currentIndex", playlist.currentIndex);
            final JSONArray tracks = new JSONArray();
            for (final AudioItem item : playlist.items) {
                final JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type.name());
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            final Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.folder = string(json, "folder");
            playlist.ownerClassName = string(json, "ownerClassName");
            final String source = string(json, "source");
            playlist.source = source != null ? PlaylistSource.valueOf(source) : null;
            playlist.title = string(json, "title");
            playlist.baseUrl = string(json, "baseUrl");
            playlist.extension = string(json, "extension");
            playlist.sortOrder = string(json, "sortOrder");
            playlist.author = string(json, "author");
            playlist.description = string(json, "description");
            playlist.imageUrl = string(json, "imageUrl");
            // getString throws JSONException when a mode is missing, and valueOf throws
            // IllegalArgumentException for an unknown name; load catches both and marks the task
            // FAILED.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            final JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                final String uri = string(track, "uri");
                final AudioItem item = new AudioItem(uri, string(track, "title"), string(track, "description"),
                        AudioItem.Type.parse(string(track, "type"), uri));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                playlist.items.add(item);
            }
            // Set after all tracks are added so setCurrentIndex can check it; a missing or
            // out-of-range index leaves -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        /** A string value, or null when the key is absent or null. */
        private static String string(final JSONObject json, final String key) {
            // Checks for an absent key and a JSON null first, so both give null rather than
            // whatever optString would return for them.
            return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
        }
    }
}
