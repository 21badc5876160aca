/*
 * Holds an ordered list of tracks with a current position and moves through it under repeat and
 * shuffle rules, together with the helpers that produce and persist such lists. A PlaylistExpander
 * turns a screen's resource arrays into tracks, fetching any M3U entry over HTTP, and build()
 * yields the Playlist. A PlaylistFile writes a playlist as JSON to app-private storage and reads
 * it back through readFile, then createPlaylist, in that order. Both helpers extend Task, whose
 * volatile state lets another thread cancel a running step; their loops check it on every pass.
 */
package com.mivorio.dev663676.app705449;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, the one being played (current index) and how playing moves on (repeat
 * and shuffle modes). Built by a PlaylistExpander, saved and read by a PlaylistFile.
 */
public class Playlist {

    public enum ExpandMode { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: a next/previous request; COMPLETED: the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The identity: the owner screen's class name. */
    public String id;
    /** The storage key, e.g. "Audio225679/playlist_..."; its part before the last '/' is the folder. */
    public String name;
    /** The assets folder that holds the asset tracks ("" for the assets root). */
    public String folder = "";
    public String description;
    public String imageUrl;
    public String author;
    public String copyright;
    public String info;
    public String category;
    public String album;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Owned by this playlist once constructed; build() hands over a copy, so later changes to the
     * expander cannot reach it.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track: getCurrentItem then returns null and advance starts from the
     * first track.
     */
    private int currentIndex = -1;
    /** The play order while shuffled: order[position] = index. */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Not range-checked; an out-of-range value behaves like -1 in getCurrentItem and position().
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** A row that can be played: a track, not an unexpanded remote playlist. */
    public boolean isAvailable(int index) {
        return isValidIndex(index) && items.get(index).source != AudioItem.Source.PLAYLIST;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** The index of this very item, else of the first item that is the same track; -1 if none. */
    public int indexOf(AudioItem item) {
        // equals matches first; only when that finds nothing does the loop fall back to isSameAs,
        // and it stops at the first hit because its condition tests index == -1.
        int index = items.indexOf(item);
        for (int i = 0; index == -1 && i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                index = i;
            }
        }
        return index;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches, not even an item whose url is null.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Same identity (the same owner), whatever the tracks; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids count as the same only when they are the same instance.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The very same instance. */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean matchesPlaylist(Playlist other) {
        // List.equals compares element by element, so order and count both matter.
        return isSamePlaylist(other) && items.equals(other.items);
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // Collects every index except the current one; e.g. 4 tracks with current 2 gives [0, 1,
        // 3], shuffled to say [3, 0, 1], then 2 is put in front to make [2, 3, 0, 1], so the
        // current track sits at position 0 and the next one is 3.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes);
        // With no valid current track all indexes are shuffled and none is pinned to the front.
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    private boolean shuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Rebuilds the order when there is none yet or the track count changed, so this query can
        // reshuffle as a side effect.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Maps the current index to its place in play order: its slot in order while shuffled, else
     * the index itself; -1 when there is no current track.
     */
    private int position() {
        if (shuffled()) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) {
                    return i;
                }
            }
            return -1;
        }
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    private int indexAt(int position) {
        // Callers pass 0..size-1, which is always a valid slot here because shuffled() keeps
        // order.length equal to the track count.
        return shuffled() ? order[position] : position;
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK; past the
     * last track ALL_TRACKS wraps to the first. Returns false (index unchanged) when there is no
     * next track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only on completion; a manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track position() is -1, so this starts at position 0.
        int position = position() + 1;
        // E.g. 3 tracks played in sequence with current 2: position 3 is past the end, so OFF and
        // ONE_TRACK return false and keep index 2, while ALL_TRACKS wraps to 0.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the track before in play order; before the first, ALL_TRACKS wraps to the last, else the first stays. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = position() - 1;
        if (position < 0) {
            // At position 0, ALL_TRACKS picks the last position, while OFF and ONE_TRACK keep the
            // first track current and still return true; with no current track position 0 is used.
            position = repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex) ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Whether the screen's arrays hold a remote playlist entry, which the manager expands and saves. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Walks only as far as the shorter array, so extra types without files are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** A step run on a manager's worker thread that its main thread may cancel through state. */
    abstract static class Task {
        /**
         * Volatile because the worker thread reads it in its loops while the main thread may set
         * CANCELLED.
         */
        public volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistFile.State.FAILED;
        }
    }

