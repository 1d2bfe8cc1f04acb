/*
 * Shows a settings screen as a list of six labelled entries and carries out the actions behind
 * them: opening other activities, changing the password, changing the phone number with a code
 * check, and linking a Facebook account. A tap is resolved by the tapped entry's label, which
 * starts an activity, opens a dialog, or starts or ends a Facebook login. Each dialog's send
 * button, and the Facebook login callback, start a ChangePara task that sends a JSON payload
 * through SoapService and handles the reply on the UI thread. A phone change takes two requests: a
 * successful changephone opens the code dialog for the new number, and a successful
 * confirmactivation writes that number into the GlobalManager session. The dialog fields and the
 * shared progress field let the task close whichever dialog started it.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;

import mn.mongoldaatgal.www.mongoldaatgal.adapters.SettingsAdapter;
import mn.mongoldaatgal.www.mongoldaatgal.service.SoapService;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class FragmentMiniiBulan extends Fragment {

    /**
     * Entries in display order; the same list is handed to the adapter and indexed by tap
     * position, so a position here is the row on screen.
     */
    private ArrayList<ConfigItem> items = new ArrayList<>();
    SettingsAdapter recyclerAdapter;
    RecyclerView recyclerView;
    /**
     * Created in onCreate; supplies the stored phone to the password and phone dialogs and
     * receives the new phone once a code is confirmed.
     */
    public GlobalManager session;

    /**
     * Static, so each onCreate replaces the single instance that every reference sees; the login
     * callback below is registered on that instance.
     */
    public  static CallbackManager callbackManager;

    /**
     * Shared by every ChangePara task: onPreExecute assigns it and onPostExecute dismisses
     * whatever dialog it holds at that moment.
     */
    private ProgressDialog progress;

    LoginManager mloginmanager;



    /**
     * Kept as fields so a task's onPostExecute can dismiss the dialog that launched it, but only
     * after a successful reply.
     */
    Dialog dialogcheckcode =null;

    Dialog dialogphonechange;
    Dialog dialogpasschange;


    AccessTokenTracker mAccessTokenTracker;


    public FragmentMiniiBulan() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle("Миний булан");
        // Cleared first so that running onCreate again on the same instance does not append a
        // second set of six entries.
        items.clear();
        // Each label must match the string tested in the click handler exactly, because taps are
        // dispatched by label text, not by position.
        items.add(new ConfigItem(R.drawable.ic_usersettings, "Хэрэглэгчийн тохиргоо"));
        items.add(new ConfigItem(R.drawable.ic_lock, "Нууц үг солих"));
        items.add(new ConfigItem(R.drawable.ic_phonechange, "Утасны дугаар солих"));
        items.add(new ConfigItem(R.drawable.ic_myinsurance, "Миний даатгал"));
        items.add(new ConfigItem(R.drawable.ic_claim_money, "Миний нөхөн төлбөр"));
        items.add(new ConfigItem(R.drawable.ic_facebook_config, "Фэйсбүүкээ холбох"));
        session = new GlobalManager(getActivity());
        callbackManager = CallbackManager.Factory.create();
        mloginmanager = LoginManager.getInstance();
        // Only started when a login begins; each token change then calls updateFacebookButtonUI.
        mAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken accessToken, AccessToken accessToken1) {
                updateFacebookButtonUI();
            }
        };

        // Login results delivered through callbackManager arrive here. A success goes on to fetch
        // the profile id, an error is shown as a long toast, and a cancel does nothing.
        mloginmanager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                getUserDetails(loginResult);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

                Toast.makeText(getActivity(),error.getMessage(),Toast.LENGTH_LONG).show();

            }
        });
    }
    private void updateFacebookButtonUI() {

        AccessToken.getCurrentAccessToken();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_miniibulan1, container, false);




        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addOnItemTouchListener(new SettingsAdapter.RecyclerTouchListener(getActivity(), recyclerView, new SettingsAdapter.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The checks below are separate ifs, but the six labels differ, so at most one
                // branch runs per tap.
                String name = items.get(position).getName();

                if(name.equals("Хэрэглэгчийн тохиргоо")){
                    startActivity(new Intent(getActivity(), UserInfoConfigActivity.class));

                }
                if(name.equals("Нууц үг солих")){
                    // Read from the session at tap time, so a number saved by an earlier
                    // confirmation is the one sent.
                    String phoneold = session.getUserDetails().get("phone");
                    ChangePass(phoneold);



                }
                if(name.equals("Утасны дугаар солих")){

                    String phoneold = session.getUserDetails().get("phone");
                    Changephone(phoneold);

                }

                if(name.equals("Фэйсбүүкээ холбох")){
                    // Works as a toggle: with a current token the tap logs out; without one it
                    // starts tracking token changes and opens the login flow asking for email,
                    // profile and birthday permissions.
                    if (AccessToken.getCurrentAccessToken() != null) {

                        mloginmanager.logOut();

                    }

                    else
                    {
                        mAccessTokenTracker.startTracking();

                        mloginmanager.logInWithReadPermissions(getActivity(),
                                Arrays.asList("email",
                                        "public_profile",
                                        "user_birthday"));
                    }

                }


                if(name.equals("Миний даатгал")){
                    startActivity(new Intent(getActivity(), MyInsuranceActivity.class));
                }
                if(name.equals("Миний нөхөн төлбөр")){
                    startActivity(new Intent(getActivity(), MyClaimsActivity.class));
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
        // The cast means the host activity must be an AppCompatActivity, or this throws when the
        // view is created.
        recyclerAdapter = new SettingsAdapter(items, (AppCompatActivity) getActivity());
        recyclerView.setAdapter(recyclerAdapter);
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Repeated here so the title is set each time the fragment resumes, not only when it is
        // created.
        getActivity().setTitle("Миний булан");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();


    }
    /**
     * Asks the Graph API for the logged-in user and passes the returned id to the server as an
     * addsocialid request.
     */
    protected void getUserDetails(LoginResult loginResult){
        GraphRequest data_request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject json_object,
                            GraphResponse response) {
                        // A missing object, for example on a failed request, ends the flow with no
                        // request sent and no message shown.
                        if (json_object == null) {
                            return;
                        }
                        Log.d("loginjsonbj", json_object.toString());
                        try {
                            // Only the id is forwarded; it travels in the task's phone slot and
                            // becomes social_id in the payload.
                            new ChangePara("addsocialid",json_object.getString("id").toString(),"","",(AppCompatActivity)getActivity(),"").execute();


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        Bundle permission_param = new Bundle();
        // Requests id, name, email and a 120 by 120 picture, though only id is read in the
        // callback.
        permission_param.putString("fields", "id,name,email,picture.width(120).height(120)" );
        data_request.setParameters(permission_param);
        data_request.executeAsync();
    }

     /**
      * Shows the activation code dialog for the given number; sending starts a confirmactivation
      * request for that number and the entered code.
      */
     public void CheckCode(String phone){
        dialogcheckcode = new Dialog(getActivity());
        dialogcheckcode.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogcheckcode.setContentView(R.layout.please_checkcode);
        // Not cancelable, so it closes only through the close button or a successful confirmation.
        dialogcheckcode.setCancelable(false);

        Button btnsend = (Button)dialogcheckcode.findViewById(R.id.btnsend);
        Button btnclose = (Button)dialogcheckcode.findViewById(R.id.btnclose);
        EditText etcheckcode = (EditText)dialogcheckcode.findViewById(R.id.etcheckcode);

        btnsend.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Trimmed, so a code of only spaces counts as empty and gets a field error instead
                // of a request.
                String code = etcheckcode.getText().toString().trim();
                if(code.isEmpty())
                {
                    etcheckcode.setError("Баталгаажуулах кодоо оруулна уу.");
                    return;
                }
                etcheckcode.setError(null);
                // The dialog stays open while the request runs; it is dismissed only on success,
                // so a wrong code can be retyped.
                new ChangePara("confirmactivation",phone,"","",(AppCompatActivity) getActivity(),code).execute();
            }
        });

        btnclose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dialogcheckcode.dismiss();
            }
        });

        dialogcheckcode.show();

    }

    /**
     * Stores the number under the session key "phone", which later password and phone dialogs
     * read.
     */
    public  void updateInfo(String phone){
        session.updateData("phone",phone);

    }

    /**
     * Shows the password change dialog for the given phone and sends a changepass request once all
     * three fields pass the checks.
     */
    public void ChangePass(String phone){
        dialogpasschange = new Dialog(getActivity());
        dialogpasschange.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogpasschange.setContentView(R.layout.change_password);
        dialogpasschange.setCancelable(false);

        Button btnsend = (Button)dialogpasschange.findViewById(R.id.btnsend);
        Button btnclose = (Button)dialogpasschange.findViewById(R.id.btnclose);
        EditText etoldpass = (EditText)dialogpasschange.findViewById(R.id.etoldpass);
        EditText etnewpass = (EditText)dialogpasschange.findViewById(R.id.etnewpassword);
        EditText etrpass = (EditText)dialogpasschange.findViewById(R.id.etrepassword);

        btnsend.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Not trimmed, so leading or trailing spaces are part of the password that is
                // compared and sent.
                String oldpass = etoldpass.getText().toString();
                String newpass = etnewpass.getText().toString();
                String rpass = etrpass.getText().toString();

                // Checks run in order (old empty, new empty, repeat empty, mismatch); the first
                // failure marks its field and stops, and fields that passed have their error
                // cleared.
                if(oldpass.isEmpty())
                {
                    etoldpass.setError("Хуучин нууц үгээ оруулна уу.");
                    return;
                }
                etoldpass.setError(null);
                if(newpass.isEmpty())
                {
                    etnewpass.setError("Нууц үгээ оруулна уу.");
                    return;
                }
                else {

                    etnewpass.setError(null);

                    if (rpass.isEmpty()) {
                        etrpass.setError("Шинэ нууц үгээ давтана уу.");
                        return;
                    } else {
                        etrpass.setError(null);
                        // For example, new "abc1" and repeat "abc2" put an error on the repeat
                        // field and send nothing.
                        if (!newpass.equals(rpass)) {
                            etrpass.setError("Давтаж оруулсан нууц үг буруу байна.");
                            return;
                        } else {
                            etrpass.setError(null);
                        }
                    }
                }
                // oldpara and newpara become oldpass and newpass in the payload; the dialog stays
                // open until a successful reply.
                new ChangePara("changepass",phone,oldpass,newpass,(AppCompatActivity) getActivity(),"").execute();




            }
        });

        btnclose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dialogpasschange.dismiss();
            }
        });

        dialogpasschange.show();

    }
    /**
     * Shows the new number dialog; unlike the other two dialogs it can be cancelled with the back
     * button.
     */
    public void Changephone(String oldphone){
        dialogphonechange = new Dialog(getActivity());
        dialogphonechange.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogphonechange.setContentView(R.layout.pleasephone);
        dialogphonechange.setCancelable(true);

        Button btnsend = (Button)dialogphonechange.findViewById(R.id.btnresend);
        Button btnclose = (Button)dialogphonechange.findViewById(R.id.btnclose);
        EditText txtfull = (EditText)dialogphonechange.findViewById(R.id.txtphone);
        TextView txttitle = (TextView)dialogphonechange.findViewById(R.id.msgtitle);

        txttitle.setText("Утасны дугаараа солих");

        btnsend.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                String newphone = txtfull.getText().toString().trim();
                // The trimmed input must be exactly eight characters; "9911 2233" is nine with its
                // inner space and is rejected, and empty input fails as length zero.
                if(newphone.isEmpty() || newphone.length() != 8)
                {
                    txtfull.setError("Утасны дугаараа зөв оруулна уу.");
                    return;
                }
                // The old number fills both the phone and oldpara slots, but only oldpara is put
                // into the changephone payload.
                new ChangePara("changephone",oldphone,oldphone,newphone,(AppCompatActivity) getActivity(),"").execute();


            }
        });

        btnclose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dialogphonechange.dismiss();
            }
        });

        dialogphonechange.show();

    }

    /**
     * Sends one named server request in the background. Which fields go into the JSON and what
     * happens after the reply both depend on func.
     */
    class ChangePara extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Written in doInBackground from the response and read in onPostExecute; AsyncTask runs
         * the two in that order.
         */
        String Succeed = null;
        String Desc = null;
        String Code = null;
        String phone = "";
        String oldpara = "";
        String newpara = "";
        String func = "";
        String activcode = "";


        AppCompatActivity act;


        /**
         * The phone slot holds the user's number for password and code requests, the new number
         * for confirmation, and the Facebook id for addsocialid.
         */
        ChangePara(String function, String phone, String oldpara,String newpara, AppCompatActivity act,String activcode) {
            this.phone = phone;
            this.oldpara = oldpara;
            this.newpara = newpara;
            this.func = function;
            this.act = act;
            this.activcode = activcode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the request and tied to act, not to the fragment.
            progress = ProgressDialog.show(act, "", act.getResources().getString(R.string.loading));
        }

        @Override
        protected Integer doInBackground(Integer... args) {
            // A func matching none of the branches sends an empty object.
            JSONObject jsonparams = new JSONObject();
            try {
                if(func== "changephone"){
                    jsonparams.put("oldphone", oldpara);
                    jsonparams.put("newphone", newpara);
                }
                if(func== "changepass"){
                    jsonparams.put("phone", phone);

                    jsonparams.put("oldpass", oldpara);
                    jsonparams.put("newpass", newpara);
                }
                if(func== "confirmactivation"){
                    jsonparams.put("phone", phone);

                    jsonparams.put("activationcode", activcode);
                    // Confirmation also sends an empty newpass and a type of "2" with the code.
                    jsonparams.put("newpass", "");
                    jsonparams.put("type", "2");
                }
                if(func== "addsocialid"){
                    jsonparams.put("social_id", phone);
                }


                // the password change payload carries passwords, so it is not logged
                if (!func.equals("changepass")) {
                    Log.e("sendjsonformat",jsonparams.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new SoapService();
            // Blocks this background thread until the SOAP call returns; a null result is treated
            // as no reply.
            SoapObject response = SoapService.soapRequest(func, "1", jsonparams.toString());
            // Stays 0 for a null response, and then Desc is also null, which makes onPostExecute
            // show the no-reply toast.
            int ret = 0;
            if (response != null) {
                try {
                    Log.e("Response General info: ", "> " + response.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // For example, Succeed "false" with Desc "x" returns 0, stores Desc and Code, and
                // onPostExecute then shows "x".
                Succeed = response.getProperty("Succeed").toString();
                if (Succeed.equals("true")) {
                    ret = 1;
                    Desc = response.getProperty("Desc").toString();

                } else {
                    Desc = response.getProperty("Desc").toString();
                    Code = response.getProperty("Code").toString();
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (progress != null && progress.isShowing())
                progress.dismiss();

            // When the fragment is detached no UI is touched, but a confirmed activation still
            // saves the new phone so the session matches the server.
            if (getActivity() == null) {
                if (result == 1 && func.equals("confirmactivation"))
                    updateInfo(phone);
                return;
            }

            // Success paths: each dismisses its own dialog if one exists and shows a message or
            // moves to the next step.
            if (result == 1) {

                if(func.equals("changepass")) {
                    if(dialogpasschange!= null)
                        dialogpasschange.dismiss();
                    if (Desc != null)
                        Globals.showMessage((AppCompatActivity) getActivity(), Desc);
                }
                if(func.equals("changephone")) {
                    if(dialogphonechange != null)
                        dialogphonechange.dismiss();
                    // Opens the code dialog for the new number; that number becomes the
                    // confirmation request's phone and is saved only after confirmation.
                    CheckCode(newpara);



                }
                if(func.equals("confirmactivation")) {
                    if(dialogcheckcode != null)
                        dialogcheckcode.dismiss();
                    // phone here is the new number passed through CheckCode, so this is where a
                    // phone change is finally written to the session.
                    updateInfo(phone);
                    if (Desc != null)
                        Globals.showMessage((AppCompatActivity) getActivity(), Desc);

                }
                if(func.equals("addsocialid")) {

                    // A fixed text replaces the server's Desc, but it is still shown only when
                    // Desc came back non-null.
                    if (Desc != null)
                        Globals.showMessage((AppCompatActivity) getActivity(), "Фэйсбүүк амжилттай холбогдлоо.");

                }




            } else {
                // On failure the server's Desc is shown; a null Desc means no response arrived, so
                // a generic toast appears and any open dialog stays up.
                if (Desc != null) {
                    Globals.showMessage((AppCompatActivity) getActivity(), Desc);

                }else
                {
                    Toast.makeText(act, "Хүсэлтийн хариу ирсэнгүй.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }



    /**
     * Pairs a drawable resource id with the label text that the click handler matches on.
     */
    public class ConfigItem {
        String name = null;
        int icon;

        public ConfigItem(int icon, String name) {
            this.icon = icon;
            this.name = name;
        }

        public int getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
