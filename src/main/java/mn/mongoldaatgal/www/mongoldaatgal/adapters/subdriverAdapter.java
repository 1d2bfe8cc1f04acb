/*
 * Binds each DriverModel in the caller's list to a row showing the full name, the register number
 * and a delete button. The list is stored without copying. Whatever the caller removes from it
 * only disappears from the screen after the caller notifies the adapter. registerForListener has
 * to be called before any delete button can be pressed.
 */
package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mn.mongoldaatgal.www.mongoldaatgal.R;

/**
 * Lists the extra drivers of a driver insurance. The delete button only reports the row to the
 * SubDeleteListener; the caller removes the driver from the list once the server agrees.
 */
public class subdriverAdapter extends RecyclerView.Adapter<subdriverAdapter.ViewHolder> {

    private ArrayList<DriverModel> dlist;
    private SubDeleteListener listener;

    public subdriverAdapter(ArrayList<DriverModel> dlist) {
        this.dlist = dlist;
    }

    public interface SubDeleteListener {
        void ondeleteclick(int pos);
    }

    public void registerForListener(SubDeleteListener listener) {
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtname;
        private final TextView txtregister;
        private final ImageButton btndelete;

        public ViewHolder(View view) {
            super(view);
            txtname = (TextView) view.findViewById(R.id.txtname);
            txtregister = (TextView) view.findViewById(R.id.txtregister_no);
            btndelete = (ImageButton) view.findViewById(R.id.btndelete);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.subdriver_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        DriverModel item = dlist.get(position);
        // First and last name are joined by a space; a null part is shown as the text "null".
        holder.txtname.setText(item.getFname() + " " + item.getLname());
        holder.txtregister.setText("Регистр: " + item.getRn());
        holder.btndelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener registered, a tap throws IllegalArgumentException instead of
                // being ignored.
                if (listener == null)
                    throw new IllegalArgumentException("delete Listener");
                // The position is read when the button is tapped, so the index stays correct after
                // rows above have been removed. While the row itself is being removed it can be
                // RecyclerView.NO_POSITION (-1), which the listener has to check before using it.
                listener.ondeleteclick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the caller's list as it is now, so removing an item and then notifying keeps the
        // count and the rows in step.
        return dlist.size();
    }
}
