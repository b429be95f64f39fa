/*
 * Listens to a RecyclerView's scroll state and acts only on the one state given at construction.
 * It then scans the attached children for the one whose horizontal centre is closest to half the
 * display width, and passes that child's adapter position to the callback.
 */
package com.fendador.runscribe.ui.addAdminScribe;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll listener that, each time the list reaches the given scroll state, reports the adapter
 * position of the visible item whose centre is nearest the middle of the screen.
 */
public class MiddleItemFinder extends RecyclerView.OnScrollListener {

    public interface MiddleItemCallback {
        void onMiddleItem(int position);
    }

    private final Context context;
    private final LinearLayoutManager layoutManager;
    private final MiddleItemCallback callback;
    private final int scrollState;

    public MiddleItemFinder(Context context, LinearLayoutManager layoutManager, MiddleItemCallback callback, int scrollState) {
        this.context = context;
        this.layoutManager = layoutManager;
        this.callback = callback;
        this.scrollState = scrollState;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        if (newState != scrollState) {
            return;
        }

        // This uses the display width, not the RecyclerView's width. Example: a width of 1080
        // gives a middle of 540; a child spanning 400–700 (centre 550, distance 10) beats one
        // spanning 700–1000 (centre 850, distance 310).
        float middle = context.getResources().getDisplayMetrics().widthPixels / 2f;
        int middlePosition = RecyclerView.NO_POSITION;
        float nearest = Float.MAX_VALUE;

        // Only children that are currently attached are checked. Ties keep the earlier child,
        // because the comparison below is strict.
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            float distance = Math.abs((child.getLeft() + child.getRight()) / 2f - middle);

            if (distance < nearest) {
                nearest = distance;
                middlePosition = layoutManager.getPosition(child);
            }
        }

        // With no attached children the position stays NO_POSITION, and the callback is not
        // called.
        if (middlePosition != RecyclerView.NO_POSITION) {
            callback.onMiddleItem(middlePosition);
        }
    }
}
