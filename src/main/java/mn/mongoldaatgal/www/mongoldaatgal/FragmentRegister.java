/*
 * Registers a user either by phone and password or by Facebook login followed by a phone number,
 * sending both through the SOAP "register" call. The register button validates three fields and,
 * when online, starts RegisterRequest with reg_type 1. A Facebook login success fetches the user's
 * id through a Graph request, then opens a dialog asking for an 8-character phone, then starts
 * RegisterRequest with reg_type 2 and the id as social_id. RegisterRequest uses the activity's
 * progress dialog and register button. On success, or on server code 1030, it opens
 * FragmentCheckcode with the phone and finishes this activity.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;

import mn.mongoldaatgal.www.mongoldaatgal.service.SoapService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * The activity is its own click listener for the register button; the login button gets a separate
 * anonymous listener.
 */
public class FragmentRegister extends AppCompatActivity implements View.OnClickListener {
    CallbackManager callbackManager;
    /**
     * Static, so RegisterRequest reaches it as FragmentRegister.session; it is replaced each time
     * onCreate runs.
     */
    public static GlobalManager session;
    private ProgressDialog progress;
    private CheckListener listener;
    EditText txtphone,txtpassword,txtrepass;
    Button btnregister,btnlogin;
    LoginButton btnfb;
    /**
     * Overwritten in onCreate from the "isfirst" extra; onBackPressed opens MainActivity when it
     * equals "yes".
     */
    String isfirst="no";
    String TAG="FragmentRegister";

    public void registerForListener(CheckListener listener){
        this.listener=listener;
    }

    public interface  CheckListener {
        void oncheckListener(String tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_register);
        // The launching intent must carry extras, since b is used without a null check; a missing
        // "isfirst" key only yields null, which onBackPressed handles.
        Bundle b=getIntent().getExtras();
        isfirst=b.getString("isfirst");
        session=new GlobalManager(this);
        callbackManager = CallbackManager.Factory.create();
        txtphone=findViewById(R.id.txtPhoneNo);
        txtpassword=findViewById(R.id.txtpass);
        txtrepass=findViewById(R.id.txtrepass);
        btnregister=findViewById(R.id.btnregister);
        btnlogin=findViewById(R.id.btnlogin);
        btnregister.setOnClickListener(this);
        try {
            // With no current access token, LoginManager.logOut is called to reset the SDK's login
            // state; any exception from either call is only logged.
            if (AccessToken.getCurrentAccessToken() == null) {
                LoginManager.getInstance().logOut();
            }
        }catch (Exception ex){
            Log.e("fa", ex.getMessage());
        }
        btnfb=findViewById(R.id.btnfb);

