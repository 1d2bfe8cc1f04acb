/*
 * End-to-end screen tests driven through the UserSteps helpers. A test starts or launches
 * MainActivity, clicks an opener, and then calls next(), which takes the next intent the app
 * started (skipping permission prompts) and builds that activity. settle() runs the main looper
 * until the app's background tasks are done. The login state lives in the static
 * MainActivity.session, so once a test logs in, later openers in that test behave as logged in.
 * customer() gives each test a fresh account.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.body;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.click;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.customer;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.drawer;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.login;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.next;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.settle;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.start;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.tapRow;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import mn.mongoldaatgal.www.mongoldaatgal.camera.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each screen opens from the start through its opener (drawer entry, card, button, list row) and
 * shows its views.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Uses the id's resource entry name as the failure message, so a failure names the view; a
     * missing view fails the same way as a hidden one.
     */
    private static void shown(Activity activity, int... ids) {
        for (int id : ids) {
            View view = activity.findViewById(id);
            assertTrue(activity.getResources().getResourceEntryName(id), view != null && view.isShown());
        }
    }

    /**
     * The Robolectric application, whose shadow records started activities and granted
     * permissions.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Walks the drawer on a single MainActivity. Each drawer() call clicks the entry, settles, and
     * returns the fragment now in container_body.
     */
    @Test
    public void drawerOpensEveryScreen() {
        MainActivity main = start();
        assertTrue(drawer(main, "Даатгалын бүтээгдэхүүн") instanceof FragmentProducts);
        assertEquals("Даатгалын бүтээгдэхүүн", main.getTitle().toString());
        shown(main, R.id.tabs, R.id.viewpager);
        // The products screen has exactly three tabs.
        assertEquals(3, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());

        assertTrue(drawer(main, "Тооцоолуур") instanceof FragmentCalculate);
        assertEquals("Тооцоолуур", main.getTitle().toString());
        TabLayout calculators = main.findViewById(R.id.tabs);
        assertEquals("Гадаадад зорчигчдын даатгал", calculators.getTabAt(0).getText().toString());
        assertEquals(3, calculators.getTabCount());
        shown(main, R.id.countryfilter, R.id.sptime, R.id.etage, R.id.btncalculate);

        assertTrue(drawer(main, "Танд тусалъя") instanceof FragmentHelp);
        assertEquals("Танд тусалъя", main.getTitle().toString());
        // getChildCount counts the rows actually laid out, so this checks that both help rows are
        // on screen.
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.recycler)).getChildCount());

        assertTrue(drawer(main, "Салбарууд") instanceof FragmentBranches);
        assertEquals("Салбарууд", main.getTitle().toString());
        // The map tab opens; the map itself needs Google Play services' maps, which are not here (only
        // their instance-ID part is): SupportMapFragment shows its notice and never calls onMapReady,
        // so no markers. The branch list is the other tab.
        shown(main, R.id.tabs, R.id.map);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Settling lets the pager switch pages and create the second tab's views before they are
        // checked.
        settle();
        shown(main, R.id.myRecyclerView);

        assertTrue(drawer(main, "Бидний тухай") instanceof FragmentAbout);
        assertEquals("Бидний тухай", main.getTitle().toString());
        shown(main, R.id.line1, R.id.line2, R.id.line3, R.id.line4);

        assertTrue(drawer(main, "Хэрэглэгчийн бүртгэл") instanceof FragmentUserRegister);
        assertEquals("Хэрэглэгчийн бүртгэл", main.getTitle().toString());

        // Back on home, the same cards as at start-up show again.
        assertTrue(drawer(main, "Монгол даатгал") instanceof HomeFragment);
        shown(main, R.id.cardonline, R.id.cardnohontolbor, R.id.cardloyalty, R.id.btncall);

        // Logged out, my corner and the last entry open the login screen.
        drawer(main, "Миний булан");
        // My corner, while logged out, starts FragmentLogin; next() fails if the started intent
        // names a different class.
        shown(next(FragmentLogin.class), R.id.txtPhoneNo, R.id.txtPass, R.id.cbremember, R.id.btnlogin,
                R.id.sergeeh, R.id.login_button, R.id.btnsignup);
        drawer(main, "Нэвтрэх");
        // The drawer entry opens a second login screen, and the sign-up button is taken from this
        // one.
        FragmentLogin login = next(FragmentLogin.class);

        click(login.findViewById(R.id.btnsignup));
        // Sign-up finishes the login screen before the register screen opens.
        assertTrue(login.isFinishing());
        FragmentRegister register = next(FragmentRegister.class);
        shown(register, R.id.txtPhoneNo, R.id.txtpass, R.id.txtrepass, R.id.btnregister, R.id.btnfb, R.id.btnlogin);
        // The register screen's login button leads back to a login screen.
        click(register.findViewById(R.id.btnlogin));
        shown(next(FragmentLogin.class), R.id.txtPhoneNo, R.id.btnlogin);
    }

    /**
     * Uses launch rather than start, so the intro is not skipped with the back key.
     */
    @Test
    public void introEndsInLoginOrRegister() {
        // Two first-run starts, each showing the intro until one of its last page's buttons.
        MainActivity first = UserSteps.launch();
        // Both activities are launched before either intro button is pressed, because after a
        // press a new launch no longer shows the intro.
        MainActivity second = UserSteps.launch();
        for (MainActivity main : new MainActivity[]{first, second}) {
            ViewPager intro = main.findViewById(R.id.intro);
            assertTrue(intro.isShown());
            assertEquals(4, intro.getAdapter().getCount());
            // Index 3 is the last of the four pages, the one holding the login and register
            // buttons.
            intro.setCurrentItem(3);
            settle();
        }
        ViewPager intro = first.findViewById(R.id.intro);
        // Searching under the pager finds the button on its current page.
        click(intro.findViewById(R.id.btnlogin));
        assertEquals(View.GONE, intro.getVisibility());
        FragmentLogin login = next(FragmentLogin.class);
        // From the intro, lasttag is empty: the login has no further screen to go on to, unlike
        // "onlinedriver" or "insuranceorder" below.
        assertEquals("", login.getIntent().getStringExtra("lasttag"));
        shown(login, R.id.txtPhoneNo, R.id.btnlogin);

        click(second.findViewById(R.id.intro).findViewById(R.id.btnregister));
        // Register, unlike login, finishes the main activity that opened it.
        assertTrue(second.isFinishing());
        FragmentRegister register = next(FragmentRegister.class);
        assertEquals("yes", register.getIntent().getStringExtra("isfirst"));
        shown(register, R.id.txtPhoneNo, R.id.btnregister);
        // A new start shows the intro no more.
        assertEquals(View.GONE, UserSteps.launch().findViewById(R.id.intro).getVisibility());
    }

    @Test
    public void claimsCardOpensClaimsMenuAndItsThreeTargets() {
        MainActivity main = start();
        click(main.findViewById(R.id.cardnohontolbor));
        // The claims menu still exists after next(), so its buttons are clicked again below
        // without reopening it.
        NtolborActivity claims = next(NtolborActivity.class);
        assertEquals("Нөхөн төлбөр", claims.getSupportActionBar().getTitle().toString());
        shown(claims, R.id.btnnumbersearch, R.id.btnclaim, R.id.btncall);

        click(claims.findViewById(R.id.btnnumbersearch));
        shown(next(FragmentNohonTolbor.class), R.id.txtnumber, R.id.btnsearch, R.id.btncall);

        click(claims.findViewById(R.id.btnclaim));
        FragmentDTohioldol incident = next(FragmentDTohioldol.class);
        shown(incident, R.id.spproducts, R.id.btntake, R.id.imgsRecycler, R.id.btnpossent, R.id.btnsend);
        // Before any photo is taken the photo list holds 5 items; incidentCameraPhotoOpensInDetail
        // expects 6 after one capture.
        assertEquals(5, ((RecyclerView) incident.findViewById(R.id.imgsRecycler)).getAdapter().getItemCount());

        // The call asks for the permission first, then dials the claims line.
        assertDials(claims, R.id.btncall, "tel:18001990");
    }

    /** The button asks for the call permission first; once granted, the number is dialled. */
    private static void assertDials(Activity activity, int button, String number) {
        // The click must come first, since it issues the permission request read on the next line.
        click(activity.findViewById(button));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Only the first requested permission is checked.
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        // Drops intents queued so far, such as the permission prompt, so the next started activity
        // is the call.
        shadowOf(app()).clearNextStartedActivities();
        // The grant is recorded before the result is delivered, so the permission already holds
        // when the activity reacts.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The request code is passed back unchanged so the activity can match the result to its
        // request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(number, call.getDataString());
    }

    @Test
    public void homeShowsLoyaltyNoticeCallsAndPushMessages() {
        MainActivity main = start();
        click(main.findViewById(R.id.cardloyalty));
        // The loyalty card shows only a notice dialog.
        assertEquals("Ухаалаг хэрэглээг урамшуулна тун удахгүй.", message());
        // The home call button dials a different number from the claims line.
        assertDials(main, R.id.btncall, "tel:5550100");

        // A local broadcast with action "pushNotification" carries the text in its "message"
        // extra; settling delivers it to the main screen, which shows the text in a dialog.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("pushNotification").putExtra("message", "Шинэ мэдэгдэл"));
        settle();
        assertEquals("Шинэ мэдэгдэл", message());
    }

    /**
     * The latest dialog must still be showing; android.R.id.message is the alert's message text
     * view.
     */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void onlineInsuranceCardOffersDriverAndTravel() {
        MainActivity main = start();
        click(main.findViewById(R.id.cardonline));
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = choice.getListView();
        assertEquals(2, items.getCount());
        assertEquals("Жолоочийн хариуцлагын даатгал", items.getItemAtPosition(0));
        assertEquals("Гадаадад зорчигчдын даатгал", items.getItemAtPosition(1));

        // Logged out: the login screen, which goes on to the chosen insurance.
        items.performItemClick(items.getChildAt(0), 0, 0);
        settle();
        FragmentLogin login = next(FragmentLogin.class);
        // lasttag tells the login screen which screen to open once login succeeds.
        assertEquals("onlinedriver", login.getIntent().getStringExtra("lasttag"));
        // Logs in on this login screen directly, so the next screen is the driver form rather than
        // a new main screen.
        UserSteps.logIn(login, UserSteps.customer());
        shown(next(OnlineDriverActivity1.class), R.id.step_indicator, R.id.etfname, R.id.etname, R.id.etregister,
                R.id.btnnext);

        // The session is now logged in, so choosing travel opens its form without a login step.
        click(main.findViewById(R.id.cardonline));
        items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(1), 1, 1);
        settle();
        shown(next(OnlineTravelActivity1.class), R.id.countryfilter, R.id.txtfrom, R.id.txtto, R.id.btnadd,
                R.id.btnnext);
    }

    @Test
    public void productTapOrdersIt() {
        MainActivity main = start();
        drawer(main, "Даатгалын бүтээгдэхүүн");
        RecyclerView health = main.findViewById(R.id.recycler_view);
        // The first tab's list holds two products.
        assertEquals(2, health.getAdapter().getItemCount());
        tapRow(health, 0);
        FragmentLogin login = next(FragmentLogin.class);
        // Logged out, a product tap goes to login with "insuranceorder" as the next step.
        assertEquals("insuranceorder", login.getIntent().getStringExtra("lasttag"));

        // login returns the new MainActivity, which replaces main for the rest of the test.
        main = login(main, customer());
        drawer(main, "Даатгалын бүтээгдэхүүн");
        // Logged in, a tap on the second product opens the order form directly.
        tapRow(main.findViewById(R.id.recycler_view), 1);
        shown(next(FragmentDaatgalOrder.class), R.id.spproducts, R.id.skrate, R.id.etname, R.id.etphone,
                R.id.etemail, R.id.btnsend);
    }

    /** A phone 524 dp wide at density 2.75 lists the products in one column. */
    @Test
    @Config(qualifiers = "w524dp-h1000dp-440dpi")
    public void productsOnAPhoneInOneColumn() {
        MainActivity main = start();
        drawer(main, "Даатгалын бүтээгдэхүүн");
        RecyclerView health = main.findViewById(R.id.recycler_view);
        // The cast fails if the list's layout manager is not staggered.
        assertEquals(1, ((StaggeredGridLayoutManager) health.getLayoutManager()).getSpanCount());
    }

    @Test
    public void helpOpensWarningLightsAndAutoGuideToServiceRecord() {
        MainActivity main = start();
        drawer(main, "Танд тусалъя");
        // Row 1 opens in the main screen's body without login.
        tapRow(main.findViewById(R.id.recycler), 1);
        assertTrue(body(main) instanceof FragmentHelpMonitor);
        assertEquals(17, ((RecyclerView) main.findViewById(R.id.recyclerview)).getAdapter().getItemCount());

        drawer(main, "Танд тусалъя");
        // Row 0, while logged out, opens the login screen instead.
        tapRow(main.findViewById(R.id.recycler), 0);
        next(FragmentLogin.class);

        main = login(main, customer());
        drawer(main, "Танд тусалъя");
        tapRow(main.findViewById(R.id.recycler), 0);
        assertTrue(body(main) instanceof FragmentHelpAwtohotoch);
        assertEquals("Авто хөтөч", main.getTitle().toString());
        shown(main, R.id.recyclerview, R.id.fabadd);

        // A car of the user's, added through the add dialog, opens its service book.
        click(main.findViewById(R.id.fabadd));
        // The add dialog is the latest dialog; its fields are filled by setText and saved with
        // btn2.
        Dialog add = ShadowDialog.getLatestDialog();
        type(add.findViewById(R.id.etmark), "Toyota Prius");
        type(add.findViewById(R.id.etulsiindugar), "1234УБА");
        type(add.findViewById(R.id.etvildveron), "2012");
        type(add.findViewById(R.id.etarliindugar), "JTDKB20U093456789");
        type(add.findViewById(R.id.ethodolguurzagwar), "2ZR-FXE");
        click(add.findViewById(R.id.btn2));
        RecyclerView cars = main.findViewById(R.id.recyclerview);
        // The account is new, so the only car listed is the one just added.
        assertEquals(1, cars.getAdapter().getItemCount());
        click(cars.getChildAt(0).findViewById(R.id.parentView));
        Fragment services = body(main);
        assertTrue(services instanceof FragmentHelpServices);
        assertEquals("Үйлчилгээ", main.getTitle().toString());
        shown(main, R.id.recycler, R.id.fabadd);

        click(main.findViewById(R.id.fabadd));
        // peek leaves the intent queued so next() can still open it; the extras carry the chosen
        // car's mark and plate.
        Intent record = shadowOf(app()).peekNextStartedActivity();
        assertEquals("Toyota Prius", record.getStringExtra("vehiclemark"));
        assertEquals("1234УБА", record.getStringExtra("vehicleulsiindugaar"));
        shown(next(ServiceAddActivity.class), R.id.step_indicator, R.id.etmark, R.id.etdate, R.id.etkmzaalt,
                R.id.btnnext);
    }

    @Test
    public void myCornerOpensSettingsInsuranceAndClaims() {
        MainActivity main = login(start(), customer());
        assertTrue(drawer(main, "Миний булан") instanceof FragmentMiniiBulan);
        assertEquals("Миний булан", main.getTitle().toString());
        RecyclerView rows = main.findViewById(R.id.recyclerview);
        // Six rows; rows 0, 3 and 4 are opened below from the same list, since main stays in place
        // while the other screens open.
        assertEquals(6, rows.getAdapter().getItemCount());

        tapRow(rows, 0);
        shown(next(UserInfoConfigActivity.class), R.id.txtlname, R.id.txtname, R.id.txtregister_no, R.id.spRegion,
                R.id.txtphone, R.id.txtemail, R.id.btnsave);
        tapRow(rows, 3);
        shown(next(MyInsuranceActivity.class), R.id.swipe_container, R.id.activeRecycler);
        tapRow(rows, 4);
        shown(next(MyClaimsActivity.class), R.id.swipe_container, R.id.historyRecycler);

        // Logged in, the drawer's last entry logs out and starts the app anew.
        ListView entries = main.findViewById(R.id.drawerList);
        // Logged in, position 8 reads "Гарах"; drawer() still finds it by "Нэвтрэх" through
        // DrawerFragment.titles.
        assertEquals("Гарах", entries.getItemAtPosition(8));
        drawer(main, "Нэвтрэх");
        assertFalse(MainActivity.session.isLoggedIn());
        assertTrue(main.isFinishing());
        // Logging out finishes main and starts a fresh main screen whose user label shows the
        // logged-out text.
        assertEquals("Нэвтрээгүй", ((TextView) next(MainActivity.class).findViewById(R.id.txtuser)).getText().toString());
    }

    @Test
    public void incidentCameraPhotoOpensInDetail() {
        MainActivity main = start();
        click(main.findViewById(R.id.cardnohontolbor));
        click(next(NtolborActivity.class).findViewById(R.id.btnclaim));
        FragmentDTohioldol incident = next(FragmentDTohioldol.class);
        // Granting camera and storage up front keeps a permission prompt from coming before the
        // camera screen.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        click(incident.findViewById(R.id.btntake));
        CameraActivity camera = next(CameraActivity.class);
        shown(camera, R.id.camera_preview, R.id.lblside, R.id.btncapture);
        click(camera.findViewById(R.id.btncapture));
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The camera's result is handed to the incident screen by hand, because next() builds
        // activities apart from their caller.
        shadowOf(incident).receiveResult(new Intent(incident, CameraActivity.class), Activity.RESULT_OK, null);
        settle();

        RecyclerView photos = incident.findViewById(R.id.imgsRecycler);
        // One photo more than the five shown before any capture.
        assertEquals(6, photos.getAdapter().getItemCount());
        // Position 5 is the new photo; tapping it opens the detail pager.
        tapRow(photos, 5);
        DetailActivity detail = next(DetailActivity.class);
        shown(detail, R.id.viewpager, R.id.lbl_count, R.id.fabdelete);
    }
}
