/*
 * Shows the stored watch history or favorites as a two-column grid on the search screen's layout,
 * hiding the search controls. Tapping an entry opens DetailActivity with that entry's id and name.
 */
package com.rallavex.film;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoListActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s); setContentView(R.layout.activity_search);
        // A missing extra, or any value other than "history", shows favorites.
        String mode=getIntent().getStringExtra("mode"); if(mode==null)mode="fav";
        JSONArray arr="history".equals(mode)?Store.history(this):Store.favorites(this);
        TextView status=findViewById(R.id.statusText); RecyclerView rv=findViewById(R.id.recycler);
        rv.setLayoutManager(new GridLayoutManager(this,2));
        VideoAdapter adapter=new VideoAdapter(item->{Intent i=new Intent(this,DetailActivity.class);i.putExtra("id",item.id);i.putExtra("name",item.name);startActivity(i);});
        rv.setAdapter(adapter);
        // Array entries that are not JSON objects are skipped. Each item is added as its own
        // one-element list.
        for(int i=0;i<arr.length();i++){JSONObject o=arr.optJSONObject(i);if(o!=null){List<VideoItem> one=new ArrayList<>();one.add(VideoItem.from(o));adapter.add(one);}}
        // The count is read only after every entry has been added.
        status.setText(("history".equals(mode)?"观看记录":"我的收藏")+" · 共 "+adapter.size()+" 部");
        findViewById(R.id.goBtn).setVisibility(android.view.View.GONE);
        findViewById(R.id.input).setVisibility(android.view.View.GONE);
        ((EditText)findViewById(R.id.input)).setText("");
    }
}
