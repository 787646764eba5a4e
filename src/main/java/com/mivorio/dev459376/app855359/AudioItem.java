/*
 * An immutable episode, built through AudioItemBuilder's public fields and passed between
 * components as a Parcelable. scheme() extracts a lowercase scheme from the uri, and isRemote,
 * isResource and isAsset classify the source by it. isSameItem compares only the uri while equals
 * and hashCode compare every field, so two versions of one episode with different titles are the
 * same item but not equal.
 */
package com.mivorio.dev459376.app855359;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * One episode of a playlist. The uri is an http(s) URL for a remote episode or live stream, a
 * file: URL or absolute path for a local file, an android.resource: URL for a raw resource, or a
 * path inside the app's assets (no scheme) for an asset.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, named in R.array.Podcast34651_track_types.
     */
    public enum AudioItemType {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final AudioItemType type;
    /** Length in seconds, 0 when unknown. */
    public final int duration;
    /** Publication date as given by the feed (RSS or ISO), read with DateParser. */
    public final String pubDate;
    public final String artist;
    public final String album;
    public final String author;

    public static class AudioItemBuilder {
        public String uri;
        public String title;
        public String description;
        public AudioItemType type = AudioItemType.AUDIO;
        public int duration;
        public String pubDate;
        public String artist;
        public String album;
        public String author;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    private AudioItem(AudioItemBuilder b) {
        uri = b.uri;
        title = b.title;
        description = b.description;
        // A null builder type becomes AUDIO, so type is never null for isStreamOnly and
        // writeToParcel.
        type = (b.type != null) ? b.type : AudioItemType.AUDIO;
        duration = b.duration;
        pubDate = b.pubDate;
        artist = b.artist;
        album = b.album;
        author = b.author;
    }

    private AudioItem(Parcel in) {
        // Fields are read in the order writeToParcel writes them; changing one side alone shifts
        // every later field.
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        // The type travels by name; valueOf throws for a name the enum lacks.
        type = AudioItemType.valueOf(in.readString());
        duration = in.readInt();
        pubDate = in.readString();
        artist = in.readString();
        album = in.readString();
        author = in.readString();
    }

    /**
     * An item that stands for "no track": its uri is empty, so it is the same item as no real one.
     */
    public static AudioItem empty() {
        AudioItemBuilder b = new AudioItemBuilder();
        // With an empty uri scheme() finds no colon and isAsset needs a non-empty uri, so the
        // empty item is neither remote, asset nor resource.
        b.uri = "";
        b.title = "";
        return b.build();
    }

    private String scheme() {
        if (uri == null) {
            return null;
        }
        int colon = uri.indexOf(':');
        int slash = uri.indexOf('/');
        // A scheme needs a colon after at least one character and no slash before it: 'HTTP:x'
        // gives http, while '/music/a:b.mp3', 'show/a.mp3' and ':x' give none.
        if (colon <= 0 || (slash >= 0 && slash < colon)) {
            return null;
        }
        // Locale.US keeps the lowercasing the same whatever the device language.
        return uri.substring(0, colon).toLowerCase(java.util.Locale.US);
    }

    /** Fetched over the network (http or https). */
    public boolean isRemote() {
        String scheme = scheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /** A path inside the app's assets. */
    public boolean isAsset() {
        // A file: URL has a scheme and an absolute path starts with '/', so neither counts as an
        // asset; null and empty uris do not either.
        return uri != null && uri.length() > 0 && scheme() == null && !uri.startsWith("/");
    }

    /** A raw resource of an app (android.resource: URL). */
    public boolean isResource() {
        return "android.resource".equals(scheme());
    }

    /** Can only be streamed, never downloaded. */
    public boolean isStreamOnly() {
        return type.isLiveStream();
    }

    /** Same track: the same uri. */
    public boolean isSameItem(AudioItem other) {
        return other != null && ObjectUtils.areEqual(uri, other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // False when a is null, even if b is null too.
        return a != null && a.isSameItem(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(uri, other.uri)
                && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description)
                && type == other.type
                && duration == other.duration
                && ObjectUtils.areEqual(pubDate, other.pubDate)
                && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(author, other.author);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal items hash alike.
        return java.util.Arrays.hashCode(new Object[]{uri, title, description, type, duration, pubDate, artist, album, author});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeInt(duration);
        out.writeString(pubDate);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(author);
    }

    /**
     * The Parcelable machinery looks this field up by the name CREATOR to rebuild items.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
