package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.ConfigUrls;
import mn.mongoldaatgal.www.mongoldaatgal.Globals;
import mn.mongoldaatgal.www.mongoldaatgal.Models.TitleParent;
import mn.mongoldaatgal.www.mongoldaatgal.R;
import mn.mongoldaatgal.www.mongoldaatgal.ViewHolders.TitleChildViewHolder;
import mn.mongoldaatgal.www.mongoldaatgal.ViewHolders.TitleParentViewHolder;

/**
 * Builds an expandable branch list. Each TitleParent is a group header with a title, a count and a
 * type icon. Its children are BrancheListModel entries, each with a photo, a schedule, an address
 * and a call button. The ExpandableRecyclerAdapter superclass decides which rows are headers and
 * which are children, and hands each bound object to the matching bind method. The context passed
 * in is kept by the superclass as mContext, which the Glide load and the call button both use.
 */
public class ExpendAdapter extends ExpandableRecyclerAdapter<TitleParentViewHolder, TitleChildViewHolder> {
    LayoutInflater inflater;

    public ExpendAdapter(Context context, List<ParentObject> parentItemList) {
        super(context, parentItemList);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public TitleParentViewHolder onCreateParentViewHolder(ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.branch_list_parent, viewGroup, false);
        return new TitleParentViewHolder(view);
    }

    @Override
    public TitleChildViewHolder onCreateChildViewHolder(ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.branch_list_child, viewGroup, false);
        return new TitleChildViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(TitleParentViewHolder viewHolder, int i, Object o) {
        TitleParent title = (TitleParent) o;
        // With title "Branches" and count 4 the header reads "Branches (4)".
        viewHolder._textView.setText(title.getTitle() + " (" + title.getCount() + ")");
        // Types "1", "2" and "3" each pick an icon. Any other type sets none, so a recycled view
        // keeps whatever icon it last showed. getType must not return null.
        if (title.getType().equals("1"))
            viewHolder.imgicon.setImageResource(R.mipmap.placeholder);
        if (title.getType().equals("2"))
            viewHolder.imgicon.setImageResource(R.mipmap.key);
        if (title.getType().equals("3"))
            viewHolder.imgicon.setImageResource(R.mipmap.flag);
    }

    @Override
    public void onBindChildViewHolder(TitleChildViewHolder viewHolder, int i, Object o) {
        final BrancheListModel title = (BrancheListModel) o;
        viewHolder.txttitle.setText(title.getTitle());
        // Schedule and address go on two lines of one TextView.
        viewHolder.txtdesc.setText(title.getTimeshedule() + " \n" + title.getAddress());

        // The image path is appended to ConfigUrls.buildurl. Glide first shows a copy at half the
        // target size, then the full image cropped to fill the view. DiskCacheStrategy.ALL keeps
        // both the fetched data and the resized result on disk.
        Glide.with(mContext).load(ConfigUrls.buildurl + title.getImage())
                .thumbnail(0.5f)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(viewHolder.imgbuild);
        viewHolder.btncall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casts mContext to AppCompatActivity, so the adapter must be built with an
                // AppCompatActivity or this tap throws ClassCastException.
                Globals.call((AppCompatActivity) mContext, "tel:" + title.getPhone());
            }
        });
    }
}
