/*
 * Callbacks for edit, rename, delete and share actions on a playlist, each given its list
 * position.
 */
package comm.mscbas.bstplyr.interfaces;

import comm.mscbas.bstplyr.model.EBPlaylistModel;

public interface EBOnSinglePlaylistCallback {
    void OnEditPressed(int pos, EBPlaylistModel playlist);

    void OnRenamePressed(int pos, EBPlaylistModel playlist);

    void OnDeletePressed(int pos, EBPlaylistModel playlist);

    void OnSharePressed(int pos, EBPlaylistModel playlist);
}
