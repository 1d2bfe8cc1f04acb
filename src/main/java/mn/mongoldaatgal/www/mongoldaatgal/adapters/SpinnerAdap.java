/*
 * Spinner adapter for address models that shows each model's name in a black spinner_rows row. Row
 * 0 can act as a hint: when its zipcode is empty, it shows a fixed prompt chosen by the type
 * passed to the constructor, with values 1 to 4 mapping to four address or destination levels.
 * Both the closed spinner and the dropdown use the same builder, and getItemModel gives back the
 * model at a position.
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

public class SpinnerAdap extends ArrayAdapter<AddressModel> {
    private Context activity;
    private ArrayList<AddressModel> data;
    LayoutInflater inflater;
    /**
     * Overwritten on each row build, so it only ever holds the model of the last row drawn.
     */
    AddressModel tempValues=null;
    /**
     * Selects the hint text for row 0; values other than 1 to 4 leave that row's text as the
     * layout default.
     */
    int type=0;
    public SpinnerAdap(Context context, int textViewResourceId,
                    ArrayList<AddressModel> objects,int type) {
        super(context, textViewResourceId, objects);
        this.activity = context;
        // Shared with ArrayAdapter, which uses it for the row count.
        this.data     = objects;
        this.type     = type;

        /********** Layout inflater for the row layout **********/
        inflater = (  LayoutInflater )activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }

    // Builds the view for each row; the first row shows a hint by type when it has no zipcode
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        /********** Inflate spinner_rows.xml file for each row ************/
        View row = inflater.inflate(R.layout.spinner_rows, parent, false);
        // Reset and reassigned per call, since the field is shared across all rows.
        tempValues = null;
        tempValues = data.get(position);

        TextView textView = row.findViewById(R.id.txtitem);
        textView.setTextColor(Color.BLACK);
        // Only position 0 is checked for a hint; for example, with type 2 and an empty zipcode,
        // row 0 shows the second-level prompt, while rows 1 and up always show getName.
        if(position==0){
                // getZipcode must not be null for row 0; a non-empty zipcode makes row 0 an
                // ordinary entry.
                if(tempValues.getZipcode().equals("")){
                    if(type==1){
                        textView.setText("Аймаг/Хот");
                    }
                    if(type==2){
                        textView.setText("Сум/Дүүрэг");
                    }
                    if(type==3){
                        textView.setText("Баг/Хороо");
                    }
                    if(type==4){
                        textView.setText("Аялах улс");
                    }
                }else{
                    textView.setText(tempValues.getName());
                }
        }else{
            textView.setText(tempValues.getName());
        }
        return row;
    }
    /**
     * Gives callers the full model for a selected position, not just its displayed name.
     */
    public AddressModel getItemModel(int position){
        return data.get(position);
    }
}
