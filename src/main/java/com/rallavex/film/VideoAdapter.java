/*
 * Backs the poster grid with a growing list of videos, binding each into an item_video cell and
 * reporting taps through the OnClick given at construction. Callers reset the list with clear and
 * append pages with add, which notifies only the inserted range.
 */
package com.rallavex.film;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** 视频列表适配器（海报网格）。每项 contentDescription = 片名，类型，年份，状态，评分。 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VH> {

    public interface OnClick { void onItem(VideoItem v); }

    private final List<VideoItem> items = new ArrayList<>();
    private final OnClick click;

    public VideoAdapter(OnClick click) { this.click = click; }

    public void clear() { items.clear(); notifyDataSetChanged(); }

    public void add(List<VideoItem> more) {
        int from = items.size();
        items.addAll(more);
        notifyItemRangeInserted(from, more.size());
    }

    public int size() { return items.size(); }

    @Override public VH onCreateViewHolder(ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(VH h, int pos) {
        VideoItem it = items.get(pos);
        h.name.setText(it.name);
        h.meta.setText(it.metaLine());
        // Visibility is set in both branches because holders are reused. Tags are shown with
        // commas turned into " / ", so "a,b" shows as "a / b".
        if (it.tags.isEmpty()) h.tags.setVisibility(View.GONE);
        else { h.tags.setVisibility(View.VISIBLE); h.tags.setText(it.tags.replace(",", " / ")); }
        // A score of 0 hides the badge.
        if (it.score > 0) { h.score.setVisibility(View.VISIBLE); h.score.setText(String.valueOf(it.score)); }
        else h.score.setVisibility(View.GONE);
        // Screen readers get the spoken summary plus a hint to double-tap.
        h.itemView.setContentDescription(it.spoken() + "，双击查看详情");
        ImageLoader.load(h.poster, it.pic);
        // The listener captures this cell's item and is replaced on every bind.
        h.itemView.setOnClickListener(v -> click.onItem(it));
    }

    @Override public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        TextView name, meta, tags, score; ImageView poster;
        VH(View v) {
            super(v);
            poster = v.findViewById(R.id.poster);
            name = v.findViewById(R.id.name);
            meta = v.findViewById(R.id.meta);
            tags = v.findViewById(R.id.tags);
            score = v.findViewById(R.id.score);
        }
    }
}
