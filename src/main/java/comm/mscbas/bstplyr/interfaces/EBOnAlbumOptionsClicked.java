/*
 * Callbacks that play or queue a whole list of songs.
 */
package comm.mscbas.bstplyr.interfaces;

import comm.mscbas.bstplyr.model.EBSongModel;

import java.util.ArrayList;

public interface EBOnAlbumOptionsClicked {
    void onPlayAll(ArrayList<EBSongModel> audios);

    void onAddtoQueue(ArrayList<EBSongModel> audios);
}