    /**
     * Builds a playlist from a screen's four arrays (files, titles, descriptions, types). A
     * "playlist" entry is an M3U list fetched over HTTP and replaced by its tracks. A file that is
     * no absolute address is taken relative to baseUrl (remote types) or the folder (assets).
     */
    public static class PlaylistExpander extends Task {

        /** Where the tracks.xml remote entries live; read from R.string.tracks_base_url unless set before. */
        public static volatile String baseUrl;

        public String storageKey;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        public String description;
        public String imageUrl;
        public String author;
        public String copyright;
        public String info;
        public String category;
        public String album;

        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
            // Only the first expander built with a context loads the address; it stays in the
            // static field for all later expanders, including those built from an id and name.
            if (baseUrl == null) {
                baseUrl = context.getString(R.string.tracks_base_url);
            }
        }

        /**
         * Leaves baseUrl as it is; if none was ever set, files are used exactly as given.
         */
        public PlaylistExpander(String id, String name) {
            playlistId = id;
            storageKey = name;
        }

        public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled or failed expander keeps its state, and the loop below then does
            // nothing.
            if (state == PlaylistFile.State.PENDING) {
                state = PlaylistFile.State.RUNNING;
            }
            // The titles, descriptions and types arrays must be at least as long as files. The
            // loop stops at the first failed fetch or at a cancel from another thread, keeping the
            // tracks added so far.
            for (int i = 0; i < files.length && state == PlaylistFile.State.RUNNING; i++) {
                AudioItem.Source source = AudioItem.Source.fromType(types[i]);
                // Assets and full addresses keep the file as it is; otherwise the file is appended
                // to baseUrl with no separator added, so baseUrl must end where the file name
                // begins.
                String url = source == AudioItem.Source.ASSET || files[i].contains("://") || baseUrl == null ? files[i] : baseUrl + files[i];
                if (source == AudioItem.Source.PLAYLIST) {
                    try {
                        fetch(url, descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // FAILED makes build() return null, discarding the tracks added before the
                        // failure.
                        state = PlaylistFile.State.FAILED;
                    }
                } else {
                    items.add(new AudioItem(titles[i], descriptions[i], url, source));
                }
            }
            // Only a run that ends while still RUNNING becomes DONE; FAILED and CANCELLED are
            // kept.
            if (state == PlaylistFile.State.RUNNING) {
                state = PlaylistFile.State.DONE;
            }
            return this;
        }

        /** Adds the tracks of the M3U list at url; "#EXTINF:seconds,title" names the next entry. */
        private void fetch(String url, String description) throws IOException {
            URL playlistUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) playlistUrl.openConnection();
            try {
                // Any final status other than 200 throws, which fails the whole expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && state == PlaylistFile.State.RUNNING) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Keeps the text after the first comma, e.g. "#EXTINF:215,Morning Show"
                        // gives "Morning Show"; with no comma, indexOf gives -1, so the whole line
                        // is kept.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries resolve against the list's own address, so "a.mp3"
                        // lands in the list's folder; absolute entries stay as they are.
                        String trackUrl = new URL(playlistUrl, line).toString();
                        if (title == null || title.length() == 0) {
                            // Without a title, the file name after the last "/" is used.
                            title = trackUrl.substring(trackUrl.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(title, description, trackUrl, AudioItem.Source.REMOTE));
                        // Reset so that one #EXTINF line names only the entry that follows it.
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist; null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistFile.State.FAILED || state == PlaylistFile.State.CANCELLED) {
                return null;
            }
            // Copies the collected list so the expander and the playlist never share it.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = playlistId;
            playlist.name = storageKey;
            // The folder is the key up to its last "/", e.g. "a/b/c" gives "a/b"; a key with no
            // "/", or whose only "/" is at position 0, gives the assets root.
            playlist.folder = storageKey != null && storageKey.lastIndexOf('/') > 0 ? storageKey.substring(0, storageKey.lastIndexOf('/')) : "";
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.copyright = copyright;
            playlist.info = info;
            playlist.category = category;
            playlist.album = album;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        /**
         * The expand and fetch loops see this at their next check; a network read already in
         * progress is not interrupted.
         */
        public void cancel() {
            state = PlaylistFile.State.CANCELLED;
        }
    }

