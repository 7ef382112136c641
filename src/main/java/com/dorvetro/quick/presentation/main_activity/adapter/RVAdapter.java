/*
 * Binds a list of VideoItem objects to card views in a RecyclerView. Each card gets a Glide
 * thumbnail plus date, duration and size text. Selection is kept in a SparseBooleanArray keyed by
 * adapter position. toggleSelection, selectView and removeSelection change it and call
 * notifyDataSetChanged, so onBindViewHolder redraws every card with a tinted or transparent
 * foreground. Taps and long presses pass the bound position to the CardListener, and the caller
 * reads the selection back through getSelectedCount and getSelectedIds.
 */
package com.dorvetro.quick.presentation.main_activity.adapter;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dorvetro.quick.R;

import java.util.List;

public class RVAdapter extends RecyclerView.Adapter<RVAdapter.ViewHolder> {

    private Activity activity;
    private CardListener cardListener;
    private List<VideoItem> videoItems;

    /**
     * Holds only true entries, because selectView deletes a key instead of storing false, so
     * size() equals the number of selected cards. Keys are positions, so they refer to whatever
     * item currently sits at that index.
     */
    private SparseBooleanArray mSelectedItemsIds;

    public RVAdapter(Activity activity, List<VideoItem> videoItems, CardListener cardListener) {
        this.activity = activity;
        this.cardListener = cardListener;
        this.videoItems = videoItems;
        mSelectedItemsIds = new SparseBooleanArray();
    }

    /**
     * Gives the same count as getItemCount; a null list yields 0 instead of throwing.
     */
    public int getCount() {
        if (videoItems != null) {
            return videoItems.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns the position itself, boxed as an Integer, not the VideoItem stored there.
     */
    public Object getItem(int position) {
        return position;
    }

    /**
     * RecyclerView creates this many rows, so a null list shows as an empty list.
     */
    public int getItemCount() {
        if (videoItems != null) {
            return videoItems.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The item is looked up by the position passed in, so the list must hold at least
        // getItemCount() entries.
        final VideoItem videoItem = videoItems.get(position);

        // thumbnail(0.1f) first shows a copy at a tenth of full resolution while the full frame
        // loads; center-crop fills the ImageView without distortion.
        Glide.with(activity).load(videoItem.getUri())
                .thumbnail(0.1f)
                .apply(RequestOptions.centerCropTransform())
                .into(holder.thumbnail);

        holder.videotime.setText(videoItem.getDate());
        // The listener captures the position at bind time, and it is refreshed on each rebind,
        // which every selection change triggers through notifyDataSetChanged.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardListener.onClick(position);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                cardListener.onLongClick(position);
                // Returning true consumes the long press, so a normal click is not also delivered
                // for it.
                return true;
            }
        });

        holder.duration.setText(videoItem.getDuration());
        holder.mSize.setText(videoItem.getSize());

        // get returns false for absent keys, so unselected positions take the transparent branch.
        // Both branches set the foreground, because a recycled holder would otherwise keep the
        // overlay of the card it showed before.
        if (mSelectedItemsIds.get(position)) {
            holder.foreground.setForeground(
                    new ColorDrawable(
                            ContextCompat.getColor(activity, R.color.colorPrimaryDark_transp)));
        } else {
            holder.foreground.setForeground(
                    new ColorDrawable(
                            ContextCompat.getColor(activity, R.color.transparent)));
        }
    }

    /**
     * Caches the view lookups for one card so binding does not repeat findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView videotime;
        TextView duration;
        TextView mSize;
        FrameLayout foreground;
        VideoView videoView;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.image);
            videotime = itemView.findViewById(R.id.video_time);
            duration = itemView.findViewById(R.id.duration);
            mSize = itemView.findViewById(R.id.size);
            foreground = itemView.findViewById(R.id.foreground);
            videoView = itemView.findViewById(R.id.video_view);
        }
    }

    private void startRecordedVideo(RVAdapter.ViewHolder holder, String videoSource) {
        holder.videoView.setVisibility(View.VISIBLE);
        holder.videoView.setVideoPath(videoSource);
    }

    /**
     * Flips the stored state: toggling position 3 once puts key 3, and toggling it again deletes
     * it.
     */
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    /**
     * Replaces the array instead of clearing it, so an array obtained earlier from getSelectedIds
     * keeps the old selection.
     */
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
        if (value) {
            mSelectedItemsIds.put(position, value);
        } else {
            mSelectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Returns the live array, not a copy, so later put and delete calls show up in it until
     * removeSelection swaps in a new one.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    /**
     * The id equals the position, so an item's id changes whenever it moves in the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface CardListener {
        void onClick(int id);
        void onLongClick(int id);
    }
}
