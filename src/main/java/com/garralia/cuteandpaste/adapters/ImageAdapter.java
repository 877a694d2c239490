/*
 * Shows each path as a centre-cropped thumbnail that Glide loads from the file into the cell's
 * ImageView.
 */
package com.garralia.cuteandpaste.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garralia.cuteandpaste.R;

import java.io.File;
import java.util.List;

/**
 * Thumbnail grid of image files. The list is shared with the caller, which removes entries from
 * it and then notifies this adapter.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
    private final Context context;
    private final List<String> files;

    /**
     * The list is kept by reference, so getItemCount and each bind read its contents as they are
     * at that moment.
     */
    public ImageAdapter(Context context, List<String> files) {
        this.context = context;
        this.files = files;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.pbeitem_saved_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // into() replaces any earlier request on the same ImageView, so a recycled row does not
        // end up showing a previous path's image.
        Glide.with(context).load(new File(files.get(position))).centerCrop().into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imageView);
        }
    }
}
