/*
 * Binds the caller's list of videos to RecyclerView rows. The list is read on every count and
 * bind, so changes show after the caller notifies the adapter. Thumbnails load through
 * ImageLoader, and taps go to whatever listener setClickListener last set.
 */
package com.nordavex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordavex.R;
import com.nordavex.apputils.ImageLoader;
import com.nordavex.model.VideoModel;

import java.util.ArrayList;

/**
 * One row per video: its thumbnail and title. A tap on a row goes to the click listener with the
 * row's position.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    private ArrayList<VideoModel> mVideos;
    private Context mContext;
    private ItemClickListener mClickListener;

    public VideoAdapter(ArrayList<VideoModel> videos, Context context) {
        this.mVideos = videos;
        this.mContext = context;
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VideoModel video = mVideos.get(position);
        holder.tvTitle.setText(video.title);
        // Without this, a recycled row would show the previous video's thumbnail until the new one
        // loads; ImageLoader's tag check drops the late result of the old URL.
        holder.imgThumb.setImageDrawable(null);
        ImageLoader.load(video.imgurl, holder.imgThumb);
    }

    @Override
    public int getItemCount() {
        return mVideos.size();
    }

    public interface ItemClickListener {
        void onItemVideoClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvTitle;
        ImageView imgThumb;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            imgThumb = (ImageView) itemView.findViewById(R.id.imgThumb);
            // The whole row is the tap target, not just the title or thumbnail.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current place in the list, which is -1
            // (NO_POSITION) while the row is being removed.
            mClickListener.onItemVideoClick(view, getAdapterPosition());
        }
    }
}
