package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The travellers entered before the fee is calculated. It is TravelOrderRecyclerAdapter with the
 * same static oList and rows, so the travellers added here are the ones FragmentOrderTravel sends
 * and fills in; a tap on a row is reported to the RegisterListener so the caller can remove it.
 */
public class TravelOrderRecyclerBeforeAdapter extends TravelOrderRecyclerAdapter {
    private RegisterListener deleteListener;

    public TravelOrderRecyclerBeforeAdapter(AppCompatActivity act) {
        super(act, null);
    }

    @Override
    public void registerForListener(RegisterListener listener) {
        super.registerForListener(listener);
        // Stored here after the parent registers it, so the row tap below can report to the same
        // listener.
        this.deleteListener = listener;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Set after super.onBindViewHolder, so it replaces any row click listener the parent set.
        // A tap then only reports a delete.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, because the bound position goes stale once
                // rows are removed. It can be NO_POSITION (-1) while the row is being removed.
                if (deleteListener != null)
                    deleteListener.ondelete(holder.getAdapterPosition());
            }
        });
    }
}
