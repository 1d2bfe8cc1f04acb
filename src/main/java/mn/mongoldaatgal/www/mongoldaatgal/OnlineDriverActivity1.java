/*
 * Runs the first three steps of the online driver order on one layout, and each step's data must
 * be accepted by the server before it counts. Every server call goes through a SendData task: it
 * builds a JSON body, sends it over SOAP, and acts on the result in onPostExecute. The current
 * step lives only in stepIndicator's position, which showStep sets and the next and previous
 * buttons read back. A vehicle lookup stores vehiclefound and vehiclePlate, and step 1 checks both
 * so that a lookup made for another plate cannot be reused. driverlist is shared by the adapter,
 * the dialog's duplicate check, the removal calls and the intent sent onward.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import mn.mongoldaatgal.www.mongoldaatgal.adapters.DriverModel;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.RGSpinnerAdap;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.subdriverAdapter;
import mn.mongoldaatgal.www.mongoldaatgal.service.SoapService;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * Online driver insurance, steps 1 to 3 on the calculator's layout: the main driver (0), the
 * vehicle (1) and the extra drivers (2). Each is checked by the server, which keeps them in the
 * session. The last "next" opens OnlineDriverActivity, the fourth step, with what was entered.
 */
public class OnlineDriverActivity1 extends AppCompatActivity implements subdriverAdapter.SubDeleteListener {

