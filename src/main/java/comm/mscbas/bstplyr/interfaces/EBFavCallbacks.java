/*
 * Callback for removing a song at a list position from favourites.
 */
package comm.mscbas.bstplyr.interfaces;

import comm.mscbas.bstplyr.model.EBSongModel;

public interface EBFavCallbacks {
    void onFavRemove(EBSongModel song, int pos);
}
