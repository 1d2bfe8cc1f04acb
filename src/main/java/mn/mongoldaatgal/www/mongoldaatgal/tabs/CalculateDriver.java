/*
 * Runs a four-step Android form that collects a main driver, a vehicle plate and optional extra
 * drivers, then asks a SOAP service for a premium. The StepIndicator position (0 to 3) decides
 * which of the panels ste1 to ste4 is visible. The next button validates each step, and for steps
 * 0, 1 and 3 it starts a SendData task. That task builds a JSON payload keyed by the function
 * name, calls SoapService off the main thread and, in onPostExecute, advances the step or updates
 * the shared state (driverlist, isstep3, vehiclePlate, Desc). Extra drivers are added through a
 * dialog and removed through the adapter callback, and each change waits for a successful server
 * reply before the list changes.
 */
package mn.mongoldaatgal.www.mongoldaatgal.tabs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import mn.mongoldaatgal.www.mongoldaatgal.Globals;
import mn.mongoldaatgal.www.mongoldaatgal.R;
import mn.mongoldaatgal.www.mongoldaatgal.StepIndicator;
import mn.mongoldaatgal.www.mongoldaatgal.Valids;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.AddressModel;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.DriverModel;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.RGSpinnerAdap;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.subdriverAdapter;
import mn.mongoldaatgal.www.mongoldaatgal.service.SoapService;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * Implements SubDeleteListener so the delete action on a row of the extra-driver list reaches
 * ondeleteclick with that row's position.
 */
public class CalculateDriver extends Fragment implements subdriverAdapter.SubDeleteListener {

    Button btnnext, btnprev;
    /**
     * Holds the loading dialog that SendData.onPreExecute shows and onPostExecute dismisses; each
     * new task overwrites it.
     */
    private ProgressDialog progress;
    EditText etfname, etlname, etrg, etturshlaga, etulsiindugar;
    Spinner spf, sps;
    AppCompatCheckBox cblimit;
    FloatingActionButton fabadd;
    /**
     * The extra-driver dialog built by Subadd, kept as a field so a successful "extra" lookup in
     * onPostExecute can close it.
     */
    Dialog dialog;
    StepIndicator stepIndicator;
    /**
     * Three-column picker for the letter part of the plate; btnpicker opens it only after
     * initNoLinkOptionsPicker has built it.
     */
    private OptionsPickerView pvNoLinkOptions;
    AppCompatButton btnok;

