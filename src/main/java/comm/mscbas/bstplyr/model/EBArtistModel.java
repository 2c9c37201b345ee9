/*
 * Parcelable holder for an artist name, an album id and a count, compared by name alone. The
 * Parcel constructor reads fields in the same order writeToParcel writes them: name, album id,
 * then the int.
 */
package comm.mscbas.bstplyr.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.Objects;

public class EBArtistModel implements Parcelable {
    private String artistName;
    private String album_id;
    private int number;

    /**
     * The argument order is name, count, album id, which differs from both the field order and the
     * parcel order.
     */
    public EBArtistModel(String artistName, int number, String album_id) {
        this.artistName = artistName;
        this.album_id = album_id;
        this.number = number;
    }


    protected EBArtistModel(Parcel in) {
        artistName = in.readString();
        album_id = in.readString();
        number = in.readInt();
    }

    /**
     * Lets Android rebuild instances from a Parcel, for example when one is passed through a
     * Bundle or Intent.
     */
    public static final Creator<EBArtistModel> CREATOR = new Creator<EBArtistModel>() {
        @Override
        public EBArtistModel createFromParcel(Parcel in) {
            return new EBArtistModel(in);
        }

        @Override
        public EBArtistModel[] newArray(int size) {
            return new EBArtistModel[size];
        }
    };

    public String getAlbum_id() {
        return album_id;
    }

    public void setAlbum_id(String album_id) {
        this.album_id = album_id;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Two artists with the same name are equal even if album id and count differ, e.g. both
        // named "A" but with counts 3 and 5.
        if (obj instanceof EBArtistModel) {
            return this.artistName.equals(((EBArtistModel) obj).artistName);
        }
        return false;
    }

    // From the same field as equals, so equal entries meet in hash sets and maps.
    @Override
    public int hashCode() {
        return Objects.hashCode(artistName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(artistName);
        parcel.writeString(album_id);
        parcel.writeInt(number);
    }
}
