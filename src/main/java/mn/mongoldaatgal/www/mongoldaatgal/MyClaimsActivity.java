/*
 * Fetches claim-payment history from a SOAP service and shows it in a RecyclerView that can be
 * pulled to refresh. onCreate binds the adapter to the shared nhistory list and posts a first
 * load, and each later pull calls onRefresh to start another. Every load is a NohonTolborHistory
 * task. Its onPreExecute empties the list, doInBackground calls "amendhistory" and parses the
 * returned JSON into a private list of parent rows with child entries, and onPostExecute appends
 * those rows, notifies the adapter and stops the spinner. The empty-message label lblmsg is
 * updated only after a load that returns result 1.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.adapters.ChildData;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.NHistoryRecyclerAdapter;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.NhistoryModel;
import mn.mongoldaatgal.www.mongoldaatgal.service.SoapService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * Implementing OnRefreshListener lets the pull gesture on swipe_container call onRefresh directly,
 * and onRefresh starts a fresh task each time.
 */
public class MyClaimsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    public GlobalManager session;
    RecyclerView recyclerView;
    NHistoryRecyclerAdapter sampleRecyclerAdapter;
    /**
     * The adapter and the task share this list, and the shown code changes it only on the UI
     * thread: onPreExecute clears it and onPostExecute adds rows to it.
     */
    ArrayList<NhistoryModel> nhistory = new ArrayList<>();
    /**
     * The spinner is switched on by the posted runnable or by the user's pull. It is switched off
     * in onPostExecute, or straight away when no network is found.
     */
    SwipeRefreshLayout mSwipeRefreshLayout;
    TextView lblmsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nohontolbriin_tvvh);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitleTextColor(Color.parseColor("#0959a7"));

        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Миний нөхөн төлбөр");

        session = new GlobalManager(MyClaimsActivity.this);
        recyclerView = findViewById(R.id.historyRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter holds this same list instance, so the task fills nhistory in place on the
        // UI thread and only needs notifyDataSetChanged afterwards; replacing the list would
        // detach it from the adapter.
        sampleRecyclerAdapter = new NHistoryRecyclerAdapter(nhistory);
        recyclerView.setAdapter(sampleRecyclerAdapter);

        mSwipeRefreshLayout = findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.colorAccent,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        // Posted so setRefreshing(true) runs after the layout is attached; calling it directly in
        // onCreate may not show the spinner. With no network no task runs, so the spinner is
        // turned off again here.
        mSwipeRefreshLayout.post(new Runnable() {
                                     @Override
                                     public void run() {
                                         mSwipeRefreshLayout.setRefreshing(true);
                                         if (Globals.isNetworkAvailable(MyClaimsActivity.this)) {
                                            new NohonTolborHistory(MyClaimsActivity.this).execute();
                                         } else {
                                             mSwipeRefreshLayout.setRefreshing(false);
                                         }
                                     }
                                 }
        );
        // The first load is only posted, so it has not run yet and nhistory is still empty here.
        // The label therefore starts visible, and a successful non-empty load hides it later.
        lblmsg = (TextView) findViewById(R.id.lblmsg);
        if (nhistory.size() == 0) {
            lblmsg.setVisibility(View.VISIBLE);
        } else {
            lblmsg.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, behaves like the back button; every other
        // item goes to the superclass.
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
        // With no network nothing is started, so the refresh spinner the user pulled is stopped.
        if (Globals.isNetworkAvailable(this)) {
            new NohonTolborHistory(this).execute();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }


    /**
     * An inner (non-static) class, so it can reach the activity's list, adapter, spinner and
     * label. The Integer result codes are 0 for no response or a Succeed value other than "true",
     * 1 for success (which includes "notfound"), and 3 for a JSON parse error.
     */
    class NohonTolborHistory extends AsyncTask<Integer, Integer, Integer> {
        String Succeed = null;
        String Desc = null;
        AppCompatActivity act;
        /**
         * Filled on the worker thread and read only in onPostExecute, so the shared nhistory list
         * is never touched off the UI thread.
         */
        ArrayList<NhistoryModel> loaded = new ArrayList<>();

        NohonTolborHistory(AppCompatActivity _act) {
            this.act = _act;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on the UI thread and the adapter is notified; the worker collects rows
            // separately and they are added to the list in onPostExecute.
            nhistory.clear();
            sampleRecyclerAdapter.notifyDataSetChanged();
        }

        @Override
        protected Integer doInBackground(Integer... strings) {
            int result = 0;
            SoapService oSoap = new SoapService();
            // When the service returns null, result stays 0 and loaded stays empty.
            SoapObject oSoapResponse = oSoap.soapRequest("amendhistory", "1", "");
            if (oSoapResponse != null) {
                Succeed = oSoapResponse.getProperty("Succeed").toString();
                result = 0;
                // Only the exact string "true" counts as success; any other Succeed text leaves
                // result at 0.
                if (Succeed.equals("true")) {
                    String jsonData = oSoapResponse.getProperty("Data").toString();
                    Log.e("nohontolborjsondataaa", jsonData.toString());
                    result = 1;
                    // "notfound" still counts as result 1 with no rows, so onPostExecute shows the
                    // empty label.
                    if (!jsonData.equals("notfound")) {
                        try {
                            JSONArray jsonArray = new JSONArray(jsonData.toString());
                            // Each array element needs "id", "name" and an "amend" array. For
                            // example, two elements where the first has three amend entries give
                            // two NhistoryModel rows, and the first row holds three ChildData. A
                            // missing key throws JSONException and ends the loop with result 3,
                            // but rows already added to loaded stay there.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                                String id = jsonObj.getString("id").toString();
                                String name = jsonObj.getString("name").toString();

                                JSONArray amends = jsonObj.getJSONArray("amend");
                                List<ChildData> clist = new ArrayList<>();
                                for (int j = 0; j < amends.length(); j++){
                                    JSONObject jsonObj2 = (JSONObject) amends.get(j);
                                    // Child entries that are JSON null are skipped, and the other
                                    // entries of the same parent are still kept.
                                    if(jsonObj2 != null) {
                                        String getDate = jsonObj2.getString("getDate");
                                        String value = jsonObj2.getString("value");
                                        String contractNo = jsonObj2.getString("contractNo");
                                        String cur = jsonObj2.getString("cur");
                                        clist.add(new ChildData(getDate, value, contractNo, cur));
                                    }
                                }
                                loaded.add(new NhistoryModel(id, name, clist));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result = 3;
                        }
                    } else {
                        Log.e("Nohontolbor", "notfound");
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The spinner stops whatever the result, so a failed load never leaves it spinning.
            mSwipeRefreshLayout.setRefreshing(false);
            // Rows are appended whatever the result. After a result of 3, any rows parsed before
            // the exception still appear, and after a result of 0 nothing is added.
            nhistory.addAll(loaded);
            sampleRecyclerAdapter.notifyDataSetChanged();
            // Only result 1 changes the label's visibility, so after other results it keeps
            // whatever state it had before.
            if (result == 1) {
                if (nhistory.size() > 0) {
                    lblmsg.setVisibility(View.GONE);
                } else {
                    lblmsg.setVisibility(View.VISIBLE);
                }
            } else if (result == 3) {
            } else {
                if (Desc != null) {
                }
            }
        }
    }
}
