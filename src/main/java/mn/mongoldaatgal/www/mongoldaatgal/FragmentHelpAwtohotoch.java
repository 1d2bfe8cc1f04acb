/*
 * Shows a list of vehicle records and lets the user add, open or delete one, with every change
 * going through a SOAP call. onCreateView builds the list around carlist and starts a fetch. The
 * add form, once validate passes, and the delete confirmation each start another Cars task with a
 * different function name. Each Cars task empties carlist, makes the call off the main thread and
 * parses a successful reply's Data array into its own list. Back on the main thread it swaps that
 * list into carlist and refreshes the adapter. Row taps come back through the adapter's listener
 * as ondelete.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.adapters.CarAdapter;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.CarModel;
import mn.mongoldaatgal.www.mongoldaatgal.service.SoapService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class FragmentHelpAwtohotoch extends Fragment implements CarAdapter.RegisterListener {
    RecyclerView recyclerView;
    CarAdapter sadapter;
    public GlobalManager session;
    /**
     * The same instance is handed to the adapter and is only ever cleared and refilled, never
     * reassigned, so the fragment and adapter keep referring to one list object.
     */
    public List<CarModel> carlist = new ArrayList<CarModel>();
    FloatingActionButton fabadd;
    ProgressBar loading;
    TextView lblmsg;
    /**
     * Set by AddDialog and read by Cars.onPostExecute, which closes the add form after any
     * successful request; it stays null until the form is first opened.
     */
    Dialog dialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle("Авто хөтөч");
        session = new GlobalManager(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.helpcars, container, false);
        fabadd = (FloatingActionButton) view.findViewById(R.id.fabadd);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        loading = (ProgressBar) view.findViewById(R.id.progress);
        lblmsg = (TextView) view.findViewById(R.id.lblmsg);
        // carlist is empty when the fragment is new, but it can already hold rows if only the view
        // is being rebuilt, so the empty-list label follows its current size.
        if (carlist.size() == 0) lblmsg.setVisibility(View.VISIBLE);
        else lblmsg.setVisibility(View.GONE);
        sadapter = new CarAdapter(carlist);
        sadapter.registerForListener(this);
        recyclerView.setAdapter(sadapter);
        // The initial fetch uses func "vehicleget" with every other argument empty; without a
        // network it shows the Globals dialog and fetches nothing.
        if (Globals.isNetworkAvailable(getActivity()))
            new Cars((AppCompatActivity) getActivity(), "", "vehicleget", "", "", "", "", "").execute();
        else Globals.showDialog((AppCompatActivity) getActivity());
        fabadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Globals.isNetworkAvailable(getActivity()))
                    AddDialog();
                else
                    Toast.makeText(getActivity(), "Интернет холболтоо шалгана уу.", Toast.LENGTH_LONG).show();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("Авто хөтөч");
    }

    /**
     * Each call builds a new dialog and overwrites the field, so onPostExecute only ever dismisses
     * the most recently opened form.
     */
    public void AddDialog() {
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.car_add);
        dialog.setCancelable(true);
        Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        final EditText etmark = (EditText) dialog.findViewById(R.id.etmark);
        final EditText etulsiindugar = (EditText) dialog.findViewById(R.id.etulsiindugar);
        final EditText etvildveron = (EditText) dialog.findViewById(R.id.etvildveron);
        final EditText etarliindugar = (EditText) dialog.findViewById(R.id.etarliindugar);
        final EditText ethodolguurzagwar = (EditText) dialog.findViewById(R.id.ethodolguurzagwar);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Invalid input keeps the form open with field errors; a valid submit also leaves
                // it open until onPostExecute dismisses it on success.
                if (!validate(etmark, etulsiindugar, etvildveron, etarliindugar, ethodolguurzagwar))
                    return;
                String mark = etmark.getText().toString().trim();
                String ulsindugar = etulsiindugar.getText().toString().trim();
                String vildveron = etvildveron.getText().toString().trim();
                String arliindugar = etarliindugar.getText().toString().trim();
                String hodolguurzagwar = ethodolguurzagwar.getText().toString().trim();
                // With no network a valid submit does nothing and gives no message, unlike the
                // other actions, which show a toast.
                if (Globals.isNetworkAvailable(getActivity()))
                    new Cars((AppCompatActivity) getActivity(), "", "vehicleadd", mark, ulsindugar, vildveron, arliindugar, hodolguurzagwar).execute();
            }
        });
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Checks all five fields without stopping at the first empty one, so every empty field shows
     * its error at once, and clears errors left from an earlier attempt. Example: only the mark
     * filled in gives four errors and returns false.
     */
    public boolean validate(EditText mark, EditText ulsindugar, EditText vildveron, EditText arliindugar, EditText hodolguurzagwar) {
        boolean valid = true;
        String sMark = mark.getText().toString().trim();
        String sUlsindugar = ulsindugar.getText().toString().trim();
        String sVildveron = vildveron.getText().toString().trim();
        String sArliindugar = arliindugar.getText().toString().trim();
        String sHodolguurzagwar = hodolguurzagwar.getText().toString().trim();
        if (sMark.isEmpty()) {
            mark.setError("Автомашины маркаа оруулна уу.");
            valid = false;
        } else {
            mark.setError(null);
        }
        if (sUlsindugar.isEmpty()) {
            ulsindugar.setError("Улсын дугаараа оруулна уу.");
            valid = false;
        } else {
            ulsindugar.setError(null);
        }
        if (sVildveron.isEmpty()) {
            vildveron.setError("Үйлдвэрлэгдсэн огноо оруулна уу.");
            valid = false;
        } else {
            vildveron.setError(null);
        }
        if (sArliindugar.isEmpty()) {
            arliindugar.setError("Арлын дугаараа оруулна уу.");
            valid = false;
        } else {
            arliindugar.setError(null);
        }
        if (sHodolguurzagwar.isEmpty()) {
            hodolguurzagwar.setError("Хөдөлгүүрийн загвараа оруулна уу.");
            valid = false;
        } else {
            hodolguurzagwar.setError(null);
        }
        return valid;
    }

    @Override
    public void ondelete(String flag, int pos) {
        // Opens FragmentHelpServices with the tapped row's id, mark and country number under the
        // tag "helpservices".
        if (flag.equals("parentclick"))
            Globals.addFragment((AppCompatActivity) getActivity(), new FragmentHelpServices(carlist.get(pos).getId(), carlist.get(pos).getMark(), carlist.get(pos).getCountry_number()), true, "helpservices");
        if (flag.equals("deleteclick")) {
            if (Globals.isNetworkAvailable(getActivity()))
                showAnswer(pos);
            else
                Toast.makeText(getActivity(), "Интернет холболтоо шалгана уу.", Toast.LENGTH_LONG).show();
        }
    }

    public void showAnswer(final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message uses the row's country number so the user sees which vehicle is meant; "No"
        // does nothing beyond closing the dialog.
        builder.setMessage(carlist.get(pos).getCountry_number() + " - дугаартай машиныг устгах уу?")
                .setCancelable(true)
                .setPositiveButton("Тийм", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reads carlist at click time and sends that row's id as vid with func
                        // "vehicledelete".
                        new Cars((AppCompatActivity) getActivity(), carlist.get(pos).getId(), "vehicledelete", "", "", "", "", "").execute();
                    }
                })
                .setNegativeButton("Үгүй", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Runs one service call named by func and replaces carlist with the vehicle rows in the reply.
     * The fragment creates one instance per action: fetch, add or delete. Succeed, Desc and Code
     * are written in doInBackground and read in onPostExecute. loaded collects rows off the main
     * thread, so carlist itself is only changed on the main thread.
     */
    class Cars extends AsyncTask<Integer, Integer, Integer> {
        String vid, func, vehicle_number, manufactor_year, vin, engine_type;
        String Succeed = null, Desc = null, Code = null;
        AppCompatActivity act;
        String mark;
        List<CarModel> loaded = new ArrayList<CarModel>();

        Cars(AppCompatActivity act, String vid, String func, String mark, String vehicle_number, String manufactor_year, String vin, String engine_type) {
            this.act = act;
            this.vid = vid;
            this.func = func;
            this.vehicle_number = vehicle_number;
            this.manufactor_year = manufactor_year;
            this.vin = vin;
            this.engine_type = engine_type;
            this.mark = mark;
            // The spinner is shown on the calling thread as soon as the task is built;
            // onPostExecute hides it for every outcome.
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list is emptied before every request. The adapter is given the emptied list too,
            // so it shows no rows that carlist no longer holds if the call fails.
            carlist.clear();
            sadapter.updateall(carlist);
        }

        // Returns 1 on success, 3 when the returned data can't be parsed, 0 otherwise
        @Override
        protected Integer doInBackground(Integer... integers) {
            JSONObject datajson = new JSONObject();
            try {
                // Fetch and delete send only vehicle_id, and add sends the five form values; other
                // func values send an empty object.
                if (func.equals("vehicleget") || func.equals("vehicledelete")) {
                    datajson.put("vehicle_id", vid);
                }
                if (func.equals("vehicleadd")) {
                    datajson.put("mark", mark);
                    datajson.put("vehicle_number", vehicle_number);
                    datajson.put("manufactor_year", manufactor_year);
                    datajson.put("vin", vin);
                    datajson.put("engine_type", engine_type);
                }
                Log.e("sendjsonformat", datajson.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new SoapService();
            // The request is blocking, which is why it runs here and not on the main thread; a
            // null result is treated as failure.
            SoapObject result = SoapService.soapRequest(func, "1", datajson.toString());
            if (result != null) {
                Succeed = result.getProperty("Succeed").toString();
                // Succeed is compared as text, so any value other than "true" goes to the failure
                // branch. Whichever function ran, a successful reply's Data is parsed as the full
                // vehicle array.
                if (Succeed.equals("true")) {
                    String jsonresult = result.getProperty("Data").toString();
                    Log.e("json data", jsonresult.toString());
                    try {
                        JSONArray jsonArray = new JSONArray(jsonresult.toString());
                        // onPostExecute puts these rows in place of carlist's, so a successful
                        // response fully replaces the list and never appends to it.
                        loaded.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            // A row missing any of these six keys throws JSONException, and the
                            // whole response is then reported as 3 rather than skipping that row.
                            String vehicle_id = jsonObject.getString("vehicle_id").toString();
                            String mark = jsonObject.getString("mark").toString();
                            String vehicle_number = jsonObject.getString("vehicle_number").toString();
                            String manufactor_year = jsonObject.getString("manufactor_year").toString();
                            String vin_number = jsonObject.getString("vin_number").toString();
                            String engine_type = jsonObject.getString("engine_type").toString();
                            loaded.add(new CarModel(vehicle_id, mark, vehicle_number, manufactor_year, vin_number, engine_type));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return 3;
                    }
                    return 1;
                }
                // Desc and Code are only filled on this path, so onPostExecute can tell a
                // server-reported failure from a null result by Desc being non-null.
                Desc = result.getProperty("Desc").toString();
                Code = result.getProperty("Code").toString();
                return 0;
            } else {
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer id) {
            super.onPostExecute(id);
            loading.setVisibility(View.GONE);
            // After a success the list and the empty label are brought in line with the new rows.
            // After a parse error or a failure they are not updated, so the list stays empty from
            // onPostExecute.
            if (id == 1) {
                if (dialog != null)
                    dialog.dismiss();
                carlist.clear();
                carlist.addAll(loaded);
                if (sadapter != null)
                    sadapter.updateall(carlist);

                if (carlist.size()>0)
                    lblmsg.setVisibility(View.GONE);
                else lblmsg.setVisibility(View.VISIBLE);
            } else if (id == 3) {
                // The parse error is shown using getActivity(), while the server message below
                // uses the activity captured when the task was built.
                Toast.makeText(getActivity(), "json exception", Toast.LENGTH_LONG).show();
            } else {
                // A null result leaves Desc null, so that failure shows no message at all.
                if (Desc != null) {
                    Code.equals("1004");
                    Toast.makeText(act, Desc, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
