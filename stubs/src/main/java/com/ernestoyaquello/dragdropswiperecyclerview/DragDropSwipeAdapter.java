// Stand-in for the DragDropSwipeRecyclerView library's DragDropSwipeAdapter (not served by the registry).
package com.ernestoyaquello.dragdropswiperecyclerview;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over its own copy of a list. Subclasses create rows in onCreateViewHolder, bind them in
 * onBindViewHolder(item, holder, position), name the handle that starts a drag and say which rows
 * can be swiped. The owning DragDropSwipeRecyclerView moves and removes items through it.
 */
public abstract class DragDropSwipeAdapter<T, VH extends DragDropSwipeAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {
    private List<T> dataSet;
    private DragDropSwipeRecyclerView recyclerView;

    public DragDropSwipeAdapter(List<T> dataSet) {
        this.dataSet = new ArrayList<>(dataSet);
    }

    // Kept for subclasses: they make their rows in their own onCreateViewHolder.
    protected abstract VH getViewHolder(View itemView);

    protected abstract void onBindViewHolder(T item, VH viewHolder, int position);

    protected abstract View getViewToTouchToStartDraggingItem(T item, VH viewHolder, int position);

    protected boolean canBeSwiped(T item, VH viewHolder, int position) {
        return true;
    }

    public List<T> getDataSet() {
        return dataSet;
    }

    public void setDataSet(List<T> dataSet) {
        this.dataSet = new ArrayList<>(dataSet);
        notifyDataSetChanged();
    }

    public void insertItem(int position, T item) {
        dataSet.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        dataSet.remove(position);
        notifyItemRemoved(position);
    }

    void moveItem(int from, int to) {
        dataSet.add(to, dataSet.remove(from));
        notifyItemMoved(from, to);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final VH holder, int position) {
        T item = dataSet.get(position);
        onBindViewHolder(item, holder, position);
        // Touching the handle hands the row to the list's ItemTouchHelper.
        View handle = getViewToTouchToStartDraggingItem(item, holder, position);
        if (handle != null) {
            handle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && recyclerView != null) {
                        recyclerView.startDrag(holder);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView view) {
        super.onAttachedToRecyclerView(view);
        if (view instanceof DragDropSwipeRecyclerView)
            recyclerView = (DragDropSwipeRecyclerView) view;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView view) {
        super.onDetachedFromRecyclerView(view);
        if (view == recyclerView)
            recyclerView = null;
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