    StepIndicator stepIndicator;
    LinearLayout ste1, ste2;
    CoordinatorLayout ste3, ste4;
    Button btnnext, btnprev;
    TextView btnpicker, txtvehicledata;
    EditText etfname, etlname, etrg, etturshlaga, etulsiindugar;
    Spinner spf, sps;
    AppCompatCheckBox cblimit;
    FloatingActionButton fabadd;
    RecyclerView recyclerView;
    subdriverAdapter recyclerAdapter;
    /**
     * Extra drivers, added only after the server accepts them and removed only after it drops
     * them.
     */
    ArrayList<DriverModel> driverlist = new ArrayList<>();
    /**
     * Three-column picker over Globals.chars; confirming a choice stores the letters and sends a
     * vehicle lookup at once.
     */
    private OptionsPickerView pvNoLinkOptions;
    /**
     * Shared by every SendData task: each one overwrites it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    private ProgressDialog progress;
    /**
     * Held as a field so that a successful extra-driver reply in onPostExecute can dismiss the
     * dialog Subadd opened.
     */
    Dialog dialog;
    /**
     * The three plate letters picked; the plate is the 4 typed digits followed by them.
     */
    String plateLetters = "";
    /**
     * Set only in onPostExecute of a vehicle lookup; true only when the last lookup returned code
     * 1.
     */
    boolean vehiclefound = false;
    /**
     * The plate that the last vehicle lookup was made for.
     */
    String vehiclePlate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculate_driver);
        setTitle("Жолоочийн хариуцлагын даатгал");

        ste1 = findViewById(R.id.avtostep1);
        ste2 = findViewById(R.id.avtostep2);
        ste3 = findViewById(R.id.avtostep3);
        ste4 = findViewById(R.id.avtostepcl4);
        btnnext = findViewById(R.id.btnnext);
        btnprev = findViewById(R.id.btnprev);
        btnpicker = findViewById(R.id.btnpicker);
        AppCompatButton btnok = findViewById(R.id.btnok);
        txtvehicledata = findViewById(R.id.txtvehicledata);
        etfname = findViewById(R.id.etfname);
        etlname = findViewById(R.id.etname);
        etrg = findViewById(R.id.etregister);
        etturshlaga = findViewById(R.id.etturshlaga);
        etulsiindugar = findViewById(R.id.etulsiindugar);
        spf = findViewById(R.id.spfirst);
        sps = findViewById(R.id.spsecond);
        cblimit = findViewById(R.id.cblimit);
        fabadd = findViewById(R.id.fabadddriver);

        // One adapter instance serves both spinners, so both list the same Globals.chars entries.
        RGSpinnerAdap arads = new RGSpinnerAdap(this, R.layout.spinner_rows, Globals.chars);
        spf.setAdapter(arads);
        sps.setAdapter(arads);

        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter is given driverlist itself, so adds and removes on the list show once
        // notifyDataSetChanged is called.
        recyclerAdapter = new subdriverAdapter(driverlist);
        // Registers this activity as the SubDeleteListener, so delete taps on a row arrive in
        // ondeleteclick.
        recyclerAdapter.registerForListener(this);
        recyclerView.setAdapter(recyclerAdapter);

        // The fourth step is OnlineDriverActivity, so the calculator's summary stays hidden.
        stepIndicator = findViewById(R.id.step_indicator);
        stepIndicator.setStepsCount(4);
        stepIndicator.setClickable(false);
        // Must come after stepIndicator, cblimit, fabadd and recyclerView are found, because
        // showStep uses all four.
        showStep(0);

        pvNoLinkOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // Each index selects one entry of Globals.chars, and the three are joined in
                // column order.
                plateLetters = Globals.chars.get(options1) + Globals.chars.get(option2) + Globals.chars.get(options3);
                btnpicker.setText(plateLetters);
                // The lookup uses whatever digits are typed at that moment, even if there are
                // fewer than four.
                new SendData("dcli_getvehicle", plate(), "", "", "", "").execute();
            }
        })
                .setCancelText("Хаах")
                .setSubmitText("Болсон")
                .build();
        pvNoLinkOptions.setNPicker(Globals.chars, Globals.chars, Globals.chars);
        // The picker opens on indices 21, 1 and 0 of the three columns.
        pvNoLinkOptions.setSelectOptions(21, 1, 0);

        btnpicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the soft keyboard before the picker appears.
                keyboardhide();
                pvNoLinkOptions.show();
            }
        });
        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a fresh lookup for the current digits and letters, for example after the
                // digits were edited.
                new SendData("dcli_getvehicle", plate(), "", "", "", "").execute();
            }
        });
        fabadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Subadd();
            }
        });
        // Unchecking drops the extra drivers from the list; the premium is then asked for
        // unlimited drivers, so the server's list no longer counts.
        cblimit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    driverlist.clear();
                    recyclerAdapter.notifyDataSetChanged();
                }
                // Re-applies the current step so that the add button and the list follow the new
                // checkbox state right away.
                showStep(stepIndicator.getCurrentStepPosition());
            }
        });

        btnnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int step = stepIndicator.getCurrentStepPosition();
                if (step == 0) {
                    String rg = etrg.getText().toString().trim();
                    // Only the 8 typed digits are checked here; the two letters come from the
                    // spinners, so the full register number is 10 characters.
                    if (rg.length() != 8) {
                        etrg.setError("Регистрийн дугаараа зөв оруулна уу.");
                        return;
                    } else etrg.setError(null);
                    if (!Valids.validateAwto(etfname, etlname, etturshlaga)) {
                        Toast.makeText(OnlineDriverActivity1.this, "Та мэдээллээ бүрэн гүйцэт бөглөнө үү.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // etlname's text goes in as fname and etfname's as lname, the same order
                    // Subadd uses with etname and etsurname. On success onPostExecute moves to
                    // step 1.
                    new SendData("dcli_getdriver", "main", etlname.getText().toString().trim(), etfname.getText().toString().trim(),
                            registerNumber(spf, sps, etrg), etturshlaga.getText().toString().trim()).execute();
                } else if (step == 1) {
                    if (etulsiindugar.getText().toString().trim().length() != 4) {
                        etulsiindugar.setError("ТХ-ийн улсын бүртгэлийн дугаараа бүрэн зөв оруулна уу");
                        return;
                    }
                    // Passes without a new request only if the last lookup succeeded for exactly
                    // this plate. Example: a lookup for "1234" plus the letters succeeds, then the
                    // digits become "1235"; the plates now differ, so a new lookup is sent
                    // instead.
                    if (vehiclefound && plate().equals(vehiclePlate)) {
                        showStep(2);
                    } else if (plateLetters.isEmpty()) {
                        keyboardhide();
                        pvNoLinkOptions.show();
                    } else {
                        // A successful reply only records the vehicle and does not change the
                        // step, so the user presses next again to reach step 2.
                        new SendData("dcli_getvehicle", plate(), "", "", "", "").execute();
                    }
                } else if (step == 2) {
                    // Step 2 runs no check of its own; driverlist may be empty, and the "limited"
                    // extra tells OnlineDriverActivity whether the list applies.
                    Intent intent = new Intent(OnlineDriverActivity1.this, OnlineDriverActivity.class);
                    intent.putExtra("moredrivers", driverlist);
                    intent.putExtra("mfname", etfname.getText().toString().trim());
                    intent.putExtra("mlname", etlname.getText().toString().trim());
                    intent.putExtra("mrn", registerNumber(spf, sps, etrg));
                    // The vehicle is passed as the displayed text that onPostExecute built, not as
                    // separate fields.
                    intent.putExtra("vehdata", txtvehicledata.getText().toString());
                    intent.putExtra("limited", cblimit.isChecked());
                    startActivity(intent);
                }
            }
        });
        btnprev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int step = stepIndicator.getCurrentStepPosition();
                // Nothing happens on step 0; showStep only dims the button there, and it stays
                // clickable.
                if (step > 0)
                    showStep(step - 1);
            }
        });
    }

    /**
     * Shows only the given step's part of the layout; the add button and the extra-driver list
     * only on step 2 with the limited-drivers box checked.
     */
    private void showStep(int step) {
        ste1.setVisibility(step == 0 ? View.VISIBLE : View.GONE);
        ste2.setVisibility(step == 1 ? View.VISIBLE : View.GONE);
        ste3.setVisibility(step == 2 ? View.VISIBLE : View.GONE);
        ste4.setVisibility(View.GONE);
        if (step == 2 && cblimit.isChecked())
            fabadd.show();
        else fabadd.hide();
        // Depends on the checkbox alone, not on the step.
        recyclerView.setVisibility(cblimit.isChecked() ? View.VISIBLE : View.GONE);
        stepIndicator.setCurrentStepPosition(step);
        // Reset on every step, including step 2, where next opens the following activity.
        btnnext.setText("Дараах");
        btnprev.setAlpha(step == 0 ? .8f : 1f);
    }

    private String plate() {
        // Example: typed "1234" with three picked letters gives "1234" followed by those letters;
        // with no letters picked it is just the digits.
        return etulsiindugar.getText().toString().trim().toUpperCase() + plateLetters;
    }

    /**
     * The two letters from the spinners followed by the 8 typed digits.
     */
    private static String registerNumber(Spinner first, Spinner second, EditText digits) {
        // Example: two spinner letters and "12345678" give a 10-character register number.
        return first.getSelectedItem().toString() + second.getSelectedItem().toString() + digits.getText().toString().trim();
    }

    @Override
    public void ondeleteclick(int pos) {
        // The row index travels with the task through setPosition, so onPostExecute removes that
        // row only after the server confirms.
        new SendData("dcli_removedriver", driverlist.get(pos).getRn().trim(), "", "", "", "").setPosition(pos).execute();
    }

    /**
     * Dialog for one extra driver; it stays open until the server accepts the driver.
     */
    private void Subadd() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.subdriver_add);
        // Back cannot close the dialog; only btnclose or a successful reply does.
        dialog.setCancelable(false);
        Button btnclose = (Button) dialog.findViewById(R.id.btnclose);
        Button btnsend = (Button) dialog.findViewById(R.id.btnsend);
        final EditText etsurname = (EditText) dialog.findViewById(R.id.etfname);
        final EditText etname = (EditText) dialog.findViewById(R.id.etname);
        final EditText etregister = (EditText) dialog.findViewById(R.id.etregister);
        final EditText etexp = (EditText) dialog.findViewById(R.id.etturshlaga);
        final Spinner spfirst = (Spinner) dialog.findViewById(R.id.spfirst);
        final Spinner spsecond = (Spinner) dialog.findViewById(R.id.spsecond);
        // A new adapter is built for the dialog's own spinners, on the same Globals.chars.
        RGSpinnerAdap arads = new RGSpinnerAdap(this, R.layout.spinner_rows, Globals.chars);
        spfirst.setAdapter(arads);
        spsecond.setAdapter(arads);

        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etregister.getText().toString().trim().length() != 8) {
                    etregister.setError("Регистрийн дугаараа зөв оруулна уу.");
                    return;
                } else etregister.setError(null);
                if (!Valids.validateAwto(etsurname, etname, etexp)) {
                    Toast.makeText(OnlineDriverActivity1.this, "Та мэдээллээ бүрэн гүйцэт бөглөнө үү.", Toast.LENGTH_LONG).show();
                    return;
                }
                String rgnumber = registerNumber(spfirst, spsecond, etregister);
                // Compared only with the extra drivers already in driverlist; the main driver's
                // register number is not part of this check.
                for (int i = 0; i < driverlist.size(); i++) {
                    if (driverlist.get(i).getRn().equals(rgnumber)) {
                        Toast.makeText(OnlineDriverActivity1.this, rgnumber + "- регистрийн дугаартай жолооч байна.", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // On success onPostExecute adds the DriverModel built from the reply and closes
                // the dialog; on failure the dialog stays open and the message is shown.
                new SendData("dcli_getdriver", "extra", etname.getText().toString().trim(), etsurname.getText().toString().trim(),
                        rgnumber, etexp.getText().toString().trim()).execute();
            }
        });
        dialog.show();
    }

    private void keyboardhide() {
        // Nothing has focus when this is null, so there is no keyboard to hide.
        View view1 = getCurrentFocus();
        if (view1 != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
        }
    }

    /**
     * One dcli_* call. For dcli_getdriver: type is "main" or "extra", fname the given name, lname
     * the surname. For dcli_getvehicle type is the plate, for dcli_removedriver the register
     * number. Result 1 = success, 3 = reply not readable as JSON, 0 = failure or no reply.
     */
    class SendData extends AsyncTask<Integer, Integer, Integer> {
        String func, type, fname, lname, rgnumber, exp;
        /**
         * Holds the server's description when Succeed is not "true"; onPostExecute shows it in
         * place of the generic no-reply toast.
         */
        String Desc = null;
        /**
         * Built in the background and read on the UI thread in onPostExecute; stays null unless a
         * vehicle lookup succeeds.
         */
        String vehicle = null;
        DriverModel extra = null;
        /**
         * Stays -1 unless setPosition is called; only the removal branch reads it.
         */
        int position = -1;

        SendData(String func, String type, String fname, String lname, String rgnumber, String exp) {
            this.func = func;
            this.type = type;
            this.fname = fname;
            this.lname = lname;
            this.rgnumber = rgnumber;
            this.exp = exp;
        }

        /**
         * Returns this so the call can be chained before execute().
         */
        SendData setPosition(int position) {
            this.position = position;
            return this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            keyboardhide();
            // Shown before the request starts and dismissed in onPostExecute whatever the result.
            progress = ProgressDialog.show(OnlineDriverActivity1.this, "", getResources().getString(R.string.loading));
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            // The body depends on func; any other func name is sent as an empty object.
            JSONObject jsn = new JSONObject();
            try {
                if (func.equals("dcli_getdriver")) {
                    jsn.put("register_no", rgnumber);
                    jsn.put("type", type);
                    jsn.put("first_name", fname);
                    jsn.put("last_name", lname);
                    jsn.put("exp", exp);
                } else if (func.equals("dcli_getvehicle")) {
                    jsn.put("state_number", type);
                } else if (func.equals("dcli_removedriver")) {
                    jsn.put("register_no", type);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A null reply returns 0 with Desc still null, so the generic no-reply toast is shown.
            SoapObject requestresult = SoapService.soapRequest(func, "1", jsn.toString());
            if (requestresult == null)
                return 0;
            Log.e("onlinedriver", requestresult.toString());
            // Succeed is compared as text, so any value other than "true" counts as failure.
            if (!requestresult.getProperty("Succeed").toString().equals("true")) {
                Desc = requestresult.getProperty("Desc").toString();
                return 0;
            }
            // A removal reply carries no Data to read.
            if (func.equals("dcli_removedriver"))
                return 1;
            try {
                // Data is itself a JSON string. For the main driver it is parsed but nothing is
                // kept, so only a parse failure or a missing key changes the result, to 3.
                JSONObject d = new JSONObject(requestresult.getProperty("Data").toString());
                if (func.equals("dcli_getvehicle")) {
                    // Three labelled lines: make, model and colour.
                    vehicle = "Үйлдвэрлэгч: " + d.getString("Make") + "\nЗагвар: " + d.getString("Model") + "\nӨнгө: " + d.getString("Color");
                } else if (type.equals("extra")) {
                    // Kept as surname then given name, the order OnlineDriverActivity labels them.
                    extra = new DriverModel(lname, fname, d.getString("Exp"), d.getString("PNumAmends"), d.getString("Phone"),
                            d.getString("Dln"), d.getString("rn"), d.getString("Email"), d.getString("PGroup"), d.getString("Address"),
                            d.getString("Familyname"), d.getString("Zipcode"), d.getString("Mdln"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return 3;
            }
            // Reached after a successful parse for any func other than removal.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);
            // Guards against the dialog being gone or already closed.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            if (func.equals("dcli_getvehicle")) {
                // Every vehicle result, success or not, overwrites both fields, so after a failed
                // lookup step 1 sends a new request instead of passing.
                vehiclefound = code == 1;
                // For dcli_getvehicle, type holds the plate that was looked up.
                vehiclePlate = type;
                // The old vehicle text is cleared on failure, so no stale vehicle stays on screen.
                txtvehicledata.setText(code == 1 ? vehicle : "");
            }
            if (code == 1) {
                // For dcli_getdriver the branch follows type: "main" advances the step, and any
                // other type is treated as an extra driver.
                if (func.equals("dcli_getdriver") && type.equals("main")) {
                    showStep(1);
                } else if (func.equals("dcli_getdriver")) {
                    // The driver is added only here, after the server has accepted it.
                    driverlist.add(extra);
                    recyclerAdapter.notifyDataSetChanged();
                    if (dialog != null)
                        dialog.dismiss();
                } else if (func.equals("dcli_removedriver")) {
                    // Uses the index stored by setPosition when the delete was tapped.
                    driverlist.remove(position);
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if (code == 3) {
                // Code 3 shows a fixed toast rather than a server message.
                Toast.makeText(OnlineDriverActivity1.this, "json exception", Toast.LENGTH_LONG).show();
            } else if (Desc != null) {
                Globals.showMessage(OnlineDriverActivity1.this, Desc);
            } else {
                Toast.makeText(OnlineDriverActivity1.this, "Хүсэлтийн хариу ирсэнгүй.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
