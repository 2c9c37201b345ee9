/*
 * Callbacks for multi-select: toggling option display and adding or removing selected songs.
 */
package comm.mscbas.bstplyr.interfaces;

import comm.mscbas.bstplyr.model.EBSongModel;

public interface EBMultiSelectCallbacks {
    void showOptions();

    void hideOptions();

    void addToSelect(EBSongModel songModel);

    void removeFromSelect(EBSongModel songModel);
}
