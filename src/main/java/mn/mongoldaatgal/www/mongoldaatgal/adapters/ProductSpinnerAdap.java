package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import mn.mongoldaatgal.www.mongoldaatgal.R;

/**
 * Supplies spinner rows for AddressModel products. The zipcode field is used as a marker for which
 * kind of row to draw. "label" draws the prompt, "more" draws a numbered "other" entry, and
 * anything else draws the position number and name. type 2 hides the "more" row. The raw list is
 * shared with ArrayAdapter and kept in data.
 */
public class ProductSpinnerAdap extends ArrayAdapter<AddressModel> {

    private AppCompatActivity activity;
    private ArrayList<AddressModel> data;
    AddressModel tempValues=null;
    int type=0;
    LayoutInflater inflater;

    public ProductSpinnerAdap(AppCompatActivity activity, int textViewResourceId, ArrayList objects,int type) {
        super(activity, textViewResourceId, objects);
        this.activity = activity;
        data = objects;
        this.type=type;
        inflater = ( LayoutInflater )activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }



    /**
     * Inflates a fresh row on every call, so a row hidden for "more" is never reused to draw
     * another item. getZipcode must not return null, or equals throws.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        View row = inflater.inflate(R.layout.spinner_rows, parent, false);
        tempValues=null;
        tempValues = data.get(position);
        TextView label = (TextView) row.findViewById(R.id.txtitem);

        if(tempValues.getZipcode().equals("label")){
            label.setText("Бүтээгдхүүнээ сонго");
        }
        else if(tempValues.getZipcode().equals("more")){
            // With type 2 the row is set to GONE but is still in the adapter, so it keeps its
            // position. With another type, position 5 reads "5. Бусад".
            if(type==2)
                row.setVisibility(View.GONE);
            else
                label.setText(position+". Бусад");
        }
        else {
            // Position 3 with the name Premium reads "3. Premium"; the number is the raw adapter
            // index, so the label row at 0 shifts the others to start at 1.
            label.setText(position + ". " + tempValues.getName());
        }

        return row;
    }

    public AddressModel getItemModel(int position) {
        return data.get(position);
    }
}
