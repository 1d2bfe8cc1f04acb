/*
 * Holds app-wide static state and helpers shared by the screens. The helpers cover date formatting
 * and parsing, an uppercase MD5 hex digest, a network check, alert dialogs, fragment swaps into
 * container_body, phone calls with the runtime permission request, and logout. The static fields
 * loginlast, tag and lastcall are shared by all callers: LogoutClear resets the first two, and
 * call stores the number in lastcall when it must ask for permission. The dialog and fragment
 * helpers need an AppCompatActivity whose layout contains container_body.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Globals {
    public final static int CAM_REQUREST = 1313;
    public static File file;
    /**
     * Built once when the class loads, from the external storage root plus an MD_Camera folder
     * with a trailing slash.
     */
    public static String path = Environment.getExternalStorageDirectory() + "/MD_Camera/";
    public static Fragment loginlast = null;
    public static String tag = null;
    public static final int CALL = 1313;

    private static char[] hexDigits = "0123456789abcdef".toCharArray();
    public static String lastcall = ConfigUrls.phoneuri;

    public static void loginlastActivity(AppCompatActivity act) {


    }

    public static ArrayList<String> chars = new ArrayList<String>();

    /**
     * Uses the default locale and a 12-hour hh clock with no AM/PM marker, so the same hour in the
     * morning and the evening formats alike; MMM gives the short month name.
     */
    public static String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MMM/dd hh:mm:ss");
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    /**
     * Returns the 16-byte digest as 32 uppercase hex characters. If hashing throws, the exception
     * is caught inside and the caller gets "" rather than an error.
     */
    public static String md5(byte[] object) throws IOException {
        String ret = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5;

            md.update(object);
            md5 = md.digest();

            StringBuilder result = new StringBuilder();
            for (byte b : md5) {
                // Masking turns the signed byte into 0 to 255, so each byte prints as exactly two
                // digits; for example, -1 becomes 255 and prints FF.
                result.append(String.format("%02X", b & 0xFF));
            }

            ret = result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * phone must be a full URI, a tel: prefix followed by digits, because it is parsed as the call
     * intent's data.
     */
    public static void call(final AppCompatActivity act, String phone) {
        Intent i3 = new Intent(Intent.ACTION_CALL);
        i3.setData(Uri.parse(phone));
        // Without CALL_PHONE, the number is saved in lastcall and the permission is requested with
        // request code CALL; no call is placed in this branch.
        if (ContextCompat.checkSelfPermission(act,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            lastcall = phone;
            ActivityCompat.requestPermissions(act,
                    new String[]{Manifest.permission.CALL_PHONE},
                    CALL);
        } else {
            try {
                act.startActivity(i3);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Parses input in yyyy-MM-dd HH:mm:ss form and returns only the date part as yyyy.MM.dd, the
     * form that datebetween expects.
     */
    public static String getDate(String source) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = simpleDateFormat.parse(source);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat df3 = new SimpleDateFormat("yyyy.MM.dd");
        return df3.format(date);
    }


    /**
     * Checks only Wi-Fi and mobile networks and returns true if either reports connected. A type
     * the device lacks comes back null and counts as not connected.
     */
    public static boolean isNetworkAvailable(Context cont) {
        ConnectivityManager cm = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo1 = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo networkInfo2 = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if ((networkInfo1 != null && networkInfo1.isConnected())
                || (networkInfo2 != null && networkInfo2.isConnected())) {
            return true;
        }

        return false;
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. OK opens the Wi-Fi settings screen
     * with request code 78, which reports back to the activity's onActivityResult; the exit button
     * only closes the dialog.
     */
    public static void showDialog(final AppCompatActivity act) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setMessage(R.string.internetmessage)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        act.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 78);
                    }
                }).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //do nothing
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showMessage(AppCompatActivity act, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The soft keyboard is hidden first so it does not cover the dialog. OK then replaces whatever
     * is in container_body with frag under tag, without adding to the back stack.
     */
    public static void showMessageAction(final AppCompatActivity act, String message, final Fragment frag, String tag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        View focusedView = act.getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager mgr = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentManager fm = act.getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.container_body, frag, tag);
                        // Allowing state loss avoids an exception if the activity has already
                        // saved its state by the time the user taps OK.
                        ft.commitAllowingStateLoss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns "" when no FirebaseInstanceId instance is available, otherwise the token as Firebase
     * reports it.
     */
    public static String getTokID() {
        String reg = "";
        if (FirebaseInstanceId.getInstance() != null) {
            reg = FirebaseInstanceId.getInstance().getToken();
        }
        return reg;
    }

    /**
     * Clears the main session file through DrawerFragment.session and resets the shared loginlast
     * and tag fields. It then starts MainActivity and finishes the current activity.
     */
    public static void LogoutClear(AppCompatActivity act) {
        DrawerFragment.session.logoutUser();
        loginlast = null;
        tag = null;
        Intent i = new Intent(act, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        act.startActivity(i);
        act.finish();
    }

    /**
     * Both strings must be yyyy.MM.dd. The millisecond difference is divided by 86,400,000 and
     * truncated, so 864,000,000 ms gives 10, an end before the start gives a negative count, and
     * an unparseable date gives -1.
     */
    public static int datebetween(String startDate, String endDate) throws ParseException {
        try {
            SimpleDateFormat myFormat = new SimpleDateFormat("yyyy.MM.dd");
            Date date1 = myFormat.parse(startDate);
            Date date2 = myFormat.parse(endDate);
            long diff = date2.getTime() - date1.getTime();
            String days = diff / (24 * 60 * 60 * 1000) + "";
            return Integer.parseInt(days);
        } catch (ParseException | NumberFormatException e) {
            System.out.println(e.getMessage());
            return -1;
        }
    }

    /**
     * When addToBackStack is true, the transaction is pushed under tag so Back restores the
     * previous fragment. In both cases the new fragment replaces container_body and is committed
     * allowing state loss.
     */
    public static void addFragment(AppCompatActivity act, Fragment fragment, boolean addToBackStack, String tag) {
        FragmentManager fm = act.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment existingFragment = fm.findFragmentByTag(tag);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        ft.replace(R.id.container_body, fragment, tag);
        ft.commitAllowingStateLoss();
    }


}
