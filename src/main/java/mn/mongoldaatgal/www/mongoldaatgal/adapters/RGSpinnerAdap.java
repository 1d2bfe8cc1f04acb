/*
 * Spinner adapter whose rows show plain strings from the list it is given, drawn in black in a
 * spinner_rows layout. The same row builder serves both the closed spinner and its dropdown, and
 * getItemModel returns the string at a position.
 */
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

public class RGSpinnerAdap extends ArrayAdapter<AddressModel> {
    private Context activity;
    private ArrayList<String> data;
    LayoutInflater inflater;

    public RGSpinnerAdap(Context context, int textViewResourceId,
                      ArrayList objects) {
        super(context, textViewResourceId, objects);
        this.activity = context;
        this.data     = objects;

        /********** Layout inflater for the row layout **********/
        inflater = (  LayoutInflater )activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Dropdown rows and the selected view share one builder, so both look the same.
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }

    // Builds the view for each row
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        /********** Inflate spinner_rows.xml file for each row ************/
        View row = inflater.inflate(R.layout.spinner_rows, parent, false);
        // A new row is inflated on every call; convertView is not reused.
        TextView textView = row.findViewById(R.id.txtitem);
        textView.setTextColor(Color.BLACK);
        textView.setText(data.get(position));

        return row;
    }
    /**
     * Returns the raw string at the position, for callers that need the selected text.
     */
    public String getItemModel(int position){
        return data.get(position);
    }
}
