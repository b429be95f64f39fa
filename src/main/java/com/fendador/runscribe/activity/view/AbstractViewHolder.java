/*
 * RecyclerView holder base; subclasses fill their item view from an untyped item in bindTo.
 */
package com.fendador.runscribe.activity.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractViewHolder extends RecyclerView.ViewHolder {

  public AbstractViewHolder(View itemView) {
    super(itemView);
  }

  public abstract void bindTo(Object item);
}
