/*
 * Lists vehicle records as cards with four labelled fields and reports row actions through one
 * RegisterListener. Both the delete button and a tap on the card call ondelete, told apart by the
 * first argument, "deleteclick" or "parentclick". The adapter keeps the caller's list, so
 * removeData and the caller's own edits act on the same data. A listener must be registered before
 * any row is clicked, or the click throws IllegalArgumentException.
 */
package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.R;

public class CarAdapter extends RecyclerView.Adapter<CarAdapter.ViewHolder> {

    /**
     * Replaced by the constructor argument; the list is held, not copied.
     */
    public List<CarModel> dlist = new ArrayList<>();

    private RegisterListener listener;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageButton btnedit;
        private final ImageButton btndelete;
        private final TextView txtmark;
        private final TextView txtvehicl_number;
        private final TextView txtmanufactor_year;
        private final TextView txtvin;

        private CardView parentView;

        public ViewHolder(View view) {
            super(view);
            btnedit = (ImageButton) view.findViewById(R.id.btnedit);
            btndelete = (ImageButton) view.findViewById(R.id.btndelete);
            txtmark = (TextView) view.findViewById(R.id.txtmark);
            txtmanufactor_year = (TextView) view.findViewById(R.id.txtmanyfactor);
            txtvehicl_number = (TextView) view.findViewById(R.id.txtvehiclenumber);
            txtvin = (TextView) view.findViewById(R.id.txtvin);
            parentView = (CardView) view.findViewById(R.id.parentView);

        }

    }

    public CarAdapter(List<CarModel> list) {
        this.dlist = list;


    }

    public interface RegisterListener {
        void ondelete(String item, int position);
    }

    public void registerForListener(RegisterListener listener) {
        this.listener = listener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.helpadapteritem, viewGroup, false);
        return new ViewHolder(v);


    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        final CarModel item = dlist.get(position);
        viewHolder.itemView.setTag(item);

        viewHolder.txtmark.setText("Марк: "+ item.getMark());
        viewHolder.txtvehicl_number.setText("Улсын дугаар: "+ item.getCountry_number());
        viewHolder.txtmanufactor_year.setText("Үйлдвэрлэсэн он: "+ item.getMade_date());
        viewHolder.txtvin.setText("Арлын дугаар: "+ item.getArliin_dugaar());
        viewHolder.btndelete.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // A click with no registered listener fails loudly instead of being ignored.
                if (listener == null)
                    throw new IllegalArgumentException("delete Listener");

                // The current adapter position is read at click time, since the bind-time one
                // can be stale after removeData without a rebind.
                int pos = viewHolder.getAdapterPosition();
                // NO_POSITION occurs while a row is being removed or before layout, and such a
                // click is dropped.
                if (pos == RecyclerView.NO_POSITION)
                    return;
                listener.ondelete("deleteclick", pos);


            }
        });
        viewHolder.parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null)
                    throw new IllegalArgumentException("delete Listener");

                // Same stale-position guard as the delete button, so both actions report the row's
                // current index.
                int pos = viewHolder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return;
                listener.ondelete("parentclick", pos);
            }
        });

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return dlist.size();
    }

    /**
     * Removes the item from the shared list and animates the row out; an out-of-range position
     * throws from the list.
     */
    public void removeData(int position) {

        dlist.remove(position);

        notifyItemRemoved(position);

    }
    public void updateall(List<CarModel> list){

        // Rebinds every row from dlist as it stands, so any change must already be made in that
        // list.
        notifyDataSetChanged();
    }

}
