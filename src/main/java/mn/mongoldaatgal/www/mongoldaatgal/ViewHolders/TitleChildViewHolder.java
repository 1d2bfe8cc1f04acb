/*
 * Holds the child row of the expandable list, looking up its title, description, call button and
 * image views once so binding code can set them directly.
 */
package mn.mongoldaatgal.www.mongoldaatgal.ViewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;

import mn.mongoldaatgal.www.mongoldaatgal.R;

public class TitleChildViewHolder extends ChildViewHolder {
    public TextView txttitle,txtdesc;
    public AppCompatImageButton btncall;
    public ImageView imgbuild;

    public TitleChildViewHolder(View itemView) {
        // Each ID must exist in the inflated layout; a missing one leaves that field null.
        super(itemView);
        txttitle=itemView.findViewById(R.id.title);
        txtdesc=itemView.findViewById(R.id.desc);
        btncall=itemView.findViewById(R.id.btncall);
        imgbuild=itemView.findViewById(R.id.imgbuild);


    }
}
