/*
 * Shows the play queue as a list the user can reorder by dragging and trim by swiping, with the
 * row at currentIndex marking the playing track. The list goes to DragDropSwipeAdapter, which
 * keeps the item count and does the moves; this class builds and binds the rows. The playing row
 * shows a Lottie animation that runs or pauses with isPlaying and hides its drag handle. It cannot
 * be swiped, and taps on it are ignored. Every other row can be dragged by its handle, swiped, or
 * tapped to report its position to the listener. setCurrentIndex and setPlayPause rebind all rows
 * so the marker follows.
 */
package comm.mscbas.bstplyr.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeAdapter;
import com.squareup.picasso.Picasso;

import comm.mscbas.bstplyr.R;
import comm.mscbas.bstplyr.interfaces.EBQueueItemClickListener;
import comm.mscbas.bstplyr.model.EBSongModel;
import comm.mscbas.bstplyr.utils.EBDebouncedOnClickListener;
import comm.mscbas.bstplyr.utils.EBUtil;

import java.util.ArrayList;

public class EBCurrentListAdapter extends DragDropSwipeAdapter<EBSongModel, EBCurrentListAdapter.MyViewHolder> {
    ArrayList<EBSongModel> dataSet;
    Context context;
    EBQueueItemClickListener listener;
    /**
     * Set only in the constructor and in setCurrentIndex, so a drag that moves rows leaves it
     * unchanged here.
     */
    int currentIndex;
    /**
     * Starts false, so the playing row's animation stays paused until setPlayPause(true) is
     * called.
     */
    boolean isPlaying;

    public EBCurrentListAdapter(Context context, int currentIndex, ArrayList<EBSongModel> dataSet, EBQueueItemClickListener listener) {
        super(dataSet);
        this.context = context;
        this.dataSet = dataSet;
        this.currentIndex = currentIndex;
        this.listener = listener;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_song_current_list, parent, false));
    }

    @Override
    protected MyViewHolder getViewHolder(View itemView) {
        return new MyViewHolder(itemView);
    }

    @Override
    protected View getViewToTouchToStartDraggingItem(EBSongModel item, MyViewHolder viewHolder, int position) {
        // The drag handle is the same view that is hidden on the playing row, so that row shows no
        // handle.
        return viewHolder.more;
    }

    @Override
    protected boolean canBeSwiped(EBSongModel item, MyViewHolder viewHolder, int position) {
        // Only the playing row refuses a swipe. For example, with currentIndex 3, rows 0 to 2 and
        // 4 onward can be swiped away.
        return position != currentIndex;
    }


    @Override
    protected void onBindViewHolder(EBSongModel item, MyViewHolder holder, final int pos) {
        // This position is taken at bind time for the row's looks. The click listener below reads
        // the row's position again when tapped, as a drag or an Undo moves rows without a rebind.
        int position = holder.getAdapterPosition();
        holder.title.setText(item.getTitle());
        holder.artist.setText(item.getArtist());
        if (position == currentIndex) {
            holder.lottieAnimationView.setVisibility(View.VISIBLE);
            if (isPlaying)
                holder.lottieAnimationView.playAnimation();
            else
                holder.lottieAnimationView.pauseAnimation();
            holder.more.setVisibility(View.GONE);
        } else {
            holder.lottieAnimationView.setVisibility(View.GONE);
            holder.more.setVisibility(View.VISIBLE);
        }

        // img is one field shared by every bind, so it is cleared first. Otherwise a track with no
        // embedded art would show the art of the row bound before it.
        img = null;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                // A missing or unreadable file throws here. The catch below logs it and lets the
                // album-art lookup run.
                mmr.setDataSource(item.getData());
                img = mmr.getEmbeddedPicture();
            } finally {
                // Released in finally, so the native retriever is freed whether the read succeeds
                // or fails.
                mmr.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (img != null) {
            holder.imageView.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
        } else {
            // Builds the album artwork URI from the album id, which must parse as a long. Picasso
            // shows the logo while loading and also when no artwork exists.
            Uri thumb = ContentUris.withAppendedId(EBUtil.sArtworkUri, Long.parseLong(item.getAlbumid()));
            Picasso.with(context).load(thumb).placeholder(R.drawable.logo).error(R.drawable.logo).noFade().into(holder.imageView);
        }

        holder.parent.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                // The position is checked again at tap time, so a tap on the playing row does
                // nothing.
                if (holder.getAdapterPosition() != currentIndex)
                    listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }


    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        // Rebinds every row, so the old playing row gets its handle back and the new one shows the
        // animation.
        notifyDataSetChanged();
    }

    public void setPlayPause(boolean playPause) {
        this.isPlaying = playPause;
        // Rebinds every row, so the playing row's animation starts or pauses to match.
        notifyDataSetChanged();

    }

    byte[] img;

    public class MyViewHolder extends DragDropSwipeAdapter.ViewHolder {
        View parent;
        ImageView imageView, more;
        TextView title, artist;
        LottieAnimationView lottieAnimationView;

        public MyViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.song_image);
            title = itemView.findViewById(R.id.song_title);
            artist = itemView.findViewById(R.id.song_artist);
            more = itemView.findViewById(R.id.move);
            parent = itemView.findViewById(R.id.parent);
            lottieAnimationView = itemView.findViewById(R.id.lottieAnimationView);

        }
    }
}
