/*
 * Click callback that passes the clicked view and its position.
 */
package comm.mscbas.bstplyr.interfaces;

import android.view.View;

public interface EBQueueItemClickListener {
    void onItemClick(View view, int position);
}
