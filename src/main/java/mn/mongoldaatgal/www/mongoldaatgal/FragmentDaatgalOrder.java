/*
 * Provides a screen where a signed-in user orders an insurance product and submits the order to a
 * SOAP service. The product spinner's adapter wraps the static productlist, and onhariu refreshes
 * it when a "product" notification arrives. The name, phone and email fields are pre-filled from
 * the GlobalManager session, and the seek bar sets a valuation held in svalue. The send button
 * checks the selected product, runs validate, then starts OrderInsurance. That task shows a
 * progress dialog, posts a JSON body as an "insuranceorder" request on a background thread, and
 * shows the service's Desc text or a toast.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import mn.mongoldaatgal.www.mongoldaatgal.ParamsRequest.RParams;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.AddressModel;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.ProductSpinnerAdap;
import mn.mongoldaatgal.www.mongoldaatgal.service.SoapService;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class FragmentDaatgalOrder  extends AppCompatActivity implements RParams.ParamListener {
    /**
     * The spinner adapter wraps this same list object, so it must be filled and changed in place;
     * onhariu then only has to call notifyDataSetChanged.
     */
    public static ArrayList<AddressModel> productlist = new ArrayList<>();
    private ProgressDialog progress;
    public GlobalManager session;
    EditText etitemtype,etriskcover;
    private ProductSpinnerAdap adapter;
    AppCompatSpinner sp;
    /**
     * Holds the current valuation, which is rewritten on every seek-bar move and read when the
     * order is sent.
     */
    int svalue = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_order);

        session = new GlobalManager(FragmentDaatgalOrder.this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.parseColor("#0959a7"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Даатгал захиалах");

        adapter = new ProductSpinnerAdap(this, R.layout.spinner_rows, productlist, 1);

        etitemtype = (EditText) findViewById(R.id.etitemtype);
        etriskcover = (EditText) findViewById(R.id.etriskcover);

        sp = findViewById(R.id.spproducts);

        etitemtype.setVisibility(View.GONE);
        etriskcover.setVisibility(View.GONE);
        sp.setAdapter(adapter);
        // The zipcode of the selected model is used as a marker: "more" shows the item-type and
        // risk-cover fields, and any other value hides them.
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AddressModel prod = (AddressModel)sp.getSelectedItem();
                if(prod.getZipcode().equals("more")){
                    etitemtype.setVisibility(View.VISIBLE);
                    etriskcover.setVisibility(View.VISIBLE);
                }
                else{
                    etitemtype.setVisibility(View.GONE);
                    etriskcover.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        final EditText etname = (EditText) findViewById(R.id.etname);
        final EditText etphone = (EditText) findViewById(R.id.etphone);
        final EditText etemail = (EditText) findViewById(R.id.etemail);
        Button btnsend = (Button) findViewById(R.id.btnsend);

        HashMap<String, String> user = session.getUserDetails();
        String username = user.get("name");
        String userphone = user.get("phone");
        String useremail = user.get("email");

        etname.setText(username);
        etphone.setText(userphone);
        etemail.setText(useremail);

        final AppCompatSeekBar skrate = (AppCompatSeekBar) findViewById(R.id.skrate);
        final TextView skvalue = (TextView) findViewById(R.id.txtseekvalue);
        int sradius = skrate.getProgress();
        // Each seek-bar step is worth 3,000,000, so progress 4 gives 12,000,000, shown as
        // "12,000,000" by the "#,###" format; the int product stays in range only up to progress
        // 715.
        svalue = sradius * 3000000;
        NumberFormat formatter = new DecimalFormat("#,###");
        String value = formatter.format(svalue);
        skvalue.setText("Үнэлгээ: " + value + " ₮");

        skrate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int sradius = (skrate.getProgress());
                // This repeats the initial calculation so the label and svalue stay in step with
                // the bar.
                svalue = sradius * 3000000;
                String value = formatter.format(svalue);
                skvalue.setText("Үнэлгээ: " + value + " ₮");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        btnsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddressModel addr = (AddressModel)sp.getSelectedItem();
                // If the selected item has a null zipcode, the tap does nothing and shows no
                // message.
                if(null != addr.getZipcode()) {
                    // A "label" zipcode marks a placeholder entry rather than a product, so the
                    // user is only asked to choose one.
                    if (!addr.getZipcode().equals("label")) {
                        String key = "";
                        String itemtypes = "";
                        String riskcover = "";
                        boolean more = false;
                        riskcover = etriskcover.getText().toString().trim();
                        itemtypes = etitemtype.getText().toString().trim();

                        // A "more" product sends the typed item type and risk cover with an empty
                        // product key. Any other product sends its key and blanks both extra
                        // fields, even when they still hold text.
                        if (addr.getZipcode().equals("more")) {
                            more = true;
                        } else {
                            key = addr.getKey();
                            riskcover = "";
                            itemtypes = "";
                        }

                        // The extra fields are validated only when more is true, matching the
                        // fields that are visible.
                        if (!validate(etname, etemail, etphone,etriskcover,etitemtype, more)) {
                            return;
                        } else {
                            // The constructor takes phone before email, and risk before item type,
                            // so arguments must follow that order.
                            new OrderInsurance(addr.getName().trim(), key, addr.getLevel(), addr.getZipcode(), FragmentDaatgalOrder.this, etname.getText().toString().trim(), etphone.getText().toString().trim(), etemail.getText().toString().trim(), String.valueOf(svalue),riskcover,itemtypes).execute();
                        }
                    } else {
                        Toast.makeText(FragmentDaatgalOrder.this, "Бүтээгдхүүнээ сонгоно уу!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Callback from RParams.ParamListener; only the "product" channel concerns this screen, and
     * all other values are ignored.
     */
    @Override
    public void onhariu(String zorchil) {
        if (zorchil.equals("product")) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Every field is checked rather than stopping at the first failure, so all errors show at
     * once, and fields that pass have their old error cleared.
     */
    public boolean validate(EditText etname, EditText etemail, EditText etphone,EditText etrisk, EditText etitem, boolean more) {
        boolean valid = true;

        String name = etname.getText().toString().trim();
        String email = etemail.getText().toString().trim();
        String phone = etphone.getText().toString().trim();
        String risk = etrisk.getText().toString().trim();
        String item = etitem.getText().toString().trim();

        if (name.isEmpty()) {
            etname.setError("Нэрээ оруулна уу.");
            valid = false;
        } else {
            etname.setError(null);
        }
        if (email.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etemail.setError("И-мэйл хаягаа оруулна уу.");
            valid = false;
        } else {
            etemail.setError(null);
        }
        if (phone.isEmpty()) {
            etphone.setError("Утасны дугаараа оруулна уу.");
            valid = false;
        } else {
            etphone.setError(null);
        }
        if(more){
            if (risk.isEmpty()) {
                etrisk.setError("энэ талбарыг бөглөнө үү.");
                valid = false;
            } else {
                etrisk.setError(null);
            }
            if (item.isEmpty()) {
                etitem.setError("энэ талбарыг бөглөнө үү.");
                valid = false;
            } else {
                etitem.setError(null);
            }
        }
        return valid;
    }

    /**
     * Runs the order request off the UI thread. It keeps the form values it was built with and
     * writes Succeed and Desc in doInBackground for onPostExecute to read.
     */
    class OrderInsurance extends AsyncTask<Integer, Integer, Integer> {
        String pname, key, level, zipcode, name, email, phone, seek, itemtype, risk;
        AppCompatActivity act;
        String Succeed = null;
        String Desc = null;

        OrderInsurance(String pname, String key, String level, String zipcode, AppCompatActivity act, String name, String phone, String email, String seek,String risk,String itemtype) {
            this.pname = pname;
            this.key = key;
            this.level = level;
            this.zipcode = zipcode;
            this.act = act;
            this.name = name;
            this.phone = phone;
            this.email = email;
            this.seek = seek;
            this.risk = risk;
            this.itemtype = itemtype;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is stored in the activity's progress field, which onPostExecute
            // dismisses.
            progress = ProgressDialog.show(act, "", act.getResources().getString(R.string.loading));
        }

        @Override
        protected Integer doInBackground(Integer... integers) {

            SoapObject SoapDateTime = null;
            int result = 0;

            // The product, valuation and contact values are packed into a single JSON string,
            // which is the third argument of the SOAP request.
            JSONObject postdata = new JSONObject();
            try {
                postdata.put("product_no", key);
                postdata.put("item_type", itemtype);
                postdata.put("valuation", seek);
                postdata.put("risk_cover", risk);
                postdata.put("phone", phone);
                postdata.put("email", email);
                postdata.put("name", name);

                Log.e("sendjsonformat", postdata.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SoapService ss = new SoapService();
            // If the service gives no response (null), result stays 0 and Desc stays null, which
            // leads to the "no reply" toast.
            SoapDateTime = ss.soapRequest("insuranceorder", "1", postdata.toString());

            if(SoapDateTime != null) {
                try {
                    Log.e("Response General info: ", "> " + SoapDateTime.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Succeed is assigned and compared in one step; only the exact string "true"
                // counts as success. Desc is read in both branches, so the service's message is
                // shown whether or not the order succeeded.
                if ((Succeed = SoapDateTime.getProperty("Succeed").toString()).equals("true")) {
                    Desc = SoapDateTime.getProperty("Desc").toString();

                    result = 1;
                } else {
                    Desc = SoapDateTime.getProperty("Desc").toString();
                }
            }

            // 1 means the service reported success and 0 means anything else.
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // The dialog is dismissed before any message is shown.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            // On success with a null Desc nothing is shown. On failure, the toast appears only
            // when no Desc came back.
            if (result == 1) {
                if (Desc != null) {
                    Globals.showMessage(act, "" + Desc);
                }
            } else {
                if (Desc != null) {
                    Globals.showMessage(act, "" + Desc);
                } else {
                    Toast.makeText(act, "Хүсэлтийн хариу ирсэнгүй.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
