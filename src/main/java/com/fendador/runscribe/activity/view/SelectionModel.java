/*
 * Tracks a single selected position, starting at -1 for none, and tells its listener the old and
 * new positions whenever it changes.
 */
package com.fendador.runscribe.activity.view;

public class SelectionModel {

    private int mSelectedPosition = -1;
    private final Listener mListener;

    public SelectionModel(Listener listener) {
        mListener = listener;
    }

    // Getters & Setters
    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public boolean isSelected(int position) {
        return mSelectedPosition == position;
    }

    public void setSelectedPosition(int position) {
        int oldPosition = mSelectedPosition;
        // Selecting the current position again is ignored, so the listener only hears about real
        // changes.
        if (position != oldPosition) {
            mSelectedPosition = position;
            mListener.onPositionSelected(oldPosition, position);
        }
    }

    public interface Listener {
        void onPositionSelected(int oldPosition, int newPosition);
    }
}
