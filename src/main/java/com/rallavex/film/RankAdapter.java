/*
 * Holds a growing list of ranked videos and binds each one into an item_rank row. The rank number
 * comes from the row's position, so the list order is the ranking. Callers reset the list with
 * clear and extend it with add. Each row click hands its video to the OnClick supplied at
 * construction.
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

/** 排行榜行：序号 + 海报 + 片名 + 类型/年份 + 播放量 */
public class RankAdapter extends RecyclerView.Adapter<RankAdapter.VH> {

    public interface OnClick { void onItem(VideoItem v); }

    private final List<VideoItem> items = new ArrayList<>();
    private final OnClick click;

    public RankAdapter(OnClick click) { this.click = click; }

    public void clear() { items.clear(); notifyDataSetChanged(); }

    /**
     * Only the new range, starting at the old size, is reported, so rows already shown are not
     * rebound; appending 20 items to 40 notifies positions 40 through 59.
     */
    public void add(List<VideoItem> more) {
        int from = items.size();
        items.addAll(more);
        notifyItemRangeInserted(from, more.size());
    }

    public int size() { return items.size(); }

    @Override public VH onCreateViewHolder(ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rank, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(VH h, int pos) {
        VideoItem it = items.get(pos);
        // Position 0 shows as rank 1.
        h.rankNo.setText(String.valueOf(pos + 1));
        h.name.setText(it.name);
        // A score of 0 means no score, so the suffix is left off.
        h.meta.setText(it.metaLine() + (it.score > 0 ? " · 评分 " + it.score : ""));
        // An empty string is set rather than skipping the view, because a recycled holder would
        // otherwise keep the previous row's count.
        h.hits.setText(it.hits > 0 ? it.hits + " 次" : "");
        h.itemView.setContentDescription("第" + (pos + 1) + "名，" + it.spoken() + "，双击查看详情");
        ImageLoader.load(h.poster, it.pic);
        // The listener captures this position's item and is replaced on every bind.
        h.itemView.setOnClickListener(v -> click.onItem(it));
    }

    @Override public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        TextView rankNo, name, meta, hits; ImageView poster;
        VH(View v) {
            super(v);
            rankNo = v.findViewById(R.id.rankNo);
            poster = v.findViewById(R.id.poster);
            name = v.findViewById(R.id.name);
            meta = v.findViewById(R.id.meta);
            hits = v.findViewById(R.id.hits);
        }
    }
}
