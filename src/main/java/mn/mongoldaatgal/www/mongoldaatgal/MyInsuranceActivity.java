/*
 * Lists the user's active insurance contracts from the SOAP "insurancelist" operation in a
 * RecyclerView that can be pulled to refresh. Tapping a row opens a dialog listing the features of
 * that contract. Each ActivedDaatgal task clears dlist in onPreExecute and parses nested
 * contracts, products, items and features into its own list on the worker thread. On success its
 * onPostExecute replaces the contents of dlist and notifies the adapter, and on a parse error it
 * shows a toast. onCreate starts loads in two ways: a posted run with the spinner, and a direct
 * call that shows an offline dialog when there is no network.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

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

/**
 * The swipe_container pull calls onRefresh, and the RecyclerTouchListener added in onCreate turns
 * a tap into a showinfo call with the tapped position.
 */
public class MyInsuranceActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    public GlobalManager session;
    RecyclerView recyclerView;
    ActivedDaatgalRecyclerAdapter RecyclerAdapter;
    /**
     * The same list object is held by the adapter, so the code only clears and refills it and
     * never replaces it; showinfo reads it using the tapped position.
     */
    public List<ActiveDaatgal_Item> dlist = new ArrayList<>();
    SwipeRefreshLayout mSwipeRefreshLayout;
    TextView lblmsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hvchintei_daatgal);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.parseColor("#0959a7"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Миний даатгал");
        session = new GlobalManager(MyInsuranceActivity.this);
        recyclerView = (RecyclerView) findViewById(R.id.activeRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        RecyclerAdapter = new ActivedDaatgalRecyclerAdapter(dlist);
        recyclerView.setAdapter(RecyclerAdapter);
        // The touch listener reports the adapter position of the tapped row, and that position is
        // used as an index into dlist. Long presses do nothing.
        recyclerView.addOnItemTouchListener(new ActivedDaatgalRecyclerAdapter.RecyclerTouchListener(this, recyclerView, new ActivedDaatgalRecyclerAdapter.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                showinfo(position);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.colorAccent,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        // The spinner is started inside a posted runnable so the call runs once the layout is
        // attached. With no network the runnable turns the spinner off again without starting a
        // task.
        mSwipeRefreshLayout.post(new Runnable() {
                                     @Override
                                     public void run() {
                                         mSwipeRefreshLayout.setRefreshing(true);
                                         if (Globals.isNetworkAvailable(MyInsuranceActivity.this)) {
                                             new ActivedDaatgal(MyInsuranceActivity.this).execute();
                                         } else {
                                             mSwipeRefreshLayout.setRefreshing(false);
                                         }
                                     }
                                 }
        );

        // The posted load has not run yet, so dlist is empty and the label starts visible.
        lblmsg = (TextView) findViewById(R.id.lblmsg);
        if (dlist.size() == 0) {
            lblmsg.setVisibility(View.VISIBLE);
        } else {
            lblmsg.setVisibility(View.GONE);
        }


        // Only this path shows the offline dialog; the posted runnable above just stops the
        // spinner.
        if (Globals.isNetworkAvailable(this)) {
            // With a network available, onCreate therefore starts two tasks, this one and the
            // posted one. Each clears dlist before it runs and replaces dlist's contents when it
            // finishes, so the list shows the rows of the last task to finish and not both sets.
            new ActivedDaatgal(this).execute();
        } else {
            Globals.showDialog(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        if (Globals.isNetworkAvailable(this)) {
            new ActivedDaatgal(this).execute();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Shows the first feature list of the first item of the first product. A contract with no
     * products or items shows nothing.
     */
    private void showinfo(int position) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.show_activeinsure_info);
        // A non-cancelable dialog ignores the back key and outside touches, so the close button is
        // the only way the shown code dismisses it.
        dialog.setCancelable(false);

        Button close = (Button) dialog.findViewById(R.id.btnclose);
        Button send = (Button) dialog.findViewById(R.id.btnsend);

        TextView txttitle = (TextView) dialog.findViewById(R.id.txttitle);
        TextView txtinfo = (TextView) dialog.findViewById(R.id.txtinfo);

        ActiveDaatgal_Item t = dlist.get(position);
        if (t.getPlist().isEmpty() || t.getPlist().get(0).getItems().isEmpty()) {
            return;
        }
        // The title comes from the first product, which the guard above proves exists.
        String productname = t.getPlist().get(0).getName();

        ProductModel pmodel = t.getPlist().get(0);
        ItemModel imodel = pmodel.getItems().get(0);
        // Only the first item's features are listed, even when a product has several items.
        List<FeaturesModel> fmodel = imodel.getFeatures();

        txttitle.setText(productname);

        txtinfo.setText("");
        // Lines are numbered from 1 in feature order. The integer addition i + 1 runs before the
        // string concatenation, so i = 0 prints "1. ".
        for (int i = 0; i < fmodel.size(); i++) {
            String code = fmodel.get(i).getCode();
            String value = fmodel.get(i).getValue();
            String text = fmodel.get(i).getText();
            // Each branch is chosen by an exact match on the feature code string; any other code
            // prints its value as given.
            if (code.equals("000000008")) {
                // keep only the part before the 'T' separator
                if (value.contains("T")) {
                    // split("T") breaks the value at every T, and only the text before the first T
                    // is shown.
                    String[] arrvalue = value.split("T");
                    String date = arrvalue[0];
                    txtinfo.append(i + 1 + ". " + text + " :  " + String.valueOf(date) + "\n\n");
                } else {
                    txtinfo.append(i + 1 + ". " + text + " : " + String.valueOf(value) + "\n\n");
                }
            } else if (code.equals("000000003")) {
                // numeric amount with thousands separators
                DecimalFormat formatter = new DecimalFormat("#,###,###");
                // For example, "1500000" shows as "1,500,000₮". The pattern has no fraction
                // digits, so "1234.6" is rounded and shows as "1,235₮". A value that is not
                // numeric makes parseDouble throw a NumberFormatException, and nothing in this
                // method catches it.
                double d = Double.parseDouble(value);
                String val = formatter.format(d) + "₮";
                txtinfo.append(i + 1 + ". " + text + " : " + String.valueOf(val) + "\n\n");
            } else {
                txtinfo.append(i + 1 + ". " + text + " : " + String.valueOf(value) + "\n\n");
            }
        }
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        dialog.show();
    }


    /**
     * Uses the same result codes as the claims screen: 0 for no response or a Succeed value other
     * than "true", 1 for success or "notfound", and 3 for a JSON error. Being an inner class, it
     * reaches dlist, the adapter, the spinner and the label directly.
     */
    class ActivedDaatgal extends AsyncTask<Integer, Integer, Integer> {
        String Succeed = null;
        String Desc = null;
        AppCompatActivity act;
        /**
         * Only the worker writes to this list until onPostExecute copies it, and dlist itself is
         * never touched off the UI thread.
         */
        List<ActiveDaatgal_Item> loaded = new ArrayList<>();

        ActivedDaatgal(AppCompatActivity _act) {
            this.act = _act;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list is cleared on the UI thread before the worker runs; the results are copied
            // into it on the UI thread in onPostExecute.
            dlist.clear();
            RecyclerAdapter.notifyDataSetChanged();
        }

        @Override
        protected Integer doInBackground(Integer... strings) {
            int result = 0;
            SoapService oSoap = new SoapService();
            SoapObject oSoapResponse = oSoap.soapRequest("insurancelist", "1", "");
            if (oSoapResponse != null) {
                // The whole response is written to the log before the Succeed check.
                Log.e("Response General info: ", "> " + oSoapResponse.toString());
                Succeed = oSoapResponse.getProperty("Succeed").toString();
                result = 0;
                // Only an exact "true" parses the data, and any other value leaves result at 0.
                if (Succeed.equals("true")) {
                    String jsonData = oSoapResponse.getProperty("Data").toString();
                    Log.e("hvchintei daatgal json data", jsonData.toString());
                    result = 1;
                    // "notfound" keeps result 1 with an empty loaded list, so onPostExecute shows
                    // the empty label.
                    if (!jsonData.equals("notfound")) {
                        try {
                            JSONArray jsonArray = new JSONArray(jsonData.toString());
                            // The worker fills only this task's own list.
                            loaded.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                                // Every listed key must be present at each level. A missing one
                                // throws JSONException and gives result 3, and since onPostExecute
                                // copies rows only for result 1, the partial rows are not shown.
                                String begdate = jsonObj.getString("begdate").toString();
                                String enddate = jsonObj.getString("enddate").toString();
                                String mobile_contract_no = jsonObj.getString("mobile_contract_no").toString();
                                String contract_no = jsonObj.getString("contract_no").toString();
                                String valuation = jsonObj.getString("valuation").toString();
                                String fee = jsonObj.getString("fee").toString();
                                String currency = jsonObj.getString("currency").toString();
                                String rate = jsonObj.getString("rate").toString();

                                // The nesting is contract, product array, item array, feature
                                // array. For example, one contract with one product holding two
                                // items of three features each becomes one ActiveDaatgal_Item
                                // whose plist has one ProductModel containing two ItemModels with
                                // three FeaturesModels each.
                                JSONArray products = jsonObj.getJSONArray("product");
                                List<ProductModel> plist = new ArrayList<>();
                                for (int j = 0; j < products.length(); j++) {
                                    JSONObject productsObj = (JSONObject) products.get(j);
                                    String p_id = productsObj.getString("id");
                                    String p_name = productsObj.getString("name");

                                    JSONArray items = productsObj.getJSONArray("item");
                                    List<ItemModel> ilist = new ArrayList<>();
                                    for (int k = 0; k < items.length(); k++) {
                                        JSONObject itemObj = (JSONObject) items.get(k);
                                        String i_type = itemObj.getString("type");
                                        String i_valuation = itemObj.getString("valuation");
                                        String i_fee = itemObj.getString("fee");
                                        String i_name = itemObj.getString("name");

                                        JSONArray features = itemObj.getJSONArray("features");
                                        List<FeaturesModel> flist = new ArrayList<>();

                                        for (int m = 0; m < features.length(); m++) {
                                            JSONObject featuresObj = (JSONObject) features.get(m);
                                            String f_code = featuresObj.getString("code");
                                            String f_value = featuresObj.getString("value");
                                            String f_text = featuresObj.getString("text");
                                            flist.add(new FeaturesModel(f_code, f_value, f_text));
                                        }
                                        ilist.add(new ItemModel(i_type, i_valuation, i_fee, i_name, flist));
                                    }
                                    plist.add(new ProductModel(p_id, p_name, ilist));
                                }
                                // Every contract is added with its full product tree, even when
                                // that tree is empty; showinfo then guards against empty products
                                // or items.
                                loaded.add(new ActiveDaatgal_Item(begdate, enddate, mobile_contract_no, contract_no, valuation, fee, rate, plist));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result = 3;
                        }
                    } else {
                        Log.e("Miniibulan Hvchintei daatgal", "notfound");
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The spinner stops first, whatever the result.
            mSwipeRefreshLayout.setRefreshing(false);
            // Result 1 replaces the shown rows and updates the label. Result 3 only shows a toast,
            // and with result 0 the list stays as onPreExecute left it, empty, and the label is
            // not changed.
            if (result == 1) {
                // Clearing again before addAll means a task that finishes second never stacks its
                // rows on top of another task's rows.
                dlist.clear();
                dlist.addAll(loaded);
                RecyclerAdapter.notifyDataSetChanged();
                if (dlist.size() > 0) {
                    lblmsg.setVisibility(View.GONE);
                } else {
                    lblmsg.setVisibility(View.VISIBLE);
                }
            } else if (result == 3) {
                Toast.makeText(act, "json exception ", Toast.LENGTH_LONG).show();
            } else {
                if (Desc != null) {
                    Toast.makeText(act, Desc, Toast.LENGTH_LONG).show();
                }
            }

        }
    }
}
