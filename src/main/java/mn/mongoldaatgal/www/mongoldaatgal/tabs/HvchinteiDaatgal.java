/*
 * Shows insurance contract records (dates, contract numbers, valuation, fee and nested products)
 * in a pull-to-refresh list, and opens a detail dialog when one is tapped. The fragment's list is
 * the static list held by FragmentLogin, so whatever is loaded here is also seen through that
 * field. Each load runs an ActivedDaatgal task. Its onPreExecute empties the list, its
 * doInBackground calls the "insurancelist" SOAP method and parses the JSON into a separate list,
 * and its onPostExecute copies that list in and notifies the adapter only when the result code is
 * 1. showinfo reads the tapped entry from the same list, so RecyclerView positions index straight
 * into it.
 */
package mn.mongoldaatgal.www.mongoldaatgal.tabs;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.FragmentLogin;
import mn.mongoldaatgal.www.mongoldaatgal.Globals;
import mn.mongoldaatgal.www.mongoldaatgal.R;
import mn.mongoldaatgal.www.mongoldaatgal.activeddaatgal.FeaturesModel;
import mn.mongoldaatgal.www.mongoldaatgal.activeddaatgal.ItemModel;
import mn.mongoldaatgal.www.mongoldaatgal.activeddaatgal.ProductModel;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.ActiveDaatgal_Item;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.ActivedDaatgalRecyclerAdapter;
import mn.mongoldaatgal.www.mongoldaatgal.service.SoapService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class HvchinteiDaatgal extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    SwipeRefreshLayout mSwipeRefreshLayout;
    public List<ActiveDaatgal_Item> dlist = new ArrayList<>();
    ActivedDaatgalRecyclerAdapter RecyclerAdapter;
    TextView lblmsg;
    RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assignment shares the list object instead of copying it, so the clear and addAll calls
        // in the task also change FragmentLogin.activedlists, and the list starts with whatever
        // was stored there before this fragment was created.
        dlist = FragmentLogin.activedlists;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.hvchintei_daatgal, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.activeRecycler);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter is given the dlist object itself; later loads change dlist in place and then
        // notify the adapter, rather than creating a new list or adapter.
        RecyclerAdapter = new ActivedDaatgalRecyclerAdapter(dlist);
        recyclerView.setAdapter(RecyclerAdapter);

        recyclerView.addOnItemTouchListener(new ActivedDaatgalRecyclerAdapter.RecyclerTouchListener(getActivity(),
                recyclerView, new ActivedDaatgalRecyclerAdapter.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
               // The position comes from the touch listener and is used by showinfo as a direct
               // index into dlist.
               showinfo(position);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // The fragment itself handles swipe gestures, through onRefresh.
        mSwipeRefreshLayout.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener) this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
        // The runnable runs later on the main thread, after onCreateView has returned, so the
        // spinner is switched on once the layout exists; offline it only turns the spinner back
        // off.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                if (Globals.isNetworkAvailable(getActivity())) {
                    new ActivedDaatgal((AppCompatActivity) getActivity()).execute();
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        lblmsg = (TextView) v.findViewById(R.id.lblmsg);

        // This reflects only what the shared list already holds; the label is set again after each
        // successful load.
        if (dlist.size() == 0) {
            lblmsg.setVisibility(View.VISIBLE);
        } else {
            lblmsg.setVisibility(View.GONE);
        }

        // When online this starts a task in addition to the one posted above, and each task clears
        // and refills dlist on its own; offline it shows the dialog from Globals instead.
        if (Globals.isNetworkAvailable(getActivity())) {
            new ActivedDaatgal((AppCompatActivity) getActivity()).execute();
        } else {
            Globals.showDialog((AppCompatActivity) getActivity());
        }

        return v;
    }

    @Override
    public void onRefresh() {
        // A refresh without network shows no dialog, unlike the first load; it just stops the
        // spinner.
        if (Globals.isNetworkAvailable(getActivity())) {
            new ActivedDaatgal((AppCompatActivity) getActivity()).execute();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * doInBackground returns a result code that onPostExecute acts on: 0 when the SOAP call
     * returns null or Succeed is not "true", 1 for a parsed list or a "notfound" reply, and 3 when
     * the JSON cannot be parsed.
     */
    class ActivedDaatgal extends AsyncTask<Integer, Integer, Integer> {

        String Succeed = null;
        String Desc = null;
        AppCompatActivity act;
        /**
         * Filled on the background thread and copied into dlist only on result 1, so a failed
         * parse never shows a half-built list.
         */
        List<ActiveDaatgal_Item> items = new ArrayList<>();

        ActivedDaatgal(AppCompatActivity act) {
            this.act = act;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing on the UI thread empties the list, and the adapter is told at once.
            dlist.clear();
            RecyclerAdapter.notifyDataSetChanged();
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            SoapService ss = new SoapService();
            SoapObject so = ss.soapRequest("insurancelist", "1", "");

            if (so != null) {
                int intResult = 0;

                // Only the exact string "true" leads to parsing; any other value leaves intResult
                // at 0.
                Succeed = so.getProperty("Succeed").toString();

                if (Succeed.equals("true")) {
                    String jsondata = so.getProperty("Data").toString();

                    Log.e("hvchintei daatgal json data", jsondata.toString());

                    // A Data value of exactly "notfound" counts as success with no items, so
                    // onPostExecute empties dlist and shows lblmsg.
                    if (!jsondata.equals("notfound")) {
                        try {
                            JSONArray json = new JSONArray(jsondata.toString());
                            // This task's own list, copied into dlist on the UI thread.
                            items.clear();

                            // Each contract holds a "product" array, each product an "item" array,
                            // and each item a "features" array. These become ActiveDaatgal_Item,
                            // ProductModel, ItemModel and FeaturesModel, in that order of nesting.
                            for (int i = 0; i < json.length(); i++) {
                                // getString and getJSONArray throw JSONException when a key is
                                // missing. That jumps to the catch below and drops the whole load
                                // with result 3, even if earlier contracts parsed.
                                JSONObject jb = (JSONObject) json.get(i);

                                String begdate = jb.getString("begdate").toString();
                                String enddate = jb.getString("enddate").toString();
                                String mcontno = jb.getString("mobile_contract_no").toString();
                                String contno = jb.getString("contract_no").toString();
                                String valuation = jb.getString("valuation").toString();
                                String fee = jb.getString("fee").toString();
                                String currency = jb.getString("currency").toString();
                                String rate = jb.getString("rate").toString();

                                JSONArray pro_json = jb.getJSONArray("product");

                                List<ProductModel> plist = new ArrayList<>();

                                for (int p = 0; p < pro_json.length(); p++) {
                                    JSONObject r = (JSONObject) pro_json.get(p);

                                    String pr_id = r.getString("id");
                                    String pr_name = r.getString("name");

                                    JSONArray item_json = r.getJSONArray("item");
                                    List<ItemModel> iModel = new ArrayList<>();

                                    for (int i2 = 0; i2 < item_json.length(); i2++) {
                                        JSONObject y = (JSONObject) item_json.get(i2);

                                        String type = y.getString("type");
                                        String itemvaluation = y.getString("valuation");
                                        String iteemfee = y.getString("fee");
                                        String itemname = y.getString("name");

                                        JSONArray feature_json = y.getJSONArray("features");

                                        List<FeaturesModel> mFModel = new ArrayList<>();

                                        for (int f = 0; f < feature_json.length(); f++) {
                                            JSONObject x = (JSONObject) feature_json.get(f);

                                            String code = x.getString("code");
                                            String value = x.getString("value");
                                            String text = x.getString("text");

                                            mFModel.add(new FeaturesModel(code, value, text));

                                        }

                                        iModel.add(new ItemModel(type, itemvaluation, iteemfee, itemname, mFModel));

                                    }

                                    plist.add(new ProductModel(pr_id, pr_name, iModel));

                                }

                                items.add(new ActiveDaatgal_Item(begdate, enddate, mcontno, contno, valuation, fee, rate, plist));

                            }

                            intResult = 1;
                        } catch (JSONException e) {
                            e.printStackTrace();

                            intResult = 3;
                        }
                    } else {
                        Log.e("Miniibulan Hvchintei daatgal", "notfound");
                        intResult = 1;
                    }

                }

                return intResult;
            } else {
                return 0;
            }


        }

        /**
         * Runs on the main thread, so the list and the views are changed here and not in
         * doInBackground.
         */
        protected void onPostExecute(Integer intResult) {
            super.onPostExecute(intResult);

            mSwipeRefreshLayout.setRefreshing(false);

            if (intResult == 1) {
                // Clearing first makes the list end up as exactly this task's items, whatever
                // another task added after this one's onPreExecute.
                dlist.clear();
                dlist.addAll(items);
                RecyclerAdapter.notifyDataSetChanged();

                if (dlist.size() > 0) {
                    lblmsg.setVisibility(View.GONE);
                } else {
                    lblmsg.setVisibility(View.VISIBLE);
                }

            } else if (intResult == 3) {
                // Result 3 is reported with a toast, and dlist stays empty from onPreExecute.
                Toast.makeText(getActivity(), "json exception ", Toast.LENGTH_LONG).show();
            } else {
                if (Desc != null) {
                    Toast.makeText(act, Desc, Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    /**
     * Shows the first feature list of the first item of the first product. An item with no
     * products or items shows nothing.
     */
    private void showinfo(int position) {
        // The dialog has no title bar and cannot be cancelled with back or an outside tap, so the
        // close button below is its only way out.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.show_activeinsure_info);
        dialog.setCancelable(false);

        Button btnclose = (Button) dialog.findViewById(R.id.btnclose);
        Button btnsend = (Button) dialog.findViewById(R.id.btnsend);
        TextView txttitle = (TextView) dialog.findViewById(R.id.txttitle);
        TextView txtinfo = (TextView) dialog.findViewById(R.id.txtinfo);

        // position must be a valid index into dlist; it comes straight from the RecyclerView,
        // which shows this same list.
        ActiveDaatgal_Item item = dlist.get(position);

        if (item.getPlist().isEmpty() || item.getPlist().get(0).getItems().isEmpty()) {
            return;
        }

        txttitle.setText(item.getPlist().get(0).getName());

        List<FeaturesModel>  f = item.getPlist().get(0).getItems().get(0).getFeatures();

        txtinfo.setText("");

        // Each feature becomes one numbered line, using its index plus one and followed by a blank
        // line; for example, the third feature starts with "3. ".
        for (int i = 0; i < f.size(); i++) {
            String code = f.get(i).getCode();
            String value = f.get(i).getValue();
            String text = f.get(i).getText();

            // For this code, a value containing "T" is cut at the first "T", so "abcTdef" shows as
            // "abc"; a value without "T" is shown whole.
            if(code.equals("000000008")){
                if(value.contains("T")) {
                    String vl = value.split("T")[0];
                    String acc = (i + 1) + ". " + text + " :  " + vl + "\n" + "\n";
                    txtinfo.append(acc);
                }
                else{
                    String acc = (i + 1) + ". " + text + " : " + value + "\n" + "\n";
                    txtinfo.append(acc);
                }
            }

            else if(code.equals("000000003")){
                // For this code the value is parsed as a number, rounded to a whole number,
                // grouped in thousands and given the ₮ sign. For example, "1500000" shows as
                // "1,500,000₮" in a locale that groups with commas. A non-numeric value makes
                // parseDouble throw NumberFormatException.
                String vl = value;
                double deicmal = Double.parseDouble(vl);
                String vl2 = new DecimalFormat("#,###,###").format(deicmal)+"₮";

                String acc = (i + 1) + ". " + text + " : " +vl2+ "\n" + "\n";
                txtinfo.append(acc);
            }

            else{
                // Any other code shows its value unchanged.
                String acc = (i + 1) + ". " + text + " : " +value+ "\n" + "\n";
                txtinfo.append(acc);

            }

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

            }
        });

        dialog.show();

    }

}
