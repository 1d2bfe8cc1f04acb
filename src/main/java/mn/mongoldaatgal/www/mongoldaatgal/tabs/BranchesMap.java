/*
 * Shows every stored branch as a pin on a map with a custom info window. Coordinates come from the
 * local branches table through fetchData. When the network is up, GetLocations downloads the list,
 * replaces the table's rows and calls fetchData again, so markers are redrawn from storage. The
 * map arrives asynchronously, so setmarkers does nothing until onMapReady stores mMap and then
 * draws whatever fetchData loaded. Location permission is requested when the view is created, and
 * the my-location layer is turned on from onMapReady or from the permission listener registered
 * with MainActivity.
 */
package mn.mongoldaatgal.www.mongoldaatgal.tabs;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import mn.mongoldaatgal.www.mongoldaatgal.ConfigUrls;
import mn.mongoldaatgal.www.mongoldaatgal.DbHelper;
import mn.mongoldaatgal.www.mongoldaatgal.Globals;
import mn.mongoldaatgal.www.mongoldaatgal.MainActivity;
import mn.mongoldaatgal.www.mongoldaatgal.R;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.BranchesModel;
import mn.mongoldaatgal.www.mongoldaatgal.service.ServiceHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchesMap extends Fragment implements OnMapReadyCallback,
        MainActivity.PermissionListener,GoogleMap.OnMyLocationButtonClickListener {

    /**
     * Set only in onMapReady and cleared in onStop; the other methods check it for null because
     * the map may not be ready yet.
     */
    private GoogleMap mMap;
    /**
     * Loading dialog opened by GetLocations and dismissed in its onPostExecute.
     */
    private ProgressDialog progress;
    private DbHelper mHelper;
    private SQLiteDatabase dataBase;
    /**
     * Branch rows read from the branches table; setmarkers draws one marker per entry.
     */
    private ArrayList<BranchesModel> branches = new ArrayList<BranchesModel>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = new DbHelper(getActivity());
        // Registers this fragment as a MainActivity.PermissionListener so onpermissionresult can
        // receive permission answers.
        MainActivity.registerListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.branchmap, container, false);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The map is delivered later to onMapReady, so nothing here can draw on it yet.
        mapFragment.getMapAsync(this);

        checkPermissions();

        // Markers are drawn only if the map is already ready. Otherwise they are drawn once the
        // map becomes ready.
        fetchData();

        if (Globals.isNetworkAvailable(getActivity())) {
            new GetLocations((AppCompatActivity) getActivity()).execute();
        }
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Draws the markers fetchData already loaded. It enables the my-location layer only if
        // fine or coarse location is granted.
        mMap = googleMap;
        setmarkers();
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);

        mMap.setOnMyLocationButtonClickListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mMap != null){
            mMap = null;
        }
    }



    @Override
    public void onpermissionresult(String permission) {
        if(mMap!=null){
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }mMap.setMyLocationEnabled(true);

        }
    }

    /**
     * Reloads branches from the table and redraws markers when at least one row exists; an empty
     * table leaves the map's markers as they were. The cursor and database are closed after the
     * try block, even when a SQLiteException was caught.
     */
    public void fetchData(){
        branches.clear();
        dataBase = mHelper.getWritableDatabase();
        String sql = "SELECT * FROM branches";
        Cursor cursor = dataBase.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    // Coordinates are stored and read as strings and only parsed into doubles in
                    // setmarkers.
                    String latitude = cursor.getString(cursor.getColumnIndex("latit"));
                    String longitude = cursor.getString(cursor.getColumnIndex("longit"));
                    branches.add(new BranchesModel(id, title,latitude,longitude));
                } while (cursor.moveToNext());
                setmarkers();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        cursor.close();
        dataBase.close();
    }
    /**
     * Replaces all markers with one per branch and recentres the camera. Without a map it does
     * nothing, which is why onMapReady calls it again.
     */
    public void  setmarkers(){
        if (mMap!=null){
            // Clearing first keeps markers from doubling when this runs from both onMapReady and
            // fetchData.
            mMap.clear();
            for (int i=0; i<branches.size(); i++){
                // Html.fromHtml turns markup in the title into styled text, and String.valueOf
                // below keeps only its characters for the marker title.
                Spanned title = Html.fromHtml(branches.get(i).getTitle());
                // A coordinate string that is not a valid number makes parseDouble throw
                // NumberFormatException out of this method.
                LatLng latLng = new LatLng(Double.parseDouble(branches.get(i).getLatit()),Double.parseDouble(branches.get(i).getLongit()));
                mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(String.valueOf(title))
                        .draggable(true)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.mipmap.pin)));
            }
            // The camera always centres on this fixed point at zoom level 13, wherever the markers
            // are.
            LatLng ulaanbaatar = new LatLng(47.9100366,106.9205203);
            CameraUpdate center =
                    CameraUpdateFactory.newLatLng(ulaanbaatar);
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(13);
            // getInfoWindow returns a complete view, so the map uses it for the whole window and
            // does not consult getInfoContents. The view shows only the marker title.
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    View v = getActivity().getLayoutInflater().inflate(R.layout.info_window, null);
                    TextView txtinfo = (TextView)v.findViewById(R.id.txtinfo);
                    txtinfo.setText(marker.getTitle());
                    return v;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }
            });
            // moveCamera jumps to the centre at once, and animateCamera then eases into the zoom.
            mMap.moveCamera(center);
            mMap.animateCamera(zoom);
        }

    }


    /**
     * On API 23 and above only fine location is checked, and a request is made if it is missing.
     * Below that level, permissions are granted at install, so the layer is enabled directly.
     * Either way, enabling needs mMap, which is null until onMapReady has run.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasCoarsePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasCoarsePermission != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
            } else {
                if(mMap != null) {
                    mMap.setMyLocationEnabled(true);
                }
            }
        } else {
            if(mMap != null) {
                mMap.setMyLocationEnabled(true);
            }
        }
    }
    /**
     * Asks for fine location with request code 3. The rationale flag leads to the same request
     * either way, so no explanation is shown first.
     */
    private void requestLocationPermission() {
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (shouldProvideRationale) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 3);
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    /**
     * Background download of branch coordinates. It returns 1 once the server reports no error and
     * 0 otherwise.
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
            String jsonStr = sh.makeServiceCall(ConfigUrls.branchesurl, 2);
            Log.e("Response General info: ", "> " + jsonStr);
            // A null response returns 0 without parsing, so onPostExecute only dismisses the
            // dialog.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    boolean status = jsonObj.getBoolean("error");
                    Log.d("server requist status", "" + status);
                    if (status) {
                        act.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(act, "status error", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        // once the status is fine, a parse failure below still reports the data as loaded
                        result = 1;
                        dataBase = mHelper.getWritableDatabase();
                        branches.clear();
                        try {
                            // Every stored row is deleted before inserting, so the table holds
                            // only this download's items.
                            dataBase.delete("branches", null, null);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Getting JSON Array of branches
                        JSONArray items = jsonObj.getJSONArray("branches");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject c = (JSONObject) items.get(i);
                            int id = c.getInt("id");
                            String name = c.getString("title");
                            // The JSON keys lat and long map to the columns latit and longit that
                            // fetchData reads.
                            String latit = c.getString("lat");
                            String longit = c.getString("long");

                            branches.add(new BranchesModel(id, name,latit,longit));
                            ContentValues values = new ContentValues();
                            values.put("id", id);
                            values.put("title", name);
                            values.put("latit", latit);
                            values.put("longit", longit);
                            // A failed insert is only logged. That item then stays off the map,
                            // because onPostExecute reloads from the table.
                            try {
                                dataBase.insert("branches", null, values);
                            } catch (Exception e) {
                                Log.e("database error ", e.getMessage());
                            }
                        }
                        if (dataBase.isOpen()) {
                            dataBase.close();
                        }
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
            // Success reloads from the table through fetchData, which also redraws the markers.
            if (result == 1) {
                fetchData();
            }
        }
    }

}
