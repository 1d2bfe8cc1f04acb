package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

import mn.mongoldaatgal.www.mongoldaatgal.R;

/**
 * Backs an autocomplete list of AddressModel items filtered by name. items is the list handed to
 * ArrayAdapter and is what is shown. itemsAll is a copy taken once at construction and is what
 * every search scans. Each query builds a new suggestions list. Results replace the contents of
 * items through clear and add, so the list the caller passed in changes too.
 */
public class FilterAdapter extends ArrayAdapter<AddressModel> {
    private ArrayList<AddressModel> items;
    private ArrayList<AddressModel> itemsAll;
    private ArrayList<AddressModel> suggestions;
    private int viewResourceId;

    public FilterAdapter(Context context, int viewResourceId, ArrayList<AddressModel> items) {
        super(context, viewResourceId, items);
        this.items = items;
        // A shallow copy: it holds the same AddressModel objects, but later clear and add on items
        // do not touch it. That lets a shorter query widen the results again.
        this.itemsAll = (ArrayList<AddressModel>) items.clone();
        this.suggestions = new ArrayList<AddressModel>();
        this.viewResourceId = viewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the row's layout parameters come from the list rather
            // than from the layout's root.
            v = vi.inflate(viewResourceId, null);
        }
        AddressModel item = items.get(position);
        if (item != null) {
            TextView customerNameLabel = (TextView)v.findViewById(R.id.txtitem);
            if (customerNameLabel != null) {
                customerNameLabel.setTextColor(Color.BLACK);
                customerNameLabel .setText(item.getName());

            }
        }
        return v;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    /**
     * AutoCompleteTextView uses convertResultToString to decide which text goes into the box when
     * a suggestion is picked.
     */
    Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            return ((AddressModel) resultValue).getName();
        }
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if(constraint != null) {
                // Each query gets a list of its own, so an earlier result still being published
                // keeps its values.
                suggestions = new ArrayList<AddressModel>();
                for (AddressModel customer : itemsAll) {
                    if(customer.getName().toLowerCase().contains(constraint.toString().toLowerCase())){
                        suggestions.add(customer);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<AddressModel> filteredList = (ArrayList<AddressModel>) results.values;
            if(results != null && results.count > 0) {
                clear();
                for (AddressModel c : filteredList) {
                    add(c);
                }
                notifyDataSetChanged();
            }
        }
    };
}
