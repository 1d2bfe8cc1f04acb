/*
 * Activity screen where a logged-in user photographs an occurrence, uploads the photos with a
 * description and a chosen product to a SOAP service, or sends the current GPS position. Photos
 * are taken through CameraActivity, and each returned file is recorded in the local "image" table
 * with the latest coordinates. displayData rebuilds the on-screen list as five fixed slots, keyed
 * by name suffixes, followed by any other photos. A GoogleApiClient held in a static field is
 * connected while the screen is resumed and feeds onLocationChanged. Sending runs UploadRequest,
 * which chains SendDesc only when every photo was accepted.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.adapters.AddressModel;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.ProductSpinnerAdap;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.TakeList;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.TakeRecyclerAdapter;
import mn.mongoldaatgal.www.mongoldaatgal.camera.CameraActivity;
import mn.mongoldaatgal.www.mongoldaatgal.service.SoapService;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;

/**
 * Registered in onCreate with MainActivity as the take and permission listener, so ontaked and
 * onpermissionresult can also be called from there; the Google API callbacks and LocationListener
 * drive the GPS fix.
 */
public class FragmentDTohioldol extends AppCompatActivity implements MainActivity.TakeListener, MainActivity.PermissionListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	RecyclerView recyclerView;
	TakeRecyclerAdapter sampleRecyclerAdapter;

	//Spinner
	AppCompatSpinner sp;
	private ProductSpinnerAdap adapter;

	
	private SQLiteDatabase dataBase;
	/**
	 * Replaced by displayData after every change. The first five entries are slot photos or
	 * placeholders; a placeholder has an empty id and a bare suffix as its name.
	 */
	List<TakeList> tlist = new ArrayList<>();
	private DbHelper mHelper;
	private LinearLayout pbstatus;
	/**
	 * btnsend is disabled while an upload runs and re-enabled in UploadRequest.onPostExecute;
	 * btnpossent is re-enabled by the two request tasks.
	 */
	public static AppCompatButton btnsend, btnpossent;
	public static AppCompatImageButton btntake;
	/**
	 * Shared by SendDesc and SentPosition: each one stores its dialog here in onPreExecute and
	 * dismisses it in onPostExecute.
	 */
	private ProgressDialog progress;

	//progressbar
	private ProgressBar pbupload;
	private TextView txtprogress;

	//location
	double longitudeGPS = -1;
	/**
	 * -1 for both means no fix has arrived yet; the position button checks for it before sending
	 * anything.
	 */
	double latitudeGPS = -1;

	/**
	 * Request code that onActivityResult matches when CameraActivity returns.
	 */
	private static final int REQUEST_TAKE_PHOTO = 1313;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daatgaliin_tohioldol);

		//toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(Color.parseColor("#0959a7"));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Тохиолдол бүртгүүлэх");
		
		mHelper = new DbHelper(getApplicationContext());
		// After these registrations, MainActivity can deliver photo and permission results to this
		// screen.
		MainActivity.registerForListener(this);
		MainActivity.registerListener(this);

		// The client is built first because checkPermissions may reach showSettingDialog, which
		// passes mGoogleApiClient to the settings check.
		initGoogleAPIClient();
		checkPermissions();
		

		// Uses the static product list held by FragmentDaatgalOrder, so that list must already be
		// filled when this screen opens.
		adapter = new ProductSpinnerAdap(this, R.layout.spinner_rows, FragmentDaatgalOrder.productlist,2);

		sp = (AppCompatSpinner) findViewById(R.id.spproducts);
		sp.setAdapter(adapter);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Get select item
				AddressModel selItem = (AddressModel) sp.getSelectedItem();
				// Selecting the "more" entry currently triggers no action.
				if (selItem.getZipcode().equals("more")) {

				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		

		recyclerView = (RecyclerView) findViewById(R.id.imgsRecycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		pbstatus = (LinearLayout) findViewById(R.id.pbstatus);
		txtprogress = (TextView) findViewById(R.id.txtprogress);
		pbupload = (ProgressBar) findViewById(R.id.pbupload);
		pbstatus.setVisibility(View.GONE);

		btntake = (AppCompatImageButton) findViewById(R.id.btntake);
		btnsend = (AppCompatButton) findViewById(R.id.btnsend);
		btnpossent = (AppCompatButton) findViewById(R.id.btnpossent);

		btntake.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				// An empty suffix gives a plain IMG_<timestamp>.jpg name, and displayData lists
				// such a photo after the five slots.
				takestring = "";
				takePhoto(takestring);
			}
		});
	
		btnsend.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				// Checks run in this order: network, login, at least one file under Globals.path,
				// then a real product choice. Only after all of them does the description dialog
				// open.
				if(Globals.isNetworkAvailable(FragmentDTohioldol.this)){
					if (MainActivity.session.isLoggedIn()){
						File f = new File(Globals.path);
		        		File files[] = f.listFiles();
		        		if(files != null){
		        			if(files.length > 0){
		        				// Get select item
		        				AddressModel selItem = (AddressModel) sp.getSelectedItem();

		        				// The entry whose zipcode is "label" is the prompt row, not a
		        				// product.
		        				if (selItem.getZipcode().equals("label")) {
		        					Toast.makeText(FragmentDTohioldol.this, "Бүтээгдэхүүнээ сонгоно уу.", Toast.LENGTH_LONG).show();
		        					return;
		        				}
				        		// The selected product's key is passed as the product number that
				        		// SendDesc later submits.
				        		inputDescDialog(tlist, selItem.getKey());
				        	}else{
				        		Toast.makeText(FragmentDTohioldol.this, "Зургаа авна уу.", Toast.LENGTH_LONG).show();
				        	}
		        		}else{
		        			Toast.makeText(FragmentDTohioldol.this, "Зургаа авна уу.", Toast.LENGTH_LONG).show();
		        		}

		        	}else{
		        		Toast.makeText(FragmentDTohioldol.this, "Та эхлээд нэвтрэх хэрэгтэй.", Toast.LENGTH_LONG).show();
		        	}
				}else{
					Globals.showDialog(FragmentDTohioldol.this);
				}
			}
		});

		btnpossent.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				// Without a fix, the button restarts the permission and settings flow so that
				// updates can begin.
				if(longitudeGPS != -1 && latitudeGPS != -1 ){
					if(Globals.isNetworkAvailable(FragmentDTohioldol.this)) {
						if (MainActivity.session.isLoggedIn()) {
							// The logged-in user's stored phone is sent with the coordinates, both
							// as strings.
							HashMap<String, String> user = MainActivity.session.getUserDetails();
							String phon = user.get("phone");
							String ldd = String.valueOf(longitudeGPS);
							String ltt = String.valueOf(latitudeGPS);
							new SentPosition(FragmentDTohioldol.this, phon, ldd, ltt).execute();
						}else{
							// A user who is not logged in is asked to type a phone number, and the
							// position is sent with that instead.
							PleasePhone();
						}
					}else{
						Globals.showDialog(FragmentDTohioldol.this);
					}
				}else{
					checkPermissions();
				}

			}
		});


		try{

			// Any failure while loading or binding is caught here, leaving the recycler without an
			// adapter.
			tlist = displayData();

			sampleRecyclerAdapter = new TakeRecyclerAdapter(tlist, FragmentDTohioldol.this);
			recyclerView.setAdapter(sampleRecyclerAdapter);
            recyclerView.addOnItemTouchListener(new TakeRecyclerAdapter.RecyclerTouchListener(FragmentDTohioldol.this, recyclerView, new TakeRecyclerAdapter.ClickListener() {
                @Override
                public void onClick(View view, final int position) {
                    // A photo entry opens DetailActivity; a placeholder, whose id is empty, starts
                    // a camera capture for that slot.
                    if(!tlist.get(position).getId().equals("")){
						int remrove = 0;
						// Placeholders are removed before the list goes to DetailActivity, and the
						// position is shifted back by the number removed ahead of it, e.g. tapping
						// index 3 with placeholders at 0 and 1 opens image 1. Removing from the
						// end keeps each i at its original index, the one position counts in.
						for(int i = tlist.size() - 1; i >= 0; i--){
							if(tlist.get(i).getId().equals("")){
								tlist.remove(i);
								if(i < position){
									remrove = remrove + 1;
								}
							}
						}
						// tlist itself loses its placeholders here; onResume rebuilds it from the
						// database when this screen comes back.
						Bundle b = new Bundle();
						b.putSerializable("images", (Serializable) tlist);
						b.putInt("position", position - remrove);
						Intent i = new Intent(FragmentDTohioldol.this, DetailActivity.class);
						i.putExtras(b);
						startActivity(i);
					}else{
						// The placeholder's name is its suffix, for example "_N". It becomes part
						// of the file name, so displayData later puts the photo into slot 1.
						takePhoto(tlist.get(position).getName());
					}
                }
                @Override
                public void onLongClick(View view, int position) {

                }
            }));

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The provider-change receiver is live only between onResume and onPause.
		registerReceiver(gpsLocationReceiver, new IntentFilter(
				BROADCAST_ACTION));
		// If the client is not yet connected, onConnected requests the updates once the connection
		// completes.
		if (mGoogleApiClient.isConnected()) {
			requestlocationupdated();
		} else {
			mGoogleApiClient.connect();
		}

		// Reloading picks up rows changed while the screen was away, for example after
		// DetailActivity.
		tlist = displayData();
		sampleRecyclerAdapter.updateData(tlist);
	}
	
	private void takePhoto(String p) {
		// The suffix is kept in takestring so that the capture can resume with it after a
		// permission prompt.
		takestring = p;
		if(ContextCompat.checkSelfPermission(FragmentDTohioldol.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(FragmentDTohioldol.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
			try{
				takePicture(takestring);
			}catch(SecurityException e){
				e.printStackTrace();
			}
		}else{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Request code 0 returns through onRequestPermissionsResult to
				// onpermissionresult("camerapermission"), which calls takePicture with the saved
				// takestring.
				ActivityCompat.requestPermissions(FragmentDTohioldol.this,new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
			}else{
				// Below Android M, permissions are granted at install time, so the camera opens
				// directly.
				takePicture(takestring);
			}
		}
	}

	/**
	 * Dialog for users who are not logged in. An empty phone field shows an error and keeps the
	 * dialog open; otherwise the current coordinates are sent with the typed number.
	 */
	public void PleasePhone(){
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.pleasephone);
		dialog.setCancelable(true);
		final Button resendBtn = (Button) dialog.findViewById(R.id.btnresend);
		Button closeBtn = (Button) dialog.findViewById(R.id.btnclose);
		final EditText txtfull = (EditText) dialog.findViewById(R.id.txtphone);

		TextView msgtitle = (TextView) dialog.findViewById(R.id.msgtitle);
		msgtitle.setText("Утасны дугаараа оруулна уу.");

		resendBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String phone2 = txtfull.getText().toString();
				if(phone2.isEmpty()){
					txtfull.setError("Утасны дугаараа оруулна уу.");
				}else{
					String ldd = String.valueOf(longitudeGPS);
					String ltt = String.valueOf(latitudeGPS);
					new SentPosition(FragmentDTohioldol.this, phone2, ldd, ltt).execute();
					dialog.dismiss();
				}
			}
		});

		closeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	public void takePicture(String tstring) {
		// Globals.file is set before launch so that onActivityResult can check that the capture
		// was saved. It is null when the directory could not be created.
		Globals.file = createImageFileWith(tstring);
		Bundle b = new Bundle();
		b.putString("tstring", tstring);

		Intent i = new Intent(this, CameraActivity.class);
		i.putExtras(b);
		startActivityForResult(i, REQUEST_TAKE_PHOTO);

	}

	/**
	 * Builds a file path under MD_Camera on external storage and creates the directory if needed.
	 * It returns null only when mkdirs fails.
	 */
	private static File createImageFileWith(String p) {
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory(),"MD_Camera");
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				return null;
			}
		}
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// For example, suffix "_R" gives IMG_<yyyyMMdd_HHmmss>_R.jpg. Two captures in the same
		// second with the same suffix get the same name.
		String fname = "IMG_"+ timeStamp+p+".jpg";
		return new File(mediaStorageDir.getPath() + File.separator + fname);
	}

	@Override
	public void ontaked(String file_name) {
		Log.e("zuragawsan", file_name);
		insertImagedata(file_name, Globals.getDateTime());
		Globals.file = null;
		tlist = displayData();
		sampleRecyclerAdapter.updateData(tlist);

	}
	/**
	 * Returns 1 when the row is inserted and 0 otherwise. The database is opened and closed on
	 * each call.
	 */
	public long insertImagedata(String name,String datetime) {

		long flag = 0;
		dataBase = mHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		try {
			File f = new File(Environment.getExternalStorageDirectory() + File.separator +
					"MD_Camera/"+name);
			// The File is built only to take its last path segment, so the stored name never
			// includes directories.
			String namef = f.getName();

			values.put("name", namef);
			// The stored checksum is a fixed value; UploadRequest computes an MD5 from the file
			// bytes at send time.
			values.put("checksum", "sdf");
			// Stored as "latitude;longitude", which gives -1.0;-1.0 when no fix has arrived yet.
			values.put("location", latitudeGPS+";"+longitudeGPS);
			values.put("datetime", datetime);

			long rowCount = dataBase.insert("image", null, values);

			if(rowCount != -1){
				flag = 1;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		dataBase.close();
		return flag;
	}
	/**
	 * Walks the directory tree recursively and collects files whose names end in ".jpg".
	 */
	private List<File> getListFiles(File parentDir) {
		ArrayList<File> inFiles = new ArrayList<File>();
		File[] files = parentDir.listFiles();

		for (File file : files) {

			if (file.isDirectory()) {
				inFiles.addAll(getListFiles(file));
			} else {
				if (file.getName().endsWith(".jpg")) {
					inFiles.add(file);
				}
			}
		}
		return inFiles;
	}

	@Override
	public void onpermissionresult(String st) {
		// The two string codes are checked independently; any other value does nothing.
		if(st.equals("showsettings")){
			showSettingDialog();
		}
		if(st.equals("camerapermission")){
			takePicture(takestring);
		}
	}
	/**
	 * Called on the UI thread from UploadRequest after the server accepts a photo and its file has
	 * been deleted.
	 */
	private void deleterow(String id){
		dataBase = mHelper.getWritableDatabase();

		int deletedrow = dataBase.delete("image", "id = ?", new String[]{id});
		if(deletedrow!=-1){
			Log.e("row deleted", id);
		}else{
			Log.e("row deleted no", id);
		}

		dataBase.close();
	}

	/**
	 * Suffix of the photo being taken, kept across the camera permission round trip.
	 */
	String takestring = "";
	private void checkPermissions() {
		// On Android M and above without fine location, permission is requested first, and a grant
		// leads on to showSettingDialog. Otherwise the settings check runs at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if (ContextCompat.checkSelfPermission(FragmentDTohioldol.this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

				requestLocationPermission();

			} else {
				showSettingDialog();
			}

		} else {
			showSettingDialog();
		}
	}

	public static final int ACCESS_FINE_LOCATION_INTENT_ID = 3;
	/**
	 * Both branches send the same request; the answer arrives in onRequestPermissionsResult under
	 * code 3.
	 */
	private void requestLocationPermission() {

		if (ActivityCompat.shouldShowRequestPermissionRationale(FragmentDTohioldol.this,
				Manifest.permission.ACCESS_FINE_LOCATION)) {
			ActivityCompat.requestPermissions(FragmentDTohioldol.this, new String[] {
							Manifest.permission.ACCESS_FINE_LOCATION },
					ACCESS_FINE_LOCATION_INTENT_ID);

		} else {

			ActivityCompat.requestPermissions(FragmentDTohioldol.this,
					new String[] {
							Manifest.permission.ACCESS_FINE_LOCATION },
					ACCESS_FINE_LOCATION_INTENT_ID);
		}
	}

	private void showSettingDialog() {
		Log.e("sdffffff","sdf");
		// init Locationrequest
		locationRequest = LocationRequest.create();
		// Asks for high accuracy with updates every 30 s and at most every 5 s. The request is
		// kept in locationRequest, which requestlocationupdated uses.
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(30 * 1000);
		locationRequest.setFastestInterval(5 * 1000);
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(locationRequest);

		// setAlwaysShow makes the settings dialog appear without a "never" option whenever a
		// change is needed.
		builder.setAlwaysShow(true);

		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
				.checkLocationSettings(mGoogleApiClient, builder.build());
		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
			@Override
			public void onResult(LocationSettingsResult result) {
				final Status status = result.getStatus();
				final LocationSettingsStates state = result
						.getLocationSettingsStates();
				switch (status.getStatusCode()) {
					case LocationSettingsStatusCodes.SUCCESS:
						updateGPSStatus("GPS is Enabled in your device");
						// On SUCCESS the client is rebuilt, and its onConnected then starts
						// location updates with the request built here.
						initGoogleAPIClient();
						break;
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						try {
							// The system dialog's answer comes back to onActivityResult as
							// REQUEST_CHECK_SETTINGS. Status codes other than these two are
							// ignored.
							status.startResolutionForResult(
									FragmentDTohioldol.this, REQUEST_CHECK_SETTINGS);

						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
						}

						break;

				}

			}
		});
	}
	// stores the latest GPS coordinates
	@Override
	public void onLocationChanged(Location location) {

		longitudeGPS = location.getLongitude();
		latitudeGPS = location.getLatitude();
		Log.e("locationchanged", longitudeGPS+" "+latitudeGPS);
	}
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}
	@Override
	public void onConnectionSuspended(int arg0) {
	}
	public LocationRequest locationRequest;
	public static final int REQUEST_CHECK_SETTINGS = 0x1;
	public static GoogleApiClient mGoogleApiClient;
	/**
	 * Fires after every connect, including each rebuild in initGoogleAPIClient, so updates restart
	 * after every reconnection.
	 */
	@Override
	public void onConnected(Bundle arg0) {
		requestlocationupdated();
	}
	@Override
	public void onPause() {
		super.onPause();
		if(mGoogleApiClient != null){
			if(mGoogleApiClient.isConnected()){
				// Updates are removed while the client is still connected, since removal needs a
				// connected client.
				LocationServices.FusedLocationApi.removeLocationUpdates(
						mGoogleApiClient, this);
				mGoogleApiClient.disconnect();
				Log.e("sdfsdf",mGoogleApiClient.isConnected()+"");
			}else{
				Log.e("sdfsdf","disconnected");
			}
		}
		// unregisterReceiver throws when the receiver is not registered, so that case is caught.
		try{
			unregisterReceiver(gpsLocationReceiver);
		}catch(Exception e){
			e.getMessage();
		}
	}
	// Define the callback for what to do when data is received
	private BroadcastReceiver gpsLocationReceiver = new BroadcastReceiver() {
		// On each provider change, GPS being on rebuilds the client so updates resume. GPS being
		// off only shows the status, and the posted runnable just logs.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.matches(BROADCAST_ACTION)) {
				LocationManager locationManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);
				// check if GPS is enabled and report the status
				if (locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					Log.e("About GPS", "GPS is Enabled in your device");
					updateGPSStatus("GPS is Enabled in your device");
					initGoogleAPIClient();
				} else {
					new Handler().postDelayed(sendUpdatesToUI, 10);
					updateGPSStatus("GPS is Disabled in your device");
					Log.e("About GPS", "GPS is Disabled in your device");
				}
			}
		}
	};
	public void updateGPSStatus(String status) {
		Toast.makeText(this, status, Toast.LENGTH_LONG).show();
	}
	private Runnable sendUpdatesToUI = new Runnable() {
		public void run() {
			Log.e("sdffffff","runn");
		}
	};
	/**
	 * Platform broadcast sent when location providers are switched on or off. matches() treats it
	 * as a regex, which still matches the literal action.
	 */
	public static final String BROADCAST_ACTION = "android.location.PROVIDERS_CHANGED";

	/**
	 * Rows come newest first (id desc). A name with a slot suffix replaces its slot placeholder,
	 * and any other name is appended in that order.
	 */
	public List<TakeList> displayData() {
		List<TakeList> lst = new ArrayList<TakeList>();
		dataBase = mHelper.getWritableDatabase();
		Cursor cursor = dataBase.rawQuery(
				"SELECT * FROM image order by id desc",
				null);
		try{
			String id,name,datetime,location,checksum;
			for(int i=0; i<5; i++){
				if(i == 0){
					// Slots are always in this order: 0 _S, 1 _N, 2 _R, 3 _L, 4 _B. Each
					// placeholder's name is the bare suffix, and takePhoto later passes it back.
					lst.add(new TakeList("", "_S", "", "", ""));
				}
				if(i == 1){
					lst.add(new TakeList("", "_N", "", "", ""));
				}

				if(i == 2){
					lst.add(new TakeList("", "_R", "", "", ""));
				}

				if(i == 3){
					lst.add(new TakeList("", "_L", "", "", ""));
				}

				if(i == 4){
					lst.add(new TakeList("", "_B", "", "", ""));
				}
			}
			if(cursor.moveToFirst()){
				do {
					id = cursor.getString(cursor.getColumnIndex("id"));
					name = cursor.getString(cursor.getColumnIndex("name"));
					checksum = cursor.getString(cursor.getColumnIndex("checksum"));
					datetime = cursor.getString(cursor.getColumnIndex("datetime"));
					location = cursor.getString(cursor.getColumnIndex("location"));
					TakeList zur;
					// Because rows arrive newest first and each match overwrites its slot, the
					// older row wins when two share a suffix. Example: id 7 "IMG_x_N.jpg" and id 5
					// "IMG_y.jpg" give [_S, id 7, _R, _L, _B, id 5].
					if(name.contains("_S") || name.contains("_N") || name.contains("_R") || name.contains("_L") || name.contains("_B")){

						if(name.contains("_S")){
							zur = new TakeList(id, name, checksum, datetime, location);
							lst.set(0, zur);
						}
						if(name.contains("_N")){
							zur = new TakeList(id, name, checksum, datetime, location);
							lst.set(1, zur);
						}
						if(name.contains("_R")){
							zur = new TakeList(id, name, checksum, datetime, location);
							lst.set(2, zur);
						}
						if(name.contains("_L")){
							zur = new TakeList(id, name, checksum, datetime, location);
							lst.set(3, zur);
						}
						if(name.contains("_B")){
							zur = new TakeList(id, name, checksum, datetime, location);
							lst.set(4, zur);
						}

					}else {
						zur = new TakeList(id, name, checksum, datetime, location);
						lst.add(zur);
					}
				}while(cursor.moveToNext());
				}

		}catch(SQLiteException e){
			e.printStackTrace();
		}
		// The cursor and database are closed after the loop, including when an SQLiteException was
		// caught.
		cursor.close();
		dataBase.close();

		return lst;
	}
	
	private void requestlocationupdated() {
		// Returns without requesting updates when neither fine nor coarse location is granted.
		if (ActivityCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		try {
			// Any exception from the request, for example a client that is not connected, is
			// printed and ignored.
			if (locationRequest != null || mGoogleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.requestLocationUpdates(
						mGoogleApiClient, locationRequest, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Replaces the static client: it stops updates on the old one, disconnects it, and then builds
	 * and connects a new one with this activity as every callback.
	 */
	private void initGoogleAPIClient() {
		try{
			if (mGoogleApiClient != null) {
				if (mGoogleApiClient.isConnected()) {
					LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
				}
				mGoogleApiClient.disconnect();
			}
			// Without Google API Client Auto Location Dialog will not work
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
			mGoogleApiClient.connect();
		}catch(Exception e){
			Log.e("errror",e.getMessage());
		}
	}


	/**
	 * The tlist argument is the list passed to UploadRequest, and pnumber is the selected
	 * product's key.
	 */
	public void inputDescDialog(final List<TakeList> tlist, final String pnumber){
		AlertDialog.Builder builder = new AlertDialog.Builder(FragmentDTohioldol.this);
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.description, null);
		builder.setView(dialogLayout);
		final EditText edt = (EditText)dialogLayout.findViewById(R.id.edit1);

		builder.setPositiveButton("Илгээх", new DialogInterface.OnClickListener() {
			// Send disables btnsend so that a second upload cannot start, shows the progress row,
			// and passes the trimmed description and product key along.
			public void onClick(DialogInterface dialog, int which) {
				//Pressed send button
				btnsend.setEnabled(false);
				pbstatus.setVisibility(View.VISIBLE);
				List<TakeList> list = tlist;
				new UploadRequest(list, FragmentDTohioldol.this, edt.getText().toString().trim(), pnumber).execute();
			}
		});

		builder.setNegativeButton("Хаах", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Uploads each .jpg entry in turn, updating the progress row as it goes, and starts SendDesc
	 * only when all of them succeed.
	 */
	class UploadRequest extends AsyncTask<Integer, Integer, Integer> {
		List<TakeList> files;
		/**
		 * flength counts the photos (names ending in ".jpg"), the entries that get uploaded, so
		 * result becomes 1 only when every photo is accepted.
		 */
		int flength = 0;
		/**
		 * Activity used to post UI work from the background thread and for toasts.
		 */
		AppCompatActivity act;
		String pnumber, desc;
		int count = 0;

		UploadRequest(List<TakeList> files, AppCompatActivity act, String desc, String pnumber) {
			// The copy keeps the iteration stable when tlist is replaced on the UI thread during
			// the upload.
			this.files = new ArrayList<>(files);
			for (TakeList zur : files) if (zur.getName().endsWith(".jpg")) flength++;
			this.act = act;
			this.pnumber = pnumber;
			this.desc = desc;
			Log.e("Starting", "sdfds"+Globals.getDateTime());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The bar runs from 0 to the photo count; for example, 3 photos start at 0/3.
			pbupload.setMax(flength);
			pbupload.setProgress(0);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String relPath;
			int result = 0;
			SoapService soapService = new SoapService();
	          SoapObject response;
			for(TakeList zur: files){
				if(zur.getName().endsWith(".jpg")) {
					// Each photo is read from MD_Camera by its stored name, so a renamed or
					// missing file fails here and the JSON carries no file data.
					relPath =  Environment.getExternalStorageDirectory()+ File.separator + "MD_Camera/";
					File f = new File(relPath + zur.getName());
					FileInputStream fis = null;
					String encodedfile = null;
					byte[] bytes = null;
					try {
						fis = new FileInputStream(f);
						bytes = new byte[(int) f.length()];
						// read file into bytes[]
						fis.read(bytes);
						// The whole file is read into memory at once and Base64-encoded into the
						// "file" field.
						fis.close();
						encodedfile = Base64.encode(bytes);

					} catch (Exception ex) {
						ex.printStackTrace();
					}
					JSONObject json = new JSONObject();
					try {
						json.put("file", encodedfile);
						json.put("name",zur.getName());
						json.put("location",zur.getLocation());
						// The checksum sent is an MD5 of the bytes just read, not the value stored
						// in the row.
						json.put("checksum",Globals.md5(bytes));
						json.put("datetaken",zur.getDate());
						Log.e("send attachs","file name:"+f.getName()+ " location:"+zur.getLocation()+" checksum:"+zur.getChecksum());
					} catch (JSONException e) {
						e.printStackTrace();
					}catch (Exception ex){

					}

					// Each photo goes in its own OCCURRENCE_IMG_UPLOAD call, and the result is
					// read from the response's "Succeed" property.
					response = soapService.soapRequest("OCCURRENCE_IMG_UPLOAD", "1", json.toString());

					if (response != null) {
						String desc = response.getProperty("Succeed").toString();
						Log.e("Response General info: ", "> " + desc);
						if (desc.equals("true")) {
							// An accepted photo's file is deleted and its row removed, so a later
							// send retries only the photos that failed.
							if (f.exists()) {
								f.delete();
								final String rowId = zur.getId();
								act.runOnUiThread(new Runnable() {
									public void run() {
										deleterow(rowId);
										sampleRecyclerAdapter.notifyDataSetChanged();
									}

				                  });
							}
							// Example: if 2 of 3 photos are accepted, count ends at 2, result
							// stays 0 and no description is sent.
							count = count + 1;
							act.runOnUiThread(new Runnable() {
			     	 				public void run()
								{
									pbupload.setProgress(count);
									txtprogress.setText("("+count+"/"+flength+")");
								}
							  });
							Log.e("sssssssssss",count+" "+flength);
							// result goes to 1 only when every photo in the list has been
							// accepted; only then does onPostExecute send the description.
							if (count ==  flength) {
								result = 1;
							}

						}else{
							// On rejection the server's "Desc" text is shown as a toast, and the
							// loop continues with the next photo.
							desc = response.getProperty("Desc").toString();
							Log.e("uploooooooooooood"," "+zur.getName()+ " "+desc);
							final String finalDesc = desc;
							act.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(act, finalDesc, Toast.LENGTH_LONG).show();
								}
							});
						}
					}else{
						Log.e("uplod___null", "false"+zur.getName());
						act.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(act, "response null", Toast.LENGTH_LONG).show();
							}
						});
					}

				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// setProgress clamps to the max, so this fills the bar before the row is hidden.
			pbupload.setProgress(100);
			btnsend.setEnabled(true);
			pbstatus.setVisibility(View.GONE);
			if (result==1) {
				Log.e("upload res", "%%%%%%%%%%%%%%%%%%%%%%"+result);
				// The description is sent only after every photo was accepted.
				new SendDesc(desc, pnumber, act).execute();
			}else{
				Log.e("upload res", "ssssssssssss"+result);
			}
			// The list is reloaded in every case so that deleted photos turn back into
			// placeholders.
			tlist = displayData();
			sampleRecyclerAdapter.updateData(tlist);

		}
	}


	/**
	 * Sends the product key and description to "Occurrence_Product" and shows the server's "Desc"
	 * text. "Server error" appears only when no response came back.
	 */
	class SendDesc extends AsyncTask<Integer, Integer, Integer> {
		String desc, pnumber, Desc, Code;
		AppCompatActivity act;
		SendDesc(String desc, String pnumber, AppCompatActivity act) {
			this.desc = desc;
			this.pnumber = pnumber;
			this.act = act;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = ProgressDialog.show(act, "", act.getResources().getString(R.string.loading));
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			//desc, pnumber
			int result = 0;
			JSONObject jsons = new JSONObject();
			try {
				jsons.put("product_no", pnumber);
				jsons.put("cif_description", desc);
				Log.e("sendjsonformat", jsons.toString());

			} catch (JSONException e) {
				e.printStackTrace();
			}
			SoapService soapService = new SoapService();
			SoapObject response = soapService.soapRequest("Occurrence_Product","1", jsons.toString());
			if(response != null){
				try{
					Log.e("Response General infooooo: ", "> "+response.toString());
				}catch(Exception e){
					e.printStackTrace();
				}
				if(response.getProperty("Succeed").toString().equals("true")){
					result = 1;
					// Desc is set from the response whether or not it succeeded, so it stays null
					// only when the response itself is null.
					Desc = response.getProperty("Desc").toString();
				}else{
					Desc = response.getProperty("Desc").toString();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(progress != null){
				progress.dismiss();
			}
			btnpossent.setEnabled(true);

			if (result == 1) {
				if(Desc != null){
					Globals.showMessage(FragmentDTohioldol.this, Desc);
				}
			}else{
				if(Desc!=null){
					Globals.showMessage(act, Desc);
				}else{
					Toast.makeText(act, "Server error", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// using in sent pos

	class SentPosition extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Sends phone, longitude and latitude to "occurrenceposition" and reports the server's
		 * "Desc" text the same way SendDesc does. The constructor takes the activity first, then
		 * phone, longitude and latitude.
		 */
		String phone, longit, latit, Desc;
		AppCompatActivity act;
		SentPosition(AppCompatActivity act, String phone, String longit, String latit) {
			this.act = act;
			this.phone = phone;
			this.longit = longit;
			this.latit = latit;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Overwrites the shared progress field, which onPostExecute dismisses.
			progress = ProgressDialog.show(act, "", act.getResources().getString(R.string.loading));
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int result = 0;
			JSONObject jsons = new JSONObject();
			try {
				jsons.put("phone", phone);
				jsons.put("longitude", longit);
				jsons.put("latitude", latit);
				Log.e("sendjsonformat", jsons.toString());

			} catch (JSONException e) {
				e.printStackTrace();
			}
			SoapService soapService = new SoapService();
			SoapObject response = soapService.soapRequest("occurrenceposition","1", jsons.toString());
			if(response != null){
				try{
					Log.e("Response General info: ", "> "+response.toString());
				}catch(Exception e){
					e.printStackTrace();
				}
				if(response.getProperty("Succeed").toString().equals("true")){
					result = 1;
					Desc = response.getProperty("Desc").toString();
				}else{
					Desc = response.getProperty("Desc").toString();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(progress != null){
				progress.dismiss();
			}
			btnpossent.setEnabled(true);

			if (result == 1) {
				if(Desc != null){
					Globals.showMessage(FragmentDTohioldol.this, Desc);
				}
			}else{
				if(Desc!=null){
					Globals.showMessage(act, Desc);
				}else{
					Toast.makeText(act, "Server error", Toast.LENGTH_LONG).show();
				}
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CHECK_SETTINGS:
				if (resultCode == Activity.RESULT_OK) {
					Log.e("Settings", "Result OK");
					updateGPSStatus("GPS Идэвхжлээ");
					break;
				} else if (resultCode == Activity.RESULT_CANCELED) {
					Log.e("Settings", "Result Cancel");
					break;
				}
			case REQUEST_TAKE_PHOTO:
				if (resultCode == Activity.RESULT_OK) {
					// A photo is recorded only when Globals.file was set and the file actually
					// exists; otherwise a save-error toast is shown.
					if(Globals.file != null){
						if(Globals.file.exists()){
							ontaked(Globals.file.getName());
						}else{
							Toast.makeText(getApplicationContext(), "Зураг хадгалхад алдаа гарсан байна.", Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults ) {
		switch (requestCode) {
			case 0:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					onpermissionresult("camerapermission");
				}else {
					Toast.makeText(getApplicationContext(), "Permission denied camera", Toast.LENGTH_LONG).show();
				}
				break;
			case ACCESS_FINE_LOCATION_INTENT_ID: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Both branches run the settings check.
					if (mGoogleApiClient == null) {
						onpermissionresult("showsettings");
					}else{
						onpermissionresult("showsettings");
					}

				} else {
					updateGPSStatus("Location Permission denied.");
				}
				break;

			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			super.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