    /** The playlist file in the app's files dir: JSON with the time it was saved in "timestamp". */
    public static class PlaylistFile extends Task {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** When the file read was saved (ms since the epoch). */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it is no playlist file. */
        public void readFile(Context context, String fileName) throws IOException {
            // Any earlier state is overwritten here, so only a cancel made during the read stops
            // it.
            state = State.RUNNING;
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // State is checked after every 8 KB chunk, so a cancel stops the read early.
                while ((count = in.read(buffer)) != -1 && state == State.RUNNING) {
                    bytes.write(buffer, 0, count);
                }
                // When cancelled, it returns with json unset and state CANCELLED, so callers must
                // check state before createPlaylist.
                if (state != State.RUNNING) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                // Called only so that it throws when the items array is missing; a file without it
                // counts as no playlist file.
                json.getJSONArray("items");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                // Wrapped as IOException so callers handle a malformed file like a read error,
                // with state FAILED.
                throw new IOException(fileName + ": " + e.getMessage());
            } finally {
                in.close();
            }
        }

        /** The playlist of the file read by readFile. */
        public Playlist createPlaylist(Context context) throws IOException {
            // Needs a successful readFile first, because it parses the json that call stored.
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(text(o, "title"), text(o, "description"), text(o, "url"),
                            AudioItem.Source.valueOf(o.getString("source")));
                    item.artist = text(o, "artist");
                    item.album = text(o, "album");
                    item.year = text(o, "year");
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = text(json, "id");
                result.name = text(json, "name");
                // optString with a default, so a file without a folder key reads as the assets
                // root.
                result.folder = json.optString("folder", "");
                result.description = text(json, "description");
                result.imageUrl = text(json, "imageUrl");
                result.author = text(json, "author");
                result.copyright = text(json, "copyright");
                result.info = text(json, "info");
                result.category = text(json, "category");
                result.album = text(json, "album");
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // Restored as stored and not checked against the track count.
                result.currentIndex = json.getInt("currentIndex");
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("bad playlist file: " + e.getMessage());
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void writeFile(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject o = new JSONObject();
                // The same stamp goes into the field and the file, so the caller can read the save
                // time right after writing.
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("folder", playlist.folder);
                // org.json drops a key put with a null value, and text() reads a missing key back
                // as null, so null fields survive the round trip.
                o.put("description", playlist.description);
                o.put("imageUrl", playlist.imageUrl);
                o.put("author", playlist.author);
                o.put("copyright", playlist.copyright);
                o.put("info", playlist.info);
                o.put("category", playlist.category);
                o.put("album", playlist.album);
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("url", item.url);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("source", item.source.name());
                    array.put(itemJson);
                }
                o.put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(fileName + ": " + e.getMessage());
            }
        }

        private static String text(JSONObject o, String key) {
            // isNull is true both for a missing key and for JSON null; without this check,
            // optString would return an empty string for a missing key.
            return o.isNull(key) ? null : o.optString(key);
        }
    }
}