        // Callback registration
        btnfb.setReadPermissions(Arrays.asList("public_profile", "email","user_friends","friend_list"));
        // On success the profile request in getUserDetails leads to the phone dialog, while the
        // friends request runs separately and only logs its result. Cancel and error do nothing,
        // so the user stays on this screen.
        btnfb.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                getUserDetails(loginResult);
                GraphRequest request = GraphRequest.newMyFriendsRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONArrayCallback() {
                            @Override
                            public void onCompleted(JSONArray jsonArray, GraphResponse response) {
                                Log.d("ffffffffffffffff",jsonArray.toString());
                            }


                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,first_name,last_name,birthday,location");
                request.setParameters(parameters);
                request.executeAsync();

            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });
        // Opens FragmentLogin with an empty "lasttag" and finishes this activity, so pressing back
        // does not return here.
        btnlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FragmentLogin.class);
                intent.putExtra("lasttag", "");
                startActivity(intent);
                finish();
            }
        });
    }
    /**
     * Requests the logged-in user's profile asynchronously, and only the "id" field is used,
     * passed to PleasePhone. A null object ends the callback silently, and a missing id is only
     * printed.
     */
    protected void getUserDetails(LoginResult loginResult) {
        GraphRequest data_request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                        if (jsonObject == null) return;
                        Log.d("loginjsonbj",jsonObject.toString());
                        try {
                            PleasePhone(jsonObject.getString("id").toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        Bundle permission_param = new Bundle();
        permission_param.putString("fields", "id,name,email,picture.width(120).height(120),friends");
        data_request.setParameters(permission_param);
        data_request.executeAsync();

    }
    @Override
    public void onBackPressed() {
        // Checking for null first handles an absent extra; after MainActivity is started, the back
        // press still finishes this activity normally.
        if(isfirst!=null){
            if(isfirst.equals("yes")){
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
            }
        }
        super.onBackPressed();
    }


    /**
     * socid is held by the dialog's click handler and sent as social_id with reg_type 2. The phone
     * must be non-empty and exactly 8 characters: "9911223" (7) is rejected and "99112233" passes.
     * Only the length is checked, not whether the characters are digits.
     */
    public void PleasePhone(final String socid) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pleasephone);
        dialog.setCancelable(true);

        Button resend = dialog.findViewById(R.id.btnresend);
        Button close = dialog.findViewById(R.id.btnclose);
        final EditText txtfull = dialog.findViewById(R.id.txtphone);
        final TextView msgtitle=dialog.findViewById(R.id.msgtitle);
        msgtitle.setText("Утасны дугаараа оруулна уу.");
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = txtfull.getText().toString();
                if (s.isEmpty()) {
                    txtfull.setError("Утасны дугаараа оруулна уу.");

                }else if(s.length() != 8) {
                    txtfull.setError("Утасны дугаараа зөв оруулна уу.");
                } else {
                    // The social id travels in the pass argument; RegisterRequest maps it to
                    // social_id when regtype is "2".
                    new RegisterRequest(s, socid, "2","register",FragmentRegister.this).execute();
                    dialog.dismiss();
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    @Override
    public void onClick(View v) {
        // Invalid input shows a toast and re-enables the button without sending any request.
        if (!validate()) {
            onRegisterFailed();
            return;
        }
        // The button stays disabled while the request runs, and onPostExecute re-enables it
        // whatever the result.
        btnregister.setEnabled(false);
        if(Globals.isNetworkAvailable(FragmentRegister.this)) {
            new RegisterRequest(txtphone.getText().toString().trim(),txtpassword.getText().toString().trim(),"1","register",FragmentRegister.this).execute();
        }else{
            // With no network no request starts, so the button is re-enabled here.
            btnregister.setEnabled(true);
            Globals.showDialog(FragmentRegister.this);
        }
    }
    public void onRegisterFailed() {
        Toast.makeText(this,"Register failed",Toast.LENGTH_LONG).show();
        btnregister.setEnabled(true);
    }

    /**
     * Checks every field, so each one gets its error set or cleared instead of stopping at the
     * first failure. valid becomes true only through a non-empty phone, and a bad password or a
     * mismatch then forces it false. For example, phone "99112233" with password "abc" (3
     * characters) returns false and marks the password field.
     */
    public boolean validate() {
        boolean valid=false;
        String p=txtphone.getText().toString();
        String u=txtpassword.getText().toString();
        String r=txtrepass.getText().toString();
        if(p.isEmpty()){
            txtphone.setError("Утасны дугаараа оруулна уу.");
            valid=false;
        }
        else{
            txtphone.setError(null);
            valid=true;
        }
        // Only the length is checked, 4 to 10 characters inclusive.
        if(u.isEmpty() || u.length()<4 || u.length()>10){
            txtpassword.setError("between 4 and 10 alphanumeric characters");
            valid=false;
        }else{
            txtpassword.setError(null);
        }

        // The comparison is exact and case-sensitive.
        if(!u.equals(r)){
            txtrepass.setError("nuuc vgee dawtaj hiine vv");
            valid=false;
        }else{
            txtrepass.setError(null);
        }

        return valid;
    }


    /**
     * callbackManager must receive the result so the LoginButton callback registered in onCreate
     * runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode,resultCode,data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends one register call and keeps Succeed, Desc and Code from the SOAP response for
     * onPostExecute. regtype "1" sends phone and password, and "2" sends phone, the social id and
     * an empty pass. Any other regtype sends an empty JSON object.
     */
    class RegisterRequest extends AsyncTask<Integer,Integer,Integer> {
        AppCompatActivity act;
        String phone;
        String pass,regtype,func;
        String Succeed=null,Desc=null,Code=null;
        RegisterRequest(String phone,String pass,String regtype,String func,AppCompatActivity act){
            this.phone=phone;
            this.pass=pass;
            this.regtype=regtype;
            this.func=func;
            this.act=act;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress=ProgressDialog.show(act,"",act.getResources().getString(R.string.loading));
        }
        @Override
        protected Integer doInBackground(Integer... integers) {
            int result=0;
            JSONObject sendJson = new JSONObject();
            try {
                if (regtype.equals("1")) {
                    sendJson.put("phone", phone);
                    sendJson.put("pass", pass);
                    sendJson.put("reg_type", regtype);
                    sendJson.put("device_id", Globals.getTokID());
                }
                if (regtype.equals("2")) {
                    sendJson.put("phone", phone);
                    sendJson.put("social_id", pass);
                    sendJson.put("pass", "");
                    sendJson.put("reg_type", regtype);
                    sendJson.put("device_id", Globals.getTokID());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SoapService soap=new SoapService();
            // The JSON payload is passed as a string argument to the SOAP method named by func.
            SoapObject response = soap.soapRequest(func,"1",sendJson.toString());
            if (response != null) {
                try {
                    Log.e("Response General info: ", "> " + response.toString());
                }catch (Exception ex){ex.printStackTrace();}
                // Only the exact string "true" counts as success; any other value keeps Desc and
                // Code for onPostExecute.
                Succeed=response.getProperty("Succeed").toString();
                if(Succeed.equals("true")) {
                    result=1;
                }else{
                    Desc = response.getProperty("Desc").toString();
                    Code = response.getProperty("Code").toString();
                }
                // A null response returns 0 with Desc left null, which onPostExecute reports as no
                // reply received.
                return result;
            }else return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            if(progress!=null && progress.isShowing()){
                progress.dismiss();
            }
            btnregister.setEnabled(true);
            if(integer==1) {
                // Stores true, the current time in milliseconds and the phone in the session
                // before opening FragmentCheckcode with the same phone.
                FragmentRegister.session.setcheckcode(true, String.valueOf(System.currentTimeMillis()), phone);
                Intent intent = new Intent(getApplicationContext(), FragmentCheckcode.class);
                intent.putExtra("phone", phone);
                startActivity(intent);
                finish();
            }else {
                if (Desc != null) {
                    // Code 1030 also opens FragmentCheckcode, but unlike success it leaves the
                    // session unchanged. Execution then continues to the logout and message steps
                    // below.
                    if (Code.equals("1030")) {
                        Intent intent = new Intent(getApplicationContext(), FragmentCheckcode.class);
                        intent.putExtra("phone", phone);
                        startActivity(intent);
                        finish();
                    }
                    // A failed Facebook-based registration logs the user out of Facebook, so the
                    // next attempt starts with a new login.
                    if(regtype.equals("2")){
                        try {
                            LoginManager.getInstance().logOut();
                        }catch (Exception ex){
                            ex.getMessage();
                        }
                    }
                    Globals.showMessage(act, Desc);
                }else{
                    Toast.makeText(act,"Хүсэлтийн хариу ирсэнгүй.",Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
