/*
 * Holds a stored playlist's id, name, song count, songs, path and album id. As a Parcelable it can
 * travel in a Bundle, as it does in EBRecentFragment's arguments. The parcel constructor must read
 * the fields in the same order writeToParcel writes them.
 */
package comm.mscbas.bstplyr.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Playlist row. The songs travel with it, so a parceled copy carries the whole list.
 */
public class EBPlaylistModel implements Parcelable {
    private int id;
    private String name;
    /**
     * Kept as its own field, not derived from songs, so the two can differ after setSongs.
     */
    private int no_of_songs;
    private ArrayList<EBSongModel> songs;
    private String path;
    private String albumId;

    public EBPlaylistModel(int id, String name, int no_of_songs, ArrayList<EBSongModel> songs, String path, String albumId) {
        this.id = id;
        this.name = name;
        this.no_of_songs = no_of_songs;
        this.songs = songs;
        this.path = path;
        this.albumId = albumId;
    }

    /**
     * Must read in writeToParcel order.
     */
    protected EBPlaylistModel(Parcel in) {
        id = in.readInt();
        name = in.readString();
        no_of_songs = in.readInt();
        // A null list written by writeTypedList is read back as null, not as an empty list.
        songs = in.createTypedArrayList(EBSongModel.CREATOR);
        path = in.readString();
        albumId = in.readString();
    }

    public static final Creator<EBPlaylistModel> CREATOR = new Creator<EBPlaylistModel>() {
        @Override
        public EBPlaylistModel createFromParcel(Parcel in) {
            return new EBPlaylistModel(in);
        }

        @Override
        public EBPlaylistModel[] newArray(int size) {
            return new EBPlaylistModel[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNo_of_songs() {
        return no_of_songs;
    }

    public void setNo_of_songs(int no_of_songs) {
        this.no_of_songs = no_of_songs;
    }

    public ArrayList<EBSongModel> getSongs() {
        return songs;
    }

    public void setSongs(ArrayList<EBSongModel> songs) {
        this.songs = songs;
    }

    public String getPath() {
        return path;
    }

    public String getAlbumId() {
        return albumId;
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeInt(no_of_songs);
        parcel.writeTypedList(songs);
        parcel.writeString(path);
        parcel.writeString(albumId);
    }
}
