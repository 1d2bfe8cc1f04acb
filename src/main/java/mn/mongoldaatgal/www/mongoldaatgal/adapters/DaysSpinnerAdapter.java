package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import mn.mongoldaatgal.www.mongoldaatgal.R;

/**
 * Supplies spinner rows for a list of DaysModel items and shows each item's name in black text.
 * The same raw list is given to ArrayAdapter and kept in data, so both see the same items. The
 * first position shows a prompt when its name is empty. getItemModel reads back the DaysModel at a
 * position.
 */
public class DaysSpinnerAdapter extends ArrayAdapter<AddressModel> {

    private Context activity;
    private ArrayList<DaysModel> data;
    /**
     * Overwritten on every getCustomView call; it only holds the item being drawn.
     */
    DaysModel tempValues=null;
    LayoutInflater inflater;

    public DaysSpinnerAdapter(Context activity, int textViewResourceId, ArrayList objects) {
        super(activity, textViewResourceId, objects);
        this.activity = activity;
        data = objects;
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
     * Inflates a fresh spinner_rows view on every call, both for the closed spinner and for each
     * dropdown entry, so convertView is never reused. position must be within data.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        View row = inflater.inflate(R.layout.spinner_rows, parent, false);
        tempValues=null;
        tempValues = data.get(position);
        TextView label = (TextView) row.findViewById(R.id.txtitem);
        label.setTextColor(Color.BLACK);

        // Only position 0 can show the prompt text, and only when its name is exactly empty.
        // getName must not return null, or equals throws. At any other position an empty name is
        // shown as blank.
        if(position==0){
            if(tempValues.getName().equals("")){
                label.setText("Сонгоно уу");
            }
            else
                label.setText(tempValues.getName());
        }
        else
            label.setText(tempValues.getName());

        return row;
    }

    public DaysModel getItemModel(int position) {
        return data.get(position);
    }
}
