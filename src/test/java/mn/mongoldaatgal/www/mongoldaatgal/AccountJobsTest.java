/*
 * Drives the app's account screens end to end under Robolectric. Each test types into and clicks
 * real views through the UserSteps helpers and moves from screen to screen with next(). It then
 * checks what the user sees (messages, field texts, errors), what the InsurerServer holds for the
 * customer afterwards, and what MainActivity.session keeps. The server's calls() list lets tests
 * prove that a request was or was not sent, by comparing its size before and after a step. The
 * private helpers at the end log in, open a row of my corner and fill the profile form.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.DEMO_PHONE;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.answer;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.click;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.customer;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.dialog;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.drawer;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.entries;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.facebook;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.login;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.message;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.next;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.select;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.settle;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.start;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.tapRow;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.type;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;

import java.util.Arrays;
import java.util.Map;

import mn.mongoldaatgal.stub.InsurerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The account jobs, each run from MainActivity against the insurer's stand-in: log in, remember
 * me, log out, reset a password, register and confirm or resend the SMS code, log in and register
 * with Facebook (on Facebook's stand-in), and in "my corner" change the password, change the phone,
 * link Facebook and edit the profile; plus the error paths the code handles. Each test has its own
 * customers (the stand-in keeps them for the whole run).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The same server object serves every test, so expiring sessions or adding customers here also
     * affects what later tests in the run see.
     */
    private final InsurerServer insurer = HostApplication.insurer;

    /**
     * Casts the found view to TextView, so the id of a view that is not a TextView throws
     * ClassCastException instead of returning text.
     */
    private static String text(Object where, int id) {
        return ((TextView) view(where, id)).getText().toString();
    }

    @Test
    public void logInRemembersPhoneAndPassword() {
        insurer.addCustomer("99001001", "pass1", true);
        drawer(start(), "Нэвтрэх");
        FragmentLogin login = next(FragmentLogin.class);
        type(login, R.id.txtPhoneNo, "99001001");
        type(login, R.id.txtPass, "pass1");
        // Ticking remember is what makes the login screen come back filled in after logging out;
        // logOutClearsTheSession logs in through login() without it and finds the phone field
        // empty.
        click(login, R.id.cbremember);
        click(login, R.id.btnlogin);

        MainActivity main = next(MainActivity.class);
        assertEquals("99001001", text(main, R.id.txtuser));
        // The session stores the server's session cookie in its name=value form, so the id is
        // checked by its cookie-name prefix rather than by its value.
        assertTrue(MainActivity.session.getUserDetails().get("sessionid").startsWith("ASP.NET_SessionId="));
        drawer(main, "Гарах");
        // Logging out starts MainActivity again, so the drawer is opened on the new instance that
        // next returns.
        drawer(next(MainActivity.class), "Нэвтрэх");
        login = next(FragmentLogin.class);
        assertEquals("99001001", text(login, R.id.txtPhoneNo));
        assertEquals("pass1", text(login, R.id.txtPass));
        assertTrue(((CheckBox) view(login, R.id.cbremember)).isChecked());
    }

    @Test
    public void logOutClearsTheSession() {
        insurer.addCustomer("99001002", "pass1", true);
        MainActivity main = login(start(), "99001002");
        assertTrue(MainActivity.session.isLoggedIn());

        drawer(main, "Гарах");
        main = next(MainActivity.class);
        assertFalse(MainActivity.session.isLoggedIn());
        assertEquals("", MainActivity.session.getUserDetails().get("sessionid"));
        assertEquals("Нэвтрээгүй", text(main, R.id.txtuser));
        drawer(main, "Миний булан");
        FragmentLogin login = next(FragmentLogin.class);
        assertEquals("", text(login, R.id.txtPhoneNo));
    }

    @Test
    public void resetPasswordWithTheSmsCode() {
        insurer.addCustomer("99001003", "old1", true);
        drawer(start(), "Нэвтрэх");
        FragmentLogin login = next(FragmentLogin.class);
        click(login, R.id.sergeeh);
        // dialog() is asked for anew after each step: the phone dialog gives way to the recovery
        // dialog once the code is requested.
        type(dialog(), R.id.txtphone, "99001003");
        click(dialog(), R.id.btnresend);

        Dialog recover = dialog();
        // The code is read from the server, which issued it for this phone on the resend request.
        type(recover, R.id.etactcode, insurer.activationCode("99001003"));
        type(recover, R.id.etnewpassword, "new22");
        type(recover, R.id.etrepassword, "new22");
        click(recover, R.id.btnsend);
        assertFalse(recover.isShowing());
        assertEquals("Нууц үг амжилттай солигдлоо. Шинэ нууц үгээрээ нэвтэрнэ үү.", message());
        assertEquals("new22", insurer.customer("99001003").get("pass"));

        // The login fragment stays behind the closed dialog, so the same instance takes the new
        // password.
        type(login, R.id.txtPhoneNo, "99001003");
        type(login, R.id.txtPass, "new22");
        click(login, R.id.btnlogin);
        next(MainActivity.class);
        assertTrue(MainActivity.session.isLoggedIn());
    }

    @Test
    public void registerOpensTheCodeScreen() {
        drawer(start(), "Нэвтрэх");
        click(next(FragmentLogin.class), R.id.btnsignup);
        FragmentRegister register = next(FragmentRegister.class);
        type(register, R.id.txtPhoneNo, "99001004");
        type(register, R.id.txtpass, "pass4");
        type(register, R.id.txtrepass, "pass4");
        click(register, R.id.btnregister);

        FragmentCheckcode check = next(FragmentCheckcode.class);
        assertEquals("99001004", check.getIntent().getStringExtra("phone"));
        Map<String, Object> customer = insurer.customer("99001004");
        assertEquals("pass4", customer.get("pass"));
        // The register call creates the customer unactivated. The session remembers that a code
        // check is pending and for which phone, so the code screen can be brought back.
        assertEquals(false, customer.get("activated"));
        assertTrue(MainActivity.session.ischeckcode());
        assertEquals("99001004", MainActivity.session.getcheckphone());
    }

    /** Register pressed without a network: the button is enabled again for when the network is back. */
    @Test
    public void registerWithoutANetworkLeavesTheButtonEnabled() {
        drawer(start(), "Нэвтрэх");
        click(next(FragmentLogin.class), R.id.btnsignup);
        FragmentRegister register = next(FragmentRegister.class);
        type(register, R.id.txtPhoneNo, "99007023");
        type(register, R.id.txtpass, "pass7");
        type(register, R.id.txtrepass, "pass7");
        ConnectivityManager cm = (ConnectivityManager) register.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int kind : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // Both the Wi-Fi and the mobile network are reported as disconnected, so each network
            // type the app could query is down before register is pressed.
            shadowOf(cm).setNetworkInfo(kind, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, kind, 0, true,
                    NetworkInfo.State.DISCONNECTED));
        }
        click(register, R.id.btnregister);

        // If the button stayed disabled after the aborted attempt, the user could not retry once
        // back online.
        assertTrue(view(register, R.id.btnregister).isEnabled());
    }

    /** Code 1030: the login opens the code screen, where the code is resent and then confirmed. */
    @Test
    public void notActivatedLoginOpensTheCodeScreenToResendAndConfirm() {
        insurer.addCustomer("99001005", "pass5", false);
        // Kept to prove that the resend issues a new code rather than repeating this one.
        String first = insurer.activationCode("99001005");
        drawer(start(), "Нэвтрэх");
        FragmentLogin login = next(FragmentLogin.class);
        type(login, R.id.txtPhoneNo, "99001005");
        type(login, R.id.txtPass, "pass5");
        click(login, R.id.btnlogin);
        assertEquals("Таны бүртгэл баталгаажаагүй байна. Утсанд ирсэн кодоо оруулна уу.", message());

        FragmentCheckcode check = next(FragmentCheckcode.class);
        // Tapping the message text on the code screen is what asks the server to resend the code.
        click(check, R.id.txtmessage);
        assertEquals("Хүсэлт илгээгдлээ таньд мсжээр баталгаажуулах код илгээгэх болно.", message());
        String resent = insurer.activationCode("99001005");
        assertNotEquals(first, resent);
        type(check, R.id.txtCheck, resent);
        click(check, R.id.btncheck);
        next(FragmentLogin.class);
        assertEquals(true, insurer.customer("99001005").get("activated"));
        // Confirming clears the pending code check in the session as well as activating the
        // customer.
        assertFalse(MainActivity.session.ischeckcode());
    }

    @Test
    public void wrongPasswordClearsThePasswordField() {
        insurer.addCustomer("99001006", "pass6", true);
        drawer(start(), "Нэвтрэх");
        FragmentLogin login = next(FragmentLogin.class);
        type(login, R.id.txtPhoneNo, "99001006");
        type(login, R.id.txtPass, "wrong");
        click(login, R.id.btnlogin);

        assertEquals("Нууц үг буруу байна.", message());
        assertEquals("", text(login, R.id.txtPass));
        // No activity is started: a wrong password keeps the user on the login screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(MainActivity.session.isLoggedIn());
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyCall() {
        drawer(start(), "Нэвтрэх");
        FragmentLogin login = next(FragmentLogin.class);
        // Snapshot of the server's call count; equality afterwards proves the empty password is
        // caught locally, with no request.
        int calls = insurer.calls().size();
        type(login, R.id.txtPhoneNo, "99001007");
        click(login, R.id.btnlogin);

        assertEquals("Нууц үгээ оруулна уу.", ((EditText) view(login, R.id.txtPass)).getError().toString());
        assertEquals(calls, insurer.calls().size());
    }

    @Test
    public void myCornerChangesThePassword() {
        insurer.addCustomer("99001008", "pass8", true);
        myCorner("99001008", "pass8", "Нууц үг солих");
        Dialog change = dialog();
        type(change, R.id.etoldpass, "pass8");
        type(change, R.id.etnewpassword, "new88");
        type(change, R.id.etrepassword, "new88");
        click(change, R.id.btnsend);

        assertFalse(change.isShowing());
        assertEquals("Нууц үг амжилттай солигдлоо.", message());
        assertEquals("new88", insurer.customer("99001008").get("pass"));
    }

    @Test
    public void myCornerChangesThePhoneWithItsCode() {
        String cif = insurer.addCustomer("99001009", "pass9", true);
        myCorner("99001009", "pass9", "Утасны дугаар солих");
        type(dialog(), R.id.txtphone, "99001010");
        click(dialog(), R.id.btnresend);
        // The code is read for the new number, because that is where the server sent it.
        type(dialog(), R.id.etcheckcode, insurer.activationCode("99001010"));
        click(dialog(), R.id.btnsend);

        assertEquals("Утасны дугаар амжилттай солигдлоо.", message());
        assertEquals("99001010", MainActivity.session.getUserDetails().get("phone"));
        // The customer record moves to the new number and keeps its cif_id, and nothing is left
        // under the old number.
        assertEquals(cif, insurer.customer("99001010").get("cif_id"));
        assertNull(insurer.customer("99001009"));
    }

    /** Leaving my corner while a phone change is sent: its answer comes to no screen and is let go. */
    @Test
    public void leavingMyCornerDuringAPhoneChange() {
        insurer.addCustomer("99007024", "pass8", true);
        MainActivity main = myCorner("99007024", "pass8", "Утасны дугаар солих");
        type(dialog(), R.id.txtphone, "99007025");
        // performClick followed by popBackStackImmediate takes the fragment away before settle()
        // lets the phone-change answer arrive, so the answer finds no screen.
        view(dialog(), R.id.btnresend).performClick();
        main.getSupportFragmentManager().popBackStackImmediate();
        settle();

        // The request did reach the server, yet the session keeps the old phone because the answer
        // was dropped.
        assertTrue(insurer.calls().contains("changephone"));
        assertEquals("99007024", MainActivity.session.getUserDetails().get("phone"));
    }

    /** The profile form with the 3-level address picker; a second save still has the session. */
    @Test
    public void profileEditSavesTheFormTwice() {
        insurer.addCustomer("99001011", "pass11", true);
        UserInfoConfigActivity profile = openProfile("99001011", "pass11");
        // Opening the profile shows a prompt dialog first. The negative button dismisses it so the
        // form is filled by hand; profilePromptsFillTheGapsOneByOne answers positively to get the
        // prompts instead.
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The region list starts with an empty entry, ahead of the two regions.
        assertEquals(Arrays.asList("", "Улаанбаатар", "Дархан-Уул аймаг"), entries(view(profile, R.id.spRegion)));
        fillProfile(profile);
        click(profile, R.id.btnsave);
        assertEquals("Таны мэдээлэл амжилттай хадгалагдлаа.", message());
        Map<String, Object> customer = insurer.customer("99001011");
        // The register number is the two spinner letters followed by the typed digits: У, Б and
        // 90010199 give УБ90010199.
        assertEquals("УБ90010199", customer.get("register_no"));
        assertEquals("Болд", customer.get("cif_name"));
        // The form's last-name field is stored as cif_middle_name and its name field as cif_name.
        assertEquals("Дорж", customer.get("cif_middle_name"));
        // Address code for Улаанбаатар, Баянзүрх дүүрэг, 1-р хороо. Compare 110201 for Сүхбаатар
        // дүүрэг, 1-р хороо further down, where only the district digits change.
        assertEquals("110101", customer.get("address_code"));

        // Only the email changes on the second save, which still needs the session from the first
        // save to be valid.
        type(profile, R.id.txtemail, "bold@mail.mn");
        click(profile, R.id.btnsave);
        assertEquals("Таны мэдээлэл амжилттай хадгалагдлаа.", message());
        assertEquals("bold@mail.mn", insurer.customer("99001011").get("email"));
        assertEquals("bold@mail.mn", MainActivity.session.getUserDetails().get("email"));
    }

    /** Reopened, the profile shows the stored region and saves the stored address code again. */
    @Test
    public void profileReopensOnTheStoredRegion() {
        // Phone of a customer made by customer(); the test passes 1234 as that customer's
        // password.
        String phone = customer();
        MainActivity main = myCorner(phone, "1234", "Хэрэглэгчийн тохиргоо");
        UserInfoConfigActivity profile = next(UserInfoConfigActivity.class);
        answer(DialogInterface.BUTTON_NEGATIVE);
        fillProfile(profile);
        select(view(profile, R.id.spRegion), "Дархан-Уул аймаг");
        select(view(profile, R.id.spDistrict), "Дархан сум");
        select(view(profile, R.id.sphoroolol), "1-р баг");
        click(profile, R.id.btnsave);
        // Region Дархан-Уул аймаг, Дархан сум and 1-р баг give 210101, against 110101 for the
        // Улаанбаатар choice that fillProfile makes first.
        assertEquals("210101", insurer.customer(phone).get("address_code"));

        // Reopened from the same my corner list on the main screen, with no new login.
        tapRow(view(main, R.id.recyclerview), "Хэрэглэгчийн тохиргоо");
        profile = next(UserInfoConfigActivity.class);
        Spinner region = view(profile, R.id.spRegion);
        assertEquals("Дархан-Уул аймаг", entries(region).get(region.getSelectedItemPosition()));
        // Saved without touching the pickers, the stored code 210101 must come back unchanged.
        click(profile, R.id.btnsave);
        assertEquals("210101", insurer.customer(phone).get("address_code"));
    }

    /** A new customer's profile: the prompts for the register number, the names and the address. */
    @Test
    public void profilePromptsFillTheGapsOneByOne() {
        insurer.addCustomer("99001012", "pass12", true);
        UserInfoConfigActivity profile = openProfile("99001012", "pass12");
        answer(DialogInterface.BUTTON_POSITIVE);
        Dialog rd = dialog();
        // The register-number prompt has its own letter spinners and digit field; these give
        // УБ90010188.
        select(view(rd, R.id.spfirst), "У");
        select(view(rd, R.id.spsecond), "Б");
        type(rd, R.id.etrdnumber, "90010188");
        click(rd, R.id.btnsend);

        Dialog basic = dialog();
        type(basic, R.id.etlname, "Дорж");
        type(basic, R.id.etfname, "Болд");
        type(basic, R.id.etemail, "bold@example.mn");
        click(basic, R.id.btnsend);

        // The address prompt opens only after the basic prompt is sent, each prompt following the
        // previous one's send.
        Dialog address = dialog();
        select(view(address, R.id.spRegion), "Улаанбаатар");
        select(view(address, R.id.spDistrict), "Сүхбаатар дүүрэг");
        select(view(address, R.id.sphoroolol), "1-р хороо");
        type(address, R.id.txtdoor, "Энхтайваны 5-12");
        type(address, R.id.txtother, "99001013");
        click(address, R.id.btnsend);

        Map<String, Object> customer = insurer.customer("99001012");
        assertEquals("УБ90010188", customer.get("register_no"));
        assertEquals("Болд", customer.get("cif_name"));
        assertEquals("Дорж", customer.get("cif_middle_name"));
        assertEquals("110201", customer.get("address_code"));
        // After all three prompts the server holds status "3" for the customer.
        assertEquals("3", customer.get("status"));
        // The profile screen behind the prompts shows the names given in them.
        assertEquals("Дорж", text(profile, R.id.txtlname));
        assertEquals("Болд", text(profile, R.id.txtname));
    }

    /** Code 1004 on a profile save: log out, log in again from the login screen it opens. */
    @Test
    public void expiredSessionLogsInAgain() {
        insurer.addCustomer("99001014", "pass14", true);
        UserInfoConfigActivity profile = openProfile("99001014", "pass14");
        answer(DialogInterface.BUTTON_NEGATIVE);
        fillProfile(profile);
        // The server's sessions are expired, so the save below gets the expired-session answer.
        insurer.expireSessions();
        click(profile, R.id.btnsave);
        assertEquals("Таны холболтын хугацаа дууссан байна. Дахин нэвтэрнэ үү.", message());
        // Kept to prove that the new login gets a fresh session id.
        String expired = MainActivity.session.getUserDetails().get("sessionid");

        // Answering the expiry dialog positively logs out and opens the login screen.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(MainActivity.session.isLoggedIn());
        FragmentLogin login = next(FragmentLogin.class);
        type(login, R.id.txtPhoneNo, "99001014");
        type(login, R.id.txtPass, "pass14");
        click(login, R.id.btnlogin);
        next(MainActivity.class);
        assertTrue(MainActivity.session.isLoggedIn());
        assertNotEquals(expired, MainActivity.session.getUserDetails().get("sessionid"));
    }

    @Test
    public void logInWithFacebookFindsTheCustomerBySocialId() {
        drawer(start(), "Нэвтрэх");
        FragmentLogin login = next(FragmentLogin.class);
        // facebook() completes the login the button started, as the account with the given email.
        click(login, R.id.login_button);
        facebook(login, "bold@example.mn");

        MainActivity main = next(MainActivity.class);
        assertTrue(MainActivity.session.isLoggedIn());
        // The header shows DEMO_PHONE, the customer the server found by the Facebook account's
        // social id.
        assertEquals(DEMO_PHONE, text(main, R.id.txtuser));
    }

    @Test
    public void cancelledFacebookLoginStaysOnTheLoginScreen() {
        drawer(start(), "Нэвтрэх");
        FragmentLogin login = next(FragmentLogin.class);
        int calls = insurer.calls().size();
        click(login, R.id.login_button);
        // A null email completes the Facebook flow as a cancelled login.
        facebook(login, null);

        assertNull(AccessToken.getCurrentAccessToken());
        // No server call, no new activity and no token: a cancelled login changes nothing.
        assertEquals(calls, insurer.calls().size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(MainActivity.session.isLoggedIn());
    }

    /** The phone prompt refuses an empty and a 7-digit phone, then registers with the Facebook id. */
    @Test
    public void registerWithFacebookAsksThePhoneAndOpensTheCodeScreen() {
        drawer(start(), "Нэвтрэх");
        click(next(FragmentLogin.class), R.id.btnsignup);
        FragmentRegister register = next(FragmentRegister.class);
        click(register, R.id.btnfb);
        facebook(register, "saraa@example.mn");

        Dialog prompt = dialog();
        EditText phone = view(prompt, R.id.txtphone);
        int calls = insurer.calls().size();
        // Pressed with an empty field, the prompt sets an error and sends nothing.
        click(prompt, R.id.btnresend);
        assertEquals("Утасны дугаараа оруулна уу.", phone.getError().toString());
        type(phone, "9900102");
        click(prompt, R.id.btnresend);
        assertEquals("Утасны дугаараа зөв оруулна уу.", phone.getError().toString());
        // Neither refused attempt reached the server; the 8-digit number that follows is accepted.
        assertEquals(calls, insurer.calls().size());
        type(phone, "99001021");
        click(prompt, R.id.btnresend);

        FragmentCheckcode check = next(FragmentCheckcode.class);
        assertEquals("99001021", check.getIntent().getStringExtra("phone"));
        // The new customer's social_id is the Facebook user id of the account used, linking the
        // two.
        assertEquals(HostApplication.facebook.userId("saraa@example.mn"), insurer.customer("99001021").get("social_id"));
    }

    @Test
    public void myCornerLinksFacebook() {
        insurer.addCustomer("99001022", "pass22", true);
        MainActivity main = myCorner("99001022", "pass22", "Фэйсбүүкээ холбох");
        facebook(main, "temuulen@example.mn");

        assertEquals("Фэйсбүүк амжилттай холбогдлоо.", message());
        assertEquals(HostApplication.facebook.userId("temuulen@example.mn"), insurer.customer("99001022").get("social_id"));
    }

    /** Logs in, opens "my corner" from the drawer and taps one of its rows; returns the main screen. */
    private static MainActivity myCorner(String phone, String pass, String row) {
        MainActivity main = login(start(), phone);
        drawer(main, "Миний булан");
        // tapRow picks the row of my corner's list by its text.
        tapRow(view(main, R.id.recyclerview), row);
        return main;
    }

    /**
     * Opens the profile row of my corner and returns the UserInfoConfigActivity it starts; the
     * prompt dialog shown on opening is left for the caller to answer.
     */
    private static UserInfoConfigActivity openProfile(String phone, String pass) {
        myCorner(phone, pass, "Хэрэглэгчийн тохиргоо");
        return next(UserInfoConfigActivity.class);
    }

    /**
     * Fills each field of the profile form with one fixed set of values, which the tests read back
     * as УБ90010199 and address code 110101. Tests that need another region select it after
     * calling this.
     */
    private static void fillProfile(UserInfoConfigActivity profile) {
        type(profile, R.id.txtlname, "Дорж");
        type(profile, R.id.txtname, "Болд");
        select(view(profile, R.id.spfirst), "У");
        select(view(profile, R.id.spsecond), "Б");
        type(profile, R.id.txtregister_no, "90010199");
        select(view(profile, R.id.spRegion), "Улаанбаатар");
        select(view(profile, R.id.spDistrict), "Баянзүрх дүүрэг");
        select(view(profile, R.id.sphoroolol), "1-р хороо");
        type(profile, R.id.txtdoor, "Энхтайваны 5-12");
        type(profile, R.id.txtemail, "bold@example.mn");
    }
}
