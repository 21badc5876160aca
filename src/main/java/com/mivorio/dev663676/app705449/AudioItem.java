/*
 * A parcelable description of one track, used by the playlist and AudioService. The source decides
 * how url is read: as an asset file name inside the playlist folder, or as a network address.
 * hasUrl, isPlayable and isSameAs derive sharing, playback and identity from url, source and title
 * only. Artist, album and year travel through the parcel but take no part in identity.
 */
package com.mivorio.dev663676.app705449;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist: a bundled asset, a remote file or a live stream. */
public class AudioItem implements Parcelable {

    /** The track's type, as R.array.*_track_types names it ("asset", "remote", "live", "playlist"). */
    public enum Source {
        /** A file in the playlist's folder of the app's assets. */
        ASSET,
        /** A file fetched from its URL. */
        REMOTE,
        /** A live stream at its URL. */
        LIVE,
        /** An M3U playlist at its URL, expanded into its tracks. */
        PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        static Source fromType(String type) {
            // Surrounding spaces and case are ignored, e.g. " Remote " becomes REMOTE. An unknown
            // name makes valueOf throw IllegalArgumentException, and a null type throws
            // NullPointerException.
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    /** The asset's file name (relative to the playlist folder) or the remote address. */
    public String url;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String title, String description, String url, Source source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    /** A placeholder that is the same as no real item. */
    public static AudioItem empty() {
        // Source ASSET makes hasUrl false, so the placeholder is never shared or played by URL.
        return new AudioItem("", "", "", Source.ASSET);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** True for a remote address (file, stream or playlist) that can be shared. */
    public boolean hasUrl() {
        // Example: a REMOTE item with url "" gives false, and so does any ASSET item whatever its
        // url.
        return !isAsset() && url != null && url.length() > 0;
    }

    /** True for a remote file or stream that the player can open by its URL. */
    public boolean isPlayable() {
        return hasUrl() && source != Source.PLAYLIST;
    }

    /** Same track: same address, type and title. */
    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year are ignored, so two items that differ only there
        // count as the same.
        return other != null && (other == this || (equal(url, other.url) && source == other.source && equal(title, other.title)));
    }

    public static boolean isSameItem(AudioItem first, AudioItem second) {
        // Two nulls count as the same. A null paired with a non-null item does not, in either
        // order, because isSameAs rejects null.
        return first == second || (first != null && first.isSameAs(second));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields are written in a fixed order, and createFromParcel must read them back in
        // that same order.
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The enum is written as its name; source must not be null here, or name() throws.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Title, description and url are read into the constructor in write order. Source is
            // filled last because it was written last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
