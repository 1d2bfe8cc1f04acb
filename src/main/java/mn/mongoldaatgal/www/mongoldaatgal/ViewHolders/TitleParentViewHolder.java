/*
 * Holds the parent row of the expandable list, looking up its title text and icon once in the
 * constructor so binding code can set them directly.
 */
package mn.mongoldaatgal.www.mongoldaatgal.ViewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;

import mn.mongoldaatgal.www.mongoldaatgal.R;

public class TitleParentViewHolder extends ParentViewHolder {

    public TextView _textView;
    public ImageView imgicon;

    public TitleParentViewHolder(View itemView) {
        super(itemView);
        _textView=itemView.findViewById(R.id.parentTitle);
        imgicon=itemView.findViewById(R.id.imgicon);

    }
}
