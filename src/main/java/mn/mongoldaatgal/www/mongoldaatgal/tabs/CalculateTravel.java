/*
 * Lets the user choose a destination country, a trip length and an age, then looks up three
 * figures in an embedded JSON tariff and shows them in a dialog. onCreate fills countries from the
 * local SQLite table through displayCountry and builds the fixed day options. onCreateView then
 * hands those same list objects to the adapters and wires the listeners, so both lists must be
 * filled first. Picking a country stores its zipcode value in countrykey and locks the field until
 * the edit icon clears it. The calculate button combines that key, the selected day id and the age
 * to pick a row of paymentTable, and passes the three parsed values to showResult.
 */
package mn.mongoldaatgal.www.mongoldaatgal.tabs;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.util.ArrayList;

import mn.mongoldaatgal.www.mongoldaatgal.DbHelper;
import mn.mongoldaatgal.www.mongoldaatgal.Globals;
import mn.mongoldaatgal.www.mongoldaatgal.R;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.AddressModel;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.DaysModel;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.DaysSpinnerAdapter;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.FilterAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalculateTravel extends Fragment {
    AppCompatButton btncalculate;
    AppCompatSpinner sptime;
    AutoCompleteTextView spcountry;
    ImageView imgedit;
    private SQLiteDatabase dataBase;
    private DbHelper mHelper;
    /**
     * Filled only by displayCountry. The country click handler indexes it with the adapter
     * position.
     */
    private ArrayList<AddressModel> countries = new ArrayList<>();
    /**
     * Each entry's id must be a key in every paymentTable row, because the calculate handler looks
     * the id up with getString.
     */
    private ArrayList<DaysModel> times = new ArrayList<>();
    EditText etage;
    /**
     * A single slot shared by the listeners. It stays empty while no country is chosen, and the
     * calculate button refuses to run until it holds a value.
     */
    final String[] countrykey = {""};
    /**
     * The "payments" array holds three objects, chosen by index from countrykey. Each maps a day
     * count to a nested single-quoted JSON text with keys "30000", "50000" and "100000". It is
     * parsed again on every calculate click.
     */
    String  paymentTable = "{\n" +
            "\t\"payments\": [\n" +
            "\t\t{\n" +
            "\t\t\t\"4\": \"{'30000': 4, '50000': 6, '100000': 12}\",\n" +
            "\t\t\t\"7\": \"{'30000': 7, '50000': 8, '100000': 19}\",\n" +
            "\t\t\t\"10\": \"{'30000': 10, '50000': 13, '100000': 29}\",\n" +
            "\t\t\t\"14\": \"{'30000': 13, '50000': 17, '100000': 36}\",\n" +
            "\t\t\t\"21\": \"{'30000': 17, '50000': 21, '100000': 48}\",\n" +
            "\t\t\t\"31\": \"{'30000': 27, '50000': 31, '100000': 75}\",\n" +
            "\t\t\t\"44\": \"{'30000': 33, '50000': 38, '100000': 90}\",\n" +
            "\t\t\t\"65\": \"{'30000': 36, '50000': 44, '100000': 99}\",\n" +
            "\t\t\t\"92\": \"{'30000': 45, '50000': 53, '100000': 122}\",\n" +
            "\t\t\t\"121\": \"{'30000': 58, '50000': 69, '100000': 158}\",\n" +
            "\t\t\t\"150\": \"{'30000': 71, '50000': 85, '100000': 194}\",\n" +
            "\t\t\t\"180\": \"{'30000': 78, '50000': 98, '100000': 215}\",\n" +
            "\t\t\t\"270\": \"{'30000': 91, '50000': 138, '100000': 305}\",\n" +
            "\t\t\t\"360\": \"{'30000': 179, '50000': 224, '100000': 493}\",\n" +
            "\t\t\t\"365\": \"{'30000': 125, '50000': 135, '100000': 320}\"\n" +
            "\t\t},\n" +
            "\t\t{\n" +
            "\t\t\t\"4\": \"{'30000': 4, '50000': 5, '100000': 11}\",\n" +
            "\t\t\t\"7\": \"{'30000': 6, '50000': 7, '100000': 16}\",\n" +
            "\t\t\t\"10\": \"{'30000': 10, '50000': 12, '100000': 25}\",\n" +
            "\t\t\t\"14\": \"{'30000': 13, '50000': 15, '100000': 32}\",\n" +
            "\t\t\t\"21\": \"{'30000': 17, '50000': 19, '100000': 42}\",\n" +
            "\t\t\t\"31\": \"{'30000': 25, '50000': 28, '100000': 66}\",\n" +
            "\t\t\t\"44\": \"{'30000': 32, '50000': 35, '100000': 79}\",\n" +
            "\t\t\t\"65\": \"{'30000': 36, '50000': 40, '100000': 87}\",\n" +
            "\t\t\t\"92\": \"{'30000': 45, '50000': 48, '100000': 108}\",\n" +
            "\t\t\t\"121\": \"{'30000': 56, '50000': 62, '100000': 139}\",\n" +
            "\t\t\t\"150\": \"{'30000': 67, '50000': 76, '100000': 170}\",\n" +
            "\t\t\t\"180\": \"{'30000': 78, '50000': 79, '100000': 173}\",\n" +
            "\t\t\t\"270\": \"{'30000': 89, '50000': 111, '100000': 245}\",\n" +
            "\t\t\t\"360\": \"{'30000': 144, '50000': 181, '100000': 397}\",\n" +
            "\t\t\t\"365\": \"{'30000': 125, '50000': 130, '100000': 302}\"\n" +
            "\t\t},\n" +
            "\t\t{\n" +
            "\t\t\t\"4\": \"{'30000': 6, '50000': 8, '100000': 14}\",\n" +
            "\t\t\t\"7\": \"{'30000': 10, '50000': 12, '100000': 21}\",\n" +
            "\t\t\t\"10\": \"{'30000': 15, '50000': 18, '100000': 32}\",\n" +
            "\t\t\t\"14\": \"{'30000': 19, '50000': 22, '100000': 41}\",\n" +
            "\t\t\t\"21\": \"{'30000': 25, '50000': 29, '100000': 54}\",\n" +
            "\t\t\t\"31\": \"{'30000': 35, '50000': 40, '100000': 84}\",\n" +
            "\t\t\t\"44\": \"{'30000': 46, '50000': 51, '100000': 101}\",\n" +
            "\t\t\t\"65\": \"{'30000': 52, '50000': 58, '100000': 111}\",\n" +
            "\t\t\t\"92\": \"{'30000': 65, '50000': 70, '100000': 137}\",\n" +
            "\t\t\t\"121\": \"{'30000': 81, '50000': 88, '100000': 177}\",\n" +
            "\t\t\t\"150\": \"{'30000': 97, '50000': 106, '100000': 217}\",\n" +
            "\t\t\t\"180\": \"{'30000': 113, '50000': 124, '100000': 254}\",\n" +
            "\t\t\t\"270\": \"{'30000': 129, '50000': 142, '100000': 400}\",\n" +
            "\t\t\t\"360\": \"{'30000': 191, '50000': 239, '100000': 525}\",\n" +
            "\t\t\t\"365\": \"{'30000': 150, '50000': 155, '100000': 394}\"\n" +
            "\t\t}\n" +
            "\t]\n" +
            "}";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // displayCountry uses mHelper, so the helper has to exist before that call.
        mHelper = new DbHelper(getActivity());
        displayCountry();
        // Clearing first means a repeated onCreate on the same instance rebuilds the options
        // instead of appending duplicates.
        times.clear();
        times.add(new DaysModel("4", "4 өдөр хүртэл"));
        times.add(new DaysModel("7", "7 өдөр хүртэл"));
        times.add(new DaysModel("10", "10 өдөр хүртэл"));
        times.add(new DaysModel("14", "14 өдөр хүртэл"));
        times.add(new DaysModel("21", "21 өдөр хүртэл"));
        times.add(new DaysModel("31", "31 өдөр хүртэл"));
        times.add(new DaysModel("44", "44 өдөр хүртэл"));
        times.add(new DaysModel("65", "65 өдөр хүртэл"));
        times.add(new DaysModel("92", "92 өдөр хүртэл"));
        times.add(new DaysModel("365", "Нэг жил"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calculate_travel, container, false);
        btncalculate = (AppCompatButton) view.findViewById(R.id.btncalculate);
        etage=(EditText)view.findViewById(R.id.etage);
        sptime = (AppCompatSpinner) view.findViewById(R.id.sptime);
        // The adapter receives the times list filled in onCreate, so the spinner shows exactly
        // these entries in this order.
        DaysSpinnerAdapter daysSpinnerAdapter = new DaysSpinnerAdapter(getActivity(), R.layout.spinner_rows, times);
        sptime.setAdapter(daysSpinnerAdapter);
        spcountry = (AutoCompleteTextView) view.findViewById(R.id.countryfilter);
        imgedit = (ImageView) view.findViewById(R.id.imgedit);
        FilterAdapter filterAdapter = new FilterAdapter(getActivity().getApplicationContext(), R.layout.spinner_rows, countries);
        spcountry.setAdapter(filterAdapter);
        // Android applies a threshold of 1 for any value of 0 or below, so suggestions appear
        // after one typed character.
        spcountry.setThreshold(0);
        spcountry.setAdapter(filterAdapter);
        spcountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // Rows whose level is "bl", compared case-insensitively, are rejected; any other
                // level accepts the country.
                if (!countries.get(position).getLevel().equalsIgnoreCase("bl")){
                    countrykey[0] = countries.get(position).getZipcode();
                    // Disabling the field stops the text from drifting away from countrykey. The
                    // edit icon is the only way to change the choice.
                    spcountry.setEnabled(false);
                    imgedit.setVisibility(View.VISIBLE);
                }else{
                    // The field is only enabled while countrykey is empty, so after this branch
                    // the key stays empty and the calculate button still shows its toast.
                    Globals.showMessage((AppCompatActivity) getActivity(), "Энэ улсруу аялахад даатгал хийх боломжгүй байна.");
                    spcountry.setText("");
                }
            }
        });
        imgedit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to the unselected state that the calculate check looks for, and hides the
                // icon again until the next selection.
                countrykey[0] = "";
                spcountry.setText("");
                spcountry.setEnabled(true);
                imgedit.setVisibility(View.GONE);
            }
        });
        btncalculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the stored key and the visible text must be non-empty. An empty text with a
                // set key cannot arise while the field is disabled.
                if((!countrykey[0].isEmpty())  && (!spcountry.getText().toString().isEmpty())) {
                    if(etage.getText().toString().isEmpty()){
                        etage.setError("Насаа оруулна уу.");
                    }else{
                        // The spinner id is the day count as text, for example "7", which becomes
                        // 7 and is turned back into the string key below.
                        int days = Integer.parseInt(((DaysModel) sptime.getSelectedItem()).getId());
                        int age = Integer.parseInt(etage.getText().toString());
                        try{
                            JSONObject obj = new JSONObject(paymentTable);
                            JSONArray payments = obj.getJSONArray("payments");
                            String daysString = "";
                            // Pick the tariff row that matches the country's zone key
                            int num = countrykey[0].equals("1") ? 1 : 0;
                            num = countrykey[0].equals("2") ? 0 : num;
                            num = countrykey[0].equals("3") ? 2 : num;
                            JSONObject daysObj = (JSONObject)payments.get(num);
                            // JSONObject.getString throws JSONException when the day key is
                            // absent, which lands in the catch below rather than in the
                            // empty-string branch.
                            daysString = daysObj.getString(String.valueOf(days));
                            if(daysString.length()==0){
                                Globals.showMessage((AppCompatActivity) getActivity(), "Таны оруулсан мэдээлэлд тохирох даатгалын тооцоолол олдсонгүй. Та мэдээллийн ажилтантай холбогдно уу. Баярлалаа");
                            }else{
                                // Checked only after a tariff string has been found. An age of
                                // exactly 70 still gets a result.
                                if(age > 70){
                                    Globals.showMessage((AppCompatActivity) getActivity(), "Даатгуулагч 70 болон түүнээс дээш настай бол даатгуулагчийн хүсэлтийн дагуу давхар даатгагчаас тусгай зөвшөөрөл авсан үндсэн дээр даатгана.");
                                }else {
                                    // org.json accepts single-quoted keys. For key "3" and 7 days,
                                    // the text "{'30000': 10, '50000': 12, '100000': 21}" yields
                                    // first=10, second=12 and third=21.
                                    JSONObject ageObj = new JSONObject(daysString);
                                    double first = Integer.parseInt(ageObj.getString("30000"));
                                    double second = Integer.parseInt(ageObj.getString("50000"));
                                    double third = Integer.parseInt(ageObj.getString("100000"));
                                    // The ints are widened to double and boxed to Double to match
                                    // showResult's parameters.
                                    showResult(first, second, third);
                                }
                            }
                        }catch (JSONException err){
                            // A parse or lookup failure is only logged, so the user sees no dialog
                            // and no message.
                            err.printStackTrace();
                        }
                    }
                }else{
                    // Reached whenever no accepted country has been picked from the suggestion
                    // list.
                    Toast.makeText(getActivity(), "Зорчих улсаа жагсаалтаас сонгоно уу.", Toast.LENGTH_LONG).show();
                }

            }
        });
        return view;
    }

    /**
     * Builds a fresh untitled dialog on each call and shows l, h and a in three text views, each
     * prefixed with a dollar sign.
     */
    public void showResult(Double l, Double h, Double a){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.calculate_result_travel);
        dialog.setCancelable(true);

        Button close = (Button) dialog.findViewById(R.id.btnclose);
        TextView liability = (TextView)dialog.findViewById(R.id.txt3);
        TextView health = (TextView)dialog.findViewById(R.id.txt5);
        TextView accident = (TextView)dialog.findViewById(R.id.txt10);

        // Whole numbers print with grouping and no decimals: 10.0 becomes "10" and 1234.0 becomes
        // "1,234".
        DecimalFormat formatter = new DecimalFormat("#,###,###");

        liability.setText("$" + formatter.format(l));
        health.setText("$" + formatter.format(h));
        accident.setText("$" + formatter.format(a));

        // Besides this button, setCancelable(true) lets back or an outside touch dismiss the
        // dialog.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Appends one AddressModel to countries per row of the country table, in query order. It is
     * called from onCreate, before any adapter is built.
     */
    public void displayCountry() {
        dataBase = mHelper.getWritableDatabase();
        Cursor cursor = dataBase.rawQuery("SELECT * FROM country", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Columns are looked up by name on each row, so the column order of the table
                    // does not matter.
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String zipcode = cursor.getString(cursor.getColumnIndex("zipcode"));
                    String key = cursor.getString(cursor.getColumnIndex("key"));
                    String level = cursor.getString(cursor.getColumnIndex("level"));
                    // The integer id is stored as text. The other four columns are passed in the
                    // order name, zipcode, level, key.
                    countries.add(new AddressModel(String.valueOf(id), name, zipcode, level, key));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException err) {
            err.printStackTrace();
        }
        // The cursor and database are closed only after every row has been copied into countries,
        // so nothing later reads from them.
        cursor.close();
        dataBase.close();
    }
}
