/*
 * Supplies a RecyclerView with channel rows, each showing a title and a circle-cropped avatar
 * loaded by Glide, in one of two item layouts chosen once at construction. The list only grows
 * through addChannels, which sends no change notification, so a caller adding rows after the list
 * is shown has to notify the adapter itself. Tapping a row puts that channel in a Bundle under
 * "channel", opens a ChannelFragment with it in frame_container and adds the transaction to the
 * back stack, so Back returns to the list.
 */
package com.brabefen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;


import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public enum LayoutMode { VERTICAL, HORIZONTAL };

    /**
     * Backing list read by binding and by row clicks; getChannels returns this same list, so
     * changes made through it change what the adapter shows.
     */
    private ArrayList<YoutubeChannelV2> channels = new ArrayList<>();
    private Context context;
    private LayoutMode layoutMode;

    /**
     * context is used for Glide loads and, on row clicks, as the activity whose fragment manager
     * runs the transaction.
     */
    ChannelAdapter(Context context, LayoutMode layoutMode) {
        this.context = context;
        this.layoutMode = layoutMode;
    }

    public ArrayList<YoutubeChannelV2> getChannels() {
        return channels;
    }

    public void addChannels(List<YoutubeChannelV2> channelList) {
        channels.addAll(channelList);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = null;
        if (layoutMode == LayoutMode.VERTICAL) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.channel_list_item_vertical, parent, false);
        }
        else if (layoutMode == LayoutMode.HORIZONTAL) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.channel_list_item_horizontal, parent, false);
        }
        return new ChannelViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ChannelViewHolder) holder).title.setText(channels.get(position).getTitle());
        // circleCrop makes the avatar round; Glide is tied to the adapter's context rather than to
        // the row view.
        Glide.with(context).load(channels.get(position).getAvatarUrl()).circleCrop().into(((ChannelViewHolder) holder).thumbnail);
    }

    /**
     * Non-static so that onClick can read channels and context from the enclosing adapter.
     */
    private class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnail;
        TextView title;

        ChannelViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            thumbnail = view.findViewById(R.id.thumbnail);
            title = view.findViewById(R.id.title);
        }

        @Override
        public void onClick(View v) {
            Bundle args = new Bundle();
            // getAdapterPosition is read at click time, so the channel sent is the one the row
            // shows now.
            args.putSerializable("channel", channels.get(getAdapterPosition()));
            Fragment fragment = new ChannelFragment();
            fragment.setArguments(args);
            // context must be an AppCompatActivity, or this cast throws
            // ClassCastException.
            FragmentTransaction transaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }
}
