package comm.mscbas.bstplyr.model;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Album entry built from MediaStore audio rows. Two entries are equal when their names match.
 */
public class EBAlbumModel {
    private String name;
    private String albumId;
    private String artist;

    public EBAlbumModel(String name, String albumId, String artist) {
        this.name = name;
        this.albumId = albumId;
        this.artist = artist;
    }

    public String getName() {
        return name;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * Only name counts for equality, and a null name throws here.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof EBAlbumModel) {
            return this.name.equals(((EBAlbumModel) obj).name);
        }
        return false;
    }

    // From the same field as equals, so equal entries meet in hash sets and maps.
    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
