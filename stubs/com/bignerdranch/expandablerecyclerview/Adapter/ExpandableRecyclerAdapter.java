// Stand-in for bignerdranch expandablerecyclerview 1.x, com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter (UI library, not served by Maven Central).
package com.bignerdranch.expandablerecyclerview.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.Model.ParentObject;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Shows the parents, each followed by its children while it is expanded. All parents start
 * collapsed; a click on a parent row expands or collapses it.
 */
public abstract class ExpandableRecyclerAdapter<PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_PARENT = 0;
    private static final int TYPE_CHILD = 1;
    private static final long DEFAULT_ROTATE_DURATION_MS = 200;

    protected Context mContext;
    protected List<ParentObject> mParentItemList;
    /** The shown rows: parents, and the children of the expanded ones. */
    protected List<Object> mItemList;
    private final Set<ParentObject> mExpanded = Collections.newSetFromMap(new IdentityHashMap<ParentObject, Boolean>());
    // These two only matter with a custom animation view (an icon that rotates), which this
    // constructor does not set: the whole parent row then expands on click either way.
    private long mAnimationDuration = -1;
    private boolean mParentAndIconClickable;

    public ExpandableRecyclerAdapter(Context context, List<ParentObject> parentItemList) {
        mContext = context;
        mParentItemList = parentItemList;
        mItemList = new ArrayList<Object>(parentItemList);
    }

    public abstract PVH onCreateParentViewHolder(ViewGroup parentViewGroup);

    public abstract CVH onCreateChildViewHolder(ViewGroup childViewGroup);

    public abstract void onBindParentViewHolder(PVH parentViewHolder, int position, Object parentObject);

    public abstract void onBindChildViewHolder(CVH childViewHolder, int position, Object childObject);

    public void setParentClickableViewAnimationDefaultDuration() {
        mAnimationDuration = DEFAULT_ROTATE_DURATION_MS;
    }

    public void setParentAndIconExpandOnClick(boolean parentAndIconClickable) {
        mParentAndIconClickable = parentAndIconClickable;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItemList.get(position) instanceof ParentObject ? TYPE_PARENT : TYPE_CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return viewType == TYPE_PARENT ? onCreateParentViewHolder(viewGroup) : onCreateChildViewHolder(viewGroup);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Object item = mItemList.get(position);
        if (getItemViewType(position) == TYPE_PARENT) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int p = holder.getBindingAdapterPosition();
                    if (p != RecyclerView.NO_POSITION) {
                        toggle(p);
                    }
                }
            });
            onBindParentViewHolder((PVH) holder, position, item);
        } else {
            onBindChildViewHolder((CVH) holder, position, item);
        }
    }

    private void toggle(int position) {
        ParentObject parent = (ParentObject) mItemList.get(position);
        List<Object> children = parent.getChildObjectList();
        if (mExpanded.remove(parent)) {
            mItemList.subList(position + 1, position + 1 + children.size()).clear();
            notifyItemRangeRemoved(position + 1, children.size());
        } else {
            mExpanded.add(parent);
            mItemList.addAll(position + 1, children);
            notifyItemRangeInserted(position + 1, children.size());
        }
    }
}
