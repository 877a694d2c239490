/*
 * Binds a list of image paths to background thumbnails. Position 0 always shows the gallery icon
 * with its name label, and its path is never decoded. Every other position is decoded from its
 * file at reduced size, with the name hidden. The lock mark shows when AppUtils.isUnlocked returns
 * false for that position.
 */
package com.garralia.cuteandpaste.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.utils.AppUtils;

import java.util.List;

/**
 * The background list: position 0 is the "Gallery" entry, the others are thumbnail files, with a
 * lock mark on those AppUtils.isUnlocked refuses.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {
    private final Context context;
    private final List<String> paths;
    private final AppUtils appUtils;

    public GalleryAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths;
        // The context must be an Activity; the cast throws for any other Context.
        this.appUtils = new AppUtils((Activity) context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.pbeitem_gallery, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (position == 0) {
            holder.thumb.setImageResource(R.drawable.ic_gallery);
            holder.name.setVisibility(View.VISIBLE);
            holder.lock.setVisibility(View.GONE);
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A first pass with inJustDecodeBounds reads only the image size, so the sample size can
        // be chosen before any pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(paths.get(position), options);
        // This aims at thumbnails about 200 pixels wide. A 1000-pixel-wide image gives 5. Widths
        // under 400 give 1: under 200 the quotient is 0, and max lifts it to 1.
        options.inSampleSize = Math.max(1, options.outWidth / 200);
        options.inJustDecodeBounds = false;
        holder.thumb.setImageBitmap(BitmapFactory.decodeFile(paths.get(position), options));
        holder.name.setVisibility(View.GONE);
        // The lock is checked by adapter position, so the gallery slot at 0 is counted in the
        // numbering.
        holder.lock.setVisibility(appUtils.isUnlocked(position) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final ImageView lock;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.iv_thumb);
            lock = itemView.findViewById(R.id.iv_lock);
            name = itemView.findViewById(R.id.tv_name);
        }
    }
}
