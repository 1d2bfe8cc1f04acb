/*
 * Shows and edits the signed-in user's profile: the name fields, register number, door address,
 * phone, email and a three-level address picked through cascading spinners. loadinfo copies the
 * profile from the GlobalManager session map into the activity fields, refills the three address
 * lists from the local "addresses" table and checks which part of the profile is missing.
 * Depending on that check, it prompts for or opens one of three small dialogs. The save button and
 * each dialog start an UpdateInfo task, which posts the whole profile as JSON to the "updatecust"
 * SOAP call and writes the returned profile back into the session. On success, onPostExecute calls
 * loadinfo(false, ...) again, so the screen reloads and the next missing part is asked for
 * straight away.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;

import mn.mongoldaatgal.www.mongoldaatgal.adapters.AddressModel;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.RGSpinnerAdap;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.SpinnerAdap;
import mn.mongoldaatgal.www.mongoldaatgal.service.SoapService;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class UserInfoConfigActivity extends AppCompatActivity {
    /**
     * Database source that displayAddress opens on every call and closes again before it returns.
     */
    private DbHelper mHelper;
    private SQLiteDatabase dataBase;
    public GlobalManager session;
    /**
     * Level-1, level-2 and level-3 rows of the addresses table, filled by displayAddress and read
     * by setDistrict and setBaghoroo. aimaghot gets a placeholder with an empty key in front
     * unless the stored addresscode has six characters.
     */
    private ArrayList<AddressModel> aimaghot=new ArrayList<AddressModel>();
    private ArrayList<AddressModel> sumduureg=new ArrayList<AddressModel>();
    private ArrayList<AddressModel> baghoroo=new ArrayList<AddressModel>();
    /**
     * Key of the chosen level-3 address, or "" while no level-3 entry is selected. Every spinner
     * listener above that level clears it, and both the main form and pleaseAddress use this one
     * field.
     */
    private String sendaddress_code="";
    /**
     * One progress dialog shared by all UpdateInfo runs. It is shown in onPreExecute and dismissed
     * in onPostExecute.
     */
    private ProgressDialog progress;
    /**
     * Profile copied from the session map by loadinfo. The dialogs send these values unchanged for
     * every part they do not edit.
     */
    private String cifid="";
    private String phone="";
    private String sessionid="";
    private String lang="";
    private String loginname="";
    private String password="";
    private String channel="";
    private String version="";
    private String name="";
    private String lname="";
    private String r_no="";
    private String address="";
    private String email="";
    private String addresscode="";
    private String status="";
    EditText txtlname;
    EditText txtname;
    EditText txtregister_no;
    EditText txtdoor;
    EditText txtphone;
    EditText txtemail;
    Spinner spRegion;
    Spinner spDistrict;
    Spinner sphoroolol;
    /**
     * One adapter over Globals.chars serves both spf and sps, which hold the first and second
     * characters of the register number.
     */
    RGSpinnerAdap chadapter;
    Spinner spf;
    Spinner sps;
    /**
     * Level-1 adapter for spRegion, built over the aimaghot list.
     */
    SpinnerAdap adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_infoconfig);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.parseColor("#0959a7"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Хэрэглэгчийн мэдээлэл");
        mHelper=new DbHelper(this);
        session=new GlobalManager(this);
        AppCompatButton btnsave=(AppCompatButton)findViewById(R.id.btnsave);
        txtlname=(EditText)findViewById(R.id.txtlname);
        txtname=(EditText)findViewById(R.id.txtname);
        txtregister_no=(EditText)findViewById(R.id.txtregister_no);
        txtdoor=(EditText)findViewById(R.id.txtdoor);
        txtphone=(EditText)findViewById(R.id.txtphone);
        txtemail=(EditText)findViewById(R.id.txtemail);
        spRegion=(Spinner)findViewById(R.id.spRegion);
        spDistrict=(Spinner)findViewById(R.id.spDistrict);
        sphoroolol=(Spinner)findViewById(R.id.sphoroolol);
        spf=(Spinner)findViewById(R.id.spfirst);
        sps=(Spinner)findViewById(R.id.spsecond);
        chadapter=new RGSpinnerAdap(this,R.layout.spinner_rows, Globals.chars);
        spf.setAdapter(chadapter);
        sps.setAdapter(chadapter);
        // The adapter wraps aimaghot before loadinfo fills it. loadinfo must run before the
        // adapter is attached so that displayData can look up the stored region in a populated
        // list. Attaching resets the selection, so displayData runs again afterwards.
        adapter=new SpinnerAdap(this, R.layout.spinner_rows, aimaghot,1);
        loadinfo(true,"");
        spRegion.setAdapter(adapter);
        displayData();
        // Each selection rebuilds the second and third spinners for the chosen level-1 entry.
        // Selecting the placeholder leaves them as they are, because setDistrict ignores an empty
        // key.
        spRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A new level-1 choice drops any earlier level-3 code, so save stays blocked until
                // the cascade reaches level 3 again.
                sendaddress_code="";
                setDistrict(spDistrict,sphoroolol,aimaghot.get(i));
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // A code is only present at save time if a level-3 selection callback has run since this
        // point.
        sendaddress_code="";
        btnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty or malformed fields stop the save with a toast before the address or the
                // network is checked.
                boolean valid=Valids.validate(txtlname,txtname,txtregister_no,txtdoor,txtemail,txtphone);
                if (!valid) {
                    Toast.makeText(UserInfoConfigActivity.this, "Та мэдээллээ бүрэн гүйцэт бөглөнө үү.", Toast.LENGTH_LONG).show();
                } else {
                    boolean validaddress=true;
                    // An empty code means no level-3 entry was reached, for example when the
                    // placeholder or a level-1 entry with no level-2 children is selected.
                    if(sendaddress_code.equals("")){
                        validaddress=false;
                    }
                    if (!validaddress) {
                        Toast.makeText(UserInfoConfigActivity.this, "Хаягаа сонгоно уу.", Toast.LENGTH_LONG).show();
                    }else{
                        // The register number is sent as the two spinner characters followed by
                        // the typed part. For example, characters "A" and "B" with "12345678"
                        // typed give "AB12345678", which is the ten-character form that
                        // displayData splits again.
                        String s1 = spf.getSelectedItem().toString();
                        String s2 = sps.getSelectedItem().toString();
                        String s3 = txtregister_no.getText().toString();
                        String regno = s1 + s2 + s3;
                        // When offline, only a toast is shown and no request is made.
                        if (Globals.isNetworkAvailable(UserInfoConfigActivity.this)) {
                            String name = txtname.getText().toString();
                            String lname = txtlname.getText().toString();
                            String address = txtdoor.getText().toString();
                            String email = txtemail.getText().toString();
                            String phone = txtphone.getText().toString();
                            String addres_code = sendaddress_code;
                            // On this path other_contacts gets the same phone text as phone.
                            String others = txtphone.getText().toString();
                            // An empty tag tells onPostExecute to show the server's description
                            // after a successful save.
                            new UpdateInfo("",UserInfoConfigActivity.this,regno, name, lname, address, email, phone, addres_code, others).execute();
                        } else {
                            Toast.makeText(UserInfoConfigActivity.this, "Та интернет холболтоо шалгана уу.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Pushes the activity fields into the form. It also preselects the stored level-1 entry and
     * fills and locks the register-number controls.
     */
    private void displayData(){
        // Only a six-character code is used. For a stored code "123456", the level-1 key looked
        // for is the first two characters plus "0000", which gives "120000". The loop does not
        // stop at a match, so if several entries match, the last one stays selected.
        if(addresscode != null && addresscode.length() == 6){
            Log.e("irsen address code",addresscode);
            String region = addresscode.substring(0,2);
            region = region+"0000";
            for (int l = 0; l < adapter.getCount(); l++) {
                AddressModel item = adapter.getItemModel(l);
                if(item.getKey().equals(region)){
                    spRegion.setSelection(l);
                }
            }
        }
        txtlname.setText(lname);
        txtname.setText(name);
        // A complete ten-character register number disables all three register controls. Any other
        // length leaves them editable.
        if(r_no.equals("") || r_no.length()!=10){
            txtregister_no.setEnabled(true);
            spf.setEnabled(true);
            sps.setEnabled(true);
        }else{
            txtregister_no.setEnabled(false);
            spf.setEnabled(false);
            sps.setEnabled(false);
        }
        // A ten-character number splits into its first character for spf, its second for sps, and
        // characters 2 to 9 for the text field. Spinner items are compared without regard to case.
        if(r_no != null && r_no.length() == 10){
            String s1 = r_no.substring(0, 1);
            String s2 = r_no.substring(1, 2);
            for (int i = 0; i < chadapter.getCount(); i++) {
                String item = chadapter.getItemModel(i);
                if(item.equalsIgnoreCase(s1)){
                    spf.setSelection(i);
                }
                if(item.equalsIgnoreCase(s2)){
                    sps.setSelection(i);
                }
            }
            txtregister_no.setText(r_no.substring(2,10));
        }
        txtdoor.setText(address);
        txtphone.setText(phone);
        txtemail.setText(email);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Fills spDistrict with the level-2 entries that belong to the given level-1 entry. It
     * preselects the stored one and makes each level-2 selection fill the level-3 spinner. Both
     * pleaseAddress and the main form call it with their own spinners.
     */
    private void setDistrict(Spinner spDistrict,Spinner sphoroolol,AddressModel aimag){
        final Spinner spbaghoroo=sphoroolol;
        int i=0,k=0;
        String aimag_key=aimag.getKey();
        // The placeholder has an empty key, so choosing it leaves the lower spinners unchanged.
        if(!aimag_key.equals("")){
            final String ai=aimag_key.substring(0,2);
            final ArrayList<AddressModel> model = new ArrayList<AddressModel>();
            // As with aimaghot, a placeholder with an empty key goes first only when no
            // six-character code is stored. With a stored code, the first real entry is selected
            // by default.
            if(addresscode != null){
                if(addresscode.length() == 6){

                }else{
                    model.add(new AddressModel("sumduureg", "", "", "", ""));
                }
            }else{
                model.add(new AddressModel("sumduureg", "", "", "", ""));
            }
            // A level-2 entry belongs here when the integer value of its first two key characters
            // equals that of the level-1 key. For example, "1234xx" matches "120000" because 12
            // equals 12. Both keys must start with digits for parseInt to succeed.
            for (i = 0; i < sumduureg.size(); i++) {
                k=Integer.parseInt(sumduureg.get(i).getKey().substring(0,2));
                if (Integer.parseInt(ai)==k){
                    model.add(new AddressModel(sumduureg.get(i).getKey(), sumduureg.get(i).getName(), sumduureg.get(i).getKey(), sumduureg.get(i).getLevel(), sumduureg.get(i).getKey()));
                }
            }
            // The new adapter replaces whatever the spinner showed for the previous level-1
            // choice.
            SpinnerAdap adap1 = new SpinnerAdap(this, R.layout.spinner_rows, model, 2);
            spDistrict.setAdapter(adap1);
            // For stored code "123456", the level-2 key looked for is "1234" plus "00", which
            // gives "123400".
            if(addresscode != null && addresscode.length() == 6){
                Log.e("irsen address code",addresscode);
                String region = addresscode.substring(0,4);
                region = region+"00";
                for (int l = 0; l < adap1.getCount(); l++) {
                    AddressModel item = adap1.getItemModel(l);
                    if(item.getKey().equals(region)){
                        spDistrict.setSelection(l);
                    }
                }
            }
            // The listener captures this call's model list, so position i is resolved against the
            // entries shown right now.
            spDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // A new level-2 choice drops any earlier level-3 code until a level-3
                    // selection callback sets it again.
                    sendaddress_code="";
                    setBaghoroo(spbaghoroo, model.get(i));
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
    }
    /**
     * Fills the level-3 spinner with the entries under the given level-2 entry. Its selection is
     * the only place where sendaddress_code gets a non-empty value.
     */
    private void setBaghoroo(Spinner spbagoroo,AddressModel addr){
        int i=0;
        String baghoroo_key=addr.getKey();
        if(!baghoroo_key.equals("")){
            // Matching uses the first four key characters. For example, level-2 key "123400" gives
            // "1234", which matches level-3 keys starting with "1234".
            final String ai=baghoroo_key.substring(0,4);
            final ArrayList<AddressModel> model = new ArrayList<AddressModel>();
            if(addresscode != null){
                if(addresscode.length() == 6){

                }else{
                    model.add(new AddressModel("baghoroo", "", "", "", ""));
                }
            }else{
                model.add(new AddressModel("baghoroo", "", "", "", ""));
            }
            for (i = 0; i < baghoroo.size(); i++) {
                // Both prefixes are compared as integers, so both must be numeric.
                if (Integer.parseInt(ai)==Integer.parseInt(baghoroo.get(i).getKey().substring(0,4))){
                    model.add(new AddressModel(baghoroo.get(i).getKey(), baghoroo.get(i).getName(), baghoroo.get(i).getKey(), baghoroo.get(i).getLevel(), baghoroo.get(i).getKey()));
                }
            }
            SpinnerAdap adap1 = new SpinnerAdap(this, R.layout.spinner_rows, model, 3);
            spbagoroo.setAdapter(adap1);
            if(addresscode != null && addresscode.length() == 6){
                Log.e("irsen address code",addresscode);
                for (int l = 0; l < adap1.getCount(); l++) {
                    AddressModel item = adap1.getItemModel(l);
                    // At this level, the whole stored code must equal an entry's key for that
                    // entry to be preselected.
                    if(item.getKey().equals(addresscode)){
                        spbagoroo.setSelection(l);
                    }
                }
            }

            spbagoroo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Selecting the placeholder stores its empty key, which save and pleaseAddress
                    // treat as no address.
                    sendaddress_code=model.get(i).getKey();
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
    }
    /**
     * Reloads the profile from the session, prompts for the first missing part, then refreshes the
     * address lists and the form. With bool true it asks first through showinfochangeAnswer; with
     * false it opens the matching dialog directly. desc is shown only for a complete profile whose
     * status is "3".
     */
    private void loadinfo(boolean bool, String desc){
        // Every later step reads these values, so fields saved by UpdateInfo into the session
        // become visible here.
        HashMap<String, String> user = session.getUserDetails();
        cifid=user.get("cifid");
        sessionid = user.get("sessionid");
        lang = user.get("lang");
        loginname = user.get("loginname");
        password = user.get("pass");
        phone = user.get("phone");
        channel = user.get("channel");
        version = user.get("version");
        name=user.get("name");
        lname=user.get("lname");
        r_no=user.get("register_no");
        address=user.get("address");
        email=user.get("email");
        addresscode=user.get("addresscode");
        status=user.get("status");
        // A missing register number is handled before anything else, so the two checks below are
        // not made.
        if(r_no.equals("")){
            if(bool){
                showinfochangeAnswer("Та регистерийн дугаараа оруулснаар даатгал хийлгэх, хүчинтэй даатгалаа харах боломжтой.", 1);
            }else{
                pleaseRD();
            }
        }else{
            // The percentage starts at 100 and loses 40 for incomplete basic info and 30 for an
            // incomplete address. Missing only the address gives 70, missing only basic info gives
            // 60, and missing both gives 30.
            int per=100;
            if(name.equals("") ||  lname.equals("") || email.equals("")){
                per=per-40;
            }
            // An addresscode of "0" counts as no address, the same as an empty one.
            if(addresscode.equals("") || addresscode.equals("0") || address.equals("")){
                per=per-30;
            }
            // Basic info is asked for before the address, even when both are missing.
            if(name.equals("") ||  lname.equals("") || email.equals("")) {
                if(bool){
                    showinfochangeAnswer("Таны мэдээлэл "+per+"% байна. Гүйцээж бөглөснөөр та даатгал хийлгэх боломжтой. ", 2);
                }else{
                    pleaseBasicInfo();
                }
            }else{
                if(addresscode.equals("") || addresscode.equals("0") || address.equals("")) {
                    if(bool){
                        showinfochangeAnswer("Таны мэдээлэл "+per+"% байна. Гүйцээж бөглөснөөр та даатгалаа хүргүүлж авах боломжтой. ", 3);
                    }else{
                        pleaseAddress();
                    }
                }else{
                    // Only a complete profile reaches this branch. The description is shown only
                    // when status is "3" and the caller passed a non-empty one.
                    if(status.equals("3")){
                        if(!desc.equals("")){
                            Globals.showMessage(UserInfoConfigActivity.this,desc);
                        }
                    }
                }
            }
        }
        // The lists are refilled before displayData, so its level-1 lookup sees the current rows.
        displayAddress();
        displayData();
    }
    /**
     * Rebuilds the three address lists from every row of the addresses table, sorting rows by
     * their level column.
     */
    public void displayAddress(){
        dataBase=mHelper.getWritableDatabase();
        // The lists are cleared in place rather than replaced, so adapters and listeners holding
        // these same list objects keep using them.
        aimaghot.clear();
        sumduureg.clear();
        baghoroo.clear();
        // The placeholder is added first so that it sits at position 0, ahead of all table rows.
        if(addresscode != null){
            if(addresscode.length() == 6){

            }else{
                aimaghot.add(new AddressModel("aimaghot", "", "", "", ""));
            }
        }else{
            aimaghot.add(new AddressModel("aimaghot", "", "", "", ""));
        }
        // Each row is turned into an AddressModel of id, name, zipcode, level and key.
        Cursor cursor=dataBase.rawQuery("SELECT * FROM addresses",null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    int id_address = cursor.getInt(cursor.getColumnIndex("id"));
                    String name_address = cursor.getString(cursor.getColumnIndex("name"));
                    String code_address = cursor.getString(cursor.getColumnIndex("zipcode"));
                    String key_address = cursor.getString(cursor.getColumnIndex("key"));
                    String level_address = cursor.getString(cursor.getColumnIndex("level"));
                    // Rows whose level is not "1", "2" or "3" are skipped.
                    if(level_address.equals("1")) {
                        aimaghot.add(new AddressModel(String.valueOf(id_address), name_address, code_address, level_address, key_address));
                    }
                    if(level_address.equals("2")) {
                        sumduureg.add(new AddressModel(String.valueOf(id_address), name_address, code_address, level_address, key_address));
                    }
                    if(level_address.equals("3")) {
                        baghoroo.add(new AddressModel(String.valueOf(id_address), name_address, code_address, level_address, key_address));
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            // On a read error the lists keep the rows read so far, and the method still closes the
            // cursor and database.
            e.printStackTrace();
        }
        cursor.close();
        dataBase.close();
    }
    public void showinfochangeAnswer(String message, final int type) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // The prompt cannot be cancelled, so the user must answer. Only the positive button does
        // something: it opens the dialog chosen by type (1, 2 or 3). The negative button just
        // closes it.
        dialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Тийм", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (type==1) {
                            pleaseRD();
                        }
                        if (type==2) {
                            pleaseBasicInfo();
                        }
                        if (type==3) {
                            pleaseAddress();
                        }
                    }
                })
                .setNegativeButton("Үгүй", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }
    /**
     * Dialog for entering only the register number. Everything else in the request comes from the
     * activity's current profile fields.
     */
    private void pleaseRD() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.please_rdnumber);
        dialog.setCancelable(false);
        Button btnclose=(Button) dialog.findViewById(R.id.btnclose);
        Button btnsend=(Button) dialog.findViewById(R.id.btnsend);
        final EditText etrdnumber=(EditText) dialog.findViewById(R.id.etrdnumber);
        final Spinner spf=(Spinner)dialog.findViewById(R.id.spfirst);
        final Spinner sps=(Spinner)dialog.findViewById(R.id.spsecond);
        // The dialog has its own spinners and its own adapter, separate from spf and sps in the
        // main form.
        RGSpinnerAdap chadapter=new RGSpinnerAdap(this,R.layout.spinner_rows, Globals.chars);
        spf.setAdapter(chadapter);
        sps.setAdapter(chadapter);
        // A stored ten-character number is split across the two spinners and the text field, the
        // same way displayData does it.
        if(r_no != null && r_no.length() == 10){
            String s1 = r_no.substring(0, 1);
            String s2 = r_no.substring(1, 2);
            for (int i = 0; i < chadapter.getCount(); i++) {
                String item = chadapter.getItemModel(i);
                if(item.equalsIgnoreCase(s1)){
                    spf.setSelection(i);
                }
                if(item.equalsIgnoreCase(s2)){
                    sps.setSelection(i);
                }
            }
            etrdnumber.setText(r_no.substring(2,10));
        }
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btnsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String rdno=etrdnumber.getText().toString().trim();
                // When the number fails validation, the dialog stays open for correction.
                if(!Valids.validrdnumber(etrdnumber)){
                    return;
                }else{
                    if(Globals.isNetworkAvailable(UserInfoConfigActivity.this)){
                        String s1 = spf.getSelectedItem().toString();
                        String s2 = sps.getSelectedItem().toString();
                        // The same composition as the main form: two spinner characters followed
                        // by the typed digits.
                        String regno = s1 + s2 + rdno;
                        String name=UserInfoConfigActivity.this.name;
                        String lname=UserInfoConfigActivity.this.lname;
                        String address=UserInfoConfigActivity.this.address;
                        String email=UserInfoConfigActivity.this.email;
                        String phone=UserInfoConfigActivity.this.phone;
                        String addresscode=UserInfoConfigActivity.this.addresscode;
                        String othercont=UserInfoConfigActivity.this.phone;
                        // The "rdplease" tag is not empty, so onPostExecute skips the success
                        // message and goes straight to loadinfo(false, ...).
                        new UpdateInfo("rdplease",UserInfoConfigActivity.this,regno,name,lname,address,email,phone,addresscode,othercont).execute();
                        // The dialog closes only after a request has started. When offline, it
                        // stays open behind the toast.
                        dialog.dismiss();
                    }else{
                        Toast.makeText(UserInfoConfigActivity.this, "Та интернет холболтоо шалгана уу.",Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        dialog.show();
    }
    /**
     * Dialog for first name, last name and email, prefilled from the activity fields.
     */
    private void pleaseBasicInfo() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.please_basicinfo);
        dialog.setCancelable(false);
        Button btnclose=(Button) dialog.findViewById(R.id.btnclose);
        Button btnsend=(Button) dialog.findViewById(R.id.btnsend);
        final EditText etemail=(EditText) dialog.findViewById(R.id.etemail);
        final EditText etfname=(EditText) dialog.findViewById(R.id.etfname);
        final EditText etlname=(EditText) dialog.findViewById(R.id.etlname);
        etemail.setText(email);
        etfname.setText(name);
        etlname.setText(lname);
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btnsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String fname =etfname.getText().toString().trim();
                final String lname =etlname.getText().toString().trim();
                String email =etemail.getText().toString().trim();
                // Validation works on the dialog's fields. The trimmed values above are what get
                // sent.
                if(!Valids.validateBasic(etfname,etlname,etemail)){
                    return;
                }else{
                    if(Globals.isNetworkAvailable(UserInfoConfigActivity.this)){
                        // The register number, address, address code and phone are sent as
                        // currently stored, so this request changes only the three basic fields.
                        String regno=UserInfoConfigActivity.this.r_no;
                        String address=UserInfoConfigActivity.this.address;
                        String phone=UserInfoConfigActivity.this.phone;
                        String addresscode=UserInfoConfigActivity.this.addresscode;
                        String othercont=UserInfoConfigActivity.this.phone;
                        // The "basicplease" tag suppresses the success message, just like
                        // "rdplease".
                        new UpdateInfo("basicplease",UserInfoConfigActivity.this,regno,fname,lname,address,email,phone,addresscode,othercont).execute();
                        dialog.dismiss();
                    }else{
                        Toast.makeText(UserInfoConfigActivity.this, "Та интернет холболтоо шалгана уу.",Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        dialog.show();
    }
    /**
     * Dialog for the door address, another contact and the three-level address, built with the
     * same cascade as the main form.
     */
    private void pleaseAddress() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.please_address);
        dialog.setCancelable(false);
        Button btnclose=(Button) dialog.findViewById(R.id.btnclose);
        Button btnsend=(Button) dialog.findViewById(R.id.btnsend);
        final EditText txtdoor=(EditText)dialog.findViewById(R.id.txtdoor);
        final EditText txtothercontact=(EditText)dialog.findViewById(R.id.txtother);
        final Spinner spinner = (Spinner)dialog.findViewById(R.id.spRegion);
        final Spinner spDistrict = (Spinner)dialog.findViewById(R.id.spDistrict);
        final Spinner sphoroolol= (Spinner)dialog.findViewById(R.id.sphoroolol);
        // Uses the shared aimaghot list, so it shows the same placeholder rule and rows as
        // spRegion.
        final SpinnerAdap adap=new SpinnerAdap(this, R.layout.spinner_rows,aimaghot,1);
        spinner.setAdapter(adap);
        txtdoor.setText(address);
        // Any code picked in the main form is dropped. Only a level-3 pick made while this dialog
        // is open counts.
        sendaddress_code="";
        // The stored level-1 entry is preselected with the same "XX0000" rule as displayData.
        if(addresscode != null && addresscode.length() == 6){
            Log.e("irsen address code",addresscode);
            String region = addresscode.substring(0,2);
            region = region+"0000";
            for (int l = 0; l < adap.getCount(); l++) {
                AddressModel item = adap.getItemModel(l);
                if(item.getKey().equals(region)){
                    spinner.setSelection(l);
                }
            }
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                sendaddress_code="";
                // Passing the dialog's spinners makes setDistrict fill and listen on these, not on
                // the main form's spinners.
                setDistrict(spDistrict,sphoroolol,aimaghot.get(i));
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btnsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String address =txtdoor.getText().toString().trim();
                String cont =txtothercontact.getText().toString().trim();
                // The address choice is checked before the text fields.
                if(sendaddress_code.equals("")){
                    Toast.makeText(UserInfoConfigActivity.this, "Хаягаа сонгоно уу.", Toast.LENGTH_LONG).show();;
                    return;
                }else{
                    // Requires valid door-address and other-contact text.
                    if(!Valids.validateAddress(txtdoor,txtothercontact)){
                        return;
                    }else{
                        if(Globals.isNetworkAvailable(UserInfoConfigActivity.this)){
                            String regno=UserInfoConfigActivity.this.r_no;
                            String name=UserInfoConfigActivity.this.name;
                            String lname=UserInfoConfigActivity.this.lname;
                            String email=UserInfoConfigActivity.this.email;
                            String phone=UserInfoConfigActivity.this.phone;
                            // The address code comes from the dialog's level-3 pick, not from the
                            // stored addresscode.
                            String addresscode=sendaddress_code;
                            // Unlike the other paths, other_contacts here carries the text the
                            // user typed into the dialog.
                            new UpdateInfo("pladdress",UserInfoConfigActivity.this,regno,name,lname,address,email,phone,addresscode,cont).execute();
                            dialog.dismiss();
                        }else{
                            Toast.makeText(UserInfoConfigActivity.this, "Та интернет холболтоо шалгана уу.",Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        dialog.show();
    }
    /**
     * Sends one profile update in the background and turns the reply into a result code: 1 means
     * success and stored, 3 means the reply data could not be parsed, and 0 covers a null response
     * and every other failure.
     */
    class UpdateInfo extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Filled from the reply in doInBackground and read in onPostExecute. They stay null when
         * no response arrived.
         */
        String Succeed = null;
        String Desc = null;
        String Code = null;
        AppCompatActivity act;
        JSONObject json;
        String registernumber, cifname, cifmiddlename, cifaddress, email, phone, address_code, othercontact, rdplease;
        /**
         * rdplease is a tag saying which form started the request. Only "" (the main form) shows
         * the success message.
         */
        UpdateInfo(String rdplease,AppCompatActivity act,String registernumber, String cifname, String cifmiddlename, String cifaddress, String email, String phone, String address_code,String othercontact){
            this.act=act;
            this.registernumber=registernumber;
            this.cifname=cifname;
            this.cifmiddlename=cifmiddlename;
            this.cifaddress=cifaddress;
            this.email=email;
            this.phone=phone;
            this.address_code=address_code;
            this.othercontact=othercontact;
            this.rdplease=rdplease;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is stored in the activity field so onPostExecute can find and dismiss it.
            progress = ProgressDialog.show(act, "", act.getResources().getString(R.string.loading));
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            // All eight fields are always sent, whichever dialog supplied them.
            json=new JSONObject();
            try {
                json.put("register_no",registernumber);
                json.put("cif_name",cifname);
                json.put("cif_middle_name",cifmiddlename);
                json.put("cif_address",cifaddress);
                json.put("email",email);
                json.put("phone",phone);
                json.put("address_code",address_code);
                json.put("other_contacts",othercontact);
                Log.e("sendjsonformat",json.toString());
            } catch (JSONException e) {
                // If building the JSON fails, the error is only logged and the request still goes
                // out with whatever was put so far.
                e.printStackTrace();
            }
            SoapService soapservice = new SoapService();
            // The session id is not passed here; SoapService sends the stored one, and the reply's
            // profile is saved with that same session id.
            SoapObject response = soapservice.soapRequest("updatecust", "1",json.toString());

            // A null response skips everything below and returns 0. Desc stays null, so
            // onPostExecute shows its no-reply toast.
            if (response != null) {
                Succeed = response.getProperty("Succeed").toString();
                // Succeed is compared as the text "true".
                if(Succeed.equals("true")){
                    String jsondata = response.getProperty("Data").toString();
                    JSONObject jsondataobj = null;
                    try {
                        jsondataobj = new JSONObject(jsondata);
                        // Every key except "version" is required. getString throws JSONException
                        // for a missing one, which ends in result 3 and leaves the session as it
                        // was.
                        String cif_id = jsondataobj.getString("cif_id").toString();
                        String lang = jsondataobj.getString("lang").toString();
                        String loginname = jsondataobj.getString("loginname").toString();
                        String phone = jsondataobj.getString("phone").toString();
                        String pass = jsondataobj.getString("pass").toString();
                        String channel = jsondataobj.getString("channel").toString();
                        // A missing "version" is stored as "".
                        String version ="";
                        if(jsondataobj.has("version")){
                            version = jsondataobj.getString("version").toString();
                        }
                        String cif_middle_name = jsondataobj.getString("cif_middle_name").toString();
                        String cif_name = jsondataobj.getString("cif_name").toString();
                        String register_no =jsondataobj.getString("register_no").toString();;
                        String cif_address =jsondataobj.getString("cif_address").toString();;
                        String email =jsondataobj.getString("email").toString();;
                        String address_code =jsondataobj.getString("address_code").toString();;
                        String status =jsondataobj.getString("status").toString();;
                        String last_login_date =jsondataobj.getString("last_login_date").toString();;
                        Log.e("irsen hayg", register_no);
                        // The returned profile replaces the stored one. loadinfo in onPostExecute
                        // reads it back from the session.
                        if(session!=null) {
                            session.createLoginSession(cif_id, sessionid, lang,loginname,phone,pass,channel,version,cif_name,cif_middle_name,register_no,cif_address,email,address_code,status,last_login_date);
                        }
                        Desc = response.getProperty("Desc").toString();
                        Code = response.getProperty("Code").toString();
                        // Desc and Code are read only after the profile is stored. A failure in
                        // that read also returns 3.
                        return 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return 3;
                    }
                }else{
                    Desc = response.getProperty("Desc").toString();
                    Code = response.getProperty("Code").toString();
                    // Code "1023" comes with profile data, which is stored as on success, but the
                    // call still returns 0 unless that data cannot be parsed.
                    if(Code.equals("1023")) {
                        String jsondata = response.getProperty("Data").toString();
                        JSONObject jsondataobj = null;
                        try {
                            jsondataobj = new JSONObject(jsondata);
                            String cif_id = jsondataobj.getString("cif_id").toString();
                            String lang = jsondataobj.getString("lang").toString();
                            String loginname = jsondataobj.getString("loginname").toString();
                            String phone = jsondataobj.getString("phone").toString();
                            String pass = jsondataobj.getString("pass").toString();
                            String channel = jsondataobj.getString("channel").toString();
                            String version ="";
                            if(jsondataobj.has("version")){
                                version = jsondataobj.getString("version").toString();
                            }
                            String cif_middle_name = jsondataobj.getString("cif_middle_name").toString();
                            String cif_name = jsondataobj.getString("cif_name").toString();
                            String register_no =jsondataobj.getString("register_no").toString();;
                            String cif_address =jsondataobj.getString("cif_address").toString();;
                            String email =jsondataobj.getString("email").toString();;
                            String address_code =jsondataobj.getString("address_code").toString();;
                            String status =jsondataobj.getString("status").toString();;
                            String last_login_date =jsondataobj.getString("last_login_date").toString();;
                            Log.e("irsenregister", register_no);
                            if(session!=null) {
                                session.createLoginSession(cif_id, sessionid, lang,loginname,phone,pass,channel,version,cif_name,cif_middle_name,register_no,cif_address,email,address_code,status,last_login_date);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return 3;
                        }
                    }
                    // Any other failure code returns 0 with Desc and Code set, for onPostExecute
                    // to act on.
                    return 0;
                }

            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread. It dismisses the shared progress dialog before handling the
            // result.
            super.onPostExecute(result);
            if (progress != null) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
            // A successful save reloads with bool false, so any part still missing opens its
            // dialog at once, without the yes/no prompt.
            if (result == 1) {
                loadinfo(false,"");
                if(rdplease.equals("")) {
                    String desc=Desc;
                    if(desc != null){
                        Globals.showMessage(act,desc);
                    }
                }
            } else if (result == 3) {
                // Result 3 shows only a generic toast. Nothing in the session was changed by this
                // request.
                Toast.makeText(UserInfoConfigActivity.this,  "json exception", Toast.LENGTH_LONG).show();
            } else {
                // A null Desc means no response arrived, because Desc is set on every path that
                // received one.
                if(Desc != null){
                    // For "1023", the profile stored in doInBackground is reloaded, and Desc is
                    // both passed to loadinfo and saved through session.setInfo.
                    if(Code.equals("1023")){
                        loadinfo(false,Desc);
                        session.setInfo(Desc);
                    }else{
                        if(Code.equals("1004")){
                            // Code "1004" opens a cancellable dialog showing Desc. Only pressing
                            // OK logs out and opens FragmentLogin; dismissing it does nothing
                            // more.
                            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(act);
                            dialogBuilder.setMessage(Desc).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Logs out through the session held by DrawerFragment and
                                    // starts the login screen with the "lasttag" extra set to
                                    // "notcall".
                                    DrawerFragment.session.logoutUser();
                                    Intent intent = new Intent(getApplicationContext(), FragmentLogin.class);
                                    intent.putExtra("lasttag","notcall");
                                    startActivity(intent);
                                }
                            });
                            final AlertDialog alert = dialogBuilder.create();
                            alert.show();
                        }else{
                            // Any other failure code just shows the server's description.
                            Globals.showMessage(act,Desc);
                        }
                    }
                }else{
                    // Reached when the response was null and no description exists.
                    Toast.makeText(act,  "Хүсэлтийн хариу ирсэнгүй.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
