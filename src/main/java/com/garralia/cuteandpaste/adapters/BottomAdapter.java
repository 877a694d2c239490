package com.garralia.cuteandpaste.adapters;

import android.content.Context;

import com.garralia.cuteandpaste.pbemodels.ButtonModel;

import java.util.List;

/**
 * The bottom toolbar: the same items as HeaderAdapter with a selection of its own.
 */
public class BottomAdapter extends HeaderAdapter {
    private static int selectedPosition = -1;

    public BottomAdapter(Context context, List<ButtonModel> buttons) {
        super(context, buttons, "bottom");
    }

    public static void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    boolean isSelected(int position) {
        return position == selectedPosition;
    }
}
