// Stand-in for the DragDropSwipeRecyclerView library's OnItemDragListener (not served by the registry).
package com.ernestoyaquello.dragdropswiperecyclerview.listener;

/**
 * Told of each step of a drag (the item has already moved in the adapter) and of the drop.
 */
public interface OnItemDragListener<T> {
    void onItemDragged(int previousPosition, int newPosition, T item);

    void onItemDropped(int initialPosition, int finalPosition, T item);
}
