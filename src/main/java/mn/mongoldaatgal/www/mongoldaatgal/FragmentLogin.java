/*
 * Signs a user in by phone and password or through a Facebook account, and runs a two-step
 * password reset. Button taps and the Facebook callbacks start one of three background tasks. Each
 * task sends a JSON payload through SoapService, reads the reply's Succeed, Desc and Code
 * properties, and returns 1 for success, 3 for a JSON parse failure or 0 otherwise. A successful
 * login fills the GlobalManager session and the static activedlists contract list. Then lastaction
 * routes to a screen chosen by the lasttag intent extra. The tasks share the progress field for
 * their loading dialog, and the reset steps share the dialog field.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.activeddaatgal.FeaturesModel;
import mn.mongoldaatgal.www.mongoldaatgal.activeddaatgal.ItemModel;
import mn.mongoldaatgal.www.mongoldaatgal.activeddaatgal.ProductModel;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.ActiveDaatgal_Item;
import mn.mongoldaatgal.www.mongoldaatgal.service.SoapService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * Registered as the click listener of btnlogin only; the other views get their own anonymous
 * listeners.
 */
public class FragmentLogin extends AppCompatActivity implements View.OnClickListener {
    /**
     * Shared by both Facebook callback registrations. onActivityResult must feed it for either
     * callback to run.
     */
    CallbackManager callbackManager;
    Button signup;LoginButton loginButton;
    AppCompatButton btnlogin;
    EditText txtpassword;EditText txtphone;
    /**
     * Static, so the parsed contracts outlive this activity instance. It is cleared and refilled
     * only when a login reply carries a contract array in Data2.
     */
    public static ArrayList<ActiveDaatgal_Item>activedlists =new ArrayList<>();
    TextView sergeeh;
    /**
     * Loading dialog shared by all three tasks. Each onPreExecute replaces it, and each
     * onPostExecute dismisses whichever one is current.
     */
    private ProgressDialog progress;
    /**
     * Replaced in onCreate by the lasttag intent extra, which is null when the caller sets none.
     * Both lastaction and onBackPressed branch on it.
     */
    public String lasttag = "sdfsf";
    public GlobalManager session;
    /**
     * Read only after a successful password login, to decide whether the typed phone and password
     * are remembered.
     */
    AppCompatCheckBox cbremember;
    @Override
    protected void  onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_login);
        lasttag = getIntent().getStringExtra("lasttag");
        // Created before checkRemember and before any task runs, since both read it.
        session = new GlobalManager(this);
        callbackManager = CallbackManager.Factory.create();
        // Both this callback and the one on loginButton use the same callbackManager. Either
        // success path ends in getUserDetails.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                getUserDetails(loginResult);
            }
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {
            }
        });
        txtpassword = (EditText) findViewById(R.id.txtPass);
        txtphone = (EditText) findViewById(R.id.txtPhoneNo);
        btnlogin = (AppCompatButton)findViewById(R.id.btnlogin);
        signup = (Button) findViewById(R.id.btnsignup);
        sergeeh = (TextView) findViewById(R.id.sergeeh);
        cbremember = (AppCompatCheckBox)findViewById(R.id.cbremember);
        // Must run after the views are looked up, because it writes into txtphone, txtpassword and
        // cbremember.
        checkRemember();
        btnlogin.setOnClickListener(this);
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-up replaces this screen: FragmentRegister starts with isfirst set to no,
                // and this activity finishes.
                Intent intent =new Intent(getApplicationContext(),FragmentRegister.class);
                intent.putExtra("isfirst","no");
                startActivity(intent);
                finish();
            }
        });
        // Logs out any Facebook token left from an earlier sign-in, so the button starts a new
        // Facebook login.
        try {
            if(AccessToken.getCurrentAccessToken()!=null){
                LoginManager.getInstance().logOut();
            }
        }
        catch (Exception e){
            Log.e("fa",e.getMessage());

        }

        sergeeh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecoverLink();
            }
        });
        loginButton = (LoginButton) findViewById(R.id.login_button);


        // Asks only for profile and email permissions; getUserDetails goes on to use just the id.
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));


        // Callback registration
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                getUserDetails(loginResult);

            }

            @Override
            public void onError(FacebookException exception) {
                // Shows the Facebook error message to the user and logs it; cancel is ignored.
                Toast.makeText(FragmentLogin.this, "error"+exception.getMessage(), Toast.LENGTH_LONG).show();
                Log.d("facerror",exception.getMessage());
            }

            @Override
            public void onCancel() {
            }
        });

    }

    @Override
    public void onResume() {
        // Clears the password on every return to the screen. checkRemember then refills it when
        // remember is on, so only a remembered password survives a resume.
        super.onResume();
        if(txtpassword!=null)
            txtpassword.setText("");
        checkRemember();
    }
    /**
     * Copies the remembered phone and password both into DrawerFragment's static uname and
     * password and into the two inputs. With remember off it only unticks the box and leaves the
     * inputs as they are.
     */
    private void checkRemember() {
        if(session.isRemember()) {
            cbremember.setChecked(true);
            HashMap<String, String> user = session.getUserRemember();
            DrawerFragment.uname = user.get("phone");
           DrawerFragment.password = user.get("pass");
            txtphone.setText(DrawerFragment.uname);
            txtpassword.setText(DrawerFragment.password);
        } else cbremember.setChecked(false);
    }
    /**
     * First reset step: asks for a phone in a cancelable dialog and sends resetpassword. The local
     * dialog here shadows the dialog field, so ResetPassword's later dismiss does not touch it.
     */
    public void RecoverLink() {
        Dialog dialog;
         dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pleasephone);
        dialog.setCancelable(true);
        Button btnresend = (Button) dialog.findViewById(R.id.btnresend);
        Button btnclose = (Button) dialog.findViewById(R.id.btnclose);
        EditText txtfull = (EditText) dialog.findViewById(R.id.txtphone);
        btnresend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String phone = txtfull.getText().toString().trim();
                // Accepts exactly 8 characters after trimming the ends. For example, 99112233
                // passes, while 9911223 (7 characters) sets the error and keeps the dialog open.
                if (phone.isEmpty() || phone.length()!=8) {
                    txtfull.setError("Утасны дугаараа зөв оруулна уу.");
                    return;
                }

                // The dialog closes as soon as the task starts. On success, ResetPassword opens
                // RecoveryPassword for the same phone.
                new ResetPassword("resetpassword",phone,"","",FragmentLogin.this).execute();
                dialog.dismiss();
            }
        });
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Asks the Graph API about the signed-in user, then hands only the id to SocialLoginRequest
     * with an empty password. A null result object ends the callback without any message.
     */
    protected void getUserDetails(final LoginResult loginResult) {
        GraphRequest data_request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject json_object, GraphResponse response) {
                        if (json_object == null) return;
                        Log.d("loginjsonbj", json_object.toString());
                        try {
                            Log.d("FBID:=>", loginResult.getAccessToken().getUserId());
                            String FbID =  json_object.getString("id").toString();
                            new SocialLoginRequest(FbID, "",FragmentLogin.this).execute();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        // The fields parameter limits the reply. executeAsync returns at once, and onCompleted
        // runs when the reply arrives.
        Bundle permission_param = new Bundle();
        permission_param.putString("fields", "id,name,email,picture.width(120).height(120)");
        data_request.setParameters(permission_param);
        data_request.executeAsync();
    }

    //region onclickLogin
    @Override
    public void onClick(View v) {
        // Hides the keyboard first. With no network, Globals.showDialog is shown and no request
        // starts.
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(txtpassword.getWindowToken(),0);
        if(Globals.isNetworkAvailable(this)){
            if (!validate()) {
                onLoginFailed();
                return;
            }
            // Phone and password are trimmed before sending. The task keeps these same values for
            // the remember step after success.
            new LoginRequest(txtphone.getText().toString().trim(),txtpassword.getText().toString().trim(),FragmentLogin.this).execute();
        }
        else{
            Globals.showDialog(this);
        }
    }

    /**
     * Checks both fields before returning, so both errors can show at once, and clears a stale
     * error once a field is filled. Only emptiness is checked here; the 8-character rule applies
     * only in RecoverLink.
     */
    public boolean validate() {
        boolean valid = true;
        String phone = txtphone.getText().toString();
        String password = txtpassword.getText().toString();
        //region checkUsername Logic
        if (phone.isEmpty()) {
            txtphone.setError("Утасны дугаараа оруулна уу.");
            valid = false;
        }
        else{
            txtphone.setError(null);
        }
        //endregion
        //region checkPassword logic
        if (password.isEmpty()) {
            txtpassword.setError("Нууц үгээ оруулна уу.");
            valid = false;
        } else {
            txtpassword.setError(null);
        }
        //endregion
        return valid;
    }
    //endregion

    //region Login Fail Logic or Error Logic
    public void onLoginFailed() {

    }
    //endregion
    private void showBlockMessage(final String phone, String desc) {
        // Shown for reply code 1011 with the server's description. Its one button starts the same
        // resetpassword request as RecoverLink for the phone that failed.
        AlertDialog.Builder alertBuilder  = new AlertDialog.Builder(FragmentLogin.this);

              alertBuilder.setMessage(desc)
                .setCancelable(true)
                .setPositiveButton("Нууц үг сэргээх", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int paramInt) {
                        new ResetPassword("resetpassword",phone,"","",FragmentLogin.this).execute();
                    }
                });
        AlertDialog alert =alertBuilder.create();
        alert.show();

    }
    /**
     * Holds the RecoveryPassword dialog so that ResetPassword can dismiss it after a successful
     * confirmactivation.
     */
    Dialog dialog = null;
    /**
     * Second reset step. The dialog is not cancelable, so only the close button or a successful
     * confirmation closes it. It stays open after a failed request so the user can retry.
     */
    public void RecoveryPassword(final String phone) {
         dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.recover_password);
        dialog.setCancelable(false);
        Button btnsend = (Button) dialog.findViewById(R.id.btnsend);
        Button btnclose = (Button) dialog.findViewById(R.id.btnclose);
        EditText etactcode = (EditText) dialog.findViewById(R.id.etactcode);
        EditText etnewpass = (EditText) dialog.findViewById(R.id.etnewpassword);
        EditText etrepass = (EditText) dialog.findViewById(R.id.etrepassword);
        btnsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks stop at the first failure, in this order: code, new password, repeat,
                // match. For example, code 1234 with new abc and repeat abd sets the mismatch
                // error on the repeat field and sends nothing.
                String actcode= etactcode.getText().toString();
                String newpass= etnewpass.getText().toString();
                String repass= etrepass.getText().toString();
                if(actcode.isEmpty()){
                    etactcode.setError("Баталгаажуулах кодоо оруулна уу.");
                    return;
                }
                else
                    etactcode.setError(null);
                if(newpass.isEmpty()){
                    etnewpass.setError("Нууц үгээ орууна уу.");
                    return;
                }
                else
                    etnewpass.setError(null);
                if(repass.isEmpty()){
                    etrepass.setError("Нууц үгээ давтана уу.");
                    return;
                }
                else
                    etrepass.setError(null);
                if(!newpass.equals(repass)){
                    etrepass.setError("Давтаж оруулсан нууц үг буруу байна.");
                    return;
                }
                else
                    etrepass.setError(null);
                // The dialog stays open while this runs; ResetPassword dismisses it through the
                // dialog field only when the reply succeeds.
                new ResetPassword("confirmactivation",phone,newpass,actcode,FragmentLogin.this).execute();
            }
        });
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Passes the Facebook login result on to the callback manager. Without this, neither
        // registered FacebookCallback runs.
        callbackManager.onActivityResult(requestCode, responseCode, intent);
        super.onActivityResult(requestCode, responseCode, intent);
    }

    /**
     * Password login task. doInBackground runs off the UI thread and returns 1, 3 or 0.
     * onPostExecute, back on the UI thread, reads the Desc and Code set there to pick the
     * follow-up.
     */
    class  LoginRequest extends AsyncTask<Integer, Integer, Integer> {
        String Succeed=null;
        String Desc=null;
        String Code=null;
        String phone="";
        String password="";
        AppCompatActivity act;
        LoginRequest(String phone,String pass,AppCompatActivity act){
            this.phone=phone;
            this.password= pass;
            this.act=act;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the shared progress field; onPostExecute dismisses it.
            progress = ProgressDialog.show(act, "", act.getResources().getString(R.string.loading));
        }
        @Override
        protected Integer doInBackground(Integer... params) {
            JSONObject json = new JSONObject();
            try {
                json.put("phone",phone);
                json.put("pass",password);
                // The device token from Globals goes with every login so the server can tie the
                // session to this device.
                json.put("device_id", Globals.getTokID());
                Log.e("sendjsonformat", "phone: " + phone);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            SoapService service =new SoapService();
            // A null reply skips all parsing and falls through to return 0 with Desc still null,
            // which onPostExecute shows as the no-reply toast.
            SoapObject response = service.soapRequest("login","1",json.toString());

            if (response != null) {
                Log.e("Response General info: ", "> received");
                // Succeed must equal the text true exactly; any other value is handled as a
                // refusal.
                if ((Succeed = response.getProperty("Succeed").toString()).equals("true")) {
                    String resultData = response.getProperty("Data").toString();
                    Log.e("jsondataaaaa", "length: " + resultData.length() );
                    try {
                        // Every field read with getString must be present, or the JSONException
                        // below returns 3. Only version is optional and defaults to an empty
                        // string.
                        JSONObject reader = new JSONObject(resultData);
                        String cif_id = reader.getString("cif_id").toString();
                        String sessionid = reader.getString("sessionid").toString();
                        String lang = reader.getString("lang").toString();
                        String loginname = reader.getString("loginname").toString();
                        // This local phone, taken from the reply, shadows the task's phone field
                        // for the rest of the block. The session therefore gets the server's phone
                        // but the typed password.
                        String phone = reader.getString("phone").toString();
                        String pas = reader.getString("pass").toString();
                        String channel = reader.getString("channel").toString();
                        String version = "";
                        if (reader.has("version"))
                            version = reader.getString("version").toString();
                        String cif_middle_name = reader.getString("cif_middle_name").toString();
                        String cif_name = reader.getString("cif_name").toString();
                        String register_no = reader.getString("register_no").toString();
                        String cif_address = reader.getString("cif_address").toString();
                        String email = reader.getString("email").toString();
                        String address_code = reader.getString("address_code").toString();
                        String status = reader.getString("status").toString();
                        String last_login_date = reader.getString("last_login_date").toString();
                        try {
                            // Contracts are read only when register_no is non-empty. If Data2 is
                            // empty or notfound, activedlists keeps whatever it held before.
                            if (register_no != null) {
                                if (!register_no.equals("")) {
                                    String resultData2 = response.getProperty("Data2").toString();
                                    Log.e("ddddddddd2", "length: " + resultData2.length());
                                    if (resultData2.equals("") || resultData2.equals("notfound"))
                                        Log.e("Mongoldaatgal", "notfound");
                                    else {
                                        // The JSONArray is parsed before clear runs, so a
                                        // malformed array leaves the old list intact. Nesting runs
                                        // contract, then product array, then item array, then
                                        // features array. For example, one contract with one
                                        // product, one item and one feature yields one
                                        // ActiveDaatgal_Item holding one ProductModel with one
                                        // ItemModel with one FeaturesModel.
                                        JSONArray arr = new JSONArray(resultData2.toString());
                                        activedlists.clear();
                                        for (int c = 0; c < arr.length(); c++) {
                                            JSONObject commentObj = (JSONObject) arr.get(c);
                                            String begdate = commentObj.getString("begdate").toString();
                                            String enddate = commentObj.getString("enddate").toString();
                                            String mobile_contract_no = commentObj.getString("mobile_contract_no").toString();
                                            String contract_no = commentObj.getString("contract_no").toString();
                                            String valuation = commentObj.getString("valuation").toString();
                                            String fee = commentObj.getString("fee").toString();
                                            String currency = commentObj.getString("currency").toString();
                                            String rate = commentObj.getString("rate").toString();

                                            JSONArray product = commentObj.getJSONArray("product");
                                            List<ProductModel> productlist = new ArrayList<>();
                                            for (int i = 0; i < product.length(); i++) {
                                                JSONObject obj = (JSONObject) product.get(i);
                                                String id = obj.getString("id");
                                                String name = obj.getString("name");
                                                JSONArray item = obj.getJSONArray("item");
                                                List<ItemModel> itemlist = new ArrayList<>();
                                                for (int j = 0; j < item.length(); j++) {
                                                    JSONObject tj = (JSONObject) item.get(j);
                                                    String type = tj.getString("type");
                                                    String val = tj.getString("valuation");
                                                    String f = tj.getString("fee");
                                                    String ty = tj.getString("name");
                                                    JSONArray featureArray = tj.getJSONArray("features");
                                                    List<FeaturesModel> featureslist = new ArrayList<>();
                                                    for (int l = 0; l < featureArray.length(); l++) {
                                                        JSONObject tl = (JSONObject) featureArray.get(l);
                                                        String code = tl.getString("code");
                                                        String value = tl.getString("value");
                                                        String text = tl.getString("text");
                                                        featureslist.add(new FeaturesModel(code, value, text));
                                                    }
                                                    itemlist.add(new ItemModel(type, val, f, ty, featureslist));
                                                }
                                                productlist.add(new ProductModel(id, name, itemlist));
                                            }
                                            // One ActiveDaatgal_Item is added per array element,
                                            // in reply order, after all its nested lists are
                                            // built.
                                            activedlists.add(new ActiveDaatgal_Item(begdate, enddate, mobile_contract_no, contract_no, valuation, fee, rate, productlist));
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed contract array fails the whole login with 3, even though
                            // the profile fields already parsed.
                            return 3;
                        } catch (Exception e) {
                            // other failures while reading the contracts do not stop the login
                        }
                        Log.e("irsen hayg", status);

                        // register_no is stored upper-cased here; SocialLoginRequest stores it as
                        // received.
                        if (session != null) {
                            session.createLoginSession(
                                    cif_id, SoapService.notloginsession, lang, loginname, phone, password,
                                    channel, version,
                                    cif_name, cif_middle_name, register_no.toUpperCase(),
                                    cif_address, email, address_code, status, last_login_date);
                        }
                        return 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return 3;
                    }
                }
                else
                {
                    // A refused login clears both static SoapService session values. Desc and Code
                    // are then kept for onPostExecute.
                    SoapService.setsession=null;
                    SoapService.notloginsession=null;
                    Desc=response.getProperty("Desc").toString();
                    Code=response.getProperty("Code").toString();
                    return 0;
                }
            }
            return 0;
        }
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(progress!=null)
            {
                if (progress.isShowing()){
                    progress.dismiss();
                }
            }if (result == 1) {
                // Remember uses the typed phone and password held by this task, not the values
                // from the reply.
                if(cbremember.isChecked())
                    session.remember(phone,password);
                else{
                    session.unremember();
                }
                lastaction(lasttag);
            }
            else{
                if(result==3){
                    Toast.makeText(FragmentLogin.this, "json exception", Toast.LENGTH_LONG).show();
                }
                else {
                    // Desc is shown first for every refusal code; the checks below add a follow-up
                    // for three specific codes.
                    if (Desc != null) {
                        Globals.showMessage(FragmentLogin.this, Desc);
                        // Code 1030 opens FragmentCheckcode with the phone, code 1011 offers a
                        // reset through showBlockMessage, and code 1010 clears the password field.
                        // Code is set together with Desc, so it is non-null here.
                        if(Code.equals("1030")){
                            Intent intent =new Intent(getApplicationContext(),FragmentCheckcode.class);
                            intent.putExtra("phone",phone);
                            act.startActivity(intent);
                        }
                        if(Code.equals("1011")){
                            showBlockMessage(phone,Desc);
                        }
                        if(Code.equals("1010")){
                            if(txtpassword!=null)
                                txtpassword.setText("");
                        }
                    } else
                        Toast.makeText(act, "Хүсэлтийн хариу ирсэнгүй.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Maps lastt to the next screen: onlinedriver goes to OnlineDriverActivity1, onlinetravel to
     * OnlineTravelActivity1 and insuranceorder to FragmentDaatgalOrder. Any other value, or null,
     * goes to MainActivity. This activity finishes on every path.
     */
    public void lastaction(String lastt){
        Intent intent1;
        if(lastt!=null)
        {
            Log.e("FFFFFF",lastt );
            if(lastt.equals("onlinedriver")){
                intent1 = new Intent(getApplicationContext(), OnlineDriverActivity1.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            else if(lastt.equals("onlinetravel")){
                intent1 = new Intent(getApplicationContext(), OnlineTravelActivity1.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            else if(lastt.equals("insuranceorder")){
                intent1 = new Intent(getApplicationContext(), FragmentDaatgalOrder.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            else{
                intent1 = new Intent(getApplicationContext(), MainActivity.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(intent1);
            finish();
        }
        else{
            intent1 = new Intent(getApplicationContext(), MainActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent1);
            finish();
        }
        try {
            if(lastt.equals("notcall"))
            {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Declares one callback that receives a single String.
     */
    public interface CheckListener {
        void oncheckloginListener(String res);
    }
    @Override
    public void onBackPressed() {
        // Only an empty lasttag starts MainActivity before the default back handling. A null tag
        // or any other value just goes back.
        if(lasttag!=null) {
            if (lasttag.equals("")) {
                Intent intent1 = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent1);
            }
        }
        super.onBackPressed();
    }

    /**
     * Serves both reset steps, chosen by func. resetpassword sends only the phone;
     * confirmactivation also sends the activation code, the new password and type 3.
     */
    class  ResetPassword extends AsyncTask<Integer, Integer, Integer> {
        String Succeed=null;
        String Desc=null;
        String Code=null;
        String func = "resetpassword";
        String phone="";
        String newpass="";
        String activcode="";
        AppCompatActivity act;
        ResetPassword(String funcname,String phone,String newpass,String activcode,AppCompatActivity act){
            this.phone=phone;
            this.newpass=newpass;
            this.activcode = activcode;
            this.func=funcname;
            this.act=act;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = ProgressDialog.show(act, "",act.getResources().getString(R.string.loading));
        }
        @Override
        protected Integer doInBackground(Integer... params) {
            JSONObject json = new JSONObject();
            try {
                if(func=="resetpassword") {

                    json.put("phone", phone);
                }
                if(func=="confirmactivation") {
                    json.put("phone", phone);
                    json.put("activationcode", activcode);
                    json.put("newpass", newpass);
                    json.put("type", "3");
                }
                Log.e("sendjsonformat", func + ", phone: " + phone);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            SoapService service =new SoapService();
            // func doubles as the SOAP operation name, so each step reaches its own server
            // function.
            SoapObject response = service.soapRequest(func,"1",json.toString());
            if (response != null) {
                Log.e("Response General info: ", "> " + response.toString());
                // On success only Desc is kept, for the confirmation message; Code is read only on
                // failure.
                if ((Succeed = response.getProperty("Succeed").toString()).equals("true")) {
                    Desc=response.getProperty("Desc").toString();
                    return 1;
                }
                else
                {
                    Desc=response.getProperty("Desc").toString();
                    Code=response.getProperty("Code").toString();
                    return 0;
                }
            }
            return 0;
        }
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(progress!=null)
            {
                if (progress.isShowing()){
                    progress.dismiss();
                }
            }if (result == 1) {
                // After resetpassword succeeds, the code-entry dialog opens for the same phone.
                // After confirmactivation succeeds, that dialog closes and Desc is shown.
                if(func.equals("resetpassword"))
                {
                    RecoveryPassword(phone);
                }
                if(func.equals("confirmactivation"))
                {
                    if(dialog!=null)
                        dialog.dismiss();
                    if(Desc!=null) {
                        Globals.showMessage(FragmentLogin.this, Desc);
                    }
                }
            }
            else{if(Desc!=null) {
                Globals.showMessage(FragmentLogin.this, Desc);
            }else
                Toast.makeText(act, "Хүсэлтийн хариу ирсэнгүй.", Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Facebook login task. It sends the Graph user id as social_id with reg_type 3 to sociallogin,
     * then parses the reply like LoginRequest. The difference is that only a JSONException, not
     * every exception, ends contract parsing.
     */
    class  SocialLoginRequest extends AsyncTask<Integer, Integer, Integer> {
        String Succeed=null;
        String Desc=null;
        String Code=null;
        String social_id="";
        String password="";
        AppCompatActivity act;
        SocialLoginRequest(String social_id,String pass, AppCompatActivity act){
            this.social_id=social_id;
            this.password= pass;
            this.act=act;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = ProgressDialog.show(act, "", act.getResources().getString(R.string.loading));
        }
        @Override
        protected Integer doInBackground(Integer... params) {
            JSONObject json = new JSONObject();
            try {
                json.put("social_id",social_id);
                json.put("pass",password);
                json.put("reg_type","3");
                json.put("device_id", Globals.getTokID());
                Log.e("sendjsonformat", json.toString() );
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            SoapService service =new SoapService();
            SoapObject response = service.soapRequest("sociallogin","1",json.toString());

            if (response != null) {
                Log.e("Response General info: ", "> received");
                if ((Succeed = response.getProperty("Succeed").toString()).equals("true")) {
                    String resultData = response.getProperty("Data").toString();
                    Log.e("jsondataaaaa", "length: " + resultData.length() );
                    try {
                        JSONObject reader = new JSONObject(resultData);
                        String cif_id=reader.getString("cif_id").toString();
                        String sessionid=reader.getString("sessionid").toString();
                        String lang=reader.getString("lang").toString();
                        String loginname=reader.getString("loginname").toString();
                        String phone=reader.getString("phone").toString();
                        String pass=reader.getString("pass").toString();
                        String channel=reader.getString("channel").toString();
                        String version="";
                        if(reader.has("version"))
                            version=reader.getString("version").toString();
                        String cif_middle_name=reader.getString("cif_middle_name").toString();
                        String cif_name=reader.getString("cif_name").toString();
                        String register_no=reader.getString("register_no").toString();
                        String cif_address=reader.getString("cif_address").toString();
                        String email=reader.getString("email").toString();
                        String address_code=reader.getString("address_code").toString();
                        String status=reader.getString("status").toString();
                        String last_login_date=reader.getString("last_login_date").toString();
                        // An empty register_no skips the contract list entirely and leaves
                        // activedlists unchanged.
                        if(register_no==null || register_no.equals(""))
                            ;
                        else {
                            String resultData2 = response.getProperty("Data2").toString();
                            Log.e("ddddddddd2", "length: " + resultData2.length());
                            if (resultData2.equals("") || resultData2.equals("notfound"))
                                Log.e("Mongoldaatgal", "notfound");
                            else {
                                try {
                                    JSONArray arr = new JSONArray(resultData2.toString());
                                    activedlists.clear();
                                    for (int c = 0; c < arr.length(); c++) {
                                        JSONObject commentObj = (JSONObject) arr.get(c);
                                        String begdate = commentObj.getString("begdate").toString();
                                        String enddate = commentObj.getString("enddate").toString();
                                        String mobile_contract_no = commentObj.getString("mobile_contract_no").toString();
                                        String contract_no = commentObj.getString("contract_no").toString();
                                        String valuation = commentObj.getString("valuation").toString();
                                        String fee = commentObj.getString("fee").toString();
                                        String currency = commentObj.getString("currency").toString();
                                        String rate = commentObj.getString("rate").toString();

                                        JSONArray product = commentObj.getJSONArray("product");
                                        List<ProductModel> productlist = new ArrayList<>();
                                        for (int i = 0; i < product.length(); i++) {
                                            JSONObject obj = (JSONObject) product.get(i);
                                            String id = obj.getString("id");
                                            String name = obj.getString("name");
                                            JSONArray item = obj.getJSONArray("item");
                                            List<ItemModel> itemlist = new ArrayList<>();
                                            for (int j = 0; j < item.length(); j++) {
                                                JSONObject tj = (JSONObject) item.get(j);
                                                String type = tj.getString("type");
                                                String val = tj.getString("valuation");
                                                String f = tj.getString("fee");
                                                String ty = tj.getString("name");
                                                JSONArray featureArray = tj.getJSONArray("features");
                                                List<FeaturesModel> featureslist = new ArrayList<>();
                                                for (int l = 0; l < featureArray.length(); l++) {
                                                    JSONObject tl = (JSONObject) featureArray.get(l);
                                                    String code = tl.getString("code");
                                                    String value = tl.getString("value");
                                                    String text = tl.getString("text");
                                                    featureslist.add(new FeaturesModel(code, value, text));
                                                }
                                                itemlist.add(new ItemModel(type, val, f, ty, featureslist));
                                            }
                                            productlist.add(new ProductModel(id, name, itemlist));
                                        }
                                        activedlists.add(new ActiveDaatgal_Item(begdate, enddate, mobile_contract_no, contract_no, valuation, fee, rate, productlist));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return 3;
                                }
                            }
                        }
                        if(session!=null){
                            // Stores the task's password, which getUserDetails passes as empty,
                            // and keeps register_no as received.
                            session.createLoginSession(cif_id, SoapService.notloginsession, lang,loginname,phone,password,channel,version,
                                    cif_name,cif_middle_name,register_no,
                                    cif_address,email,address_code,status,last_login_date);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        return 3;
                    }
                    return 1;
                }
                else
                {
                    // Unlike LoginRequest, a refused social login clears only notloginsession.
                    SoapService.notloginsession=null;
                    Desc=response.getProperty("Desc").toString();
                    Code=response.getProperty("Code").toString();
                    return 0;
                }

            }
            return 0;
        }
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(progress!=null)
            {
                if (progress.isShowing()){
                    progress.dismiss();
                }
            }if (result == 1) {
                // No remember step here; success goes straight to lastaction.
                lastaction(lasttag);
            } else {
                if(result==3){
                    Toast.makeText(FragmentLogin.this, "json exception", Toast.LENGTH_LONG).show();
                }
                else {
                    if (Desc != null) {
                       try {
                          // A refused social login also logs out of Facebook, so the next button
                          // press starts a new Facebook login instead of reusing the token.
                          LoginManager.getInstance().logOut();
                         }catch (Exception e){
                           e.getMessage();
                         }
                        Globals.showMessage(FragmentLogin.this, Desc);
                    } else
                        Toast.makeText(act, "Хүсэлтийн хариу ирсэнгүй.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
