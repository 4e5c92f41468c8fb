package com.brabefen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;


import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists channels in one of two row layouts, and opens a ChannelFragment for the tapped row.
 */
public class ChannelAdapter extends RecyclerView.g<RecyclerView.c0> {

    public enum LayoutMode { VERTICAL, HORIZONTAL };

    /**
     * getChannels hands out this same list, so edits made through it change what the adapter
     * shows.
     */
    private ArrayList<YoutubeChannelV2> channels = new ArrayList<>();
    private Context context;
    private LayoutMode layoutMode;

    ChannelAdapter(Context context, LayoutMode layoutMode) {
        this.context = context;
        this.layoutMode = layoutMode;
    }

    public ArrayList<YoutubeChannelV2> getChannels() {
        return channels;
    }

    /**
     * Appends in order and keeps duplicates; nothing here notifies the RecyclerView, so the caller
     * must trigger the refresh.
     */
    public void addChannels(List<YoutubeChannelV2> channelList) {
        channels.addAll(channelList);
    }

    @Override
    public RecyclerView.c0 b(ViewGroup parent, int i) {
        View view = null;
        if (layoutMode == LayoutMode.VERTICAL) {
            // The row is inflated against parent for its layout params but not attached (false);
            // the RecyclerView attaches it itself.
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
    public int a() {
        return channels.size();
    }

    @Override
    public void b(RecyclerView.c0 holder, int i) {
        ((ChannelViewHolder) holder).title.setText(channels.get(i).getTitle());
        b.a.a.c_2.e(context).a(channels.get(i).getAvatarUrl()).c().a(((ChannelViewHolder) holder).thumbnail);
    }

    private class ChannelViewHolder extends RecyclerView.c0 implements View.OnClickListener {
        ImageView thumbnail;
        TextView title;

        ChannelViewHolder(View view) {
            super(view);
            // The whole row is the click target, not just the thumbnail or title.
            view.setOnClickListener(this);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            title = (TextView) view.findViewById(R.id.title);
        }

        @Override
        public void onClick(View v) {
            Bundle args = new Bundle();
            // ChannelFragment reads this "channel" key to get the full channel object.
            args.putSerializable("channel", (Serializable) channels.get(f()));
            Fragment fragment = new ChannelFragment();
            fragment.m(args);
            // context must be an androidx.appcompat.app.d_2, or this cast throws
            // ClassCastException.
            androidx.fragment.app.k transaction = ((androidx.appcompat.app.d_2) context).g().a();
            transaction.a(R.id.frame_container, fragment);
            transaction.a((String) null);
            transaction.a();
        }
    }
}
