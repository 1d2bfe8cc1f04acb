/*
 * Looks up a number the user types and shows its status from a remote SOAP service. A tap on the
 * search button checks the input and the network, then starts SearchNohonTolbor, which sends the
 * number as JSON, parses the reply's Data JSON into the activity's fields off the UI thread, and
 * returns a result code. Back on the UI thread, onPostExecute reads that code and those shared
 * fields and either opens the result dialog through showResult or shows a message. A text watcher
 * formats the input as it is typed, and a second button starts a phone call.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import mn.mongoldaatgal.www.mongoldaatgal.service.SoapService;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class FragmentNohonTolbor extends AppCompatActivity {

    /**
     * Shown in onPreExecute and dismissed in onPostExecute; it lives on the activity so the inner
     * task can reach it.
     */
    private ProgressDialog progress;

    EditText txtnumber;
    Button btnsearch;
    AlertDialog dialog;
    AppCompatButton btncall;

    /**
     * Written by SearchNohonTolbor.doInBackground and read on the UI thread by onPostExecute and
     * showResult; they are never cleared, so a failed search leaves the values from an earlier one
     * in place.
     */
    String result_code, recievedDate, responseDate, status;
    int daysLeft;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_nohontolbor);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.parseColor("#0959a7"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Нөхөн төлбөр");



        txtnumber = (EditText) findViewById(R.id.txtnumber);

        btnsearch = (Button) findViewById(R.id.btnsearch);
        btnsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty or whitespace-only input sets an error on the field and sends no request.
                if (txtnumber.getText().toString().trim().isEmpty()) {
                    txtnumber.setError("Нөхөн төлбөрийн дугаараа оруулна уу.");
                } else {
                    txtnumber.setError(null);

                    if (Globals.isNetworkAvailable(FragmentNohonTolbor.this)) {

                        // The untrimmed text is sent, including any dash the text watcher
                        // inserted.
                        String id = txtnumber.getText().toString();
                        new SearchNohonTolbor(FragmentNohonTolbor.this, id).execute();

                    } else {
                        Globals.showDialog(FragmentNohonTolbor.this);
                    }
                }
            }
        });




        // Inserts a dash after the sixth character while the user types forward
        txtnumber.addTextChangedListener(new TextWatcher() {
            // Holds the text length from before each edit, so afterTextChanged can tell typing
            // from deleting.
            int len = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                len = txtnumber.getText().toString().length();


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = txtnumber.getText().toString();

                // Typing the sixth character takes the length from 5 to 6, which appends a dash.
                // The append fires the watcher again, but the length is then 7, so nothing more is
                // added. Deleting from 7 back to 6 leaves len at 7, so the dash is not added
                // again.
                if (str.length() == 6 && len < str.length()) {
                    txtnumber.append("-");
                }

            }
        });



        btncall = (AppCompatButton) findViewById(R.id.btncall);
        btncall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a fixed tel: URI to Globals.call.
                Globals.call(FragmentNohonTolbor.this, "tel:5550100");
            }
        });
    }

    /**
     * Builds a dialog from daysLeft and recievedDate. The only shown caller is onPostExecute, and
     * it calls this only when daysLeft is positive.
     */
    private void showResult() {
        try {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            dialogBuilder.setTitle("Нөхөн төлбөр");
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.fragment_nohontolbor_result, null);
            dialogBuilder.setView(dialogView);

            TextView txtfinishday = (TextView) dialogView.findViewById(R.id.txtfinishday);
            TextView txtgivedate = (TextView) dialogView.findViewById(R.id.txtgivedate);
            TextView txtfinishdate = (TextView) dialogView.findViewById(R.id.txtDueDate);

            // A positive count is shown as plain digits. Otherwise a placeholder is shown and the
            // due-date text is replaced.
            if (daysLeft > 0){
                txtfinishday.setText(""  + daysLeft);
            }

            else {
                txtfinishday.setText("...");
                txtfinishdate.setText("Хугацаа хэтэрсэн байна.");
            }

            txtgivedate.setText(Globals.getDate(recievedDate));

            // The listener is empty because AlertDialog already dismisses itself when a button is
            // pressed.
            dialogBuilder.setPositiveButton("Хаах", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            dialog = dialogBuilder.create();

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Makes the toolbar's up arrow act like the back button.
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The Integer params are never read. The result is 1 for success, 3 when the Data JSON cannot
     * be parsed, and 0 otherwise.
     */
    class SearchNohonTolbor extends AsyncTask<Integer, Integer, Integer> {
        AppCompatActivity act;

        String number;
        String Succeed = null;
        String Desc = null;
        SearchNohonTolbor(AppCompatActivity act, String num) {
            this.act = act;
            number = num;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The activity passed in is used as the context for the dialog and the loading string.
            progress = ProgressDialog.show(act, "", act.getResources().getString(R.string.loading));
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            JSONObject sendata = new JSONObject();
            try {
                // For input 123456-7 the body is {"amend_number":"123456-7"}.
                sendata.put("amend_number", number);
                Log.e("sendjsonformat", sendata.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            SoapService s = new SoapService();
            SoapObject res = s.soapRequest("amendstatus", "1", sendata.toString());
            // A null reply returns 0 and leaves Desc null, so onPostExecute shows nothing.
            if (res != null) {

                int valid = 0;

                // Success is a string comparison with "true". Any other value takes the failure
                // branch.
                Succeed = res.getProperty("Succeed").toString();
                if (Succeed.equals("true")) {
                    valid = 1;
                    String jsondata = res.getProperty("Data").toString();
                    Log.e("jsondataa", jsondata.toString());
                    try {
                        JSONObject jObject = new JSONObject(jsondata);

                        result_code = jObject.getString("result_code").toString();
                        recievedDate = jObject.getString("receivedDate").toString();
                        responseDate = jObject.getString("responseDate").toString();
                        status = jObject.getString("status").toString();
                        // getString and getInt throw when a key is missing or holds the wrong
                        // type, which leads to 3. Fields read before the failing key keep their
                        // new values.
                        daysLeft = jObject.getInt("daysLeft");


                    } catch (Exception e) {
                        e.printStackTrace();
                        valid = 3;
                    }
                } else {
                    Log.e("taaaaag", "sdf");
                    // Desc is read only on failure and is shown later as a toast.
                    Desc = res.getProperty("Desc").toString();
                    valid = 0;
                }
                return valid;
            } else {
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {

            super.onPostExecute(integer);
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            // Only 1 means a successful reply; doInBackground returns 0 for a null response or
            // Succeed other than "true", and 3 when the Data JSON cannot be parsed.
            if (integer == 1) {

                // A reply whose Data JSON fails to parse returns 3, so recievedDate is set here.
                if (recievedDate != null) {


                    // A positive count opens the dialog. Otherwise status picks one of three
                    // messages: "1" gets one, an empty status gets another, and any other value
                    // gets a third.
                    if (daysLeft > 0) {
                        showResult();
                    } else {

                        if (!status.equals("1"))
                            if (status.equals("")) {
                                Globals.showMessage(act, "Мэдээлэл олдсонгүй.");
                            } else
                                Globals.showMessage(act, "Хугацаа хэтэрсэн байна.");
                        else
                            Globals.showMessage(act,"Шийдвэрлэгдсэн байна.");

                    }


                }
            } else {
                // Code 3 shows a fixed toast. Code 0 shows Desc only if the service sent one.
                if (integer == 3) {
                    Toast.makeText(FragmentNohonTolbor.this, "json exception", Toast.LENGTH_LONG).show();
                } else if (Desc != null) {
                    Toast.makeText(act, Desc, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
