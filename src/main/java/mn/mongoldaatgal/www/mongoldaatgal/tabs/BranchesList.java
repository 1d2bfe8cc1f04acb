/*
 * Shows branches grouped under category titles in an expandable list. Rows are first read from the
 * local brancheslist table, so the cached list appears at once. When the network is up,
 * GetLocations downloads the full list, replaces every row of that table and rebuilds the view
 * from memory. fetchData and the download both fill the shared branches field, and showRecycler
 * turns it into groups through initData before setting a new adapter.
 */
package mn.mongoldaatgal.www.mongoldaatgal.tabs;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.Model.ParentObject;

import java.util.ArrayList;
import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.ConfigUrls;
import mn.mongoldaatgal.www.mongoldaatgal.DbHelper;
import mn.mongoldaatgal.www.mongoldaatgal.Globals;
import mn.mongoldaatgal.www.mongoldaatgal.Models.TitleCreator;
import mn.mongoldaatgal.www.mongoldaatgal.Models.TitleParent;
import mn.mongoldaatgal.www.mongoldaatgal.R;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.BrancheListModel;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.ExpendAdapter;
import mn.mongoldaatgal.www.mongoldaatgal.service.ServiceHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchesList extends Fragment {

    /**
     * Loading dialog opened by GetLocations before the download; kept in a field so onPostExecute
     * can dismiss it.
     */
    private ProgressDialog progress;
    private DbHelper mHelper;
    private SQLiteDatabase dataBase;
    /**
     * In-memory branch rows; fetchData and GetLocations each clear it before refilling, so each
     * fill starts from empty.
     */
    private ArrayList<BrancheListModel> branches = new ArrayList<BrancheListModel>();
    RecyclerView recyclerView;
    ExpendAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView because fetchData and the download task open the database
        // through it.
        mHelper = new DbHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.branchlist, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.myRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Cached rows are shown before the download starts, so a device without network still sees
        // the last stored list.
        fetchData();
        if (Globals.isNetworkAvailable(getActivity())) {
            new GetLocations((AppCompatActivity) getActivity()).execute();
        }
        adapter = new ExpendAdapter(getActivity(), initData());
        adapter.setParentClickableViewAnimationDefaultDuration();
        adapter.setParentAndIconExpandOnClick(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Groups branches under the titles from TitleCreator by exact type match. For example, with
     * titles of types A and B and branches of types A, A and C, A gets two children, B gets none,
     * and the C branch appears in no group. Each child is a new BrancheListModel copied from the
     * branch, and the TitleParent objects are modified in place.
     */
    private List<ParentObject> initData() {
        TitleCreator titleCreator = TitleCreator.get(getActivity());
        List<TitleParent> titles = titleCreator.getAll();

        List<ParentObject> parentObjects = new ArrayList<>();
        for (TitleParent parent : titles ){
            List<Object> childObjectList = new ArrayList<>();
            for(int i=0; i<branches.size(); i++) {
                if (branches.get(i).getType().equals(parent.getType())){
                    int id = branches.get(i).getId();
                    String title = branches.get(i).getTitle();
                    String img = branches.get(i).getImage();
                    String type = branches.get(i).getType();
                    String timeshedule = branches.get(i).getTimeshedule();
                    String phone = branches.get(i).getPhone();
                    String address = branches.get(i).getAddress();
                    childObjectList.add(new BrancheListModel(id,title,type,img,timeshedule,phone,address));
                }
            }
            parent.setChildObjectList(childObjectList);
            // The count equals the child list size, 0 when no branch has this type.
            parent.setCount(childObjectList.size());
            parentObjects.add(parent);
        }
        return parentObjects;
    }


    /**
     * Reloads the branches field from every row of brancheslist and redraws the list. showRecycler
     * runs only when at least one row exists, so an empty table leaves the view as it was. The
     * cursor and database are closed after the try block, also when a SQLiteException was caught.
     */
    public void fetchData() {
        branches.clear();
        dataBase = mHelper.getWritableDatabase();
        String sql = "SELECT * FROM brancheslist";
        Cursor cursor = dataBase.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Columns are looked up by name; the table's time column feeds the model's
                    // timeshedule field.
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String img = cursor.getString(cursor.getColumnIndex("image"));
                    String phone = cursor.getString(cursor.getColumnIndex("phone"));
                    String time = cursor.getString(cursor.getColumnIndex("time"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String address = cursor.getString(cursor.getColumnIndex("address"));
                    branches.add(new BrancheListModel(id, title, type, img, time, phone, address));
                } while (cursor.moveToNext());
                showRecycler();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        cursor.close();
        dataBase.close();
    }

    /**
     * Builds a fresh adapter from initData each time instead of updating the old one, so the
     * groups match the current branches field.
     */
    private void showRecycler() {
        adapter = new ExpendAdapter(getActivity(), initData());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    /**
     * Downloads the branch list on a background thread and replaces the stored rows. It returns 1
     * when the server reports no error and 0 otherwise.
     */
    class GetLocations extends AsyncTask<Integer, Integer, Integer>{
        AppCompatActivity act;
        GetLocations(AppCompatActivity act){
            this.act = act;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = ProgressDialog.show(act, "",
                    act.getResources().getString(R.string.loading));
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            //     Creating service handler class instance
            int result = 0;
            ServiceHandler sh = new ServiceHandler();
            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(ConfigUrls.branchlist, 2);
            Log.e("Response General infooooooooo: ", "> " + jsonStr);
            // A null response skips parsing and returns 0, so onPostExecute only dismisses the
            // dialog.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // The server's error flag picks the path; a missing key throws JSONException,
                    // which also leaves the result at 0.
                    boolean status = jsonObj.getBoolean("error");
                    Log.d("server requist status", "" + status);
                    if (status) {
                        // Toasts must run on the UI thread, so the message is posted through the
                        // activity.
                        act.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(act, "status error", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        // once the status is fine, a parse failure below still reports the list as loaded
                        result = 1;
                        dataBase = mHelper.getWritableDatabase();
                        branches.clear();
                        try {
                            // All old rows are removed first, so the table holds only rows from
                            // this download.
                            dataBase.delete("brancheslist", null, null);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Getting JSON Array of branches
                        JSONArray items = jsonObj.getJSONArray("branchadds");
                        // Each item is added to the in-memory list and also inserted as a row. A
                        // failed insert is only logged, so the list can hold items the table
                        // lacks.
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject c = (JSONObject) items.get(i);
                            int id = c.getInt("id");
                            String title = c.getString("title");
                            String type = c.getString("type");
                            String image = c.getString("image");
                            String address = c.getString("address");
                            // The JSON key timeshedule is stored under the column time, which is
                            // what fetchData reads.
                            String time = c.getString("timeshedule");
                            String phone = c.getString("phone");
                            branches.add(new BrancheListModel(id, title,type, image,time,phone,address));

                            ContentValues values = new ContentValues();
                            values.put("id", id);
                            values.put("title", title);
                            values.put("type", type);
                            values.put("image", image);
                            values.put("time", time);
                            values.put("phone", phone);
                            values.put("address", address);
                            try {
                                dataBase.insert("brancheslist", null, values);
                            } catch (Exception e) {
                                Log.e("database error ", e.getMessage());
                            }
                        }
                        if (dataBase.isOpen()) dataBase.close();
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (progress != null) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
            // Redraws from the in-memory list filled by doInBackground rather than re-reading the
            // table.
            if (result == 1) {
                showRecycler();
            }
        }
    }

}
