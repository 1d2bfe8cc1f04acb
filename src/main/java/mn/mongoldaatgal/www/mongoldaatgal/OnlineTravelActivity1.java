/*
 * Collects the destination, the date range and the travellers, then writes each traveller's order
 * fields just before opening the next screen. Countries are read once from the local database in
 * onCreate and fed to a filtering text box. Picking an allowed country locks the box until the
 * edit icon clears it, so the chosen country and the box's text stay matched. Travellers are added
 * through a dialog as JSON holding only names and register number; sequence, dates and country are
 * written into them only in next(), after every check passes. The traveller list is a static list
 * on the adapter class, not a field of this activity.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import mn.mongoldaatgal.www.mongoldaatgal.adapters.AddressModel;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.FilterAdapter;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.RGSpinnerAdap;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.TravelOrderModel;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.TravelOrderRecyclerAdapter;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.TravelOrderRecyclerBeforeAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Online travel insurance, first step: the country, the trip dates and the travellers. The
 * travellers go into TravelOrderRecyclerBeforeAdapter.oList, and "next" opens
 * FragmentOrderTravel with the country's key ("ckey") and name ("cname"), where the fee is
 * calculated and paid. Each traveller is sent as {sequence, last_name, name, register_no, from,
 * to}, dates as yyyy-MM-dd.
 */
public class OnlineTravelActivity1 extends AppCompatActivity implements TravelOrderRecyclerAdapter.RegisterListener {

