/*
 * Limits how far a fling can travel in a snapping RecyclerView. The stock linear snap helper still
 * picks the target, and the override then clamps that target to within maxFlingItems positions of
 * the item currently snapped.
 */
package com.brabefen;

import android.view.View;

import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps the horizontal library rows to an item, and a fling moves at most maxFlingItems items.
 */
class RecyclerViewHelper extends LinearSnapHelper {

    private final int maxFlingItems;

    RecyclerViewHelper(int maxFlingItems) {
        this.maxFlingItems = maxFlingItems;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        int target = super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
        View snapView = findSnapView(layoutManager);
        if (target == RecyclerView.NO_POSITION || snapView == null) {
            return target;
        }
        int current = layoutManager.getPosition(snapView);
        // Clamps the target into the range current - maxFlingItems to current + maxFlingItems.
        // With current 10 and a limit of 3, a fling aimed at 25 lands on 13 and one aimed at 2
        // lands on 7.
        return Math.max(current - maxFlingItems, Math.min(current + maxFlingItems, target));
    }
}
