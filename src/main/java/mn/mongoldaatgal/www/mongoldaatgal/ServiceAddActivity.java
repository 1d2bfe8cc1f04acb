/*
 * Collects a vehicle service record over a three-step form and posts it to a SOAP endpoint.
 * onCreate reads the vehicle id, mark and plate number from the launching intent, binds the views
 * through findstep1, findstep2 and findstep3, and wires the next and previous buttons. Those
 * buttons move between three panels and keep a StepIndicator in step with the panel shown. When
 * the next button shows the label it gets on the last panel, a click checks the date and calls
 * sendService, which packs every field into one JSON object and hands it to the SendService task.
 * That task shows a shared progress dialog, calls the service off the main thread, and on success
 * broadcasts an event and returns to MainActivity.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;

import mn.mongoldaatgal.www.mongoldaatgal.service.SoapService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * Every view field stays null until the findstep methods and the findViewById calls in onCreate
 * run, so any code that reads them must run after that point.
 */
public class ServiceAddActivity extends AppCompatActivity {
       EditText type_tosshuur;
       EditText count_tosshuur;
       EditText ettype_hurdnii;
       EditText etcount_hurdnii;
       EditText ettype_mehanic_hurdnii;
       EditText etcount_mehanic_hurdnii;
       EditText ettype_horgoltiin_shingen;
       EditText etcount_horgoltn_shingen;
       EditText ettypegidriin_shingen;
       EditText etcount_gidrnshingen;
       EditText ettype_reductor;
       EditText etcount_reductor;
       EditText ettype_shuur;
       EditText etcount_shuur;
       EditText ettype_sewche;
       EditText etcount_sewche;
       EditText ettype_holhaalt;
       EditText etcount_holhaalt;
       EditText ettooromz_naklat;
       EditText etcount_naklat;

       EditText etkmzaalt;
       EditText etzowolgoo;
       EditText etserviceinfo;

       EditText etmehanic;
       EditText etmark;

       EditText etdate;
       Button btnnext;
       Button btnprev;

       /**
        * Today's date, read in onCreate from myCalendar. Month is zero-based as Calendar returns
        * it, so January is 0 and the displayed value adds 1. These values also seed the date
        * picker.
        */
       int Year;
       int Month;
       int Day;
       /**
        * vid is sent as vehicle_id in the payload. vmark is shown together with the plate number
        * in etmark.
        */
       String vid,vmark;

       /**
        * The three form panels. Exactly one is visible at a time, and it matches the indicator
        * position 0, 1 or 2.
        */
       LinearLayout ste1;
       LinearLayout ste2;
       LinearLayout ste3;

