/*
 * Final screen of an online purchase step (layout avto_step4): it shows the main driver, any extra
 * drivers and vehicle text passed in the launching intent, asks the SOAP service for the yearly
 * premium, then requests an invoice and lets the user pick a payment app. Calculate runs SendData,
 * whose success enables the payment button. After a confirmation, the payment button runs
 * CreateNehemjleh, which fills the shared banks list and then opens nehemjlehresultDialog over it.
 * Both tasks share the progress field for their loading dialog and report failure through the
 * service's Desc text or a fallback toast.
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
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import mn.mongoldaatgal.www.mongoldaatgal.adapters.BankModel;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.BanksSpinnerAdapter;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.DriverModel;
import mn.mongoldaatgal.www.mongoldaatgal.service.SoapService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class OnlineDriverActivity extends AppCompatActivity {
    /**
     * Seek bar used only as a step indicator; its listener below puts it back at the progress it
     * had before any drag.
     */
    AppCompatSeekBar stepIndicator;
    Button btncal, btnpayment;
    LinearLayout linevehicle, linesubdrivers;
    /**
     * Payment options for the invoice dialog: CreateNehemjleh rebuilds it on its background
     * thread, and the spinner adapter in nehemjlehresultDialog reads it, so the dialog is built
     * only after that task finishes.
     */
    ArrayList<BankModel> banks = new ArrayList<>();
    /**
     * Loading dialog shown by whichever task ran onPreExecute last and dismissed in that task's
     * onPostExecute.
     */
    private ProgressDialog progress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avto_step4);
        stepIndicator = findViewById(R.id.step_indicator);
        // Step indicator is display-only: any drag is reverted
        stepIndicator.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress captured when a touch starts, so onStopTrackingTouch can restore it.
            int fposition = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                fposition = stepIndicator.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                stepIndicator.setProgress(fposition);
            }
        });
        linevehicle = findViewById(R.id.linevehicle);
        linesubdrivers = findViewById(R.id.linesubdrivers);
        TextView txtvownerdriver = findViewById(R.id.txtvndsenjolooch);
        TextView txtsubdrivers = findViewById(R.id.txttuslahjolooch);
        TextView txtvehicle = findViewById(R.id.txtvehicle);
        btncal = findViewById(R.id.btncalculate);
        btnpayment = findViewById(R.id.btnpayment);
        // Stays disabled until SendData reports a successful calculation, so no invoice can be
        // requested before a premium has been shown.
        btnpayment.setEnabled(false);
        // All six extras must be present: get(...).toString() throws on a missing key, and the
        // cast assumes moredrivers was stored as an ArrayList of DriverModel.
        final ArrayList<DriverModel> _moredrivers = (ArrayList<DriverModel>) getIntent().getExtras().getSerializable("moredrivers");
        final String _mfname = getIntent().getExtras().get("mfname").toString();
        final String _mlname = getIntent().getExtras().get("mlname").toString();
        final String _mregisternumber = getIntent().getExtras().get("mrn").toString();
        final String _vehicledata = getIntent().getExtras().get("vehdata").toString();
        final boolean limited = getIntent().getExtras().getBoolean("limited");
        txtvownerdriver.setText("Овог: " + _mfname + "\nНэр: " + _mlname + "\nРегистр: " + _mregisternumber);
        // Builds a numbered list, e.g. two extra drivers give entries "1. " and "2. ", each with a
        // getFname line and an indented getLname line; with none, the whole section is hidden.
        if (_moredrivers.size() > 0) {
            String driversinfo = "";
            for (int i = 0; i < _moredrivers.size(); i++) {
                driversinfo = driversinfo + (i + 1) + ". " + "Овог: " + _moredrivers.get(i).getFname() + "\n" +
                        "     Нэр: " + _moredrivers.get(i).getLname() + "\n";
            }
            txtsubdrivers.setText(driversinfo);
        } else {
            linesubdrivers.setVisibility(View.GONE);
        }
        // An empty vehicle string hides the vehicle section instead of showing a blank area.
        if (!_vehicledata.equals("")) {
            txtvehicle.setText(_vehicledata);
        } else {
            linevehicle.setVisibility(View.GONE);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.parseColor("#0959a7"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("  Жолоочийн хариуцлагын даатгал");
        btncal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task is created on every click because an AsyncTask instance can run only
                // once; limited comes from the intent and sets the flag sent to the service.
                new SendData("dcli_calculate", limited, OnlineDriverActivity.this).execute();
            }
        });
        btnpayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OnlineDriverActivity.this);
                builder.setMessage("Та мэдээллүүдэн үнэн зөв бөглөсөн үү?").setCancelable(false)
                        .setPositiveButton("Тийм", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The invoice task starts only when Globals.isNetworkAvailable
                                // returns true; otherwise this handler starts nothing.
                                if (Globals.isNetworkAvailable(OnlineDriverActivity.this)) {
                                    new CreateNehemjleh(OnlineDriverActivity.this).execute();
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
        });
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Broadcasts an intent with action mn.mongoldaatgal.filter.EVENTS carrying one extra keyed by
     * cmd with value data, for any receiver registered for that action.
     */
    public void send_cmd(String cmd, String data) {
        Intent i = new Intent();
        i.setAction("mn.mongoldaatgal.filter.EVENTS");
        i.putExtra(cmd, data);
        sendBroadcast(i);
    }

    /**
     * Shows result in a non-cancelable dialog that closes only through OK.
     */
    private void showresult(String result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(OnlineDriverActivity.this);
        builder.setMessage(result).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void nehemjlehresultDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.nehemjlehresult);
        dialog.setCancelable(true);
        AppCompatSpinner spbanks = dialog.findViewById(R.id.spbanks);
        Button btncancel = dialog.findViewById(R.id.btncancel);
        final Button btnpay = dialog.findViewById(R.id.btnpay);
        btnpay.setEnabled(false);
        spbanks.setAdapter(new BanksSpinnerAdapter(getApplicationContext(), banks));
        // [0] = selected bank link, [1] = selected bank name
        final String[] selection = {"check", "name"};
        // selection starts at the placeholder link "check", matching the first spinner entry, so
        // Pay stays disabled until a real bank is chosen.
        spbanks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selection[0] = banks.get(i).getLink();
                selection[1] = banks.get(i).getName();
                // Pay is enabled only for entries whose link is not the placeholder; choosing the
                // placeholder again disables it.
                if (dialog != null) {
                    if (selection[0].equals("check")) {
                        btnpay.setEnabled(false);
                    } else {
                        btnpay.setEnabled(true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        btnpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!selection[0].equals("check")) {
                    try {
                        // Opens the bank's link with ACTION_VIEW; if no installed app can handle
                        // it, startActivity throws and the catch shows a toast naming the selected
                        // bank.
                        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                        i.setData(Uri.parse(selection[0]));
                        startActivity(i);
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "Таны сонгосон " + selection[1] + " аппликейшн олдсонгүй playstore-с татна уу.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Reached only if the placeholder is still selected, which the disabled button
                    // normally prevents.
                    Toast.makeText(getApplicationContext(), "Та төлбөр хийх хэрэгслээ сонгоно уу.", Toast.LENGTH_LONG).show();
                }
            }
        });
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Requests an invoice and turns the JSON reply into the banks list. doInBackground returns 1
     * on success, 3 when the JSON cannot be parsed, and 0 when there is no reply or the service
     * reports failure. onPostExecute maps these to the payment dialog, a toast, or the service's
     * Desc message.
     */
    class CreateNehemjleh extends AsyncTask<Integer, Integer, Integer> {
        String Succeed = null, Desc = null, Url = null;
        AppCompatActivity act;

        CreateNehemjleh(AppCompatActivity act) {
            this.act = act;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progress = ProgressDialog.show(act, "", act.getResources().getString(R.string.loading));
        }

        protected Integer doInBackground(Integer... params) {
            SoapService sservice = new SoapService();
            // Unlike SendData, this request carries an empty data string.
            final SoapObject data = sservice.soapRequest("dcli_invioce", "1", "");
            Log.d("rrrrrrrr", String.valueOf(data));
            if (data != null) {
                Succeed = data.getProperty("Succeed").toString();
                // Succeed is compared as text, so only the exact string "true" counts as success.
                if (Succeed.equals("true")) {
                    String json = data.getProperty("Data").toString();
                    Log.d("jsondataaaacreate", json.toString());
                    try {
                        JSONObject jObj = new JSONObject(json);
                        Url = jObj.getString("qPay_url").toString();
                        JSONArray bankjson = jObj.getJSONArray("qPay_deeplink");
                        // The list is rebuilt on each run: it is cleared, then the placeholder
                        // ("check", "check") is put first so the spinner opens on a non-payable
                        // choice. BankModel takes the name first and the link second.
                        banks.clear();
                        banks.add(new BankModel("check", "check"));
                        for (int j = 0; j < bankjson.length(); j++) {
                            JSONObject jobj = (JSONObject) bankjson.get(j);
                            String bankname = jobj.getString("name").toString();
                            String banklink = jobj.getString("link").toString();
                            // One bank name is skipped by an exact, case-sensitive match; all
                            // other entries keep the server's order.
                            if (!bankname.equals("Golomt bank")) {
                                banks.add(new BankModel(bankname, banklink));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return 3;
                    }
                    return 1;
                } else {
                    // On a reported failure Desc is kept for onPostExecute, and the method falls
                    // through to return 0.
                    Desc = data.getProperty("Desc").toString();
                }
            } else {
                return 0;
            }
            return 0;
        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The shared loading dialog is dismissed first, so any result dialog or toast appears
            // without it.
            if (progress != null) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
            if (result == 1) {
                nehemjlehresultDialog();
            } else if (result == 3) {
                Toast.makeText(act, "json exception", Toast.LENGTH_LONG).show();
            } else {
                // Result 0 covers both a null reply (Desc still null, generic toast) and a
                // reported failure (Desc shown through Globals.showMessage).
                if (Desc != null) {
                    Globals.showMessage(act, Desc);
                } else {
                    Toast.makeText(act, "Хүсэлтийн хариу ирсэнгүй.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Asks the service named by func for the premium and formats it. It returns 1 with Desc
     * holding the display text, or 0 with Desc and Code taken from the failure reply when both are
     * present. onPostExecute enables payment on 1, forces a new login on Code "1004", and
     * otherwise shows Desc or a fallback toast.
     */
    class SendData extends AsyncTask<Integer, Integer, Integer> {
        String Succeed = null, Desc = null, Code = null, func;
        boolean  limited;
        AppCompatActivity act;

        SendData(String func, boolean lim, AppCompatActivity act) {
            this.act = act;
            this.func = func;
            this.limited = lim;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progress = ProgressDialog.show(act, "", act.getResources().getString(R.string.loading));
        }

        protected Integer doInBackground(Integer... params) {
            JSONObject jSend = new JSONObject();
            try {
                // The service receives {"IsLimitedDrivers":"1"} when limited is true and "0"
                // otherwise, both as strings.
                jSend.put("IsLimitedDrivers",limited?"1":"0");
                Log.e("sendjsonformat", jSend.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SoapService sservice = new SoapService();
            final SoapObject data = sservice.soapRequest(func, "1", jSend.toString());
            Log.e("rrrrrrrr", String.valueOf(data));
            if (data != null) {
                Succeed = data.getProperty("Succeed").toString();
                if (Succeed.equals("true")) {
                    String json =data.getProperty("Data").toString();
                    String json2 =data.getProperty("Data2").toString();
                    // Data holds the premium as a number: e.g. "125000" parses to 125000.0, is
                    // formatted with US grouping and no decimals to "125,000", and then gets the
                    // U+20AE currency sign appended; the pattern rounds any fraction away. Data2
                    // is appended unchanged after a blank line.
                    double _tvalue = Double.parseDouble(json);
                    DecimalFormat myFormatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                    myFormatter.applyPattern("#,###,###,###");
                    json = myFormatter.format(_tvalue);
                    json = json + " \u20AE";
                    Desc = "Жилийн хурамж: " +json+ "\n\n"+json2;
                    return 1;
                } else {
                    // Desc and Code are assigned only after both properties are read, so if either
                    // is missing the swallowed exception leaves both null and onPostExecute shows
                    // the generic toast.
                    try {
                        String desc = data.getProperty("Desc").toString();
                        String code = data.getProperty("Code").toString();
                        Desc = desc;
                        Code = code;
                    } catch (Exception ex) {
                    }
                }
            } else {
                return 0;
            }
            return 0;
        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (progress != null) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
            if (result == 1) {
                if (Desc != null) {
                    showresult(Desc);
                }
                // The button is made fully opaque as well as enabled, so it looks and acts ready
                // for payment.
                btnpayment.setAlpha(1.0f);
                btnpayment.setEnabled(true);
            } else if (result == 3) {
                Toast.makeText(getApplicationContext(), "json exception", Toast.LENGTH_LONG).show();
            } else if ("1004".equals(Code)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setMessage(Desc).setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                DrawerFragment.session.logoutUser();
                                Intent intent = new Intent(getApplicationContext(), FragmentLogin.class);
                                intent.putExtra("lasttag", "notcall");
                                startActivity(intent);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // Same fallback as CreateNehemjleh: the service's Desc when a failure reply
                // carried one, otherwise a fixed toast.
                if (Desc != null) {
                    Globals.showMessage(act, Desc);
                } else {
                    Toast.makeText(act, "Хүсэлтийн хариу ирсэнгүй.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
