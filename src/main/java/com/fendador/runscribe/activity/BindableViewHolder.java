/*
 * RecyclerView view holder base whose subclasses implement bind to fill the item view from a T.
 */
package com.fendador.runscribe.activity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BindableViewHolder<T>
    extends RecyclerView.ViewHolder
{
    public BindableViewHolder(View itemView) {
        super(itemView);
    }
    
    public abstract void bind(T bindObj);
}
