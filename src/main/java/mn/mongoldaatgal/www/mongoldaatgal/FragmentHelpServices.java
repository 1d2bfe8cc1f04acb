/*
 * Lists a vehicle's service records, loads them through a SOAP call, and lets the user delete a
 * record, view a record's details, or start adding one. The vehicle id, mark and plate arrive as
 * fragment arguments. onCreateView builds the list over the shared servicelist and starts a
 * GetServices task with "vehicleserviceget". GetServices runs the request in the background,
 * parses rows into its own list, and in onPostExecute refills servicelist and the adapter; for
 * "vehicleservicedelete" it removes matching rows instead. A broadcast carrying extra "hello"
 * reloads the list, and the adapter's clicks come back through ondelete.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.adapters.CarServiceAdapter;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.CarServicesModel;
import mn.mongoldaatgal.www.mongoldaatgal.service.SoapService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class FragmentHelpServices extends Fragment implements
        CarServiceAdapter.RegisterListener {
    FloatingActionButton fabadd;
    RecyclerView recyclerView;
    /**
     * Read from the arguments in onCreate. vid goes into every request, and all three values are
     * passed to ServiceAddActivity.
     */
    String vid ,mark ,ulsindugar;
    CarServiceAdapter sadapter;
    public GlobalManager session;
    /**
     * The adapter is built over this same list instance, and GetServices.onPostExecute clears,
     * refills or removes from it on the main thread. Because it is an instance field, its rows
     * survive when the view is torn down and rebuilt.
     */
    public List<CarServicesModel> servicelist = new ArrayList<>();
    /**
     * Made visible in the GetServices constructor and hidden again in onPostExecute.
     */
    ProgressBar loading;
    /**
     * Visible only while servicelist is empty.
     */
    TextView lblmsg;

    /**
     * The framework recreates fragments through this constructor, and the arguments bundle set by
     * the other constructor is restored along with it.
     */
    public FragmentHelpServices() {
    }
    /**
     * The vehicle id, mark and plate go in the arguments, which the framework hands back to a
     * fragment it recreates through the no-argument constructor.
     */
    public FragmentHelpServices(String vid,String mark,String ulsindugar) {
        Bundle args = new Bundle();
        args.putString("vid", vid);
        args.putString("mark", mark);
        args.putString("ulsindugar", ulsindugar);
        setArguments(args);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires that arguments were set, as the three-argument constructor does; getArguments()
        // is dereferenced without a check.
        vid = getArguments().getString("vid");
        mark = getArguments().getString("mark");
        ulsindugar = getArguments().getString("ulsindugar");
        getActivity().setTitle("Үйлчилгээ");
        session = new GlobalManager(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("mn.mongoldaatgal.filter.EVENTS");
        // mHandler and mIntentReceiver are field initializers, so they already exist here. Passing
        // mHandler makes onReceive run on that handler's looper. The receiver stays registered
        // from onCreate until onDestroy, across view recreation.
        getActivity().registerReceiver(mIntentReceiver, filter, null, mHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.helpservice, container, false);

        fabadd = rootView.findViewById(R.id.fabadd);

        recyclerView = rootView.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        loading = rootView.findViewById(R.id.progress);
        lblmsg = rootView.findViewById(R.id.lblmsg);
        // On first creation the list is empty, so the message shows. On a rebuilt view, rows kept
        // from an earlier load hide it until the new load finishes.
        if (servicelist.size() == 0) {
            lblmsg.setVisibility(View.VISIBLE);
        } else {
            lblmsg.setVisibility(View.GONE);
        }
        // registerForListener routes the adapter's click callbacks to ondelete below.
        sadapter = new CarServiceAdapter(servicelist);
        sadapter.registerForListener(this);
        recyclerView.setAdapter(sadapter);

        // Each view creation starts a fresh load. Without a network, Globals.showDialog is shown
        // and the list keeps whatever rows it already holds.
        if (Globals.isNetworkAvailable(getActivity())) {
            GetServices getservices = new GetServices((AppCompatActivity) getActivity(),vid, "", "vehicleserviceget");
            getservices.execute();
        } else {
            Globals.showDialog((AppCompatActivity) getActivity());
        }
        fabadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked at click time; if it is unavailable, only a toast is
                // shown. ServiceAddActivity receives the three values under its own extra keys.
                if(Globals.isNetworkAvailable(getActivity())){
                    Intent intent = new Intent(getActivity(), ServiceAddActivity.class);
                    intent.putExtra("vehicleid",vid);
                    intent.putExtra("vehiclemark",mark);
                    intent.putExtra("vehicleulsiindugaar",ulsindugar);
                    startActivity(intent);
                }else{
                    Toast.makeText(getActivity(),"Интернет холболтоо шалгана уу.", Toast.LENGTH_LONG).show();
                }
            }
        });


        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Sets the title again on every resume, not only in onCreate, which runs just once.
        getActivity().setTitle("Үйлчилгээ");

    }

    @Override
    public void ondelete(String action, String data) {
        if (action.equals("deleteclick")) {
            showAnswer(data);
        }
        if (action.equals("parentclick")) {
            try {
                JSONArray services = new JSONArray(data);
                ServiceInfo(services);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletion starts only from the positive button. The negative button does nothing beyond
     * closing the dialog, and the dialog can also be cancelled.
     */
    public void showAnswer( final String data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Та устгахдаа итгэлтэй байна уу?").setCancelable(true).setPositiveButton("Тийм", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int j) {
                GetServices getservices = new GetServices((AppCompatActivity) getActivity(),vid, data, "vehicleservicedelete");
                getservices.execute();
            }
        }).setNegativeButton("Үгүй", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int i) {
            }

        });
        AlertDialog ald = builder.create();
        ald.show();
    }

    /**
     * Created on the thread that constructs the fragment, and used to deliver broadcasts to
     * mIntentReceiver.
     */
    private final Handler mHandler = new Handler();
    /**
     * Reloads the list only when the action matches, the extras include "recdiverdata" equal to
     * "hello", and a network is available. Missing extras or any other value are ignored silently.
     */
    private BroadcastReceiver mIntentReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("mn.mongoldaatgal.filter.EVENTS")) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    if (extras.getString("recdiverdata") != null) {
                        if (extras.getString("recdiverdata").equals("hello")) {
                            if (Globals.isNetworkAvailable(context)) {
                                GetServices getservices = new GetServices((AppCompatActivity) getActivity(),vid, "", "vehicleserviceget");
                                getservices.execute();
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver is not registered, so the failure is
            // logged rather than allowed to crash the teardown.
            getActivity().unregisterReceiver(mIntentReceiver);
        } catch (Exception e) {
            Log.e("UnRegister Receiver Error", "> " + e.getMessage());
        }
    }

    /**
     * A single task type serves both operations, selected by func. With "vehicleserviceget" it
     * parses rows; with any other func, success carries no data to parse. Results are 0 for a
     * failed or null response, 1 for success, and 3 for a parse error. As an inner class it reads
     * the fragment's loading, servicelist, sadapter and lblmsg.
     */
    class GetServices extends AsyncTask<Integer, Integer, Integer> {
        AppCompatActivity act;
        /**
         * Filled in doInBackground and read in onPostExecute; Desc and Code are set only when
         * Succeed is not "true".
         */
        String Succeed = null;
        String Desc = null;
        String Code = null;
        String servicedate;
        String func;
        /**
         * Shadows the fragment's vid with the value passed to the constructor.
         */
        String vid;
        List<CarServicesModel> loaded = new ArrayList<>();
        GetServices(AppCompatActivity act, String vid,String servicedate, String func) {
            this.act = act;
            this.vid=vid;
            this.func = func;
            this.servicedate = servicedate;
            // Touches a view, so the task must be constructed on the main thread. The three call
            // sites are onCreateView, a dialog click, and the receiver running on mHandler.
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            int Rstatus = 0;
            // The request body is {"vehicle_id": vid, "service_date": servicedate}. A load passes
            // an empty date; a delete passes the clicked record's date.
            JSONObject json = new JSONObject();
            try {
                json.put("vehicle_id", vid);
                json.put("service_date", servicedate);
                Log.e("sendjsonformat", json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SoapService sps = new SoapService();
            // func is passed as the call name. A null result skips all parsing and returns 0 with
            // Desc still null, so onPostExecute shows no message.
            SoapObject result = sps.soapRequest(func,"1", json.toString());
            if (result != null) {
                // Compared as text. Any value other than "true" takes the failure branch, which
                // reads Desc and Code from the response.
                Succeed = result.getProperty("Succeed").toString();
                if (Succeed.equals("true")) {
                    if (func.equals("vehicleserviceget")) {
                        String datas = result.getProperty("Data").toString();
                        Log.e("jsondata", datas.toString());
                        try {
                            JSONArray jary = new JSONArray(datas.toString());
                            // The rows are collected in the task's own list and put in place of
                            // servicelist's in onPostExecute; a parse error midway returns 3.
                            loaded.clear();
                            for (int i = 0; i < jary.length(); i++) {
                                // Each row must hold vehicle_id, service_date and a services
                                // array. A missing key throws, and the partly filled list is then
                                // never used, because onPostExecute copies loaded only when the
                                // result is 1.
                                JSONObject jobj = (JSONObject) jary.get(i);
                                String vehicleid = jobj.getString("vehicle_id");
                                String vehicledate = jobj.getString("service_date");
                                JSONArray services = jobj.getJSONArray("services");
                                loaded.add(new CarServicesModel(vehicleid, vehicledate,services));
                            }
                            Rstatus = 1;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Rstatus = 3;
                        }
                    } else {
                        // A delete response has no data; success alone is enough.
                        Rstatus = 1;
                    }
                } else {
                    Desc = result.getProperty("Desc").toString();
                    Code = result.getProperty("Code").toString();
                    Rstatus = 0;

                }
                return Rstatus;
            } else {
                return Rstatus;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The progress bar is hidden before branching, so it disappears on every outcome.
            loading.setVisibility(View.GONE);
            if (result == 1) {
                if (func.equals("vehicleserviceget")) {
                    // Clearing and refilling keeps the same list instance the adapter holds, so
                    // the adapter sees the new rows. For example, 2 old rows and 3 loaded leave
                    // exactly those 3.
                    servicelist.clear();
                    servicelist.addAll(loaded);
                    if (sadapter != null) {
                        sadapter.updateall(servicelist);
                    }
                    if (servicelist.size() > 0) {
                        lblmsg.setVisibility(View.GONE);
                    } else {
                        lblmsg.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Removes every record whose date equals the deleted one. Records are
                    // matched by date only, not by vehicle.
                    for (int i = 0; i < servicelist.size(); i++) {
                        if (servicelist.get(i).getService_date().equals(servicedate)) {
                            servicelist.remove(i--);
                            sadapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (result == 3) {
                // Shown for a parse error in the loaded rows; servicelist keeps its previous
                // contents.
                Toast.makeText(getActivity(), "json exception", Toast.LENGTH_LONG).show();
            } else {
                // A null response leaves Desc null, so a failed call with no response shows
                // nothing.
                if (Desc != null) {
                    if (Code.equals("1004")) {
                    }
                    // Uses the activity captured when the task was created rather than calling
                    // getActivity() again.
                    Toast.makeText(this.act, Desc, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Fills a no-title dialog from one record's services array. Each element has a service_type
     * and, for product types, service_product and service_product_quantity. Ten product types map
     * to an EditText pair, and five other types tick checkboxes; unknown types change nothing.
     * When a type repeats, the later element's values win.
     */
    public void ServiceInfo(JSONArray services) {
        final Dialog dialog =new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.service_info);
        dialog.setCancelable(true);
        Button btnclose = (Button) dialog.findViewById(R.id.btnclose);

        EditText type_tosshuur = (EditText) dialog.findViewById(R.id.type_tosshuur);
        EditText count_tosshuur = (EditText) dialog.findViewById(R.id.count_tosshuur);
        EditText ettype_hurdnii = (EditText) dialog.findViewById(R.id.ettype_hurdnii);
        EditText etcount_hurdnii = (EditText) dialog.findViewById(R.id.etcount_hurdnii);
        EditText ettype_mehanic_hurdnii = (EditText) dialog.findViewById(R.id.ettype_mehanic_hurdnii);
        EditText etcount_mehanic_hurdnii= (EditText) dialog.findViewById(R.id.etcount_mehanic_hurdnii);
        EditText ettype_horgoltiin_shingen = (EditText) dialog.findViewById(R.id.ettype_horgoltiin_shingen);
        EditText etcount_horgoltn_shingen = (EditText) dialog.findViewById(R.id.etcount_horgoltn_shingen);
        EditText ettypegidriin_shingen = (EditText) dialog.findViewById(R.id.ettypegidriin_shingen);
        EditText etcount_gidrnshingen = (EditText) dialog.findViewById(R.id.etcount_gidrnshingen);
        EditText ettype_shuur = (EditText) dialog.findViewById(R.id.ettype_shuur);
        EditText etcount_shuur = (EditText) dialog.findViewById(R.id.etcount_shuur);
        EditText ettype_sewche = (EditText) dialog.findViewById(R.id.ettype_sewche);
        EditText etcount_sewche = (EditText) dialog.findViewById(R.id.etcount_sewche);
        EditText ettype_holhaalt = (EditText) dialog.findViewById(R.id.ettype_holhaalt);
        EditText etcount_holhaalt = (EditText) dialog.findViewById(R.id.etcount_holhaalt);
        EditText ettooromz_naklat = (EditText) dialog.findViewById(R.id.ettooromz_naklat);
        EditText etcount_naklat = (EditText) dialog.findViewById(R.id.etcount_naklat);
        EditText ettype_reductor = (EditText) dialog.findViewById(R.id.ettype_reductor);
        EditText etcount_reductor = (EditText) dialog.findViewById(R.id.etcount_reductor);

        AppCompatCheckBox cbhodolguur = (AppCompatCheckBox) dialog.findViewById(R.id.cbhodolguur);
        AppCompatCheckBox cbhvchdamjuulah = (AppCompatCheckBox) dialog.findViewById(R.id.cbhvchdamjuulah);
        AppCompatCheckBox cdtulguur = (AppCompatCheckBox) dialog.findViewById(R.id.cdtulguur);
        AppCompatCheckBox cdtsahilgaan = (AppCompatCheckBox) dialog.findViewById(R.id.cdtsahilgaan);
        AppCompatCheckBox cdbusad = (AppCompatCheckBox) dialog.findViewById(R.id.cdbusad);
        // Each pair starts as null. setText(null) shows empty text, so fields for types absent
        // from the array stay blank.
        String hodolguurgarah_product = null ,hodolguurgarahquantity = null , hurdnii_mehanik_product = null,hurdnii_mehanik_quantity = null,tosshuur_product =null,tosshuur_quantity = null;
        String horgoltn_shingen_product =null,horgoltn_shingen_quantity= null , gidr_product = null,gidr_quantity = null ,reductor_product =null,reductor_quantity =null;
        String shuur_product = null,shuur_quantity = null,sewche_product = null,sewche_quantity = null, holhaalt_product = null,holhaalt_quantity = null;
        String naklat_product = null,naklat_quantity = null;

        for(int j=0;j<services.length();j++) {
            try {
                JSONObject jobj = (JSONObject) services.get(j);
                String service_type = jobj.getString("service_type");
                // Every space is removed before matching, so "engine _oil" matches "engine_oil".
                // Matching is case-sensitive, so "spark_plug" would not match "Spark_plug".
                service_type = service_type.replace(" ","");
                if (service_type.equals("engine_oil")) {
                     tosshuur_product = jobj.getString("service_product");
                     tosshuur_quantity = jobj.getString("service_product_quantity");
                }
                if (service_type.equals("auto_crop_oil")) {
                     hodolguurgarah_product = jobj.getString("service_product");
                     hodolguurgarahquantity = jobj.getString("service_product_quantity");
                }
                if (service_type.equals("manual_crop_oil")) {
                     hurdnii_mehanik_product = jobj.getString("service_product");
                     hurdnii_mehanik_quantity = jobj.getString("service_product_quantity");
                }
                if (service_type.equals("antifreeze")) {
                     horgoltn_shingen_product = jobj.getString("service_product");
                     horgoltn_shingen_quantity = jobj.getString("service_product_quantity");
                }
                if (service_type.equals("gidr")) {
                     gidr_product = jobj.getString("service_product");
                     gidr_quantity = jobj.getString("service_product_quantity");
                }
                if (service_type.equals("reductor")) {
                     reductor_product = jobj.getString("service_product");
                     reductor_quantity = jobj.getString("service_product_quantity");
                }
                if (service_type.equals("fuel_filter")) {
                    shuur_product = jobj.getString("service_product");
                    shuur_quantity = jobj.getString("service_product_quantity");
                }
                if (service_type.equals("Spark_plug")) {
                    sewche_product = jobj.getString("service_product");
                    sewche_quantity = jobj.getString("service_product_quantity");
                }
                if (service_type.equals("collector")) {
                    holhaalt_product = jobj.getString("service_product");
                    holhaalt_quantity = jobj.getString("service_product_quantity");
                }
                if (service_type.equals("brake_pad")) {
                    naklat_product = jobj.getString("service_product");
                    naklat_quantity = jobj.getString("service_product_quantity");
                }
                // All twenty fields are rewritten on every iteration from the values gathered so
                // far. After the loop, each field shows the last value found for its type.
                type_tosshuur.setText(tosshuur_product);
                count_tosshuur.setText(tosshuur_quantity);
                ettype_hurdnii.setText(hodolguurgarah_product);
                etcount_hurdnii.setText(hodolguurgarahquantity);
                ettype_mehanic_hurdnii.setText(hurdnii_mehanik_product);
                etcount_mehanic_hurdnii.setText(hurdnii_mehanik_quantity);
                ettype_horgoltiin_shingen.setText(horgoltn_shingen_product);
                etcount_horgoltn_shingen.setText(horgoltn_shingen_quantity);
                ettypegidriin_shingen.setText(gidr_product);
                etcount_gidrnshingen.setText(gidr_quantity);
                ettype_reductor.setText(reductor_product);
                etcount_reductor.setText(reductor_quantity);
                ettype_shuur.setText(shuur_product);
                etcount_shuur.setText(shuur_quantity);
                ettype_sewche.setText(sewche_product);
                etcount_sewche.setText(sewche_quantity);
                ettype_holhaalt.setText(holhaalt_product);
                etcount_holhaalt.setText(holhaalt_quantity);
                ettooromz_naklat.setText(naklat_product);
                etcount_naklat.setText(naklat_quantity);


                // Checkboxes are only ever set to true, never cleared, so a type appearing
                // anywhere in the array leaves its box ticked.
                if (service_type.equals("engine")) {
                    cbhodolguur.setChecked(true);
                }
                if (service_type.equals("electrical")) {
                    cdtsahilgaan.setChecked(true);
                }
                if (service_type.equals("others")) {
                    cdbusad.setChecked(true);
                }
                if (service_type.equals("transmission")) {
                    cbhvchdamjuulah.setChecked(true);
                }
                if (service_type.equals("bearing_barts")) {
                    cdtulguur.setChecked(true);
                }


                if (service_type.equals("miles")) {
                    jobj.getString("service_product");
                }
                if (service_type.equals("mechanic")) {
                    jobj.getString("service_product");
                }
                if (service_type.equals("advice")) {
                    jobj.getString("service_product");
                }
                if (service_type.equals("service_desc")) {
                    jobj.getString("service_product");
                }
            } catch (JSONException e) {
                // A malformed element is printed and skipped, and the loop goes on with the next
                // one.
                e.printStackTrace();
            }
        }

        // The close button dismisses the dialog; setCancelable(true) also lets back or an outside
        // touch close it.
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
