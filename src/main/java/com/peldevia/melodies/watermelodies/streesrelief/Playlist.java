/*
 * Keeps a track list and moves a current index through it in sequential or shuffled order, with
 * repeat rules deciding what happens at either end. The JSON constructor and toJson mirror each
 * other key by key, and PlaylistLoader carries that JSON to and from a private file, so a saved
 * playlist comes back with its shuffle order and current index. Builder makes a playlist from
 * parallel resource arrays of files, titles, descriptions and types. PlaylistExpander builds the
 * same way while fetching each PLAYLIST entry over HTTP and replacing it with the tracks its M3U
 * or PLS text names. Loader and expander each keep a volatile state that another thread can set to
 * CANCELLED to stop the work.
 */
package com.peldevia.melodies.watermelodies.streesrelief;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A list of tracks, the track being played, and the order and repeat modes that move through it.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum UpdateMode {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: the listener asked for it, or the track came to its end.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    public String id;
    public String name;
    /** Subfolder of assets/ that holds the asset tracks; empty for the assets root. */
    public String folder = "";
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indexes in playing order, e.g. [2, 0, 1] plays item 2 first; null until shuffled, and
     * rebuilt whenever its size differs from the item count.
     */
    public List<Integer> shuffleOrder;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public String sortOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long lastModified;
    public AudioService.State playerState = AudioService.State.Stopped;
    public JSONObject metadata;
    public JSONObject options;
    public JSONObject settings;
    public JSONObject extras;

    /**
     * -1 means no current track; setCurrentIndex and the JSON constructor store any value
     * unchecked, and the getters treat an out-of-range index as none.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Create the playlist that a loader has read.
     *
     * @param loader  a loader whose load() succeeded.
     * @param context the application or service.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // loader.json is set only once load has parsed the file.
        JSONObject json = loader.json;
        // Keys that toJson left out for null values read back as null through these fallbacks, so
        // null fields survive the round trip.
        id = json.optString("id", null);
        name = json.optString("name", null);
        folder = json.optString("folder", "");
        ownerClassName = json.optString("ownerClassName", null);
        sortOrder = json.optString("sortOrder", null);
        // valueOf throws IllegalArgumentException for a name no constant has; a missing key keeps
        // the field's default.
        updateMode = UpdateMode.valueOf(json.optString("updateMode", updateMode.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        playerState = AudioService.State.valueOf(json.optString("playerState", playerState.name()));
        lastModified = json.optLong("lastModified");
        metadata = json.optJSONObject("metadata");
        options = json.optJSONObject("options");
        settings = json.optJSONObject("settings");
        extras = json.optJSONObject("extras");
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Each saved item must hold a type naming a Type constant; optString gives "" when it
            // is missing, and valueOf refuses that.
            AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null),
                    item.optString("description", null), AudioItem.Type.valueOf(item.optString("type")));
            audioItem.album = item.optString("album", null);
            audioItem.artist = item.optString("artist", null);
            audioItem.year = item.optString("year", null);
            items.add(audioItem);
        }
        array = json.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                shuffleOrder.add(array.optInt(i));
            }
        }
        // Restored as saved, without checking it against the number of items.
        currentIndex = json.optInt("currentIndex", -1);
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put with a null value removes the key, so null fields are left out of the
        // file rather than written as JSON null.
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("ownerClassName", ownerClassName);
        json.put("sortOrder", sortOrder);
        json.put("updateMode", updateMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("playerState", playerState.name());
        json.put("lastModified", lastModified);
        json.put("metadata", metadata);
        json.put("options", options);
        json.put("settings", settings);
        json.put("extras", extras);
        JSONArray array = new JSONArray();
        for (AudioItem audioItem : items) {
            JSONObject item = new JSONObject();
            item.put("uri", audioItem.uri);
            item.put("title", audioItem.title);
            item.put("description", audioItem.description);
            item.put("album", audioItem.album);
            item.put("artist", audioItem.artist);
            item.put("year", audioItem.year);
            item.put("type", audioItem.type.name());
            array.put(item);
        }
        json.put("items", array);
        if (shuffleOrder != null) {
            // Saved only once an order exists, so a sequential playlist that never shuffled loads
            // back with shuffleOrder null.
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        json.put("currentIndex", currentIndex);
        return json;
    }

    public int size() {
        // Guards a null items list, which a caller can set through the public field.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // False when currentIndex is -1 or out of range, even if index equals it.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Return if the other playlist is this same list: the same id and owner.
     */
    public boolean matches(Playlist other) {
        // Items, name and modes are not compared, so a reloaded or rebuilt copy of the same list
        // matches.
        return other != null &&
                ObjectUtils.areEqual(id, other.id) &&
                ObjectUtils.areEqual(ownerClassName, other.ownerClassName);
    }

    /**
     * Make a new random order of the tracks.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Each call gives a fresh random order of all indexes; with no items the order is empty.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private void ensureShuffleOrder() {
        // Runs lazily before each use of shuffleOrder, so after items are added or removed a
        // changed count gets a new full order instead of a stale one.
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != size())) {
            shuffle();
        }
    }

    // The place of a track in the playing order, -1 for none
    private int orderPosition(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        ensureShuffleOrder();
        // Example: order [2, 0, 1] and currentIndex 0 give position 1; in SEQUENTIAL an index is
        // its own position.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // In SHUFFLE the order must already cover all items and position must lie in 0 to size -
        // 1, which moveTo makes sure of.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    private boolean moveTo(int position) {
        int size = size();
        // Off either end, ALL_TRACKS wraps, size 3 turning position 3 into 0 and -1 into 2; any
        // other mode returns false and leaves currentIndex as it was.
        if (position < 0 || position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS || size == 0) {
                return false;
            }
            position = position < 0 ? size - 1 : 0;
        }
        ensureShuffleOrder();
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Move to the next track in the playing order.
     *
     * @param reason MANUAL, or TRACK_ENDED when the current track came to its end:
     *               then ONE_TRACK stays on it.
     * @return if there is a track to play; false past the last one unless all tracks repeat.
     */
    public boolean next(AdvanceReason reason) {
        // ONE_TRACK holds only on TRACK_ENDED; a MANUAL next moves on, and at the last track
        // returns false since only ALL_TRACKS wraps.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no valid current index the position is -1, so next starts at the first track of the
        // playing order.
        return moveTo(orderPosition(currentIndex) + 1);
    }

    /**
     * Move to the previous track in the playing order.
     *
     * @return if there is a track to play; false before the first one unless all tracks repeat.
     */
    public boolean previous() {
        int position = orderPosition(currentIndex);
        // With no current track, -1 lets ALL_TRACKS wrap to the last track and otherwise returns
        // false; position 0 leads to the same -1 case.
        return moveTo(position < 0 ? -1 : position - 1);
    }

    /**
     * Return if a player should drop its playlist when a new one is handed to it. It keeps it.
     */
    public static boolean shouldClear() {
        return false;
    }

    /**
     * Return if the calling activity's track types array holds a list on the web, which must be expanded.
     */
    public static boolean isExpandable(Context context) {
        Resources resources = context.getResources();
        // The array resource is named after the context's own class, as
        // "<SimpleName>_track_types"; getIdentifier returns 0 when there is none, and then nothing
        // is expandable.
        int id = resources.getIdentifier(context.getClass().getSimpleName() + "_track_types", "array",
                context.getPackageName());
        if (id != 0) {
            for (String type : resources.getStringArray(id)) {
                if (parseType(type) == AudioItem.Type.PLAYLIST) {
                    return true;
                }
            }
        }
        return false;
    }

    private static AudioItem.Type parseType(String type) {
        // Example: " playlist " becomes PLAYLIST; null, as when the types array is shorter, means
        // ASSET; an unknown name throws IllegalArgumentException.
        return type != null ? AudioItem.Type.valueOf(type.trim().toUpperCase(Locale.US)) : AudioItem.Type.ASSET;
    }

    private static String at(String[] values, int index) {
        // Lets the titles, descriptions and types arrays be null or shorter than files, giving
        // null for the missing places; index must not be negative.
        return values != null && index < values.length ? values[index] : null;
    }

    /**
     * Builds a playlist from the arrays of track files, titles, descriptions and types.
     */
    public static class Builder {

        public enum Source {
            RESOURCES
        }

        public String id;
        public Source source = Source.RESOURCES;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private String name;
        private JSONObject metadata;
        private JSONObject options;
        private JSONObject settings;
        private JSONObject extras;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The files array sets the track count; each call appends, so calling twice joins both
            // sets.
            for (int i = 0; files != null && i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), parseType(at(types, i))));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.metadata = metadata;
            playlist.options = options;
            playlist.settings = settings;
            playlist.extras = extras;
            // A copy, so setTracks after build does not change the built playlist.
            playlist.items = new ArrayList<>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // A SHUFFLE playlist leaves build with a full order, so the first move needs no
                // lazy shuffle.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads a playlist from, or writes it to, a JSON file in the application's own files.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** The state of the work; set to CANCELLED from another thread to stop it. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded or saved file was written. */
        public long timestampMillis;

        /**
         * Null for the no-argument constructor, which can only load; save writes this playlist.
         */
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public void load(Context context, String name) throws IOException {
            // A loader cancelled before the call reads nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(name), "UTF-8")) {
                char[] buffer = new char[4096];
                int count;
                // Cancellation is checked between reads of up to 4096 chars; a read returning -1
                // at the end of the file ends the loop.
                while (!isCancelled() && (count = reader.read(buffer)) > 0) {
                    text.append(buffer, 0, count);
                }
                if (isCancelled()) {
                    // Leaves json unset with state CANCELLED, which failUnlessEnded does not
                    // touch.
                    return;
                }
                json = new JSONObject(text.toString());
                // A file lacking timestampMillis fails the load, its JSONException rethrown as
                // IOException.
                timestampMillis = json.getLong("timestampMillis");
                state = LoadState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Any exception, including a missing file from openFileInput, leaves the state
                // RUNNING, and this turns it to FAILED; DONE and CANCELLED stay as they are.
                failUnlessEnded();
            }
        }

        private void failUnlessEnded() {
            if (state == LoadState.RUNNING) {
                state = LoadState.FAILED;
            }
        }

        public void save(Context context, String name) throws IOException {
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8")) {
                timestampMillis = System.currentTimeMillis();
                // The save time is added to the playlist's JSON so that load reads it back into
                // timestampMillis.
                writer.write(playlist.toJson().put("timestampMillis", timestampMillis).toString());
                state = LoadState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                failUnlessEnded();
            }
        }
    }

    /**
     * Builds a playlist in which each list on the web (M3U or PLS) is replaced by the tracks it names.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Moves from PENDING to RUNNING to DONE or FAILED; once CANCELLED is set, expand never
         * overwrites it.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public JSONObject metadata;
        public JSONObject options;
        public JSONObject settings;
        public JSONObject extras;

        private final String id;
        private final String name;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Synchronized with the two state changes in expand, so a cancel between their check and
         * their set is not lost.
         */
        public synchronized void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before this point keeps CANCELLED, and the loop below then adds nothing.
            synchronized (this) {
                if (!isCancelled()) {
                    state = ExpandState.RUNNING;
                }
            }
            boolean failed = false;
            // Builder's private fields are reachable here because both classes are nested in
            // Playlist; the mode fields keep Builder's defaults.
            Builder builder = new Builder(null);
            builder.id = id;
            builder.name = name;
            builder.metadata = metadata;
            builder.options = options;
            builder.settings = settings;
            builder.extras = extras;
            // Stops before the next entry once cancelled, returning the items gathered so far.
            for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = parseType(at(types, i));
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        readList(files[i], at(titles, i), at(descriptions, i), builder.items);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A list that fails while being read adds none of its tracks, since
                        // parsing follows the full read; the other entries still go on, and the
                        // state ends FAILED.
                        failed = true;
                    }
                } else {
                    builder.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            synchronized (this) {
                if (!isCancelled()) {
                    state = failed ? ExpandState.FAILED : ExpandState.DONE;
                }
            }
            // The builder is returned in every outcome; state tells a full list from a partial
            // one.
            return builder;
        }

        // Fetches an M3U or PLS list and adds its tracks; a length of -1, or none, marks a live stream
        private void readList(String listUri, String listTitle, String description, List<AudioItem> out)
                throws IOException {
            URL base = new URL(listUri);
            List<String> lines = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // The text is read as UTF-8 whatever charset the server names.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                // Blank lines are dropped and the rest trimmed; a cancel stops reading, and the
                // lines read so far are still parsed.
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() > 0) {
                        lines.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // A first line of "[playlist]", in any case, selects PLS; anything else is read as
            // M3U.
            if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                String[] fields = {"file", "title", "length"};
                Map<Integer, String[]> entries = new TreeMap<>();
                for (String line : lines) {
                    int equals = line.indexOf('=');
                    // Keys are lowercased, so "File1" and "file1" match; a line without '=' gets
                    // the empty key, which matches no field.
                    String key = equals > 0 ? line.substring(0, equals).toLowerCase(Locale.US) : "";
                    for (int field = 0; field < fields.length; field++) {
                        if (key.startsWith(fields[field])) {
                            try {
                                // The rest of the key must be a number: "title2" gives entry 2,
                                // while a bare "file" throws NumberFormatException and is skipped.
                                int number = Integer.parseInt(key.substring(fields[field].length()));
                                if (!entries.containsKey(number)) {
                                    entries.put(number, new String[fields.length]);
                                }
                                // Takes everything after the first '=', so a URI holding '=' stays
                                // whole; a repeated key replaces the earlier value.
                                entries.get(number)[field] = line.substring(equals + 1).trim();
                            } catch (NumberFormatException e) {
                                // not an entry
                            }
                        }
                    }
                }
                // TreeMap yields entries by number, so File2 comes before File10; entries without
                // a file line are dropped.
                for (String[] entry : entries.values()) {
                    if (entry[0] != null) {
                        out.add(listItem(base, entry[0], entry[1], entry[2], listTitle, description));
                    }
                }
            } else {
                String title = null;
                String length = null;
                for (String line : lines) {
                    // "#EXTINF:123,Song" sets length "123" and title "Song"; without a comma the
                    // whole rest is the length and the title is null.
                    if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        length = line.substring(8, comma > 0 ? comma : line.length());
                        title = comma > 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!line.startsWith("#")) {
                        // The EXTINF values apply to the next non-comment line only and are then
                        // cleared; other lines starting with '#' are skipped.
                        out.add(listItem(base, line, title, length, listTitle, description));
                        title = null;
                        length = null;
                    }
                }
            }
        }

        private static AudioItem listItem(URL base, String file, String title, String length,
                                          String listTitle, String description) throws IOException {
            long seconds = -1;
            try {
                // A missing or non-numeric length leaves -1; "0" counts as a known length.
                seconds = length != null ? Long.parseLong(length.trim()) : -1;
            } catch (NumberFormatException e) {
                // unknown length
            }
            String uri = file;
            try {
                uri = new URL(base, file).toString();
            } catch (MalformedURLException e) {
                // a scheme that URL does not know, such as rtsp: kept as written
            }
            // An empty or missing title falls back to the list's title; a known length gives
            // REMOTE, and -1 gives STREAM.
            return new AudioItem(uri,
                    title != null && title.length() > 0 ? title : listTitle, description,
                    seconds >= 0 ? AudioItem.Type.REMOTE : AudioItem.Type.STREAM);
        }
    }
}
