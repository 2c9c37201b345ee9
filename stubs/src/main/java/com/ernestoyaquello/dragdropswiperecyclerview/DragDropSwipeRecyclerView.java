// Stand-in for the DragDropSwipeRecyclerView library's DragDropSwipeRecyclerView (not served by the registry).
package com.ernestoyaquello.dragdropswiperecyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener;
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemSwipeListener;

/**
 * RecyclerView whose rows of a DragDropSwipeAdapter are dragged by their handle and swiped left or
 * right, through an ItemTouchHelper. A drag moves the item in the adapter as it goes; a swipe goes
 * to the swipe listener, and the row is removed unless the listener returns true.
 */
public class DragDropSwipeRecyclerView extends RecyclerView {

    /**
     * Only one orientation exists here. The library's enum also offers horizontal, grid and
     * unconstrained-dragging values, which this stub lacks.
     */
    public enum ListOrientation {
        VERTICAL_LIST_WITH_VERTICAL_DRAGGING
    }

    private ListOrientation orientation = ListOrientation.VERTICAL_LIST_WITH_VERTICAL_DRAGGING;
    private boolean reduceItemAlphaOnSwiping = true;
    private OnItemSwipeListener<?> swipeListener;
    private OnItemDragListener<?> dragListener;
    private final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new Callback());

    public DragDropSwipeRecyclerView(Context context) {
        this(context, null);
    }

    public DragDropSwipeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemTouchHelper.attachToRecyclerView(this);
    }

    public void setOrientation(ListOrientation orientation) {
        this.orientation = orientation;
    }

    public void setReduceItemAlphaOnSwiping(boolean reduce) {
        this.reduceItemAlphaOnSwiping = reduce;
    }

    public void setSwipeListener(OnItemSwipeListener<?> listener) {
        this.swipeListener = listener;
    }

    public void setDragListener(OnItemDragListener<?> listener) {
        this.dragListener = listener;
    }

    void startDrag(ViewHolder holder) {
        itemTouchHelper.startDrag(holder);
    }

    @SuppressWarnings("unchecked")
    private DragDropSwipeAdapter<Object, DragDropSwipeAdapter.ViewHolder> adapter() {
        return getAdapter() instanceof DragDropSwipeAdapter
                ? (DragDropSwipeAdapter<Object, DragDropSwipeAdapter.ViewHolder>) getAdapter() : null;
    }

    @SuppressWarnings("unchecked")
    private class Callback extends ItemTouchHelper.Callback {
        private int dragFrom = NO_POSITION;

        @Override
        public int getMovementFlags(RecyclerView recyclerView, ViewHolder holder) {
            DragDropSwipeAdapter<Object, DragDropSwipeAdapter.ViewHolder> adapter = adapter();
            int pos = holder.getBindingAdapterPosition();
            if (adapter == null || pos == NO_POSITION || !(holder instanceof DragDropSwipeAdapter.ViewHolder))
                return 0;
            // VERTICAL_LIST_WITH_VERTICAL_DRAGGING: drag up and down, swipe sideways.
            int drag = orientation == ListOrientation.VERTICAL_LIST_WITH_VERTICAL_DRAGGING
                    ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
            int swipe = adapter.canBeSwiped(adapter.getDataSet().get(pos), (DragDropSwipeAdapter.ViewHolder) holder, pos)
                    ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0;
            return makeMovementFlags(drag, swipe);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Drags start only from the adapter's handle view.
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, ViewHolder from, ViewHolder to) {
            DragDropSwipeAdapter<Object, DragDropSwipeAdapter.ViewHolder> adapter = adapter();
            int fromPos = from.getBindingAdapterPosition(), toPos = to.getBindingAdapterPosition();
            if (adapter == null || fromPos == NO_POSITION || toPos == NO_POSITION)
                return false;
            adapter.moveItem(fromPos, toPos);
            if (dragListener != null)
                ((OnItemDragListener<Object>) dragListener).onItemDragged(fromPos, toPos, adapter.getDataSet().get(toPos));
            return true;
        }

        @Override
        public void onSelectedChanged(ViewHolder holder, int actionState) {
            super.onSelectedChanged(holder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && holder != null)
                dragFrom = holder.getBindingAdapterPosition();
        }

        @Override
        public void clearView(RecyclerView recyclerView, ViewHolder holder) {
            super.clearView(recyclerView, holder);
            holder.itemView.setAlpha(1f);
            DragDropSwipeAdapter<Object, DragDropSwipeAdapter.ViewHolder> adapter = adapter();
            int to = holder.getBindingAdapterPosition();
            if (dragFrom != NO_POSITION && adapter != null && to != NO_POSITION && dragListener != null)
                ((OnItemDragListener<Object>) dragListener).onItemDropped(dragFrom, to, adapter.getDataSet().get(to));
            dragFrom = NO_POSITION;
        }

        @Override
        public void onSwiped(ViewHolder holder, int direction) {
            DragDropSwipeAdapter<Object, DragDropSwipeAdapter.ViewHolder> adapter = adapter();
            int pos = holder.getBindingAdapterPosition();
            if (adapter == null || pos == NO_POSITION)
                return;
            OnItemSwipeListener.SwipeDirection dir = direction == ItemTouchHelper.LEFT
                    ? OnItemSwipeListener.SwipeDirection.RIGHT_TO_LEFT : OnItemSwipeListener.SwipeDirection.LEFT_TO_RIGHT;
            boolean handled = swipeListener != null
                    && ((OnItemSwipeListener<Object>) swipeListener).onItemSwiped(pos, dir, adapter.getDataSet().get(pos));
            if (!handled)
                adapter.removeItem(pos);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, ViewHolder holder, float dX, float dY,
                                int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, holder, dX, dY, actionState, isCurrentlyActive);
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && reduceItemAlphaOnSwiping && holder.itemView.getWidth() > 0)
                holder.itemView.setAlpha(1f - Math.min(1f, Math.abs(dX) / holder.itemView.getWidth()));
        }
    }
}
