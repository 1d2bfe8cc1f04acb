/*
 * Fetches a parameter list from a SOAP service in the background and stores it by request type:
 * "address" and "country" rows replace the contents of a local SQLite table, and "product" rows
 * are filtered and appended to FragmentDaatgalOrder.productlist. onPreExecute resets the product
 * list on the UI thread. doInBackground builds the JSON request, parses the reply and returns a
 * status code. onPostExecute merges the products, shows errors as toasts and notifies the
 * registered ParamListener. Status 1 means parsed, 3 means bad JSON, and 0 means either no reply
 * or an unsuccessful one.
 */
package mn.mongoldaatgal.www.mongoldaatgal.ParamsRequest;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import mn.mongoldaatgal.www.mongoldaatgal.DbHelper;
import mn.mongoldaatgal.www.mongoldaatgal.FragmentDaatgalOrder;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.AddressModel;
import mn.mongoldaatgal.www.mongoldaatgal.service.SoapService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

import java.util.ArrayList;
import java.util.List;

public class RParams extends AsyncTask<Integer, Integer, Integer> {
    String type;
    String parentid;
    AppCompatActivity act;
    /**
     * Succeed and Desc are written in doInBackground and read in onPostExecute; Desc stays null
     * unless a reply arrived with Succeed other than "true".
     */
    String Succeed = null;
    String Desc = null;

    private DbHelper mHelper;
    private SQLiteDatabase dataBase;
    private ParamListener listener;
    private ProgressDialog progress;
    /**
     * Products are gathered here off the UI thread and only added to the shared productlist in
     * onPostExecute, which runs on the UI thread.
     */
    private final List<AddressModel> fetchedProducts = new ArrayList<>();
    
    public RParams(String type, String parentid, AppCompatActivity act) {
        this.type = type;
        this.parentid = parentid;
        this.act = act;
        mHelper = new DbHelper(act);

    }
    /**
     * Called only after a successful "product" fetch, with the type string.
     */
    public interface ParamListener {
        void onhariu(String type);
    }
    /**
     * Register before execute; with no listener set, the product result is still merged but no one
     * is told.
     */
    public void registerForListener(ParamListener listener) {
        this.listener = listener;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // For a product fetch the shared list starts over with two placeholder rows, so fetched
        // products always follow them: after a fetch that keeps two products, the list holds
        // label, more, then those two.
        if(type.equals("product")){
            FragmentDaatgalOrder.productlist.clear();
            FragmentDaatgalOrder.productlist.add(new AddressModel("label","label","label","label","label"));
            FragmentDaatgalOrder.productlist.add(new AddressModel("more","more","more","more","more"));

        }
    }
    @Override
    protected Integer doInBackground(Integer... integers) {
        JSONObject sendjsonformat = new JSONObject();
        try {
            sendjsonformat.put("type", type);
            sendjsonformat.put("parentid", parentid);

            Log.e("sendjsonformat", sendjsonformat.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SoapService service = new SoapService();
        // Runs on the background thread; a null reply makes the task return status 0.
        SoapObject response = service.soapRequest("getparam","1", sendjsonformat.toString());
        if (response != null) {
            int returnStatus = 0;
            Succeed = response.getProperty("Succeed").toString();
            // Only the exact string "true" counts as success; anything else keeps status 0 and
            // records Desc.
            if (Succeed.equals("true")) {
                String Data = response.getProperty("Data").toString();
                Log.e("jsondataaparams", Data.toString());

                try {
                    JSONArray Arr = new JSONArray(Data.toString());
                    // The fetched list replaces the stored one.
                    if (!type.equals("product")) {
                        // Runs before any row is read, so a later JSONException leaves the table
                        // holding only the rows inserted before it. Any non-product type other
                        // than "address" clears the "country" table.
                        mHelper.getWritableDatabase().delete(type.equals("address") ? "addresses" : "country", null, null);
                    }
                    for (int i = 0; i < Arr.length(); i++) {
                        JSONObject object = (JSONObject) Arr.get(i);
                        // getString throws JSONException when a field is missing, which ends the
                        // loop with status 3.
                        String key = object.getString("key").toString();
                        String name = object.getString("value").toString();
                        String zipcode = object.getString("extra").toString();
                        String level = object.getString("extra2").toString();
                        if (type.equals("address")) {
                            insertAddresses(key, name, zipcode, level, "address");
                        }
                        if (type.equals("country")) {
                            insertAddresses(key, name, zipcode, level, "country");
                        }

                        if (type.equals("product")) {
                            // Only rows whose key is one of these six codes are kept; every other
                            // product row is skipped.
                            if (key.equals("30301") || key.equals("10101") || key.equals("20101")
                                    || key.equals("20114") || key.equals("20301") || key.equals("30333") ){
                                // The first constructor argument is the fixed string "1", and the
                                // row key goes last.
                                fetchedProducts.add(new AddressModel("1",name,zipcode,level,key));

                            }
                            }

                    }
                    return 1;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return 3;
                }


            } else {
                Desc = response.getProperty("Desc").toString();
            }
            return returnStatus;
        }else return 0;
    }
    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // Runs for every type, but fetchedProducts is filled only for "product", so other types
        // add nothing.
        FragmentDaatgalOrder.productlist.addAll(fetchedProducts);
        if (progress != null && progress.isShowing())
            progress.dismiss();
        // Only a product fetch calls back; address and country results are stored without notice.
        if (integer==1){
            if (type.equals("product")) {
                if (listener != null) {
                    listener.onhariu(type);
                }
            }
        }else if(integer==3){
            Toast.makeText(act,"json exception",Toast.LENGTH_LONG).show();


        }else if(Desc==null) {
            Toast.makeText(act, "Хүсэлтийн хариу ирсэнгүй.", Toast.LENGTH_LONG).show();
            }

    }

    /**
     * Opens and closes the writable database for each row, so each insert stands on its own. Any
     * flag other than "address" or "country" writes nothing. No duplicate check is made here: a
     * fetch clears the table first.
     */
    public void insertAddresses(String key, String name, String zipcode, String level, String flag) {
        // The database is reopened for every row and closed at the end even when the insert
        // throws, because the catch swallows the exception first.
        dataBase = mHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            values.put("name", name);
            values.put("zipcode", zipcode);
            values.put("level", level);
            values.put("key", key);
            if (flag.equals("address")) {
                dataBase.insert("addresses", null, values);
            }
            if (flag.equals("country")) {
                dataBase.insert("country", null, values);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        dataBase.close();
    }
}
