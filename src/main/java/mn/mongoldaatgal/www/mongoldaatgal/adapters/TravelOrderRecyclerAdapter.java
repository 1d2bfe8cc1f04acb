/*
 * Lists order entries in a RecyclerView, one row per TravelOrderModel, showing the person's last
 * and first name from the entry's JSONObject and up to five labelled values. A null value prints a
 * labelled underscore placeholder, except the day count, whose line is hidden. Entries live in one
 * static list, so every instance of the adapter shows the same rows. addData and removeData change
 * that list and notify the view, and a delete listener can be registered.
 */
package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelOrderRecyclerAdapter extends RecyclerView.Adapter<TravelOrderRecyclerAdapter.ViewHolder> {
    private RegisterListener listener;
    /**
     * Static, so the list is shared by every adapter instance and outlives any one screen until
     * entries are removed.
     */
    public static List<TravelOrderModel> oList = new ArrayList<>();
    private AppCompatActivity act;
    /**
     * Only the activity is kept; the layout argument is not stored.
     */
    public TravelOrderRecyclerAdapter(AppCompatActivity act,LinearLayout layout) {
        this.act = act;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.travel_order_item, parent, false);
        return new ViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final TravelOrderModel data = oList.get(position);
        // getJobject must not be null, or the getString calls below fail outside the catch.
        JSONObject jobject = data.getJobject();
        try {
            // getString throws JSONException for a missing key, which skips the rest of this
            // binding and falls to the catch.
            final String lastname = jobject.getString("last_name").toString();
            final String firstname = jobject.getString("name").toString();
            holder.txtnames.setText(lastname+" "+firstname);
            // Null day count hides the line with GONE; a value shows it again, since a recycled
            // holder may have hidden it.
            if(data.getHonog()!=null ){
                holder.txthonog.setText("Хоног: "+data.getHonog());
                holder.txthonog.setVisibility(View.VISIBLE);
            }else{
                holder.txthonog.setVisibility(View.GONE);
            }
            // For each remaining value, null shows a labelled underscore blank in place of the
            // number.
            if(data.getHuraamj()!=null ){
                holder.txthuraamj.setText("Хураамж: "+data.getHuraamj());
            }else{
                holder.txthuraamj.setText("Хураамж: _________");
            }
            if(data.getHuwi()!=null ){
                holder.txthuwi.setText("Хувь: "+data.getHuwi());
            }else{
                holder.txthuwi.setText("Хувь _____________");
            }
            if(data.getToloh()!=null ){
                holder.txttoloh.setText("Төлөх: "+data.getToloh());
            }else{
                holder.txttoloh.setText("Төлөх ____________");
            }
            if(data.getTo_new()!=null ){
                holder.txtduusah.setText("Дуусах: "+data.getTo_new());
            }else{
                holder.txtduusah.setText("Дуусах _____________");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Appends to the shared static list and rebinds every visible row.
     */
    public void addData(TravelOrderModel ri) {
        Log.e("utguuuuuuuuuuuud",ri.getCountry()+" "+ri.getHuraamj()+" "+ri.getHuwi());
        oList.add(ri);
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return oList.size();
    }
    /**
     * position must be inside the shared list, or remove throws; the change is seen by every
     * instance.
     */
    public void removeData(int position) {
        Log.d("ffffffff",oList.size()+" "+position);
          oList.remove(position);
          notifyItemRemoved(position);
    }
    /**
     * Only signals the insert; the entry must already be in oList at this position.
     */
    public void addItem(int position) {
        notifyItemInserted(position);
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtnames;
        private final TextView txthuraamj;
        private final TextView txthuwi;
        private final TextView txthonog;
        private final TextView txttoloh;
        private final TextView txtduusah;
        public ViewHolder(View view) {
            super(view);
            txtnames = (TextView) view.findViewById(R.id.txtnames);
            txthuraamj = (TextView) view.findViewById(R.id.txthuraamj);
            txthuwi = (TextView) view.findViewById(R.id.txthuwi);
            txthonog = (TextView) view.findViewById(R.id.txthonog);
            txttoloh = (TextView) view.findViewById(R.id.txttoloh);
            txtduusah = (TextView) view.findViewById(R.id.txtduusah);
        }
    }
    /**
     * Carries the index of an entry to delete.
     */
    public interface RegisterListener {
        void ondelete(int data);
    }
    /**
     * Stores one listener; a later call replaces the earlier one.
     */
    public void registerForListener(RegisterListener listener){
        this.listener=listener;
    }
}
