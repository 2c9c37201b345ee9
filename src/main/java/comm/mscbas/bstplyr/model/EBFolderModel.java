/*
 * Plain holder for a folder's name, bucket display name, song count, an album id and a path. It
 * has no equals or hashCode override, so two instances match only by identity, and it is not
 * Parcelable.
 */
package comm.mscbas.bstplyr.model;

public class EBFolderModel {
    private String folderName;
    private int numberOfSongs;
    private String bucketDisplayName;
    private String albumid;
    private String path;

    /**
     * The count comes third in the argument list, between bucketDisplayName and albumid, not where
     * the fields are declared.
     */
    public EBFolderModel(String folderName, String bucketDisplayName, int numberOfSongs, String albumid, String path) {
        this.folderName = folderName;
        this.bucketDisplayName = bucketDisplayName;
        this.numberOfSongs = numberOfSongs;
        this.albumid = albumid;
        this.path = path;
    }

    public String getBucketDisplayName() {
        return bucketDisplayName;
    }

    public void setBucketDisplayName(String bucketDisplayName) {
        this.bucketDisplayName = bucketDisplayName;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public int getNumberOfSongs() {
        return numberOfSongs;
    }

    public String getAlbumid() {
        return albumid;
    }

    public void setAlbumid(String albumid) {
        this.albumid = albumid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setNumberOfSongs(int numberOfSongs) {
        this.numberOfSongs = numberOfSongs;
    }
}
