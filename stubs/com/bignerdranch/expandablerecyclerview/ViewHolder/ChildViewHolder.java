// Stand-in for bignerdranch expandablerecyclerview 1.x, com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder (UI library, not served by Maven Central).
package com.bignerdranch.expandablerecyclerview.ViewHolder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of a child row.
 */
public class ChildViewHolder extends RecyclerView.ViewHolder {

    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
