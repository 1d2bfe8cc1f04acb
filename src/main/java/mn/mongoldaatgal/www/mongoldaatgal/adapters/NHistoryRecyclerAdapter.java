package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.R;

/**
 * Lists history entries in a RecyclerView. Each row shows a name, how many child values the entry
 * has, and their sum followed by ₮. The adapter keeps the caller's list by reference in dlist.
 * removeData edits that list itself; addItem only signals an insert the caller has already made.
 */
public class NHistoryRecyclerAdapter extends RecyclerView.Adapter<NHistoryRecyclerAdapter.ViewHolder> {

    public List<NhistoryModel> dlist = new ArrayList<>();

    public NHistoryRecyclerAdapter(List<NhistoryModel> captions) {
        this.dlist = captions;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView img;
        private final TextView txtname, txtdate,txtcontractno;

        public ViewHolder(View v) {
            super(v);
            img=(ImageView)v.findViewById(R.id.imgg);
            txtname=(TextView)v.findViewById(R.id.txtname);
            txtdate=(TextView)v.findViewById(R.id.txttime);
            txtcontractno=(TextView)v.findViewById(R.id.txtcontractno);
        }
    }

    @Override
    public NHistoryRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.activeddaatgal_item, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        final NhistoryModel rowData=dlist.get(position);
        viewHolder.itemView.setTag(rowData);
        viewHolder.img.setImageResource(R.drawable.ic_menu_camera);
        // With child values "1500" and "2500" the label reads "2 удаа 4000.0₮", because float
        // concatenation keeps the ".0". An empty child list gives "0 удаа 0.0₮".
        float sum=0;
        for(int i=0;i<rowData.getL().size();i++){
            // Each value must parse as a float, or binding the row throws.
            sum+=Float.parseFloat(rowData.getL().get(i).getValue());
        }
        viewHolder.txtdate.setText(rowData.getL().size()+" удаа "+sum+"₮");
        viewHolder.txtname.setText(rowData.getName());
    }

    @Override
    public int getItemCount() {
        return dlist.size();
    }

    /**
     * position must lie within dlist, or List.remove throws.
     */
    public void removeData(int position) {
        dlist.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Does not change dlist: the caller must insert the item at position first, or the view and
     * the list disagree on the item count.
     */
    public void addItem(int position) {
        notifyItemInserted(position);
    }
}
