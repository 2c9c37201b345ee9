// Stand-in for the DragDropSwipeRecyclerView library's OnItemSwipeListener (not served by the registry).
package com.ernestoyaquello.dragdropswiperecyclerview.listener;

/**
 * Told when a row is swiped away. Returning true means the listener handled the row itself;
 * false lets the list remove it from the adapter.
 */
public interface OnItemSwipeListener<T> {
    boolean onItemSwiped(int position, SwipeDirection direction, T item);

    enum SwipeDirection {
        RIGHT_TO_LEFT, LEFT_TO_RIGHT
    }
}
