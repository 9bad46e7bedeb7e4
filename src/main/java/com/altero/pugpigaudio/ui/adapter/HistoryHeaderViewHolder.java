/*
 * Inflates the history section header and hands the holder to the UI event listener on each bind.
 * That is the only binding work it does, and the getters expose the container, title and separator
 * for the listener to style.
 */
package com.altero.pugpigaudio.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.util.ResourceUtil;

/**
 * Class holding and presenting UI elements needed to display history header item.
 */
public class HistoryHeaderViewHolder extends RecyclerView.ViewHolder {

    final LinearLayout container;
    final TextView title;
    final View separator;

    public HistoryHeaderViewHolder(@NonNull final ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext())
                .inflate(ResourceUtil.getLayoutId("view_audio_header_history"), parent, false));

        container = itemView.findViewById(ResourceUtil.getId("header_container"));
        title = itemView.findViewById(ResourceUtil.getId("header_title"));
        separator = itemView.findViewById(ResourceUtil.getId("header_separator"));
    }

    public LinearLayout getContainer() {
        return container;
    }

    public View getSeparator() {
        return separator;
    }

    public TextView getTitle() {
        return title;
    }

    /**
     * Called on every bind, so the listener can restyle a recycled header; no item data is bound
     * here.
     */
    public void onBind() {
        PugpigAudioPlayer.getUIEventListener().onHistoryHeaderCreated(this);
    }

}
