/*
 * Base for drawer rows that act as their own click listener and, on each click, report their
 * adapter position to a shared SelectionModel.
 */
package com.fendador.runscribe.activity.view;

import android.view.View;

/*
 * ViewHolder represent RecyclerViewItem that can be selected by using SelectionModel
 */
public abstract class SelectableViewHolder extends AbstractViewHolder implements View.OnClickListener{

    protected final SelectionModel mSelectionModel;

    public SelectableViewHolder(View itemView, SelectionModel model) {
        super(itemView);
        mSelectionModel = model;
        itemView.setOnClickListener(this);
    }

    protected boolean allowReclicks() {
        return true;
    }

    protected boolean isClickAllowed() {
        // With reclicks allowed, as by default, this always returns true; a subclass returning
        // false from allowReclicks blocks clicks on the already selected row.
        return allowReclicks() || !mSelectionModel.isSelected(getPosition());
    }

    @Override
    public void onClick(View v) {
        mSelectionModel.setSelectedPosition(getPosition());
    }
}
