/*
 * Binds an array of VideoInfo to grid cells, reusing recycled cells and forwarding taps to a
 * mainInterface listener with the cell's position and this grid's premium flag. For free grids it
 * writes the tick back into the shared VideoInfo objects, so a redraw shows what was tapped. For
 * premium grids the listener alone decides what follows.
 */
package com.valrarix.livewallpaper.Functional;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.valrarix.livewallpaper.Interfaces.mainInterface;
import com.valrarix.livewallpaper.R;
import com.valrarix.livewallpaper.Structure.VideoInfo;

/**
 * One cell a clip: its picture, which previews it, and a tick box. Only a tap on the box reports
 * a tick, so drawing a cell reports nothing.
 */
public class GridViewAdapter extends BaseAdapter {
    mainInterface listener;
    Context context;
    /**
     * The constructor keeps the caller's array, so isSelected changes made here are seen by
     * whoever else holds it.
     */
    VideoInfo[] videos;
    boolean isPremium;

    public GridViewAdapter(mainInterface listener, Context context, VideoInfo[] videos, boolean isPremium) {
        this.listener = listener;
        this.context = context;
        this.videos = videos;
        this.isPremium = isPremium;
    }

    @Override
    public int getCount() {
        return videos.length;
    }

    @Override
    public Object getItem(int position) {
        return videos[position];
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as id, so ids stay stable only while the array is unchanged.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled cell still has its old listeners; both are replaced below, so a reused cell
        // reports its new position.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_video, parent, false);
        }
        ImageView image = convertView.findViewById(R.id.imageVideo);
        final CheckBox check = convertView.findViewById(R.id.checkVideo);
        image.setImageResource(videos[position].idDrawable);
        // Tick state comes from the model and not from the recycled view, so a reused cell never
        // shows another clip's tick.
        check.setChecked(videos[position].isSelected);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnPreview(position, isPremium);
            }
        });
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box has already toggled itself by now, so this is the state the tap asked
                // for; a premium listener therefore receives true even though the box is then
                // cleared.
                boolean ticked = check.isChecked();
                // A premium box asks for the upgrade instead of picking the clip, so it stays unticked.
                if (isPremium) check.setChecked(false);
                else videos[position].isSelected = ticked;
                listener.OnCheck(position, ticked, isPremium);
            }
        });
        return convertView;
    }
}
