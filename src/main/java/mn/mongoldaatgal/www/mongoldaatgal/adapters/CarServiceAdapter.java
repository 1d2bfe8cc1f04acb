/*
 * Shows car service records in a RecyclerView, one card per CarServicesModel, with the service
 * date and an odometer reading taken from the record's services JSON array. The adapter keeps the
 * caller's list by reference in dlist, so both share it, and removeData changes it for both.
 * Clicks on a card's delete button or on the card itself go to one RegisterListener, which must be
 * set through registerForListener before any click. Each click sends a tag naming where it came
 * from, plus a string from the row.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarServiceAdapter extends RecyclerView.Adapter<CarServiceAdapter.ViewHolder> {

    public List<CarServicesModel> dlist = new ArrayList<>();
    /**
     * Stays null until registerForListener is called; both click handlers throw
     * IllegalArgumentException while it is null.
     */
    private RegisterListener listener;

    public CarServiceAdapter(List<CarServicesModel> captions) {
        this.dlist = captions;
    }

    public void registerForListener(RegisterListener obj)
    {
        this.listener = obj;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageButton btnedit,btndelete;
        private final TextView txtognoo,txtkmzaalt;
        private CardView parentView;

        public ViewHolder(View v) {
            super(v);
            btnedit=(ImageButton)v.findViewById(R.id.btnedit);
            btndelete=(ImageButton)v.findViewById(R.id.btndelete);
            txtognoo=(TextView)v.findViewById(R.id.txtognoo);
            txtkmzaalt=(TextView)v.findViewById(R.id.txtkmzaalt);
            parentView=(CardView)v.findViewById(R.id.parentView);
        }
    }

    @Override
    public CarServiceAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.helpserviceadapteritem, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CarServiceAdapter.ViewHolder viewHolder, final int position) {
        final CarServicesModel rowData=dlist.get(position);

        // Stores the model on the row view so code holding only the view can get its record back.
        viewHolder.itemView.setTag(rowData);
        viewHolder.txtognoo.setText("Үйлчилгээ хийсэн огноо: "+rowData.getService_date());

        // Keeps the service_product of the last entry whose service_type contains "miles". With
        // entries {oil, 5000} and {miles, 12000} the label ends in 12000. With no match it ends in
        // the word null. An entry missing either key throws JSONException and is skipped.
        // getServices must not return null, or length() throws.
        JSONArray array=rowData.getServices();
        String kmzaalt=null;
        for (int i=0;i<array.length();i++) {
            try {
                JSONObject object=(JSONObject)array.get(i);
                if(object.getString("service_type").contains("miles"))
                    kmzaalt=object.getString("service_product");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        viewHolder.txtkmzaalt.setText("Тухайн үеийн км-н заалт: "+kmzaalt);

        // Sends the tag "deleteclick" with the row's service date, so the listener gets the
        // record's date, not its position or id.
        viewHolder.btndelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener==null)
                    throw  new IllegalArgumentException("delete Listener");
                listener.ondelete("deleteclick",rowData.getService_date());
            }
        });

        // A tap on the card sends "parentclick" with the whole services array as JSON text,
        // through the same ondelete callback.
        viewHolder.parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener==null)
                    throw  new IllegalArgumentException("delete Listener");
                listener.ondelete("parentclick",rowData.getServices().toString());
            }
        });
    }

    @Override
    public int getItemCount() {
        return dlist.size();
    }

    /**
     * position must lie within dlist, or List.remove throws; notifyItemRemoved lets the view
     * animate only that row out.
     */
    public void removeData(int position) {
        dlist.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Redraws every row from whatever dlist holds when it is called.
     */
    public void updateall(List<CarServicesModel> captions){
        notifyDataSetChanged();
    }

    /**
     * The click argument is "deleteclick" or "parentclick"; ids is a date or a JSON array string,
     * depending on that tag.
     */
    public interface RegisterListener
    {
        void ondelete(String click,String ids);
    }
}
