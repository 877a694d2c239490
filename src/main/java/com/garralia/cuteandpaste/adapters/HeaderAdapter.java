/*
 * Turns a list of ButtonModel into toolbar cells showing an icon and a label. One cell, chosen by
 * position, gets the selected state and the accent colour; the rest get the dark primary colour.
 * The marked position is a static field read by isSelected, so setSelectedPosition affects every
 * adapter that keeps this isSelected, at its next bind.
 */
package com.garralia.cuteandpaste.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.pbemodels.ButtonModel;

import java.util.List;

/**
 * The top toolbar: one icon and label per ButtonModel; the item at selectedPosition is highlighted
 * (-1 highlights none). The selection is static so the screen can set it before rebuilding.
 */
public class HeaderAdapter extends RecyclerView.Adapter<HeaderAdapter.ViewHolder> {
    private static int selectedPosition = -1;
    private final Context context;
    private final List<ButtonModel> buttons;

    public HeaderAdapter(Context context, List<ButtonModel> buttons, String from) {
        this.context = context;
        this.buttons = buttons;
    }

    public static void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * This is a package-private hook; BottomAdapter overrides it to read its own static position
     * instead.
     */
    boolean isSelected(int position) {
        return position == selectedPosition;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.pbeitem_button, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ButtonModel button = buttons.get(position);
        holder.icon.setImageResource(button.getIcon());
        holder.name.setText(button.getName());
        // Both the selected state and the background are set on every bind, because a recycled row
        // keeps the values of the position it showed before.
        boolean selected = isSelected(position);
        holder.itemView.setSelected(selected);
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, selected ? R.color.colorAccent : R.color.colorPrimaryDark));
    }

    @Override
    public int getItemCount() {
        return buttons.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            name = itemView.findViewById(R.id.tv_name);
        }
    }
}
