/*
 * Shows video items as cards in a RecyclerView, each with a cover, the name and a short meta line.
 * `set` replaces the whole list. Each bind fills one holder, starts the cover load through
 * ImageLoader and sends a tap on the card to the callback given to the constructor.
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

/** 首页热门卡片：封面+片名+备注。 */
public class HotAdapter extends RecyclerView.Adapter<HotAdapter.VH> {

    public interface OnClick { void onItem(VideoItem v); }

    private final List<VideoItem> items = new ArrayList<>();
    private final OnClick click;

    public HotAdapter(OnClick click) { this.click = click; }

    /**
     * The list is cleared and refilled from the caller's list, then every row is redrawn.
     */
    public void set(List<VideoItem> list) {
        items.clear(); items.addAll(list); notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hot_card, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int pos) {
        VideoItem v = items.get(pos);
        h.name.setText(v.name);
        // An empty remarks string falls back to the year, e.g. remarks "" with year 2021 shows
        // "2021".
        h.meta.setText(v.remarks.isEmpty() ? String.valueOf(v.year) : v.remarks);
        // Screen readers speak the item's spoken text followed by a double-tap hint.
        h.itemView.setContentDescription(v.spoken() + "，双击查看");
        ImageLoader.load(h.poster, v.pic);
        // The listener is set again on every bind because holders are reused, so the tap reports
        // this position's item.
        h.itemView.setOnClickListener(x -> click.onItem(v));
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        ImageView poster; TextView name, meta;
        VH(View v) {
            super(v);
            poster = v.findViewById(R.id.poster);
            name = v.findViewById(R.id.name);
            meta = v.findViewById(R.id.meta);
        }
    }
}
