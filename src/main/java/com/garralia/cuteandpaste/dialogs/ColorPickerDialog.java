/*
 * Reads the sticker file list once, when the view is created, so files added while the picker is
 * open only appear the next time it opens. Every dismissal, whether by a pick or by closing the
 * dialog, passes through onDismiss and so reaches the refresh listener's onEditorReady. A pick
 * therefore reaches the screen first as onBitmapAdded and then as onEditorReady. The empty notice
 * is shown or hidden from the same list read.
 */
package com.garralia.cuteandpaste.dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.editor.EditorCallback;
import com.garralia.cuteandpaste.listeners.ActivityLaunchListener;
import com.garralia.cuteandpaste.settings.AppConstants;
import com.garralia.cuteandpaste.utils.AppUtils;

import java.util.ArrayList;

/**
 * The sticker picker: a grid of the sticker images of the sticker pack. A tapped sticker is handed
 * to the bitmap listener and the picker closes. The listeners are static, so a picker made later
 * (without its own setters called) still reaches the screen that set them.
 */
public class ColorPickerDialog extends DialogFragment {

    private static ActivityLaunchListener bitmapListener;
    private static EditorCallback refreshListener;
    private static EditorCallback textListener;

    /**
     * These are instance setters but they write static fields, so the last call on any picker
     * applies to all of them.
     */
    public void setBitmapListener(ActivityLaunchListener bitmapListener) {
        ColorPickerDialog.bitmapListener = bitmapListener;
    }

    public void setRefreshListener(EditorCallback refreshListener) {
        ColorPickerDialog.refreshListener = refreshListener;
    }

    public void setTextListener(EditorCallback textListener) {
        ColorPickerDialog.textListener = textListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pbedialog_sticker_picker, container, false);
        AppUtils appUtils = new AppUtils(requireActivity());
        ArrayList<String> stickers = appUtils.getTextureFiles(
                appUtils.getStoragePath() + AppConstants.STICKER_FOLDER);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        recyclerView.setAdapter(new StickerAdapter(stickers));
        view.findViewById(R.id.ll_nofav).setVisibility(stickers.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs in onStart, after the dialog and its window exist. The null checks cover a
        // fragment shown without a dialog. The width fills the screen and the height follows the
        // grid.
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (refreshListener != null)
            refreshListener.onEditorReady();
    }

    /**
     * A file that fails to decode gives null and no bitmap callback, but the picker still closes.
     */
    private void onStickerPicked(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null && bitmapListener != null)
            bitmapListener.onBitmapAdded(bitmap);
        dismiss();
    }

    private class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.Holder> {
        private final ArrayList<String> paths;

        StickerAdapter(ArrayList<String> paths) {
            this.paths = paths;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.pbeitem_sticker_thumb, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Thumbnails decode at half width and half height, a quarter of the pixels. The picked
            // sticker is later decoded at full size.
            options.inSampleSize = 2;
            holder.imageView.setImageBitmap(BitmapFactory.decodeFile(paths.get(position), options));
            // The position is read from the holder when the item is tapped, not captured from this
            // bind call.
            holder.itemView.setOnClickListener(v -> onStickerPicked(paths.get(holder.getAdapterPosition())));
        }

        @Override
        public int getItemCount() {
            return paths.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final ImageView imageView;

            Holder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageView);
            }
        }
    }
}