    /**
     * Filled once by displayCountry and handed to FilterAdapter.
     */
    private ArrayList<AddressModel> countries = new ArrayList<>();
    /**
     * The chosen country; null until one is picked from the list.
     */
    private AddressModel country = null;
    AutoCompleteTextView spcountry;
    ImageView imgedit;
    TextView txtfrom, txtto;
    TravelOrderRecyclerBeforeAdapter recyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_travel);
        setTitle("Гадаадад зорчигчдын даатгал");
        // A new order starts with no travellers; the list is kept while the later step is open.
        if (savedInstanceState == null) {
            TravelOrderRecyclerBeforeAdapter.oList.clear();
        }
        // Runs before the adapter is built, so the list is already full when the adapter receives
        // it.
        displayCountry();

        spcountry = findViewById(R.id.countryfilter);
        imgedit = findViewById(R.id.imgedit);
        spcountry.setAdapter(new FilterAdapter(getApplicationContext(), R.layout.spinner_rows, countries));
        spcountry.setThreshold(0);
        spcountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the adapter because position counts within the filtered
                // results, not within countries.
                AddressModel picked = (AddressModel) parent.getItemAtPosition(position);
                // Level "bl" marks a country that cannot be insured.
                if (picked.getLevel().equalsIgnoreCase("bl")) {
                    Globals.showMessage(OnlineTravelActivity1.this, "Энэ улсруу аялахад даатгал хийх боломжгүй байна.");
                    // country keeps its earlier value, which is null here because the box is
                    // disabled once a country is chosen, so next() refuses.
                    spcountry.setText("");
                } else {
                    country = picked;
                    // Disabled so the text cannot drift away from the chosen country; only imgedit
                    // enables it again.
                    spcountry.setEnabled(false);
                    imgedit.setVisibility(View.VISIBLE);
                }
            }
        });
        imgedit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears both the choice and the text, so next() rejects until a new country is
                // picked.
                country = null;
                spcountry.setText("");
                spcountry.setEnabled(true);
                imgedit.setVisibility(View.GONE);
            }
        });

        txtfrom = findViewById(R.id.txtfrom);
        txtto = findViewById(R.id.txtto);
        txtfrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickDate(txtfrom);
            }
        });
        txtto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickDate(txtto);
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerAdapter = new TravelOrderRecyclerBeforeAdapter(this);
        recyclerAdapter.registerForListener(this);
        recyclerView.setAdapter(recyclerAdapter);

        Button btnadd = findViewById(R.id.btnadd);
        btnadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTraveler();
            }
        });
        Button btnnext = findViewById(R.id.btnnext);
        btnnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });
    }

    private void next() {
        // Both are checked, since country and the box text are cleared together only through
        // imgedit.
        if (country == null || spcountry.getText().toString().isEmpty()) {
            Toast.makeText(this, "Зорчих улсаа жагсаалтаас сонгоно уу.", Toast.LENGTH_LONG).show();
            return;
        }
        String from = txtfrom.getText().toString();
        String to = txtto.getText().toString();
        // Only the presence of both dates is checked here.
        if (from.isEmpty() || to.isEmpty()) {
            Toast.makeText(this, "Зорчих хугацаагаа сонгоно уу.", Toast.LENGTH_LONG).show();
            return;
        }
        // At least one traveller must be present.
        if (TravelOrderRecyclerBeforeAdapter.oList.size() == 0) {
            Toast.makeText(this, "Даатгуулагчдын мэдээллээ нэмнэ үү.", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Sequences are given here, so they run 1, 2, 3... after any removal; the fees
            // returned are matched back to the travellers by them.
            for (int i = 0; i < TravelOrderRecyclerBeforeAdapter.oList.size(); i++) {
                TravelOrderModel md = TravelOrderRecyclerBeforeAdapter.oList.get(i);
                // The country key is stored on each model as well as being sent in the intent.
                md.setCountry(country.getKey());
                md.getJobject().put("sequence", i + 1);
                md.getJobject().put("from", from);
                md.getJobject().put("to", to);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, FragmentOrderTravel.class);
        // Only the country goes in the intent; the travellers stay in the static oList.
        intent.putExtra("ckey", country.getKey());
        intent.putExtra("cname", country.getName());
        startActivity(intent);
    }

    private void pickDate(final TextView target) {
        // The picker always opens on today's date, not on the date already shown.
        Calendar c = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months start at 0, hence +1. Example: 5 March gives month 2, written
                // as "-03-05". Locale.US keeps the digits in ASCII.
                target.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Dialog for one traveller: surname, given name and register number (two letters and 8
     * digits).
     */
    private void addTraveler() {
        // A local final dialog, so each dialog's buttons close that dialog only.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.traveler_add);
        final EditText etsurname = dialog.findViewById(R.id.etfname);
        final EditText etname = dialog.findViewById(R.id.etname);
        final EditText etregister = dialog.findViewById(R.id.etregister);
        final Spinner spfirst = dialog.findViewById(R.id.spfirst);
        final Spinner spsecond = dialog.findViewById(R.id.spsecond);
        RGSpinnerAdap arads = new RGSpinnerAdap(this, R.layout.spinner_rows, Globals.chars);
        spfirst.setAdapter(arads);
        spsecond.setAdapter(arads);
        dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btnsend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three checks run before returning, so every bad field shows its own error at
                // once.
                boolean valid = Valids.validrdnumber(etregister);
                if (etsurname.getText().toString().trim().isEmpty()) {
                    etsurname.setError("Овгоо оруулна уу.");
                    valid = false;
                }
                if (etname.getText().toString().trim().isEmpty()) {
                    etname.setError("Нэрээ оруулна уу.");
                    valid = false;
                }
                if (!valid)
                    return;
                JSONObject traveler = new JSONObject();
                try {
                    traveler.put("last_name", etsurname.getText().toString().trim());
                    traveler.put("name", etname.getText().toString().trim());
                    // The register number is the two spinner letters followed by the typed digits.
                    traveler.put("register_no", spfirst.getSelectedItem().toString() + spsecond.getSelectedItem().toString()
                            + etregister.getText().toString().trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only the JSON is set; the other model fields start null, and the country is
                // added in next().
                recyclerAdapter.addData(new TravelOrderModel(null, null, traveler, null, null, null, null, null));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * A tap on a traveller offers to remove them.
     */
    @Override
    public void ondelete(final int position) {
        // The position captured at the tap is the one removeData receives if the user confirms.
        new AlertDialog.Builder(this)
                .setMessage("Даатгуулагчийг хасах уу?")
                .setPositiveButton("Тийм", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        recyclerAdapter.removeData(position);
                    }
                })
                .setNegativeButton("Үгүй", null)
                .show();
    }

    /**
     * Reads the countries that RParams stored in the local country table.
     */
    private void displayCountry() {
        // Opened for this read only and closed once the rows are copied.
        SQLiteDatabase dataBase = new DbHelper(this).getReadableDatabase();
        // Columns are looked up by name, so their order in the table does not matter.
        Cursor cursor = dataBase.rawQuery("SELECT * FROM country", null);
        while (cursor.moveToNext()) {
            countries.add(new AddressModel(cursor.getString(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("zipcode")), cursor.getString(cursor.getColumnIndex("level")),
                    cursor.getString(cursor.getColumnIndex("key"))));
        }
        // Closed only after every row has been copied into countries.
        cursor.close();
        dataBase.close();
    }
}
