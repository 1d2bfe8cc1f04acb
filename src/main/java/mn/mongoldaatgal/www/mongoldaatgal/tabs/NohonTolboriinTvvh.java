/*
 * Shows a pull-to-refresh list of history groups loaded from the "amendhistory" SOAP method. Each
 * group has an id, a name, and entries from its "amend" array (date, value, contract number and
 * cur). The NohonTolborHistory task parses the JSON into its own list on the background thread.
 * Its onPostExecute replaces the adapter's list and notifies it only on result 1, so any failure
 * keeps what was shown before. A load starts from a runnable posted in onCreateView and from each
 * swipe.
 */
package mn.mongoldaatgal.www.mongoldaatgal.tabs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.Globals;
import mn.mongoldaatgal.www.mongoldaatgal.R;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.ChildData;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.NHistoryRecyclerAdapter;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.NhistoryModel;
import mn.mongoldaatgal.www.mongoldaatgal.service.SoapService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class NohonTolboriinTvvh extends Fragment implements SwipeRefreshLayout.OnRefreshListener{


    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Owned by this fragment and handed to the adapter; it is changed only in onPostExecute, on
     * the main thread.
     */
    ArrayList<NhistoryModel> nhistory=new ArrayList<>();
    NHistoryRecyclerAdapter sampleRecyclerAdapter;
    TextView lblmsg;
    RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view=inflater.inflate(R.layout.nohontolbriin_tvvh,container,false);


        recyclerView=(RecyclerView)view.findViewById(R.id.historyRecycler);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        sampleRecyclerAdapter =new NHistoryRecyclerAdapter(nhistory);
        recyclerView.setAdapter(sampleRecyclerAdapter);


        mSwipeRefreshLayout=(SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener)this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
        // The first load starts only here. The runnable runs on the main thread after onCreateView
        // returns, turning the spinner on and, when offline, straight back off without any
        // message.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                if(Globals.isNetworkAvailable(getActivity())) {
                    new NohonTolborHistory((AppCompatActivity)getActivity()).execute();
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        lblmsg=(TextView)view.findViewById(R.id.lblmsg);

        // On a fresh fragment nhistory is empty, so the label shows until the first successful
        // load.
        if(nhistory.size()==0){
            lblmsg.setVisibility(View.VISIBLE);
        }
        else{
            lblmsg.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onRefresh() {
        // Without network the spinner stops and nothing is reported.
        if(Globals.isNetworkAvailable(getActivity())) {
            new NohonTolborHistory((AppCompatActivity)getActivity()).execute();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }




    /**
     * Result codes are 0 for a null SOAP reply or a Succeed value other than "true", 1 for a
     * parsed list or a "notfound" reply, and 3 for a JSON error. intResult starts at 0, so the
     * Succeed check needs no else branch.
     */
    class NohonTolborHistory extends AsyncTask<Integer, Integer, Integer> {

        String Succeed = null;
        String Desc = null;
        AppCompatActivity act;
        ArrayList<NhistoryModel> loaded = new ArrayList<>();

        NohonTolborHistory(AppCompatActivity act){
            this.act=act;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Parsed items are collected in a separate list and moved into the adapter's list only
            // on result 1, so a failed load leaves the display as it was.
            loaded.clear();
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            SoapService ss = new SoapService();
            SoapObject so = ss.soapRequest("amendhistory" , "1", "");

            int intResult = 0;

            if (so != null) {

                Succeed = so.getProperty("Succeed").toString();

                if (Succeed.equals("true")) {
                    String jsondata = so.getProperty("Data").toString();
                    Log.e("nohontolborjsondataaa" , jsondata.toString());

                    // "notfound" counts as success with no groups, so onPostExecute empties the
                    // list and shows lblmsg.
                    if(!jsondata.equals("notfound")) {
                        try {

                            JSONArray json = new JSONArray(jsondata.toString());


                            for(int i=0; i<json.length(); i++) {
                                JSONObject hob = (JSONObject) json.get(i);

                                String id=hob.getString("id").toString();
                                String name=hob.getString("name").toString();


                                // A missing "amend" array or entry field throws JSONException.
                                // That ends the whole load with result 3 and leaves nhistory
                                // untouched.
                                JSONArray criterion_json=hob.getJSONArray("amend");

                                List<ChildData> clist=new ArrayList<>();

                                for(int c=0; c<criterion_json.length(); c++) {
                                    JSONObject r = (JSONObject) criterion_json.get(c);

                                    if(r!=null) {
                                        String getdate = r.getString("getDate");
                                        String value = r.getString("value");
                                        String contract_no = r.getString("contractNo");
                                        String cur = r.getString("cur");

                                        clist.add(new ChildData(getdate,value,contract_no,cur));
                                    }
                                }

                                // Collected off the main thread into a separate list; the adapter's
                                // list is only changed and notified in onPostExecute.
                                loaded.add(new NhistoryModel(id, name,clist));

                            }

                            intResult = 1;
                        } catch (JSONException e) {
                            e.printStackTrace();

                            intResult = 3;
                        }
                    }
                    else{
                        Log.e("Nohontolbor","notfound");
                        intResult = 1;
                    }

                }

                return intResult;
            } else {
                return 0;
            }


        }

        protected void onPostExecute(Integer intResult) {
            super.onPostExecute(intResult);

            // The spinner stops for every result; for any result other than 1, the list and the
            // label stay as they were.
            mSwipeRefreshLayout.setRefreshing(false);

            if (intResult == 1) {
                nhistory.clear();
                nhistory.addAll(loaded);
                sampleRecyclerAdapter.notifyDataSetChanged();

                if(nhistory.size()>0){
                    lblmsg.setVisibility(View.GONE);
                }else{
                    lblmsg.setVisibility(View.VISIBLE);
                }

            } else if (intResult == 3) {
            } else {
                if (Desc != null) {
                }
            }
        }
    }


}
