package com.garralia.cuteandpaste.pbeactivities;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.listeners.RecyclerItemClickListener;

/**
 * Clicks on the background list of PBEFirstActivity: "Gallery" (position 0) picks and crops a
 * picture for the background (pendingAction 2), an unlocked thumbnail shows its background, and a
 * locked one offers a rewarded video whose reward (rewardCallback) unlocks and shows it.
 */
class GalleryClickListener implements RecyclerItemClickListener.OnItemClickListener {
    private final PBEFirstActivity activity;

    GalleryClickListener(PBEFirstActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (position == 0) {
            activity.pendingAction = 2;
            activity.showPickSourceDialog();
        } else if (activity.appUtils.isUnlocked(position)) {
            activity.appUtils.showProgress(activity.getString(R.string.please_wait));
            activity.showBackgroundAt(position);
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.unlock)
                    .setMessage(R.string.watch_a_video)
                    .setPositiveButton(R.string.watch, (dialog, which) -> watchVideo(position))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    private void watchVideo(int position) {
        if (activity.rewardAd != null && activity.rewardAd.isLoaded()) {
            activity.pendingPosition = position;
            activity.rewardAd.show(activity, activity.rewardCallback);
        } else {
            activity.appUtils.showToast(activity.getString(R.string.no_video_available));
            activity.loadRewardAd();
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }
}
