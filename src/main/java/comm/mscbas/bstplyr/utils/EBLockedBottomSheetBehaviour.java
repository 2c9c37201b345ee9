package comm.mscbas.bstplyr.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Bottom sheet behaviour whose dragging can be switched off, so the sheet stays put while another
 * sheet lies over it. Set from the layout through app:layout_behavior.
 */
public class EBLockedBottomSheetBehaviour<V extends View> extends BottomSheetBehavior<V> {

    public EBLockedBottomSheetBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        setDraggable(swipeable);
    }
}
