/*
 * A single interface through which list screens hand user actions to the host: opening a song,
 * album, artist, genre, folder or playlist, toggling favourites, sharing, queueing, and playlist
 * changes. EBTrackFragment requires its attaching context to implement it and passes it on to its
 * adapter.
 */
package comm.mscbas.bstplyr.interfaces;

import comm.mscbas.bstplyr.model.EBAlbumModel;
import comm.mscbas.bstplyr.model.EBArtistModel;
import comm.mscbas.bstplyr.model.EBFolderModel;
import comm.mscbas.bstplyr.model.EBGenre;
import comm.mscbas.bstplyr.model.EBPlaylistModel;
import comm.mscbas.bstplyr.model.EBSongModel;

import java.util.ArrayList;

public interface EBOnSingleSongClicked {

    void OnSingleSongClicked(EBSongModel songModel);

    void OnSingleAlbumClick(EBAlbumModel albumsModel);

    void onArtistClicked(EBArtistModel artistsModel);

    void onGenreClicked(EBGenre genreModel);

    void onFavouriteToggle(int pos, EBSongModel songModel);

    void onRecentlyPlayedClicked();

    void onRecentlyAddedClicked();

    void onCreatePlaylistClicked();

    void onFolderClicked(EBFolderModel folderModel);

    void onMultiSongsClear();

    /**
     * Takes a whole list of songs, unlike the other actions, which take one item or none.
     */
    void shareMultipleSongs(ArrayList<EBSongModel> audios);

    void shareSingleSong(EBSongModel songModel);

    void onAddtoQueue(EBSongModel songModel);

    void onPlayNextClicked(EBSongModel songModel);

    void onAddtoPlaylist(EBSongModel songModel);

    void onMoreClicked(EBSongModel songModel);

    void onPlaylistClicked(EBPlaylistModel playlistModel);

    void onFavClicked();

    void onPlaylistCreated();

    void onPlaylistEdit(EBPlaylistModel playlistModel);

    void onFavRemoved(EBSongModel songModel);

}
