/*
 * Activity where the user types an activation code sent to the phone number passed in the starting
 * intent. The button checks that the field is filled, then runs CheckRequest. CheckRequest sends
 * the phone and code to the remote confirmactivation call on a background thread. On success it
 * resets the session's check-code state, shows the server message and opens the login screen.
 * Tapping the message text runs ReSendRequest instead, which calls resendactivation for a new
 * code. Both tasks share one progress-dialog field: they show it before the call and dismiss it
 * afterwards.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import mn.mongoldaatgal.www.mongoldaatgal.service.SoapService;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class FragmentCheckcode extends AppCompatActivity implements
        View.OnClickListener {

    /**
     * Session store whose check-code values are reset after a confirmed activation.
     */
    public GlobalManager session;
    EditText txtcheckinput;
    Button btncheck;
    TextView txtmessage;
    String TAG = "FragmentCHeck";
    private ProgressDialog progress;
    private BackLoginListener listener;
    /**
     * The default is replaced in onCreate by the "phone" extra, which is null if that key is
     * absent.
     */
    private String phone = "00000000";

    public void registerForListener(BackLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.fragment_checkcode);

        session = new GlobalManager(this);
        // The activity must be started with an extras bundle, because getExtras() is used without
        // a null check.
        Bundle b = getIntent().getExtras();
        phone = b.getString("phone");

        txtcheckinput = (EditText) findViewById(R.id.txtCheck);
        btncheck = (Button) findViewById(R.id.btncheck);
        txtmessage = (TextView) findViewById(R.id.txtmessage);

        btncheck.setOnClickListener(this);

        // tapping the message asks the server to resend the activation code
        txtmessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // With no phone number, a tap does nothing and no resend request is made.
                if (phone != null) {
                    ReSendRequest req = new ReSendRequest(phone, "1",
                            FragmentCheckcode.this);
                    req.execute();
                }

            }
        });

    }

    @Override
    public void onClick(View arg0) {
        if (!validate()) {
            onCheckFailed();
            return;
        }

        // The button stays disabled while the request runs, which stops a second overlapping
        // request. onPostExecute turns it back on.
        btncheck.setEnabled(false);

        CheckRequest req = new CheckRequest(
                txtcheckinput.getText().toString().trim(), this);
        req.execute();

    }

    public void onCheckFailed() {

        Toast.makeText(this, "Check failed", Toast.LENGTH_LONG).show();

        btncheck.setEnabled(true);
    }

    public boolean validate() {
        boolean valid = true;

        // A field of only spaces passes this check. The code sent afterwards is trimmed, though,
        // so such input arrives at the server as an empty string.
        if (txtcheckinput.getText().toString().isEmpty()) {
            txtcheckinput
                    .setError("Баталгаажуулах кодоо оруулна уу.");
            valid = false;
        } else {
            txtcheckinput.setError(null);
        }

        return valid;
    }

    public interface BackLoginListener {
        public void onbacklistener();

    }

    // SOAP request to server
    class CheckRequest extends AsyncTask<Integer, Integer, Integer> {

        String Succeed, Desc;
        String txtcheck;
        AppCompatActivity act;

        CheckRequest(String txtcheck, AppCompatActivity act) {
            this.Succeed = null;
            this.Desc = null;

            this.txtcheck = txtcheck;
            this.act = act;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // show dialog
            progress = ProgressDialog.show(act, "",
                    act.getResources().getString(R.string.loading));
        }

        @Override
        protected Integer doInBackground(Integer... arg0) {
            // Result code: 1 means the server confirmed the code and 0 means failure. Every branch
            // below assigns it.
            int nPrgCount = 1;

            // Payload for confirmactivation. It sends the phone from the activity and the typed
            // code, with an empty newpass and a fixed type of "1".
            JSONObject json = new JSONObject();
            try {
                json.put("phone", phone);
                json.put("activationcode", txtcheck);
                json.put("newpass", "");
                json.put("type", "1");

            } catch (JSONException e) {
                e.printStackTrace();

            }

            SoapService ssvc = new SoapService();
            // Runs off the main thread. A null result counts as failure and leaves Desc null,
            // which leads to a "Server error" toast.
            SoapObject result = ssvc.soapRequest("confirmactivation", "1",
                    json.toString());

            if (result != null) {
                // The match with "true" is exact, so any other text, such as "True", is treated as
                // failure.
                String ret = result.getProperty("Succeed").toString(); // "false" or "true"
                Log.e("Response General info: ", "> " + ret);
                Succeed = ret;
                if (ret.equals("true")) {
                    nPrgCount = 1;
                } else {
                    nPrgCount = 0;
                }

                // Desc is read whatever the outcome, so the server's description is shown for both
                // success and failure.
                Desc = result.getProperty("Desc").toString();
            } else {
                nPrgCount = 0;

                Log.e("Response General info: ", "> response ni null");

            }
            return nPrgCount;

        }

        @Override
        protected void onPostExecute(Integer nPrgCount) {
            super.onPostExecute(nPrgCount);
            // The dialog field is shared with ReSendRequest, so the null and showing checks avoid
            // dismissing a dialog that is already gone.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            // The button comes back on for both outcomes, so the user can retry after a failure.
            btncheck.setEnabled(true);

            if (nPrgCount == 1) {

                if (session != null) {
                    // The session's check-code values are reset only after a confirmed success.
                    session.setcheckcode(false, "", "");

                }

                if (Desc != null) {
                    Globals.showMessage(FragmentCheckcode.this, Desc);
                } else {
                    Toast.makeText(act, "Server error", Toast.LENGTH_LONG)
                            .show();
                }

                Intent i = new Intent(getApplicationContext(),
                        FragmentLogin.class);
                startActivity(i);
                // Finishing removes this screen, so pressing back from the login screen does not
                // return to code entry.
                finish();

            } else {

                if (Desc != null) {
                    Globals.showMessage(FragmentCheckcode.this, Desc);
                } else {
                    Toast.makeText(act, "Server error", Toast.LENGTH_LONG)
                            .show();
                }
            }

        }
    }

    // SOAP request to server
    class ReSendRequest extends AsyncTask<Integer, Integer, Integer> {

        String Succeed, Desc, Code;
        String phone, type;
        AppCompatActivity act;

        ReSendRequest(String phone, String type, AppCompatActivity act) {
            this.Succeed = null;
            this.Desc = null;
            this.Code = null;

            this.phone = phone;
            this.type = type;

            this.act = act;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // show dialog
            progress = ProgressDialog.show(act, "",
                    act.getResources().getString(R.string.loading));
        }

        @Override
        protected Integer doInBackground(Integer... arg0) {
            // Starts as failure, and only an exact "true" from the server raises it to 1.
            int nPrgCount = 0;

            JSONObject json = new JSONObject();
            try {
                // Payload for resendactivation: an empty cif_id, the phone, and a fixed type of
                // "1".
                json.put("cif_id", "");
                json.put("phone", phone);
                json.put("type", "1");
                Log.e("sendjsonformat", json.toString());

            } catch (JSONException e) {
                e.printStackTrace();

            }
            SoapService ssvc = new SoapService();
            SoapObject result = ssvc.soapRequest("resendactivation", "1",
                    json.toString());

            if (result != null) {

                try {
                    Log.e("Response General info: ", "> " + result.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                String ret = result.getProperty("Succeed").toString(); // "false" or "true"
                Succeed = ret;

                // On success Desc stays null, and a fixed confirmation message is shown instead.
                // On failure the server's Desc and Code are read.
                if (ret.equals("true")) {
                    nPrgCount = 1;

                } else {
                    nPrgCount = 0;
                    Desc = result.getProperty("Desc").toString();

                    Code = result.getProperty("Code").toString();

                }

            } else {
                // No response leaves Desc null, so onPostExecute shows the "no reply" toast.
                nPrgCount = 0;

            }

            return nPrgCount;

        }

        @Override
        protected void onPostExecute(Integer nPrgCount) {
            super.onPostExecute(nPrgCount);
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            // Unlike CheckRequest, no button is disabled here, so repeated taps can start several
            // resend requests.
            if (nPrgCount == 1) {

                Globals.showMessage(
                        FragmentCheckcode.this,
                        "Хүсэлт илгээгдлээ таньд мсжээр баталгаажуулах код илгээгэх болно.");

            } else {

                if (Desc != null) {
                    Globals.showMessage(FragmentCheckcode.this, Desc);
                } else {
                    Toast.makeText(act, "Хүсэлтийн хариу ирсэнгүй.",
                            Toast.LENGTH_LONG).show();
                }

            }

        }
    }

}
