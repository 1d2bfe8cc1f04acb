// Stand-in for bignerdranch expandablerecyclerview 1.x, com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder (UI library, not served by Maven Central).
package com.bignerdranch.expandablerecyclerview.ViewHolder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of a parent row; a click on the row expands or collapses it (wired by the adapter).
 */
public class ParentViewHolder extends RecyclerView.ViewHolder {

    public ParentViewHolder(View itemView) {
        super(itemView);
    }
}
