/*
 * Parcelable genre entry with a name, id, song count, album id and path, built with the
 * no-argument constructor and filled through setters. Equality and hashing use the name only. Only
 * name, count and id go through a Parcel, so a rebuilt copy has albumid and path null.
 */
package comm.mscbas.bstplyr.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.Objects;

public class EBGenre implements Parcelable {
    private String name;
    private long genreId;
    private int numberSongs;
    private String albumid;
    private String path;

    /**
     * Reads in writeToParcel's order: string, int, then long; swapping any read would misalign the
     * rest.
     */
    protected EBGenre(Parcel in) {
        name = in.readString();
        numberSongs = in.readInt();
        genreId = in.readLong();
    }

    public static final Creator<EBGenre> CREATOR = new Creator<EBGenre>() {
        @Override
        public EBGenre createFromParcel(Parcel in) {
            return new EBGenre(in);
        }

        @Override
        public EBGenre[] newArray(int size) {
            return new EBGenre[size];
        }
    };

    /**
     * Leaves every field at its default, null or 0, until the setters run.
     */
    public EBGenre() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getGenreId() {
        return genreId;
    }

    public void setGenreId(long genreId) {
        this.genreId = genreId;
    }

    public int getNumberSongs() {
        return numberSongs;
    }

    public void setNumberSongs(int numberSongs) {
        this.numberSongs = numberSongs;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAlbumid() {
        return albumid;
    }

    public void setAlbumid(String albumid) {
        this.albumid = albumid;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Two genres with the same name are equal even with different ids, so a hash set keeps one
        // entry per name.
        if (obj instanceof EBGenre) {
            return this.name.equals(((EBGenre) obj).name);
        }
        return false;
    }

    // From the same field as equals, so equal entries meet in hash sets and maps.
    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeInt(numberSongs);
        parcel.writeLong(genreId);
    }
}
