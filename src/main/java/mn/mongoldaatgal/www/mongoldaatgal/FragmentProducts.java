/*
 * Shows insurance products as three tabs in a ViewPager. When a network is available, it also
 * refreshes the local "menu" and "products" SQLite tables from a JSON service. The constructor
 * creates the three tab fragments and registers this fragment as their order listener. onCreate
 * makes the DbHelper that the background task later writes through, and onViewCreated builds the
 * adapter, binds the tabs and starts GetProducts. Order callbacks from any tab are passed on to
 * the ProdListener the host registers, which must be set before a tab reports an order.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.service.ServiceHandler;
import mn.mongoldaatgal.www.mongoldaatgal.tabs.ProductOne;
import mn.mongoldaatgal.www.mongoldaatgal.tabs.ProductThree;
import mn.mongoldaatgal.www.mongoldaatgal.tabs.ProductTwo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements all three tab listener interfaces so that a single onorder method receives orders
 * from every tab.
 */
public class FragmentProducts extends Fragment implements ProductOne.OrderListener,ProductTwo.OrderListener,ProductThree.OrderListener {
    private DbHelper mHelper;
    private ProgressDialog progress;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    private SQLiteDatabase dataBase;
    /**
     * The tab fragments are created once per FragmentProducts instance and reused each time
     * setupViewPager builds an adapter.
     */
    private ProductOne productOne=new ProductOne();
    private ProductTwo productTwo;
    private ProductThree productThree;
    /**
     * Host callback; it stays null until registerForListener is called, and onorder throws while
     * it is still null.
     */
    private ProdListener listener;
    public void registerForListener(ProdListener listener){
        this.listener=listener;
    }

    public interface  ProdListener {
        void onprodlistener(String tag);
    }


    /**
     * Wires each tab to report orders back here; this runs before any lifecycle method, so the
     * tabs exist by the time setupViewPager adds them.
     */
    public FragmentProducts() {
        productOne.registerForListener(this);
        productTwo=new ProductTwo();
        productTwo.registerForListener(this);
        productThree=new ProductThree();
        productThree.registerForListener(this);
}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setTitle("Даатгалын бүтээгдэхүүн");
        // mHelper must exist before GetProducts runs, because doInBackground opens the writable
        // database through it.
        mHelper = new DbHelper(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the title again on resume restores it whenever this fragment returns to the
        // foreground.
        getActivity().setTitle("Даатгалын бүтээгдэхүүн");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_products, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Without a network the tabs are still shown from the existing fragments, but the tables
        // are neither cleared nor refreshed.
        if(Globals.isNetworkAvailable(getActivity())){
            new GetProducts((AppCompatActivity)getActivity()).execute();
        }
    }

