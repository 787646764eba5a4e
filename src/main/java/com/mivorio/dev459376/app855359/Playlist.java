/*
 * Holds an ordered, read-only list of AudioItems with a current index, and next and previous move
 * that index by mapping play positions to track indexes, shuffled or in order. PlaylistBuilder
 * gathers the fields and build() makes the playlist. PlaylistExpander fills the builder's items
 * from parallel string arrays and can be cancelled from another thread. PlaylistFile copies a
 * playlist into a builder and writes it as JSON, or reads such JSON back into its builder for the
 * Playlist(PlaylistFile, ...) constructor. Volatile state fields carry progress and cancellation
 * between threads.
 */
package com.mivorio.dev459376.app855359;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * An ordered list of episodes with a current track. next and previous move the current track as
 * the shuffle and repeat modes say. The id names the playlist: two playlists with the same id are
 * the same playlist (matches), even when one of them has been expanded since.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistType {
        MANUAL
    }

    /**
     * Why the playlist moves on: the user asked for it, or the current track ended. Only a track
     * that ended is repeated under ONE_TRACK.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * Counts constructions of every playlist for logState; the atomic counter keeps the count
     * exact when playlists are made on several threads.
     */
    private static final AtomicInteger createdCount = new AtomicInteger(0);

    public String id;
    public String name;
    public String title;
    public String author;
    public PlaylistType type;
    public String folder;
    public String baseFolder;
    public String audioFolder;
    public String imageFolder;
    public String videoFolder;
    public String activityClassName;
    /** The part of the id before its first '/', which the owning activities' class names contain. */
    public String activityId;
    /** When the playlist was built (expanded), in milliseconds since the epoch. */
    public long timestamp;
    public List<AudioItem> items;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * volatile, so a write on one thread is seen by readers on other threads without a lock.
     */
    public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * -1 means no current track; the constructor and selectTrack keep it in range, while
     * setCurrentIndex stores its argument as given.
     */
    private int currentIndex;
    /**
     * Cached play order for SHUFFLE, built on first use and rebuilt only when its length differs
     * from the item count.
     */
    private int[] shuffleOrder;

    private Playlist(PlaylistBuilder b, Context context, int currentTrack) {
        // With no id the name serves as the id, so matches then compares names.
        id = (b.id != null) ? b.id : b.name;
        name = b.name;
        // A null title gets the app label only when a context is given: build() passes the
        // builder's context, which PlaylistExpander and PlaylistFile's builder leave null, and the
        // PlaylistFile constructor passes its caller's context.
        title = (b.title != null || context == null) ? b.title : appLabel(context);
        author = b.author;
        type = b.type;
        folder = b.folder;
        baseFolder = b.baseFolder;
        audioFolder = b.audioFolder;
        imageFolder = b.imageFolder;
        videoFolder = b.videoFolder;
        activityClassName = b.activityClassName;
        if (id != null) {
            int slash = id.indexOf('/');
            // The id "Podcast34651/feed" gives "Podcast34651"; an id without '/' is used whole,
            // and a null id leaves activityId null.
            activityId = (slash >= 0) ? id.substring(0, slash) : id;
        }
        timestamp = b.timestamp;
        // The builder's list is copied, so later changes to it don't reach this playlist, and the
        // wrapper makes add or remove throw UnsupportedOperationException.
        items = Collections.unmodifiableList(
                (b.items != null) ? new ArrayList<>(b.items) : new ArrayList<AudioItem>());
        shuffleMode = (b.shuffleMode != null) ? b.shuffleMode : ShuffleMode.SEQUENTIAL;
        repeatMode = (b.repeatMode != null) ? b.repeatMode : RepeatMode.OFF;
        // isValidIndex reads items, so items must be assigned before this line; an out-of-range
        // start becomes -1.
        currentIndex = isValidIndex(currentTrack) ? currentTrack : -1;
        createdCount.incrementAndGet();
    }

    /**
     * A playlist read from a playlist file, with the given track as the current one.
     */
    public Playlist(PlaylistFile file, Context context, byte currentTrack) {
        // The byte widens to int: 0 to 127 select a track when it exists, and a negative byte
        // gives no current track.
        this(file.contents, context, currentTrack);
    }

    private static String appLabel(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = info.loadLabel(context.getPackageManager());
        // A null label leaves the title null.
        return (label != null) ? label.toString() : null;
    }

    /**
     * True when the playlist of this app is expanded from its resource arrays (and saved to a
     * playlist file) rather than built in place.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public static void logState() {
        Log.d(TAG, "Playlists created in this process: " + createdCount.get());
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

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** The index of the first item with this uri, -1 when there is none. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            // areEqual lets a null uri match the first item whose uri is null.
            if (ObjectUtils.areEqual(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The shuffle order is not rebuilt here; the new track keeps whatever place it already has
        // in it.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Makes the track current; false (and no change) when the index is out of range. */
    public boolean selectTrack(int index) {
        if (!isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    /** Same playlist: the same id. */
    public boolean matches(Playlist other) {
        // Two playlists whose ids are both null match; a null other never matches.
        return other != null && ObjectUtils.areEqual(id, other.id);
    }

    // Position in play order -> track index. The shuffled order starts with the track that was
    // current when it was made, so a shuffled run plays every other track once before it ends.
    private int trackAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder()[position] : position;
    }

    /**
     * Maps a track index back to its play position; -1 for an out-of-range index, which next and
     * previous treat as standing before the start.
     */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        int[] order = shuffleOrder();
        for (int position = 0; position < order.length; ++position) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int[] shuffleOrder() {
        int n = items.size();
        // Switching to SHUFFLE or selecting another track keeps an existing order, so only the
        // first build puts the current track first.
        if (shuffleOrder == null || shuffleOrder.length != n) {
            List<Integer> order = new ArrayList<>(n);
            for (int i = 0; i < n; ++i) {
                // The current track is left out here and put in front after the shuffle, so the
                // result always holds every index once: 4 items with current 2 might give [2, 0,
                // 3, 1], and without a valid current track all four are shuffled.
                if (i != currentIndex) {
                    order.add(i);
                }
            }
            Collections.shuffle(order);
            if (isValidIndex(currentIndex)) {
                order.add(0, currentIndex);
            }
            shuffleOrder = new int[n];
            for (int i = 0; i < n; ++i) {
                shuffleOrder[i] = order.get(i);
            }
        }
        return shuffleOrder;
    }

    /**
     * Moves to the next track. A track that ended is played again under ONE_TRACK. After the last
     * track the playlist starts over unless repeat is OFF, in which case it stays on the last
     * track and returns false.
     */
    public boolean next(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // Under ONE_TRACK an ended track stays current and true is returned; a MANUAL advance
        // moves on as under ALL_TRACKS, wrapping after the last track.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex);
        // A position of -1 (no current track) moves to play position 0.
        if (position + 1 < n) {
            currentIndex = trackAt(position + 1);
            return true;
        }
        // With 3 tracks in order, current 2 and repeat OFF, 2 + 1 < 3 fails, so the index stays 2
        // and false is returned; ALL_TRACKS goes to trackAt(0), which under SHUFFLE is the track
        // that started the order.
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = trackAt(0);
        return true;
    }

    /**
     * Moves to the previous track. Before the first track it goes round to the last one unless
     * repeat is OFF, in which case it stays on the first track and returns false.
     */
    public boolean previous() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        int position = positionOf(currentIndex);
        if (position > 0) {
            currentIndex = trackAt(position - 1);
            return true;
        }
        // With no current track, previous starts at the first track in play order, whatever the
        // repeat mode.
        if (position < 0) {
            currentIndex = trackAt(0);
            return true;
        }
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        // With 3 tracks in order, current 0 and ALL_TRACKS, previous goes to track 2; ONE_TRACK
        // wraps the same way.
        currentIndex = trackAt(n - 1);
        return true;
    }

    /*
     * Collects a playlist's fields. build() makes the playlist, or null once cancelled.
     */
    public static class PlaylistBuilder {

        public enum BuildState {
            STARTED,
            FINISHED,
            CANCELLED
        }

        private final Context context;

        public String id;
        public String name;
        public String title;
        public String author;
        public PlaylistType type = PlaylistType.MANUAL;
        public String folder;
        public String baseFolder;
        public String audioFolder;
        public String imageFolder;
        public String videoFolder;
        public String activityClassName;
        public long timestamp;
        public List<AudioItem> items;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * volatile, because PlaylistExpander.cancel may set it on another thread than the one
         * calling build.
         */
        public volatile BuildState buildState = BuildState.STARTED;

        /**
         * The context gives a playlist without a title the app's name. The id is the name unless
         * set.
         */
        public PlaylistBuilder(Context context) {
            this.context = context;
        }

        public Playlist build() {
            if (buildState == BuildState.CANCELLED) {
                return null;
            }
            // The playlist starts on track 0 when there are items, otherwise with no current
            // track.
            Playlist playlist = new Playlist(this, context, items != null && !items.isEmpty() ? 0 : -1);
            buildState = BuildState.FINISHED;
            return playlist;
        }
    }

    /*
     * Builds the items of a playlist from the parallel resource arrays of files, titles,
     * descriptions and track type names. Can be cancelled from another thread.
     */
    public static class PlaylistExpander extends PlaylistBuilder {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        public volatile State state = State.PENDING;

        public PlaylistExpander(String id, String title) {
            // No context, so a null title stays null in the built playlist.
            super(null);
            this.id = id;
            this.title = title;
        }

        /**
         * Appends to the builder's items, so several calls build one list; the four arrays must
         * have equal lengths, otherwise this call adds no item.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            if (items == null) {
                items = new ArrayList<>();
            }
            if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                for (int i = 0; i < files.length; ++i) {
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.AudioItemBuilder ib = new AudioItem.AudioItemBuilder();
                    ib.uri = files[i];
                    ib.title = titles[i];
                    ib.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for a name that is not an
                    // AudioItemType constant, and the items added before it stay in the list.
                    ib.type = AudioItem.AudioItemType.valueOf(types[i]);
                    items.add(ib.build());
                }
            }
            // Each call stamps the time of its own batch, so the last call sets the playlist's
            // timestamp.
            timestamp = System.currentTimeMillis();
            return this;
        }

        /**
         * Sets both states, so addTracks stops at its next check and build returns null through
         * buildState.
         */
        public void cancel() {
            state = State.CANCELLED;
            buildState = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        @Override
        public Playlist build() {
            Playlist playlist = super.build();
            if (playlist != null) {
                // A cancelled expander keeps CANCELLED, since super.build() then returns null.
                state = State.FINISHED;
            }
            return playlist;
        }
    }

    /*
     * A playlist as JSON in a file of the app's files, with the time the playlist was built.
     * load reports a missing file as FileNotFoundException and a broken one as IOException; the
     * state tells whether a load or write is pending, running, done, failed or cancelled.
     */
    public static class PlaylistFile {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        /**
         * Kept equal to contents.timestamp, and the one written as "timestamp".
         */
        public long timestamp;

        /**
         * The Playlist(PlaylistFile, ...) constructor builds from these fields directly, without
         * build(), so the file's state never stops it.
         */
        private final PlaylistBuilder contents = new PlaylistBuilder(null);

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            contents.id = playlist.id;
            contents.name = playlist.name;
            contents.title = playlist.title;
            contents.author = playlist.author;
            contents.type = playlist.type;
            contents.folder = playlist.folder;
            contents.baseFolder = playlist.baseFolder;
            contents.audioFolder = playlist.audioFolder;
            contents.imageFolder = playlist.imageFolder;
            contents.videoFolder = playlist.videoFolder;
            contents.activityClassName = playlist.activityClassName;
            contents.timestamp = playlist.timestamp;
            // A new list, but the AudioItem objects themselves are shared with the playlist.
            contents.items = new ArrayList<>(playlist.items);
            contents.shuffleMode = playlist.shuffleMode;
            contents.repeatMode = playlist.repeatMode;
            timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private void setStateUnlessCancelled(State newState) {
            // Keeps CANCELLED final: once set, no later step of load overwrites it.
            if (!isCancelled()) {
                state = newState;
            }
        }

        public void load(Context context, String filename) throws IOException {
            setStateUnlessCancelled(State.RUNNING);
            String text;
            // A missing file raises FileNotFoundException, which is marked FAILED and rethrown
            // unchanged, so callers can tell it from a broken file.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        // Cancellation returns without an exception and leaves the state
                        // CANCELLED; cancelling while items are parsed leaves contents partly
                        // filled.
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // Decoded as UTF-8, the charset write uses.
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                setStateUnlessCancelled(State.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                // timestamp, type, shuffleMode, repeatMode, items and each item's type are
                // required: a missing key throws JSONException and an unknown enum name
                // IllegalArgumentException, and both become the IOException below.
                timestamp = json.getLong("timestamp");
                contents.timestamp = timestamp;
                contents.id = optString(json, "id");
                contents.name = optString(json, "name");
                contents.title = optString(json, "title");
                contents.author = optString(json, "author");
                contents.type = PlaylistType.valueOf(json.getString("type"));
                contents.folder = optString(json, "folder");
                contents.baseFolder = optString(json, "baseFolder");
                contents.audioFolder = optString(json, "audioFolder");
                contents.imageFolder = optString(json, "imageFolder");
                contents.videoFolder = optString(json, "videoFolder");
                contents.activityClassName = optString(json, "activityClassName");
                contents.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                contents.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                contents.items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); ++i) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject o = array.getJSONObject(i);
                    AudioItem.AudioItemBuilder ib = new AudioItem.AudioItemBuilder();
                    ib.uri = optString(o, "uri");
                    ib.title = optString(o, "title");
                    ib.description = optString(o, "description");
                    ib.type = AudioItem.AudioItemType.valueOf(o.getString("type"));
                    // A missing duration reads as 0.
                    ib.duration = o.optInt("duration", 0);
                    ib.pubDate = optString(o, "pubDate");
                    ib.artist = optString(o, "artist");
                    ib.album = optString(o, "album");
                    ib.author = optString(o, "author");
                    contents.items.add(ib.build());
                }
            } catch (JSONException | IllegalArgumentException e) {
                setStateUnlessCancelled(State.FAILED);
                throw new IOException("Broken playlist file " + filename, e);
            }
            setStateUnlessCancelled(State.FINISHED);
        }

        private static String optString(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for JSON null, so both read back as null.
            return json.isNull(key) ? null : json.getString(key);
        }

        public void write(DataOutputStream out) throws IOException {
            // write never touches state, and it writes the file's own timestamp, which the copy
            // constructor took from the playlist.
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // org.json's put removes the key for a null value, so null fields are left out and
                // load reads them back as null.
                json.put("id", contents.id);
                json.put("name", contents.name);
                json.put("title", contents.title);
                json.put("author", contents.author);
                // type, shuffleMode, repeatMode and each item's type must be non-null, because
                // name() is called on them.
                json.put("type", contents.type.name());
                json.put("folder", contents.folder);
                json.put("baseFolder", contents.baseFolder);
                json.put("audioFolder", contents.audioFolder);
                json.put("imageFolder", contents.imageFolder);
                json.put("videoFolder", contents.videoFolder);
                json.put("activityClassName", contents.activityClassName);
                json.put("shuffleMode", contents.shuffleMode.name());
                json.put("repeatMode", contents.repeatMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : contents.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("type", item.type.name());
                    o.put("duration", item.duration);
                    o.put("pubDate", item.pubDate);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("author", item.author);
                    array.put(o);
                }
                json.put("items", array);
                // Bytes are written only after the whole object is built, so a JSON failure leaves
                // the stream untouched; the stream stays open for its caller.
                out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Cannot write the playlist", e);
            }
        }
    }
}
