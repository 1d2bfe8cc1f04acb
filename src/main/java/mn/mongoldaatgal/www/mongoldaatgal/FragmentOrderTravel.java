/*
 * Drives a travel-insurance order screen in two server steps. The traveler list is held in the
 * static TravelOrderRecyclerAdapter.oList, which onCreate points at the list
 * TravelOrderRecyclerBeforeAdapter already holds. The calculate button posts purpose, country and
 * every traveler's JSON to the "iti_calculate" SOAP call, and the Calculate task writes each
 * returned fee back onto the matching traveler model. A successful calculation is the only path
 * that enables the payment button, whose confirmation runs CreateNehemjleh to fetch payment deep
 * links into banks before a bank-picker dialog opens them. Both tasks share the progress field and
 * report status 1 for success, 3 for unparseable data and 0 for a failed or empty reply.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

import mn.mongoldaatgal.www.mongoldaatgal.adapters.BankModel;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.BanksSpinnerAdapter;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.FilterAdapter;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.SampleDivider;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.TravelOrderModel;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.TravelOrderRecyclerAdapter;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.TravelOrderRecyclerBeforeAdapter;
import mn.mongoldaatgal.www.mongoldaatgal.service.SoapService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class FragmentOrderTravel extends AppCompatActivity {

    Calendar myCalendar = Calendar.getInstance();
    FilterAdapter adapter;
    TravelOrderRecyclerAdapter recyclerAdapter;
    private ProgressDialog progress;
    public GlobalManager session;
    RecyclerView recyclerView;
    TextView etzorilgo,txttotal;
    LinearLayout totalline;
    TextView spcountry;
    Button btnset;
    /**
     * One-element holder for the country key taken from the launching intent's "ckey" extra; the
     * calculate handler reads slot 0 as the "country" field of the request.
     */
    final String[] countrykey = {""};
    AppCompatSeekBar stepIndicator;
    ArrayList<BankModel> banks = new ArrayList<BankModel>();
    /**
     * Date parts are captured once, when the activity object is built; Month comes from
     * Calendar.MONTH and so is zero-based (January is 0).
     */
    int Year = myCalendar.get(myCalendar.YEAR);
    int Month = myCalendar.get(myCalendar.MONTH);
    int Day = myCalendar.get(myCalendar.DAY_OF_MONTH);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_order_travel);
        session = new GlobalManager(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.parseColor("#0959a7"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Гадаадад зорчигчдын даатгал");

        stepIndicator = findViewById(R.id.step_indicator);
        // The step indicator is display-only: any drag is reverted on release
        stepIndicator.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress value saved when a touch starts, so that onStopTrackingTouch can restore
            // it.
            int fposition = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                fposition = stepIndicator.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                stepIndicator.setProgress(fposition);
            }
        });
        // Both static fields now refer to one list object, so travelers added through the earlier
        // adapter are the ones this screen sends, and changes made here are seen there too.
        TravelOrderRecyclerAdapter.oList = TravelOrderRecyclerBeforeAdapter.oList;
        // The launching intent must carry both "ckey" and "cname" extras, since each value is
        // converted with toString without a null check.
        countrykey[0] = getIntent().getExtras().get("ckey").toString();
        String country_name = getIntent().getExtras().get("cname").toString();
        etzorilgo = findViewById(R.id.etzorilgo);
        txttotal = findViewById(R.id.txttotal);
        totalline = findViewById(R.id.totalline);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        SampleDivider divider = new SampleDivider(this);
        recyclerView.addItemDecoration(divider);
        recyclerAdapter = new TravelOrderRecyclerAdapter(this,totalline);
        recyclerView.setAdapter(recyclerAdapter);

        spcountry = findViewById(R.id.countryfilter);
        spcountry.setText(country_name);
        Button btncal = findViewById(R.id.btncalculate);
        btnset = findViewById(R.id.btnpayment);
        // The payment button starts disabled and dimmed to 0.8 alpha; only a successful Calculate
        // result enables it and restores full opacity.
        btnset.setEnabled(false);
        btnset.setAlpha(0.8f);
        btnset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty traveler list the click does nothing, so no invoice can be
                // requested without travelers.
                if(TravelOrderRecyclerAdapter.oList.size()>0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FragmentOrderTravel.this);
                    builder.setMessage("Та мэдээллүүдээ үнэн зөв бөглөсөн үү?")
                            .setCancelable(false)
                            .setPositiveButton("Тийм", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The invoice task starts only when the network check passes;
                                    // otherwise the confirmation just closes with no message.
                                    if (Globals.isNetworkAvailable(FragmentOrderTravel.this)) {
                                        new CreateNehemjleh(FragmentOrderTravel.this).execute();
                                    }
                                }
                            })
                            .setNegativeButton("Үгүй", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        btncal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the request body as {"purpose": text, "country": key, "traveler": [...]},
                // with one JSON object per traveler in list order, e.g. two travelers give a
                // two-element "traveler" array.
                JSONObject orderobj = new JSONObject();
                JSONArray  oarray = new JSONArray();
                try {
                    orderobj.put("purpose", etzorilgo.getText().toString());
                    orderobj.put("country", countrykey[0]);
                    for (int count=0; count < TravelOrderRecyclerAdapter.oList.size(); count++)
                    {
                        oarray.put(TravelOrderRecyclerAdapter.oList.get(count).getJobject());
                    }
                    orderobj.put("traveler", oarray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The network check comes first: offline shows the global dialog even if the list
                // is empty, and online with no travelers shows a toast and closes this screen.
                if (Globals.isNetworkAvailable(FragmentOrderTravel.this)) {
                    if (TravelOrderRecyclerAdapter.oList.size()>0)
                    {
                        new Calculate(FragmentOrderTravel.this,orderobj).execute();
                    }
                    else
                    {
                        Toast.makeText(FragmentOrderTravel.this,"Даатгуулагчдын мэдээллээ нэмнэ үү.",Toast.LENGTH_LONG).show();
                        FragmentOrderTravel.this.finish();
                    }
                } else {
                    Globals.showDialog(FragmentOrderTravel.this);
                }
            }
        });
    }

    /**
     * Requests a payment invoice and, on success, rebuilds banks from the reply's deep-link array
     * for nehemjlehresultDialog to show.
     */
    class CreateNehemjleh extends AsyncTask<Integer, Integer, Integer> {

        String Succeed = null;
        String Desc = null;
        String Code = null;
        String Url = null;
        AppCompatActivity act;
        CreateNehemjleh(AppCompatActivity act) {
            this.act = act;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the shared progress field, which the Calculate task also uses;
            // onPostExecute dismisses whichever dialog the field holds at that time.
            progress = ProgressDialog.show(act, "", act.getResources().getString(R.string.loading));
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            SoapService ss = new SoapService();
            int status = 0;
            String s_id = "1";
            // Sends the "itiinvioce" operation with the fixed id "1" and an empty payload; the
            // invoice contents are not built on this side.
            SoapObject result = ss.soapRequest("itiinvioce", s_id, "");
            if (result != null) {
                Succeed = result.getProperty("Succeed").toString();
                // Succeed is compared as the string "true"; any other value is treated as a
                // service error and its Desc and Code are read instead.
                if (Succeed.equals("true")) {
                    String jsondata = result.getProperty("Data").toString();
                    Log.e("jsondataaaacreate", jsondata + "");
                    try {

                        JSONObject jobj = new JSONObject(jsondata);
                        Url = jobj.getString("qPay_url").toString();
                        JSONArray bankarray = jobj.getJSONArray("qPay_deeplink");
                        // Clearing first keeps repeated invoice requests from stacking old links,
                        // and index 0 becomes a placeholder whose link "check" the picker treats
                        // as no bank chosen.
                        banks.clear();
                        banks.add(0,new BankModel("check", "check"));
                        // Each deep link becomes a BankModel after the placeholder, except one
                        // bank whose name equals the literal compared below; e.g. a reply with
                        // links A and B yields [check, A, B].
                        for (int l = 0; l < bankarray.length(); l++) {
                            JSONObject itemobj = (JSONObject) bankarray.get(l);
                            String Name = itemobj.getString("name").toString();
                            String Link = itemobj.getString("link").toString();
                            if (!Name.equals("Golomt bank")) {
                                banks.add(new BankModel(Name, Link));
                            }
                        }
                        status = 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Status 3 marks a reply that arrived but whose Data could not be parsed
                        // as expected.
                        status = 3;
                    }
                } else {
                    Desc = result.getProperty("Desc").toString();
                    Code = result.getProperty("Code").toString();
                    status = 0;
                }
            } else {

                // A null SOAP result leaves Desc and Code null, which onPostExecute turns into the
                // generic no-reply toast.
                status = 0;

            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer aLong) {
            super.onPostExecute(aLong);
            if (progress != null) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
            // Status 1 opens the bank picker, 3 shows a parse-error toast, and 0 falls through to
            // the server-error handling below.
            if (aLong == 1) {
                nehemjlehresultDialog();
            } else if (aLong == 3) {
                Toast.makeText(FragmentOrderTravel.this,"json exception",Toast.LENGTH_LONG).show();

            } else {
                // Code "1004" is handled as a session problem: after the user taps OK the session
                // held by DrawerFragment is logged out and the login screen starts with "lasttag"
                // set to "notcall".
                if ("1004".equals(Code)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(act);
                    builder.setMessage(Desc).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DrawerFragment.session.logoutUser();
                            Intent intent1 = new Intent(getApplicationContext(), FragmentLogin.class);
                            intent1.putExtra("lasttag", "notcall");
                            startActivity(intent1);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // Desc is set only when the server answered with Succeed other than "true"; a
                    // null Desc means no usable reply came back.
                    if (Desc != null) {
                        Globals.showMessage(act, Desc);
                    } else {
                        Toast.makeText(act, "Хүсэлтийн хариу ирсэнгүй.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Sends the built order JSON for pricing, stores the total, currency and date, and copies each
     * traveler's fee details onto the matching model in oList.
     */
    class Calculate extends AsyncTask<Integer, Integer, Integer> {

        String Succeed = null;
        String Desc = null;
        String Code = null;
        String cur;
        String total_amount;
        String date;
        JSONObject jobj;
        AppCompatActivity act;
        Calculate(AppCompatActivity act,JSONObject jobj) {
            this.act = act;
            this.jobj = jobj;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = ProgressDialog.show(act, "", act.getResources().getString(R.string.loading));
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            SoapService ss = new SoapService();
            int status = 0;
            String s_id = "1";
            // The order object given to the constructor is serialized here as the request payload
            // for "iti_calculate".
            SoapObject result = ss.soapRequest("iti_calculate", s_id, jobj.toString());
            if (result != null) {
                Succeed = result.getProperty("Succeed").toString();
                if (Succeed.equals("true")) {
                    String jsondata = result.getProperty("Data").toString();
                    Log.e("jsondataaaaa", jsondata + "");
                    try {

                        // This local jobj holds the parsed reply and shadows the request field of
                        // the same name for the rest of the block.
                        JSONObject jobj = new JSONObject(jsondata);
                        date = jobj.getString("date").toString();
                        total_amount = jobj.getString("total_amount").toString();
                        cur = jobj.getString("cur").toString();
                        // total_amount and cur are kept in fields because onPostExecute joins them
                        // for the result dialog and the total line.
                        String amount_mnt = jobj.getString("amount_mnt").toString();
                        JSONArray travelerfee = jobj.getJSONArray("traveler_fee");
                        if(travelerfee!=null)
                        {
                            for (int l=0;l<travelerfee.length();l++)
                            {
                                JSONObject feeobj = (JSONObject) travelerfee.get(l);
                                //sequence,amount, cur,discount,final_amount,add_days, to_new,effective_period
                                String sequence = feeobj.getString("sequence");
                                String amount = feeobj.getString("amount");
                                String acur = feeobj.getString("cur");
                                String discount = feeobj.getString("discount");
                                String final_amount = feeobj.getString("final_amount");
                                String add_days = feeobj.getString("add_days");
                                String to_new = feeobj.getString("to_new");
                                String effective_period = feeobj.getString("effective_period");
                                // Each fee entry is matched to travelers by comparing its
                                // "sequence" string, parsed as an int, with the traveler JSON's
                                // integer "sequence"; e.g. a fee with sequence "2" updates only
                                // the traveler whose object holds sequence 2.
                                if(TravelOrderRecyclerAdapter.oList.size()>0) {
                                    for (int w = 0; w < TravelOrderRecyclerAdapter.oList.size(); w++) {
                                        TravelOrderModel md = TravelOrderRecyclerAdapter.oList.get(w);
                                        JSONObject xobj = md.getJobject();
                                        int intseq = xobj.getInt("sequence");
                                        String from = xobj.getString("from");
                                        if(intseq == Integer.parseInt(sequence))
                                        {
                                            // The models are changed on the background thread; the
                                            // list is redrawn afterwards in onPostExecute through
                                            // notifyDataSetChanged.
                                            md.setHuwi(discount);
                                            // The displayed fee combines the amount and its
                                            // currency with a space, e.g. amount "50" and cur
                                            // "USD" give "50 USD", while the final amount is
                                            // stored without a currency.
                                            md.setHuraamj(amount+" "+acur);
                                            md.setHonog(effective_period);
                                            md.setToloh(final_amount);
                                            md.setTo_new(to_new);
                                        }
                                    }
                                }
                            }
                        }
                        // Status 1 is set only after every fee entry has been applied; a
                        // JSONException partway through leaves earlier travelers updated and
                        // returns 3.
                        status = 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        status = 3;
                    }
                } else {
                    Desc = result.getProperty("Desc").toString();
                    Code = result.getProperty("Code").toString();
                    status = 0;
                }
            } else {
                status = 0;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer aLong) {
            super.onPostExecute(aLong);
            if (progress != null) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
            // On success the total appears twice, in the modal result dialog and in the
            // now-visible total line, and the list refresh shows the per-traveler fees just
            // written.
            if (aLong == 1) {
                calresultDialog(total_amount+" "+cur);
                txttotal.setText("Даатгалын нийт хураамж "+total_amount+" "+cur);
                totalline.setVisibility(View.VISIBLE);
                if(recyclerAdapter!=null)
                    recyclerAdapter.notifyDataSetChanged();
                if(btnset!=null)
                {
                    // This is the only place the payment button is enabled, so payment depends on
                    // at least one successful calculation in this activity's lifetime.
                    btnset.setEnabled(true);
                    btnset.setAlpha(1f);
                }
            } else if (aLong == 3) {
                Toast.makeText(FragmentOrderTravel.this,"json exception",Toast.LENGTH_LONG).show();

            } else {
                // Error handling matches CreateNehemjleh: code "1004" logs out and opens the login
                // screen, and other failures show Desc or a generic toast.
                if ("1004".equals(Code)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(act);
                    builder.setMessage(Desc).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DrawerFragment.session.logoutUser();
                            Intent intent1 = new Intent(getApplicationContext(), FragmentLogin.class);
                            intent1.putExtra("lasttag", "notcall");
                            startActivity(intent1);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    if (Desc != null) {
                        Globals.showMessage(act, Desc);
                    } else {
                        Toast.makeText(act, "Хүсэлтийн хариу ирсэнгүй.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    /**
     * Shows the calculated total, already joined with its currency, in the orderresult layout's
     * EditText; the OK button only closes the dialog.
     */
    private void calresultDialog(String total) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.orderresult, null);
        builder.setView(dialogView);
        builder.setTitle("");
        builder.setIcon(null);
        EditText ettotal = dialogView.findViewById(R.id.ettotal);
        ettotal.setText(total);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Builds the bank-picker dialog over the banks list filled by CreateNehemjleh, so it must run
     * only after that task succeeds.
     */
    private void nehemjlehresultDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.nehemjlehresult);
        dialog.setCancelable(true);
        AppCompatSpinner spbanks = dialog.findViewById(R.id.spbanks);
        Button btncancel = dialog.findViewById(R.id.btncancel);
        Button btnpayment = dialog.findViewById(R.id.btnpay);
        // Pay starts disabled because the spinner's first entry is the "check" placeholder, which
        // stands for no bank selected.
        btnpayment.setEnabled(false);
        spbanks.setAdapter(new BanksSpinnerAdapter(FragmentOrderTravel.this,banks));
        // Slot 0 holds the selected bank's link and slot 1 its name; the array lets the listeners
        // below share and update both values.
        final String url[]= {"check","name"};
        spbanks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing the placeholder at index 0 puts "check" back in slot 0 and disables
                // Pay, and any other index enables it with that bank's link.
                url[0] = banks.get(i).getLink();
                url[1] = banks.get(i).getName();
                if (dialog != null)
                {
                    if(url[0].equals("check"))
                    {
                        btnpayment.setEnabled(false);
                    }
                    else
                    {
                        btnpayment.setEnabled(true);
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        btnpayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This second check covers the click path as well, so the placeholder link is
                // never passed to Uri.parse.
                if (!url[0].equals("check")) {
                    // startActivity throws when no installed app can open the deep link, and the
                    // catch turns that into a toast naming the chosen bank.
                    try {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url[0]));
                        startActivity(myIntent);
                    } catch (Exception ex) {
                        Toast.makeText(FragmentOrderTravel.this, "Таны сонгосон "+url[1]+" аппликейшн олдсонгүй playstore-с татна уу.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(FragmentOrderTravel.this, "Та төлбөр хийх хэрэгслээ сонгоно уу.", Toast.LENGTH_LONG).show();
                }
            }
        });
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only closes the dialog; the invoice already created and the banks list
                // stay as they are.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is handled as a back press, because onCreate enabled the
        // home-as-up button; other items go to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return(super.onOptionsItemSelected(item));
    }
}
