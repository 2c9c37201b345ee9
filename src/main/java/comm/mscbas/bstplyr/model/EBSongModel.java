/*
 * Parcelable, sortable record for one audio file, holding media-store text values, a size and a
 * selection flag. Identity rests on data, which the track fragment fills from the media store's
 * DATA column. equals, hashCode and compareTo all use that field, so sorting orders songs by that
 * string and list removal matches by it. The parcel carries every field except isSelected, reading
 * them back in the written order.
 */
package comm.mscbas.bstplyr.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public class EBSongModel implements Parcelable, Comparable<EBSongModel> {
    private String title;
    private String data;
    private String name;
    /**
     * Kept as text; the track fragment stores the media store's value unparsed.
     */
    private String duration;
    private String albumid;
    private String year;
    private String artist;
    private String album;
    private long size;
    /**
     * Changed only through the constructor and setSelected; it does not travel through a Parcel.
     */
    private boolean isSelected;

    /**
     * Convenience form that starts the song unselected.
     */
    public EBSongModel(String title, String data, String name, String duration, String album, String albumid, String year, String artist, long size) {
        this(title, data, name, duration, album, albumid, year, artist, size, false);
    }

    /**
     * album comes before albumid here, while the parcel order has albumid before album; callers
     * must keep this argument order.
     */
    public EBSongModel(String title, String data, String name, String duration, String album, String albumid, String year, String artist, long size, boolean isSelected) {
        this.title = title;
        this.data = data;
        this.name = name;
        this.duration = duration;
        this.albumid = albumid;
        this.year = year;
        this.artist = artist;
        this.album = album;
        this.size = size;
        this.isSelected = isSelected;
    }


    /**
     * Must mirror writeToParcel: eight strings, then one long. isSelected is not read, so a copy
     * arrives unselected.
     */
    protected EBSongModel(Parcel in) {
        title = in.readString();
        data = in.readString();
        name = in.readString();
        duration = in.readString();
        albumid = in.readString();
        year = in.readString();
        artist = in.readString();
        album = in.readString();
        size = in.readLong();
    }

    public static final Creator<EBSongModel> CREATOR = new Creator<EBSongModel>() {
        @Override
        public EBSongModel createFromParcel(Parcel in) {
            return new EBSongModel(in);
        }

        @Override
        public EBSongModel[] newArray(int size) {
            return new EBSongModel[size];
        }
    };

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getAlbumid() {
        return albumid;
    }

    public void setAlbumid(String albumid) {
        this.albumid = albumid;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof EBSongModel) {
            // Compares by data only, so two rows for the same file path with different titles are
            // equal. A non-EBSongModel or null argument gives false.
            return ((EBSongModel) obj).getData().equals(this.data);
        }
        return false;
    }

    // From the same field as equals, so equal entries meet in hash sets and maps.
    @Override
    public int hashCode() {
        return Objects.hashCode(data);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(data);
        parcel.writeString(name);
        parcel.writeString(duration);
        parcel.writeString(albumid);
        parcel.writeString(year);
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeLong(size);
    }

    @Override
    public int compareTo(@NonNull EBSongModel songModel) {
        // Orders by the data string lexicographically, consistent with equals; e.g. "/a/x.mp3"
        // sorts before "/b/a.mp3" whatever the titles.
        return this.data.compareTo(songModel.getData());
    }
}