    /**
     * Builds a fresh adapter on each call and adds the three tabs in a fixed order, so positions
     * 0, 1 and 2 always map to the same product groups. A successful refresh calls it again,
     * replacing the previous adapter.
     */
    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager is used because the tab fragments are nested inside this
        // fragment.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(productOne, "Эрүүл мэндийн даатгал");
        adapter.addFragment(productTwo, "Авто тээврийн хэрэгслийн даатгал");
        adapter.addFragment(productThree, "Хөрөнгийн даатгал");
        viewPager.setAdapter(adapter);
        Log.e("adapter count", adapter.getCount() + "");
    }

    /**
     * Keeps fragments and titles in two parallel lists; addFragment appends to both, so the same
     * index yields a page and its title.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
           return mFragmentList.get(position);
        }
        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    class GetProducts extends AsyncTask<Integer, Integer, Integer> {
        AppCompatActivity act;
        GetProducts(AppCompatActivity act){
            this.act=act;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The final true makes the dialog cancelable; onPostExecute dismisses it only if it is
            // still showing.
            progress = ProgressDialog.show(act, "", act.getResources().getString(R.string.loading), false, true);
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            int result = 0;
            ServiceHandler sh = new ServiceHandler();
            String url = ConfigUrls.producturl;
            String jsonStr = sh.makeServiceCall(url, 2);
            Log.e("Response General info: ", "> " + jsonStr);
            // A null response leaves result at 0, so nothing is deleted and the pager is not
            // rebuilt.
            if (jsonStr != null){
                try {
                    JSONObject status = new JSONObject(jsonStr);
                    // The "error" flag picks the branch: false applies the payload, true shows a
                    // toast and returns 0. A missing key throws JSONException, which is caught
                    // below with result still 0.
                    boolean isStatus = status.getBoolean("error");
                    Log.d("server requist status", isStatus+"");
                    if (!isStatus) {
                        try {
                            // Both tables are emptied before any insert so that rows from earlier
                            // responses do not remain alongside the new ones.
                            dataBase = mHelper.getWritableDatabase();
                            dataBase.delete("products", null, null);
                            dataBase.delete("menu", null, null);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Each menu object must carry id, type, title and lang. A missing field
                        // throws JSONException, which ends the loop and skips the products,
                        // leaving result 0 while rows already inserted stay in the table.
                        JSONArray jsonMenu = status.getJSONArray("menus");
                        for (int i = 0; i < jsonMenu.length(); i++) {
                            JSONObject obj = (JSONObject) jsonMenu.get(i);
                            int id = obj.getInt("id");
                            String type = obj.getString("type");
                            String title = obj.getString("title");
                            String lang = obj.getString("lang");

                            ContentValues insertValues = new ContentValues();
                            insertValues.put("id", id);
                            insertValues.put("title", title);
                            insertValues.put("type", type);
                            insertValues.put("lang", lang);
                            try {
                                // An exception from a single insert is logged and the loop moves
                                // on to the next entry.
                                dataBase.insert("menu", null, insertValues);
                            } catch (Exception ex) {
                                Log.e("database error ", ex.getMessage());
                            }
                        }

                        // Each product row keeps menuid, which links it to a menu row inserted
                        // above; the JSON key "description" is stored in the column "desc".
                        JSONArray jsonProd = status.getJSONArray("products");
                        for (int i = 0; i < jsonProd.length(); i++) {
                            JSONObject k = (JSONObject) jsonProd.get(i);
                            int id = k.getInt("id");
                            String name = k.getString("name");
                            String desc = k.getString("description");
                            String img = k.getString("image");
                            String lang = k.getString("lang");
                            int menuid = k.getInt("menuid");

                            ContentValues insertValues = new ContentValues();
                            insertValues.put("id", id);
                            insertValues.put("name", name);
                            insertValues.put("image", img);
                            insertValues.put("desc", desc);
                            insertValues.put("lang", lang);
                            insertValues.put("menuid", menuid);
                            try {
                                dataBase.insert("products", null, insertValues);
                            } catch (Exception ex) {
                                Log.e("database error ", ex.getMessage());
                            }
                        }
                        if (dataBase.isOpen()) {
                            dataBase.close();
                        }
                        // result becomes 1 only after both arrays have been read without a
                        // JSONException.
                        result=1;
                    } else {
                        // A toast must be shown on the UI thread, so the message is posted from
                        // the background thread through runOnUiThread.
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(act, "status error", Toast.LENGTH_LONG).show();
                            }
                        });
                        result=0;
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // progress is a fragment field shared with onPreExecute, so the dialog shown there is
            // dismissed here whatever the result.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            // Only a fully applied response (result 1) rebuilds the pager; exceptions from the
            // rebuild are caught and printed.
            if(integer==1){
                try {
                    setupViewPager(viewPager);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onorder(String tag) {
        // Passes the tab's tag unchanged to the host; with no registered listener it throws
        // IllegalArgumentException instead of dropping the event.
        if(listener!=null) {
            listener.onprodlistener(tag);
        }else{
            throw new IllegalArgumentException("Please help fragment click Listener");
        }
    }
}