       AppCompatCheckBox cbhodolguur;
       AppCompatCheckBox cbhvchdamjuulah;
       AppCompatCheckBox cdtulguur;
       AppCompatCheckBox cdtsahilgaan;
       AppCompatCheckBox cdbusad;

String ulsiindugaar;
/**
 * Shared with SendService, which creates the dialog in onPreExecute and dismisses it in
 * onPostExecute.
 */
private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_add);
        // myCalendar is a field initialized at its declaration, which runs before onCreate, so it
        // already holds the current time here.
        Year = myCalendar.get(Calendar.YEAR);
        Month = myCalendar.get(Calendar.MONTH);
        Day = myCalendar.get(Calendar.DAY_OF_MONTH);
        Intent aIntent = getIntent();
        // The launching intent must carry vehicleid, vehiclemark and vehicleulsiindugaar. Each
        // value is turned to text with toString, so a missing extra or a missing bundle makes this
        // line throw.
        vid = aIntent.getExtras().get("vehicleid").toString();
        vmark = aIntent.getExtras().get("vehiclemark").toString();
        ulsiindugaar = aIntent.getExtras().get("vehicleulsiindugaar").toString();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.parseColor("#0959a7"));
        setSupportActionBar(toolbar);
        // The up arrow enabled here is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("  Үйлчилгээ нэмэх");
        // Must run before the next line, which writes into etmark.
        findstep1();
        etmark.setText(vmark+" "+ulsiindugaar);
        //----------------------step2--------------------------
        findstep2();

        //----------------------step3--------------------------
         findstep3();

        //-----------------------------------------------
        String day = "" + Day;
        // Pads month and day to two digits. Month 2 becomes "03" and Day 5 becomes "05", so the
        // field reads Year followed by ".03.05". datestart produces the same year.month.day form.
        String month = "" + (Month+1);
        if (Month+1 < 10) {
            month = "0" + (Month+1);
        }
        if (Day < 10) {

            day = "0" + Day;
        }
        String pickdate = Year + "." + month + "." + day;


        etdate.setText(pickdate);
        etdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the picker on the date captured in onCreate. datestart writes the chosen
                // date back into etdate.
                new DatePickerDialog(ServiceAddActivity.this, datestart, Year, Month, Day).show();
            }
        });

        ste1=(LinearLayout) findViewById(R.id.step1layout);
        ste2=(LinearLayout) findViewById(R.id.step2layout);
        ste3=(LinearLayout) findViewById(R.id.step3layout);
        btnnext=(Button) findViewById(R.id.btnnext);
        btnprev=(Button) findViewById(R.id.btnprev);

        // The form starts on panel 0. The indicator is not clickable, so its position changes only
        // through the two buttons, and both buttons read it to decide which panel to show.
        final StepIndicator stepIndicator = findViewById(R.id.step_indicator);
        stepIndicator.setStepsCount(3);
        stepIndicator.setCurrentStepPosition(0);
        ste1.setVisibility(View.VISIBLE);
        ste2.setVisibility(View.GONE);
        ste3.setVisibility(View.GONE);
        stepIndicator.setClickable(false);

    btnnext.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        // The button label doubles as state. It is set to the saving label only when panel 2 is
        // shown, so a click either saves or advances.
        String txtb= btnnext.getText().toString();
        if(txtb.equals("Хадгалах")){
            String ogn  = etdate.getText().toString();
            // An empty date sends the user back to panel 0 with an error on etdate and restores
            // the advancing label. Later clicks then advance through the panels again before a
            // save can happen.
            if(ogn.isEmpty()){
                Toast.makeText(getApplicationContext() ,"Үйлчилгээ хийсэн огноогоо оруулна уу." , Toast.LENGTH_LONG ).show();
                etdate.setError("Үйлчилгээ хийсэн огноогоо оруулна уу.");
                ste1.setVisibility(View.VISIBLE);
                ste2.setVisibility(View.GONE);
                ste3.setVisibility(View.GONE);
                stepIndicator.setCurrentStepPosition(0);
                btnnext.setText("Дараах");
                btnprev.setAlpha(0.8f);

            }else{
                // Only the date is checked for emptiness. Every other field is sent as typed,
                // including empty strings.
                sendService();
                
            }


        }else{
            // Position p becomes p + 1. From 0, panel 1 shows. From 1, panel 2 shows and the label
            // switches to the saving label. On panel 2 the label already matches the saving branch
            // above, so this branch is not reached there.
            int Nexter = stepIndicator.getCurrentStepPosition();
            if(Nexter <= 3){
                // Full opacity marks the previous button as active once the user has moved off
                // panel 0.
                btnprev.setAlpha(1f);
                int n = Nexter + 1 ;

                if (n == 0){
                    ste1.setVisibility(View.VISIBLE);
                    ste2.setVisibility(View.GONE);
                    ste3.setVisibility(View.GONE);
                    stepIndicator.setCurrentStepPosition(n);
                    btnnext.setText("Дараах");
                }
                if (n==1){
                    ste1.setVisibility(View.GONE);
                    ste2.setVisibility(View.VISIBLE);
                    ste3.setVisibility(View.GONE);
                    stepIndicator.setCurrentStepPosition(n);
                    btnnext.setText("Дараах");
                }
                if (n==2){
                    ste1.setVisibility(View.GONE);
                    ste2.setVisibility(View.GONE);
                    ste3.setVisibility(View.VISIBLE);
                    stepIndicator.setCurrentStepPosition(n);
                    btnnext.setText("Хадгалах");
                }
            }
        }




        }
    });

        btnprev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Position p becomes p - 1. On panel 0 this gives -1, which matches no branch, so
                // nothing changes. Moving back from panel 2 restores the advancing label.
                int Nexter = stepIndicator.getCurrentStepPosition();
               int n = Nexter - 1;

                    if (n == 0){
                        ste1.setVisibility(View.VISIBLE);
                        ste2.setVisibility(View.GONE);
                        ste3.setVisibility(View.GONE);
                        stepIndicator.setCurrentStepPosition(n);
                        btnnext.setText("Дараах");
                    }
                    if (n==1){
                        ste1.setVisibility(View.GONE);
                        ste2.setVisibility(View.VISIBLE);
                        ste3.setVisibility(View.GONE);
                        stepIndicator.setCurrentStepPosition(n);
                        btnnext.setText("Дараах");
                    }
                    if (n==2){
                        ste1.setVisibility(View.GONE);
                        ste2.setVisibility(View.GONE);
                        ste3.setVisibility(View.VISIBLE);
                        stepIndicator.setCurrentStepPosition(n);
                        btnnext.setText("Дараах");
                    }
                    // The previous button is dimmed to 0.8 whenever panel 0 is showing, the same
                    // dimming the empty-date reset applies.
                    if(ste1.getVisibility() == View.VISIBLE){

                        btnprev.setAlpha(0.8f);
                    }else{
                        btnprev.setAlpha(1f);
                    }




            }
        });

    }
    /**
     * Builds {vehicle_id, service_date, services: [...]} from the current field values and starts
     * SendService. The services array holds one object per entry, each with service_type and, for
     * most, service_product. It always has ten product entries, zero to five checkbox entries and
     * four text entries, so 14 to 19 objects in all.
     */
    private  void  sendService(){
        JSONObject updates = new JSONObject();
        // Each put is wrapped in its own try. A JSONException only prints a stack trace, and the
        // entry is still appended to the array even if it is missing keys.
        try {
            updates.put("vehicle_id", vid);
            updates.put("service_date", etdate.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray array = new JSONArray();

        JSONObject updates1 = new JSONObject();
        // Each of the ten product entries pairs a type field with a count field. It is always
        // added, even when both are empty, with the trimmed text as values, and quantities are
        // sent as strings rather than numbers.
        try {
            updates1.put("service_type", "engine_oil");
            updates1.put("service_product", type_tosshuur.getText().toString().trim());
            updates1.put("service_product_quantity", count_tosshuur.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        array.put(updates1);
        JSONObject updates2 = new JSONObject();
        try {
            updates2.put("service_type", "auto_crop_oil");
            updates2.put("service_product", ettype_hurdnii.getText().toString().trim());
            updates2.put("service_product_quantity", etcount_hurdnii.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        array.put(updates2);  JSONObject updates3 = new JSONObject();
        try {
            updates3.put("service_type", "manual_crop_oil");
            updates3.put("service_product", ettype_mehanic_hurdnii.getText().toString().trim());
            updates3.put("service_product_quantity", etcount_mehanic_hurdnii.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        array.put(updates3);  JSONObject updates4 = new JSONObject();
        try {
            updates4.put("service_type", "antifreeze");
            updates4.put("service_product", ettype_horgoltiin_shingen.getText().toString().trim());
            updates4.put("service_product_quantity", etcount_horgoltn_shingen.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        array.put(updates4);  JSONObject updates5 = new JSONObject();
        try {
            updates5.put("service_type", "gidr");
            updates5.put("service_product", ettypegidriin_shingen.getText().toString().trim());
            updates5.put("service_product_quantity", etcount_gidrnshingen.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        array.put(updates5);  JSONObject updates6 = new JSONObject();
        try {
            updates6.put("service_type", "reductor");
            updates6.put("service_product", ettype_reductor.getText().toString().trim());
            updates6.put("service_product_quantity", etcount_reductor.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        array.put(updates6);  JSONObject updates7 = new JSONObject();
        try {
            updates7.put("service_type", "fuel_filter");
            updates7.put("service_product", ettype_shuur.getText().toString().trim());
            updates7.put("service_product_quantity", etcount_shuur.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        array.put(updates7);  JSONObject updates8 = new JSONObject();
        try {
            updates8.put("service_type", "Spark_plug");
            updates8.put("service_product", ettype_sewche.getText().toString().trim());
            updates8.put("service_product_quantity", etcount_sewche.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        array.put(updates8);  JSONObject updates9 = new JSONObject();
        try {
            updates9.put("service_type", "collector");
            updates9.put("service_product", ettype_holhaalt.getText().toString().trim());
            updates9.put("service_product_quantity", etcount_holhaalt.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        array.put(updates9);  JSONObject updates10 = new JSONObject();
        try {
            updates10.put("service_type", "brake_pad");
            updates10.put("service_product", ettooromz_naklat.getText().toString().trim());
            updates10.put("service_product_quantity", etcount_naklat.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        array.put(updates10);
        JSONObject updates11 = new JSONObject();
        // Checkbox entries carry only service_type and are appended only when the box is checked.
        // They are added in the order engine, transmission, electrical, others, bearing_barts,
        // which differs from the order the checkboxes are bound in findstep2.
        try {
            if(cbhodolguur.isChecked()){
                updates11.put("service_type", "engine");
            array.put(updates11);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject updates12 = new JSONObject();
        try {
            if(cbhvchdamjuulah.isChecked()){
                updates12.put("service_type", "transmission");
            array.put(updates12);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject updates13 = new JSONObject();
        try {
            if(cdtsahilgaan.isChecked()){
                updates13.put("service_type", "electrical");
            array.put(updates13);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject updates14 = new JSONObject();
        try {
            if(cdbusad.isChecked()){
                updates14.put("service_type", "others");
            array.put(updates14);
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject updates15 = new JSONObject();
        try {
            if(cdtulguur.isChecked()){
                updates15.put("service_type", "bearing_barts");
                array.put(updates15);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject updates16 = new JSONObject();
        // The last four entries reuse service_product for free text: the mileage, the mechanic,
        // the advice and the service description.
        try {
            updates16.put("service_type","miles");
            updates16.put("service_product",etkmzaalt.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        array.put(updates16);
        JSONObject updates17 = new JSONObject();
        try {
            updates17.put("service_type","mechanic");
            updates17.put("service_product",etmehanic.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        array.put(updates17);
        JSONObject updates18 = new JSONObject();
        try {
            updates18.put("service_type","advice");
            updates18.put("service_product",etzowolgoo.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        array.put(updates18);
        JSONObject updates19 = new JSONObject();
        try {
            updates19.put("service_type","service_desc");
            updates19.put("service_product",etserviceinfo.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        array.put(updates19);
        try {
            updates.put("services",array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Writes the full payload to the error log under the tag ilgeeh before sending.
        Log.e("ilgeeh",updates.toString());
        (new SendService(this,updates)).execute();
    }
  /**
   * Binds etmark and etdate, which onCreate fills, plus etkmzaalt and etmehanic, which sendService
   * sends as the miles and mechanic entries.
   */
  private void findstep1(){
      etmark = findViewById(R.id.etmark);
      etdate = findViewById(R.id.etdate);
      etkmzaalt = findViewById(R.id.etkmzaalt);
      etmehanic = findViewById(R.id.etmehanic);
  }
/**
 * Binds the ten type and count pairs and the five checkboxes that sendService reads. Each EditText
 * pair maps to one service_type; for example, type_tosshuur and count_tosshuur go under
 * engine_oil.
 */
private void findstep2(){
    type_tosshuur = findViewById(R.id.type_tosshuur);
    count_tosshuur = findViewById(R.id.count_tosshuur);
    ettype_hurdnii = findViewById(R.id.ettype_hurdnii);
    etcount_hurdnii = findViewById(R.id.etcount_hurdnii);
    ettype_mehanic_hurdnii = findViewById(R.id.ettype_mehanic_hurdnii);
    etcount_mehanic_hurdnii = findViewById(R.id.etcount_mehanic_hurdnii);
    ettype_horgoltiin_shingen = findViewById(R.id.ettype_horgoltiin_shingen);
    etcount_horgoltn_shingen = findViewById(R.id.etcount_horgoltn_shingen);
    ettypegidriin_shingen = findViewById(R.id.ettypegidriin_shingen);
    etcount_gidrnshingen = findViewById(R.id.etcount_gidrnshingen);
    etcount_reductor = findViewById(R.id.etcount_reductor);
    ettype_shuur = findViewById(R.id.ettype_shuur);
    etcount_shuur = findViewById(R.id.etcount_shuur);
    ettype_sewche = findViewById(R.id.ettype_sewche);
    etcount_sewche = findViewById(R.id.etcount_sewche);
    ettype_holhaalt = findViewById(R.id.ettype_holhaalt);
    etcount_holhaalt = findViewById(R.id.etcount_holhaalt);
    ettooromz_naklat = findViewById(R.id.ettooromz_naklat);
    etcount_naklat = findViewById(R.id.etcount_naklat);
    ettype_reductor = findViewById(R.id.ettype_reductor);

     cbhodolguur = findViewById(R.id.cbhodolguur);
     cbhvchdamjuulah = findViewById(R.id.cbhvchdamjuulah);
     cdtulguur = findViewById(R.id.cdtulguur);
     cdtsahilgaan = findViewById(R.id.cdtsahilgaan);
     cdbusad = findViewById(R.id.cdbusad);
}
    /**
     * Binds the two free-text fields that sendService sends as advice and service_desc.
     */
    private void findstep3(){
        etzowolgoo = findViewById(R.id.etzowolgoo);
        etserviceinfo = findViewById(R.id.etserviceinfo);
    }

    /**
     * Initialized with the field declarations before onCreate runs, so onCreate can read today's
     * date from it.
     */
    Calendar myCalendar = Calendar.getInstance();

    /**
     * Receives a zero-based month from the picker, adds 1 and pads both parts. A monthOfYear of 0
     * and a dayOfMonth of 9 become the year followed by ".01.09".
     */
    DatePickerDialog.OnDateSetListener datestart = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            int mnt = monthOfYear + 1;
            String month = "" + mnt;
            String day = "" + dayOfMonth;
            if (mnt < 10) {
                month = "0" + mnt;
            }

            if (dayOfMonth < 10) {
                day = "0" + dayOfMonth;
            }

            String pickdate = "" + year + "." + month + "." + day;

            etdate.setText(pickdate);
        }
    };


    /**
     * Broadcasts an intent with action mn.mongoldaatgal.filter.EVENTS and a single string extra
     * keyed by cmdname, reaching any receiver registered for that action. SendService calls it on
     * success with the key recdiverdata.
     */
    public void send_cmd(String cmdname, String cmdtext) {
        Intent intent = new Intent();
        intent.setAction("mn.mongoldaatgal.filter.EVENTS");
        intent.putExtra(cmdname, cmdtext);
        sendBroadcast(intent);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar up arrow acts as the back button and consumes the event. Every other
            // item goes to the default handling.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Sends the JSON payload through SoapService off the main thread. doInBackground returns 1
     * when the reply's Succeed property is the text "true" and 0 otherwise. It keeps Desc and Code
     * from a rejected reply, so onPostExecute can tell a rejection from no reply.
     */
    class SendService extends AsyncTask<Integer, Integer, Integer> {
        AppCompatActivity act;
    JSONObject jsonObject;
    /**
     * Stays null unless a reply arrives. Desc and Code are filled only when Succeed is not "true".
     */
    String Succeed=null;
        String Desc=null;
        String Code=null;

        SendService(AppCompatActivity act,JSONObject jsonObject) {
            this.act = act;
            this.jsonObject = jsonObject;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

                // Stores the dialog in the activity's progress field, which onPostExecute later
                // dismisses.
                progress = ProgressDialog.show(act, "", act.getResources().getString(R.string.loading));

        }

        @Override
        protected Integer doInBackground(Integer... params) {
            SoapService si = new SoapService();
            // Calls the vehicleserviceadd operation with "1" as the second argument and the
            // payload as text. A null result means no usable reply; it yields 0 and leaves Desc
            // null.
            SoapObject detail = si.soapRequest("vehicleserviceadd", "1", jsonObject.toString());
            if (detail == null) {
                return 0;
            }
            else {
                Succeed = detail.getProperty("Succeed").toString();
                if (Succeed.equals("true")) {
                        return 1;
                    }else {
                        Desc = detail.getProperty("Desc").toString();
                        Code = detail.getProperty("Code").toString();
                        return 0;
                    }
                }

        }
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Checked before dismissing because the dialog may be null or already closed.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            // On success, the event is broadcast, then MainActivity is started with
            // FLAG_ACTIVITY_SINGLE_TOP and this form is finished. With that flag, a MainActivity
            // already at the top of the task receives the intent instead of a new instance being
            // created.
            if (result == 1) {
                send_cmd("recdiverdata", "hello");
                Intent intent = new Intent(act, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                act.finish();
                act.startActivity(intent);
            }
            else if (result == 3) {
                Toast toast = Toast.makeText(act,"json exception",Toast.LENGTH_LONG);
                toast.show();
            }
           else if (Desc != null) {
                    if (Code.equals("1004")) {
                        Toast toast = Toast.makeText(act,Desc,Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        Toast toast = Toast.makeText(act,Desc,Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    Toast toast = Toast.makeText(act, "Хүсэлтийн хариу ирсэнгүй.",Toast.LENGTH_LONG);
                    toast.show();
                }

        }
    }
}
