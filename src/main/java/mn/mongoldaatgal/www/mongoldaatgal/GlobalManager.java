/*
 * Persists the login session, remembered credentials and a verification-code state in three
 * separate SharedPreferences files. Each file is opened once in the constructor, along with an
 * editor that every setter reuses. createLoginSession fills the main file and sets the logged-in
 * flag; isLoggedIn, getUserDetails and checkLogin read that file back, and logoutUser empties it.
 * The remembered phone, password and info text live in the second file and the check-code state in
 * the third, so logout leaves both intact. Every write calls commit, so the value is on disk when
 * the method returns.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

public class GlobalManager {
    /**
     * Main session file, which logoutUser clears as a whole.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Second file, holding the remember flag, phone, password and info text.
     */
    SharedPreferences prefremember;
    SharedPreferences.Editor editor2;
    /**
     * Third file, holding only the check-code flag, its date string and its phone.
     */
    SharedPreferences pref3;
    SharedPreferences.Editor editor3;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = 0;

    // Shared preferences file name
    private static final String PREF_NAME = "MDPref";
    private static final String PREF_NAME_REMEMBER = "MDPref2";
    private static final String PREF3 = "MDPref3";
    private static final String IS_LOGIN = "IsLoggedIn";
    private static final String IS_REMEMBER = "IsRemember";
    public static final String KEY_VERSION = "version";
    public static final String KEY_LANG = "lang";
    public static final String KEY_CIFID = "cifid";
    public static final String KEY_NAME = "name";
    public static final String KEY_LNAME = "lname";
    public static final String KEY_SESSIONID = "sessionid";
    public static final String KEY_REGISTERNO = "register_no";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_LOGINNAME = "loginname";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_CHANNEL = "channel";
    public static final String KEY_PASS = "pass";
    public static final String KEY_ADDRESSCODE = "addresscode";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_STATUS = "status";
    public static final String KEY_INFO = "info";
    public static final String KEY_LASTLOGIN_DATE = "lastlogindate";
    /**
     * This is the same string as KEY_PHONE, so the phone that remember stores under this key is
     * the one getUserRemember reads under KEY_PHONE.
     */
    public static final String KEY_CHECKPHONE = "phone";
    public static final String KEY_CHECKCODE = "checkcodeplease";
    public static final String KEY_CHECKCODEDATE = "ccodedate";

    public GlobalManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();

        prefremember = _context.getSharedPreferences(PREF_NAME_REMEMBER, PRIVATE_MODE);
        editor2 = prefremember.edit();

        pref3 = _context.getSharedPreferences(PREF3, PRIVATE_MODE);
        editor3 = pref3.edit();
    }

    /**
     * All sixteen values and the true login flag go into one commit, so no reader sees the flag
     * set without the fields. A null argument removes that key, and the getter then returns its
     * default.
     */
    public void createLoginSession(String cifid, String sessionid, String lang, String loginname, String phone, String pass, String channel, String version, String name, String lname,
                                   String register_no, String address, String email, String addresscode, String status, String lastlogin_date) {
        editor.putBoolean(IS_LOGIN, true);

        editor.putString(KEY_CIFID, cifid);
        editor.putString(KEY_SESSIONID, sessionid);
        editor.putString(KEY_LANG, lang);
        editor.putString(KEY_LOGINNAME, loginname);
        editor.putString(KEY_PHONE, phone);
        editor.putString(KEY_PASS, pass);
        editor.putString(KEY_CHANNEL, channel);
        editor.putString(KEY_VERSION, version);
        editor.putString(KEY_NAME, name);
        editor.putString(KEY_LNAME, lname);
        editor.putString(KEY_REGISTERNO, register_no);
        editor.putString(KEY_ADDRESS, address);
        editor.putString(KEY_EMAIL, email);
        editor.putString(KEY_ADDRESSCODE, addresscode);
        editor.putString(KEY_STATUS, status);
        editor.putString(KEY_LASTLOGIN_DATE, lastlogin_date);

        editor.commit();
    }

    /**
     * Writes any key into the main session file. For example, updateData(KEY_EMAIL, value)
     * replaces the email that getUserDetails returns.
     */
    public void updateData(String Key, String Value) {
        editor.putString(Key, Value);
        editor.commit();
    }

    public void remember(String phone, String pass) {
        editor2.putBoolean(IS_REMEMBER, true);
        editor2.putString(KEY_CHECKPHONE, phone);
        editor2.putString(KEY_PASS, pass);
        editor2.commit();
    }

    public void setInfo(String info) {
        editor2.putString(KEY_INFO, info);
        editor2.commit();
    }

    public String getInfo() {
        return prefremember.getString(KEY_INFO, "");
    }

    /**
     * Only the flag is reset; the phone and password stay in the second file, and getUserRemember
     * still returns them.
     */
    public void unremember() {
        editor2.putBoolean(IS_REMEMBER, false);
        editor2.commit();
    }

    /**
     * Overwrites all three check-code values together in the third file. Until this has run once,
     * ischeckcode, getchecktime and getcheckphone return false or "".
     */
    public void setcheckcode(boolean b, String date, String phone) {
        editor3.putBoolean(KEY_CHECKCODE, b);
        editor3.putString(KEY_CHECKCODEDATE, date);
        editor3.putString(KEY_CHECKPHONE, phone);
        editor3.commit();
    }

    public boolean ischeckcode() {
        return pref3.getBoolean(KEY_CHECKCODE, false);
    }

    public String getchecktime() {
        return pref3.getString(KEY_CHECKCODEDATE, "");
    }

    public String getcheckphone() {
        return pref3.getString(KEY_CHECKPHONE, "");
    }

    /**
     * tag must be non-null because equals is called on it; passing "" starts the login screen
     * without the lasttag extra. Nothing happens when the login flag is already true.
     */
    public void checkLogin(String tag) {
        if (!this.isLoggedIn()) {
            Intent i = new Intent(_context, FragmentLogin.class);
            if (!tag.equals("")) {
                i.putExtra("lasttag", tag);
            }
            _context.startActivity(i);
        }
    }

    /**
     * Missing values come back as "", so the map always holds both keys.
     */
    public HashMap<String, String> getUserRemember() {
        HashMap<String, String> user = new HashMap<String, String>();
        user.put(KEY_PHONE, prefremember.getString(KEY_PHONE, ""));
        user.put(KEY_PASS, prefremember.getString(KEY_PASS, ""));
        return user;
    }

    /**
     * Every key defaults to "" except the last-login date, which is null when no session has
     * stored it.
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        user.put(KEY_CIFID, pref.getString(KEY_CIFID, ""));
        user.put(KEY_SESSIONID, pref.getString(KEY_SESSIONID, ""));
        user.put(KEY_LANG, pref.getString(KEY_LANG, ""));
        user.put(KEY_LOGINNAME, pref.getString(KEY_LOGINNAME, ""));
        user.put(KEY_PHONE, pref.getString(KEY_PHONE, ""));
        user.put(KEY_LNAME, pref.getString(KEY_LNAME, ""));
        user.put(KEY_NAME, pref.getString(KEY_NAME, ""));
        user.put(KEY_REGISTERNO, pref.getString(KEY_REGISTERNO, ""));
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, ""));
        user.put(KEY_ADDRESS, pref.getString(KEY_ADDRESS, ""));
        user.put(KEY_ADDRESSCODE, pref.getString(KEY_ADDRESSCODE, ""));
        user.put(KEY_LASTLOGIN_DATE, pref.getString(KEY_LASTLOGIN_DATE, null));
        user.put(KEY_PASS, pref.getString(KEY_PASS, ""));
        user.put(KEY_STATUS, pref.getString(KEY_STATUS, ""));
        return user;
    }

    /**
     * Removes every key in the main file, including the login flag, so isLoggedIn turns false; the
     * remember and check-code files are untouched.
     */
    public void logoutUser() {
        editor.clear();
        editor.commit();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    public boolean isRemember() {
        return prefremember.getBoolean(IS_REMEMBER, false);
    }
}