    LinearLayout ste1, ste2;
    CoordinatorLayout ste3, ste4;
    TextView txtvndsenjolooch, txttuslahjolooch, btnpicker, txtvehicledata, txtvehicle, lblvehicle;
    LinearLayout linevehicle, linesubdrivers;
    RecyclerView recyclerView;
    subdriverAdapter recyclerAdapter;
    /**
     * The same list instance is handed to subdriverAdapter, so additions from SendData and
     * removals from onPostExecute or subdriverchanged show up once notifyDataSetChanged is called.
     * It holds only extra drivers; the main driver is never added.
     */
    ArrayList<DriverModel> driverlist = new ArrayList<>();
    private ArrayList<AddressModel> aimaghot = new ArrayList<>();
    private ArrayList<AddressModel> sumduureg = new ArrayList<>();
    private ArrayList<AddressModel> baghoroo = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the plate-letter picker. Confirming a choice writes the three picked entries into
     * btnpicker and starts a vehicle lookup at once, so the user does not need to press btnok.
     */
    private void initNoLinkOptionsPicker() {
        pvNoLinkOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                btnpicker.setText(Globals.chars.get(options1) + Globals.chars.get(option2) + Globals.chars.get(options3));
                // Unlike btnok and plate(), this call uppercases the typed part. onPostExecute
                // stores this exact string in vehiclePlate, and step 1 advances only when plate()
                // equals it.
                new SendData("dcli_getvehicle", etulsiindugar.getText().toString().toUpperCase() + Globals.chars.get(options1) + Globals.chars.get(option2) + Globals.chars.get(options3), "", "", "", "", (AppCompatActivity) getActivity()).execute();
            }
        })
                .setCancelText("Хаах")
                .setSubmitText("Болсон")
                .setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
                    @Override
                    public void onOptionsSelectChanged(int options1, int options2, int options3) {
                    }
                })
                .build();

        // All three columns draw on Globals.chars, the same list that feeds the register spinners.
        pvNoLinkOptions.setNPicker(Globals.chars, Globals.chars, Globals.chars);
        pvNoLinkOptions.setSelectOptions(21, 1, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; all view lookup and wiring happen in onViewCreated, which runs
        // after this returns.
        return inflater.inflate(R.layout.calculate_driver, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fresh view starts with no confirmed vehicle, so step 1 has to run a successful lookup
        // again before it can move on.
        isstep3 = false;
        ste1 = view.findViewById(R.id.avtostep1);
        ste2 = view.findViewById(R.id.avtostep2);
        ste3 = view.findViewById(R.id.avtostep3);
        ste4 = view.findViewById(R.id.avtostepcl4);
        btnnext = view.findViewById(R.id.btnnext);
        btnprev = view.findViewById(R.id.btnprev);
        btnpicker = view.findViewById(R.id.btnpicker);
        btnok = view.findViewById(R.id.btnok);
        btnpicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A press before the picker is built does nothing. The keyboard is hidden first so
                // that it does not cover the picker.
                if (pvNoLinkOptions != null) {
                    Toast.makeText(getActivity(), "hi", Toast.LENGTH_LONG).show();
                    keyboardhide();
                    pvNoLinkOptions.show();
                }

            }
        });
        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the same digits-plus-letters string as plate(). A successful lookup only
                // sets isstep3 and vehiclePlate; the user then presses next to reach step 2.
                String hm = etulsiindugar.getText().toString() + btnpicker.getText().toString().trim();
                new SendData("dcli_getvehicle", hm, "", "", "", "", (AppCompatActivity) getActivity()).execute();

            }
        });
        txtvndsenjolooch = view.findViewById(R.id.txtvndsenjolooch);
        txttuslahjolooch = view.findViewById(R.id.txttuslahjolooch);
        txtvehicle = view.findViewById(R.id.txtvehicle);
        linevehicle = view.findViewById(R.id.linevehicle);
        linesubdrivers = view.findViewById(R.id.linesubdrivers);

        recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter reports deletes back through registerForListener(this), which ends in
        // ondeleteclick.
        recyclerAdapter = new subdriverAdapter(driverlist);
        recyclerAdapter.registerForListener(this);
        recyclerView.setAdapter(recyclerAdapter);

        // includes assigns fabadd and the input fields, so it has to run before the fabadd
        // listener below; otherwise fabadd would still be null.
        includes(view);

        fabadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Subadd();
            }
        });


        // Four positions match the four panels. Only ste1 is visible at position 0, and the add
        // button stays hidden until step 2 with cblimit checked.
        stepIndicator = (StepIndicator) view.findViewById(R.id.step_indicator);
        stepIndicator.setStepsCount(4);
        stepIndicator.setCurrentStepPosition(0);
        ste1.setVisibility(View.VISIBLE);
        ste2.setVisibility(View.GONE);
        ste3.setVisibility(View.GONE);
        ste4.setVisibility(View.GONE);
        fabadd.hide();
        stepIndicator.setClickable(false);

        // Built after btnpicker's listener is set, but before the user can interact, so the
        // non-null check normally passes.
        initNoLinkOptionsPicker();


        btnnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The indicator is the only record of the current step; every branch below reads
                // it and changes it.
                int step = stepIndicator.getCurrentStepPosition();


                if (step <= 3) {

                    if (step == 0) {

                        // The register number is the 8 typed characters after the two spinner
                        // entries. For example, spinners on A and B with 12345678 typed give
                        // AB12345678.
                        String rg = etrg.getText().toString().trim();

                        if (rg.isEmpty() || rg.length() != 8) {
                            etrg.setError("Регистрийн дугаараа зөв оруулна уу.");
                            return;
                        } else etrg.setError(null);


                        // Name and experience checks are delegated to Valids.validateAwto. When it
                        // fails, only a toast is shown and the step stays at 0.
                        if (!Valids.validateAwto(etfname, etlname, etturshlaga)) {
                            Toast.makeText(getActivity(), "Та мэдээллээ бүрэн гүйцэт бөглөнө үү.", Toast.LENGTH_LONG).show();

                            return;
                        }

                        String exp = etturshlaga.getText().toString().trim();
                        String fname = etfname.getText().toString().trim();
                        String lname = etlname.getText().toString().trim();
                        String reg = etrg.getText().toString().trim();
                        String rgnumber = spf.getSelectedItem().toString() + sps.getSelectedItem().toString() + reg;
                        // The constructor's third parameter is fname, so lname here goes into
                        // SendData.fname and is sent as first_name. The step does not change here;
                        // onPostExecute moves to position 1 only after the server returns Succeed
                        // "true" and the reply parses.
                        new SendData("dcli_getdriver", "main", lname, fname, rgnumber, exp, (AppCompatActivity) getActivity()).execute();


                    }

                    if (step == 1) {
                        // The typed part of the plate must be exactly 4 characters. The letters
                        // come from the picker and are not checked here.
                        if (etulsiindugar.getText().toString().length() != 4) {
                            etulsiindugar.setError("ТХ-ийн улсын бүртгэлийн дугаараа бүрэн зөв оруулна уу");
                            return;
                        }

                        // isstep3 turns true only when a dcli_getvehicle request succeeds. The
                        // first press here runs the lookup, and a later press for the same plate
                        // moves on to step 2.
                        if (isstep3 && plate().equals(vehiclePlate)) {
                            ste1.setVisibility(View.GONE);
                            ste2.setVisibility(View.GONE);
                            ste3.setVisibility(View.VISIBLE);

                            // The add-driver button appears on step 2 only when limited drivers is
                            // checked.
                            if (cblimit.isChecked())
                                fabadd.show();
                            else fabadd.hide();
                            stepIndicator.setCurrentStepPosition(stepIndicator.getCurrentStepPosition() + 1);
                            btnnext.setText("Дараах");
                        } else {
                            // A successful lookup only sets isstep3 and vehiclePlate. A second
                            // press with an unchanged plate takes the branch above.
                            new SendData("dcli_getvehicle", plate(), "", "", "", "", (AppCompatActivity) getActivity()).execute();


                        }

                    }
                    // Step 2 needs no request. It fills the step 3 summary from the main driver's
                    // fields, driverlist and any vehicle text, then shows ste4.
                    if (step == 2) {

                        ste1.setVisibility(View.GONE);
                        ste2.setVisibility(View.GONE);
                        ste3.setVisibility(View.GONE);
                        ste4.setVisibility(View.VISIBLE);
                        stepIndicator.setCurrentStepPosition(stepIndicator.getCurrentStepPosition() + 1);
                        btnnext.setText("Хураамж тооцоолох");
                        fabadd.hide();


                        // The main driver's register is rebuilt the same way as in step 0, from
                        // both spinners followed by the typed digits.
                        txtvndsenjolooch.setText("Овог: " + etfname.getText().toString().trim() + "\nНэр: " + etlname.getText().toString().trim() + "\nРегистр: " + spf.getSelectedItem().toString() + sps.getSelectedItem().toString() + etrg.getText().toString().trim());

                        if (driverlist.size() > 0) {
                            String teps = "";
                            for (int i = 0; i < driverlist.size(); i++) {
                                int k = i + 1;
                                // With two extra drivers the text reads "1. Овог: …\n     Нэр:
                                // …\n2. Овог: …\n     Нэр: …\n". getFname fills the Овог label and
                                // getLname fills Нэр.
                                teps = teps + k + ". " + "Овог: " + driverlist.get(i).getFname() + "\n     Нэр: " + driverlist.get(i).getLname() + "\n";
                            }
                            txttuslahjolooch.setText(teps);
                            linesubdrivers.setVisibility(View.VISIBLE);
                        } else {
                            linesubdrivers.setVisibility(View.GONE);
                        }
                        // The vehicle section appears only when a past dcli_getvehicle reply has
                        // filled txtvehicledata.
                        if (!txtvehicledata.getText().toString().equals("")) {
                            txtvehicle.setText(txtvehicledata.getText().toString());
                            linevehicle.setVisibility(View.VISIBLE);
                        } else {
                            linevehicle.setVisibility(View.GONE);
                        }

                    }
                    // Sends IsLimitedDrivers as the string "1" or "0". The indicator stays at 3,
                    // so each further press asks for a new calculation.
                    if (step == 3) {
                        boolean isLimit = cblimit.isChecked();
                        int vv = isLimit ? 1 : 0;
                        new SendData("dcli_calculate", vv + "", "", "", "", "", (AppCompatActivity) getActivity()).execute();

                    }
                    // Any press of next takes the previous button out of its dimmed 0.8 opacity.
                    btnprev.setAlpha(1f);

                }

            }
        });

        btnprev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                {
                    // The target is one below the current position. At position 0 the target is
                    // -1, no branch matches, and only the opacity check below runs.
                    int step = stepIndicator.getCurrentStepPosition() - 1;

                    if (step == 0) {
                        ste1.setVisibility(View.VISIBLE);
                        ste2.setVisibility(View.GONE);
                        ste3.setVisibility(View.GONE);
                        ste4.setVisibility(View.GONE);
                        fabadd.hide();
                        stepIndicator.setCurrentStepPosition(step);
                        btnnext.setText("Дараах");
                        fabadd.hide();
                    }

                    if (step == 1) {
                        ste1.setVisibility(View.GONE);
                        ste2.setVisibility(View.VISIBLE);
                        ste3.setVisibility(View.GONE);
                        ste4.setVisibility(View.GONE);
                        fabadd.hide();
                        stepIndicator.setCurrentStepPosition(step);
                        btnnext.setText("Дараах");
                        fabadd.hide();

                    }
                    if (step == 2) {
                        ste1.setVisibility(View.GONE);
                        ste2.setVisibility(View.GONE);
                        ste3.setVisibility(View.VISIBLE);
                        ste4.setVisibility(View.GONE);
                        // Returning to step 2 re-applies the checkbox state, which shows or hides
                        // the list and button.
                        subdriverchanged();
                        stepIndicator.setCurrentStepPosition(step);
                        btnnext.setText("Дараах");


                    }
                    if (step == 3) {


                        ste1.setVisibility(View.GONE);
                        ste2.setVisibility(View.GONE);
                        ste3.setVisibility(View.GONE);
                        ste4.setVisibility(View.VISIBLE);

                        stepIndicator.setCurrentStepPosition(step);
                        btnnext.setText("Дараах");
                        fabadd.hide();


                    }

                    // The previous button is dimmed while the first panel is showing.
                    if (ste1.getVisibility() == View.VISIBLE)
                        btnprev.setAlpha(.8f);
                    else btnprev.setAlpha(1f);

                }
            }
        });
        cblimit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking empties driverlist locally through subdriverchanged; no
                // dcli_removedriver request is sent for the drivers that were there.
                subdriverchanged();
            }
        });

    }

    /**
     * Keeps the extra-driver UI consistent with cblimit. Unchecked means no extra drivers: the
     * list is cleared, and the adapter is told so it does not draw stale rows.
     */
    private void subdriverchanged() {
        if (cblimit.isChecked()) {
            fabadd.show();
            recyclerView.setVisibility(View.VISIBLE);

        } else {
            fabadd.hide();
            driverlist.clear();
            recyclerView.setVisibility(View.GONE);
            recyclerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void ondeleteclick(int pos) {
        // Removal goes through the server first. The position travels in SendData's fname slot as
        // a string, and onPostExecute parses it back to remove that row. An empty getRn() only
        // shows a toast.
        if (!driverlist.get(pos).getRn().isEmpty()) {
            new SendData("dcli_removedriver", driverlist.get(pos).getRn().trim(), pos + "", "", "", "", (AppCompatActivity) getActivity()).execute();

        } else Toast.makeText(getActivity(), "Register number not found", Toast.LENGTH_LONG).show();

    }


    /**
     * Set true by a successful dcli_getvehicle in onPostExecute and reset to false only in
     * onViewCreated. Together with vehiclePlate, it gates the move from step 1 to step 2.
     */
    boolean isstep3=false;
    /**
     * The plate that the last successful vehicle lookup was made for.
     */
    String vehiclePlate = "";

    /**
     * The typed plate digits followed by the picked letters.
     */
    private String plate() {
        return etulsiindugar.getText().toString().trim() + btnpicker.getText().toString().trim();
    }
    /**
     * Shows the calculation text in a modal dialog that only the OK button can close. OK has no
     * action beyond dismissal.
     */
    private void showresult(String resault) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // set dialog message
        alertDialogBuilder
                .setMessage(resault)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {



                        return;
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Binds the step inputs, gives both register spinners one shared adapter over Globals.chars,
     * and starts with the add-driver button hidden.
     */
    private void includes(View view) {
        etfname = view.findViewById(R.id.etfname);
        etlname = view.findViewById(R.id.etname);
        etrg = view.findViewById(R.id.etregister);
        etturshlaga = view.findViewById(R.id.etturshlaga);
        etulsiindugar = view.findViewById(R.id.etulsiindugar);
        txtvehicledata = view.findViewById(R.id.txtvehicledata);
        lblvehicle = view.findViewById(R.id.lblvehicle);


        spf = view.findViewById(R.id.spfirst);
        sps = view.findViewById(R.id.spsecond);
        cblimit = view.findViewById(R.id.cblimit);

        RGSpinnerAdap arads = new RGSpinnerAdap(getActivity(), R.layout.spinner_rows, Globals.chars);
        spf.setAdapter(arads);
        sps.setAdapter(arads);


        fabadd = view.findViewById(R.id.fabadddriver);
        fabadd.hide();
        etfname.setEnabled(true);
        etlname.setEnabled(true);
        etrg.setEnabled(true);

        TextView lblexp = (TextView) view.findViewById(R.id.lblexp);
        Resources res = getResources();
        // Only serialColor is applied, to the experience label.
        int serialColor = res.getColor(R.color.colorPrimary);
        int inactiveSerial = res.getColor(R.color.red);
        lblexp.setTextColor(serialColor);


    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-syncs the panels with the indicator after the fragment resumes. Position 3 has no
        // branch here, so the panels keep whatever visibility they last had.
        int step = stepIndicator.getCurrentStepPosition();
        if (step == 0) {
            ste1.setVisibility(View.VISIBLE);
            ste2.setVisibility(View.GONE);
            ste3.setVisibility(View.GONE);
            ste4.setVisibility(View.GONE);
            fabadd.hide();
        }

        if (step == 1) {
            ste1.setVisibility(View.GONE);
            ste2.setVisibility(View.VISIBLE);
            ste3.setVisibility(View.GONE);
            ste4.setVisibility(View.GONE);
            fabadd.hide();
        }
        if (step == 2) {
            ste1.setVisibility(View.GONE);
            ste2.setVisibility(View.GONE);
            ste3.setVisibility(View.VISIBLE);
            ste4.setVisibility(View.GONE);
            subdriverchanged();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the shared list when the fragment is destroyed, together with the adapter data
        // that points at it.
        driverlist.clear();
    }

    /**
     * Opens a non-cancelable dialog for one extra driver. Send validates the input like step 0,
     * rejects a register already in driverlist and starts an "extra" lookup. The dialog closes
     * from onPostExecute only on success, or from the close button. Errors while building the
     * dialog are printed and no dialog appears.
     */
    private void Subadd() {
        try {
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.subdriver_add);
            dialog.setCancelable(false);
            final Button btnclose = (Button) dialog.findViewById(R.id.btnclose);
            final Button btnsend = (Button) dialog.findViewById(R.id.btnsend);


            // These locals shadow the fragment's fields of the same names, so the send listener
            // reads the dialog's inputs and not the main form's.
            final EditText etfname = (EditText) dialog.findViewById(R.id.etfname);
            final EditText etlname = (EditText) dialog.findViewById(R.id.etname);
            final EditText etregister = (EditText) dialog.findViewById(R.id.etregister);
            final EditText etturshlaga = (EditText) dialog.findViewById(R.id.etturshlaga);
            final Spinner spf = (Spinner) dialog.findViewById(R.id.spfirst);
            final Spinner sps = (Spinner) dialog.findViewById(R.id.spsecond);


            RGSpinnerAdap arads = new RGSpinnerAdap(getActivity(), R.layout.spinner_rows, Globals.chars);
            spf.setAdapter(arads);
            sps.setAdapter(arads);


            btnclose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            btnsend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String reg = etregister.getText().toString().trim();
                    if (reg.isEmpty() || reg.length() != 8) {
                        etregister.setError("Регистрийн дугаараа зөв оруулна уу.");
                        return;
                    } else etregister.setError(null);


                    if (!Valids.validateAwto(etfname, etlname, etturshlaga)) {
                        Toast.makeText(getActivity(), "Та мэдээллээ бүрэн гүйцэт бөглөнө үү.", Toast.LENGTH_LONG).show();

                        return;
                    }
                    String fname = etfname.getText().toString().trim();
                    String lname = etlname.getText().toString().trim();
                    String rgnumber = spf.getSelectedItem().toString() + sps.getSelectedItem().toString() + etregister.getText().toString().trim();
                    String exp = etturshlaga.getText().toString().trim();

                    // The duplicate check compares the new register with getRn() of each extra
                    // driver. The main driver's register is not in driverlist, so this check does
                    // not catch it.
                    for (int i = 0; i < driverlist.size(); i++) {
                        if (driverlist.get(i).getRn().equals(rgnumber)) {
                            Toast.makeText(getActivity(), rgnumber + "- регистрийн дугаартай жолооч байна.", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // As in step 0, lname is passed in the fname slot. On success doInBackground
                    // appends the new DriverModel, and onPostExecute refreshes the list and closes
                    // the dialog.
                    new SendData("dcli_getdriver", "extra", lname, fname, rgnumber, exp, (AppCompatActivity) getActivity()).execute();
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides the soft keyboard from whichever view has focus. When no view has focus nothing
     * happens, and any exception is printed and ignored.
     */
    private void keyboardhide() {
        try {
            View view1 = getActivity().getCurrentFocus();
            if (view1 != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One task per server request. func picks the payload and the parsing, and type carries the
     * main argument: "main" or "extra" for dcli_getdriver, the plate for dcli_getvehicle, the
     * register for dcli_removedriver, and "1" or "0" for dcli_calculate. The result code is 1 for
     * success, 0 for no reply or a server failure, and 3 for a reply whose Data could not be
     * parsed.
     */
    class SendData extends AsyncTask<Integer, Integer, Integer> {
        String func, type, fname, lname, exp, rgnumber;

        String Familyname, Exp, Zipcode;
        AppCompatActivity act;
        /**
         * Filled from the reply in doInBackground and read in onPostExecute. A non-null Desc with
         * code 0 means the server reported a failure.
         */
        String Succeed = null;
        String Desc = null;
        String Code = null;


        SendData(String func, String type, String fname, String lname, String rgnumber, String exp, AppCompatActivity act) {
            this.act = act;
            this.fname = fname;
            this.lname = lname;
            this.exp = exp;
            this.rgnumber = rgnumber;
            this.func = func;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            keyboardhide();
            // The dialog is shown on the activity given to the constructor, and the fragment-level
            // progress field takes it.
            progress = ProgressDialog.show(act, "", act.getResources().getString(R.string.loading));
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            // If a put throws, the exception is printed and the request still goes out with
            // whatever keys were added.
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
                } else if (func.equals("dcli_removedriver")) {
                    jsn.put("register_no", type);
                }
                else if (func.equals("dcli_calculate")) {
                    jsn.put("IsLimitedDrivers", type);
                }

                Log.e("sendjsonformat", jsn.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            SoapService so = new SoapService();
            // A null reply skips all parsing and returns 0 with Desc still null, so onPostExecute
            // shows the no-reply toast.
            SoapObject requestresult = so.soapRequest(func, "1", jsn.toString());
            if (requestresult != null) {
                Log.e("rrrrrrrrrrr", requestresult.toString());
                // Success is the literal string "true" in the Succeed property; any other value
                // takes the failure branch below.
                Succeed = requestresult.getProperty("Succeed").toString();
                if (Succeed.equals("true")) {
                    // Removal needs nothing from Data; onPostExecute does the list change.
                    if (func.equals("dcli_removedriver")) {
                        return 1;
                    } else {
                        String tmpresult = requestresult.getProperty("Data").toString();
                        if (func.equals("dcli_calculate")) {
                            String res=requestresult.getProperty("Data2").toString();
                            // Data is the yearly premium as a whole number, formatted with US
                            // grouping commas. For example, 1234567 becomes "1,234,567 ₮", and the
                            // Data2 text follows after a blank line.
                            long k=Long.parseLong(tmpresult);
                            DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getInstance(Locale.US);
                            decimalFormat.applyPattern("#,###,###,###");
                            String dds=decimalFormat.format(k)+" \u20AE";

                            Desc="Жилийн хураамж: "+dds+"\n\n"+res;
                            return 1;
                        } else {
                            Log.e("jsondataaaaaaaaa", tmpresult.toString());
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(tmpresult);
                                if (func.equals("dcli_getdriver")) {
                                    // Each getString throws JSONException when its key is missing,
                                    // so a reply without any one of these keys returns 3. For
                                    // "main", only Exp, Familyname and Zipcode are kept, in task
                                    // fields; the other values are read but not stored.
                                    if (type.equals("main")) {
                                        Exp = jsonObject.getString("Exp").toString();
                                        String PNumAmends = jsonObject.getString("PNumAmends").toString();
                                        String Phone = jsonObject.getString("Phone").toString();
                                        String Dln = jsonObject.getString("Dln").toString();
                                        String rn = jsonObject.getString("rn").toString();
                                        String Email = jsonObject.getString("Email").toString();
                                        String PGroup = jsonObject.getString("PGroup").toString();
                                        String Address = jsonObject.getString("Address").toString();
                                        Familyname = jsonObject.getString("Familyname").toString();
                                        Zipcode = jsonObject.getString("Zipcode").toString();
                                        String Mdln = jsonObject.getString("Mdln").toString();
                                    } else {
                                        String Exp = jsonObject.getString("Exp").toString();
                                        String PNumAmends = jsonObject.getString("PNumAmends").toString();
                                        String Phone = jsonObject.getString("Phone").toString();
                                        String Dln = jsonObject.getString("Dln").toString();
                                        String rn = jsonObject.getString("rn").toString();
                                        String Email = jsonObject.getString("Email").toString();
                                        String PGroup = jsonObject.getString("PGroup").toString();
                                        String Address = jsonObject.getString("Address").toString();
                                        String Familyname = jsonObject.getString("Familyname").toString();
                                        String Zipcode = jsonObject.getString("Zipcode").toString();
                                        String Mdln = jsonObject.getString("Mdln").toString();
                                        // The new driver is appended during the background work.
                                        // The adapter is only notified later, in onPostExecute.
                                        driverlist.add(new DriverModel(lname, fname, Exp, PNumAmends, Phone, Dln, rn, Email, PGroup, Address, Familyname, Zipcode, Mdln));
                                    }
                                } else if (func.equals("dcli_getvehicle")) {
                                    // All ten keys must be present or the lookup returns 3. Only
                                    // Make, Model and Color are shown.
                                    String Model = jsonObject.getString("Model").toString();
                                    String Enginecapacity = jsonObject.getString("Enginecapacity").toString();
                                    String Number = jsonObject.getString("Number").toString();
                                    String Rn = jsonObject.getString("Rn").toString();
                                    String Transporttype = jsonObject.getString("Transporttype").toString();
                                    String Vin = jsonObject.getString("Vin").toString();
                                    String Payloadcapacity = jsonObject.getString("Payloadcapacity").toString();
                                    String Seatingcapacity = jsonObject.getString("Seatingcapacity").toString();
                                    String Color = jsonObject.getString("Color").toString();
                                    String Make = jsonObject.getString("Make").toString();


                                    //txtvehicledata
                                     final String mk=Make;
                                    final String md=Model;
                                    final String cl=Color;
                                    // doInBackground runs off the main thread, so the text view is
                                    // updated through runOnUiThread. That text later feeds the
                                    // vehicle section of step 3.
                                    act.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtvehicledata.setText("Үйлдвэрлэгч: "+mk+"\nЗагвар: "+md+"\nӨнгө: "+cl);
                                        }
                                    });


                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                return 3;
                            }
                        }
                    }
                } else {
                    // On a server failure, Desc carries the message that onPostExecute shows
                    // through Globals.showMessage.
                    Desc = requestresult.getProperty("Desc").toString();
                    Code = requestresult.getProperty("Code").toString();
                    return 0;
                }

                // Reached after a successful dcli_getdriver or dcli_getvehicle parse.
                return 1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);
            // The dialog is closed before any result handling, whatever the code.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            if (code == 1) {
                if (func.equals("dcli_getdriver")) {
                    if (type.equals("main")) {
                        ste1.setVisibility(View.GONE);
                        ste2.setVisibility(View.VISIBLE);
                        ste3.setVisibility(View.GONE);
                        ste4.setVisibility(View.GONE);
                        fabadd.hide();
                        // A confirmed main driver moves the form from position 0 to the plate
                        // step.
                        stepIndicator.setCurrentStepPosition(stepIndicator.getCurrentStepPosition() + 1);
                        btnnext.setText("Дараах");
                    } else if (type.equals("extra")) {
                        recyclerAdapter.notifyDataSetChanged();
                        if (dialog != null)
                            dialog.dismiss();
                    }
                }
                if (func.equals("dcli_getvehicle")) {
                    // A confirmed vehicle only records the plate that was looked up. Moving to
                    // step 2 waits for the next press of btnnext.
                    isstep3=true;
                    vehiclePlate = type;
                }
                if (func.equals("dcli_removedriver")) {
                    // For removal, fname holds the row position as a string. For example, "2"
                    // removes the third extra driver.
                    int po = Integer.parseInt(fname);
                    driverlist.remove(po);

                    recyclerAdapter.notifyDataSetChanged();
                }
                if (func.equals("dcli_calculate")) {

                    if(Desc!=null)
                    {
                        showresult(Desc);
                    }
                }

            } else if (code == 3) {
                Toast.makeText(getActivity(), "json exception", Toast.LENGTH_LONG).show();
            } else if (Desc != null) {
                Globals.showMessage(act, Desc);
            } else {
                Toast.makeText(act, "Хүсэлтийн хариу ирсэнгүй.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
